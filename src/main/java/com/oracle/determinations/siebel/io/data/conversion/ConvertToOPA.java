package com.oracle.determinations.siebel.io.data.conversion;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.siebel.io.exception.OPABooleanFormatException;
import com.oracle.determinations.siebel.io.exception.OPADateFormatException;
import com.oracle.determinations.siebel.io.metamodel.RepositoryBlankFormat;
import com.oracle.determinations.siebel.io.metamodel.RepositoryDataType;

/**
 * Static helpers that map repository data types to engine type codes and blank formats to default
 * values. The private constructor blocks instances.
 */
public final class ConvertToOPA
	{

	private ConvertToOPA() { }

	//converts the Siebel RepositoryDataType to a Haley Value Type
	public static byte toHaleyType(final RepositoryDataType type)
		{
		// Each code here equals what the matching ToOPA converter accepts in convertsTo. For
		// example, -128 is the code ToOPATime accepts.
		if (type == RepositoryDataType.BOOL)
			return (1);
		
		if (type == RepositoryDataType.CURRENCY)
			return (8);

		if (type == RepositoryDataType.DATE)
			return (16);
		
		if (type == RepositoryDataType.DATETIME || type == RepositoryDataType.UTCDATETIME)
			return (64);

		if (type == RepositoryDataType.TIME)
			return (-128);
		
		if (type == RepositoryDataType.INTEGER || type == RepositoryDataType.NUMBER)
			return (4);

		// TEXT, NOTE, any other type and null all fall through to the text code 2.
		return (2);
		}

	//returns the 'default' value for a data type + blank value format.
	//for example DATE/DEFAULT would be uncertain (or null if inferred).
	//TEXT/DEFAULT would be ''.  TEXT/'UNKNOWN' would be 'UNKNOWN' as a string.
	public static Object toDefaultValue(final RepositoryDataType dataType, final RepositoryBlankFormat blank, final boolean isInferred)
		throws NumberFormatException, OPABooleanFormatException, OPADateFormatException
		{
		// DEFAULT is checked before UNCERTAIN and before literals. Text types get an empty string
		// even when inferred.
		if (blank == RepositoryBlankFormat.DEFAULT)
			{
			if (dataType == RepositoryDataType.TEXT || dataType == RepositoryDataType.NOTE)
				return ("");

			// non-inferred fields return uncertain
			if (!isInferred)
				return (Uncertain.INSTANCE);

			// inferred attributes don't have any literal value
			return (null);
			}

		// blank must not be null. A null passes these checks and then fails on getType below.
		if (blank == RepositoryBlankFormat.UNCERTAIN)
			return (Uncertain.INSTANCE);

		// literal blank value
		if (blank.getType() == 3)
			{
			// Parse failures are not caught here. Numbers throw NumberFormatException, and
			// booleans and dates throw their own format exceptions.
			final String val = blank.getText();
			if (dataType == RepositoryDataType.BOOL)
				return (ToOPABoolean.INSTANCE.toOPAFormat(val));
			if (dataType == RepositoryDataType.CURRENCY)
				return (ToOPACurrency.INSTANCE.toOPAFormat(val));
			if (dataType == RepositoryDataType.DATE)
				return (ToOPADate.INSTANCE.toOPAFormat(val));
			if (dataType == RepositoryDataType.DATETIME || dataType == RepositoryDataType.UTCDATETIME)
				return (ToOPADateTime.INSTANCE.toOPAFormat(val));
			if (dataType == RepositoryDataType.TIME)
				return (ToOPATime.INSTANCE.toOPAFormat(val));
			if (dataType == RepositoryDataType.INTEGER || dataType == RepositoryDataType.NUMBER)
				return (ToOPANumber.INSTANCE.toOPAFormat(val));
	
			// TEXT, NOTE and any other type return the literal text unchanged.
			return (val);
			}

		// Any other blank format has no default and yields null.
		return (null);
		}
	}
