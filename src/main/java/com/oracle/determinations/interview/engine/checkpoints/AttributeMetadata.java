package com.oracle.determinations.interview.engine.checkpoints;

import java.util.Objects;

/**
 * The metadata of one attribute in a checkpoint: its id, value type, text and entity.
 */
public final class AttributeMetadata
    implements AttributeModel
{
    private final CheckpointMetadata rulebase;
    private final String id;
    private final byte valueType;
    private final String text;
    private final String entityId;

    AttributeMetadata(CheckpointMetadata rulebase, String id, byte valueType, String text, String entityId)
    {
        this.rulebase = Objects.requireNonNull(rulebase);
        this.id = Objects.requireNonNull(id);
        this.valueType = valueType;
        this.text = text;
        this.entityId = entityId;
    }

    @Override
    public String getName()
    {
        return id;
    }

    public byte getValueType()
    {
        return valueType;
    }

    /** The basic text of the attribute when the checkpoint was made. */
    public String getText()
    {
        return text;
    }

    public String getEntityName()
    {
        return entityId;
    }

    public EntityMetadata getEntity()
    {
        return rulebase.getEntById(entityId);
    }

    @Override
    public String toString()
    {
        return "AttributeMetadata { id = " + id + " ; entity = " + entityId + " }";
    }
}
