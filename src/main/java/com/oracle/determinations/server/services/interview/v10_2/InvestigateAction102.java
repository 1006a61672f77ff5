package com.oracle.determinations.server.services.interview.v10_2;

import com.oracle.determinations.interview.engine.GoalService;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewProgress;
import com.oracle.determinations.interview.engine.ScreenService;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.InterviewScreenType;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.DeterminationsServerParseException;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.interview.AbstractInterviewService;
import com.oracle.determinations.server.services.interview.screens.ScreenReader;
import com.oracle.determinations.server.services.interview.screens.ScreenUpdateData;
import com.oracle.determinations.server.services.interview.screens.ScreenUtils;
import com.oracle.determinations.server.services.interview.screens.ScreenWriter;
import com.oracle.determinations.server.util.xml.XmlStringWriter;
import com.oracle.determinations.util.xml.XMLUtilities;

import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.log4j.Logger;

/**
 * This class implements the Determinations Server
 * interview service Investigate action
 */

public class InvestigateAction102 extends AbstractStatefulInterviewAction
{
	private static final Logger log = Logger.getLogger(InvestigateAction102.class);

	public static final String NAME = "Investigate";

	public InvestigateAction102(NativeService parent)
	{
		super(parent, NAME, ((AbstractInterviewService) parent).getSOAPAction(NAME));
	}

	protected String getRequestTag()
	{
		return "investigate-request";
	}

	protected String getResponseTag()
	{
		return "investigate-response";
	}

   /**
    * This method processes an action that requires interview
    * session state and returns a thoroughly encapsulatd response
    * string.
    * @param reader the event reader for reading the XML
    * @return the XML string writer object containing the response
    * @throws DeterminationsServerException if the goal state or the input screen is invalid
    */

   protected XmlStringWriter doProcess(XMLEventReader reader) 
   {

      ScreenUpdateData screenData = null;

      // Get the goal state request parameter

      String goalState = InterviewServiceUtils.readTextFromTag("goal-state", reader);

      // Null or empty goal states are rejected before any session work is done.
      if (goalState == null || goalState.length() == 0)
         throw new DeterminationsServerException("Invalid goal State");


      // Get the include-commentary request parameter (optional)

      boolean includeCommentary = false;

      // Request order is fixed: goal-state, then the optional include-commentary and screen, then
      // the closing request tag. Optional elements out of this order fail at readEndEvent.
      try {

            // The event is only peeked, because readTextFromTag must read the start tag itself.
            XMLEvent peekEvent = XMLUtilities.getNextSignificantEvent(reader, true);

            if(XMLUtilities.isStartEventForTag(peekEvent, "include-commentary")) {

               String commentary = InterviewServiceUtils.readTextFromTag("include-commentary", reader);
               // Only "true" (in any case) enables commentary. Any other text means false.
               includeCommentary = Boolean.parseBoolean(commentary);
            }

      } catch(XMLStreamException ex) {
            throw new DeterminationsServerParseException("Parse error", ex);
      }

      // Get the screen request parameter (optional)

      try {

             XMLEvent peekEvent = XMLUtilities.getNextSignificantEvent(reader, true);

             if(XMLUtilities.isStartEventForTag(peekEvent, "screen")){
                screenData = ScreenReader.readScreen(reader);
             }

      } catch(XMLStreamException ex) {
            throw new DeterminationsServerParseException("Parse error", ex);
      }

      // Read past the REQUEST_TAG END_ELEMENT tag
        
      InterviewServiceUtils.readEndEvent(getRequestTag(), reader);

      // Now we have the goal state parameter, resume the appropriate goal
        
      GoalService goalSvc = session.getGoalService();

      // The goal is resumed from the state string returned in an earlier response.
      InterviewGoal goal = goalSvc.getGoalFromState(goalState);

      // Set up the screen

      ScreenService screenSvc = session.getScreenService();
      // Errors and warnings stay null when no screen was submitted.
      List errors = null;
      List warnings = null;

      InterviewScreen returnScreen;
      if (screenData != null) {
         InterviewScreen inputScreen = screenSvc.getScreen(screenData.getId());
         // The screen id comes from the client, so an unknown id is rejected.
         if (inputScreen == null)
            throw new DeterminationsServerException("No screen found with ID " + screenData.getId());
         // Only question screens carry values that can be submitted.
         if(!inputScreen.getScreenType().equals(InterviewScreenType.QUESTION))
            throw new DeterminationsServerException("Only question screens may be passed as input to the investigate action");

         //Update the screen

         ScreenUtils.updateInterviewScreen(inputScreen, screenData);

         // submit the values to the engine
         TransactionResult transactionResult = session.submit(inputScreen);

         errors = transactionResult.getErrors();
         warnings = transactionResult.getWarnings();
         // A failed submit returns the same screen with its errors. A successful submit with
         // warnings re-fetches the screen so the warnings can be shown. Otherwise the interview
         // moves on to the next screen for the goal.
         if (!transactionResult.isSuccess())
            returnScreen = inputScreen;
         else if (warnings.size() > 0)
            returnScreen = session.getScreenService().getScreen(inputScreen.getId());
         else
            returnScreen = session.getNextScreen(goal);
      }
      else
         returnScreen = session.getNextScreen(goal);

      // Get progress information

      InterviewProgress progress = goal.getProgress(returnScreen);

      // Write the XML response

      XmlStringWriter xw = new XmlStringWriter();
      xw.setCurrentPrefix(parent.getNamspacePrefix());

      // <investigate-response>

      xw.openElement(getResponseTag());

      // <interview-session-id>

      xw.writeElement("interview-session-id", sessionID);

      // <goal-state>

      xw.writeElement("goal-state", goal.getGoalState());
     
      // <progress>

      if(progress != null){
         // The fraction is written as a double string, for example 0.25 becomes "0.25". The
         // element is omitted when there is no progress.
         xw.writeElement("progress", Double.toString(progress.getFractionComplete()));
      }

      // <screen> <error-list> <warning-list>

      ScreenWriter screenWriter = new ScreenWriter();
      // Writes the screen together with any error and warning lists.
      screenWriter.writeScreen(returnScreen, xw, errors, warnings, includeCommentary);

      // </investigate-response>

      xw.closeElement(getResponseTag());
      
      return xw;
   }
}
