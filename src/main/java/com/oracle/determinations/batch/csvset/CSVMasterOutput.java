/*
 * Merges CSV output for a batch run on the master. Each case's bound entity instances are written
 * as rows to per-table files in a temporary master folder. On close, the worker output files are
 * appended to those files, renumbering inferred-entity IDs so each worker's block follows the
 * previous one. The merged tables are then either moved to the output path or, when CSV input
 * exists, laid back onto the input rows by primary key. Writers are opened in the constructor and
 * filled by output() and appendData(), and all of them are closed before close() reads the files
 * back, while the inferred ID and offset held on each metadata table are advanced once per worker.
 */
package com.oracle.determinations.batch.csvset;

import com.oracle.determinations.batch.Case;
import com.oracle.determinations.batch.CaseOutput;
import com.oracle.determinations.batch.dataset.DataMappingAttribute;
import com.oracle.determinations.batch.dataset.DataMappingIdentity;
import com.oracle.determinations.batch.dataset.DataMappingRelationship;
import com.oracle.determinations.batch.dataset.DataRow;
import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.batch.dataset.DataTableColumn;
import com.oracle.determinations.batch.dataset.MetaData;
import com.oracle.determinations.batch.dataset.parser.ValueFormatter;
import com.oracle.determinations.batch.dataset.provider.DataInterface;
import com.oracle.determinations.batch.dataset.provider.InstanceBindingItem;
import com.oracle.determinations.batch.dataset.provider.InstanceBindingSet;
import com.oracle.determinations.batch.exceptions.OutputException;
import com.oracle.determinations.batch.io.WorkingDirectory;
import com.oracle.determinations.batch.local.Slave;
import com.oracle.determinations.batch.local.SlaveSet;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.util.IOUtil;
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

import org.apache.log4j.Logger;

/**
 * A class to process CSV output case by case on the MASTER.
 */
public class CSVMasterOutput implements CaseOutput {
	/**
	 * utf-8 encoding constant
	 */
	private static final String UTF8_ENCODING = "UTF-8";
	private static final Logger log = Logger.getLogger(CSVMasterOutput.class);
	/**
	 * Subfolder of the working directory that holds the master's per-table CSV files until close()
	 * merges them.
	 */
	private static final String WORKING_DIR_PREFIX = "obp-master";

	/**
	 * a writer for each table for all output from the master
	 */
	private HashMap<String, Writer> writers = new HashMap<String, Writer>();
	/**
	 * Original mapping metadata; its tables carry the inferred ID and offset counters that
	 * appendData() and updateInferredEntititesTables() advance while merging workers.
	 */
	private MetaData metaData;
	/**
	 * Incremented once per output() call, whether or not the case had any bindings.
	 */
	private int caseCount = 0;
	private char delimiter;
	private WorkingDirectory workingDirectory = null;
	/**
	 * When null, close() moves the master output as it is; otherwise the input files are rewritten
	 * with output values laid on them.
	 */
	private String inputCsvPath = null;
	private String outputCsvPath = null;
	/**
	 * Each worker's output folder is appended in close() and deleted afterwards, along with the
	 * master folder.
	 */
	private final SlaveSet slaveSet;
	/**
	 * The folder where the master output CSV files are written.
	 */
	private String tempCsvPath = null;

	/**
	 * Initialises a new CSV master output writer.
	 * 
	 * @param metaData
	 *            mapping meta data
	 * @param delimiter
	 *            delimiter to use
	 * @param inputPath
	 *            path of CSV input data (null if none)
	 * @param outputPath
	 *            path to write output CSV data to, or to copy CSV input data to
	 *            (if there are outputs)
	 * @param workingDirectory
	 *            the working directory
	 * @param slaveSet
	 *            the set of worker slaves 
	 * @throws OutputException
	 *             if an error occurs
	 */
	public CSVMasterOutput(final MetaData metaData, final char delimiter, final String inputPath,
			final String outputPath,final WorkingDirectory workingDirectory, final SlaveSet slaveSet) throws OutputException {
		this.metaData = metaData;
		this.workingDirectory = workingDirectory;
		this.delimiter = delimiter;

		this.inputCsvPath = inputPath;

		// Resolved before the writers are created, because generateDataTableWriters() opens one
		// file per table under this path.
		this.tempCsvPath = workingDirectory.getAbsoluteSubPath(WORKING_DIR_PREFIX);
		this.outputCsvPath = outputPath ;
		this.slaveSet = slaveSet ;
		
		// Writers are opened eagerly, so every table in the output clone has a file even if no
		// case reaches it.
		generateDataTableWriters(metaData);
	}

