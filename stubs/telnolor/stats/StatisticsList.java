package telnolor.stats;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the server's statistics list: values by key, such as "sess-man/Open user connections".
 */
public class StatisticsList extends ConcurrentHashMap<String, Object> {

	public Object getValue(String key) {
		return get(key);
	}
}
