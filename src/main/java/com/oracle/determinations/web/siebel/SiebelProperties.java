package com.oracle.determinations.web.siebel;

import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.web.siebel.configuration.encrypter.SiebelPropertiesEncrypter;
import com.oracle.determinations.util.InvalidBase64DataException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;

import javax.crypto.IllegalBlockSizeException;

import org.apache.log4j.Logger;

/**
 * Utility class to get access to configuration parameters for the Siebel
 * adapter.
 */
public final class SiebelProperties {
    /**
     * Loaded by default as the resource "configuration/siebel-data-adapter.properties".
     */
    public static final String DEFAULT_CONFIG_FILE_NAME = "siebel-data-adapter.properties";
    private static final String DEFAULT_CONFIG_FILE_RESOURCE_PATH = "configuration";

    private static final String CONFIG_SIMPLE_CASEID = "simpleCaseID";
    private static final String CONFIG_PROP_POSTFIX = ".configName";
    private static final String EXT_ID_PROP_POSTFIX = ".externalId";
    private static final String OBJECT_MAPPING_PROP_POSTFIX= ".objectMapping";
    /**
     * Milliseconds, so 30000 is a 30 second service call timeout.
     */
    private static final int DEFAULT_SERVICE_TIMEOUT = 30000;


    private String configFilePath = null;


    public static final String PASSWORD_PROP = "password";          // Required password for siebel connection.
    public static final String USERNAME_PROP = "username";              // Required username for siebel connection.

    private static final String URL_PROP              = "URL";                  // Siebel URL

    private static final String SESSION_TYPE_PROP     = "sessionType";          // Session type to use -- defaults to "None"


    // The following properties are optional.
    private static final String DISABLE_SAVE_PROP     = "disableSave";          // Disables saving to siebel - defaults to false
    private static final String DISABLE_LOAD_PROP     = "disableLoad";          // Disables loading from siebel data adapter
    private static final String DISABLE_PRESEED_PROP  = "disablePreseed";       // Disables preseeding rulebase with siebel data
    private static final String SERVICE_TIMEOUT_PROP  = "serviceTimeout";       // Timeout for Siebel service call in milliseconds.

    //
    // Support for extra Siebel client configuration properties
    //
    private String password;
    private String username;
    private String url;
    private String sessionType = "None";
    private boolean simplecaseId = false;
    private boolean disableSave = false;
    private boolean disableLoad = false;
    private boolean disablePreseed = false;
    private int serviceTimeout = DEFAULT_SERVICE_TIMEOUT;
    
    //
    // The extended properties for the configuration file
    //
    private OPAExtendedProperties properties;



    //
    // Log facility.
    //
    private Logger log = Logger.getLogger(SiebelProperties.class);

    //
    // Singleton instance of this class
    //
    private static SiebelProperties INSTANCE;

    /**
     * Gets the singleton instance of SiebelProperties, instantiating one if
     * not already instantiated. This enforces the singleton pattern.
     * @return Singleton instance
     */
    public static SiebelProperties getInstance() {
        // The instance is created lazily, and the properties file is read on the first call.
        if (INSTANCE == null) {
            INSTANCE = new SiebelProperties();
        }
        return INSTANCE;
    }

    /**
     * Only used for testing.
     * @param configFile configuration file to load
     * @return a new instance loaded from the given file
     */
    public static SiebelProperties getTestInstance( File configFile) {
        // Each call returns a fresh instance loaded from a file path. It bypasses and does not
        // replace the singleton.
        return new SiebelProperties( configFile );
    }

    /**
     * Constructor for SiebelProperties.
     *
     * Loads the default configuration file.
     */
    private SiebelProperties() {
       this( DEFAULT_CONFIG_FILE_RESOURCE_PATH + "/" + DEFAULT_CONFIG_FILE_NAME );
    }

    /**
     * Loads the configuration from the given resource path.
     * @param configPath resource path of the configuration file
     */
    private SiebelProperties( String configPath ) {
        this.configFilePath = configPath;
        log.debug("Config File path : " + configPath );

        // The resource-path constructor and the file constructor differ only in the second
        // argument passed to loadProperties.
        properties = loadProperties(configFilePath, true);

        parseProperties();
        
        log.debug( this.toString() );
    }

    /**
     * Loads the configuration from the given file.
     * @param configFile configuration file
     */
    private SiebelProperties( File configFile ) {
        this.configFilePath= configFile.getAbsolutePath();

        log.debug("Config File path : " + configFilePath );

        properties = loadProperties( configFilePath, false );

        parseProperties();
    }
    
