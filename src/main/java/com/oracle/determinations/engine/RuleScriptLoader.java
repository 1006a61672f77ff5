/*
 * Finds script files in a rulebase container, keeps their text and file names, and registers each
 * annotated function as a RuleScript on the rulebase. A declaration is a line of the form
 * RuleScript(proved names) <- (used names), and it counts only when the very next line starts a
 * named function. analyseUsage links each proved name to the matching attributes or relationships
 * as their proving script, and each used name as a dirty trigger. Only entities already present in
 * the rulebase when load runs are linked. sources and sourceNames are filled in the same order, so
 * they stay index-aligned for building the script context.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.io.StreamUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class RuleScriptLoader {

    /* Regular expressions needed to parse rule declarations and function headers */
    private String nameRegex = "[_A-Za-z][\\.\\-_A-Za-z0-9]*";
    /**
     * Group 1 holds the comma-separated proved names and group 3 the used names, and either may be
     * empty; for example "RuleScript(total) <- (price, qty)" proves [total] and uses [price, qty].
     * Names may contain dots and hyphens.
     */
    private Pattern ruleRegex = Pattern.compile("RuleScript\\s*\\(\\s*(" + nameRegex + "(\\s*,\\s*" + nameRegex + ")*)?\\s*\\)\\s*<-" +
                                                "\\s*\\(\\s*(" + nameRegex + "(\\s*,\\s*" + nameRegex + ")*)?\\s*\\)");
    /**
     * Captures the function name; only a plain "function name(" at the start of a line matches.
     */
    private Pattern fnRegex = Pattern.compile("^\\s*function\\s+([_A-Za-z0-9]+)\\s*\\(");

    /* Rulebase context */
    private Rulebase rulebase;
    private List<RuleScript> ruleScripts;
    private List<String> sources;
    private List<String> sourceNames;

    RuleScriptLoader(Rulebase rulebase) {
        /* Initialize */
        this.rulebase = rulebase;
        this.ruleScripts = new ArrayList<RuleScript>();
        this.sources = new ArrayList<String> ();
        this.sourceNames = new ArrayList<String> ();
    }

    /* Load the scripts and analyse */
    void load(FilesContainer rulebaseContainer) {
        for (String file : rulebaseContainer.getFiles()) {
            String lowerFile = file.toLowerCase();
            if (lowerFile.startsWith("scripts/") &&
                lowerFile.endsWith(".js")) {
                String source = StreamUtils.toUTF8String(rulebaseContainer.getFileStream(file));
                // Only the part after the last slash is kept, so scripts in different subfolders
                // with the same file name share a source name.
                String sourceName = file.substring(file.lastIndexOf('/') + 1);
                this.analyseUsage(sourceName, source);
                this.sources.add(source);
                this.sourceNames.add(sourceName);
            }
        }
        // The rulebase receives the live list, which by now holds the scripts found in every file.
        this.rulebase.setRuleScripts(this.ruleScripts);
    }

    /* Build a list out of a comma-separated string */
    private List<String> captureList(String list) {
        List<String> result = new ArrayList<String>();
        // A null group, from empty parentheses, yields an empty list; items are trimmed, so " a ,
        // b" gives [a, b].
        if (list == null) {
            return result;
        }
        for (String item : list.split(",")) {
            result.add(item.trim());
        }
        return result;
    }

    /* Analyse script to determine usage */
    private void analyseUsage(String sourceName, String script) {
        String[] lines = script.split("\\r?\\n");
        boolean inComment = false;
        for (int idx = 0; idx < lines.length; idx++) {
            /* Check to see if we're inside a comment */
            String line = lines[idx];
            // Scans for block comment delimiters from left to right, so one line can open and
            // close several comments. The line is skipped only if it ends inside a comment, and
            // the open state carries over to the next line.
            int basePos = 0;
            for (;;) {
                if (inComment) {
                    int pos = line.indexOf("*/",basePos);
                    if (pos >= 0) {
                        basePos = pos + 2;
                        inComment = false;
                    }
                    else {
                        break;
                    }
                }
                else {
                    int pos = line.indexOf("/*",basePos);
                    if (pos >= 0) {
                        basePos = pos + 2;
                        inComment = true;
                    }
                    else {
                        break;
                    }
                }
            }
            if (inComment) {
                continue;
            }
            Matcher m = this.ruleRegex.matcher(lines[idx]);
            if (m.find()) {
                List<String> proveList = captureList(m.group(1));
                List<String> useList = captureList(m.group(3));
                // The function must be on the line directly after the declaration; a blank line
                // between them drops the rule.
                if (idx + 1 < lines.length) {
                    Matcher fnMatch = this.fnRegex.matcher(lines[idx + 1]);
                    if (fnMatch.find()) {
                        RuleScript ruleScript = new RuleScript(sourceName,
                                                               fnMatch.group(1),
                                                               proveList, useList);
                        // IDs follow registration order across all files, so each ID equals the
                        // script's index in ruleScripts.
                        ruleScript.setID(this.ruleScripts.size());
                        this.ruleScripts.add(ruleScript);
                        // Every entity is checked, so a name present in several entities is linked
                        // in each one. An attribute takes precedence over a relationship of the
                        // same name.
                        for (Entity ent: this.rulebase.getEntities()) {
                            Attribute attr;
                            for (String dep: proveList) {
                                if (null !=
                                    (attr = ent.getAttribute(dep))) {
                                    attr.setProvingScript(ruleScript);
                                }
                                else {
                                    Relationship rel;
                                    if (null !=
                                        (rel = ent.getRelationship(dep))) {
                                        rel.setProvingScript(ruleScript);
                                    }
                                }
                            }
                            for (String dep: useList) {
                                if (null != (attr = ent.getAttribute(dep))) {
                                    attr.addDirtyRuleScript(ruleScript);
                                }
                                else {
                                    Relationship rel;
                                    if (null != (rel = ent.getRelationship(dep))) {
                                        rel.addDirtyRuleScript(ruleScript);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /* Getter methods */
    public List<String> getSources() {
        return this.sources;
    }
    public List<String> getSourceNames() {
        return this.sourceNames;
    }
    public List<RuleScript> getRuleScripts() {
        return this.ruleScripts;
    }
}
