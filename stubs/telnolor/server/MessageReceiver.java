package telnolor.server;

/**
 * Stand-in for the server's kind of component that receives messages.
 */
public interface MessageReceiver extends ServerComponent {
}
