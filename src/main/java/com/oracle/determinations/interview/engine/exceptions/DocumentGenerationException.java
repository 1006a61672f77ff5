package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when the session is unable to generate a result document.
 *
 */
public class DocumentGenerationException extends InterviewEngineException {

    /** The id of the document that could not be generated; null when not known. */
    private String documentId;

    public String getDocumentId() {
        return documentId;
    }

    /**
     * Creates a new instance defaulting to the given reason.
     *
     * @param reason The reason the document generation failed.
     */
    public DocumentGenerationException(final String reason) {
        // A single string is the reason, not a document id. Subclasses that pass only one value
        // end up here.
        super("can not generate document: " + reason);
    }

    /**
     * Creates a new instance with the provided reason.
     *
     * @param docId The doc-id of the document being generated
     * @param reason The reason the document generation failed.
     *
     */
    public DocumentGenerationException(final String docId, final String reason) {
        // For example, docId "letter" and reason "x" give "can not generate document: letter.
        // Reason: x".
        super("can not generate document: " + docId + ". Reason: " + reason);
        this.documentId = docId;
    }

    /**
     * Creates a new instance for the provided causing exception.
     *
     * @param documentId The ID of the document being generated
     * @param cause The causing exception.
     *
     */
    public DocumentGenerationException(final String docId, final String reason, final Throwable cause) {
        super("can not generate document: " + docId + ". Reason: " + reason, cause);
        this.documentId = docId;
    }

    public DocumentGenerationException(final String documentId, final Throwable cause) {
        // No reason text is added, so the detail is carried only by the cause.
        super("can not generate document: " + documentId, cause);
        this.documentId = documentId;
    }

}
