/*
 * Holds thirteen integer password and login settings as an immutable value, with a mutable nested
 * Builder for making changed copies. A caller either passes all thirteen values to the
 * constructor, starts an empty Builder, or calls toBuilder on an existing policy, adjusts fields
 * with chained with-methods and calls build for a new instance. No step checks ranges or relations
 * between values, so negative or contradictory numbers pass through unchanged.
 */
package com.oracle.determinations.hub.model;

public final class PasswordPolicy {
	/**
	 * By constructor position this sets invalidLogins 3, invalidLockMinutes 30, the three expiry
	 * values 0, minPasswordLength 8, both character limits 0, the lowercase, uppercase, special
	 * and numbers-and-special minimums 1 each, and previousPasswordsNoRepeat 0.
	 */
	public static final PasswordPolicy DEFAULT_POLICY = new PasswordPolicy(3, 30, 0, 0, 0, 8, 0, 0, 1, 1, 1, 1, 0);
	/**
	 * Every field is zero, which matches what new Builder().build() produces, since the Builder's
	 * int fields start at 0.
	 */
	public static final PasswordPolicy NULL_POLICY = new PasswordPolicy(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

	/**
	 * All fields are final primitives, so an instance cannot change after construction and may be
	 * shared freely, as the two static constants are.
	 */
	private final int invalidLogins;
	private final int invalidLockMinutes;
	private final int passwordExpireIntervalDays;
	private final int passwordExpireGraceDays;
	private final int passwordExpireWarnDays;
	private final int minPasswordLength;
	private final int maxCharacterRepetitions;
	private final int maxCharacterOccurrences;
	private final int minLowercaseChars;
	private final int minUppercaseChars;
	private final int minSpecialChars;
	private final int minNumbersAndSpecialChars;
	private final int previousPasswordsNoRepeat;

	/**
	 * All thirteen parameters are ints, so swapping two arguments still compiles and silently
	 * builds the wrong policy; the Builder's named with-methods avoid that positional risk.
	 */
	public PasswordPolicy(int invalidLogins,
			int invalidLockMinutes,
			int passwordExpireIntervalDays,
			int passwordExpireGraceDays,
			int passwordExpireWarnDays,
			int minPasswordLength,
			int maxCharacterRepetitions,
			int maxCharacterOccurrences,
			int minLowercaseChars,
			int minUppercaseChars,
			int minSpecialChars,
			int minNumbersAndSpecialChars,
			int previousPasswordsNoRepeat) {
		super();
		this.invalidLogins = invalidLogins;
		this.invalidLockMinutes = invalidLockMinutes;
		this.passwordExpireIntervalDays = passwordExpireIntervalDays;
		this.passwordExpireGraceDays = passwordExpireGraceDays;
		this.passwordExpireWarnDays = passwordExpireWarnDays;
		this.minPasswordLength = minPasswordLength;
		this.maxCharacterRepetitions = maxCharacterRepetitions;
		this.maxCharacterOccurrences = maxCharacterOccurrences;
		this.minLowercaseChars = minLowercaseChars;
		this.minUppercaseChars = minUppercaseChars;
		this.minSpecialChars = minSpecialChars;
		this.minNumbersAndSpecialChars = minNumbersAndSpecialChars;
		this.previousPasswordsNoRepeat = previousPasswordsNoRepeat;
	}

	public int getInvalidLogins() {
		return this.invalidLogins;
	}

	public int getInvalidLockMinutes() {
		return this.invalidLockMinutes;
	}

	public int getPasswordExpireIntervalDays() {
		return this.passwordExpireIntervalDays;
	}

	public int getPasswordExpireGraceDays() {
		return this.passwordExpireGraceDays;
	}

	public int getPasswordExpireWarnDays() {
		return this.passwordExpireWarnDays;
	}

	public int getMinPasswordLength() {
		return this.minPasswordLength;
	}

	public int getMaxCharacterRepetitions() {
		return this.maxCharacterRepetitions;
	}

	public int getMaxCharacterOccurrences() {
		return this.maxCharacterOccurrences;
	}

	public int getMinLowercaseChars() {
		return this.minLowercaseChars;
	}

	public int getMinUppercaseChars() {
		return this.minUppercaseChars;
	}

	public int getMinSpecialChars() {
		return this.minSpecialChars;
	}

	public int getMinNumbersAndSpecialChars() {
		return this.minNumbersAndSpecialChars;
	}

	public int getPreviousPasswordsNoRepeat() {
		return this.previousPasswordsNoRepeat;
	}

	/**
	 * Returns a new Builder preloaded with this policy's values; later edits to the Builder leave
	 * this policy untouched. For example,
	 * DEFAULT_POLICY.toBuilder().withMinPasswordLength(12).build() equals the default except that
	 * minPasswordLength is 12.
	 */
	public Builder toBuilder() {
		return new Builder(this);
	}

	/**
	 * Mutable and chainable: each with-method returns this same Builder, and the matching getters
	 * let a caller read the values it will build before calling build.
	 */
	public static final class Builder {
		private int invalidLogins;
		private int invalidLockMinutes;
		private int passwordExpireIntervalDays;
		private int passwordExpireGraceDays;
		private int passwordExpireWarnDays;
		private int minPasswordLength;
		private int maxCharacterRepetitions;
		private int maxCharacterOccurrences;
		private int minLowercaseChars;
		private int minUppercaseChars;
		private int minSpecialChars;
		private int minNumbersAndSpecialChars;
		private int previousPasswordsNoRepeat;

		/**
		 * Every field starts at 0, so any field never set through a with-method is built as 0.
		 */
		public Builder() {
			super();
		}

		/**
		 * Private, so it is reached only through toBuilder; it copies each field through the
		 * policy's getter, one by one in declaration order.
		 */
		private Builder(PasswordPolicy policy) {
			this.invalidLogins = policy.getInvalidLogins();
			this.invalidLockMinutes = policy.getInvalidLockMinutes();
			this.passwordExpireIntervalDays = policy.getPasswordExpireIntervalDays();
			this.passwordExpireGraceDays = policy.getPasswordExpireGraceDays();
			this.passwordExpireWarnDays = policy.getPasswordExpireWarnDays();
			this.minPasswordLength = policy.getMinPasswordLength();
			this.maxCharacterRepetitions = policy.getMaxCharacterRepetitions();
			this.maxCharacterOccurrences = policy.getMaxCharacterOccurrences();
			this.minLowercaseChars = policy.getMinLowercaseChars();
			this.minUppercaseChars = policy.getMinUppercaseChars();
			this.minSpecialChars = policy.getMinSpecialChars();
			this.minNumbersAndSpecialChars = policy.getMinNumbersAndSpecialChars();
			this.previousPasswordsNoRepeat = policy.getPreviousPasswordsNoRepeat();
		}

		public int getInvalidLogins() {
			return this.invalidLogins;
		}

		/**
		 * Like every with-method here, it overwrites the field and returns this; calling it twice
		 * keeps only the last value.
		 */
		public Builder withInvalidLogins(int invalidLogins) {
			this.invalidLogins = invalidLogins;
			return this;
		}

		public int getInvalidLockMinutes() {
			return this.invalidLockMinutes;
		}

		public Builder withInvalidLockMinutes(int invalidLockMinutes) {
			this.invalidLockMinutes = invalidLockMinutes;
			return this;
		}

		public int getPasswordExpireIntervalDays() {
			return this.passwordExpireIntervalDays;
		}

		public Builder withPasswordExpireIntervalDays(int passwordExpireIntervalDays) {
			this.passwordExpireIntervalDays = passwordExpireIntervalDays;
			return this;
		}

		public int getPasswordExpireGraceDays() {
			return this.passwordExpireGraceDays;
		}

		public Builder withPasswordExpireGraceDays(int passwordExpireGraceDays) {
			this.passwordExpireGraceDays = passwordExpireGraceDays;
			return this;
		}

		public int getPasswordExpireWarnDays() {
			return this.passwordExpireWarnDays;
		}

		public Builder withPasswordExpireWarnDays(int passwordExpireWarnDays) {
			this.passwordExpireWarnDays = passwordExpireWarnDays;
			return this;
		}

		public int getMinPasswordLength() {
			return this.minPasswordLength;
		}

		public Builder withMinPasswordLength(int minPasswordLength) {
			this.minPasswordLength = minPasswordLength;
			return this;
		}

		public int getMaxCharacterRepetitions() {
			return this.maxCharacterRepetitions;
		}

		public Builder withMaxCharacterRepetitions(int maxCharacterRepetitions) {
			this.maxCharacterRepetitions = maxCharacterRepetitions;
			return this;
		}

		public int getMaxCharacterOccurrences() {
			return this.maxCharacterOccurrences;
		}

		public Builder withMaxCharacterOccurrences(int maxCharacterOccurrences) {
			this.maxCharacterOccurrences = maxCharacterOccurrences;
			return this;
		}

		public int getMinLowercaseChars() {
			return this.minLowercaseChars;
		}

		public Builder withMinLowercaseChars(int minLowercaseChars) {
			this.minLowercaseChars = minLowercaseChars;
			return this;
		}

		public int getMinUppercaseChars() {
			return this.minUppercaseChars;
		}

		public Builder withMinUppercaseChars(int minUppercaseChars) {
			this.minUppercaseChars = minUppercaseChars;
			return this;
		}

		public int getMinSpecialChars() {
			return this.minSpecialChars;
		}

		public Builder withMinSpecialChars(int minSpecialChars) {
			this.minSpecialChars = minSpecialChars;
			return this;
		}

		public int getMinNumbersAndSpecialChars() {
			return this.minNumbersAndSpecialChars;
		}

		public Builder withMinNumbersAndSpecialChars(int minNumbersAndSpecialChars) {
			this.minNumbersAndSpecialChars = minNumbersAndSpecialChars;
			return this;
		}

		public int getPreviousPasswordsNoRepeat() {
			return this.previousPasswordsNoRepeat;
		}

		public Builder withPreviousPasswordsNoRepeat(int previousPasswordsNoRepeat) {
			this.previousPasswordsNoRepeat = previousPasswordsNoRepeat;
			return this;
		}

		/**
		 * Arguments go in exactly the constructor's order; adding a field means updating the
		 * policy constructor, the private copy constructor and this call together, or the new
		 * field is lost or shifted. Each call makes a fresh snapshot, so changing the Builder
		 * afterwards does not alter policies already built.
		 */
		public PasswordPolicy build() {
			PasswordPolicy policy = new PasswordPolicy(this.invalidLogins, this.invalidLockMinutes, this.passwordExpireIntervalDays, this.passwordExpireGraceDays, this.passwordExpireWarnDays, this.minPasswordLength, this.maxCharacterRepetitions, this.maxCharacterOccurrences, this.minLowercaseChars, this.minUppercaseChars, this.minSpecialChars, this.minNumbersAndSpecialChars, this.previousPasswordsNoRepeat);
			return policy;
		}
	}
}
