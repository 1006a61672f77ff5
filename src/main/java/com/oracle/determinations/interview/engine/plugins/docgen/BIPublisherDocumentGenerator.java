package com.oracle.determinations.interview.engine.plugins.docgen;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.exceptions.BIPublisherTemplateException;
import com.oracle.determinations.interview.engine.exceptions.DocumentGenerationException;
import com.oracle.determinations.interview.engine.exceptions.DocumentGenerationServerException;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.interview.engine.exceptions.MissingTemplateException;
import com.oracle.determinations.interview.engine.exceptions.NullTemplateException;
import com.oracle.determinations.interview.engine.exceptions.RulebaseLoadingException;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionRegisterArgs;
import com.oracle.determinations.interview.engine.plugins.docgen.local.CompiledTemplateStore;
import com.oracle.determinations.interview.engine.plugins.docgen.local.SessionCompiledTemplateStore;
import com.oracle.determinations.interview.engine.screens.template.DocumentTemplate;
import com.oracle.determinations.interview.util.TypedInputStream;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLUtilities;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

import org.apache.log4j.Logger;

/**
 * Plugin to generate a document using BiPublisher. Uses the BIPDocgen Web
 * service invocation to actually generate the document.
 *
 */
public class BIPublisherDocumentGenerator implements DocumentGeneratorPlugin
{

    private String targetUrl;
    private CompiledTemplateStore templateStore = null;
    private SessionCompiledTemplateStore sessionTemplateStore;
    private static final Logger logger =
        Logger.getLogger(BIPublisherDocumentGenerator.class);

    // The byte size of a "blankRTF" file from BIPublisher.
    private static final int BLANK_RTF_SIZE = 14;

    /**
     * Default constructor.
     */
    public BIPublisherDocumentGenerator()
    {
    }

    /**
     * Associates this plugin instance with the given InterviewSession.
     * Convenience constructor used when generating session-specific plugin
     * objects for a given session.
     *
     * @param targetUrl The URL to capture for the document server.
     * @param session The InterviewSession
     * @param templateStore The template store for the whole InterviewEngine.
     */
    private BIPublisherDocumentGenerator(String targetUrl,
                                         InterviewSession session,
                                         CompiledTemplateStore templateStore)
    {
        this.templateStore = templateStore;
        // The session store is chosen by rulebase name and session locale. It may be null, and
        // getOrCompileTemplate then reports that the rulebase contains no templates.
        this.sessionTemplateStore =
            templateStore.getSessionTemplateStore(session.getRulebase().getName(),
                                                  session.getLocale());
        // The URL is validated here, so a malformed configured server URL makes getInstance throw
        // DocumentGenerationException.
        setServerTarget(targetUrl);
    }

    

  /**
   * Sets the URL to be used by this InterviewSession when communicating with
   * the document server.
   *
   * @param newTargetUrl the doc server URL.
   */
    public void setServerTarget(String newTargetUrl)
    {

        /*
         * verify that targetUrl is a valid URL by invoking the URL
         * constructor.
         */
        try
        {
            // The URL object is built only to validate the string and is then discarded. The
            // original string is what gets stored.
            new URL(newTargetUrl);
        }
        catch (MalformedURLException e)
        {
            logger.error(e.getMessage(), e);
            throw new DocumentGenerationException("The given target for the "
                    + "document-generation-server '" + newTargetUrl + "' is "
                    + "malformed",
                e);
        }
        // This is reached only after validation passes, so a rejected value leaves the previous
        // target in place.
        targetUrl = newTargetUrl;
        
    }


    /**
     * Gets the URL to be used by this InterviewSession when communicating with
     * the document server.
     *
     * @return String the doc server URL.
     */
    public String getServerTarget()
    {
        return this.targetUrl;
    }
    
  /**
   * Generates a TypedInputStream to be used by the interview engine. 
   *
   * @param session The InterviewSession.
   * @param template The DocumentTemplate to be generated.
   * @param generateXml A flag indicating if we have to generate the 
   * xml data only, with no template file specified
   * @return the output stream.
   */
    public TypedInputStream generateDocument(InterviewSession session,
        DocumentTemplate template, boolean generateXml)
    {
        // XML-only output needs no template file and never contacts the generation server.
        if (generateXml)
        {
           return BIPDocGenUtils.generateXmlDocument(session, template);
        }
        else
        {
            // Before proceeding to the generation, be sure there is a document
            // to be generated!!!
            if (template.getTemplate() == null ||
               template.getTemplate().equals(""))
            {
                // A null or empty template file name is rejected before any rulebase lookup or
                // server call.
                logger.error("The template '" +
                              template.getName() + "' did not have a " +
                              "template file specified");
                throw new NullTemplateException(template.getName());
            }    
            return generateBIPDocument(session, template); 
        }
    }  

