/*
 * Merges a root rulebase and all the modules it depends on, directly or through other modules,
 * into one in-memory container of generated files. createUnifiedRulebase runs a fixed pipeline:
 * loadModules resolves each declared dependency through the ModuleResolver into a graph of Module
 * objects, createVirtualRulebase folds that graph bottom-up into a VirtualRulebaseModel,
 * validateModel checks each contributing definition against its master, writeVirtualRulebase
 * serializes the model, and addNonRulebaseFiles copies the root's remaining files. Loaded modules
 * and built virtual models are cached by name in maps passed down the recursion, so a module
 * shared by several parents is loaded and merged once. Unresolvable references or inconsistent
 * definitions stop the process with an exception.
 */
package com.oracle.determinations.engine.local.modules;

import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.ModuleResolver;
import com.oracle.determinations.engine.exceptions.RulebaseLoadException;
import com.oracle.determinations.engine.exceptions.UnsatisfiedModuleDependencyException;
import com.oracle.determinations.engine.local.FilesContainerWithZip;
import com.oracle.determinations.engine.local.RulebaseLoader;
import com.oracle.determinations.engine.local.VirtualFilesContainer;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helper class for unifying the module based rulebase into a single file.
 * 
 */
public final class ModuleLoader
{
   /**
    * Private so the class is never instantiated; every member is static.
    */
   private ModuleLoader()
   {
   }


   /**
    * Each step consumes the previous step's output, so the order is fixed: the virtual model needs
    * the complete module graph, and validation needs the finished model. Non-rulebase files are
    * added last so that names already written from the virtual model are not overwritten by root
    * copies.
    */
   public static FilesContainer createUnifiedRulebase(FilesContainer rootRulebaseContainer,ModuleResolver resolver)
   {
      //Load all modules and all their children recursively...
      Module rootModule = loadModules(rootRulebaseContainer,resolver);

      //Construct virtual/unified rulebase...
      Map allVirtual = new HashMap();
      // allVirtual starts empty and receives only descendant models as the recursion builds them;
      // the root's own model is returned but not stored.
      VirtualRulebaseModel virtualModel = createVirtualRulebase(rootModule,allVirtual);

      //Sanity check rulebase (eg. consistent gender types...)
      validateModel(virtualModel);

      //Write the rulebase to a FilesContainer...
      FilesContainer unifiedRulebaseContainer = writeVirtualRulebase(virtualModel,rootModule);

      //Copy across everything which is NOT a rulebase/facility file (images, properties, etc.)
      addNonRulebaseFiles(rootRulebaseContainer,unifiedRulebaseContainer,rootModule);

      //Return the unified container...
      return unifiedRulebaseContainer;
   }


   /**
    * Copies each root file whose extension is neither .xface nor .xrbd, unless the unified
    * container already holds that name. For a root named Main, a generated Main.xml wins over the
    * root's Main.xml, while an image such as logo.png is copied as is. The cast relies on the
    * container having come from writeVirtualRulebase, which builds a VirtualFilesContainer.
    */
   private static void addNonRulebaseFiles(FilesContainer rootRulebaseContainer,FilesContainer unifiedRulebaseContainer,Module rootModule)
   {
      String[] filenames = rootRulebaseContainer.getFiles();
      for(int i=0;i<filenames.length;i++)
      {
         String filename = filenames[i];
         if (!filename.endsWith(".xface") && !filename.endsWith(".xrbd"))
         {
            //Not a module interface, add unless rulebase file which has been unified into another file...
            if (!unifiedRulebaseContainer.hasFile(filename))
            {
               ((VirtualFilesContainer)unifiedRulebaseContainer).addFile(filename, rootRulebaseContainer.getFile(filename));
            }
         }
      }
   }


   /**
    * The root module has no parent and takes its name from RulebaseLoader. allModules lives only
    * for this one load, so modules are shared within a load but not between calls.
    */
   private static Module loadModules(FilesContainer rootRulebaseContainer,ModuleResolver resolver)
   {
      Map allModules = new HashMap();
      Module rootModule = new Module(null, rootRulebaseContainer, RulebaseLoader.getRulebaseName(rootRulebaseContainer));
      loadChildModules(rootModule,resolver,allModules);
      return rootModule;
   }


