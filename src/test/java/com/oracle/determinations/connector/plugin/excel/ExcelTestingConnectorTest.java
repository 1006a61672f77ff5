package com.oracle.determinations.connector.plugin.excel;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.determinations.connector.ConnectorTestModel;
import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.connector.plugin.DataAdaptorFactory;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewEngine;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.configuration.FileRuntimeConfigProvider;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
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
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream())
        {
            Sheet sheet = wb.createSheet("Applicant");
            Object[][] rows = {{"Key", "Name", "Income"}, {"A1", "Zoe", 750.0}, {"A2", "Yan", "1200.5"}, {"A3", "Xia", "lots"}};
            for (int r = 0; r < rows.length; r++)
            {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++)
                {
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
        entries.put("interview-theme/resources/TestConnectorData.xlsx", workbook());
        ConnectorTestModel.write(tmp.resolve("models"), "excelcase", entries);
        engine = ConnectorTestModel.engine(tmp.resolve("models"), tmp);
        InterviewRulebase rb = ConnectorTestModel.rulebase(tmp.resolve("models"), "excelcase");
        Map<String, String> init = new HashMap<>();
        init.put("seed-input-id", seedInputId);
        DataAdaptor adaptor = new DataAdaptorFactory(new FileRuntimeConfigProvider(tmp.toString())).createNewAdaptor(rb, init, null, null, null);
        session = engine.createSession(rb, "en-US");
        return adaptor;
    }

    InterviewSession session;

    Object value(String attr)
    {
        EntityInstance global = session.getRuleSession().getGlobalEntityInstance();
        return global.getEntity().getAttribute(attr).getValue(global);
    }

    static String messages(TransactionResult result)
    {
        StringBuilder sb = new StringBuilder();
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
        assertEquals(750.0, ((Number) value("a_income")).doubleValue());
    }

    @Test
    void numberWrittenAsTextIsReadWithTheModelsDecimalSeparator() throws Exception
    {
        DataAdaptor adaptor = adaptor("A2");
        assertTrue(adaptor.seedData(session).isSuccess());
        assertEquals(1200.5, ((Number) value("a_income")).doubleValue());
    }

    @Test
    void unknownRowOrBadCellIsReportedAndNothingIsSeeded() throws Exception
    {
        DataAdaptor adaptor = adaptor("A9");
        TransactionResult missing = adaptor.seedData(session);
        assertFalse(missing.isSuccess());
        assertTrue(messages(missing).contains("A9"), messages(missing));

        stop();
        adaptor = adaptor("A3");
        TransactionResult bad = adaptor.seedData(session);
        assertFalse(bad.isSuccess());
        assertTrue(messages(bad).contains("lots"), messages(bad));
        assertNull(value("t_name"));
    }
}