	/**
	 * @see com.oracle.determinations.batch.CaseOutput#output(com.oracle.determinations.batch.Case)
	 */
	@SuppressWarnings("unchecked")
	public void output(final Case c) {
		// count the case
		caseCount++;
		
		// Set by the input side or by bindInferredEntities(); a case with nothing bound has no map
		// and writes no rows, but it is still counted.
		InstanceBindingSet bindingMap = (InstanceBindingSet) c.getProperty("_BindingMap");
		if (bindingMap != null) {
			for (DataTable table : bindingMap.tableSet()) {
				List<InstanceBindingItem> bindings = bindingMap.get(table);
				if (bindings == null) {
					continue;
				}
				try {
					// A null writer means the table's source name is not in the output clone; its
					// bindings are still walked, but nothing is written.
					Writer writer = getWriter(table);

					// Iterate over all of the entity instances that were bound
					// to this table.
					for (InstanceBindingItem binding : bindings) {

						// Slot 0 is the instance bound to the table's own entity; other slots are
						// reached only through a mapping's rulebase index.
						EntityInstance[] instances = binding.getInstance();
						DataRow row = binding.getRow();
						if (instances[0] == null) {
							continue;
						}

						EntityInstance instance = instances[0];
						Entity entity = instance.getEntity();
						String entityName = entity.getName();
						// The primary key comes from the bound data row, not from the entity
						// instance.
						Object instanceID = row.getField(table.getPrimaryColumnName());
						if (writer != null) {
							if (!table.isEntityInferred()) {
								// Output the instance ID.
								writer.write(StringUtil.toCSVField(instanceID.toString(), delimiter));
							}
							List<?> mappings = table.getOutputDataMapping();
							for (int i = 0; i < mappings.size(); i++) {
								Object mapping = mappings.get(i);
								// Inferred tables emit one field per output mapping, in mapping
								// order, with a delimiter between fields; any other mapping type
								// aborts the case with an OutputException.
								if (table.isEntityInferred()) {
									if (mapping instanceof DataMappingAttribute) {
										DataMappingAttribute<String> attr = (DataMappingAttribute<String>) mapping;
										Attribute rbattr = entity.getAttribute(attr.getTargetAttr());
										ValueFormatter formatter = attr.getSourceColumn().getValueFormatter();
										String formattedValue = formatter.formatAsString(rbattr.getValue(instance),
												table.getSourceName(), attr
														.getSourceColumn().getName());
										writer.write(StringUtil.toCSVField(formattedValue, delimiter));
									} else if (mapping instanceof DataMappingRelationship) {
										DataMappingRelationship<String> containment = (DataMappingRelationship<String>) mapping;
										ValueFormatter formatter = containment.getSourceColumn().getValueFormatter();
										// The parent ID is the part of the containing instance's
										// name after its last hyphen, so a name ending in "-12"
										// gives "12"; with no hyphen, lastIndexOf returns -1 and
										// the whole name is kept.
										String name = instance.getContainingEntityInstance().getName();
										String id = name.substring(name
												.lastIndexOf('-') + 1);
										String formattedValue = formatter.formatAsString(id, table.getSourceName(),
												containment.getSourceColumn().getName());
										writer.write(StringUtil.toCSVField(formattedValue, delimiter));
									} else if (mapping instanceof DataMappingIdentity) {
										DataMappingIdentity<String> id = (DataMappingIdentity<String>) mapping;
										ValueFormatter formatter = id.getSourceColumn().getValueFormatter();
										String formattedValue = formatter.formatAsString(instanceID, table
												.getSourceName(), table.getPrimaryColumnName());
										writer.write(StringUtil.toCSVField(formattedValue, delimiter));
									} else {
										throw new OutputException("Output mapping is invalid.");
									}
									if (i != mappings.size() - 1) {
										writer.write(delimiter);
									}
								} else {
									// Mapped tables write only the attributes of the row's own
									// entity, each preceded by a delimiter because the ID field is
									// already at the start of the line.
									if (mapping instanceof DataMappingAttribute) {
										DataMappingAttribute<String> attr = (DataMappingAttribute<String>) mapping;
										if (attr.getTargetEntity().equals(entityName)) {
											int ridx = attr.getRulebaseIndex();
											// -1 means no rulebase index was set, so the value is
											// read from the primary instance in slot 0.
											if (ridx == -1) {
												ridx = 0;
											}
											EntityInstance rinst = instances[ridx];
											Entity rbent = rinst.getEntity();
											Attribute rbattr = rbent.getAttribute(attr.getTargetAttr());
											writer.write(delimiter);
											ValueFormatter formatter = attr.getSourceColumn().getValueFormatter();
											String formattedValue = formatter.formatAsString(rbattr.getValue(rinst),
													table.getSourceName(), attr
															.getSourceColumn().getName());
											writer.write(StringUtil.toCSVField(formattedValue, delimiter));
										}
									}
								}
							}
							// Rows end with a bare "\n" whatever the platform.
							writer.write("\n");
						}
					}
				} catch (IOException e) {
					// An IOException from any write stops the output for the whole case.
					throw new OutputException("Could not write output for CSV", e);
				}
			}
		}
	}

