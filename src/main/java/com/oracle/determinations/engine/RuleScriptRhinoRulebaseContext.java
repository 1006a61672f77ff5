package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RulebaseLoadException;

import java.util.List;

/**
 * Rule scripts on the JDK's built-in Rhino engine, chosen only on Java older than 1.8. That engine
 * is not part of any Java this program runs on, so a model with rule scripts fails to load there.
 */
public class RuleScriptRhinoRulebaseContext extends RuleScriptRulebaseContext
{
    public RuleScriptRhinoRulebaseContext(List<String> sourceNames, List<String> sources)
    {
        super(sourceNames, sources);
    }

    @Override
    public RuleScriptSessionContext newSessionContext(Session session)
    {
        throw new RulebaseLoadException("RuleScripts need the GraalVM JavaScript engine (Java 1.8 or later)");
    }
}
