/*
 * Builds a LocalRulebase from a container of rulebase files. createUnifiedRulebase wraps a zip
 * stream in a container and, when top-level module interface files are present, merges in the
 * modules a ModuleResolver supplies; loadRulebase then takes such a container and reads the parts
 * in a fixed order. That order is: class loader from bundled jars, custom functions, core XML,
 * metadata, per-locale sentence text, engine configuration, and finally listeners. One class
 * loader is shared: custom functions and listeners are created while it is active, and it is
 * stored on the rulebase. Small helpers derive parent locales and turn underscore locale strings
 * into hyphen form.
 */
package com.oracle.determinations.engine.local;

import com.oracle.determinations.engine.CustomFunction;
import com.oracle.determinations.engine.CustomFunctionDeclaration;
import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.ModuleResolver;
import com.oracle.determinations.engine.RulebaseListener;
import com.oracle.determinations.engine.exceptions.RulebaseLoadException;
import com.oracle.determinations.engine.exceptions.UnsatisfiedModuleDependencyException;
import com.oracle.determinations.engine.local.modules.ModuleLoader;
import com.oracle.determinations.util.PlatformClassLoader;
import com.oracle.determinations.util.StringUtils;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.stream.XMLStreamException;

/**
 * This class is responsible for loading rulebase XML documents into
 * {@link com.oracle.determinations.engine.local.LocalRulebase} objects.
 *
 */
public final class RulebaseLoader
{
    private RulebaseLoader()
    {
    }

    public static final String SENTENCE_TEXT_EXTENSION = ".stxt";
    public static final String SCREEN_EXT = ".exs";
    public static final String FLOWS_EXT = ".flows";
    public static final String CORE_XML_EXT = ".xml";
    public static final String META_DATA_XML_EXT = ".metadata";
    public static final String MODULE_INTERFACE_EXT = ".xface";
    public static final String MODULE_DEF_EXT = ".xrbd";
    

    /**
     * Drops the last hyphen-separated part: "en-GB" gives "en", "en" gives "", and null or empty
     * input gives null.
     */
    public static String getParentLocale( final String locale )
    {
        if ( locale == null || locale.length() == 0 ) {
            return null;
        }

        final int sepIndex = locale.lastIndexOf( '-' );
        if ( sepIndex < 0 ) {
            return "";
        } else {
            return locale.substring( 0, sepIndex );
        }
    }

    /**
     * Determine the name of the rulebase in the container.  The rulebase assumed
     * to be any file with a ".xml" extension for which a ".metadata" file also exists.
     *
     * @param container file container
     */
    public static String getRulebaseName( FilesContainer container ) {
        // A base name qualifies only when both "<name>.xml" and "<name>.metadata" exist; for
        // example "Benefits.xml" with "Benefits.metadata" gives "Benefits". Matching is
        // case-sensitive. A second qualifying name throws, as does finding none.
        String[] files = container.getFiles();

        String rulebaseBaseName = null;
        String possibleBaseName = null;
        String possibleMetaDataFileName = null;

        // Look for potential rulebase file with corresponding metadata file
        for ( int i = 0 ; i < files.length ; i++) {
            possibleBaseName = null;
            possibleMetaDataFileName = null;

            // If the abstract file ends in .xml, then it may be a rulebase file.
            if (files[i].endsWith(CORE_XML_EXT) ) {
                possibleBaseName = files[i].substring( 0, files[i].length() - CORE_XML_EXT.length());
                possibleMetaDataFileName = possibleBaseName + META_DATA_XML_EXT;

                // If metadata file exists, then this may be the rulebase
                if ( container.hasFile( possibleMetaDataFileName ) ) {
                    // Throw exception if we already found the rulebase file
                    if (rulebaseBaseName != null) {
                        throw new RulebaseLoadException( "Multiple rulebases found in container" );
                    }
                    rulebaseBaseName = possibleBaseName;
                }
            }
        }

        if ( rulebaseBaseName == null ) {
            throw new RulebaseLoadException( "No rulebase found" );
        }

        return rulebaseBaseName;
    }

