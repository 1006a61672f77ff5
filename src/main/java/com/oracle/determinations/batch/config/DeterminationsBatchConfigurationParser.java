package com.oracle.determinations.batch.config;

import com.oracle.determinations.batch.CaseOutput;
import com.oracle.determinations.batch.CaseProvider;
import com.oracle.determinations.batch.dataset.ConfigurationParser;
import com.oracle.determinations.batch.dataset.Context;
import com.oracle.determinations.batch.dataset.ContextParser;
import com.oracle.determinations.batch.dataset.Parameter;
import com.oracle.determinations.batch.dataset.mapping.EntityMappingSet;
import com.oracle.determinations.batch.exceptions.ConfigurationException;
import com.oracle.determinations.batch.io.WorkingDirectory;
import com.oracle.determinations.batch.local.SlaveSet;
import com.oracle.determinations.util.RuntimeUtil;
import com.oracle.determinations.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parser for DeterminationsBatchConfiguration.
 */
public class DeterminationsBatchConfigurationParser {

	/** the logger for this class */
	private static final Logger LOGGER = LogManager.getLogger(DeterminationsBatchConfiguration.class);

	/** The default XML configuration filename */
	public static final String DEFAULT_CONFIG_FILE = "config.xml";

	/** The default csv input directory if no input is specified */
	private static final String DEFAULT_CSV_DIR = "csv";

	/** The default csv output directory if no output is specified */
	private static final String DEFAULT_CSV_OUT_DIR = "csv.out";

	/** The default database offset */
	private static final Integer DEFAULT_OFFSET = new Integer(0);

	/** The default database blocksize */
	private static final Integer DEFAULT_BLOCKSIZE = new Integer(800); 

	/** The default CSV delimiter */
	private static final Character DEFAULT_DELIMITER = new Character(',');

	/** the configuration */
	private final DeterminationsBatchConfiguration config;

	/** the working directory to use */
	private final WorkingDirectory workingDirectory;

	/** the slave set to use, null if not running against slaves */
	private final SlaveSet slaveSet;

	/** the context to access after parsing */
	private Context context;

	/**
	 * @param configuration the configuration to parse into
	 * @param workingDirectory the working directory to use
	 * @param slaveSet the slave set to use
	 */
	public DeterminationsBatchConfigurationParser(DeterminationsBatchConfiguration configuration, WorkingDirectory workingDirectory, SlaveSet slaveSet) {
		this.config = configuration;
		this.workingDirectory = workingDirectory;
		this.slaveSet = slaveSet;
	}

    /**
     * Helper method that checks whether or not a default configuration file exists.
     *
     * @return true if a default config.xml is detected
     */
    public static boolean defaultConfigFileExists() {
    	File f = new File(DEFAULT_CONFIG_FILE);
	    return f.exists();
    }

    /**
     * @throws ConfigurationException if there is a problem with the configuration
     */
    public void parseConfiguration() {
    	// This is null when no config option was given.
    	String configFileName = this.config.getStringValue(Option.CONFIG);
    	boolean hasConfigFile = false;

    	//If no config file is set, fall back to the default if it exists
    	if (configFileName != null) {
    		hasConfigFile = true;
    	} else {
    		// Without an explicit file, config.xml in the current directory is used only if it
    		// exists. The name is set either way but is read only when hasConfigFile is true.
    		File f = new File(DEFAULT_CONFIG_FILE);
    	    hasConfigFile = f.exists();
    	    configFileName = DEFAULT_CONFIG_FILE;
    	}
    	
    	EntityMappingSet entityMappingSet = null;
		List<Parameter> parameterList = null;
		
    	if (hasConfigFile) {
	        //Using XML config file
	        ConfigurationParser parser = new XMLConfigurationParser(this.config, new File(configFileName));
	        // The parser writes the file's options into this.config, so the return value is not
	        // needed. This must happen before validation, which checks those options.
	        parser.getConfigurationOptions();
	
	        //Create entity mapping set
	        entityMappingSet = parser.getEntityMappingSet();			
	        parameterList = parser.getParameters();	    
    	} else {
    		// Empty mappings and parameters give the context parser non-null inputs when there is
    		// no configuration file.
    		entityMappingSet = new EntityMappingSet();
    		parameterList = new ArrayList<>();
    	}

    	//Validate the configuration
        validateConfiguration(this.config);

        //Parse the context
        ContextParser contextParser = new ContextParser(this.config, entityMappingSet, parameterList, this.workingDirectory, this.slaveSet);
        // Validation above also fills in defaults (output, input, delimiter, processors,
        // blocksize, offset, limit), so it has to run before the context is built from this
        // configuration.
        this.context = contextParser.parseContext();
    }

    /**
     * Gets the parsed configuration.
     *
     * @return the parsed configuration.
     */
    public DeterminationsBatchConfiguration getConfiguration() {
		return this.config;
	}

