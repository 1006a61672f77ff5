package com.oracle.determinations.server.services.interview.v10_2;

import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.interview.AbstractInterviewService;
import com.oracle.determinations.server.util.soap.DSSoapRequest;
import com.oracle.determinations.server.util.xml.XmlStringWriter;
import com.oracle.determinations.server.util.xml.XmlUtils;

import javax.xml.stream.XMLEventReader;

import org.apache.log4j.Logger;

/**
 * The action class for the close session action.
 */
public class CloseSessionAction102 extends AbstractServiceAction
{
  private static final Logger log = Logger.getLogger(CloseSessionAction102.class);

  public static final String NAME = "CloseSession";


  /**
   * The close session constructor.
   *
   * @param parent the parent service
   */
  public CloseSessionAction102(NativeService parent)
  {
    // The parent must be an AbstractInterviewService, because the SOAP action is looked up on it.
    super(parent, NAME, ((AbstractInterviewService)parent).getSOAPAction(NAME));
  }


  /**
   * Processes a request containing an Interview CloseSession SOAP message.
   *
   * @param request The request to process.
   * @return The response.
   */
  @Override
  public XmlStringWriter process(DSSoapRequest request)
  {
    if (request == null)
    {
      throw new DeterminationsServerException("There is no request to process");
    }

    // The language comes from the request here, not from a session locale, and there is no locale
    // check as there is for stateful actions.
    language = getLanguage(request);
    timezone = getTimeZone(request);

    AbstractInterviewService parentIntService = (AbstractInterviewService)parent;

      XMLEventReader payload = request.getPayload();

      // Find the start of the request element
      XmlUtils.findElement("close-session-request", payload);
      // Get the session ID
      String sessionID = InterviewServiceUtils.readTextFromTag("interview-session-id", payload);

      // Now close the session.
      parentIntService.closeInterviewSession(sessionID);


    // Write the response
    XmlStringWriter xw = new XmlStringWriter();
    // The prefix is set before the first element, so every response element carries the service's
    // namespace prefix.
    xw.setCurrentPrefix(parent.getNamspacePrefix());

    xw.openElement("close-session-response");
    // The response echoes the session id that was read from the request.
    xw.writeElement("interview-session-id", sessionID);

    xw.closeElement("close-session-response");

    return xw;
  }

}
