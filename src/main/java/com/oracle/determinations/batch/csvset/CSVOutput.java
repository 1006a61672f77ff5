/*
 * Writes rule-engine case results as one CSV file per data table and, in master mode, merges the
 * files each slave wrote before producing the final output. The constructors open every table's
 * writer and write its header. output() then appends one line per bound entity instance.
 * finalise() must run last: it appends slave files to those writers, renumbering inferred rows,
 * closes every writer, and then either moves the files to the output folder or merges them column
 * by column into copies of the input CSV files before deleting the temporary folders. The writers
 * map, keyed by table source, and the inferred ID counters on each DataTable are the state these
 * steps share.
 */
package com.oracle.determinations.batch.csvset;

import com.oracle.determinations.batch.Case;
import com.oracle.determinations.batch.CaseOutput;
import com.oracle.determinations.batch.dataset.DataMappingAttribute;
import com.oracle.determinations.batch.dataset.DataMappingRelationship;
import com.oracle.determinations.batch.dataset.DataRow;
import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.batch.dataset.DataTableColumn;
import com.oracle.determinations.batch.dataset.MetaData;
import com.oracle.determinations.batch.dataset.parser.ValueFormatter;
import com.oracle.determinations.batch.dataset.provider.DataInterface;
import com.oracle.determinations.batch.dataset.provider.InstanceBindingItem;
import com.oracle.determinations.batch.exceptions.OutputException;
import com.oracle.determinations.batch.io.WorkingDirectory;
import com.oracle.determinations.batch.local.Slave;
import com.oracle.determinations.batch.local.SlaveSet;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.util.EngineUtil;
import com.oracle.determinations.util.IOUtil;
import com.oracle.determinations.util.LoggerUtil;
import com.oracle.determinations.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The same class serves single and slave mode, where the first constructor writes straight into
 * the target folder, and master mode, where the second constructor writes into a temporary
 * subfolder that finalise merges later.
 */
public class CSVOutput implements CaseOutput
{
    private static final String UTF8_ENCODING      = "UTF-8";
    /**
     * Subfolder of the working directory that holds the master's own rows and the appended slave
     * rows until the final merge.
     */
    private static final String WORKING_DIR_PREFIX = "obp-master";

    private static final Logger log                = LogManager.getLogger(CSVOutput.class);

    /** The MetaData for all available dataRow */
    private final MetaData      metaData;

    /** The delimiter used in the csv file */
    private final char          delimiter;

    /**
     * Folder the per-table writers write into: the target folder itself with the first
     * constructor, a subfolder of the working directory with the master constructor.
     */
    private final String        tempCsvPath;

    /**
     * Number of output() calls, one per case, reported by getCaseCount.
     */
    private int                 caseCount          = 0;

    /** DataTable specific output writers */
    private HashMap<String, Writer> writers;

    /** The complete set of slaves, null for slave and single modes */
    private SlaveSet            slaveSet           = null;
    /**
     * Only set by the master constructor; it is handed to the CSV data interface used for key
     * lookups during the merge.
     */
    private WorkingDirectory    workingDirectory   = null;

    /**
     * Folder of input CSV files to decorate; when null, finalise only moves the generated files to
     * outputCsvPath.
     */
    private String              inputCsvPath       = null;
    /**
     * Final destination folder in master mode; the first constructor leaves it null, and only the
     * master branch of finalise reads it.
     */
    private String              outputCsvPath      = null;

    /**
     * Constructor builds a CSVOutput given three parameters.
     * 
     * @param metaData
     *            - tables and column definitions
     * @param output
     *            - path to target directory
     * @param delimiter
     *            - delimiter
     */
    public CSVOutput(MetaData metaData, String output, char delimiter) throws OutputException
    {
        this.writers = new HashMap<String, Writer>();
        this.metaData = metaData;
        this.delimiter = delimiter;
        this.tempCsvPath = output;

        // Files are opened and given their header at once, so every table in the output clone has
        // a header-only file even if no case is ever written; a failure closes what was opened and
        // throws OutputException.
        generateDataTableWriters(metaData);
    }

    /**
     * Constructor builds a CSVOutput for a master.
     * 
     * @param metaData
     *            - tables and column definitions
     * @param output
     *            - path to consolidated output directory
     * @param delimiter
     *            - delimiter
     * @param inputs
     *            - path to inputs directory to decorate outputs onto
     * @param workingDirectory
     *            - the working directory for temporary csv files
     * @param slaveSet
     *            - reference to all slaves
     * @throws OutputException
     */

