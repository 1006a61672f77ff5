/*
 * Builds a deployment-specific copy of the opa.ear template by streaming every entry into a new
 * archive in the output directory. Known descriptors (application.xml, the WebLogic descriptors,
 * log4j2.xml and several web.xml files) are rewritten with the deployment name, datasource JNDI
 * name and flags, and an application key entry is appended when a key is given. exec checks the
 * name and templates directory, prepares the output directory, and runs TestEncodingKeyCommand to
 * get the application salt. It then normalises the name, derives the JNDI name and builds the EAR;
 * with the patch switch it also rewrites two library WARs under -patch names. Fields are reloaded
 * by init from the shared argument map and switch set after construction and after every setter
 * call.
 */
package com.oracle.determinations.hub.exec.cloud;

import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.exec.SettableExecCommand;
import com.oracle.determinations.hub.exec.TestEncodingKeyCommand;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements SettableExecCommand so callers can change arguments and switches after construction;
 * each change re-runs init so the fields match the maps.
 */
public class BuildEarCommand extends HubExecCommand implements SettableExecCommand {

    public final static String CMD = "build_ear";
    
    /**
     * Entry paths matched in createEar; the web.xml paths must equal the full entry name ignoring
     * case, while this one is matched as a suffix so it applies inside every webapp.
     */
    private static final String LOG4J_FILENAME = "WEB-INF/classes/log4j2.xml";
    private static final String OWD_REDIR_WEB_XML_FILENAME = "web-determinations-redirector/WEB-INF/web.xml";
    private static final String ODS_WEB_XML_FILENAME = "determinations-server/WEB-INF/web.xml";
    private static final String OWD_XML_FILENAME = "web-determinations/WEB-INF/web.xml";
    private static final String OWD_COMPAT_XML_FILENAME = "web-determinations-compat/WEB-INF/web.xml";    
    private static final String HUB_WEB_XML_FILENAME = "opa-hub/WEB-INF/web.xml";
    private static final Logger log = LogManager.getLogger(BuildEarCommand.class);

    private String deployName;
    private String encryptionKey;
    private String deployDir;
    private String templatesDir;
    private String jndiName;
    private boolean nonSecureCookie;
    private boolean buildForPatch;
    private boolean demoFeatureSet;

    /**
     * Salt from TestEncodingKeyCommand, passed with the key to EncoderFactory.writeApplicationKey.
     */
    private byte[] appSalt;
    private File earFile;
    private File libFile;
    private File libCompatFile;
    private TestEncodingKeyCommand testEncodingCommand;
    /**
     * In this class it is read only by printActionSummary.
     */
    private boolean noEncryptionKey;

    public BuildEarCommand (Properties p, Map<String, String> argumentMap, Set<String> switchSet) {
        super(p, argumentMap, switchSet);
        init();
    }
    
    public BuildEarCommand(Properties p, String[] args) throws HubRuntimeException {
        super(p, args);
        init();
    }

    @Override
    public void setArgument(String name, String value) {
        // init also resets deployDir from the "out" argument, so a default directory filled in by
        // an earlier exec is dropped here.
        getArgumentMap().put(name, value);
        init();
    }

    @Override
    public void setSwitch(String name, boolean value) {
        if (value) {
            getSwitchSet().add(name);
        } else {
            getSwitchSet().remove(name);
        }
        init();
    }

    public void setOutputDir(String outputDir) {
        // Goes through setArgument so the value lands in the shared map and init copies it into
        // deployDir.
        setArgument("out", outputDir);
    }

    public String getOutputDir() {
        // After exec this may be the default directory chosen when no "out" argument was set.
        return deployDir;
    }

    public String getDeployName() {
        // After a successful exec this holds the normalised name, not the raw argument.
        return deployName;
    }

