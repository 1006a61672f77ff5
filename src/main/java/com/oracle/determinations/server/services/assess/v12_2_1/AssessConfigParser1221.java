/*
 * Reads the children of an assess-request config element into an AssessConfig, in one fixed order:
 * six optional boolean flags, then an optional outcome section. Each flag is parsed as a boolean
 * through AttributeValueXmlUtils, and a bad value becomes InvalidXmlValue naming the element. If
 * an element is repeated, out of order or unknown, it is still pending at the final check and is
 * rejected there. The outcome section lists entities, and each entity lists attribute or
 * relationship outcomes. An outcome carries either one outcome-style or a known/unknown style
 * pair.
 */
package com.oracle.determinations.server.services.assess.v12_2_1;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.server.assess.AssessConfig;
import com.oracle.determinations.server.assess.data.AssessOutcome;
import com.oracle.determinations.server.assess.data.AttributeOutcome;
import com.oracle.determinations.server.assess.data.OutcomeStyle;
import com.oracle.determinations.server.assess.data.RelationshipOutcome;
import com.oracle.determinations.server.exceptions.InvalidRequestException;
import com.oracle.determinations.server.exceptions.InvalidXmlValue;
import com.oracle.determinations.server.services.assess.AssessConfigParser;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.ArrayList;

/**
 * Parses the <assess config> element in a request
 */
public final class AssessConfigParser1221 implements AssessConfigParser {
	/** {@inheritDoc} */
	@Override
	public void parse(XMLWalker xr, AssessConfig config) {
		// Null when config is empty; then no branch matches, the final check passes and config is
		// left unchanged.
		String el = xr.enterElement();
		// Each branch reads the next element only on success. So if show-invisible came first,
		// show-silent would be left over and reported as "Unexpected element in config:
		// show-silent".
		if ("show-silent".equals(el)) {
			String elVal = xr.getString();
			try {
				// type byte 1 is boolean
				Boolean val = (Boolean)AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, elVal, null);
				config.setShowSilent(val);
				xr.leaveElement();
				el = xr.enterElement();
			} catch(IllegalArgumentException ex) {
				throw new InvalidXmlValue("boolean", elVal, "show-silent");
			}
		}
		if ("show-invisible".equals(el)) {
			String elVal = xr.getString();
			try {
				Boolean val = (Boolean)AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, elVal, null);
				config.setShowInvisible(val);
				xr.leaveElement();
				el = xr.enterElement();
			} catch(IllegalArgumentException ex) {
				throw new InvalidXmlValue("boolean", elVal, "show-invisible");
			}
		}
		if ("show-properties".equals(el)) {
			String elVal = xr.getString();
			try {
				Boolean val = (Boolean)AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, elVal, null);
				config.setShowProperties(val);
				xr.leaveElement();
				el = xr.enterElement();
			} catch(IllegalArgumentException ex) {
				throw new InvalidXmlValue("boolean", elVal, "show-properties");
			}
		}
		if ("show-events".equals(el)) {
			String elVal = xr.getString();
			try {
				Boolean val = (Boolean)AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, elVal, null);
				config.setShowEvents(val);
				xr.leaveElement();
				el = xr.enterElement();
			} catch(IllegalArgumentException ex) {
				throw new InvalidXmlValue("boolean", elVal, "show-events");
			}
		}
		if ("resolve-indecision-relationships".equals(el)) {
			String elVal = xr.getString();
			try {
				Boolean val = (Boolean)AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, elVal, null);
				config.setResolveRelationships(val);
				xr.leaveElement();
				el = xr.enterElement();
			} catch(IllegalArgumentException ex) {
				throw new InvalidXmlValue("boolean", elVal, "resolve-indecision-relationships");
			}
		}
		if ("show-version".equals(el)) {
			String elVal = xr.getString();
			try {
				Boolean val = (Boolean)AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, elVal, null);
				config.setShowVersion(val);
				xr.leaveElement();
				el = xr.enterElement();
			} catch(IllegalArgumentException ex) {
				throw new InvalidXmlValue("boolean", elVal, "show-version");
			}
		}
		// parseOutcomes reads up to the end of outcome's children, and this method leaves the
		// outcome element itself.
		if ("outcome".equals(el)){
			parseOutcomes(xr, config);
			xr.leaveElement();
			el = xr.enterElement();
		}
		// Any element still pending here was either not one of the expected names or was out of
		// order.
		if (el != null)
			throw new InvalidRequestException("Unexpected element in config: " + el);
	}
	private void parseOutcomes(XMLWalker xr, AssessConfig config){
		String el;
		// Every direct child of outcome must be an entity element; anything else is rejected.
		while ((el=xr.enterElement()) != null) {
			if (el.equals("entity")){
				final String entId = xr.getAttribute("id");
				// A new list for each entity. An entity with no children still registers an empty
				// list.
				final ArrayList<AssessOutcome> outcomes = new ArrayList<AssessOutcome>();
				String outcomeEl;
				while ((outcomeEl = xr.enterElement()) != null){
					if (outcomeEl.equals("attribute-outcome") || outcomeEl.equals("relationship-outcome")){
						final String outId = xr.getAttribute("id");
						// The null default makes outcome-style optional; its presence decides
						// which constructor is used.
						final String outcomeStyle = xr.getAttribute("outcome-style", null);
						AssessOutcome outcome = null;
						try {
							if (outcomeStyle != null) {
								if (outcomeEl.equals("attribute-outcome"))
									outcome = new AttributeOutcome(outId, OutcomeStyle.fromString(outcomeStyle));
								else
									outcome = new RelationshipOutcome(outId, OutcomeStyle.fromString(outcomeStyle));
							} else {
								// These lookups are inside the try, so an IllegalArgumentException
								// from them is reported as an invalid style as well.
								final String unknownStyle = xr.getAttribute("unknown-outcome-style");
								final String knownStyle = xr.getAttribute("known-outcome-style");
								if (outcomeEl.equals("attribute-outcome"))
									outcome = new AttributeOutcome(outId, OutcomeStyle.fromString(knownStyle), OutcomeStyle.fromString(unknownStyle));
								else
									outcome = new RelationshipOutcome(outId, OutcomeStyle.fromString(knownStyle), OutcomeStyle.fromString(unknownStyle));
							}
						} catch (IllegalArgumentException ex) {
							// Raised for an IllegalArgumentException from OutcomeStyle.fromString;
							// the message names both the outcome id and the entity id to locate
							// the bad entry.
							throw new InvalidRequestException("Invalid outcome style specified for outcome \'" + outId + "\' in entity \'" + entId + "\'.");
						}
						outcomes.add(outcome);
						xr.leaveElement();
					} else {
						throw new InvalidRequestException("Unexpected element in outcome configuration: " + outcomeEl);
					}
				}
				// Registered only after all of the entity's outcomes have parsed; a failure
				// earlier registers nothing for that entity.
				config.addAssessOutcomesForEntity(entId, outcomes);
				xr.leaveElement();
			} else {
				throw new InvalidRequestException("Unexpected element in outcome: " + el);
			}
		}
	}
}