    /**
     * Simply scan the specified container for any top-level files that look like module dependencies.
     *
     * @param container  the {@link com.oracle.determinations.engine.FilesContainer} for the rulebase to scan
     *
     * @return {@code true} if module dependencies are found, {@code false} if no module dependencies found
     */
    private static boolean hasModuleDependencies( FilesContainer container ) {

        final String[] files = container.getFiles();
        for ( int idx = 0; idx < files.length; idx++ ) {
            String f = files[idx];
            // Only files with no "/" in the path count: "mod.xface" is a dependency,
            // "sub/mod.xface" is not.
            if ( f.endsWith( MODULE_INTERFACE_EXT ) && !StringUtils.contains( f, "/" ) ) {
                return true;
            }
        }

        return false;
    }


    /**
     * Produces a "unified" rulebase file where all rulebase components read in from the supplied input stream
     * are combined with all components in any loaded modules and returned.
     *
     * @param rulebaseZipLoc         A stream reader for the rulebase zip archive to be processed.
     * @param resolver      The module resolver used to load any dependent modules for the master rulebase.
     *
     * @return A {@link FilesContainer} containing the unified rulebase file.
     *
     * @throws RulebaseLoadException if the unified file could not be processed.
     *
     * @see #loadRulebase(com.oracle.determinations.engine.FilesContainer)
     *
     */
    public static FilesContainer createUnifiedRulebase( InputStream rulebaseZipLoc, ModuleResolver resolver ) {
        try {
            FilesContainerWithZip rbPartZipContainer = new FilesContainerWithZip(rulebaseZipLoc);
            FilesContainer rulebaseFileContainer;

            // A resolver is required only when dependencies exist; without them the zip container
            // is returned as it is and the resolver may be null.
            if ( hasModuleDependencies( rbPartZipContainer ) ) {

                if (resolver == null) {
                    throw new UnsatisfiedModuleDependencyException("Rulebase contains module dependencies but no resolver was supplied");
                }

                rulebaseFileContainer = ModuleLoader.createUnifiedRulebase( rbPartZipContainer, resolver);
            }
            else {
                rulebaseFileContainer = rbPartZipContainer;
            }

            return rulebaseFileContainer;
        }
        catch (IOException ex) {
            // Read errors become RulebaseLoadException, carrying the original message and cause.
            throw new RulebaseLoadException("Can not load rulebase from zip archive: " + ex.getMessage(), ex);
        } finally {
            // The caller's stream is closed on every path, success or exception; errors raised by
            // close are swallowed so they cannot hide the real outcome.
            try {
                rulebaseZipLoc.close();
            } catch (Exception ex) {
                // Do nothing
            }
        }
    }

    /**
     * Attempt to internalize the rulebase found in the specified file container, together with its
     * metadata, sentence text, configuration, custom functions and rulebase listeners.
     *
     * @param container  the {@link com.oracle.determinations.engine.FilesContainer} for the rulebase to load
     *
     * @return A {@link LocalRulebase} instance representing the loaded rulebase description.
     *
     * @throws RulebaseLoadException if the rulebase could not be loaded.
     *
     * @see #createUnifiedRulebase(java.io.InputStream, ModuleResolver)
     *
     */
    public static LocalRulebase loadRulebase( final FilesContainer container )
    {
        final String[] files = container.getFiles();


        String rulebaseBaseName = getRulebaseName( container );
        final String rulebaseFileName = rulebaseBaseName + CORE_XML_EXT;
        if ( container.hasFile( rulebaseFileName ) == false ) {
            throw new RulebaseLoadException( "Expected rulebase file called " +
                                             rulebaseFileName );
        }

        try {

            // The class loader must exist before custom functions are read, because their handler
            // classes are created through it; the resulting function map is then handed to the
            // core XML loader.
            PlatformClassLoader classLoader = createClassLoader( container );
            Map customFunctions = loadCustomFunctions( classLoader, container, rulebaseBaseName );
            LocalRulebase rulebase  = RulebaseCoreLoader.loadFromXml( container.getFile( rulebaseFileName ),
                                                                      customFunctions );
            rulebase.setBaseFileName( rulebaseBaseName );
            rulebase.setCustomClassLoader( classLoader );

            String lowerRulebaseName = rulebaseBaseName.toLowerCase();
            // Metadata is optional here and needs the partly built rulebase, so it is loaded after
            // the core XML.
            if ( container.hasFile( rulebaseBaseName + META_DATA_XML_EXT ) != false ) {
                rulebase.setRuleMetadata( MetadataLoader.loadMetadata( container.getFile( rulebaseBaseName + META_DATA_XML_EXT ),
                                                                       rulebase ) );

            }

            for ( int idx = 0; idx < files.length; idx++ ) {
                final String name = files[idx];
                String lowerName = name.toLowerCase();
                // Names are compared in lower case. A file such as "Benefits.en-GB.stxt" is added
                // as locale text. Only the exact "benefits.stxt" becomes the default text, and its
                // language locale fills the region when the rulebase has none.
                if ( lowerName.startsWith( lowerRulebaseName + "." ) ) {
                    if ( lowerName.endsWith( SENTENCE_TEXT_EXTENSION ) ) {
                        final SentenceText sentenceText = SentenceTextLoader.loadSentenceText( container.getFile( name ),
                                                                                               rulebase );

                        rulebase.addLocaleSentenceText( sentenceText );
                        if ( lowerName.equals( lowerRulebaseName + SENTENCE_TEXT_EXTENSION ) ) {
                            rulebase.setDefaultSentenceText( sentenceText );
                            setRegionIfMissing(rulebase, sentenceText.getLanguageLocale() );
                        }
                    }
                }
            }


            // A null configuration leaves the rulebase's existing configuration unchanged.
            EngineConfiguration config = EngineConfiguration.getEngineConfiguration(container, rulebaseBaseName, classLoader);
            if (config != null) {
                rulebase.setConfiguration(config);
            }

            // Listeners come last, so their initialize call receives a rulebase that already holds
            // all the parts loaded above.
            loadRulebaseListeners(classLoader, container, rulebase);

            return rulebase;

        }
        catch (IOException ex) {
            // Any IOException from the steps above is reported with the rulebase base name.
            throw new RulebaseLoadException("Can not load rulebase '" +
                                            rulebaseBaseName + "': " + ex.getMessage(), ex);
        }
    }

