package com.oracle.determinations.connector.core.excel;

import com.oracle.determinations.connector.core.exceptions.ExcelTestDataError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * One sheet of the test data workbook: the column names of its first row and the cell values of
 * the rows below it. The first column holds each row's key.
 */
public final class ExcelTableData
{
    private final String name;
    private final List<String> columns;
    private final List<List<Object>> rows = new ArrayList<List<Object>>();
    private final HashMap<String, Integer> rowIndexByKey = new HashMap<String, Integer>();

    ExcelTableData(String name, List<String> columns)
    {
        this.name = name;
        this.columns = columns;
    }

    /**
     * Adds a row of cell values (a String, Double, Boolean or Date, or null for an empty cell);
     * a row whose key is empty or already used throws ExcelTestDataError.
     */
    void addRow(List<Object> cells, int sheetRowNumber)
    {
        Object key = cells.isEmpty() ? null : cells.get(0);
        String keyText = key == null ? null : ExcelData.keyText(key);
        if (keyText == null || keyText.isEmpty())
            throw new ExcelTestDataError(
                "Row " + sheetRowNumber + " of sheet \"" + name + "\" has no key in its first column");
        if (rowIndexByKey.containsKey(keyText))
            throw new ExcelTestDataError(
                "Row key \"" + keyText + "\" is used twice in sheet \"" + name + "\"");
        rowIndexByKey.put(keyText, rows.size());
        rows.add(cells);
    }

    public String getName()
    {
        return name;
    }

    public List<String> getColumns()
    {
        return Collections.unmodifiableList(columns);
    }

    public int getRowCount()
    {
        return rows.size();
    }

    /** The index of the row with the given key, or null. */
    public Integer getRowIndex(String key)
    {
        return rowIndexByKey.get(key);
    }

    public String getRowKey(int rowIndex)
    {
        return ExcelData.keyText(rows.get(rowIndex).get(0));
    }

    /** The cell of the named column in the given row, or null when the column or cell is empty. */
    public Object getCell(int rowIndex, String column)
    {
        int col = columns.indexOf(column);
        List<Object> row = rows.get(rowIndex);
        return col < 0 || col >= row.size() ? null : row.get(col);
    }

    public boolean hasColumn(String column)
    {
        return columns.contains(column);
    }
}
