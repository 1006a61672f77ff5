package com.oracle.determinations.server.rest.batch.v12_2_7;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.server.assess.AssessResult;
import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;
import com.oracle.determinations.server.assess.data.AssessEntityInstanceIdentifier;
import com.oracle.determinations.server.assess.data.AttributeOutcome;
import com.oracle.determinations.server.assess.data.RelationshipOutcome;
import com.oracle.determinations.server.batch.BatchCase;
import com.oracle.determinations.server.batch.event.BatchEvent;
import com.oracle.determinations.server.rest.batch.CaseWriter;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.io.StringWriter;
import java.util.Date;
import java.util.List;

/**
 * Writes one assessed case of a batch response in the shape of the 12.2.7 request: "@id", the
 * requested attribute outcomes by name, relationship outcomes as arrays of target ids, the
 * contained instances under the name of their containment relationship, and the case's errors and
 * warnings under "@errors" and "@warnings". Values are written as the request gives them: an
 * unknown value is null, an uncertain one {}, a changing one {"value": base, "date": value, ...}.
 */
public class CaseWriter1227 implements CaseWriter {

  @Override
  public JSONObject writeCase(BatchCase responseCase) {
    StringWriter out = new StringWriter();
    writeCase(new JSONWriter(out), responseCase);
    return new JSONObject(out.toString());
  }

  @Override
  public void writeCase(JSONWriter w, BatchCase responseCase) {
    w.object();
    w.key("@id").value(responseCase.getId());

    if (responseCase.hasOutputData()) {
      AssessResult result = responseCase.getOutputData();
      writeInstanceContent(w, result.getSession().getGlobalEntityInstance(), result.getData());
    }

    if (responseCase.hasErrorEvents()) {
      w.key("@errors");
      writeEvents(w, responseCase.getErrorEvents());
    }
    if (responseCase.hasWarningEvents()) {
      w.key("@warnings");
      writeEvents(w, responseCase.getWarningEvents());
    }
    w.endObject();
  }

  private static void writeEvents(JSONWriter w, List<? extends BatchEvent> events) {
    w.array();
    for (BatchEvent event : events) {
      w.object();
      w.key("@type").value(event.getName());
      w.key("@entity").value(event.getEntityId());
      if (event.hasInstanceId())
        w.key("@instance").value(event.getInstanceId());
      w.key("@message").value(event.getMessage());
      w.endObject();
    }
    w.endArray();
  }

  /**
   * Writes the outcomes of one instance, then its contained instances that carry outcomes.
   */
  private static void writeInstanceContent(JSONWriter w, EntityInstance inst, AssessData data) {
    Entity ent = inst.getEntity();
    AssessEntityInstance assessInst = findInstance(data, inst);

    if (assessInst != null) {
      for (AttributeOutcome outcome : assessInst.getAttributeOutcomes().values()) {
        Attribute attr = ent.getAttribute(outcome.getId());
        w.key(outcome.getId());
        writeValue(w, attr.getValue(inst));
      }
      for (RelationshipOutcome outcome : assessInst.getRelationOutcomes().values()) {
        Relationship rel = ent.getRelationship(outcome.getId());
        w.key(outcome.getId());
        if (rel.isKnown(inst)) {
          w.array();
          for (EntityInstance target : rel.getKnownTargets(inst))
            w.value(target.getName());
          w.endArray();
        } else if (rel.isUncertain(inst)) {
          w.object().endObject();
        } else {
          w.value(null);
        }
      }
    }

    for (Relationship rel : ent.getRelationships()) {
      if (!rel.isContainmentRelationship() || !rel.isPrimaryDirection() || rel.getSourceEntity() != ent)
        continue;
      List<EntityInstance> children = inst.getChildren(rel.getTargetEntity());
      if (children.isEmpty() || !hasOutcomes(data, rel.getTargetEntity()))
        continue;
      w.key(rel.getName()).array();
      for (EntityInstance child : children) {
        AssessEntityInstance assessChild = findInstance(data, child);
        w.object();
        w.key("@id").value(assessChild != null ? assessChild.getIdentifier().getInstanceId() : child.getName());
        writeInstanceContent(w, child, data);
        w.endObject();
      }
      w.endArray();
    }
  }

  /**
   * @return whether outcomes were asked of any instance of the entity or of entities below it
   */
  private static boolean hasOutcomes(AssessData data, Entity entity) {
    for (AssessEntityInstance inst : data.getInstances(entity.getName())) {
      if (!inst.getAttributeOutcomes().isEmpty() || !inst.getRelationOutcomes().isEmpty())
        return true;
    }
    for (Entity child : entity.getChildEntities()) {
      if (hasOutcomes(data, child))
        return true;
    }
    return false;
  }

  /**
   * The case's instance for a session instance. The global instance of a case carries the case
   * id, so it is taken as the data's global instance rather than by identifier.
   */
  private static AssessEntityInstance findInstance(AssessData data, EntityInstance inst) {
    if (inst.getEntity() == inst.getEntity().getRulebase().getGlobalEntity())
      return data.getGlobalEntityInstance();
    AssessEntityInstanceIdentifier ident = new AssessEntityInstanceIdentifier(inst);
    return data.hasInstance(ident) ? data.getInstance(ident) : null;
  }

  static void writeValue(JSONWriter w, Object value) {
    if (value == null) {
      w.value(null);
    } else if (value == Uncertain.INSTANCE) {
      w.object().endObject();
    } else if (value instanceof TemporalValue) {
      TemporalValue tv = (TemporalValue) value;
      w.object();
      w.key("value");
      writeValue(w, tv.getValue(0));
      for (int i = 1; i < tv.size(); i++) {
        w.key(tv.getDate(i).toString());
        writeValue(w, tv.getValue(i));
      }
      w.endObject();
    } else if (value instanceof Boolean || value instanceof Number || value instanceof String) {
      w.value(value);
    } else if (value instanceof YearMonthDay || value instanceof TimeOfDay) {
      w.value(value.toString());
    } else if (value instanceof Date) {
      w.value(DateTimeFormatter.formatISOGMT((Date) value));
    } else {
      w.value(value.toString());
    }
  }

  /**
   * Writes an example of a case in the response: its id and one example value for each outcome
   * that may be asked of the global entity.
   */
  @Override
  public void writeExample(JSONWriter w, Rulebase engineRulebase) {
    w.object();
    w.key("@id").value("example-id");
    for (Attribute attribute : engineRulebase.getGlobalEntity().getAttributes()) {
      if (attribute.hasPublicName() && attribute.getInferencingType().isInferred()) {
        w.key(attribute.getName());
        w.value(getExampleValue(attribute.getValueType()));
      }
    }
    w.endObject();
  }

  private static Object getExampleValue(byte valueType) {
    switch (valueType) {
    case AttributeType.BOOLEAN:
      return Boolean.TRUE;
    case AttributeType.NUMBER:
    case AttributeType.CURRENCY:
      return 1;
    case AttributeType.DATE:
      return "2017-01-01";
    case AttributeType.DATETIME:
      return "2017-01-01T10:33:45";
    case AttributeType.TIME_OF_DAY:
      return "10:33:45";
    default:
      return "text value";
    }
  }
}