   /**
    * Depth-first walk over the names in the parent's dependant module interfaces. Each name is
    * either reused from allModules or resolved, checked against the parent's declared interface
    * and loaded, then recursed into. Either way the child is appended to the parent's dependency
    * list, in the key set's iteration order, which createVirtualRulebase later follows.
    */
   private static void loadChildModules(Module parent,ModuleResolver resolver,Map allModules)
   {
      Collection childModuleNames = parent.getDependantModuleInterfaces().keySet();
      Iterator itr = childModuleNames.iterator();
      while (itr.hasNext())
      {
         String moduleName = (String)itr.next();
         // A non-null hit means the module was already loaded through another parent, so it is not
         // resolved again.
         Module childModule = (Module)allModules.get(moduleName);
         if (childModule == null)
         {
            // Throws UnsatisfiedModuleDependencyException if the resolver cannot supply the
            // module.
            FilesContainer moduleContainer = getModuleFiles(moduleName,resolver);
            childModule = new Module(parent, moduleContainer, moduleName);

            //Validate the child module interface against the parent's declaration...
            ModuleValidator.validateInterface((XmlDocument)parent.getDependantModuleInterfaces().get(moduleName), childModule.getModuleInterfaceFile(), moduleName);

            // Registered before recursing, so a module reached again through its own dependants is
            // found here and not loaded a second time.
            allModules.put(moduleName,childModule);

            //Process the dependants of the child recursively, once: a module seen again keeps them...
            loadChildModules(childModule,resolver,allModules);
         }
         else
         {
            //We've already seen this module as a child of another module so do not need to load into our model...
            //TODO: What if another module has a difference version??
            childModule.addParent(parent);
         }
         // A shared module ends up in the dependency list of every parent that declares it, but as
         // the same Module instance.
         parent.getDependencies().add(childModule);
      }
   }


   /**
    * Turns the resolver's stream into a zip-backed container. A null stream and an IOException are
    * both reported as an unsatisfied dependency naming the module, with the IOException kept as
    * the cause.
    */
   private static FilesContainer getModuleFiles(String name,ModuleResolver resolver)
   {
      InputStream zipStr = null;
      try
      {
         zipStr = resolver.resolveModule(name);
         if (zipStr == null)
         {
            throw new UnsatisfiedModuleDependencyException(name,"resolver failed to locate module");
         }
         return new FilesContainerWithZip(zipStr);
      }
      catch (IOException ex)
      {
         throw new UnsatisfiedModuleDependencyException(name,ex.getMessage(),ex);
      }
      finally
      {
         // The stream is closed even after a successful return, once the FilesContainerWithZip
         // constructor has finished with it; close failures are swallowed so they neither replace
         // the result nor mask an exception already thrown.
         try { if (zipStr != null) zipStr.close(); } catch (Exception ex) {}
      }
   }


