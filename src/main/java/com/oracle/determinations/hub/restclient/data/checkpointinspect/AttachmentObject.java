/*
 * A mutable bean with no behaviour of its own: each setter stores its argument unchanged, with no
 * null or format checks, and each getter returns whatever was last stored, null for an unset
 * field.
 */
package com.oracle.determinations.hub.restclient.data.checkpointinspect;

import java.nio.ByteBuffer;

/**
 * One attachment of a checkpoint as the checkpoint-inspect REST response carries it: its name,
 * group, file name, description, owning instance, whether it is a signature, and its data.
 */
public class AttachmentObject {

    private String name;
    private String groupName;
    private String fileName;
    private String description;
    private String instanceId;
    /**
     * A primitive, so an attachment whose setSignature was never called reads as false rather than
     * null.
     */
    private boolean signature;
    /**
     * Kept by reference: setData and getData share one buffer with the caller, so any reads that
     * move its position affect every holder.
     */
    private ByteBuffer data;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public boolean isSignature() {
        return signature;
    }

    public void setSignature(boolean signature) {
        this.signature = signature;
    }

    public ByteBuffer getData() {
        return data;
    }

    public void setData(ByteBuffer data) {
        this.data = data;
    }
}
