package com.oracle.determinations.server.services.interview.v10_2;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.interview.AbstractInterviewService;
import com.oracle.determinations.server.util.soap.DSSoapRequest;
import com.oracle.determinations.server.util.xml.XmlStringWriter;
import com.oracle.determinations.server.util.xml.XmlUtils;

import javax.xml.stream.XMLEventReader;

/**
 * A partially implemented class for interview service actions for which there
 * is an interview session.
 */
public abstract class AbstractStatefulInterviewAction extends AbstractServiceAction
{

  /**
   * The session ID for this interview request.
   */
  protected String sessionID;

  /**
   * The interview session.
   */
  protected InterviewSession session;


  /**
   * The stateful interview action constructor.
   *
   * @param parent the parent service.
   * @param name action name
   * @param action SOAP action
   */
  public AbstractStatefulInterviewAction(NativeService parent, String name, String action)
  {
    super(parent, name, action);
  }


  /**
   * Returns name of the root tag for requests.
   *
   * @return request tag name
   */ 
  protected abstract String getRequestTag();


  /**
   * Returns the name of the root tag for responses.
   *
   * @return response tag name
   */
  protected abstract String getResponseTag();


  /**
   * Performs the actual action processing.
   *
   * @param reader reader over the request payload
   * @return writer with the action response
   */
  protected abstract XmlStringWriter doProcess(XMLEventReader reader);


  /**
   * Processes the given request.
   *
   * @param request request to process
   * @return writer with the action response
   * @throws DeterminationsServerException if an error occurs while processing
   */
  @Override
  public XmlStringWriter process(DSSoapRequest request)
  {
    if (request == null)
    {
      throw new DeterminationsServerException("There is no request to process");
    }

    // The parent service must be an AbstractInterviewService, or this cast throws
    // ClassCastException.
    AbstractInterviewService parentIntService = (AbstractInterviewService)parent;

    // This is cleared first, so a request that fails before its id is read does not keep the
    // previous request's id.
    sessionID = null;

      XMLEventReader payload = request.getPayload();

      // Find the start of the request element
      XmlUtils.findElement(getRequestTag(), payload);
      // Get the session ID
      sessionID = InterviewServiceUtils.readTextFromTag("interview-session-id", payload);

      // A missing or empty session id is rejected before any session lookup.
      if (sessionID == null || sessionID.length() == 0)
      {
        throw new DeterminationsServerException("Invalid session ID");
      }

      session = parentIntService.getInterviewSession(sessionID);
      // The session locale uses '-' and the language field uses '_'; for example, "en-US" becomes
      // "en_US".
      language = session.getLocale().replace('-', '_');

      timezone = getTimeZone(request);

      String requestLanguage = request.getLanguage();
      if (requestLanguage != null)
      {
        // The request language is converted the other way so it can be compared; for example,
        // "en_US" becomes "en-US". A request without a language uses the session locale.
        requestLanguage = request.getLanguage().replace('_', '-');
        if (!session.getLocale().equals(requestLanguage))
        {
          throw new DeterminationsServerException("The locale specified in the request (" + request.getLanguage() + ") must match the locale used to open the session (" + language + ")");
        }
      }

      XmlStringWriter responseWriter = null;

      try
      {
        // doProcess starts reading right after the session id element, and it must read its own
        // elements and the request end tag.
        responseWriter = doProcess(payload);
      }
      catch (InterviewEngineException ex)
      {
        // Engine failures are rethrown as service exceptions, and the cause is kept.
        throw new DeterminationsServerException(ex.getMessage(), ex);
      }

    return responseWriter;
  }
}
