/*
 * Reads the config element of an assess request through an XMLWalker and stores its settings on an
 * AssessConfig. parse expects the children in a fixed order: five optional boolean flags, then an
 * optional outcome block. Each step enters the next child only after leaving the current one, so a
 * child that is repeated or out of order is rejected by the final check. parseOutcomes walks the
 * entity children of outcome and their attribute-outcome or relationship-outcome children,
 * building one outcome list per entity. Bad boolean or style values become request errors that
 * name the element or outcome.
 */
package com.oracle.determinations.server.services.assess.v11_0.xml;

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
 * An AssessConfigParser for 11.0 versions of the request schemas.
 */
public final class AssessConfigParser11
implements AssessConfigParser {

    public AssessConfigParser11() {

    }

    @Override
    public void parse(XMLWalker xr, AssessConfig config) {
        // el holds the name of the current child, or null once no children remain, which is also
        // how the loops in parseOutcomes detect the end.
        String el = xr.enterElement();
        if ("show-silent".equals(el)) {
            String elVal = xr.getString();
            try {
                // Text that does not convert as a boolean throws IllegalArgumentException, which
                // the catch below reports as an InvalidXmlValue naming this element.
                Boolean val = (Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, elVal, null);
                config.setShowSilent(val);

                // Leaving and then entering moves to the next sibling, which the following if
                // tests. For example, if show-events comes first, it is handled at its own check.
                // A show-silent after it is then never matched and reaches the final check.
                xr.leaveElement();
                el = xr.enterElement();
            } catch(IllegalArgumentException ex) {
                throw new InvalidXmlValue("boolean", elVal, "show-silent");
            }
        }
        if ("show-invisible".equals(el)) {
            String elVal = xr.getString();
            try {
                Boolean val = (Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, elVal, null);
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
                Boolean val = (Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, elVal, null);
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
                Boolean val = (Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, elVal, null);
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
                Boolean val = (Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, elVal, null);
                config.setResolveRelationships(val);

                xr.leaveElement();
                el = xr.enterElement();
            } catch(IllegalArgumentException ex) {
                throw new InvalidXmlValue("boolean", elVal, "resolve-indecision-relationships");
            }
        }
        // parseOutcomes consumes all children of outcome, so only leaving the outcome element
        // itself remains here.
        if ("outcome".equals(el)) {
            parseOutcomes(xr, config);

            xr.leaveElement();
            el = xr.enterElement();
        }
        // Any leftover element is rejected here, whether it is unknown, repeated or out of order;
        // null means every child was consumed.
        if (el != null) {
            throw new InvalidRequestException("Unexpected element in config: " + el);
        }
    }

    /**
     * Called with the walker inside the outcome element; it loops until enterElement returns null.
     */
    private void parseOutcomes(XMLWalker xr, AssessConfig config) {
        String el;
        while ((el = xr.enterElement()) != null) {
            if (el.equals("entity")) {
                String entId = xr.getAttribute("id");
                ArrayList<AssessOutcome> outcomes = new ArrayList<AssessOutcome>();
                String outcomeEl;
                while ((outcomeEl = xr.enterElement()) != null) {
                    if (outcomeEl.equals("attribute-outcome") || outcomeEl.equals("relationship-outcome")) {
                        String outId = xr.getAttribute("id");
                        // The two-argument form with a null default makes outcome-style optional,
                        // unlike id, which is read with the one-argument form.
                        String outcomeStyle = xr.getAttribute("outcome-style", null);
                        AssessOutcome outcome;
                        try {
                            // A present outcome-style is the only style passed. Without it,
                            // known-outcome-style and unknown-outcome-style are both read and
                            // passed in that order, known first.
                            if (outcomeStyle != null) {
                                if (outcomeEl.equals("attribute-outcome")) {
                                    outcome = new AttributeOutcome(outId, OutcomeStyle.fromString(outcomeStyle));
                                } else {
                                    outcome = new RelationshipOutcome(outId, OutcomeStyle.fromString(outcomeStyle));
                                }
                            } else {
                                String unknownStyle = xr.getAttribute("unknown-outcome-style");
                                String knownStyle = xr.getAttribute("known-outcome-style");
                                if (outcomeEl.equals("attribute-outcome")) {
                                    outcome = new AttributeOutcome(outId, OutcomeStyle.fromString(knownStyle), OutcomeStyle.fromString(unknownStyle));
                                } else {
                                    outcome = new RelationshipOutcome(outId, OutcomeStyle.fromString(knownStyle), OutcomeStyle.fromString(unknownStyle));
                                }
                            }
                        } catch (IllegalArgumentException ex) {
                            // An unrecognised style makes OutcomeStyle.fromString throw
                            // IllegalArgumentException; it is rewrapped here with both the outcome
                            // id and the entity id.
                            throw new InvalidRequestException("Invalid outcome style specified for outcome '" + outId + "' in entity '" + entId + "'.");
                        }
                        outcomes.add(outcome);
                    } else {
                        // Only the two outcome kinds are accepted; any other element stops parsing
                        // of the whole request.
                        throw new InvalidRequestException("Unexpected element in outcome configuration: " + outcomeEl);
                    }
                    // Each outcome element must be left before enterElement can reach its sibling.
                    xr.leaveElement();
                }
                // Stored once per entity element, after all of its outcomes are read; an entity
                // with no children adds an empty list.
                config.addAssessOutcomesForEntity(entId, outcomes);
            } else {
                throw new InvalidRequestException("Unexpected element in outcome: " + el);
            }
            xr.leaveElement();
        }
    }
}
