package com.oracle.determinations.upgrade;

import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.FilesContainerFilters;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.dom.XmlDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps the files of a rulebase, keeping track of replaced and removed
 * files and of parsed XML documents.
 * 
 */
public final class ExpandedRulebase implements FilesContainer {
    
    /**
     * Parsed documents keyed by lower-cased file name. Entries may be edited in place and are
     * persisted only through putFile.
     */
    private final Map<String,XmlDocument> cachedDocuments;
    private boolean dirty;
    private String productVersion = null;
    private String productRegion = null;
    private String opmVersion = null;
    private String buildTime = null;
    private String projectName = null;
    private String id = null;
    private final FilesContainer originalRulebase;
    /**
     * Overlay on originalRulebase. replacedFiles holds new or changed content and removedFiles
     * hides original names, so the original is never written to.
     */
    private final Map<String,byte[]> replacedFiles = new HashMap<String,byte[]>();
    private final Set<String> removedFiles = new HashSet<String>();
    /**
     * Currently visible file names, rebuilt after every put or remove. hasFile reads it, so it
     * must be set before any lookup.
     */
    private String[] files;

    
    /**
     * An empty set of strings used when no files are found.
     */
    private static final String[] EMPTY_STRINGS = new String[0];

    
    /**
     * Logger for this class.
     */
    private static final Logger log = LogManager.getLogger(ExpandedRulebase.class);
    
        
    public ExpandedRulebase(FilesContainer originalRulebase) {

        this.originalRulebase = originalRulebase;
        // Must be assigned before hasFile and getFileStream below, which read it.
        files = originalRulebase.getFiles();

        cachedDocuments = new HashMap<String,XmlDocument>();

        { // Extract the expanded rulebase version.
            XMLWalker walker = null;
        
            try {			
                // version.xml takes precedence over rulebase.xml. Product version and region come
                // from the root element's attributes, and stay null when neither file exists.
                if (hasFile("version.xml")) {
                    walker = new XMLWalker(getFileStream("version.xml"));
                }
                else if (hasFile("rulebase.xml")) {
                    walker = new XMLWalker(getFileStream("rulebase.xml"));
                }
                
                if (walker != null) {
                    walker.enterElement();
                    this.productVersion = walker.getAttribute("product-version");
                    this.productRegion = walker.getAttribute("region");

                } 
            }
            finally {
                if (walker != null) {
                    walker.close();
                    walker = null;
                }
            }
        }

        { // Extract the other information from the version file.
            XMLWalker metadataWalker = null;
            
            try {
                // version.xml also wins here. id is read only from it and stays null when
                // rulebase.metadata is used.
                if (hasFile("version.xml")) {
                    metadataWalker = new XMLWalker(getFileStream("version.xml"));
                    metadataWalker.enterElement();
                    
                    this.opmVersion = metadataWalker.getAttribute("opm-version", null);
                    this.buildTime = metadataWalker.getAttribute("build-time", null);
                    this.projectName = metadataWalker.getAttribute("project-name", null);
                    this.id = metadataWalker.getAttribute("id", null);
                }
                else if (hasFile("rulebase.metadata")) {
                    metadataWalker = new XMLWalker(getFileStream("rulebase.metadata"));
                    metadataWalker.enterElement();
    
                    this.opmVersion = metadataWalker.getAttribute("opm-version");
                    this.buildTime = metadataWalker.getAttribute("build-time");
                    
                    if (metadataWalker.enterElement("properties-list")) {
                        while (metadataWalker.enterElement("property")) {
                            // The project name is the text of the property keyed __ProjectName. If
                            // several match, the last one wins.
                            if ("__ProjectName".equals(metadataWalker.getAttribute("key", ""))) {
                                this.projectName = metadataWalker.getString();
                            }
                            metadataWalker.leaveElement();
                        }
                        metadataWalker.leaveElement();
                    }
                }
            }
            finally {
                if (metadataWalker != null) {
                    metadataWalker.close();
                }
            }        
        }
    }
    