	/**
	 * Creates CSV Writers for the tables that will receive the results from the
	 * master and each worker slave.
	 * 
	 * @param metaData
	 *            the mapping meta data.
	 */
	private void generateDataTableWriters(MetaData metaData) {
		// Writers come from the output clone of the metadata and are keyed by table source name,
		// which is the key getWriter() looks up.
		MetaData clonedMetaData = metaData.generateMetaDataOutputClone();
		try {
			for (DataTable table : clonedMetaData.getAllTables()) {
				Writer writer = CSVOutputHelper.generateCSVOutputFilePath(tempCsvPath, delimiter, table);
				writers.put(table.getSourceName(), writer);
			}
		} catch (RuntimeException ex) {
			for (Writer w : writers.values()) {
				IOUtil.closeSafe(w);
			}
			throw ex;
		}

		if (clonedMetaData.getAllTables().size() == 0) {
			log.warn("No data tables with output columns found.");
		}
	}

	/**
	 * Returns the writer that can output records for the specified table
	 * 
	 * @param table
	 *            The table for which a writer should be returned.
	 * @return a writer for the specified table, or null if there isn't one
	 *         associated with this output class
	 */
	public Writer getWriter(final DataTable table) {
		if(log.isDebugEnabled()){
			log.debug("getting writer for table " + table.getSourceName());
		}
		// Returns null for a table whose source name was not in the output clone.
		Writer writer = writers.get(table.getSourceName());
		return writer;
	}

	/**
	 * @see com.oracle.determinations.batch.CaseOutput#close()
	 */
	public void close() {
		// Both stay null unless CSV input exists, so the finally block removes temp folders only
		// on that path.
		CSVDataInterface data = null;
		CSVFolderLoader loader = null;
		try {
			//Append all of the outputs from each worker together
			try {
				// Worker files must be appended before the writers are closed; the inner finally
				// still closes every writer if appending fails, so the files read later are
				// flushed.
				appendAllSlaveOutputs();
			} finally {
				for (Writer w : writers.values()) {
					IOUtil.closeSafe(w);
				}
			}
			
			// With no output tables there is nothing to merge or move.
			if(this.writers.size() != 0){
				if (this.inputCsvPath != null) {
					// The master's temp folder is read back as a data source so that output rows
					// can be looked up by key.
					loader = new CSVFolderLoader(delimiter, tempCsvPath);
					MetaData clonedOutputMetadata = metaData.generateMetaDataOutputClone();
					data = new CSVDataInterface(clonedOutputMetadata, loader,workingDirectory);
	
					decorateCSVInputsWithOutputs(clonedOutputMetadata, new CSVFolderLoader(delimiter, inputCsvPath), data);
				} else {
					// Without CSV input, the merged master files themselves become the final
					// output.
					CSVOutputHelper.moveCSVOutputOnly(tempCsvPath, outputCsvPath);
				}
			}
		} finally {
			IOUtil.closeSafe(data);
			if ( loader != null ) {
				// Temp folders are deleted only when loader was created, that is, on the decorate
				// path.
				removeAllTempsFiles(loader);
			}
		}
	}
	
