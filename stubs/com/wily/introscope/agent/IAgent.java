// Stand-in for the agent's API (the host), so that the extension builds and runs here: only what it calls.
package com.wily.introscope.agent;

import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.hot.ConfigurationManager;

public interface IAgent {

	IModuleFeedbackChannel IAgent_getModuleFeedback();

	IGuaranteedCounter IAgent_getGuaranteedCounter();

	ConfigurationManager IAgent_getConfigurationManager();

	Object IAgent_getStringLocalizer();
}
