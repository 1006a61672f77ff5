package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.local.FilesContainerZipWriter;
import com.oracle.determinations.engine.local.RulebaseLoader;
import com.oracle.determinations.interview.engine.exceptions.InvalidLocaleException;
import com.oracle.determinations.interview.engine.exceptions.RulebaseLoadingException;
import com.oracle.determinations.interview.engine.exceptions.ScreenLoadingException;
import com.oracle.determinations.interview.engine.screenflow.procedural.local.xml.HaleyXmlReader;
import com.oracle.determinations.interview.engine.screenflow.procedural.local.xml.STAXHaleyXmlReader;
import com.oracle.determinations.interview.engine.screenflow.procedural.model.Flow;
import com.oracle.determinations.interview.engine.screenflow.procedural.model.LocalFlowXmlReader;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.LocalScreenOrderXmlReader;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrder;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderRegistry;
import com.oracle.determinations.interview.engine.screens.template.ActionControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ContainerControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplateContainer;
import com.oracle.determinations.interview.engine.screens.template.DocumentRegistry;
import com.oracle.determinations.interview.engine.screens.template.LocalDocumentSetXmlReader;
import com.oracle.determinations.interview.engine.screens.template.LocalScreenXmlLoader;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplateRegistry;
import com.oracle.determinations.util.StringUtils;
import com.oracle.determinations.util.regex.Matcher;
import com.oracle.determinations.util.regex.Pattern;
import com.oracle.determinations.util.xml.XMLUtilities;
import com.oracle.determinations.util.DetailedRuntimeException;
import com.oracle.determinations.util.MobileCompatibility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.log4j.Logger;

/**
 * Represents a loaded rulebase together with its screens, screen orders,
 * documents and flows.
 */
public final class InterviewRulebase {

  /** Version of screens or screen orders xml schema used. */
  private static final String SCHEMA_VERSION = "7";

  /** Fileextension for the screen flow files */
  public final static String FLOW_FILE_EXT = ".flows";

  /** Fileextension for the screen files */
  public final static String SCREEN_FILE_EXT = ".exs";

  /** Name of the root XML node in the screens xml document */
  private static final String XmlRootEl = "interactive-components";

  /** Schema version */
  private static final QName XmlQSchemaVersion = QName.valueOf("schema-version");

  /** Language attribute (xml:lang) */
  private static final QName XmlQLang = QName.valueOf("{http://www.w3.org/XML/1998/namespace}lang");

  /** Logger for logging specific to this class */
  private static final Logger logger = Logger.getLogger(InterviewRulebase.class);


  /** Matches the name of an HTML start tag, e.g. "myTag" in <myTag> */
  private static final Pattern htmlRegex = Pattern.compile("<([a-zA-Z][a-zA-Z0-9]*)");

  /** Identifier of rulebase
   */
  private String identifier;

  /** Rulebase XML file
   */
  private Rulebase rulebase=null;

  /** Locales for which this rulebase is defined
   */
  private String[] locales;

  /** Name of the rulebase
   */
  private String name;

  /** Region for rulebase
   */
  private String region;

  /** Map of flows keyed by flow identifier with the flow object as the value.
   */
  private Map flows = null;

  /** A file container that contains all files for the rulebase including the rulebase */

  private FilesContainer deployedArchive;
  
	/**
	 * Zipped form of deployedArchive, built on the first getRulebaseStream call and reused after
	 * that.
	 */
	private byte [] rulebaseStreamAsBytes = null;

  /** Whether or not HTML validation is performed for screen content */
  private boolean validateScreensHtml;

  /** A set of all HTML tags which are allowed to feature inside of screens */
  private Set htmlTagWhiteList = null;

  private boolean allowDebugging;
  

  /** The set of screen orders, one for each locale supported by the rulebase. */
  private HashMap screenOrders = null;

  /** The set of screen sets, one for each locale supported by the rulebase */
  private HashMap screenSets = null;

  /** The set of document definitions, one for each locale supported by the rulebase */
  private HashMap documents = null;

