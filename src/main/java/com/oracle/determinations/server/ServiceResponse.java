/*
 * Holds what a service returns for writing to the HTTP client. That is the SOAP action, the body,
 * a status code that defaults to 200 in the two-argument constructor, a content type that is
 * always text/xml, and any extra headers added with setHeader.
 */
package com.oracle.determinations.server;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A SOAP response with its status code and extra headers.
 */
public final class ServiceResponse
{
   //
   // Fields
   //

   private final String soapAction;

   private final String soapContent;

   /**
    * The content type is fixed: no constructor or setter changes it.
    */
   private final String contentType = "text/xml";

   private final int responseCode;

   /**
    * Setting the same header name twice keeps only the last value. getHeaderNames returns this
    * map's live key-set view, so it reflects later setHeader calls.
    */
   private final Map<String, String> header = new HashMap<String, String>();

   //
   // Constructors
   //

   public ServiceResponse(final String soapAction, final String soapContent)
   {
      this.soapAction = soapAction;
      this.soapContent = soapContent;
      responseCode = 200;
   }

   public ServiceResponse(final String soapAction, final String soapContent, final int responseCode)
   {
      this.soapAction = soapAction;
      this.soapContent = soapContent;
      this.responseCode = responseCode;
   }

   //
   // Property Access
   //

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
      return header.keySet();
   }

   public String getHeaderValue(String headerName)
   {
      return header.get(headerName);
   }
}
