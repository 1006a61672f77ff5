package com.oracle.determinations.hub.query;

import com.oracle.determinations.hub.storage.jdbc.DBType;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/* ****************************************************************************************************************************************************
 * Class   : com.oracle.determinations.hub.query.QueryParameter
 * Purpose: This class parses a query parameter and creates and routines to access the SQL parts of it.
 * The following optional formats re supported:
 *
 * 1. Binary expression
 *    - Alias/Fieldname operator Value
 *    - Alias/Fieldname operator Value and Alias/Fieldname operator Value
 *    - Alias/Fieldname operator Value or Alias/Fieldname operator Value
 *    - Alias/Fieldname operator Value [and/or] (Alias/Fieldname operator Value [and/or] ... )
 *    - (Alias/Fieldname operator Value [and/or] ... ) [and/or] (Alias/Fieldname operator Value [and/or] ... )
 * 2. Ordering
 *    - (Binary expression) OrderBy Alias/Fieldname ASC
 *    - (Binary expression) OrderBy Alias/Fieldname DESC
 *
 * Note that the keywords OrderBy, ASC and DESC are matched ignoring case. Spaces around parenthesis and operators can be ignored as well.
 * Date and DateTime literals use the yyyy-MM-dd and yyyy-MM-ddTHH:mm:ssZ format.
 ******************************************************************************************************************************************************/
public class QueryParameter
{

    /*
     * The list of operators.
     */
    private static final char [] OPERATORS = new char [] { '!', '=', '<', '>' };
    private static final int ALIAS_STATE = 1;
    private static final int OPERATOR_STATE = 2;
    private static final int OPERAND_STATE = 3;
    private static final int ORDERBY_STATE = 4;
    private static final int ORDER_STATE = 5;

    /**
     * A binary expression is the token triple alias, operator, operand, e.g. "age", ">=", "18".
     */
    private static final int [] BINARY_EXPRESSION_STATES = new int [] { ALIAS_STATE, OPERATOR_STATE, OPERAND_STATE };
    /**
     * The ordering triple starts with the OrderBy keyword itself, e.g. "OrderBy", "name", "DESC".
     */
    private static final int [] ORDERING_STATES = new int [] { ORDERBY_STATE, ALIAS_STATE, ORDER_STATE };

    /**
     * The textual presentation of the query parameter to parse.
     */
    private final String text;
    /**
     * The field updater used by this query parameter.
     */
    private final QueryFieldUpdater updater;

    /**
     * Stays null with the two-argument constructor, in which case every triple becomes a plain
     * binary expression.
     */
    private QueryExpressionReplacer replacer;

    /**
     * The split tokens.
     */
    private String [] tokens;
    /**
     * The internal list representation of the query parameter after splitting the text based on the grammar.
     */
    private QueryExpression [] expressions;
    /**
     * The order-by expression.
     */
    private QueryOrderBy orderByExpression;

    /**
     * The default constructor.
     * 
     * @param text the textual presentation of the query parameter to parse
     * @param updater the field updater used by this query parameter
     * @throws UnsupportedEncodingException if it occurs
     */
    public QueryParameter(String text, QueryFieldUpdater updater) throws UnsupportedEncodingException
    {
        super();
        // The text is URL-decoded as UTF-8 before tokenizing, so "+" and "%20" both become spaces
        // that separate tokens. A malformed "%" escape throws IllegalArgumentException.
        this.text = URLDecoder.decode(text, "UTF-8");
        this.updater = updater;

        // Parsing runs in the constructor, so a malformed parameter makes construction fail with
        // IllegalArgumentException.
        parse();
    }

    /**
     * The constructor that allows to pass a query expression replacer.
     * 
     * @param text the textual presentation of the query parameter to parse
     * @param updater the field updater used by this query parameter
     * @param replacer the query expression replacer used by this query parameter
     * @throws UnsupportedEncodingException if it occurs
     */
    public QueryParameter(String text, QueryFieldUpdater updater, QueryExpressionReplacer replacer) throws UnsupportedEncodingException
    {
        super();
        this.text = URLDecoder.decode(text, "UTF-8");
        this.updater = updater;
        // The replacer is assigned before parse() because parsing consults it.
        this.replacer = replacer;

        parse();
    }

    /**
     * This is a getter routine.
     * 
     * @return the textual presentation of the query parameter to parse
     */
    public String getText()
    {
        return text;
    }

