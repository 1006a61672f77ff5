/*
 * Serves entities that are loaded on demand from the test data workbook. The engine first calls
 * getExternalInstances, which scans the entity's sheet once per parameter set and returns the keys
 * of the matching rows. It then calls populateExternalInstances, which finds each instance's row
 * by its identity, loads that row through ExcelData and copies the mapped cells onto the instance.
 * The static matches method checks one row against the optimised query expression, and compare
 * orders a cell against a parameter value.
 */
package com.oracle.determinations.connector.core.excel;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.data.QueryCache;
import com.oracle.determinations.connector.core.data.Row;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.ExpressionAll;
import com.oracle.determinations.connector.core.mapping.ExpressionAndOr;
import com.oracle.determinations.connector.core.mapping.ExpressionComparator;
import com.oracle.determinations.connector.core.mapping.ExpressionNull;
import com.oracle.determinations.connector.core.mapping.ExpressionString;
import com.oracle.determinations.connector.core.mapping.OptimisedQuery;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExternalEntityHandler;
import com.oracle.determinations.engine.ExternalEntitySet;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Answers the queries of entities that are loaded on demand from the rows of the test data
 * workbook: the rows of the entity's sheet that match its table query for the query's parameter
 * values become its instances, and their cells fill in the instances.
 */
public final class ExcelExternalEntityHandler implements ExternalEntityHandler
{
    private final ExcelConnectorMapping mapping;
    private final ExcelData data;

    public ExcelExternalEntityHandler(ExcelConnectorMapping mapping, ExcelData data)
    {
        this.mapping = mapping;
        this.data = data;
    }

    public ExcelData getData()
    {
        return data;
    }

    /**
     * Returns one entity set per parameter set, in the same order as parameterSets; the parent
     * instances are not used.
     */
    @Override
    public List<ExternalEntitySet> getExternalInstances(String entityName, List<EntityInstance> parentInstances, List<Object[]> parameterSets)
    {
        // Throws IllegalArgumentException when the entity has no query mapping.
        EntityMapping entMapping = getQueryEntity(entityName);
        ExcelTableData table = data.getTable(entMapping.getTableName());
        List<ExternalEntitySet> results = new ArrayList<ExternalEntitySet>(parameterSets.size());
        for (Object[] params : parameterSets)
        {
            OptimisedQuery query = QueryExpression.optimisedQuery(entMapping.getTableQuery(), params);
            List<String> keys = new ArrayList<String>();
            // A missing sheet or a null optimised expression gives an empty set, but the query's
            // completeness is still reported.
            if (table != null && query.getExpr() != null)
            {
                // Rows are tested one by one, so keys come back in sheet order.
                for (int i = 0; i < table.getRowCount(); i++)
                {
                    if (matches(query.getExpr(), table, i, params))
                        keys.add(table.getRowKey(i));
                }
            }
            results.add(new ExternalEntitySet(query.getCompleteness(), keys.toArray(new String[keys.size()])));
        }
        return results;
    }

    @Override
    public void populateExternalInstances(EntityInstance[] instancesToPopulate)
    {
        for (EntityInstance inst : instancesToPopulate)
        {
            EntityMapping entMapping = getQueryEntity(inst.getEntity().getName());
            ExcelTableData table = data.getTable(entMapping.getTableName());
            Object identity = inst.getEntity().getIdentifyingAttribute().getValue(inst);
            // The identity goes through keyText, so a numeric identity 12.0 finds the row keyed
            // "12". An instance with no identity or no sheet is skipped and left unpopulated.
            Integer rowIndex = (table != null && identity != null) ? table.getRowIndex(ExcelData.keyText(identity)) : null;
            if (rowIndex == null)
                continue;
            // A fresh InputData per instance means loadInputData never finds an earlier row or
            // field and always reads every mapped cell.
            InputData rowData = new InputData();
            data.loadInputData(rowData, entMapping, table, Collections.singletonList(rowIndex));
            Row row = rowData.getTable(entMapping.getTableName()).getRow(table.getRowKey(rowIndex));
            QueryCache.populateInstance(entMapping, row, inst, rowData);
        }
    }

