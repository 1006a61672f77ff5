/*
 * Stand-in for the JDK's internal Rhino JavaScript engine (sun.org.mozilla.javascript.internal),
 * which no Java this program runs on ships and no registry serves. It hands the calls the program
 * makes on to GraalVM JavaScript (org.graalvm.polyglot), which is on the classpath.
 */
package sun.org.mozilla.javascript.internal;

import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;

/**
 * A JavaScript context bound to the current thread by enter() and released by the matching exit().
 */
public class Context
{
    private static final ThreadLocal<Context> CURRENT = new ThreadLocal<Context>();

    private final org.graalvm.polyglot.Context polyglot;
    private int depth;

    private Context()
    {
        polyglot = org.graalvm.polyglot.Context.newBuilder("js").allowHostAccess(HostAccess.ALL)
            .option("engine.WarnInterpreterOnly", "false").build();
    }

    /** Binds a context to the current thread (nested calls share it) and returns it. */
    public static Context enter()
    {
        Context cx = CURRENT.get();
        if (cx == null)
        {
            cx = new Context();
            CURRENT.set(cx);
        }
        cx.depth++;
        return cx;
    }

    /** Releases the current thread's context once every enter() has been matched. */
    public static void exit()
    {
        Context cx = CURRENT.get();
        if (cx == null)
        {
            throw new IllegalStateException("Context.exit without Context.enter");
        }
        if (--cx.depth == 0)
        {
            CURRENT.remove();
            cx.polyglot.close();
        }
    }

    /** The global scope of this context. */
    public ScriptableObject initStandardObjects()
    {
        return new ScriptableObject(polyglot.getBindings("js"));
    }

    /** Evaluates the source in this context (scope and security domain are this context's). */
    public Object evaluateString(ScriptableObject scope, String source, String sourceName, int lineNumber, Object securityDomain)
    {
        try
        {
            return ScriptableObject.wrap(polyglot.eval(Source.newBuilder("js", source, sourceName).build()));
        }
        catch (PolyglotException ex)
        {
            throw new RhinoException(ex);
        }
        catch (java.io.IOException ex)
        {
            throw new RhinoException(ex.getMessage(), sourceName, lineNumber);
        }
    }

    static Value toValue(Object value)
    {
        return value instanceof ScriptableObject ? ((ScriptableObject) value).value : null;
    }
}