   /**
    * Builds the model post-order: every dependency's model is built (or taken from the cache) and
    * merged first, then this module's own entities, attributes and relationships are laid over it.
    * Example: if A depends on B and C, and both depend on D, D's model is built while handling B
    * and found in allVirtual while handling C, so both B and C merge the same D model.
    */
   private static VirtualRulebaseModel createVirtualRulebase(Module module,Map allVirtual)
   {
      final VirtualRulebaseModel virtualModel = new VirtualRulebaseModel(module);
      
      //Load up all child virtual models first so that they can be overlayed into the current module details...
      for(int i=0;i<module.getDependencies().size();i++)
      {
         Module childModule = (Module)module.getDependencies().get(i);
         // Cache lookup by module name; only modules not yet converted are built.
         VirtualRulebaseModel childVirtualModel = (VirtualRulebaseModel)allVirtual.get(childModule.getName());
         if (childVirtualModel == null)
         {
            childVirtualModel = createVirtualRulebase(childModule,allVirtual);
            allVirtual.put(childVirtualModel.getName(), childVirtualModel);
         }
         virtualModel.addAll(childVirtualModel);
      }

      // Called once after the children are merged and before the name lookups below, and again at
      // the end after this module's definitions are added.
      virtualModel.finaliseModel();

      //Overlay the entities, attributes and relationships for the current module over that from any child modules...
      Iterator moduleEntityIterator = module.getEntities().values().iterator();
      while(moduleEntityIterator.hasNext())
      {
         ModuleEntity moduleEnt = (ModuleEntity)moduleEntityIterator.next();

         VirtualModelEntity virtualEnt = null;
         // Three cases. A global entity joins a same-named entity from a child as a contributor,
         // or becomes a new entity if none exists. An imported entity must already exist from a
         // child. Any other entity is added through addEntity.
         if (moduleEnt.isGlobal())
         {
            //global entities only create a new master instance when no child module already defines them...
            virtualEnt = virtualModel.getEntity(moduleEnt.getName());
            if (virtualEnt == null)
            {
               //Entity, marked as global, could be from this module (so no match)...
               virtualEnt = virtualModel.addEntity(moduleEnt);
            }
            else
            {
               //We are a contributor to an existing entity...
               virtualEnt.addContributingEnt(moduleEnt);
            }
         }
         else if (moduleEnt.isImported())
         {
            //Imported entity should be a contributor to/of the real entity *within the child module*.
            virtualEnt = virtualModel.getEntity(moduleEnt.getName());
            // Example: a module that imports entity "person" while no dependency defines it fails
            // here.
            if (virtualEnt == null)
            {
               throw new RulebaseLoadException("Can not resolve reference to imported entity '" + moduleEnt.getName() + "' in module '" + module.getName() + "'.");
            }
            virtualEnt.addContributingEnt(moduleEnt);
         }
         else
         {
            virtualEnt = virtualModel.addEntity(moduleEnt);
         }

         // An imported attribute must already exist on the virtual entity and is attached as a
         // contributor; any other attribute is added through addAttribute.
         Iterator moduleAttributeIter = moduleEnt.getAllAttributes().values().iterator();
         while(moduleAttributeIter.hasNext())
         {
            final ModuleAttribute moduleAttr = (ModuleAttribute)moduleAttributeIter.next();
            if (moduleAttr.isImported())
            {
               VirtualModelAttribute virtualAttr = virtualEnt.getAttribute(moduleAttr.getName());
               if (virtualAttr == null)
               {
                  throw new RulebaseLoadException("Can not resolve reference to imported attribute '" + moduleAttr.getName() + "' in module '" + module.getName() + "'.");
               }
               virtualAttr.addContributingAttr(moduleAttr);
            }
            else
            {
               virtualEnt.addAttribute(moduleAttr);
            }
         }
      }

      // Relationships follow the same rule at model level: imported ones must already exist in the
      // merged children, the rest are added.
      Iterator moduleRelationshipIter = module.getRelationships().values().iterator();
      while (moduleRelationshipIter.hasNext())
      {
         final ModuleRelationship moduleRel = (ModuleRelationship)moduleRelationshipIter.next();
         if (moduleRel.isImported())
         {
            VirtualModelRelationship virtualRel = virtualModel.getRelationship(moduleRel.getName());
            if (virtualRel == null)
            {
               throw new RulebaseLoadException("Can not resolve reference to imported attribute '" + moduleRel.getName() + "' in module '" + module.getName() + "'.");
            }
            virtualRel.addContributingRel(moduleRel);
         }
         else
         {
            virtualModel.addRelationship(moduleRel);
         }
      }

      virtualModel.finaliseModel();

      return virtualModel;
   }


   /**
    * Walks every virtual entity with its attributes, then every relationship. The first
    * inconsistency throws, so only one problem is reported per run.
    */
   private static void validateModel(VirtualRulebaseModel model)
   {
      Iterator modelEntityIter = model.getEntities().iterator();
      while (modelEntityIter.hasNext())
      {
         VirtualModelEntity modelEntity = (VirtualModelEntity)modelEntityIter.next();
         validateModelEntity(modelEntity);

         Iterator modelAttrIter = modelEntity.getAttributes().iterator();
         while (modelAttrIter.hasNext())
         {
            VirtualModelAttribute modelAttr = (VirtualModelAttribute)modelAttrIter.next();
            validateModelAttribute(modelAttr);
         }
      }

      Iterator relIter = model.getRelationships().iterator();
      while (relIter.hasNext())
      {
         VirtualModelRelationship modelReln = (VirtualModelRelationship)relIter.next();
         validateModelRelationship(modelReln);
      }
   }


