package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when no template is specified for document generation or the specified
 * template is empty
 *
 */
public class NullTemplateException extends DocumentGenerationException {

    String documentName;

    public NullTemplateException(final String documentName) {
        // Covers both a missing template and an empty one. The message does not say which case
        // occurred.
        super(documentName,"Either no template was provided or the provided template was empty"); // TODO: NLS
        this.documentName = documentName;
    }
    public String getDocumentName() {
        return documentName;
    }

}
