// Stand-in for the agent's API (the host), so that the extension builds and runs here: only what it calls.
package com.wily.introscope.agent.trace;

import java.util.HashMap;
import java.util.Map;

/** One call of a traced method: its parameters, what the tracers keep for it, and what it threw. */
public class InvocationData {

	private final Object[] parameters;
	private final Map<String, Object> values = new HashMap<String, Object>();
	private IInvocationDataParameterCallback parameterCallback;
	private Throwable thrown;

	public InvocationData(Object... parameters) {
		this.parameters = parameters;
	}

	public Object getInvocationParameterAsObject(int index) {
		return parameters[index];
	}

	public Object get(String key) {
		return values.get(key);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public IInvocationDataParameterCallback getParameterCallback() {
		return parameterCallback;
	}

	public void setParameterCallback(IInvocationDataParameterCallback parameterCallback) {
		this.parameterCallback = parameterCallback;
	}

	public Throwable getThrown() {
		return thrown;
	}

	public void setThrown(Throwable thrown) {
		this.thrown = thrown;
	}
}
