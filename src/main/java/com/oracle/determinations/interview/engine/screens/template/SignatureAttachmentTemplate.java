package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;

/**
 * The signatures of an entity's instances that a screen attaches to the case when it is
 * submitted, while the condition attribute (if any) is true.
 */
public final class SignatureAttachmentTemplate {

    private final Entity entity;
    private final Attribute attribute;
    private final String filename;

    public SignatureAttachmentTemplate(Entity entity, Attribute attribute, String filename) {
        this.entity = entity;
        this.attribute = attribute;
        this.filename = filename;
    }

    public Entity getEntity() { return entity; }

    /** The condition attribute; null attaches always. */
    public Attribute getAttribute() { return attribute; }

    /** The file name pattern; null or empty uses a name made from the instance. */
    public String getFilename() { return filename; }
}
