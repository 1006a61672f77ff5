package com.oracle.determinations.util.localization;

/**
 * An interface for localizing LocalizableMessages.
 */
public interface Localizer
{
	/**
	 * Should return a localized formatted version of the supplied message.
	 */
	public abstract String localize(LocalizableMessage test);
}
