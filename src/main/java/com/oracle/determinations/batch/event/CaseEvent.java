package com.oracle.determinations.batch.event;

import com.oracle.determinations.engine.InferencingEvent;

/**
 * A User-generated event occurred during execution of a particular case
 * <p>
 * Currently this class represents one of the two used in the model: 'error' or
 * 'warning'
 * 
 */
public class CaseEvent {

   public static final String NAME_ERROR = "error";
   public static final String NAME_WARNING = "warning";

   private String name;

   private String message;

   public CaseEvent(InferencingEvent inferencingEvent) {
      name = inferencingEvent.getName();
      message = formatMessage(inferencingEvent);
   }

   public CaseEvent(String name, String message) {
      this.name = name;
      this.message = message;
   }

   /**
    * Only one quote is removed from each end. For example, "\"Age missing\"" becomes Age missing,
    * and a lone quote becomes an empty string.
    */
   private static final String formatMessage(InferencingEvent inferencingEvent) {
      String result = inferencingEvent.getParameters();
      // strip a leading and a trailing quote
      if (result.startsWith("\""))
         result = result.substring(1);
      if (result.endsWith("\""))
         result = result.substring(0,result.length()-1);
      return result;
   }

   public String getName() {
      return name;
   }

   public String getMessage() {
      return message;
   }

   /**
    * The constant is compared first, so a null name returns false instead of throwing.
    */
   public boolean isErrorEvent() {
      return NAME_ERROR.equals(name);
   }

   public boolean isWarningEvent() {
      return NAME_WARNING.equals(name);
   }
}
