/*
 * Reads the session data of an assess request from an XMLWalker into a new AssessData, starting
 * from its global instance. parseInstanceContents walks the child elements of an instance and
 * hands each entity, attribute or relationship element to its own parser, then leaves the element.
 * Entity lists recurse through parseEntityInstance back into parseInstanceContents, building the
 * containment tree. An attribute or relationship element carries either a value or an outcome
 * request, and the presence of an outcome-style or known-outcome-style attribute decides which.
 * Unexpected elements and bad styles raise InvalidRequestException, and values that cannot be
 * parsed raise InvalidXmlValue.
 */
package com.oracle.determinations.server.services.assess.v12_2_1;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;
import com.oracle.determinations.server.assess.data.AttributeOutcome;
import com.oracle.determinations.server.assess.data.OutcomeStyle;
import com.oracle.determinations.server.assess.data.RelationshipOutcome;
import com.oracle.determinations.server.exceptions.InvalidRequestException;
import com.oracle.determinations.server.exceptions.InvalidXmlValue;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.assess.SessionDataParser;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Holds no state: the helpers are static, and parse is the SessionDataParser entry point.
 */
public class GenericSessionDataParser1221 implements SessionDataParser {

	public static void parseAttribute(XMLWalker xr,
                                      AssessEntityInstance inst,
                                      TimeZone tz) {
		String attrId = xr.getAttribute("id");
		String outStyle = xr.getAttribute("outcome-style", null);
        String knownStyle = xr.getAttribute("known-outcome-style", null);

		// No outcome style given, so this is a value rather than an outcome
		if (outStyle == null && knownStyle == null) {
			// Just add the attribute to the instance
			try {
				// The value is read from the element's content; a parse failure is rethrown as
				// InvalidXmlValue naming the attribute and the instance.
				inst.addAttribute(attrId, AttributeValueXmlUtils.parseAttributeValue(xr, tz));
			} catch (IllegalArgumentException ex) {
				throw new InvalidXmlValue("Can not parse value for attribute '"
						+ attrId + "' in entity '"
						+ inst.getIdentifier().toString() + "', "
						+ ex.getMessage());
			}
		} else {
            // When known-outcome-style is present it takes precedence, and any outcome-style on
            // the same element is ignored.
            if (knownStyle != null) {
                String unknownStyle = xr.getAttribute("unknown-outcome-style");
				try {
					inst.addOutcome(new AttributeOutcome(attrId,
                                                         OutcomeStyle.fromString(knownStyle),
                                                         OutcomeStyle.fromString(unknownStyle)));
				} catch (IllegalArgumentException ex) {
					throw new InvalidRequestException(
							"Invalid outcome style specified for attribute '"
									+ attrId + "'.");
				}
            }
            else {
                try {
                    // The single-style constructor is used when only outcome-style was given.
                    inst.addOutcome(new AttributeOutcome(attrId, OutcomeStyle.fromString(outStyle)));
                } catch (IllegalArgumentException ex) {
                    throw new InvalidRequestException(
                            "Invalid outcome style specified for attribute '"
                                    + attrId + "'.");
                }
            }

            // An outcome request carries no value, so any content of the element is skipped.
            xr.skip();
        }
	}

