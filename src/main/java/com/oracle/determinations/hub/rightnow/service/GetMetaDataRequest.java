/*
 * Requests the complete class metadata catalogue from the web service with a SOAP envelope
 * carrying a username token, then turns the response into MetaDataClass objects keyed by metadata
 * link, with their attributes and relationships. parseResponse scans for MetaDataClass elements
 * and hands each one to a family of recursive-descent helpers: parseClass, parseName,
 * parseAttributes, parseAttribute, parseRelationship and parseOtherClassName. Each helper consumes
 * events until the end tag of its own element. The helpers share the reader field, a one-event
 * push-back buffer (pushBack, currentEvent) and the current class, attribute and relationship
 * being filled, so they work only within a single parseResponse call. Fault bodies go through
 * parseError, which sets the error state reported by isError and getErrorText.
 */
package com.oracle.determinations.hub.rightnow.service;

import static javax.xml.stream.XMLStreamConstants.CHARACTERS;
import static javax.xml.stream.XMLStreamConstants.END_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.rightnow.APIVersion;
import com.oracle.determinations.hub.rightnow.MetaDataAttribute;
import com.oracle.determinations.hub.rightnow.MetaDataClass;
import com.oracle.determinations.hub.rightnow.MetaDataClassMapper;
import com.oracle.determinations.hub.rightnow.MetaDataRelationship;
import com.oracle.determinations.hub.service.ServiceHttpParams;
import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.hub.service.ServiceResponseParser;
import com.oracle.determinations.util.xml.XMLStringUtils;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Simple implementation for GetMetaData request. Service request and call
 * service operation.
 *
 */
public class GetMetaDataRequest implements ServiceRequest, ServiceResponseParser, MetaDataClassMapper {

	// Service request name
    public static final String SERVICE_NAME = "GetMetaData";

    // User name
    private final String userName;

    // User password
    private final String password;

    // Api Version
    private final APIVersion apiVersion;

    // Http parameters needed for calling service.
    private final ServiceHttpParams httpParams;
 
    // Metadata Structures that are constructed from response
    private LinkedHashMap<String, MetaDataClass> metaDataClassesMap = new LinkedHashMap<>();
    
    // Error information
    private boolean isError;
    /**
     * Set only by parseError; until then isError stays false and the error text stays null.
     */
    private String error;
    private String faultCode;

    // Attributes for XML stream move
    private XMLStreamReader reader;
    /**
     * One-slot push-back: when true, the next call to next() returns currentEvent again instead of
     * advancing the reader.
     */
    private boolean pushBack;
    /**
     * The last event returned by next(), kept so that a pushed-back event can be replayed.
     */
    private int currentEvent;

    /**
     * Objects currently being filled; each parse helper writes only into the object made by its
     * caller just before the call.
     */
    private MetaDataClass currentMetaDataClass;
    private MetaDataAttribute currentMetaDataAttribute;
    private MetaDataRelationship currentMetaDataRelationship;

    // Error message to add to Data Service error
    public static final String METADATA_DOWNLOAD_ERROR = "OPA-RN-4";
    
    /**
     * Local element names in the response; matching ignores namespace prefixes because
     * getLocalName is used.
     */
    private static final String META_DATA_CLASS_ELEMENT = "MetaDataClass";
    private static final String ATTRIBUTES_ELEMENT = "Attributes";
    
    private static final String RELATIONSHIPS_ELEMENT = "Relationships";
    private static final String OTHER_CLASSNAME_ELEMENT = "OtherClassName";
    private static final String NAME_ELEMENT = "Name";
    private static final String METADATA_ATTRIBUTE_LIST_ELEMENT = "MetaDataAttributeList";
    
	
    // Envelope XML to call service
    private static final String TEMPLATE = 
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
            "<soapenv:Header>" +
            "<ns7:ClientInfoHeader soapenv:mustUnderstand=\"0\" xmlns:ns7=\"urn:messages.ws.rightnow.com/%1$s\">" +
            "<ns7:AppID>%2$s</ns7:AppID>" +
            "</ns7:ClientInfoHeader>" +
            "<wsse:Security mustUnderstand=\"1\" " +
            "xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">" +
            "<wsse:UsernameToken>" +
            "<wsse:Username>%3$s</wsse:Username>" +
            "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">" +
            "%4$s</wsse:Password>" +
            "</wsse:UsernameToken>" +
            "</wsse:Security>" +
            "</soapenv:Header>" +
            "<soapenv:Body>" +
            "<ns7:GetMetaData xmlns:ns7=\"urn:messages.ws.rightnow.com/%1$s\"/>" +
            "</soapenv:Body>" +
            "</soapenv:Envelope>";

