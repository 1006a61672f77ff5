package com.oracle.determinations.hub.rightnow.service;

import com.oracle.determinations.hub.rightnow.MetaDataField;

import java.util.List;
import java.util.Map;

/**
 * Every field added to knownHierarchyFields needs a list in the returned map, because
 * populateEndpoint reads its size unchecked.
 */
public interface EnumerationStrategy {

    /**
     * Fetches the named ID values of the given fields. Fields found to be hierarchical are added to
     * knownHierarchyFields.
     */
    Map<MetaDataField, List<EnumerationRetriever.RNNamedIdVal>> fetchNamedIDs(List<MetaDataField> fieldsToQuery, List<MetaDataField> knownHierarchyFields, APIVersionData apiVersionData, int maxEnumListSize);
}
