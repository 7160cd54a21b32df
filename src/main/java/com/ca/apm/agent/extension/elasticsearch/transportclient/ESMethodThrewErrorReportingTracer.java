/*
 * Applies the same ESCache gate as ESBackendTracer to error reporting. Start and finish each check
 * "isRequestCovered" on their own and call MethodThrewErrorReportingTracer only when it is
 * present. Errors are therefore reported only for requests that ESDetailsTracer accepted and fully
 * processed.
 */
package com.ca.apm.agent.extension.elasticsearch.transportclient;

import com.ca.apm.agent.extension.elasticsearch.util.ESCache;
import com.ca.apm.agent.extension.elasticsearch.util.ESConstants;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

public class ESMethodThrewErrorReportingTracer extends MethodThrewErrorReportingTracer {
	
	private IModuleFeedbackChannel fModuleFeedback;
	
	public ESMethodThrewErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		fModuleFeedback = agent.IAgent_getModuleFeedback();
    }
	
	public void ITracer_startTrace(int tracerIndex, final InvocationData data) {
		if(requestToBeConsidered()){
			super.ITracer_startTrace(tracerIndex, data);
		}
	}
    
	public void ITracer_finishTrace(int tracerIndex, final InvocationData data) {
		if(requestToBeConsidered()){
			super.ITracer_finishTrace(tracerIndex, data);
		}
	}
	
	/**
	 * The debug text says "Backend Tracer" even though it is logged from this tracer.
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
    
}
