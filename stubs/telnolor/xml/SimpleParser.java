package telnolor.xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Small working replacement of the server's streaming XML parser. Data may come in pieces: the
 * handler keeps what it was given until the top-level elements in it are complete, and the JDK's
 * parser then builds them.
 */
public class SimpleParser {

	public void parse(DomBuilderHandler handler, char[] data, int off, int len) {
		handler.pending.append(data, off, len);
		String text = handler.pending.toString().replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
		Node root;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// reports an incomplete piece by throwing, and prints nothing
			builder.setErrorHandler(new DefaultHandler());
			root = builder.parse(new InputSource(new StringReader("<parsed>" + text + "</parsed>"))).getDocumentElement();
		} catch (SAXException | IOException ex) {
			// not complete yet: wait for the rest
			return;
		} catch (ParserConfigurationException ex) {
			throw new IllegalStateException(ex);
		}
		handler.pending.setLength(0);
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				handler.getParsedElements().add(toElement(node));
			}
		}
	}

	private static Element toElement(Node node) {
		StringBuilder text = new StringBuilder();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		Element result = new Element(node.getNodeName(), text.toString().isBlank() ? null : text.toString());
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				result.addChild(toElement(child));
			}
		}
		return result;
	}
}
