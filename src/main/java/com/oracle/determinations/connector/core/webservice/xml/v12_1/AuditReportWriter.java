package com.oracle.determinations.connector.core.webservice.xml.v12_1;

import com.oracle.determinations.connector.core.webservice.xml.v12_2_1.AuditReportWriter1221;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.util.xml.XMLWriter;

import java.util.List;

/**
 * Writes the audit reports of the 12.1 to 12.2 data service requests: a decision report for each
 * known instance of each audit attribute, in the form that 12.2.1 kept.
 */
public final class AuditReportWriter
{
    private AuditReportWriter() {}

    public static void writeAuditReports(XMLWriter xw, List<Attribute> auditAttrs, Session session)
    {
        AuditReportWriter1221.writeAuditReports(xw, auditAttrs, session);
    }
}