  /**
   * Creates an instance of this plugin bound to the session of the given
   * arguments. The compiled template store is created on first use and
   * shared by all instances created from this prototype.
   *
   * @param args The InterviewSessionRegisterArgs.
   * @return the session-specific InterviewSessionPlugin object.
   */
    public InterviewSessionPlugin getInstance(InterviewSessionRegisterArgs args)
    {
        InterviewSession session = args.getSession();
        // The compiled template store is created once on the prototype and registered with the
        // engine once. Every session instance created afterwards shares it.
        if (templateStore == null)
        {
            templateStore = new CompiledTemplateStore(
                session.getInterviewEngine());
            session.getInterviewEngine().registerEventHandler(templateStore);
        }
        String targetUrl =
            args.getSession()
                .getInterviewEngine()
                .getConfig()
                .getDocumentGenerationServerUrl();
        return new BIPublisherDocumentGenerator(targetUrl,
                                                session,
                                                templateStore);
    }  // end -- getInstance

/**
 * Returns the compiled template to use to for converting the xml data to a report.
 * If the compiled template exists already (in the session)return it directly, 
 * if not it compiles  it, and return it. 
 *
 * @param template The DocumentTemplate to be generated.
 * @param session The InterviewSession.
 * @return The compiled template as a character array
 */
private char[] getOrCompileTemplate
    (DocumentTemplate template, InterviewSession session)
{
    /*
     * The template name is combined with the session locale to locate the
     * template file in the rulebase, which is then sent to the generation
     * server to be compiled.
     */
    char[] compiledTemplate = null;
    String templateName = template.getTemplate();
    // Without a session template store the rulebase has no templates
    if (sessionTemplateStore == null)
    {
        // Wrong rulebase.
        throw new 
         DocumentGenerationServerException("Rulebase '" + session.getRulebase().getName()
                                           + "' contains no templates.");
    }
    // Compiled templates are cached in the session store under the template file name. A hit skips
    // the CompileTemplate round trip entirely. Failed compilations are never cached, so the next
    // call tries the server again.
    compiledTemplate = sessionTemplateStore.getCompiledTemplate(templateName);
    if (compiledTemplate != null)
    {        
        // Return the cached compiled template.
        return compiledTemplate;
    } // if not, compile it.
      // Get the template path
    
    InputStream templateStr = null;

    try
    {
      String templatePath = BIPDocGenUtils.getRbTemplatePath(session.getLocale(),
                                                              templateName);
      // The file path depends on both the session locale and the template name. A load failure is
      // reported as MissingTemplateException carrying the template's display name, file name and
      // locale.
      templateStr = session.getRulebase().getDeployedFile(templatePath);
    }
    catch (RulebaseLoadingException ex)
    {
           // There was an error loading the Template file specified in the rulebase
          logger.error("template '" + templateName +
                       "' dooesn't exist in rulebase");
          throw new MissingTemplateException(template.getName(), templateName,
                                             session.getLocale());
    }
    
    // Now generate a CompilerRequest
    
    StringBuffer buffer = new StringBuffer();    
    // Call the docgen service to generate and parse the doc.
    InputStream respStr;
    // Generate the xml request
    try
    {
        XMLStringBufferWriter xmlWriter = new XMLStringBufferWriter(buffer, false);        
        xmlWriter.openElement("compile-template-request");
        
        // We first check if we have a blank RTF file
        // ie: 14 bytes read
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int nRead;

        // The whole template is read into memory, because its size must be known for the blank
        // check and the Base64 encoding.
        while ((nRead = templateStr.read(data, 0, data.length)) != -1) 
        {
            byteStream.write(data, 0, nRead);
        }

        byteStream.flush();
        byte     byteArray[] = byteStream.toByteArray();
        // A template of 14 bytes or fewer, including an empty file, is treated as blank and
        // rejected before any request is sent. Only a file longer than BLANK_RTF_SIZE reaches the
        // server.
        if (byteArray.length <= BLANK_RTF_SIZE)
        {
            // Template file is empty, we can't process it.
            throw new NullTemplateException(templateName);
         }         
         // Base64 lets the binary template travel as text inside the XML request.
         xmlWriter.writeElement("template-content",
                                 new String(Base64.encode(byteArray)));
        xmlWriter.closeElement("compile-template-request");
        respStr      = null;
    }
    catch (IOException e)
    {
        logger.fatal("There was a problem generating the encoded Template from"
                     + " the given template file '" + templateName + "'",
                     e);
        throw new BIPublisherTemplateException(templateName,
                                               e);
    }
    finally
    {
        try
        {
            if (templateStr != null)
            {
                templateStr.close();
            }
        }
        catch (IOException e)
        {
            logger.debug(e.getMessage(), e);
        }
    }
    
    // Call the CompileTemplate operation 
    try
    {
        // The request body is the complete compile-template-request document built above.
        respStr =
                BIPDocGenUtils.sendRequest("CompileTemplate",
                                           buffer.toString(),
                                           this.targetUrl);
                    
        // attempst to parse the document generation server response into a doc
        BufferedReader reader =
            new BufferedReader(new InputStreamReader(respStr, "UTF-8"));
        // The response is decoded as UTF-8 regardless of any encoding declared in it.
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // External entities are switched off, so a DTD in the server response cannot make the
        // parser fetch outside files or URLs.
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
                                 Boolean.FALSE);
        XMLEventReader eventReader =
            inputFactory.createXMLEventReader(reader);

            // expect "compile-template-response"
            XMLEvent event =
                XMLUtilities.readToNextStartElement(eventReader);
                    // The first start element decides the outcome. A compile-template-response
                    // continues, an error-response surfaces the server's message, and anything
                    // else fails.
                    if (!XMLUtilities.isStartEventForTag(event,
                                                         "compile-template-response"))
                    {
                        // Catch error-response
                        // if that's not the case we display an error
                        if (XMLUtilities.isStartEventForTag(event, "error-response"))
                        {
                            throw new Exception
                                      ("Document Generation Server Error: " +
                                        parseDocGenSeverError(eventReader));                            
                        }
                        throw new Exception("Unexpected element in Document " +
                                            "Generation Server response");
                    }
                    // expect "compiled-template-content"
                    event = XMLUtilities.getNextSignificantEvent(eventReader);
                    // The expected shape is strict: compile-template-response, then
                    // compiled-template-content, then its text. Any other significant event in
                    // between fails.
                    if (!XMLUtilities.isStartEventForTag(event,
                                                         "compiled-template-content"))
                    {
                        throw new Exception("Expected element: " +
                                            "compiled-template-content");
                    }
            // get the compiled-template-content tag value
            event = XMLUtilities.getNextSignificantEvent(eventReader);
            if (!event.isCharacters())
            {
                throw new Exception("Expected compiled template content");
            }
            // This collects the whole text, which the parser may deliver as several character
            // events.
            compiledTemplate =  XMLUtilities.getAllCharacters(eventReader,
                                                            event).toCharArray();
             eventReader.close();
        }
        catch (DocumentGenerationServerException ex)
        {
            // Just rethrow it
            throw ex;
        }        
        catch (Exception ex)
        {
            // Everything except DocumentGenerationServerException is wrapped here with the
            // template file name. That includes the plain Exceptions thrown above and the
            // RuntimeException from parseDocGenSeverError.
            logger.fatal
                ("There was a problem calling the Document Generation Server's "
                     + "CompileTemplate method", ex);           
            throw new BIPublisherTemplateException(templateName, ex);
        }
        finally
        {
            try
            {
                if (respStr != null)
                {
                    respStr.close();
                }
            }
            catch (Exception ex)
            {
                logger.debug(ex.getMessage(), ex);
            }
        }
        // We add the compiled template to the session cache before leaving
    sessionTemplateStore.addCompiledTemplate(templateName, compiledTemplate);
    return compiledTemplate;
}

