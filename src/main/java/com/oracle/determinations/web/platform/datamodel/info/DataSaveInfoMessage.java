package com.oracle.determinations.web.platform.datamodel.info;

/**
 * Describes a sucessfully save (case) information message.
 */
public class DataSaveInfoMessage implements DataInfoMessage
{
    private String caseID;
    
    /**
     * Creates a new message.
     * 
     * @param caseID : the case ID the data is saved to
     */
    public DataSaveInfoMessage(String caseID)
    {
        // The case ID is stored as given; a null ID is not rejected.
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
        // The message is fixed English text. A null case ID reads "saved to null".
        return "Data sucessfully saved to " + caseID; //$NON-NLS-1$
    }

}
