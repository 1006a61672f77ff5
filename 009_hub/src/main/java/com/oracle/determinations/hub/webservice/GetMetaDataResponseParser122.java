/*
 * Parses a SOAP GetMetaData response into an EndPointMetaData tree held in an XMLObjectWriter, or
 * records the SOAP fault from an error stream. parseResponse reads Envelope, an optional Header,
 * Body and the shared get-metadata-response element, copying each Table with its Field and Link
 * children into Tables, and getXmlObject returns the result. parseError fills the fault code and
 * text behind isError and getErrorText. Unlike the 120 parser, a table gets its FileAttachments
 * link only when the service marks it accepts-attachments.
 */
package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.rightnow.MetaDataField;
import com.oracle.determinations.hub.rightnow.MetaDataFieldType;
import com.oracle.determinations.hub.rightnow.MetaDataTable;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLObjectWriter;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for parsing the GetMetaData response XML document
 * 
 *
 */
public class GetMetaDataResponseParser122 implements GetMetaDataResponseParser
{
	/**
	 * A new writer is created on every parseResponse call; null before the first.
	 */
	private XMLObjectWriter xmlObject;

	private final DataService service;
	private final String callingOpmVersion;
	
	/**
	 * Only parseError sets this, and nothing resets it.
	 */
	private boolean error = false;

	/**
	 * Filled by parseError, or with fallback text when the fault cannot be parsed.
	 */
	private String faultCode = null;
	private String faultString = null;
	
	/**
	 * Constructor
	 */
	public GetMetaDataResponseParser122(DataService service, String callingOpmVersion)
	{
		this.service = service;
		this.callingOpmVersion = callingOpmVersion;
	}

