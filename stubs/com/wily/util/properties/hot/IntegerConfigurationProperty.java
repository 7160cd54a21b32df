// Stand-in for the agent's API (the host), so that the extension builds and runs here: only what it calls.
package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;

/** An integer property; the arguments past the default are not used by this stand-in. */
public class IntegerConfigurationProperty {

	final String name;
	final int defaultValue;

	public IntegerConfigurationProperty(String name, int defaultValue, String description, String unusedText, boolean unusedFlag,
			boolean otherUnusedFlag, IModuleFeedbackChannel feedback, String module, Object stringLocalizer) {
		this.name = name;
		this.defaultValue = defaultValue;
	}

	/** Called with the value when the property is added and whenever it changes. */
	public void set(Object value) {
	}
}
