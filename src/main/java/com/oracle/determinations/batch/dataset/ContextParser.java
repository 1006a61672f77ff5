package com.oracle.determinations.batch.dataset;

import com.oracle.determinations.batch.CaseOutput;
import com.oracle.determinations.batch.CaseProvider;
import com.oracle.determinations.batch.config.DeterminationsBatchConfiguration;
import com.oracle.determinations.batch.config.Option;
import com.oracle.determinations.batch.csvset.CSVFolderLoader;
import com.oracle.determinations.batch.csvset.CSVIndexBuilder;
import com.oracle.determinations.batch.csvset.CSVIndexBuilderResult;
import com.oracle.determinations.batch.csvset.CSVOutput;
import com.oracle.determinations.batch.csvset.fastkv.KVReader;
import com.oracle.determinations.batch.dataset.datasource.CsvDataSource;
import com.oracle.determinations.batch.dataset.datasource.DataSource;
import com.oracle.determinations.batch.dataset.datasource.DbDataSource;
import com.oracle.determinations.batch.dataset.mapping.EntityMappingSet;
import com.oracle.determinations.batch.dataset.parser.DataSourceFormatter;
import com.oracle.determinations.batch.dataset.parser.DefaultDataSourceFormatter;
import com.oracle.determinations.batch.dataset.parser.ValueFormatter;
import com.oracle.determinations.batch.dataset.provider.DataInterface;
import com.oracle.determinations.batch.dataset.provider.SetBinder;
import com.oracle.determinations.batch.dbset.ConnectionFactory;
import com.oracle.determinations.batch.exceptions.ConfigurationException;
import com.oracle.determinations.batch.io.WorkingDirectory;
import com.oracle.determinations.batch.local.SlaveSet;
import com.oracle.determinations.batch.output.AnalysisOutput;
import com.oracle.determinations.batch.output.CoverageOutput;
import com.oracle.determinations.batch.output.DbOutput;
import com.oracle.determinations.batch.output.SessionDataOutput;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.exceptions.RulebaseLoadException;
import com.oracle.determinations.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns the batch configuration into a Context. It loads the rulebase, builds the meta data and
 * parameter set from it, then builds the input data source, the case provider over that source,
 * and the output writer chosen by the first matching output option.
 */
public class ContextParser
{

    /**
     * Log object
     */
    private static final Logger   LOGGER = LogManager.getLogger(ContextParser.class);

    /**
     * Configuration object
     */
    private final DeterminationsBatchConfiguration config;

    /**
     * Entity Mapping Set
     */
    private final EntityMappingSet entityMappingSet;

    /**
     * Parameters specified in the configuration.
     * Stored as a list of Parameter instances.
     */
    private final List<Parameter> parameterList;

    /**
     * Current working directory
     */
    private final WorkingDirectory workingDirectory;

    /**
     * Passed only to CoverageOutput and to the master-process CSVOutput; slave CSV output and the
     * other writers do not receive it.
     */
    private final SlaveSet slaveSet;

    /**
     * Build a new ContextParser
     */
    public ContextParser( DeterminationsBatchConfiguration config, EntityMappingSet entityMappingSet, List<Parameter> parameterList, WorkingDirectory workingDirectory, SlaveSet slaveSet)
    {
        LOGGER.debug("Initialising context parser");
        //store configuration
        this.config = config;
        // store entity mapping set
        this.entityMappingSet = entityMappingSet;
        //store parameters
        this.parameterList = parameterList;

        this.workingDirectory = workingDirectory;
        
        this.slaveSet = slaveSet;
    }