    /**
     * This is a getter routine.
     * 
     * @return the tokens
     */
    public String [] getTokens()
    {
        // Returns the internal array itself, not a copy.
        return tokens;
    }

    /**
     * This is a getter routine.
     * 
     * @return the internal list representation of the query parameter
     */
    public QueryExpression [] getExpressions()
    {
        return expressions;
    }

    /**
     * This is a getter routine.
     * 
     * @return the order by expression
     */
    public QueryOrderBy getOrderBy()
    {
        return orderByExpression;
    }

    /**
     * This routine returns the values from all binary expressions, formatting them for the database type provided.
     * 
     * Only after validation has taken place the values can be properly formatted for the database type. The formatted values are placed here and can be used in prepared statements.
     * 
     * @param dbType the database type used for formatting the values for the different date types
     * @return The list of formatted values for the provided data base type.
     */
    public List<Object> getFormattedValues(DBType dbType)
    {
        List<Object> values = new ArrayList<Object>();

        // Only binary expressions carry values; literals and conjunctions are skipped. The list
        // order therefore matches the parameter positions used by initialize().
        for(QueryExpression expression : expressions)
            if(expression instanceof QueryBinaryExpression)
                values.add(((QueryBinaryExpression) expression).getFormattedValue(dbType));

        return values;
    }

