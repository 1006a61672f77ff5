/*
 * Checks a candidate password against a PasswordPolicy and collects one WebMessage error per
 * broken rule rather than stopping at the first failure. Both checkPassword overloads run the same
 * private checks in a fixed order over one shared error list, so the order of messages follows the
 * order of checks. The three-argument overload first compares the password with the user name and
 * full name. A policy value of zero switches the matching check off, and the previous-password
 * check is the only one that uses the encoder or can throw HubRuntimeException.
 */
package com.oracle.determinations.hub.util;

import com.oracle.determinations.hub.encoding.Encoder;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.AuthenticationPassword;
import com.oracle.determinations.hub.model.PasswordPolicy;
import com.oracle.determinations.hub.web.action.WebMessage;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Helper class for interrogating system password policy settings
 */
public final class PasswordPolicyChecker {
	/**
	 * May be null only when previousPasswords is null, because it is used only to compare against
	 * those stored passwords.
	 */
	private final Encoder encoder;
	private final PasswordPolicy policy;
	/**
	 * Read from index 0 upward, and only as many entries as the policy's no-repeat count.
	 */
	private final List<AuthenticationPassword> previousPasswords;

	/**
	 * Password checker
	 *
	 * @param encoder            Encoder used to compare against old passwords
	 * @param policy             Policy to validate against
	 * @param previousPasswords  List of previous passwords for cross-checking
	 */
	public PasswordPolicyChecker(Encoder encoder, PasswordPolicy policy, List<AuthenticationPassword> previousPasswords) {
		// A null history skips the previous-password check, so no encoder is needed; a non-null
		// history, even an empty one, still requires an encoder.
		if (previousPasswords != null && encoder == null)
			throw new IllegalArgumentException("encoder cannot be null");
		if (policy == null)
			throw new IllegalArgumentException("policy cannot be null");

		this.encoder = encoder;
		this.policy = policy;
		this.previousPasswords = previousPasswords;
	}

	/**
	 * Validate against requirements. Empty list will be returned if there are no failures.
	 *
	 * @param password
	 *            Password to check
	 *
	 * @return
	 *            Collection of error messages for any breached rules
	 * @throws HubRuntimeException
	 *            If a previous password cannot be compared
	 */
	public List<WebMessage> checkPassword(String password) throws HubRuntimeException {
		// Null is rejected outright, while an empty string is reported as a validation error by
		// checkLength.
		if (password == null)
			throw new IllegalArgumentException("cannot check empty password");

		// Each check adds at most one message, so an empty list means the password passed every
		// enabled rule.
		ArrayList<WebMessage> errors = new ArrayList<WebMessage>();
		
		checkLength(password, errors);

		checkCharacterRepetitions(password, errors);

		checkCharacterOccurences(password, errors);

		checkLowercase(password, errors);

		checkUppercase(password, errors);

		checkSpecialCharacters(password, errors);

		checkNumberAndSpecialCharacters(password, errors);

		checkPasswordAgainstPrevious(password, errors);

		return errors;
	}

	/**
	 * Validate against requirements. Allows password to be checked against username and full name. Empty 
	 * list will be returned if there are no failures.
	 *
	 * @param userName
	 *            User name to check
	 * @param fullName
	 *            Full name, to check
	 * @param password
	 *            Password to check
	 *
	 * @return
	 *            Collection of error messages for any breached rules
	 * @throws HubRuntimeException
	 *            If a previous password cannot be compared
	 */
	public List<WebMessage> checkPassword(String userName, String fullName, String password) throws HubRuntimeException {
		if (password == null)
			throw new IllegalArgumentException("cannot check empty password");

		ArrayList<WebMessage> errors = new ArrayList<WebMessage>();

		// The comparisons are exact and case sensitive; because password is non-null here, a null
		// userName never matches.
		checkUserName(userName, fullName, password, errors);
		
		checkLength(password, errors);
		
		checkCharacterRepetitions(password, errors);

		checkCharacterOccurences(password, errors);

		checkLowercase(password, errors);

		checkUppercase(password, errors);

		checkSpecialCharacters(password, errors);

		checkNumberAndSpecialCharacters(password, errors);

		checkPasswordAgainstPrevious(password, errors);

		return errors;
	}
	
	private void checkUserName(String userName, String fullName, String password, ArrayList<WebMessage> errors) {
		if (Objects.equals(userName, password)) {
			WebMessage message = new WebMessage(new LocalizableMessage("Password is the same as the user name"), WebMessage.ERROR);
			errors.add(message);
		}
		if (fullName != null && Objects.equals(fullName, password)) {
			WebMessage message = new WebMessage(new LocalizableMessage("Password is the same as the full name"), WebMessage.ERROR);
			errors.add(message);	
		}
	}

	private void checkPasswordAgainstPrevious(String password, ArrayList<WebMessage> errors) throws HubRuntimeException {
		// Skipped when there is no history or when the policy's no-repeat count is zero.
		if (previousPasswords != null && previousPasswords.size() > 0 &&
		    policy.getPreviousPasswordsNoRepeat() > 0) {
			// For example, with a no-repeat count of 3 and five stored passwords, only entries 0,
			// 1 and 2 are compared.
			for (int i=0; i < previousPasswords.size() && i < policy.getPreviousPasswordsNoRepeat(); ++i) {
				AuthenticationPassword previous = previousPasswords.get(i);
				String previousPassword = previous.getPassword();
				try {
					// The stored value is passed first and the plain candidate second, so the
					// encoder does the matching.
					if (encoder.compare(previousPassword, password)) {
						WebMessage message = new WebMessage(new LocalizableMessage("Password is the same as a password you have previously used"), WebMessage.ERROR);
						errors.add(message);
						// Stops at the first match, so a repeated password yields only one message
						// however many entries it matches.
						break;
					}
				} catch (HubEncodingException e) {
					// Both encoding failures are wrapped, so a comparison failure aborts the whole
					// check instead of adding a message.
					throw new HubRuntimeException(
							"Error comparing password", e);
				} catch (HubIncorrectKeyEncodingException e) {
					throw new HubRuntimeException(
							"Error comparing password", e);
				}
			}
		}
	}

