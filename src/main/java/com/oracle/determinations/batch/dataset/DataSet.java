/*
 * Holds the data source, metadata and rulebases built for a run and passes work on to them. Case
 * providers come from the data source, given the metadata and the rulebases as an array. Case
 * outputs come from CaseOutputFactory, which receives the data source but not the metadata or
 * rulebases. Closing the set and asking for the index path are forwarded to the data source, which
 * owns the underlying resources.
 */
package com.oracle.determinations.batch.dataset;

import com.oracle.determinations.batch.CaseOutput;
import com.oracle.determinations.batch.CaseProvider;
import com.oracle.determinations.batch.config.DeterminationsBatchConfiguration;
import com.oracle.determinations.batch.dataset.datasource.DataSource;
import com.oracle.determinations.batch.exceptions.DataSourceException;
import com.oracle.determinations.batch.exceptions.OutputException;
import com.oracle.determinations.batch.io.WorkingDirectory;
import com.oracle.determinations.batch.local.SlaveSet;
import com.oracle.determinations.batch.output.CaseOutputFactory;
import com.oracle.determinations.engine.Rulebase;

import java.util.ArrayList;
import java.util.List;

public class DataSet {
    
    private DataSource dataSource;
    private MetaData metaData;
    private ArrayList<Rulebase> rulebases;
    
    public DataSet(DataSource dataSource, MetaData metaData, 
            ArrayList<Rulebase> rulebases) {
        
        this.dataSource = dataSource;
        this.metaData = metaData;
        this.rulebases = rulebases;
    }
    
    /**
     * Returns the list of initialised rulebases for the process as an array.
     *
     * @return an array of rulebases.
     */
    protected Rulebase[] getRulebaseArray() {
        Rulebase[] result = null;
        // The rulebase list must be non-null here. The array is sized to the list, so toArray
        // fills it in list order.
        result = rulebases.toArray(new Rulebase[rulebases.size()]);
        return result;
    }
    
    public CaseProvider getCaseProvider() throws DataSourceException {
        return dataSource.getCaseProvider(metaData, getRulebaseArray());
    }

    public CaseOutput getCaseOutput(
            DeterminationsBatchConfiguration configOptions, 
            WorkingDirectory workingDirectory, SlaveSet slaveSet
            ) throws OutputException {
       
        // Only the data source from this set reaches the factory. Output targets come from the
        // configuration, the working directory and the slave set.
        return CaseOutputFactory.getCaseOutput(configOptions, slaveSet, 
                workingDirectory, dataSource);
    }

    public void close() {
        // The data source's resources are released here, so the providers obtained from it should
        // be finished first.
        dataSource.close();
    }
    
    public String getIndexPath() {
        return dataSource.getIndexPath();
    }
    
    public MetaData getMetaData() {
        return metaData;
    }
    
    public List<DataTable> getDataTables() {
        return metaData.getAllTables();
    }
    
    public DataSource getDataSource() {
        return dataSource;
    }
}
