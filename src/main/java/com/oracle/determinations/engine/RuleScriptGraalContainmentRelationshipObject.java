/*
 * Exposes a containment relationship of one source entity instance to script code: get returns its
 * targets as a script array, and update replaces them wholesale. Both public methods catch every
 * exception and return a script error value, built by the session context's runtime, instead of
 * throwing. update matches incoming records to existing targets by the target entity's identifying
 * attribute. Matched targets are kept and overwritten, unmatched records create new children, and
 * existing targets absent from the input are deleted. copyValues writes each field through the
 * context after a write permission check.
 */
package com.oracle.determinations.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleScriptGraalContainmentRelationshipObject {
  RuleScriptGraalSessionContext context;
  EntityInstance source;
  Relationship reln;

  RuleScriptGraalContainmentRelationshipObject(RuleScriptGraalSessionContext sessionContext,
                                               EntityInstance source,
                                               Relationship reln) {
    this.context = sessionContext;
    this.source = source;
    this.reln = reln;
  }

  /**
   * Each key must name an attribute or a non-containment relationship of the instance's entity.
   * Attributes are looked up first, so a name used for both is written as an attribute. Any other
   * key throws, and update turns that into an error value.
   */
  private void copyValues(EntityInstance ei,
                          HashMap<String, Object> data) {
    for (Map.Entry<String, Object> item : data.entrySet()) {
      String key = item.getKey();
      Object value = item.getValue();

      /* Set attribute value */
      Attribute attr = ei.getEntity().getAttribute(key);
      if (attr != null) {
        this.context.validateWriteToName(attr.getName());
        this.context.setAttributeValue(ei, attr, value);
        continue;
      }
      Relationship reln =
        ei.getEntity().getRelationship(key);
      if (reln != null) {
        if (reln.isContainmentRelationship()) {
          throw new RuntimeException("Unable to set '" + key +
                                     "' as part of an update");
        }
        this.context.validateWriteToName(reln.getName());
        this.context.setRelationshipTargets(ei, reln, value);
        continue;
      }
      throw new
      RuntimeException("'" + key + "' is not a " +
                       "attribute or relationship of " +
                       ei.getEntity().getName());
    }
  }

  /* Returns the targets of the containment relationship */
  public Object get() {
    try {
      // An unknown relationship and a null target list both become the script's undefined value
      // rather than an empty array.
      if (!reln.isKnown(this.source)) {
        return this.context.runtime.undefinedSentinel();
      }
      List<EntityInstance> instances =
                reln.getAllTargets(this.source);
      if (instances == null) {
        return this.context.runtime.undefinedSentinel();
      }
      ArrayList<Object> result = new ArrayList<Object>();
      for (int idx = 0; idx < instances.size(); idx++) {
        // Each target is handed to the script as the proxy of its session context wrapper.
        result.add(context.fromEntityInstance(instances.get(idx)).proxy);
      }

      return this.context.runtime.arrayConstructor(result);
    }
    catch (Exception ex) {
      return this.context.
             runtime.errorConstructor(ex.getMessage());
    }
  }

  /* Internal interface for update */
  private interface ContainerKeyValueInterface {
      /**
       * Shape of each field the script passes in a record: a name and its value.
       */
      String key();
      Object value();
  }

  /* Replaces the targets of the containment relationship */
  public Object update(List<List<ContainerKeyValueInterface>> param) {
    try {
      // The relationship itself must be writable by the running script before anything is changed.
      this.context.validateWriteToName(this.reln.getName());
      Session session = this.source.getSession();
      Entity target = this.reln.getTargetEntity();
      Attribute targetIdent = target.getIdentifyingAttribute();
      if (targetIdent == null) {
        throw new RuntimeException("RuleScripts can only set containment " +
                                   "relationships for entities with an identifying attribute.");
      }

      /* Store existing instances of attribute */
      Map<Object, EntityInstance> existingInstances =
        new HashMap<Object, EntityInstance>();
      // Indexes the current known targets by identifying value. Targets whose value is null are
      // left out, so they are never matched or deleted by this update.
      for (EntityInstance ei : this.reln.getKnownTargets(this.source)) {
        Object v = targetIdent.getValue(ei);
        if (v != null) {
          existingInstances.put(targetIdent.getValue(ei), ei);
        }
      }

      /* Calculate the data */
      List<HashMap<String, Object>> data =
            new ArrayList<HashMap<String, Object>>();
      // Flattens each record's key/value list into a map; if a key repeats, the last value wins.
      for (int idx = 0; idx < param.size(); idx++) {
        List<ContainerKeyValueInterface> fields = param.get(idx);
        HashMap<String, Object> mappedItem =
          new HashMap<String, Object>();
        for (int fidx = 0; fidx < fields.size(); fidx++) {
          ContainerKeyValueInterface kvitem =
            fields.get(fidx);
          mappedItem.put(kvitem.key(), kvitem.value());
        }
        data.add(mappedItem);
      }

      ArrayList<Object> objs = new ArrayList<Object>();

      /* Setup the new instances as a containment relationship */
      /* Note: we must process existingInstances BEFORE we delete */
      for (int idx = 0; idx < data.size(); idx++) {
        HashMap<String, Object> obj = data.get(idx);
        Object v = null;

        /* Look up the identifying attribute value */
        if (!obj.containsKey(targetIdent.getName())) {
          throw new RuntimeException("Identifying attribute for " + target.getText() +
                                     " must be included when updating containment relationship.");
        }
        v = obj.get(targetIdent.getName());
        // Uncertain is treated like null, so every record needs a definite, non-temporal
        // identifying value.
        if (v == null || v == Uncertain.INSTANCE) {
          throw new RuntimeException("Identifying attribute cannot be null or undefined.");
        }
        if (v instanceof TemporalValue) {
          throw new RuntimeException("Identifying attribute cannot be a temporal value.");
        }

        /* Lookup entity instance */
        EntityInstance ei = existingInstances.get(v);
        // Example: with existing targets of ids 1 and 2 and input records of ids 2 and 3, target 2
        // is reused and overwritten, 3 is created under the source, and 1 stays in the map and is
        // deleted below.
        if (ei == null) {
          ei = session.createEntityInstanceInternal(target, this.source);
          this.context.setAttributeValue(ei, targetIdent, v);
        }
        else {
          // Removing the match means a second record with the same id finds nothing and creates a
          // new instance rather than reusing this one.
          existingInstances.remove(v);
        }

        // The record still includes the identifying attribute, so copyValues writes it again along
        // with the other fields.
        this.copyValues(ei, obj);

        objs.add(this.context.fromEntityInstance(ei).proxy);
      }

      /* Delete all undefined instances in existing */
      for (EntityInstance ei: existingInstances.values()) {
        // Whatever is left in the map was not named by any record.
        session.deleteEntityInstanceInternal(ei);
      }

      /* Mark the containment relationship as complete to avoid resets */
      this.source.markContainmentCompleteInternal(true, target);

      /* Signal that a logical think is required as instances were deleted */
      if (existingInstances.size() > 0) {
        // Only deletions request a think here.
        session.requireThink();
      }

      return this.context.
             runtime.arrayConstructor(objs);
    }
    catch (Exception ex) {
      return this.context.
             runtime.errorConstructor(ex.getMessage());
    }
  }
}
