/*
 * A runtime validation error that exposes its LocalizableMessage both for display and through
 * CodedMessage, under the fixed code InputValidationError, with parameter names for the arguments.
 * The superclass receives only the unformatted pattern. getMessage is overridden to format the
 * pattern with the arguments on each call.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.text.MessageFormat;

public class InputValidationException extends HubRuntimeException implements DisplayableMessageException, CodedMessage {
	private static final long serialVersionUID = 1L;
	private final String[] paramNames;
	private final LocalizableMessage displayableMessage;
	
	public InputValidationException(LocalizableMessage displayableMessage)
	{
		super(displayableMessage.getMessageUnformatted());
		this.displayableMessage = displayableMessage;
		Object[] argNames = displayableMessage.getMessageArgs();
		// Without explicit names, the array is sized to the argument count but its entries stay
		// null, so two arguments give a two-element array of nulls; null arguments give an empty
		// array.
		if (argNames != null) {
			paramNames = new String[argNames.length];	
		}
		else {
			paramNames = new String[ 0 ];
		}
		
	}
	
	public InputValidationException(LocalizableMessage displayableMessage, String... paramNames)
	{
		super(displayableMessage.getMessageUnformatted());
		this.displayableMessage = displayableMessage;
		this.paramNames = paramNames;
	}

	@Override
	public LocalizableMessage getDisplayableMessage() {
	    return displayableMessage;
	}
	
	public String getMessageCode()
	{
		return "InputValidationError";
	}

	public String[] getArgumentNames()
	{
		return this.paramNames;
	}
	
	
	public String getMessageUnformatted() {
      return displayableMessage.getMessageUnformatted();
	}

	public Object[] getMessageArgs() {
	      return displayableMessage.getMessageArgs();
	}
	
	@Override
	 public String getMessage() {
	      return MessageFormat.format(displayableMessage.getMessageUnformatted(), displayableMessage.getMessageArgs());
	}
}
