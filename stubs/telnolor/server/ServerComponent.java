package telnolor.server;

/**
 * Stand-in for the server's component contract: the common parent of MessageReceiver and
 * ComponentRegistrator.
 */
public interface ServerComponent {

	default ComponentInfo getComponentInfo() {
		return new ComponentInfo(getClass());
	}
}
