/*
 * Immutable value describing one font file: its file name, family, the field font name, which of
 * the four styles it covers, and a substitution flag. equals and hashCode both use all eight
 * fields, so instances behave as reliable keys in hash-based collections. Null strings compare
 * equal to each other through Objects.equals.
 */
package com.oracle.determinations.interview.engine.docgen;

import java.util.Objects;

public final class FontInfo {

	private final String fileName;
	private final String family;
	private final String fieldFont;
	private final boolean isRegular;
	private final boolean isBold;
	private final boolean isItalic;
	private final boolean isBoldItalic;
	private final boolean substitution;

	public FontInfo(String fileName, String family, String fieldFont, boolean isRegular, boolean isBold, boolean isItalic, boolean isBoldItalic, boolean substitution) {
		this.fileName = fileName;
		this.family = family;
		this.fieldFont = fieldFont;
		this.isRegular = isRegular;
		this.isBold = isBold;
		this.isItalic = isItalic;
		this.isBoldItalic = isBoldItalic;
		this.substitution = substitution;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFamily() {
		return family;
	}

	public String getFieldFont() {
		return fieldFont;
	}

	public boolean isRegular() {
		return isRegular;
	}

	public boolean isBold() {
		return isBold;
	}

	public boolean isItalic() {
		return isItalic;
	}

	public boolean isBoldItalic() {
		return isBoldItalic;
	}

	/**
	 * Unlike the style accessors, this one has no "is" prefix.
	 */
	public boolean substitution() {
		return substitution;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The instanceof check also returns false for a null argument.
		if (!(o instanceof FontInfo)) return false;
		FontInfo fontInfo = (FontInfo) o;
		return isRegular == fontInfo.isRegular &&
				isBold == fontInfo.isBold &&
				isItalic == fontInfo.isItalic &&
				isBoldItalic == fontInfo.isBoldItalic &&
				substitution == fontInfo.substitution &&
				Objects.equals(fileName, fontInfo.fileName) &&
				Objects.equals(family, fontInfo.family) &&
				Objects.equals(fieldFont, fontInfo.fieldFont);
	}

	@Override
	public int hashCode() {
		// Fields are folded in declaration order with multiplier 31, booleans counting as 1 or 0.
		// Objects.hashCode maps null strings to 0, which keeps this consistent with equals.
		int result = Objects.hashCode(fileName);
		result = 31 * result + Objects.hashCode(family);
		result = 31 * result + Objects.hashCode(fieldFont);
		result = 31 * result + (isRegular ? 1 : 0);
		result = 31 * result + (isBold ? 1 : 0);
		result = 31 * result + (isItalic ? 1 : 0);
		result = 31 * result + (isBoldItalic ? 1 : 0);
		result = 31 * result + (substitution ? 1 : 0);
		return result;
	}
}
