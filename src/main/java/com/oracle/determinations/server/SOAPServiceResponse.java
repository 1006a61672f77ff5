/*
 * Holds a SOAP reply for the servlet to write. The action, XML text and status code are fixed at
 * construction, and the content type is always text/xml. Extra HTTP headers can be added to a
 * separate map afterwards.
 */
package com.oracle.determinations.server;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class SOAPServiceResponse
{
    private final String soapAction;
    private final String soapContent;
    private final String contentType;
    private final int responseCode;
    /**
     * Header name to value; putting an existing name replaces its value.
     */
    private final Map<String, String> header;
	
	public SOAPServiceResponse(String soapAction, String soapContent)
	{
		this.header = new HashMap<String, String>();
		this.contentType = "text/xml";
		this.soapAction = soapAction;
		this.soapContent = soapContent;
		// The two-argument form always gives status 200.
		this.responseCode = 200;
	}
	
	public SOAPServiceResponse(String soapAction, String soapContent, int responseCode)
	{
		this.header = new HashMap<String, String>();
		this.contentType = "text/xml";
		this.soapAction = soapAction;
		this.soapContent = soapContent;
		this.responseCode = responseCode;
	}
	
	public String getSoapAction()
	{
		return soapAction;
	}

	public String getSoapContent()
	{
		return soapContent;
	}
	
	public String getContentType()
	{
		return contentType;
	}

	public int getResponseCode()
	{
		return responseCode;
	}
	
    public void setHeader(String headerName, String value)
    {
        header.put(headerName, value);
    }
    
    public Set<String> getHeaderNames()
    {
        // Returns the map's live key view; its iteration order is not defined.
        return header.keySet();
    }
    
    public String getHeaderValue(String headerName)
    {
        return header.get(headerName);
    }
}
