/*
 * An action control of the fixed type DOCUMENT that adds a document id and a flag for XML
 * generation. Both are set within the package after construction and start as null and false.
 */
package com.oracle.determinations.interview.engine.screens.template;

public final class DocumentControlTemplate extends ActionControlTemplate{
    
    private String documentId;
    private boolean generateXml;

    DocumentControlTemplate(ScreenTemplate screen) {
        super(screen, ControlType.DOCUMENT);
    }
    
    public String getDocumentId() {
        return documentId;
    }
    
    public boolean getGenerateXml() {
        return generateXml;
    }
    
    void setDocumentId(String documentId) {
        this.documentId = documentId;
    }
    
    void setGenerateXml(boolean generateXml) {
        this.generateXml = generateXml;
    }
}
