/*
 * Defines a data adaptor exception that carries an OPA-DATA- prefixed error code alongside its
 * message, plus the code constants used to classify data source failures. Codes are built by
 * string concatenation, so ERROR_CODE_PREFIX + 101 gives "OPA-DATA-101". Constructors that take a
 * deployment append it to the message on a new line, and the error never reports itself as related
 * to an interview control.
 */
package com.oracle.determinations.connector.plugin.webservice;

import com.oracle.determinations.interview.engine.exceptions.DataAdaptorException;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

public class DataAdapterError extends DataAdaptorException
        implements com.oracle.determinations.interview.engine.data.error.Error, Serializable {
    static final String ERROR_CODE_PREFIX = "OPA-DATA-";

    /**
     * Used only by the constructor that takes just a cause, so such errors report "OPA-DATA-1".
     */
    private static final String DEFAULT_ERROR_CODE = ERROR_CODE_PREFIX + 1;

    public static final String DATA_SOURCE_CONFIG_ERROR = ERROR_CODE_PREFIX + 101;
    public static final String INTERNAL_ERROR = ERROR_CODE_PREFIX + 108;
    public static final String SOAP_ERROR = ERROR_CODE_PREFIX + 109;
    public static final String CONNECTIVITY_ERROR = ERROR_CODE_PREFIX + 110;
    public static final String SSL_ERROR = ERROR_CODE_PREFIX + 111;
    public static final String MAPPING_ERROR = ERROR_CODE_PREFIX + 112;
    static final String DS_RESPONSE_MISSING_FIELDS = ERROR_CODE_PREFIX + 113;
    static final String DS_RESPONSE_NO_TABLES = ERROR_CODE_PREFIX + 114;
    static final String DS_RESPONSE_NO_TABLE_ROWS = ERROR_CODE_PREFIX + 115;
    // BEGIN - Checkpoint errors
    public static final String SET_CHECKPOINT_RESPONSE_ERROR = ERROR_CODE_PREFIX + 116;
    public static final String GET_CHECKPOINT_RESPONSE_ERROR = ERROR_CODE_PREFIX + 117;
    public static final String PERSIST_ADAPTOR_CONTEXT_ERROR = ERROR_CODE_PREFIX + 118;
    public static final String RESTORE_ADAPTOR_CONTEXT_ERROR = ERROR_CODE_PREFIX + 119;
    // END - Checkpoint errors
    public static final String DS_RESPONSE_NO_LINK_TARGET = ERROR_CODE_PREFIX + 120;

    public static final String INVALID_RESPONSE_ERROR = ERROR_CODE_PREFIX + 120;
    static final String UNKNOWN_ERROR = ERROR_CODE_PREFIX + 199;

    private static final long serialVersionUID = -4570232274292149654L;

    private String errorCode;

    public DataAdapterError(String errorCode, String message, String deployment) {
        // With message "Timeout" and deployment "prod" the stored message is "Timeout\nDeployment:
        // prod"; by Java string concatenation, a null deployment appears as the text null.
        super(message + "\nDeployment: " + deployment);
        this.errorCode = errorCode;
    }

    public DataAdapterError(String errorCode, String message, String deployment, Throwable inner) {
        super(message + "\nDeployment: " + deployment, inner);
        this.errorCode = errorCode;
    }

    /**
     * No deployment suffix is added here, and because no code is supplied it falls back to
     * DEFAULT_ERROR_CODE.
     */
    public DataAdapterError(Throwable inner) {
        super(inner);
        this.errorCode = DEFAULT_ERROR_CODE;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public boolean isRelated(InterviewControl ctrl) {
        // Returns false for every control, so the error is never linked to a specific screen
        // control.
        return false;
    }

}
