/*
 * Holds one attribute's mapping as fixed values; EntityMapping stores it under the attribute name
 * and also under a source field when it is given one.
 */
package com.oracle.determinations.batch.dataset.mapping;

/**
 * Maps a rulebase attribute to its input field, its CSV output field and its analysis label.
 */
public class AttributeMapping implements RulebaseDataMapping {

    private final String entity;
    private final String attribute;
    private final String sourceField;
    private final String csvOutputField;
    /**
     * EntityMapping.getListOfOutputAttributes treats the attribute as written out when this is
     * true or when csvOutputField is non-null, so either one alone is enough.
     */
    private final boolean output;
    private final String analysisLabel;

    public AttributeMapping(String entity, String attribute, String sourceField, String csvOutputField,
                            boolean output, String analysisLabel) {
        this.entity = entity;
        this.attribute = attribute;
        this.sourceField = sourceField;
        this.csvOutputField = csvOutputField;
        this.output = output;
        this.analysisLabel = analysisLabel;
    }

    public String getEntity() {
        return entity;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getSourceField() {
        return sourceField;
    }

    public String getCSVOutputField() {
        return csvOutputField;
    }

    public boolean isOutput() {
        return output;
    }

    public String getAnalysisLabel() {
        return analysisLabel;
    }
}
