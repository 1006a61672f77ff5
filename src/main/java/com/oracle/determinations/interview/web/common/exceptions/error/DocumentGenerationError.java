/*
 * An error for a document that could not be produced, carrying that document's id alongside the
 * message and an optional cause.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

/**
 * A document could not be generated.
 */
public class DocumentGenerationError extends WebInterviewError
{
    private static final long serialVersionUID = 1L;

    /**
     * Both constructors store the id as given, so it is null only if the caller passed null.
     */
    private final String documentId;

    public DocumentGenerationError(String documentId, String msg)
    {
        super(msg);
        this.documentId = documentId;
    }

    public DocumentGenerationError(String documentId, String msg, Throwable cause)
    {
        super(msg, cause);
        this.documentId = documentId;
    }

    public String getDocumentId()
    {
        return documentId;
    }
}
