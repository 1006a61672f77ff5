/*
 * Runs one session's rule scripts in its own GraalVM JavaScript context, built on the rulebase
 * context's shared engine. The constructor evaluates the helper functions first and then every
 * model source, which makes the script functions global bindings. runScriptRules calls each
 * flagged script's function once per instance of the entity it proves, passing a Proxy whose
 * property reads and writes call readAttribute and writeAttribute on the Java instance object.
 * validateReadFromName and validateWriteToName check names against currentScript, which runScript
 * sets only while a script runs. Values cross into scripts through wrapTruffleValue and come back
 * through setAttributeValue.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RuleScriptException;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.List;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;

/**
 * The rule scripts of one session on GraalVM JavaScript. Each script function is called once per
 * instance of the entity that holds the first attribute or relationship the script proves (the
 * global instance when it proves none), with that instance as its argument. An instance is a
 * script object whose properties are its attributes and relationships: reading one the script did
 * not declare as used, or writing one it did not declare as proved, fails. Values written are
 * inferred values of the session.
 */
public class RuleScriptGraalSessionContext extends RuleScriptSessionContext
{
    /** Script-side helpers, made in the script context. */
    private static final String RUNTIME_SOURCE =
        "(function() {\n" +
        "  function check(r) { if (r instanceof Error) throw r; return r; }\n" +
        "  return {\n" +
        "    makeInstance: function(obj, uncertain) {\n" +
        "      return new Proxy({}, {\n" +
        "        get: function(t, name) { if (typeof name !== 'string') return undefined;\n" +
        "                                 if (name === 'toString') return function() { return String(obj.toString()); };\n" +
        "                                 return check(obj.readAttribute(name)); },\n" +
        "        set: function(t, name, value) { check(obj.writeAttribute(name, value === null ? uncertain : value)); return true; }\n" +
        "      });\n" +
        "    },\n" +
        "    makeArray: function(list) { var a = []; for (var i = 0; i < list.size(); i++) a.push(list.get(i)); return a; },\n" +
        "    makeError: function(msg) { return new Error(msg); },\n" +
        "    undef: function() { return undefined; },\n" +
        "    wrapContainment: function(obj) { return { get: function() { return check(obj.get()); } }; }\n" +
        "  };\n" +
        "})()";

    /** Calls into the script-side helpers. */
    final class Runtime
    {
        /**
         * The object from evaluating RUNTIME_SOURCE. Each method looks up one of its functions by
         * name and executes it in this session's context.
         */
        private final Value helpers;

        Runtime(Value helpers)
        {
            this.helpers = helpers;
        }

        /**
         * Returns JavaScript undefined by calling a function that returns nothing. The constructor
         * keeps it so unknown values reach scripts as undefined, not null.
         */
        public Object undefinedSentinel()
        {
            return helpers.getMember("undef").execute();
        }

        /**
         * The wrapper's get calls obj.get() and passes the result through check, so an Error
         * result is thrown inside the script.
         */
        public Object wrapContainment(RuleScriptGraalContainmentRelationshipObject obj)
        {
            return helpers.getMember("wrapContainment").execute(obj);
        }

        /**
         * Copies the list into a new JavaScript array through size() and get(i), so scripts get a
         * real array rather than the host list.
         */
        public Object arrayConstructor(List<Object> items)
        {
            return helpers.getMember("makeArray").execute(items);
        }

        /**
         * Returning this Error from a host call makes the helper check throw it in the script,
         * which is how Java-side failures become script exceptions.
         */
        public Object errorConstructor(String message)
        {
            return helpers.getMember("makeError").execute(message);
        }

        Value makeInstance(RuleScriptGraalEntityInstanceObject obj)
        {
            // Uncertain.INSTANCE is bound into the proxy, whose set turns a script's assignment of
            // null into uncertain before calling writeAttribute. Non-string keys such as symbols
            // read as undefined.
            return helpers.getMember("makeInstance").execute(obj, Uncertain.INSTANCE);
        }
    }

    private final RuleScriptGraalRulebaseContext rulebaseContext;
    private final Session session;
    /**
     * One context per session, so the global bindings holding the script functions are not shared
     * between sessions.
     */
    private final Context context;
    final Runtime runtime;
    final Object undefinedValue;
    /**
     * Null between scripts: validateWriteToName then rejects every write and validateReadFromName
     * allows every read.
     */
    private RuleScript currentScript;

    RuleScriptGraalSessionContext(RuleScriptGraalRulebaseContext rulebaseContext, Session session)
    {
        this.rulebaseContext = rulebaseContext;
        this.session = session;
        this.context = Context.newBuilder("js").engine(rulebaseContext.engine)
            .allowHostAccess(HostAccess.ALL).build();
        this.runtime = new Runtime(this.context.eval("js", RUNTIME_SOURCE));
        // The helpers must be evaluated before this call and before any script can see an unknown
        // value.
        this.undefinedValue = this.runtime.undefinedSentinel();
        // Each source is named so error locations point at its file. The first source that fails
        // stops construction with a RuleScriptException.
        for (int idx = 0; idx < rulebaseContext.sources.size(); idx++)
        {
            String name = rulebaseContext.sourceNames.get(idx);
            try
            {
                this.context.eval(Source.newBuilder("js", rulebaseContext.sources.get(idx), name).build());
            }
            catch (Exception ex)
            {
                throw new RuleScriptException("Can not load rule script " + name + ": " + ex.getMessage());
            }
        }
    }

    @Override
    public void enterThink()
    {
    }

    @Override
    public void exitThink()
    {
        // runScript already clears it in its finally block; clearing here also covers a think that
        // ended by an exception.
        this.currentScript = null;
    }