    /**
     * Creates request
     *
     * @param ds DataService that holds information needed
     * @param apiVersion Rightnow API version.
     */
    public GetMetaDataRequest(DataService ds, APIVersion apiVersion, int reqTimeoutSeconds) throws DataServiceAccessException {
    	// HubRuntimeException from reading the DataService is rewrapped, so callers of this
    	// constructor only need to handle DataServiceAccessException.
    	try {
	        this.userName = ds.getServiceUser();
	        this.password = ds.getDecodedServicePassword();
	        this.apiVersion = Objects.requireNonNull(apiVersion);
	
	        // URL and TLS settings come from the DataService; only the read timeout is added here.
	        this.httpParams = ServiceHttpParams.builder().fromDataService(ds).withReadTimeoutSeconds(reqTimeoutSeconds).build();
    	} catch (HubRuntimeException e) {
    		throw new DataServiceAccessException("Error building data model", e);
    	}
    }

    /**
     * Creates request
     *
     * @param userName the service user name
     * @param password the service user password
     * @param url the url which needs to be invoked
     * @param useTrustStore whether or not to use the trust store
     * @param privateKeyName the name of the PrivateKey to use
     * @param apiVersion Rightnow API version.
     * @param reqTimeoutSeconds - the max time (in seconds) to wait for the GetMetaData request to return
     */
    public GetMetaDataRequest(String userName, String password, String url, boolean useTrustStore, 
    		String privateKeyName, APIVersion apiVersion, int reqTimeoutSeconds) {
        this.userName = userName;
        this.password = password;
        this.apiVersion = Objects.requireNonNull(apiVersion);

        // Built once here, so getHTTPParameters always returns this same instance.
        httpParams = ServiceHttpParams.builder().withURL(url).withTrustStore(useTrustStore).
        		withPrivateKeyStore(privateKeyName).withReadTimeoutSeconds(reqTimeoutSeconds).build();
    }

    /**
     * Gets meta data class map - Key = metadata link.
     * 
     * @return the meta data class map.
     */
    @Override
    public Map<String, MetaDataClass> getMetaDataClassesMap(){
    	// A read-only view over the live map: entries added by a later parseResponse call still
    	// appear through a view obtained earlier.
    	return Collections.unmodifiableMap(metaDataClassesMap);
    }
    
