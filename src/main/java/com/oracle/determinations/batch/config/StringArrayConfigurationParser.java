package com.oracle.determinations.batch.config;

import com.oracle.determinations.batch.dataset.ConfigurationParser;
import com.oracle.determinations.batch.dataset.Parameter;
import com.oracle.determinations.batch.dataset.mapping.EntityMappingSet;
import com.oracle.determinations.batch.exceptions.ConfigurationException;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  Implementation of a ConfigurationParser that extracts the
 *  configuration options from a String array, typically passed
 *  as an argument to a program.
 *  <p>
 *  Exceptions should only be thrown if there's an issue with the
 *  contents of the String array itself. If the parsed valued need
 *  validating any further this should be done by the batch processor. 
 */
public class StringArrayConfigurationParser implements
    ConfigurationParser {
	
	private static final Logger log = LogManager.getLogger(StringArrayConfigurationParser.class);
	

	/**
	 * Sequential list of the arguments supplied as a string array
	 */
	private String[] args;
	
	DeterminationsBatchConfiguration configuration;
	
	/**
	 * Creates a new instance and initialises it with the String array from 
	 * which the configuration options are to be extracted.
	 * 
	 * @param configuration - the configuration object to which the parse values
	 * should be added
	 * @param args the arguments for this process
	 */
	public StringArrayConfigurationParser(DeterminationsBatchConfiguration configuration, String[] args) {
		this.args = args;
		this.configuration = configuration;
	}
	
	
	/**
	 * Arguments are read strictly left to right as label, then value if the option expects one.
	 * The first unknown label or bad value aborts the whole parse. An empty array leaves the
	 * configuration unchanged.
	 */
	@Override
	public DeterminationsBatchConfiguration getConfigurationOptions() {
		log.debug("Reading configuration from string array");

		for (int index=0; index<args.length; index++) {
			// Check if it's supported
			String arg = args [index];
			Option option = Option.getOption(arg);
			
			if (option == null) {
				throw new ConfigurationException("Unsupported configuration option: " + arg);
			} else { // else supported option
				Object value = null;
				if (option.isValueExpected()) {
					// The value is always the next argument, even if it looks like an option. For
					// example, "--csv --help" sets CSV to "--help".
					index++;
					// Bounds check after the increment. For example, with args {"--csv"} the index
					// becomes 1 and length 1 < 2, so this throws.
					if (args.length < index+1) {
						throw new ConfigurationException("No value specified for configuration " + arg);
					}
					
					// Check the value is of the right type
					String argValue = args[index];
					try {
						value = option.parseValue(argValue);
					} catch (IllegalArgumentException ex) {
						throw new ConfigurationException("Illegal value for option " + arg + ": " + argValue, ex);
					}
				} else { // else no value expected
					// Flags are stored as Boolean.TRUE so getBooleanValue can read them. An absent
					// flag is never stored.
					value = Boolean.TRUE;
				}
				
				// Every occurrence is also passed to addSlaveSystemParam, as the raw string from
				// the string-type parse, before the regular setValue call.
				if (option == Option.BP_SLAVE) {
					configuration.addSlaveSystemParam((String) value);
				}
				configuration.setValue(option, value);
				
			}
		}
		
		return this.configuration;
	}


	@Override
	public EntityMappingSet getEntityMappingSet() {
		// A string array carries no mappings or parameters. Each call returns a new empty
		// instance.
		return new EntityMappingSet();
	}


	@Override
	public List<Parameter> getParameters() {
		return new ArrayList<Parameter>();
	}
}
