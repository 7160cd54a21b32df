/*
 * Gates backend tracing of Elasticsearch calls on the shared ESCache. Start and finish are passed
 * to BackendTracer only while the cache holds "isRequestCovered", which ESDetailsTracer puts there
 * once it accepts a request. On start the tracer also registers itself as the parameter callback,
 * so that an "Actual Path" recorded by ESIndexAndNodeClamp reaches the trace parameters.
 */
package com.ca.apm.agent.extension.elasticsearch.transportclient;

import com.ca.apm.agent.extension.elasticsearch.util.ESCache;
import com.ca.apm.agent.extension.elasticsearch.util.ESConstants;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BackendTracer;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public class ESBackendTracer extends BackendTracer implements IInvocationDataParameterCallback {

	
	private IModuleFeedbackChannel fModuleFeedback;
	
	public ESBackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		fModuleFeedback = agent.IAgent_getModuleFeedback();
    }
	
	/**
	 * The callback is set only after the base start has run, and only for covered requests.
	 */
	public void ITracer_startTrace(int tracerIndex, final InvocationData data) {
		if(requestToBeConsidered()){
			super.ITracer_startTrace(tracerIndex, data);
			data.setParameterCallback(this);
		}
	}
    
	/**
	 * The cache is checked again here, so if it was cleared after start, finish is skipped too.
	 */
	public void ITracer_finishTrace(int tracerIndex, final InvocationData data) {
		if(requestToBeConsidered()){
			super.ITracer_finishTrace(tracerIndex, data);
		}
	}
	
	/**
	 * The cache holds "isRequestCovered" only for requests that ESDetailsTracer accepted and fully
	 * processed; it is removed by the clear at that tracer's next start.
	 */
	private boolean requestToBeConsidered() {
		if(fModuleFeedback.isDebugEnabled(ESConstants.MODULE)){
			fModuleFeedback.debug(ESConstants.MODULE, "Backend Tracer Thread Name: " + Thread.currentThread().getName() + ", cache size: " + ESCache.get().size());
		}
		if (ESCache.get("isRequestCovered") != null) { 
			return true;
		}
		return false;
    }
	
	/**
	 * "Actual Path" is set only when a clamp rewrote the metric name, so most traces add nothing.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {
		String actualPath = (String)data.get("Actual Path");
		if(actualPath != null){
			parameters.put("Actual Path", actualPath);
		}
	}

}
