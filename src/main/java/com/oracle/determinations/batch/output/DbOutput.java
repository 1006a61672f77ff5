package com.oracle.determinations.batch.output;

import com.oracle.determinations.batch.Case;
import com.oracle.determinations.batch.CaseOutput;
import com.oracle.determinations.batch.dataset.DataMappingAttribute;
import com.oracle.determinations.batch.dataset.DataMappingRelationship;
import com.oracle.determinations.batch.dataset.DataRow;
import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.batch.dataset.DataTableColumn;
import com.oracle.determinations.batch.dataset.MetaData;
import com.oracle.determinations.batch.dataset.provider.InstanceBindingItem;
import com.oracle.determinations.batch.exceptions.DataSourceException;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.util.EngineUtil;
import com.oracle.determinations.util.LoggerUtil;
import com.oracle.determinations.util.sql.SQLUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This CaseOutput implementation is used to output results to a database.
 * The constructor is given the source table meta data, a JDBC connection, a block size and the suffix used for inferred instance ids.
 * Batched statements are committed each time the block size is reached and again on finalise.
 * 
 **/

public class DbOutput implements CaseOutput
{
	private static final Logger LOGGER = LogManager.getLogger(DbOutput.class);

	private final MetaData metaData;
	private final Connection connection;
	private final int blockSize;
	private final String inferredIdSuffix;

	// a map containing the prepared statements with insert/update SQL statements keyed on entity name and table name
	private final Map<String, PreparedStatement> preparedStatements = new HashMap<>();

	/**
	 * caseCount counts every case passed to output, and commitCount holds the caseCount at the
	 * last successful commit.
	 */
	private int caseCount = 0;
	private int commitCount = 0;

	/**
	 * blockSize must be non-zero, because output takes caseCount % blockSize; with blockSize 100,
	 * blocks are committed after cases 100, 200 and so on.
	 */
	public DbOutput(MetaData metaData, Connection connection, int blockSize, String inferredIdSuffix)
	{
		if (LOGGER.isDebugEnabled()) LOGGER.debug("Initialising new JDBC output");
		this.metaData = metaData;
		this.connection = connection;
		this.blockSize = blockSize;
		this.inferredIdSuffix = inferredIdSuffix;
	}

	/**
	 * For each output-only table, binds every instance of its entity in the session, so instances
	 * the rules created get rows too.
	 */
	@Override
	public void bindInferredEntities(Case c)
	{
		Session session = c.getSession();
		Rulebase rulebase = session.getRulebase();
		
		for (DataTable dataTable : metaData.getAllTables())
		{
			if (dataTable.isOutputOnly())
			{
				Entity entity = rulebase.getEntity(dataTable.getEntityName());
				List<EntityInstance> instances = entity.getEntityInstances(session);
				
				for (EntityInstance instance : instances)
				{
					c.bind(instance, dataTable, inferredIdSuffix);
				}
			}
		}
	}

