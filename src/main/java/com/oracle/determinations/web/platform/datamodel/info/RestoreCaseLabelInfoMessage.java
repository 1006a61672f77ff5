package com.oracle.determinations.web.platform.datamodel.info;

/**
 * Describes an message for the restore case label.
 */
public class RestoreCaseLabelInfoMessage implements DataInfoMessage
{
    private final String caseID;
    
    /**
     * Creates a new message.
     * 
     * @param caseID : the case ID
     */
    public RestoreCaseLabelInfoMessage(String caseID)
    {
        // The case ID is exposed only through getCaseID.
        this.caseID = caseID;
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.determinations.web.platform.datamodel.info.DataInfoMessage#getCaseID()
     */
    public String getCaseID()
    {
       return caseID;
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.determinations.web.platform.datamodel.info.InformationMessage#getMessage()
     */
    public String getMessage()
    {
        // This is always empty, so any label text must come from getCaseID.
        return ""; //$NON-NLS-1$
    }
}