	/**
	 * Deletes the master temp folder, then each worker's output folder, once the final output has
	 * been built from them.
	 */
	private void removeAllTempsFiles(final CSVFolderLoader loader ) {
		log.debug(" deleting master output in directory "+ loader.getCSVFolderDirectory() );
		removeTempDir( loader.getCSVFolderDirectory() );
		for (Slave slave : this.slaveSet.getSlaves()) {
			String workerDir = slave.getOutputPath() ;
			log.debug(" deleting worker output in directory "+ workerDir );
			removeTempDir(new File(workerDir));
		}
		
	}

	/**
	 * Deletes the files in the given directory and then the directory itself.
	 * @param tempDir directory to delete
	 */
	private void removeTempDir(File tempDir) {
		// listFiles returns null when the path is not a readable directory; the empty array lets
		// the loop do nothing while the folder delete is still attempted.
		File[] files = tempDir.listFiles();
		for ( File f: (files != null ? files : new File[0]) ) {
			try {
				log.debug(" deleting temporary file "+ f.getAbsolutePath() );
			    // Failures are logged, not thrown, so one file that cannot be deleted does not
			    // stop the rest of the cleanup; only direct children are removed, and a non-empty
			    // subfolder fails and is logged.
			    boolean deleted = f.delete();
			    if (!deleted) {
			    	log.error("error deleting file: " + f.getAbsolutePath() );
			    }
			}catch(Throwable t ) {
				log.error("error deleting file: " + f.getAbsolutePath() ,t);
			}
		}
		try {
		    // Returns false, which is only logged, if any file inside could not be removed.
		    boolean deleted = tempDir.delete();
		    if (!deleted) {
		    	log.error("error temp folder: " + tempDir.getAbsolutePath() );
		    }
		}catch(Throwable t ) {
			log.error("error deleting temp folder: " + tempDir.getAbsolutePath() ,t);
		}
	}

