package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import java.util.List;

/**
 * Writes the query that finds which of the e-mail addresses a save gives its contacts are already
 * used by other contacts.
 */
public class EmailDuplicateWriter
{
    private final SaveModel model;

    public EmailDuplicateWriter(SaveModel model)
    {
        this.model = model;
    }

    /** The QueryCSV request, or null when the save gives no e-mail address. */
    public String writeEmailDuplicationCheck()
    {
        return model.getWriter().writeEmailDuplicationCheck();
    }

    /** The e-mail addresses of updated contacts, in the order the query asks for them. */
    public List<?> getQueriedEmailsSets()
    {
        return model.getWriter().getQueriedEmailsSets();
    }
}