    /**
     * This routine parses the query parameter.
     * Initial check is validating the different tokens. The parse tokens ar processed further here. Conjunctions must be present between the binary expressions.
     * The process below operates on a state machine that can be easily verified by looking at the grammar. It follows up on the state transitions. 
     */
    private void parse()
    {
        tokens = tokenize();

        List<QueryExpression> expressions = new ArrayList<QueryExpression>();

        // Parsing starts by expecting a binary expression and switches to ORDERING_STATES only on
        // the OrderBy keyword.
        int [] states = BINARY_EXPRESSION_STATES;

        int stateIndex = 0;
        boolean conjunction = false;
        // True at the start, so a parameter may be only an order-by clause, e.g. "OrderBy a DESC".
        boolean orderBy = true;
        String token = null;

        String alias = null;
        QueryOperator operator = null;
        String value = null;
        QueryOrderBy.QueryOrder order = QueryOrderBy.QueryOrder.NONE;

        // A close parenthesis must follow a complete expression and match an earlier open one; the
        // counts are compared at the end. Empty input yields no tokens, passes every end check and
        // leaves expressions empty.
        int open = 0;
        int close = 0;

        for(int index = 0; index < tokens.length; index++)
        {
            token = tokens[index];

            // Literals are taken only at the start of a triple. Once an alias has been read, a
            // parenthesis goes into the state machine, where OPERAND_STATE rejects it.
            if(stateIndex == 0 && QueryLiteral.isLiteral(token))
            {
                QueryLiteral literal = QueryLiteral.getLiteral(token);
                if(literal == QueryLiteral.OPEN_PARENTHESIS && conjunction)
                    throw new IllegalArgumentException(String.format("Expecting a query conjunction but found '%s'", token));
                if(literal == QueryLiteral.CLOSE_PARENTHESIS && (!conjunction || close >= open))
                    throw new IllegalArgumentException(String.format("Unexpected '%s' for query parameter '%s'", token, text));
                if(literal == QueryLiteral.OPEN_PARENTHESIS)
                    open++;
                if(literal == QueryLiteral.CLOSE_PARENTHESIS)
                    close++;
                expressions.add(literal);

                continue;
            }

            // The keyword is matched ignoring case, and only where the orderBy flag allows it: at
            // the very start, or at stateIndex 0 right after a complete binary expression, with
            // any parentheses in between keeping the flag. There is no continue here, so
            // ORDERBY_STATE at index 0 then consumes the same token.
            if(orderBy && token.toLowerCase().equals("OrderBy".toLowerCase()))
            {
                conjunction = false;
                states = ORDERING_STATES;
                orderBy = false;
            }
            else if(conjunction)
            {
                // Clearing the flag here means OrderBy is not recognised directly after a
                // conjunction.
                orderBy = false;
                if(QueryConjunction.isConjunction(token))
                {
                    expressions.add(QueryConjunction.getConjunction(token));
                    conjunction = false;
                    continue;
                }
                else
                    throw new IllegalArgumentException(String.format("Expecting a query conjunction but found '%s'", token));
            }
            else
                orderBy = false;

            /*
             * Process the state machine.
             */
            int state = states[stateIndex];
            switch(state)
            {
                case ALIAS_STATE:
                {
                    // Any token is accepted as an alias here; update() resolves and checks it
                    // later.
                    alias = token;
                    break;
                }
                case OPERATOR_STATE:
                {
                    operator = QueryOperator.fromString(token);
                    if(operator == QueryOperator.NONE)
                        throw new IllegalArgumentException(String.format("Expecting a query operator but found '%s' for query parameter '%s'", token, text));
                    break;
                }
                case OPERAND_STATE:
                {
                    // Rejects a literal such as "(" where a value is expected, e.g. "a = (".
                    if(QueryLiteral.isLiteral(token))
                        throw new IllegalArgumentException(String.format("Expecting a value but found '%s'", token));
                    value = token;
                    break;
                }
                case ORDERBY_STATE:
                {
                    if(!token.toLowerCase().equals("OrderBy".toLowerCase()))
                        throw new IllegalArgumentException(String.format("Expecting '%s' but found '%s'", "OrderBy", token));

                    break;
                }
                case ORDER_STATE:
                {
                    order = QueryOrderBy.QueryOrder.NONE;
                    if(token.toLowerCase().equals("ASC".toLowerCase()))
                        order = QueryOrderBy.QueryOrder.ASCENDING;
                    else if(token.toLowerCase().equals("DESC".toLowerCase()))
                        order = QueryOrderBy.QueryOrder.DESCENDING;

                    if(order == QueryOrderBy.QueryOrder.NONE)
                        throw new IllegalArgumentException(String.format("Expecting '%s' or '%s' but found '%s'", "ASC", "DESC", token));
                    break;
                }
                default:
                {
                    throw new IllegalArgumentException(String.format("Unknown state code '%d'", state));
                }
            }

            /*
             * Make sure we properly close the sequence i.e. fail if not correctly matched.
             */
            if(stateIndex == states.length - 1)
            {
                /*
                 * Create a binary expression.
                 */
                if(states == BINARY_EXPRESSION_STATES)
                {
                    QueryBinaryExpression expression = new QueryBinaryExpression(alias, operator, value);
                    QueryCustomExpression custom = null;
                    // With a replacer, a non-null custom expression takes the place of the binary
                    // expression and decides itself what it adds to the list. Otherwise the plain
                    // binary expression is used.
                    if(replacer != null)
                        custom = replacer.replace(expression);

                    if(custom != null)
                    {
                        /*
                         * Register the custom query expression.
                         */
                        custom.update(this);
                        custom.validate();
                        custom.register(expressions);
                    }
                    else
                    {
                        /*
                         * Register the default binary expression.
                         */
                        update(expression.getField());
                        expression.validate();
                        expressions.add(expression);
                    }

                    // Resets for the next triple: a conjunction or OrderBy is now expected, and
                    // the collected parts are cleared.
                    conjunction = true;
                    orderBy = true;
                    alias = null;
                    operator = null;
                    value = null;
                    stateIndex = 0;
                    order = QueryOrderBy.QueryOrder.NONE;
                }
                /*
                 * Create order-by expression.
                 */
                else if(states == ORDERING_STATES)
                {
                    QueryOrderBy expression = new QueryOrderBy(this, alias, order);
                    update(expression.getField());
                    // The order-by is checked against the where expressions, which are complete at
                    // this point because OrderBy must end the input.
                    expression.validate(expressions);

                    orderByExpression = expression;
                    stateIndex = 0;

                    // The order-by triple must be the last three tokens; anything after "OrderBy a
                    // ASC" is rejected.
                    if(index != tokens.length - 1)
                        throw new IllegalArgumentException(String.format("Expecting no more expressions after '%s' expression", "OrderBy"));
                }

                // Skips the increment because stateIndex was reset to 0 for the next sequence.
                continue;
            }

            stateIndex++;
        }

        /*
         * Make sure we have a completed query binary expression in place.
         */
        if(stateIndex != 0 || (expressions.size() > 0 && expressions.get(expressions.size() - 1) instanceof QueryConjunction))
            throw new IllegalArgumentException("Invalid query parameter");

        /*
         * Make sure we have an equal number of parenthesis.
         */
        if(open != close)
            throw new IllegalArgumentException("Number of open parenthesis and number of close parenthesis do no match");

        /*
         * Transfer and return. No need to keep the list either.
         */
        this.expressions = expressions.toArray(new QueryExpression [0]);
    }