    private void init() {
        // The templates directory comes from the properties, not from the argument map.
        templatesDir = getProperties().getProperty("templates.dir");
        deployName = getArgument("name");
        encryptionKey = getArgument("key");
        // Only the text "true" in any case enables it; a missing argument gives null, which
        // equalsIgnoreCase treats as false.
        nonSecureCookie = "true".equalsIgnoreCase(getArgument("non-secure-cookie"));
        deployDir = getArgument("out");
        noEncryptionKey = hasSwitch("no-encryption-key");
        demoFeatureSet = hasSwitch("demo");
        buildForPatch = hasSwitch("patch");
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public void exec() {

        try {
            // Without a name nothing is built and success stays false.
            if (deployName == null) {
                setErrorMessage("-name parameter must be provided");
                return;
            }

            if (deployDir == null) {
                // The default directory is derived from the name as given, before normalisation
                // further down.
                deployDir = HubExecUtil.getDefaultDeploymentDir(deployName);
            }

            if (templatesDir == null) {
                setErrorMessage("-templates parameter must be provided");
                return;
            }

            // Only opa.ear is checked for readability; the two library WARs are opened only when
            // the patch switch is set.
            earFile = new File (templatesDir, "opa.ear");
            libFile = new File (templatesDir, "opa-library.war");
            libCompatFile = new File (templatesDir, "opa-compat-library.war");

            checkTemplatesDir();
            checkOutputDir();

            log.debug("Testing encoding key against existing database");
            // Shares this command's properties, arguments and switches, so the key and name it
            // tests are the ones used for the build. A failure returns before any archive is
            // written, though checkOutputDir may already have created the directory.
            testEncodingCommand = new TestEncodingKeyCommand(getProperties(), getArgumentMap(), getSwitchSet());
            testEncodingCommand.exec();
            if (!testEncodingCommand.isSuccess()) {
                setErrorMessage("Cannot build webapplications for existing database: " +
                        testEncodingCommand.getErrorMessage());
                return;
            }
            appSalt = testEncodingCommand.getAppSalt();

            // Must run before the JNDI name is derived and before createEar, since both embed the
            // name.
            deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);
            jndiName = HubExecUtil.getHubDSJndiName(deployName);

            createEar();
            if (buildForPatch) {
                createPatchLibraries();
            }

            printlnAndLogInfo("Created web applications at " + deployDir);

            setSuccess(true);
        } catch (HubRuntimeException e) {
            log.info("An error occurred building the web applications",e);
            setErrorMessage(e.getMessage());
        }
    }

    private void checkTemplatesDir() throws HubRuntimeException {
        File f = new File(templatesDir);
        // Throws if the path is missing, is a file, or is unreadable.
        if ( ! f.isDirectory() || ! f.canRead()) {
            throw new HubRuntimeException("specified templates directory '" + templatesDir + "' must be a directory than can be read to");
        }
        if (! earFile.canRead()) {
            throw new HubRuntimeException("Could not find " + earFile.getAbsolutePath());
        }
    }

    private void checkOutputDir() throws HubRuntimeException {
        File f = new File(deployDir);
        // mkdirs also creates missing parents; a path that exists as a plain file skips this and
        // fails the check below.
        if (!f.exists()) {
            boolean created = f.mkdirs();
            if (!created) {
                throw new HubRuntimeException("Could not create web application output directory " + f.getAbsolutePath());
            }
        }

        if ( ! f.isDirectory() || ! f.canWrite()) {
            throw new HubRuntimeException("Specified output directory '" + deployDir + "' must be a directory than can be written to");
        }
    }

