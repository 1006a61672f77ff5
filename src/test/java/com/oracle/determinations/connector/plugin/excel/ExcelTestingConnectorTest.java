/*
 * Tests the Excel connector end to end. Each adaptor call packs a model with an Excel mapping and
 * a generated workbook, starts an engine over it, and builds the adaptor through
 * DataAdaptorFactory with a seed-input-id. It then opens a session that seedData fills from the
 * matching row. The engine and session fields are set by adaptor and read by value and stop, so
 * adaptor must run before either. The last test skips the model and drives
 * ExcelExternalEntityHandler directly on an in-memory workbook, matching a date cell against a day
 * value.
 */
package com.oracle.determinations.connector.plugin.excel;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.determinations.connector.ConnectorTestModel;
import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.connector.core.excel.ExcelConnectorMapping;
import com.oracle.determinations.connector.core.excel.ExcelData;
import com.oracle.determinations.connector.core.excel.ExcelExternalEntityHandler;
import com.oracle.determinations.connector.core.mapping.ExpressionComparator;
import com.oracle.determinations.connector.plugin.DataAdaptorFactory;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewEngine;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.configuration.FileRuntimeConfigProvider;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelTestingConnectorTest
{
    @TempDir
    Path tmp;

    /**
     * Set by adaptor and destroyed after each test. A test that calls adaptor twice has to stop
     * the first engine itself.
     */
    InterviewEngine engine;

    @AfterEach
    void stop()
    {
        if (engine != null)
            engine.destroy();
    }

    /** The test data workbook: sheet Applicant with a key, a name and an income (one as text). */
    static byte[] workbook() throws Exception
    {
        // Row 0 holds the headers, and rows 1 to 3 are the cases the tests pick by key. A1 has a
        // numeric income, A2 has a number stored as text, and A3 has text that is not a number.
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream())
        {
            Sheet sheet = wb.createSheet("Applicant");
            Object[][] rows = {{"Key", "Name", "Income"}, {"A1", "Zoe", 750.0}, {"A2", "Yan", "1200.5"}, {"A3", "Xia", "lots"}};
            for (int r = 0; r < rows.length; r++)
            {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++)
                {
                    // Doubles become numeric cells and everything else becomes string cells, so
                    // "1200.5" lands in a text cell.
                    if (rows[r][c] instanceof Double)
                        row.createCell(c).setCellValue((Double) rows[r][c]);
                    else
                        row.createCell(c).setCellValue((String) rows[r][c]);
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    DataAdaptor adaptor(String seedInputId) throws Exception
    {
        Map<String, byte[]> entries = new HashMap<>();
        entries.put("rulebase-mapping.xml", ConnectorTestModel.resource("/connector/excel-mapping.xml"));
        // The generated workbook is packed into the model under the theme resources folder, next
        // to the mapping.
        entries.put("interview-theme/resources/TestConnectorData.xlsx", workbook());
        ConnectorTestModel.write(tmp.resolve("models"), "excelcase", entries);
        engine = ConnectorTestModel.engine(tmp.resolve("models"), tmp);
        InterviewRulebase rb = ConnectorTestModel.rulebase(tmp.resolve("models"), "excelcase");
        Map<String, String> init = new HashMap<>();
        init.put("seed-input-id", seedInputId);
        // The factory builds the adaptor from the deployed model and the seed-input-id. With this
        // Excel mapping, the first test expects an ExcelTestingConnector.
        DataAdaptor adaptor = new DataAdaptorFactory(new FileRuntimeConfigProvider(tmp.toString())).createNewAdaptor(rb, init, null, null, null);
        // The session is opened after the adaptor and kept in a field, so value always reads the
        // session of the latest adaptor call.
        session = engine.createSession(rb, "en-US");
        return adaptor;
    }

    InterviewSession session;

    Object value(String attr)
    {
        // Reads attributes of the global instance only. An attribute that seeding never set reads
        // as null, which the bad-cell test relies on.
        EntityInstance global = session.getRuleSession().getGlobalEntityInstance();
        return global.getEntity().getAttribute(attr).getValue(global);
    }

    static String messages(TransactionResult result)
    {
        StringBuilder sb = new StringBuilder();
        // Puts every error message on its own line so a test can search them for the key or the
        // cell text.
        for (com.oracle.determinations.interview.engine.data.error.Error e : result.getErrors())
            sb.append(e.getMessage()).append('\n');
        return sb.toString();
    }

    @Test
    void factorySeedsTheInterviewFromTheWorkbookRow() throws Exception
    {
        DataAdaptor adaptor = adaptor("A1");
        assertTrue(adaptor instanceof ExcelTestingConnector);
        TransactionResult seeded = adaptor.seedData(session);
        assertTrue(seeded.isSuccess(), String.valueOf(seeded.getErrors()));
        assertEquals("Zoe", value("t_name"));
        // The numeric cell 750.0 arrives as a Number, and comparing doubleValue keeps the check
        // independent of its boxed type.
        assertEquals(750.0, ((Number) value("a_income")).doubleValue());
    }

    @Test
    void numberWrittenAsTextIsReadWithTheModelsDecimalSeparator() throws Exception
    {
        DataAdaptor adaptor = adaptor("A2");
        assertTrue(adaptor.seedData(session).isSuccess());
        // Row A2 stores "1200.5" as text. Seeding succeeds only if that text is parsed as a number
        // with a point as the decimal separator.
        assertEquals(1200.5, ((Number) value("a_income")).doubleValue());
    }

    @Test
    void unknownRowOrBadCellIsReportedAndNothingIsSeeded() throws Exception
    {
        DataAdaptor adaptor = adaptor("A9");
        TransactionResult missing = adaptor.seedData(session);
        assertFalse(missing.isSuccess());
        // No row has the key A9, so the error has to name the missing key.
        assertTrue(messages(missing).contains("A9"), messages(missing));

        // adaptor replaces both engine and session, so the first engine is destroyed here because
        // the AfterEach hook only sees the second. The model zip is rewritten in place at the same
        // path.
        stop();
        adaptor = adaptor("A3");
        TransactionResult bad = adaptor.seedData(session);
        assertFalse(bad.isSuccess());
        assertTrue(messages(bad).contains("lots"), messages(bad));
        // Row A3 also has a valid name, yet t_name stays unset: a bad income cell stops the whole
        // row from being seeded.
        assertNull(value("t_name"));
    }

    @Test
    void tableQueryMatchesADateCellAgainstADayValue() throws Exception
    {
        // A minimal mapping: only a Query context that maps entity child to the sheet Child, with
        // no attributes mapped.
        ExcelConnectorMapping mapping = ExcelConnectorMapping.load(new ByteArrayInputStream(("<opa-connector-mapping endpoint-type=\"Excel\"><adapter-mappings><adapter-mapping>"
            + "<mapping-context>Query</mapping-context><list-entity-mappings><entity-mapping><opm-id>child</opm-id><hub-id>Child</hub-id>"
            + "</entity-mapping></list-entity-mappings></adapter-mapping></adapter-mappings></opa-connector-mapping>").getBytes("UTF-8")));
        // The table query compares column Born for equality. The day it is matched against is
        // passed as the single parameter row further down.
        mapping.getQueryMapping().getEntity("child").setTableQuery(new ExpressionComparator(ExpressionComparator.EQUALS, "Born", 0));
        byte[] xlsx;
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream())
        {
            Sheet sheet = wb.createSheet("Child");
            sheet.createRow(0).createCell(0).setCellValue("Key");
            sheet.getRow(0).createCell(1).setCellValue("Born");
            sheet.createRow(1).createCell(0).setCellValue("C1");
            // GregorianCalendar counts months from 0, so month 4 is May. The cell therefore holds
            // 1 May 2020, the same day as YearMonthDay(2020, 5, 1) below.
            sheet.getRow(1).createCell(1).setCellValue(new GregorianCalendar(2020, 4, 1).getTime());
            // The date cell gets a fresh style of its own, so the data format set on the next line
            // changes no other cell.
            sheet.getRow(1).getCell(1).setCellStyle(wb.createCellStyle());
            sheet.getRow(1).getCell(1).getCellStyle().setDataFormat((short) 14);
            wb.write(out);
            xlsx = out.toByteArray();
        }
        ExcelData data = new ExcelData(new ByteArrayInputStream(xlsx), null, mapping);
        // One parameter row holding the day is passed in. The only matching row is C1, returned by
        // its Key column value.
        assertArrayEquals(new String[] {"C1"}, new ExcelExternalEntityHandler(mapping, data)
            .getExternalInstances("child", null, Collections.singletonList(new Object[] {new YearMonthDay(2020, 5, 1)})).get(0).getIdentifyingAttrVals());
    }
}
