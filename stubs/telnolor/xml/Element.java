package telnolor.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement of the server's XML element: a name, optional text and child elements.
 */
public class Element {

	private final String name;
	private final String cdata;
	private final List<Element> children = new ArrayList<>();

	public Element(String name) {
		this(name, null);
	}

	public Element(String name, String cdata) {
		this.name = name;
		this.cdata = cdata;
	}

	public void addChild(Element child) {
		children.add(child);
	}

	public void addChildren(List<Element> children) {
		this.children.addAll(children);
	}

	/**
	 * The path starts with this element's own name, then the names of the children to follow; null
	 * when a step is missing.
	 */
	public String getCDataStaticStr(String[] path) {
		if (path.length == 0 || !name.equals(path[0])) {
			return null;
		}
		Element current = this;
		for (int i = 1; i < path.length && current != null; i++) {
			final String childName = path[i];
			current = current.children.stream().filter(child -> child.name.equals(childName)).findFirst().orElse(null);
		}
		return current == null ? null : current.cdata;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		if (cdata == null && children.isEmpty()) {
			return sb.append("/>").toString();
		}
		sb.append('>');
		if (cdata != null) {
			sb.append(cdata.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		children.forEach(sb::append);
		return sb.append("</").append(name).append('>').toString();
	}
}
