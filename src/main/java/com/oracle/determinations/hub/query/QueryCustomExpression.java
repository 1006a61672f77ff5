/*
 * Groups the comparisons that replace a single comparison, joined by one conjunction. Callers add
 * comparisons, call update so that each field gets its column and types, and then call validate.
 * The group is then either registered into a flat expression list as parenthesis, comparison and
 * conjunction elements, or rendered directly with toSQL.
 */
package com.oracle.determinations.hub.query;

import com.oracle.determinations.hub.storage.jdbc.DBType;

import java.util.ArrayList;
import java.util.List;

/**
 * Comparisons joined by one conjunction, standing in parentheses for the comparison they replace.
 */
public class QueryCustomExpression implements QueryExpression
{
    private final QueryConjunction conjunction;
    private final List<QueryBinaryExpression> expressions = new ArrayList<QueryBinaryExpression>();

    public QueryCustomExpression(QueryConjunction conjunction)
    {
        this.conjunction = conjunction;
    }

    public void add(QueryBinaryExpression expression)
    {
        expressions.add(expression);
    }

    /** Lets the query parameter's field updater fill in each comparison's field. */
    public void update(QueryParameter parameter)
    {
        // This must run before validate, because each comparison's conversion relies on the alias
        // type set here.
        for (QueryBinaryExpression e : expressions)
            parameter.update(e.getField());
    }

    public void validate()
    {
        if (expressions.isEmpty())
            throw new IllegalArgumentException("A custom expression needs at least one comparison");
        for (QueryBinaryExpression e : expressions)
            e.validate();
    }

    /** Adds "( e1 conj e2 ... )" to the parsed expressions. */
    public void register(List<QueryExpression> target)
    {
        target.add(QueryLiteral.OPEN_PARENTHESIS);
        // The conjunction goes only between comparisons. Three comparisons joined by AND give "(",
        // e1, AND, e2, AND, e3, ")".
        for (int i = 0; i < expressions.size(); i++)
        {
            if (i > 0)
                target.add(conjunction);
            target.add(expressions.get(i));
        }
        target.add(QueryLiteral.CLOSE_PARENTHESIS);
    }

    @Override
    public String toSQL(DBType dbType)
    {
        StringBuilder b = new StringBuilder("(");
        for (int i = 0; i < expressions.size(); i++)
        {
            // For example, a = ? and b = ? joined by OR render as "(a = ? OR b = ?)".
            if (i > 0)
                b.append(' ').append(conjunction.toSQL(dbType)).append(' ');
            b.append(expressions.get(i).toSQL(dbType));
        }
        return b.append(')').toString();
    }
}
