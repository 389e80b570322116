package telnolor.server.xmppsession;

import telnolor.server.MessageReceiver;
import telnolor.xmpp.jid.BareJID;

/**
 * Stand-in for the server's session manager: knows the default vhost.
 */
public class SessionManager implements MessageReceiver {

	private final BareJID defVHost;

	public SessionManager(BareJID defVHost) {
		this.defVHost = defVHost;
	}

	public BareJID getDefVHostItem() {
		return defVHost;
	}
}
