/*
 * Answers a GetDecisionReport request for an interview session that the inherited process method
 * has already found by its id and checked against the request locale. doProcess reads the goal id
 * and two display flags from the payload and resolves the goal through the session's goal service.
 * It then asks the screen service for a report of relevant decisions for that goal and writes that
 * screen after the session id, inside the response tags this class supplies.
 */
package com.oracle.determinations.server.services.interview.v10_2;

import com.oracle.determinations.engine.DecisionReportFlag;
import com.oracle.determinations.interview.engine.GoalService;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.ScreenService;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.interview.AbstractInterviewService;
import com.oracle.determinations.server.services.interview.screens.ScreenWriter;
import com.oracle.determinations.server.util.xml.XmlStringWriter;

import javax.xml.stream.XMLEventReader;

import org.apache.log4j.Logger;

/**
 * The action class for the get decision report action.
 */
public class GetDecisionReportAction102 extends AbstractStatefulInterviewAction
{
  private static final Logger log = Logger.getLogger(GetDecisionReportAction102.class);

  public static final String NAME = "GetDecisionReport";


  /**
   * The get decision report action constructor.
   *
   * @param parent the parent service
   */
  public GetDecisionReportAction102(NativeService parent)
  {
    super(parent, NAME, ((AbstractInterviewService)parent).getSOAPAction(NAME));
  }


  /**
   * Processes a request containing an Interview GetDecisionReport SOAP message.
   *
   * @param reader Reader over the request payload.
   * @return The response.
   */
  @Override
  protected XmlStringWriter doProcess(XMLEventReader reader)
  {
    // Get the goal ID
    String goalId = InterviewServiceUtils.readTextFromTag("goal-id", reader);

    // A missing goal-id element and an empty one are both refused before any engine lookup is
    // made.
    if (goalId == null || goalId.length() == 0)
    {
      throw new DeterminationsServerException("Invalid goal id");
    }

    // Boolean.parseBoolean yields true only for the text true, in any case, so an absent or
    // malformed flag means false; these two tags are read in this order after goal-id.
    boolean showSilent = Boolean.parseBoolean(InterviewServiceUtils.readTextFromTag("show-silent", reader));
    boolean showInvisible = Boolean.parseBoolean(InterviewServiceUtils.readTextFromTag("show-invisible", reader));

    // Consumes the closing request tag, so show-invisible is the last element this action reads.
    InterviewServiceUtils.readEndEvent(getRequestTag(), reader);

    GoalService goalSvc = session.getGoalService();
    InterviewGoal goal;
    // An unknown goal id comes back from the goal service as IllegalArgumentException and is
    // turned into a server error that names the id.
    try
    {
      goal = goalSvc.getGoalById(goalId);
    }
    catch (IllegalArgumentException ex)
    {
      throw new DeterminationsServerException("Invalid goal ID: " + goalId);
    }

    ScreenService screenSvc = session.getScreenService();
    // Report relevant decisions only
    final DecisionReportFlag flag = DecisionReportFlag.RELEVANT;

    InterviewScreen decisionReportScreen = screenSvc.getDecisionReportScreen(goal, flag, showSilent, showInvisible);

    // A goal can resolve yet have no report screen; that case is reported as an error rather than
    // writing an empty response.
    if (decisionReportScreen == null)
    {
      throw new DeterminationsServerException("No decision report screen found for goal: " + goalId);
    }

    // Write the response
    XmlStringWriter xw = new XmlStringWriter();
    xw.setCurrentPrefix(parent.getNamspacePrefix());

    xw.openElement(getResponseTag());
    xw.writeElement("interview-session-id", sessionID);

    ScreenWriter screenWriter = new ScreenWriter();
    // Commentary is never included in a decision report, unlike GetScreen, where the client may
    // ask for it.
    screenWriter.writeScreen(decisionReportScreen, xw, null, null, false);

    xw.closeElement(getResponseTag());

    return xw;

  }


  /**
   * These two tag names must match the element the inherited process method searches for and the
   * closing tag passed to readEndEvent.
   */
  @Override
  protected String getRequestTag()
  {
    return "get-decision-report-request";
  }


  @Override
  protected String getResponseTag()
  {
    return "get-decision-report-response";
  }
}