  /**
   * LocalInterviewRulebase constructor
   *
   * @param String identifier
   * @param FilesContainer rulebaseContainer
   * @param config
   */
  public InterviewRulebase(String identifier, FilesContainer rulebaseContainer,
                           EngineConfiguration config) {
    this.identifier = identifier;
    this.name = this.identifier;
    this.deployedArchive =  rulebaseContainer;
    // Settings are read once here. Later changes to config do not reach this rulebase.
    this.allowDebugging = config.isAllowDebugging();
    this.validateScreensHtml = config.isValidateScreensHTML();
    // When validation is off, htmlTagWhiteList stays null. getHtmlTagWhiteList then returns null,
    // and validateHtml is never called.
    if (this.validateScreensHtml) {
      List whiteListedTags = Arrays.asList(StringUtils.split(config.getScreensHtmlTagWhiteList(), ";"));
      this.htmlTagWhiteList = new HashSet(whiteListedTags);
    }

    // Any failure while loading the rulebase or its screens, flows or documents surfaces as one
    // RulebaseLoadingException carrying the identifier.
    try {
      this.rulebase = RulebaseLoader.loadRulebase(deployedArchive);

      // locales has not been assigned at this point, so the list always comes from the rulebase's
      // available locales, in that collection's iteration order.
      if (locales == null) {
        
        Collection availableLocales = rulebase.getAvailableLocales();
        
        locales = new String[availableLocales.size()];
			
      	Iterator currObjectIter = availableLocales.iterator();
      	Object currObject = null;
      	
      	int i = 0;
      	
      	while(currObjectIter.hasNext()) {
      		
      		currObject = currObjectIter.next();
      		
      		locales[i] = (String)currObject;
      		
      		i++;
      		
      	}

      }

      // One screens file per locale is read here. If any locale fails, the whole rulebase fails to
      // load.
      loadInterviewComponents(locales, rulebase, deployedArchive);
    }
    catch (Exception ex) {
      throw new RulebaseLoadingException(identifier, ex);
    }
  }

  /**
   * This method retrieves the identifier attribute
   *
   * @return String - the identifier attribute
   */
  public String getIdentifier() {

    return identifier;
  }

  /** Whether or not HTML validation will be performed for screen content when loading this rulebase */
  public boolean isValidateScreensHtml() {
    return validateScreensHtml;
  }

  /** A set of all HTML tags which are allowed to feature inside of screens */
  public Set getHtmlTagWhiteList() {
    return htmlTagWhiteList;
  }

  /**
   * This method retrieves the locales attribute
   *
   * @return String[] - the locales attribute
   */
  public String[] getLocales() {

    return locales;
  }

  public boolean supportsLocale(String locale){
	    // This asks the rulebase itself, not the locales array or the per-locale registries.
	    return this.rulebase.getAvailableLocales().contains(locale);
	  }
  
  /**
   * This method retrieves the region attribute
   *
   * @return String - the region attribute
   */
  public String getRegion() {
    // The region is fetched lazily and cached. A null region from the rulebase means it is fetched
    // again on every call.
    if (this.region==null){
      this.region = this.getRulebase().getRegion();
    }

    return region;
  }

  /**
   * This method retrieves the name attribute
   *
   * @return String - the name attribute
   */
  public String getName() {

    return name;
  }

  /**
   * This method retrieves the rulebase version attribute.
   *
   * @return String - the rulebase version
   */
  public String getVersion() {
    return rulebase.getVersion();
  }

  /**
   * Returns the build time of the rulebase.
   *
   * @return A Date object
   */
  public Date getBuildTime() {
    return rulebase.getBuildTime();
  }

  /**
   * Returns a String representation of the policy modeling version of the rulebase.
   *
   * @return A String object
   */
  public String getPolicyModelingVersion() {
    return rulebase.getPolicyModelingVersion();
  }

  /**
   * This method retrieves the rulebase attribute
   *
   * @return Rulebase - the rulebase attribute
   */
  public Rulebase getRulebase() {

    return rulebase;
  }