    /**
     * This routine mapping internal for resolving the query field name.
     * 
     * @param field the query field
     */
    protected void update(QueryField field)
    {
        // The updater must fill in alias type, field name and field type. Any of them still null
        // after the call is rejected, naming the alias.
        updater.update(field);

        /*
         * Check internal values.
         */
        if(field.getAliasType() == null)
            throw new IllegalArgumentException(String.format("Field updater did not update alias type for '%s'", field.getAlias()));
        if(field.getFieldName() == null)
            throw new IllegalArgumentException(String.format("Field updater did not update field name for '%s'", field.getAlias()));
        if(field.getFieldType() == null)
            throw new IllegalArgumentException(String.format("Field updater did not update field type for '%s'", field.getAlias()));
    }

    /**
     * This routine browse the text of the query parameter and split it up into tokens. 
     * The tokens can be parenthesis, conjunctions, field aliases or values.
     * 
     * @return the list of split tokens
     */
    private String [] tokenize()
    {
        ArrayList<String> tokens = new ArrayList<String>();
        char [] characters = text.toCharArray();

        boolean stringComplete = true;
        boolean skipNext = false;
        StringBuilder builder = new StringBuilder();
        for(int index = 0; index < characters.length; index++)
        {
            char character = characters[index];

            if(skipNext)
            {
                skipNext = false;
                continue;
            }
            else if(character == '\'')
            {
                /*
                 * Text sub-string start
                 */
                if(stringComplete && index > 0 && isOperator(characters[index - 1]))
                    builder = addCreateNewBuilder(builder, tokens);

                /*
                 * Handle the case of an escaped string.
                 */
                if(!stringComplete && index + 1 < characters.length && characters[index + 1] == '\'')
                {
                    // Inside a string, a doubled quote is kept as one and the second is skipped,
                    // so 'it''s' becomes the token 'it's'. The enclosing quotes stay in the token.
                    builder.append(character);
                    skipNext = true;
                }
                else
                {
                    stringComplete = !stringComplete;
                    builder.append(character);

                    /*
                     * The end of a string, create the next instance.
                     */
                    if(stringComplete)
                        builder = addCreateNewBuilder(builder, tokens);
                }
            }
            else if(!stringComplete)
                builder.append(character);

            /*
             * Outside a string literal, whitespace and parenthesis end the current token.
             */
            else if(character == ' ' || character == '\r' || character == '\n')
            {
                // Only space, CR and LF separate tokens; a tab stays part of the token.
                builder = addCreateNewBuilder(builder, tokens);
            }
            else if(character == '(' || character == ')')
            {
                // Each parenthesis outside a string becomes a token of its own, so "(a=1)" yields
                // "(", "a", "=", "1", ")".
                builder = addCreateNewBuilder(builder, tokens);
                tokens.add(String.valueOf(character));
            }
            /*
             * Handle <> and other operators.
             */
            else if(isOperator(character) && index > 0)
            {
                // Consecutive operator characters form one token, e.g. "<>", ">=" or "!=". An
                // operator character at index 0 is handled by the next branch instead.
                if(!isOperator(characters[index - 1]))
                    builder = addCreateNewBuilder(builder, tokens);
                builder.append(character);
            }
            else
            {
                // A non-operator character after an operator run starts a new token. "a>=5" gives
                // "a", ">=", "5", and "a=-5" gives "a", "=", "-5" because '-' is not an operator.
                if(index > 0 && isOperator(characters[index - 1]))
                    builder = addCreateNewBuilder(builder, tokens);
                builder.append(character);
            }
        }

        /*
         * Process the ending with some validation.
         */
        if(!stringComplete)
            throw new IllegalArgumentException("String literal not closed with apostrophe");
        // Flushes the last token when the text does not end with a separator.
        if(builder.length() > 0)
            tokens.add(builder.toString());

        return tokens.toArray(new String [0]);
    }

    /**
     * This routine initializes the provided prepared statement.
     * 
     * @param statement the prepared statement
     * @param dbType the database type
     * @throws SQLException if it occurs
     */
    public void initialize(PreparedStatement statement, DBType dbType) throws SQLException
    {
        // JDBC parameter positions start at 1 and advance once per binary expression, in array
        // order.
        int index = 1;
        for(QueryExpression expression : expressions)
        {
            if(expression instanceof QueryBinaryExpression)
            {
                QueryBinaryExpression binaryExpression = ((QueryBinaryExpression) expression);

                setSQLStatement(statement, binaryExpression.getFormattedValue(dbType), binaryExpression.getField(), index++);
            }
        }
    }

