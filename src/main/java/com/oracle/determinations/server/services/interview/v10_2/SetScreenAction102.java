/*
 * Applies submitted answers for one question screen in an existing session. It reads a screen
 * element into ScreenUpdateData, finds the live screen with the same id, rejects anything that is
 * not a question screen, copies the input values onto it and submits it. The response always
 * carries the success flag. A screen is added only on failure, where the updated input screen is
 * returned, or when there are warnings, where the screen is fetched again from the service; a
 * clean success returns no screen.
 */
package com.oracle.determinations.server.services.interview.v10_2;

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
import javax.xml.stream.events.XMLEvent;

import org.apache.log4j.Logger;

/**
 * Interview service action for setting data for a question screen. 
 */
public class SetScreenAction102 extends AbstractStatefulInterviewAction
{
    // Constants
    /** The action name */
    public static final String NAME = "SetScreen";
    
    private static final Logger log = Logger.getLogger(SetScreenAction102.class);

    // Constructor
    /**
     * Constructor.
     * @param parent The parent service
     */
    public SetScreenAction102(NativeService parent)
    {
        // The parent must be an AbstractInterviewService so that the SOAP action for this name can
        // be looked up.
        super(parent, NAME, ((AbstractInterviewService)parent).getSOAPAction(NAME));
    }

    // Methods
    @Override
    protected XmlStringWriter doProcess(XMLEventReader reader)
    {
        // Local data
        ScreenUpdateData screenData = null;

        // Parse request
        try
        {
            // The first significant element after the request tag must be a screen element;
            // anything else is rejected.
            XMLEvent peekEvent = XMLUtilities.getNextSignificantEvent(reader, true);
            if (!XMLUtilities.isStartEventForTag(peekEvent, "screen"))
            {
                throw new DeterminationsServerParseException(
                                       "No screen data in set screen data request"
                                                        );                
            }
            
            screenData = ScreenReader.readScreen(reader);
        }
        catch (Exception ex)
        {
            // Every exception in this block, including the "No screen data" error thrown just
            // above, is rewrapped as a generic parse error that keeps the original as its cause.
            throw new DeterminationsServerParseException(
                    "Parse error",
                    ex
                                                        );                        
        }
        
        // Caller should only pass request tag
        InterviewServiceUtils.readEndEvent(getRequestTag(),
                                           reader
                                          );                   
        
        // Get the screen service
        ScreenService screenSvc = session.getScreenService();
        
        // Process request
        TransactionResult transactionResult;
        // These defaults produce a response with success false and no screen if no screen data was
        // read.
        InterviewScreen respScreen = null;
        InterviewScreen inputScreen = null;
        List errors = null;
        List warnings = null;
        boolean isSuccess = false;

        // Nothing is submitted unless the reader produced screen data.
        if (screenData != null)
        {
            // Get the screen  
            inputScreen = screenSvc.getScreen(screenData.getId());
            // The id from the request must match a screen the session's screen service knows.
            if (inputScreen == null)
            {
                throw new DeterminationsServerException(
                                       "No screen found with ID " +
                                       screenData.getId()
                                                       );
            }
            // Only question screens accept input, so any other screen type is rejected before its
            // values are changed.
            if (!inputScreen.getScreenType().equals(InterviewScreenType.QUESTION))
            {
                // Only question screens may be passed as input
                throw new DeterminationsServerException(
                                       "Only question screens may be passed as " +
                                       "input to the set screen data action"
                                                       );
            }
            
            // Update screen from input
            ScreenUtils.updateInterviewScreen(inputScreen, screenData);

            // Submit the screen's data
            transactionResult = session.submit(inputScreen);
            // Errors and warnings are kept so that they can be written together with the returned
            // screen.
            isSuccess = transactionResult.isSuccess();
            errors = transactionResult.getErrors();
            warnings = transactionResult.getWarnings();
            
            if (!transactionResult.isSuccess())
            {
                // On failure, return the input screen
                respScreen = inputScreen;
            }
            else if (warnings.size() > 0)
            {
                // On warnings, return the screen fetched again from the service
                respScreen = screenSvc.getScreen(inputScreen.getId());
            }
        }

        // Create response
        XmlStringWriter xw = new XmlStringWriter();
        xw.setCurrentPrefix(parent.getNamspacePrefix());
        xw.openElement(getResponseTag());

        xw.writeElement("interview-session-id", 
                        sessionID
                       );
        xw.writeElement("success", 
                        Boolean.toString(isSuccess)
                      );                                
        // respScreen stays null after a clean success, so only the session id and the success flag
        // are written.
        if (respScreen != null)
        {
            ScreenWriter screenWriter = new ScreenWriter();
            // The writer receives the errors and warnings from the submit alongside the screen.
            screenWriter.writeScreen(respScreen, xw, errors, warnings, false);
        }        

        xw.closeElement(getResponseTag());
        
        // Done
        return xw;
    }
    
    /**
     * The request tag marks where the stream is advanced to after the screen has been read.
     */
    @Override
    protected String getRequestTag()
    {
        return "set-screen-request";
    }

    @Override
    protected String getResponseTag()
    {
        return "set-screen-response";
    }  
}
