/*
 * Stand-in for the Oracle mobile application framework (MAF) host, which is not rebuilt: the device
 * container the mobile client runs in.
 */
package oracle.adfmf.framework.exception;

/** An error reported to the container, with its severity ("ERROR", "WARNING"...). */
public class AdfException extends RuntimeException {
    public static final String ERROR = "ERROR";
    public static final String WARNING = "WARNING";

    private final String severity;

    public AdfException(String message, String severity) {
        super(message);
        this.severity = severity;
    }

    public AdfException(Throwable cause) {
        super(cause);
        this.severity = ERROR;
    }

    public String getSeverity() {
        return severity;
    }
}
