/*
 * Answers a list-goals request by reading an optional show-version flag from the
 * list-goals-request element and then describing the goal attributes of the latest rulebase. The
 * response holds optional version info, then one entity element per entity that has goal
 * attributes. Each goal attribute is listed with its id, its question-form text in the request
 * language, and its type.
 */
package com.oracle.determinations.server.services.assess.v12_2;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.InferencingType;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.DeterminationsServerSerializationException;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.RulebaseXmlUtils;
import com.oracle.determinations.server.services.assess.AssessActionUtils;
import com.oracle.determinations.server.services.assess.v11_0.xml.AssessXmlUtils11;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.ArrayList;
import java.util.List;

public final class ListGoalsAction122 extends AbstractServiceAction {

    public static final String NAME = "ListGoals";

    /**
     * Passes NAME, the action string resolved from the parent service, and the "list-goals"
     * element name to the base action.
     */
    public ListGoalsAction122(final NativeService parent) {
        super(parent, NAME, getAction(parent), "list-goals");
    }

    public static String getAction(final NativeService parent) {
        return AssessActionUtils.getAction(parent, NAME);
    }

    @Override
    public XMLStringBufferWriter process(final DSSoapRequest request) {
        if (request == null) {
            throw new DeterminationsServerException("There is no request to process");
        }

        // The language is stored before any writing because writeAttributeGoals uses it to pick
        // the question text.
        language = getLanguage(request);

        final XMLWalker xr = request.getPayload();
        
        // show-version defaults to "false", and parseBoolean treats any value other than a
        // case-insensitive "true" as false. The element is left straight away because nothing else
        // in the request is read.
        xr.enterRequiredElement("list-goals-request");
        final boolean showVersion = Boolean.parseBoolean(xr.getAttribute("show-version", "false"));
        xr.leaveElement(); // list-goals-request

        // Get the latest rulebase
        final InterviewRulebase interviewRulebase = service.getLatestRulebase();

        final XMLStringBufferWriter xw = new XMLStringBufferWriter();
        xw.setCurrentPrefix(service.getNamspacePrefix());

        xw.openElement("list-goals-response");

        if (showVersion) {
            RulebaseXmlUtils.writeRulebaseVersionInfo(interviewRulebase, xw);
        }

        // Entities are visited in rulebase order, and entities without goal attributes add nothing
        // to the response.
        for (Entity ent : interviewRulebase.getRulebase().getEntities()) {
            writeEntityGoals(xw, ent, language);
        }

        xw.closeElement("list-goals-response");

        return xw;
    }

    // Writes goal attributes from a particular entity as under an <entity> node
    public static void writeEntityGoals(final XMLStringBufferWriter xw, final Entity entity, final String language) {
        // iterate through all of the atributes, accumulating a list of only the goal attributes
        final List<Attribute> attrs = new ArrayList<Attribute>();
        for (Object obj : entity.getAttributes()) {
            Attribute attr = (Attribute)obj;

            // Only attributes whose inferencing type is GOAL_ATTR are collected, so an entity with
            // none is skipped entirely.
            if (attr.getInferencingType().equals(InferencingType.GOAL_ATTR)) {
                attrs.add(attr);
            }
        }

        // if there are one or more goal attributes on this entity write the <entity> element and <attribute> entries
        if (attrs.size() > 0) {
            xw.openElement("entity", new String[] {"entity-id"}, new String[] {entity.getName()});
            writeAttributeGoals(xw, attrs, language);
            xw.closeElement("entity");
        }
    }

    // Writes the goal attribute list under an <entity> node
    public static void writeAttributeGoals(final XMLStringBufferWriter xw, final List<Attribute> attributes, final String language) {
        for (Attribute attr : attributes) {
            try {
                String[] xmlAttrs = new String[] {"id", "text", "type"};
                String[] vals = new String[] {
                        attr.getName(), attr.getStaticText(language, SentenceForm.QUESTION),
                        AssessXmlUtils11.getTypeString(attr.getValueType())
                };

                xw.writeElement("attribute", xmlAttrs, vals, null);
            } catch (IllegalArgumentException ex) {
                throw new DeterminationsServerSerializationException(ex.getMessage(), ex);
            }
        }
    }
}
