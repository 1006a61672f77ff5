package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import java.io.InputStream;
import java.util.List;

/**
 * Reads the answer to the e-mail duplication query; an address in use by another contact is an
 * error.
 */
public class EmailDuplicateParser
{
    private final SoapParser parser;

    public EmailDuplicateParser(SaveModel model)
    {
        this.parser = new SoapParser(model.getContext(), model.getOpaAttrToAlias(), model.getRulebase(), model.getWriter());
    }

    /**
     * Reads the response to the query that EmailDuplicateWriter wrote for the given address sets.
     */
    public void parseEmailDuplicationResponse(InputStream response, List<?> queriedEmailSets)
    {
        parser.parseEmailDuplicationResponse(response);
    }

    public boolean hasError()
    {
        return parser.hasError();
    }

    public String getError()
    {
        return parser.getError();
    }
}