    private EntityMapping getQueryEntity(String entityName)
    {
        AdapterMapping queryMapping = mapping.getQueryMapping();
        EntityMapping entMapping = queryMapping != null ? queryMapping.getEntity(entityName) : null;
        if (entMapping == null)
            throw new IllegalArgumentException("No query mapping for entity: " + entityName);
        return entMapping;
    }

    /**
     * Whether the row matches the expression; cells and parameters are compared as numbers, dates
     * or (ignoring case) text.
     */
    static boolean matches(QueryExpression expr, ExcelTableData table, int row, Object[] params)
    {
        if (expr instanceof ExpressionAll)
            return true;
        if (expr instanceof ExpressionAndOr)
        {
            // Stops at the first child that settles the result: for AND the first false child
            // returns false, for OR the first true child returns true. With no children, AND gives
            // true and OR gives false.
            boolean isAnd = ((ExpressionAndOr) expr).getOp() == ExpressionAndOr.AND;
            for (QueryExpression child : ((ExpressionAndOr) expr).getChildExprs())
            {
                if (matches(child, table, row, params) != isAnd)
                    return !isAnd;
            }
            return isAnd;
        }
        if (expr instanceof ExpressionNull)
        {
            boolean isNull = table.getCell(row, ((ExpressionNull) expr).getFieldName()) == null;
            return ((ExpressionNull) expr).getOp() == ExpressionNull.IS_NULL ? isNull : !isNull;
        }
        // An empty cell never matches. Otherwise both sides are lowercased, so cell "Smith" with
        // parameter "SM" and STARTS_WITH gives "smith".startsWith("sm"), which is true.
        if (expr instanceof ExpressionString)
        {
            ExpressionString str = (ExpressionString) expr;
            Object cell = table.getCell(row, str.getFieldName());
            if (cell == null)
                return false;
            String text = ExcelData.keyText(cell).toLowerCase();
            String param = String.valueOf(params[str.getParamIndex()]).toLowerCase();
            switch (str.getOp())
            {
                case ExpressionString.STARTS_WITH: return text.startsWith(param);
                case ExpressionString.ENDS_WITH: return text.endsWith(param);
                // CONTAINS and any other string operator fall through to a substring test.
                default: return text.contains(param);
            }
        }
        if (expr instanceof ExpressionComparator)
        {
            ExpressionComparator cmp = (ExpressionComparator) expr;
            Object cell = table.getCell(row, cmp.getFieldName());
            // An empty cell fails every comparison, including NOT_EQUALS.
            if (cell == null)
                return false;
            int c = compare(cell, params[cmp.getParamIndex()]);
            switch (cmp.getOp())
            {
                case ExpressionComparator.EQUALS: return c == 0;
                case ExpressionComparator.NOT_EQUALS: return c != 0;
                case ExpressionComparator.GREATER_THAN: return c > 0;
                case ExpressionComparator.LESS_THAN: return c < 0;
                case ExpressionComparator.GREATER_THAN_EQUALS: return c >= 0;
                // Any operator not matched above is treated as less-than-or-equal.
                default: return c <= 0;
            }
        }
        // Expression types not handled above match no rows.
        return false;
    }

    /**
     * Numbers compare as doubles, dates as dates, and a date cell against a YearMonthDay parameter
     * by converting the cell to a day. Anything else compares as text ignoring case after keyText,
     * so cell 12.0 against parameter "12" gives "12" against "12", which is 0.
     */
    private static int compare(Object cell, Object param)
    {
        if (cell instanceof Number && param instanceof Number)
            return Double.compare(((Number) cell).doubleValue(), ((Number) param).doubleValue());
        if (cell instanceof Date && param instanceof Date)
            return ((Date) cell).compareTo((Date) param);
        if (cell instanceof Date && param instanceof YearMonthDay)
            return YearMonthDay.fromLocalDate((Date) cell).compareTo(param);
        return ExcelData.keyText(cell).compareToIgnoreCase(ExcelData.keyText(param));
    }
}
