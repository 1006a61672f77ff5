package com.oracle.determinations.interview.engine.checkpoints;

/**
 * What the checkpoint loader looks up while reading user data: attributes, relationships and
 * upload groups by the ids the checkpoint stores.
 */
public interface CheckpointDataModel 
{
    public AttributeModel getAttrById(String attrId);

    public RelationshipModel getRelById(String relId);

    public UploadGroupModel getUploadGroupById(String upgId);
}
