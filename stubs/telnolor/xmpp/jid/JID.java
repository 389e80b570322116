package telnolor.xmpp.jid;

/**
 * Small working replacement of the server's full JID (user@domain/resource): a value compared by
 * its text.
 */
public class JID {

	private final String jid;

	public static JID jidInstanceNS(String jid) {
		return new JID(jid);
	}

	private JID(String jid) {
		this.jid = jid;
	}

	public BareJID getBareJID() {
		int resourceStart = jid.indexOf('/');
		return BareJID.bareJIDInstanceNS(resourceStart < 0 ? jid : jid.substring(0, resourceStart));
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof JID && jid.equals(other.toString());
	}

	@Override
	public int hashCode() {
		return jid.hashCode();
	}

	@Override
	public String toString() {
		return jid;
	}
}
