/*
 * Checks a prompted answer as a whole number within an inclusive range fixed at construction; a
 * null answer passes, and any other failure ends in one message.
 */
package com.oracle.determinations.hub.exec;

public class NumberArgumentPrompt extends BaseArgumentPromp {
	
	private final int minValue;
	private final int maxValue;

	public NumberArgumentPrompt(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public NumberArgumentPrompt(ExecArgumentEnum name, String prompt, int minValue, int maxValue) {
		super(name, prompt);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public void validate(String value) throws Exception {
		if (value != null) {
			try {
				int val = Integer.parseInt(value);
				// Both bounds count as valid: with 1 and 3, "3" passes and "4" fails.
				if (val < minValue || val > maxValue) {
					throw new Exception("Not a valid option");
				}
			} catch (Exception e) {
				throw new Exception("Not a valid option");
			}
		}
	}

}
