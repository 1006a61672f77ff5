package com.oracle.determinations.util.localization;

import java.io.Serializable;
import java.text.MessageFormat;

/**
 * A message in English MessageFormat pattern form with its arguments. A {@link Localizer} looks
 * up the translated pattern by the English text and formats it with the arguments.
 */
public class LocalizableMessage implements Localizable, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String message;
	private final Object[] args;

	/**
	 * @param message the English pattern, e.g. "Could not find '{0}'"
	 * @param args the values for the pattern's placeholders
	 */
	public LocalizableMessage(String message, Object... args)
	{
		this.message = message;
		this.args = args;
	}

	public String getMessageUnformatted()
	{
		return message;
	}

	public Object[] getMessageArgs()
	{
		return args;
	}

	/**
	 * Always false: the pattern is English and still to be formatted.
	 */
	public boolean isLocalizedAndFormatted()
	{
		return false;
	}

	/**
	 * The English text formatted with the arguments. Without arguments the pattern is returned as
	 * it is, so quotes in it stay.
	 */
	@Override
	public String toString()
	{
		if (message == null || args == null || args.length == 0)
			return message;
		return MessageFormat.format(message, args);
	}
}