    public CSVOutput(MetaData metaData, String output, char delimiter, String inputs,
            WorkingDirectory workingDirectory, SlaveSet slaveSet) throws OutputException
    {
        this.writers = new HashMap<String, Writer>();
        this.metaData = metaData;
        this.delimiter = delimiter;
        this.outputCsvPath = output;
        this.workingDirectory = workingDirectory;
        this.inputCsvPath = inputs;

        // The master's rows go to a working-directory subfolder, not to output, because finalise
        // assembles the final files from these and the slave outputs.
        this.tempCsvPath = workingDirectory.getAbsoluteSubPath(WORKING_DIR_PREFIX);
        this.slaveSet = slaveSet;
        generateDataTableWriters(metaData);
    }

    /**
     * Returns a <code>boolean</code> which is true if the CSVOutput has a slave
     * set.
     * 
     * @return isMaster
     */
    public boolean isMaster()
    {
        // Only the master constructor stores a slave set, so this tells master mode apart from
        // single and slave mode.
        return slaveSet != null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.oracle.determinations.batch.CaseOutput#output(com.oracle.determinations
     * .batch.Case)
     */
    @Override
    public void output(Case c)
    {
        // Counted before any writing, so a case whose write fails still counts.
        ++caseCount;
        // get bound datatable instances
        Iterator<DataTable> boundTables = c.boundTables().iterator();

        for (; boundTables.hasNext();)
        {
            // retrieve writer for data table instance
            DataTable dataTable = boundTables.next();
            // Each binding pairs an engine instance with the data row it came from in this table.
            List<InstanceBindingItem> instanceBindings = c.getBindings(dataTable);
            if (instanceBindings == null)
            {
                continue; // should not be happening
            }

            // Writers exist only for tables in the output clone built by generateDataTableWriters;
            // a bound table without one has nothing to write and is skipped.
            Writer writer = writers.get(dataTable.getSource());
            if (writer == null)
            {
                continue;
            }

            try
            {
                for (Iterator<InstanceBindingItem> i = instanceBindings.iterator(); i.hasNext();)
                {
                    InstanceBindingItem iBinding = i.next();
                    EntityInstance iEntity = iBinding.getInstance();
                    DataRow row = iBinding.getRow();
                    // Bindings without an engine instance produce no line.
                    if (iEntity != null)
                    {
                        // The key comes from the bound row's primary column, so the line can be
                        // matched to its input row by the key lookup in
                        // decorateCSVInputsWithOutputs.
                        Object instanceID = row.getField(dataTable.getPrimaryColumnName());

                        // The check comes before anything is written, so a deleted instance leaves
                        // no partial line.
                        if (iEntity.isDeleted())
                        {
                            // this can happen for related tables
                            LoggerUtil.warnUninferredInstance(c, dataTable, row);
                            continue;
                        }

                        Entity entity = iEntity.getEntity();
                        // Line layout mirrors the header from generateDataTableWriters: the key
                        // first, then one delimiter-prefixed field per output mapping in the same
                        // order, so a table with two mappings gets key, value1, value2 joined by
                        // the delimiter.
                        writer.write(StringUtil.toCSVField(instanceID.toString(), this.delimiter));

                        List<Object> outDMs = dataTable.getOutputDataMapping();
                        for (Iterator<Object> outDMI = outDMs.iterator(); outDMI.hasNext();)
                        {
                            writer.write(this.delimiter);
                            Object outDataMapping = outDMI.next();
                            if (outDataMapping instanceof DataMappingAttribute)
                            {
                                // attribute
                                DataMappingAttribute outAttr = (DataMappingAttribute) outDataMapping;
                                Attribute rbattr = entity.getAttribute(outAttr.getTargetAttr());
                                ValueFormatter vf = outAttr.getSourceColumn().getValueFormatter();
                                // The engine value becomes text through the source column's
                                // formatter, which also receives the table source and column name.
                                String fieldValue = vf.formatAsString(rbattr.getValue(iEntity),
                                        dataTable.getSource(), outAttr.getSourceColumn().getName());
                                writer.write(StringUtil.toCSVField(fieldValue, this.delimiter));
                            }
                            else if (outDataMapping instanceof DataMappingRelationship)
                            {
                                // outputting a relationship
                                DataMappingRelationship outRel = (DataMappingRelationship) outDataMapping;
                                ValueFormatter vf = outRel.getSourceColumn().getValueFormatter();
                                // A relationship mapping writes the normalised ID of the instance
                                // that contains this one, which is the parent row's key.
                                String id = EngineUtil
                                        .getNormalisedEntityInstanceId(iEntity
                                                .getContainingEntityInstance());
                                // only the containing instance is written here
                                String fieldValue = vf.formatAsString(id, dataTable.getSource(),
                                        outRel.getSourceColumn().getName());
                                writer.write(StringUtil.toCSVField(fieldValue, this.delimiter));
                            }
                            else
                            {
                                // only attributes and relationships can be
                                // mapped to output
                                throw new OutputException("Output mapping is invalid.");
                            }
                        }

                        // Lines end with a bare \n whatever the platform; appendData and the merge
                        // read these files back.
                        writer.write("\n");
                    }
                }
            }
            catch (IOException e)
            {
                // OutputException is unchecked here, so the case stops at the first failing table
                // while lines already written for earlier tables stay in their files.
                throw new OutputException("Could not write output for CSV", e);
            }
        }
    }

