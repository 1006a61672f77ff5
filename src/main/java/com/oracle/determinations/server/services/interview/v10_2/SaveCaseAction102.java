/*
 * Serves a save-case request in an existing session. It reads a required case id, consumes the
 * rest of the request, asks the session to save its current data under that id, and reports the
 * success flag, any errors and any warnings.
 */
package com.oracle.determinations.server.services.interview.v10_2;

import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.interview.AbstractInterviewService;
import com.oracle.determinations.server.util.xml.XmlStringWriter;

import java.util.List;

import javax.xml.stream.XMLEventReader;

import org.apache.log4j.Logger;

/**
 * Interview service action for saving a set of data 
 */
public class SaveCaseAction102 extends AbstractStatefulInterviewAction
{
    // Constants
    /** The action name */
    public static final String NAME = "SaveCase";
    
    private static final Logger log = Logger.getLogger(SaveCaseAction102.class);

    // Constructor
    /**
     * Constructor.
     * @param parent The parent service
     */
    public SaveCaseAction102(NativeService parent)
    {
        // The parent must be an AbstractInterviewService so that the SOAP action for this name can
        // be looked up.
        super(parent, NAME, ((AbstractInterviewService)parent).getSOAPAction(NAME));
    }

    // Methods
    @Override
    protected XmlStringWriter doProcess(XMLEventReader reader)
    {
        // Read case ID
        String caseID = InterviewServiceUtils.readTextFromTag(
                                      "case-id",
                                      reader);
        // A missing or empty case id is rejected before anything is saved.
        if (caseID == null || caseID.length() == 0)
        {
            throw new DeterminationsServerException(
                          "Invalid case ID"
                                                   );
        }

        // Advance to the end of the document
        InterviewServiceUtils.readEndEvent(getRequestTag(),
                                           reader
                                          );
        
        // Save the case and pass the results to the caller
        TransactionResult transactionResult = session.saveData(null, caseID);
        
        // The response echoes both the session id and the case id, so the caller can match the
        // reply to its request.
        XmlStringWriter xw = new XmlStringWriter();
        xw.setCurrentPrefix(parent.getNamspacePrefix());
        xw.openElement(getResponseTag());
        xw.writeElement("interview-session-id", sessionID);
        xw.writeElement("case-id", caseID);
        xw.writeElement("success", 
                        Boolean.toString(transactionResult.isSuccess())
                       );
        // The error list is written only when the save failed.
        if (!transactionResult.isSuccess())
        {        
            InterviewServiceUtils.writeErrorList(transactionResult.getErrors(), xw);
        }
        
        @SuppressWarnings("unchecked")
        List warnings = transactionResult.getWarnings();
        // Warnings are written whenever there are any, even when the save succeeded.
        if (warnings != null && warnings.size() > 0)
        {
            InterviewServiceUtils.writeWarningList(transactionResult.getWarnings(), xw);
        }
        
        xw.closeElement(getResponseTag());
        
        return xw;
    }
    
    /**
     * The request tag marks where the stream is advanced to after the case id has been read.
     */
    @Override
    protected String getRequestTag()
    {
        return "save-case-request";
    }

    @Override
    protected String getResponseTag()
    {
        return "save-case-response";
    }
}