	/**
	 * Output the results of the case by adding its data rows to the batched statements.
	 * Will also commit blocks of data to the database if the block size has been reached.
	 * 
	 *  @param c the Case to represent the session results
	 */
	@Override
	public void output(Case c)
	{
		if (LOGGER.isDebugEnabled()) LOGGER.debug("Preparing case output for database");
		
		// Counted before any rows are batched, so a case that adds no rows still counts toward the
		// block.
		caseCount++;

		// for each table the case has data rows for
		for (DataTable table : c.boundTables())
		{
			// determine the instance bindings for the current table
			List<InstanceBindingItem> bindingItems = c.getBindings(table);
			if (bindingItems == null)
			{
				if (LOGGER.isDebugEnabled()) LOGGER.debug("No instance binding items for table [" +table.getSource() + "]");

				continue;
			}
			else
			{
				if (LOGGER.isDebugEnabled()) LOGGER.debug("Instance binding items found. table=" + table.getSource() + ", #items=" + bindingItems.size());
			}

			// for each instance for the current table
			for (InstanceBindingItem bindingItem : bindingItems)
			{
				DataRow dataRow = bindingItem.getRow();
				EntityInstance entityInstance = bindingItem.getInstance();

				// Deleted instances only produce a warning, and no row is batched for them.
				if (entityInstance.isDeleted())
				{
					LoggerUtil.warnUninferredInstance(c, table, dataRow);
					
					continue;
				}

				// this will contain the string field names for an output data row
				List<String> outputFields = new ArrayList<String>();

				// this will contain the values that the field names will each have, hence
				// the nth field will have the nth value in the data row
				List<Object> outputValues = new ArrayList<Object>();

				// the data being output depends upon the entity instance
				String entityName = entityInstance.getEntity().getName();

				// for the current table, determine the output fields that will be mapped to the instance values
				for (DataMappingAttribute outputMappingAttribute : table.getOutputDataMappingAttributes())
				{
					// is the current mappings entity that of the instance
					if (outputMappingAttribute.getTargetEntity().equals(entityName))
					{
						// get the value of the entity attribute
						Entity entity = entityInstance.getEntity();
						Attribute attribute = entity.getAttribute(outputMappingAttribute.getTargetAttr());

						// determine the output field that will be appended to a row
						outputFields.add(outputMappingAttribute.getSourceField());

						// the value of the field, needs to be formatted for the database
						outputValues.add(outputMappingAttribute.formatForDatabase(attribute.getValue(entityInstance)));
					}
				}

				if (LOGGER.isDebugEnabled()) LOGGER.debug("Preparing update statement: "
					+ "table="
					+ table.getSource()
					+ ", fields="
					+ outputFields
					+ ", values="
					+ outputValues
				);

				// we have outputfields so push data instance data into the datarow, ready to insert
				if (outputFields.size() > 0)
				{
					// The containment column is appended after the attribute fields, so its value
					// is bound right after theirs; it holds the normalised id of the containing
					// instance.
					if (table.isOutputOnly())
					{
						DataMappingRelationship containmentRelationship = table.getOutputDataMappingContainmentRelationship();
						if (containmentRelationship != null)
						{
							outputFields.add(containmentRelationship.getSourceColumn().getName());
							
							EntityInstance containingEntity = entityInstance.getContainingEntityInstance();
							String id = EngineUtil.getNormalisedEntityInstanceId(containingEntity);
							
							outputValues.add(id);
						}
					}

					// try and get an already prepared statement for this entity and table
					String key = entityName + "/" + table.getSource();
					// There is one statement per entity and table, and its SQL comes from the
					// field list of the first row for that key, so later rows must yield the same
					// fields in the same order.
					PreparedStatement stmt = preparedStatements.get(key);

					try
					{
						// no prepared statement exists yet for this entity and table, so prepare it
						if (stmt == null)
						{
							// work out what the primary fields are for a table
							List<String> primaryColumns = new ArrayList<String>();

							// Key columns are collected in table column order with the same test
							// used when binding key values below, which keeps placeholders and
							// values aligned.
							for (DataTableColumn column : table.getColumns())
							{
								// auto generated primary columns of output only tables
								// are not used as primary key parameters
								if (includeAsPrimaryKeyParameter(column))
								{
									primaryColumns.add(column.getName());
								}
							}

							// now build the query string for the particular table
							String query = prepareQuery(table, outputFields, primaryColumns);

							// get the prepared statement based in the built query
							stmt = connection.prepareStatement(query);

							// add the table as a new entry in prepared statement map
							preparedStatements.put(key, stmt);

							if (LOGGER.isDebugEnabled()) LOGGER.debug("New statement prepared: " + query);
						}

						// at this point, a new, or exisiting prepared statment exists: set it's values

						// add params for the known values
						int parameterIndex;

						// JDBC parameters are 1-based, hence the +1. When this loop ends,
						// parameterIndex equals the number of output values, so with 3 values the
						// key parameters start at index 4.
						for (parameterIndex = 0; parameterIndex < outputValues.size(); parameterIndex++)
						{
							if (LOGGER.isDebugEnabled()) LOGGER.debug("adding value for parameter " + (parameterIndex + 1) + " outputfield = " + outputFields.get(parameterIndex));

							Object value = outputValues.get(parameterIndex);
							
							if (value == null)
							{
								// No column type is known here, so a null is bound without one and
								// the database takes the column's type.
								stmt.setNull(parameterIndex + 1, Types.NULL);
							}
							else
							{
								SQLUtil.setObject(stmt, parameterIndex + 1, outputValues.get(parameterIndex));
							}
						}

						// add params for the primary keys
						for (DataTableColumn col : table.getColumns())
						{
							if (includeAsPrimaryKeyParameter(col))
							{
								if (LOGGER.isDebugEnabled()) LOGGER.debug("adding value for parameter " + (parameterIndex + 1) + " primaryField = " + col.getName());

								// Key values come from the source data row, not from the entity
								// instance.
								Object v = dataRow.getField(col.getName());

								SQLUtil.setObject(stmt, parameterIndex + 1, v);

								parameterIndex++;
							}
						}

						// always add the batch
						stmt.addBatch();
					}
					catch (SQLException ex)
					{
						// Rows added to other statements before the failure stay in their batches.
						throw new DataSourceException("SQL error occured when preparing update statement for " + table.getSource() + ": " + ex.getMessage(), ex);
					}
				}
			}
		}

		// write block size records to the destination source
		if (caseCount % blockSize == 0)
		{
			// Only whole blocks are written here; the remaining cases are written by finalise.
			writeOutput();
		}
	}

	private static final boolean includeAsPrimaryKeyParameter(DataTableColumn column)
	{
		return column.isPrimary() && (!column.getTable().isOutputOnly() || !column.isAuto());
	}

	/**
	 * A separate output table or an output-only table gets an INSERT, into the output name or the
	 * source table respectively; any other table updates its source rows by key.
	 */
	private static final String prepareQuery(DataTable table, List<String> outputFields, List<String> primaryFields)
	{
		if (table.isSeparateOutputConfigured())
		{
			return prepareInsertQuery(table.getOutputName(), outputFields, primaryFields);
		}
		else if (table.isOutputOnly())
		{
			return prepareInsertQuery(table.getSource(), outputFields, primaryFields);
		}
		else
		{
			return prepareUpdateQuery(table.getSource(), outputFields, primaryFields);
		}
	}

