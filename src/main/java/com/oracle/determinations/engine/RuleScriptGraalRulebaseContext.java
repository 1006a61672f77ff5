package com.oracle.determinations.engine;

import java.util.List;

import org.graalvm.polyglot.Engine;

/**
 * Rule scripts on GraalVM JavaScript (polyglot). The polyglot engine is shared by the sessions of
 * the model, so parsed sources are cached across them.
 */
public class RuleScriptGraalRulebaseContext extends RuleScriptRulebaseContext
{
    final List<RuleScript> ruleScripts;
    final Engine engine;

    public RuleScriptGraalRulebaseContext(List<String> sourceNames, List<String> sources, List<RuleScript> ruleScripts)
    {
        super(sourceNames, sources);
        this.ruleScripts = ruleScripts;
        this.engine = Engine.newBuilder().option("engine.WarnInterpreterOnly", "false").build();
    }

    @Override
    public RuleScriptSessionContext newSessionContext(Session session)
    {
        return new RuleScriptGraalSessionContext(this, session);
    }
}
