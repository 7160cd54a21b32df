package com.ca.apm.agent.extension.elasticsearch.util;

public class ESConstants {

	/** The module name under which the extension logs. */
	public static final String MODULE = "Elasticsearch";

	private ESConstants() {
	}
}
