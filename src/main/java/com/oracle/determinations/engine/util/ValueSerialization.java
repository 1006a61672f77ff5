/*
 * Converts engine values to and from two forms: a compact binary stream through DataOutput and
 * DataInput, and XML elements through XMLStreamWriter and XMLWalker. The supported values are
 * unknown (null), uncertain, booleans, text, dates, doubles and temporal values. writeValue and
 * readValue must stay mirror images. Each value starts with a one-byte type code, and a temporal
 * value recurses for its base value and for each change point's value. writeValueXml and
 * readValueXml pair the same way, and only the XML form also carries a TimeOfDay.
 * attributeValueToString and parseAttributeValue turn single values into text and back; the parser
 * is keyed by a numeric type byte.
 */
package com.oracle.determinations.engine.util;

import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.util.xml.XMLUtilities;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The ValueSerialisation class provides serialisation of values to data streams
 * in binary and XML formats.
 */
public final class ValueSerialization
{

    //------------------------------
    // CONSTRUCTORS
    //------------------------------
    
    private ValueSerialization()
    {
        // not permitted to be constructed
    }


    //------------------------------
    // CONSTANTS
    //------------------------------
    
    public static final int UNKNOWN = 0;

    /**
     * The codes go out through write(int) as one byte and come back through readUnsignedByte, so
     * each must be distinct and within 0 to 255.
     */
    public static final int UNCERTAIN = 1;

    public static final int TRUE = 2;

    public static final int FALSE = 3;

    public static final int DATE = 4;

    public static final int STRING = 5;

    public static final int DOUBLE = 6;

    public static final int TEMPORAL = 7;
    
    
    //------------------------------
    // PUBLIC METHODS
    //------------------------------

    /**
     * Serialises the given value to a stream
     */
    public static void writeValue ( DataOutput output, Object value ) throws
        IOException
    {
        // Checks run in order: null and Uncertain.INSTANCE match by identity, booleans by equals.
        // A Boolean costs only its code byte, with no payload. Any type not listed here throws
        // IllegalArgumentException, including TimeOfDay, which only the XML form handles.
        if ( value == null )
            output.write(UNKNOWN);
        else
        if ( value == Uncertain.INSTANCE )
            output.write(UNCERTAIN);
        else
        if ( Boolean.TRUE.equals(value) )
            output.write(TRUE);
        else
        if ( Boolean.FALSE.equals(value) )
            output.write(FALSE);
        else
        if ( value instanceof String ) {
            output.write(STRING);
            // The text is read back by readUTF of the DataInput given to readValue, so the output
            // and input stream classes must agree on its layout.
            output.writeUTF((String)value);
            }
        else
        if ( value instanceof Date ) {
            output.write(DATE);
            // Stored as the millisecond count from Date.getTime, which readValue turns back into
            // an equal Date with new Date(long).
            output.writeLong(((Date)value).getTime());
            }
        else
        if ( value instanceof Double ) {
            output.write(DOUBLE);
            output.writeDouble(((Double)value).doubleValue());
            }
        else
        if ( value instanceof TemporalValue ) {
            TemporalValue tv = (TemporalValue) value;
            // The layout is: code byte, then the base value at index 0, then the change point
            // count, then a date int and a value for each change point.
            output.write(TEMPORAL);
            // first value
            writeValue(output,tv.getValue(0));
            // result for >0
            output.writeInt(tv.size()-1);
            for ( int i=1; i<tv.size(); i++ ) {
                // Dates travel as the int from getDateValue and are rebuilt by
                // YearMonthDay.fromValue on the read side.
                output.writeInt(tv.getDate(i).getDateValue());
                writeValue(output,tv.getValue(i));
                }
            }
        else
            throw new IllegalArgumentException("unsupported value type for serialisation");
    }
    
