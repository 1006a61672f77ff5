/*
 * Converts interview engine values into the fixed strings written in interview XML, and builds the
 * error-response fragment used for transaction faults. Each mapping method accepts only a fixed
 * set of inputs and throws IllegalArgumentException for anything else, so a caller never receives
 * a default string.
 */
package com.oracle.determinations.server.services.interview.v12_1.xml;

import com.oracle.determinations.engine.RelationshipType;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.screens.ControlState;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.List;

public final class InterviewXmlUtils121 {
   
   /**
    * An ENABLED state becomes "mandatory" for input and signature controls and "visible" for any
    * other control. An enabled label, for example, yields "visible".
    */
   public static String getControlStateXml(ControlState state, InterviewControl ctrl)
   {
      if(state == ControlState.ENABLED) {
         return ctrl instanceof InputInterviewControl || ctrl instanceof SignatureInterviewControl ? 
            "mandatory" : "visible";
      }
      if(state == ControlState.HIDDEN)
         return "hidden";
      if(state == ControlState.READ_ONLY)
         return "read-only";
      if(state == ControlState.OPTIONAL)
         return "optional";
      throw new IllegalArgumentException("Unrecognised state: " + state); 
   }
   
   public static String getRelationshipTypeString(RelationshipType type)
   {
      if(type == RelationshipType.MANY_TO_MANY)
         return "ManyToMany";
      else if(type == RelationshipType.MANY_TO_ONE)
         return "ManyToOne";
      else if(type == RelationshipType.ONE_TO_MANY)
         return "OneToMany";
      else if(type == RelationshipType.ONE_TO_ONE)
         return "OneToOne";
      
      throw new IllegalArgumentException("Unrecognised type: " + type.toString());
   }
   
   /**
    * Matching is case-sensitive. Five styles pass through unchanged and the rest are renamed:
    * "Dropdown" becomes "drop-down", "Calendar" becomes "calendar" and "TextBox" becomes "text",
    * while "dropdown" throws.
    */
   public static String getInputType(String type)
   {
      if(type.equals("checkbox") || type.equals("dmy-inputs") || type.equals("searching-combo") || 
         type.equals("text-area") || type.equals("custom"))
            return type;
      
      if(type.equals("Dropdown"))
         return "drop-down";
      if(type.equals("Radiobutton"))
         return "radio-button";
      
      if(type.equals("Calendar") || type.equals("Listbox"))
         return type.toLowerCase();
      if(type.equals("TextBox"))
         return "text";
      
      throw new IllegalArgumentException("Unrecognised input style: " + type);
   }
   
   /**
    * Only "tabular" and "portrait" are accepted, and each is returned unchanged.
    */
   public static String getContainerDisplayType(String displayType)
   {
      if(displayType.equals("tabular"))
         return "tabular";
      
      if(displayType.equals("portrait"))
         return "portrait";
      
      throw new IllegalArgumentException("Unrecognised display style: " + displayType);
   }

   public static XMLStringBufferWriter getTransactionFaultDetail(String message,
         String nsPrefix, List<Error> transactionErrors) {
      XMLStringBufferWriter xw = new XMLStringBufferWriter();
      // The prefix is set before the first element is opened, so every element written here uses
      // it.
      xw.setCurrentPrefix(nsPrefix);
      xw.openElement("error-response");
         xw.writeElement("code", "com.oracle.determinations.server.TransactionError");
         xw.writeElement("message", message);
         xw.openElement("transaction-errors");
         // Writes one error element per transaction error, with the error's simple class name as
         // its code attribute and its message as the text. An empty list leaves the
         // transaction-errors element empty.
         for (Error error : transactionErrors)
         {
            xw.writeElement("error", new String[] { "code" },
                  new String[] { error.getClass().getSimpleName() },
                  error.getMessage());
         }
         xw.closeElement("transaction-errors");
      xw.closeElement("error-response");
      return xw;
   }
   
}
