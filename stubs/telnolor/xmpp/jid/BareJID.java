package telnolor.xmpp.jid;

/**
 * Small working replacement of the server's bare JID (user@domain): a value compared by its text.
 */
public class BareJID {

	private final String jid;

	public static BareJID bareJIDInstance(String jid) {
		return new BareJID(jid);
	}

	public static BareJID bareJIDInstanceNS(String jid) {
		return new BareJID(jid);
	}

	private BareJID(String jid) {
		this.jid = jid;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BareJID && jid.equals(other.toString());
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
