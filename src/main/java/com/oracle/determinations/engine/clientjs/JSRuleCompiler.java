/*
 * Compiles the rulebase XML into one JavaScript program: the fixed runtime helpers, one function
 * per rule, and a run function. compile walks the XML once. Entities and relationships go into the
 * entities map, and rule nodes are kept as they are. Rules are translated into JavaScript only
 * after the walk. A relationship looks up its source and target entities as soon as it is read, so
 * those entity elements must come before it. generate orders the rules by dependency and has the
 * run function apply each rule, in that order, to every instance found along its entity's
 * containment path. closureDepth is shared by the nested compileExpression calls and keeps closure
 * parameter names apart.
 */
package com.oracle.determinations.engine.clientjs;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.clientjs.minify.JavascriptParser;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compiles the rules of a policy model (rulebase.xml) into JavaScript that a browser runs without
 * the server (the embedded JavaScript model). The result defines one function, named by
 * getRunFunctionName, that takes the case as an object tree - the global instance's attributes as
 * properties, each containment relationship as an array of child objects under its name - infers
 * the model's conclusions into it, and returns it. Unknown values are undefined, and reasoning
 * over them follows the engine's three-valued logic.
 * <p>
 * Only conclude rules and the expressions listed in compileExpression are compiled; anything else
 * throws UnsupportedForJavaScriptSessionsException, naming it.
 */
public class JSRuleCompiler
{
    /** The run-time helpers every compiled model uses. */
    private static final String RUNTIME =
        "function opm_and(a, b) { if (a === false || b === false) { return false; } if (a === true && b === true) { return true; } return undefined; }\n"
        + "function opm_or(a, b) { if (a === true || b === true) { return true; } if (a === false && b === false) { return false; } return undefined; }\n"
        + "function opm_not(a) { return a === undefined ? undefined : !a; }\n"
        + "function opm_known(a) { return a !== undefined; }\n"
        + "function opm_unknown(a) { return a === undefined; }\n"
        + "function opm_cmp(op, a, b) { if (a === undefined || b === undefined) { return undefined; }"
        + " if (op === 1) { return a === b; } if (op === 2) { return a !== b; } if (op === 3) { return a > b; }"
        + " if (op === 4) { return a >= b; } if (op === 5) { return a < b; } return a <= b; }\n"
        + "function opm_num(op, a, b) { if (a === undefined || b === undefined) { return undefined; }"
        + " if (op === 1) { return a + b; } if (op === 2) { return a - b; } if (op === 3) { return a * b; }"
        + " if (b === 0) { return undefined; } return a / b; }\n"
        + "function opm_count(list) { return list === undefined ? undefined : list.length; }\n"
        + "function opm_sum(list, f) { if (list === undefined) { return undefined; } var sum = 0;"
        + " for (var i = 0; i < list.length; i++) { var v = f(list[i]); if (v === undefined) { return undefined; } sum = sum + v; } return sum; }\n"
        + "function opm_exists(list, f) { if (list === undefined) { return undefined; } var result = false;"
        + " for (var i = 0; i < list.length; i++) { var v = f(list[i]); if (v === true) { return true; } if (v === undefined) { result = undefined; } } return result; }\n"
        + "function opm_forall(list, f) { if (list === undefined) { return undefined; } var result = true;"
        + " for (var i = 0; i < list.length; i++) { var v = f(list[i]); if (v === false) { return false; } if (v === undefined) { result = undefined; } } return result; }\n"
        + "function opm_instances(root, path) { var current = [root];"
        + " for (var p = 0; p < path.length; p++) { var next = []; for (var i = 0; i < current.length; i++) {"
        + " var kids = current[i][path[p]]; if (kids !== undefined) { for (var k = 0; k < kids.length; k++) { next.push(kids[k]); } } }"
        + " current = next; } return current; }\n";

