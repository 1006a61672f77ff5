/*
 * Describes one script-defined rule: the source file and function that implement it, plus the
 * names it proves (may write) and the names it uses (may read). It also holds the static helpers
 * that decide whether a rulebase needs script support and which script context to build. The
 * loader constructs each instance from a rule declaration and then assigns its ID. The read and
 * write checks consult the use and prove sets. backwardChainScript walks every entity of the
 * session's rulebase and, for each used name that resolves to an attribute or else a relationship,
 * backward chains it on every instance of that entity.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.EntityRelationshipExpression;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.ExpressionAttributeRef;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.engine.exceptions.RulebaseLoadException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class RuleScript {

    /** Function Name, and Source File Path */
    private final String functionName;
    private final String sourceFile;

    /** Prove/Use Sets Derived From Rule Declaration */
    private final Set<String> proveSet;
    private final Set<String> useSet;

    /** Unique ID of this script (within the rulebase context) */
    private int id;

    RuleScript(String sourceFile,
               String functionName,
               List<String> proves, List<String> uses) {
        this.functionName = functionName;
        this.sourceFile   = sourceFile;

        // Both lists are copied into hash sets, so repeated names collapse and the canRead and
        // canWrite lookups are constant time.
        this.proveSet = new HashSet<>(proves);
        this.useSet   = new HashSet<>(uses);
        // -1 marks a script that has no ID yet; the loader sets it to the script's position in its
        // list right after construction.
        this.id       = -1;
    }

    /** ID Accessors */
    protected int getID() {
        return this.id;
    }
    protected void setID(int ID) {
        this.id = ID;
    }

    /* Returns the set of dependencies */
    public Set<String> getDependencies() {
        // Returns the live set rather than a copy, so a caller that modifies it changes what
        // canRead reports.
        return this.useSet;
    }

    /* Returns the function name */
    public String getFunctionName() {
        return this.functionName;
    }

    /* Determines if the script may read */
    public boolean canRead(String name) {
        // Matching is exact and case-sensitive against the names listed in the declaration.
        return this.useSet.contains(name);
    }

    /* Determines if the script may write */
    public boolean canWrite(String name) {
        return this.proveSet.contains(name);
    }

    /** Retrieves the source file for this script */
    public String getSourceFile() {
        return this.sourceFile;
    }

    /* Determine if script support is needed based on rulebase files */
    public static boolean scriptContextRequired(FilesContainer
                                                rulebaseContainer) {
        // This is the same test the loader uses to pick script files: a path under scripts/ ending
        // in .js, compared case-insensitively, so Scripts/Rule.JS also counts.
        for (String file: rulebaseContainer.getFiles()) {
            String lowerFile = file.toLowerCase();
            if (lowerFile.startsWith("scripts/") &&
                lowerFile.endsWith(".js")) {
                return true;
            }
        }
        return false;
    }

    /* Establish the RuleScript context */
    public static RuleScriptRulebaseContext
                                  createRulebaseContext(RuleScriptLoader
                                                        loader) {
        String javaVersion = System.getProperty("java.version");
        EngineLogger.INSTANCE.logInfo("Creating RuleScript context, " +
                                      "java=" +
                                      javaVersion);

        // Splitting on runs of non-digits yields the numeric parts: "1.8.0_292" gives major 1 and
        // minor 8, "17.0.2" gives major 17, and "11" gives a single token, so minor defaults to 0.
        String tokens[] = javaVersion.split("\\D+");
        int major = Integer.parseInt(tokens[0]);
        int minor = (tokens.length > 1) ? Integer.parseInt(tokens[1]) : 0;
        // Versions at or above 1.8, including every single-number version such as 9 or 17, take
        // the Graal context, which also receives the parsed rule scripts; older runtimes fall back
        // to the Rhino context.
        if (major > 1 || (major == 1 && minor >= 8)) {
            EngineLogger.INSTANCE.logInfo("Loading Graal RuleScript engine");
            return new RuleScriptGraalRulebaseContext(loader.getSourceNames(),
                                                      loader.getSources(),
                                                      loader.getRuleScripts());
        }
        else {
            EngineLogger.INSTANCE.logInfo("Loading Rhino RuleScript engine");
            boolean rhinoPresent = false;
            try {
                // Probes for the internal script context class by name; any exception leaves
                // rhinoPresent false, which leads to the load exception below.
                RuleScript.class.getClassLoader().loadClass("sun.org.mozilla.javascript.internal.Context");
                rhinoPresent = true;
            }
            catch (Exception e) {
                /* Rhino is not available */
            }
            if (!rhinoPresent) {
                throw new RulebaseLoadException("Unable to load rulebase as at least Java 7 is required for RuleScripts");
            }
            return new RuleScriptRhinoRulebaseContext(loader.getSourceNames(),
                                                      loader.getSources());
        }
    }

    /* Trigger backwards chaining by JavaScript usage */
    public void backwardChainScript(EvaluationContext exprEvalContext,
                                    EntityInstance instance,
                                    BackwardChainReporter reporter,
                                    Relevance exprRelevance) {
        Set<String> dependencies = this.getDependencies();
        Rulebase rulebase = instance.getSession().getRulebase();
        if (dependencies == null) {
            return;
        }
        // Names are matched against every entity, so a name present in several entities is chained
        // on each of them. An attribute match takes precedence over a relationship of the same
        // name.
        for (Entity ent : rulebase.getEntities()) {
            for (String dep : dependencies) {
                Attribute attr;
                if (null != (attr = ent.getAttribute(dep))) {
                    // One reference is built per matched attribute and reused for each instance of
                    // that entity.
                    ExpressionAttributeRef attrRef = new ExpressionAttributeRef(attr,
                                                                                attr.getSilentExpression(),
                                                                                attr.getInvisibleExpression());
                    // Chains on every instance of the entity in this session, not only on the
                    // instance that was passed in.
                    for (EntityInstance ei: ent.getEntityInstances(instance.getSession())) {
                        attrRef.backwardChain(exprEvalContext, ei,
                                              reporter, exprRelevance);
                    }
                }
                else {
                    Relationship rel;
                    if (null != (rel = ent.getRelationship(dep))) {
                        EntityRelationshipExpression relRef = new EntityRelationshipExpression(rel,
                                                                                               rel.getSilentCondition(),
                                                                                               rel.getInvisibleCondition());
                        for (EntityInstance ei : ent.getEntityInstances(instance.getSession())) {
                            relRef.backwardChain(exprEvalContext, ei,
                                                 reporter, exprRelevance);
                        }
                    }
                }
            }
        }
    }
}
