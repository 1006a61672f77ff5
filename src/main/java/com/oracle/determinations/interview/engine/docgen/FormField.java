/*
 * Mutable description of one form field taken from a PDF template: a fixed name plus value,
 * tooltip, page key, numeric type and font details. Several setters ignore null, so a missing
 * property cannot erase a value set earlier. setValue and setFontFamily do overwrite with null.
 * The static equals compares two fields while treating null and empty strings as equal, and can
 * skip the font.
 */
package com.oracle.determinations.interview.engine.docgen;

public final class FormField{

	private final String name;
	private String toolTip;
	private String value;
	private int pageKey;
	private int fieldType;
	private String baseFont;
	private String font;
	private String fontType;
	private String fontFamily;

	public FormField(String name){
		this.name = name;
	}

	/**
	 * The parameters come in a different order from the fields: value precedes toolTip, and
	 * baseFont precedes fontType.
	 */
	public FormField(String name, String value, String toolTip, String baseFont, String fontType, String fontFamily, int pageKey, int fieldType) {
		this.name = name;
		this.value = value;
		this.toolTip = toolTip;
		this.baseFont = baseFont;
		this.fontType = fontType;
		this.fontFamily = fontFamily;
		this.pageKey = pageKey;
		this.fieldType = fieldType;
	}

	public String getName(){
		return name;
	}

	public int getPageKey() {
		return pageKey;
	}

	/**
	 * A null Integer leaves the current page key unchanged, which is 0 if it was never set.
	 */
	public void setPageKey(Integer pageKey) {
		if ( pageKey != null ) {
			setPageKey(pageKey.intValue());
		}
	}

	public void setPageKey(int pageKey){
		this.pageKey = pageKey;
	}

	public String getToolTip() {
		return toolTip;
	}

	public void setTooltip(String tooltip){
		if (tooltip != null){
			this.toolTip = tooltip;
		}
	}

	public int getType() {
		return fieldType;
	}

	public void setType(int type){
		fieldType = type;
	}

	public String getValue(){
		return value;
	}

	public void setValue(String value){
		this.value = value;
	}

	public void setBaseFont(String baseFontName) {
		if ( baseFontName != null ) {
			baseFont = baseFontName;
		}
	}

	public String getBaseFont() {
		return baseFont;
	}

	public void setFont(String fieldFont) {
		if ( fieldFont != null ) {
			font = fieldFont;
		}
	}

	/**
	 * Strips one leading slash: "/Helv" becomes "Helv", while null and unprefixed names are
	 * returned as stored.
	 */
	public String getFont() {

		if ( font != null && font.startsWith("/") ) {
			return font.substring(1);
		}

		return font;
	}

	public void setFontType(String type) {
		if ( type != null ) {
			this.fontType = type;
		}
	}

	public String getFontType() {
		return fontType;
	}

	public String toString(){
		return name;
	}

	public void setFontFamily(String type) {
		this.fontFamily = type;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	/**
	 * Two nulls are equal and exactly one null is unequal. ignoreFont skips only the font field.
	 * Fonts are compared as stored rather than through getFont, so "/Helv" and "Helv" differ.
	 */
	public static boolean equals(FormField f1, FormField f2, boolean ignoreFont) {

		// If only one is null
		if ((f1 == null && f2 != null) || (f1 != null && f2 == null)) {
			return false;
		}

		// If they are both null
		if (f1 == null && f2 == null) {
			return true;
		}

		return equals(f1.name, f2.name)
				&& equals(f1.value, f2.value)
				&& equals(f1.toolTip, f2.toolTip)
				&& equals(f1.baseFont, f2.baseFont)
				&& equals(f1.fontType, f2.fontType)
				&& equals(f1.fontFamily, f2.fontFamily)
				&& (ignoreFont || equals(f1.font, f2.font))
				&& f1.pageKey == f2.pageKey
				&& f1.fieldType == f2.fieldType;
	}

	/**
	 * Null and "" count as the same empty value; two non-empty strings fall through to
	 * String.equals.
	 */
	private static boolean equals(String s1, String s2) {

		//If one string is empty and the other is not
		if ((empty(s1) && !empty(s2)) || (!empty(s1) && empty(s2))) {
			return false;
		}

		// If they are both empty
		if (empty(s1) && empty(s2)) {
			return true;
		}

		return s1.equals(s2);
	}

	private static boolean empty(String s) {
		return (s == null || s.length() == 0);
	}
}
