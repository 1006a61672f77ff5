/*
 * Serves interview data from workbook tables held in an ExcelData object, using an
 * ExcelConnectorMapping to tie tables to entities. Seeding reads the init parameters
 * "seed-identity-id" and "seed-input-id", finds each named row in the global-entity table of the
 * identity or input mapping, loads it into a fresh InputData and copies it into the session's
 * global entity instance. External entity lookups are handed straight to an
 * ExcelExternalEntityHandler built over the same mapping and data. Checkpoint saving, dynamic
 * seeding and submit do no work and return empty TransactionResults, and the adaptor reports no
 * saved state.
 */
package com.oracle.determinations.connector.plugin.excel;

import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.data.QueryCache;
import com.oracle.determinations.connector.core.data.Row;
import com.oracle.determinations.connector.core.excel.ExcelConnectorMapping;
import com.oracle.determinations.connector.core.excel.ExcelData;
import com.oracle.determinations.connector.core.excel.ExcelExternalEntityHandler;
import com.oracle.determinations.connector.core.excel.ExcelTableData;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExternalEntityHandler;
import com.oracle.determinations.engine.ExternalEntitySet;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.DataLoadError;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;

public class ExcelTestingConnector implements DataAdaptor, ExternalEntityHandler
{
    /**
     * Parameters given at creation; only the two seed keys are read from them here.
     */
    private final Map<String, String> initParams;
    private final ExcelConnectorMapping mapping;
    /**
     * Built over the ExcelData passed to the constructor; loadSeedData reads tables back through
     * getData, so seeding and external queries work from the same data.
     */
    private final ExcelExternalEntityHandler queryHandler;

    public ExcelTestingConnector(ExcelConnectorMapping mapping, ExcelData data, Map<String, String> initParams)
    {
        this.mapping = mapping;
        queryHandler = new ExcelExternalEntityHandler(mapping, data);
        this.initParams = initParams;
    }

    @Override
    public boolean hasCheckpoints()
    {
        // Reports that no checkpoints are kept, in line with saveCheckpoint, which stores nothing.
        return false;
    }

    @Override
    public Map<String, String> getDataAdaptorState(PersistenceContext persistType)
    {
        // no state needs to be saved.
        return new HashMap<>(0);
    }

    @Override
    public TransactionResult saveCheckpoint(byte[] checkpointData)
    {
        // Discards the checkpoint bytes; an empty result carries no errors.
        return new TransactionResult();
    }

    @Override
    public TransactionResult seedData(InterviewSession session)
    {
        // The testing excel adapter loads seed data from the rows named by the
        // parameters "seed-identity-id" and "seed-input-id". Each must match a row key.
        // The seed data will be populated into the global entity instance.

        // seed the identity data
        try
        {
            AdapterMapping identMapping = mapping.getIdentityMapping();
            String seedIdentId = initParams.get("seed-identity-id");

            // A missing identity mapping or an absent parameter skips identity seeding without
            // raising an error.
            if (identMapping != null && seedIdentId != null)
            {
                loadSeedData(identMapping.getGlobalEntityMapping(), session.getRuleSession().getGlobalEntityInstance(), seedIdentId);
            }

            AdapterMapping inputMapping = mapping.getInputMapping();
            String inputId = initParams.get("seed-input-id");

            if (inputMapping != null && inputId != null)
            {
                // Input seeding runs after identity seeding and targets the same global instance,
                // so it is applied second.
                loadSeedData(inputMapping.getGlobalEntityMapping(),
                             session.getRuleSession().getGlobalEntityInstance(),
                             inputId);
            }
        }
        catch (Exception ex)
        {
            // Any failure, including the IllegalArgumentExceptions from loadSeedData, is logged
            // and returned as a DataLoadError; if the identity row has already been loaded when
            // the input row fails, nothing here undoes that load.
            LogManager.getLogger(ExcelTestingConnector.class).error(ex.getMessage(), ex);

            // Return any errors to the caller. This will display the error on the UI.
            TransactionResult result = new TransactionResult();
            result.addError(new DataLoadError(ex));
            return result;
        }

        return new TransactionResult();
    }

    /**
     * Steps run in a fixed order: the table and row are checked first so a bad id fails with a
     * readable message, then loadInputData fills a new InputData from that one row index, and the
     * row is fetched back from that InputData by the same key before QueryCache.populateInstance
     * copies it into inst.
     */
    private void loadSeedData(EntityMapping mapping, EntityInstance inst, String rowPk) 
    {
        ExcelData excelData = queryHandler.getData();
        ExcelTableData table = excelData.getTable(mapping.getTableName());
        
        if (table == null)
        {
            throw new IllegalArgumentException("No data for table: " + mapping.getTableName() + ". Try updating your test connector data.");
        }
        
        // An unknown key gives null; for example rowPk "42" with no such key throws with both the
        // key and the table name in the message.
        Integer rowId = table.getRowIndex(rowPk);
        
        if (rowId == null)
        {
            throw new IllegalArgumentException("Row \"" + rowPk + "\" does not exist in table \"" + mapping.getTableName() + "\"");
        }
        
        // A one-element list, because loadInputData takes a list of row indexes.
        List<Integer> rows = new ArrayList<>(1);
        rows.add(rowId);
        
         // populate an inputData object using the given row id
        InputData data = new InputData();
        excelData.loadInputData(data, mapping, table, rows);
        
        Row row = data.getTable(mapping.getTableName()).getRow(rowPk);
        QueryCache.populateInstance(mapping, row, inst, data);
    }

    @Override
    public TransactionResult seedDynamicData(InterviewSession session)
    {
        // no support for dynamic data seeding.
        return new TransactionResult();
    }

    @Override
    public TransactionResult submitData(InterviewSession session, List<InterviewAttachment> additionalSubmitFiles)
    {
        // no submit operation is supported.
        return new TransactionResult();
    }

    @Override
    public List<ExternalEntitySet> getExternalInstances(String entityName, List<EntityInstance> parentInstances, List<Object[]> parameterSets)
    {
        // Lookups and population both go through the shared handler, so they read the same
        // ExcelData that seeding uses.
        return queryHandler.getExternalInstances(entityName, parentInstances, parameterSets);
    }

    @Override
    public void populateExternalInstances(EntityInstance[] instancesToPopulate)
    {
        queryHandler.populateExternalInstances(instancesToPopulate);
    }
}