    /**
     * The required properties are checked in order: password, username, then URL. An
     * InterviewEngineException is thrown for the first one that is missing or empty, which stops
     * construction.
     */
    private void parseProperties() {
        
        //
        // Grab required credentials for login to Siebel
        //
        this.password = properties.getString( PASSWORD_PROP );
        if ((password == null) || (password.equals("")))
            propertyNotFoundFatal(PASSWORD_PROP);


        //
        // Next, check that password is encrypted.
        //
        if (!SiebelPropertiesEncrypter.isEncrypted(password)) {
            log.warn("Password stored in siebel properties file is not encrypted. Run encryption tool on file to remedy this.");
        }
        else {
            try {
                password = SiebelPropertiesEncrypter.decrypt(password);
            } catch (IllegalBlockSizeException ibse) {
                log.error("Cannot decrypt password.");
                throw new InterviewEngineException("Cannot decrypt password in Siebel Data adapter property file: " + configFilePath);
            } catch (InvalidBase64DataException e) {
                log.error("Cannot decrypt password.");
                throw new InterviewEngineException("Cannot decrypt password in Siebel Data adapter property file: " + configFilePath);
            }
        }


        this.username = properties.getString( USERNAME_PROP );
        if ((username == null) || (username.equals("")))
            propertyNotFoundFatal(USERNAME_PROP);


        //
        // Next, check that username is encrypted.
        //
        if (!SiebelPropertiesEncrypter.isEncrypted(username)) {
            log.warn("Username stored in siebel properties file is not encrypted. Run encryption tool on file to remedy this.");
        } else {
            try {
                username = SiebelPropertiesEncrypter.decrypt(username);
            } catch (IllegalBlockSizeException ibse) {
                log.error("Cannot decrypt username.");
                throw new InterviewEngineException("Cannot decrypt username in Siebel Data adapter property file: " + configFilePath);
            } catch (InvalidBase64DataException e) {
                log.error("Cannot decrypt username.");
                throw new InterviewEngineException("Cannot decrypt username in Siebel Data adapter property file: " + configFilePath);
            }

        }


        this.url = properties.getString( URL_PROP );
        if ((url == null) || (url.equals("")))
            propertyNotFoundFatal(URL_PROP);


        // Optional session state - default is "None".

        sessionType = properties.getString(SESSION_TYPE_PROP, sessionType );

        disableSave     = properties.getBoolean( DISABLE_SAVE_PROP, disableSave );
        disableLoad     = properties.getBoolean( DISABLE_LOAD_PROP, disableLoad );
        disablePreseed  = properties.getBoolean( DISABLE_PRESEED_PROP, disablePreseed );

        simplecaseId    = properties.getBoolean(CONFIG_SIMPLE_CASEID, simplecaseId);

        serviceTimeout = properties.getInteger(SERVICE_TIMEOUT_PROP, serviceTimeout);
    }


    public String getURL()
    {
        return this.url;
    }

    public String getUsername()
    {
        return this.username;
    }

    public String getPassword()
    {
        return this.password;
    }

    public String getSessionType() {
        return sessionType;
    }

    /**
     * True if save disabled for siebel
     */
    public boolean isSaveDisabled() {
        return disableSave;
    }

    /**
     * True if load disabled for siebel
     */
    public boolean isLoadDisabled() {
        return disableLoad;
    }

    /**
     * True if preseed disabled for siebel
     */
    public boolean isPreseedDisabled() {
        return disablePreseed;
    }
    
    public boolean isSimpleCaseId() {
        return this.simplecaseId;
    }

    /**
     * Retrieve the configuration to use, based on the rule model name.
     * Falls back to the rulebase name if none is configured.
     */
    public String getConfiguration( String rulebaseName) {

        /**
         * retrieve the config to used from the DS properties file. For
         * example, with "Models.LoanRules"=Loans:
         * Models.LoanRules.configName=LoanConfig In this example the config name
         * to use will be "LoanConfig"
         */
        String config = properties.getString(rulebaseName +  CONFIG_PROP_POSTFIX);
            
        if(config == null) {
            log.debug("No configuration defined for rulebase " + rulebaseName);
            config = rulebaseName;
        }
        
        return config;
    }

    public String getExternalIDAttribute(String rulebaseName) {
        // Returns null when "<rulebaseName>.externalId" is not set, with no fallback.
        String config = properties.getString( rulebaseName +  EXT_ID_PROP_POSTFIX);
        return config;
    }

    public String getObjectMappingAttribute(String rulebaseName) {
        // Returns null when "<rulebaseName>.objectMapping" is not set.
        String config = properties.getString( rulebaseName +  OBJECT_MAPPING_PROP_POSTFIX);
        return config;
    }

    private void propertyNotFoundFatal(String propertyName) {
        // '{0}' is the property key and '{1}' is the path the configuration was loaded from.
        throw new InterviewEngineException( MessageFormat.format("No {0} property defined in Siebel Data adapter property file: {1}", propertyName, configFilePath));
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("SiebelProperties {");
        sb.append(" URL_PROP = '").append(url).append('\'');
        sb.append(", USERNAME_PROP = '").append(username).append('\'');
        // The password is always masked.
        sb.append(", PASSWORD_PROP = '").append("****").append('\'');
        sb.append(", SESSION_TYPE_PROP = '").append(sessionType).append('\'');
        sb.append(", DISABLE_SAVE_PROP = ").append(disableSave);
        sb.append(", DISABLE_LOAD_PROP = ").append(disableLoad);
        sb.append(", DISABLE_PRESEED_PROP = ").append(disablePreseed);
        sb.append(", SERVICE_TIMEOUT_PROP = ").append(serviceTimeout);
        sb.append('}');
        return sb.toString();
    }

    public int getServiceTimeout() { return serviceTimeout; }

    /**
     * Loads a properties file, read as UTF-8, from the class path or from the file system. A
     * missing file throws IllegalArgumentException.
     * @param path resource path or file path
     * @param loadFromResourceStream true to load from the class path
     */
    public static OPAExtendedProperties loadProperties(String path, boolean loadFromResourceStream) {
        InputStream in = null;
        try {
            if (loadFromResourceStream) {
                in = SiebelProperties.class.getClassLoader().getResourceAsStream(path);
            } else if (new File(path).isFile()) {
                in = new FileInputStream(path);
            }
            if (in == null) {
                throw new IllegalArgumentException("Could not find file or resource at '" + path + "'.");
            }
            OPAExtendedProperties props = new OPAExtendedProperties();
            props.load(in, "utf-8");
            return props;
        } catch (IOException ex) {
            throw new UncheckedIOException("Could not load file or resource at '" + path + "'.", ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
