// Stand-in for the agent's API (the host), so that the extension builds and runs here: only what it calls.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

/** Records an error against the backend of the call when the call threw. */
public class MethodThrewErrorReportingTracer {

	private final StandInAgent fAgent;

	public MethodThrewErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		fAgent = (StandInAgent) agent;
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		if (data.getThrown() != null) {
			fAgent.record("error reported: " + data.get(BackendTracer.BACKEND_NAME) + ": " + data.getThrown());
		}
	}
}