    private static PlatformClassLoader createClassLoader( FilesContainer container ) {
        PlatformClassLoader classLoader=new PlatformClassLoader();

        String[] files = container.getFiles();
        for (int i = 0; i < files.length; i++) {
            // Only paths under "lib/" ending in ".jar" are added; one unreadable library aborts
            // the whole load.
            if (files[i].startsWith("lib/") && files[i].endsWith(".jar")) {
                try {
                    classLoader.addLibrary(container, files[i]);
                }
                catch (IOException ex) {
                    throw new RuntimeException("Unable to load custom code library '" + files[i] + "'", ex);
                }
            }
        }

        return classLoader;
    }


    private static Map loadCustomFunctions( PlatformClassLoader classLoader, FilesContainer container, String baseName) {

        final Map functions = new HashMap();

        // The loader is active only while handlers are created and initialized; the finally block
        // deactivates it even when parsing or initialization throws.
        classLoader.activate();
        try {
            // The definitions file is optional; without "<base>-functions.xml" an empty map is
            // returned.
            String functionsConfigFilename = baseName + "-functions.xml";
            if ( container.hasFile(functionsConfigFilename) != false ) {
                try {
                    XMLWalker parser = new XMLWalker( container.getFile( functionsConfigFilename ) );

                    parser.enterRequiredElement("functions");

                    // Each function element is read as its arg types, then its handler elements,
                    // then its init properties, matching the order of the loops below.
                    while ( parser.enterElement("function" ) ) {
                        String functionName = parser.getAttribute("name");
                        CustomFunction handler = null;
                        byte returnType = AttributeType.fromString(parser.getAttribute("return-type"));

                        List argTypeNames = new ArrayList();
                        while ( parser.enterElement("arg" ) ) {
                            argTypeNames.add(parser.getAttribute("type"));
                            parser.leaveElement();
                        }

                        while ( parser.enterElement("handler" ) ) {

                            // Only handlers for the "java" platform are instantiated; if several
                            // exist the last one wins, and if none exist the handler stays null.
                            if (parser.getAttribute("platform").equals("java") ) {
                                String className = parser.getAttribute("class");
                                try {
                                    handler = (CustomFunction)classLoader.newInstance(className);
                                }
                                catch (Exception ex) {
                                    throw new CustomComponentException("Unable to create instance of " + className, ex);
                                }
                            }
                            parser.leaveElement();
                        }

                        Map initProperties = new HashMap();
                        while (parser.enterElement("property")) {
                            initProperties.put(parser.getAttribute("name"), parser.getAttribute("value"));
                            parser.leaveElement();
                        }

                        // The handler gets a read-only view of its properties plus the container;
                        // a failure here aborts the load and names the function.
                        if (handler != null) {
                            try {
                                handler.initialize(Collections.unmodifiableMap(initProperties), container);
                            }
                            catch (Exception ex) {
                                throw new CustomComponentException("Initialisation failed for custom function " + functionName, ex);
                            }
                        }


                        // Type names become type codes in argument order, so the declaration keeps
                        // the signature order from the file.
                        byte[] argTypes = new byte[argTypeNames.size()];
                        for (int i = 0; i < argTypeNames.size(); i++) {
                            argTypes[i] = AttributeType.fromString((String)argTypeNames.get(i));
                        }

                        CustomFunctionDeclaration decl = new CustomFunctionDeclaration(functionName, returnType, argTypes,
                                                                                                        handler, classLoader);

                        // A function is registered even when no java handler was found; a repeated
                        // name replaces the earlier declaration.
                        functions.put(functionName, decl);
                        parser.leaveElement();
                    }
                    parser.leaveElement();
                }
                catch (XMLStreamException x) {
                    throw new RuntimeException("Unable to load rulebase custom function definitions", x);
                }
            }
        }
        finally {
            classLoader.deactivate();
        }

        return functions;
    }