    /**
     * Parse a new context from the current configuration
     */
    public Context parseContext() throws ConfigurationException
    {
        // Order matters: meta data and parameters need the rulebase, and the case provider needs
        // the input data source. In CSV mode, building the input source also rewrites Option.DB in
        // the configuration before the output writer is built.
        LOGGER.debug("Parsing context");
        //build rulebase
        Rulebase rulebase = buildRulebase();
        //build metadata
        MetaData metaData = buildMetaData(rulebase);
        //build parameter set
        ParameterSet parameterSet = buildParameterSet(rulebase);
        //build input data source
        DataSource inputDataSource = buildInputDataSource(metaData);
        //build case provider
        CaseProvider caseProvider = buildCaseProvider( inputDataSource, metaData, parameterSet, rulebase);
        //build output data writer
        CaseOutput caseOutput = buildCaseOutput(metaData);

        // Both counts come from the input data source. That source is null unless the CSV or
        // DATABASE option is set, so one of them must be present for a context to be built.
        int totalCases = inputDataSource.getTotalCaseCount();
        int localCases = inputDataSource.getLocalCaseCount();
        //return context
        return new Context(totalCases, localCases, caseProvider, caseOutput);
    }

    /**
     * Build the rulebase based on the rulebase configuration option.
     */
    private Rulebase buildRulebase() throws ConfigurationException
    {
        LOGGER.debug("Building rulebase");
        //get the path to the rulebase file from the configuration object
        String path     = config.getStringValue(Option.RULEBASE);
        // A relative rulebase path is resolved against the JVM's working directory only so that
        // error messages show a full path. The existence check uses that resolved file, but the
        // load below still passes the original string.
        File   rulebasePath = new File( path);
        if ( !rulebasePath.isAbsolute())
            rulebasePath = rulebasePath.getAbsoluteFile();
        if ( !rulebasePath.exists())
            throw  new ConfigurationException("Rulebase file '" + rulebasePath.getAbsolutePath() + "' does not exist");
        try
        {
            //open the rulebase file
            Rulebase rulebase = Rulebase.getRulebase(path);
            //return the rulebase
            return rulebase;
        }
        catch (RulebaseLoadException ex)
        {
            // Any load failure from the engine is reported as a configuration error, with the
            // engine version embedded in the message and the original exception kept as the cause.
            throw new ConfigurationException
                ("Rulebase file '" + rulebasePath.getAbsolutePath() + "' is not valid for version " + "12.2.19.436" + " of the determinations engine.", ex);
        }
    }

    /**
     * Build the parameter set based on the parameters specified in the
     * rulebase configuration option.
     */
    private ParameterSet buildParameterSet(Rulebase rulebase) throws ConfigurationException
    {
        LOGGER.debug("Building rulebase parameters");
        //create an empty parameter set
        ParameterSet result = new ParameterSet();
        //if parameters were specified in the configuration:
        if (parameterList != null)
        {
            // initialise data source formatter
            DataSourceFormatter formatter = new DefaultDataSourceFormatter(rulebase.getTimeZone());
            // cycle through all the parameters
            for ( Parameter parameter: parameterList)
            {
                //get the entity and attribute names
                String entityName = parameter.getEntity();
                // A missing parameter list yields an empty set. The duplicate check runs against
                // parameters already added, so a repeated entity/attribute pair fails even if its
                // value is valid. The raw value must be a String, or the cast throws
                // ClassCastException. Each value is parsed by the formatter for the attribute's
                // data type, using the rulebase time zone.
                String attributeName = parameter.getAttribute();
                //get the value
                String value = (String)parameter.getValue();
                //check if an entry already exist for this attribute
                if (result.getParameter(entityName, attributeName) != null)
                //duplicate attribute override found
                throw new ConfigurationException("Parameter for attribute [" + entityName + '.' + attributeName + "] has been specified more than once.");
                //get a handle to the entity object
                Entity entity = rulebase.getEntity(entityName);
                //if the entity doesn't exist
                if (entity == null)
                //entity not found: exception must be raised
                throw new ConfigurationException("Entity [" + entityName + "] specified in configuration file parameter is not found in the rulebase");
                //get a handle to the attribute object
                Attribute attribute = entity.getAttribute(attributeName);
                //if the attribute doesn't exist
                if (attribute == null)
                //attribute not found: throw an exception
                throw new ConfigurationException("Attribute [" + entityName + '.' + attributeName + "] specified in configuration file parameter is not found in the rulebase");
                // get value formatter based on the attribute's data type
                ValueFormatter valueFormatter = formatter.getValueFormatter(DataType.getDataType(attribute));
                // add formatted value to the list
                result.add(new Parameter(entityName, attributeName, valueFormatter.parseStringValue(value, entityName, attributeName)));
            }
        }
        //return the parameter set.
        return result;
    }

