/*
 * Records one policy model change from a hub synchronization: the model id, version,
 * data-connected flag, change date and whether it was an add, update or remove. All fields are set
 * once in the constructor and only read afterwards; getChangeDate meets the HubUpdate interface,
 * and toString renders a one-line log entry.
 */
package com.oracle.determinations.mobile.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A policy model added, updated or removed by a synchronization with the hub.
 */
public class PolicyModelUpdate implements HubUpdate {
    public static enum PolicyModelChangeType {ADD, UPDATE, REMOVE};

    private final String policyModelId;
    private final int version;
    private final boolean dataConnected;
    private final Date changeDate;
    private final PolicyModelChangeType changeType;

    public PolicyModelUpdate(String policyModelId, int version, boolean isDataConnected, Date changeDate,
                             PolicyModelChangeType changeType) {
        this.policyModelId = policyModelId;
        this.version = version;
        this.dataConnected = isDataConnected;
        this.changeDate = changeDate;
        this.changeType = changeType;
    }

    public String getPolicyModelId() {
        return policyModelId;
    }

    public int getVersion() {
        return version;
    }

    public boolean isDataConnected() {
        return dataConnected;
    }

    public Date getChangeDate() {
        return changeDate;
    }

    public PolicyModelChangeType getChangeType() {
        return changeType;
    }

    @Override
    public String toString() {
        // A new formatter is made on each call, so no SimpleDateFormat state is shared between
        // threads. A null changeDate throws here. The result reads as "<yyyy-MM-dd HH:mm:ss> -
        // policy model X version 3 REMOVE".
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(changeDate) + " - policy model " + policyModelId + " version " + version + " " + changeType;
    }
}
