/*
 * Turns colon-separated time text into a TimeOfDay for the engine's time-of-day attributes,
 * through one shared instance that readResolve restores on deserialization. toOPAFormat splits the
 * text, parses three integers and then builds the TimeOfDay, and any failure along that path
 * leaves as OPADateFormatException.
 */
package com.oracle.determinations.siebel.io.data.conversion;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.siebel.io.exception.OPADateFormatException;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.StringTokenizer;

public final class ToOPATime implements ToOPA, Serializable
	{
	public static final ToOPATime INSTANCE = new ToOPATime();
	private static final long serialVersionUID = 6860091441086905846L;
	private ToOPATime() { }

	public byte getValueType() { return AttributeType.TIME_OF_DAY; }
	public boolean convertsTo(final byte haleyType) { return (haleyType == AttributeType.TIME_OF_DAY); }

	/**
	 * Expects hour:minute:second split on ':', and ignores tokens past the third. parseInt does
	 * not trim, so " 9" fails.
	 */
	public Object toOPAFormat(final String val) throws OPADateFormatException
		{
		try	{
			// StringTokenizer skips empty tokens, so "9::05:00" reads as hour 9, minute 5, second
			// 0. Null input throws here, and the catch converts it.
			final StringTokenizer tokenizer = new StringTokenizer(val, ":");

			final String hour = tokenizer.nextToken();
			final String min = tokenizer.nextToken();
			// With fewer than three tokens nextToken throws NoSuchElementException, so "09:05" is
			// rejected.
			final String sec = tokenizer.nextToken();

			final int iHour = Integer.parseInt(hour);
			final int iMin = Integer.parseInt(min);
			final int iSec = Integer.parseInt(sec);

			// No range check is done here, so a value such as hour 25 reaches the constructor
			// unchanged.
			return (new TimeOfDay(iHour, iMin, iSec));
			}
		catch (final Exception ex)
			{
			// Any failure becomes OPADateFormatException with the cause kept, including one raised
			// by the time-of-day constructor.
			throw (new OPADateFormatException(null, ex));
			}
		}

	private Object readResolve() throws ObjectStreamException
		{
		return (INSTANCE);
		}

	@Override
	public String toString()
		{
		return ("ToOPATime");
		}
	}
