// Stand-in for the agent's API (the host), so that the extension builds and runs here: only what it calls.
package com.wily.util.properties.hot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigurationManager {

	private final Map<String, IntegerConfigurationProperty> properties = new ConcurrentHashMap<String, IntegerConfigurationProperty>();

	/** Sets the property at once to the JVM system property of its name, else to its default. */
	public void add(IntegerConfigurationProperty property, boolean setNow) {
		properties.put(property.name, property);
		if (setNow) {
			property.set(Integer.getInteger(property.name, property.defaultValue));
		}
	}

	/** The host changes a property while running. */
	public void change(String name, String value) {
		properties.get(name).set(Integer.valueOf(value.trim()));
	}
}
