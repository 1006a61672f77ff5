package com.oracle.determinations.batch.dataset;

import com.oracle.determinations.batch.config.DeterminationsBatchConfiguration;
import com.oracle.determinations.batch.config.Option;
import com.oracle.determinations.batch.csvset.CSVFolderLoader;
import com.oracle.determinations.batch.dataset.mapping.EntityMappingSet;
import com.oracle.determinations.batch.exceptions.MetaDataException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A factory class that prepares a MetaData builder for usage during data processing from the supported input data sources and
 * according to the provided configuration details
 *
 */
public class MetaDataBuilderFactory {

    private static final Logger LOGGER = LogManager.getLogger(MetaDataBuilderFactory.class);

    /**
     * Static factory only; never instantiated.
     */
    private MetaDataBuilderFactory() {
        // private constructor
    }

    /**
     * Checks for the data source provided during the configuration to prepare its meta-data builder
     * accordingly
     *
     * @param configOptions - the configuration details
     * @param entityMappingSet
     * @return a {@link MetaDataBuilder} for the provided source
     */
    public static final MetaDataBuilder getMetaDataBuilder(
            DeterminationsBatchConfiguration configOptions, EntityMappingSet entityMappingSet) {

        // CSV wins when both CSV and database options are set. The CSV headers are read from the
        // input folder here, before any meta-data is built.
        if (configOptions.isOptionSet(Option.CSV)) {
            LOGGER.debug("Preparing CSV meta-data builder");
            String inputDirectory = configOptions.getStringValue(Option.CSV);
            char delimiter = configOptions.getCharacterValue(Option.DELIMITER);

            CSVFolderLoader folderLoader = new CSVFolderLoader(delimiter, inputDirectory);
            return new CSVMetaDataBuilder(folderLoader.getHeaders(), entityMappingSet,
                    configOptions.getStringValue(Option.BASE));

        } else if (configOptions.isOptionSet(Option.DATABASE)) {
            LOGGER.debug("Preparing DB meta-data builder");
            return new XMLMetaDataBuilder(configOptions.getStringValue(Option.BASE), entityMappingSet);

        }
        else
        {
            // Reached when neither a CSV folder nor a database is configured.
            throw new MetaDataException("The data source configuration details are incomplete");
        }
    }
}
