/*
 * Inspects each traced Elasticsearch call and fills ESCache for the tracers and name formatter
 * that follow. The request is the third invocation parameter and the node is the first. When
 * RequestType accepts the request's simple class name, the cache is cleared and filled with
 * "host", "index", "operation" and finally "isRequestCovered". Otherwise the cache is only
 * cleared, so the gated tracers skip the call. The construction step also triggers the one-time
 * clamp setup, and every other lifecycle hook is empty.
 */
package com.ca.apm.agent.extension.elasticsearch.transportclient;

import com.ca.apm.agent.extension.elasticsearch.transportclient.clamp.ESIndexAndNodeClamp;
import com.ca.apm.agent.extension.elasticsearch.util.ESCache;
import com.ca.apm.agent.extension.elasticsearch.util.ESConstants;
import com.ca.apm.agent.extension.elasticsearch.util.RequestType;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.introscope.agent.util.ReflectionLookupException;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

public class ESDetailsTracer extends ASingleInstanceTracerFactoryHC {

	private IModuleFeedbackChannel fModuleFeedback;
	
	public ESDetailsTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		fModuleFeedback = agent.IAgent_getModuleFeedback();
		// Properties are registered only on the first construction; later calls only swap the
		// stored agent.
		ESIndexAndNodeClamp.init(agent);
	}
	
	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerIndex,
			IStackElement stackElement) {

	}

	@Override
	public void ITracer_startTrace(int tracerIndex,
			final InvocationData invocationData) {
		// third invocation parameter is the request
		Object request = invocationData.getInvocationParameterAsObject(2);
		// A null request becomes "Unknown", which is still passed to RequestType for the decision.
		String requestName = request != null ? request.getClass().getSimpleName() : "Unknown";
		
		
		if(fModuleFeedback.isDebugEnabled(ESConstants.MODULE)){
			fModuleFeedback.debug(ESConstants.MODULE, "Current Operation: "+ requestName);
		}
		
		if(RequestType.requestToBeConsidered(requestName)){
			try{
				// Clearing first keeps host, index or operation from an earlier request out of
				// this one's metric names.
				ESCache.clear();
				updateHostDetails(invocationData);
				String operation = getOperation(requestName);
				String index = getIndex(request, requestName);
				
				ESCache.put("index", index);
				ESCache.put("operation", operation);
				// This flag is put last, so an exception in the host or index lookup leaves it
				// unset and the gated tracers skip the call.
				ESCache.put("isRequestCovered", true);
				getComponentTracer().addRootParameter("Application Type", "Elasticsearch");

				if(fModuleFeedback.isDebugEnabled(ESConstants.MODULE)){
					fModuleFeedback.debug(ESConstants.MODULE, "Details Tracer Thread Name: " + Thread.currentThread().getName() + ", cache size: " + ESCache.get().size());
				}

			} catch(Exception e){
				if(fModuleFeedback.isDebugEnabled(ESConstants.MODULE)){
					fModuleFeedback.debug(ESConstants.MODULE, e.getMessage(), e);
				}
				// Logged at error level on every failure, not only when debug is on.
				fModuleFeedback.error(ESConstants.MODULE, "Elasticsearch might be down: "+e.getMessage());
			}
		} else {
			ESCache.clear();
		}
	}

	
	/**
	 * Puts the host and port of the node (first invocation parameter) into the cache.
	 */
	private void updateHostDetails(final InvocationData invocationData) throws IllegalAccessException, InvocationTargetException, ReflectionLookupException {
		// Reflection follows node.getAddress() and then getAddress()/getPort() on the result. A
		// null host or port becomes "Unknown", for example "Elasticsearch on Unknown at 9300". A
		// null transport address puts no "host" at all, and the formatter then uses
		// "ElasticSearch".
		Object discoveryNode = invocationData.getInvocationParameterAsObject(0);
		if(discoveryNode != null){
			Object transportAddress = ReflectionUtils.invokeMethodOnObject(discoveryNode, "getAddress", true, fModuleFeedback); 
			if(transportAddress != null){
				Object host = ReflectionUtils.invokeMethodOnObject(transportAddress, "getAddress", true, fModuleFeedback); 
				Object port = ReflectionUtils.invokeMethodOnObject(transportAddress, "getPort", true, fModuleFeedback); 
				ESCache.put("host", "Elasticsearch on "+castToString(host)+" at "+castToString(port));
			}
		} else {
			ESCache.put("host", "Elasticsearch on Unknown at Unknown");
		}
	}

	/**
	 * Finish leaves the cache intact, so its values stay until the next start clears them.
	 */
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		
	}
	
	@Override
	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
	}
	
	@Override
	public void doOnEndTrace(int tracerIndex, IStackElement stackElement,
			ITransactionElement transactionElement) {
	}

	private String getOperation(String requestType) {
		return RequestType.getRequestType(requestType).getOperation();
	}
	
	/**
	 * Returns null for operations that are not single-index, and the formatter then removes the
	 * "|{index}" segment. Returns "NA" for a null request. A reflection failure yields "", and so
	 * does a null result from index(), because its toString throws inside the try.
	 */
	private String getIndex(Object request, String requestType) {
		if(!RequestType.getRequestType(requestType).isSingleIndexOp()){
			return null;
		}
		try{
			return request != null ? ReflectionUtils.invokeMethodOnObject(request, "index", true, fModuleFeedback).toString() : "NA";
		} catch (Exception e){
			fModuleFeedback.error(ESConstants.MODULE, "Error while fetching index name");
			if(fModuleFeedback.isDebugEnabled(ESConstants.MODULE)){
				fModuleFeedback.debug(ESConstants.MODULE, "Error while fetching index name: "+e.getMessage());
			}
			return "";
		}
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	/**
	 * Maps null to "Unknown" so the host label always has both parts.
	 */
	private String castToString(Object o){
		if(o == null)
			return "Unknown";
		return o.toString();
	}

}