  /**
   * Returns the stream of the embedded rulebase file
   *
   * @return An InputStream object
   */
  public InputStream getRulebaseStream() {
	  // The archive is zipped only once. Each call returns a fresh stream over the cached bytes,
	  // so callers can read independently without rewinding. An IOException is rethrown unchecked.
	  if(deployedArchive == null)	return null;
	  if(rulebaseStreamAsBytes == null){
		 ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		 try {
			FilesContainerZipWriter.ZipFilesContainerToStream(deployedArchive, buffer );
		} catch (IOException ex) {
			throw new DetailedRuntimeException(ex);
		}
		 rulebaseStreamAsBytes = buffer.toByteArray();
	 }
	 return new ByteArrayInputStream(rulebaseStreamAsBytes);
  }

  /**
   * Tests whether the rulebase has been loaded
   *
   * @return A boolean object
   */
  public boolean isRulebaseLoaded() {
    return rulebase != null;
  }

  /**
   * Get the indicated file from the deployed archive.
   *
   * @param String fileName A file name in the archive.
   */
  public InputStream getDeployedFile(String name) {
    // This throws instead of returning null. loadInterviewComponents relies on that by catching
    // RulebaseLoadingException to report a missing screens file.
    InputStream stream = this.deployedArchive.getFile(name);
    if (stream==null){
      throw new RulebaseLoadingException("Could not find file \"" + name + "\" in deployed archive");
    }
    else {
      return stream;
    }
  }

  /**
   * Test whether the given file name exists in the deployed archive.
   *
   * @param String fileName A file name in the archive.
   */
  public boolean hasDeployedFile(String name) {
    return this.deployedArchive.hasFile(name);
  }