	public static void parseRelationship(XMLWalker xr, AssessEntityInstance inst) {
		String relId = xr.getAttribute("id");
		String outStyle = xr.getAttribute("outcome-style", null);
        String knownStyle = xr.getAttribute("known-outcome-style", null);

		// No outcome style given, so this is a value rather than an outcome
		if (outStyle == null && knownStyle == null) {
			// Just add the relation to the instance
			ArrayList<String> targets = new ArrayList<String>();
			String elName;
			// Every child must be a target element; each instance-id is collected in document
			// order, and a relationship with no targets is set to an empty list.
			while ((elName = xr.enterElement()) != null) {
				if (!elName.equals("target"))
					throw new InvalidRequestException(
							"invalid element in relationship specification '"
									+ relId + "' in entity instance '" + inst.getIdentifier().toString() + "'");
				String targetEnt = xr.getAttribute("instance-id");
				targets.add(targetEnt);
				xr.leaveElement();
			}
			inst.setRelationships(relId, targets);
		} else {
            if (knownStyle != null ) {
                // A known-outcome-style without an unknown-outcome-style is rejected explicitly
                // before any outcome is built.
                String unknownStyle = xr.getAttribute("unknown-outcome-style", null);

                // There was a known-outcome-style but no unknown-outcome-style
                if (unknownStyle == null )
                    throw new InvalidRequestException(
                            "Expected attribute 'unknown-outcome-style' for relationship outcome '"
                            + relId + "'.");
                try {
                    inst.addOutcome(
                            new RelationshipOutcome(relId,
                                OutcomeStyle.fromString(knownStyle),
                                OutcomeStyle.fromString(unknownStyle)));
                } catch (IllegalArgumentException ex) {
                    throw new InvalidRequestException(
                            "Invalid outcome style specified for relationship '" + relId + "'.");
                }
            }
            else {
                try {
                    inst.addOutcome(
                            new RelationshipOutcome(relId, OutcomeStyle.fromString(outStyle)));
                } catch (IllegalArgumentException ex) {
                    throw new InvalidRequestException(
                            "Invalid outcome style specified for relationship '" + relId + "'.");
                }
            }
		}
	}

    @Override
    public AssessData parse(XMLWalker xr, AbstractServiceAction action) {
        try {
            // Every instance parsed below is attached under this new AssessData's global instance.
            AssessData data = new AssessData();
            parseInstanceContents(xr, data.getGlobalEntityInstance(), action.getTimeZone());
            return data;
        } catch ( XMLWalkerException ex) {
            // Walker errors are rethrown as InvalidRequestException, keeping the message and the
            // cause.
            throw new InvalidRequestException( ex.getMessage(), ex);
        }
    }

	public static void parseEntityList(XMLWalker xr,
										AssessEntityInstance parent,
										TimeZone tz) {
		String entId = xr.getAttribute("id");
        // The inferred attribute defaults to "false", so an entity element without it has its
        // instances parsed.
        Boolean isInferred =
                (Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN,
                                                        xr.getAttribute("inferred", "false"),
                                                        null);

        // When inferred is true, the whole entity element is skipped without reading its
        // instances.
        if (!isInferred) {
            String elName;
            boolean hasInstances = false;
            while ((elName = xr.enterElement()) != null) {
                if (!elName.equals("instance"))
                    throw new InvalidRequestException("Unexpected element. Expected: instance. Actual: " + elName);

                parseEntityInstance(xr, parent, entId, tz);
                xr.leaveElement();
                hasInstances = true;        // an entity element was supplied and one or more instance elements were supplied
            }

            // supply an entity element but no instance elements, this indicates each containment
            // relationship must be set to the empty set.
            if (!hasInstances) {
                // An entity element with no instance elements, such as an empty entity element
                // with some id, marks the parent as having no known children of that entity.
                parent.setNoKnownChildren(entId);
            }
        } else {
            // If inferred="true" then the elements are redundant.
            xr.skip();
        }

	}

	public static void parseEntityInstance(XMLWalker xr, AssessEntityInstance parent, String entId, TimeZone tz) {
		String instId = xr.getAttribute("id");

		// The new instance is registered with the owning AssessData under the parent's identifier
		// before its contents are parsed, so entities nested inside it are added with this
		// instance as their parent.
		AssessEntityInstance inst = parent.getOwner().addEntityInstance(parent.getIdentifier(), entId, instId);

		parseInstanceContents(xr, inst, tz);
	}

	public static void parseInstanceContents(XMLWalker xr, AssessEntityInstance inst, TimeZone tz) {
		String name;
		// The loop ends when enterElement returns null, meaning no child elements remain; each
		// handler reads its element before leaveElement is called at the bottom of the loop.
		while ((name = xr.enterElement()) != null) {
			if (name.equals("entity"))
				parseEntityList(xr, inst, tz);
			else if (name.equals("attribute"))
				parseAttribute(xr, inst, tz);
			else if (name.equals("relationship"))
				parseRelationship(xr, inst);
			else
				throw new InvalidRequestException("unexpected tag '" + name
						+ "' in entity instance '" + inst.getIdentifier().toString() + "'");

			xr.leaveElement();
		}
	}

}
