package telnolor.vhosts;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import telnolor.xmpp.jid.JID;

/**
 * Stand-in for the server's vhost manager: the configured vhosts and, as in the server, the
 * placeholder "default".
 */
public class VHostManager implements VHostManagerIfc {

	private final List<String> vhosts;

	public VHostManager(List<String> vhosts) {
		this.vhosts = vhosts;
	}

	@Override
	public List<JID> getAllVHosts() {
		List<JID> result = vhosts.stream().map(JID::jidInstanceNS).collect(Collectors.toCollection(ArrayList::new));
		result.add(JID.jidInstanceNS("default"));
		return result;
	}
}
