// Stand-in for the agent's API (the host), so that the extension builds and runs here: only what it calls.
package com.wily.introscope.agent.trace;

public interface INameFormatter {

	String INameFormatter_format(String path, InvocationData data);
}
