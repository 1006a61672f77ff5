package com.oracle.determinations.hub.rightnow.service;

import java.util.Collection;
import java.util.HashMap;

/**
 * Stateless utility methods for working with enumeration lists
 */
final class EnumerationUtils
{
    private EnumerationUtils() {}

    /**
     * Given a list of {@link EnumerationRetriever.RNNamedIdVal}s, look for duplicated names and
     * mark them as duplicates.
     * @param namedIdVals list of {@link EnumerationRetriever.RNNamedIdVal}s.
     */
    static void markDuplicates(final Collection<EnumerationRetriever.RNNamedIdVal> namedIdVals) {
        // Every value sharing its name with another value is marked, including the first one seen.
        final HashMap<String, EnumerationRetriever.RNNamedIdVal> valuesByName = new HashMap<>();

        for(final EnumerationRetriever.RNNamedIdVal namedIdVal : namedIdVals) {
            final String name = namedIdVal.name;
            // put returns the previous holder of the name, so every sharer is marked. With three
            // equal names, the first is marked when the second arrives, and the second is marked
            // again when the third arrives.
            final EnumerationRetriever.RNNamedIdVal existingVal = valuesByName.put(name, namedIdVal);
            if(existingVal != null) {
                existingVal.setDuplicateName();
                namedIdVal.setDuplicateName();
            }
        }
    }
}
