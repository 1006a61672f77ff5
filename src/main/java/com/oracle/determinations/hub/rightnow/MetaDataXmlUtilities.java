/*
 * Static helpers that turn field values into the strings used in the metadata XML and report which
 * OPA field types a source field type can map to. The compatibility table is built once when the
 * class loads, and every lookup reads that same table.
 */
package com.oracle.determinations.hub.rightnow;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class MetaDataXmlUtilities
  {
    private static final Map<MetaDataFieldType, Set<OPAFieldTypeCompatibility>> opaTypeCompatibilityMap = createOPATypeCompatibilityMap();
    private static final Set<OPAFieldTypeCompatibility> nullCompatibilityTypes = Collections.emptySet();

    /**
     * DECIMAL, INTEGER and LONG map to Number and Currency. STRING maps to those two plus Text and
     * TimeOfDay. BOOLEAN, DATE, TIMEOFDAY and DATETIME each map only to their own counterpart.
     */
    private static Map<MetaDataFieldType, Set<OPAFieldTypeCompatibility>> createOPATypeCompatibilityMap()
      {
        Map<MetaDataFieldType, Set<OPAFieldTypeCompatibility>> tcMap = new EnumMap<MetaDataFieldType, Set<OPAFieldTypeCompatibility>>(
                                                                                                                                      MetaDataFieldType.class);

        Set<OPAFieldTypeCompatibility> types = EnumSet.of(OPAFieldTypeCompatibility.Boolean);
        tcMap.put(MetaDataFieldType.BOOLEAN, types);

        types = EnumSet.of(OPAFieldTypeCompatibility.Date);
        tcMap.put(MetaDataFieldType.DATE, types);

        types = EnumSet.of(OPAFieldTypeCompatibility.TimeOfDay);
        tcMap.put(MetaDataFieldType.TIMEOFDAY, types);

        types = EnumSet.of(OPAFieldTypeCompatibility.DateTime);
        tcMap.put(MetaDataFieldType.DATETIME, types);

        types = EnumSet.of(OPAFieldTypeCompatibility.Number, OPAFieldTypeCompatibility.Currency);
        tcMap.put(MetaDataFieldType.DECIMAL, types);

        types = EnumSet.of(OPAFieldTypeCompatibility.Number, OPAFieldTypeCompatibility.Currency);
        tcMap.put(MetaDataFieldType.INTEGER, types);

        types = EnumSet.of(OPAFieldTypeCompatibility.Number, OPAFieldTypeCompatibility.Currency);
        tcMap.put(MetaDataFieldType.LONG, types);

        types = EnumSet.of(OPAFieldTypeCompatibility.Number, OPAFieldTypeCompatibility.Currency,
                           OPAFieldTypeCompatibility.Text, OPAFieldTypeCompatibility.TimeOfDay);
        tcMap.put(MetaDataFieldType.STRING, types);

        return tcMap;
      }

    public static String booleanToString(boolean value)
      {
        return value ? ("true") : ("false");
      }

    /**
     * Null becomes empty text, unlike linkCardinalityToXmlString, which keeps null as null.
     */
    public static String stringToXmlString(String value)
      {
        return value != null ? value : "";
      }

    public static String linkCardinalityToXmlString(MetaDataLinkCardinality value)
      {
        return value != null ? value.getXMLValue() : null;
      }

    /**
     * A type with no entry in the table, or null, gets the shared empty set. A type with an entry
     * gets the set stored in the table itself, not a copy, so a caller that changes it changes
     * later results for that type.
     */
    public static Collection<OPAFieldTypeCompatibility> getCompatibleOPAFieldTypes(MetaDataFieldType fieldType)
      {
        return opaTypeCompatibilityMap.containsKey(fieldType) ? opaTypeCompatibilityMap.get(fieldType)
            : nullCompatibilityTypes;
      }
  }
