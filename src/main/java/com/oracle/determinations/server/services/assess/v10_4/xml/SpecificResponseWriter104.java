/*
 * Builds the XML assess response in the specific layout, where element names come from the
 * rulebase. Each instance element is named after its entity, each child set is 'list-' plus the
 * entity name, and attributes and relationships use their own names. writeResponse and
 * writeGlobalInstance set up the document. writeInstanceContent then recurses through child sets
 * via writeChildEntitySet and writeEntityInstance. Relationships are grouped under a
 * 'relationships' element, and those without an outcome are listed only when they are user set.
 */
package com.oracle.determinations.server.services.assess.v10_4.xml;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.server.assess.AssessResult;
import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;
import com.oracle.determinations.server.assess.data.AssessEntityInstanceIdentifier;
import com.oracle.determinations.server.assess.data.AttributeOutcome;
import com.oracle.determinations.server.assess.data.RelationshipOutcome;
import com.oracle.determinations.server.exceptions.UnknownEntityInstanceException;
import com.oracle.determinations.server.services.assess.AssessAction;
import com.oracle.determinations.server.services.assess.AssessResponseWriter;
import com.oracle.determinations.server.services.assess.v10_0.xml.AssessXmlUtils10;
import com.oracle.determinations.server.services.assess.v10_2.xml.AssessXmlUtils102;
import com.oracle.determinations.server.util.format.AttributeValueFormatUtils;
import com.oracle.determinations.server.util.xml.XmlAttributes;
import com.oracle.determinations.server.util.xml.XmlStringWriter;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SpecificResponseWriter104 implements AssessResponseWriter {

  @Override
  public XmlStringWriter writeResponse(AssessAction action, AssessResult result, String xmlRulebaseId) {
    // A result with error events produces only a fault document, with events included as the
    // config says.
    if (result.getErrorEvents().size() > 0) {
      return AssessXmlUtils102.writeErrorEventFault(action, result.getErrorEvents(), result.getConfig().showEvents());
    }
    XmlStringWriter xw = new XmlStringWriter();
    xw.setCurrentPrefix(action.getParentService().getNamspacePrefix());
    xw.openElement("assess-response");

    if (result.getConfig().showEvents()) {
      AssessXmlUtils102.writeAssessResponseEvents(result, xw);
    }

    writeGlobalInstance(xw, result);

    xw.closeElement("assess-response");
    return xw;
  }

  public static void writeGlobalInstance(XmlStringWriter xw, AssessResult result) {
    xw.openElement("global-instance");

    // Properties of the global entity are appended after its content, so they come last inside
    // 'global-instance'.
    writeInstanceContent(xw, result.getSession().getGlobalEntityInstance(), result.getData(), result.getConfig().showProperties());

    if (result.getConfig().showProperties()) {
      AssessXmlUtils10.writeProperties(result.getSession().getRulebase().getGlobalEntity().getProperties(), xw);
    }
    xw.closeElement("global-instance");
  }

  public static void writeChildEntitySet(XmlStringWriter xw, EntityInstance parentInst, Entity childEnt,
          AssessData data, boolean showProps) {
    List childInsts = parentInst.getChildren(childEnt);
    // An empty child set is written only when containment is complete, so an empty 'list-' element
    // means there are no instances, not that the count is unknown.
    boolean writeChildren = childInsts.size() > 0 || parentInst.isContainmentComplete(childEnt);
    if (writeChildren) {
      // The list element always carries the entity's inferred flag, because every child set passes
      // through here with no inferred filter.
      xw.openElement("list-" + childEnt.getName(), new String[]{"inferred"}, new String[]{AttributeValueFormatUtils.toXmlString(Boolean.valueOf(childEnt.isInferred()), (byte) 1)});
      for (Object obj : childInsts) {
        writeEntityInstance(xw, (EntityInstance) obj, data, showProps);
      }
      if (showProps) {
        AssessXmlUtils10.writeProperties((childEnt.getProperties()), xw);
      }
      xw.closeElement("list-" + childEnt.getName());
    }
  }

  public static void writeEntityInstance(XmlStringWriter xw, EntityInstance inst, AssessData data, boolean showProps) {
    // The element name is the entity name and the id attribute is the instance name, so two
    // instances of one entity share a tag and differ by id.
    xw.openElement(inst.getEntity().getName(), new String[]{"id"}, new String[]{inst.getName()});
    writeInstanceContent(xw, inst, data, showProps);
    xw.closeElement(inst.getEntity().getName());
  }

  public static void writeRelationship(XmlStringWriter xw, EntityInstance inst,
          Relationship rel, RelationshipOutcome outcome, boolean showProps) {
    XmlAttributes attrs = new XmlAttributes(2);
    // State is tested in the order known, uncertain, unknown, so a known relationship never
    // reports 'uncertain'.
    String state = "unknown";
    if (rel.isKnown(inst)) {
      state = "known";
    }
    else if (rel.isUncertain(inst)) {
      state = "uncertain";
    }
    attrs.add("state", state);
    // The inferred flag appears only for outcomes; plain input relationships carry just their
    // state.
    if (outcome != null) {
      attrs.add("inferred", AttributeValueFormatUtils.toXmlString(rel.isInferred(inst), (byte) 1));
    }

    // Known relationships and outcomes are always written. An unknown relationship with no outcome
    // is written only when isInferred() holds.
    boolean writeRelationship = rel.isKnown(inst) || rel.isInferred() || outcome != null;
    if (writeRelationship) {
      xw.openElement(rel.getName(), attrs);
      List targets = new ArrayList();
      // Only known targets are listed, by instance name, and are passed to the 10.2 helper to be
      // written.
      for (Object obj : rel.getKnownTargets(inst)) {
        targets.add(((EntityInstance) obj).getName());
      }
      AssessXmlUtils102.writeRelationshipTargets(targets, xw);

      if (showProps) {
        AssessXmlUtils10.writeProperties(rel.getProperties(), xw);
      }

      // The decision report follows the targets and properties, and appears only for a requested
      // outcome.
      if (outcome != null) {
        AssessXmlUtils102.writeDecisionReport(outcome.getResult(), xw, showProps);
      }
      xw.closeElement(rel.getName());
    }
  }

  public static void writeAttribute(XmlStringWriter xw, EntityInstance inst, Attribute attr,
          AttributeOutcome outcome, boolean showProps) {
    XmlAttributes attrs = new XmlAttributes(2);
    // type is always written. inferred is added only for an outcome, which also gets a decision
    // report after the value.
    attrs.add("type", AssessXmlUtils10.getTypeString(attr.getValueType()));
    if (outcome != null) {
      attrs.add("inferred", AttributeValueFormatUtils.toXmlString(attr.isInferred(inst), (byte) 1));
    }
    xw.openElement(attr.getName(), attrs);

    AssessXmlUtils10.writeAttributeValue(attr.getValue(inst), attr.getValueType(), xw);
    if (showProps) {
      AssessXmlUtils10.writeProperties(attr.getProperties(), xw);
    }
    if (outcome != null) {
      AssessXmlUtils102.writeDecisionReport(outcome.getResult(), xw, showProps);
    }
    xw.closeElement(attr.getName());
  }

  private static void writeInstanceContent(XmlStringWriter xw, EntityInstance inst, AssessData data, boolean showProps) {
    Entity ent = inst.getEntity();

    AssessEntityInstance assessInst = null;
    try {
      assessInst = data.getInstance(new AssessEntityInstanceIdentifier(inst));
    } catch (UnknownEntityInstanceException ex) {
      Logger.getLogger(SpecificResponseWriter104.class).info("Found entity instance '" + ent.getName()
              + "[" + inst.getName() + "]' that wasn't provided in the request.");
    }

    // Attributes already written as outcomes are collected so that the second loop does not repeat
    // them; List.contains compares the Attribute objects and scans the list on each check.
    List outcomeAttrs = new ArrayList();
    if (assessInst != null) {
      for (Object obj : assessInst.getAttributeOutcomes().values()) {
        AttributeOutcome outcome = (AttributeOutcome) obj;
        Attribute attr = ent.getAttribute(outcome.getId());
        writeAttribute(xw, inst, attr, outcome, showProps);
        outcomeAttrs.add(attr);
      }
    }
    for (Object obj : ent.getAttributes()) {
      Attribute attr = (Attribute) obj;
      // A non-outcome attribute appears only when its value is known and was not inferred.
      if (!attr.isInferred(inst) && !attr.isUnknown(inst) && !outcomeAttrs.contains(attr)) {
        writeAttribute(xw, inst, attr, null, showProps);
      }
    }

    // relationships go to a separate writer so the element is only emitted when non-empty
    XmlStringWriter xwRel = new XmlStringWriter();
    // The separate writer copies the prefix so that the relationship elements match the rest of
    // the document.
    xwRel.setCurrentPrefix(xw.getCurrentPrefix());
    boolean hasContent = false;
    xwRel.openElement("relationships");
    if (assessInst != null) {
      for (Object obj : assessInst.getRelationOutcomes().values()) {
        RelationshipOutcome outcome = (RelationshipOutcome) obj;
        Relationship rel = ent.getRelationship(outcome.getId());
        writeRelationship(xwRel, inst, rel, outcome, showProps);
        hasContent = true;
      }
    }
    for (Object obj : ent.getRelationships()) {
      Relationship rel = (Relationship) obj;
      // Besides being non-containment and known, a non-outcome relationship must be user set to
      // appear; containment is expressed by the child lists below.
      if (!rel.isContainmentRelationship() && rel.isKnown(inst) && rel.isUserSet(inst)
              && (assessInst == null || !assessInst.getRelationOutcomes().containsKey(rel.getName()))) {
        writeRelationship(xwRel, inst, rel, null, showProps);
        hasContent = true;
      }
    }
    xwRel.closeElement("relationships");
    // Every relationship that sets hasContent is one writeRelationship actually writes, since
    // outcomes and known relationships always pass its test, so an empty wrapper is never copied
    // in.
    if (hasContent) {
      xw.rawWrite(xwRel);
    }

    for (Object obj : ent.getChildEntities()) {
      Entity childEnt = (Entity) obj;
      // Every child entity of the rulebase is passed on, and writeChildEntitySet decides from its
      // children and containment whether anything is written.
      writeChildEntitySet(xw, inst, childEnt, data, showProps);
    }
  }
}
