/*
 * Carries the SOAP action and body text of a reply; the content type stays text/xml since nothing
 * in the class changes it.
 */
package com.oracle.determinations.server;

/**
 * Public holder for all the information about a Server response.
 */
public final class ServiceResponse
{
	private String soapAction;
	private String soapContent;
	private String contentType = "text/xml";
	
	public ServiceResponse(String soapAction, String soapContent) {
		this.soapAction = soapAction;
		this.soapContent = soapContent;
	}
	
	public String getSoapAction() {
		return soapAction;
	}
	
	public String getSoapContent() {
		return soapContent;
	}
	
	public String getContentType() {
		return contentType;
	}
}