    /**
     * Method that creates the {@link Writer}s for the
     * {@link com.oracle.determinations.batch.dataset.DataTable}s.
     * 
     * @param metaData
     */
    private void generateDataTableWriters(MetaData metaData)
    {
        // some tables are set to be output-only, create a clone.
        MetaData clonedMetaData = metaData.generateMetaDataOutputClone();

        // Iterates the output clone rather than metaData, so only the tables it contains get a
        // writer; finalise rebuilds the same clone for the merge.
        for (Iterator<DataTable> i = clonedMetaData.getAllTables().iterator(); i.hasNext();)
        {
            DataTable writerTable = i.next();
            // mkdir makes a single folder level only, so a missing parent makes creation fail and
            // throws.
            File outputFolder = new File(tempCsvPath);
            Writer writer;
            Writer out = null;

            try
            {
                if (!outputFolder.exists())
                {
                    boolean parentDirCreated = outputFolder.mkdir();
                    if (!parentDirCreated)
                    {
                        throw new OutputException("Error creating folder for CSV output.");
                    }
                }

                // The file is named after the table source plus .csv, the name
                // appendAllSlaveOutputs, moveCSVOutputOnly and decorateCSVInputsWithOutputs rely
                // on.
                String outputFile = outputFolder.getAbsolutePath() + File.separator
                        + writerTable.getSource() + ".csv";
                // The file is opened for writing from the start. An existing file of the same name
                // is replaced, and the header below begins it.
                out = new OutputStreamWriter(new FileOutputStream(outputFile, false),
                        UTF8_ENCODING);

                // write header for table
                // write obpID column always

                // mark primary column for (output-only) columns for inferred
                // entity
                out.write(writerTable.isOutputOnly() ? "(#)" : "#");

                // Header fields follow the output mappings in the same order output() writes
                // values, each name in parentheses; one attribute mapped from field income gives #
                // or (#), then the delimiter, then (income).
                List<Object> outDMs = writerTable.getOutputDataMapping();
                for (Iterator<Object> outDMI = outDMs.iterator(); outDMI.hasNext();)
                {
                    out.write(this.delimiter);
                    Object outDataMapping = outDMI.next();
                    if (outDataMapping instanceof DataMappingAttribute)
                    {
                        // attribute
                        DataMappingAttribute outAttr = (DataMappingAttribute) outDataMapping;
                        out.write(StringUtil.toCSVField("(" + outAttr.getSourceField() + ")",
                                this.delimiter));
                    }
                    else if (outDataMapping instanceof DataMappingRelationship)
                    {
                        // outputting a relationship
                        DataMappingRelationship outRel = (DataMappingRelationship) outDataMapping;
                        out.write(StringUtil.toCSVField("(" + outRel.getSourceColumn().getName()
                                + ")", this.delimiter));
                    }
                }
                // The header ends with a bare \n, and unlike the merged files these temporary
                // files get no byte order mark.
                out.write("\n");
                writer = out;
            }
            catch (Exception e)
            {
                // The partial writer and every writer opened for earlier tables are closed before
                // throwing, although the map still holds the closed ones.
                IOUtil.closeSafe(out);
                for (Writer w : writers.values())
                {
                    IOUtil.closeSafe(w);
                }
                throw new OutputException("Error creating output csv writer", e);
            }

            // Stored only once the header is written, keyed by table source, which is how output()
            // and appendData find it.
            writers.put(writerTable.getSource(), writer);
        }

        // Only the master logs this; with no tables, writers stays empty and finalise skips both
        // the move and the merge.
        if (isMaster() && clonedMetaData.getAllTables().size() == 0)
        {
            log.warn("No data tables with output columns found.");
        }
    }

