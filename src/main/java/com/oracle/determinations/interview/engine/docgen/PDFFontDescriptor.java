package com.oracle.determinations.interview.engine.docgen;

import java.util.HashMap;
import java.util.Objects;

public final class PDFFontDescriptor {

	private final static String FONT_NAME_ATTRIBUTE = "/FontName";
	private final static String FONT_FAMILY_ATTRIBUTE = "/FontFamily";

	private final static String DESCENT_ATTRIBUTE = "/Descent";
	private final static String ASCENT_ATTRIBUTE = "/Ascent";
	private final static String X_HEIGHT_ATTRIBUTE = "/XHeight";

	private final static String ITALIC_ANGLE = "/ItalicAngle";
	private final static String FONT_WEIGHT_ATTRIBUTE = "/FontWeight";
	private final static String FLAGS_ATTRIBUTE = "/Flags";
	private final static String STEM_V_ATTRIBUTE = "/StemV";
	private final static String CAP_HEIGHT_ATTRIBUTE = "/CapHeight";

	private final static String FONT_STRETCH_ATTRIBUTE = "/FontStretch";


	private HashMap<String, Object> map;

	protected PDFFontDescriptor(HashMap<String, Object> map) {

		super();
		this.map = Objects.requireNonNull(map);
	}

	// region: Properties

	public String getName() {

		return PDFInformation.getTextContent(map, FONT_NAME_ATTRIBUTE);
	}

	public String getFontStretch() {

		return PDFInformation.getTextContent(map, FONT_STRETCH_ATTRIBUTE);
	}

	public String getFamily() {

		return PDFInformation.getTextContent(map, FONT_FAMILY_ATTRIBUTE, 0);
	}

	public int getAscent() {

		return PDFInformation.getIntegerContent(map, ASCENT_ATTRIBUTE, 0);
	}

	public int getDescent() {

		return PDFInformation.getIntegerContent(map, DESCENT_ATTRIBUTE, 0);
	}

	public int getXHeight() {

		return PDFInformation.getIntegerContent(map, X_HEIGHT_ATTRIBUTE, 0);
	}

	public int getItalicAngle() {

		return PDFInformation.getIntegerContent(map, ITALIC_ANGLE, 0);
	}

	public int getFontWeight() {

		return PDFInformation.getIntegerContent(map, FONT_WEIGHT_ATTRIBUTE, 0);
	}

	public int getFlags() {

		return PDFInformation.getIntegerContent(map, FLAGS_ATTRIBUTE, 0);
	}

	public int getStemV() {

		return PDFInformation.getIntegerContent(map, STEM_V_ATTRIBUTE, 0);
	}

	public int getCapHeight() {

		return PDFInformation.getIntegerContent(map, CAP_HEIGHT_ATTRIBUTE, 0);
	}

	// endregion

	public void cleanup() {

		map.clear();
	}



}
