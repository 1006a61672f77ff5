/*
 * Checks whether a data service, looked up by numeric id, is reachable. It uses the internal
 * system permission context for the lookup, so the result does not depend on the caller's rights.
 * Reachability is decided by MetaDataEndPointRegistry.confirmAccessible, which receives the
 * service's connection status log writer from the live connection cache. The result is a localized
 * message sent both as a "Message" header and as the body, with status 412 on failure or 200 on
 * success. Any exception is wrapped in a ServletException.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.io.ConnectionStatusLogWriter;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.MetaDataEndPointRegistry;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.runtime.livecache.LiveConnectionCacheManager;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.util.localization.LocalizableMessage;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DisplayWebServiceCheck extends Action {

    public static final Logger log = LogManager.getLogger(DisplayWebServiceCheck.class);
    public static final String BASE_URI = "/alive/webservice";
    
    /**
     * Numeric id of the data service to check, fixed at construction.
     */
    private final int serviceID;
    
    public DisplayWebServiceCheck(int serviceID) {
        this.serviceID = serviceID;
    }
    
    @Override
    public void submit() throws ServletException {
        try {
            HttpServletResponse response = getResponse();
            ServiceLocator locator = ServiceLocator.getInstance();
            
            // A null failMessage means success; each failure path sets it to a localized reason.
            String failMessage = null;
            String serviceName = null;
            log.info("Checking web service "+ serviceID+"...");
            DataServiceService dsService = locator.getDataServiceService();
            DataService ds = dsService.getById(serviceID, PermissionContext.getInternalSystemPermissionContext());
            if (ds == null) {
                // The service does not exist, so the message uses the id because no name is
                // available.
                failMessage = localize(new LocalizableMessage("Service '{0}' does not exist in the hub.", serviceID));
            } else {
                serviceName = ds.getName();
                try {
                		ConnectionStatusLogWriter logWriter = LiveConnectionCacheManager.getConnectionStatusLogWriterForDataService(ds);
                        if (!MetaDataEndPointRegistry.getInstance().confirmAccessible(ds,logWriter)) {
                            failMessage = localize(new LocalizableMessage("Service '{0}' is inaccessible.",serviceName));
                        }
                        log.info(" web service "+ serviceID+" is accessible");
                } catch (DataServiceAccessException e) {
                    // A DataServiceAccessException counts as inaccessible rather than an error;
                    // the message falls back to the id when the name is null.
                    failMessage = localize(new LocalizableMessage("Service '{0}' is inaccessible.",serviceName == null ? serviceID : serviceName));
                }
            }
            String message; 
            int status;
            // The HTTP status follows only from failMessage: for example, a missing service gives
            // 412 with the "does not exist" text.
            if (failMessage != null) {
            	message = failMessage;
            	status = HttpServletResponse.SC_PRECONDITION_FAILED;
            } else {
            	message = localize(new LocalizableMessage("Service '{0}' is responding OK to CheckAlive requests.", serviceName == null ? serviceID : serviceName));
            	status = HttpServletResponse.SC_OK;
            }
            
            // The status and header are set before the writer is used, since writing the body can
            // commit the response.
            response.setStatus(status);
            response.setHeader("Message", message);
            response.getWriter().append(message);
            // flushBuffer commits the status, header and message together before submit returns.
            response.flushBuffer();
            
        } catch (Exception e) {
            // Failures in the check itself, such as in lookup or writing, surface as a
            // ServletException rather than a 412.
            throw new ServletException("Error trying to check web service", e);
        } 
    }

}
