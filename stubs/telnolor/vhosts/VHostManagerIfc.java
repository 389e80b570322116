package telnolor.vhosts;

import java.util.List;

import telnolor.xmpp.jid.JID;

/**
 * Stand-in for the server's vhost manager interface.
 */
public interface VHostManagerIfc {

	List<JID> getAllVHosts();
}
