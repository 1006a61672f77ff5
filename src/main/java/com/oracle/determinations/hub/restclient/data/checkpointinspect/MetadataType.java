package com.oracle.determinations.hub.restclient.data.checkpointinspect;

/**
 *  Metadata model property type.
 *
 *  <p>
 *  Model properties are distinguished between different relationships and attribute types.
 */
public enum MetadataType {

    /// Global model property
    Global ("global"),

    /// Containment-relationship property
    ContainmentRel ("containmentRelationship"),

    /// Reference-relationship property
    ReferenceRel ("referenceRelationship"),

    /// Boolean-attribute property
    BooleanAttr ("boolean"),

    /// Text-attribute property
    TextAttr ("text"),

    /// Number-attribute property
    NumberAttr ("number"),

    /// Currency-attribute property
    CurrencyAttr ("currency"),

    /// Date-attribute property
    DateAttr ("date"),

    /// Date-time-attribute property
    DateTimeAttr ("datetime"),

    /// Time-of-day-attribute property
    TimeOfDayAttr ("time of day");


    /**
     * These names are the exact strings expected in the JSON "type" property.
     */
    private final String displayName;

    private MetadataType(String displayName) {
        this.displayName = displayName;
    }

    /**
     *  Obtains the data type display name.
     *
     *  @return the type display name
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     *  Tests if this is a relationship type.
     *
     *  @return <code>true</code> if a relationship; <code>false</code> otherwise
     */
    public boolean isRelationship() {
        // Global is neither a relationship nor an attribute.
        return this == ContainmentRel || this == ReferenceRel;
    }

    /**
     *  Tests if this is an attribute type.
     *
     *  @return <code>true</code> if an attribute; <code>false</code> otherwise
     */
    public boolean isAttribute() {
        // Any constant not listed, including one added later, falls through to false.
        switch (this) {
            case BooleanAttr :
            case  TextAttr :
            case  NumberAttr :
            case  CurrencyAttr :
            case  DateAttr :
            case  DateTimeAttr :
            case  TimeOfDayAttr : return true;
        }

        return false;
    }

    /**
     *  Decodes a {@link MetadataType} from its display name.
     *
     *  @param  displayName the display name of the data type
     *
     *  @return the decoded type, or <code>null</code> if the display name is <code>null</code>
     *
     *  @throws  IllegalArgumentException    could not decode the display value.
     */
    public static MetadataType fromDisplayName(String displayName) {
        // Null passes through, so an absent type stays null instead of failing.
        if (displayName == null) { return null; }

        for (MetadataType it: MetadataType.values()) {
            // Matching is exact and case-sensitive. "Text" or "time-of-day" are rejected; "time of
            // day" must contain spaces.
            if (displayName.equals(it.getDisplayName())) {
                return it;
            }
        }

        // The message does not include the rejected value.
        throw new IllegalArgumentException("Unable to decode display value");
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("MetadataType { ");
        sb.append("displayName='").append(this.displayName).append("' }");
        return sb.toString();
    }
}