    /**
     * Keyed by entity name in reading order; compileName is taken from the map size, so entities
     * get e0, e1 and so on as they are read.
     */
    private final Map<String, JSEntity> entities = new LinkedHashMap<String, JSEntity>();
    private final List<Rule> rules = new ArrayList<Rule>();
    /**
     * Current nesting depth of quantifier closures being compiled, so each nesting level gets its
     * own parameter name t1, t2 and so on.
     */
    private int closureDepth;

    /**
     * The name of the function a compiled model defines: "opm_run_" and the model name with every
     * character that may not appear in a JavaScript name replaced by '_'.
     */
    public static String getRunFunctionName(String rulebaseName)
    {
        // Example: "My Model-2" becomes "opm_run_My_Model_2".
        StringBuilder name = new StringBuilder("opm_run_");
        for (char c : rulebaseName.toCharArray())
        {
            // The c < 128 test keeps only ASCII letters and digits, because isLetterOrDigit also
            // accepts letters such as 'é'.
            name.append(Character.isLetterOrDigit(c) && c < 128 ? c : '_');
        }
        return name.toString();
    }

    /**
     * Compiles rulebase.xml from the stream into minified JavaScript defining runFunctionName.
     */
    public String compile(InputStream rulebaseXml, String runFunctionName)
    {
        // try-with-resources closes the walker even when reading or translating throws.
        try (XMLWalker xr = new XMLWalker(rulebaseXml))
        {
            xr.enterRequiredElement("rulebase");
            List<RuleNode> ruleNodes = new ArrayList<RuleNode>();
            String element;
            // enterElement returns null when the current element has no more children; each
            // element entered here is left at the end of the loop body.
            while ((element = xr.enterElement()) != null)
            {
                if ("entity".equals(element))
                {
                    // readEntity consumes the entity's children itself, so there is no skip here.
                    readEntity(xr);
                }
                else if ("relationship".equals(element))
                {
                    // readRelationship reads only the element's attributes, so the skip that
                    // follows discards its children.
                    readRelationship(xr);
                    xr.skip();
                }
                else if ("rules".equals(element))
                {
                    RuleNode rule;
                    // RuleNode.parse returns null once the rules element has no more rules.
                    while ((rule = RuleNode.parse(xr)) != null)
                    {
                        ruleNodes.add(rule);
                    }
                }
                else
                {
                    xr.skip();
                }
                xr.leaveElement();
            }
            // Translation waits until the whole document is read, so rules can refer to
            // relationships that appear after the rules section.
            for (RuleNode node : ruleNodes)
            {
                addRule(node);
            }
        }
        // generate orders the rules, so a rule loop throws here before anything is minified.
        return JavascriptParser.minify(generate(runFunctionName));
    }

    private void readEntity(XMLWalker xr)
    {
        JSEntity entity = new JSEntity();
        entity.name = xr.getAttribute("name");
        // Taken before the put, so the first entity is e0.
        entity.compileName = "e" + entities.size();
        entities.put(entity.name, entity);
        String element;
        while ((element = xr.enterElement()) != null)
        {
            if ("attribute".equals(element))
            {
                JSAttribute attr = new JSAttribute();
                attr.name = xr.getAttribute("name");
                attr.type = AttributeType.fromString(xr.getAttribute("type"));
                attr.entity = entity;
                entity.attributes.add(attr);
            }
            // Skip runs for every child, attribute or not, so nested content is passed over before
            // leaving the element.
            xr.skip();
            xr.leaveElement();
        }
    }

