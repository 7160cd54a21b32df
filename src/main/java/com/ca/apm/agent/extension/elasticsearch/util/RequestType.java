/*
 * Classifies request type names, matched without regard to case, into an operation label and a
 * single-index flag, through a name map filled once when the enum loads.
 */
package com.ca.apm.agent.extension.elasticsearch.util;

import java.util.HashMap;
import java.util.Map;

public enum RequestType {
    
    /**
     * Names are stored lowercased so they match the lowercased argument in the lookups below.
     */
    INDEX_REQUEST ("IndexRequest".toLowerCase(), "insert", true),
    DELETE_REQUEST ("DeleteRequest".toLowerCase(), "delete", true),
    UPDATE_REQUEST ("UpdateRequest".toLowerCase(), "update", true),
    GET_REQUEST ("GetRequest".toLowerCase(), "get", true),
    BULK_REQUEST ("BulkRequest".toLowerCase(), "batchOperation",false),
    SEARCH_REQUEST ("SearchRequest".toLowerCase(), "searchOperation", false);
    
    String requestName;
    String operation;
    Boolean isSingleIndexOp;
    
    /**
     * Keyed by requestName and filled in the static block before any lookup runs.
     */
    protected static final Map<String, RequestType> NAME_TO_TYPE_MAP = new HashMap<String, RequestType>();
    
    static {
    	for (RequestType requestType: RequestType.values()) {
    		NAME_TO_TYPE_MAP.put(requestType.requestName, requestType);
    	}
    }
     
    RequestType(String name, String operation, Boolean isSingleIndexOperation) {
        this.requestName = name;
        this.operation = operation;
        this.isSingleIndexOp = isSingleIndexOperation;
    }
    
    /**
     * Returns null for unknown names. For example, "GETREQUEST" gives GET_REQUEST. A null argument
     * throws NullPointerException from toLowerCase.
     */
    public static RequestType getRequestType(String requestType) {
        if (NAME_TO_TYPE_MAP.containsKey(requestType.toLowerCase())) {
        	return NAME_TO_TYPE_MAP.get(requestType.toLowerCase());
        } else {
        	return null;
        }
    	
   }
    
    /**
     * Same case-insensitive test as getRequestType, without returning the constant.
     */
    public static boolean requestToBeConsidered(String requestType) {
        return (NAME_TO_TYPE_MAP.containsKey(requestType.toLowerCase()));
    }
    
    public String getOperation() {
        return this.operation;
    }

    /**
     * Unboxes the Boolean, which every constant sets.
     */
    public boolean isSingleIndexOp() {
        return isSingleIndexOp;
    }


}
