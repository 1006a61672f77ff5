/*
 * Health check that reports in the HTTP response whether the data service with the id given at
 * construction can be reached. The service is loaded with the internal system permission context,
 * then MetaDataEndPointRegistry is asked to confirm it is accessible. Each outcome produces one
 * message. A missing service, a false answer or a DataServiceAccessException gives a failure text
 * and status 412; otherwise an OK text and status 200 are used. The message is written both as a
 * "Message" header and as the body.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.MetaDataEndPointRegistry;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.util.localization.LocalizableMessage;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reports whether the particular web service defined in the Hub is accessible.
 * Does not check whether or not user has access to the service.
 *
 */
public class DisplayWebServiceCheck extends Action{
    public static final Logger log = LogManager.getLogger(DisplayWebServiceCheck.class);

    public static final String BASE_URI = "/alive/webservice";

    private final int serviceID;

    public DisplayWebServiceCheck(int serviceID) {
        this.serviceID = serviceID;
    }

    @Override
    public void submit() throws ServletException {
        try {
            HttpServletResponse response = getResponse();
            ServiceLocator locator = ServiceLocator.getInstance();

            String failMessage = null;
            String serviceName = null;

            log.info("Checking web service " + serviceID + "...");

            DataServiceService dsService = locator.getDataServiceService();
            // The internal system context is used instead of one built from the request, so no
            // authentication token from the caller is read.
            DataService ds = dsService.getById(serviceID, PermissionContext.getInternalSystemPermissionContext());

            if (ds == null) {
                // With no service there is no name, so the numeric id fills the placeholder.
                failMessage = localize(new LocalizableMessage("Service '{0}' does not exist in the hub.", new Object[]{serviceID}));
            } else {
                serviceName = ds.getName();

                try {
                    // A false answer and a thrown DataServiceAccessException both end with the
                    // same "inaccessible" failure text.
                    boolean responded = MetaDataEndPointRegistry.getInstance().confirmAccessible(ds);
                    if (!responded) {
                        failMessage = localize(new LocalizableMessage("Service '{0}' is inaccessible.", new Object[]{serviceName}));
                    }

                    log.info(" web service " + serviceID + " is accessible");
                } catch (DataServiceAccessException dsae) {
                    failMessage = localize(new LocalizableMessage("Service '{0}' is inaccessible.", new Object[]{(serviceName == null) ? serviceID : serviceName}));
                }
            }

            String message;
            int status;

            // A null failMessage means every check passed.
            if (failMessage != null) {
                message = failMessage;
                // Missing and unreachable services share status 412; for a nonexistent id 7 the
                // response is 412 with "Service '7' does not exist in the hub."
                status = HttpServletResponse.SC_PRECONDITION_FAILED;
            } else {
                message = localize(new LocalizableMessage("Service '{0}' is responding OK to CheckAlive requests.", new Object[]{(serviceName == null) ? serviceID : serviceName}));
                status = HttpServletResponse.SC_OK;
            }

            // Status and header are set before the body is written and flushed, since flushBuffer
            // commits the response and headers can no longer change after that.
            response.setStatus(status);
            response.setHeader("Message", message);
            response.getWriter().append(message);

            response.flushBuffer();
        } catch (Exception e) {
            // Any failure, including from getWriter or flushBuffer, is wrapped in a
            // ServletException.
            throw new ServletException("Error trying to check web service", e);
        }
    }
}
