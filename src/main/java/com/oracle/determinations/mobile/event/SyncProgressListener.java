package com.oracle.determinations.mobile.event;

/**
 * Told how a synchronization with the hub goes: started, percentage done (0 to 100), status
 * messages, finished.
 */
public interface SyncProgressListener {
    void started();

    void progress(int percent);

    void status(String message);

    void finished();
}
