package com.oracle.determinations.connector.core.excel;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.data.Link;
import com.oracle.determinations.connector.core.data.Row;
import com.oracle.determinations.connector.core.data.Table;
import com.oracle.determinations.connector.core.exceptions.ExcelTestDataError;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * The test data of an Excel policy model, read from its TestConnectorData.xlsx: one table per
 * sheet (the sheet name is the table name), the first row naming the columns and the first column
 * holding each row's key. A link column holds the keys of the rows it refers to, separated by
 * commas. Cell values become attribute values of the types the mapped attributes have; numbers
 * written as text use the policy model's decimal separator.
 */
public final class ExcelData
{
    private final HashMap<String, ExcelTableData> tables = new HashMap<String, ExcelTableData>();
    private long lastUpdated;
    private InterviewRulebase interviewRulebase;

    public ExcelData(InputStream workbookContent, InterviewRulebase rulebase, ExcelConnectorMapping mapping)
    {
        updateRulebase(rulebase, mapping);
        try (InputStream in = workbookContent; Workbook workbook = WorkbookFactory.create(in))
        {
            for (Sheet sheet : workbook)
            {
                readSheet(sheet);
            }
        }
        catch (IOException | RuntimeException ex)
        {
            if (ex instanceof ExcelTestDataError)
                throw (ExcelTestDataError) ex;
            throw new ExcelTestDataError("Can not read the test connector data: " + ex.getMessage(), ex);
        }
    }

    private void readSheet(Sheet sheet)
    {
        org.apache.poi.ss.usermodel.Row header = sheet.getRow(sheet.getFirstRowNum());
        if (header == null)
            return;
        List<String> columns = new ArrayList<String>();
        for (int c = 0; c < header.getLastCellNum(); c++)
        {
            Object name = cellValue(header.getCell(c));
            columns.add(name == null ? "" : keyText(name));
        }
        ExcelTableData table = new ExcelTableData(sheet.getSheetName(), columns);
        for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++)
        {
            org.apache.poi.ss.usermodel.Row row = sheet.getRow(r);
            if (row == null || cellValue(row.getCell(0)) == null)
                continue;
            List<Object> cells = new ArrayList<Object>(columns.size());
            for (int c = 0; c < columns.size(); c++)
                cells.add(cellValue(row.getCell(c)));
            table.addRow(cells, r + 1);
        }
        tables.put(table.getName(), table);
    }

    private static Object cellValue(Cell cell)
    {
        if (cell == null)
            return null;
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type)
        {
            case NUMERIC:
                return DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue() : cell.getNumericCellValue();
            case BOOLEAN:
                return cell.getBooleanCellValue();
            case STRING:
                String text = cell.getStringCellValue();
                return text.isEmpty() ? null : text;
            default:
                return null;
        }
    }

    /** A key or name as text: whole numbers without a decimal part ("12", not "12.0"). */
    static String keyText(Object value)
    {
        if (value instanceof Double)
            return BigDecimal.valueOf((Double) value).stripTrailingZeros().toPlainString();
        return value.toString().trim();
    }

    /**
     * Uses the given rulebase (and the workbook time of its mapping) from now on, for data that is
     * still current.
     */
    public void updateRulebase(InterviewRulebase rulebase, ExcelConnectorMapping mapping)
    {
        this.interviewRulebase = rulebase;
        this.lastUpdated = mapping.getExcelLastUpdated();
    }

    public long getLastUpdated()
    {
        return lastUpdated;
    }

    public String getRulebaseName()
    {
        return interviewRulebase.getName();
    }

    public Rulebase getRulebase()
    {
        return interviewRulebase.getRulebase();
    }

    /** The named sheet's data, or null. */
    public ExcelTableData getTable(String name)
    {
        return tables.get(name);
    }

    /**
     * Adds the given rows of the table to the data, as rows of the entity mapping's table with a
     * field for each mapped attribute whose column the sheet has, and a link for each mapped
     * relationship whose column the sheet has.
     */
    public void loadInputData(InputData data, EntityMapping mapping, ExcelTableData table, List<Integer> rows)
    {
        Rulebase rb = getRulebase();
        Table dataTable = data.getTable(mapping.getTableName());
        if (dataTable == null)
            dataTable = data.addNewTable(mapping.getTableName());

        for (Integer rowIndex : rows)
        {
            String key = table.getRowKey(rowIndex);
            Row row = dataTable.getRow(key);
            if (row == null)
                row = dataTable.addNewRow(key, key);

            for (AttributeMapping attrMap : mapping.getAttributes())
            {
                if (!table.hasColumn(attrMap.getFieldName()) || row.getField(attrMap.getFieldName()) != null)
                    continue;
                Attribute attr = attrMap.getAttributeForMapping(rb);
                Object cell = table.getCell(rowIndex, attrMap.getFieldName());
                row.addNewField(attrMap.getFieldName(), toAttributeValue(cell, attr, table, key));
            }
            for (RelationshipMapping relMap : mapping.getRelationships())
            {
                if (!table.hasColumn(relMap.getLinkName()) || row.getLink(relMap.getLinkName()) != null)
                    continue;
                Link link = row.addNewLink(relMap.getLinkName(), relMap.getTargetTableName());
                Object cell = table.getCell(rowIndex, relMap.getLinkName());
                if (cell != null)
                {
                    for (String ref : keyText(cell).split(","))
                    {
                        if (!ref.trim().isEmpty())
                            link.addRef(ref.trim());
                    }
                }
            }
        }
    }

    /**
     * The cell as a value of the attribute's type; an empty cell is unknown (null). A cell that
     * does not hold a value of that type throws ExcelTestDataError naming the table and row.
     */
    private Object toAttributeValue(Object cell, Attribute attr, ExcelTableData table, String key)
    {
        if (cell == null)
            return null;
        byte type = attr.getValueType();
        Rulebase rb = getRulebase();
        try
        {
            if (cell instanceof Date)
            {
                Date date = (Date) cell;
                if (type == AttributeType.DATE)
                    return YearMonthDay.fromLocalDate(date);
                if (type == AttributeType.TIME_OF_DAY)
                {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    return new TimeOfDay(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
                }
                if (type == AttributeType.DATETIME)
                    return date;
                if (type == AttributeType.TEXT)
                    return AttributeValueXmlUtils.toXmlString(date, AttributeType.DATETIME, rb.getTimeZone());
            }
            else if (cell instanceof Double && (type == AttributeType.NUMBER || type == AttributeType.CURRENCY || type == AttributeType.NUMBER_OR_CURRENCY))
            {
                return cell;
            }
            else if (cell instanceof Boolean && type == AttributeType.BOOLEAN)
            {
                return cell;
            }
            String text = keyText(cell);
            if (type == AttributeType.TEXT)
                return cell instanceof String ? cell : text;
            if (type == AttributeType.BOOLEAN)
                text = text.toLowerCase();
            if ((type == AttributeType.NUMBER || type == AttributeType.CURRENCY || type == AttributeType.NUMBER_OR_CURRENCY) && cell instanceof String)
                text = text.replace(rb.getFormatterConfig().getDecimalSeparator(), '.');
            return AttributeValueXmlUtils.fromXmlString(type, text, rb.getTimeZone());
        }
        catch (IllegalArgumentException ex)
        {
            throw new ExcelTestDataError("Invalid value \"" + cell + "\" for attribute \"" + attr.getName() + "\" in row \""
                                         + key + "\" of sheet \"" + table.getName() + "\": " + ex.getMessage(), ex);
        }
    }
}
