/*
 * Builds the XML assess response in the generic layout, where each entity set is an 'entity'
 * element and each instance is an 'instance' element, both named by an id attribute. When the
 * result has error events, writeResponse returns a fault instead. Otherwise it wraps the optional
 * events and the global instance in 'assess-response'. writeGlobalInstance, writeEntitySet,
 * writeEntityInstance and writeInstanceContent call one another to recurse down the instance tree.
 * The request data tells them which attributes and relationships have outcomes to report. The
 * attribute and relationship elements themselves are written by the 10.2 generic writer.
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
import com.oracle.determinations.server.services.assess.v10_2.xml.GenericResponseWriter102;
import com.oracle.determinations.server.services.assess.v10_2.xml.SpecificResponseWriter102;
import com.oracle.determinations.server.util.format.AttributeValueFormatUtils;
import com.oracle.determinations.server.util.xml.XmlStringWriter;

import java.util.List;

import org.apache.log4j.Logger;

public final class GenericResponseWriter104 implements AssessResponseWriter {

  @Override
  public XmlStringWriter writeResponse(AssessAction action, AssessResult result, String xmlRulebaseId) {
    // Any error event short-circuits the response: no partial results are written, only the fault,
    // which includes the events when the config asks for them.
    if (result.getErrorEvents().size() > 0) {
      return AssessXmlUtils102.writeErrorEventFault(action, result.getErrorEvents(),
              result.getConfig().showEvents());
    }
    XmlStringWriter xw = new XmlStringWriter();
    // The prefix is set before the first element is opened, so every element below carries the
    // service's namespace prefix.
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

    // The final true means that child entity sets reached from here are written whether or not
    // they are inferred, and each entity element gets an inferred flag.
    writeInstanceContent(xw, result.getSession().getGlobalEntityInstance(), result.getData(),
            result.getConfig().showProperties(), true);

    if (result.getConfig().showProperties()) {
      AssessXmlUtils10.writeProperties(result.getSession().getRulebase().getGlobalEntity().getProperties(), xw);
    }
    xw.closeElement("global-instance");
  }

  public static void writeEntitySet(XmlStringWriter xw, EntityInstance parent, Entity childEnt,
          AssessData data, boolean showProps, boolean writeInferredEnt) {
    List children = parent.getChildren(childEnt);
    // A set is written when it has children, or when containment is complete with none; the empty
    // element then says the list is known to be empty. A childless set whose containment is
    // incomplete is left out entirely.
    boolean writeChildren = children.size() > 0 || parent.isContainmentComplete(childEnt);
    if (writeChildren) {
      if (writeInferredEnt) {
        xw.openElement("entity", new String[]{"id", "inferred"},
                new String[]{childEnt.getName(), AttributeValueFormatUtils.toXmlString(Boolean.valueOf(childEnt.isInferred()),
                  (byte) 1)});
      }
      else {
        xw.openElement("entity", new String[]{"id"}, new String[]{childEnt.getName()});
      }
      for (Object obj : children) {
        writeEntityInstance(xw, (EntityInstance) obj, data, showProps, writeInferredEnt);
      }
      if (showProps) {
        AssessXmlUtils10.writeProperties((childEnt.getProperties()), xw);
      }
      xw.closeElement("entity");
    }
  }

  public static void writeEntityInstance(XmlStringWriter xw, EntityInstance inst, AssessData data,
          boolean showProps, boolean writeInferredEnt) {
    xw.openElement("instance", new String[]{"id"}, new String[]{inst.getName()});
    writeInstanceContent(xw, inst, data, showProps, writeInferredEnt);
    xw.closeElement("instance");
  }

  public static void writeInstanceContent(XmlStringWriter xw, EntityInstance inst,
          AssessData data, boolean showProps, boolean writeInferredEnt) {
    Entity ent = inst.getEntity();

    AssessEntityInstance assessInst = null;
    try {
      // When the request did not supply this instance, the lookup throws. The exception is logged
      // and assessInst stays null, so only the values the engine holds are written below.
      assessInst = data.getInstance(new AssessEntityInstanceIdentifier(inst));
    } catch (UnknownEntityInstanceException ex) {
      Logger.getLogger(SpecificResponseWriter102.class).info("Found entity instance '" + ent.getName()
              + "[" + inst.getName() + "]' that wasn't provided in the request.");
    }

    // Outcome attributes come first, each passed with its outcome to the 10.2 writer.
    if (assessInst != null) {
      for (Object obj : assessInst.getAttributeOutcomes().values()) {
        AttributeOutcome outcome = (AttributeOutcome) obj;
        Attribute attr = ent.getAttribute(outcome.getId());
        GenericResponseWriter102.writeAttribute(xw, inst, attr, outcome, showProps);
      }
    }
    // After that comes every other attribute whose value is known and not inferred, with no
    // outcome. The containsKey check stops an outcome attribute from appearing twice.
    for (Object obj : ent.getAttributes()) {
      Attribute attr = (Attribute) obj;
      if (!attr.isUnknown(inst) && !attr.isInferred(inst)
              && (assessInst == null || !assessInst.getAttributeOutcomes().containsKey(attr.getName()))) {
        GenericResponseWriter102.writeAttribute(xw, inst, attr, null, showProps);
      }
    }

    if (assessInst != null) {
      for (Object obj : assessInst.getRelationOutcomes().values()) {
        RelationshipOutcome outcome = (RelationshipOutcome) obj;
        Relationship rel = ent.getRelationship(outcome.getId());
        GenericResponseWriter102.writeRelationship(xw, inst, rel, outcome, showProps);
      }
    }

    // Containment relationships are skipped here because the nested entity sets written last
    // express them.
    for (Object obj : ent.getRelationships()) {
      Relationship rel = (Relationship) obj;
      if (!rel.isContainmentRelationship() && rel.isKnown(inst)) {
        if (!rel.isInferred(inst)
                && (assessInst == null || !assessInst.getRelationOutcomes().containsKey(rel.getName()))) {
          GenericResponseWriter102.writeRelationship(xw, inst, rel, null, showProps);
        }
      }
    }

    for (Object obj : ent.getChildEntities()) {
      Entity childEnt = (Entity) obj;
      // When writeInferredEnt is false, child entities that the rulebase marks inferred are
      // omitted along with all their instances.
      if (writeInferredEnt || !childEnt.isInferred()) {
        writeEntitySet(xw, inst, childEnt, data, showProps, writeInferredEnt);
      }
    }
  }
}
