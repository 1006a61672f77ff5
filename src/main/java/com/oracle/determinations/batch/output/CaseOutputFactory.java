package com.oracle.determinations.batch.output;

import com.oracle.determinations.batch.CaseOutput;
import com.oracle.determinations.batch.config.DeterminationsBatchConfiguration;
import com.oracle.determinations.batch.config.Option;
import com.oracle.determinations.batch.dataset.datasource.DataSource;
import com.oracle.determinations.batch.exceptions.OutputException;
import com.oracle.determinations.batch.io.WorkingDirectory;
import com.oracle.determinations.batch.local.SlaveSet;

import java.io.IOException;

/**
 * Provides a factory mechanism for obtaining {@link CaseOutput} objects according to
 * configuration options.
 * 
 */
public class CaseOutputFactory {
    
    /**
     * This class holds only static methods and is never instantiated.
     */
    private CaseOutputFactory() { }
    
    /**
     * Creates and returns an instance of the case output requested. Takes into account
     * any special output directives supplied as configuration options. If no special output
     * is specified, then the data source is asked to provide a {@link CaseOutput}
     * implementation. This will be an implicit case output.
     * 
     * @param configOptions the set of configuration options to determine output options
     * @param slaveSet the set of slaves to interact with for output
     * @param workingDirectory the working directory for the run
     * @param dataSource the data source for the run
     * @return an instance of {@link CaseOutput}
     * @throws OutputException if an error occurs configuring the output
     */
    public static final CaseOutput getCaseOutput( DeterminationsBatchConfiguration configOptions, SlaveSet slaveSet,
                                                  WorkingDirectory workingDirectory, DataSource dataSource ) 
        throws OutputException
    {
        // The options are checked in a fixed order: EXPORT, then EXPORTTSC, then COVERAGE. Only
        // the first one set is used, and the data source is asked only when none is set.
        try {
            if (configOptions.isOptionSet(Option.EXPORT)) {
                return new SessionDataOutput(configOptions.getStringValue(Option.EXPORT));
            }
            else if (configOptions.isOptionSet(Option.EXPORTTSC)) {
                return new TestScriptOutput(configOptions.getStringValue(Option.EXPORTTSC));
            }
            else if (configOptions.isOptionSet(Option.COVERAGE)) {
                return new CoverageOutput(configOptions.getStringValue(Option.COVERAGE), slaveSet);
            }
            else {
                return dataSource.getCaseOutput(workingDirectory, slaveSet);
            }
        }
        catch (IOException ex) {
            // Only IOException is wrapped here. An OutputException thrown by a constructor passes
            // through unchanged.
            throw new OutputException("Could not initialise case output", ex);
        }
    }
}
