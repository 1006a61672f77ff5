/*
 * Holds one relationship definition read from a module's XML element: forward and reverse names,
 * source and target entities looked up through the owning Module, containment and imported flags,
 * and the relationship type. The constructor parses the element at once and throws
 * RulebaseLoadException for an empty name, reverse name, source or target, or an unrecognised
 * type. Metadata, the exported flag, the merged VirtualModelRelationship and per-locale sentence
 * text are attached afterwards through package-private setters; getMetadataXml returns null until
 * setMetadataXml is called.
 */
package com.oracle.determinations.engine.local.modules;

import com.oracle.determinations.engine.RelationshipType;
import com.oracle.determinations.engine.exceptions.RulebaseLoadException;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a module relationship definition within a module.
 *
 */
final class ModuleRelationship
{
   private String name;
   private String reverseName;
   private boolean containment;
   private boolean imported = false;
   private boolean exported = false;
   private RelationshipType type;
   private final Module module;
   private Map forwardStxtDef = new HashMap();
   private Map reverseStxtDef = new HashMap();
   private ModuleEntity source;
   private ModuleEntity target;
   private VirtualModelRelationship modelRelationship;

   private XmlElement coreXml;
   private XmlElement metadataXml;


   /**
    * module is assigned before load runs because load uses it for entity lookups and error
    * messages.
    */
   ModuleRelationship(XmlElement relXml,Module module)
   {
      this.module = module;
      this.coreXml = relXml;
      load(relXml);
   }


   public String getName()
   {
      return name;
   }


   public String getReverseName()
   {
      return reverseName;
   }


   public ModuleEntity getSource()
   {
      return source;
   }

   public ModuleEntity getTarget()
   {
      return target;
   }


   public boolean isContainment()
   {
      return containment;
   }


   public boolean isImported()
   {
      return imported;
   }


   public RelationshipType getRelationshipType()
   {
      return type;
   }


   public Module getModule()
   {
      return module;
   }


   public XmlElement getCoreXml()
   {
      return coreXml;
   }


   public XmlElement getMetadataXml()
   {
      return metadataXml;
   }


   public VirtualModelRelationship getModelRelationship()
   {
      return modelRelationship;
   }


   public boolean isExported()
   {
      return exported;
   }


   void setMetadataXml(XmlElement metadataXml)
   {
      this.metadataXml = metadataXml;
   }


   void setExported(boolean exported)
   {
      this.exported = exported;
   }


   void setModelRelationship(VirtualModelRelationship modelRelationship)
   {
      this.modelRelationship = modelRelationship;
   }


   /**
    * Sentence text is kept per locale; adding the same locale again replaces the earlier element,
    * and getters return null for a locale never added.
    */
   void addForwardSxt(String locale,XmlElement stxtXml)
   {
      forwardStxtDef.put(locale,stxtXml);
   }


   void addReverseSxt(String locale,XmlElement stxtXml)
   {
      reverseStxtDef.put(locale,stxtXml);
   }


   public XmlElement getForwardStxt(String locale)
   {
      return (XmlElement)forwardStxtDef.get(locale);
   }


   public XmlElement getReverseStxt(String locale)
   {
      return (XmlElement)reverseStxtDef.get(locale);
   }


   /**
    * Empty required attributes are rejected before the endpoints are resolved, so error messages
    * can already quote the relationship name.
    */
   private void load(XmlElement relXml)
   {
      name = relXml.getAttribute("relationship-id");
      if (name.length() == 0)
      {
         throw new RulebaseLoadException("module '"+module.getName()+"' contains a relationship with no name");
      }
      reverseName = relXml.getAttribute("reverse-relationship-id");
      if (reverseName.length() == 0)
      {
         throw new RulebaseLoadException("module '"+module.getName()+"' contains a relationship with no name");
      }

      String sourceEntId = relXml.getAttribute("source");
      if (sourceEntId.length() == 0)
      {
         throw new RulebaseLoadException("relationship '"+name+"' in module '"+module.getName()+"' has no source entity");
      }
      source = module.getEntity(sourceEntId);

      String targetEntId = relXml.getAttribute("target");
      if (targetEntId.length() == 0)
      {
         throw new RulebaseLoadException("relationship '"+name+"' in module '"+module.getName()+"' has no target entity");
      }
      target = module.getEntity(targetEntId);

      // Only a case-insensitive "true" sets a flag; any other value, including empty, leaves it
      // false.
      containment = relXml.getAttribute("is-containment").equalsIgnoreCase("true");
      imported = relXml.getAttribute("imported").equalsIgnoreCase("true");

      String typeStr = relXml.getAttribute("type");
      try
      {
         // Any failure from fromText becomes a RulebaseLoadException quoting the raw type text;
         // the original exception is not kept as the cause.
         type = RelationshipType.fromText(typeStr);
      }
      catch (Exception ex)
      {
         throw new RulebaseLoadException("relationship '"+name+"' in module '"+module.getName()+"' has an invalid type: "+typeStr);
      }
   }
}