	/**
	 * Decorate the inputs with outputs
	 * @param clonedOutputMetadata meta data
	 * @param inputLoader input loader
	 * @param outputDataConn output data connector
	 */
	private void decorateCSVInputsWithOutputs(MetaData clonedOutputMetadata,
			CSVFolderLoader inputLoader, DataInterface outputDataConn) {

		// Iterates the original metadata, so every mapped table, with outputs or without, ends up
		// in the output folder.
		List<DataTable> dataTables = metaData.getAllTables();
		
		// mkdir creates only the last folder level, so the parent of the output path must already
		// exist.
		File consolidationDir = new File(outputCsvPath);
		if (!consolidationDir.exists()) {
			boolean success = consolidationDir.mkdir();
			if (!success) {
				throw new OutputException("Could not create final output directory [" + outputCsvPath + "]");
			}
		}
		
		for (DataTable table : dataTables) {
			log.debug("Looking up table [" + table.getSourceName() + "] for inputs.");

			// Inferred tables have no input rows; the merged master file is copied across
			// unchanged.
			if (table.isEntityInferred()) {
				File sourceFile = new File(tempCsvPath + File.separator + table.getSourceName() + ".csv");
				File destFile = new File(outputCsvPath + File.separator + table.getSourceName() + ".csv");
				try {
					IOUtil.copyFile(sourceFile.getAbsolutePath(), destFile.getAbsolutePath());
				}
				catch (IOException ex) {
					throw new OutputException("Could not copy CSV input file to output directory:" + ex.getMessage());
				} 
			} else {

				// The reader is opened before the output-table check, so both branches close it.
				Iterator<CSVRow> reader = inputLoader.read(table.getSourceName());
				DataTable clonedOutputTable = clonedOutputMetadata.getTableByName(table.getSourceName());
				// Tables without an output clone are copied from the input unchanged.
				if(clonedOutputTable != null) {
					File tableFile = new File(outputCsvPath + File.separator + table.getSourceName() + ".csv");

					BufferedWriter writer = null;
					try {
						// Passing false truncates any existing file with this name.
						OutputStream out = new FileOutputStream(tableFile.getAbsolutePath(), false);
						IOUtil.writeByteOrderMarkForUTF8(out); // as we are re-creating the CSV output file we should write in the UTF8 headers
						writer = new BufferedWriter(new OutputStreamWriter(out, UTF8_ENCODING));
						// The header has no trailing line break; each data row below is preceded
						// by a newLine instead.
						writer.write(this.createHeader(table));
						List<DataTableColumn> dataTableColumns = table.getColumns();
						Set<DataTableColumn> outputDataTableColumns = getCollectionOfOutputDataTableColumns(table);
						DataTableColumn primaryColumn = table.getPrimaryColumn();
						while (reader.hasNext()) {
							CSVRow csvInputRow = reader.next();
							// The key is trimmed and then parsed with the column's own parser, so
							// the typed value, not the raw text such as " 42 ", is what
							// lookupMultiRows matches against.
							String rawValue = csvInputRow.data[primaryColumn.getIndex()].trim();
							Object keyValue = primaryColumn.parseValue(rawValue);
							Set<Object> match = new java.util.HashSet<Object>();
							match.add(keyValue);
						    
							// Looks up the master output rows for this key; only the first match
							// is used.
							List<DataRow> outputRows = outputDataConn.lookupMultiRows(clonedOutputTable, clonedOutputTable.getPrimaryColumnName(), match);
						
							String output = null;
							// An input row with no output row keeps its input values, but its
							// output columns are left empty.
							if (outputRows.size() > 0) {
								output = createDecoratedRow(dataTableColumns, outputDataTableColumns, csvInputRow, outputRows.get(0));
							} else {
								output = createOutputRow(dataTableColumns, outputDataTableColumns, csvInputRow);
							}
							// newLine writes the platform line separator, unlike the "\n" used in
							// the master files.
							writer.newLine();
							writer.write(output);
						}
					} catch (IOException e) {
						throw new OutputException("Could not decorate outputs onto CSV inputs :" + e.getMessage());
					} finally {
						IOUtil.closeSafe((Closeable) reader);
						IOUtil.closeSafe(writer);
					}
				} else {
					IOUtil.closeSafe((Closeable) reader);
					File sourceFile = new File(inputCsvPath + File.separator + table.getSourceName() + ".csv");
					File destFile = new File(outputCsvPath + File.separator + table.getSourceName() + ".csv");
					try {
						IOUtil.copyFile(sourceFile.getAbsolutePath(), destFile.getAbsolutePath());
					} catch (IOException ex) {
						throw new OutputException("Could not copy CSV input file to output directory:" + ex.getMessage());
					}
				}
			}
		}
	}
	
	/**
	 * Builds the header line: a column's configured output name wins; otherwise an output column
	 * is wrapped in parentheses, so column result becomes "(result)", and any other column keeps
	 * its name.
	 */
	private String createHeader(DataTable table){
		List<DataTableColumn> tableColumns = table.getColumns();
		List<DataMappingAttribute<String>> outputMappings = table.getOutputDataMappingAttributes();
		StringBuffer header = new StringBuffer();
		boolean firstColumn = true;
		for (DataTableColumn tableColumn : tableColumns) {
			if (firstColumn){
				firstColumn = false;
			}else{
				header.append(delimiter); 
			}
			if(getCSVOutputColumnName(tableColumn) !=null){
				header.append(StringUtil.toCSVField(getCSVOutputColumnName(tableColumn), this.delimiter));
			}else{
				boolean outputFound = false;
				for (DataMappingAttribute<String> outputMapping : outputMappings) {
					if(tableColumn.equals(outputMapping.getSourceColumn())){
						header.append(StringUtil.toCSVField("(" + tableColumn.getName() + ")", this.delimiter));
						outputFound = true;
						break;
					}
				}
				if (!outputFound){
					header.append(StringUtil.toCSVField(tableColumn.getName(), this.delimiter));
				}
			}
		}
		return header.toString();
	}

	/**
	 * Returns the (output)column name as defined in the attribute
	 */
	private String getCSVOutputColumnName(DataTableColumn tableColumn) {
		return tableColumn.getOutputColumnName();
	}

