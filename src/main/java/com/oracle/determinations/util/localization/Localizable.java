package com.oracle.determinations.util.localization;

/**
 * An interface for messages that behave as if they are already in MessageFormat
 * pattern (and thus can be logged unlocalized) but can in fact contain
 * parameters and can be replaced by a localized version.
 */
public interface Localizable
{
	/**
	 * Gets the localized pattern.  This must be correctly localized, the default
	 * MessageFormatter is not used to format this string with no arguments.
	 */
	public abstract String getMessageUnformatted();
	/**
	 * Arguments to substitute into the pattern returned by getMessageUnformatted.
	 */
	public abstract Object[] getMessageArgs();
	
	/**
	 * Returns true if localizer.localize is a no-op.
	 */
	public abstract boolean isLocalizedAndFormatted();
}