    private void readRelationship(XMLWalker xr)
    {
        JSRelationship rel = new JSRelationship();
        rel.name = xr.getAttribute("relationship-id");
        rel.revname = xr.getAttribute("reverse-relationship-id");
        rel.source = entities.get(xr.getAttribute("source"));
        rel.target = entities.get(xr.getAttribute("target"));
        // get returns null when the named entity was not read before this relationship or the
        // attribute is absent.
        if (rel.source == null || rel.target == null)
        {
            throw new IllegalArgumentException("Unknown entity in relationship " + rel.name);
        }
        // Registered only on the source entity; relationship() searches the entity being reasoned
        // about, so only the forward direction can be followed in rules.
        rel.source.relationships.add(rel);
        // A missing is-containment attribute counts as "false". A later containment relationship
        // to the same target replaces the earlier parent.
        if ("true".equals(xr.getAttribute("is-containment", "false")))
        {
            rel.target.parentEntity = rel.source;
            rel.target.containmentRelationship = rel;
        }
    }

    private void addRule(RuleNode node)
    {
        if (!"conclude".equals(node.kind))
        {
            throw new UnsupportedForJavaScriptSessionsException("Rules of kind " + node.kind + " can not run in a JavaScript session");
        }
        JSEntity entity = entities.get(node.attributes.get("entity-id"));
        String attr = node.attributes.get("attr-id");
        if (entity == null)
        {
            throw new IllegalArgumentException("Unknown entity in rule for " + attr);
        }
        RuleNode condition = null;
        RuleNode value = null;
        RuleNode otherwise = null;
        List<RuleNode> uses = new ArrayList<RuleNode>();
        for (RuleNode part : node.children)
        {
            // A part without children yields null, so a childless condition behaves like no
            // condition and a childless value fails the check below.
            RuleNode expr = part.children != null ? part.children.get(0) : null;
            if ("condition".equals(part.kind)) {condition = expr;}
            else if ("value".equals(part.kind)) {value = expr;}
            else if ("otherwise".equals(part.kind)) {otherwise = expr;}
            else {throw new UnsupportedForJavaScriptSessionsException("Rule part " + part.kind + " can not run in a JavaScript session");}
            // Collects the top-level expression of each part, null included.
            uses.add(expr);
        }
        if (value == null)
        {
            throw new IllegalArgumentException("Rule for " + attr + " has no value");
        }
        StringBuilder js = new StringBuilder();
        // The conclusion is stored on the instance object under the attribute's id.
        String target = "inst[" + quote(attr) + "]";
        if (condition == null)
        {
            js.append(target).append(" = ").append(compileExpression(value, entity, "inst")).append(";");
        }
        else
        {
            // The condition is evaluated once. True gives the value, false gives otherwise (or
            // undefined if there is none), and unknown gives undefined. Each rule body is wrapped
            // in its own function, so c does not clash between rules.
            js.append("var c = ").append(compileExpression(condition, entity, "inst")).append(";");
            js.append(" if (c === true) { ").append(target).append(" = ").append(compileExpression(value, entity, "inst")).append("; }");
            js.append(" else if (c === false) { ").append(target).append(" = ")
                .append(otherwise != null ? compileExpression(otherwise, entity, "inst") : "undefined").append("; }");
            js.append(" else { ").append(target).append(" = undefined; }");
        }
        // Index 0, 1, … in rule order; generate uses it to name opm_rule_N.
        rules.add(new Rule(rules.size(), attr, entity, uses, js.toString(), null));
    }

