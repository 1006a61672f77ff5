package com.oracle.determinations.siebel.io.data;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.siebel.io.metamodel.RepositoryIO;
import com.oracle.determinations.siebel.io.metamodel.SiebelMessageParser;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Compares the attributes and entities found in Siebel IO tags against a rulebase and renders the result as XML.
 */
public final class Comparator {

	public static final String ROOT = "comparison-results";
	public static final String DIFF_ENT = "different-entity";
	public static final String MATCH_ENT = "matching-entity";
	public static final String DIFF_ATTR = "different-attribute";
	public static final String MATCH_ATTR = "matching-attribute";
	public static final String SIEBEL_ID = "siebelID";
	public static final String OPA_ID = "opaID";
	public static final String OCCURS = "occurs";
	public static final String SIEBEL = "Siebel";
	public static final String OPA = "OPA";
	public static final String SUMMARY = "summary";
	public static final String IMPLICIT = "implicit";
	public static final String STATUS = "status";
	public static final String WARNING = "warning";
	public static final String ERROR = "error";
	public static final String MATCH = "match";
	public static final String PARSE_ERROR = "parse-error";
	public static final String PARSE_WARNING = "parse-warning";
	public static final String DESC = "desc";
	public static final String DIRECTION = "direction";
	public static final String IMPORT_FROM_SIEBEL = "import-from-Siebel";
	public static final String EXPORT_TO_SIEBEL = "export-to-Siebel";
	public static final String BOTH = "both";
	public static final String DETAIL = "detail";

	/**
	 * Compares entities and attributes found in a Siebel IO file against entities and attributes in the rulebase.
	 * 
	 * Any discrepencies between the two are rendered in a XML report.
	 * 
	 * 
	 * @param ioInputFile
	 *            The path of the Siebel IO file containing entities and attributes.
	 * @param rulebasePath
	 *            The path of the rulebase.
	 * @return a XML report.
	 * @throws Exception
	 *             if the Siebel IO file cannot be opened.
	 */
	public static String compare(final String ioInputFile, final String rulebasePath) throws Exception {

		// The stream is opened outside the try, so a missing or unreadable file propagates to the
		// caller, and the finally block can always close the stream.
		final InputStream iStream = new FileInputStream(ioInputFile);
		RepositoryIO reposIO = null;
		XmlDocument parseErrors = null;

		try {

			final SiebelMessageParser parser = new SiebelMessageParser(iStream);
			parseErrors = parser.parseSiebelMessage();
			reposIO = parser.getReposObject();

			final Rulebase rb = Rulebase.getRulebase(rulebasePath);

			// opaToSiebel only finds matching-entity elements already in the report, so the Siebel
			// side must be written to the report first.
			ParserBuilder.build(reposIO, rb, parseErrors);

			/*
			 * Walk through OPA
			 */
			opaToSiebel(rb, parseErrors);
			/*
			 * Do the summary after we've added missing OPA bits
			 */
			summarise(parseErrors);
		} catch (final Exception e) {
			// Any failure throws away the partial report and returns a single parse-error report.
			// That report still gets a summary, so callers always see the same root and summary
			// shape.
			parseErrors = new XmlDocument();
			final XmlElement r_root = parseErrors.createElement(ROOT);
			parseErrors.appendChild(r_root);
			final XmlElement metadataError = r_root.createChildElement(PARSE_ERROR);
			metadataError.setAttribute(DESC, "An exception occured, please check that the IO mapping is valid. " + e.getMessage());
			metadataError.setAttribute(STATUS, ERROR);
			summarise(parseErrors);
		} finally {
			try {
				// A failure to close is ignored so it cannot replace the report or the original
				// exception.
				iStream.close();
			} catch (final IOException ioE) {
				// do nothing
			}
		}

		return parseErrors.getOuterXml();
	}