   /**
    * Compares each real contributor with the entity's master. If either side defines an
    * identifying attribute, both must, and both must map to the same virtual attribute. Example:
    * master identifying attribute "id", contributor "" gives lengths 2+0 > 0 with one side empty,
    * so it throws. Custom property lists must also match.
    */
   private static void validateModelEntity(VirtualModelEntity vEnt)
   {
      ModuleEntity masterEnt = vEnt.getMaster();
      Iterator modelEntityIter = vEnt.getContributingModuleEntities().iterator();
      while (modelEntityIter.hasNext())
      {
         ModuleEntity mEnt = (ModuleEntity)modelEntityIter.next();
         // Imported placeholders and the master itself are skipped, so only independently defined
         // entities are compared.
         if (mEnt.isImported() || mEnt == masterEnt)
         {
            //We are only interested in real entities for performing checks (not the placeholder imported ones)...
            continue;
         }

         //Entity identifying attributes must match, check that if necessary...
         if (mEnt.getIdentifyingAttr().length()+masterEnt.getIdentifyingAttr().length() > 0)
         {
            if (mEnt.getIdentifyingAttr().length() == 0 || masterEnt.getIdentifyingAttr().length() == 0)
            {
               throw new RulebaseLoadException("Inconsistent identifying attribute definition detected. See '"+mEnt.getName()+"' in module '"+mEnt.getModule().getName()+"' and '"+masterEnt.getName()+"' in module '"+masterEnt.getModule().getName()+"'.");
            }

            ModuleAttribute idAttrA = mEnt.getAttribute(mEnt.getIdentifyingAttr());
            ModuleAttribute idAttrB = masterEnt.getAttribute(masterEnt.getIdentifyingAttr());
            // Reference comparison: the two identifying attributes must have been merged into the
            // same VirtualModelAttribute, even if their names differ.
            if (idAttrA.getModelAttribute() != idAttrB.getModelAttribute())
            {
               throw new RulebaseLoadException("Inconsistent identifying attribute definition detected. See '"+mEnt.getName()+"' in module '"+mEnt.getModule().getName()+"' and '"+masterEnt.getName()+"' in module '"+masterEnt.getModule().getName()+"'.");
            }
         }

         //Entity custom properties must match...
         if (!customPropertiesMatch(mEnt.getMetadataXml().selectSingleElement("properties-list"),masterEnt.getMetadataXml().selectSingleElement("properties-list")))
         {
            throw new RulebaseLoadException("Inconsistent custom properties detected for entity. See '"+mEnt.getName()+"' in module '"+mEnt.getModule().getName()+"' and '"+masterEnt.getName()+"' in module '"+masterEnt.getModule().getName()+"'.");
         }
      }
   }


