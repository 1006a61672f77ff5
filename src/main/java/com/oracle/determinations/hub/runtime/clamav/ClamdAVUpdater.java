/*
 * Keeps the clamd server address in the service locator in step with the hub's "clamd_location"
 * configuration property. A lazily created singleton registers a listener with the runtime monitor
 * when it is built. It pushes the current value once, if present, and then forwards each later
 * change through the same notify method. shutdown deregisters the listener and drops the instance,
 * so a later getInstance registers a fresh one.
 */
package com.oracle.determinations.hub.runtime.clamav;

import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeListener;
import com.oracle.determinations.hub.service.ServiceLocator;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Updates ClamAV service 
 *  
 */
public final class ClamdAVUpdater {
    private static final Logger log = LogManager.getLogger(ClamdAVUpdater.class); //$NON-NLS-1$

    /**
     * Single instance of the updater.
     */
    private static ClamdAVUpdater INSTANCE = null;

    private HubRuntimeMonitor monitor;
    private HubRuntimePropertiesChangeListener listener;

    private ClamdAVUpdater() {
        init();
    }

    /**
     * Registers the change listener and pushes the initial clamd location, if any.
     */
    private void init() {
        monitor = HubRuntimeMonitor.getInstance();
        listener = new ClamAVChangeListener();
        // The returned map holds the current properties, while the listener sees only later
        // changes, so the present value is applied here.
        Map<String, Property> props = monitor.addHubConfigPropsListener(listener);
        if (props.containsKey("clamd_location")) {
            notify(props.get("clamd_location"));
        }
    }
    /**
     * Deregisters change listener and clears singleton.
     */
    public static void shutdown() {
        if (INSTANCE != null) {
            INSTANCE.monitor.removeHubConfigPropsListener(INSTANCE.listener);
        }
        INSTANCE = null;
    }
    
    /**
     * Get single instance of the updater.
     * 
     * @return the updater
     */
    public static ClamdAVUpdater getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ClamdAVUpdater();
        }
        return INSTANCE;
    }


    /**
     * Push clamd location to service.
     * @param prop the clamd location property
     */
    private void notify(Property prop) {
        // Any Throwable from the service update is logged and swallowed, so a failed update never
        // escapes into the constructor or the listener's callback.
        try {
            ServiceLocator.getInstance().updateClamdServerAddress(prop.getStringValue());
        } catch (Throwable e) {
            log.error("error updating clamd service", e); //$NON-NLS-1$
        }
    }

    /**
     * Change listener.
     */
    private final class ClamAVChangeListener implements HubRuntimePropertiesChangeListener {
        @Override
        public void notify(HubRuntimePropertiesChangeEvent event) {
            Property[] props = event.getProperties();
            for (Property p : props) {
                // Only the first property named clamd_location in an event is applied; the loop
                // stops once it is found.
                if ("clamd_location".equals(p.getName())) {
                    ClamdAVUpdater.this.notify(p);
                    break;
                }
            }
            
        }
    }
}
