package com.oracle.determinations.hub.mobile;

import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.util.text.StrTokeniser;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/*
 * Very simple and naive soap parser for handling assessment list query results. 
 * Note that we don't support every element/datatype necessarily; just primitive/representative types.
 *
 */
public class SimpleSoapParser {

	private static String SERVICE_CLOUD_NOT_CONFIGURED =
			"Service Cloud has not been configured for mobile users.";

	/**
	 * Two BatchResponseItems are expected in this order. The first is always read as a CSV table.
	 * The second is either a RequestErrorFault or a second table whose rows are appended to the
	 * same list.
	 */
	public static List<List<String>> parseReponse(InputStream response) {
	
	    List<List<String>> retList = new ArrayList<List<String>>();
	    
	    XMLWalker walker = new XMLWalker(response);

		//<?xml version="1.0" encoding="utf-8"?>
		//<BatchResponse versionInfo="..." traceToken="..." xmlns="urn:sfa:namespaces:...">
		//		<BatchResponseItem>
		//				<QueryCSVResponseMsg xmlns="urn:parameters:sfa:objects:...">
		//					<CSVTableSet>
		//						<CSVTables>
		//							<CSVTable>
		//								<Name>Table 0</Name>
		//								<Columns>OPA.OA,OPA.OA.OPA.RULEBASECOMPLIANCE,OPA.OA.OPA.OPAPOLMODEL,OPA.OA.OPA.OPARULEFLOWVERSION,OPA.OA.OPA.OSTATUS,OPA.OA.SA.CALLABSTRACT</Columns>
		//								<Rows>
		//									<Row>1320,a52aa1d0,RightNowPayment,5,CREATED,</Row>
		//									... other query rows ...
		//								</Rows>
		//							</CSVTable>
		//						</CSVTables>
		//					</CSVTableSet>
		//				</QueryCSVResponseMsg>
		//			</BatchResponseItem>

		ParsingUtilities.enterBatchResponse(walker);

		walker.enterRequiredElement("BatchResponseItem");
		walker.enterRequiredElement("QueryCSVResponseMsg");

		// The first table's rows are collected before the second item is examined. So
		// retList.size()==0 in the fault checks means the first query returned no rows.
		enterQueryCSVResponseTable(walker);
		processCSVTable(walker, retList);
		leaveQueryCSVResponseTable(walker);

		walker.leaveElement(); //QueryCSVResponseMsg
		walker.leaveElement(); //BatchResponseItem
		
		walker.enterRequiredElement("BatchResponseItem");

		String elementName = walker.enterElement();
		
		if (elementName.equals("RequestErrorFault")) {
			
			walker.enterRequiredElement("exceptionCode");
			// The exception code is read only to move past it; only the message decides the error
			// raised.
			walker.getString();
			walker.leaveElement(); //first exception
			
			walker.enterRequiredElement("exceptionMessage");
			String exceptionMessage = walker.getString(); 
			//Sample it received: <exceptionMessage>The value for "@accountId" (dynamic constraint "O1008S6OA1SX5SA.OA") is not
			
			/*
			 * Should check if we have an error message that doesn't have an associated service cloud account
			 */
			if (exceptionMessage.contains("@accountId") && retList.size()==0) {
				// The @accountId check runs first, so it wins when a message matches both
				// patterns. Either match only applies when the first table was empty.
				throw new ServiceCloudConnectorError("OPA-RN-119", "No associated account in Service Cloud for mobile user.");	
			}
			
			if (exceptionMessage.contains("OPA.MobileAssessment") && retList.size()==0) {
				throw new ServiceCloudConnectorError("OPA-RN-121", SERVICE_CLOUD_NOT_CONFIGURED);	
			}

			// Any other fault, including a matching message after rows were found, is reported
			// with the raw message.
			throw new ServiceCloudConnectorError("OPA-RN-110", "Error getting mobile assessments from Service Cloud: " + exceptionMessage);
		} 
		
		enterQueryCSVResponseTable(walker);
		processCSVTable(walker, retList);
		leaveQueryCSVResponseTable(walker);
		
		walker.leaveElement(); //QueryCSVResponseMsg
		walker.leaveElement(); //BatchResponseItem
			
		return retList;
	}
	

	/**
	 * Name and Columns are skipped unread. Row values are used by position, so the column order is
	 * not checked here.
	 */
	public static void enterQueryCSVResponseTable(XMLWalker walker) {

		walker.enterRequiredElement("CSVTableSet");
		walker.enterRequiredElement("CSVTables");
		walker.enterRequiredElement("CSVTable");
		walker.enterRequiredElement("Name");
		walker.leaveElement();
		walker.enterRequiredElement("Columns");
		walker.leaveElement();
		
		walker.enterRequiredElement("Rows");	
	}

	/**
	 * Must mirror enterQueryCSVResponseTable, leaving the four levels it entered below Rows.
	 */
	public static void leaveQueryCSVResponseTable(XMLWalker walker) {
		walker.leaveElement(); //Rows
		walker.leaveElement(); //CSVTable
		walker.leaveElement(); //CSVTables
		walker.leaveElement(); //CSVTableSet
	}
	
	private static void processCSVTable(XMLWalker walker, final List<List<String>> retList){
		
		// Reads Row elements until none remain. An empty Rows element adds nothing.
		while (walker.enterElement("Row")) {

			String rowData = walker.getString();
			List<String> rowElements = new ArrayList<String>();
			
			// Double quotes let a value contain commas. Keeping empty tokens makes blank columns
			// hold their position in the row.
			StrTokeniser tokenizer = new StrTokeniser(rowData, ',', '\"');
			tokenizer.setIgnoreEmptyTokens(false);
			String[] tokenList = tokenizer.getTokenList();
			for (String element : tokenList) {
				rowElements.add(element);
			}
			retList.add(rowElements);

			walker.leaveElement();
		}	
	}

}
