/*
 * Collects the rules fired during one session's inferencing into three lists: events named error,
 * events named warning, and all others, each wrapped in its matching assess rule event type. Begin
 * and end notifications are ignored. The lists are returned directly, so AssessResult holds the
 * same list objects.
 */
package com.oracle.determinations.server.assess;

import com.oracle.determinations.engine.InferencingEvent;
import com.oracle.determinations.engine.InferencingListener;
import com.oracle.determinations.server.assess.data.AssessErrorRuleEvent;
import com.oracle.determinations.server.assess.data.AssessRuleEvent;
import com.oracle.determinations.server.assess.data.AssessWarningRuleEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * InferencingListener for populating/capturing events fired during Inferencing for Assess Session.<br>
 * Events map to Rule Executions.
 */
public class AssessInferencingListener implements InferencingListener
{ 
	
	private static final long serialVersionUID = 1L;
	private List events       = new ArrayList();
  private List errorEvents   = new ArrayList();
  private List warningEvents = new ArrayList();

  private static final String ERROR_EVENT_NAME = "error";
  private static final String WARNING_EVENT_NAME = "warning";

  public void beginInferencing(InferencingEvent event)
  {
    //do nothing
  }

  public void endInferencing(InferencingEvent event)
  {
    //do nothing
  }

    public void ruleInferenced(InferencingEvent event)
    {
      // Name matching ignores case, so ERROR or Error also go to errorEvents; a null name falls
      // through to the general list.
      if (ERROR_EVENT_NAME.equalsIgnoreCase(event.getName()))
        errorEvents.add(new AssessErrorRuleEvent(event));
      else if (WARNING_EVENT_NAME.equalsIgnoreCase(event.getName()))
        warningEvents.add(new AssessWarningRuleEvent(event));
      else
        events.add(new AssessRuleEvent(event));
    }

    public List getEvents()
    {
      return events;
    }

    public List getWarningEvents()
    {
      return warningEvents;
    }

    public List getErrorEvents()
    {
      return errorEvents;
    }
}
