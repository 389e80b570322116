package telnolor.kernel.beans.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the server's configurator: the configuration is the JVM's system properties, so
 * -Dinstallation-id=... configures the installation id.
 */
public abstract class AbstractBeanConfigurator {

	public Map<String, Object> getProperties() {
		Map<String, Object> properties = new HashMap<>();
		System.getProperties().forEach((key, value) -> properties.put(key.toString(), value));
		return properties;
	}
}
