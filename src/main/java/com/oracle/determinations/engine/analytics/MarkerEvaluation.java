/*
 * Immutable pair of a marker's evaluated result and whether it was relevant, written to and read
 * from an evaluation XML element.
 */
package com.oracle.determinations.engine.analytics;

import com.oracle.determinations.engine.util.ValueSerialization;
import com.oracle.determinations.util.xml.XMLWalker;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class MarkerEvaluation {
   private final Object m_Result;
   private final boolean m_IsRelevant;
   
   MarkerEvaluation(Object result, boolean isRelevant) {
      m_Result = result;
      m_IsRelevant = isRelevant;
   }
   
   public Object getResult() {
      return m_Result;
   }
   
   public boolean isRelevant() {
      return m_IsRelevant;
   }
   
   void write(XMLStreamWriter writer) throws XMLStreamException {
      writer.writeStartElement("evaluation");
      writer.writeAttribute("relevant",m_IsRelevant ? "true" : "false");
      // The value follows the relevant attribute inside the element, and read parses them in the
      // same order.
      ValueSerialization.writeValueXml( writer, m_Result );
      writer.writeEndElement();
   }
   
   static MarkerEvaluation read(XMLWalker parser) throws XMLStreamException {
      parser.enterRequiredElement("evaluation");
      // Only the exact string true counts as relevant; any other attribute text reads as false.
      boolean isRelevant = parser.getAttribute("relevant").equals("true");
      Object val = ValueSerialization.readValueXml(parser);
      parser.leaveElement();
      return new MarkerEvaluation( val, isRelevant );
   }
}
