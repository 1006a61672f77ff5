package com.oracle.determinations.web.siebel;

import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;

import java.net.URL;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPHeaderElement;

/**
 * The abstract class that handles shared methods/data for all the services available
 * for the siebel service. 
 */
abstract class SiebelRequest {
    /**
     * Holds the adapter configuration, credentials, URL and case for one service call. Subclasses
     * implement sendRequest.
     */
    protected final SiebelProperties         config;
    protected final SiebelCase               siebelCase;

    protected static final String     SIEBEL_NAMESPACE_URL = "http://siebel.com/webservices";
    protected static final String     WSSE_NAMESPACE_URL = "http://schemas.xmlsoap.org/ws/2002/07/secext";
    protected static final String     WSSE_NAMESPACE = "wsse";

    //
    // formats used to exchange values with siebel
    //
    private SimpleDateFormat siebelDateFormat =
            new SimpleDateFormat("yyyy-MM-dd", new DateFormatSymbols(Locale.US));
    private SimpleDateFormat siebelDateTimeFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new DateFormatSymbols(Locale.US));
    private SimpleDateFormat siebelInternalDateFormat =
    		new SimpleDateFormat("MM/dd/yyyy", new DateFormatSymbols(Locale.US));
    /**
     * There is no grouping, at least one integer and one fraction digit, and up to 15 fraction
     * digits. For example, 5 gives "5.0", 1234.5 gives "1234.5", and 1/3 gives
     * "0.333333333333333".
     */
    private DecimalFormat siebelDoubleFormatter =
            new DecimalFormat("##############0.0##############", new DecimalFormatSymbols(Locale.US));

    //
    // The Axis web service object
    //
    protected final Service        service;

    //
    // The prepared endpoint
    //
    protected final URL            endpoint;

    /**
     * Constructor for this abstract class
     * @param siebelCase - the case object for the current session
     * @param config - adapter config properties
     */
    public SiebelRequest(SiebelProperties config, SiebelCase siebelCase) {
        this.config = config;
        this.siebelCase = siebelCase;
        this.service = new Service();
        
        try {
            // Any failure here, including a null URL, becomes an IllegalArgumentException, so a
            // bad endpoint stops construction.
            this.endpoint = new URL(this.config.getURL());
        } catch (Exception e) {
            throw new IllegalArgumentException(MessageFormat.format("Invalid URL endpoint given in configuration : {0}", this.config.getURL()));
        }
    }

    /**
     * @return - the case object
     */
    public SiebelCase getSiebelCase() {
        return siebelCase;
    }

    public SimpleDateFormat getSiebelInternalDateFormat(){
    	return siebelInternalDateFormat;
    }
    
    /**
     * This is an internal method for adding the SOAP Header to the service call.
     */
    @SuppressWarnings("unchecked")
	protected void setCredentials(Stub stub) {
        try {
            MessageElement usernameElement = new MessageElement("Username", WSSE_NAMESPACE, WSSE_NAMESPACE_URL);
            usernameElement.setValue(config.getUsername());
            MessageElement passwordElement = new MessageElement("Password", WSSE_NAMESPACE, WSSE_NAMESPACE_URL);
            passwordElement.addAttribute("", "Type", WSSE_NAMESPACE + ":PasswordText");
            passwordElement.setValue(config.getPassword());
            MessageElement usernameToken = new MessageElement("UsernameToken", WSSE_NAMESPACE, WSSE_NAMESPACE_URL);
            
            SOAPHeaderElement security = new SOAPHeaderElement(WSSE_NAMESPACE_URL, "Security");
            security.setPrefix(WSSE_NAMESPACE);
            security.addChild(usernameToken);
            usernameToken.addChild(usernameElement);
            usernameToken.addChild(passwordElement);
            stub.setHeader(security);
        } catch (Exception e) {
            throw new WebDeterminationsException(e);
        }
        
    }

    /**
     * This method is the public method which initiates the service call
     */
    abstract void sendRequest();



    /**
     * Formats an attribute value according to our communication
     * methods with Siebel. See getFormattedAttributeType() for a way to get
     * the correct attribute type that Siebel expects.
     * @see #getFormattedAttributeType(byte)
     * @param attributeType Type of the attribute, using Determinations type flags.
     * @param value The object to format: this object must be in the same type as
     *  attributeType indicates. Uncertain values are formatted as an empty string.
     * @return The value formatted as a String object
     */
    protected String getAttributeFormattedValue(byte  attributeType, Object value)
    {
        String      formattedValue;
        
        // Uncertain is tested before null. An uncertain value, or a temporal value whose first
        // value is uncertain, becomes "" while null throws.
        if (value == Uncertain.INSTANCE ||
            value instanceof TemporalValue && 
            ((TemporalValue )value).getValue(0) == Uncertain.INSTANCE) {
            value = "";
            formattedValue = (String)value;
        }
        
        else if (value == null) {
            throw new InterviewEngineException("Cannot save attribute with unknown value.");
        }

        else if (! (value instanceof TemporalValue)) {

            // The cast for each type code assumes value has the matching Java type. A mismatch
            // throws ClassCastException.
            switch (attributeType) {
                case AttributeType.BOOLEAN:
                    formattedValue = ((Boolean)value).booleanValue()?"true":"false";
                    break;
                case AttributeType.DATE:
                    formattedValue = this.siebelDateFormat.format((Date)value);
                    break;
                case AttributeType.DATETIME:
                    formattedValue = this.siebelDateTimeFormat.format((Date)value);
                    break;
                case AttributeType.NUMBER:
                case AttributeType.CURRENCY:
                    formattedValue = this.siebelDoubleFormatter.format(((Double)value).doubleValue());
                    break;
                case AttributeType.TEXT:
                    formattedValue = (String)value;
                    break;
                case AttributeType.TIME_OF_DAY:
                    formattedValue = ((TimeOfDay)value).toString();
                    break;
                default:
                    // The doubled quotes make MessageFormat print literal single quotes around the
                    // type.
                    throw new InterviewEngineException(MessageFormat.format("Cannot save unexpected attribute type ''{0}''", Byte.valueOf(attributeType)));
            }

        } else {
            
            // Only the value at index 0 of the temporal value is formatted. Any later change
            // points are not included.
            TemporalValue temporalValue = (TemporalValue)value;
            
            switch (attributeType) {
            
                case AttributeType.BOOLEAN:
                    formattedValue = ((Boolean)temporalValue.getValue(0)).booleanValue()?"true":"false";
                    break;
                case AttributeType.DATE:
                    formattedValue = this.siebelDateFormat.format((Date)temporalValue.getValue(0));
                    break;
                case AttributeType.DATETIME:
                    formattedValue = this.siebelDateTimeFormat.format((Date)temporalValue.getValue(0));
                    break;
                case AttributeType.NUMBER:
                case AttributeType.CURRENCY:
                    formattedValue = this.siebelDoubleFormatter.format(((Double) temporalValue.getValue(0)).doubleValue());
                    break;
                case AttributeType.TEXT:
                    formattedValue = (String) temporalValue.getValue(0);
                    break;
                case AttributeType.TIME_OF_DAY:
                    formattedValue = ((TimeOfDay) temporalValue.getValue(0)).toString();
                    break;
                default:
                    throw new InterviewEngineException("Cannot save unexpected attribute type '" + attributeType);
            }
        }

        return formattedValue;
    }

    /**
     * Returns the attribute type that should be used to save in Siebel,
     * depending on the Determinations originating attribute type.
     * @param attributeType Determinations attribute type to set
     * @return attribute type to use to save to Siebel
     * @throws InterviewEngineException if the attribute type cannot be mapped.
     */
    protected String getFormattedAttributeType(byte  attributeType)
            throws InterviewEngineException
    {
        // Uses the same type codes as getAttributeFormattedValue. Codes it does not handle throw
        // instead of returning null.
        switch (attributeType) {
            case AttributeType.BOOLEAN:
                return "Boolean";
            case AttributeType.DATE:
                return "Date";
            case AttributeType.DATETIME:
                return "Datetime";
            case AttributeType.NUMBER:
                return "Number";
            case AttributeType.CURRENCY:
                return "Currency";
            case AttributeType.TEXT:
                return "Text";
            case AttributeType.TIME_OF_DAY:
                return "Time of day";
            default:
                throw new InterviewEngineException(MessageFormat.format("Cannot save unexpected attribute type ''{0}''", Byte.valueOf(attributeType)));
        }

    }

}
