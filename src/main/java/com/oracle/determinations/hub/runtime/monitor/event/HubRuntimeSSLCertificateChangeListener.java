/*
 * Receives certificate changes and private-key changes through two notify overloads, one per event
 * type.
 */
package com.oracle.determinations.hub.runtime.monitor.event;

import java.util.EventListener;

public interface HubRuntimeSSLCertificateChangeListener extends EventListener
{
    void notify( HubRuntimeSSLCertificateChangeEvent event );

    void notify( HubRuntimeSSLPrivateKeyChangeEvent event );
}
