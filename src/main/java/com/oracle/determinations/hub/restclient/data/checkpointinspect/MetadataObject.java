package com.oracle.determinations.hub.restclient.data.checkpointinspect;

import com.oracle.determinations.engine.RelationshipType;

import java.util.Map;
import java.util.Set;

/**
 *  Vocabulary/metadata JSON object, with data such as 'type'.
 */
public final class MetadataObject {

    /**
     * Every field stays null until its JSON key is seen, so null means "absent".
     */
    private MetadataType          dataType;
    private Boolean                 inferred;
    private Map<String,MetadataObject> properties;
    private Set<String>             uploadGroups;
    private String                 references;
    private RelationshipType        cardinality;
    private String                 text;

    /**
     *  Obtains the 'type' value.
     *
     *  @return the data type, or <code>null</code> if not set
     */
    public MetadataType getDataType() {
        return this.dataType;
    }

    /**
     *  Configures the 'type' value.
     *
     *  @param  dataType    the display data type (decoded to a {@link MetadataType} entry, consistent with the type definition)
     *
     *  @throws  IllegalArgumentException    could not decode the data type
     */
    public void setDataType(String dataType) {
        // A null name clears the type. An unknown name throws before the assignment, leaving the
        // previous value in place.
        this.dataType = MetadataType.fromDisplayName(dataType);
    }

    /**
     *  Obtains the 'inferred' value.
     *
     *  @return the 'inferred' value, or <code>null</code> if not set
     */
    public Boolean getInferred() {
        return this.inferred;
    }

    /**
     *  Configures the 'inferred' value.
     *
     *  @param  inferred    the 'inferred' value
     */
    public void setInferred(Boolean inferred) {
        this.inferred = inferred;
    }

    /**
     *  Obtains the name list of user groups for creating/updating attachments.
     *
     *  @return the attribute attachment upload group names, or <code>null</code> if not set
     */
    public Set<String> getUploadGroups() {
        // Returns the stored set itself, so changes made through it are visible here.
        return this.uploadGroups;
    }

    /**
     *  Configures the name list of user groups for creating/updating attachments.
     *
     *  @param  uploadGroups    a {@link Set} of <code>String</code> names
     */
    public void setUploadGroups(Set<String> uploadGroups) {
        // Kept by reference, not copied.
        this.uploadGroups = uploadGroups;
    }

    /**
     *  Obtains the model properties.
     *
     *  @return the properties map keyed on property display name, or <code>null</code> if not set
     */
    public Map<String,MetadataObject> getProperties() {
        return this.properties;
    }

    /**
     *  Obtains the named model property.
     *
     *  @param  propName    the property display name
     *
     *  @return the model property, or <code>null</code> if not existing
     */
    public MetadataObject getProperty(String propName) {
        // A missing map and a missing name both give null, so callers cannot tell the two apart.
        return this.properties == null ? null : this.properties.get(propName);
    }

    /**
     *  Configures the model properties.
     *
     *  @param  properties  the properties map keyed on property display name
     */
    public void setProperties(Map<String,MetadataObject> properties) {
        this.properties = properties;
    }

    /**
     *  Obtains the 'references' value.
     *
     *  @return the 'references' value, or <code>null</code> if not set
     */
    public String getReferences() {
        return this.references;
    }

    /**
     *  Configures the 'references' value.
     *
     *  @param  references  the 'references' value
     */
    public void setReferences(String references) {
        this.references = references;
    }

    /**
     *  Obtains the 'cardinality' value.
     *
     *  @return the 'cardinality' value, or <code>null</code> if not set
     */
    public RelationshipType getCardinality() {
        return this.cardinality;
    }

    /**
     *  Configures the 'cardinality' value.
     *
     *  @param  cardinality the 'cardinality' value as text
     *
     *  @throws  IllegalArgumentException    could not decode cardinality
     */
    public void setCardinality(String cardinality) {
        // Null maps to null without calling fromText. A decode failure throws before the
        // assignment, keeping the previous value.
        this.cardinality = cardinality == null ? null : RelationshipType.fromText(cardinality);
    }

    /**
     *  Obtains the 'text' value.
     *
     *  @return the 'text' value, or <code>null</code> if not set
     */
    public String getText() {
        return this.text;
    }

    /**
     *  Configures the 'text' value.
     *
     *  @param  text    the 'text' value
     */
    public void setText(String text) {
        this.text = text;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("MetadataObject { ");
        // dataType prints through MetadataType.toString, e.g. "MetadataType { displayName='text'
        // }". uploadGroups is not included in this output.
        sb.append("dataType = '")   .append(this.dataType);
        sb.append("', inferred = ") .append(this.inferred);
        sb.append(", properties = ").append(this.properties);
        sb.append(", references = '").append(this.references);
        sb.append("', cardinality = '").append(this.cardinality);
        sb.append("', text = '")    .append(this.text);
        sb.append("' }");
        return sb.toString();
    }
}
