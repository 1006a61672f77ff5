/*
 * Stand-in for the JDK's internal Rhino JavaScript engine (sun.org.mozilla.javascript.internal),
 * which no Java this program runs on ships and no registry serves. It hands the calls the program
 * makes on to GraalVM JavaScript (org.graalvm.polyglot), which is on the classpath.
 */
package sun.org.mozilla.javascript.internal;

import java.util.Set;

import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Value;

/**
 * A JavaScript object: its property names and values, and its methods.
 */
public class ScriptableObject
{
    final Value value;

    ScriptableObject(Value value)
    {
        this.value = value;
    }

    /** JavaScript objects and arrays as ScriptableObject/NativeArray, primitives as Java values. */
    static Object wrap(Value v)
    {
        if (v == null || v.isNull())
        {
            return null;
        }
        if (v.isBoolean())
        {
            return v.asBoolean();
        }
        if (v.isString())
        {
            return v.asString();
        }
        if (v.isNumber())
        {
            return v.fitsInInt() ? (Object) v.asInt() : (Object) v.asDouble();
        }
        if (v.hasArrayElements())
        {
            return new NativeArray(v);
        }
        return new ScriptableObject(v);
    }

    /** The names of the object's own properties. */
    public Object[] getIds()
    {
        Set<String> keys = value.getMemberKeys();
        return keys.toArray(new Object[keys.size()]);
    }

    /** The property of that name, or null. */
    public Object get(Object key)
    {
        return wrap(value.getMember(String.valueOf(key)));
    }

    /** Calls the named method of the object with the arguments. */
    public static Object callMethod(ScriptableObject obj, String methodName, Object[] args)
    {
        Object[] values = new Object[args.length];
        for (int idx = 0; idx < args.length; idx++)
        {
            Value v = Context.toValue(args[idx]);
            values[idx] = v != null ? v : args[idx];
        }
        try
        {
            return wrap(obj.value.invokeMember(methodName, values));
        }
        catch (PolyglotException ex)
        {
            throw new RhinoException(ex);
        }
    }
}
