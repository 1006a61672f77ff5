package com.oracle.determinations.batch.dataset;

import com.oracle.determinations.batch.config.DeterminationsBatchConfiguration;
import com.oracle.determinations.batch.config.Option;
import com.oracle.determinations.batch.csvset.CSVFolderLoader;
import com.oracle.determinations.batch.csvset.CSVIndexBuilder;
import com.oracle.determinations.batch.csvset.CSVIndexBuilderResult;
import com.oracle.determinations.batch.csvset.CSVLoader;
import com.oracle.determinations.batch.csvset.fastkv.KVReader;
import com.oracle.determinations.batch.dataset.datasource.CsvDataSource;
import com.oracle.determinations.batch.dataset.datasource.DataSource;
import com.oracle.determinations.batch.dataset.datasource.DbDataSource;
import com.oracle.determinations.batch.exceptions.ConfigurationException;
import com.oracle.determinations.batch.exceptions.MetaDataException;
import com.oracle.determinations.batch.io.WorkingDirectory;
import com.oracle.determinations.engine.Engine;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.exceptions.RulebaseLoadException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Builds the DataSet for a run in a fixed order: rulebases first, then metadata from the first
 * rulebase, then the data source, which needs that metadata.
 */
public class BaseDataSetParser implements DataSetParser {
    
    private static final Logger LOGGER = Logger.getLogger(
            BaseDataSetParser.class);
    
    private DeterminationsBatchConfiguration configuration;
    private WorkingDirectory workingDirectory;
    
    public BaseDataSetParser(DeterminationsBatchConfiguration configuration,
            WorkingDirectory workingDirectory) {
        
        LOGGER.debug("Creating base configuration parser");
        
        this.configuration = configuration;
        this.workingDirectory = workingDirectory;
    }

    @Override
    public DataSet initialiseDataSet() {
        
        LOGGER.debug("Initialising dataset");
        
        try {
            // Unchecked cast: the RULEBASE option is taken to hold path strings.
            ArrayList<Rulebase> rulebases = buildRulebases(
                    (Collection<String>)configuration.getCollectionValue(
                    Option.RULEBASE));
            // Metadata is built from the first rulebase only.
            MetaData metaData = buildMetaData(configuration,
                    rulebases.iterator().next());
            DataSource dataSource = buildDataSource(configuration, metaData,
                    workingDirectory);

            return new DataSet(dataSource, metaData, rulebases);
        } catch (IOException ex) {
            // IO failures while building the source surface as ConfigurationException, with the
            // cause's message appended.
            throw new ConfigurationException(
                    "Could not parse configuration options: " + ex.getMessage(),
                    ex);
        }
    }
    
    /**
     * Builds the rulebases for the process.
     *
     * @param rulebasePaths list of String instances referencing the paths of
     * the rulebases to be loaded.
     *
     * @return a list of Rulebase instances, or null if no paths were given.
     */
    protected static final ArrayList<Rulebase> buildRulebases(
            final Collection<String> rulebasePaths) throws ConfigurationException 
    {
        try {
            LOGGER.debug("Building rulebases");
            // Stays null when no paths are given; an empty collection gives an empty list instead.
            ArrayList<Rulebase> result = null;

            if (rulebasePaths != null) {
                result = new ArrayList<>();

                for (String path : rulebasePaths) {
                    // Rulebases keep the collection's iteration order, and the first one drives
                    // the metadata.
                    result.add(Engine.INSTANCE.getRulebase(path));
                }
            }

            return result;
        } catch (RulebaseLoadException ex) {
            throw new ConfigurationException("Could not initialise rulebase",
                    ex);
        }
    }
    
