package telnolor.server;

import telnolor.xml.Element;

/**
 * Stand-in for the server's component description: the class that implements a component.
 */
public class ComponentInfo {

	private final Class<?> componentClass;

	public ComponentInfo(Class<?> componentClass) {
		this.componentClass = componentClass;
	}

	public Element toElement() {
		return new Element("cmpInfo", componentClass.getName());
	}
}
