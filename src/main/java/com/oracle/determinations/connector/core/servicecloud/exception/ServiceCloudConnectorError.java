package com.oracle.determinations.connector.core.servicecloud.exception;

import com.oracle.determinations.interview.engine.exceptions.DataAdaptorException;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * Base Exception for errors that occur in the Connector.
 */
public class ServiceCloudConnectorError extends DataAdaptorException 
implements com.oracle.determinations.interview.engine.data.error.Error, Serializable  {

    /**
     * Keep this value unchanged so instances serialized by one build still deserialize in another.
     */
    private static final long serialVersionUID = 8861660172874260793L;

    /** Error code prefix. */
    static final String ERROR_CODE_PREFIX = "OPA-RN-";

    /** Default error code. */
    public static final String DEFAULT_ERROR_CODE = ERROR_CODE_PREFIX + 1;

    /** Data source configuration error. */
    public static final String DATA_SOURCE_CONFIG_ERROR = ERROR_CODE_PREFIX + 101;
    
    /** Transaction with init id had been previously called. */
    public static final String REDUNDANT_INIT_ID = ERROR_CODE_PREFIX + 102;

    /** No output mappings found for rulebase in the data source config file. */
    public static final String MISSING_OUTPUT_MAPPING = ERROR_CODE_PREFIX + 103;

    /** Invalid mapping error. */
    public static final String INVALID_MAPPING = ERROR_CODE_PREFIX + 104;

    /** No data returned from the Service Cloud instance. */
    public static final String NO_DATA = ERROR_CODE_PREFIX + 105;

    /** Missing init id. */
    public static final String MISSING_INITID = ERROR_CODE_PREFIX + 107;

    /** Internal error. */
    public static final String INTERNAL_ERROR = ERROR_CODE_PREFIX + 108;

    /** Problem with the soap communication with the Service Cloud instance. */
    public static final String SOAP_ERROR = ERROR_CODE_PREFIX + 109;

    /** Problem with the network connectivity to the Service Cloud instance. */
    public static final String CONNECTIVITY_ERROR = ERROR_CODE_PREFIX + 110;

    /** SSL Error. */
    public static final String SSL_ERROR = ERROR_CODE_PREFIX + 111;
    
    /** Invalid request error.*/
    public static final String INVALID_REQUEST = ERROR_CODE_PREFIX + 112;
    
    /** SSO Error.*/
    public static final String SSO_ERROR = ERROR_CODE_PREFIX + 113;
    
    /** Invalid ID error.*/
    public static final String INVALID_ID =  ERROR_CODE_PREFIX + 114;

    /** Error restoring adaptor context upon process resume. */
    public static final String RESTORE_ADAPTOR_CONTEXT_ERROR = ERROR_CODE_PREFIX + 116;
    
    /** No checkpoint data found. */
    public static final String NO_CHECKPOINT_DATA = ERROR_CODE_PREFIX + 117;
    
    /** Grab checkpoint data by invalid ID. */
    public static final String INVALID_CHECKPOINT_ID = ERROR_CODE_PREFIX + 118;
    
    /** Missing mobile user account. */
    public static final String MISSING_MOBILE_USER_ACCOUNT = ERROR_CODE_PREFIX + 119;
    
    /** Mobile assessment config error. */
    public static final String MOBILE_ASSESSMENT_CONFIG_ERROR = ERROR_CODE_PREFIX + 120;
    
    /** To be used when using default error message. */
    protected static final String RN_AUTHENTICATION_ERROR_DEFAULT = ERROR_CODE_PREFIX + 2;
    
    /** Converting data for run-time failed. */
    protected static final String DATA_CONVERSION_ERROR_DEFAULT = ERROR_CODE_PREFIX + 3;

    /** Error while saving contact information back to Service Cloud. */
    protected static final String CONTACT_SAVE_ERROR_DEFAULT = ERROR_CODE_PREFIX + 4;

    /** No CxContact instance was associated with the adaptor's context. */
    protected static final String NO_ASSOCIATED_CONTACT_DEFAULT = ERROR_CODE_PREFIX + 5;
    
    /** The error code. */
    private String errorCode;

    /**
     * Create a new instance of ConnectorError with the given errorCode and
     * message.
     * 
     * @param errorCode error code to set
     * @param message error message to set
     */
    public ServiceCloudConnectorError(final String errorCode, final String message) {
        super(message);
        // The code is stored as given. A null here reaches getErrorCode and the "code:message" log
        // text unchanged.
        this.errorCode = errorCode;
    }

    /**
     * Create a new instance of ConnectorError with the given errorCode, message
     * and cause.
     * 
     * @param errorCode error code to set
     * @param message error message to set
     * @param cause error cause to set
     */
    public ServiceCloudConnectorError(final String errorCode, final String message, final Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * Create a new instance of ConnectorError using the default error code and
     * the given cause.
     * 
     * @param cause error cause to set
     */
    public ServiceCloudConnectorError(final Throwable cause) {
        super(cause);
        // Cause-only errors always get DEFAULT_ERROR_CODE, "OPA-RN-1", whatever the cause was.
        errorCode = DEFAULT_ERROR_CODE;
    }

    /**
     * Get the errorCode.
     * 
     * @return errorCode
     */
    public String getErrorCode() {
        return errorCode;
    }
    
    /**
     * These errors are never tied to a particular interview control.
     */
    @Override
    public boolean isRelated(InterviewControl ctrl) {
        return false;
    }
    
    public static boolean isErrorDueToConstraints(String error) {
    	// Null gives false. The "Email.Address" exclusion applies only to the "Pattern does not
    	// match" case. Any of the other three markers counts as a constraint error even in an
    	// Email.Address message.
    	return error != null && 
    			(error.contains("INVALID_REQUEST") ||
    					error.contains("CONSTRAINT_EXCEPTION") ||
    					error.contains("Cannot be set to Nil/NULL") ||
    					(!error.contains("Email.Address") &&
    					error.contains("Pattern does not match")));
    }

}
