package com.oracle.determinations.web.rightnow.exception;

import com.oracle.determinations.interview.engine.RulebaseIdentifier;

/**
* Access to use RN connector error codes.
*/
public final class RNLoggingUtil
{
    /**
    * The constructor.
    */
    private RNLoggingUtil()
    {
    }

    protected final static String INFO_CODE = "OPA-RN-INFO";

    /**
    * Returns a formatted error message suitable for logging. 
    * If the error is a <code>ServiceCloudConnectorError</code> the error code
    * is taken from the exception. Otherwise, the default SC error code is used.
     *
    * @param message  The exception text.
    * @param t The exception.
    *
    * @return The formatted message.
    */
    public static String getLoggableErrorMessage (String message, Throwable t)
    {
        // A null t fails the instanceof test and falls through to INTERNAL_ERROR, so a null
        // throwable does not throw.
        if (t instanceof ServiceCloudConnectorError)
        {
            ServiceCloudConnectorError err = (ServiceCloudConnectorError)t;

            return getLoggableErrorMessage(err.getErrorCode(), message);
        }

        return getLoggableErrorMessage(ServiceCloudConnectorError.INTERNAL_ERROR, message);
    }

    /**
    * Returns a formatted error message suitable for logging.
    *
    * @param errCode the error code.
     *
    * @param message  The exception text.
    *
    * @return The formatted message.
    */
    public static String getLoggableErrorMessage (String errCode, String message)
    {
        // Example: code "OPA-RN-108" and message "timeout" give "OPA-RN-108:timeout". A null code
        // or message prints as "null".
        return String.format("%s:%s", errCode, message);
    }
 
  public static String getLoggableErrorMessage (String errCode, String message, RulebaseIdentifier rbId)
  {
    // Same "code:message" form, with ". Deployment: " and the rulebase identifier appended. A null
    // rbId throws NullPointerException.
    StringBuffer sb = new StringBuffer();
    sb.append(errCode)
    .append(":")
    .append(message)
    .append(". Deployment: ")
    .append(rbId.toString());
      
    return sb.toString();
  }

    }
