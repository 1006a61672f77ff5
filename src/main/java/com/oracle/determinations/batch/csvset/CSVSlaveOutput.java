package com.oracle.determinations.batch.csvset;

import com.oracle.determinations.batch.Case;
import com.oracle.determinations.batch.CaseOutput;
import com.oracle.determinations.batch.dataset.DataMappingAttribute;
import com.oracle.determinations.batch.dataset.DataMappingIdentity;
import com.oracle.determinations.batch.dataset.DataMappingRelationship;
import com.oracle.determinations.batch.dataset.DataRow;
import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.batch.dataset.MetaData;
import com.oracle.determinations.batch.dataset.parser.ValueFormatter;
import com.oracle.determinations.batch.dataset.provider.InstanceBindingItem;
import com.oracle.determinations.batch.dataset.provider.InstanceBindingSet;
import com.oracle.determinations.batch.exceptions.OutputException;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.util.IOUtil;
import com.oracle.determinations.util.StringUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Writes the bound rows of each case into one CSV writer per output table. All writers are opened
 * in the constructor and stay open until close().
 */
public class CSVSlaveOutput implements CaseOutput {

    private static final Logger log = Logger.getLogger(CSVSlaveOutput.class);

    private final MetaData metaData;
    private final String path;
    private final char delimiter;
    private int caseCount = 0;
    private HashMap<String, Writer> writers = new HashMap<>();
    
    public CSVSlaveOutput(MetaData metaData, String path, char delimiter)
            throws OutputException {
        
        this.metaData = metaData;
        this.path = path;
        this.delimiter = delimiter;
       
        log.debug("Creating slave output with path " + path);
        // Writers and headers are created up front; any file that cannot be opened makes the
        // constructor fail with OutputException.
        generateDataTableWriters(metaData);
    }
    
    @Override
    public void output(Case c) {
        
        // Counted for every case, including cases with no binding map.
        caseCount++;

        // get the binding map to be able to map values to appropriate outputs
        InstanceBindingSet bindingMap = (InstanceBindingSet)c.getProperty(
                "_BindingMap");
        
        // check if anything is bound
        if (bindingMap != null) {
            // iterate through all tables
            for (DataTable table : bindingMap.tableSet()) {

                // get all bindings for this table
                List<InstanceBindingItem> bindings = bindingMap.get(table);

                // only interested if there are bindings for specified table
                // output them to the respective csv data streams
                if (bindings == null) {
                    continue;
                }

                try {
                    // Null when the table has no writer. The rows for such a table are then not
                    // written (see the writer != null check below).
                    Writer writer = getWriter(table);

                    for (InstanceBindingItem binding : bindings) {
                        
                        EntityInstance[] instances = binding.getInstance();
                        DataRow row = binding.getRow();

                        // we are not interested because no information has
                        // been returned, continue on to next entity output
                        // parameter.
                        if (instances[0] == null) {
                            continue;
                        }

                        // row exists and so does entity instance, populate the
                        // row
                        EntityInstance instance = instances[0];
                        Entity entity = instance.getEntity();
                        String entityName = entity.getName();
                        // Read from the row's primary column. It is written first for non-inferred
                        // tables and through the identity mapping for inferred ones.
                        Object instanceID = row.getField(table.
                                getPrimaryColumnName());

                        // if up until now everything is generated accordingly,
                        // write the content to the file.
                        if (writer != null) {

                            /*
                             * write the instanceID, processed entity GUID or
                             * whatever configured as the primary id for this
                             * table if input entities are read as input, do not
                             * write outputs, as they will be mapped onto output
                             * tables.
                             */
                            if (!table.isEntityInferred()) {

                                writer.write(StringUtil.toCSVField(instanceID.
                                        toString(), delimiter));
                            }

                            /*
                             * iterate through all the mappings and determine
                             * which mappings are relevant (eg. fk to the parent
                             * entity of this entity).
                             */
                            List<Object> mappings = table.getOutputDataMapping();

                            for (int i = 0; i < mappings.size(); i++) {

                                Object mapping = mappings.get(i);

                                // Every mapping writes exactly one column, separated by the
                                // delimiter, so the row lines up with the "(...)" header.
                                if (table.isEntityInferred()) {

                                    /*
                                     * here we are processing an entity provider
                                     * that does not take its entity instance
                                     * from outputs via the provided decision
                                     * model, rather it is mapped from inputs.
                                     * No need to worry if we need to skip row,
                                     * because we know the instance exists.
                                     */
                                    if (mapping instanceof DataMappingAttribute) {

                                        DataMappingAttribute attr =
                                                (DataMappingAttribute)mapping;
                                        Attribute rbattr = entity.
                                                getAttribute(attr
                                                .getTargetAttr());
                                        ValueFormatter formatter = 
                                                attr.getSourceColumn()
                                                .getValueFormatter();
                                        String formattedValue =
                                                formatter.formatAsString(
                                                        rbattr.getValue(
                                                        instance), table.
                                                        getSourceName(), attr.
                                                        getSourceColumn().
                                                        getName());

                                        // write an attribute to csv
                                        writer.write(StringUtil.toCSVField(
                                                formattedValue, delimiter));

                                    } else if (mapping instanceof DataMappingRelationship) {

                                        DataMappingRelationship containment =
                                                (DataMappingRelationship)
                                                mapping;
                                        ValueFormatter formatter =
                                                containment.getSourceColumn().
                                                getValueFormatter();
                                        String name = instance.
                                                getContainingEntityInstance().
                                                getName();

                                        /*
                                         * get the part after the last dash:
                                         * EntityName-InstanceID
                                         */
                                        String id = name.substring(name.
                                                lastIndexOf('-') + 1);

                                        String formattedValue = formatter.
                                                formatAsString(id,
                                                table.getSourceName(),
                                                containment.getSourceColumn().
                                                getName());

                                        // write an entity relationship value
                                        // (id of parent) to csv
                                        writer.write(StringUtil.toCSVField(
                                                formattedValue, delimiter));

                                    } else if (mapping instanceof
                                            DataMappingIdentity) {

                                        DataMappingIdentity id =
                                                (DataMappingIdentity)mapping;
                                        ValueFormatter formatter =
                                                id.getSourceColumn().
                                                getValueFormatter();

                                        String formattedValue = formatter.
                                                formatAsString(instanceID,
                                                table.getSourceName(), table.
                                                getPrimaryColumnName());

                                        // write id value
                                        writer.write(StringUtil.
                                                toCSVField(
                                                formattedValue, delimiter));

                                    } else {
                                        throw new OutputException(
                                                "Output mapping is invalid.");
                                    }

                                    // No delimiter after the last column.
                                    if (i != mappings.size() - 1) {
                                        writer.write(delimiter);
                                    }

                                    /*
                                     * skip the row if it doesn't correspond to
                                     * output entity instance
                                     */
                                } else if (mapping instanceof
                                        DataMappingAttribute) {

                                    /*
                                     * get the entity output instance that
                                     * contains the values we are looking to
                                     * output.
                                     */
                                    DataMappingAttribute attr =
                                            (DataMappingAttribute)mapping;

                                    /*
                                     * just values under same output entity as
                                     * our mapping, which is also an entity
                                     * under this specified output entity
                                     * provider.
                                     */
                                    if (!attr.getTargetEntity().
                                            equals(entityName)) {

                                        // Attributes of another entity are skipped entirely,
                                        // delimiter included.
                                        continue;
                                    }

                                    int ridx = attr.getRulebaseIndex();

                                    // -1 selects the first rulebase's instance.
                                    if (ridx == -1) {
                                        ridx = 0;
                                    }

                                    // instances holds one entry per rulebase, indexed by the
                                    // mapping's rulebase index.
                                    EntityInstance rinst = instances[ridx];
                                    Entity rbent = rinst.getEntity();
                                    Attribute rbattr = rbent.getAttribute(attr.
                                            getTargetAttr());

                                    // write the value to csv
                                    writer.write(delimiter);
                                    ValueFormatter formatter =
                                            attr.getSourceColumn().
                                            getValueFormatter();
                                    String formattedValue =
                                            formatter.formatAsString(rbattr.
                                            getValue(rinst), table.
                                            getSourceName(), attr.
                                            getSourceColumn().getName());

                                    writer.write(StringUtil.toCSVField(
                                            formattedValue, delimiter));
                                }
                            }

                            // write newline, done with this binding, moving on
                            // to next
                            writer.write("\n");
                        }
                    }

                } catch (IOException ex) {
                    throw new OutputException("Could not write output for CSV",
                            ex);
                }
            }
        }
    }

