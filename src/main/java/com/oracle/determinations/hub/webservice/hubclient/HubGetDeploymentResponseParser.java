/*
 * Reads a SOAP reply to a get-deployment call into a version string, the base64-decoded deployment
 * data and a list of version records, or reads a SOAP fault into a code and message. Both parse
 * methods walk Envelope, an optional skipped Header and Body. Each rethrows an XMLWalkerException
 * as a HubRuntimeException after recording error state. Each Version element becomes one
 * DeploymentVersion, filled from whichever of its four child elements are present.
 */
package com.oracle.determinations.hub.webservice.hubclient;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.service.ServiceResponseParser;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * HubGetDeployment response parser, extracts returned values on with respect to a standard SOAP
 * envelope and handles basic error conditions, reporting back when the response does not contain
 * the expected values
 * 
 *
 */
@Deprecated
public final class HubGetDeploymentResponseParser implements ServiceResponseParser {

   /* (non-Javadoc)
    * @see ServiceResponseParser#parseResponse(java.io.InputStream)
    */
   @Override
public void parseResponse(InputStream response) {
      try {
         XMLWalker walker = new XMLWalker(response);
         walker.enterRequiredElement("Envelope");
         // The optional Header is skipped whole and closed before Body is entered.
         if (walker.enterElement("Header")) {
            walker.skip();
            walker.leaveElement();
         }
         walker.enterRequiredElement("Body");
         walker.enterRequiredElement("GetDeploymentResponse");
         if (walker.enterElement("DeploymentVersion")) {
            deploymentVersion = walker.getString();
            walker.leaveElement();
         }
         // The data is read with getBase64Buffer, so it comes back as a ByteBuffer of bytes rather
         // than text.
         if (walker.enterElement("DeploymentData")) {
            deploymentBuffer = walker.getBase64Buffer();
            walker.leaveElement();
         }
         // The list is created only when VersionDetails appears. getDeploymentVersions returns
         // null if it is absent, and an empty list if it holds no Version.
         if (walker.enterElement("VersionDetails")) {
            deploymentVersions = new ArrayList<DeploymentVersion>();
            // Loops until enterElement finds no further Version, adding one record per element.
            while (walker.enterElement("Version")) {
               DeploymentVersion pv = new DeploymentVersion();
               if (walker.enterElement("VersionNumber")) {
                  String versionNumber = walker.getString();
                  // The text "12" becomes 12. Non-numeric text such as "1.2" makes
                  // Integer.parseInt throw NumberFormatException, which is not caught below, so it
                  // escapes unwrapped and the error flag stays false.
                  int versionNumberInt = Integer.parseInt(versionNumber);
                  pv.setDeploymentVersion(versionNumberInt);
                  walker.leaveElement();
               }
               if (walker.enterElement("CreationDate")) {
                  String creationDate = walker.getString();
                  // SOAPUtil.parseDateTime turns the date text into the Date stored as the
                  // snapshot date.
                  Date creationDateObj = SOAPUtil.parseDateTime(creationDate);
                  pv.setSnapshotDate(creationDateObj);
                  walker.leaveElement();
               }
               if (walker.enterElement("CreatedByUser")) {
                  String createdByUser = walker.getString();
                  pv.setCreatorUserName(createdByUser);
                  walker.leaveElement();
               }
               if (walker.enterElement("Description")) {
                  String description = walker.getString();
                  pv.setDescription(description);
                  walker.leaveElement();
               }
               // This Version is closed before its record is added, so the next loop test looks
               // for a sibling Version.
               walker.leaveElement();
               // Records keep document order. A Version with none of the four children still adds
               // a record with unset fields.
               deploymentVersions.add(pv);
            }
            walker.leaveElement();
         }
         // Each Collection is entered and closed without being read, only to move past it.
         if (walker.enterElement("Collections")) {
            while (walker.enterElement("Collection")) {
               // XXX unimplemented, do a LoggerFactory logging
               walker.leaveElement();
            }
            walker.leaveElement();
         }
         // Closes GetDeploymentResponse, Body and Envelope in reverse order of entry.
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
      // Set before parsing, so an unreadable fault still counts as an error.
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
         // Generic client fault text, so getErrorText has a message after a malformed fault.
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
      // Before any fault is read, this gives "null: null".
      return faultCode + ": " + faultString;
   }

   public String getDeploymentVersion() {
      return deploymentVersion;
   }

   public ByteBuffer getDeploymentBuffer() {
      return deploymentBuffer;
   }

   public List<DeploymentVersion> getDeploymentVersions() {
      return deploymentVersions;
   }

   private boolean error = false;
   private String faultCode = null;
   private String faultString = null;
   private String deploymentVersion;
   private ByteBuffer deploymentBuffer;
   private List<DeploymentVersion> deploymentVersions;
}
