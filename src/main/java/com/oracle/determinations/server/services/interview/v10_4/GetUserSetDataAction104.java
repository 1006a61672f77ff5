/*
 * Answers a stateful interview request with the data currently held on the rule session's global
 * entity instance. doProcess first consumes the rest of the request element. It then writes a
 * response holding the inherited sessionID and a global-instance element, which
 * GenericResponseWriter104 fills from the inherited session. The SOAP action this class registers
 * under is built by the parent InterviewService10_4, and that service uses the same string as the
 * key for this class.
 */
package com.oracle.determinations.server.services.interview.v10_4;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.assess.v10_4.xml.GenericResponseWriter104;
import com.oracle.determinations.server.services.interview.v10_2.AbstractStatefulInterviewAction;
import com.oracle.determinations.server.services.interview.v10_2.InterviewServiceUtils;
import com.oracle.determinations.server.util.xml.XmlStringWriter;

import javax.xml.stream.XMLEventReader;

import org.apache.log4j.Logger;

public class GetUserSetDataAction104 extends AbstractStatefulInterviewAction
{
  /** The log */
  private static final Logger log = Logger.getLogger(GetUserSetDataAction104.class);
  /** The action's name */
  public static final String NAME= "GetUserSetData";

  /**
   * Create the action.
   *
   * @param parent the parent service
   */
  public GetUserSetDataAction104(NativeService parent)
  {
    // The cast means the parent must be an InterviewService10_4; any other NativeService fails
    // here with a ClassCastException.
    super(parent, NAME, ((InterviewService10_4) parent).getSOAPAction(NAME));
  }

  /* (non-Javadoc)
   * @see com.oracle.determinations.server.services.interview.v10_2.AbstractStatefulInterviewAction#doProcess(javax.xml.stream.XMLEventReader)
   */
  @Override
  protected XmlStringWriter doProcess(XMLEventReader reader)
  {
    // Read to the end of the request tag
    InterviewServiceUtils.readEndEvent(getRequestTag(), reader);
    // Write out the response
    XmlStringWriter xw = new XmlStringWriter();
    xw.setCurrentPrefix(parent.getNamspacePrefix());
    xw.openElement(getResponseTag());
    xw.writeElement("interview-session-id", sessionID);
    // Passes the engine rule session held by the interview session, not the interview session
    // itself.
    writeData(session.getRuleSession(), xw);
    xw.closeElement(getResponseTag());
    return xw;
  }

  private void writeData(Session session, XmlStringWriter writer)
  {
    EntityInstance globalInstance= session.getGlobalEntityInstance();
    writer.openElement("global-instance");
      // A new, empty AssessData is built on every call instead of being shared between requests.
      GenericResponseWriter104.writeInstanceContent(writer, globalInstance, new AssessData(), false, false);
    writer.closeElement("global-instance");  
  }

  @Override
  protected String getRequestTag()
  {
    return "get-user-set-data-request";
  }

  @Override
  protected String getResponseTag()
  {
    return "get-user-set-data-response";
  }
}
