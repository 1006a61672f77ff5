/*
 * Indexes screen templates by id, by attribute and by relationship, and builds automatic screens
 * on demand when no declared screen covers an item. addScreen records each screen in insertion
 * order and by id, and rejects duplicate ids. For question screens it walks the control tree to
 * map each collected attribute and relationship to the screens that hold it. Ids of the form
 * AUTO^ATTR^entity^attribute or AUTO^REL^entity^relationship are parsed back into rulebase items.
 * Attribute or relationship queries with no entry get a one-element list holding a fresh automatic
 * screen. Automatic screens are built on every request and never stored in the indexes.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.interview.engine.exceptions.ScreenLoadingException;
import com.oracle.determinations.interview.engine.exceptions.ScreenNotFoundException;
import com.oracle.determinations.interview.engine.screens.InterviewScreenType;
import com.oracle.determinations.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class ScreenTemplateRegistry {
  /**
   * The prefixes built from this come out as "AUTO^", "AUTO^ATTR^" and "AUTO^REL^". The
   * automatic-screen builders join the entity name and member name with the same delimiter.
   */
  private static final String DELIM = "^";
  private static final String AUTO_SCREEN_ID_PREFIX = "AUTO" + DELIM;
  private static final String AUTO_ATTR_SCREEN_ID_PREFIX = "AUTO" + DELIM + "ATTR" + DELIM;
  private static final String AUTO_REL_SCREEN_ID_PREFIX = "AUTO" + DELIM + "REL" + DELIM;

  private String locale;
  private Rulebase rb;

  /**
   * allScreens keeps insertion order and screensById keeps ids unique. The other two maps hold
   * lists of screens keyed by Attribute or Relationship objects.
   */
  private ArrayList allScreens = new ArrayList();

  private HashMap screensByAttribute = new HashMap();
  private HashMap screensByRelationship = new HashMap();
  private HashMap screensById = new HashMap();

  ScreenTemplateRegistry(Rulebase rb, String locale) {
    this.locale = locale;
    this.rb = rb;
  }

  public String getLocale() { return this.locale; }

  public ScreenTemplate getScreenById(String id) {
    ScreenTemplate s;
    // Any id beginning AUTO^ is always resolved as an automatic screen and never looked up in
    // screensById.
    if (id.startsWith(AUTO_SCREEN_ID_PREFIX)) {
      s = makeAutoScreen(id);
    } else {
      s = (ScreenTemplate)(this.screensById.get(id));
    }

    // An unknown id and an automatic id that cannot be resolved both arrive here as null and are
    // reported as ScreenNotFoundException.
    if (s == null) {
      throw new ScreenNotFoundException(
        "The screen template '" + id + "' does not exist.");
    }
    
    return s;
  }

  @SuppressWarnings("unchecked")
  public List<ScreenTemplate> getScreensForAttribute(Attribute attr) {
    // When the attribute is indexed, the list stored in the index is returned itself. Otherwise a
    // new list holding one newly built automatic screen is returned.
    List screens = (List)(this.screensByAttribute.get(attr));

    if (screens == null) {
      // fake up an auto-screen:
      screens = new ArrayList(1);
      screens.add(makeAutoScreen(attr));
    }

    return screens;
  }

  @SuppressWarnings("unchecked")
  public List<ScreenTemplate> getScreensForRelationship(Relationship rel) {
    List screens = (List)(this.screensByRelationship.get(rel));

    if (screens == null) {
      // fake up an auto-screen:
      screens = new ArrayList(1);
      screens.add(makeAutoScreen(rel));
    }

    return screens;
  }
  
  @SuppressWarnings("unchecked")
  public List<ScreenTemplate> getAllScreens() { return Collections.unmodifiableList(this.allScreens); }

  /** The screens declared in the screen file, in file order. */
  public List<ScreenTemplate> getDeclaredScreens() { return getAllScreens(); }

  /**
   * Automatic screens are made on demand for single attributes and relationships and are not
   * kept, so there are none to list.
   */
  public List<ScreenTemplate> getAutomaticScreens() { return Collections.emptyList(); }

  void addScreen(ScreenTemplate s) {
    // The duplicate check runs before any state changes, so a rejected screen leaves the registry
    // as it was.
    if (this.screensById.containsKey(s.getId())) {
      throw new ScreenLoadingException("screen",
          "a screen with id '" + s.getId() + "' already exists.");
    }
    this.allScreens.add(s);
    this.screensById.put(s.getId(), s);
    
    //Register attributes and relationships contained within the screen
    if(s.getScreenType() == InterviewScreenType.QUESTION)
      registerControls(s);
  }
  
  /**
   * First indexes the screen's own attribute, then each control: attribute controls by attribute,
   * relationship controls by relationship, and ENTITY container controls by their relationship. A
   * screen is added once per matching control, so two controls for the same attribute put that
   * screen into its list twice.
   */
  private void registerControls(ControlTemplateContainer container) 
  {
    if(container instanceof ScreenTemplate) {
      Attribute scrAttr = ((ScreenTemplate) container).getScreenAttribute();
      if(scrAttr != null) {
        ArrayList l = (ArrayList) this.screensByAttribute.get(scrAttr);
        if(l == null) {
          l = new ArrayList();
          screensByAttribute.put(scrAttr, l);
        }
        l.add(container);
      }
    }
    Iterator objIter = container.getControls().iterator();
    while(objIter.hasNext()) {
      Object obj = objIter.next();
      if(obj instanceof AttributeControlTemplate) {
        AttributeControlTemplate ctrl = (AttributeControlTemplate)obj;
        ArrayList l = (ArrayList) this.screensByAttribute.get(ctrl.getAttribute());
        if(l == null) {
          l = new ArrayList();
          screensByAttribute.put(ctrl.getAttribute(), l);
        }
        l.add(ctrl.getScreen());
      }
      else if(obj instanceof RelationshipControlTemplate) {
        RelationshipControlTemplate ctrl = (RelationshipControlTemplate)obj;
        ArrayList l = (ArrayList) this.screensByRelationship.get(ctrl.getRelationship());
        if(l == null) {
          l = new ArrayList();
          screensByRelationship.put(ctrl.getRelationship(), l);
        }
        l.add(ctrl.getScreen());
      }
      else if(obj instanceof ContainerControlTemplate) {
        ContainerControlTemplate ctrl = (ContainerControlTemplate)obj;
        if(ctrl.getControlType() == ControlType.ENTITY) {
          ArrayList l = (ArrayList) this.screensByRelationship.get(ctrl.getRelationship());
          if(l == null) {
            l = new ArrayList();
            screensByRelationship.put(ctrl.getRelationship(), l);
          }
          l.add(ctrl.getScreen());
        }
      }

      // Recursion runs after the type checks, so a container control registers its own
      // relationship and then the controls inside it.
      if(obj instanceof ControlTemplateContainer)
        registerControls((ControlTemplateContainer)obj);
    }
  }

  private ScreenTemplate makeAutoScreen(String autoScreenId) {
    // An id built by the automatic-screen builders, prefix then entity name then member name,
    // splits into four parts. So params[2] names the entity and params[3] names the attribute or
    // relationship.
    String[] params = StringUtils.split(autoScreenId, DELIM);

    if (params.length == 4) {
      Entity ent = this.rb.getEntity(params[2]);
      if (ent != null) {
        // Any four-part AUTO^ id that does not start with the attribute prefix is treated as a
        // relationship id.
        if (autoScreenId.startsWith(AUTO_ATTR_SCREEN_ID_PREFIX)) {
          Attribute attr = ent.getAttribute(params[3]);
          if (attr != null) {
            return makeAutoScreen(attr);
          }
        } else {
          // rel screen
          Relationship rel = ent.getRelationship(params[3]);
          if (rel != null) {
            return makeAutoScreen(rel);
          }
        }
      }
    }

    // A wrong part count, an unknown entity or an unknown member gives null, which getScreenById
    // turns into ScreenNotFoundException.
    return null;
  }

  private static ScreenTemplate makeAutoScreen(Attribute attr) {
    // The id uses the same layout the string overload parses, so getScreenById can rebuild this
    // screen from its id.
    ScreenTemplate screen = new ScreenTemplate(attr.getEntity(),
      InterviewScreenType.QUESTION, AUTO_ATTR_SCREEN_ID_PREFIX +
        attr.getEntity().getName() + DELIM + attr.getName());
    screen.setTitle("");
    screen.setAutomatic(true);
    screen.setCustomProperties(new HashMap(0));
    
    AttributeControlTemplate ctrl = ScreenTemplateRegistry.makeAutoControl(screen, attr);
    screen.addControl(ctrl);
    ctrl.setContainer(screen);

    return screen;
  }

  /**
   * Builds a question screen for one relationship. A containment relationship gets an ENTITY
   * container holding a label plus, when allowed, an identifying-attribute control. Any other
   * relationship gets a single reference control.
   */
  private static ScreenTemplate makeAutoScreen(Relationship rel) {
    ScreenTemplate screen = new ScreenTemplate(
      rel.getSourceEntity(), InterviewScreenType.QUESTION,
        AUTO_REL_SCREEN_ID_PREFIX + rel.getSourceEntity().getName() + DELIM + rel.getName());
    screen.setAutomatic(true);

    // One empty map instance is shared as the control and custom properties of every control here
    // and as the screen's custom properties.
    HashMap props = new HashMap(0);
    if (rel.isContainmentRelationship()) {
      // Containment relationships are accepted only in their primary direction; otherwise an
      // InterviewEngineException is thrown and no screen is returned.
      if (!rel.isPrimaryDirection()) {
        throw new InterviewEngineException("Containment relationships can " +
            "only be collected from the primary direction");
      }

      ContainerControlTemplate entCtrl =
        new ContainerControlTemplate(screen, getControlType(rel), rel.getSourceEntity());
      screen.addControl(entCtrl);

      entCtrl.setRelationship(rel);

      entCtrl.setControlProperties(props);
      entCtrl.setCustomProperties(props);

      ControlTemplate lblCtrl = new ControlTemplate(screen, ControlType.LABEL);
      entCtrl.addControl(lblCtrl);

      lblCtrl.setCaption(rel.getTargetEntity().getText());
      lblCtrl.setVisibleByDefault(true);
      lblCtrl.setControlProperties(props);
      lblCtrl.setCustomProperties(props);

      Attribute idAttr = rel.getTargetEntity().getIdentifyingAttribute();
      // The identifying-attribute control is added only when the target entity has such an
      // attribute and that attribute has no influencing rule.
      if (idAttr != null && !idAttr.hasInfluencingRule()) {
        AttributeControlTemplate attrCtrl =
          ScreenTemplateRegistry.makeAutoControl(
                screen, rel.getTargetEntity().getIdentifyingAttribute());
        entCtrl.addControl(attrCtrl);
      }

    } else {
      // Add reference question
      RelationshipControlTemplate relCtrl = new RelationshipControlTemplate(screen, getControlType(rel));
      screen.addControl(relCtrl);

      relCtrl.setCaption(rel.getText());
      relCtrl.setRelationship(rel);

      relCtrl.setControlProperties(props);
      relCtrl.setCustomProperties(props);

      if (rel.getTargetEntity().getIdentifyingAttribute() != null) {
        relCtrl.setIdentifyingAttribute(rel.getTargetEntity().getIdentifyingAttribute());
      }
      // Single-target relationships get "Dropdown" and all others get "Checkboxes".
      relCtrl.setSelectStyle((rel.getRelationshipType().isSingleTarget() ? "Dropdown" : "Checkboxes"));

    }

    screen.setCustomProperties(props);
    return screen;
  }

  /**
   * Builds an attribute control with fixed defaults: visible, not mandatory, not read-only, no
   * static default, an empty select style and empty property maps. The control type comes from the
   * attribute's value type.
   */
  private static AttributeControlTemplate makeAutoControl(ScreenTemplate screen, Attribute attr) {
    AttributeControlTemplate ctrl = new AttributeControlTemplate(screen, 
        ScreenTemplateRegistry.getControlType(attr), attr);

    HashMap props = new HashMap(0);

    ctrl.setSelectStyle("");
    ctrl.setMandatoryByDefault(false);
    ctrl.setStaticDefaultVal(null);
    ctrl.setControlProperties(props);
    ctrl.setCustomProperties(props);
    ctrl.setReadOnlyByDefault(false);
    ctrl.setVisibleByDefault(true);
    
    return ctrl;
  }
  
  /**
   * Maps a rulebase item to a control type. For example, a BOOLEAN attribute gives STATEMENT and a
   * NUMBER attribute gives NUMBER. An Entity gives ENTITY, and a relationship gives ENTITY when it
   * is containment and REFERENCE_RELATIONSHIP otherwise.
   */
  private static ControlType getControlType(Object rulebaseObject) {
    if (rulebaseObject instanceof Attribute) {
      // attribute value type codes
      switch(((Attribute)rulebaseObject).getValueType()) {
        case AttributeType.BOOLEAN:
          return ControlType.STATEMENT;
        case AttributeType.CURRENCY:
          return ControlType.CURRENCY;
        case AttributeType.DATE:
          return ControlType.DATE;
        case AttributeType.DATETIME:
          return ControlType.DATETIME;
        case AttributeType.NUMBER:
          return ControlType.NUMBER;
        case AttributeType.TEXT:
          return ControlType.TEXT;
        case AttributeType.TIME_OF_DAY:
          return ControlType.TIME_OF_DAY;
        // An attribute value type not listed above breaks out of the switch and reaches the
        // exception below.
        default               :
          break;
      }
    } else if (rulebaseObject instanceof Entity) {
      return ControlType.ENTITY;
    } else if (rulebaseObject instanceof Relationship) {
      if (((Relationship)rulebaseObject).isContainmentRelationship()) {
        return ControlType.ENTITY;
      } else {
        return ControlType.REFERENCE_RELATIONSHIP;
      }
    }

    // Thrown for an attribute of an unlisted value type and for any object that is not an
    // Attribute, Entity or Relationship.
    throw new IllegalArgumentException("Can't work out control type for " +
        rulebaseObject.toString());
  }
}