    /** The JavaScript of an expression over the instance held in variable inst of the entity. */
    private String compileExpression(RuleNode node, JSEntity entity, String inst)
    {
        String kind = node.kind;
        // Leaf nodes such as values have no children.
        List<RuleNode> c = node.children != null ? node.children : new ArrayList<RuleNode>();
        switch (kind)
        {
            case "attribute":
                return inst + "[" + quote(node.attributes.get("attr-id")) + "]";
            case "true-value":
                return "true";
            case "false-value":
                return "false";
            case "number-value":
                // Parsing and reprinting normalises the literal: " 3 " becomes "3.0" and "1e3"
                // becomes "1000.0". Text that is not a number throws NumberFormatException.
                return Double.toString(Double.parseDouble(node.content.trim()));
            case "string-value":
            case "date-value":
                // Dates become string literals, so opm_cmp compares them as strings.
                return quote(node.content == null ? "" : node.content.trim());
            case "and":
            case "or":
            {
                String result = null;
                for (RuleNode child : c)
                {
                    String js = compileExpression(child, entity, inst);
                    // Folds from the left: and over A, B, C becomes opm_and(opm_and(A, B), C), and
                    // a single child is returned unchanged.
                    result = result == null ? js : "opm_" + kind + "(" + result + ", " + js + ")";
                }
                // No children gives the identity of the operator: true for and, false for or.
                return result == null ? ("and".equals(kind) ? "true" : "false") : result;
            }
            case "not":
                return "opm_not(" + compileExpression(c.get(0), entity, inst) + ")";
            case "known":
                return "opm_known(" + compileExpression(c.get(0), entity, inst) + ")";
            case "unknown":
                return "opm_unknown(" + compileExpression(c.get(0), entity, inst) + ")";
            // These codes match opm_cmp's op values; 6 is the last case there, less than or equal.
            case "equals":
                return binary("opm_cmp", 1, c, entity, inst);
            case "not-equals":
                return binary("opm_cmp", 2, c, entity, inst);
            case "greater-than":
                return binary("opm_cmp", 3, c, entity, inst);
            case "greater-than-equals":
                return binary("opm_cmp", 4, c, entity, inst);
            case "less-than":
                return binary("opm_cmp", 5, c, entity, inst);
            case "less-than-equals":
                return binary("opm_cmp", 6, c, entity, inst);
            case "plus":
                return binary("opm_num", 1, c, entity, inst);
            case "minus":
                return binary("opm_num", 2, c, entity, inst);
            case "multiply":
                return binary("opm_num", 3, c, entity, inst);
            // Code 4 is opm_num's last case; it yields undefined when the divisor is 0.
            case "divide":
                return binary("opm_num", 4, c, entity, inst);
            case "instance-count":
                // If the instance has no array under the relationship name, the count is undefined
                // rather than 0.
                return "opm_count(" + targets(c.get(0), entity, inst) + ")";
            case "instance-sum":
            case "exists":
            case "for-all":
            {
                // The depth is incremented before the body is compiled, so a nested quantifier
                // inside it gets t2. It is decremented afterwards, so a sibling quantifier reuses
                // t1. The body is compiled against the target entity, with the closure parameter
                // as its instance.
                JSRelationship rel = relationship(c.get(0), entity);
                String var = "t" + (++closureDepth);
                String body = compileExpression(c.get(1), rel.target, var);
                closureDepth--;
                String helper = "instance-sum".equals(kind) ? "opm_sum" : "exists".equals(kind) ? "opm_exists" : "opm_forall";
                // Example: exists over "kids" becomes opm_exists(inst["kids"], function (t1) {
                // return …; }).
                return helper + "(" + targets(c.get(0), entity, inst) + ", function (" + var + ") { return " + body + "; })";
            }
            default:
                throw new UnsupportedForJavaScriptSessionsException("The rule expression " + kind + " can not run in a JavaScript session");
        }
    }

    private String binary(String helper, int op, List<RuleNode> c, JSEntity entity, String inst)
    {
        // Requires two children; they are compiled left operand first.
        return helper + "(" + op + ", " + compileExpression(c.get(0), entity, inst) + ", " + compileExpression(c.get(1), entity, inst) + ")";
    }

    private JSRelationship relationship(RuleNode node, JSEntity entity)
    {
        String name = node.attributes.get("relationship-id");
        // Only relationships whose source is this entity are searched, matched by relationship id.
        for (JSRelationship rel : entity.relationships)
        {
            if (rel.name.equals(name)) {return rel;}
        }
        throw new IllegalArgumentException("Unknown relationship " + name + " of entity " + entity.name);
    }

