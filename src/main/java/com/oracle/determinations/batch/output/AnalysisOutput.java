/*
 * Writes chosen attribute values of each processed case as rows of the ANALYSIS_DETAIL table.
 * output queues cases and calls flush once the queue reaches blockSize, and finalise flushes the
 * remainder. flush writes one row per case, bound table, bound instance and mapped attribute,
 * sending them in a single JDBC batch inside its own transaction. setPSAttributeValue fills the
 * value columns by attribute type. getCaseCount reports only cases whose rows were committed, and
 * close closes the connection.
 */
package com.oracle.determinations.batch.output;

import com.oracle.determinations.batch.Case;
import com.oracle.determinations.batch.CaseOutput;
import com.oracle.determinations.batch.dataset.AnalysisMappingAttribute;
import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.batch.dataset.MetaData;
import com.oracle.determinations.batch.dataset.provider.InstanceBindingItem;
import com.oracle.determinations.batch.exceptions.DataException;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.LoggerUtil;
import com.oracle.determinations.util.datetime.DateTime;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.sql.SQLUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalysisOutput implements CaseOutput {
	
	private static final Logger LOGGER = LogManager.getLogger(AnalysisOutput.class);
	
	private static final String SQL_INSERT =
			"insert into ANALYSIS_DETAIL (ANALYSIS_RUN_ID,ENTITY_NAME,ATTRIBUTE_NAME,ANALYSIS_LABEL," +
			"GLOBAL_RECORD_ID,CHILD_RECORD_ID,ATTRIBUTE_TYPE,BOOLEAN_VALUE,NUMBER_VALUE,TEXT_VALUE," +
			"DATE_VALUE,TIME_VALUE,DATETIME_VALUE,OTHER_VALUE,IS_INFERRED,IS_USER_SET) " +
			"values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	
	private final MetaData metaData;
	private final Connection connection;
	
	private final int scenarioID;
	private final int blockSize;
	/**
	 * Cases waiting for the next flush; flush empties it.
	 */
	private final Queue<Case> outputQueue = new LinkedList<>();
	
	/**
	 * caseCount counts every case passed to output; commitCount is set to caseCount after each
	 * successful commit, so the difference is the number of cases not yet committed.
	 */
	private int caseCount;
	private int commitCount;
	
	/**
	 * Create a new {@code AnalysisOutput} with the given {@code connection}.
	 * 
	 * @param metaData The {@code MetaData} for the batch job being run
	 * @param connection The database {@code Connection} for inserting analysis results
	 * @param scenarioID The scenario ID to insert results against
	 */
	public AnalysisOutput(
			MetaData metaData,
			Connection connection,
			int scenarioID,
			int blockSize) {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Initialising analysis output");
		}
		this.metaData = metaData;
		this.connection = connection;
		this.scenarioID = scenarioID;
		this.blockSize = blockSize;
	}

	/**
	 * Adds the {@code theCase} object to the output queue. The output queue will be flushed if:
	 * <ul>
	 * <li>The output queue size is now equal to or exceeds the configured {@code blockSize}</li>
	 * </ul>
	 * 
	 * @param theCase The {@code Case} object to write to the database
	 */
	@Override
	public void output(Case theCase) {
		
		outputQueue.add(theCase);
		caseCount++;
		
		// With a blockSize of 100, the 100th queued case triggers a flush; a blockSize of 0 or
		// less flushes on every case.
		if (outputQueue.size() >= blockSize) {
			flush();
		}
	}
	
	@Override
	public int getCaseCount() {
		// Returns only committed cases, so cases still queued are not counted until a flush
		// commits them.
		return commitCount;
	}

	@Override
	public void finalise() {
		LOGGER.debug("Finalising analysis output");
		// Cases left in the queue below blockSize would otherwise never be written.
		flush();
	}
	
	@Override
	public void close() {
		LOGGER.debug("Closing analysis output connection");
		try {
			// Only a connection that exists and is still open is closed; an SQLException while
			// closing is logged, not thrown.
			if ((connection != null) && !connection.isClosed()) {
				connection.close();
			}
		} catch (SQLException ex) {
			LOGGER.error("SQL exception occurred when closing analysis output connection", ex);
		}
	}
	
	private void flush() throws DataException {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Flushing output queue");
		}
		
		try {
			// The connection's auto-commit setting is saved so the finally block can restore it
			// after this flush's manual transaction.
			boolean autoCommit = connection.getAutoCommit();
			
			PreparedStatement ps = connection.prepareStatement(SQL_INSERT);
			
			try {
				
				// Auto-commit is switched off so that all rows of this flush commit or roll back
				// together.
				connection.setAutoCommit(false);
				
				while(!outputQueue.isEmpty()) {
					
					Case c = outputQueue.remove();
					
					for (DataTable dataTable : c.boundTables()) {
						
						List<AnalysisMappingAttribute> analysisAttributes = dataTable.getAnalysisMappingAttributes();
						
						if (analysisAttributes.size() == 0) {
							continue;
						}
						
						List<InstanceBindingItem> bindingItems = c.getBindings(dataTable);
						
						for (InstanceBindingItem bindingItem : bindingItems) {
							
							String rowKey = bindingItem.getRow().buildRowKey();
							EntityInstance instance = bindingItem.getInstance();
							
							// A deleted instance is logged as a warning and skipped, so it writes
							// no rows.
							if (instance.isDeleted()) {
								LoggerUtil.warnUninferredInstance(c, dataTable, bindingItem.getRow());
								continue;
							}
							
							TimeZone rulebaseTimeZone = instance.getSession().getRulebase().getTimeZone();
							
							for (AnalysisMappingAttribute analysisAttribute : analysisAttributes) {
								
								Entity entity = instance.getEntity();
								// The mapping's target attribute name is looked up on the
								// instance's entity; if the entity has no such attribute, the
								// mapping is skipped without a row or a log entry.
								Attribute attribute = entity.getAttribute(analysisAttribute.getTargetAttribute());
								
								if (attribute != null) {
									
									byte type = attribute.getValueType();
									Object value = attribute.getValue(instance);
									
									if (LOGGER.isDebugEnabled()) {
										LOGGER.debug("Flushing: entity=" +
												entity.getName() + ", attribute=" + attribute.getName() +
												", label=" + analysisAttribute.getAnalysisLabel() +
												", gid=" + c.getGlobalId() + ", cid=" + rowKey + ", type=" +
												AttributeType.toString(type) + ", value=" + value);
									}
									
									// Parameters follow SQL_INSERT's column order: 1 to 7 identify
									// the run, entity, attribute, label, global ID, row key and
									// type; 8 to 14 are the value columns; 15 and 16 are the
									// inferred and user-set flags.
									ps.setInt(1, scenarioID);
									ps.setString(2, entity.getName());
									ps.setString(3, attribute.getName());
									ps.setString(4, analysisAttribute.getAnalysisLabel());
									ps.setString(5, c.getGlobalId());
									ps.setString(6, rowKey);
									ps.setObject(7, type);
									
									setPSAttributeValue(ps, type, value, rulebaseTimeZone);
									
									ps.setBoolean(15, attribute.isInferred(instance));
									ps.setBoolean(16, attribute.isUserSet(instance));
									
									// Rows are only queued here; all of them are sent by the
									// single executeBatch after the queue is empty.
									ps.addBatch();
								}
							}
						}
					}
				}
				
				ps.executeBatch();
				connection.commit();
				// Every case given to output so far is now committed.
				commitCount = caseCount;
				
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Flush completed and results committed");
				}
			}
			catch (SQLException ex) {
				
				// The rollback discards every row of this flush before the exception is rethrown
				// to the outer handler.
				connection.rollback();
				LOGGER.warn("Error encountered. Results rolled back");
				
				throw ex;
			}
			finally {
				// Clearing the batch and restoring auto-commit run after both success and failure,
				// and the nested finally closes the statement even if either step throws.
				try {
					ps.clearBatch();
					connection.setAutoCommit(autoCommit);
				}
				finally {
					ps.close();
				}
			}
		}
		catch (SQLException ex) {
			LOGGER.error("SQL exception occurred while flushing output: " + ex.getMessage());
			// The message reports progress; for example, with caseCount 250 and commitCount 200 it
			// says 200 cases were committed and the error came while writing the next 50.
			throw new DataException("SQL exception occurred writing to database. " +
					commitCount + " cases committed successfully. Error occurred writing the next " +
					(caseCount - commitCount) + " cases: " + ex.getMessage(), ex);
		}
	}
	
	// attribute value types: 1 boolean, 4/8 number, 2 text, 16 date, -128 time, 64 date-time, else other
	private void setPSAttributeValue(PreparedStatement ps, byte type, Object value, TimeZone rulebaseTimeZone) throws SQLException {
		
		// Each branch sets exactly one of value columns 8 to 14 from the value and sets the other
		// six to NULL, so every row carries a single typed value.
		if (AttributeType.BOOLEAN == type) {
			if (value instanceof Boolean) {
				ps.setBoolean(8, (Boolean)value);
			}
			else {
				ps.setObject(8, null);
			}
			ps.setNull(9, Types.NUMERIC);
			ps.setNull(10, Types.VARCHAR);
			ps.setNull(11, Types.DATE);
			ps.setNull(12, Types.TIME);
			ps.setNull(13, Types.TIMESTAMP);
			ps.setNull(14, Types.VARCHAR);
		}
		else if ((AttributeType.NUMBER == type) || (AttributeType.CURRENCY == type)) {
			ps.setObject(8, null);
			// An uncertain value is stored as NULL in its own column, while a null value is passed
			// to setObject unchanged.
			if (Uncertain.INSTANCE == value) {
				ps.setNull(9, Types.NUMERIC);
			}
			else {
				ps.setObject(9, value);
			}
			ps.setNull(10, Types.VARCHAR);
			ps.setNull(11, Types.DATE);
			ps.setNull(12, Types.TIME);
			ps.setNull(13, Types.TIMESTAMP);
			ps.setNull(14, Types.VARCHAR);
		}
		else if (AttributeType.TEXT == type) {
			ps.setObject(8, null);
			ps.setNull(9, Types.NUMERIC);
			
			if (Uncertain.INSTANCE == value) {
				ps.setNull(10, Types.VARCHAR);
			}
			else {
				ps.setObject(10, value);
			}
			
			ps.setNull(11, Types.DATE);
			ps.setNull(12, Types.TIME);
			ps.setNull(13, Types.TIMESTAMP);
			ps.setNull(14, Types.VARCHAR);
		}
		else if (AttributeType.DATE == type) {
			ps.setObject(8, null);
			ps.setNull(9, Types.NUMERIC);
			ps.setNull(10, Types.VARCHAR);
			// The date, time and date-time branches store both uncertain and null as NULL, because
			// the casts in their else branches need a real value.
			if ((Uncertain.INSTANCE == value) || (null == value)) {
				ps.setNull(11, Types.DATE);
			}
			else {
				SQLUtil.setDate(ps, 11, (YearMonthDay)value);
			}
			ps.setNull(12, Types.TIME);
			ps.setNull(13, Types.TIMESTAMP);
			ps.setNull(14, Types.VARCHAR);
		}
		else if (AttributeType.TIME_OF_DAY == type) {
			ps.setObject(8, null);
			ps.setNull(9, Types.NUMERIC);
			ps.setNull(10, Types.VARCHAR);
			ps.setNull(11, Types.DATE);
			if ((Uncertain.INSTANCE == value) || (null == value)) {
				ps.setNull(12, Types.TIME);
			}
			else {
				SQLUtil.setTime(ps, 12, (TimeOfDay)value);
			}
			ps.setNull(13, Types.TIMESTAMP);
			ps.setNull(14, Types.VARCHAR);
		}
		else if (AttributeType.DATETIME == type) {
			ps.setObject(8, null);
			ps.setNull(9, Types.NUMERIC);
			ps.setNull(10, Types.VARCHAR);
			ps.setNull(11, Types.DATE);
			ps.setNull(12, Types.TIME);
			if ((Uncertain.INSTANCE == value) || (null == value)) {
				ps.setNull(13, Types.TIMESTAMP);
			}
			else {
				// The Date is paired with the rulebase time zone, which flush reads for each
				// instance, before SQLUtil writes it.
				DateTime dateTime = new DateTime((Date)value, rulebaseTimeZone);
				SQLUtil.setDateTime(ps, 13, dateTime);
			}
			ps.setNull(14, Types.VARCHAR);
		}
		else {
			// Any type not matched above is written to OTHER_VALUE, column 14.
			ps.setObject(8, null);
			ps.setNull(9, Types.NUMERIC);
			ps.setNull(10, Types.VARCHAR);
			ps.setNull(11, Types.DATE);
			ps.setNull(12, Types.TIME);
			ps.setNull(13, Types.TIMESTAMP);
			if (Uncertain.INSTANCE == value) {
				ps.setNull(14, Types.VARCHAR);
			}
			else {
				ps.setObject(14, value);
			}
		}
	}

	/**
	 * For each table marked output-only, binds every instance of that table's entity in the case's
	 * session to the table, with an empty string as the third argument.
	 */
	@Override
	public void bindInferredEntities(Case c) {
		
		Session session = c.getSession();
		Rulebase rulebase = session.getRulebase();
		
		for (DataTable dataTable : metaData.getAllTables()) {
			if (dataTable.isOutputOnly()) {
				Entity entity = rulebase.getEntity(dataTable.getEntityName());
				for (EntityInstance instance : entity.getEntityInstances(session)) {
					c.bind(instance, dataTable, "");
				}
			}
		}
	}
}
