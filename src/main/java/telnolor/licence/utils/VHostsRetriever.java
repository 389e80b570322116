/*
 * Returns the virtual host JIDs from the VHostManager component with the default one removed.
 */
package telnolor.licence.utils;

import java.util.ArrayList;
import java.util.List;

import telnolor.server.XMPPServer;
import telnolor.vhosts.VHostManager;
import telnolor.xmpp.jid.JID;

/**
 * Will retrieve virtual host's list from VHostManager components excluding
 * default vhost
 */
public class VHostsRetriever {

	private static final JID defaultVHostJid = JID.jidInstanceNS("default");

	public static List<JID> getManagedVHosts() {
		List<JID> result = new ArrayList<>();

		// If the component is absent, the new empty list is returned.
		VHostManager vhostManager = XMPPServer.getComponent(VHostManager.class);
		if (vhostManager != null) {
			result = vhostManager.getAllVHosts();
			// List.remove drops only the first entry equal to the default JID.
			result.remove(defaultVHostJid);
		}

		return result;
	}

}
