/*
 * Holds one entity read from a module's core XML: its name, text, identifying attribute name,
 * imported flag and its attributes keyed by name. Package-level setters later add a containment
 * parent with the matching child link, metadata, the exported flag and the model entity.
 */
package com.oracle.determinations.engine.local.modules;

import com.oracle.determinations.engine.exceptions.RulebaseLoadException;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ModuleEntity {
    private String name;
    private String text;
    private Map attrs;
    private boolean imported = false;
    private boolean exported = false;

    private final Module module;

    private String idAttr;

    private ModuleEntity parent;
    private List children = new ArrayList();

    private XmlElement coreXml;
    private XmlElement metadataXml;

    private VirtualModelEntity modelEntity;
    /**
     * The entity named exactly "global" is the global entity; the match is case-sensitive.
     */
    public static final String GLOBAL_ENT_ID = "global";

    ModuleEntity(XmlElement entXml, Module module) {
        // The module is assigned before load, since load's error messages and each ModuleAttribute
        // constructor read it.
        this.module = module;
        coreXml = entXml;
        load(entXml);
    }

    public boolean isGlobal() {
        return name.equals(GLOBAL_ENT_ID);
    }

    public String getName() {
        return name;
    }

    public String getIdentifyingAttr() {
        return idAttr;
    }

    public String getText() {
        return text;
    }

    public Map getAllAttributes() {
        return attrs;
    }

    public ModuleAttribute getAttribute(String attrName) {
        return (ModuleAttribute) attrs.get(attrName);
    }

    public boolean isImported() {
        return imported;
    }

    public Module getModule() {
        return module;
    }

    public VirtualModelEntity getModelEntity() {
        return modelEntity;
    }

    public ModuleEntity getParent() {
        return parent;
    }

    public List getChildren() {
        return children;
    }

    public boolean isExported() {
        return exported;
    }

    public XmlElement getCoreXml() {
        return coreXml;
    }

    public XmlElement getMetadataXml() {
        return metadataXml;
    }

    void setMetadataXml(XmlElement metadataXml) {
        this.metadataXml = metadataXml;
    }

    void setExported(boolean exported) {
        this.exported = exported;
    }

    void setModelEntity(VirtualModelEntity modelEntity) {
        this.modelEntity = modelEntity;
    }

    /**
     * Links both ways: records the parent here and appends this entity to the parent's children.
     */
    void setParent(ModuleEntity parent) {
        this.parent = parent;
        parent.children.add(this);
    }

    private void load(XmlElement entXml) {
        name = entXml.getAttribute("name");
        // Name and text must both be non-empty or the load fails; the identifying attribute name
        // is not checked.
        if (name.length() == 0)
            throw new RulebaseLoadException("module " + module.getName() + " contains an entity with no name");
        text = entXml.getAttribute("text");
        if (text.length() == 0)
            throw new RulebaseLoadException("module " + module.getName() + " contains an entity with no text");
        idAttr = entXml.getAttribute("identifying-attribute-name");
        // As for attributes, imported is true only for "true" in any letter case.
        imported = entXml.getAttribute("imported").equalsIgnoreCase("true");
        List<XmlElement> xmlAttrs = entXml.selectElements("attribute");
        // Attributes are keyed by name, so a second attribute with the same name replaces the
        // first in the map.
        attrs = new HashMap(xmlAttrs.size());
        for (int i = 0, ilen = xmlAttrs.size(); i < ilen; i++) {
            XmlElement attrXml = (XmlElement) xmlAttrs.get(i);
            ModuleAttribute rmAttr = new ModuleAttribute(attrXml, this);
            attrs.put(rmAttr.getName(), rmAttr);
        }
    }
}