  /**
   * Test whether files with the given name prefix exist in the deployed archive.
   *
   * @param String prefix A file name prefix in the archive.
   */
  public boolean hasDeployedFilePrefix(String prefix) {
    // Linear, case-sensitive prefix scan. An empty prefix returns true as soon as the archive
    // holds any file.
    String[] files = this.deployedArchive.getFiles();
    for (int fileIdx=0; fileIdx < files.length; fileIdx++) {
      String file = files[fileIdx];
      if (file.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  public String[] getDeployedFileNames(String prefix) {

    String[] files = this.deployedArchive.getFiles();
    // A null or empty prefix returns the array from getFiles directly, not a filtered copy.
    if ((prefix == null) || (prefix.length() == 0)) {
      // return all files in the archive
      return files;
    }
    else {
      // return all files that match the given prefix
      ArrayList matches = new ArrayList();
      for (int fileIdx=0; fileIdx < files.length; fileIdx++) {
        String file = files[fileIdx];
        if (file.startsWith(prefix)) {
          matches.add(file);
        }
      }
      return (String[]) matches.toArray(new String[matches.size()]);
    }
  }

  /**
   * Gets all the flows. This will be the empty map if flows could not be loaded.
   *
   * @return A map of flow identifiers with flow objects as the values.
   */
  public Map getFlows() {
    // A read-only view. flows is always set once construction succeeds, either to the loaded flows
    // or to an empty map.
    return Collections.unmodifiableMap(flows);
  }

  /**
   * Gets a single flow
   *
   * @param flowId A flow identifier
   * @return a Flow object
   */
  public Flow getFlow(String flowId) {
    // Returns null for an unknown flow id.
    return (Flow) flows.get(flowId);
  }

  // Need to pick default locale for exs file to load
  public String getDefaultLocale(){
    return getRulebase().getDefaultLocale();
  }


  /**
   * Find the given screen instance within this rulebase
   *
   * @param String screenId The identifier of the screen.
   */
  public ScreenTemplate getScreenById(String locale, String screenId) {
    if (this.screenSets == null) return null;
    return this.getScreenRegistry(locale).getScreenById(screenId);
  }

  /**
   * Returns the document registry for the given locale.
   *
   * @param String locale
   * @return DocumentRegistry
   */
  public DocumentRegistry getDocumentRegistry(String locale) {
    // A null locale falls back to the rulebase default locale. A locale with no loaded registry
    // throws InvalidLocaleException instead of returning null. The screen and screen-order
    // registries below follow the same rule.
    if (this.documents == null) return null;
    DocumentRegistry reg = null;
    if (locale == null) {
      reg = (DocumentRegistry)this.documents.get(this.getDefaultLocale());
    }
    else {
      reg = (DocumentRegistry)this.documents.get(locale);
    }
    if (reg == null) {
      throw new InvalidLocaleException(locale);
    }
    return reg;
  }

  /**
   * Returns the screen registry for the given locale.
   *
   * @param String locale
   * @return ScreenRegistry The registry for this locale.
   */
  public ScreenTemplateRegistry getScreenRegistry(String locale) {
    if (this.screenSets == null) return null;
    ScreenTemplateRegistry reg = null;
    if (locale == null) {
      reg = (ScreenTemplateRegistry)this.screenSets.get(this.getDefaultLocale());
    }
    else {
      reg = (ScreenTemplateRegistry)this.screenSets.get(locale);
    }
    if (reg == null) {
      throw new InvalidLocaleException(locale);
    }
    return reg;
  }

  // For now assuming ids and names are one to one
  public ScreenOrder getScreenOrderByName(String locale, String name) {
    // Screen order names are treated as ids, so this is a plain id lookup.
    return this.getScreenOrderById(locale, name);
  }

  public ScreenOrder getScreenOrderById(String locale, String publicId) {
    if (this.screenOrders == null) return null;
    return this.getScreenOrderRegistry(locale).getScreenOrderById(publicId);
  }

  /**
   * Same result as getScreenOrderRegistry; both names are public.
   */
  public ScreenOrderRegistry getScrenOrderRegistry(String locale) {
    return this.getScreenOrderRegistry(locale);
  }

  /**
   * Returns the screen order registry for the given locale.
   *
   * @param String locale
   * @return ScreenOrderRegistry
   */
  public ScreenOrderRegistry getScreenOrderRegistry(String locale) {
    if (this.screenOrders == null) return null;
    ScreenOrderRegistry reg = null;
    if (locale == null) {
      reg = (ScreenOrderRegistry)this.screenOrders.get(this.getDefaultLocale());
    }
    else {
      reg = (ScreenOrderRegistry)this.screenOrders.get(locale);
    }

    if (reg == null) {
      throw new InvalidLocaleException(locale);
    }

    return reg;
  }

  /**
   * This method writes out this object into a String representation
   *
   * @return String - this object as a String
   */
  @Override
  public String toString() {

    StringBuffer returnString =
      new StringBuffer("LocalInterviewRulebase { Identifier = ");

    returnString.append(this.identifier);
    returnString.append(" ; Locales = ").append(MobileCompatibility.arrayToString(this.locales));
    returnString.append(" ; Name = ").append(this.name).append(" ; Rulebase = ");
    returnString.append(this.rulebase.toString()).append('}');

    return (returnString.toString());
  }

  /**
   * This method returns the rulebase identifier from the file path - this is
   * the file name, i.e. there is no way to turn the rulebase identifier
   * into the genuine rulebase file path.
   *
   * @param String rulebaseFilename
   * @return String a rulebase identifier
   */
  public static String identifierFromFileName(File f) {
    String filename = f.getName();

    // Strips only the last extension: "rules.v2.zip" gives "rules.v2", "rules" stays "rules", and
    // ".zip" gives "".
    int lastIndex = filename.lastIndexOf('.');

    String identifier =
      (lastIndex < 0) ? filename : filename.substring(0,
                                                      lastIndex);

    return identifier;
  }

  public static String identifierFromResourceName(String resourceName) {

    // Only '/' is treated as a separator. For example, "dir/sub/rules.zip" gives "rules".
    int lastIndex = resourceName.lastIndexOf('/');

    String identifier =
      (lastIndex < 0) ? resourceName : resourceName.substring(lastIndex + 1);

    // Now remove the .zip
    lastIndex = identifier.lastIndexOf('.');

    identifier =
      (lastIndex < 0) ? identifier : identifier.substring(0,
                                                          lastIndex);

    return identifier;
  }

  /**
   * This method returns the rulebase file name from the rulebase identifier
   *
   * @param String identifier
   * @return String a rulebase file name
   */
  public static String fileNameFromIdentifier(String identifier) {

    // Inverse of the identifier helpers for zip names: "rules" gives "rules.zip".
    return identifier + ".zip";
  }

  private void loadInterviewComponents(String[] locales, Rulebase rb, FilesContainer rbArchive){

    // Map to hold screens for each locale
    this.screenOrders = new HashMap();

    this.screenSets = new HashMap();

    this.documents = new HashMap();

    InputStream exsStream;

    for (int locIdx = 0; locIdx < locales.length; locIdx++) {

      String loc = locales[locIdx];

      // Construct the exs filename
      String screenFile = this.rulebase.getBaseFileName();
      // Only the default locale's file has no locale suffix. With base name "MyRules", the default
      // locale reads "MyRules.exs" and "fr" reads "MyRules.fr.exs".
      if (! loc.equals(this.getDefaultLocale())) {
        screenFile += "."+loc;
      }
      screenFile += SCREEN_FILE_EXT;
      exsStream = null;

      try {
        exsStream = this.getDeployedFile(screenFile); // init stream from the deployed archive
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // With external entity support off, entity references in a screens file are not resolved
        // against outside resources.
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLEventReader xr = xmlInputFactory.createXMLEventReader(exsStream);
        XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);
        while (!event.isStartElement()) {
          event = XMLUtilities.getNextSignificantEvent(xr);
        }
        // Only the local name of the root element is compared; its namespace is ignored.
        if (!event.asStartElement().getName().getLocalPart().equals(XmlRootEl)) {
          throw new ScreenLoadingException(screenFile, "file does not contain the expected root node '"+XmlRootEl+"'");
        }
        String version = XMLUtilities.getAttributeValue(event.asStartElement(), XmlQSchemaVersion, "");
        // The schema version must be exactly the string "7". A missing attribute reads as "" and
        // fails.
        if (! version.equals(SCHEMA_VERSION)) {
          throw new ScreenLoadingException(screenFile, "file schema version '"+version+"' does not match expected schema version '"+SCHEMA_VERSION+"'");
        }
        String lang = XMLUtilities.getAttributeValue(event.asStartElement(), XmlQLang, "");
        // xml:lang must equal the locale string exactly. For example, "en" does not match a locale
        // of "en-US".
        if (! lang.equals(loc)) {
          throw new ScreenLoadingException(screenFile, "xml language '"+lang+"' does not match the expected locale '"+loc+"'");
        }

        // Read the screen set
        event = XMLUtilities.getNextSignificantEvent(xr, true);
        if (! XMLUtilities.isStartEventForTag(event, "screen-set")) {
          throw new ScreenLoadingException(screenFile, "did not find expected element 'screen-set'");
        }
        ScreenTemplateRegistry screenSet = LocalScreenXmlLoader.parseScreenSet(xr, loc, this.rulebase);

        // Validation runs before the put, so a screen set with a disallowed tag is never stored.
        // It also aborts the whole rulebase load.
        if (this.validateScreensHtml) {
          validateHtml(screenSet);
        }
        // The screen set for this locale is stored before the screen-order and document readers
        // run. Those readers receive this rulebase.
        this.screenSets.put(loc, screenSet);

        // Skip the end of the screen-set element
        XMLUtilities.getNextSignificantEvent(xr);

        // Read the screen order set
        event = XMLUtilities.getNextSignificantEvent(xr, true);
        if (! XMLUtilities.isStartEventForTag(event, "screen-order-set")) {
          throw new ScreenLoadingException(screenFile, "did not find expected element 'screen-order-set'");
        }
        ScreenOrderRegistry screenOrders = LocalScreenOrderXmlReader.parseScreenOrderSet(xr, loc, this);
        this.screenOrders.put(loc, screenOrders);

        // Read the document set
        event = XMLUtilities.getNextSignificantEvent(xr, true);
        if (! XMLUtilities.isStartEventForTag(event, "document-set")) {
          throw new ScreenLoadingException(screenFile, "did not find expected element 'document-set'");
        }
        DocumentRegistry documents = LocalDocumentSetXmlReader.parseDocumentSet(xr, loc, this);
        this.documents.put(loc, documents);

      }
      catch (XMLStreamException ex) {
        throw new ScreenLoadingException(screenFile, ex.getMessage(), ex);

      } catch(RulebaseLoadingException ex) {
        if (exsStream != null) {
          throw ex;
        }
        // A missing screens file for a locale is reported under its expected file name, e.g.
        // "MyRules.fr.exs".
        throw new ScreenLoadingException("exs file", "can not find screens file '" + screenFile + "' in the rulebase", ex);
      } finally {
        // The stream is closed for every locale, even after a failure. A failed close is only
        // logged, so it never replaces the exception already thrown.
        if (exsStream != null) {
          try {
            exsStream.close();
          }
          catch (Exception ex) {
            logger.info(ex.getMessage(), ex);
          }
        }
      }
    }

    // Load all flows into the rulebase

    InputStream fs = null;
    try {
      // The flows file is optional. A missing or unreadable file leaves an empty map and logs only
      // at debug level.
      fs = getDeployedFile(this.rulebase.getBaseFileName()+ FLOW_FILE_EXT);
      HaleyXmlReader hxr = new STAXHaleyXmlReader();
      hxr.read(fs);
      flows = LocalFlowXmlReader.loadFlows(hxr, this);
    } catch (Exception ex) {
      Logger.getLogger(InterviewRulebase.class).debug("No flow file found in rulebase: "+ this.name);
      flows = new HashMap(0);
    } finally {
      if (fs != null) {
        try {
          fs.close();
        }
        catch (Exception ex) {
          logger.info(ex.getMessage(), ex);
        }
      }
    }
  }

  private void validateHtml(ScreenTemplateRegistry screenSet){

    // iterate over all screens in the screen set and validate
    Iterator screens = screenSet.getAllScreens().iterator();
    while (screens.hasNext()) {
      ScreenTemplate screen = (ScreenTemplate)screens.next();
      validateHtml(screen);
    }
  }

  private void validateHtml(ControlTemplateContainer container){
    Iterator controls = container.getControls().iterator();
    while (controls.hasNext()) {
      ControlTemplate ctrl = (ControlTemplate)controls.next();
      // Only controls with IsHTML set are checked; an absent property counts as false.
      Object isHtml = ctrl.getControlProperty("IsHTML", Boolean.FALSE);
      if ((Boolean)isHtml) {
        // load up all of the possible fields that may contain HTML
        validateHtml(ctrl.getCaption());
        if (ctrl instanceof ActionControlTemplate) {
          ActionControlTemplate aCtrl = (ActionControlTemplate)ctrl;
          validateHtml(aCtrl.getUncertainCaption());
          validateHtml(aCtrl.getUnknownCaption());
          validateHtml(aCtrl.getKnownCaption());
          validateHtml(aCtrl.getTrueCaption());
          validateHtml(aCtrl.getFalseCaption());
        }
      }
      // Container controls may hold further controls with HTML content,
      // which must also be validated.
      if (ctrl instanceof ContainerControlTemplate) {
        validateHtml((ContainerControlTemplate)ctrl);
      }
    }
  }

  /**
   * Null and empty captions are skipped.
   */
  private void validateHtml(String caption) {
    if (caption != null && !caption.equals("")) {
      // iterate over each caption's tags in order to
      // verify that they're on the tag whitelist
      Matcher matcher = htmlRegex.matcher(caption);
      while (matcher.find()) {
        // start()+1 drops the '<', so "<table" yields "table".
        String candidateTag = caption.substring(matcher.start()+1,matcher.end());
        // The first tag that is not whitelisted aborts loading of the whole rulebase.
        if (! htmlTagWhiteList.contains(candidateTag)
            && ! htmlTagWhiteList.contains(candidateTag.toLowerCase(Locale.ENGLISH))) {
          throw new RulebaseLoadingException("Could not load rulebase '"+this.name+"' as it contains a html tag '"+candidateTag+"' in screens content that is not allowable according to the whitelist, '"+htmlTagWhiteList+"'");
        }
      }
    }
  }
}
