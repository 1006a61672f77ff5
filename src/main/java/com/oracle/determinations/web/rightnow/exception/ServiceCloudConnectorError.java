package com.oracle.determinations.web.rightnow.exception;

import com.oracle.determinations.interview.engine.exceptions.DataAdaptorException;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * Base class for all Service Cloud adaptor-related errors.
 * Each error has a unique error code.
 */
public class ServiceCloudConnectorError extends DataAdaptorException 
        implements com.oracle.determinations.interview.engine.data.error.Error, Serializable
{
	private static final long serialVersionUID = 8861660172874260793L;

	/**
     * The prefix for all error codes.
     */
    static final String ERROR_CODE_PREFIX                 = "OPA-RN-";

    /**
     * Default error code.
     */
    public static final String DEFAULT_ERROR_CODE = ERROR_CODE_PREFIX + "1";

    /**
     * Error thrown when data source cfg values are not found.
     */
    public static final String DATA_SOURCE_CONFIG_ERROR   = ERROR_CODE_PREFIX + "101";

    /**
     * Error thrown for multiple custom case ref IDs on init message.
     */
    public static final String REDUNDANT_INIT_ID          = ERROR_CODE_PREFIX + "102";

    /**
     * Error thrown for missing or invalid output mapping.
     */
    public static final String MISSING_OUTPUT_MAPPING     = ERROR_CODE_PREFIX + "103";

    /**
     * Error thrown for mapping incompatibilities.
     */
    public static final String INVALID_MAPPING            = ERROR_CODE_PREFIX + "104";

    /**
     * Failure, no applicable RN records found, or no data available.
     */
    public static final String NO_DATA                    = ERROR_CODE_PREFIX + "105";

    /**
     * Missing init ID on init message.
     */
    public static final String MISSING_INITID             = ERROR_CODE_PREFIX + "107";

    /**
     * Unspecified internal error.
     */
    public static final String INTERNAL_ERROR             = ERROR_CODE_PREFIX + "108";

    /**
     * Unspecified SOAP error.
     */
    public static final String SOAP_ERROR                 = ERROR_CODE_PREFIX + "109";

    /**
     * Unspecified connectivity error.
     */
    public static final String CONNECTIVITY_ERROR         = ERROR_CODE_PREFIX + "110";

    /**
     * Unspecified SSL error.
     */
    public static final String SSL_ERROR                  = ERROR_CODE_PREFIX + "111";

    /**
     *  Embedded interview request data not found.
     */
    public static final String INVALID_REQUEST            = ERROR_CODE_PREFIX + "112";

    /**
     * SSO-related error.
     */
    public static final String SSO_ERROR                  = ERROR_CODE_PREFIX + "113";

    /**
     * Invalid or mismatched token user ID.
     */
    public static final String INVALID_ID                 = ERROR_CODE_PREFIX + "114";

    /**
     * Error restoring context during checkpoint.
     */
    public static final String RESTORE_ADAPTOR_CONTEXT_ERROR = ERROR_CODE_PREFIX + "116";

    /**
     * Checkpoint data not found.
     */
    public static final String NO_CHECKPOINT_DATA         = ERROR_CODE_PREFIX + "117";

    /**
     * Invalid checkpoint ID.
     */
    public static final String INVALID_CHECKPOINT_ID      = ERROR_CODE_PREFIX + "118";

    /**
     * Community external reference does not correspond to any service cloud account.
     */
    public static final String MISSING_MOBILE_USER_ACCOUNT = ERROR_CODE_PREFIX + "119";

    /**
     * Base error code for authentication errors.
     */
    protected final static String RN_AUTHENTICATION_ERROR_DEFAULT = ERROR_CODE_PREFIX + "2";

    /**
     * Base error code for data conversion errors.
     */
    protected final static String DATA_CONVERSION_ERROR_DEFAULT = ERROR_CODE_PREFIX + "3";

    /**
     * Base error code for contact save errors.
     */
    protected final static String CONTACT_SAVE_ERROR_DEFAULT = ERROR_CODE_PREFIX + "4";

    /**
     * Base error code for no-contact errors.
     */
    protected final static String NO_ASSOCIATED_CONTACT_DEFAULT = ERROR_CODE_PREFIX + "5";

    /**
     * The RN error code.
     */
    private String errorCode;

    /**
     * Constructor.
     *
     * @param errCode the error code.
     * @param msg the error message.
     */
    public ServiceCloudConnectorError (String errCode, String msg)
    {
        // errCode is stored as given, with no prefix check. A null code is kept and is logged as
        // "null:message" by RNLoggingUtil.
        super(msg);
        errorCode = errCode;
    }

    /**
     * Constructor.
     *
     * @param errCode the error code.
     * @param msg the error message.
     * @param cause the error cause.
     */
    public ServiceCloudConnectorError (String errCode, String msg, Throwable cause)
    {
        super(msg, cause);
        errorCode = errCode;
    }

    /**
     * Constructor.
     *
     * @param cause the error cause.
     */
    public ServiceCloudConnectorError(Throwable cause)
    {
        // Only the cause is known here, so the generic DEFAULT_ERROR_CODE "OPA-RN-1" is recorded.
        super(cause);
        errorCode = DEFAULT_ERROR_CODE;
    }

    /**
     * Returns the error code.
     *
     * @return the error code.
     */
    public String getErrorCode()
    {
        // Codes are "OPA-RN-" plus a number. 1 is the default and 101 to 119 are fixed codes. The
        // bases 2, 3, 4 and 5 either stand alone or take a two-digit suffix, e.g. "OPA-RN-2" +
        // "01" = "OPA-RN-201". Since "OPA-RN-1" is also the start of "OPA-RN-101", compare codes
        // by equality, not by prefix. RNLoggingUtil writes this value in front of logged messages,
        // so changing a constant changes the logs.
        return errorCode;
    }

    /**
     * Always false for any ctrl, including null: no error in this family is reported as tied to an
     * interview control.
     */
    @Override
    public boolean isRelated(InterviewControl ctrl) {
      return false;
    }
  

}
