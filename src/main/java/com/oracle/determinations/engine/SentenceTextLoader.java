/*
 * Reads a sentence-text XML stream into a SentenceText bound to a Rulebase, using a StAX event
 * reader with external entities turned off. The File overload opens a stream, the InputStream
 * overload buffers it and builds the reader, and the private reader overload walks the root
 * element's children. Each attribute, relationship, event-text or string child goes to a handler
 * that consumes it up to and including its end tag. The attribute handler picks the boolean or
 * value parser from the rulebase attribute's type, and both collect basic, third-person and
 * second-person phrases into one phrase object that is registered on the SentenceText. An
 * XMLStreamException reaching the public overloads is rethrown as an IOException.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.collections.ArrayMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * STXT internal loader.
 *
 */

final class SentenceTextLoader {

  /**
   * Standard xml:lang attribute name; its value on the root element becomes the SentenceText
   * language locale, and the empty string is used when it is absent.
   */
  private static final QName           QNAME_XML_LANG          = QName.valueOf("{http://www.w3.org/XML/1998/namespace}lang");

  /**
   * Unqualified attribute names on child elements: attr-id and entity on attribute,
   * relationship-id and entity on relationship, key on event-text and string, and id on
   * second-person blocks.
   */
  private static final QName           QNAME_ATTRIBUTE_ID      = QName.valueOf("attr-id");
  private static final QName           QNAME_RELATIONSHIP_ID   = QName.valueOf("relationship-id");
  private static final QName           QNAME_ENTITY            = QName.valueOf("entity");
  private static final QName           QNAME_KEY               = QName.valueOf("key");
  private static final QName           QNAME_ID                = QName.valueOf("id");

  /**
   * Byte size of the BufferedInputStream wrapped around the caller's stream.
   */
  private static final int             BUFFER_SIZE = 8192;

  // Static class. Prevent instantiation.
  private SentenceTextLoader() { }


