package com.oracle.determinations.batch.config;

import com.oracle.determinations.batch.dataset.ConfigurationParser;
import com.oracle.determinations.batch.dataset.Parameter;
import com.oracle.determinations.batch.dataset.mapping.EntityMappingSet;
import com.oracle.determinations.batch.exceptions.ConfigurationException;
import com.oracle.determinations.util.io.TimedInputStreamReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses configuration information from an input stream.
 * 
 */
public class InputStreamConfigurationParser implements ConfigurationParser {
	/** the logger for this class */
	private static final Logger LOGGER = LogManager.getLogger(InputStreamConfigurationParser.class);
	
	/** the maximum number of lines allowed to be read in */
	private static final int MAX_READ_LINES = 50;
	
	/** the configuration to modify with parsed results */
	private final DeterminationsBatchConfiguration configuration;
	
	/** the input stream to receive configuration from */
	private final InputStream inputStream;
	
	/** the maximum time to read from the input stream, in seconds */
	private final int maxReadSeconds;
	
	/**
	 * @param configuration the configuration to modify
	 * @param inputStream the input stream to read from
	 * @param maxReadSeconds the maximum time to read from the stream, in seconds
	 */
	public InputStreamConfigurationParser(DeterminationsBatchConfiguration configuration, InputStream inputStream, int maxReadSeconds) {
		this.configuration = configuration;
		this.inputStream = inputStream;
		this.maxReadSeconds = maxReadSeconds;
	}

	/**
	 * @see com.oracle.determinations.batch.dataset.ConfigurationParser#getConfigurationOptions()
	 */
	@Override
	public DeterminationsBatchConfiguration getConfigurationOptions()
			throws ConfigurationException {
		LOGGER.debug("Reading configuration from input stream. Maximum reading time: " + this.maxReadSeconds + " seconds");
		
		// The reader is bounded both by maxReadSeconds and by MAX_READ_LINES (50 lines).
		TimedInputStreamReader inputReader = new TimedInputStreamReader(this.inputStream, this.maxReadSeconds, MAX_READ_LINES, Boolean.TRUE);

		try {
			String[] inputStrings = inputReader.readInputStream();
			
			//Use the string array parser to parse the strings and return the configuration
			StringArrayConfigurationParser argsParser = new StringArrayConfigurationParser(this.configuration, inputStrings);
			// The lines read are parsed as an argument array by the string array parser, which
			// writes into the same configuration object.
			return argsParser.getConfigurationOptions();
		} catch (Exception ex) {
			String message = "Configuration could not be read from the input stream";
			// Only the message is logged here; the stack trace travels with the thrown exception.
			LOGGER.error(message + ": " + ex.getMessage());
			throw new ConfigurationException(message, ex);
		}
	}

	/**
	 * @see com.oracle.determinations.batch.dataset.ConfigurationParser#getEntityMappingSet()
	 */
	@Override
	public EntityMappingSet getEntityMappingSet() throws ConfigurationException {
		//No entity mappings are read from the input stream; return an empty set
		return new EntityMappingSet();
	}

	/**
	 * @see com.oracle.determinations.batch.dataset.ConfigurationParser#getParameters()
	 */
	@Override
	public List<Parameter> getParameters() throws ConfigurationException {
		//No parameters are read from the input stream
		return new ArrayList<>();
	}

}
