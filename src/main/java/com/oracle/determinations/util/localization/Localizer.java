package com.oracle.determinations.util.localization;

/**
 * An interface for localizing Localizable messages.
 */
public interface Localizer
{
	/**
	 * Should return a localized formatted version of the supplied message.
	 */
	public abstract String localize(Localizable test);
}
