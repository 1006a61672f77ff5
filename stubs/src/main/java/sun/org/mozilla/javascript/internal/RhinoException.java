/*
 * Stand-in for the JDK's internal Rhino JavaScript engine (sun.org.mozilla.javascript.internal),
 * which no Java this program runs on ships and no registry serves. It hands the calls the program
 * makes on to GraalVM JavaScript (org.graalvm.polyglot), which is on the classpath.
 */
package sun.org.mozilla.javascript.internal;

import org.graalvm.polyglot.PolyglotException;

/**
 * A JavaScript error, with the source name and line where it happened.
 */
public class RhinoException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final String sourceName;
    private final int lineNumber;

    RhinoException(PolyglotException ex)
    {
        super(ex.getMessage(), ex);
        this.sourceName = ex.getSourceLocation() != null ? ex.getSourceLocation().getSource().getName() : null;
        this.lineNumber = ex.getSourceLocation() != null ? ex.getSourceLocation().getStartLine() : 0;
    }

    RhinoException(String message, String sourceName, int lineNumber)
    {
        super(message);
        this.sourceName = sourceName;
        this.lineNumber = lineNumber;
    }

    public String sourceName()
    {
        return sourceName;
    }

    public int lineNumber()
    {
        return lineNumber;
    }
}
