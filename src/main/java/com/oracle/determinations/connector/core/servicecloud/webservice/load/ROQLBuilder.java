/*
 * Turns an entity mapping and its query expression into ROQL text for a Service Cloud load.
 * buildTableQueryRequest finds the entity's hub table and renders the condition through toROQL and
 * literal. addChildQueries then walks the mapping's relationships depth first, so the list holds
 * each parent's query before those of its descendants. select gives every query the This_ID and
 * Parent_ID columns that row parsing looks up by name. Seed data queries are built by SoapWriter
 * and only wrapped here.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.ExpressionAll;
import com.oracle.determinations.connector.core.mapping.ExpressionAndOr;
import com.oracle.determinations.connector.core.mapping.ExpressionComparator;
import com.oracle.determinations.connector.core.mapping.ExpressionNull;
import com.oracle.determinations.connector.core.mapping.ExpressionString;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubRelationship;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.servicecloud.utilities.MappingUtilities;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.util.sql.DataSourceUtil;

import com.oracle.determinations.connector.core.servicecloud.webservice.load.model.QueryObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Date;
import java.util.List;

/**
 * Builds the ROQL queries that load an entity's instances on demand: one query of the entity's
 * table with its table query as the condition, then one query for each contained entity that the
 * mapping follows, of the rows whose foreign key names a row of the parent's query.
 */
public final class ROQLBuilder
{
    private ROQLBuilder() {}

    /**
     * The queries that load the seed data of the context's interview: its identity record and,
     * with a preseed id, its input record, with the records they contain.
     */
    public static List<ROQLQuery> buildSeedDataQueries(ConnectorContext context)
    {
        // writeQueries fills the alias map and the query list together, and every ROQLQuery built
        // below shares this one map.
        HashMap<String, String> aliases = new HashMap<String, String>();
        List<QueryObject> queryObjects = new ArrayList<QueryObject>();
        new SoapWriter(context, context.getRulebase()).writeQueries(aliases, queryObjects);
        List<ROQLQuery> queries = new ArrayList<ROQLQuery>(queryObjects.size());
        for (QueryObject q : queryObjects)
            queries.add(new ROQLQuery(q, aliases));
        return queries;
    }

    /**
     * The entity's own query comes first in the result, followed by its contained entities'
     * queries; params is read by each expression's parameter index.
     */
    public static List<ROQLQuery> buildTableQueryRequest(ConnectorContext context, EntityMapping ent, QueryExpression expr, Object[] params)
    {
        Rulebase rb = context.getRulebase().getRulebase();
        HubTable table = MappingUtilities.getTableForMapping(context.getConnectorMapping(), ent);
        // A null or match-all expression gives no WHERE clause, so the whole table is loaded and
        // child queries take every parent ID.
        String where = expr == null || expr instanceof ExpressionAll ? null : toROQL(table.getName(), expr, params, rb);
        List<ROQLQuery> queries = new ArrayList<ROQLQuery>();
        // The top query passes no parent key, so it has no Parent_ID column.
        queries.add(new ROQLQuery(ent, select(table, ent, null) + " FROM " + table.getName() + (where != null ? " WHERE " + where : ""), false));
        addChildQueries(context, ent, table, where, queries);
        return queries;
    }

    private static void addChildQueries(ConnectorContext context, EntityMapping parent, HubTable parentTable, String parentWhere, List<ROQLQuery> queries)
    {
        for (RelationshipMapping relMap : parent.getRelationships())
        {
            EntityMapping child = relMap.getTargetEntityMapping();
            // A child with its own table query, or a link the parent table has no relationship
            // for, gets no query here.
            if (child == null || child.getTableQuery() != null)
                continue;
            HubRelationship rel = parentTable.getRelByName(relMap.getLinkName());
            if (rel == null)
                continue;
            HubTable childTable = MappingUtilities.getTableForMapping(context.getConnectorMapping(), child);
            // For child table B with foreign key field P, the query is "SELECT B.ID This_ID, B.P
            // Parent_ID, ... FROM B WHERE B.P IN (SELECT A.ID FROM A WHERE cond)".
            String fk = childTable.getName() + "." + rel.getForeignKeyField();
            String parentIds = "SELECT " + parentTable.getName() + ".ID FROM " + parentTable.getName()
                               + (parentWhere != null ? " WHERE " + parentWhere : "");
            queries.add(new ROQLQuery(child, select(childTable, child, fk) + " FROM " + childTable.getName()
                                             + " WHERE " + fk + " IN (" + parentIds + ")", false));
            // The child's condition becomes parentWhere for its own children, so each level nests
            // one more IN subquery around the ancestors' conditions.
            addChildQueries(context, child, childTable, fk + " IN (" + parentIds + ")", queries);
        }
    }

