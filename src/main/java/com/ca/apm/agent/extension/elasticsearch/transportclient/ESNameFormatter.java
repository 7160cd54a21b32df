package com.ca.apm.agent.extension.elasticsearch.transportclient;

import com.ca.apm.agent.extension.elasticsearch.transportclient.clamp.ESIndexAndNodeClamp;
import com.ca.apm.agent.extension.elasticsearch.util.ESCache;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

/**
 * A custom naming policy for customizing the metric format for Elasticsearch
 */
public class ESNameFormatter implements INameFormatter {

	private IModuleFeedbackChannel log; 
	
	public ESNameFormatter(IAgent agent) {
		log = agent.IAgent_getModuleFeedback();
	}
	
	@Override
	public String INameFormatter_format(String path, InvocationData data) {
		return getFormattedName(path, data);
	}
	
	private String getFormattedName(String name, InvocationData data){
		// A missing host entry leaves the generic name "ElasticSearch" as the node segment.
		name = StringUtils.replace(name, "{ElasticSearch}", ESCache.get("host") != null ? ESCache.get("host").toString() : "ElasticSearch");
		// The leading "|" is part of the pattern, so without an index the segment disappears
		// entirely, e.g. "node|{index}|Search" becomes "node|Search".
		name = StringUtils.replace(name, "|{index}", ESCache.get("index") != null ? "|Indices|"+ESCache.get("index").toString() : "");
		name = StringUtils.replace(name, "{operation}",  ESCache.get("operation") != null ? ESCache.get("operation").toString() : "Unknown");

		/**
		 * After above transformation, metrics will look like:
		 * Node|Indices|index_name|method
		 * Elasticsearch on 127.0.0.1 at 9300|Indices|customer|Search
		 */
		
		
		/*
		 * Applying the metric clamp for Elasticsearch if required
		 */
		name = ESIndexAndNodeClamp.buildNodeMetricClampValidation(name, log, data);
		// Index clamping reads segments 0 to 3, so it runs only when an index exists and the name
		// therefore has the node|Indices|index|operation shape.
		int nodeSepCount = name.split("\\|").length;
		if(nodeSepCount > 1 && ESCache.get("index") != null){ 
			//When index name exists
			name = ESIndexAndNodeClamp.buildIndexMetricClampValidation(name, log, data);
		}
		
		return name;
	}

}
