package com.oracle.determinations.hub.mobile;

import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.util.text.StrTokeniser;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class handles the extraction of required CSV data from the 
 * SOAP reponse.
 */
public class SimpleSoapParser {

    /**
     * Note - the second batch response item may be a fault instead of a table;
     * it is treated as a missing account when it refers to the account id and
     * no rows were found.
     */
    public List<List<String>> parseReponse(InputStream response)
    {
        // Rows from both tables go into one list in document order, so the caller cannot tell
        // which table a row came from.
        List<List<String>> retList = new ArrayList<List<String>>();
        XMLWalker walker = new XMLWalker(response);
        ParsingUtilities.enterBatchResponse(walker);
        
        // The first item must be a CSV table; a fault here fails in enterRequiredElement.
        walker.enterRequiredElement("BatchResponseItem");
        walker.enterRequiredElement        ("QueryCSVResponseMsg");
        enterQueryCSVResponseTable(walker);
        processCSVTable (walker, retList);
        leaveQueryCSVResponseTable(walker);
        // Leaves QueryCSVResponseMsg and then the first BatchResponseItem.
        walker.leaveElement();
        walker.leaveElement();
        
        walker.enterRequiredElement        ("BatchResponseItem");
        // Enters whichever child comes next and returns its name.
        String elementName = walker.enterElement();
        // The second item is either a fault or another CSV table
        if (elementName.equals("RequestErrorFault")) {
            walker.enterRequiredElement("exceptionCode");
            walker.getString();
            walker.leaveElement();
            walker.enterRequiredElement("exceptionMessage");
            String exceptionMessage = walker.getString();
            
            // Only a fault that mentions @accountId while the first table had no rows becomes the
            // missing-account error. Any other fault is ignored and the first table's rows are
            // returned.
            if (exceptionMessage.contains("@accountId") && retList.size() == 0) {
                throw new ServiceCloudConnectorError("OPA-RN-119", "No associated account in Service Cloud for mobile user.");
            }
        } else {
            enterQueryCSVResponseTable(walker);
            processCSVTable (walker, retList);
            leaveQueryCSVResponseTable(walker);
            walker.leaveElement();
            walker.leaveElement();
        }

        return retList;
    }
    
    /**
     * Walk down the XML to the CSV
     * @param walker The Normal walker
     */
    public void enterQueryCSVResponseTable (XMLWalker walker)
    {
        // Name and Columns must be present but are not read; the walker ends inside Rows.
        walker.enterRequiredElement        ("CSVTableSet");
        walker.enterRequiredElement        ("CSVTables");
        walker.enterRequiredElement        ("CSVTable");
        walker.enterRequiredElement        ("Name");
        walker.leaveElement                ();
        walker.enterRequiredElement        ("Columns");
        walker.leaveElement                ();
        walker.enterRequiredElement        ("Rows");
    }
    
    /*
     * Step back up the xml again
     * @param walker The Normal walker
     */
    public void leaveQueryCSVResponseTable (XMLWalker walker)
    {
        // One leave each for Rows, CSVTable, CSVTables and CSVTableSet, matching the enters above.
        walker.leaveElement        ();
        walker.leaveElement        ();
        walker.leaveElement        ();
        walker.leaveElement        ();
    }
    
    /**
     * Extract the CSV data
     * @param walker The Normal walker
     * @param retList List of list of string, contains the results to be populated
     */
    private void processCSVTable (XMLWalker walker, List<List<String>> retList)
    {
        // Reads Row children until none remain; an empty Rows element adds nothing.
        while (walker.enterElement ("Row"))
        {
            String rowData = walker.getString();
            List<String> rowElements = new ArrayList<String>();
            // Fields are split on commas, with double quotes around fields that contain commas.
            StrTokeniser tokenizer = new StrTokeniser (rowData, ',', '"');
            // Keeps empty fields so column positions line up; "a,,c" yields three elements.
            tokenizer.setIgnoreEmptyTokens(false);
            String[] tokenList = tokenizer.getTokenList ();
            for (Object oElement : tokenList) {
                String element = (String)oElement;
                rowElements.add (element);
            }
            retList.add (rowElements);
            walker.leaveElement ();                   
        }        
    }
}
