package com.oracle.determinations.connector.core.webservice.xml.v12_2_13;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.connector.core.webservice.xml.v12_2_5.DataWriter1225;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.util.xml.XMLWriter;

import java.util.Collection;

/**
 * Writes the submit tables of 12.2.13 and later save requests. Their rows have the 12.2.5 form:
 * typed input and output fields, links, and the attachments of each instance in its row.
 */
public final class DataWriter12213
{
    private DataWriter12213() {}

    public static void writeSubmitTables(XMLWriter xw, AdapterMapping mappingContext, Session session,
                                         EntityInstanceMapping entInstMapping, Collection<InterviewAttachment> attachments)
    {
        DataWriter1225.writeSubmitTables(xw, mappingContext, session, entInstMapping, attachments);
    }
}
