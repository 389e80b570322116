package telnolor.licence;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import telnolor.cluster.SessionManagerClustered;
import telnolor.server.XMPPServer;
import telnolor.stats.StatisticsCollector;
import telnolor.util.dns.DNSResolverFactory;
import telnolor.vhosts.VHostManager;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public class LicenceCheckerUpdaterTest {

	@Test
	public void collectsTheServerStatistics() {
		XMPPServer.addComponent(new VHostManager(List.of("a.example", "b.example")));
		StatisticsCollector collector = new StatisticsCollector();
		collector.getAllStats().put("sess-man/Open user connections", "7");
		XMPPServer.addComponent(collector);

		Element data = LicenceCheckerUpdater.updateData().toElement(false);
		assertEquals(DNSResolverFactory.getInstance().getDefaultHost(), data.getCDataStaticStr(new String[]{"statistics", "hostname"}));
		assertEquals("a.example,b.example", data.getCDataStaticStr(new String[]{"statistics", "vhosts"}));
		assertEquals("0", data.getCDataStaticStr(new String[]{"statistics", "cluster-nodes"}));
		assertEquals("7", data.getCDataStaticStr(new String[]{"statistics", "users-online"}));
		assertEquals("-1", data.getCDataStaticStr(new String[]{"statistics", "users-active"}));

		XMPPServer.addComponent(new SessionManagerClustered(BareJID.bareJIDInstanceNS("a.example"),
				List.of(JID.jidInstanceNS("node2"), JID.jidInstanceNS("node3"))));
		LicenceCheckerUpdater.init();
		assertEquals(3, LicenceCheckerUpdater.getClusterNodesCount());
	}
}
