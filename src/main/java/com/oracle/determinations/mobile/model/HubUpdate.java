package com.oracle.determinations.mobile.model;

import java.util.Date;

/**
 * One change made by a synchronization with the hub.
 */
public interface HubUpdate {
    Date getChangeDate();
}