	/**
	 * Produces an output row where output columns reflect the new value in the
	 * outputDataRow
	 * @param allColumns input table columns
	 * @param outputColumns output columns
	 * @param inputRow input row
	 * @param outputRow output row
	 */
	private String createDecoratedRow(List<DataTableColumn> allColumns, Set<DataTableColumn> outputColumns, CSVRow inputRow, DataRow outputRow) {
		// Fields line up by index, so column cidx maps to inputRow.data[cidx]. Output columns take
		// the looked-up value, which must be a String or the cast fails. For example, columns
		// id,name,result with result as output value "yes" and input 7,Ann,x give 7,Ann,yes before
		// CSV quoting.
		StringBuffer sb = new StringBuffer();
		for (int cidx = 0; cidx < allColumns.size(); cidx++) {
			DataTableColumn tableCol = allColumns.get(cidx);
			String formattedVal = null;
			if (outputColumns.contains(tableCol)) {
				formattedVal = (String) outputRow.getField(tableCol.getName());
			} else {
				formattedVal = inputRow.data[cidx];
			}
			sb.append(StringUtil.toCSVField(formattedVal, this.delimiter));
			if (cidx < allColumns.size() - 1) {
				sb.append(delimiter);
			}
		}

		return sb.toString();
	}

	/**
	 * Create row to output
	 * @params allColumns all columns
	 * @params outputColumns output columns
	 * @params inputRow input row
	 */
	private String createOutputRow(List<DataTableColumn> allColumns, Set<DataTableColumn> outputColumns,
			CSVRow inputRow) {
		// Output columns get an empty field but keep their delimiter, so the row has as many
		// fields as the header; for example, id,name,result with input 7,Ann,x gives "7,Ann,".
		StringBuffer buffer = new StringBuffer();
		for (int index = 0; index < allColumns.size(); index++) {
			DataTableColumn column = allColumns.get(index);
			if (!outputColumns.contains(column)) {
				buffer.append(StringUtil.toCSVField(inputRow.data[index], this.delimiter));
			}
			if (index < allColumns.size() - 1) {
				buffer.append(delimiter);
			}
		}
		return buffer.toString();
	}

	/**
	 * Retrieve a set of output table columns
	 * @params table the table to retrieve columns from
	 * @return A set of output table columns
	 */
	private Set<DataTableColumn> getCollectionOfOutputDataTableColumns(DataTable table) {
		// Collects the source columns behind the table's output attribute mappings; callers use
		// this set to decide, per column, whether a row keeps its input value.
		List<DataMappingAttribute<String>> outputDataMappingAttrs = table.getOutputDataMappingAttributes();
		Set<DataTableColumn> tableColumnSet = new java.util.HashSet<DataTableColumn>();
		for (DataMappingAttribute<String> outputAttr : outputDataMappingAttrs) {
			tableColumnSet.add(outputAttr.getSourceColumn());
		}
		return tableColumnSet;
	}

	/**
	 * Append the outputs for all slaves into the master output. This also
	 * updates the inferred entity IDs.
	 */
	private void appendAllSlaveOutputs() {
		// Workers are merged one at a time in slaveSet order, and their inferred IDs follow one
		// another in that order.
		for (Slave slave : slaveSet.getSlaves()) {
			HashMap<String, String> slaveTableToFiles = CSVOutputHelper.findSlaveOutputFiles(slave.getOutputPath());
			for (DataTable table : metaData.getAllTables()) {
				String pathToSlaveTable = slaveTableToFiles.get(table.getSourceName());
				// Tables for which a worker produced no file are skipped.
				if (pathToSlaveTable != null) {
					log.debug("appending worker output from " + pathToSlaveTable);
					this.appendData(table, pathToSlaveTable);
				} 
			}
			// The bases are advanced only after all of a worker's tables are appended, so
			// containment IDs in appendData() still see each parent table's base for that same
			// worker.
			this.updateInferredEntititesTables();

		}
	}

	/**
	 * update inferred entity IDs
	 */
	private void updateInferredEntititesTables() {
		for (DataTable table : metaData.getAllTables()) {
			if (table.isEntityInferred()) {
				// Moves each inferred table's base past the rows just appended; for example, base
				// 100 with 3 appended rows becomes 103 for the next worker.
				table.setInferredID(table.getInferredID() + table.getInferredOffset());
			}
		}
	}

