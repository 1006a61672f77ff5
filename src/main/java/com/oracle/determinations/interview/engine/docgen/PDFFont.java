package com.oracle.determinations.interview.engine.docgen;

import java.util.HashMap;
import java.util.Objects;

public final class PDFFont {

	private final HashMap<String, Object> map;
	
	private final static String NAME_ATTRIBUTE = "/Name";
	private final static String BASE_FONT_ATTRIBUTE = "/BaseFont";
	private final static String SUB_TYPE_ATTRIBUTE = "/Subtype";

	protected PDFFont(HashMap<String, Object> map) {
		
		super();
		this.map = Objects.requireNonNull(map);
	}

	// region: Properties

	public String getName() {

		return PDFInformation.getTextContent(map, NAME_ATTRIBUTE);
	}

	public String getBase() {

		return PDFInformation.getTextContent(map, BASE_FONT_ATTRIBUTE);
	}

	public String getSubType() {

		return PDFInformation.getTextContent(map, SUB_TYPE_ATTRIBUTE);
	}

	// endregion

	public void cleanup() {

		map.clear();
	}

}