    private static String select(HubTable table, EntityMapping ent, String parentKey)
    {
        StringBuilder sb = new StringBuilder("SELECT ").append(table.getName()).append(".ID This_ID");
        if (parentKey != null)
            sb.append(", ").append(parentKey).append(" Parent_ID");
        for (AttributeMapping attrMap : ent.getAttributes())
        {
            HubField field = table.getField(attrMap.getFieldName());
            // Fields missing from the table or flattened get no column; each kept column is named
            // by the field's query alias.
            if (field != null && !field.isFlattened())
                sb.append(", ").append(table.getName()).append('.').append(field.getName()).append(' ').append(field.getQueryAlias());
        }
        return sb.toString();
    }

    /** The condition in ROQL, with the parameter values as literals. */
    static String toROQL(String tableName, QueryExpression expr, Object[] params, Rulebase rb)
    {
        if (expr instanceof ExpressionAndOr)
        {
            ExpressionAndOr andOr = (ExpressionAndOr) expr;
            StringBuilder sb = new StringBuilder("(");
            for (QueryExpression child : andOr.getChildExprs())
            {
                // A length above 1 means a child already follows the opening bracket, so the
                // operator is written only between children.
                if (sb.length() > 1)
                    sb.append(andOr.getOp() == ExpressionAndOr.AND ? " AND " : " OR ");
                sb.append(toROQL(tableName, child, params, rb));
            }
            return sb.append(')').toString();
        }
        if (expr instanceof ExpressionNull)
        {
            ExpressionNull n = (ExpressionNull) expr;
            return tableName + "." + n.getFieldName() + (n.getOp() == ExpressionNull.IS_NULL ? " IS NULL" : " IS NOT NULL");
        }
        if (expr instanceof ExpressionString)
        {
            ExpressionString str = (ExpressionString) expr;
            // The value is escaped before the wildcards are added, so a value of ab with
            // STARTS_WITH gives LIKE 'ab%', with ENDS_WITH gives '%ab', and otherwise gives
            // '%ab%'.
            String value = DataSourceUtil.sqlEscape(String.valueOf(params[str.getParamIndex()]));
            String pattern = str.getOp() == ExpressionString.STARTS_WITH ? value + "%"
                             : (str.getOp() == ExpressionString.ENDS_WITH ? "%" + value : "%" + value + "%");
            return tableName + "." + str.getFieldName() + " LIKE '" + pattern + "'";
        }
        if (expr instanceof ExpressionComparator)
        {
            ExpressionComparator cmp = (ExpressionComparator) expr;
            // The op code indexes this array, so code 0 writes = and code 5 writes <=.
            String[] ops = {"=", "!=", ">", "<", ">=", "<="};
            return tableName + "." + cmp.getFieldName() + " " + ops[cmp.getOp()] + " " + literal(params[cmp.getParamIndex()], rb);
        }
        // Any other expression type becomes a condition that every row meets.
        return "1 = 1";
    }

    private static String literal(Object value, Rulebase rb)
    {
        // Numbers are written unquoted in their XML form, booleans as 1 or 0, dates quoted in the
        // rulebase's time zone, and anything else as an escaped, quoted string.
        if (value instanceof Number)
            return AttributeValueXmlUtils.toXmlString(value, AttributeType.NUMBER, rb.getTimeZone());
        if (value instanceof Boolean)
            return ((Boolean) value) ? "1" : "0";
        if (value instanceof Date)
            return "'" + AttributeValueXmlUtils.toXmlString(value, AttributeType.DATETIME, rb.getTimeZone()) + "'";
        return "'" + DataSourceUtil.sqlEscape(String.valueOf(value)) + "'";
    }
}