    /**
     * Build the meta data for the case
     */
    private MetaData buildMetaData(Rulebase rulebase) throws ConfigurationException
    {
        LOGGER.debug("Building meta data");
        //initialise the meta data builder
        MetaDataBuilder builder = MetaDataBuilderFactory.getMetaDataBuilder(config, entityMappingSet);
        //build and return the meta data.
        return builder.buildMetadata(rulebase);
    }

    /**
     * Build the case provider using the given parameters
     */
    private CaseProvider buildCaseProvider( DataSource dataSource, MetaData metaData, ParameterSet parameterSet, Rulebase rulebase) throws ConfigurationException
    {
        // The queue size given to the provider is the configured block size; the same option sets
        // the batch size of the Analyser and DB output writers.
        CaseProvider result = null;
        //get the block (queue) size configuration
        int queueSize = getBlockSize();
        //build the set binder
        SetBinder setBinder = new SetBinder(metaData, parameterSet, rulebase);

        //get reader instance
        DataTableReader mainTableReader = dataSource.initialiseMainTableReader();
        //get data interface instance
        DataInterface dataInterface = dataSource.initialiseDataInterface();
        //initialise the database set provider based on the initialised attributes
        result = new DataSetProvider( mainTableReader, dataInterface, setBinder, queueSize);
        //return the database set provider instance
        return result;
    }

    /**
     * Build input data source based on command line arguments
     */
    private DataSource buildInputDataSource( MetaData metaData) throws ConfigurationException
    {
        // Returns null when neither CSV nor DATABASE is set. CSV is checked first and returns at
        // once, so it wins when both are set.
        DataSource result = null;
        //get stride
        int stride    = getStride();
        //get offset
        int offset    = getOffset();
        //get slave
        boolean isSlave   = isSlave();
        // check if input data source is CSV
        if (config.isOptionSet(Option.CSV))
        {
            LOGGER.debug("Preparing CSV input data source");
            //get directory for CSV file(s)
            String inputDir = getCsvInputDir();
            //get CSV field separator
            char delimiter = getCsvDelimiter();
            //initialise KV reader to read case rows
            CSVIndexBuilderResult ibr = buildKVReader(metaData);
            // Stores the KV store's config path under Option.DB. The slave branch of buildKVReader
            // reads this same option to open the existing store instead of rebuilding indexes.
            config.setValue(Option.DB, ibr.getKVReader().getConfigPath());
            //return the data source directly based on current configuration
            return new CsvDataSource( metaData, delimiter, inputDir, ibr.getCaseCount(), ibr.getKVReader(), stride, offset, isSlave);
        }
        //if the data source is a JDBC data source
        if (config.isOptionSet(Option.DATABASE))
        {
            LOGGER.debug("Preparing DB input data source");
            //get database connection URL
            String url = getDBInputURL();
            //get database driver name (or JNDI data source)
            String driver = getDBInputDriver();
            //get driver's source
            String driverSrc = getDBInputDriverSrc();
            //get database provider
            String provider    = getDBInputProvider();
            // The same user, password, provider, URL and driver options are reused by the DB
            // output writer in buildCaseOutput.
            String userId    = getDBInputUserID();
            String password    = getDBInputPassword();
            // fetch limit
            int limit = getLimit();
            //build the data source based on current configuration
            result = new DbDataSource( metaData, url, driver, driverSrc, provider, userId, password,
                                            stride, offset, limit, isSlave);
        }
        return result;
    }
    
    
    /**
     * Build a new KV reader instance
     */
    private CSVIndexBuilderResult buildKVReader(MetaData metaData) throws ConfigurationException
    {
        try
        {
            // The master reads the CSV folder and builds index files under the working directory.
            // A slave only opens the KV store at the path held in Option.DB, so that path must
            // already point at a store the master built. Only IOException is converted into a
            // ConfigurationException.
            CSVIndexBuilderResult result = null;
            //if current process is the master process, build index files and store the CSV
            //data into the KV reader
            if ( !isSlave())
            {
                LOGGER.debug("Initialising KV reader instance for master process.");
                //get the source CSV directory
                String inputDir = getCsvInputDir();
                //get the CSV delimiter character
                char delimiter = getCsvDelimiter();
                //initialise result
                result = CSVIndexBuilder.buildIndexes(metaData, new CSVFolderLoader(delimiter, inputDir), workingDirectory);
            }
            //if current process is a slave, load a pointer to the KV reader
            else
            {
                //get the KV reader path
                String dbPath = config.getStringValue(Option.DB);
                // The path is logged because a slave fails here if Option.DB does not name an
                // existing store.
                LOGGER.debug("Initialising KV reader instance for slave process. Path to existing KV DB: '" + dbPath + "'");
                //initialise KV reader based on existing path
                result = new CSVIndexBuilderResult(new KVReader(new File(dbPath)));
            }
            //return result
            return result;
        }
        //if any I/O errors occur
        catch ( IOException ex)
        {
            //throw an configuration exception
            throw new ConfigurationException( "Failed to initialise CSV data source", ex);
        }
    }

