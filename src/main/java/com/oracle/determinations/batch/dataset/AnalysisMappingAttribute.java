/*
 * Holds two final strings, a target attribute and an analysis label, set once by the constructor
 * without null checks and returned unchanged by the getters.
 */
package com.oracle.determinations.batch.dataset;

public class AnalysisMappingAttribute {

    private final String targetAttribute;

    private final String analysisLabel;

    public AnalysisMappingAttribute(String targetAttribute, String analysisLabel) {
        this.targetAttribute = targetAttribute;
        this.analysisLabel = analysisLabel;
    }

    public String getTargetAttribute() {
        return targetAttribute;
    }

    public String getAnalysisLabel() {
        return analysisLabel;
    }

}
