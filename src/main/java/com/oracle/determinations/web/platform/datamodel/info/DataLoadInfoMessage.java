package com.oracle.determinations.web.platform.datamodel.info;

/**
 * Describes a sucessfully load (case) information message.
 */
public class DataLoadInfoMessage implements DataInfoMessage
{
    private String caseID;
    
    /**
     * Creates a new message.
     * 
     * @param caseID : the case ID the data is loaded from
     */
    public DataLoadInfoMessage(String caseID)
    {
        // The case ID is stored as given; a null ID is not rejected.
        this.caseID = caseID;
    }
    
    /*
     * (non-Javadoc)
     * @see com.oracle.determinations.web.platform.datamodel.info.InformationMessage#getMessage()
     */
    public String getMessage()
    {
        // The message is fixed English text. A null case ID reads "loaded from null".
        return "Data has been sucessfully loaded from " + caseID; //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.determinations.web.platform.datamodel.info.DataInfoMessage#getCaseID()
     */
    public String getCaseID()
    {
        return caseID;
    }
}
