package com.oracle.determinations.batch.config;

import com.oracle.determinations.batch.dataset.ConfigurationParser;
import com.oracle.determinations.batch.exceptions.ConfigurationException;

import org.apache.log4j.Logger;

/**
 * Initialise configuration options from a list of arguments such as taken directly from main(String[] args)
 */
public class CmdLineConfigurationParser implements ConfigurationParser {
    private static final Logger log = Logger.getLogger(CmdLineConfigurationParser.class);
    /** configuration arguments. */
    private String[] args;
    DeterminationsBatchConfiguration configuration ;
    
    /**
     * Creates a new command line configuration parser.
     *
     * @param configuration configuration to fill with the parsed options
     * @param args arguments to parse.
     */
    public CmdLineConfigurationParser(DeterminationsBatchConfiguration configuration, String[] args) {
        this.args = args;
		this.configuration = configuration ;
    }

    /**
     * Parse the command line. {@inheritDoc}
     */
    public DeterminationsBatchConfiguration getConfigurationOptions() {
        log.debug("Initialising configuration from argument array");
        
        for (int i = 0; i < args.length; i++) {

            String argName = args[i];

            // Unknown options are rejected rather than ignored, so a misspelt option stops the
            // run.
            Option option = Option.getOption(argName);
            if (option == null) {
                throw new ConfigurationException("Unsupported configuration option: " + argName);
            }

            Object value = null;

            if (option.isValueExpected()) {
                // A value-taking option consumes the next argument as its value, so the loop skips
                // it on the next pass. When the option is the last argument, i now equals
                // args.length and this check throws. For example, with args of length 1, i becomes
                // 1 and 1 < 2.
                i++;
                if (args.length < i + 1) {
                    throw new ConfigurationException("No value specified for configuration " + argName);
                }

                String argValue = args[i];

                try {
                    value = option.parseValue(argValue);
                } catch (IllegalArgumentException ex) {
                    throw new ConfigurationException(
                        "Illegal value for option " + argName + ": " + argValue, ex);
                }
            } else {
                // Option without a value == flag
                value = Boolean.TRUE;
            }
            
            //BP_SLAVE is a compound type. Each entry is also added to a collection of slave parameters.
            if ( option == Option.BP_SLAVE )
            {
            	// The value of BP_SLAVE is cast to String, so its parseValue must yield a String.
            	// Every occurrence is added to the slave parameters, as well as being stored
            	// through setValue below.
            	configuration.addSlaveSystemParam((String)value) ;
            }
            configuration.setValue(option, value);
        }

        return configuration;
    }
}
