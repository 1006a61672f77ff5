/*
 * One comparison of a parsed query: an alias, an operator and the raw text value. The field starts
 * with only the alias. A field updater must fill in the alias type, column name and column type
 * before validate, getFormattedValue or toSQL is used. validate converts the value by the alias
 * type, getFormattedValue converts that result again to the column's type for binding, and toSQL
 * writes the column, the operator's SQL and a "?" placeholder.
 */
package com.oracle.determinations.hub.query;

import com.oracle.determinations.hub.query.QueryField.QueryFieldType;
import com.oracle.determinations.hub.storage.jdbc.DBType;

/**
 * A comparison "alias operator value". The value is written as the query language writes it:
 * text and dates in single quotes, numbers and booleans bare.
 */
public class QueryBinaryExpression implements QueryExpression
{
    private final QueryField field;
    private final QueryOperator operator;
    private final String value;

    public QueryBinaryExpression(String alias, QueryOperator operator, String value)
    {
        this.field = new QueryField(alias);
        this.operator = operator;
        this.value = value;
    }

    /** Text as a quoted value of the query language. */
    public static String toExpressionTextValue(String text)
    {
        return "'" + text + "'";
    }

    public QueryField getField()
    {
        return field;
    }

    public QueryOperator getOperator()
    {
        return operator;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * The value must be of the alias's type.
     */
    public void validate()
    {
        if (operator == null || operator == QueryOperator.NONE)
            throw new IllegalArgumentException(String.format("Missing operator for '%s'", field.getAlias()));
        // toAliasValue also returns null when the alias type was never set, and that case is
        // reported here as a value of the wrong type.
        if (toAliasValue() == null)
            throw new IllegalArgumentException(String.format("Value '%s' is not a %s for '%s'", value, field.getAliasType(), field.getAlias()));
    }

    private Object toAliasValue()
    {
        QueryFieldType type = field.getAliasType();
        // An alias the field updater did not recognise has no type, so validate rejects it.
        if (type == null)
            return null;
        switch (type)
        {
            case STRING:
                return QueryValueUtils.toText(value);
            case BASE64:
                return QueryValueUtils.toBase64(value);
            case DATE:
            case DATETIME:
            case TIMESTAMP:
                return QueryValueUtils.toTimeStamp(value);
            case BOOLEAN:
                return QueryValueUtils.toBoolean(value);
            case INTEGER:
                return QueryValueUtils.toInteger(value);
            case NUMBER:
            case DOUBLE:
                return QueryValueUtils.toNumber(value);
            default:
                return null;
        }
    }

    /**
     * The value as the column's Java type (Timestamp, Integer, String or Double), for a prepared
     * statement parameter.
     */
    public Object getFormattedValue(DBType dbType)
    {
        Object v = toAliasValue();
        // The column type, not the alias type, picks the Java type. For example, a BOOLEAN alias
        // whose value converts to Boolean.TRUE binds as 1 to an INTEGER column, and a Double 2.7
        // binds as 2, because intValue truncates.
        switch (field.getFieldType())
        {
            case INTEGER:
                if (v instanceof Boolean)
                    return ((Boolean) v) ? 1 : 0;
                return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(String.valueOf(v));
            case DOUBLE:
                return v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : Double.valueOf(String.valueOf(v));
            case TIMESTAMP:
                // When the converted value is not a Date, the raw text is parsed again as a
                // timestamp.
                return v instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : QueryValueUtils.toTimeStamp(value);
            default:
                // Every other column type binds the converted value's string form, and a null
                // conversion stays null.
                return v == null ? null : String.valueOf(v);
        }
    }

    @Override
    public String toSQL(DBType dbType)
    {
        // The value itself never enters the SQL text. It is bound separately through
        // getFormattedValue at this placeholder.
        return field.getFieldName() + " " + operator.toSQL() + " ?";
    }
}
