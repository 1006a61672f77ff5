package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;

/**
 * A document that a screen attaches to the case when it is submitted: one per instance of the
 * target entity, while the condition attribute (if any) is true.
 */
public final class FormAttachmentTemplate {

    private final String documentId;
    private final String documentType;
    private final Entity targetEntity;
    private final Attribute attribute;
    private final String filename;

    public FormAttachmentTemplate(String documentId, String documentType, Entity targetEntity, Attribute attribute, String filename) {
        this.documentId = documentId;
        this.documentType = documentType;
        this.targetEntity = targetEntity;
        this.attribute = attribute;
        this.filename = filename;
    }

    public String getDocumentId() { return documentId; }

    public String getDocumentType() { return documentType; }

    public Entity getTargetEntity() { return targetEntity; }

    /** The condition attribute; null attaches always. */
    public Attribute getAttribute() { return attribute; }

    /** The file name pattern; null or empty uses the document's own name. */
    public String getFilename() { return filename; }
}