    /**
     * This routine generates the sql query corresponding to this filter (it is closer driven by the additional order by expression.
     * 
     * @param dbType the database type
     * @return the generated sql query
     */
    public String toSQL(DBType dbType)
    {
        return toSQL(dbType, expressions, orderByExpression);
    }

    /**
     * This routine generates the sql query corresponding to this filter (it is closer driven by the additional order by expression.
     * 
     * @param dbType the database type
     * @param expressions the expressions to use for the where clause
     * @param orderByExpression the orderByExpression to add to the whole sql statement
     * @return the generated sql query
     */
    protected static String toSQL(DBType dbType, QueryExpression [] expressions, QueryOrderBy orderByExpression)
    {
        StringBuilder builder = new StringBuilder();
        QueryExpression previous = null;

        // WHERE is left out when there are no expressions. The leading space lets the result be
        // appended directly to a statement.
        if(expressions.length > 0)
            builder.append(" WHERE ");

        boolean start = true;
        for(int index = 0; index < expressions.length; index++)
        {
            QueryExpression expression = expressions[index];

            // A space goes before a conjunction, before a binary expression unless it follows a
            // literal, and before a literal that follows a conjunction. So "(", a=1, ")", and, b=2
            // renders as "(<a>) <and> <b>".
            if(!start && 
               (expression instanceof QueryConjunction ||
                (expression instanceof QueryBinaryExpression && !(previous instanceof QueryLiteral)) ||
                (expression instanceof QueryLiteral && previous instanceof QueryConjunction)))
                builder.append(" ");

            builder.append(expression.toSQL(dbType));

            start = false;
            previous = expression;
        }

        /*
         * Add order by expression
         */
        if(orderByExpression != null)
        {
            // With no where expressions, the result is a space followed by the order-by SQL.
            builder.append(" ");
            builder.append(orderByExpression.toSQL(dbType));
        }

        return builder.toString();
    }

    /**
     * This internal routine initializes the provided prepared statement.
     * 
     * @param statement the prepared statement
     * @param formattedValue the formatted value to use for setting the statement
     * @param field the query field with the type to set
     * @param index the index of the parameter
     * @throws SQLException if it occurs
     */
    private void setSQLStatement(PreparedStatement statement, Object formattedValue, QueryField field, int index) throws SQLException
    {
        // The formatted value must already have the Java type that matches the field type, or the
        // cast throws ClassCastException. A null value for INTEGER or DOUBLE fails on unboxing
        // with NullPointerException.
        switch(field.getFieldType())
        {
            case TIMESTAMP:
            {
                statement.setTimestamp(index, (Timestamp) formattedValue);
                break;
            }
            case INTEGER:
            {
                statement.setInt(index, (Integer) formattedValue);
                break;
            }
            case STRING:
            {
                statement.setString(index, (String) formattedValue);
                break;
            }
            case DOUBLE:
            {
                statement.setDouble(index, (Double) formattedValue);
                break;
            }
            /*
             * Unsupported fall-though.
             */
            default:
            {
                // Any other field type cannot be bound and is rejected.
                throw new IllegalArgumentException(String.format("Unsupported type '%s' for initialzing prepared statement", field.getFieldType().toString()));
            }
        }
    }

    /**
     * This routing creates a new string builder.
     * 
     * @param builder a builder to generate the string tokens, accumulated sequentially character by character
     * @param tokens a list of strings of already generated tokens
     * @return the new builder to the next token
     */
    private StringBuilder addCreateNewBuilder(StringBuilder builder, List<String> tokens)
    {
        // An empty builder is returned unchanged, so runs of separators never produce empty
        // tokens.
        if(builder.length() > 0 )
        {
            tokens.add(builder.toString());
            return new StringBuilder();
        }
        else
            return builder;
    }

    /**
     * This routine determine whether a character identifies an operand taking into consideration that the equal appears in a compound operator.
     * 
     * @param c the character
     * @return <code>true</code> if the character is an operator, otherwise <code>false</code>
     */
    private boolean isOperator(char c)
    {
        for(char operator : OPERATORS)
            if(operator == c)
                return true;

        return false;
    }
}
