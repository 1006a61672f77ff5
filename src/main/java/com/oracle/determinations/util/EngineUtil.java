package com.oracle.determinations.util;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EngineUtil {
    
    /** class logger */
    private static final Logger log = LogManager.getLogger(EngineUtil.class);
    
    /** template for the prefix of logical ids */
    private static final String INSTANCE_ID_PREFIX_TEMPLATE = "%s-";
    
    /** template for logical ids */
    private static final String INSTANCE_ID_TEMPLATE = "%s-%s";

    /**
     * A null id leaves the engine's own instance name in place.
     */
    public static EntityInstance createEntityInstance(Session session, Entity entity, EntityInstance parentInstance, String id) {
        EntityInstance instance = session.createEntityInstance(entity, parentInstance);
        if (id != null) {
            // The name is "<entity>-<id>", for example entity "person" with id "42" gives
            // "person-42".
            instance.setName(String.format(INSTANCE_ID_TEMPLATE, entity.getName(), id));
            if (log.isDebugEnabled()) {
                log.debug("Created entity instance " + entity.getName() + " with name " + instance.getName());
            }
        }
        return instance;
    }
    
    /**
     * Gets the normalised id for an entity instance (removing the entity name prefix from the name of the instance)
     * 
     * @param instance - entity instance
     * 
     * @return - normalised id
     */
    public static String getNormalisedEntityInstanceId(EntityInstance instance) {
        String name = instance.getName();
        String prefix = String.format(INSTANCE_ID_PREFIX_TEMPLATE, instance.getEntity().getName());
        // This reverses the naming in createEntityInstance: "person-42" gives "42". Names without
        // the prefix are returned unchanged.
        if (name.startsWith(prefix)) {
            return name.substring(prefix.length());
        } else {
            return name;
        }
    }
    
}
