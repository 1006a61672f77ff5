/*
 * Opens a new interview session, optionally seeding it with data from the request. Unlike the
 * stateful actions, it extends AbstractServiceAction and overrides process directly, because no
 * session exists until it creates one. Control runs as follows: read the timezone, find the
 * request element, open a session in the parent service, parse an optional global-instance block,
 * then submit that data. Every parse failure closes the new session before the exception is
 * rethrown, and a failed submission also closes it and leaves the session id out of the response.
 */
package com.oracle.determinations.server.services.interview.v10_2;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.DeterminationsServerParseException;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.interview.AbstractInterviewService;
import com.oracle.determinations.server.services.interview.util.DataReader;
import com.oracle.determinations.server.util.soap.DSSoapRequest;
import com.oracle.determinations.server.util.xml.XmlStringWriter;
import com.oracle.determinations.server.util.xml.XmlUtils;
import com.oracle.determinations.util.xml.XMLUtilities;

import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.log4j.Logger;

/**
 * Interview service action for opening a new session
 */
public class OpenSessionAction102 extends AbstractServiceAction
{
    // Constants
    /** The action name */
    public static final String NAME = "OpenSession";
    
    private static final Logger log = Logger.getLogger(OpenSessionAction102.class);

    // Constructor
    /**
     * Constructor.
     * @param parent The parent service
     */
    public OpenSessionAction102(NativeService parent)
    {
        // The parent must be an AbstractInterviewService, because both the SOAP action lookup here
        // and the session calls in process need it.
        super(parent, NAME, ((AbstractInterviewService)parent).getSOAPAction(NAME));
    }

    // Methods
    /**
     * Process a request for this action
     * @param request The native SOAP request
     * @return The response to return to the client
     */
    @Override
    public XmlStringWriter process(DSSoapRequest request)
    {
        // Validate input
        if (request == null)
        {
            // A null request is rejected before any session is opened, so nothing has to be
            // cleaned up.
            throw new DeterminationsServerException(
                                   "There is no request to process"
                                                   );
        }
        
        // Get timezone
        timezone = getTimeZone(request);

        // Get payload
        XMLEventReader payload = request.getPayload();

        // Advance to start of document
        XmlUtils.findElement("open-session-request",
                             payload
                            );
        
        // Get the interview (rulebase) from the service
        AbstractInterviewService parentIntService = (AbstractInterviewService)parent;
        // The session is opened before the body is parsed because the DataReader needs this
        // session's rulebase; that ordering is why both catch blocks must close it again.
        String sessionID = parentIntService.openInterviewSession(request.getLanguage());
        InterviewSession session = parentIntService.getInterviewSession(sessionID);
        // The language used afterwards comes from the opened session's locale, not from the
        // request.
        language = session.getLocale();

        // Parse request
        InterviewUserData userData = null;
        try
        {
            // Input data is optional: only when the next significant event starts a
            // global-instance element is it read, and otherwise userData stays null.
            XMLEvent evt = XMLUtilities.getNextSignificantEvent(payload, true);            
            if (XMLUtilities.isStartEventForTag(evt, "global-instance"))
            {
                // Read the data
                DataReader dataReader = new DataReader(session.getRulebase().getRulebase());
                // Data is read against the new session's rulebase, so it is checked for that
                // rulebase alone.
                userData = dataReader.readData(payload);
            }

            // Caller should only pass request tag
            InterviewServiceUtils.readEndEvent("open-session-request",
                                               payload
                                              );
        }
        catch (XMLStreamException ex)
        {
            // The session is closed so that a request that fails to parse leaves no open session
            // behind.
            parentIntService.closeInterviewSession(sessionID);
            throw new DeterminationsServerParseException(
                                   "Parse error",
                                   ex
                                                        );
        }
        catch (RuntimeException ex)
        {
            // Other runtime failures during parsing also close the session and are then rethrown
            // unchanged.
            parentIntService.closeInterviewSession(sessionID);
            throw ex;
        }
        
        // If the request was passed with input data, submit it, otherwise just record the session
        
        // Build the response 
        XmlStringWriter xw = new XmlStringWriter();
        xw.setCurrentPrefix(parent.getNamspacePrefix());
        xw.openElement("open-session-response");

        // With input data, success depends on the submission, not just on opening the session.
        if (userData != null)
        {
            // Submit the data
            TransactionResult transactionResult = session.submit(userData);
            // A rejected submission closes the session, so its id is not returned to the client.
            if (!transactionResult.isSuccess())
            {
                // Close session if we have an issue with the data
                parentIntService.closeInterviewSession(sessionID);
            }
            
            xw.writeElement("success", 
                            Boolean.toString(transactionResult.isSuccess())
                           );
            if (transactionResult.isSuccess())
            {
                // The session id is written only on success, because on failure the session has
                // already been closed.
                xw.writeElement("interview-session-id", 
                                sessionID
                               );
            }
            else
            {
                InterviewServiceUtils.writeErrorList(transactionResult.getErrors(), xw);
            }

            @SuppressWarnings("unchecked")
            List warnings = transactionResult.getWarnings();
            // Warnings are written whenever there are any, even when the submission succeeded.
            if (warnings != null && warnings.size() > 0)
            {
                InterviewServiceUtils.writeWarningList(transactionResult.getWarnings(), xw);                
            }
        }
        else 
        {
            // With no input data, opening the session alone counts as success and its id is always
            // returned.
            xw.writeElement("success", 
                            Boolean.toString(true)
                           );
            xw.writeElement("interview-session-id", 
                           sessionID
                          );
        }
        xw.closeElement("open-session-response");

        // Return it
        return xw;
    }
}
