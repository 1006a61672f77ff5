/*
 * Describes a named ordering defined on an entity: its inferencing role and rule links, the list
 * it produces for a session in a given sort order, and named string properties with an optional
 * default.
 */
package com.oracle.determinations.engine;

import java.util.List;
import java.util.Map;

public interface Order {

    String getName();

    Entity getEntity();

    boolean hasInfluencedRules();

    boolean hasInfluencingRule();

    InferencingType getInferencingType();

    List getOrder(final Session session, final SortOrder sortOrder);

    String getPropertyValue(final String propertyName,
                            final String defaultValue);

    String getPropertyValue(final String propertyName);

    Map getProperties();

}