    /**
     * Build the output writer (session data, coverage, Analyser scenario, DB or CSV output) based on configuration
     */
    private CaseOutput buildCaseOutput(MetaData metaData) throws ConfigurationException
    {
        // initialise end result
        CaseOutput result = null;
        // if output type is session data
        if ( config.isOptionSet(Option.EXPORT))
        {
            //get the session file where data should be stored
            result = new SessionDataOutput( config.getStringValue(Option.EXPORT));
        }
        // check if 'coverage' option is set
        else if ( config.isOptionSet( Option.COVERAGE))
        {
            // Only the first output option found is used, checked in the order EXPORT, COVERAGE,
            // ANALYSIS_ID, DBOUTPUT, OUTPUT. If none is set, the result is null.
            result = new CoverageOutput( config.getStringValue(Option.COVERAGE) , slaveSet);
        }
        // if output type is Analyser
        else if (config.isOptionSet(Option.ANALYSIS_ID))
        {
            // get block size
            int blockSize = getBlockSize();
            //get the scenario ID
            int scenarioID = getAnalysisID();
            //get database connection URL
            String url = getAnalysisURL();
            //get database driver name (or JNDI data source)
            String driver = getAnalysisDriver();
            //get driver's source
            String driverSrc = getAnalysisDriverSrc();
            //get database credentials
            String userID    = getAnalysisUserID();
            // The Analyser connection always passes an empty provider string, whereas DB output
            // passes the configured DB_PROVIDER.
            String password    = getAnalysisPassword();
            // create connection object
            Connection connection = ConnectionFactory.getConnection(url, driver, driverSrc, "", userID, password);
            //get Analyser metadata builder
            result = new AnalysisOutput(metaData, connection, scenarioID, blockSize);
        }
        // check if db output is specified
        else if ( config.isOptionSet(Option.DBOUTPUT))
        {
            // get block size
            int blockSize = getBlockSize();
            // get database suffix
            String idSuffix = getDBOutputIDSuffix();
            //get database connection URL
            String url = getDBInputURL();
            //get database driver name (or JNDI data source)
            String driver = getDBInputDriver();
            //get driver's source
            String driverSrc = getDBInputDriverSrc();
            //get database credentials and provider
            String userID    = getDBInputUserID();
            // DB output writes back through the input database settings; only the block size and
            // the job suffix are specific to output.
            String password    = getDBInputPassword();
            String provider       = getDBInputProvider();
            // create connection object
            Connection connection = ConnectionFactory.getConnection(url, driver, driverSrc, provider, userID, password);
            //get DB output metadata builder
            result = new DbOutput(metaData, connection, blockSize, idSuffix);
        }
        //if output type is CSV
        else if (config.isOptionSet(Option.OUTPUT))
        {
            //get the CSV input folder
            String inputDir = getCsvInputDir();
            //get the CSV output folder
            String outputDir = getCsvOutputDir();
            //get the CSV delimiter character
            char delimiter = getCsvDelimiter();
            // A slave writes only to the output folder. The master also gets the input folder, the
            // working directory and the slave set.
            if ( isSlave())
                result = new CSVOutput( metaData, outputDir, delimiter);
            //get the CSV output writer
            else
                result = new CSVOutput( metaData, outputDir, delimiter, inputDir, workingDirectory, slaveSet);
        }
        //return the resulting case output
        return result;
    }
    
