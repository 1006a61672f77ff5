/*
 * Round-trips attribute values through the XML writer and reader of AttributeValueXmlUtils. Each
 * value is written inside a wrapper element, read back with an XML walker under the same time
 * zone, and compared to the original. The cases cover boolean, text, number, date and date-time
 * values, null, the uncertain marker and a value that changes over time.
 */
package com.oracle.determinations.engine.xds;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * Attribute values written as XML value elements read back the same.
 */
public class AttributeValueXmlUtilsTest
{
    /**
     * The type byte chooses how the value is written, but the reader gets no type, so it must
     * recover the kind from the XML alone. The attr wrapper gives the reader an element to enter
     * before it parses the value inside.
     */
    private static Object roundTrip(Object value, byte type, TimeZone tz)
    {
        XMLStringBufferWriter xw = new XMLStringBufferWriter();
        xw.openElement("attr");
        AttributeValueXmlUtils.writeAttributeValue(value, type, xw, tz);
        xw.closeElement("attr");
        try (XMLWalker xr = new XMLWalker(xw.getContents()))
        {
            xr.enterRequiredElement("attr");
            return AttributeValueXmlUtils.parseAttributeValue(xr, tz);
        }
    }

    @Test
    public void valuesOfEachTypeReadBackTheSame()
    {
        // The zone is offset from UTC, so a date-time exercises zone handling on both the write
        // and the read.
        TimeZone tz = TimeZone.getTimeZone("Australia/Sydney");
        assertEquals(Boolean.TRUE, roundTrip(Boolean.TRUE, (byte) 1, tz));
        // The characters < and & must be escaped on write and restored on read.
        assertEquals("a < b & c", roundTrip("a < b & c", (byte) 2, tz));
        assertEquals(1234.5, roundTrip(1234.5, (byte) 4, tz));
        assertEquals(YearMonthDay.fromString("2020-02-29"), roundTrip(YearMonthDay.fromString("2020-02-29"), (byte) 16, tz));
        Date when = new Date(1600000000000L);
        assertEquals(when, roundTrip(when, (byte) 64, tz));
        assertNull(roundTrip(null, (byte) 4, tz));
        // assertSame requires the uncertain marker to come back as the one shared instance, not an
        // equal copy.
        assertSame(Uncertain.INSTANCE, roundTrip(Uncertain.INSTANCE, (byte) 4, tz));
        // A whole number of type 4 is written with no fractional part: 1500.0 becomes 1500.
        assertEquals("1500", AttributeValueXmlUtils.toXmlString(1500.0, (byte) 4, tz));
    }

    @Test
    public void temporalValuesKeepTheirChangePoints()
    {
        TemporalValue tv = new TemporalValue(10.0, Arrays.asList(
            new ChangePoint(YearMonthDay.fromString("2021-01-01"), 20.0),
            new ChangePoint(YearMonthDay.fromString("2022-01-01"), null)));
        // The zone is null here, so the plain dates in the change points are written and read
        // without one. The last change point holds null, so a value that becomes unknown from a
        // date must also survive.
        assertEquals(tv, roundTrip(tv, (byte) 4, null));
    }
}