    public FilesContainer complete() {
        // An unchanged rulebase returns the original container rather than this wrapper.
        if (dirty) {
            // No use adding the version file back in if it never existed in the 
            // first place.
            XmlDocument versionDoc = getVersionDocument();
            
            if (versionDoc != null) {
                // The stored product version reaches the version file only here. setProductVersion
                // alone does not update the file.
                versionDoc.getDocumentElement().setAttribute("product-version", this.productVersion);
                // The document must be put back so the edited attribute is serialized into the
                // file bytes.
                putVersionDocument(versionDoc);
            }
            // The loader checks the product version of rulebase.xml: it gets the new one too.
            XmlDocument rulesDoc = getRulesDocument();
            if (rulesDoc != null) {
                rulesDoc.getDocumentElement().setAttribute("product-version", this.productVersion);
                putRulesDocument(rulesDoc);
            }
            
            // Make sure we don't have any cached changes which have not been persisted back
            // into the rulebase.
            this.cachedDocuments.clear();
            
            return this;
        }
        else {
            // If we didn't make any modifications just return the 
            // rulebase we were originally created with.
            return originalRulebase;
        }
    }
    
    
    /**
     * Returns whether the rulebase was changed.
     * @return Whether the rulebase was changed.
     */
    public boolean isChanged() {
        return dirty;
    }

    
    /**
     * Returns the document containing the rulebase rules
     * @return The XML document for the rulebase rules
     */
    public XmlDocument getRulesDocument() {
        return getFileAsDocument("rulebase.xml");
    }
    
    /**
     * Returns the document containing the rulebase version information.
     * @return The XML document for the rulebase version information.
     */
    public XmlDocument getVersionDocument() {
        return getFileAsDocument("version.xml");
    }
    
    /**
     * Updates the rulebase version document in the current expanded rulebase.
     * @param doc The new version document to replace the old version document.
     */
    public void putVersionDocument(XmlDocument doc) {
        putFile("version.xml", doc);
    }
    
    
    /**
     * Remembers a new rules document for the rulebase.
     * @param doc The rules document to use.
     */
    public void putRulesDocument(XmlDocument doc) {
        putFile("rulebase.xml", doc);
    }
    
    
    /**
     * Returns the metadata document containing other rulebase information.
     * @return The XML document for the metadata information.
     */
    public XmlDocument getMetadataDocument() {
        return getFileAsDocument("rulebase.metadata");
    }
    
    
    /**
     * Remembers a new metadata document for the rulebase.
     * @param doc The metadata document to use.
     */
    public void putMetadataDocument(XmlDocument doc) {
        putFile("rulebase.metadata", doc);
    }
    
    
    /**
     * Returns all of the screens documents.
     * @return A map of screens document names to their parsed XmlDocument.
     */
    public HashMap<String,XmlDocument> getAllScreensDocuments() {
        HashMap<String,XmlDocument> screenFiles = new HashMap<String,XmlDocument>();

        for (String name : this.getFiles(FilesContainerFilters.screenFilter())) {
            screenFiles.put(name, this.getFileAsDocument(name));
        }
        
        return screenFiles;
    }

    /**
     * Returns all of the stxt docs.
     * @return A map of stxt document names to their parsed XmlDocument.
     */
    public HashMap<String,XmlDocument> getAllStxtDocuments() {
        HashMap<String,XmlDocument> stxtDocs = new HashMap<String,XmlDocument>();

        for (String name : this.getFiles(FilesContainerFilters.stxtFilter())) {
            stxtDocs.put(name, this.getFileAsDocument(name));
        }
        
        return stxtDocs;
    }

    public byte[] getFile(String name) {
        return this.getFile(name, false);
    }

    /**
     * Returns a parsed XML document for a given file.
     * @param name The filename of the XML file.
     * @return The parsed XML file.
     */
    public XmlDocument getFileAsDocument(String name) {
        
        // Returns the shared cached instance. Edits to it are seen by later callers but reach the
        // file only via putFile.
        final XmlDocument cached = cachedDocuments.get(name.toLowerCase());
        
        if (cached != null) {
            return cached;
        }
        
        final byte[] data = getFile(name);
        
        // Missing or removed files yield null rather than an exception.
        if (data == null) {
            return null;
        }
        
        XmlDocument xd = null;
        
        try {        
            xd = new XmlDocument();
            xd.load(data);
            
            this.cachedDocuments.put(name.toLowerCase(), xd);
            return xd;
        }
        catch (RuntimeException e) {
            // Nothing is cached on failure, so a later call parses again.
            log.error("Unable to parse the expanded rulebase XML file: " + name, e);
            throw e;
        }
    }
    
    
    /**
     * Rebuilds the list of files in the rulebase. This
     * is called any time a new file is added or a file is removed. 
     */
    private void rebuildFilesList() {
        
        final ArrayList<String> files = new ArrayList<String>();

        // Original order is kept. New names from replacedFiles are appended in HashMap order, and
        // replaced originals are not listed twice.
        for (String name : originalRulebase.getFiles()) {
            if (!this.removedFiles.contains(name)) {
                files.add(name);
            }
        }
        
        for (String name : this.replacedFiles.keySet()) {
            if (!files.contains(name)) {
                files.add(name);
            }
        }
        
        this.files = files.toArray(new String[files.size()]);
    }
    

