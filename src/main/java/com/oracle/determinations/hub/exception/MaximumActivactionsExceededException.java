/*
 * A checked exception raised with an activation limit. It builds a user-facing message whose only
 * argument is the limit. Through CodedMessage it exposes that argument under the name
 * MaximumActiveDeployments with the code TooManyActiveDeployments. The plain exception message is
 * a separate English sentence built by string concatenation.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;
import com.oracle.determinations.util.localization.Localizable;
import com.oracle.determinations.util.localization.LocalizableMessage;

public class MaximumActivactionsExceededException extends Exception implements Localizable, CodedMessage
{
	private static final long serialVersionUID = 3042819185998484851L;

	private static final String[]  ARG_NAMES    = { "MaximumActiveDeployments" };
	private static final String    MESSAGE_CODE = "TooManyActiveDeployments";

	LocalizableMessage displayableMessage;
	private final int maximumActiveDeployments;

	public MaximumActivactionsExceededException(final int maximumActiveDeployments)
	{
		super("You cannot have more than " + maximumActiveDeployments + " activations");
		// The limit is stored as a string argument, so MessageFormat inserts it without number
		// grouping; a limit of 1000 shows as 1000, not 1,000.
		displayableMessage = new LocalizableMessage(
				"This deployment will exceed the limit of {0} activations. Please deactivate some interview or web service deployments before activating this Deployment.",
				new Object [] {Integer.toString(maximumActiveDeployments)});
		this.maximumActiveDeployments = maximumActiveDeployments;
	}

	public int getMaximumActiveDeployments()
	{
		return this.maximumActiveDeployments;
	}

	public LocalizableMessage getDisplayableMessage()
	{
		return this.displayableMessage;
	}

	@Override
	public String getMessageUnformatted() {
	    return this.displayableMessage.getMessageUnformatted();
	}

	@Override
	public Object[] getMessageArgs() {
	    return this.displayableMessage.getMessageArgs();
	}

	public String getMessageCode()
	{
		return MESSAGE_CODE;
	}

	public String[] getArgumentNames()
	{
		return ARG_NAMES;
	}

	@Override
	public boolean isLocalizedAndFormatted() {
		return false;
	}

}
