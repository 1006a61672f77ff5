/*
 * Reads a SOAP reply to an authentication call and keeps the returned token, or reads a SOAP fault
 * into a code and message. The caller picks parseResponse for a normal reply or parseError for an
 * error stream. Both walk Envelope, an optional Header and Body, and both rethrow an
 * XMLWalkerException as a HubRuntimeException after setting the state that isError and
 * getErrorText report.
 */
package com.oracle.determinations.hub.webservice.hubclient;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.service.ServiceResponseParser;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.InputStream;

/**
 * HubAuthenticationResponseParser class
 * 
 */
@Deprecated
public final class HubAuthenticationResponseParser implements ServiceResponseParser {

   /* (non-Javadoc)
    * @see ServiceResponseParser#parseResponse(java.io.InputStream)
    */
   @Override
public void parseResponse(InputStream response) {
      try {
         XMLWalker walker = new XMLWalker(response);
         walker.enterRequiredElement("Envelope");
         // Header is optional; when present its contents are skipped and it is closed, so the
         // walker is ready for Body.
         if (walker.enterElement("Header")) {
            walker.skip();
            walker.leaveElement();
         }
         walker.enterRequiredElement("Body");
         walker.enterRequiredElement("AuthenticateResponse");
         // Token is optional, so getAuthenticationToken stays null when the reply omits it.
         if (walker.enterElement("Token")) {
            authenticationToken = walker.getString();
            walker.leaveElement();
         }
         // These elements are entered and closed only to step past them; nothing is kept from
         // them.
         if (walker.enterElement("WarnPasswordExpire")) {
            // XXX unimplemented, do a LoggerFactory log
            walker.leaveElement();
         }
         if (walker.enterElement("ProjectLimits")) {
            // XXX unimplemented
            walker.leaveElement();
         }
         // Closes AuthenticateResponse, Body and Envelope, the reverse of the order they were
         // entered.
         walker.leaveElement();
         walker.leaveElement();
         walker.leaveElement();
      }
      catch (XMLWalkerException e) {
         // The flag is set before rethrowing, so a caller still holding this parser sees isError
         // as true.
         error = true;
         throw new HubRuntimeException("Error parsing", e);
      }
   }

   /* (non-Javadoc)
    * @see ServiceResponseParser#parseError(java.io.InputStream, int)
    */
   @Override
public void parseError(InputStream errorStream, int code) {
      // Set before parsing, so a fault that cannot be read still counts as an error.
      error = true;
      try {
         XMLWalker walker = new XMLWalker(errorStream);
         walker.enterRequiredElement("Envelope");
         if (walker.enterElement("Header")) {
            walker.skip();
            walker.leaveElement();
         }
         walker.enterRequiredElement("Body");
         walker.enterRequiredElement("Fault");
         walker.enterRequiredElement("faultcode");
         faultCode = walker.getString();
         walker.leaveElement();
         walker.enterRequiredElement("faultstring");
         faultString = walker.getString();
         walker.leaveElement();
      }
      catch (XMLWalkerException e) {
         // Generic client fault text, so getErrorText has a message even after a malformed fault.
         faultCode = "SOAPENV:Client";
         faultString = "Error parsing fault from SOAP response";
         throw new HubRuntimeException("Error parsing soapFault", e);
      }
   }

   /* (non-Javadoc)
    * @see ServiceResponseParser#isError()
    */
   @Override
public boolean isError() {
      return error;
   }

   /* (non-Javadoc)
    * @see ServiceResponseParser#getErrorText()
    */
   @Override
public String getErrorText() {
      // Before any fault is read, both parts are null and the text is "null: null".
      return faultCode + ": " + faultString;
   }

   /**
    * @return authentication token
    */
   public String getAuthenticationToken() {
      return authenticationToken;
   }

   private boolean error = false;
   private String faultCode = null;
   private String faultString = null;
   private String authenticationToken;
}
