/*
 * Turns a QueryCSV SOAP response into InputData tables. The response is walked once; for each ROQL
 * query, in list order, the next CSVTable is read and its column names and rows are split as CSV.
 * Each row becomes a Row in the table named by the query's entity mapping, and is linked to its
 * parent row through the containing relationship. A deflattened query adds no rows; it only fills
 * flattened fields into rows already loaded. So row-creating queries, and parent tables before
 * their children, must come earlier in the list.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.data.Link;
import com.oracle.determinations.connector.core.data.Row;
import com.oracle.determinations.connector.core.data.Table;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.servicecloud.conversion.DataTypeConverter;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.servicecloud.utilities.MappingUtilities;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public final class TableDataParser {
    private final Rulebase rb;
    
    private final ConnectorMapping connectorMapping;
    
    private final List<ROQLQuery> queries;
    
    /**
     * Shared by all queries of one response, so later queries see the tables and rows added by
     * earlier ones.
     */
    private final InputData data = new InputData();
    
    private TableDataParser(List<ROQLQuery> queries, ConnectorMapping connectorMapping, Rulebase rb) {
        this.queries = queries;
        this.connectorMapping = connectorMapping;
        this.rb = rb;
    }
    
    /**
     * A new parser per call, so data never carries over between responses.
     */
    public static InputData parseData(InputStream inStr, Rulebase rb, ConnectorMapping connectorMapping, List<ROQLQuery> queries) {
        TableDataParser parser = new TableDataParser(queries, connectorMapping, rb);
        parser.doParse(inStr);
        return parser.data;
    }
    
    private void doParse(InputStream inStr) {
        try(XMLWalker xw = new XMLWalker(inStr)) {
	        xw.enterRequiredElement("Envelope");
	        xw.enterRequiredElement("Header");
	        xw.skip();
	        xw.leaveElement();
	        xw.enterRequiredElement("Body");
	        xw.enterRequiredElement("QueryCSVResponse");         		
	        xw.enterRequiredElement("CSVTableSet");
	        xw.enterRequiredElement("CSVTables");
	            
	        // Tables are matched to queries by position; the Name element is entered and left
	        // without being read.
	        for (ROQLQuery query : queries)
	        	parseQueryData(xw, query);
	 
	        xw.leaveElement();
	        xw.leaveElement();
	        xw.leaveElement();
	        xw.leaveElement();
	        xw.leaveElement();
        }
    }
	
	private void parseQueryData(XMLWalker xr, ROQLQuery query) {   	
		xr.enterRequiredElement("CSVTable");
		
		xr.enterRequiredElement("Name");
		xr.leaveElement();
		
		xr.enterRequiredElement("Columns");
		// The Columns text is one CSV line of column aliases, which key each row's values below.
		List<String> colNames = CSVParser.parseCSV(xr.getString());
		xr.leaveElement();
		
        EntityMapping entMap = query.getMapping(); 
        Entity ent = entMap.getEntityForMapping(rb);
        HubTable hubTable = MappingUtilities.getTableForMapping(connectorMapping, entMap);
        // An earlier query for the same mapping may already have created the table; it is reused,
        // so its rows remain available for a deflattened query to fill.
        Table table = data.getTable(entMap.getTableName());
        if (table == null)
            table = data.addTable(entMap.getTableName());

        // A parent is used only for a non-global entity without its own table query. The parent's
        // table and the containment relationship are then looked up once for all rows.
        EntityMapping parentEntMapping = (entMap.getTableQuery() == null && !ent.isGlobal()) ? entMap.getAdapterMapping().getEntity(ent.getParentEntity().getName()) : null;
        Table parentTable = (parentEntMapping != null) ? data.getTable(parentEntMapping.getTableName()) : null;
        RelationshipMapping containRelMap = (parentEntMapping != null) ? parentEntMapping.getRelationshipMapping(ent.getContainingRelationship().getName()) : null;
        // Counts every Row element, skipped or not, so generated ids follow position in the
        // response.
        int rowIdx = 0;
	        
		xr.enterElement("Rows");
		while(xr.enterElement("Row")) {
			// parse out row data
			List<String> rowData = CSVParser.parseCSV(xr.getString());
            if (colNames.size() != rowData.size())
            	throw new ServiceCloudConnectorError("OPA-RN-108", "Number of columns returned does not match number of data values");
            
            // turn List<String> of data into Map<String, String> indexed by column alias
            HashMap<String, String> rowVals = new HashMap<>(colNames.size());
            for(int i=0; i < colNames.size(); i++)
            	rowVals.put(colNames.get(i), rowData.get(i));
              
            // An empty This_ID counts as missing. If the column exists but is empty, the row is
            // dropped. If the column is absent, the row is kept and given a generated id below.
            String primaryKey = rowVals.get("This_ID");
            if ("".equals(primaryKey))
                primaryKey = null;
            if (rowVals.containsKey("This_ID") && primaryKey == null) {
            	xr.leaveElement();
              	rowIdx++;
                continue;
            }
            
            // skip rows whose parent does not exist in the parent table
            if (!query.isDeflattened() && parentEntMapping != null && parentTable.getRow(rowVals.get("Parent_ID")) == null) {
            	xr.leaveElement();
            	rowIdx++;
                continue;
            }
                                
            Row row;
            if (query.isDeflattened()) {
                // a deflattened query does not add rows; it only fills rows that
                // have already been created for another mapping
                row = table.getRow(primaryKey);
                if (row == null) {
                	xr.leaveElement();
                	rowIdx++;
                    continue;
                }
            } else {
                Row parentRow = (parentEntMapping != null ? parentTable.getRow(rowVals.get("Parent_ID")) : null);
                
                String rowId = primaryKey;
                if (rowId == null)
                    rowId = (parentRow != null ? parentRow.getTable().getName() + ":" + parentRow.getId() + "_" : "") + table.getName() + ":" + rowIdx;    
                
                row = table.addNewRow(rowId, rowId);
                
                if (parentRow != null) {
                    // The parent's first child creates the containment link, and each later child
                    // adds its id to that link.
                    Link l = parentRow.getLink(containRelMap.getLinkName());
                    if (l == null)
                        l = parentRow.addNewLink(containRelMap.getLinkName(), containRelMap.getTargetTableName());
                    l.addRef(rowId);
                }
            }

            // Because a field already present is kept, the first query to load it wins.
            for (AttributeMapping attrMap : entMap.getAttributes()) {
            	// skip any fields that have already been loaded
            	if (row.getField(attrMap.getFieldName()) != null)
            		continue;
            	
				Attribute attr = ent.getAttribute(attrMap.getAttributeId());
            	HubField hubField = hubTable.getField(attrMap.getFieldName());
                 
                // flattened columns need to be handled differently
        		if (query.isDeflattened() && hubField.isFlattened()) {
        			String indexVal = rowVals.get(hubField.getQueryFlattenedTypeAlias());
        			if (indexVal == null || !indexVal.equals(hubField.getFlattenedValue()))
        				continue;
                    
                    Object val = DataTypeConverter.rnToOPA(hubField, rowVals.get(hubField.getQueryFlattenedValueAlias()), attr);
                    row.addNewField(attrMap.getFieldName(), val);
        		} else if (!query.isDeflattened() && !hubField.isFlattened()) {       		
                    Object val = DataTypeConverter.rnToOPA(hubField, rowVals.get(hubField.getQueryAlias()), attr);
                    row.addNewField(attrMap.getFieldName(), val);
        		}
    		}  
            
			xr.leaveElement();
			rowIdx++;
		}  
		
		xr.leaveElement(); // end Rows
		xr.leaveElement(); // end CSVTable

		// every parent row gets the containment link, even if it has no child rows
		if (containRelMap != null)
            for (Row r : parentTable.getRows())
                if (r.getLink(containRelMap.getLinkName()) == null)
                    r.addNewLink(containRelMap.getLinkName(), containRelMap.getTargetTableName());
    }	
}
