/*
 * Loads one rulebase module from a FilesContainer and builds its data model from the module's XML
 * documents: core XML, metadata, per-language sentence text and interactive-component files, and
 * interface definitions. The constructor runs fixed steps. initFiles reads the documents,
 * loadDataModel builds entities and relationships from the core root, and loadStxt attaches
 * sentence text to them. loadMetadata then attaches metadata, and setExported flags the exported
 * parts when a module definition file exists. Modules form a graph through parents and
 * dependencies, and each keeps a rank one above its lowest-ranked parent, which addParent and
 * lowerRank keep current.
 */
package com.oracle.determinations.engine.local.modules;

import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.exceptions.RulebaseLoadException;
import com.oracle.determinations.engine.exceptions.UnsatisfiedModuleDependencyException;
import com.oracle.determinations.engine.exceptions.UnsupportedRulebaseVersionException;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class Module {
    /**
     * Parents of this module; the constructor adds the first and addParent any later ones, so an
     * empty list marks a root.
     */
    private final List parents = new ArrayList();
    private final List dependencies = new ArrayList();
    /**
     * Depth below the lowest-ranked parent: 0 for a root, parent rank plus one otherwise; the
     * constructor always replaces the -1.
     */
    private int rank = -1;
    private final FilesContainer container;
    private final String name;
    private final String scopeId;
    private XmlDocument rbCoreXml;
    private XmlElement rbCoreRootEl;
    private XmlDocument metaDataXml;
    /**
     * Sentence text documents keyed by the xml:lang of their root element; a later file with the
     * same language replaces an earlier one. exsXmlFiles follows the same rule.
     */
    private final Map stxtXmlFiles = new HashMap();
    private final Map exsXmlFiles = new HashMap();
    /**
     * Interface documents keyed by file name minus the .xface suffix, taken from any top-level
     * .xface file whatever its module name.
     */
    private final Map dependantXfaces = new HashMap();
    /**
     * Stays null unless a top-level file named exactly the module name plus .xrbd exists; the
     * constructor calls setExported only when it is set.
     */
    private XmlDocument moduleDefinition = null;
    /**
     * Language of the file named exactly the module name plus .stxt; null when that file is
     * absent.
     */
    private String defaultLocale;
    private String region;
    private String compileVersion;
    private Map entities;
    private Map relationships;

    /**
     * The load steps depend on this order: loadDataModel needs the core root element from
     * initFiles, loadStxt and loadMetadata look up the entities, attributes and relationships it
     * builds, and setExported needs moduleDefinition. A failure in any step ends construction with
     * an exception.
     */
    public Module(Module firstParent, FilesContainer container, String name) {
        this.container = container;
        if (firstParent != null)
            parents.add(firstParent);
        this.name = name;
        this.scopeId = makeScopeId(name);
        if (firstParent != null) {
            this.rank = firstParent.rank + 1;
        } else {
            this.rank = 0;
        }

        initFiles();
        loadDataModel();
        loadStxt();
        loadMetadata();
        if (moduleDefinition != null)
            setExported();
    }

    /**
     * Any Exception raised in the try block is rethrown as UnsatisfiedModuleDependencyException
     * carrying the module name, the original message and the cause.
     */
    private void initFiles() {
        int i;
        try {
            // core module file
            InputStream coreStream = container.getFile(name + ".xml");
            try {
                rbCoreXml = new XmlDocument();
                rbCoreXml.load(coreStream);
            } finally {
                // The finally block closes the core stream even when parsing fails.
                coreStream.close();
            }
            // Region and product-version are read from the rulebase root element of the core file.
            rbCoreRootEl = rbCoreXml.selectSingleElement("/rulebase");

            // region and product version
            region = rbCoreRootEl.getAttribute("region");
            compileVersion = rbCoreRootEl.getAttribute("product-version");
            String sArr[] = compileVersion.split("\\.");
            if (sArr.length != 4)
                throw new RulebaseLoadException("Invalid product version: " + compileVersion);
            if (!sArr[0].equals("10") || !sArr[1].equals("4"))
                throw new UnsupportedRulebaseVersionException(sArr[0], sArr[1]);

            // metadata file
            InputStream metaDataStream = container.getFile(name + ".metadata");
            metaDataXml = new XmlDocument();
            metaDataXml.load(metaDataStream);
            metaDataStream.close();

            // sentence text files (one for each language)
            // wildcard and interface definitions
            String[] filesArr = container.getFiles();
            String relName = null;
            for (i = 0; i < filesArr.length; i++) {
                relName = filesArr[i];
                // Only top-level entries, those with no '/', are read; files in subfolders are
                // skipped.
                if (relName.indexOf('/') == -1 ) {
                    // Any top-level .stxt whose name starts with the module name counts; for a
                    // module "Tax", both "Tax.stxt" and "Tax_fr.stxt" load, each keyed by its own
                    // xml:lang, and only "Tax.stxt" sets defaultLocale.
                    if (relName.startsWith(name) && relName.endsWith(".stxt")) {
                        InputStream stxtStream = container.getFile(relName);
                        XmlDocument stxtDoc = new XmlDocument();
                        stxtDoc.load(stxtStream);
                        stxtStream.close();
                        XmlElement rootEl = stxtDoc.selectSingleElement("/sentence-text");
                        String lang = rootEl.getAttribute("xml:lang");
                        stxtXmlFiles.put(lang, stxtDoc);
                        if (relName.equals(name + ".stxt"))
                            defaultLocale = lang;
                    } else if (relName.endsWith(".xface")) {
                        InputStream xFaceStream = container.getFile(relName);
                        XmlDocument xFaceDoc = new XmlDocument();
                        xFaceDoc.load(xFaceStream);
                        xFaceStream.close();
                        // remove .xface from the name
                        String moduleName = relName.substring(0, relName.length() - ".xface".length());
                        dependantXfaces.put(moduleName, xFaceDoc);
                    } else if (relName.equals(name + ".xrbd")) {
                        InputStream stream = container.getFile(relName);
                        XmlDocument doc = new XmlDocument();
                        doc.load(stream);
                        stream.close();
                        moduleDefinition = doc;
                    } else if (relName.startsWith(name) && relName.endsWith(".exs")) {
                        InputStream exsStream = container.getFile(relName);
                        XmlDocument exsDoc = new XmlDocument();
                        exsDoc.load(exsStream);
                        exsStream.close();
                        XmlElement rootEl = exsDoc.selectSingleElement("/interactive-components");
                        String lang = rootEl.getAttribute("xml:lang");
                        exsXmlFiles.put(lang, exsDoc);
                    }
                }
            }

        } catch (Exception e) {
            throw new UnsatisfiedModuleDependencyException(name, e.getMessage(), e);
        }
    }

    /**
     * Converts a module name into a scope id.  The rules are as follows:
     * <pre>
     * Letters or digits stay as is,
     * Space is replaced with underscore,
     * If the first letter is a digit, then we prefix an "m",
     * All others (eg punctuation) is removed
     * </pre>
     */
    private static String makeScopeId(String name) {
        // Worked example: "3 Tax-Rules" becomes "m3_TaxRules", since '3' is a leading digit, the
        // space turns into '_' and the hyphen is dropped.
        StringBuffer sb = new StringBuffer();
        char[] arr = name.toCharArray();
        for (int i = 0; i < arr.length; i++) {
            char c = arr[i];
            // The 'm' is appended before the digit itself is added by the next check, so it ends
            // up as a prefix.
            if (i == 0 && Character.isDigit(c))
                sb.append('m');
            if (Character.isLetterOrDigit(c))
                sb.append(c);
            else if (c == ' ')
                sb.append('_');
        }
        return sb.toString();
    }

    /**
     * Returns the scope id derived from this module's name.
     */
    public String getScopeId() {
        return scopeId;
    }

    public List getParents() {
        return parents;
    }

    public List getDependencies() {
        return dependencies;
    }

    public FilesContainer getContainer() {
        return container;
    }

    public String getName() {
        return name;
    }

    public String getUniqueName() {
        // Reads the module attribute of the rules element on each call and falls back to the file
        // name only when getAttribute returns null.
        String uniqueName = getRules().getAttribute("module");
        return uniqueName != null ? uniqueName : name;
    }

    public String getDefaultLocale() {
        return defaultLocale;
    }

    public String getRegion() {
        return region;
    }

    public String[] getSupportedLocales() {
        // Locales come from the stxt map keys, so their order follows HashMap iteration and is not
        // fixed.
        String[] locales = new String[stxtXmlFiles.size()];
        int i = 0;
        Iterator localeIter = stxtXmlFiles.keySet().iterator();
        while (localeIter.hasNext())
            locales[i++] = (String)localeIter.next();
        return locales;
    }

    public int getRank() {
        return rank;
    }

    public boolean isRoot() {
        return parents.size() == 0;
    }

    public XmlDocument getModuleInterfaceFile() {
        return moduleDefinition;
    }

    public XmlDocument getRulebaseCoreFile() {
        return rbCoreXml;
    }

    public XmlElement getRulebaseCoreRootElement() {
        return rbCoreRootEl;
    }

    public ModuleEntity getEntity(String entityName) {
        return (ModuleEntity)entities.get(entityName);
    }

    public ModuleRelationship getRelationship(String relationshipName) {
        return getRelationship(relationshipName, false);
    }

    public ModuleRelationship getRelationship(String relationshipName, boolean searchReverse) {
        // An exact forward name wins; only when that misses and searchReverse is set does a linear
        // scan return the first relationship met whose reverse name matches.
        ModuleRelationship rel = (ModuleRelationship)relationships.get(relationshipName);
        if (rel == null && searchReverse) {
            Iterator relnIter = relationships.values().iterator();
            while (relnIter.hasNext()) {
                ModuleRelationship relnObj = (ModuleRelationship)relnIter.next();
                if (relnObj.getReverseName().equals(relationshipName))
                    return relnObj;
            }
        }
        return rel;
    }

    public Map getRelationships() {
        return relationships;
    }

    public Map getEntities() {
        return entities;
    }

    public String getCompileVersion() {
        return compileVersion;
    }

    /**
     * returns the stxt file we have on record for a
     * particular language
     */
    public XmlDocument getStxtFile(String locale) {
        // An unsupported locale raises IllegalArgumentException instead of returning null;
        // getExsFile does the same.
        XmlDocument stxt = (XmlDocument)stxtXmlFiles.get(locale);
        if (stxt == null)
            throw new IllegalArgumentException("Module does not support locale: " + locale);
        return stxt;
    }

    /**
     * returns the exs file we have on record for a
     * particular language
     */
    public XmlDocument getExsFile(String locale) {
        XmlDocument exs = (XmlDocument)exsXmlFiles.get(locale);
        if (exs == null)
            throw new IllegalArgumentException("Module does not support locale: " + locale);
        return exs;
    }

    public XmlDocument getMetaDataFile() {
        return metaDataXml;
    }

    /**
     * Returns a collection of XmlDocument for every stxt file
     * in this module.
     */
    public Collection getAllStxts() {
        return stxtXmlFiles.values();
    }

    /**
     * Returns a collection of XmlDocument for every exs file
     * in this module.
     */
    public Collection getAllExsFiles() {
        return exsXmlFiles.values();
    }

    /**
     * returns a map containing the module names and xface doms that
     * represent the wildcard definitions of the upstream dependants
     */
    public Map getDependantModuleInterfaces() {
        return dependantXfaces;
    }

    /**
     * Returns the root of the core rule representation for this module. The
     * rest of the body can be obtained by querying the root using an xpath
     * expression against the document.
     */
    public XmlElement getRules() {
        // Selected from the core root on every call rather than cached.
        return rbCoreRootEl.selectSingleElement("rules");
    }

    /**
     * The parent list keeps duplicates. Rank becomes the lowest parent rank plus one, so a module
     * at rank 3 given a parent at rank 0 moves to rank 1, and the modules it depends on move up
     * with it.
     */
    void addParent(Module parent) {
        parents.add(parent);
        if (parent.rank + 1 < this.rank)
            lowerRank(parent.rank + 1);
    }

    /**
     * Sets this rank, then pushes each dependency whose rank is above newRank + 1 down to it,
     * recursively. For example, lowering to 1 moves a dependency at rank 4 to 2 and its own
     * dependency at 5 to 3, while a dependency already at 2 is left alone. A call only ever moves
     * a rank strictly downward, so the walk stops where ranks are already low enough.
     */
    private void lowerRank(int newRank) {
        this.rank = newRank;
        for (int i = 0; i < dependencies.size(); i++) {
            Module dependency = (Module)dependencies.get(i);
            if (newRank + 1 < dependency.rank)
                dependency.lowerRank(newRank + 1);
        }
    }

    private void loadDataModel() {
        int i;
        // Entities are keyed by name, so a later entity with the same name replaces an earlier
        // one; relationships are built after them.
        List ents = rbCoreRootEl.selectElements("entity");
        entities = new HashMap(ents.size());
        ModuleEntity rmEnt = null;
        XmlElement entXml = null;
        for (i = 0; i < ents.size(); i++) {
            entXml = (XmlElement)ents.get(i);
            rmEnt = new ModuleEntity(entXml, this);
            entities.put(rmEnt.getName(), rmEnt);
        }
        // processes the relationships
        List rels = rbCoreRootEl.selectElements("relationship");
        relationships = new HashMap(rels.size());
        ModuleRelationship rmRel = null;
        XmlElement relXml = null;
        for (i = 0; i < rels.size(); i++) {
            relXml = (XmlElement)rels.get(i);
            rmRel = new ModuleRelationship(relXml, this);
            relationships.put(rmRel.getName(), rmRel);
            // For containment relationships the target is given the source as its parent.
            if (rmRel.isContainment())
                rmRel.getTarget().setParent(rmRel.getSource());
        }
    }

    private void loadStxt() {
        // attach the sentence text of each stxt to the data model
        Iterator itr = stxtXmlFiles.keySet().iterator();
        while(itr.hasNext()) {
            String locale = (String)itr.next();
            XmlDocument stxtDoc = (XmlDocument)stxtXmlFiles.get(locale);
            loadSentenceText(entities, stxtDoc, locale);
        }
    }

    /**
     * Each attribute entry must name a known entity and one of its attributes, else the load fails
     * with RulebaseLoadException; the element is stored under the given locale.
     */
    private void loadSentenceText(Map entities, XmlDocument stxtFile, String locale) {
        // read all the attributes
        List xmlNodes = stxtFile.selectElements("/sentence-text/attribute");
        int i = 0;
        ModuleAttribute attr = null;
        ModuleEntity ent = null;
        if (xmlNodes != null) {
            for (i = 0; i < xmlNodes.size(); i++) {
                XmlElement stxtEl = (XmlElement)xmlNodes.get(i);
                String attrId = stxtEl.getAttribute("attr-id");
                String entId = stxtEl.getAttribute("entity");
                ent = (ModuleEntity)entities.get(entId);
                if (ent == null)
                    throw new RulebaseLoadException("Unknown entity in stxt: " + entId);
                attr = ent.getAttribute(attrId);
                if (attr == null)
                    throw new RulebaseLoadException("Unknown attribute in stxt: " + attrId);
                attr.addSxt(locale, stxtEl);
            }
        }
        // read all the relationships
        xmlNodes = stxtFile.selectElements("/sentence-text/relationship");
        if (xmlNodes == null)
            return;
        for(i = 0; i < xmlNodes.size(); i++) {
            XmlElement stxtEl = (XmlElement)xmlNodes.get(i);
            String relId = stxtEl.getAttribute("relationship-id");
            // The lookup also searches reverse names, so one relationship element can carry either
            // forward or reverse text.
            ModuleRelationship rel = getRelationship(relId, true);
            if (rel == null)
                throw new RulebaseLoadException("Unknown relationship in stxt: " + relId);
            // The forward name is checked first, so if a relationship's name and reverse name are
            // equal the text goes to the forward side.
            if (rel.getName().equals(relId))
                rel.addForwardSxt(locale, stxtEl);
            else if (rel.getReverseName().equals(relId))
                rel.addReverseSxt(locale, stxtEl);
        }
    }

    /**
     * Marks the entities, their listed attributes, and the relationships named in the module
     * definition as exported; any id not found in this module fails the load.
     */
    private void setExported() {
        XmlElement root = moduleDefinition.selectSingleElement("/root");

        // set the exported entities
        List entXmlList = root.selectElements("entities/entity");
        if (entXmlList != null) {
            XmlElement entXml = null;
            ModuleEntity ent = null;
            for (int i = 0; i < entXmlList.size(); i++) {
                entXml = (XmlElement)entXmlList.get(i);
                String entId = entXml.getAttribute("public-id");
                // An entity is matched by public-id, falling back to ref when public-id is empty.
                if (entId.length() == 0)
                    entId = entXml.getAttribute("ref");
                ent = (ModuleEntity)entities.get(entId);
                if (ent == null)
                    throw new RulebaseLoadException("Unknown entity in interface: " + entId);
                ent.setExported(true);

                // set the exported attributes
                List attrXmlList = entXml.selectElements("attribute");
                if (attrXmlList == null)
                    continue;
                XmlElement attrXml = null;
                String attrId = null;
                ModuleAttribute attr = null;
                for (int j = 0; j < attrXmlList.size(); j++) {
                    attrXml = (XmlElement)attrXmlList.get(j);
                    // Attributes are matched by public-name against the entity's attribute names.
                    attrId = attrXml.getAttribute("public-name");
                    attr = ent.getAttribute(attrId);
                    if (attr == null)
                        throw new RulebaseLoadException("Unknown attribute in interface: " + attrId);
                    attr.setExported(true);
                }
            }
        }

        // set the exported relationship
        List relXmlList = root.selectElements("relationships/relationship");
        if (relXmlList != null) {
            XmlElement relXml;
            String relId;
            ModuleRelationship rel;
            for (int i = 0; i < relXmlList.size(); i++) {
                relXml = (XmlElement)relXmlList.get(i);
                relId = relXml.getAttribute("public-id");
                // Unlike sentence text, relationships here match only by forward name, with no
                // reverse search.
                rel = (ModuleRelationship)relationships.get(relId);
                if (rel == null)
                    throw new RulebaseLoadException("Unknown relationship in interface: " + relId);
                rel.setExported(true);
            }
        }
    }

    private void loadMetadata() {
        // Metadata elements are matched by entity name, attribute name and relationship-id; the
        // relationship lookup here also uses forward names only.
        XmlElement root = metaDataXml.selectSingleElement("/rulebase-metadata");

        // set the metadata in entities
        List entXmlList = root.selectElements("entity");
        if (entXmlList != null) {
            XmlElement entXml = null;
            ModuleEntity moduleEnt = null;
            for (int i = 0; i < entXmlList.size(); i++) {
                entXml = (XmlElement)entXmlList.get(i);
                String entName = entXml.getAttribute("name");
                moduleEnt = getEntity(entName);
                moduleEnt.setMetadataXml(entXml);

                // set the metadata in attributes
                List attrXmlList = entXml.selectElements("attribute");
                if (attrXmlList == null)
                    continue;
                XmlElement attrXml = null;
                String attrName = null;
                ModuleAttribute moduleAttr = null;
                for (int j = 0; j < attrXmlList.size(); j++) {
                    attrXml = (XmlElement)attrXmlList.get(j);
                    attrName = attrXml.getAttribute("name");
                    moduleAttr = moduleEnt.getAttribute(attrName);
                    moduleAttr.setMetadataXml(attrXml);
                }
            }
        }

        // set the metadata in relationships
        List relXmlList = root.selectElements("relationship");
        if (relXmlList != null) {
            XmlElement relXml;
            String relName;
            ModuleRelationship moduleRel;
            for (int i = 0; i < relXmlList.size(); i++) {
                relXml = (XmlElement)relXmlList.get(i);
                relName = relXml.getAttribute("relationship-id");
                moduleRel = getRelationship(relName);
                moduleRel.setMetadataXml(relXml);
            }
        }
    }
}
