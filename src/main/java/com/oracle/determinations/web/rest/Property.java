package com.oracle.determinations.web.rest;

import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Property
 * 
 * Java representation of the JSON Property value.
 * 
 * Abstract class that represents either a simple value or a more complex
 * container object (either the Object or Array property types). This is used
 * by the {@link ResourceDescriptor} and {@link ObjectProperty} classes to define 
 * the JSON objects managed by a resource.
 * 
 * @see ResourceDescriptor
 * @see ObjectProperty
 */
public abstract class Property {

	/**
     * Types of properties in a REST request or response
     */
    public enum Type {
        BOOLEAN("boolean"),
        INTEGER("integer"),
        NUMBER("number"),
        OBJECT("object"),
        STRING("string"),
        BASIC_ARRAY("array"),
        /**
         * Both array kinds share the JSON type "array", and BASE64, DATETIME and DATE all map to
         * "string", so toString cannot tell them apart; compare the enum constants instead.
         */
        OBJECT_ARRAY("array"),
        RESOURCE("RESOURCE"),
        BASE64("string"),
        DATETIME("string"),
        DATE("string"),
        ANY("ANY");
        

        private final String jsonType;
        private Type(final String jsonType) {
            this.jsonType = jsonType;
        }

        @Override
        public String toString() {
            return this.jsonType;
        }
    }

    /**
     * Property attributes specify things like if the property is required to be
     * present in REST requests.
     */
    public enum PropertyAttribute {
        Optional,            // property is optional
        Required,            // property is required
        ReadOnly,            // property can't be changed
        Nullable,            // property can be null
        HiddenOptional,      // property is not readonly, optional, and is not displayed to users
        HiddenReadOnly       // property is readonly and is not displayed to users
    }

    
    private static final Logger LOG = LogManager.getLogger(Property.class);

    private final String name;
    private final Type type;
    private final String description;
    private final PropertyAttribute attribute;

    public Property(final String name, final Type type, final String description) {
        this(name, type, description, PropertyAttribute.Optional);
    }
    
    public Property(final String name, final Type type, final String description,
                    final PropertyAttribute attribute) {
        this.name = name;
        this.type = type;
        this.description = description;
        // A null attribute throws NullPointerException here, before the name and type check runs.
        this.attribute = Objects.requireNonNull(attribute);
        
        // When name and type are both null, the message names only "name".
        if ((null == name) || (null == type)) {
			final String error = "Cannot set '" + (name == null ? "name" : "type") + "' attribute "+
			         			 "of class type '" + this.getClass().getSimpleName() + "' to null";
			LOG.error(error);
			throw new RESTInternalServerException(error);
        }
    }

    public final String getName() {
        return this.name;
    }

    public final Type getType() {
        return this.type;
    }

    public final String getDescription() {
        return this.description;
    }

    /**
     * Hidden properties can still be optional or read-only; isReadOnly covers HiddenReadOnly.
     */
    public boolean isHidden() {
        return this.attribute == PropertyAttribute.HiddenOptional ||
               this.attribute == PropertyAttribute.HiddenReadOnly;
    }
    
    /**
     * Hidden read-only properties count as read-only, but isRequired is true only for Required. A
     * property holds one attribute, so a required property is never nullable or read-only.
     */
    public boolean isReadOnly() {
        return this.attribute == PropertyAttribute.ReadOnly ||
               this.attribute == PropertyAttribute.HiddenReadOnly;
    }
    
    public boolean isRequired() {
        return this.attribute == PropertyAttribute.Required;
    }
    
    public boolean isNullable() {
        return this.attribute == PropertyAttribute.Nullable;
    }


    protected PropertyAttribute getPropertyAttribute() {
        return this.attribute;
    }

    
    /**
     * Writes the non-Swagger form, which never includes readOnly or x-nullable.
     */
    protected final void writeJsonMetadata(final RESTRequest request) {
        writeJsonMetadata(request, false);
    }

    protected void writeJsonMetadata(final RESTRequest request, final boolean forSwagger) {
        final JSONWriter writer = request.getJSONWriter();
        writeBasicJsonMetadata(writer, forSwagger);
    }
    
    protected final void writeBasicJsonMetadata(final JSONWriter writer, final boolean forSwagger) {
        // No type entry is written for RESOURCE and OBJECT properties.
    	if (this.type != Type.RESOURCE && this.type != Type.OBJECT) {
            writer.key("type").value(this.type.toString());
        }
        if (this.description != null) {
            writer.key("description").value(this.description);
        }
        if (forSwagger) {
            // Swagger needs to specify these options if they are being used
            if (this.attribute == PropertyAttribute.ReadOnly) {
                writer.key("readOnly").value(true);
            }
            if (this.attribute == PropertyAttribute.Nullable) {
                writer.key("x-nullable").value(true);
            }
        }
    }
}
