// Stand-in for the agent's API (the host), so that the extension builds and runs here: only what it calls.
package com.wily.util.feedback;

public interface IModuleFeedbackChannel {

	boolean isDebugEnabled(String module);

	void debug(String module, String message);

	void debug(String module, String message, Throwable throwable);

	void error(String module, String message);

	void warn(String message);
}
