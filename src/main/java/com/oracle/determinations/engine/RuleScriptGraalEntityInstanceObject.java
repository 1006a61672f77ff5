/*
 * Wraps one entity instance for script code, so the script can read and write its attributes and
 * relationships by name through the Graal session context. The proxy field holds the script-side
 * object set after construction; other wrappers return that proxy when they hand this instance to
 * the script. Reads first run a pending think step, check read permission and convert the value
 * for the script. Writes check write permission and delegate to the context. Both methods catch
 * exceptions and return a script error value instead of throwing.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RuleScriptException;

import java.util.ArrayList;
import java.util.List;

public class RuleScriptGraalEntityInstanceObject implements
                                            RuleScriptEntityInstanceObject {
  RuleScriptGraalSessionContext context;
  EntityInstance instance;
  Object proxy;

  RuleScriptGraalEntityInstanceObject(RuleScriptGraalSessionContext
                                      context,
                                      EntityInstance instance) {
    this.context = context;
    this.instance = instance;
  }

  public void setProxy(Object proxy) {
    this.proxy = proxy;
  }

  /* Describe the entity instance, with its identifying value if any */
  @Override
  public String toString() {
    Entity ent = instance.getEntity();
    // Entities without a public name use a generic label; an instance prints as "[person 42]" when
    // the entity has an identifying attribute and as "[person]" when it has none.
    String name = ent.hasPublicName() ? ent.getName() : "EntityInstance";
    Attribute attr = instance.getEntity().getIdentifyingAttribute();
    if (attr != null) {
      return "[" + name + " " + attr.getFormattedValue(instance) + "]";
    }
    return "[" + name + "]";
  }

  /* Read an attribute or relationship of this entity instance */
  public Object readAttribute(String name) {
    try {
      /* Think if needed so that we don't pick up non-canonical state */
      if (instance.getSession().isThinkRequired()) {
        instance.getSession().thinkStep();
      }

      /* Read attribute */
      Attribute attr = instance.getEntity().getAttribute(name);
      if (attr != null) {
        context.validateReadFromName(name);
        Object v = attr.getValue(instance);
        return context.wrapTruffleValue(v);
      }
      Relationship reln =
                instance.getEntity().getRelationship(name);
      if (reln != null) {
        // Containment relationships get a wrapper with no read permission check here; a write
        // check happens only when update is called on it.
        if (reln.isContainmentRelationship()) {
          /* Return a tunnelling containment object */
          return context.runtime.
                 wrapContainment(new RuleScriptGraalContainmentRelationshipObject(context,
                                                                                  this.instance,
                                                                                  reln));
        }
        context.validateReadFromName(name);
        // An unknown relationship and a null target list both read as undefined; otherwise the
        // targets come back as an array of instance proxies.
        if (!reln.isKnown(this.instance)) {
          return context.undefinedValue;
        }
        List<EntityInstance> instances =
                  reln.getAllTargets(this.instance);
        if (instances == null) {
          return context.undefinedValue;
        }
        ArrayList<Object> result = new ArrayList<Object>();
        for (int idx = 0; idx < instances.size(); idx++) {
          result.add(context.fromEntityInstance(instances.get(idx)).proxy);
        }
        return this.context.runtime.arrayConstructor(result);
      }
      // A name that is neither an attribute nor a relationship returns an error value rather than
      // throwing.
      return this.context.
             runtime.errorConstructor("'" + name + "' is not an " +
                                      "attribute or relationship of " +
                                      instance.getEntity().getName());
    }
    catch (Exception ex) {
      return this.context.runtime.errorConstructor(ex.getMessage());
    }
  }

  public Object writeAttribute(String name, Object value) {
    try {
      // A wrapper without an instance ignores writes and returns null.
      if (this.instance == null) {
          return null;
      }

      /* Set attribute value */
      Attribute attr = instance.getEntity().getAttribute(name);
      if (attr != null) {
        this.context.validateWriteToName(name);
        this.context.setAttributeValue(this.instance, attr, value);
        return null;
      }
      Relationship reln =
                instance.getEntity().getRelationship(name);
      if (reln == null) {
        throw new
        RuleScriptException("'" + name + "' is not a " +
                            "attribute or relationship of " +
                            instance.getEntity().getName());
      }
      // Children of a containment relationship can be replaced only as a whole, through the
      // containment object's update, which keys them by identifying attribute.
      if (reln.isContainmentRelationship()) {
        throw new RuntimeException("Containment relationships can only " +
                                   "be updated through the update() method.");
      }
      this.context.validateWriteToName(name);
      this.context.setRelationshipTargets(this.instance, reln, value);
      return null;
    }
    catch (Exception ex) {
      return this.context.runtime.errorConstructor(ex.getMessage());
    }
  }
}