   /**
    * Compares each real contributing attribute with the master: gender definitions, the default
    * gender, all twelve invisible and silent decision report flags on the core XML, and custom
    * properties. The && chain stops at the first mismatched flag.
    */
   private static void validateModelAttribute(VirtualModelAttribute vAttr)
   {
      ModuleAttribute masterAttr = vAttr.getMaster();
      XmlElement masterCoreXml = masterAttr.getCoreXml();

      Iterator modelAttrIter = vAttr.getContributingModuleAttributes().iterator();
      while (modelAttrIter.hasNext())
      {
         ModuleAttribute mAttr = (ModuleAttribute)modelAttrIter.next();
         if (mAttr.isImported() || mAttr == masterAttr)
         {
            //Only interested in real attributes on entities...
            continue;
         }
         XmlElement mCoreXml = mAttr.getCoreXml();

         //TODO: Check type specific elements? (eg. default values...)

         //check gender type if defined on either attribute...
         if (mAttr.getGenderAttr().length()+masterAttr.getGenderAttr().length() > 0)
         {
            //Both attributes must define a gender to be compatible...
            if (mAttr.getGenderAttr().length() == 0 || masterAttr.getGenderAttr().length() == 0)
            {
               throw new RulebaseLoadException("Inconsistent gender attribute definition detected. See '"+mAttr.getName()+"' in module '"+mAttr.getModule().getName()+"' and '"+masterAttr.getName()+"' in module '"+masterAttr.getModule().getName()+"'.");
            }

            //Both attributes must reference the same gender attribute in the model...
            ModuleAttribute genderAttrA = mAttr.getEntity().getAttribute(mAttr.getGenderAttr());
            ModuleAttribute genderAttrB = masterAttr.getEntity().getAttribute(masterAttr.getGenderAttr());
            // Each gender attribute name is looked up on its own attribute's entity; both must
            // resolve to the same virtual attribute, compared by reference.
            if (genderAttrA.getModelAttribute() != genderAttrB.getModelAttribute())
            {
               throw new RulebaseLoadException("Inconsistent gender attribute definition detected. See '"+mAttr.getName()+"' in module '"+mAttr.getModule().getName()+"' and '"+masterAttr.getName()+"' in module '"+masterAttr.getModule().getName()+"'.");
            }

            //default gender must be identical
            boolean bMatch1 = ModuleValidator.matchXmlAttribute(masterCoreXml,mCoreXml,"gender-default");
            if (!bMatch1)
            {
               throw new RulebaseLoadException("Inconsistent default gender definition detected. See '"+mAttr.getName()+"' in module '"+mAttr.getModule().getName()+"' and '"+masterAttr.getName()+"' in module '"+masterAttr.getModule().getName()+"'.");
            }
         }

         //visibility type attributes MUST match...
         if (!(ModuleValidator.matchXmlAttribute(masterCoreXml,mCoreXml,"invisible") &&
               ModuleValidator.matchXmlAttribute(masterCoreXml,mCoreXml,"invisible-if-certain") &&
               ModuleValidator.matchXmlAttribute(masterCoreXml,mCoreXml,"invisible-if-false") &&
               ModuleValidator.matchXmlAttribute(masterCoreXml,mCoreXml,"invisible-if-true") &&
               ModuleValidator.matchXmlAttribute(masterCoreXml,mCoreXml,"invisible-if-uncertain") &&
               ModuleValidator.matchXmlAttribute(masterCoreXml,mCoreXml,"invisible-if-unknown") &&
               ModuleValidator.matchXmlAttribute(masterCoreXml,mCoreXml,"silent") &&
               ModuleValidator.matchXmlAttribute(masterCoreXml,mCoreXml,"silent-if-certain") &&
               ModuleValidator.matchXmlAttribute(masterCoreXml,mCoreXml,"silent-if-false") &&
               ModuleValidator.matchXmlAttribute(masterCoreXml,mCoreXml,"silent-if-true") &&
               ModuleValidator.matchXmlAttribute(masterCoreXml,mCoreXml,"silent-if-uncertain") &&
               ModuleValidator.matchXmlAttribute(masterCoreXml,mCoreXml,"silent-if-unknown")
              ))
         {
            throw new RulebaseLoadException("Inconsistent attribute decision report options detected. See '"+mAttr.getName()+"' in module '"+mAttr.getModule().getName()+"' and '"+masterAttr.getName()+"' in module '"+masterAttr.getModule().getName()+"'.");
         }

         //Attribute custom properties must match...
         if (!customPropertiesMatch(masterAttr.getMetadataXml().selectSingleElement("properties-list"),mAttr.getMetadataXml().selectSingleElement("properties-list")))
         {
            throw new RulebaseLoadException("Inconsistent custom properties detected for attribute. See '"+mAttr.getName()+"' in module '"+mAttr.getModule().getName()+"' and '"+masterAttr.getName()+"' in module '"+masterAttr.getModule().getName()+"'.");
         }

         //TODO: We could go further and also ensure that all string option lists have the same value lists...???
      }
   }


   /**
    * Real contributing relationships must match the master on the silent-if-known and
    * invisible-if-known flags and on their custom property lists.
    */
   private static void validateModelRelationship(VirtualModelRelationship vRel)
   {
      ModuleRelationship masterRel = vRel.getMaster();
      XmlElement masterCoreXml = masterRel.getCoreXml();

      Iterator modelRelnIter = vRel.getContributingModuleRelationships().iterator();
      while (modelRelnIter.hasNext())
      {
         ModuleRelationship mRel = (ModuleRelationship)modelRelnIter.next();
         if (mRel.isImported() || masterRel == mRel)
         {
            //Only interested in real relationships...
            continue;
         }
         XmlElement mCoreXml = mRel.getCoreXml();

         //check visible options...
         if (!(ModuleValidator.matchXmlAttribute(masterCoreXml,mCoreXml,"silent-if-known") &&
               ModuleValidator.matchXmlAttribute(masterCoreXml,mCoreXml,"invisible-if-known")
              ))
         {
            throw new RulebaseLoadException("Inconsistent relationship decision report options detected. See '"+mRel.getName()+"' in module '"+mRel.getModule().getName()+"' and '"+masterRel.getName()+"' in module '"+masterRel.getModule().getName()+"'.");
         }

         //Relationship custom properties must match...
         if (!customPropertiesMatch(mRel.getMetadataXml().selectSingleElement("properties-list"),masterRel.getMetadataXml().selectSingleElement("properties-list")))
         {
            throw new RulebaseLoadException("Inconsistent custom properties detected for relationship. See '"+mRel.getName()+"' in module '"+mRel.getModule().getName()+"' and '"+masterRel.getName()+"' in module '"+masterRel.getModule().getName()+"'.");
         }
      }
   }


