package com.oracle.determinations.batch.dataset;

import com.oracle.determinations.batch.Case;
import com.oracle.determinations.batch.CaseProvider;
import com.oracle.determinations.batch.dataset.provider.BatchLoader;
import com.oracle.determinations.batch.dataset.provider.DataInterface;
import com.oracle.determinations.batch.dataset.provider.SetBinder;
import com.oracle.determinations.batch.exceptions.DeterminationsBatchException;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.util.EngineUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Case provider implementation where case data is read from data source,
 * using DataSet formatted in memory.
 */
public class DataSetProvider implements CaseProvider 
{
    private static final Logger LOGGER = LogManager.getLogger(DataSetProvider.class);
    
    /**
     * Holds the cases of the current block in row order. It is refilled only when empty, so it
     * never holds more than one block.
     */
    private final Queue<Case> queue = new LinkedList<Case>();
    private final DataTableReader mainTableReader;
    private final DataInterface dataInterface;
    private final SetBinder setBinder;
    private final int queueSize;
    
    /**
     * Create instance of DataSetProvider.
     * @param setBinder Set binder to be used by this case provider.
     * @param queueSize Maximum size of case queue to be used when processing 
     * data from the data source.
     */
    public DataSetProvider(DataTableReader mainTableReader, DataInterface dataInterface, SetBinder setBinder, int queueSize) 
    {
        this.mainTableReader = mainTableReader;
        this.dataInterface = dataInterface;
        this.setBinder = setBinder;
        this.queueSize = queueSize;
    }
    
    @Override
    public void close() 
    {
        mainTableReader.close();
        dataInterface.close();
    }
        
    @Override
    public Case readNextCase() throws DeterminationsBatchException 
    {
        // A new block is read only after every queued case has been handed out. Each refill reads
        // at most queueSize rows.
        if (queue.isEmpty()) 
        {
            LOGGER.debug("Refreshing queue from data source");
            
            // Read up to queueSize rows from the main table, process them and push
            // resulting Cases to the queue.
            List<DataRow> dataRows = new ArrayList<DataRow>();
            // If queueSize is zero or negative, no rows are read. The next check then returns
            // null, ending the read even though the table may still hold rows.
            for (int i = 0; i < queueSize; i++) 
            {
                DataRow dataRow = mainTableReader.readNext();
                if (dataRow != null) 
                {
                    dataRows.add(dataRow);
                }
                else
                {
                    LOGGER.debug("No more rows to read from main table");
                    break;
                }
            }
            prepareCaseBlock(dataRows);
        }
        // The queue is still empty only when the reader returned null before yielding any row.
        // Null tells the caller there are no more cases.
        if (queue.isEmpty()) 
        {
            LOGGER.debug("No more cases to read");
            return null; // End case data read.
        }
        
        return queue.remove();
    }

    /**
     * Processes DataRows and prepares Cases for them.
     * @param rows DataRows read from Main Table to be transformed into Cases.
     */
    private void prepareCaseBlock(List<DataRow> rows) 
    {
        // An empty block creates no sessions and starts no loaders.
        if (rows.size()==0)
        {
            return; // nothing to process
        }
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Preparing case block. Number of rows to be processed: " 
                    + rows.size());
        }
        
        Rulebase rulebase = setBinder.getRulebase();
        MetaData set = setBinder.getSet();
        DataTable baseTable = set.getBaseTable();
        
        // Base instances created for the rows of this block.
        List<EntityInstance> instances = new ArrayList<EntityInstance>();
        
        // New Cases created during DataSet load. A reference to a Case can be
        // kept by load function to be used at LateLoader processing.
        List<Case> bindings = new ArrayList<Case>();
        
        String baseEntityName = set.getBaseEntityName();
        for (DataRow row : rows) 
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Preparing case. Source row: table=" 
                        + row.getTable().getSource() 
                        + ", rowKey=" + row.buildRowKey());
            }
            // This is a case-sensitive match on "global". It gives the same answer for every row
            // of the block.
            boolean isGlobal = baseEntityName.equals("global"); // Global DataTable
            
            // Create new session and base instance associated with this data row
            Session session = new Session(rulebase);
            EntityInstance primaryInstance;
            if (isGlobal)  // Bind to global row
            {
                primaryInstance = session.getGlobalEntityInstance();
                // The shared global instance is renamed after the row, so row key "7" gives
                // "global-7".
                primaryInstance.setName("global-" + row.buildRowKey());
            }
            else
            {
                primaryInstance = EngineUtil.createEntityInstance(
                        session, 
                        rulebase.getEntity(baseEntityName), 
                        session.getGlobalEntityInstance(), row.buildRowKey());
            }
            // The Case keeps its source row and session. It is added to bindings so the load
            // functions can reach it during late loading.
            Case c = new Case(session, row);
                        
            setBinder.bindAndloadAttributes(
                    baseEntityName, 
                    primaryInstance, 
                    baseTable, 
                    row, 
                    c);
            
            // Remember base instance to create Collections later
            instances.add(primaryInstance); 
            bindings.add(c);
            
            // if being read as global instance, derive and set global ID
            if (isGlobal)
            {
                c.setGlobalId(row.buildRowKey()); 
            }
            // Place this case to the queue
            queue.add(c);
        }
        
        BatchLoader lateLoader = new BatchLoader(set, setBinder);
     
        // Contained instances are loaded once for the whole block. instances, rows and bindings
        // are in the same order, one entry per row.
        setBinder.loadContainedInstances(dataInterface, 
                baseEntityName, 
                instances,
                baseTable, 
                rows, 
                bindings, 
                lateLoader);
        
        // This runs last, because the load steps above may hand it work through lateLoader.
        lateLoader.process(dataInterface);
                
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Case block prepared. Number of cases in queue: " 
                    + queue.size());
        }
    }
}