    private String targets(RuleNode relNode, JSEntity entity, String inst)
    {
        JSRelationship rel = relationship(relNode, entity);
        // Only containment relationships are followed, because the case data holds related
        // instances only as child arrays under containment names.
        if (rel.target.containmentRelationship != rel)
        {
            throw new UnsupportedForJavaScriptSessionsException("Only containment relationships can be followed in a JavaScript session: " + rel.name);
        }
        return inst + "[" + quote(rel.name) + "]";
    }

    /** Orders the rules so that a rule runs after the rules concluding what it uses. */
    private List<Rule> orderRules()
    {
        // When two rules conclude the same name, the later one replaces the earlier here, and
        // dependents link only to it.
        Map<String, Rule> byConclusion = new HashMap<String, Rule>();
        for (Rule r : rules)
        {
            for (String concluded : r.concludes) {byConclusion.put(concluded, r);}
        }
        for (Rule r : rules)
        {
            for (String used : r.uses)
            {
                Rule dep = byConclusion.get(used);
                // A rule using its own conclusion is not linked to itself, so this alone does not
                // count as a loop.
                if (dep != null && dep != r)
                {
                    r.dependencies.add(dep);
                    dep.dependents.add(r);
                }
            }
        }
        List<Rule> ordered = new ArrayList<Rule>();
        List<Rule> visiting = new ArrayList<Rule>();
        // Depth-first: a rule is added only after all its dependencies, and rules with no links
        // keep their input order.
        for (Rule r : rules) {visit(r, ordered, visiting);}
        return ordered;
    }

    private void visit(Rule rule, List<Rule> ordered, List<Rule> visiting)
    {
        if (ordered.contains(rule)) {return;}
        // visiting holds the current depth-first path; meeting a rule already on it means the
        // rules form a cycle.
        if (visiting.contains(rule))
        {
            throw new UnsupportedForJavaScriptSessionsException("Rule loops can not run in a JavaScript session: " + rule.name);
        }
        visiting.add(rule);
        for (Rule dep : rule.dependencies) {visit(dep, ordered, visiting);}
        // The rule is taken off the path once its dependencies are done, so a rule reached by two
        // routes is not taken for a loop; the ordered check returns early instead.
        visiting.remove(rule);
        ordered.add(rule);
    }

    private String generate(String runFunctionName)
    {
        StringBuilder js = new StringBuilder(RUNTIME);
        List<Rule> ordered = orderRules();
        for (Rule r : ordered)
        {
            js.append("function opm_rule_").append(r.index).append("(inst) { ").append(r.rule).append(" }\n");
        }
        js.append("function ").append(runFunctionName).append("(data) {\n");
        js.append("  var insts;\n");
        for (Rule r : ordered)
        {
            // Instances are collected again for each rule. A global-entity rule has an empty path,
            // so it runs on data itself.
            js.append("  insts = opm_instances(data, [").append(containmentPath(r.entity)).append("]);\n");
            // Each rule runs once per instance, in dependency order; later rules do not cause
            // earlier ones to run again.
            js.append("  for (var i = 0; i < insts.length; i++) { opm_rule_").append(r.index).append("(insts[i]); }\n");
        }
        js.append("  return data;\n}\n");
        return js.toString();
    }

    private String containmentPath(JSEntity entity)
    {
        List<String> path = new ArrayList<String>();
        // Climbs the parent chain and inserts at the front, so the path reads from the global
        // instance downward. Example: child contained by person under "children", and person by
        // global under "people", gives "people", "children".
        for (JSEntity e = entity; e.containmentRelationship != null; e = e.parentEntity)
        {
            path.add(0, quote(e.containmentRelationship.name));
        }
        return String.join(", ", path);
    }

    private static String quote(String text)
    {
        StringBuilder q = new StringBuilder("\"");
        for (char ch : text.toCharArray())
        {
            if (ch == '"' || ch == '\\') {q.append('\\').append(ch);}
            else if (ch < 0x20) {q.append(String.format("\\u%04x", (int) ch));}
            else {q.append(ch);}
        }
        return q.append('"').toString();
    }
}
