/*
 * Answers the ListDataSources SOAP request with the connections that DataServiceService.getAll
 * returns for the caller's permission context, each written as a DataSource element inside a SOAP
 * body. submit runs in three phases: it reads the request body and the caller's OPM version, then
 * loads the connections, then streams the response. A failure in either of the first two phases
 * writes a SOAP fault and returns before any response body is opened. For RIGHT_NOW connections it
 * also reports the usable Connect API versions, using a configured version that is cached per
 * action instance.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.exception.HubXMLException;
import com.oracle.determinations.hub.io.DefaultConnectionStatusLogWriter;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.MetaDataEndPointRegistry;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.rightnow.service.MetaDataEndPointFactory;
import com.oracle.determinations.hub.rightnow.service.RightNowMetaDataFactory;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWriterWriter;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SoapListDataSources extends AuthorisedSoapAction
{
    private final DataServiceService service;
    /**
     * Stays null until the first RIGHT_NOW connection is written. If reading the setting throws
     * HubStorageException it stays null, so the read is tried again for the next such connection.
     */
    private String osvcHubApiVersion; // cache this on first access
    private static final Logger log = LogManager.getLogger(SoapListDataSources.class);
    
    public SoapListDataSources() 
    {
        service = ServiceLocator.getInstance().getDataServiceService();
        osvcHubApiVersion = null;
        // audit is an instance field with an initializer, and field initializers run before the
        // constructor body, so it is already set here even though it is declared further down.
        setAudit(audit);
    }
    
    @Override
    public void submit() throws ServletException, IOException
    {
        log.debug("SoapListDataSources");
        XMLWalker reader = getXMLWalker();
        HttpServletResponse response = getResponse();
        String callingOpmVersion;
        List<DataService> dataSources;

        // Parse SOAP request.
        try
        {
            // Both elements must be present or the walker throws, which the catch turns into a
            // client fault. The two leaveElement calls then back out of them in reverse order.
            reader.enterRequiredElement("Body");
            reader.enterRequiredElement("ListDataSources");

            // Callers that don't report an OPM version are treated as 12.2.6
            callingOpmVersion = WebUtil.getOPMVersionFromUserAgent(getRequest());
            if (callingOpmVersion == null){
                callingOpmVersion = "12.2.6";
            }
            reader.leaveElement();
            reader.leaveElement();
        }
        catch (Exception e)
        {
            messageLogError("SOAP Action " + SOAP_ACTION + " Error parsing request", e);

            SOAPUtil.writeSoapFault(response, new HubXMLException("Error parsing request: " + e.getMessage(), e), SOAPUtil.SOAP_ERROR_CLIENT);
            return;
        }

        try{
            AuthenticationToken authToken = getAuthenticationToken();
            PermissionContext ctx = new PermissionContext(authToken, null);
            // The token is recorded on the audit before the lookup so that a permission failure
            // below is audited against the caller.
            audit.setAuthentication(authToken);
            dataSources = service.getAll(ctx, callingOpmVersion);
        }
        catch (HubPermissionException e) {
            audit.setFail(e);
            SOAPUtil.writeSoapFault(response, e);
            return;
        }
        catch (Exception e) {
            messageLogError("SOAP Action " + SOAP_ACTION + " Error getting data sources", e);
            log.error("Error getting projects", e);
            SOAPUtil.writeSoapFault(response, "Error getting data sources " + e.getMessage(), SOAPUtil.SOAP_ERROR_SERVER);
            return;
        }

        SOAPUtil.setSoapResponseOK(response);
        XMLWriterWriter writer = new XMLWriterWriter(response.getWriter());
        writer.writeProlog();
        
        SOAPUtil.openSoapBody(null, null, "hub", "http://oracle.com/determinations/opahub/", writer);

        writer.setCurrentPrefix("hub");
        writer.openElement("ListDataSourcesResponse");
        for (DataService ds : dataSources) {
            String lastUpdated = SOAPUtil.getDateTime(ds.getLastUpdated());
           
            writer.openElement("DataSource");
            writer.writeElement("DataSourceName", ds.getName());
            writer.writeElement("DataSourceType", ds.getType().toString());
            writer.writeElement("LastUpdated", lastUpdated);
            // Only RIGHT_NOW connections get SupportedApiVersions; other types carry just name,
            // type and timestamp.
            if (ds.getType() == DataServiceType.RIGHT_NOW) {
                if (osvcHubApiVersion == null) {
                    try {
                        osvcHubApiVersion = ServiceLocator.getInstance().getConfigPropertyService().getOSvC_ConnectApiVersionString();
                    } catch (HubStorageException ex) {
                        log.error("Error reading configured connect API version: " + ex.getMessage(), ex);
                    }
                }
                boolean v1_4supported = false;
                // The probe is skipped only when the configured value is exactly v1_4. Any other
                // value, including null after a failed read, leads to a quick check of v1_4
                // against this connection.
                final boolean v1_4forced = "v1_4".equals(osvcHubApiVersion); // forced 'v1_4' means always report v1_4 supported, don't actually test it
                if (!v1_4forced){
                    try {
                        // A failure of these two types is only logged and leaves v1_4supported
                        // false, so the connection is reported as v1_2 only.
                        RightNowMetaDataFactory factory = (RightNowMetaDataFactory)MetaDataEndPointRegistry.getInstance().getFactory(ds);
                        v1_4supported = factory.checkService(ds, DefaultConnectionStatusLogWriter.getInstance(), MetaDataEndPointFactory.SERVICE_ACCESSIBLE_QUICK, "v1_4"); // test if v1_4 is indeed supported
                    } catch(HubRuntimeException|DataServiceAccessException e) {
                        log.error("API version check failed for "+ds.getName() + ": " + e.getMessage());
                    }
                }
                // A forced setting gives "v1_4", a successful probe gives "v1_2,v1_4", and
                // anything else gives "v1_2".
                writer.writeElement("SupportedApiVersions", v1_4forced ? "v1_4" : (v1_4supported ? "v1_2,v1_4" : "v1_2")); 
             }
            writer.closeElement("DataSource");
        }
             
        writer.closeElement("ListDataSourcesResponse");

        //Close SOAP body
        SOAPUtil.closeSoapBody(writer);
        writer.flush();
        response.flushBuffer();
        // Success is recorded only after the whole body has been flushed to the client.
        audit.setSuccess();
    }
    /**
     * Registered in the constructor; submit adds the caller, then a permission failure or the
     * final success.
     */
    private Audit audit = new Audit("Read all connections", "Cannot read all connections", AuditObjectType.CONNECTION, AuditOperation.READ);

    public static final String SOAP_ACTION = "\"http://oracle.com/determinations/opahub/listdatasources\"";
}
