/*
 * Holds one attribute read from an entity's core XML, with its name, data type, imported flag and
 * gender reference. Package-level setters later add per-locale sentence text, metadata, the
 * exported flag and a model attribute. The constructor parses the XML at once, so a bad name or
 * type fails while the owning entity loads.
 */
package com.oracle.determinations.engine.local.modules;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.exceptions.RulebaseLoadException;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.util.HashMap;
import java.util.Map;

final class ModuleAttribute {
    private String name;
    private byte type;
    private boolean imported = false;
    private boolean exported = false;
    /**
     * Sentence text elements keyed by locale; addSxt with a locale already present replaces the
     * earlier element.
     */
    private Map stxtDef = new HashMap();
    private String genderAttr = null;

    private final Module module;
    private final ModuleEntity ent;
    private VirtualModelAttribute modelAttribute;

    private XmlElement coreXml;
    private XmlElement metadataXml = null;

    ModuleAttribute(XmlElement attrXml, ModuleEntity ent) {
        // The module comes from the entity, which ModuleEntity assigns before building its
        // attributes, and load needs it for its error messages.
        this.module = ent.getModule();
        this.ent = ent;
        this.coreXml = attrXml;
        load(attrXml);
    }

    public String getName() {
        return name;
    }

    /**
     * Byte value produced by AttributeType.fromString from the type attribute.
     */
    public byte getDataType() {
        return type;
    }

    public boolean isImported() {
        return imported;
    }

    public Map getAllStxts() {
        return stxtDef;
    }

    public XmlElement getStxt(String locale) {
        return (XmlElement)stxtDef.get(locale);
    }

    public XmlElement getCoreXml() {
        return coreXml;
    }

    public XmlElement getMetadataXml() {
        return metadataXml;
    }

    public String getGenderAttr() {
        return genderAttr;
    }

    public Module getModule() {
        return module;
    }

    public ModuleEntity getEntity() {
        return ent;
    }

    void addSxt(String locale, XmlElement stxtXml) {
        stxtDef.put(locale, stxtXml);
    }

    public VirtualModelAttribute getModelAttribute() {
        return modelAttribute;
    }

    public boolean isExported() {
        return exported;
    }

    void setMetadataXml(XmlElement metadataXml) {
        this.metadataXml = metadataXml;
    }

    void setExported(boolean exported) {
        this.exported = exported;
    }

    void setModelAttribute(VirtualModelAttribute modelAttribute) {
        this.modelAttribute = modelAttribute;
    }

    /**
     * A missing name fails the load. Any exception from AttributeType.fromString becomes a
     * RulebaseLoadException naming the bad type.
     */
    private void load(XmlElement attrXml) {
        name = attrXml.getAttribute("name");
        if (name.length() == 0)
            throw new RulebaseLoadException("module '" + module.getName() + "' contains an attribute in entity '" + ent.getName() + "' that has no name.");
        String typeStr = attrXml.getAttribute("type");
        try {
            type = AttributeType.fromString(typeStr);
        } catch (Exception e) {
            throw new RulebaseLoadException("Invalid type '" + typeStr + "' for attribute '" + name + "' in module '" + module.getName() + "'.");
        }
        // Imported only when the imported attribute reads "true" in any letter case, so "TRUE"
        // counts and "yes" does not.
        imported = attrXml.getAttribute("imported").equalsIgnoreCase("true");
        // Stored as returned, with no check that the referenced attribute exists.
        genderAttr = attrXml.getAttribute("gender-ref");
    }
}
