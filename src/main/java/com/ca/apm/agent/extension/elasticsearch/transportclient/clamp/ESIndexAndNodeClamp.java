/*
 * Limits how many distinct node names, and index names per node, appear in Elasticsearch metric
 * names. A name over a limit is rewritten to a "default" segment, and the unclamped name is stored
 * under "Actual Path" in the InvocationData. The limits come from two configuration properties,
 * each defaulting to 10, which are registered once by init. Node admissions are counted with the
 * agent's guaranteed counter. Index counts are recomputed by scanning the stored keys for the node
 * prefix. Callers run the node check first and then the index check on the result.
 */
package com.ca.apm.agent.extension.elasticsearch.transportclient.clamp;

import com.ca.apm.agent.extension.elasticsearch.util.ESConstants;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.properties.hot.IntegerConfigurationProperty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This class provides utility to create index and node metric clamp for Elasticsearch
 *
 */
public class ESIndexAndNodeClamp {

	/**
	 * Keys are "node|Indices|index"; the values are unused empty strings. Entries are never
	 * removed, so admitted indices stay admitted.
	 */
	private static final ConcurrentMap<String, String> indexNames = new ConcurrentHashMap<String, String>();
	private static final ConcurrentMap<String, String> nodeNames = new ConcurrentHashMap<String, String>();
	private static IAgent fAgent;
	private static boolean initialized = false;
	private static int indexClampValue;
	private static int nodeClampValue;
	private static IGuaranteedCounter fNodeCounter;
	
	private ESIndexAndNodeClamp(){
	}
	
	private static void setIndexClampValue(int indexClampValue) {
		ESIndexAndNodeClamp.indexClampValue = indexClampValue;
		if(fAgent.IAgent_getModuleFeedback().isDebugEnabled(ESConstants.MODULE)){
			fAgent.IAgent_getModuleFeedback().debug(ESConstants.MODULE, "Elasticsearch index metric clamp value set at: "+indexClampValue);
		}
	}
	
	private static void setNodeClampValue(int nodeClampValue) {
		ESIndexAndNodeClamp.nodeClampValue = nodeClampValue;
		if(fAgent.IAgent_getModuleFeedback().isDebugEnabled(ESConstants.MODULE)){
			fAgent.IAgent_getModuleFeedback().debug(ESConstants.MODULE, "Elasticsearch node metric clamp value set at: "+nodeClampValue);
		}
	}
	
	/**
	 * fAgent is replaced on every call, but the counter and properties are set up only the first
	 * time.
	 */
	public static void init(IAgent agent){
		fAgent = agent;
		if(!initialized){
			fNodeCounter = fAgent.IAgent_getGuaranteedCounter();
			initialize();
			initialized = true;
		}
	}
	
	private static void initialize(){
		ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();
		
		// The anonymous set override routes each configured value into the static field that
		// indexClampingRequired reads.
		IntegerConfigurationProperty elasticsearchIndexClampProperty = new IntegerConfigurationProperty ("introscope.agent.elasticsearch.index.clamp", 10, "Metric clamp for number of indices for Elasticsearch", "", true, true, fAgent.IAgent_getModuleFeedback(), ESConstants.MODULE, fAgent.IAgent_getStringLocalizer()) {
			public void set (Object newIndexClampValue) {
				setIndexClampValue((Integer) newIndexClampValue);
			}
		};
		
		IntegerConfigurationProperty elasticsearchNodeClampProperty = new IntegerConfigurationProperty ("introscope.agent.elasticsearch.node.clamp", 10, "Metric clamp for number of nodes for Elasticsearch", "", true, true, fAgent.IAgent_getModuleFeedback(), ESConstants.MODULE, fAgent.IAgent_getStringLocalizer()) {
			public void set (Object newNodeClampValue) {
				setNodeClampValue((Integer) newNodeClampValue);
			}
		};
		

		configManager.add(elasticsearchIndexClampProperty, true);
		configManager.add(elasticsearchNodeClampProperty, true);
	}
	
