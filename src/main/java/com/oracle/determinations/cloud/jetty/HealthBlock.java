/*
 * Token for one failing health condition, made by HealthHandler.addHealthBlock; it fails the
 * readiness or the ping probe, as startupBlock says, until clear.
 */
package com.oracle.determinations.cloud.jetty;

public class HealthBlock {
    private String  message;
    private boolean startupBlock;

    HealthBlock(boolean isStartup, String message) {
        this.startupBlock = isStartup;
        this.message = message;
    }

    public void clear() {
        HealthHandler.clearBlock(this);
    }

    public String getMessage() {
        return message;
    }

    public boolean isStartup() {
        return startupBlock;
    }

}
