/*
 * Holds one document definition: the id, name, template and type are fixed at construction. The
 * decision reports it includes and its custom properties are set later within the package.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.util.xds.DecisionReportTarget;

import java.util.Map;

public class DocumentTemplate {
    
    private String id;
    private String name;
    private String template;
    private String type;
    /**
     * Starts as an empty array, so the getter returns no reports rather than null until a setter
     * replaces it. The getter hands out this array itself, not a copy.
     */
    private DecisionReportTarget[] includedDecisionReports = {};
    private Map customProps;
    
    DocumentTemplate(String id, String name, String template, String type) {
        this.id = id;
        this.name = name;
        this.template = template;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTemplate() {
        return template;
    }

    public String getType() {
        return type;
    }

    public DecisionReportTarget[] getIncludedDecisionReports() {
        return includedDecisionReports;
    }

    /**
     * Null until setCustomProperties is called, unlike ControlTemplate.getCustomProperties, which
     * returns an empty map.
     */
    public Map getCustomProperties() {
        return customProps;
    }
    
    void setIncludedDecisionReports(DecisionReportTarget[] includedDecisionReports) {
        this.includedDecisionReports = includedDecisionReports;
    }
    
    void setCustomProperties(Map customProps) {
        this.customProps = customProps;
    }
}