    /**
     * Initialises the data source for the provider.
     *
     * @param configOptions configuration options provided by user.
     * @param metaData meta data for the process.
     * @param workingDirectory working directory for the process.
     *
     * @return an initialised DataSource instance, or null if neither a CSV nor
     * a database source is configured.
     *
     * @exception ConfigurationException data source could not be initialised as
     * provided options were insufficient or invalid.
     */
    protected static final DataSource buildDataSource(
            DeterminationsBatchConfiguration configOptions, MetaData metaData,
            WorkingDirectory workingDirectory) throws ConfigurationException, 
            IOException 
    {
        DataSource result = null;
        // One less than the configured processor count, e.g. 4 processors gives a stride of 3.
        int stride = configOptions.getIntegerValue(Option.PROCESSORS) - 1;
        int offset = configOptions.getIntegerValue(Option.OFFSET);
        int blockSize = configOptions.getIntegerValue(Option.BLOCK_SIZE);
        boolean isSlave = configOptions.isOptionSet(Option.SLAVE);
        char delimiter = configOptions.getCharacterValue(Option.DELIMITER);

        // When both CSV and DATABASE are set, CSV is used.
        if (configOptions.isOptionSet(Option.CSV)) {

            LOGGER.debug("Building CSV data source");

            String inputDirectory = configOptions.getStringValue(Option.CSV);
            String outputDirectory = configOptions.getStringValue(Option.
                    OUTPUT);
            // The key-value index has to exist before the CSV source is created, because its case
            // count and reader are passed in.
            CSVIndexBuilderResult indexRes = buildKVReader(configOptions,
                    metaData, workingDirectory);
            result = new CsvDataSource(metaData, delimiter, inputDirectory,
                            outputDirectory, indexRes.getCaseCount(),
                            indexRes.getKVReader(), stride, offset,
                            blockSize, isSlave);
        } else if (configOptions.isOptionSet(Option.DATABASE)) {

            LOGGER.debug("Building DB data source");

            String dbConnection = configOptions.getStringValue(Option.DATABASE);
            String dbDriver = configOptions.getStringValue(Option.DRIVER);
            String dbDriverSrc = configOptions.getStringValue(Option.
                    DRIVER_SRC);
            String dbProvider = configOptions.getStringValue(Option.
                    DB_PROVIDER);
            String userId = configOptions.getStringValue(Option.USER_ID);
            String password = configOptions.getStringValue(Option.PASSWORD);
            String outputDirectory = configOptions.getStringValue(Option.
                    OUTPUT);
            // LIMIT is read only for a database source.
            int limit = configOptions.getIntegerValue(Option.LIMIT);
            
            result = new DbDataSource(metaData, dbConnection, dbDriver,
                    dbDriverSrc, dbProvider, userId, password, outputDirectory,
                    delimiter, stride, offset, limit, blockSize, isSlave);
        }

        return result;
    }
    
    /**
     * Initialises a KV reader instance using configuration options.
     *
     * @param configOptions command line configuration options.
     *
     * @return a CSVIndexBuilderResult holding the KVReader instance.
     *
     * @exception IOException could not read or write to or from working
     * directory.
     * @exception ConfigurationException could not create KVReader instance with
     * provided configuration options.
     */
    protected static final CSVIndexBuilderResult buildKVReader(
            DeterminationsBatchConfiguration configOptions,
            MetaData metaData, WorkingDirectory workingDirectory) 
            throws ConfigurationException, IOException {
        
        CSVIndexBuilderResult result;

        // The master scans the CSV folder and builds the indexes. A slave opens the existing store
        // at the DB path, so the master's index must be written first.
        if (!configOptions.isOptionSet(Option.SLAVE)) {
            LOGGER.debug("Building KVReader instance for master process");

            String csvFolder = configOptions.getStringValue(Option.CSV);
            char delimiter = configOptions.getCharacterValue(Option.DELIMITER);
            CSVLoader folderLoader = new CSVFolderLoader(delimiter, csvFolder);
            result = CSVIndexBuilder.buildIndexes(metaData, folderLoader, 
                    workingDirectory);
        } else {
            String dbPath = configOptions.getStringValue(Option.DB);

            LOGGER.debug("Building KVReader instance for slave process with "
                    + "dbpath: " + dbPath);

            result = new CSVIndexBuilderResult(new KVReader(new File(dbPath)));
        }

        return result;
    }

    /**
     * Uses the provided configuration options to load the meta data for the
     * process.
     *
     * @param configOptions configuration options provided by user.
     * @param rulebase rulebase definitions for process.
     *
     * @return an instance of the MetaData class.
     *
     * @exception ConfigurationException metadata could not be initialised
     * because some mandatory configuration options were not provided.
     * @exception MetaDataException could not load metadata from data source
     * definitions in data options.
     */
    protected static final MetaData buildMetaData(
            DeterminationsBatchConfiguration configOptions, Rulebase rulebase)
            throws ConfigurationException, MetaDataException {
        
        MetaDataBuilder builder = MetaDataBuilderFactory.getMetaDataBuilder(
                configOptions, null);
        return builder.buildMetadata(rulebase);
    }
}