    /**
     * Return the DB output job suffix
     */
    private String getDBOutputIDSuffix()
    {
        // The 1-based offset is padded with '0' to the digit count of PROCESSORS (stride + 1). For
        // example, PROCESSORS 12 and OFFSET 2 give a width of 2 and the suffix "03". PROCESSORS 9
        // and OFFSET 0 give "1".
        return StringUtil.padString("" + (getOffset() + 1), '0', ("" + (getStride()+ 1)).length());
    }

    /**
     * Returns the CSV input directory
     */
    private String getCsvInputDir()
    {
        return config.getStringValue(Option.CSV);
    }

    /**
     * Returns the CSV output directory
     */
    private String getCsvOutputDir()
    {
        return config.getStringValue(Option.OUTPUT);
    }

    /**
     * Returns the CSV delimiter character
     */
    private char getCsvDelimiter()
    {
        // The delimiter is a single character; it is used both to load the CSV input and to write
        // the CSV output.
        return config.getCharacterValue(Option.DELIMITER);
    }

    /**
     * Returns the id of the analysis
     */
    private int getAnalysisID()
    {
        return config.getIntegerValue(Option.ANALYSIS_ID);
    }

    /**
     * Returns the offset
     */
    private int getOffset()
    {
        return config.getIntegerValue(Option.OFFSET);
    }

    /**
     * Returns the stride
     */
    private int getStride()
    {
        // The stride is PROCESSORS minus one, so a single processor gives a stride of 0.
        return config.getIntegerValue(Option.PROCESSORS) - 1;
    }

    /**
     * Returns the block size
     */
    private int getBlockSize()
    {
        return config.getIntegerValue(Option.BLOCK_SIZE);
    }

    /**
     * Passed only to the database input source; CSV input ignores it.
     */
    private int getLimit()
    {
        return config.getIntegerValue(Option.LIMIT);
    }
    
    /**
     * Returns the input DB connection URL
     */
    private String getDBInputURL()
    {
        return config.getStringValue(Option.DATABASE);
    }

    /**
     * Returns the input DB driver name
     */
    private String getDBInputDriver()
    {
        return config.getStringValue(Option.DRIVER);
    }

    /**
     * Returns the input DB driver source
     */
    private String getDBInputDriverSrc()
    {
        return config.getStringValue(Option.DRIVER_SRC);
    }

    /**
     * Returns the input DB User ID
     */
    private String getDBInputUserID()
    {
        return config.getStringValue(Option.USER_ID);
    }

    /**
     * Returns the input DB Password
     */
    private String getDBInputPassword()
    {
        return config.getStringValue(Option.PASSWORD);
    }

    /**
     * Returns the input DB provider
     */
    private String getDBInputProvider()
    {
        return config.getStringValue(Option.DB_PROVIDER);
    }

    /**
     * Return true if the current process is a slave process, false otherwise.
     */
    private boolean isSlave()
    {
        // Slave mode depends only on whether the SLAVE option is present, not on its value.
        return config.isOptionSet( Option.SLAVE);
    }

    /**
     * Returns the Analysis database URL.
     */
    private String getAnalysisURL()
    {
        return config.getStringValue(Option.ANALYSIS_DB);
    }

    /**
     * Returns the Analysis database driver name.
     */
    private String getAnalysisDriver()
    {
        return config.getStringValue(Option.ANALYSIS_DRV);
    }

    /**
     * Returns the Analysis database driver source.
     */
    private String getAnalysisDriverSrc()
    {
        return config.getStringValue(Option.ANALYSIS_DRV_SRC);
    }

    /**
     * Returns the Analysis database User ID.
     */
    private String getAnalysisUserID()
    {
        return config.getStringValue(Option.ANALYSIS_UID);
    }

    /**
     * Returns the Analysis database User password.
     */
    private String getAnalysisPassword()
    {
        return config.getStringValue(Option.ANALYSIS_PWD);
    }

}
