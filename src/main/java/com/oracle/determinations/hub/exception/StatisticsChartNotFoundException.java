/*
 * Reports an unknown statistics chart under the code StatisticsChartNotFound, keeping the chart
 * number both as a typed field for callers and as the ChartNumber argument.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;
import com.oracle.determinations.util.localization.LocalizableMessage;

/**
 * A statistics chart that the request names does not exist.
 */
public class StatisticsChartNotFoundException extends HubRuntimeException implements DisplayableMessageException, CodedMessage {

	private static final long serialVersionUID = 1L;

	private final String[] argumentNames;
	private final Object[] messageArgs;

	/**
	 * Kept as a primitive so getChartNumber needs no unboxing from messageArgs.
	 */
	private final int chartNumber;

	public StatisticsChartNotFoundException(String message, int chartNumber) {
		// The chart number is not added to the text; only the caller's message is used.
		super(message);
		this.chartNumber = chartNumber;
		this.argumentNames = new String[] { "ChartNumber" };
		this.messageArgs = new Object[] { chartNumber };
	}

	public int getChartNumber() {
		return chartNumber;
	}

	@Override
	public LocalizableMessage getDisplayableMessage() {
		return new LocalizableMessage(getMessage());
	}

	@Override
	public String getMessageCode() {
		return "StatisticsChartNotFound";
	}

	@Override
	public String[] getArgumentNames() {
		return argumentNames;
	}

	@Override
	public Object[] getMessageArgs() {
		return messageArgs;
	}
}
