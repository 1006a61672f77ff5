/*
 * Turns a document generated by the interview session into base64 text inside the response. The
 * inherited process method has already set the session and session id. doProcess reads the
 * document id, has the session build the document, copies all of its content into memory, encodes
 * it, and writes it together with its mime type.
 */
package com.oracle.determinations.server.services.interview.v10_2;

import com.oracle.determinations.interview.util.TypedInputStream;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.interview.AbstractInterviewService;
import com.oracle.determinations.server.util.xml.XmlStringWriter;
import com.oracle.determinations.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLEventReader;

import org.apache.log4j.Logger;

/**
 * The action class for the get Document action.
 */
public class GetDocumentAction102 extends AbstractStatefulInterviewAction
{
  private static final Logger log = Logger.getLogger(GetDocumentAction102.class);

  public static final String NAME = "GetDocument";


  /**
   * The get Document action constructor.
   *
   * @param parent the parent service
   */
  public GetDocumentAction102(NativeService parent)
  {
    super(parent, NAME, ((AbstractInterviewService)parent).getSOAPAction(NAME));
  }


  /**
   * Processes a request containing an Interview GetDocument SOAP message.
   *
   * @param reader Reader over the request payload.
   * @return The response.
   */
  @Override
  protected XmlStringWriter doProcess(XMLEventReader reader)
  {
    // No emptiness check is made on the id here; an id the session cannot use fails inside
    // generateDocument.
    String documentID = InterviewServiceUtils.readTextFromTag("document-id", reader);

    TypedInputStream document;
    try
    {
      // Any exception from generation, checked or unchecked, is wrapped, so the caller sees only a
      // server exception.
      document = session.generateDocument(documentID, false);
    }
    catch (Exception ex)
    {
      throw new DeterminationsServerException("Could not generate document.", ex);
    }

    String mimeType = document.getMimeType();
    InputStream documentContent = document.getContent();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    try
    {
      int b;
      // Copies one byte at a time until read returns -1 at end of stream; the whole document is
      // held in memory before encoding.
      while ((b = documentContent.read()) != -1)
      {
        baos.write(b);
      }
    }
    catch (IOException ex)
    {
      throw new DeterminationsServerException("Error outputting document");
    }
    finally
    {
      // The close runs whether or not the copy succeeded; a failed close is only logged, so it
      // never replaces the copy error or stops the response.
      try
      {
        documentContent.close();
      }
      catch (IOException ex)
      {
        log.warn("Could not close document content", ex);
      }
    }

    // Base64 turns every 3 bytes into 4 characters, so a 300 byte document becomes 400 characters
    // of text.
    String base64Content = new String(Base64.encode(baos.toByteArray()));

    XmlStringWriter xw = new XmlStringWriter();
    xw.setCurrentPrefix(parent.getNamspacePrefix());
    xw.openElement(getResponseTag());
    xw.writeElement("interview-session-id", sessionID);
    xw.writeElement("document-id", documentID);
    xw.writeElement("mime-type", mimeType);
    xw.writeElement("document-content", base64Content);

    xw.closeElement(getResponseTag());

    return xw;
  }


  @Override
  protected String getRequestTag()
  {
    return "get-document-request";
  }


  @Override
  protected String getResponseTag()
  {
    return "get-document-response";
  }
}
