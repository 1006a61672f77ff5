/*
 * Names the protocol families to which each DataServiceType belongs.
 */
package com.oracle.determinations.hub.model;

public enum DataServiceProtocol {
    OSC,
    WSC,
    Integration

}