    /**
     * Copies opa-library.war and opa-compat-library.war into the output directory under -patch
     * names. Every entry is copied byte for byte except META-INF/MANIFEST.MF, whose titles are
     * renamed. New entries carry only the name, so they take ZipOutputStream defaults for method
     * and metadata.
     */
    private void createPatchLibraries() throws HubRuntimeException {
        long start = System.currentTimeMillis();
        byte[] buffer = new byte[4096];
        ZipOutputStream newLibZip = null;
        ZipFile libZip = null;
        InputStream zipIn = null;
        try {
            ZipEntry ze;
            libZip = new ZipFile(libFile);
            File newFile = new File(deployDir + "/opa-library-patch.war");
            // Clears any earlier output; the result is ignored because FileOutputStream truncates
            // the file anyway.
            newFile.delete();
            newLibZip = new ZipOutputStream(new FileOutputStream(newFile));
            Enumeration<? extends ZipEntry> entries = libZip.entries();
            while (entries.hasMoreElements()) {
                ze = entries.nextElement();
                zipIn = libZip.getInputStream(ze);
                String name = ze.getName();

                newLibZip.putNextEntry(new ZipEntry(name));
                if (name.equalsIgnoreCase("META-INF/MANIFEST.MF")) {
                    String manifest = updateLibraryManifestForPatch(zipIn);
                    byte[] manifestBytes = manifest.getBytes(StandardCharsets.UTF_8);
                    newLibZip.write(manifestBytes, 0, manifestBytes.length);
                } else {
                    int partRead;
                    // read returns -1 at end of entry, which ends the loop.
                    while ((partRead = zipIn.read(buffer)) > 0) {
                        newLibZip.write(buffer, 0, partRead);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing library WAR, aborts before the compat library is
            // touched.
            throw new HubRuntimeException("Could not create patch library opa-library-patch.war", e);
        } finally {
            StreamUtils.close(newLibZip);
            StreamUtils.close(zipIn);
            closeZipFile(libZip);
        }

        // Same copy as above for the compat library, reusing the buffer and variables.
        try {
            ZipEntry ze;
            libZip = new ZipFile(libCompatFile);
            File newFile = new File(deployDir + "/opa-compat-library-patch.war");
            newFile.delete();
            newLibZip = new ZipOutputStream(new FileOutputStream(newFile));
            Enumeration<? extends ZipEntry> entries = libZip.entries();
            while (entries.hasMoreElements()) {
                ze = entries.nextElement();
                zipIn = libZip.getInputStream(ze);
                String name = ze.getName();

                newLibZip.putNextEntry(new ZipEntry(name));
                if (name.equalsIgnoreCase("META-INF/MANIFEST.MF")) {
                    String manifest = updateLibraryManifestForPatch(zipIn);
                    byte[] manifestBytes = manifest.getBytes(StandardCharsets.UTF_8);
                    newLibZip.write(manifestBytes, 0, manifestBytes.length);
                } else {
                    int partRead;
                    while ((partRead = zipIn.read(buffer)) > 0) {
                        newLibZip.write(buffer, 0, partRead);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new HubRuntimeException("Could not create patch library opa-compat-library-patch.war", e);
        } finally {
            StreamUtils.close(newLibZip);
            StreamUtils.close(zipIn);
            closeZipFile(libZip);
        }

        // Prints elapsed milliseconds for both libraries to standard output.
        System.out.println ("Time taken: " + (System.currentTimeMillis()-start));
    }

    /**
     * Writes <name>-opa.ear into deployDir, e.g. name "sales" gives sales-opa.ear. Entries are
     * visited in template order and each is either rewritten by one of the update methods or
     * copied unchanged.
     */
    private void createEar() throws HubRuntimeException {
        byte[] buffer = new byte[4096];
        ZipOutputStream newEarZip = null;
        ZipFile warZip = null;
        InputStream zipIn = null;

        try {
            ZipEntry ze;
            warZip = new ZipFile(earFile);
            String filePart = earFile.getName();
            String deployFilePart = deployName + '-' + filePart;
            File newFile = new File(deployDir + "/" + deployFilePart);
            newFile.delete();
            newEarZip = new ZipOutputStream(new FileOutputStream(newFile));

            List<String> webappNames = new ArrayList<String>();

            log.info("Creating web application " + newFile.getAbsolutePath());

            Enumeration<? extends ZipEntry> entries = warZip.entries();
            while (entries.hasMoreElements()) {
                ze = entries.nextElement();
                zipIn = warZip.getInputStream(ze);
                String name = ze.getName();
                String webappName = null;
                // The webapp is the first path segment, e.g. "opa-hub/WEB-INF/web.xml" gives
                // "opa-hub"; root entries and names starting with "/" leave it null.
                if (name.indexOf("/") > 0) {
                    webappName = name.substring(0, name.indexOf("/"));
                }
                
                newEarZip.putNextEntry(new ZipEntry(name));
                
                // Special changes for known files. We can't search for filenames here because
                // e.g. there are two web.xml files, so add them in at specific filenames.
                if (name.equalsIgnoreCase("META-INF/application.xml")) {
                    String appXML = updateApplicationXML(deployName, zipIn);
                    byte[] appXMLBytes = appXML.getBytes(StandardCharsets.UTF_8);
                    newEarZip.write(appXMLBytes, 0, appXMLBytes.length);
                }
                else if (name.endsWith("META-INF/weblogic-application.xml")) {
                    String weblogicAppXML = updateWeblogicApplicationXML(deployName, zipIn, nonSecureCookie);
                    byte[] weblogicAppXMLBytes = weblogicAppXML.getBytes(StandardCharsets.UTF_8);
                    newEarZip.write(weblogicAppXMLBytes, 0, weblogicAppXMLBytes.length);
                }
                else if (name.endsWith("WEB-INF/weblogic.xml")) {
                    // Always substitutes the datasource JNDI name; addSecRole is passed as false.
                    String weblogicXML = updateWeblogicXML(deployName, jndiName, zipIn, webappName, true, false, nonSecureCookie, buildForPatch);
                    byte[] weblogicXMLBytes = weblogicXML.getBytes(StandardCharsets.UTF_8);
                    newEarZip.write(weblogicXMLBytes, 0, weblogicXMLBytes.length);
                }                
                else if (name.endsWith(LOG4J_FILENAME)) {
                    log.debug("Found '"+ name + "'. Updating with deployment specific information");
                    // webappName fills the {1} placeholder so each webapp's log configuration
                    // differs.
                    String log4jXML = updateLog4j(deployName, zipIn, webappName);
                    byte[] log4jXMLBytes = log4jXML.getBytes(StandardCharsets.UTF_8);
                    newEarZip.write(log4jXMLBytes, 0, log4jXMLBytes.length);
                }
                else if (name.equalsIgnoreCase(OWD_REDIR_WEB_XML_FILENAME)) {
                    log.debug("Found '" + name + "'. Updating with deployment specific information");
                    String webXML = updateOWDRedirectorXML(deployName, jndiName, zipIn);
                    byte[] webXMLBytes = webXML.getBytes(StandardCharsets.UTF_8);
                    newEarZip.write(webXMLBytes, 0, webXMLBytes.length);
                }
                else if (name.equalsIgnoreCase(ODS_WEB_XML_FILENAME)) {
                    log.debug("Found '" + name + "'. Updating with deployment specific information");
                    String webXML = updateDSWebXML(deployName, zipIn);
                    byte[] webXMLBytes = webXML.getBytes(StandardCharsets.UTF_8);
                    newEarZip.write(webXMLBytes, 0, webXMLBytes.length);
                }
                else if (name.equalsIgnoreCase(OWD_XML_FILENAME) || name.equalsIgnoreCase(OWD_COMPAT_XML_FILENAME)) {
                    log.debug("Found '" + name + "'. Updating with deployment specific information");
                    String webXML = updateOWDWebXML(deployName, zipIn);
                    byte[] webXMLBytes = webXML.getBytes(StandardCharsets.UTF_8);
                    newEarZip.write(webXMLBytes, 0, webXMLBytes.length);
                }
                else if (name.equalsIgnoreCase(HUB_WEB_XML_FILENAME)) {
                    log.debug("Found '" + name + "'. Updating with deployment specific information");
                    // The demo switch is written as the enableGSE value; a missing placeholder
                    // throws and aborts the whole EAR.
                    String webXML = updateHubWebXML(deployName, demoFeatureSet, zipIn);
                    byte[] webXMLBytes = webXML.getBytes(StandardCharsets.UTF_8);
                    newEarZip.write(webXMLBytes, 0, webXMLBytes.length);
                } else {
                    int partRead;
                    while ((partRead = zipIn.read(buffer)) > 0) {
                        newEarZip.write(buffer, 0, partRead);
                    }
                }

                if (webappName != null && ! webappNames.contains(webappName)) {
                    webappNames.add(webappName);
                }
            }

            // Written after all template entries, so the key is the final entry before the archive
            // is closed; a blank or missing key adds nothing.
            if (!HubExecUtil.isBlank(encryptionKey)) {
                EncoderFactory.writeApplicationKey(newEarZip, encryptionKey.toCharArray(), appSalt);
            }

        } catch (Exception e) {
            // Wraps any failure, including HubRuntimeException from the update methods, into one
            // error naming the target EAR.
            throw new HubRuntimeException("Could not create deployable " + deployName + "-opa.ear", e);
        } finally {
            // Closing the ZipOutputStream writes the archive's central directory; it is closed
            // before the input stream and template.
            StreamUtils.close(newEarZip);
            StreamUtils.close(zipIn);
            closeZipFile(warZip);
        }
    }

    public static String updateLibraryManifestForPatch (InputStream zipIn) {
        String manifest = StreamUtils.toUTF8String(zipIn);
        // Appends -patch to the library name after each of the three headers, e.g.
        // "Implementation-Title: opa-library" becomes "Implementation-Title: opa-library-patch".
        // Other headers are left alone.
        manifest = manifest.replaceAll ("(Specification-Title|Implementation-Title|Extension-Name): \\s*(opa-library|opa-compat-library)", "$1: $2-patch");
        return manifest;
    }

    public static String updateHubWebXML(String deployName, boolean enableGSE, InputStream zipIn)
            throws IOException, UnsupportedEncodingException, HubRuntimeException {
        String webXml = StreamUtils.toUTF8String(zipIn);
        // String.replace swaps every occurrence, giving "true" or "false" as the parameter value.
        if (webXml.contains("<param-value>opa.hub.enableGSE</param-value>")) {
            return webXml.replace("<param-value>opa.hub.enableGSE</param-value>",
                    "<param-value>" + enableGSE + "</param-value>");
        }

        throw new HubRuntimeException("Could not find '<param-value>opa.hub.enableGSE</param-value>'");
    }

    public static String updateOWDRedirectorXML(String deployName, String jndiName, InputStream zipIn)
            throws IOException, UnsupportedEncodingException {
        String appProperties = StreamUtils.toUTF8String(zipIn);
        // Prefixes every /owd parameter path with the deployment, e.g. name "sales" turns
        // "<param-value>/owd" into "<param-value>/sales/owd". Only the first JNDI placeholder is
        // replaced, and as a regex its dots match any character.
        appProperties = appProperties.replaceAll ("<param-value>/owd", "<param-value>/" + deployName +"/owd");
        appProperties = appProperties.replaceFirst ("opaHub.ds.opa_1", jndiName);
        return appProperties;
    }

    public static String updateDSWebXML(String deployName, InputStream zipIn)
            throws IOException {
        String appProperties = StreamUtils.toUTF8String(zipIn);
        // Same prefixing for /ods paths, e.g. "/ods" becomes "/sales/ods".
        appProperties = appProperties.replaceAll ("<param-value>/ods", "<param-value>/" + deployName +"/ods");
        return appProperties;

    }

    public static String updateOWDWebXML(String deployName, InputStream zipIn)
            throws IOException, UnsupportedEncodingException {
        String appProperties = StreamUtils.toUTF8String(zipIn);
        // A literal replace, so no regex handling applies to the pattern or the name.
        appProperties = appProperties.replace("<param-value>/web-determinations", "<param-value>/" + deployName + "/web-determinations");
        return appProperties;
    }

    public static String updateApplicationXML(String deployName, InputStream zipIn)
            throws IOException, UnsupportedEncodingException {
        String appXML = StreamUtils.toUTF8String(zipIn);
        // Every {0} placeholder becomes the deployment name.
        appXML = appXML.replaceAll("\\{0\\}", deployName);
        return appXML;
    }

    public static String updateWeblogicApplicationXML(String deployName, InputStream zipIn, boolean nonSecureCookie)
            throws IOException, UnsupportedEncodingException {
        String weblogicXML = StreamUtils.toUTF8String(zipIn);
        if (nonSecureCookie) {
            // Flips only the first cookie-secure element set to true, tolerating whitespace around
            // the value.
            weblogicXML = weblogicXML.replaceFirst("<cookie-secure>\\s*true\\s*</cookie-secure>",
                    "<cookie-secure>false</cookie-secure>");
        }
        return weblogicXML;
    }

    public static String updateWeblogicXML(String deployName, String jndiName, InputStream zipIn, 
            String webappName, boolean addDataSource, boolean addSecRole, boolean nonSecureCookie, boolean buildForServiceCloudPatch )
            throws IOException, UnsupportedEncodingException {
        String weblogicXML = StreamUtils.toUTF8String(zipIn);
        
        // {0} is the deployment name and {1} the webapp folder the descriptor sits in.
        weblogicXML = weblogicXML.replaceAll("\\{0\\}", deployName);
        weblogicXML = weblogicXML.replaceAll("\\{1\\}", webappName);

        if (nonSecureCookie) {
            weblogicXML = weblogicXML.replaceFirst("<cookie-secure>\\s*true\\s*</cookie-secure>", 
                    "<cookie-secure>false</cookie-secure>");
        }
        
        if ( buildForServiceCloudPatch ) {
            // For patch builds the library references get the -patch suffix to match the libraries
            // from createPatchLibraries. A commented-out implementation-version is enabled, e.g.
            // "<!-- implementation-version>1.0</implementation-version -->" becomes
            // "<implementation-version>1.0</implementation-version>".
            weblogicXML = weblogicXML.replaceAll("<library-name>\\s*(opa-library|opa-compat-library)\\s*</library-name>", "<library-name>$1-patch</library-name>" );
            weblogicXML = weblogicXML.replaceAll("<!--\\s*implementation-version>(.*?)</implementation-version\\s*-->", "<implementation-version>$1</implementation-version>" );

        }
        if (addDataSource) {
            // Only the first occurrence is replaced with the deployment's JNDI name.
            weblogicXML = weblogicXML.replaceFirst ("opaHub.ds.opa_1", jndiName);
        }
        
        return weblogicXML;

    }

    public static String updateLog4j(String deployName, InputStream zipIn, String webappName)
            throws IOException, UnsupportedEncodingException {
        String log4jXML = StreamUtils.toUTF8String(zipIn);
        // Same placeholders as updateWeblogicXML: deployment name, then webapp folder.
        log4jXML = log4jXML.replaceAll("\\{0\\}", deployName);
        log4jXML = log4jXML.replaceAll("\\{1\\}", webappName);
        
        return log4jXML;
    }

    private static void closeZipFile(ZipFile file) {
        // Null when the ZipFile constructor failed, so there is nothing to close.
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                // lets just warn, don't really care if this fails
                log.warn("error closing war file. continuing...",e);
            }
        }
    }

    @Override
    public void printResult() {
        if (isSuccess()) {
            // normalize drops redundant segments, e.g. "out/./sales" prints as "out/sales".
            printlnAndLogInfo("Web applications built to dir: " + Paths.get(deployDir).normalize());
        } else {
            printlnAndLogInfo("Error building web applications.");
            // Shows the message set by exec when it is present.
            if (getErrorMessage() != null) {
                printlnAndLogInfo(getErrorMessage());
            }
        }
    }

    @Override
    public void printActionSummary() {

        System.out.println("Action: Build web applications");
        System.out.println("Deployment Name: " + deployName);
        // The no-encryption-key switch takes precedence over any key given; otherwise a blank key
        // is reported as to be generated.
        if (noEncryptionKey) {
            System.out.println("Encryption Key: no encryption key specified, default encryption will be used");
        } else if (HubExecUtil.isBlank(encryptionKey)) {
            System.out.println("Encryption Key: will be generated");
        } else {
            System.out.println("Encryption Key: specified");
        }

        String secureCookie = "true".equalsIgnoreCase(getArgument("non-secure-cookie")) ? "off" : "on";
        System.out.println("Secure session cookie: " + secureCookie);

    }

}
