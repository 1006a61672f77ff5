package com.oracle.determinations.engine;

/**
 * The script state of one session: Session.think runs the dirty rule scripts through it after each
 * rule step.
 */
public abstract class RuleScriptSessionContext
{
    /** Called when a think starts. */
    public abstract void enterThink();

    /** Called when a think ends, also when it fails. */
    public abstract void exitThink();

    /**
     * Runs the scripts whose flag is set (indexed by RuleScript ID) and clears their flags.
     */
    public abstract void runScriptRules(boolean[] dirtyScripts);
}
