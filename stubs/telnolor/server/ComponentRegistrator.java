package telnolor.server;

/**
 * Stand-in for the server's kind of component that registers other components.
 */
public interface ComponentRegistrator extends ServerComponent {
}