    /** Serialises value to XML */
    public static void writeValueXml ( XMLStreamWriter writer, Object value ) throws
        XMLStreamException
    {
        // Each plain value becomes one element named after its type. Null and uncertain are empty
        // elements with no content.
        if ( value == null )
        {
            writer.writeEmptyElement("unknown-val");
        }
        else if ( value == Uncertain.INSTANCE ) 
        {
            writer.writeEmptyElement("uncertain-val");
        }
        else 
        if ( value instanceof TemporalValue)
        {
            TemporalValue tv = (TemporalValue) value;
            // No wrapping element is written. The base value comes first, then each change point
            // as a sibling change-point element holding its value, which readValueXml collects
            // after reading the base.
            writeValueXml(writer, tv.getValue(0));
            for ( int i=1; i<tv.size(); i++ ) 
            {
                writer.writeStartElement("change-point");
                // The date goes out as toString text and is read back with
                // YearMonthDay.fromString.
                writer.writeAttribute("date", tv.getDate(i).toString());
                writeValueXml(writer, tv.getValue(i));
                writer.writeEndElement();
            }
        }
        else if ( value instanceof Double ) {
            writer.writeStartElement("number-val");
            // The text comes from attributeValueToString, that is Double.toString, so 2.5 becomes
            // "2.5". It is read back through parseAttributeValue with type 4.
            writer.writeCharacters(attributeValueToString(value));
            writer.writeEndElement();            
        }        
        else if ( value instanceof Boolean ) {
            writer.writeStartElement("boolean-val");
            // Writes exactly "true" or "false"; on reading, only "true" maps to TRUE.
            if ( Boolean.TRUE.equals(value) )
                writer.writeCharacters("true");
            else 
                writer.writeCharacters("false");
            writer.writeEndElement();
        } 
        else if ( value instanceof Date ) {
            Date dateVal = (Date)value;
            writer.writeStartElement("datetime-val");
            writer.writeCharacters(HaleyDateFormat.formatDateTimeISO(dateVal));
            writer.writeEndElement();
        }       
        else if ( value instanceof String ) 
        {
            writer.writeStartElement("text-val");
            // Text that XMLUtilities.needsCDATA flags goes into a CDATA section; either way,
            // readValueXml reads the element content back with getString.
            if ( XMLUtilities.needsCDATA((String)value) )
            {
                writer.writeCData(value.toString());
            }
            else
                writer.writeCharacters(value.toString());
            writer.writeEndElement();
        }
        else if ( value instanceof TimeOfDay )
        {
            TimeOfDay timeOfDay = (TimeOfDay) value;
            writer.writeStartElement("time-val");
            writer.writeCharacters(HaleyDateFormat.formatTime(timeOfDay));
            writer.writeEndElement();
        }
        else 
        {
            // will need to add other value types here...
            throw new IllegalArgumentException("Unable to write xml for " + value.getClass().toString());
        }
                
    }

    /**
     * Reads a value from the given data stream.
     */
    public static Object readValue ( DataInput input ) throws IOException
    {
        Object val;

        // Reading an unsigned byte keeps the code within 0 to 255. A code with no case here ends
        // in IOException rather than a value.
        int typeCode = input.readUnsignedByte();
        switch ( typeCode )
            {
            case UNKNOWN :
                val = null;
                break;

            case UNCERTAIN :
                val = Uncertain.INSTANCE;
                break;

            case TRUE :
                val = Boolean.TRUE;
                break;

            case FALSE :
                val = Boolean.FALSE;
                break;

            case DATE :
                val = new Date(input.readLong());
                break;

            case STRING :
                val = input.readUTF();
                break;

            case DOUBLE :
                val = new Double(input.readDouble());
                break;

            case TEMPORAL :
                // The base value is read first, then the count, then that many date/value pairs,
                // matching writeValue's order. Each value is read recursively, so it may be any
                // supported type.
                Object baseValue = readValue(input);
                List changePoints = new ArrayList();
                // A count of 0 still builds a TemporalValue, from an empty change list.
                int changePointCount = input.readInt();
                
                for (int i = 0; i < changePointCount; i++) {
                    YearMonthDay changeDate = YearMonthDay.fromValue(input.readInt());
                    Object changeValue = readValue(input);
                    changePoints.add(new ChangePoint(changeDate,changeValue));
                    }
                
                val = new TemporalValue(baseValue, changePoints);
                break;
                
            default :
                throw new IOException("unrecognised value type in input");
            }

        return val;
    }

    
    /**
     * Reads XML previously written by writeValueXml, including any following
     * change-point elements.
     */
    public static Object readValueXml ( XMLWalker parser ) throws XMLStreamException 
    {
        // first read the base value
        Object val;
        // Element names are tried in turn, and the first one that enterElement accepts fixes the
        // type. leaveElement is called after the content is read, so the parser can then look for
        // change-point siblings.
        if ( parser.enterElement("unknown-val"))
        {
            val = null;
            parser.leaveElement();
        }
        else if ( parser.enterElement("uncertain-val")) 
        {
            val = Uncertain.INSTANCE;
            parser.leaveElement();
        }
        else if ( parser.enterElement("number-val"))
        {
            val = parseAttributeValue((byte)4, parser.getString()); // 4 is the registryvalueconstants double value
            parser.leaveElement();
        }
        else if ( parser.enterElement("boolean-val"))
        {
            // be tolerant of unknown strings as false
            val = Boolean.FALSE;
            // The comparison is exact and case-sensitive, so "TRUE" or "yes" both give FALSE.
            if (parser.getString().equals("true"))
                val = Boolean.TRUE;
            
            parser.leaveElement();
        }
        else if ( parser.enterElement("datetime-val"))
        {
            String dateText = parser.getString();
            try
            {
                val = HaleyDateFormat.parseDate(dateText);
            }
            catch (IllegalArgumentException ex)
            {
                // A parse failure surfaces as an XMLStreamException carrying the offending text,
                // with the original exception as its cause.
                throw new XMLStreamException("Failed to parse '" + dateText + "' as a date in XML", ex);
            }
            parser.leaveElement();
        }
        else if ( parser.enterElement("time-val"))
        {
            String timeText = parser.getString();
            try
            {
                val = HaleyDateFormat.parseTime(timeText);
            }
            catch (IllegalArgumentException ex)
            {
                throw new XMLStreamException("Failed to parse '" + timeText + "' as a time in XML", ex);
            }
            parser.leaveElement();
        }
        else 
        if ( parser.enterElement("text-val"))
        {
            val = parser.getString();
            parser.leaveElement();
        }
        else 
            throw new XMLStreamException("Unable to read value from XML");
        
        // read change points
        List changePoints = null;
        // Each change-point's date attribute is parsed by YearMonthDay.fromString, matching the
        // toString used when writing. Its value comes from a recursive call, which itself consumes
        // any change-point elements nested inside.
        while ( parser.enterElement("change-point")) 
        {
            // The list is created lazily, so a value with no change-point elements is returned
            // bare rather than wrapped in a TemporalValue.
            if ( changePoints==null)
                changePoints = new ArrayList();

            YearMonthDay changeDate = YearMonthDay.fromString(parser.getAttribute("date"));
            Object changeValue = readValueXml(parser);
            changePoints.add(new ChangePoint(changeDate,changeValue));

            parser.leaveElement();
        }

        if ( changePoints!=null )
            return new TemporalValue(val,changePoints);
        else
            return val;
    }
    
