/*
 * Builds an in-memory screen order tree from a StAX event stream positioned at a screen-order-set
 * element. parseScreenOrderSet reads each screen-order child through parseScreenOrder, which
 * collects goal attributes and hands items blocks to parseScreenOrderItems. That method adds
 * screens directly and recurses through parseScreenOrderFolder and parseScreenOrderForEach, which
 * call it again for their own items. Each parser is entered just after its start tag and returns
 * after consuming its matching end tag, so callers can simply call nextTag afterwards. The current
 * entity is passed down the recursion and checked against each screen, and stream errors are
 * rethrown as ScreenLoadingException.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.model;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.exceptions.ScreenLoadingException;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.util.xml.XMLUtilities;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Provides methods to read screen orders in the LOCAL Engine
 * from their XML representation.
 */
public final class LocalScreenOrderXmlReader
{
  /**
   * Element names are matched by local part only; the attribute QNames below carry no namespace,
   * so only unprefixed attributes are found.
   */
  public static final String XmlScreenOrderSetEl = "screen-order-set";
  private static final String XmlScreenOrderEl = "screen-order";
  private static final QName QNAME_SCREEN_ORDER_ENTITY = QName.valueOf("entity");
  private static final QName QNAME_SCREEN_ORDER_ID = QName.valueOf("id");
  private static final QName QNAME_SCREEN_ORDER_GOAL_ATTRIBUTE = QName.valueOf("attribute");
  private static final QName QNAME_SCREEN_ORDER_SCREEN_ID = QName.valueOf("ref");
  private static final QName QNAME_SCREEN_ORDER_RELATIONSHIP = QName.valueOf("relationship");
  private static final QName QNAME_SCREEN_ORDER_TITLE = QName.valueOf("title");
  private static final String CAPTION = "caption";

  public static ScreenOrderRegistry parseScreenOrderSet(XMLEventReader reader, String locale, InterviewRulebase rulebase)
  {
    try {
      ScreenOrderRegistry reg = new ScreenOrderRegistry(locale);

      XMLEvent event = XMLUtilities.getNextSignificantEvent(reader);

      // The first significant event must open the set, otherwise nothing is parsed.
      if (!XMLUtilities.isStartEventForTag(event,XmlScreenOrderSetEl)) {
        throw new ScreenLoadingException("screen order set","expected element 'screen-order-set'");
      }

      // Other events inside the set, such as whitespace or end tags, are skipped; each
      // screen-order child consumes its own end tag, so only the set's closing tag ends the loop.
      while (!XMLUtilities.isEndEventForTag(event,XmlScreenOrderSetEl)) {
        event = XMLUtilities.getNextSignificantEvent(reader);

        if (event.isStartElement()) {
          if (!event.asStartElement().getName().getLocalPart().equals(XmlScreenOrderEl)) {
            throw new ScreenLoadingException("screen order set","unrecognised element '" + event.asStartElement().getName().getLocalPart());
          }

          // Screen orders are registered in document order, so the first one becomes the
          // registry's default; a repeated id makes the registry throw IllegalArgumentException,
          // which this catch does not wrap.
          reg.addScreenOrder(parseScreenOrder(reader,rulebase,locale,event.asStartElement()));
        }
      }

      return reg;
    }
    catch(XMLStreamException ex) {
      throw new ScreenLoadingException("screen order set",ex.getMessage(),ex);
    }
  }

  public static ScreenOrder parseScreenOrder(XMLEventReader reader, InterviewRulebase rulebase, String locale, StartElement element)
  {
    Rulebase engRb = rulebase.getRulebase();

    // The entity and id attributes are read unconditionally, while title is optional and stays
    // null when absent.
    String entityName = element.getAttributeByName(QNAME_SCREEN_ORDER_ENTITY).getValue();
    String id = element.getAttributeByName(QNAME_SCREEN_ORDER_ID).getValue();

    String title = null;
    Attribute titleAttr = element.getAttributeByName(QNAME_SCREEN_ORDER_TITLE);

    if (titleAttr != null) {
      title = titleAttr.getValue();
    }

    Entity screenOrderEntity = engRb.getEntity(entityName);
    ScreenOrder screenOrder = new ScreenOrder(id, title, screenOrderEntity);

    try {
      // nextTag skips whitespace and comments and yields the next start or end tag; reaching an
      // end tag here means the screen-order element has closed.
      XMLEvent event = reader.nextTag();

      while (!event.isEndElement()) {
        if (isElement(event,"goal")) {
          StartElement goalElement = event.asStartElement();
          String goalAttributeName = goalElement.getAttributeByName(QNAME_SCREEN_ORDER_GOAL_ATTRIBUTE).getValue();

          com.oracle.determinations.engine.Attribute goalAttribute = screenOrderEntity.getAttribute(goalAttributeName);

          if (goalAttribute == null) {
            // An unknown goal attribute name is raised as XMLStreamException so the catch below
            // reports it as a ScreenLoadingException.
            throw new XMLStreamException("Attribute '" + goalAttributeName + "' does not exist in entity '" + entityName + "'");
          }

          screenOrder.addGoalAttribute(goalAttribute);

          // nextEvent is used rather than nextTag, so a goal element must be empty with no text or
          // whitespace, as in <goal attribute="x"/>.
          event = reader.nextEvent();

          if (!event.isEndElement()) {
            throw new XMLStreamException("Unsupported XML content in screen-order-goal:" + event.toString());
          }
        }
        else {
          if (isElement(event,"items")) {
            // Top-level items are checked against the screen order's own entity and added directly
            // to the screen order.
            parseScreenOrderItems(reader,locale,rulebase,screenOrderEntity,screenOrder);
          }
          else {
            throw new ScreenLoadingException("screen order","Unexpected XML content in screen order:" + event.toString());
          }
        }

        // Each branch leaves the reader after the child's end tag, so this moves on to the next
        // sibling or the closing tag.
        event = reader.nextTag();
      }

      return screenOrder;
    }
    catch(XMLStreamException ex) {
      throw new ScreenLoadingException("screen order", ex.getMessage(), ex);
    }
  }

