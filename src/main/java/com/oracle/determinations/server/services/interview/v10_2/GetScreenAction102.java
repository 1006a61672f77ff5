/*
 * Returns one interview screen, rendered as XML, for a session already found by the inherited
 * process method. doProcess reads the required screen id and then an optional include-commentary
 * flag. It expects the request element to end there, fetches the screen from the session's screen
 * service, and writes it after the session id.
 */
package com.oracle.determinations.server.services.interview.v10_2;

import com.oracle.determinations.interview.engine.ScreenService;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.DeterminationsServerParseException;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.interview.AbstractInterviewService;
import com.oracle.determinations.server.services.interview.screens.ScreenWriter;
import com.oracle.determinations.server.util.xml.XmlStringWriter;
import com.oracle.determinations.util.xml.XMLUtilities;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.log4j.Logger;

/**
 * The action class for the get screen action.
 */
public class GetScreenAction102 extends AbstractStatefulInterviewAction
{
  private static final Logger log = Logger.getLogger(GetScreenAction102.class);

  public static final String NAME = "GetScreen";


  /**
   * The get screen action constructor.
   *
   * @param parent the parent service
   */
  public GetScreenAction102(NativeService parent)
  {
    super(parent, NAME, ((AbstractInterviewService)parent).getSOAPAction(NAME));
  }


  /**
   * Processes a request containing an Interview GetScreen SOAP message.
   *
   * @param reader Reader over the request payload.
   * @return The response.
   */
  @Override
  protected XmlStringWriter doProcess(XMLEventReader reader)
  {
    // Get the screen ID
    String screenID = InterviewServiceUtils.readTextFromTag("screen-id", reader);

    // Rejects a missing or empty screen-id before the screen service is asked for anything.
    if (screenID == null || screenID.equals(""))
    {
      throw new DeterminationsServerException("Invalid screen ID");
    }

    // The client may send an include-commentary tag
    boolean includeCommentary = false;
    try
    {

      // The true flag looks at the next event without consuming it, so readTextFromTag below can
      // still read the include-commentary tag; when that event is the closing request tag instead,
      // it is left for readEndEvent.
      XMLEvent peekEvent = XMLUtilities.getNextSignificantEvent(reader, true);
      if (XMLUtilities.isStartEventForTag(peekEvent, "include-commentary"))
      {
        // Only the text true, in any case, turns commentary on; any other text leaves it off.
        includeCommentary = Boolean.parseBoolean(InterviewServiceUtils.readTextFromTag("include-commentary", reader));
      }
    }
    catch (XMLStreamException ex)
    {
      // The look-ahead can fail on malformed input, and the checked stream exception is rewrapped
      // as a parse error.
      throw new DeterminationsServerParseException("Parse error", ex);
    }

    InterviewServiceUtils.readEndEvent(getRequestTag(), reader);

    ScreenService screenSvc = session.getScreenService();
    InterviewScreen requestedScreen = screenSvc.getScreen(screenID);

    // Write the response
    XmlStringWriter xw = new XmlStringWriter();
    xw.setCurrentPrefix(parent.getNamspacePrefix());
    xw.openElement(getResponseTag());
    xw.writeElement("interview-session-id", sessionID);

    ScreenWriter screenWriter = new ScreenWriter();
    // Commentary is included only when the client sent include-commentary as true; it stays false
    // when the tag is absent.
    screenWriter.writeScreen(requestedScreen, xw, null, null, includeCommentary);

    xw.closeElement(getResponseTag());

    return xw;
  }


  @Override
  protected String getRequestTag()
  {
    return "get-screen-request";
  }


  @Override
  protected String getResponseTag()
  {
    return "get-screen-response";
  }
}