	/**
	 * Expects at least four '|' segments, node|Indices|index|method. Example:
	 * "n|Indices|customer|Search", where node n already has 10 stored indices and the clamp is 10,
	 * returns "n|Indices|default|Search".
	 */
	public static String buildIndexMetricClampValidation (String indexMetric, IModuleFeedbackChannel feedback, InvocationData data) {
		String nodeName = indexMetric.split("\\|")[0];
		String indices = indexMetric.split("\\|")[1];
		String indexName = indexMetric.split("\\|")[2];
		String methodName = indexMetric.split("\\|")[3];
		String indexNodeName = nodeName + "|" + indices + "|" + indexName;
		
		//If index name already exists then return the metric as it was created previously
		if (indexNames.containsKey(indexNodeName)) {
			return indexNodeName + "|" + methodName;
		} 
				
		//Perform clamping
		if (indexClampingRequired (feedback,nodeName)) {
			// "Actual Path" is recorded only if absent, so an original already saved by the node
			// check is kept.
			if (data.get("Actual Path") == null)
				data.put("Actual Path", indexMetric);
			
			return  nodeName + "|" + indices + "|" + "default" +"|" + methodName	;
		} else {
			//Add index name to the set now that it is created
			indexNames.putIfAbsent(indexNodeName,"");
			
			return indexMetric;
		}
	}
	
	
	public static String buildNodeMetricClampValidation (String nodeMetric, IModuleFeedbackChannel feedback, InvocationData data) {
		String[] metricDetails = nodeMetric.split("\\|");
		int metricSize = metricDetails.length;
		String nodeName = metricDetails[0];
		String tail = "";
		if (metricSize > 1)
			tail = nodeMetric.substring(nodeMetric.indexOf('|') + 1);//To remove 'Elasticsearch on <hostname> at <port>'. 
			
		//If new node
		if (!nodeNames.containsKey(nodeName)) {
			//If clamping reached
			if(nodeClampingRequired(feedback)) {
				if (data.get("Actual Path") == null)
						data.put("Actual Path", nodeMetric);
				
				return metricSize>1? 
						"Elasticsearch on default|" + tail : "Elasticsearch on default";	
			} 
			//Clamping not reached.
			else {
				// A non-null result means another caller stored this node first, so prev() undoes
				// the increment made by nodeClampingRequired.
				if (nodeNames.putIfAbsent(nodeName,"") != null)
					fNodeCounter.prev();
			}
		}
		return nodeMetric;
	}
	
	
	/**
	 * A negative clamp disables node clamping. Each check increments the counter. A result equal
	 * to the clamp value warns but still admits the node. A higher result undoes the increment and
	 * clamps.
	 */
	private static boolean nodeClampingRequired(IModuleFeedbackChannel feedback) {
		
		if(nodeClampValue  >= 0) {
			int operationCount = fNodeCounter.next();
			if(operationCount >= nodeClampValue) {
				if(operationCount == nodeClampValue){
					feedback.warn( "Elasticsearch node metric clamp of " +nodeClampValue+" reached, metrics for new queues "
							+ "will not be created."
							+ " All new queues will be reported under default node. " 
							+"If you wish to increase the clamp value, change the property -"	
							+"introscope.agent.elasticsearch.node.clamp");

					return false;
				}
				else{
					fNodeCounter.prev();
					return true;
				}
			}
		}
		return false;
	}
	
	private static boolean indexClampingRequired(IModuleFeedbackChannel feedback, String nodeName) {
		// A negative clamp disables index clamping. The warning is logged on every clamped call.
		if(indexClampValue >= 0) {
			int operationCount = 0;
			
			//Check count of indices existing for this node must be less than indexClampValue .
			//This would ensure the index clamp value is respected per node.
			for (Map.Entry<String, String> entry : indexNames.entrySet()) {
				// Node names are matched case-insensitively against the first key segment.
				if(entry.getKey().split("\\|")[0].equalsIgnoreCase(nodeName))
					operationCount++;
			}
			if(operationCount >= indexClampValue) {
				feedback.warn("Elasticsearch index metric clamp of " +indexClampValue+" reached, metrics for new queues "
						+ "will not be created."
						+ " All new queues will be reported under default node. " 
						+"If you wish to increase the clamp value, change the property -"	
						+"introscope.agent.elasticsearch.index.clamp");
				return true;
			}
		}
		return false;
	}
}
