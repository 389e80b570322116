package telnolor.xml;

/**
 * Small working replacement of the server's parser factory.
 */
public class SingletonFactory {

	private static final SimpleParser parser = new SimpleParser();

	public static SimpleParser getParserInstance() {
		return parser;
	}
}
