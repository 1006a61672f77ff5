/*
 * Builds the rulebase metadata XML for a virtual rulebase. Header values and a rulebase-name
 * property come from the root module's metadata. Each virtual entity, its attributes and each
 * virtual relationship are copied from their master module's metadata XML, with names rewritten to
 * model names. The virtual model must be finalised first, because finaliseModel builds the maps
 * behind its entity and relationship collections.
 */
package com.oracle.determinations.engine.local.modules;

import com.oracle.determinations.engine.local.MetadataLoader;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.util.Iterator;

/**
 * VirtualRulebaseMetadataWriter creates the Rulebase Metadata XML file
 * for a virtual rulebase.
 * 
 */
final class VirtualRulebaseMetadataWriter
{
   /**
    * Property name containing the rulebase name.
    */
   public static final String RB_NAME_PROP  = "__ProjectName";

   private VirtualRulebaseMetadataWriter() {}

   /**
    * Creates the Rulebase Metadata XML representation of the given model.
    * 
    * @param vModel
    *           The virtual rulebase model to create an XML representation of.
    * @return the created rulebase metadata XML.
    */
   public static XmlDocument createMetadata( VirtualRulebaseModel vModel )
   {
      XmlDocument xd = new XmlDocument();
      XmlElement rootEl = xd.appendChild( xd.createElement( "rulebase-metadata" ) );

      // The schema version written is the fixed value 2, whatever the module metadata holds.
      rootEl.setAttribute
      (
         MetadataLoader.QNAME_SCHEMA_VERSION.getLocalPart(),
         "2"
      );

      XmlElement el = vModel.getRootModule().getMetaDataFile().selectSingleElement( "rulebase-metadata" );

      String buildTimeAttr = MetadataLoader.QNAME_BUILD_TIME.getLocalPart();
      // Build time and product version are copied unconditionally; the build number is copied only
      // when the root module's metadata has one, so the output omits it when absent.
      String rbBuildTime = el.getAttribute( buildTimeAttr );
      rootEl.setAttribute( buildTimeAttr, rbBuildTime );

      String buildNumAttr = MetadataLoader.QNAME_BUILD_NUMBER.getLocalPart();
      if ( el.hasAttribute( buildNumAttr ) )
         rootEl.setAttribute( buildNumAttr, el.getAttribute( buildNumAttr ) );

      String opmNumAttr = MetadataLoader.QNAME_OPM_VERSION.getLocalPart();
      rootEl.setAttribute( opmNumAttr, el.getAttribute( opmNumAttr ) );

      addRBProperties( rootEl, vModel.getRootModule() );

      Iterator iter = vModel.getEntities().iterator();
      while( iter.hasNext() )
         VirtualRulebaseMetadataWriter.addEntity( rootEl,
            ( VirtualModelEntity )iter.next() );

      Iterator iter1 = vModel.getRelationships().iterator();
      while( iter1.hasNext() )
         VirtualRulebaseMetadataWriter.addRelationship( rootEl, ( VirtualModelRelationship )iter1.next() );

      return xd;
   }

   /**
    * Writes a properties list with a single property whose key is RB_NAME_PROP and whose text is
    * the root module's name.
    */
   private static void addRBProperties( XmlElement parentEl, Module rootModule )
   {
      XmlElement propsEl = parentEl.createChildElement( "properties-list" );
      XmlElement propEl = propsEl.createChildElement( "property" );

      propEl.setAttribute( "key", RB_NAME_PROP );
      propEl.setTextContent( rootModule.getName() );
   }

   /**
    * The entity element is imported shallowly, so its properties-list child is deep-copied
    * separately when present. Each attribute element is then deep-copied from its virtual
    * attribute's master and renamed to the model name.
    */
   private static void addEntity( XmlElement parentEl, VirtualModelEntity vEnt )
   {
      ModuleEntity masterEnt = vEnt.getMaster();
      XmlElement entEl =
         ( XmlElement )parentEl.getOwnerDocument().importNode( masterEnt.getMetadataXml(), false );
      parentEl.appendChildElement( entEl );

      entEl.setAttribute( "name", vEnt.getModelName());

      XmlElement propsEl = vEnt.getMaster().getMetadataXml().selectSingleElement("properties-list");
      if (propsEl != null)
         entEl.appendChildElement(
            (XmlElement)entEl.getOwnerDocument().importNode( propsEl, true ));

      Iterator iter = vEnt.getAttributes().iterator();
      while( iter.hasNext() )
      {
         VirtualModelAttribute vAttr = ( VirtualModelAttribute )iter.next();
         ModuleAttribute masterAttr = vAttr.getMaster();
         XmlElement attrEl =
            ( XmlElement )entEl.getOwnerDocument().importNode( masterAttr.getMetadataXml(), true );
         entEl.appendChildElement( attrEl );

         attrEl.setAttribute( "name", vAttr.getModelName() );
      }
   }

   /**
    * Relationship metadata is deep-copied from the master; its id, source and target are then
    * overwritten with model names.
    */
   private static void addRelationship
      ( XmlElement parentEl, VirtualModelRelationship vRel ) {
      ModuleRelationship masterRel = vRel.getMaster();
      XmlElement relEl =
         ( XmlElement )parentEl.getOwnerDocument().importNode( masterRel.getMetadataXml(), true );
      parentEl.appendChildElement( relEl );

      relEl.setAttribute( "relationship-id", vRel.getModelName() );
      relEl.setAttribute( "source", vRel.getModelSource().getModelName());
      relEl.setAttribute( "target", vRel.getModelTarget().getModelName());
   }


}
