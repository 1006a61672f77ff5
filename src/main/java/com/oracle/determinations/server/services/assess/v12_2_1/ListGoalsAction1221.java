/*
 * Answers a list-goals request by reading an optional show-version flag from the payload, then
 * writing a list-goals-response from the latest rulebase. The response holds one entity element
 * for each entity that has goal attributes, with one attribute element per goal. process drives
 * the flow: writeEntityGoals keeps only the attributes whose inferencing type is GOAL_ATTR and
 * passes them to writeAttributeGoals, which writes each one's id, question text and value type.
 * Both helpers are static and get the writer and language as arguments, so they use no instance
 * state.
 */
package com.oracle.determinations.server.services.assess.v12_2_1;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.InferencingType;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.SOAPServiceRequest;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.DeterminationsServerSerializationException;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.RulebaseXmlUtils;
import com.oracle.determinations.server.services.assess.AssessActionUtils;
import com.oracle.determinations.server.services.assess.AssessXmlUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.ArrayList;
import java.util.List;

public final class ListGoalsAction1221 extends AbstractServiceAction {

  public static final String NAME = "ListGoals";

  public ListGoalsAction1221(final NativeService parent) {

    super(parent, NAME, getAction(parent), "list-goals");
  }

  public static String getAction(final NativeService parent) {

    return AssessActionUtils.getAction(parent, NAME);
  }

  @Override
  public XMLStringBufferWriter process(final SOAPServiceRequest request) {

    if (request == null) {
      throw new DeterminationsServerException("There is no request to process");
    }
    this.language = getLanguage(request);

    final XMLWalker xr = request.getPayload();
    xr.enterRequiredElement("list-goals-request");
    // The attribute defaults to "false". parseBoolean gives true only for "true" in any letter
    // case, so a value such as "yes" or "1" leaves the version info out.
    final boolean showVersion =
        Boolean.parseBoolean(xr.getAttribute("show-version", "false"));

    // Only the attribute of the request element is read, so any child content it has is not used.
    xr.leaveElement();

    final InterviewRulebase interviewRulebase = this.service.getLatestRulebase();

    final XMLStringBufferWriter xw = new XMLStringBufferWriter();
    xw.setCurrentPrefix(this.service.getNamespacePrefix());
    xw.openElement("list-goals-response");

    if (showVersion) {
      // Version info is written before any entity, so it comes first inside the response element.
      RulebaseXmlUtils.writeRulebaseVersionInfo(interviewRulebase, xw);
    }

    for (final Entity ent : interviewRulebase.getRulebase().getEntities()) {
      writeEntityGoals(xw, ent, this.language);
    }

    xw.closeElement("list-goals-response");

    return xw;
  }

  public static void writeEntityGoals(final XMLStringBufferWriter xw,
      final Entity entity, final String language) {

    final List<Attribute> attrs = new ArrayList<>();
    for (final Object obj : entity.getAttributes()) {
      final Attribute attr = (Attribute) obj;
      if (attr.getInferencingType().equals(InferencingType.GOAL_ATTR)) {
        attrs.add(attr);
      }
    }

    // An entity with no goal attributes writes nothing, so the response never holds an empty
    // entity element.
    if (attrs.size() > 0) {
      xw.openElement("entity", new String[] {"entity-id"},
          new String[] {entity.getName()});

      writeAttributeGoals(xw, attrs, language);

      xw.closeElement("entity");
    }
  }

  public static void writeAttributeGoals(final XMLStringBufferWriter xw,
      final List<Attribute> attributes, final String language) {

    for (final Attribute attr : attributes) {

      try {
        final String[] xmlAttrs = {"id", "text", "type"};
        // The text is the attribute's static text in question form for the given language.
        final String[] vals = {attr.getName(),
            attr.getStaticText(language, SentenceForm.QUESTION),
            AssessXmlUtils.getTypeString(attr.getValueType())};

        xw.writeElement("attribute", xmlAttrs, vals, null);
      } catch (final IllegalArgumentException ex) {
        throw new DeterminationsServerSerializationException(ex.getMessage(), ex);
      }
    }
  }
}