	/**
	 * Output fields come first, then the keys, with one placeholder each; fields [a, b] and key
	 * [id] give INSERT INTO t (a, b, id) VALUES (?, ?, ?).
	 */
	private static final String prepareInsertQuery(String tableName, List<String> outputFields, List<String> primaryFields)
	{
		StringBuffer fields = new StringBuffer();
		StringBuffer params = new StringBuffer();
		boolean isFirstField = true;

		for (String outputField : outputFields)
		{
			if (!isFirstField)
			{
				fields.append(", ");
				params.append(", ");
			}

			fields.append(outputField);
			params.append("?");

			isFirstField = false;
		}

		for (String primaryField : primaryFields)
		{
			if (!isFirstField)
			{
				fields.append(", ");
				params.append(", ");
			}

			fields.append(primaryField);
			params.append("?");
		}

		StringBuffer query = new StringBuffer();
		query.append("INSERT INTO ").append(tableName).append(" (");
		query.append(fields);
		query.append(") VALUES (");
		query.append(params);
		query.append(")");

		return query.toString();
	}

	/**
	 * Fields [a, b] and key [id] give UPDATE t SET a = ?, b = ? WHERE id = ?, which matches the
	 * order in which parameters are bound.
	 */
	private static final String prepareUpdateQuery(String tableName, List<String> outputFields, List<String> primaryFields)
	{
		// keep track of output fields SET fieldname = ?, which will use the result data set fields values for ?
		StringBuffer fields = new StringBuffer();

		// keep track of the primary fields, which will be used to WHERE fieldname = ?, with ? being used for this values
		StringBuffer conditions = new StringBuffer();

		// output any fields for the statement
		boolean isFirstOutput = true;
		for (String outputField : outputFields)
		{
			if (!isFirstOutput)
			{
				fields.append(", ");
			}

			fields.append(outputField).append(" = ?");

			isFirstOutput = false;
		}

		// prepare primary field output
		boolean isFirstCondition = true;
		for (String primaryField : primaryFields)
		{
			if (!isFirstCondition)
			{
				conditions.append(" AND ");
			}

			conditions.append(primaryField).append(" = ?");
			isFirstCondition = false;
		}

		// build the update query
		StringBuffer query = new StringBuffer();
		query.append("UPDATE ").append(tableName).append(" SET ");
		query.append(fields);
		query.append(" WHERE ");
		query.append(conditions);

		return query.toString();
	}

	/**
	 * Perform any changes to resources post-case output. 
	 * In this implementation, the batched prepared statements will be executed and committed.
	 */
	@Override
	public void finalise()
	{
		// Writes the cases that did not fill a whole block.
		writeOutput();
	}

	@Override
	public void close()
	{
		try
		{
			// A failure on close is only logged, not thrown.
			if (connection != null && !connection.isClosed())
			{
				connection.close();
			}
		}
		catch (SQLException ex)
		{
			LOGGER.error("SQL exception occurred when closing output connection", ex);
		}
	}

	/**
	 * Commit the previously uncommited data to the output. This method will be called whenever the block size is reached
	 * or on finalise of the output.
	 * 
	 * On failure the changes are rolled back and the number of committed cases stays unchanged.
	 */
	private void writeOutput()
	{
		try
		{
			if (LOGGER.isDebugEnabled()) LOGGER.debug("Writing output for cases " + (commitCount + 1) + " to " + caseCount);

			// keep track of successful commits to be able to say which cases failed
			try
			{
				// Auto-commit is off so that all batches of a block commit or roll back together;
				// the finally block turns it back on.
				connection.setAutoCommit(false);

				// execute each prepared statement batch against the database
				for (PreparedStatement stmt : preparedStatements.values())
				{
					// Each batch is cleared after it executes, so the next block does not send
					// these rows again.
					stmt.executeBatch();
					stmt.clearBatch();
				}

				connection.commit();

				// This advances only after the commit succeeds, so the error message can report
				// which cases failed.
				commitCount = caseCount;
			}
			catch (SQLException ex)
			{
				// rollback the changes of the failed block
				connection.rollback();

				// Rethrown so the outer handler adds the case counts.
				throw ex;
			}
			finally
			{
				connection.setAutoCommit(true);
			}
		}
		catch (SQLException ex)
		{
			// With commitCount 200 and caseCount 250, the message reports 200 committed cases and
			// a failure writing the next 50.
			throw new DataSourceException("SQL exception occurred writing to database. " +
				 (commitCount) + " cases committed successfully. Error occurred writing the next " + (caseCount - commitCount) + " cases: " + ex.getMessage(), ex);
		}
	}

	/**
	 * The number of cases committed to the output.
	 */
	@Override
	public int getCaseCount()
	{
		// Returns the committed cases, not the cases processed.
		return commitCount;
	}
}
