package telnolor.stats.collector;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;

/**
 * Small working replacement of the server's statistics record: the values that are uploaded, by
 * name.
 */
public class StatisticsData {

	private final Map<String, Object> values = new LinkedHashMap<>();
	private String additionalData = "";

	public StatisticsData(BareJID hostname) {
		values.put("hostname", hostname);
	}

	public void addVHosts(List<BareJID> vhosts) {
		values.put("vhosts", vhosts.stream().map(BareJID::toString).collect(Collectors.joining(",")));
	}

	public void setUptime(long uptime) {
		values.put("uptime", uptime);
	}

	public void setHeapUsed(long heapUsed) {
		values.put("heap-used", heapUsed);
	}

	public void setHeapMax(long heapMax) {
		values.put("heap-max", heapMax);
	}

	public void setUsersOnline(long usersOnline) {
		values.put("users-online", usersOnline);
	}

	public void setUsersActive(long usersActive) {
		values.put("users-active", usersActive);
	}

	public void setClusterNodesCount(int clusterNodesCount) {
		values.put("cluster-nodes", clusterNodesCount);
	}

	public void setMaxSessionsToday(long maxSessionsToday) {
		values.put("max-sessions-today", maxSessionsToday);
	}

	public void setMaxSessionsYesterday(long maxSessionsYesterday) {
		values.put("max-sessions-yesterday", maxSessionsYesterday);
	}

	public String getAdditionalData() {
		return additionalData;
	}

	public void setAdditionalData(String additionalData) {
		this.additionalData = additionalData;
	}

	/**
	 * A child a value; the additional data, an XML text, only when asked for.
	 */
	public Element toElement(boolean withAdditionalData) {
		Element result = new Element("statistics");
		values.forEach((name, value) -> result.addChild(new Element(name, String.valueOf(value))));
		if (withAdditionalData) {
			result.addChild(new Element("additional-data", additionalData));
		}
		return result;
	}
}
