/*
 * Declares three getters that supply the batch configuration options, the entity mapping set and
 * the list of parameters, and each of them may fail with a ConfigurationException.
 */
package com.oracle.determinations.batch.dataset;

import com.oracle.determinations.batch.config.DeterminationsBatchConfiguration;
import com.oracle.determinations.batch.dataset.mapping.EntityMappingSet;
import com.oracle.determinations.batch.exceptions.ConfigurationException;

import java.util.List;

public interface ConfigurationParser {
	
	public DeterminationsBatchConfiguration getConfigurationOptions() throws ConfigurationException;
	
	public EntityMappingSet getEntityMappingSet() throws ConfigurationException;
	
	public List<Parameter> getParameters() throws ConfigurationException;

}
