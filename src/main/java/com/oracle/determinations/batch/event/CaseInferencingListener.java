/*
 * Routes inferencing events named "error" or "warning" to the case given at construction, wrapping
 * each in a CaseEvent whose message is the event's parameters with surrounding quotes removed.
 * Other event names, and the begin and end callbacks, are ignored.
 */
package com.oracle.determinations.batch.event;

import com.oracle.determinations.batch.Case;
import com.oracle.determinations.engine.InferencingEvent;
import com.oracle.determinations.engine.InferencingListener;

/**
 * Pluggable hook for Determinations to intercept events during the inferencing
 * process, that relate to a Case
 * 
 */
public class CaseInferencingListener implements InferencingListener {

   private static final long serialVersionUID = -2486110687550934501L;

   private Case targetCase;

   public CaseInferencingListener(Case targetCase) {
      this.targetCase = targetCase;
   }

   @Override
   public void beginInferencing(InferencingEvent event) {
   }

   @Override
   public void ruleInferenced(InferencingEvent event) {
      String eventName = event.getName();

      // Names are compared exactly, so a name such as "Error" or "WARNING" matches neither branch
      // and is dropped.
      if (CaseEvent.NAME_ERROR.equals(eventName)) {
         targetCase.addErrorEvent(new CaseEvent(event));
      } else if (CaseEvent.NAME_WARNING.equals(eventName)) {
         targetCase.addWarningEvent(new CaseEvent(event));
      }

   }

   @Override
   public void endInferencing(InferencingEvent event) {
   }
}
