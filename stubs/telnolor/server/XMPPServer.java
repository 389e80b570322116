package telnolor.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * Stand-in for the server that loads this library: a registry of its components.
 */
public class XMPPServer {

	private static final List<Object> components = new CopyOnWriteArrayList<>();

	public static void addComponent(Object component) {
		components.add(component);
	}

	/**
	 * The first registered component of that type, or null.
	 */
	public static <T> T getComponent(Class<T> type) {
		return getComponents(type).findFirst().orElse(null);
	}

	public static <T> Stream<T> getComponents(Class<T> type) {
		return components.stream().filter(type::isInstance).map(type::cast);
	}
}