    /**
     * Booleans give "true" or "false", dates go through formatDateTimeISO and times through
     * formatTime. Any Number uses its toString, and other types throw IllegalArgumentException.
     */
    public static String attributeValueToString ( Object value )
    {
        if ( value instanceof String )
            return (String)value;
        else
        if ( value instanceof Boolean )
            return ((Boolean)value).booleanValue()?"true":"false";
        else
        if ( value instanceof Date ) {
            Date dateVal = (Date)value;
            return HaleyDateFormat.formatDateTimeISO(dateVal);
        }
        else if ( value instanceof TimeOfDay )
            return HaleyDateFormat.formatTime((TimeOfDay)value);
        else
        if ( value instanceof Number )
            return value.toString();
        else
            throw new IllegalArgumentException("Unsupported value type");
    }
    
    /**
     * type is a signed byte, so 0x80 arrives as -128; that is why its branch compares with
     * (byte)0x80, while the 80 in the earlier branch is decimal.
     */
    public static Object parseAttributeValue ( byte type, String valueStr )
    {
        if ( type == 2 ) // 2 is the registryvalueconstants string value
            return valueStr;
        else
        if ( type == 1 ) // 1 is the registryvalueconstants bool value
            if ( valueStr.equals("true") ) return Boolean.TRUE;
            else if ( valueStr.equals("false") ) return Boolean.FALSE;
            else throw new IllegalArgumentException("Unrecognised value for a boolean type");
        else
        if ( type == 16 ) { // 16 is the registry value constants datetime type
            return HaleyDateFormat.parseDate(valueStr);
        }
        else
        if ( type == 80 || type == 0x40 ) { // 80 is the registry value constants currency type, 64 is the real type
            return HaleyDateFormat.parse(valueStr );
        }
        else if ( type == ((byte)0x80) )
            return HaleyDateFormat.parseTime(valueStr);
        else
        if ( type == 4 || type == 8 || type == 0xC ) { // 4,8,12 are number types
            // Double.parseDouble accepts forms such as "1e3", giving 1000.0, and throws
            // NumberFormatException for text it cannot parse.
            Double val = new Double(Double.parseDouble(valueStr) );
            return val;
        }
        else
            throw new IllegalArgumentException("Unsupported/unrecognised value type");
    }
    
}
