package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when the template for document generation can not be found
 * for the requested locale
 *
 */
public class MissingTemplateException extends DocumentGenerationException {

    /**
     * These are stored apart from the message so callers can read each part without parsing the
     * text.
     */
    String documentName;
    String templateName;
    String locale;

    public MissingTemplateException(final String documentName, String templateName, String locale) {
        // The document name fills the id slot. For example: "can not generate document: d. Reason:
        // Template 't' not found for locale 'fr'."
        super(documentName,"Template '" + templateName +"' not found for locale '" +locale +"'."); // TODO: NLS
        this.documentName = documentName;
        this.templateName = templateName;
        this.locale       = locale;
    }
    public String getDocumentName() {
        return documentName;
    }
    public String getTemplateName() {
        return templateName;
    }
    public String getLocale() {
        return locale;
    }

}