// Reads the message of a Document Generation Server error response
   private static String parseDocGenSeverError(XMLEventReader xr)
   {
       try
       {
           // Only the text of the first message element is returned. Any parse problem becomes a
           // RuntimeException, so callers end up wrapping it.
           XMLUtilities.readToStartElement(xr,"message");
           String result = XMLUtilities.getAllCharacters(xr);
           return result;
       }
       catch (Exception ex)
       {
           throw new RuntimeException
               ("Can not parse error message: " + ex.getMessage());
       }
    }

   /**
   * Generates a TypedInputStream to be used by the interview engine.
   *
   * @param iSession The InterviewSession with data to be used in generating the
   *  document.
   * @param template The DocumentTemplate to be generated.
   *
   * @return the output stream.
   */
    private TypedInputStream
    generateBIPDocument(InterviewSession iSession, DocumentTemplate template)
    {
          char[] compiledTemplate = null;
          try
          {
              // InterviewEngineException subclasses, such as the NullTemplateException and
              // MissingTemplateException raised during compilation, pass through unchanged.
              // Anything else is wrapped with the template id.
              compiledTemplate = getOrCompileTemplate(template, iSession);
          }
          catch (Exception ex)
          {
              if (ex instanceof InterviewEngineException)
                  throw (InterviewEngineException) ex;
              else 
                 throw new DocumentGenerationException(template.getId(), ex);
          }

          XMLOutputFactory xof = XMLOutputFactory.newInstance();
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          XMLStreamWriter writer = null;
          try
          {
            // Use the streaming API to generate the xml request to the server.
            writer = xof.createXMLStreamWriter(bos, "UTF-8");
            writer.writeStartDocument();        
            writer.writeStartElement("generate-document-request");
            // Output the type of document
            writer.writeStartElement("output-type");
            // The template type serves both as the requested output type and, below, as the source
            // of the MIME type.
            writer.writeCharacters(template.getType());
            writer.writeEndElement();

            writer.writeStartElement("compiled-template-content");
            // The compiled template is written as text content, so the writer escapes any markup
            // characters in it.
            writer.writeCharacters(compiledTemplate,0,compiledTemplate.length);
            writer.writeEndElement();

            writer.writeStartElement("xml-data");
            // Generate the XML data
            BIPDocGenUtils.generateXml(writer, iSession, template);
            // Finish with the xml data.
            writer.writeEndElement();

            writer.writeEndDocument();
            writer.flush();    
         }
        catch (Exception ex)
        {
            if (ex instanceof InterviewEngineException)
              throw (InterviewEngineException) ex;
            else
              throw new DocumentGenerationException(template.getId(), ex);
         }
        finally
        {
            try
              {
                  // Close failures are only logged. The output was already flushed at 416, so bos
                  // holds the full request.
                  if (writer != null)
                  {
                      writer.close();
                  }
              }
              catch (Exception ex)
              {
                  logger.debug(ex.getMessage(), ex);
              }
          }
          // Call the docgen service to generate and parse the doc.
          InputStream docStream = null;
          InputStream respInStr = null;
          try
          {
              // The UTF-8 bytes are decoded back into a string because sendRequest takes the
              // request as a String.
              String content =
                  StreamUtils.toUTF8String(new ByteArrayInputStream(bos.
                                                                    toByteArray()));
              respInStr = BIPDocGenUtils.sendRequest("GenerateDocument",
                                                  content ,
                                                 this.targetUrl);
            // attempst to parse the document generation server response into a doc
            BufferedReader reader =
                new BufferedReader(new InputStreamReader(respInStr, "UTF-8"));
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // External entities are switched off here too, for the same reason as the compile
            // response.
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
                                     Boolean.FALSE);
            XMLEventReader eventReader =
                inputFactory.createXMLEventReader(reader);

                // expect "generate-document-response"
                XMLEvent event =
                    XMLUtilities.readToNextStartElement(eventReader);
                 // This follows the same pattern as the compile response: an error-response
                 // surfaces the server message, and any other element fails.
                 if (!XMLUtilities.isStartEventForTag(event,
                                                      "generate-document-response"))
                 {
                      // Catch error-response
                      // if that's not the case we display an error
                      if (XMLUtilities.isStartEventForTag(event, "error-response"))
                      {
                          throw new Exception
                                    ("Document Generation Server Error: " +
                                     parseDocGenSeverError(eventReader));                            
                       }
                       throw new Exception("expected document-content element");
                  }
                  event = XMLUtilities.getNextSignificantEvent(eventReader);
                  if (!XMLUtilities.isStartEventForTag(event,
                                                       "document-content"))
                 {
                     throw new Exception("expected tag: document-content");
                 }
                 event = XMLUtilities.getNextSignificantEvent(eventReader);
                 if (!event.isCharacters())
                 {
                     throw new Exception("expected doucment content");
                 }
                  // Now we can decode from Base64
                 docStream = new ByteArrayInputStream(Base64.decode(
                     XMLUtilities.getAllCharacters(eventReader,
                                              event).toCharArray()));
                 eventReader.close();
            }
            catch (Exception ex)
            {
                logger.fatal("Couldn't parse response from the document "
                             + "generation server", ex);
                if (ex instanceof InterviewEngineException)
                    throw (InterviewEngineException) ex;
                else                 
                    throw new DocumentGenerationException(template.getId(), ex);                 
            }
            finally
            {
                try
                {
                    // The response stream is closed whether or not parsing succeeded. The
                    // eventReader is closed only on success.
                    if (respInStr != null)
                    {
                        respInStr.close();
                    }
                }
                catch (Exception ex)
                {
                    logger.debug(ex.getMessage(), ex);
                }
            }
            
          // Get the mime type for this particular document.
          String mimeType = template.getType();
          // Mime type switch on the doc type.
          if (mimeType.equalsIgnoreCase("rtf"))
          {
              mimeType = "application/msword";
          }
          else
          if (mimeType.equalsIgnoreCase("pdf"))
          {
            mimeType = "application/pdf";
          }
          else
          if (mimeType.equalsIgnoreCase("excel"))
          {
            mimeType = "application/vnd.ms-excel";
          }
          else
          if (mimeType.equalsIgnoreCase("html"))
          {
            mimeType = "text/html";
          }
          // Any type outside rtf, pdf, excel and html is returned unchanged as the MIME type.
          // docStream is never null here, because every failure above throws.
          return new TypedInputStream(mimeType, docStream);
}

}  // end -- class BIPublisherDocumentGenerator