    /**
     * Gets the case provider.
     *
     * @return the case provider.
     */
    public CaseProvider getCaseProvider() {
    	// context is null until parseConfiguration has completed, so these getters throw
    	// NullPointerException if called earlier.
    	return this.context.getCaseProvider();
    }

    /**
     * Gets the case output.
     *
     * @return the case output.
     */
    public CaseOutput getCaseOutput() {
    	return this.context.getCaseOutput();
    }

    /**
     * Gets the total case count.
     *
     * @return the total case count.
     */
    public int getTotalCaseCount() {
    	return this.context.getTotalCaseCount();
    }

    /**
     * Gets the total local case count
     *
     * @return the local case count
     */
    public int getLocalCaseCount() {
    	return this.context.getLocalCaseCount();
    }

    /**
     * Validates the specified configuration.
     *
	 * @param configuration the DeterminationsBatchConfiguration to validate
     *
     * @throws ConfigurationException failure to validate the configuration
     */
    public static void validateConfiguration(DeterminationsBatchConfiguration configuration) {

        //Check for rulebase being set
        if (!configuration.isOptionExplicitlySet(Option.RULEBASE)) {
            // Only an explicit rulebase counts here; a default value would not satisfy this check.
            throw new ConfigurationException("No rulebase specified");
        }

        //Check if coverage folder is set but blank
        if (configuration.isOptionExplicitlySet(Option.COVERAGE)) {
        	String coverageDir = configuration.getStringValue(Option.COVERAGE);

            if (StringUtil.isBlank(coverageDir)) {
               throw new ConfigurationException("Coverage cannot be blank");
            }
        }

        //Check if there is a database connection defined
        if (configuration.isOptionExplicitlySet(Option.DATABASE)) {

            // Database and CSV input are mutually exclusive.
            if (configuration.isOptionExplicitlySet(Option.CSV)){
                //Only one input type can be defined.
                throw new ConfigurationException("Only one input can be defined");
            }

            if (!configuration.isOptionExplicitlySet(Option.DRIVER)) {
                //Check if database driver is set.
                throw new ConfigurationException("No Database Driver defined for database connection");
            }
            
            //A configuration file defining the table mappings is required
            if (!configuration.isOptionExplicitlySet(Option.CONFIG) &&
            	!defaultConfigFileExists()) {
            	// Database input needs table mappings, so either an explicit config option or a
            	// config.xml in the current directory must be present.
            	throw new ConfigurationException("Database connection arguments found. Please provide a configuration file defining the table mappings");
            }

        } else if (configuration.isOptionExplicitlySet(Option.DBOUTPUT) ||
                   configuration.isOptionExplicitlySet(Option.DRIVER)  ||
                   configuration.isOptionExplicitlySet(Option.DRIVER_SRC) ||
                   configuration.isOptionExplicitlySet(Option.PASSWORD) ||
                   configuration.isOptionExplicitlySet(Option.USER_ID) ||
                   configuration.isOptionExplicitlySet(Option.DB_PROVIDER)){

            //Database arguments found, but no database URL.
            throw new ConfigurationException("Database connection arguments found. Please define a database URL.");

        }

        //Check for Output directory - database data output will not need a directory.
        Option[] outputs = {Option.OUTPUT, Option.COVERAGE, Option.EXPORT, Option.DBOUTPUT, Option.ANALYSIS_ID};
        // This counts explicit outputs, and the analysis id counts as one. Coverage and export
        // throw as soon as they are found, so only output, dboutput and analysis id reach the
        // final count. For example, output plus dboutput gives 2 and fails.
        int count = 0;
        
        //Only one output type can be defined at any given time.
        for(Option o: outputs) {
        	if(configuration.isOptionExplicitlySet(o)) {
        		count++;
        		
        		if (o == Option.COVERAGE) {
        				throw new ConfigurationException("The coverage data output type is not supported by this version");
        		} else if (o == Option.EXPORT) {
        				throw new ConfigurationException("The session data output type is not supported by this version");
        		}
        	}
        }

        if(count > 1) {
            //Definition of more than one output type, error.
            throw new ConfigurationException("Only one type of output can be defined");
        } else if(count == 0) {
            //Definition of neither output type, set default to csv
            LOGGER.debug("setting default CSV output directory to " + DEFAULT_CSV_OUT_DIR);
            // This is set as a default, not explicitly, so the input/output clash check below does
            // not apply to this directory.
            configuration.setDefaultValue(Option.OUTPUT, DEFAULT_CSV_OUT_DIR);
        }
        
        //Analysis output definition
        if(configuration.isOptionExplicitlySet(Option.ANALYSIS_ID)) {

        	//Analysis DB URL check
        	if(!configuration.isOptionExplicitlySet(Option.ANALYSIS_DB)) {
        		throw new ConfigurationException("No database defined for analysis output");
        	}

        	if(!configuration.isOptionExplicitlySet(Option.ANALYSIS_DRV)) {
        		throw new ConfigurationException("No database driver defined for analysis output");
        	}
        } else if(configuration.isOptionExplicitlySet(Option.ANALYSIS_DB)  ||
    			  configuration.isOptionExplicitlySet(Option.ANALYSIS_DRV) ||
    			  configuration.isOptionExplicitlySet(Option.ANALYSIS_DRV_SRC) ||
    			  configuration.isOptionExplicitlySet(Option.ANALYSIS_UID) ||
    			  configuration.isOptionExplicitlySet(Option.ANALYSIS_PWD)) {
    		//an analysis id is required
        	throw new ConfigurationException("Analysis database arguments found without an analysis id. Please complete the analysis output configuration");
        }

        //Set default input
        if(!configuration.isOptionExplicitlySet(Option.DATABASE) && !configuration.isOptionExplicitlySet(Option.CSV)) {
            LOGGER.debug("setting default CSV directory to " + DEFAULT_CSV_DIR);
            // This is also a default, so the clash check below skips the default input directory.
            configuration.setDefaultValue(Option.CSV, DEFAULT_CSV_DIR);
        }

        //Set default CSV delimiter
        if (!configuration.isOptionExplicitlySet(Option.DELIMITER)){
        	configuration.setDefaultValue(Option.DELIMITER, DEFAULT_DELIMITER);
        }

        //Check for input and output directory's location.
        //Prevent overwriting of data in original CSV files.
        if(configuration.isOptionExplicitlySet(Option.CSV) && configuration.isOptionExplicitlySet(Option.OUTPUT)) {
            File csvIn = new File(configuration.getStringValue(Option.CSV)).getAbsoluteFile();
            File csvOut = new File(configuration.getStringValue(Option.OUTPUT)).getAbsoluteFile();

            // Both paths are made absolute and normalized before comparing, so csv and
            // ./csv are treated as the same.
            if(csvIn.toPath().normalize().compareTo(csvOut.toPath().normalize()) == 0) {
                throw new ConfigurationException("CSV output cannot be written to the CSV input location. Please revise the input and output configuration options.");
            }
        }

        //Check if slaves are set if database instances is set
        if (configuration.isOptionSet(Option.DB) && !configuration.isOptionSet(Option.SLAVE)) {
        	throw new ConfigurationException("Cannot have option "+Option.DB.getLabel()+" unless "+Option.SLAVE.getLabel()+" is also set");
        }
        
        //Configure number of processors to use
        if(configuration.isOptionExplicitlySet(Option.PROCESSORS)) {
            Integer proc = configuration.getIntegerValue(Option.PROCESSORS);

            //Error checking for processor value
            if (proc < 1) {
                throw new ConfigurationException("processors cannot be less than 1");
            }            
        } else {
        	// The default processor count comes from the system and is not range-checked.
        	configuration.setDefaultValue(Option.PROCESSORS, new Integer(RuntimeUtil.getSystemProcessorCount()));
        }

        //Configure the database blocksize
        if(configuration.isOptionExplicitlySet(Option.BLOCK_SIZE)) {
            Integer blockSize = configuration.getIntegerValue(Option.BLOCK_SIZE);

            //Error checking for blocksize value
            if (blockSize < 1) {
            	throw new ConfigurationException("blocksize cannot be less than 1");
            }
        } else {
        	configuration.setDefaultValue(Option.BLOCK_SIZE, DEFAULT_BLOCKSIZE);
        }
        
        //Configure context limits to process
        if(configuration.isOptionExplicitlySet(Option.OFFSET)) {
            Integer offset = configuration.getIntegerValue(Option.OFFSET);

            //Error checking for offset value
            if (offset < 0) {
            	throw new ConfigurationException(Option.OFFSET.getLabel()+" cannot be less than 0");
            }
        } else {
        	configuration.setDefaultValue(Option.OFFSET, DEFAULT_OFFSET);
        }

        if(configuration.isOptionExplicitlySet(Option.LIMIT)) {
        	// A limit is accepted only with database input and is rejected for CSV input.
        	if(!configuration.isOptionExplicitlySet(Option.DATABASE)) {
        		throw new ConfigurationException(Option.LIMIT.getLabel()+" can only be used with Database input");
        	}

            // Values from -1 upward are accepted, so 0 passes.
            Integer limit = configuration.getIntegerValue(Option.LIMIT);

            //Error checking for limit value
            if (limit < -1) {
            	throw new ConfigurationException(Option.LIMIT.getLabel()+" cannot be less than -1");
            }            
        } else if (configuration.isOptionExplicitlySet(Option.DATABASE)) {
        	// The default limit of -1 is set only for database input; CSV input leaves LIMIT
        	// unset.
        	configuration.setDefaultValue(Option.LIMIT, -1);
        }
    }
}