	/**
	 * Adds to the report the rulebase entities and attributes that were not found in the Siebel IO.
	 * 
	 * @param rb
	 * @param siebelToOPAResult
	 */
	private static void opaToSiebel(final Rulebase rb, final XmlDocument siebelToOPAResult) {
		final List opaEntities = rb.getEntities();
		for (int i = 0; i < opaEntities.size(); i++) {
			final Entity opaEntity = (Entity) opaEntities.get(i);
			final String opaEntityName = opaEntity.getName();
			/*
			 * Look to see if we have a matching entity in the report
			 */
			final XmlElement matchEntity = siebelToOPAResult.getDocumentElement().selectSingleElement(
					"//" + MATCH_ENT + "[@" + OPA_ID + "=" + xpathLiteral(opaEntityName) + "]");
			// An OPA entity missing from Siebel is only a warning, while a missing attribute of a
			// matched entity is an error.
			if (matchEntity == null) {
				/*
				 * We had an OPA entity which isn't in the XML so we have previously missed it
				 */
				final XmlElement diffEnt = siebelToOPAResult.getDocumentElement().createChildElement(DIFF_ENT);
				diffEnt.setAttribute(OPA_ID, opaEntityName);
				diffEnt.setAttribute(OCCURS, OPA);
				diffEnt.setAttribute(STATUS, WARNING);
				diffEnt.setAttribute(DETAIL, "OPA entity \"" + opaEntityName + "\" not found in Siebel IO");
			} else {
				/*
				 * We found a matching entity in the report, lets look at the attributes of the entity
				 */
				final List opaAttributes = opaEntity.getAttributes();
				for (int j = 0; j < opaAttributes.size(); j++) {
					final Attribute opaAttr = (Attribute) opaAttributes.get(j);
					final String opaAttrName = opaAttr.getName();

					final XmlElement matchAttr = matchEntity.selectSingleElement("//" + MATCH_ATTR + "[@" + OPA_ID + "=" + xpathLiteral(opaAttrName) + "]");
					if (matchAttr == null) {
						/*
						 * We didn't find the opa attribute in the io report
						 */
						final XmlElement diffAttr = matchEntity.createChildElement(DIFF_ATTR);
						diffAttr.setAttribute(OPA_ID, opaAttrName);
						diffAttr.setAttribute(OCCURS, OPA);
						diffAttr.setAttribute(STATUS, ERROR);
						diffAttr.setAttribute(DETAIL, "OPA attribute \"" + opaAttrName + "\" not found in Siebel IO");
					}

				}
			}
		}
	}

	/*
	 * Quotes a value as an XPath string literal, so that quotes in the value cannot alter the expression
	 */
	private static String xpathLiteral(final String value) {
		final String text = String.valueOf(value);
		if (text.indexOf('\'') < 0) {
			return "'" + text + "'";
		}
		if (text.indexOf('"') < 0) {
			return "\"" + text + "\"";
		}
		return "concat('" + text.replace("'", "',\"'\",'") + "')";
	}

	private static void summarise(final XmlDocument results) {
		// The summary element is created before counting but has no status attribute, so it never
		// counts itself.
		final XmlElement summaryNode = results.getDocumentElement().createChildElement(SUMMARY);
		int count = 0;
		// Matching entities and matching attributes are counted together.
		final List nodes = results.selectElements("//*[@" + STATUS + "='" + MATCH + "']");
		count = nodes.size();
		summaryNode.setAttribute(MATCH, count + "");

		count = 0;
		final List errNodessummaryNodes = results.selectElements("//parse-error[@" + STATUS + "='" + ERROR + "']");
		count = errNodessummaryNodes.size();
		summaryNode.setAttribute(PARSE_ERROR, count + "");

		/*
		 * Errors exclude the parse errors counted above
		 */
		final List errNodes = results.selectElements("//*[@" + STATUS + "='" + ERROR + "']");
		// Every element with status error minus the parse errors. For example, 5 error elements of
		// which 2 are parse errors gives error=3.
		count = errNodes.size() - count;
		summaryNode.setAttribute(ERROR, count + "");

		count = 0;
		final List warNodessummaryNodes = results.selectElements("//parse-error[@" + STATUS + "='" + WARNING + "']");
		count = warNodessummaryNodes.size();
		summaryNode.setAttribute(PARSE_WARNING, count + "");

		/*
		 * Warnings exclude the parse warnings counted above
		 */
		final List warNodes = results.selectElements("//*[@" + STATUS + "='" + WARNING + "']");
		// The same subtraction as for errors, using the parse-warning count.
		count = warNodes.size() - count;
		summaryNode.setAttribute(WARNING, count + "");

	}

}
