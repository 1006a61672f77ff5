/*
 * Reads a SOAP reply to a deploy-project call into a deployment name, a snapshot number and two
 * flags, or reads a SOAP fault into a code and message. One of parseResponse or parseError is
 * called per stream. Both step through Envelope, an optional skipped Header and Body, and record
 * error state before wrapping any XMLWalkerException in a HubRuntimeException. The getters return
 * what was found; any element that is absent leaves its field null or false.
 */
package com.oracle.determinations.hub.webservice.hubclient;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.service.ServiceResponseParser;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.InputStream;

/**
 * HubDeployProject Response Parser class
 * 
 */
@Deprecated
public final class HubDeployProjectResponseParser implements ServiceResponseParser {

   /* (non-Javadoc)
    * @see ServiceResponseParser#parseResponse(java.io.InputStream)
    */
   @Override
public void parseResponse(InputStream response) {
      try {
         XMLWalker walker = new XMLWalker(response);
         walker.enterRequiredElement("Envelope");
         // The optional Header is skipped whole and closed, so the walker is positioned for Body.
         if (walker.enterElement("Header")) {
            walker.skip();
            walker.leaveElement();
         }
         walker.enterRequiredElement("Body");
         walker.enterRequiredElement("DeployProjectResponse");
         if (walker.enterElement("DeploymentName")) {
            deploymentName = walker.getString();
            walker.leaveElement();
         }

         // Presence alone sets the flag; the element's text is never read, so an empty WouldCreate
         // still yields true.
         if (walker.enterElement("WouldCreate")) {
            wouldCreate = true;
            walker.leaveElement();
         }
         // The same presence rule applies: getWouldReplaceActive is true whenever this element
         // appears.
         if (walker.enterElement("WouldReplaceActive")) {
            wouldReplaceActive = true;
            walker.leaveElement();
         }
         // Entered and closed only to step past it; nothing is stored.
         if (walker.enterElement("Active")) {
            // XXX unimplemented
            walker.leaveElement();
         }
         // The number is kept as raw text with no numeric check, so "7" is returned as the string
         // "7".
         if (walker.enterElement("SnapshotNumber")) {
            snapshotVersion = walker.getString();
            walker.leaveElement();
         }
         // Collections may hold nested content, so it is skipped before it is closed, unlike
         // Active, which is closed directly.
         if (walker.enterElement("Collections")) {
            // XXX unimplemented
            walker.skip();
            walker.leaveElement();
         }
         // Closes DeployProjectResponse, Body and Envelope in reverse order of entry.
         walker.leaveElement();
         walker.leaveElement();
         walker.leaveElement();
      }
      catch (XMLWalkerException e) {
         // The flag is set before rethrowing, so isError reports the failed parse.
         error = true;
         throw new HubRuntimeException("Error parsing", e);
      }
   }

   /* (non-Javadoc)
    * @see ServiceResponseParser#parseError(java.io.InputStream, int)
    */
   @Override
public void parseError(InputStream errorStream, int code) {
      // Set first, so the parser reports an error even if the fault body is unreadable.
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
         // Generic client fault text, so getErrorText still has content after a malformed fault.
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
      // With no fault read, this gives "null: null".
      return faultCode + ": " + faultString;
   }

   public boolean getWouldCreate() {
      return wouldCreate;
   }

   public boolean getWouldReplaceActive() {
      return wouldReplaceActive;
   }

   public String getDeploymentName() {
      return deploymentName;
   }

   public String getSnapshotVersion() {
      return snapshotVersion;
   }

   private boolean error = false;
   private String faultCode = null;
   private String faultString = null;
   private boolean wouldCreate;
   private boolean wouldReplaceActive;
   private String deploymentName;
   private String snapshotVersion;
}
