package com.oracle.determinations.hub.util;

import com.oracle.determinations.hub.model.PasswordPolicy;

import java.security.SecureRandom;

public final class PasswordGenerator {
	private final SecureRandom m_Generator;
	
	private final PasswordPolicy m_Policy;
	
	/**
	 * The lowercase set has no 'l' and the uppercase set has no 'O'. validate() therefore rejects
	 * any password containing either letter.
	 */
	private static final String lowerChars = "abcdefghijkmnopqrstuvwxyz";
	private static final String upperChars = "ABCDEFGHIJKLMNPQRSTUVWXYZ";
	private static final String digits = "0123456789";
	private static final String specials = "!@#%&*.,+-";
	
	// default and bounding lengths for generated passwords
	private static final int DEFAULT_CHARS = 8;
	private static final int DEFAULT_MIN_CHARS = 5;
	private static final int DEFAULT_MAX_CHARS = 12;
	private static final int DEFAULT_LONG_PASS_MAX_CHARS = 30;
	
	public PasswordGenerator() {
	    m_Generator = new SecureRandom();
	    // Fallback policy used when no policy is supplied.
	    m_Policy = new PasswordPolicy(3, DEFAULT_LONG_PASS_MAX_CHARS, 0, 0, 0, DEFAULT_CHARS, 0, 0, 1, 1, 1, 1, 0);
	}
		
	public PasswordGenerator(PasswordPolicy policy) {
		if (policy == null)
			throw new NullPointerException("Password policy must be supplied");
		
		m_Policy = policy;
		m_Generator = new SecureRandom();
	}
	
	
	/**
	 * Returns a value from 0 to max-1, because nextDouble() is below 1.0. The result can be used
	 * directly as an index into a string of length max.
	 */
	private int random(int max) {
		return (int)(m_Generator.nextDouble() * max);
	}
	
	public String generate() {
		int passwordLen = getTargetPasswordLength();
		return generate(passwordLen);
	}
	
	/**
	 * Generates a password of the policy's minimum password length,
	 * or of the default length if the policy sets no minimum.
	 * @return The generated password.
	 */
	public String generateValidPassword() {
	    int passwordLength = m_Policy.getMinPasswordLength();
	    if (passwordLength == 0) {
	    	passwordLength = DEFAULT_CHARS;
	    }
	    String password = generate(passwordLength);
	    return password;
	}
	
	public String generateLong() {
		//check the greater of the min password length or the default of 30 chars
		int passwordLen = Math.max(m_Policy.getMinPasswordLength(), DEFAULT_LONG_PASS_MAX_CHARS);
		return generate(passwordLen);
	}
	
	/**
	 * First adds the characters each policy minimum requires, then pads with letters and digits up
	 * to passwordLen, then shuffles. Special characters appear only when the policy asks for them.
	 */
	private String generate(int passwordLen) {
		StringBuffer candidates = new StringBuffer();
		if (m_Policy.getMinLowercaseChars() > 0) {
			int lowercaseChars = m_Policy.getMinLowercaseChars();
			int maxLowerChars = lowerChars.length();
			for (int i = 0; i < lowercaseChars; ++i) {
				char c = lowerChars.charAt(random(maxLowerChars));
				candidates.append(c);
			}
		}
		
		if (m_Policy.getMinUppercaseChars() > 0) {
			int uppercaseChars = m_Policy.getMinUppercaseChars();
			int maxUpperChars = upperChars.length();
                        for (int i = 0; i < uppercaseChars; ++i) {
                                char c = upperChars.charAt(random(maxUpperChars));
                                candidates.append(c);
                        }
                }

		if (m_Policy.getMinSpecialChars() > 0) {
			int specialChars = m_Policy.getMinSpecialChars();
			int maxSpecials = specials.length();
                        for (int i = 0; i < specialChars; ++i) {
                                char c = specials.charAt(random(maxSpecials));
                                candidates.append(c);
                        }
                }

		// The combined numbers-and-specials minimum is met with digits alone.
		if (m_Policy.getMinNumbersAndSpecialChars() > 0) {
			int numberChars = m_Policy.getMinNumbersAndSpecialChars();
			int maxDigits = digits.length();
                        for (int i = 0; i < numberChars; ++i) {
                                char c = digits.charAt(random(maxDigits));
                                candidates.append(c);
                        }
                }
		
		// create a fill token string using all available token types, 
		// but only use it if the candidates token string needs to be built up to satisfy the passwordLength
		if (candidates.length() < passwordLen) {
			String fillTokens = lowerChars + upperChars + digits;
			int maxFillTokens = fillTokens.length();
			while (candidates.length() < passwordLen) {
				char c = fillTokens.charAt(random(maxFillTokens));
				candidates.append(c);
			}
		}
		
		// When the minimums alone exceed the target, the length becomes the candidate count. For
		// example, target 8 with 10 required characters gives 10. With 15 required characters it
		// gives 15.
		if (candidates.length() > passwordLen) {
			// We have min requirements that exceed max length - ignore the max
			passwordLen = candidates.length();
		}
		
		// Swap shuffle of candidate indexes, so the required characters do not stay grouped at the
		// front.
		int[] transposeMatrix = new int[candidates.length()];
		for (int i=0; i < transposeMatrix.length; ++i)
			transposeMatrix[i] = i;

		for (int i=0; i < transposeMatrix.length; ++i) {
			int target = random(transposeMatrix.length);
			int temp = transposeMatrix[target];
			transposeMatrix[target] = transposeMatrix[i];
			transposeMatrix[i] = temp;
		}
		
		StringBuffer output = new StringBuffer(passwordLen);
		for (int i=0; i < passwordLen; ++i)
			output.append(candidates.charAt(transposeMatrix[i]));

		return output.toString();
	}
	
	/**
	 * Clamps the policy minimum to the range 5..12, and uses 8 when the policy sets none. For
	 * example, a minimum of 3 gives 5, 20 gives 12, and 0 gives 8.
	 */
	private int getTargetPasswordLength() {
		int minPasswordLength = m_Policy.getMinPasswordLength();
		int passwordLen;
		if (minPasswordLength > 0) {
			// only use the minimum password length in policy, bounded by a minimum and maximum value.
			if (minPasswordLength > DEFAULT_MAX_CHARS) {
				passwordLen = DEFAULT_MAX_CHARS;  
			} else if (minPasswordLength < DEFAULT_MIN_CHARS) {
				passwordLen = DEFAULT_MIN_CHARS;
			} else {
				passwordLen = minPasswordLength;
			}
		} else {
			//use a default passwordLength
			passwordLen = DEFAULT_CHARS;
		}
		return passwordLen;
	}

	/**
	 * Ignores the policy. Only the fixed 5..12 length range and the generator's own character sets
	 * are checked.
	 */
	public boolean validate(String password) {
		if (password == null) return false;
		int len = password.length();
		
		if (len < DEFAULT_MIN_CHARS || len > DEFAULT_MAX_CHARS) return false;
                
                String candidates = lowerChars + upperChars + digits + specials;

		for (int i=0; i < len; ++i) {
			char c = password.charAt(i);
			if (candidates.indexOf(c) < 0) return false;
		}
		
		return true;
	}
	
	public static void main(String[] args) {
		PasswordGenerator gen = new PasswordGenerator();
		System.out.println(gen.generate());
	}
}
