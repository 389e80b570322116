package telnolor.xml;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Small working replacement of the server's DOM builder: collects the complete top-level elements
 * that SimpleParser finds, and the data it was given that does not yet form one.
 */
public class DomBuilderHandler {

	final StringBuilder pending = new StringBuilder();
	private final Queue<Element> parsedElements = new ArrayDeque<>();

	public Queue<Element> getParsedElements() {
		return parsedElements;
	}
}
