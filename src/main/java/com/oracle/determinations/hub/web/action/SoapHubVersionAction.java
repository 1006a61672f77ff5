/*
 * Answers a SOAP version request with the hub version, the engine version, a modeller installer
 * path, the deployment model and the maximum deployment size. submit first walks the request
 * envelope, expecting Body containing VersionRequest, and sends a client SOAP fault if that fails.
 * It then reads the deployment settings under the caller's permission context and sends a SOAP
 * fault if that fails. Only after both steps succeed does it set the OK status and write a
 * VersionResponse in the "hub" namespace. The Audit made in the constructor is registered with the
 * parent, given the caller's context, and marked failed only on a permission error.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.engine.Version;
import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubXMLException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWriterWriter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * Action to handle getVersion calls 
 */
public class SoapHubVersionAction extends AuthorisedSoapAction
{
    private static final Logger log = LogManager.getLogger(SoapHubVersionAction.class);
    
    /** The SOAP Action header we respond to */
    public static final String SOAP_ACTION = "\"http://oracle.com/determinations/opahub/version\"";
    
    /**
     * Held in a field so submit can attach the caller's context and any permission failure to the
     * audit registered in the constructor.
     */
    private Audit audit;
    
    /**
     * Default constructor
     */
    public SoapHubVersionAction()
    {
        // The API authorisation type is passed up to AuthorisedSoapAction.
        super(AuthorisedSoapAction.AuthType.API);
        audit = new Audit("", "Cannot read deployment model and maximum deployment size",
            AuditObjectType.DEPLOYMENT_INFORMATION, AuditOperation.READ);
        setAudit(audit);
    }
    
    /** {@inheritDoc} */
    @Override
    public void submit()
        throws ServletException, IOException
    {
        log.debug("SoapHubVersionAction called");
              
        XMLWalker reader = getXMLWalker();
        HttpServletResponse response = getResponse();
       
        try
        {       		
            // enterRequiredElement and leaveElement calls must pair. VersionRequest is entered and
            // left without reading its content, and an absent required element throws into the
            // catch.
            reader.enterRequiredElement("Body");
            {
            	reader.enterRequiredElement("VersionRequest");
                reader.leaveElement();  
            }
            reader.leaveElement();
        }
        catch(Exception e)
        {
            messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/version\" Error parsing request", e);
            log.error("Error parsing request", e);
            // The parse error is wrapped in HubXMLException and sent with SOAP_ERROR_CLIENT,
            // marking it as a fault in the caller's request.
            SOAPUtil.writeSoapFault( response, new HubXMLException("Error parsing request: " + e.getMessage(), e),SOAPUtil.SOAP_ERROR_CLIENT );
            return;
        }
        
        int deploymentModel;
        int deploymentMaxSize;
        try
        {
            AuthenticationToken authToken = getAuthenticationToken();
            PermissionContext ctx = new PermissionContext(authToken, null);
            // The audit gets the caller's context before the lookups so that a later failure is
            // recorded against that caller.
            audit.setAuthentication(ctx);
            
            ConfigPropertyService propService = ServiceLocator.getInstance().getConfigPropertyService();
            // The deployment model is read with the permission context, which can raise
            // HubPermissionException; the maximum size is read without one.
            deploymentModel = propService.getDeploymentModel( ctx );
            deploymentMaxSize = propService._getDeploymentMaxSize();
        }
        catch (HubPermissionException e)
        {
            // Only permission failures are recorded on the audit; the generic catch below sends a
            // fault without calling setFail.
            audit.setFail(e);
            messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/version\" Error getting Hub Versions", e);
            log.error("error getting Hub Versions", e);
            SOAPUtil.writeSoapFault(response, e);
            return;
        }
        catch(Exception e)
        {
            messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/version\" Error getting Hub Versions", e);
            log.error("error getting Hub Versions", e);
            SOAPUtil.writeSoapFault(response, e);
            return;
        }
       
        // The OK status is set only after parsing and lookups both succeeded, so a fault is never
        // written after it.
        SOAPUtil.setSoapResponseOK(response);
        
        XMLWriterWriter writer = new XMLWriterWriter(response.getWriter());
        writer.writeProlog();
        
        SOAPUtil.openSoapBody(
            null,
            null,
            "hub",
            "http://oracle.com/determinations/opahub/",
            writer);
   
        // Elements written after this point carry the "hub" prefix declared by openSoapBody above.
        writer.setCurrentPrefix("hub");
        {
            String timestamp = SOAPUtil.getCurrentDateTime();
            writer.openElement("VersionResponse", new String[] { "timestamp" }, new String[] { timestamp });
            {
                writer.openElement("HubVersion");
                writer.writeString("12.2.17.350");
                writer.closeElement("HubVersion");
                
                writer.openElement("OPAVersion");
                writer.writeString(Version.VERSION_ID);
                writer.closeElement("OPAVersion");
                
                writer.openElement("OPMVersion");
                writer.writeString( "/auth/install/Oracle_Policy_Modeling_19D.exe");
                writer.closeElement("OPMVersion");
                
                writer.openElement("DeploymentModel");
                // A model value of 2 is reported as "test"; any other value, such as 0 or 1, is
                // reported as "production".
                if( deploymentModel == 2) {
                    writer.writeString("test");
                } else {
                    writer.writeString("production");
                }
                writer.closeElement("DeploymentModel");
                
                // The size is written as a plain decimal string, so 1048576 appears as "1048576".
                writer.writeElement("DeploymentMaxSize", Integer.toString(deploymentMaxSize));
            }
            writer.closeElement("VersionResponse");
        }
        
        SOAPUtil.closeSoapBody(writer);
        
        // The XML writer is flushed first so its buffered output reaches the response before the
        // response buffer is flushed.
        writer.flush();
        response.flushBuffer();
        
        log.debug("SoapHubVersionAction finished");
    }
}
/* <!-- 
 * End Of File
 * --> */