    /* (non-Javadoc)
     * @see com.oracle.determinations.batch.CaseOutput#close()
     */
    @Override
    public void close()
    {
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.determinations.batch.CaseOutput#getCaseCount()
     */
    @Override
    public int getCaseCount()
    {
        return caseCount;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.oracle.determinations.batch.CaseOutput#bindInferredEntities(com.oracle
     * .determinations.batch.Case)
     */
    @Override
    public void bindInferredEntities(Case c)
    {
        Session session = c.getSession();
        Rulebase rb = session.getRulebase();
        List<DataTable> allTables = metaData.getAllTables();
        // Output-only tables have no input rows, so this fills them from the engine: every
        // instance of the table's entity in this session is bound, and output() later writes one
        // line per instance.
        for (DataTable dataTable : allTables)
        {
            // Reads the full metadata, not the output clone, so only the output-only flag decides
            // which tables are filled.
            if (!dataTable.isOutputOnly())
            {
                continue;
            }
            Entity entity = rb.getEntity(dataTable.getEntityName());
            List<EntityInstance> entityInstances = entity.getEntityInstances(session);
            for (EntityInstance entityInstance : entityInstances)
            {
                // inferred instances are bound with an empty element ID
                c.bind(entityInstance, dataTable, "");
            }
        }
    }

    /**
     * (non-Javadoc)
     * @see com.oracle.determinations.batch.CaseOutput#finalise()
     */
    @Override
    public void finalise()
    {
        try
        {
            // Slave rows are appended while the writers are still open; the finally block then
            // closes every writer even if appending fails, before the files are moved or read back
            // below.
            appendAllSlaveOutputs();
        }
        finally
        {
            for ( Writer w : writers.values() )
            {
                IOUtil.closeSafe(w);
            }
        }

        // Single and slave modes stop here with their files complete in tempCsvPath; the master
        // goes on only when at least one writer exists.
        if ((isMaster()) && (writers.size() > 0))
        {
            if (inputCsvPath == null)
            {
                // no inputs, this will be final folder with completed CSV
                // outputs. just move the outputs to it
                moveCSVOutputOnly(tempCsvPath, outputCsvPath);
            }
            else
            {
                // Declared outside the try so the finally block can close the data interface and
                // delete the temporary folders whether or not the merge succeeds.
                CSVDataInterface csvOuputDataConnection = null;
                CSVFolderLoader masterOutputCsvData = null;
                CSVFolderLoader inputCsvData = null;

                //we have a input and output, generate a output CSV file that contains both
                try
                {
                    //A loader for the output files
                    masterOutputCsvData = new CSVFolderLoader(this.delimiter, tempCsvPath);

                    //To build a data interface that combines the input and output data, clone
                    //the meta data and make it input, then use that metadata with the temp output
                    //CSV doc's to make the new CSV result doc's
                    MetaData clonedOutputMetadata = this.metaData.generateMetaDataOutputClone();

                    //Note the meta data in the csv adapter is the change input meta data
                    csvOuputDataConnection = new CSVDataInterface( clonedOutputMetadata, masterOutputCsvData, this.workingDirectory);

                    //The input loader
                    inputCsvData = new CSVFolderLoader(this.delimiter, inputCsvPath);

                    //now loop through inputs concat them with the outputs
                    this.decorateCSVInputsWithOutputs(clonedOutputMetadata, inputCsvData,
                            csvOuputDataConnection);

                }
                finally
                {
                    // Closed before the temporary folders are removed, since the interface was
                    // built over the master temp folder.
                    IOUtil.closeSafe(csvOuputDataConnection);

                    if (masterOutputCsvData != null)
                    {
                        // Runs only once the loader was built; it removes the master temp folder
                        // and every slave output folder, which the move-only branch above leaves
                        // in place.
                        removeAllTempsFiles(masterOutputCsvData);
                    }
                }
                
            }
        }
    }

    /**
     * Move existing temp output files into the final output folder
     * 
     * @param tempCSVDir
     * @param finalOutputDir
     */
    private static void moveCSVOutputOnly(final String tempCSVDir, final String finalOutputDir)
    {
        // Every entry directly in the temp folder is moved, not only .csv files.
        File masterTempOutDirFile = new File(tempCSVDir);

        File allGeneratedOutputOnlyFiles[] = masterTempOutDirFile.listFiles();

        File finalOutDir = new File(finalOutputDir);
        if (!finalOutDir.exists())
        {
            // Single-level mkdir; a missing parent makes this throw before anything is moved.
            boolean parentDirCreated = finalOutDir.mkdir();
            if (!parentDirCreated)
            {
                throw new OutputException("could not create output directory "
                        + finalOutDir.getAbsolutePath());
            }
        }

        for (int idx = 0; idx < allGeneratedOutputOnlyFiles.length; idx++)
        {
            File tableOutput = allGeneratedOutputOnlyFiles[idx];
            File newFile = new File(finalOutDir + File.separator + tableOutput.getName());

            // Any file already at the target is deleted first to free the destination; the delete
            // result is unchecked, and a rename that still fails throws, leaving earlier files
            // moved and the rest in the temp folder.
            if (newFile.exists())
            {
                newFile.delete();
            }

            File f1 = new File(tableOutput.getAbsolutePath());
            File f2 = new File(newFile.getAbsolutePath());
            if (!f1.renameTo(f2))
            {
                throw new OutputException("could not move output file "
                        + f1.getAbsolutePath() + " to " + f2.getAbsolutePath());
            }
        }
    }

    /**
     * Delete all files in temp dir
     * 
     * @param finalOutputFolder
     */
    private void removeAllTempsFiles(CSVFolderLoader finalOutputFolder)
    {
        // The master temp folder goes first, then each slave's output folder; failures are only
        // logged, never thrown.
        log.debug(" deleting master output in directory " + finalOutputFolder.getCSVFolderDirectory());
        removeTempDir(finalOutputFolder.getCSVFolderDirectory());

        for (final Slave slave : this.slaveSet.getSlaves())
        {
            String workerDir = slave.getOutputPath();

            log.debug(" deleting worker output in directory " + workerDir);

            removeTempDir(new File(workerDir));
        }
    }

    private void removeTempDir(File folder)
    {
        // listFiles gives null for a missing or unreadable folder, which the loop below treats as
        // empty.
        File[] listOfFiles = folder.listFiles();

        // Only entries directly inside the folder are deleted; a non-empty subfolder fails to
        // delete, which is logged, and then the folder delete below fails and is logged as well.
        for (File f : (listOfFiles != null ? listOfFiles : new File[0]))
        {
            try
            {
                log.debug(" deleting temporary file " + f.getAbsolutePath());

                boolean deleted = f.delete();

                if (!deleted)
                {
                    log.error("error deleting file: " + f.getAbsolutePath());
                }
            }
            catch (Throwable t)
            {
                log.error("error deleting file: " + f.getAbsolutePath(), t);
            };
        }

        try
        {
            // The folder is deleted last because File.delete removes only empty directories.
            boolean deleted = folder.delete();
            if (!deleted)
            {
                log.error("error temp folder: " + folder.getAbsolutePath());
            }
        }
        catch (Throwable t)
        {
            log.error("error deleting temp folder: " + folder.getAbsolutePath(), t);
        };
    }

    /**
     * For each table that is not output-only, read the rows from the csv input file, look up the
     * output row for each primary key, then create the decorated row and write into the new csv
     * output directory. Output-only tables are copied from the temp directory.
     * 
     * @param cloneMetadata
     * @param csvDataReader
     * @param csvOuputDataConnection
     */
    private void decorateCSVInputsWithOutputs(MetaData cloneMetadata,
            CSVFolderLoader csvDataReader, DataInterface csvOuputDataConnection)
    {
        // Iterates the full table list, not the clone, so every table reaches the output folder:
        // output-only tables from the temp folder, tables found in the clone merged, the others
        // copied from the inputs.
        List<DataTable> dataTables = metaData.getAllTables();
        File outputFolder = new File(outputCsvPath);

        // Single-level mkdir again; a missing parent throws before any file is written.
        if (!outputFolder.exists())
        {
            boolean parentDirCreated = outputFolder.mkdir();
            if (!parentDirCreated)
            {
                throw new OutputException("Could not create final output directory ["
                        + outputCsvPath + "]");
            }
        }

        for (DataTable table : dataTables)
        {
            log.debug("Looking up table [" + table.getSource() + "] for inputs.");

            // Output-only tables have no input file; their temp file, already holding master and
            // slave rows, is copied as it stands.
            if (table.isOutputOnly())
            {
                //we have a table that is outputs only, copy from the temp dir
                File tempCSVFile = new File(tempCsvPath + File.separator + table.getSource()
                        + ".csv");
                File outputCSVFile = new File(outputCsvPath + File.separator + table.getSource()
                        + ".csv");

                try
                {
                    IOUtil.copyFile(tempCSVFile.getAbsolutePath(), outputCSVFile.getAbsolutePath());
                }
                catch (IOException ex)
                {
                    throw new OutputException(
                            "Could not copy CSV input file to output directory:" + ex.getMessage());
                }
            }
            else
            {
                // Opened before the clone check so that both branches close it; the copy branch
                // closes it unread.
                Iterator<CSVRow> allRowsForInputTable = csvDataReader.read(table.getSource());

                DataTable clonedOutputTable = cloneMetadata.getTableBySource(table.getSource());

                BufferedWriter bw = null;

                if (clonedOutputTable != null)
                {
                    File outputCSVFile = new File(outputCsvPath + File.separator
                            + table.getSource() + ".csv");
                    try
                    {
                        // Opened without append, so any file already in the output folder is
                        // overwritten.
                        OutputStream os = new FileOutputStream(outputCSVFile.getAbsolutePath(),
                                false);

                        //write the UTF-8 byte order mark
                        IOUtil.writeByteOrderMarkForUTF8(os);

                        // Wraps the same stream the mark was written to, so the mark comes before
                        // the header.
                        bw = new BufferedWriter(new OutputStreamWriter(os, UTF8_ENCODING));

                        //create the header row
                        bw.write(createHeader(table));

                        List<DataTableColumn> dataTableColumns = table.getColumns();
                        // Output columns are the targets of attribute mappings; their values come
                        // from the output row, all others from the input row.
                        Set<DataTableColumn> outputDataTableColumns = this
                                .getCollectionOfOutputDataTableColumns(table);

                        // use primary column for table to use for the lookups
                        DataTableColumn primaryColumn = table.getPrimaryColumn();

                        // The header has no trailing line break; each data row is preceded by
                        // newLine, which uses the platform separator rather than the bare \n of
                        // the temporary files, and the file ends without one.
                        while (allRowsForInputTable.hasNext())
                        {
                            //get the next row, note this returns a CSVRow
                            CSVRow csvInputRow = allRowsForInputTable.next();

                            //pull out the key (ID for the table)
                            String pkIDStr = csvInputRow.data[primaryColumn.getIndex()].trim();
                            // The raw key text is trimmed and parsed by the primary column, so the
                            // lookup filter holds the column's parsed value rather than text.
                            Object pkIDValue = primaryColumn.parseValue(pkIDStr);

                            //set it as the only value to lookup
                            Set<Object> filterValues = new HashSet<Object>();
                            // A single-value filter: the lookup returns rows of the cloned output
                            // table whose primary column equals this key.
                            filterValues.add(pkIDValue);

                            //push it to the loookup
                            List<DataRow> outputRows = csvOuputDataConnection.lookupMultiRows(
                                    clonedOutputTable, clonedOutputTable.getPrimaryColumnName(),filterValues);

                            String csvLine = null;

                            //if the same ID is not found in the output, then just write the input
                            if (outputRows.size() > 0)
                            {
                                // Only the first matching output row is used; further rows with
                                // the same key are ignored.
                                csvLine = this.createDecoratedRow(dataTableColumns,
                                        outputDataTableColumns, csvInputRow, outputRows.get(0));
                            }
                            else
                            {
                                // Without a match, input values are kept and output columns are
                                // written empty.
                                csvLine = this.createOutputRow(dataTableColumns,
                                        outputDataTableColumns, csvInputRow);
                            }

                            //write the row to final output directory
                            bw.newLine();
                            bw.write(csvLine);
                        }
                    }
                    catch (IOException e)
                    {
                        throw new OutputException("Could not decorate outputs onto CSV inputs :"
                                + e.getMessage());
                    }
                    finally
                    {
                        // read() must return an iterator that is also Closeable, or this cast
                        // fails.
                        IOUtil.closeSafe((Closeable) allRowsForInputTable);
                        IOUtil.closeSafe(bw);
                    }
                }
                else
                {
                    // When the output clone has no table of this source there is nothing to merge,
                    // so the input file is copied unchanged.
                    IOUtil.closeSafe((Closeable) allRowsForInputTable);
                    File tempCSVFile = new File(inputCsvPath + File.separator + table.getSource()
                            + ".csv");
                    File outputCSVFile = new File(outputCsvPath + File.separator
                            + table.getSource() + ".csv");
                    try
                    {
                        IOUtil.copyFile(tempCSVFile.getAbsolutePath(),
                                outputCSVFile.getAbsolutePath());
                    }
                    catch (IOException ex)
                    {
                        throw new OutputException(
                                "Could not copy CSV input file to output directory:"
                                        + ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Method to return the header row for the table.
     * 
     * @param table
     *            the table to produce the header for.
     * 
     * @return a {@link String} representing the table column titles.
     */
    private String createHeader(DataTable table)
    {
        // Built from the input column list, so the merged file keeps the input's column order; for
        // columns id, income and eligible with only eligible mapped, the header reads id, income,
        // (eligible) joined by the delimiter.
        List<DataTableColumn> tableColumns = table.getColumns();
        List<DataMappingAttribute> outputMappings = table.getOutputDataMappingAttributes();

        StringBuffer headerRow = new StringBuffer();

        // The delimiter goes before every column except the first, so there is none at the start
        // or end.
        boolean firstColumn = true;
        for (DataTableColumn tableColumn : tableColumns)
        {
            if (firstColumn)
            {
                firstColumn = false;
            }
            else
            {
                headerRow.append(this.delimiter);
            }

            // A column's output column name takes precedence over both the parenthesised and the
            // plain name.
            if (tableColumn.getOutputColumnName() != null)
            {
                headerRow
                        .append(StringUtil.toCSVField(tableColumn.getOutputColumnName(), delimiter));
            }
            else
            {
                boolean outputFound = false;
                for (DataMappingAttribute outputMapping : outputMappings)
                {
                    // Only attribute mappings are in this list, so a relationship column gets its
                    // plain name unless it has an output column name.
                    if (tableColumn.equals(outputMapping.getSourceColumn()))
                    {
                        headerRow.append(StringUtil.toCSVField(
                                "(" + tableColumn.getName() + ")", delimiter));
                        outputFound = true;
                        break;
                    }
                }

                if (!outputFound)
                {
                    headerRow
                            .append(StringUtil.toCSVField(tableColumn.getName(), this.delimiter));
                }
            }
        }

        return headerRow.toString();
    }

    /**
     * Method to combine the input and output row.
     * 
     * @param allColumns
     * @param outputColumns
     * @param inputRow
     * @param outputRow
     * @return
     */
    private String createDecoratedRow(List<DataTableColumn> allColumns,
            Set<DataTableColumn> outputColumns, CSVRow inputRow, DataRow outputRow)
    {
        StringBuffer sb = new StringBuffer();

        // Columns are matched by position, so the input row's fields must follow the table's
        // column order; with columns id, income, eligible, input 7, 100 and an empty field, and an
        // output row with eligible set to true, the row becomes 7,100,true.
        for (int cidx = 0; cidx < allColumns.size(); cidx++)
        {
            DataTableColumn tableCol = allColumns.get(cidx);

            String formattedVal = null;
            if (outputColumns.contains(tableCol))
            {
                // The cast requires the output row to hold this field as a String.
                formattedVal = (String) outputRow.getField(tableCol.getName());
            }
            else
            {
                //note the CSVRow stores the raw text values, however the DataValue stores
                //the parsed object version
                formattedVal = inputRow.data[cidx];
            }

            sb.append(StringUtil.toCSVField(formattedVal, this.delimiter));

            // Delimiter only between columns, never after the last.
            if (cidx < allColumns.size() - 1)
            {
                sb.append(this.delimiter);
            }
        }
        return sb.toString();
    }

    /**
     * Method to create the string fields from the input row and ignore output columns.
     * 
     * @param allColumns
     * @param outputColumns
     * @param inputRow
     * @return
     */
    private String createOutputRow(List<DataTableColumn> allColumns,
            Set<DataTableColumn> outputColumns, CSVRow inputRow)
    {
        StringBuffer sb = new StringBuffer();

        for (int cidx = 0; cidx < allColumns.size(); cidx++)
        {
            DataTableColumn tableCol = allColumns.get(cidx);

            // Output columns stay empty but their delimiters are still written, so the row keeps
            // the full column count: the input from createDecoratedRow's example gives 7,100, with
            // an empty last field.
            if (!outputColumns.contains(tableCol))
            {
                //note the CSVRow stores the raw text values, however the DataValue stores
                //the parsed object version
                sb.append(StringUtil.toCSVField(inputRow.data[cidx], this.delimiter));
            }

            if (cidx < allColumns.size() - 1)
            {
                sb.append(this.delimiter);
            }
        }
        return sb.toString();
    }

    /**
     * From the output mappings for a {@link DataTable} find all the columns that need to be
     * overwritten.
     * 
     * @param table
     *            the {@link DataTable} to find the output columns for.
     * 
     * @return a {@link Set} of {@link DataTableColumn}s that require output mapping.
     */
    private Set<DataTableColumn> getCollectionOfOutputDataTableColumns(DataTable table)
    {
        // Only attribute mappings count, so a column fed by a relationship mapping keeps its input
        // value in the merge.
        List<DataMappingAttribute> outputDataMappingAttrs = table.getOutputDataMappingAttributes();
        Set<DataTableColumn> tableColumnSet = new HashSet<DataTableColumn>();

        for (DataMappingAttribute outputAttr : outputDataMappingAttrs)
        {
            tableColumnSet.add(outputAttr.getSourceColumn());
        }

        return tableColumnSet;
    }

    private void appendAllSlaveOutputs()
    {
        // Slave outputs exist only in master mode; other modes append nothing.
        if (!isMaster())
        {
            return;
        }

        for (Slave slave : this.slaveSet.getSlaves())
        {
            // Maps a table source to that slave's file path by stripping .csv from each file name
            // in the slave's output folder.
            HashMap<String, String> slaveTableToFiles = new HashMap<>();
            File outputDir = new File(slave.getOutputPath());

            // A missing or non-directory folder leaves the map empty, so nothing is appended from
            // that slave.
            if (outputDir.exists() && outputDir.isDirectory())
            {
                File[] listFiles = outputDir.listFiles();

                for (File foundFile : listFiles)
                {
                    if (foundFile.getName().endsWith(".csv"))
                    {
                        String fileName = foundFile.getName();
                        String tableName = fileName.substring(0, fileName.length() - ".csv".length());
                        slaveTableToFiles.put(tableName, foundFile.getAbsolutePath());
                    }
                }
            }

            // Tables are appended in metadata order, each onto the master writer of the same
            // source.
            for (DataTable table : this.metaData.getAllTables())
            {
                String pathToSlaveTable = slaveTableToFiles.get(table.getSource());

                if (pathToSlaveTable != null)
                {
                    this.log.debug("appending worker output from " + pathToSlaveTable);
                    appendData(table, pathToSlaveTable);
                }
            }

            // advance inferred IDs past this worker's rows
            updateInferredEntititesTables();
        }
    }

    /**
     * After each slave, each output-only table's base moves forward by the offset appendData last
     * stored, the row count of its latest slave file; base 40 plus 5 rows gives 45, so the next
     * slave's local ID 2 is written as 47.
     */
    private void updateInferredEntititesTables()
    {
        for (final DataTable table : this.metaData.getAllTables())
        {
            if (table.isOutputOnly())
            {
                //just update the count in this case
                table.setInferredID(table.getInferredID() + table.getInferredOffset());
            }
        }
    }

    private void appendData(final DataTable table, final String pathToSlaveOutputTable)
    {
        try
        {
            Writer outputWriter = writers.get(table.getSource());

            // Output-only rows carry slave-local IDs and are renumbered; rows of other tables are
            // copied as text.
            if (table.isOutputOnly())
            {
                long count = 0;

                // Base for this slave's rows; it stays fixed during this call and only moves
                // afterwards, in updateInferredEntititesTables.
                long inferredindex = table.getInferredID();

                CSVReaderIterator fileIterator = null;

                try
                {
                    //TODO provide BOM
                    File slaveInputFile = new File(pathToSlaveOutputTable);

                    fileIterator = new CSVReaderIterator(slaveInputFile, this.delimiter);
                    final DataTableColumn primaryColumn = table.getPrimaryColumn();
                    final int pkColumnIndex = primaryColumn.getIndex();

                    // -1 means the table has no containment relationship, so no column is treated
                    // as a parent key.
                    int fkColumnIndex = -1;

                    if (table.getOutputDataMappingContainmentRelationship() != null) {
                        fkColumnIndex = table.getOutputDataMappingContainmentRelationship()
                                .getSourceColumn().getIndex();
                    }

                    while (fileIterator.hasNext())
                    {
                        // Counts every row the iterator returns; the total becomes this table's
                        // offset for the next slave.
                        count += 1;
                        final CSVRow row = fileIterator.next();

                        final int numColumns = row.data.length;

                        for (int colIdx = 0; colIdx < numColumns; colIdx++)
                        {
                            final String origFieldValue = row.data[colIdx];

                            if (pkColumnIndex == colIdx)
                            {
                                final ValueFormatter primaryColumnValueFormater = primaryColumn
                                        .getValueFormatter();

                                // The slave's key must be plain integer text, otherwise parseInt
                                // throws NumberFormatException, which the IOException handler
                                // below does not catch.
                                int intValue = Integer.parseInt(origFieldValue);
                                // Base 40 and slave key 3 give 43, which then passes through the
                                // primary column's formatter.
                                String outputVal = primaryColumnValueFormater.formatAsString(
                                        inferredindex + intValue ,
                                        table.getSource(), primaryColumn.getName());

                                outputWriter.write(StringUtil.toCSVField(outputVal,
                                        this.delimiter));
                            }
                            else if (fkColumnIndex != -1 && fkColumnIndex == colIdx)
                            {
                                // The parent key is shifted by the parent table's current base,
                                // the same base the parent's own rows from this slave get, since
                                // bases move only after the whole slave is appended; with parent
                                // base 10, a child's parent key 2 and the parent row 2 both become
                                // 12. This value is written unformatted.
                                int intValue = Integer.parseInt(origFieldValue);
                                DataMappingRelationship containingRelationship =
                                    table.getOutputDataMappingContainmentRelationship();

                                // now find source table
                                DataTable sourceTable =
                                    this.metaData.getTableByEntityName(containingRelationship.getSourceEntity());

                                outputWriter.write(StringUtil.toCSVField(sourceTable
                                        .getInferredID() + intValue + "", this.delimiter));
                            }
                            else
                            {

                                outputWriter.write(StringUtil.toCSVField(origFieldValue,
                                        this.delimiter));
                            }

                            // Delimiter between fields only, and the line ends with a bare \n as
                            // in output().
                            if (colIdx < numColumns - 1)
                            {
                                outputWriter.write(this.delimiter);
                            }
                        }
                        outputWriter.write("\n");
                    }

                    // Saved as the offset that updateInferredEntititesTables adds once this slave
                    // is done.
                    table.setInferredOffset(count);
                }
                finally
                {
                    if (fileIterator != null)
                    {
                        fileIterator.close();
                    }
                }
            }
            else
            {
                BufferedReader br = null;
                try
                {
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(
                            pathToSlaveOutputTable), UTF8_ENCODING));
                    br.readLine(); // read first line only to separate header
                                   // from data
                    String line;
                    while (null != (line = br.readLine()))
                    {
                        // readLine strips line endings, so each copied line gets a bare \n; rows
                        // are not parsed on the way.
                        outputWriter.write(line);
                        outputWriter.write("\n");
                    }
                }
                finally
                {
                    IOUtil.closeSafe(br);
                }
            }
        }
        catch (IOException ex)
        {
            // Any read or write failure while appending becomes an unchecked OutputException.
            throw new OutputException("Could not append output data from file.", ex);
        }
    }
}