   /**
    * Two absent lists match; exactly one absent does not. Otherwise both lists need the same
    * number of property elements, and each key in B must map to identical inner text in A; order
    * does not matter. Example: A {colour=red, size=L} and B {colour=red, size=M} both have 2
    * entries, but size differs, so the result is false.
    */
   private static boolean customPropertiesMatch(XmlElement propsAEl,XmlElement propsBEl)
   {
      if (propsAEl == null && propsBEl == null)
      {
         return true;
      }
      else if (propsAEl == null || propsBEl == null)
      {
         return false;
      }

      //Both property lists must hold the same number of properties...
      List propsAElList = propsAEl.selectElements("property");
      List propsBElList = propsBEl.selectElements("property");
      if (propsAElList.size() != propsBElList.size())
      {
         return false;
      }

      //load up all the A properties into a simple map for quick access...
      HashMap propsA = new HashMap(propsAElList.size());
      Iterator propIter = propsAElList.iterator();
      while (propIter.hasNext())
      {
         XmlElement propEl = (XmlElement)propIter.next();
         // A repeated key keeps its last text, so A {k=1, k=2} and B {k=2, k=2} have equal counts
         // and every B entry matches k=2.
         propsA.put(propEl.getAttribute("key"),propEl.getInnerText());
      }

      //check each of the B properties with those from the A properties...
      Iterator propBIter = propsBElList.iterator();
      while (propBIter.hasNext())
      {
         XmlElement propEl = (XmlElement)propBIter.next();
         String propAVal = (String)propsA.get(propEl.getAttribute("key"));
         // A key missing from A yields null and fails the match.
         if (propAVal == null || propAVal.equals(propEl.getInnerText()) == false)
         {
            return false;
         }
      }

      return true;
   }


   /**
    * Output names come from the root module's name: <name>.xml and <name>.metadata, then a .stxt
    * and a .exs per supported locale. The default locale uses the bare name and others insert the
    * locale. Example: root Main with default en-US and locales en-US and fr-FR gives Main.stxt,
    * Main.exs, Main.fr-FR.stxt and Main.fr-FR.exs.
    */
   private static FilesContainer writeVirtualRulebase(VirtualRulebaseModel vRulebase,Module rootModule)
   {
      VirtualFilesContainer container = new VirtualFilesContainer();

      String ruleXmlName = new StringBuffer().append(rootModule.getName()).append(".xml").toString();
      String metadataXmlName = new StringBuffer().append(rootModule.getName()).append(".metadata").toString();
      addToVirtualFilesContainer(container,ruleXmlName,VirtualRulebaseCoreWriter.createRulebaseXmlFile(vRulebase));
      addToVirtualFilesContainer(container,metadataXmlName,VirtualRulebaseMetadataWriter.createMetadata(vRulebase));

      String[] supportedLocales = rootModule.getSupportedLocales();
      for(int localeIdx=0;localeIdx<supportedLocales.length;localeIdx++)
      {
         String locale = supportedLocales[localeIdx];

         String baseFileName = rootModule.getName();
         if (!locale.equals(rootModule.getDefaultLocale()))
         {
            baseFileName = new StringBuffer().append(baseFileName).append(".").append(locale).toString();
         }

         String sentenceXmlName = new StringBuffer().append(baseFileName).append(".stxt").toString();
         String screenXmlName = new StringBuffer().append(baseFileName).append(".exs").toString();
         addToVirtualFilesContainer(container,sentenceXmlName,VirtualRulebaseStxtWriter.createStxt(vRulebase,locale,rootModule.getRegion()));
         addToVirtualFilesContainer(container,screenXmlName,VirtualRulebaseExsWriter.createExs(vRulebase,rootModule,locale));
      }

      //Add the flows definition file as a pass-through of the existing root module version (if present)...
      String flowName = new StringBuffer().append(rootModule.getName()).append(".flows").toString();
      // Only the root module's flows file is carried over, copied unchanged without merging
      // anything from dependencies.
      if (rootModule.getContainer().hasFile(flowName))
      {
         container.addFile(flowName, rootModule.getContainer().getFile(flowName));
      }

      return container;
   }


   /**
    * Serializes the document into memory and stores the resulting bytes under fileName, replacing
    * whatever addFile does for an existing name.
    */
   private static void addToVirtualFilesContainer(VirtualFilesContainer container,String fileName,XmlDocument doc)
   {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      doc.save(bos);
      try { bos.flush(); bos.close(); } catch (Exception ex) {}
      container.addFile(fileName,bos.toByteArray());
   }
}