    @Override
    public void runScriptRules(boolean[] dirtyScripts)
    {
        // A null array means no script is flagged.
        if (dirtyScripts == null) {return;}
        List<RuleScript> scripts = rulebaseContext.ruleScripts;
        for (int idx = 0; idx < dirtyScripts.length; idx++)
        {
            if (!dirtyScripts[idx]) {continue;}
            // The flag is cleared before the script runs, so a script that throws is not retried
            // on the next call.
            dirtyScripts[idx] = false;
            runScript(scripts.get(idx));
        }
    }

    private void runScript(RuleScript script)
    {
        Value fn = context.getBindings("js").getMember(script.getFunctionName());
        // getMember gives null when the name is unbound, and canExecute rejects a binding that is
        // not a function.
        if (fn == null || !fn.canExecute())
        {
            throw new RuleScriptException("Rule script function not found: " + script.getFunctionName(), script.getSourceFile(), 0);
        }
        Entity entity = provingEntity(script);
        // Set before the loop so that every property access during the calls is checked against
        // this script's declarations.
        this.currentScript = script;
        try
        {
            // An entity with no instances means the function is not called at all.
            for (EntityInstance instance : session.getEntityInstances(entity))
            {
                fn.execute(fromEntityInstance(instance).proxy);
            }
        }
        catch (PolyglotException ex)
        {
            int line = ex.getSourceLocation() != null ? ex.getSourceLocation().getStartLine() : 0;
            throw new RuleScriptException(ex.getMessage(), script.getSourceFile(), line);
        }
        finally
        {
            this.currentScript = null;
        }
    }

    /**
     * Scans entities in rulebase order, each one's attributes before its relationships, and the
     * first entity holding any name the script can write wins. Example: a script proving only an
     * attribute of entity person returns person, and one proving nothing returns the global
     * entity.
     */
    private Entity provingEntity(RuleScript script)
    {
        for (Entity ent : session.getRulebase().getEntities())
        {
            for (Attribute attr : ent.getAttributes())
            {
                if (script.canWrite(attr.getName())) {return ent;}
            }
            for (Relationship rel : ent.getRelationships())
            {
                if (script.canWrite(rel.getName())) {return ent;}
            }
        }
        return session.getRulebase().getGlobalEntity();
    }

    /** The script object of the instance, made on first use and kept on the instance. */
    RuleScriptGraalEntityInstanceObject fromEntityInstance(EntityInstance instance)
    {
        RuleScriptEntityInstanceObject obj = instance.getScriptObject();
        // A null or non-Graal script object is replaced. The proxy is made after the object it
        // wraps and is kept with it, so each instance has one proxy.
        if (!(obj instanceof RuleScriptGraalEntityInstanceObject))
        {
            RuleScriptGraalEntityInstanceObject graalObj = new RuleScriptGraalEntityInstanceObject(this, instance);
            graalObj.setProxy(runtime.makeInstance(graalObj));
            instance.setScriptObject(graalObj);
            obj = graalObj;
        }
        return (RuleScriptGraalEntityInstanceObject) obj;
    }

    void validateReadFromName(String name)
    {
        // A name declared as proved also counts as readable.
        if (currentScript != null && !currentScript.canRead(name) && !currentScript.canWrite(name))
        {
            throw new RuleScriptException("Rule script " + currentScript.getFunctionName() + " does not declare that it uses " + name);
        }
    }

    void validateWriteToName(String name)
    {
        if (currentScript == null || !currentScript.canWrite(name))
        {
            throw new RuleScriptException("Rule script " + (currentScript != null ? currentScript.getFunctionName() : "")
                + " does not declare that it proves " + name);
        }
    }

    /** A session value as the script sees it: unknown is undefined, uncertain is null. */
    Object wrapTruffleValue(Object value)
    {
        // Example: unknown (null) becomes undefined, uncertain becomes null, and a date or time of
        // day becomes its toString text.
        if (value == null) {return undefinedValue;}
        if (value == Uncertain.INSTANCE) {return null;}
        if (value instanceof YearMonthDay || value instanceof TimeOfDay) {return value.toString();}
        return value;
    }

    /** Sets a value written by a script, converted to the attribute's type, as inferred. */
    void setAttributeValue(EntityInstance instance, Attribute attr, Object value)
    {
        Object v = value;
        if (v instanceof Value)
        {
            Value pv = (Value) v;
            // JavaScript null becomes null, booleans and numbers become Boolean and Double,
            // strings stay strings, and any other value is reduced to its string form.
            v = pv.isNull() ? null : pv.isBoolean() ? pv.asBoolean() : pv.isNumber() ? pv.asDouble()
                : pv.isString() ? pv.asString() : pv.toString();
        }
        byte type = attr.getValueType();
        if (v != null)
        {
            // Numbers are tested by bitmask against NUMBER_OR_CURRENCY. Strings written to date or
            // time-of-day attributes are parsed; any other pairing is stored unchanged.
            if ((type & AttributeType.NUMBER_OR_CURRENCY) != 0 && v instanceof Number) {v = ((Number) v).doubleValue();}
            else if (type == AttributeType.DATE && v instanceof String) {v = YearMonthDay.fromString((String) v);}
            else if (type == AttributeType.TIME_OF_DAY && v instanceof String) {v = TimeOfDay.parse((String) v);}
        }
        attr.inferValue(instance, v);
        // Marks the session as needing another think, so rules depending on the new value are
        // rerun.
        session.requireThink();
    }

    /** Relationship values are not written from scripts here. */
    void setRelationshipTargets(EntityInstance instance, Relationship relationship, Object value)
    {
        // Every call throws; scripts can not assign relationships.
        throw new RuleScriptException("Rule scripts can not set the relationship " + relationship.getName());
    }
}
