// Stand-in for the agent's API (the host), so that the extension builds and runs here: only what it calls.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Formats its metric name with its name formatter at start, and records one call of that backend
 * at finish, with the parameters that the registered callback adds.
 */
public class BackendTracer {

	/** Where the backend name of the call is kept, for the error tracer. */
	public static final String BACKEND_NAME = "backend name";

	private final StandInAgent fAgent;
	private final INameFormatter fNameFormatter;
	private final String fMetricName;

	public BackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		fAgent = (StandInAgent) agent;
		fNameFormatter = (INameFormatter) parameters.get("nameformatter");
		fMetricName = (String) parameters.get("metricName");
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		data.put(BACKEND_NAME, fNameFormatter.INameFormatter_format(fMetricName, data));
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		if (data.getParameterCallback() != null) {
			data.getParameterCallback().IInvocationDataParameterCallback_addParameters(data, parameters);
		}
		fAgent.record("backend call: " + data.get(BACKEND_NAME) + (parameters.isEmpty() ? "" : " " + parameters));
	}
}
