package telnolor.cluster;

import java.util.List;

import telnolor.server.xmppsession.SessionManager;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * Stand-in for the server's clustered session manager: its strategy knows the other connected
 * cluster nodes.
 */
public class SessionManagerClustered extends SessionManager {

	private final Strategy strategy;

	public SessionManagerClustered(BareJID defVHost, List<JID> nodesConnected) {
		super(defVHost);
		this.strategy = new Strategy(nodesConnected);
	}

	public Strategy getStrategy() {
		return strategy;
	}

	public static class Strategy {

		private final List<JID> nodesConnected;

		Strategy(List<JID> nodesConnected) {
			this.nodesConnected = nodesConnected;
		}

		public List<JID> getNodesConnected() {
			return nodesConnected;
		}
	}
}