	/**
	 * Parse the GetMetaData response document
	 * @param response
	 * @throws Exception
	 */
	public void parseResponse(InputStream response) throws Exception
	{
		xmlObject = new XMLObjectWriter();

		
		// Returns at once, with an empty writer and the stream untouched, when the caller version
		// is null; the same result follows when VersionUtils does not rate it at least 12.2.13.
		if (callingOpmVersion == null) 
		{
			return;
		}
		else if ( VersionUtils.isVersionOrHigher(callingOpmVersion, "12.2.13") )
		{		  
  		String timestamp = SOAPUtil.getCurrentDateTime();
  
  		try
  		{
  			XMLWalker walker = new XMLWalker(response);
  			walker.enterRequiredElement("Envelope");
  			
        // An optional Header is skipped entirely so the walker can move on to the required Body.
        if (walker.enterElement("Header"))
        {
          walker.skip(); 
          walker.leaveElement();
        }
  			walker.enterRequiredElement("Body");
  			
  			walker.enterRequiredElement(GetMetaDataResponseParser120.RESPONSE_ROOT_ELEMENT);
  			
  			try
  			{
  			  // Start EndPointMetaData
          boolean supportsAuditReports = (service.getVersion() != WebDataServiceVersion.VERSION_12_0);

          xmlObject.openElement("EndPointMetaData", 
              new String[]{"timestamp", "type", "endpoint",
                  "support-audit-out", "supports-checkpoints", "api-version"},
              new String[]{timestamp, DataServiceType.WEB_SERVICE.toString(), service.getName(),
                  (supportsAuditReports ? "true" : "false"), "false", service.getVersion().getVersion()} );
  
  			// A null or non-Table name here means no Tables element is written; the loop stops at
  			// the first child that is not a Table.
  			String tableEl = walker.enterElement();
    		if ("Table".equals(tableEl))
    		{
    		  xmlObject.openElement("Tables");
    		  // Start table elements
    			while ("Table".equals(tableEl))
    			{
    				String tableName = walker.getAttribute("name");
            // Case is ignored for the table-level flags, which map to root-user value 7 when true
            // and 0 otherwise.
            String canBeInput = walker.getAttribute("can-be-input").toLowerCase();
            String canBeOutput = walker.getAttribute("can-be-output").toLowerCase();
            String tableDescription = walker.getAttribute("description", null);
            // Defaults to "false" when absent and is later compared case-sensitively, so only the
            // exact text "true" adds an attachments link.
            String acceptsAttachments = walker.getAttribute("accepts-attachments", "false");

            xmlObject.openElement("Table", 
                new String[] {"name", "description", "name-space", "input-root-users", "output-root-users"}, 
                new String[] {tableName, tableDescription, "http://oracle.com/determinations/web-data-service/",
                              MetaDataTable.rootUserToString(canBeInput.equals("true") ? (byte) 7 : (byte) 0),
                              MetaDataTable.rootUserToString(canBeOutput.equals("true") ? (byte) 7 : (byte) 0)});
            
    				// Start Field and Link elements
    				String fieldOrLinkEl = walker.enterElement();

    				// Buffered so that all Field entries are emitted together before all Link
    				// entries, even if the service interleaves them.
    				List<String[]> fields = new ArrayList<String[]>();
    				List<String[]> links = new ArrayList<String[]>();
    				
      				while (fieldOrLinkEl != null)
      				{
      				  if ("Field".equals(fieldOrLinkEl))
      				  {
          		  	String name = walker.getAttribute("name");
          		  	String type = walker.getAttribute("type");
                  // These field flags are passed through without lower-casing, unlike the table
                  // flags above.
                  canBeInput = walker.getAttribute("can-be-input");
                  canBeOutput = walker.getAttribute("can-be-output");
                  String isRequired = walker.getAttribute("is-required", "false");
                  String description = walker.getAttribute("description", null);
                  
                  
                  // Field types reuse the 1222 parser's static mapping; the original type string
                  // stays in the type attribute and the mapped OPA types go in opa-types.
                  MetaDataFieldType fieldType = GetMetaDataResponseParser1222.parseFieldType(type);
                  String opaType = MetaDataField.serialiseCompatTypes(GetMetaDataResponseParser1222.getOPAFieldType(fieldType)); 
  
                  fields.add(new String[] {name, type, canBeInput, canBeOutput, isRequired, description, opaType});
      				  }
      				  else if ("Link".equals(fieldOrLinkEl))
      				  {
      					String name = walker.getAttribute("name");
      					String target = walker.getAttribute("target");
      					String cardinality = walker.getAttribute("cardinality");
      					String description = walker.getAttribute("description", null);
      				    links.add(new String[] {name, target, cardinality, description});
      				  }
    				  else
    				  {
    					// Any other child is skipped whole before the common leaveElement, so its
    					// content is not mistaken for a further Field or Link.
    					walker.skip();
    				  }
      				  walker.leaveElement();
      				  fieldOrLinkEl = walker.enterElement();
      				}

    				// Write Fields element
    				if (fields.size() > 0)
    				{
              xmlObject.openElement("Fields");
    				  for (String[] field : fields)
              {
                xmlObject.writeElement("Field", 
                    new String[] {"name", "type", "can-be-input", "can-be-output", "is-required", "description", "opa-types"}, 
                    field, null);
              }
              xmlObject.closeElement("Fields");
    				}

            // Write Links element
    				if (links.size() > 0)
    				{
              xmlObject.openElement("Links");
    				  for (String[] link : links)
              {
                xmlObject.writeElement("Link", 
                    new String[] {"name", "target", "cardinality", "description"}, 
                    link, null);
              }
              xmlObject.closeElement("Links");
    				}
    				
    				// Add AttachmentsLinks element if necessary
    				if (acceptsAttachments.equals("true"))
    				{
              xmlObject.openElement("AttachmentsLinks");
      		    xmlObject.writeElement("AttachmentsLink", new String[] {"name"}, new String[] {"FileAttachments"}, null);
              xmlObject.closeElement("AttachmentsLinks");
    				}

    				// Closing the Table in the walker before reading the next sibling keeps table
    				// iteration at the right depth.
    				walker.leaveElement();
		
    				xmlObject.closeElement("Table");
    				
    				tableEl = walker.enterElement();
    			} // End while
    		  xmlObject.closeElement("Tables");
    		}  // End if
    		
        xmlObject.closeElement("EndPointMetaData"); // End EndPointMetaData
  			} // End try
  			catch (IOException e)
        {
          throw new HubRuntimeException("Cannot write XML output - IOException", e);
        }

  		}
  		catch (XMLWalkerException e)
  		{
  			throw new HubRuntimeException("Error parsing", e);
  		}
		}
	}

	/**
	 * Return the XMLObject (available after successful parsing)
	 */
	public XMLObject getXmlObject()
	{
		return xmlObject;
	}

	/**
	 * Parse the error output
	 * @param errorStream
	 */
	public void parseError(InputStream errorStream, int code) throws Exception
	{		
		// Set first, so the response counts as an error even if the fault XML turns out to be
		// malformed.
		error = true;
		
		try
		{
			XMLWalker walker = new XMLWalker(errorStream);
			walker.enterRequiredElement("Envelope");
			if (walker.enterElement("Header"))
			{
			  walker.skip(); 
			  walker.leaveElement();
			}
      walker.enterRequiredElement("Body");

			walker.enterRequiredElement("Fault");
			walker.enterRequiredElement("faultcode");
			faultCode = walker.getString();
			walker.leaveElement();
			walker.enterRequiredElement("faultstring");
			faultString = walker.getString();
		}
		catch (XMLWalkerException e)
		{
			// Stored before rethrowing so getErrorText still has something to show.
			faultCode = "SOAPENV:Client";
			faultString = "Error parsing fault from SOAP response";
			
			throw new HubRuntimeException("Error parsing soapFault", e);
		}
	}
	
	/**
	 * Whether an error response was received
	 */
	public boolean isError()
	{
		return error;
	}
	
	/**
	 * Get the full error text
	 */
	public String getErrorText()
	{
		// Combines the two fault parts as code, colon, space, text; unset parts print as "null".
		return faultCode + ": " + faultString;
	}

}
