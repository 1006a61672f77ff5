/*
 * Reports the access-test status of one data service as a JSON success response. The service id is
 * fixed when the action is built, and submit works in two phases. First it checks that the caller
 * is logged in and looks up the service, ending the request through the permissions or generic
 * handler if that fails. Then it writes a timestamp and a "service_status" string derived from the
 * service's cached connection status. With no id, the response says "No service" and no lookup is
 * made.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.runtime.livecache.CachedStatus;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Test the data endpoint
 */
public class JsonTestEndpoint extends JsonAction {

    private static final Logger log = LogManager.getLogger(JsonTestEndpoint.class);
    
    /** URI that the action responds to */
    public static final String URI = "/data/testendpoint";
    
    /**
     * Service id as raw text, parsed to an Integer only inside submit; null means no service was
     * named.
     */
    private final String m_ServiceId;
    
    /**
     * Constructor
     */
    public JsonTestEndpoint() {
        // The no-argument form leaves the id null, so submit skips the lookup and reports "No
        // service".
        m_ServiceId = null;
    }
    
    /**
     * Constructor
     * @param id Data Service id
     */
    public JsonTestEndpoint(String id) {
        m_ServiceId = id;
    }
    
    /** {@inheritDoc} */
    public void submit()
        throws ServletException, IOException
    {
        log.debug("submit");
          
        HttpServletResponse response = getResponse();
        PermissionContext ctx = new PermissionContext(
            WebUtil.getAuthenticationToken(getRequest()), null);
        
        //
        // Validate and perform the action
        //
        DataService service = null;
        DataServiceService serviceService = null;
        try {
        	assertLoggedIn( ctx );
        	ServiceLocator sl = ServiceLocator.getInstance();
            serviceService = sl.getDataServiceService();
            
            if (m_ServiceId != null) {
            	// A non-numeric id such as "abc" makes Integer.valueOf throw
            	// NumberFormatException, which the generic catch below logs and passes to
            	// handleException.
            	Integer id = Integer.valueOf(m_ServiceId);
                service = serviceService.getById(id, ctx);
            }
        } catch (HubPermissionException e) {
            handlePermissionsException(e);
            // Returning here stops the success writer below from being opened after an error has
            // already been handled.
            return;
        } catch (Exception e) {
            log.error("Cannot retrieve connection " + e.toString(), e);
            handleException(e);
            return;
        }
        
        //
        // Execute the action
        //
        try {
            try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
            {
                writer.object();
                
                    String timestamp = JSONUtil.getCurrentDateTime();
                    writer.key("timestamp").value(timestamp);
                    
                    if (service == null) {
                        writer.key("service_status").value("No service");
                    } else {
                        // The cached status object supplies both the status code and an optional
                        // detail message; an INIT status is reported as "Pending".
                        CachedStatus status =
                                serviceService._getOrCreateCachedConnectionStatus(service);
                        String detail = status.getDetailMessage();
                        
                        // Only INIT, NO_PASSWORD and SUCCESS have their own text, and every other
                        // status value falls to the default branch, which is also the only place
                        // "status_detail" is written.
                        switch (status.getStatus()) {
                            case INIT:
                            {
                                writer.key("service_status").value("Pending");
                                break;
                            }
                            case NO_PASSWORD:
                            {
                                writer.key("service_status").value("No password");
                                break;
                            }
                            case SUCCESS:
                            {
                                writer.key("service_status").value("Access test passed");
                                break;
                            }
                            default:
                            {
                                writer.key("service_status").value("Access test failed");
                                
                                if (detail != null) {
                                    // Newlines become spaces so the detail is a single line, for
                                    // example "timeout\nretry" becomes "timeout retry".
                                    detail = detail.replace("\n", " ");
                                    
                                    writer.key("status_detail").value(detail);
                                }
                                break;
                            }
                        }
                    }
                
                
                writer.endObject();
            }
        } catch (IOException e) {
            log.error("JSON Exception", e);
            // A write failure is rethrown as ServletException, while any other exception goes to
            // handleException and execution continues to the flush.
            throw new ServletException(e);
        } catch (Exception e) {
            log.error("Error testing endpoint", e);
            handleException(e);
        }
        
        response.flushBuffer();
        
        log.debug("JsonTestEndpoint finished");
    }

}

/* <!-- 
 * End Of File
 * --> */