    @Override
    public void close() {
        // Closes every table writer. Call this once, after the last case has been output.
        for (Writer w : writers.values()) {
            IOUtil.closeSafe(w);
        }
    }

    @Override
    public int getCaseCount() {
        return caseCount;
    }
    
    // create a writer for each output table
    private void generateDataTableWriters(MetaData metaData) {

        // Writers come from the output clone of the metadata, while bindInferredEntities walks the
        // original. The two are matched only by source name.
        MetaData clonedMetaData = metaData.generateMetaDataOutputClone();
        
        try {
            for (DataTable table : clonedMetaData.getAllTables()) {
                Writer writer = CSVOutputHelper.generateCSVOutputFilePath(path,
                        delimiter, table);
                // Keyed by source name, the same key getWriter looks up.
                writers.put(table.getSourceName(), writer);
            }
        } catch (RuntimeException ex) {
            close();
            throw ex;
        }
    }

    // get file writer (output mapping)
    public Writer getWriter(DataTable table) {
        if (log.isDebugEnabled()) {
            log.debug("getting writer for table " + table.getSourceName());
        }
        Writer writer = writers.get(table.getSourceName());
        return writer;
    }
    
    /**
     * Binds every session instance of each inferred entity to its table so that output() writes a
     * row for it. The binding map is created only when at least one instance exists, so a case
     * with none keeps no "_BindingMap" property.
     */
    public void bindInferredEntities(Case c) {
        
        // fetch the binding map, created on demand below if missing
        InstanceBindingSet bindingSet = (InstanceBindingSet)c.
                getProperty("_BindingMap");
        
        Session session = c.getSession();
        Rulebase rulebase = session.getRulebase();
        
        for (DataTable dataTable : metaData.getAllTables()) {
            if (dataTable.isEntityInferred()) {
                
                Entity entity = rulebase.getEntity(dataTable.getEntityName());
                List<EntityInstance> instances = entity.getEntityInstances(
                        session);
                
                for (EntityInstance instance : instances) {
                    // Created lazily and stored on the case under the same key output() reads.
                    if (bindingSet == null) {
                        bindingSet = new InstanceBindingSet(c);
                        c.setProperty("_BindingMap", bindingSet);
                    }
                    
                    bindingSet.bind(instance, dataTable, "");
                }
            }
        }
    }
}
