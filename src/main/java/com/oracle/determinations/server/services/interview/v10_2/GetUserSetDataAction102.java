/*
 * Returns the data held in an interview session's rule session, wrapped in a global-instance
 * element. The request carries nothing beyond the session id, which the inherited process method
 * has already read. doProcess therefore only reads the request's closing tag and then writes the
 * content of the global instance.
 */
package com.oracle.determinations.server.services.interview.v10_2;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.assess.v10_2.xml.GenericResponseWriter102;
import com.oracle.determinations.server.services.interview.AbstractInterviewService;
import com.oracle.determinations.server.util.xml.XmlStringWriter;

import javax.xml.stream.XMLEventReader;

import org.apache.log4j.Logger;

/**
 * The Get User Set Data action class.
 */
public class GetUserSetDataAction102 extends AbstractStatefulInterviewAction
{
  private static final Logger log = Logger.getLogger(GetUserSetDataAction102.class);

  public static final String NAME = "GetUserSetData";


  /**
   * The Get User Set Data action constructor.
   *
   * @param parent the parent service
   */
  public GetUserSetDataAction102(NativeService parent)
  {
    super(parent, NAME, ((AbstractInterviewService)parent).getSOAPAction(NAME));
  }


  /**
   * Processes a request containing an Interview Get User Set Data SOAP message.
   *
   * @param reader Reader over the request payload.
   * @return The response.
   */
  @Override
  protected XmlStringWriter doProcess(XMLEventReader reader)
  {
    // The request has no body after the session id, so the next thing expected is its closing tag.
    InterviewServiceUtils.readEndEvent(getRequestTag(), reader);

    XmlStringWriter xw = new XmlStringWriter();
    xw.setCurrentPrefix(parent.getNamspacePrefix());

    xw.openElement(getResponseTag());
    xw.writeElement("interview-session-id", sessionID);

    writeData(session.getRuleSession(), xw);

    xw.closeElement(getResponseTag());

    return xw;
  }


  /**
   * The session parameter is the engine rule session, not the interview session field of the same
   * name, which it hides inside this method.
   */
  private void writeData(Session session, XmlStringWriter writer)
  {
    EntityInstance globalInstance = session.getGlobalEntityInstance();
    // global-instance is the same element name that DataReader.readData requires at the start of
    // user data.
    writer.openElement("global-instance");

    // A new AssessData object is created for each call and passed to the writer.
    GenericResponseWriter102.writeInstanceContent(writer, globalInstance, new AssessData(), false);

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
