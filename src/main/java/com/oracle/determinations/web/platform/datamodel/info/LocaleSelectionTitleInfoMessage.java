package com.oracle.determinations.web.platform.datamodel.info;

/**
 * Describes an locale selection title information message.
 */
public class LocaleSelectionTitleInfoMessage implements InformationMessage
{
    private final String rulebaseName;
    
    /**
     * Creates a new message.
     * 
     * @param rulebaseName : the rulebase name
     */
    public LocaleSelectionTitleInfoMessage(String rulebaseName)
    {
        // The rulebase name is exposed only through getRulebaseName, never through getMessage.
        this.rulebaseName = rulebaseName;
    }
    
    /**
     * Returns the rulebase name.
     * 
     * @return the rulebase name
     */
    public String getRulebaseName()
    {
        return rulebaseName;
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.determinations.web.platform.datamodel.info.InformationMessage#getMessage()
     */
    public String getMessage()
    {
        // This is always empty, so callers must build any visible title from getRulebaseName.
        return ""; //$NON-NLS-1$
    }
}
