package com.oracle.determinations.util.http;

/**
 * These are some common pre-defined cases when building an HTTP request. It
 * provides both the request content type header and the required response
 * acceptance header value.
 */
public enum HttpContentType {
	/** Submits plain JSON data, expects a JSON result. */
	JSON("application/json","application/json,*/*;q=0.1"),
	/** Submits plain text XML data, expects a text XML result. */
	XML("application/xml","application/xml,text/xml;charset=UTF-8,*/*;q=0.1"),
	/** Submits plain text XML data, expects a text XML result. */
	TEXT_XML("text/xml","application/xml,text/xml;charset=UTF-8,*/*;q=0.1"),
	/** Submits plain text XML data, expects a UTF-8 text XML result. */
	XML_UTF8("text/xml;charset=UTF-8","application/xml,text/xml;charset=UTF-8,*/*;q=0.1"),
	/** Submits data as seen to process through an HTML form. */
	POST("application/x-www-form-urlencoded",null),
	/** Submits data as seen to process through an HTML form, expects a JSON result. */
	POST_JSON("application/x-www-form-urlencoded","application/json,*/*;q=0.1"),
	/** Submits plain JSON data, expects a ZIP result. */
	JSON_ZIP("application/json","application/zip"),
	/** Submits plain text, expects a plain text result. */
	TEXT("text/plain;charset=UTF-8","text/plain,*/*;q=0.1"),
	/** Submits one ADF REST resource item as JSON, expects a JSON result. */
	ORACLE_ADF_JSON_RESOURCEITEM("application/vnd.oracle.adf.resourceitem+json","application/json,*/*;q=0.1");
	
	/**
	 * Sent as the Content-Type request header.
	 */
	private final String requestType;
	private final String acceptType;

	HttpContentType(String requestType, String acceptType) {
		this.requestType = requestType;
		this.acceptType = acceptType;
	}
	
	public String getRequestType() { return requestType; }
	public String getAcceptType() { return acceptType; }
}
