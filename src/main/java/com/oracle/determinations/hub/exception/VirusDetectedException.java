package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

import java.util.Objects;

/**
 * Runtime exception for when a virus scanner detects a virus.
 */
public class VirusDetectedException extends HubRuntimeException implements CodedMessage
{
private static final long serialVersionUID = 8251507748269358310L;

    // The name of the detected virus.
    private final String virusName;

    /**
     * Initializes a new instance of the <code>VirusDetectedException</code> class
     * with default error message.
     * 
     * @param virusName The name of the detected virus.
     */
    public VirusDetectedException(String virusName)
    {
        super("A virus has been detected.");
        // requireNonNull throws NullPointerException on a null name at construction, so
        // getVirusName and the message arguments always hold a name.
        this.virusName = Objects.requireNonNull(virusName);
    }

    /**
     * Initializes a new instance of the <code>VirusDetectedException</code> class
     * with custom cause.
     *
     * @param cause The cause of this exception
     * @param virusName The name of the detected virus.
     */
    public VirusDetectedException(Throwable cause, String virusName)
    {
        super("A virus has been detected.", cause);
        this.virusName = Objects.requireNonNull(virusName);
    }

    public String getMessageCode()
    {
        return "VirusDetected";
    }

    /**
     * The names pair with getMessageArgs by position: index 0 is "virusName" here and the
     * virusName value there. Keep both arrays in the same order.
     */
    public String[] getArgumentNames()
    {
        return new String[] { "virusName" };
    }

    public Object[] getMessageArgs()
    {
        return new Object[] { virusName };
    }

    /**
     * Returns the name of the detected virus.
     * 
     * @return The name of the detected virus.
     */
    public String getVirusName()
    {
        return virusName;
    }
}