    /**
     * Remembers a new file inside of the rulebase.
     * @param name The name of the file.
     * @param data The contents of the file.
     */
    public void putFile(String name, byte[] data) {
        this.dirty = true;
        // The cached document may no longer match the new bytes, so it is dropped.
        this.cachedDocuments.remove(name.toLowerCase());
        this.replacedFiles.put(name, data);
        // Putting a previously removed name makes it visible again.
        this.removedFiles.remove(name);
        this.rebuildFilesList();
    }
    
    
    /**
     * Stores a new document at the specified filename. If any
     * document has previously been stored for the same filename
     * then it is replaced with the new document. 
     * @param name The name of the file to store the document into. 
     * @param xd The document that should be stored.
     */
    public void putFile(String name, XmlDocument xd) {

        this.dirty = true;

        try {
            // The document is serialized first. putFile(String, byte[]) evicts the cache entry, so
            // the document is cached again afterwards and the next getFileAsDocument returns this
            // same instance.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            xd.save(output);
            byte[] data = output.toByteArray();
            
            this.putFile(name, data);
            this.cachedDocuments.put(name.toLowerCase(), xd);
        }
        catch (Exception ex) {
            // Save failures, checked or not, surface as a RuntimeException, with dirty already
            // set.
            throw new RuntimeException(ex);
        }
    }
    

    /**
     * Removes a file from the rulebase.
     * @param name
     */
    public void removeFile(String name) {
        // The name stays hidden even though the original still holds it, until it is put again.
        this.dirty = true;
        this.cachedDocuments.remove(name.toLowerCase());
        this.replacedFiles.remove(name);
        this.removedFiles.add(name);
        this.rebuildFilesList();
    }

    


    
    public String getProductVersion() {
        return productVersion;
    }

    public String getRegion() {
        return productRegion;
    }

    public String getOPMVersion() {
        return this.opmVersion;
    }

    public String getBuildTime() {
        return buildTime;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getID() {
        return id;
    }

    
    /**
     * Sets a new product version.
     * @param newVersion
     */
    public void setProductVersion(final String newVersion) {
        this.productVersion = newVersion;
        this.dirty = true;
    }
    
    
    
    @Override
    public String[] getFiles() {
        // The live array is returned without copying, so callers must not modify it.
        return this.files;
    }

    
    @Override
    public String[] getFiles(final FileFilter filter) {
        
        if (filter == null) {
            return this.files.clone();
        }
        else {
            final ArrayList<String> files = new ArrayList<String>();
            
            for (String f : this.files) {
                if (filter.accept(f)) {
                    files.add(f);
                }
            }
     
            // With no matches, toArray returns the shared zero-length EMPTY_STRINGS, which has no
            // elements to change.
            return files.toArray(ExpandedRulebase.EMPTY_STRINGS);
        }
    }

    
    @Override
    public boolean hasFile(String name) {
        
        // Exact, case-sensitive match against the current list, so removed names report false and
        // put names report true.
        for (int idx = 0; idx < this.files.length; ++idx) { 
            if (this.files[idx].equals(name)) {
                return true;    
            }
        }
        
        return false;
    }

    
    @Override
    public boolean hasFiles(final FileFilter filter) {
        if (filter == null) {
            // With no filter, any file counts.
            return (this.files != null && this.files.length > 0);
        }
        else {
            for (String f : this.files) {
                if (filter.accept(f)) {
                    return true;
                }
            }
            
            return false;
        }
    }

    
    @Override
    public byte[] getFile(String name, boolean cache) {

        // Replaced content wins over the original. Removed names return null because hasFile fails
        // for them.
        if (this.replacedFiles.containsKey(name)) {
            return this.replacedFiles.get(name);
        }
        else if (!this.hasFile(name)) {
            return null;
        }
        else {
            // The cache flag is passed only to the original rulebase.
            return this.originalRulebase.getFile(name, cache);
        }
    }

    @Override
    public InputStream getFileStream(String name) {
        
        if (this.replacedFiles.containsKey(name)) {
            // Each call gets a fresh stream over the stored bytes.
            return new ByteArrayInputStream(this.replacedFiles.get(name));
        }
        else if (!this.hasFile(name)) {
            return null;
        }
        else {
            return this.originalRulebase.getFileStream(name);
        }
    }
}