	/**
	 * Appends output from the slave output file to the master output
	 * @param table
	 *            the table to append output to
	 * @param pathToSlaveOutputTable
	 *            the path to slave output file
	 */
	private void appendData(final DataTable table, String pathToSlaveOutputTable) {
		try {
			Writer writer = getWriter(table);
			if (table.isEntityInferred()) {
				// count becomes the table's inferred offset once the whole file has been read.
				long count = 0;
				// Worker files number inferred rows locally; adding this base turns those numbers
				// into IDs that do not overlap across workers.
				long base = table.getInferredID();
				CSVReaderIterator iterator = null;
				try {
					File slaveTable = new File(pathToSlaveOutputTable);
					iterator = new CSVReaderIterator(slaveTable, this.delimiter);
					DataTableColumn primary = table.getPrimaryColumn();
					int index = primary.getIndex();

					// -1 means the table has no containment relationship column to renumber.
					int containment = -1;
					if (table.getOutputDataMappingContainmentRelationship() != null) {
						containment = table.getOutputDataMappingContainmentRelationship().getSourceColumn().getIndex();
					}
					while (iterator.hasNext()) {
						count++;
						CSVRow row = (CSVRow) iterator.next();
						int length = row.data.length;
						String field;
						for (int i = 0; i < length; i++) {
							field = row.data[i];
							if (index == i) {

								ValueFormatter formatter = primary.getValueFormatter();
								// For example, base 100 and worker ID 2 give 102, which is then
								// formatted with the column's formatter; a non-numeric field
								// throws NumberFormatException.
								int offset = Integer.parseInt(field);
								String formattedValue = formatter.formatAsString(base + offset, table.getSourceName(),
										primary.getName());
								writer.write(StringUtil.toCSVField(formattedValue, this.delimiter));
							} else {
								if (containment != -1 && containment == i) {
									// The parent reference is shifted by the parent table's
									// current base, found through the relationship's source
									// entity, and it is written without a formatter.
									int offset = Integer.parseInt(field);
									DataMappingRelationship<String> rel = table.getOutputDataMappingContainmentRelationship();
									DataTable source = metaData.getTableByEntityName(rel.getSourceEntity());
									long id = source.getInferredID() + offset;
									writer.write(StringUtil.toCSVField("" + id, this.delimiter));
								} else {
									writer.write(StringUtil.toCSVField(field, this.delimiter));
								}
							}
							if (i < length - 1) {
								writer.write(this.delimiter);
							}
						}
						writer.write("\n");
					}
					// Recorded here, but added to the base only later, by
					// updateInferredEntititesTables().
					table.setInferredOffset(count);
				} finally {
					if (iterator != null) {
						iterator.close();
					}
				}

			} else {

				BufferedReader reader = null;
				try {

					reader = new BufferedReader(new InputStreamReader(new FileInputStream(pathToSlaveOutputTable), UTF8_ENCODING));

					// The first line of the worker file is treated as its header and dropped; the
					// remaining lines are copied verbatim.
					reader.readLine();// ignore headers
					String line;
					while (null != (line = reader.readLine())) {
						writer.write(line);
						writer.write("\n");
					}
				} finally {
					IOUtil.closeSafe(reader);
				}
			}
		} catch (IOException ex) {
			throw new OutputException("Could not append output data from file.", ex);
		}
	}

	/**
	 * @see com.oracle.determinations.batch.CaseOutput#getCaseCount()
	 */
	public int getCaseCount() {
		return this.caseCount;
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindInferredEntities(final Case c) {
		// Binds every instance of each inferred table's entity in the case's session, so that
		// output() writes them. The binding map is created and stored on the case only when there
		// is at least one instance to bind.
		InstanceBindingSet bindingSet = (InstanceBindingSet) c
				.getProperty("_BindingMap");
		Session session = c.getSession();
		Rulebase rulebase = session.getRulebase();
		// add the instances to the binding set
		for (DataTable dataTable : metaData.getAllTables()) {
			if (dataTable.isEntityInferred()) {
				Entity entity = rulebase.getEntity(dataTable.getEntityName());
				List<EntityInstance> instances = entity.getEntityInstances(session);
				// for each instance, add to the binding set
				for (EntityInstance instance : instances) {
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