    private static void loadRulebaseListeners(PlatformClassLoader classLoader, FilesContainer container, LocalRulebase rulebase) {

        // Prefers "<base>-listeners.xml" and falls back to the shared "rulebase-listeners.xml";
        // when neither exists, no listeners are added.
        String listenersConfigFilename = rulebase.getBaseFileName()+"-listeners.xml";

        if ( container.hasFile(listenersConfigFilename) == false ) {
            listenersConfigFilename = "rulebase-listeners.xml";
        }

        if ( container.hasFile(listenersConfigFilename) != false) {

            classLoader.activate();
            try {
                XMLWalker parser = new XMLWalker( container.getFile( listenersConfigFilename ) );

                parser.enterRequiredElement("listeners");

                while ( parser.enterElement("listener" ) ) {
                    RulebaseListener listener = null;
                    String pluginName = null;
                    // As with functions, only "java" handlers are created and the last one wins;
                    // pluginName keeps that class name for error messages.
                    while ( parser.enterElement("handler" ) ) {
                        if (parser.getAttribute("platform").equals("java") ) {
                            pluginName = parser.getAttribute("class");
                            try {
                                listener = (RulebaseListener)classLoader.newInstance(pluginName);
                            }
                            catch (Exception ex) {
                                throw new CustomComponentException("Unable to create instance of " + pluginName, ex);
                            }
                        }
                        parser.leaveElement();
                    }

                    Map initProperties = new HashMap();
                    while (parser.enterElement("property")) {
                        initProperties.put(parser.getAttribute("name"), parser.getAttribute("value"));
                        parser.leaveElement();
                    }

                    // A listener is initialized with the rulebase and read-only properties before
                    // it is added, so one whose initialize throws is never registered.
                    if (listener != null) {
                        try {
                            listener.initialize(rulebase, Collections.unmodifiableMap(initProperties), container);
                        }
                        catch (Exception ex) {
                            throw new CustomComponentException("Initialisation failed for rulebase listener " + pluginName, ex);
                        }
                        rulebase.addRulebaseListener(listener);
                    }

                    parser.leaveElement();
                }
                parser.leaveElement();

            }
            catch (XMLStreamException x) {
                throw new RuntimeException("Unable to load rulebase plugins", x);
            }
            finally {
                classLoader.deactivate();
            }
        }
    }


    private static void setRegionIfMissing(LocalRulebase rulebase,
                                           String region)
    {
        // A region that is null, empty or only whitespace counts as missing; an existing region is
        // never replaced.
        if (rulebase.getRegion() == null
            || rulebase.getRegion().trim().length() == 0) {
            rulebase.setRegion(region);
        }
    }
    
    public static String getNormalizedLocaleString( String localeString ) {
        if ( localeString == null )
            return null;
        
        // StringTokenizer skips empty tokens, so "en_GB" gives "en-GB", "en__GB" also gives
        // "en-GB", leading or trailing underscores vanish, and "" gives "".
        StringTokenizer tokenizer = new StringTokenizer(localeString, "_");
        StringBuffer normalizedStringBuffer = new StringBuffer(localeString.length());
        int token = 0;
        while( tokenizer.hasMoreTokens() ) {
            if ( token > 0 )
                normalizedStringBuffer.append('-');
            normalizedStringBuffer.append( tokenizer.nextToken() );
            ++token;
        }
        
        return normalizedStringBuffer.toString();
    }
    
}
