package com.oracle.determinations.batch.dbset.sql;

import com.oracle.determinations.batch.dataset.DataMappingAttribute;
import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.batch.dataset.DataTableColumn;
import com.oracle.determinations.batch.dataset.DataTableType;
import com.oracle.determinations.util.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple SQL Select builder, appropriate for the code generation use-case of the batch services.
 * 
 */
public class SelectBuilder {
   private static final char STAR = '*';
   private static final String COMMA = ", ";
   private static final String AND = " AND ";
   
   private static final String SELECT = "SELECT ";
   private static final String FROM = " FROM ";
   private static final String WHERE = " WHERE ";
   private static final String ORDER_BY = " ORDER BY ";
   
   /**
    * The 1 is a minimum width, not an argument index, so an empty expression renders as "( )".
    */
   private static final String WHERE_EXPRESSION = "(%1s)";
   
   private static final String[] EMPTY_STRING_ARRAY = new String[0];

   private final List<String> selectList = new ArrayList<>();
   private final List<String> tableList = new ArrayList<>();
   private final List<String> whereList = new ArrayList<>();
   private final List<String> orderList = new ArrayList<>();

   /**
    * Instances are only created through the getSelectBuilder factories, which always add exactly
    * one table.
    */
   private SelectBuilder() {
   }

   /**
    * Add a column to the 'select' list of the query.
    * 
    * Can either be the column name, or an aliased expression
    * 
    * <p>Example:
    * 
    * <pre>ID | CASE WHEN MODIFIED_BY IS NOT NULL AND MODIFIED_BY =\'FINALIZER\' THEN APPROVAL_STATUS END</pre>
    * 
    * @param columnExpression the select column expression to add.
    */
   public void addSelect(String columnExpression) {
      selectList.add(columnExpression);
   }
   
   /**
    * Add a table or query expression to the 'from' list of the query.
    * 
    * <p>Example:
    * 
    * <pre>HOUSE_DRUG_SETS, DRUG_EFF_RULES</pre>
    * 
    * @param tableExpression the from table (or query) expression to add.
    */
   public void addTable(String tableExpression) {
      tableList.add(tableExpression);
   }
   
   /**
    * Add a where expression to the 'where' list of the query
    * <p>Example:
    * 
    * <pre>(APPROVAL_STATUS=\'FINALIZER_FINALIZED\')</pre>
    * 
    * @param searchExpression the where expression to add.
    */
   public void addWhere(String searchExpression) {
      // each search expression is wrapped in parentheses
      whereList.add(String.format(WHERE_EXPRESSION, searchExpression));
   }

   /**
    * Add a order expression to the 'order by' list of the query
    * 
    * <p>Example:
    * 
    * <pre>ID asc</pre>
    * 
    * @param orderExpression the order by expression to add.
    */
   public void addOrder(String orderExpression) {
      orderList.add(orderExpression);
   }

   /**
    * Returns a usable SELECT query.
    * 
    * <p>example:
    * 
    * <pre>SELECT ID, APPROVAL_STATUS, STATUS_NOTES 
    *         FROM HOUSE_DRUG_SETS 
    *         WHERE (APPROVAL_STATUS=\'FINALIZER_FINALIZED\') 
    *         ORDER BY ID asc</pre>
    * 
    * @return a String which is a SQL SELECT query that can be used to 
    * obtain the expected data.
    */
   public String getSQL() {
      // The expected format for this expression, is as follows:
      
      // <pre>SELECT ID, APPROVAL_STATUS, STATUS_NOTES 
      //      FROM HOUSE_DRUG_SETS 
      //      WHERE (APPROVAL_STATUS=\'FINALIZER_FINALIZED\') 
      //      ORDER BY ID asc</pre>

      // Where a where list exists, then the tokens will appear between,
      // "(" and ")"
      //
      // and with a AND between the tokens.
      //   
      StringBuilder builder = new StringBuilder();
      builder.append(SELECT);
      // With no selected columns the query selects every column, for example "SELECT * FROM T".
      if (selectList.isEmpty())
         builder.append(STAR);
      else
         builder.append(StringUtils.join(selectList.toArray(EMPTY_STRING_ARRAY), COMMA));
      
      // FROM is always written. Through the factories the table list is never empty, so this never
      // yields a bare "FROM ".
      builder.append(FROM);
      builder.append(StringUtils.join(tableList.toArray(EMPTY_STRING_ARRAY), COMMA));
      
      // Each condition is already parenthesised, so an OR inside one condition cannot bind across
      // the AND. For example, "A=1 OR B=2" and "C=3" give "WHERE (A=1 OR B=2) AND (C=3)".
      if (!whereList.isEmpty()) {
         builder.append(WHERE);
         builder.append(StringUtils.join(whereList.toArray(EMPTY_STRING_ARRAY), AND));
      }
      // With no order expressions the ORDER BY clause is left out entirely.
      if (!orderList.isEmpty()) {
         builder.append(ORDER_BY);
         builder.append(StringUtils.join(orderList.toArray(EMPTY_STRING_ARRAY), COMMA));
      }
      String statement = builder.toString();
      return statement;
   }

