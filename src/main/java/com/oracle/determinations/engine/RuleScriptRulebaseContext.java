package com.oracle.determinations.engine;

import java.util.List;

/**
 * The rule scripts (scripts/*.js) of a policy model, ready to run: one per model, shared by its
 * sessions, each of which gets its own session context.
 */
public abstract class RuleScriptRulebaseContext
{
    protected final List<String> sourceNames;
    protected final List<String> sources;

    protected RuleScriptRulebaseContext(List<String> sourceNames, List<String> sources)
    {
        this.sourceNames = sourceNames;
        this.sources = sources;
    }

    /** Creates the script state of one session. */
    public abstract RuleScriptSessionContext newSessionContext(Session session);
}
