package com.oracle.determinations.mobile.model;

/**
 * A policy model deployment kept on the device: its id (the deployment name), version, zip data and
 * whether it is data connected.
 */
public class PolicyModel {
    private final String id;
    private final int version;
    private final byte[] data;
    private final boolean dataConnected;

    public PolicyModel(String id, int version, byte[] data, boolean isDataConnected) {
        this.id = id;
        this.version = version;
        this.data = data;
        this.dataConnected = isDataConnected;
    }

    public String getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isDataConnected() {
        return dataConnected;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PolicyModel && ((PolicyModel) o).id.equals(id) && ((PolicyModel) o).version == version;
    }

    @Override
    public int hashCode() {
        return id.hashCode() * 31 + version;
    }
}