   /**
    * Returns the SQL statement of this builder.
    */
   @Override
   public String toString() {
      return getSQL();
   }   

   /**
    * Creates and Initialise a set of SQL Select statement fragments that can be used to later obtain the SQL.
    * 
    * @param tableName the table name or subquery
    * @param selectList the list of fields to be selected, or <b>null</b> to select all (*).
    * @param orderList the list of expressions to sort by, or <b>null</b> if no sorting is required.
    * 
    * @return a non-<b>null</b> SELECT statement builder we can use to generate appropriate SQL.
    */
   public static SelectBuilder getSelectBuilder(String tableName, List<String> selectList, List<String> orderList) {

      SelectBuilder builder = new SelectBuilder();
      builder.tableList.add(tableName);

      // The elements are copied into the builder, so later changes to the caller's list do not
      // alter the query. Null and empty lists leave the builder's lists empty.
      if (selectList != null && !selectList.isEmpty())
         builder.selectList.addAll(selectList);
      
      if (orderList != null && !orderList.isEmpty())
         builder.orderList.addAll(orderList);
      return builder;
   }
   
   /**
    * Creates and Initialise a set of SQL Select statement fragments that can be used to later obtain the SQL.
    * <p>
    * To be used where there is no custom sort order but could still have some fields listed.
    * 
    * @param tableName the table name or subquery
    * @param selectList the list of fields in the select of the query.
    * 
    * @return a non-<b>null</b> SELECT statement builder we can use to generate appropriate SQL.
    */
   public static SelectBuilder getSelectBuilder(String tableName, List<String> selectList) {
      return getSelectBuilder(tableName, selectList, null);
   }
   
   /**
    * Creates an initialises a set of SQL Select statement fragments from the data table provided.
    * Based on the data table, the following could be inferred:
    * <ul>
    * <li> - which tables to select from
    * <li> - which columns to select
    * <li> - which columns to order by
    * </ul>
    * 
    * Using these fragments would allow the caller to generate a SQL
    * <br>
    * SELECT &lt;columns&gt; <br>
    *  FROM &lt;dataTable&gt; <br>
    * ORDER BY &lt;keyColumns&gt;              
    * 
    * @param dataTable the table (or query) from which the SELECT will be based on.
    * 
    * @return a non-<b>null</b> SELECT statement builder we can use to generate appropriate SQL.
    */
   public static SelectBuilder getSelectBuilder(DataTable dataTable) {

      // A query source is wrapped in parentheses so it works as a subquery. For example, "SELECT A
      // FROM T" becomes "FROM (SELECT A FROM T)".
      String tableName = dataTable.getType() == DataTableType.QUERY ? 
            "("+dataTable.getSource()+")" : dataTable.getSource();

      List<String> selectList = new ArrayList<>();
      List<String> orderList = new ArrayList<>();

      for (DataTableColumn column : dataTable.getColumns()) {
         String columnName = column.getName();
         DataMappingAttribute dma = dataTable.getDataMappingAttributeByColumnName(columnName);
         // Columns mapped as outputs are left out of the select list, while unmapped columns are
         // kept. If every column is an output, the list is empty and the query falls back to
         // SELECT *.
         if (dma == null || !dma.isOutput()) {
            selectList.add(columnName);
         }
         // Primary columns are ordered in column order even when they are outputs. A table with no
         // primary column gets no ORDER BY.
         if (column.isPrimary()) {
            orderList.add(columnName);
         }
      }
      
      return getSelectBuilder(tableName, selectList, orderList);
   }
}
