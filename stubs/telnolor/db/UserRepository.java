package telnolor.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telnolor.xmpp.jid.BareJID;

/**
 * Stand-in for the server's user repository, kept in memory: users and the data stored for them.
 */
public class UserRepository {

	private final Map<BareJID, Map<String, String>> users = new ConcurrentHashMap<>();

	public boolean userExists(BareJID user) {
		return users.containsKey(user);
	}

	public void addUser(BareJID user) {
		users.putIfAbsent(user, new ConcurrentHashMap<>());
	}

	public String getData(BareJID user, String key) {
		return users.getOrDefault(user, Map.of()).get(key);
	}

	public void setData(BareJID user, String key, String value) {
		users.get(user).put(key, value);
	}

	public String getResourceUri() {
		return "memory:";
	}
}