	private void checkUppercase(String password, ArrayList<WebMessage> errors) {
		if (policy.getMinUppercaseChars() == 0) return;

		int count = 0;
		for (char c: password.toCharArray()) {
			if (Character.isUpperCase(c)) {
				++count;
			}
			// Tested after every character, so the scan ends as soon as the minimum is reached.
			// With a minimum of 2, "aBcD" returns at 'D'. An empty password never reaches the
			// minimum and gets the error.
			if (count == policy.getMinUppercaseChars()) {
				return; // Shortcut
			}
		}

		errors.add(new WebMessage(new LocalizableMessage("Password must have at least {0} uppercase characters", new Object[]{"" + policy.getMinUppercaseChars()}), WebMessage.ERROR));
	}

	private void checkNumberAndSpecialCharacters(String password, ArrayList<WebMessage> errors) {
		if (policy.getMinNumbersAndSpecialChars() == 0) return;

		int count = 0;
		for (char c: password.toCharArray()) {
			// Any non-letter counts here, including digits, punctuation and spaces.
			if (!Character.isLetter(c)) {
				++count;
				if (count == policy.getMinNumbersAndSpecialChars()) {
					return;
				}
			}
		}

		WebMessage message = new WebMessage(new LocalizableMessage(
		        "Password must have at least {0} numbers and special characters",
		        new Object[]{"" + policy.getMinNumbersAndSpecialChars()}), WebMessage.ERROR);
		errors.add(message);
	}

	private void checkSpecialCharacters(String password, ArrayList<WebMessage> errors) {
		if (policy.getMinSpecialChars() == 0) {
			return;
		}

		int count = 0;
		for (char c: password.toCharArray()) {
			// Only characters that are neither letters nor digits count, so "a1!" has one special
			// character.
			if (!Character.isLetter(c) && !Character.isDigit(c)) {
				++count;
				if (count == policy.getMinSpecialChars()) {
					return;  // Shortcut
				}
			}
		}

		errors.add(new WebMessage(new LocalizableMessage("Password must have at least {0} special characters", new Object[]{"" + policy.getMinSpecialChars()}), WebMessage.ERROR));
	}

	private void checkLowercase(String password, ArrayList<WebMessage> errors) {
		if (policy.getMinLowercaseChars() == 0) {
			return;
		}

		int count = 0;
		for (char c: password.toCharArray()) {
			if (Character.isLowerCase(c)) {
				++count;
			}
			if (count == policy.getMinLowercaseChars()) {
				return;  // Shortcut
			}
		}

		errors.add(new WebMessage(new LocalizableMessage("Password must have at least {0} lowercase characters", new Object[]{"" + policy.getMinLowercaseChars()}), WebMessage.ERROR));
	}

	private void checkCharacterOccurences(String password, ArrayList<WebMessage> errors) {
		// Counts total occurrences anywhere in the password, not runs. Each position counts the
		// later copies of its character.
		if (policy.getMaxCharacterOccurrences() == 0) {
			return;
		}

		char[] passwordChars = password.toCharArray();
		for (int i=0; i < passwordChars.length; ++i) {
			char c = passwordChars[i];
			int occur = 1;
			for (int j=i+1; j < passwordChars.length; ++j) {
				if (c == passwordChars[j]) {
					// With a maximum of 2, "aXaYa" starts with 'a' at index 0, finds two more
					// copies, reaches 3 and is reported. Only the first breach is reported.
					if (++occur > policy.getMaxCharacterOccurrences()) {
						errors.add(new WebMessage(new LocalizableMessage("Password must not have more than {0} occurrences of the same character", new Object[]{"" + policy.getMaxCharacterOccurrences()}), WebMessage.ERROR));
						return;
					}
				}
			}
		}
	}

	private void checkCharacterRepetitions(String password, ArrayList<WebMessage> errors) {
		if (policy.getMaxCharacterRepetitions() == 0) {
			return;
		}

		char[] passwordChars = password.toCharArray();
		// Walks consecutive runs of the same character; i always advances past the run, so each
		// character is visited once.
		int i = 0;
		while (i < passwordChars.length) {
			int reps = 1;
			char c = passwordChars[i++];
			while (i < passwordChars.length && passwordChars[i] == c) {
				++i;
				++reps;
				// With a maximum of 2, "aaab" reaches reps 3 at the third 'a' and is reported,
				// while "aabaa" passes because each run is only 2 long.
				if (reps > policy.getMaxCharacterRepetitions()) {
					errors.add(new WebMessage(new LocalizableMessage("Password must not have more than {0} repetitions of the same character", new Object[]{"" + policy.getMaxCharacterRepetitions()}), WebMessage.ERROR));
					return;
				}
			}
		}
	}

	private void checkLength(String password, ArrayList<WebMessage> errors) {
		// An empty password gets only this message, and the minimum-length message is not added as
		// well.
		if (password.length() == 0) {
			errors.add(new WebMessage(new LocalizableMessage("Password cannot be empty"), WebMessage.ERROR));
			return;
		}
		// Only a minimum is enforced here; no maximum length is checked.
		if (password.length() < policy.getMinPasswordLength()) {
			errors.add(new WebMessage(new LocalizableMessage("Password must be at least {0} characters long", new Object[]{"" + policy.getMinPasswordLength()}), WebMessage.ERROR));
			return;
		}
	}

}
