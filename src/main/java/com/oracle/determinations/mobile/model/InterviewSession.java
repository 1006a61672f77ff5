/*
 * Wraps an engine interview session together with the mobile session context that owns its
 * snapshot and submit state. Data comes in as XDS XML through importData and goes out as an XML
 * string through exportData. getAuditReport renders the rule session's audit for one attribute.
 * Snapshot and submit-state calls go straight to the context, so pending-submit, rollback and
 * completion follow whatever state the context tracks.
 */
package com.oracle.determinations.mobile.model;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.mobile.error.SessionDataImportException;
import com.oracle.determinations.mobile.event.InterviewEventListener;
import com.oracle.determinations.mobile.platform.controller.local.AbstractMobileSessionContext;
import com.oracle.determinations.mobile.platform.util.MobileSessionExporter;
import com.oracle.determinations.util.xml.XMLWriterWriter;
import com.oracle.determinations.connector.core.webservice.xml.v12_1.AuditReportWriter;

import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Our handler for the Session object.
 * 
 *
 */
public class InterviewSession {
    private com.oracle.determinations.interview.engine.InterviewSession interviewSession;
    private AbstractMobileSessionContext sessionContext;
    private List<InterviewEventListener> listeners;

    public InterviewSession(com.oracle.determinations.interview.engine.InterviewSession interviewSession,
                            AbstractMobileSessionContext sessionContext) {
        this.interviewSession = interviewSession;
        this.sessionContext = sessionContext;
        listeners = new ArrayList<InterviewEventListener>();
    }

    public void importData(Reader xdsDataReader) throws SessionDataImportException, XMLStreamException {
        // Delegates to a static helper on the context class and passes it the wrapped engine
        // session, not this wrapper.
        AbstractMobileSessionContext.importSessionDataXMLIntoSession(interviewSession, xdsDataReader);
    }

    public String exportData(boolean verbose, boolean outputAttachments) throws XMLStreamException {
        StringWriter xdsWriter = new StringWriter();
        XMLOutputFactory xof = XMLOutputFactory.newInstance();
        XMLStreamWriter xmlWriter = xof.createXMLStreamWriter(xdsWriter);
        MobileSessionExporter exporter = new MobileSessionExporter(verbose, outputAttachments);
        exporter.writeSessionData(xmlWriter, this.interviewSession);
        // Flush before close so that all buffered XML reaches the StringWriter before its text is
        // read.
        xmlWriter.flush();
        xmlWriter.close();
        return xdsWriter.toString();
    }
    
    public String getAuditReport(String attributeName, String entityName) {
        Session ruleSession = this.interviewSession.getRuleSession();
        Rulebase rulebase = ruleSession.getRulebase();
        // The lookup needs both names. A null result means the attribute is absent for that
        // entity, and it is reported as an IllegalArgumentException instead of an empty report.
        Attribute attribute = rulebase.getAttribute(attributeName, entityName);
        if (null == attribute) {
            throw new IllegalArgumentException("Cannot find attribute " + attributeName + " for entity " + entityName);
        }
        // The audit writer takes a list, so the single attribute is put in a one-element list.
        List<Attribute> attrList = new ArrayList<Attribute>();
        attrList.add(attribute);
        StringWriter auditWriter = new StringWriter();
        XMLWriterWriter xmlWriter = new XMLWriterWriter(auditWriter);
        AuditReportWriter.writeAuditReports(xmlWriter, attrList, ruleSession);
        return auditWriter.toString();
    }

    public byte[] generateSnapshot(boolean includeUnsubmittedValues) {
        // The flag is passed through unchanged, and the context builds and returns the snapshot
        // bytes.
        return sessionContext.snapshotSession(includeUnsubmittedValues);
    }

    public boolean hasPendingSubmit() {
        return sessionContext.hasPendingSubmit();
    }

    public void rollbackSubmit() {
        sessionContext.rollbackSubmit();
    }

    public void completeSubmit() {

        sessionContext.completeSubmit();
    }

}
