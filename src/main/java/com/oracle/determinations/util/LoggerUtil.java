package com.oracle.determinations.util;

import com.oracle.determinations.batch.Case;
import com.oracle.determinations.batch.dataset.DataRow;
import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.batch.event.CaseEvent;
import com.oracle.determinations.batch.log.CaseLogger;

import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main Application logger (log4j)
 */
public class LoggerUtil {

    /** Main Logger Name */
    public static final String LOGGER_NAME_MAIN = "MAIN";

    /** Case Error Logger name */
    public static final String LOGGER_NAME_CASE_ERROR = "CASE_ERROR";

    /** Case Warning Logger name */
    public static final String LOGGER_NAME_CASE_WARNING = "CASE_WARNING";

    /**
     * Only static methods.
     */
    private LoggerUtil() {
        super();
    }

    /**
     * @return the main logger.
     */
    public static final Logger getMainLogger() {
        return LogManager.getLogger(LOGGER_NAME_MAIN);
    }

    /**
     * @return the case error logger.
     */
    public static final CaseLogger getCaseErrorLogger() {
        // Each call wraps the shared log4j logger for this name in a new CaseLogger.
        Logger logger = LogManager.getLogger(LOGGER_NAME_CASE_ERROR);
        return new CaseLogger(logger);
    }

    /**
     * @return the case warning logger.
     */
    public static final CaseLogger getCaseWarningLogger() {
        Logger logger = LogManager.getLogger(LOGGER_NAME_CASE_WARNING);
        return new CaseLogger(logger);
    }

    /**
     * Warns that a {@link DataRow} associated with a given
     * {@link DataTable} was not inferred by the rules.
     * 
     * @param c     the {@link Case}
     * @param table the {@link DataTable}
     * @param row   the {@link DataRow}
     */
    public static void warnUninferredInstance(Case c, DataTable table, DataRow row) {
        // The row is identified by its primary-column value.
        Object rowId = row.getField(table.getPrimaryColumnName());
        // MessageFormat formats a numeric id with locale grouping, for example 1234 becomes
        // "1,234" in an English locale. A null id prints as "null".
        String msg = MessageFormat.format("row #{0} of {1} was skipped because it was not inferred by the rules.", rowId, table.getSource());
        // The warning is recorded on the case as an event, not written to a log4j logger.
        c.addWarningEvent(new CaseEvent("warning", msg));
    }

}