  private static void parseScreenOrderFolder(XMLEventReader reader, String locale, InterviewRulebase rulebase, Entity itemEntity, ScreenOrderItemContainer container)
  {
    // The folder is attached to its parent only after its whole content has parsed, so a failure
    // inside it never adds it to the parent.
    ScreenOrderFolder folder = new ScreenOrderFolder(container);

    try {
      XMLEvent event = reader.nextTag();

      while (!event.isEndElement()) {
        if (isElement(event,CAPTION)) {
          // The caption's text is read and stored unchanged; nextEndTag then skips past the next
          // end element, so the following nextTag continues after the caption.
          String caption = XMLUtilities.getAllCharacters(reader);
          folder.setStaticCaption(caption);
          nextEndTag(reader);
        }
        else {
          if (isElement(event,"items")) {
            // Folders do not change the entity context, so nested screens must belong to the same
            // entity as the folder's parent.
            parseScreenOrderItems(reader,locale,rulebase,itemEntity,folder);
          }
          else {
            throw new ScreenLoadingException("screen order folder","Unexpected XML content in screen order items:" + event.toString());
          }
        }

        event = reader.nextTag();
      }
    }
    catch(XMLStreamException ex) {
      throw new ScreenLoadingException("screen order folder", ex.getMessage(), ex);
    }

    container.addItem(folder);
  }

  private static void parseScreenOrderForEach(XMLEventReader reader, String locale, InterviewRulebase rulebase, StartElement element, Entity itemEntity, ScreenOrderItemContainer container)
  {
    String relationshipName = element.getAttributeByName(QNAME_SCREEN_ORDER_RELATIONSHIP).getValue();

    // The relationship is looked up on the current entity, so nested for-each elements follow a
    // chain of relationships from the screen order's entity.
    Relationship relationship = itemEntity.getRelationship(relationshipName);

    if (relationship == null) {
      throw new ScreenLoadingException("screen order for each","No such relationship " + relationshipName);
    }

    ScreenOrderForEach forEach = new ScreenOrderForEach(container,relationship);

    // The relationship's target entity becomes the context for the nested items, so screens inside
    // must belong to that entity rather than the outer one.
    Entity targetEntity = relationship.getTargetEntity();

    try {
      XMLEvent event = reader.nextTag();

      while (!event.isEndElement()) {
        if (isElement(event,"items")) {
          parseScreenOrderItems(reader,locale,rulebase,targetEntity,forEach);
        }
        else {
          throw new ScreenLoadingException("screen order for each","Unexpected XML content in screen order items:" + event.toString());
        }

        event = reader.nextTag();
      }
    }
    catch(XMLStreamException ex) {
      throw new ScreenLoadingException("screen order for each", ex.getMessage(), ex);
    }

    container.addItem(forEach);
  }



  /**
   * Parses the screen order items, adding them to the given container and checking
   * that each screen belongs to the expected entity.
   */
  private static void parseScreenOrderItems(XMLEventReader reader, String locale, InterviewRulebase rulebase, Entity itemEntity, ScreenOrderItemContainer container)
  {
    try {
      XMLEvent event = reader.nextTag();

      while (!event.isEndElement()) {
        if (isElement(event,"screen")) {
          String screenId = event.asStartElement().getAttributeByName(QNAME_SCREEN_ORDER_SCREEN_ID).getValue();
          // Screens are looked up by the ref attribute in the given locale.
          ScreenTemplate screen = rulebase.getScreenById(locale, screenId);

          // This is a reference comparison, so the screen's context must be the very Entity object
          // passed down.
          if (screen.getContext() != itemEntity) {
            throw new XMLStreamException("Entity of screen " + screenId + " does not belong to expected entity " + itemEntity.getName());
          }

          // The container is also given as the screen's parent, which keeps getContainer
          // consistent with the list holding the screen.
          container.addItem(new ScreenOrderScreen(screen,container));
          // A screen element is treated as a leaf; its content is skipped up to the next end
          // element.
          nextEndTag(reader);
        }
        else {
          if (isElement(event,"folder")) {
            parseScreenOrderFolder(reader,locale,rulebase,itemEntity,container);
          }
          else {
            if (isElement(event,"for-each")) {
              // The start element is passed on so the for-each parser can read its relationship
              // attribute.
              parseScreenOrderForEach(reader,locale,rulebase,event.asStartElement(),itemEntity,container);
            }
            else {
              throw new XMLStreamException("Unexpected XML content in screen order items:" + event.toString());
            }
          }
        }

        event = reader.nextTag();
      }
    }
    catch(XMLStreamException ex) {
      throw new ScreenLoadingException("screen order item", ex.getMessage(), ex);
    }
  }

  private static boolean isElement(XMLEvent event, String name)
  {
    // Returns false for end tags, so a closing tag never matches a name.
    return event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(name);
  }

  /**
   * Reads up to and including the next end element.
   */
  private static void nextEndTag(XMLEventReader reader) throws XMLStreamException
  {
    // Unlike nextTag this accepts any event, including text, and stops after consuming the first
    // end element it reaches.
    XMLEvent event = reader.nextEvent();
    while (!event.isEndElement()) {
      event = reader.nextEvent();
    }
  }
}
