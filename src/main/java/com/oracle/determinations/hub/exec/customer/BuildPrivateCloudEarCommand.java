/*
 * Builds a deployable ear for one named deployment by copying the opa.ear template from the
 * templates directory, entry by entry, into <name>-opa.ear in the output directory, rewriting
 * descriptor and logging files on the way. Options come from the properties, the argument map and
 * the switch set. init re-reads them into fields whenever an argument or switch is set, so options
 * set after construction take effect. exec checks the name, the directories and the encryption
 * key, then runs an encoding key check against the existing database to get the application salt.
 * After that, createEar writes the archive, plus an application key for three named webapps. The
 * static update methods each read one entry's stream and return its text with placeholders
 * substituted.
 */
package com.oracle.determinations.hub.exec.customer;

import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.exec.SettableExecCommand;
import com.oracle.determinations.hub.exec.UpdateEncodingKeyCommand;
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
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BuildPrivateCloudEarCommand extends HubExecCommand implements SettableExecCommand {
    public final static String CMD = "build_privatecloud_ear";

    /**
     * Matched with endsWith in createEar, so the log4j2.xml of every webapp in the ear is
     * rewritten.
     */
    private static final String LOG4J_FILENAME = "WEB-INF/classes/log4j2.xml";

    private static final Logger log = LogManager.getLogger(BuildPrivateCloudEarCommand.class);

    /**
     * Set by init from the options. exec may default deployDir, generate encryptionKey and
     * normalise deployName, and the getters report those later values.
     */
    private String deployName, encryptionKey, deployDir, templatesDir, jndiName;
    private boolean nonSecureCookie;
    /**
     * Salt returned by the database encoding check, written with the key into each application
     * key.
     */
    private byte[] appSalt;
    private File earFile;
    private UpdateEncodingKeyCommand updateEncodingCommand;

    private boolean noEncryptionKey;

    private boolean noEncryptionKeyGeneration; //used by command that includes this if they want to supply their own encryption keys.
    /**
     * True only when exec made a random key itself because none was supplied.
     */
    private boolean generatedEncryptionKey;


    /**
     * @param initialProps properties to configure the HubExecCommand
     * @param argumentMap parameter values to use as arguments to the command.
     * @param switchSet switches (i.e. boolean flags) to set for this command
     */
    public BuildPrivateCloudEarCommand(Properties initialProps, Map<String, String> argumentMap,
            Set<String> switchSet) {
        super(initialProps, argumentMap, switchSet);
        this.init();
    }

    public BuildPrivateCloudEarCommand(Properties initialProps, String[] args) throws HubRuntimeException {
        super(initialProps, args);
        this.init();
    }

    public void setNoEncryptionKeyGeneration(boolean noEncryptionKeyGeneration){
        this.noEncryptionKeyGeneration = noEncryptionKeyGeneration;
    }

    public boolean isGeneratedEncryptionKey(){
        return generatedEncryptionKey;
    }

    @Override
    public void setArgument(String name, String value) {
        this.getArgumentMap().put(name, value);
        this.init();
    }

    @Override
    public void setSwitch(String name, boolean value) {
        if (value) {
            this.getSwitchSet().add(name);
        } else {
            this.getSwitchSet().remove(name);
        }
        this.init();
    }

    public void setOutputDir(String outputDir){
        // Going through setArgument stores the directory as the out argument, so init copies it
        // into deployDir.
        this.setArgument("out", outputDir);
    }

    public String getOutputDir(){
        return deployDir;
    }

    public String getDeployName() {
        return deployName;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    /**
     * Initialized local variables for processing arguments and switches. Using nullable Objects.
     * Allows initialisation after object created to support command options being set
     * programmatically.
     */
    private void init() {
        // The templates directory comes from the properties, not from the argument map.
        this.templatesDir = this.getProperties().getProperty("templates.dir");
        this.deployName = this.getArgument("name");
        this.encryptionKey = this.getArgument("key");
        // Any value other than "true" in any case, including a missing argument, leaves secure
        // cookies on.
        this.nonSecureCookie = "true".equalsIgnoreCase(this.getArgument("non-secure-cookie"));
        this.deployDir = this.getArgument("out");
        this.noEncryptionKey = hasSwitch("no-encryption-key");
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public void exec() {

        try {
            if(deployName == null) {
                setErrorMessage("-name parameter must be provided");
                return;
            }

            if(deployDir == null) {
                // The default directory is derived from the name as given, before it is normalised
                // further down.
                deployDir = HubExecUtil.getDefaultDeploymentDir(deployName);
            }

            if(templatesDir == null) {
                setErrorMessage("-templates parameter must be provided");
                return;
            }

            earFile = new File(templatesDir, "opa.ear");

            // Both checks throw HubRuntimeException, which the catch at the end turns into the
            // error message. The output directory is created here if it does not exist yet.
            checkTemplatesDir();
            checkOutputDir();

            // A blank key with the no-encryption-key switch set goes straight on without any key.
            // Without the switch, a caller that turned off generation gets an error, and otherwise
            // a random UUID becomes the key.
            if(HubExecUtil.isBlank(encryptionKey)){
                if(!noEncryptionKey) { //If no-encryption-key was set then the command can continue without a key.
                    if(noEncryptionKeyGeneration) {
                        //if no-encryption-key was not set and the caller of the command doesn't allow for
                        //automatic key generation then we need to stop here and ask the user for a key to be provided.
                        setErrorMessage("No encryption key provided and 'no-encryption-key' switch is not set.");
                        return;
                    }
                    log.debug("No encryption key provided and 'no-encryption-key' switch is not set. Generating new encryption key");
                    encryptionKey = UUID.randomUUID().toString();
                    generatedEncryptionKey = true;
                }
            }else{
                try {
                    HubExecUtil.validateEncryptionKey(encryptionKey);
                } catch (Exception e) {
                    setErrorMessage("Encryption key is not valid: " + e.getMessage());
                    return;
                }
            }

            log.debug("Testing encoding key against existing database");
            // It shares this command's argument map, so a supplied key is already visible to it,
            // and only a generated key has to be set explicitly.
            updateEncodingCommand = new UpdateEncodingKeyCommand(this.getProperties(), this.getArgumentMap(), this.getSwitchSet());
            if(generatedEncryptionKey){ //a newly generated key has to be passed on explicitly
                updateEncodingCommand.setKey(encryptionKey);
            }
            updateEncodingCommand.exec();
            if(!updateEncodingCommand.isSuccess()){
                setErrorMessage("Cannot build webapplications for existing database: " + updateEncodingCommand.getErrorMessage());
                return;
            }else{
                // The salt is needed later by createEar when it writes application keys.
                appSalt = updateEncodingCommand.getAppSalt();
            }


            // The JNDI name is derived from the normalised name, which is also what names the ear
            // and its context roots.
            deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);
            jndiName = HubExecUtil.getHubDSJndiName(deployName);

            createEar();

            printlnAndLogInfo("Created web applications at " + deployDir);

            this.setSuccess(true);
        } catch (HubRuntimeException e) {
            log.info("An error occurred building the web applications", e);
            this.setErrorMessage(e.getMessage());
        }
    }

    private void checkTemplatesDir() throws HubRuntimeException {
        File f = new File(templatesDir);

        if(f.isDirectory() && f.canRead()) {
            if(!earFile.canRead()) {
                throw new HubRuntimeException("Could not find " +earFile.getAbsolutePath());
            }
        } else {
            throw new HubRuntimeException("specified templates directory '" + templatesDir + "' must be a directory than can be read to" );
        }
    }

    private void checkOutputDir() throws HubRuntimeException {
        File f = new File(deployDir);
        if(!f.exists()) {
            boolean created =f.mkdirs();
            if(!created) {
                throw new HubRuntimeException("Could not create web application output directory " + f.getAbsolutePath());
            }
        }

        if(!(f.isDirectory() && f.canWrite())) {
            throw new HubRuntimeException("Specified output directory '" + deployDir +"' must be a directory than can be written to" );
        }
    }

    //Build the ear file by going through the contents of opa.ear
    private void createEar() throws HubRuntimeException {
        // Buffer for copying unchanged entries through in 4096-byte pieces.
        byte[] buffer = new byte[4096];

        ZipOutputStream newEarZip= null;
        ZipFile warZip = null;
        InputStream zipIn = null;

        try {
            warZip = new ZipFile(earFile);
            String filePart = earFile.getName();
            // For a deployment named "hr" and the template "opa.ear", the output is "hr-opa.ear"
            // in deployDir.
            String deployFilePart = deployName + '-' + filePart;

            //create empty ear
            File newFile = new File(deployDir + "/" + deployFilePart);
            // Any earlier ear of the same name is removed before the new one is written.
            newFile.delete();
            newEarZip = new ZipOutputStream(new FileOutputStream(newFile));

            List<String> webappNames = new ArrayList<String>();
            log.info("Creating web application " + newFile.getAbsolutePath());

            Enumeration<? extends ZipEntry> entries = warZip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry ze = entries.nextElement();

                zipIn = warZip.getInputStream(ze);

                String name = ze.getName();
                String webappName = null;

                // For "opa-hub/WEB-INF/weblogic.xml" the webapp name is "opa-hub". A name with no
                // slash, or one starting with a slash, leaves it null, while
                // "META-INF/application.xml" gives "META-INF".
                if (name.indexOf("/") > 0) {
                    webappName = name.substring(0, name.indexOf("/"));
                }

                // Every entry keeps its original name; only the contents of the matched files
                // change.
                newEarZip.putNextEntry(new ZipEntry(name));

                // Write out the "application.xml" file that has the web app names
                if (name.equalsIgnoreCase("META-INF/application.xml")) {
                    String appXML = BuildPrivateCloudEarCommand.updateApplicationXML(deployName, zipIn);
                    byte []appXMLBytes = appXML.getBytes(StandardCharsets.UTF_8);
                    newEarZip.write(appXMLBytes, 0, appXMLBytes.length);
                } else if (name.endsWith("META-INF/weblogic-application.xml")) {
                    String weblogicAppXML = BuildPrivateCloudEarCommand.updateWeblogicApplicationXML(deployName, zipIn, this.nonSecureCookie);
                    byte []weblogicAppXMLBytes = weblogicAppXML.getBytes(StandardCharsets.UTF_8);
                    newEarZip.write(weblogicAppXMLBytes, 0, weblogicAppXMLBytes.length);
                } else if (name.endsWith("WEB-INF/weblogic.xml")) {
                    //Update this weblogic.xml file with <context-root>/<deployName>/<warBaseName>
                    String weblogicXML = BuildPrivateCloudEarCommand.updateWeblogicXML(deployName, jndiName, zipIn, webappName, true, false, this.nonSecureCookie);
                    byte []weblogicXMLBytes = weblogicXML.getBytes(StandardCharsets.UTF_8);
                    newEarZip.write(weblogicXMLBytes, 0, weblogicXMLBytes.length);
                } else if (name.endsWith(LOG4J_FILENAME)) {
                    //Update this log4j2.xml file with the deployment names
                    log.debug("Found '" + name + "'. Updating with deployment specific information");
                    String log4jXML = BuildPrivateCloudEarCommand.updateLog4j(deployName, zipIn, webappName);
                    byte []log4jXMLBytes = log4jXML.getBytes(StandardCharsets.UTF_8);
                    newEarZip.write(log4jXMLBytes, 0, log4jXMLBytes.length);
                } else {
                    int partRead;

                    while ((partRead = zipIn.read(buffer)) > 0) {
                        newEarZip.write(buffer, 0, partRead);
                    }
                }

                // Collects each distinct webapp name once, in the order first seen.
                if (webappName != null && !webappNames.contains(webappName)) {
                    webappNames.add(webappName);
                }
            }

            //If no key is set then no application key is written.
            for (String webappName: webappNames) {
                // Application keys are written only for these three webapps, and only when a key
                // exists. With the no-encryption-key switch and no key argument, none are written.
                if(!HubExecUtil.isBlank(encryptionKey) && (webappName.equals("opa-hub") || webappName.equals("web-determinations") || webappName.equals("determinations-server") )) {
                    EncoderFactory.writeApplicationKey(webappName, newEarZip, encryptionKey.toCharArray(), appSalt);
                }
            }

        } catch (Exception e) {
            // Any failure while reading or writing is rethrown as HubRuntimeException, which exec
            // catches and reports.
            throw new HubRuntimeException("Could not create deployable " + deployName + "-opa.ear", e);
        } finally {
            // Closing in finally releases the output and template archives whether or not the copy
            // succeeded.
            StreamUtils.close(newEarZip);
            StreamUtils.close(zipIn);

            closeZipFile(warZip);
        }
    }

    //Replaces the opa.hub.enableGSE placeholder with "true" or "false", depending on the switch.
    public static String updateHubWebXML(String deployName, boolean enableGSE, InputStream zipIn) throws IOException, UnsupportedEncodingException {
        String webXml =  StreamUtils.toUTF8String(zipIn);
        // This is a plain literal replace, so every placeholder value is set to "true" or "false".
        return webXml.replace("<param-value>opa.hub.enableGSE</param-value>", "<param-value>" + enableGSE +"</param-value>");
    }

    public static String updateApplicationXML(String deployName, InputStream zipIn) throws IOException, UnsupportedEncodingException {

        String appXML =  StreamUtils.toUTF8String(zipIn);
        // replaceAll treats "{0}" as an escaped literal, but deployName is used as a regex
        // replacement string, so "$" or "\" in it would be read as special characters.
        appXML = appXML.replaceAll("\\{0\\}", deployName);

        return appXML;
    }

    public static String updateWeblogicApplicationXML(String deployName, InputStream zipIn, boolean nonSecureCookie) throws IOException, UnsupportedEncodingException {
        String weblogicXML =  StreamUtils.toUTF8String(zipIn);

        if (nonSecureCookie) {
            // Only the first cookie-secure element that holds true is changed. Whitespace around
            // the value is accepted.
            weblogicXML = weblogicXML.replaceFirst("<cookie-secure>\\s*true\\s*</cookie-secure>", "<cookie-secure>false</cookie-secure>");
        }

        return weblogicXML;
    }

    public static String updateWeblogicXML(String deployName, String jndiName, InputStream zipIn, String webappName, boolean addDataSource, boolean addSecRole, boolean nonSecureCookie) throws IOException, UnsupportedEncodingException {
        String weblogicXML =  StreamUtils.toUTF8String(zipIn);
        // Inserts the context root right after the opening weblogic-web-app tag, kept by $1. For
        // "hr" and "opa-hub" it is "/hr/opa-hub".
        weblogicXML = weblogicXML.replaceFirst("(<weblogic-web-app[^>]*>)", "$1\n\n\t<context-root>/" + deployName + "/" + webappName + "</context-root>");

        weblogicXML = weblogicXML.replaceAll("\\{0\\}", deployName);
        weblogicXML = weblogicXML.replaceAll("\\{1\\}", webappName);

        if (nonSecureCookie) {
            weblogicXML = weblogicXML.replaceFirst("<cookie-secure>\\s*true\\s*</cookie-secure>", "<cookie-secure>false</cookie-secure>");
        }

        if (addDataSource) {
            // The pattern is a regex, so its dots match any character, and only the first match
            // becomes the JNDI name.
            weblogicXML = weblogicXML.replaceFirst("opaHub.ds.opa_1",
                    jndiName);
        }

        return weblogicXML;
    }

    public static String updateLog4j(String deployName, InputStream zipIn, String webappName) throws IOException, UnsupportedEncodingException {
        String log4jXML =  StreamUtils.toUTF8String(zipIn);

        log4jXML = log4jXML.replaceAll("\\{0\\}", deployName);
        log4jXML = log4jXML.replaceAll("\\{1\\}", webappName);

        return log4jXML;
    }

    /**
     * A failure while closing is logged as a warning and does not fail the build.
     */
    private static void closeZipFile(ZipFile file) {
        if(file != null) {
            try {
                file.close();
            } catch (IOException e) {
                log.warn("error closing war file. continuing...", e);
            }
        }
    }


    @Override
    public void printResult() {
        if (this.isSuccess()) {
            // deployDir is only non-null here if exec reached the point of defaulting it or it was
            // given as an argument.
            printlnAndLogInfo("Web applications built to dir: " + Paths.get(deployDir).normalize());
        } else {
            printlnAndLogInfo("Error building web applications.");
            if (this.getErrorMessage() != null) {
                printlnAndLogInfo(this.getErrorMessage());
            }
        }
    }

    @Override
    public void printActionSummary() {
        System.out.println("Action: Build web applications");
        System.out.println("Deployment Name: " + deployName);

        // Reports the key choice from the fields as init left them, before exec changes anything.
        if (noEncryptionKey) {
            System.out.println("Encryption Key: no encryption key specified, default encryption will be used");
        } else {
            if(HubExecUtil.isBlank(encryptionKey)){
                System.out.println("Encryption Key: will be generated");
            }else{
                System.out.println("Encryption Key: specified");
            }
        }

        // The cookie setting is read again from the argument map with the same rule as init.
        String secureCookie = "true".equalsIgnoreCase(this.getArgument("non-secure-cookie")) ? "off" : "on";
        System.out.println("Secure session cookie: " + secureCookie);
    }
}