    @Override
    public String getRequest() {
        // The application id is fixed rather than supplied by the caller; the user name and
        // password are escaped so markup characters cannot break the envelope, and the version
        // fills both namespace slots.
        String format = String.format(TEMPLATE, apiVersion.getVersion(), XMLStringUtils.escapeXML(
                "OPA Hub"), XMLStringUtils.escapeXML(userName), XMLStringUtils.escapeXML(password));
        return format;
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public boolean logRequestOnError() {
        // Declines request logging on error; the envelope carries the password as PasswordText.
        return false;
    }

    @Override
    public ServiceHttpParams getHTTPParameters() {
        return httpParams;
    }

    @Override
    public void parseResponse(InputStream response) {
        // parse xml.
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Turns off external entity resolution for the response body.
        factory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
        // Stored in the field, not a local, because every helper and next() reads from this same
        // reader.
        reader = null;
        try {
        	reader = factory.createXMLStreamReader(response);
            int event = 0;         
            
            // Loop until end of document (until no next)
            while ((event = next()) != END_DOCUMENT)
            {
              switch (event) {
                case START_ELEMENT: {
                		String elementName = reader.getLocalName();
                		
                		if (elementName.equals(META_DATA_CLASS_ELEMENT)) {
                			// The class object is created before parseClass so the helpers can
                			// fill it while they consume the whole element.
                			currentMetaDataClass = new MetaDataClass();
                			parseClass();
                			// Keyed by whatever MetaDataLink the class held; a later class with
                			// the same link replaces the earlier value but keeps its first
                			// position in the LinkedHashMap, and a class without a link is stored
                			// under a null key.
                			metaDataClassesMap.put(currentMetaDataClass.getMetaDataLink(), currentMetaDataClass);
                		}
                }
                  break; 
              }
            }
        } catch (XMLStreamException e) {
        	// Any stream error, for instance a body that is not XML at all, becomes a
        	// DataServiceAccessException naming the URL; the original exception is not attached.
        	throw new DataServiceAccessException("A SOAP response was not received, please verify that '" + httpParams.getURL() + "' is the correct service URL.");
        } finally {
            try {
                // Close failures are ignored so they cannot hide the outcome of parsing.
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception logByIgnore) {
            	// Ignore
            }
        }
    }


    /**
     * Parses Rightnow class metadata response xml.
     * 
     * @throws XMLStreamException
     */
    private void parseClass() throws XMLStreamException {
    	
       // Starts with MetaDataClass section		
       int event = 0;

		// Loop until MetaDataClass end element
		while ((event = next()) != END_DOCUMENT) {
			switch (event) {
			case START_ELEMENT:
			{
				String elementName = reader.getLocalName();				
				switch(elementName) {
					// The class's own start tag has already been consumed by parseResponse, so a
					// match here does nothing.
					case META_DATA_CLASS_ELEMENT:
						break;
					// Name elements inside attributes and relationships are consumed by their own
					// helpers, so only the class-level Name reaches this case.
					case NAME_ELEMENT:
						parseName();
						break;					
					case ATTRIBUTES_ELEMENT:
						parseAttributes();
						break;				
					case "MetaDataLink":
						// getString leaves the closing tag pushed back, so the loop sees it again
						// on the next pass.
						String metaDataLink = getString();
 	                    currentMetaDataClass.setMetaDataLink(metaDataLink);							
						break;
					case "CanCreate": {
						    String canCreate = getString();
	                        currentMetaDataClass.setCanCreate(toBoolean(canCreate));							
							break;
						}
						
				    case RELATIONSHIPS_ELEMENT:
				    	// Each Relationships element yields a new relationship, attached to the
				    	// class before its fields are parsed.
				    	currentMetaDataRelationship = new MetaDataRelationship();
						currentMetaDataClass.addRelationship(currentMetaDataRelationship);
						parseRelationship();
						break;				    
					case "CanDestroy": {
                            String canDestroy = getString();
                            currentMetaDataClass.setCanDestroy(toBoolean(canDestroy));                          
                            break;
                        }
                    case "CanGet": {
                            String canGet = getString();
                            currentMetaDataClass.setCanGet(toBoolean(canGet));                          
                            break;
                        }
                    case "CanUpdate": {
                            String canUpdate = getString();
                            currentMetaDataClass.setCanUpdate(toBoolean(canUpdate));                            
                            break;
                        }
			       	}
				} 
		       	break;
		        
			case END_ELEMENT: 
				{
					String elementName = reader.getLocalName();
					// Only the end of the class's own element stops the loop; end tags of fields
					// and nested sections are skipped.
					if (elementName.equals(META_DATA_CLASS_ELEMENT)) {
						return;
					}
				}
				break;
			}
		}		
    }
	
    /**
     * Parses Attributes element.
     * 
     * @throws XMLStreamException
     */
    private void parseAttributes() throws XMLStreamException {
    	
    	// Loop until AttributeList end element
        int event = 0;
        // Scans the children of Attributes, returning at its end tag; each MetaDataAttributeList
        // child becomes one attribute.
        while ((event = next()) != END_DOCUMENT)
        {
          switch (event)
          {
            case START_ELEMENT: 
            	String elementName = reader.getLocalName();

            	if (elementName.equals(METADATA_ATTRIBUTE_LIST_ELEMENT)) {
            		// The attribute is added to the class before parseAttribute fills it, so the
            		// class already holds the instance while its fields are set.
            		currentMetaDataAttribute = new MetaDataAttribute();
            		currentMetaDataClass.addAttribute(currentMetaDataAttribute);
            		parseAttribute();
            	}
            	
            	break;
            case END_ELEMENT:
                elementName = reader.getLocalName();
                if (elementName.equals(ATTRIBUTES_ELEMENT)) {
                	return;
                }            	
                break ;
          }
        }   	
    }
    
    /**
     * Parses MetaDataAttributeList element.
     * 
     * @throws XMLStreamException
     */    
    private void parseAttribute() throws  XMLStreamException {
    	int event = 0;
    	
        // Reads field elements of one MetaDataAttributeList until that element's end tag; unknown
        // elements, MaxValue and MinValue are ignored.
        while((event = next()) != END_DOCUMENT) {
      	switch (event) {
      	case START_ELEMENT: {
	    		String elementName = reader.getLocalName();
	    		
	    		switch(elementName) {
	        		case "DataType":
	        			currentMetaDataAttribute.setDataType(getString());
	        			break;
	        		case "DataTypeName":
	        			currentMetaDataAttribute.setDataTypeName(getString());
	        			break;
	        		case "Description":
	        			currentMetaDataAttribute.setDescription(getString());
	        			break;
	        		case "IsDeprecated":
	        			currentMetaDataAttribute.setDeprecated(toBoolean(getString()));
	        			break;	
	        		case "Label":
	        			currentMetaDataAttribute.setLabel(getString());
	        			break;	  
	        		case "MaxLength":
	        			// A MaxLength that cannot be parsed, empty text for example, is stored as
	        			// -1.
	        			currentMetaDataAttribute.setMaxLength(toPositiveInteger(getString()));
	        			break;
	        		case "MetaDataLink":
	        			currentMetaDataAttribute.setDataTypeName(getString());
	        			break;
	        		case "UsedAsName":
	        			currentMetaDataAttribute.setUsedAsName(toBoolean(getString()));
	        			break;
	        		case "Name":
	        			currentMetaDataAttribute.setName(getString());
	        			break;	        			
	        		case "Nullable": 
	        			currentMetaDataAttribute.setNullable(toBoolean(getString()));
	        			break;	        			
	        		case "UsageOnCreate": {
	        			// Read once because getString consumes the text: the same value decides
	        			// both canCreate and isRequired; for example, "REQUIRED" sets both true
	        			// and "ALLOWED" sets only canCreate.
	        			String canCreateText = getString();
	        			currentMetaDataAttribute.setCanCreate(usageToBoolean(canCreateText));
	        			currentMetaDataAttribute.setIsRequired(isRequired(canCreateText));
	        		}
	        			break;
	        		case "UsageOnDestroy":
	        			currentMetaDataAttribute.setCanDestroy(usageToBoolean(getString()));
	        			break;
	        		case "UsageOnUpdate":
	        			currentMetaDataAttribute.setCanUpdate(usageToBoolean(getString()));
	        			break;	
	        		case "UsageOnGet":
	        			currentMetaDataAttribute.setCanGet(usageToBoolean(getString()));
	        			break;	        			
	        		case "MaxValue":
	        		case "MinValue":
	        		default:
	        			break;	        			
	        		
	    		}    	    	
    	    }	
      		break;
    	    case END_ELEMENT:
    	    String elementName = reader.getLocalName();
    	    // Uses the literal element name, the same value as METADATA_ATTRIBUTE_LIST_ELEMENT.
    	    if(elementName.equals("MetaDataAttributeList")) {
    	    	return;
    	    }    	    	
    	    break ;
      	}
		
    	}  	
    
    }
    
    /**
     * Parses class name element. This is called when class name element starts
     * in the MetaDataClass section.
     * 
     * @throws XMLStreamException
     */    
    private void parseName() throws XMLStreamException {
    	int event = 0;
    	// Called on the class-level Name start tag and returns at its end tag, taking the
    	// Namespace and TypeName children.
    	while ((event = next()) != END_DOCUMENT) {		
			switch (event) {
			case START_ELEMENT: {
				String elementName = reader.getLocalName();
				if(elementName.equals("Namespace")) {
					currentMetaDataClass.setNameSpace(getString());
					// Recomputed right after the namespace is stored, so isCustom always matches
					// the namespace just read.
					setIsCustomInClass(currentMetaDataClass);
				} else if (elementName.equals("TypeName")) {
					String typeName = getString();
					currentMetaDataClass.setName(typeName);
				} 											
				break;
			}
					
				
				
			case END_ELEMENT:
				String elementName = reader.getLocalName();				
				if (elementName.equals(NAME_ELEMENT)) {
					return;
				}
 			}
		}
    }    

    /**
     * Parses Relationship element. 
     * 
     * @throws XMLStreamException
     */    
	private void parseRelationship() throws XMLStreamException {
    	int event = 0;		    	

		// Consumes one Relationships element; field values are written into
		// currentMetaDataRelationship, which parseClass has already attached to the class.
		while ((event = next()) != END_DOCUMENT) {
			switch (event) {
			case START_ELEMENT: {
				String elementName = reader.getLocalName();
				
				switch(elementName) {
				
					case "MyCardinality":
						currentMetaDataRelationship.setCardinality(getString());
						break;
					case "MyKeyAttributes":
						currentMetaDataRelationship.setKeyAttrbutes(getString());
						break;	
					case "MyKeyType":
						currentMetaDataRelationship.setKeyType(getString());
						break;
					case "Name":
						currentMetaDataRelationship.setName(getString());
						break;
					case "Navigability":
						currentMetaDataRelationship.setNavigability(getString());
						break;
					case "OtherClassCardinality":
						currentMetaDataRelationship.setOtherCardinality(getString());
						break;	
					case "OtherClassKeyAttributes":
						currentMetaDataRelationship.setOtherKeyAttributes(getString());
						break;					
					case "OtherClassKeyType":
						currentMetaDataRelationship.setOtherkeyType(getString());
						break;	
					case "OtherClassName":
						// Hands off to parseOtherClassName, which consumes up to the
						// OtherClassName end tag, then falls through to the default break.
						parseOtherClassName();					
					default:
						break;
				}
			break;					
			}		
			case END_ELEMENT:
				String elementName = reader.getLocalName();				
				// Returning on the Relationships end tag puts control back in parseClass for the
				// class's remaining children.
				if (elementName.equals(RELATIONSHIPS_ELEMENT)) {
					return;
				}
			} 	 	
		}
	}

	/**
     * Parses other class name element. This is called when other class name element starts.
     * 
     * @throws XMLStreamException
     */
    private void parseOtherClassName() throws XMLStreamException {
    	int event = 0;
			
		
    	// TypeName and Namespace are read inside OtherClassName; the relationship's own Name is
    	// handled by parseRelationship, not here.
    	while ((event = next()) != END_DOCUMENT) {			
			switch (event) {
				case START_ELEMENT: {
					String elementName = reader.getLocalName();
					if(elementName.equals("TypeName")) {
						currentMetaDataRelationship.setOtherClassName(getString());
					} else if (elementName.equals("Namespace")){
						currentMetaDataRelationship.setNamespace(getString());
					} 					
			
					break;

				}
				
				case END_ELEMENT:
					String elementName = reader.getLocalName();
					if (elementName.equals(OTHER_CLASSNAME_ELEMENT)) {
						return;
					}
				}
		}
 
	}


    /**
     * Moves to next event. 
     * 
     * If an event was pushed back, returns that stored event again instead
     * of reading a new one from the XMLStream.
     * 
     * @return int - the xml event
     */
    
    private int next() throws XMLStreamException {
    	// Replays the stored event once, then clears the flag so the following call advances the
    	// reader again.
    	if (pushBack) {
    		
    		pushBack = false;
    	} else {
    		currentEvent =  reader.next();
    	} 
    	
    	return currentEvent;

    }
    
    /**
     * Gets a string value for element. It assumed that it is surrounded
     * with <tag> string </tag> format.
     * 
     * If the next event is not characters, push that event back.
     * 
     * @return String value
     * @throws XMLStreamException
     */
    private String getString() throws XMLStreamException {
		// Starts empty, so an element with no text, such as <Label/>, yields "" and never null.
		String text = "";
			
		int event = next();
		// Consecutive character events are joined, because the parser may deliver one text value
		// in several pieces.
		while (event == CHARACTERS) {
			text += reader.getText();
			event = next();
		}
		// The first event after the text, usually the element's end tag, is pushed back so the
		// caller's loop still sees it; if a child start tag follows instead, it is handled by the
		// caller rather than lost.
		pushBack = true;
		return text;
    }
    
    /**
     * Converts String value if equals to 'true' then returns true; otherwise false.
     * @param text
     * @return boolean value
     */
    private static boolean toBoolean(String text) {
    	// Exact, case-sensitive match: "true" gives true; "TRUE", "1", "" and null give false.
    	return (text != null && text.equals("true")) ? true : false;
    	  		        
    }
    
    private static boolean usageToBoolean(String text) {
    	
    	// Only the four listed usage values give true; any other text, including "", gives false.
    	return (text != null && (text.equals("ALLOWED") || 
    			text.equals("SPECIFIED") || text.equals("IGNORED") || text.equals("REQUIRED"))) ? true : false;
    	  		        
    }
    
    private static boolean isRequired(String text) {
    	// Assumes non-null input; getString, the only source here, never returns null.
    	return (text.equals("REQUIRED")) ? true : false;
    }
    
    /**
     * Converts string to int; if it cannot be parsed then returns -1.
     * @param text
     * @return int
     */
    private int toPositiveInteger(String text) {
    	try {
    		// For example, "255" gives 255, while "" or "abc" throw NumberFormatException and give
    		// -1.
    		return Integer.parseInt(text);
    	} catch(Exception e) {
    		return -1;
    	}
    }

    
    /**
     * Set boolean isCustom in MetaDataClass. True if the namespace is set and is not
     * the standard rightnow namespace for the API version.
     * @param classDef
     */
    private void setIsCustomInClass(MetaDataClass classDef) {
    	String nameSpace = classDef.getNameSpace();
    	// A null namespace, or one containing "ws.rightnow.com/" followed by apiVersion as a
    	// string, counts as standard, so isCustom is false; any other namespace makes the class
    	// custom.
    	boolean value = nameSpace == null || nameSpace.contains("ws.rightnow.com/" + this.apiVersion) ? true : false;
    	classDef.setIsCustom(!value);    	
    }
    
    @Override
    public void parseError(InputStream errorStream, int code) {
    	// Flags the error with a generic message first, so an unreadable fault body, or one
    	// without a faultstring, still reports a failure.
    	isError = true;
        error = "Fault response was not well formed.";
        
        // Determine the error and error text
        XMLInputFactory xif = XMLInputFactory.newInstance();
        // Turns off external entity resolution for the fault body.
        xif.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
        XMLStreamReader reader = null;
        try {
            // Uses its own local reader, separate from the shared field used by parseResponse.
            reader = xif.createXMLStreamReader(errorStream, "UTF-8");
            while (reader.hasNext()) {
                int event = reader.next();

                switch (event) {
                    case XMLStreamConstants.START_ELEMENT:
                        String elementName = reader.getLocalName();
                        // Case-insensitive local names; getElementText reads through the end tag,
                        // and the last occurrence wins.
                        if (elementName.equalsIgnoreCase("faultcode")) {
                            faultCode = reader.getElementText();
                        } else if (elementName.equalsIgnoreCase("faultstring")) {
                            error = reader.getElementText();
                            // The hint is appended for "access denied" in any letter case.
                            if (error.equalsIgnoreCase("access denied")) {
                                error = error + ". Ensure the password is correct, the account is not locked and https"
                                        + " is used.";
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (XMLStreamException ex) {
            // Parse failures rethrow with the parser message, keeping whatever fault fields were
            // already set.
            throw new DataServiceAccessException("Error parsing response: " + ex.getMessage(), ex);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception logByIgnore) {
            	// Ignore
            }
        }

     }


    @Override
 	public boolean isError() {
     	return this.isError;
    }

    @Override
    public String getErrorText() {
        // For example, faultCode "A" with error "B" gives "A: B"; without a faultcode element only
        // the error text is returned.
        return faultCode != null ? faultCode + ": " + error : error;
    }
    
    
}
