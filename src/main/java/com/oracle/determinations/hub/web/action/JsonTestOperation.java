/*
 * Reports the status of a named operation on a named data service as JSON. submit URL-decodes the
 * request parameter names, checks login, and requires both "dataService" and "operation". It
 * resolves them through the data service and operation services taken from ServiceLocator in the
 * constructor, then asks the operation service for the status. Any validation or lookup failure
 * goes to handleException and returns before output. Otherwise a timestamp, a status word and the
 * connection name are written.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.Operation;
import com.oracle.determinations.hub.model.OperationStatus;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.OperationService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.w3c.encoding.URLUTF8Encoder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Test the Operation
 */
public class JsonTestOperation extends JsonAction {
  
    /** URI that the action responds to */
    public static final String URI = "/data/testintegrationendpoint";
    private static final Logger log = LogManager.getLogger(JsonTestOperation.class);
    
    private final DataServiceService dataServiceService;
    private final OperationService operationService;
    
    /**
     * Default contructor
     */
    public JsonTestOperation() {
        // Both services are looked up once, when the action is constructed, and reused by submit.
        dataServiceService = ServiceLocator.getInstance().getDataServiceService();
        operationService = ServiceLocator.getInstance().getOperationService();
    }
    
    /** {@inheritDoc} */
    public void submit()
        throws ServletException, IOException
    {
        log.debug("submit");
        Map<String, String[]> paramMap = getRequest().getParameterMap();
        Map<String,String> decodedParams = new HashMap<String,String>(paramMap.size());
        for( String key : paramMap.keySet()) {
        	// Only keys are decoded; values are stored as given, and only the first value of a
        	// repeated parameter is kept, so "operation=a&operation=b" yields "a".
        	decodedParams.put(URLUTF8Encoder.decode( key ), paramMap.get( key )[0]);
        }
        
        HttpServletResponse response = getResponse();
        PermissionContext ctx = new PermissionContext(
                WebUtil.getAuthenticationToken(getRequest()), null);
        
        //
        // Validate and perform the action
        //
        OperationStatus status;
        String dataServiceName = null;
        try {
            assertLoggedIn( ctx );
            String dsParam = decodedParams.get( "dataService" );
            
            // A missing parameter raises InputValidationException carrying a LocalizableMessage;
            // the catch below hands it to handleException.
            if ( dsParam == null ) {
                throw new InputValidationException(
                        new LocalizableMessage(
                            "Could not query operation status: " +
                            "Missing 'dataService' parameter" ));
            }
            DataService dataService = 
                dataServiceService.getByName( dsParam, ctx );
            
            // The lookup by name signals an unknown service by returning null, and the name is
            // substituted into {0} of the message.
            if ( dataService == null ) {
                throw new InputValidationException(
                     new LocalizableMessage(
                         "Could not query operation status: " +
                         "No data service found for name {0}",
                         new Object[]{dsParam}));
            }
            
            // The name is recorded only after the service has been found.
            dataServiceName = dsParam;
            
            String paramOperation = decodedParams.get( "operation" );
            if( paramOperation == null ) {
                throw new InputValidationException(
                        new LocalizableMessage(
                            "Could not query operation for policy model : Missing the 'operation' parameter."
                            ));
                }
            
                // The operation returned here goes straight into getOperationStatus without a null
                // check; the status may itself be null, which is written as "n/a".
                Operation operation = operationService.getOperation(paramOperation, ctx);
                status = operationService.getOperationStatus(
                    operation,
                    dataService, ctx );
            
        } catch (Exception e) {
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
                    // The enum is turned into a lowercase word by getStatusString below.
                    writer.key("status").value( getStatusString( status ));
                    
                    if( dataServiceName != null) {
                        writer.key("connection").value( dataServiceName );
                    }
                
                writer.endObject();
            }
        } catch (IOException e) {
            log.error("JSON Exception", e);
            // Write failures become ServletException; other exceptions are logged and passed to
            // handleException before the buffer is flushed.
            throw new ServletException(e);
        } catch (Exception e) {
            log.error("Error testing integration endpoint", e);
            handleException(e);
        }
        
        response.flushBuffer();
        
        log.debug("JsonTestIntegrationEndpoint finished");
    }

    /**
     * Maps UNREGISTERED, UNREACHABLE and ACTIVE to "unregistered", "unreachable" and "active";
     * null gives "n/a" and any other value gives "unknown".
     */
    private static String getStatusString( OperationStatus status ) {
        if( status == null) return "n/a";
        if( status == OperationStatus.UNREGISTERED) return "unregistered";
        if( status == OperationStatus.UNREACHABLE) return "unreachable";
        if( status == OperationStatus.ACTIVE) return "active";
        return "unknown";
    }
}

/* <!-- 
 * End Of File
 * --> */