  /**
   * Opens the file, delegates to the stream overload, and closes the stream in finally even when
   * loading fails; an IOException from close is swallowed so it cannot replace the result or the
   * exception already in flight.
   */
  static SentenceText loadSentenceText(File path, Rulebase rulebase) throws IOException {

    // Stays null if the constructor throws, so finally skips closing a stream that was never
    // opened.
    FileInputStream stream = null;
    try {
      stream = new FileInputStream(path);
      return loadSentenceText(stream, rulebase);
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException ignored) {
          // NOP
        }
      }
    }
  }

  /**
   * Closes the caller's stream before returning, because closing the BufferedInputStream closes
   * the stream it wraps; the stream cannot be reused afterwards.
   */
  static SentenceText loadSentenceText(InputStream stream, 
                                       Rulebase rulebase) throws IOException {

    XMLInputFactory xif = XMLInputFactory.newInstance();
    // External entities are disabled, so entity references in the document are not resolved from
    // outside sources.
    xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

    BufferedInputStream bis = new BufferedInputStream(stream, BUFFER_SIZE);

    try {
      XMLEventReader reader = xif.createXMLEventReader(bis);
      return loadSentenceText(reader, rulebase);
    } catch (XMLStreamException xse) {
      // Gives callers a single exception type; the original exception's class and message are
      // carried in the new message text.
      throw new IOException("Caught " + xse.getClass() + ": " + xse.getMessage());
    } finally {
      try {
        // Runs whether parsing succeeded or threw, and any close failure is ignored.
        bis.close();
      } catch (IOException ignored) {
        // NOP
      }
    }
  }

  /**
   * Builds the SentenceText from the event stream and always closes the reader in finally. The
   * first start tag is taken as the root, and each of its direct children must be one of four
   * element kinds; any other kind aborts the load.
   */
  private static SentenceText loadSentenceText(XMLEventReader reader, 
                                               Rulebase rulebase) throws IOException {
    try {
      SentenceText stxt = new SentenceText(rulebase);

      //
      // Skip the start-document event, if any.
      //

      XMLEvent event = reader.peek();

      // Peeking first means the event is consumed only when it is start-document; any other first
      // event stays in place for nextStartTag.
      if (event.isStartDocument()) {
        event = reader.nextEvent();
      }

      //
      // Skip a byte order mark, if present.
      //

      StAXUtilities.consumeByteOrderMark(reader);

      // The first start tag is the root; xml:lang is the only attribute read from it.
      StartElement element = StAXUtilities.nextStartTag(reader);

      String language = "";
      Attribute langAttr = element.getAttributeByName(QNAME_XML_LANG);
      if ( langAttr != null ) {
        language = langAttr.getValue();
      }

      // Called even when xml:lang is missing, in which case the empty string is passed.
      stxt.setLanguageLocale(language);

      // nextTag skips whitespace and returns either the first child's start tag or the root's end
      // tag, so an empty root yields a SentenceText with only its language set.
      event = reader.nextTag();

      // Loop invariant: each branch leaves the reader on the end tag of the child it handled, so
      // the nextTag at the bottom lands on the next sibling or on the root's end tag, which ends
      // the loop.
      while (event.isStartElement() == true) {

        element = event.asStartElement();

        if ( "attribute".equals(element.getName().getLocalPart()) ) {

          parseAttributeText(reader, rulebase, element, stxt);

        } else if ( "relationship".equals(element.getName().getLocalPart()) ) {

          parseRelationshipText(reader, rulebase, element, stxt);
          
        } else if ( "event-text".equals(element.getName().getLocalPart()) ) {

          // getAttributeByName returns null when key is absent, so a missing key here surfaces as
          // a NullPointerException rather than an IOException.
          String key  = element.getAttributeByName(QNAME_KEY).getValue();
          // Reads the element's text content; nextEndTag afterwards consumes the closing tag to
          // keep the loop invariant.
          String text = StAXUtilities.getTextData(reader);

          processEventText(key, text, stxt);

          // Consume the closing tag of the element.
          StAXUtilities.nextEndTag(reader);

        } else if ( "string".equals(element.getName().getLocalPart()) ) {

          // The key selects which default phrase the text sets; processString ignores keys it does
          // not know.
          String key  = element.getAttributeByName(QNAME_KEY).getValue();
          String text = StAXUtilities.getTextData(reader);

          processString(key, text, stxt);

          StAXUtilities.nextEndTag(reader);

        } else {

          // Thrown inside the try, so the catch below turns it into an IOException naming the
          // unexpected element.
          throw new XMLStreamException("Unexpected element encountered when parsing STXT " + element.getName().getLocalPart());

        }

        // Moves to the next sibling child or to the root's end tag.
        event = reader.nextTag();
      }

      return stxt;

    } catch (XMLStreamException e) {

      // Also wraps XMLStreamExceptions raised by the handlers; IllegalArgumentException from them
      // is not caught here and propagates unchanged.
      throw new IOException("Caught exception " + e.getClass() + ": " + e.getMessage());

    } finally {

      try {
        reader.close();
      } catch (XMLStreamException ignored) {
        // NOP
      }
    }
  }

  /**
   * Resolves the attribute named by attr-id on the entity named by entity and dispatches on its
   * value type. An attribute the entity lacks is logged and its whole element is skipped, so
   * loading continues with the next sibling.
   */
  private static void parseAttributeText(XMLEventReader reader, 
                                         Rulebase  rulebase, 
                                         StartElement  attribute, 
                                         SentenceText      stxt) throws XMLStreamException {

    String  attrName = attribute.getAttributeByName(QNAME_ATTRIBUTE_ID).getValue();
    String  entityName = attribute.getAttributeByName(QNAME_ENTITY).getValue();

    Entity entity = rulebase.getEntity(entityName);

    com.oracle.determinations.engine.Attribute parsedAttr = entity.getLocalAttribute(attrName);

    if ( parsedAttr == null )
      EngineLogger.INSTANCE.logSTXTLoaderMissingAttribute(entity, attrName);

    if ( parsedAttr == null ) 
    {
      // Missing attribute: skip its text and proceed.
      StAXUtilities.skipToEndElement(reader);
    } else if ( parsedAttr.getValueType() == AttributeType.BOOLEAN ) {

      // BOOLEAN attributes take the boolean parser; every other value type goes to the value
      // parser.
      parseBooleanAttribute(reader, rulebase, parsedAttr, stxt);
      
    } else {

      parseValueAttribute(reader, rulebase, parsedAttr, stxt);

    }
  }

  /**
   * Collects a basic phrase and the text children of third-person into one
   * SentenceRelationshipPhrases, then stores it under the relationship looked up by its name and
   * entity name. Any other child element throws IllegalArgumentException.
   */
  private static void parseRelationshipText(XMLEventReader reader, 
                                            Rulebase  rulebase, 
                                            StartElement  attribute, 
                                            SentenceText      stxt) throws XMLStreamException {

    String  relnName = attribute.getAttributeByName(QNAME_RELATIONSHIP_ID).getValue();
    String  entityName = attribute.getAttributeByName(QNAME_ENTITY).getValue();

    Entity entity = rulebase.getEntity(entityName);
    Relationship relationship = rulebase.getRelationship(relnName, entityName);
    SentenceRelationshipPhrases phrases = new SentenceRelationshipPhrases();

    // Either the first child's start tag or the relationship's own end tag; in the latter case
    // empty phrases are still registered.
    XMLEvent     event = reader.nextTag();

    while (event.isStartElement() == true) {

      StartElement element    = event.asStartElement();
      String               eventType  = element.getName().getLocalPart();

      //
      // Verify that we only find <basic> and <third-person> elements
      // inside the "relationship" element.
      //
      if ("basic".equals(eventType)) {

        String basicText = StAXUtilities.getTextData(reader);
        phrases.setBasic(basicText);

        StAXUtilities.nextEndTag(reader);

      } else if ("third-person".equals(eventType)) {

        // Enters the third-person block; only text children are accepted inside it.
        event  = reader.nextTag();

        while (event.isStartElement() == true) {

          element   = event.asStartElement();
          eventType = element.getName().getLocalPart();

          //
          // The only element processed for "third-person" is "<text>".
          //
          if ("text".equals(eventType)) {

            String text = StAXUtilities.getTextData(reader);
            phrases.setText(text);

            StAXUtilities.nextEndTag(reader);

          } else {
            throw new IllegalArgumentException("Unexpected element inside boolean STXT attribute: " + eventType);
          }

          // After the last text child this returns the third-person end tag, so the outer nextTag
          // then moves past it.
          event  = reader.nextTag();
        }

      } else {
        throw new IllegalArgumentException("Unexpected element inside boolean STXT attribute: " + eventType);
      }

      // Next child of relationship, or its end tag, which finishes collection.
      event = reader.nextTag();
    }

    // we have all the text. add it to stxt..
    stxt.addPhrases(relationship, phrases);

  }

  /**
   * Reads the basic, third-person (or tp) and second-person (or sp) children of a boolean
   * attribute's element. Third-person children fill positive, negative, question and uncertain
   * phrases on one object, while each second-person block gets its own phrases object keyed by its
   * id. All of it is registered on the SentenceText once the element's end tag is reached.
   */
  private static void parseBooleanAttribute(XMLEventReader reader, 
                                            Rulebase  rulebase, 
                                            com.oracle.determinations.engine.Attribute    attr, 
                                            SentenceText      stxt) throws XMLStreamException {

    SentenceBooleanPhrases phrases = new SentenceBooleanPhrases();

    XMLEvent event = reader.nextTag();

    // Created only when a second-person block appears, so setSecondPersonText is called only when
    // there is at least one entry.
    ArrayMap secondPersonPhrases = null;
    
    while (event.isStartElement() == true) {

      StartElement element = event.asStartElement();
      String eventType = element.getName().getLocalPart();

      // 
      // Verify that we find only <basic>, <third-person> and <second-person>
      // elements inside the "boolean" element.
      //
      if ( "basic".equals(eventType) ) {

        String basicText = StAXUtilities.getTextData(reader);
        phrases.setBasic(basicText);

        StAXUtilities.nextEndTag(reader);

      } else if ( "third-person".equals(eventType) || "tp".equals(eventType) ) {
        event  = reader.nextTag();
        while (event.isStartElement() == true) {
          element   = event.asStartElement();
          eventType = element.getName().getLocalPart();
          if ( "positive".equals(eventType) ) {
              String text = StAXUtilities.getTextData(reader);
              if ( attr != null )
                phrases.setPositive(text);

              StAXUtilities.nextEndTag(reader);
          } else if ( "negative".equals(eventType) ) {
              String text = StAXUtilities.getTextData(reader);
              if ( attr != null )
                phrases.setNegative(text);

              StAXUtilities.nextEndTag(reader);
          } else if ( "question".equals(eventType) ) {

              String text = StAXUtilities.getTextData(reader);
              if ( attr != null )
                phrases.setQuestion(text);

              StAXUtilities.nextEndTag(reader);
          } else if ( "uncertain".equals(eventType) ) {

              String text = StAXUtilities.getTextData(reader);
              if ( attr != null )
                phrases.setUncertain(text);

              StAXUtilities.nextEndTag(reader);
          } else {
              throw new IllegalArgumentException("Unexpected element inside boolean STXT attribute: " + eventType);
          }
          //
          // Continue to the outer loop once we reach end of <third-person> element
          //
          event  = reader.nextTag();
        }
      } else if ( "second-person".equals(eventType) || "sp".equals(eventType) ) {
        // id names the attribute the block's text is written for and becomes its key in the
        // second-person map; a missing id throws NullPointerException.
        String       attrRef          = element.getAttributeByName(QNAME_ID).getValue();
        SentenceBooleanPhrases spPhrases  = new SentenceBooleanPhrases();
        //
        // Mark the referenced attribute as supporting second person text.
        //
        com.oracle.determinations.engine.Attribute substAttr = attr.getLocalEntity().getLocalAttribute(attrRef);
        // Looked up first on the owning attribute's own entity, then on the rulebase's global
        // entity. If neither has it, nothing is flagged, but the text is still stored under the
        // id.
        if ( substAttr == null ) {
          //
          // Fall back to the global entity's attribute.
          //
          substAttr = attr.getLocalEntity().getRulebase().getGlobalEntity().getAttribute(attrRef);
        }
        if ( substAttr != null )
          substAttr.setSupportsSecondPerson();
        //
        // Process the character data associated with our second-person refs.
        //
        event = reader.nextTag();
        // Same four phrase kinds as third-person, written to this block's own phrases object
        // instead of the shared one.
        while (event.isStartElement() == true) {
          element   = event.asStartElement();
          eventType = element.getName().getLocalPart();
          if ( "positive".equals(eventType) ) {
              String text = StAXUtilities.getTextData(reader);
              if ( attr != null )
                spPhrases.setPositive(text);

              StAXUtilities.nextEndTag(reader);
          } else if ( "negative".equals(eventType) ) {
              String text = StAXUtilities.getTextData(reader);
              if ( attr != null )
                spPhrases.setNegative(text);

              StAXUtilities.nextEndTag(reader);
          } else if ( "question".equals(eventType) ) {
              String text = StAXUtilities.getTextData(reader);
              if ( attr != null )
                spPhrases.setQuestion(text);

              StAXUtilities.nextEndTag(reader);
          } else if ( "uncertain".equals(eventType) ) {
              String text = StAXUtilities.getTextData(reader);
              if ( attr != null )
                spPhrases.setUncertain(text);

              StAXUtilities.nextEndTag(reader);
              
          } else {
              throw new IllegalArgumentException("Unexpected element inside boolean STXT attribute: " + eventType);
          }

          //
          // Continue to the outer loop once we reach end of <second-person> element
          //
          event  = reader.nextTag();
        }
        //
        // Push this concrete instance of second-person text into the sp map structure.
        //
        if ( secondPersonPhrases == null )
          secondPersonPhrases = new ArrayMap();
        // Stored only after the block's end tag, so it holds every phrase read from the block.
        secondPersonPhrases.put(attrRef, spPhrases);
      } else {
          throw new IllegalArgumentException("Unexpected element inside boolean STXT attribute: " + eventType);
      }

      event = reader.nextTag();
    }

    // trimToSize runs before the map is attached, since nothing is put into it after this point.
    if ( secondPersonPhrases != null && !secondPersonPhrases.isEmpty() ) {
      secondPersonPhrases.trimToSize();
      phrases.setSecondPersonText(secondPersonPhrases);
    }

    // we have all the text. add it to stxt..
    stxt.addPhrases(attr, phrases);
  }

  /**
   * Same layout as the boolean parser, but third-person and second-person blocks accept positive,
   * question, uncertain, unknown and text, with no negative. A validation-message child is stored
   * on the SentenceText under the attribute's name instead of on the phrases.
   */
  private static void parseValueAttribute(XMLEventReader reader, 
                                          Rulebase  rulebase, 
                                          com.oracle.determinations.engine.Attribute attr, 
                                          SentenceText stxt) throws XMLStreamException {

    SentenceValuePhrases phrases = new SentenceValuePhrases();

    XMLEvent     event = reader.nextTag();

    ArrayMap secondPersonPhrases = null;
    
    while (event.isStartElement() == true) {

      StartElement  element = event.asStartElement();
      String               eventType = element.getName().getLocalPart();

      //
      // Verify that we only find <basic>, <third-person>, <second-person> and
      // <validation-message> elements inside the "value" element.
      //
      if ( "basic".equals(eventType) ) {

        String basicText = StAXUtilities.getTextData(reader);
        phrases.setBasic(basicText);

        StAXUtilities.nextEndTag(reader);

      } else if ( "third-person".equals(eventType) || "tp".equals(eventType) ) {
        
        event = reader.nextTag();

        while (event.isStartElement() == true) {

          element    = event.asStartElement();
          eventType = element.getName().getLocalPart();

          if ( "positive".equals(eventType) ) {
              String text = StAXUtilities.getTextData(reader);
              if ( attr != null )
                phrases.setPositive(text);

              StAXUtilities.nextEndTag(reader);
          } else if ( "question".equals(eventType) ) {
              String text = StAXUtilities.getTextData(reader);
              if ( attr != null )
                phrases.setQuestion(text);

              StAXUtilities.nextEndTag(reader);
          } else if ( "uncertain".equals(eventType) ) {
              String text = StAXUtilities.getTextData(reader);
              if ( attr != null )
                phrases.setUncertain(text);

              StAXUtilities.nextEndTag(reader);
          } else if ( "unknown".equals(eventType) ) {
              String text = StAXUtilities.getTextData(reader);
              if ( attr != null )
                phrases.setUnknown(text);

              StAXUtilities.nextEndTag(reader);
          } else if ( "text".equals(eventType) ) {

              String text = StAXUtilities.getTextData(reader);
              if ( attr != null )
                phrases.setText(text);

              StAXUtilities.nextEndTag(reader);
          } else {

              throw new IllegalArgumentException("Unexpected element inside value STXT attribute: " + eventType);
          }

          //
          // Inner while loop to get all textdata tokens under <third-person>
          //
          event    = reader.nextTag();
        }

      } else if ( "second-person".equals(eventType) || "sp".equals(eventType) ) {
        String               attrRef    = element.getAttributeByName(QNAME_ID).getValue();
        SentenceValuePhrases spPhrases  = new SentenceValuePhrases();
        //
        // Mark the referenced attribute as supporting second person text.
        //
        com.oracle.determinations.engine.Attribute substAttr = attr.getLocalEntity().getLocalAttribute(attrRef);
        if ( substAttr == null ) {
          //
          // Fall back to the global entity's attribute.
          //
          substAttr = attr.getLocalEntity().getRulebase().getGlobalEntity().getAttribute(attrRef);
        }
        if ( substAttr != null )
          substAttr.setSupportsSecondPerson();
        //
        // Process the character data associated with our second-person refs.
        //
        event = reader.nextTag();
        while (event.isStartElement() == true) {
          element   = event.asStartElement();
          eventType = element.getName().getLocalPart();
          if ( "positive".equals(eventType) ) {
              String text = StAXUtilities.getTextData(reader);
              if ( attr != null )
                spPhrases.setPositive(text);

              StAXUtilities.nextEndTag(reader);

          } else if ( "question".equals(eventType) ) {
              String text = StAXUtilities.getTextData(reader);
              if ( attr != null )
                spPhrases.setQuestion(text);

              StAXUtilities.nextEndTag(reader);

          } else if ( "uncertain".equals(eventType) ) {
              String text = StAXUtilities.getTextData(reader);
              if ( attr != null )
                spPhrases.setUncertain(text);

              StAXUtilities.nextEndTag(reader);

          } else if ( "unknown".equals(eventType) ) {
              String text = StAXUtilities.getTextData(reader);
              if ( attr != null )
                spPhrases.setUnknown(text);

              StAXUtilities.nextEndTag(reader);

          } else if ( "text".equals(eventType) ) {
              String text = StAXUtilities.getTextData(reader);
              if ( attr != null )
                spPhrases.setText(text);

              StAXUtilities.nextEndTag(reader);

          } else {
              throw new IllegalArgumentException("Unexpected element inside value STXT attribute: " + eventType);
          }

          //
          // Continue to the outer loop once we reach end of <second-person> element
          //
          event  = reader.nextTag();
        }
        //
        // Push this concrete instance of second-person text into the sp map structure.
        //
        if ( secondPersonPhrases == null )
          secondPersonPhrases = new ArrayMap();
        secondPersonPhrases.put(attrRef, spPhrases);
      } else if ( "validation-message".equals(eventType) ) {

         String validationText = StAXUtilities.getTextData(reader);
         // Keyed by the attribute's name, so it is kept apart from the phrase object registered
         // below.
         stxt.setUserValidationMessage(attr.getName(), validationText);         
         
         StAXUtilities.nextEndTag(reader);  
          
      } else {

        // Also reached for negative at this level, since negative is accepted only inside boolean
        // attributes' blocks.
        throw new IllegalArgumentException("Unexpected element inside value STXT attribute: " + eventType);
      }

      //
      // "Outer" while loop to catch all the elements under the <value> element
      //
      event = reader.nextTag();
    }

    // we have all the text. add it to stxt..

    if ( secondPersonPhrases != null && !secondPersonPhrases.isEmpty() ) {
      secondPersonPhrases.trimToSize();
      phrases.setSecondPersonText(secondPersonPhrases);
    }

    // Registered even when the element had no children, in which case every phrase is null and the
    // second-person map stays empty.
    stxt.addPhrases(attr, phrases);
  }


  /**
   * Event text is stored under its key as given, with no check on the key.
   */
  private static void processEventText(String key, String text, SentenceText stxt) {
    stxt.setEventText(key, text);
  }

  /**
   * Maps a string key to the matching SentenceText default. For example, unknown-number sets the
   * unknown text for AttributeType.NUMBER, and uncertain-date sets the uncertain text for DATE. A
   * key not in this chain is ignored without error.
   */
  private static void processString(String key, String text, SentenceText stxt) {
    if ( key.equals("true") )
      stxt.setTrue(text);  
    else if (key.equals("false") )
      stxt.setFalse(text);
    else if (key.equals("uncertain") )
      stxt.setDefaultUncertain(text);
    else if (key.equals("unknown") )
      stxt.setDefaultUnknown(text);
    else if (key.equals("unknown-boolean") )
      stxt.setUnknownForType(AttributeType.BOOLEAN, text);
    else if (key.equals("unknown-text") )
      stxt.setUnknownForType(AttributeType.TEXT, text);
    else if (key.equals("unknown-number") )
      stxt.setUnknownForType(AttributeType.NUMBER, text);
    else if (key.equals("unknown-currency") )
      stxt.setUnknownForType(AttributeType.CURRENCY, text);
    else if (key.equals("unknown-date") )
      stxt.setUnknownForType(AttributeType.DATE, text); 
    else if (key.equals("unknown-datetime") )
      stxt.setUnknownForType(AttributeType.DATETIME, text);
    else if (key.equals("unknown-timeofday") )
      stxt.setUnknownForType(AttributeType.TIME_OF_DAY, text);
    else if (key.equals("uncertain-boolean") )
      stxt.setUncertainForType(AttributeType.BOOLEAN, text);
    else if (key.equals("uncertain-text") )
      stxt.setUncertainForType(AttributeType.TEXT, text);
    else if (key.equals("uncertain-number") )
      stxt.setUncertainForType(AttributeType.NUMBER, text);
    else if (key.equals("uncertain-currency") )
      stxt.setUncertainForType(AttributeType.CURRENCY, text);
    else if (key.equals("uncertain-date") )
      stxt.setUncertainForType(AttributeType.DATE, text); 
    else if (key.equals("uncertain-datetime") )
      stxt.setUncertainForType(AttributeType.DATETIME, text);
    else if (key.equals("uncertain-timeofday") )
      stxt.setUncertainForType(AttributeType.TIME_OF_DAY, text);
    else if (key.equals("male") )
      stxt.setMale(text);
    else if (key.equals("female") )
      stxt.setFemale(text);
  }
}
