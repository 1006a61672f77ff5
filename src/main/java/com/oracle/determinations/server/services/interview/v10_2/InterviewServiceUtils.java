/*
 * Static helpers that interview actions use to read pieces of a StAX request and to write error
 * and warning lists into a response. readTextFromTag expects the reader just before a start tag
 * and consumes the start, the text and the end in strict order, using readEndEvent for the final
 * check. Any mismatch raises DeterminationsServerParseException, and stream failures are wrapped
 * in DeterminationsServerException. Both writers emit a wrapper element with one child per entry,
 * so an empty list produces an empty wrapper.
 */
package com.oracle.determinations.server.services.interview.v10_2;

import com.oracle.determinations.interview.engine.data.error.AttributeValidationError;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.DeterminationsServerParseException;
import com.oracle.determinations.server.util.xml.XmlStringWriter;
import com.oracle.determinations.util.xml.XMLUtilities;

import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

public class InterviewServiceUtils {
   /**
    * This method reads past the START_ELEMENT event, the CHARACTERS event
    * and the END_ELEMENT event for the specified tag.
    */
   
   public static String readTextFromTag(String tagName, XMLEventReader reader) {

      String text = null;

      try {

         XMLEvent event = XMLUtilities.getNextSignificantEvent(reader);

         // The next significant event must be this exact start tag; any other event, including a
         // different tag, aborts parsing.
         if(!XMLUtilities.isStartEventForTag(event, tagName)) {
            throw new DeterminationsServerParseException("Start event for " + tagName + " not found");
         }

         event = XMLUtilities.getNextSignificantEvent(reader);

         // An empty element such as <goal-state/> produces an end event here instead of
         // characters, so it is rejected as missing text rather than returned as an empty string.
         if (event.isCharacters()) {
            text = XMLUtilities.getAllCharacters(reader, event);
            // The text is collected first, so the closing tag must come straight after it.
            readEndEvent(tagName, reader);
         }
         else
            throw new DeterminationsServerParseException("Text for " + tagName + " not found");

      } catch(XMLStreamException ex) {
         // Stream-level failures are rethrown unchecked, so callers do not handle
         // XMLStreamException.
         throw new DeterminationsServerException("Parse error", ex);
      }

      return text;
   }

  public static void readEndEvent(String tagName, XMLEventReader reader) {
      try {

         XMLEvent event = XMLUtilities.getNextSignificantEvent(reader);

         if(!XMLUtilities.isEndEventForTag(event, tagName))
            throw new DeterminationsServerParseException("Expecting end event for " + tagName);

      } catch(XMLStreamException ex) {
         throw new DeterminationsServerException("Parse error", ex);
      }
   }

   /**
    * This method writes out an xml error list based on the
    * specified error list.
    */

   public static void writeErrorList(List errorList, XmlStringWriter writer) {
      writer.openElement("error-list");

      // The list is untyped; every entry must be an Error, or the cast throws ClassCastException.
      for(Iterator errorIt = errorList.iterator();errorIt.hasNext();) {
         Error err = (Error)errorIt.next();

         String message;
         // Attribute validation errors report their user-defined message instead of the generic
         // one.
         if (err instanceof AttributeValidationError)
            message = ((AttributeValidationError)err).getUserDefinedMessage();
         else
            message = err.getMessage();


         writer.writeElement("error", message);
      }

      writer.closeElement("error-list");
   }

   public static void writeWarningList(List warningList, XmlStringWriter writer) {
      writer.openElement("warning-list");

      // Every entry must be a Warning; each becomes one warning element holding its message.
      for(Iterator warningIt = warningList.iterator();warningIt.hasNext();) {
         Warning warning = (Warning)warningIt.next();

         writer.writeElement("warning", warning.getMessage());
      }

      writer.closeElement("warning-list");
   }
}
