package com.oracle.determinations.interview.engine.docgen;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewSession;

import java.nio.ByteBuffer;

import javax.xml.stream.XMLStreamWriter;

/**
 * The XML data an RTF template is merged with. It is the data of PDF form templates: the
 * entity instance's public attributes (value, unformatted value, text, question and decision
 * report per attribute), its relationships and its child entity instances, recursively.
 */
public final class RTFTemplateData {

    private RTFTemplateData() {
    }

    public static ByteBuffer generateData(InterviewSession iSession, DocumentTemplate template, EntityInstance entityInstance) {
        return PDFTemplateData.generateData(iSession, template, entityInstance);
    }

    public static void generateXml(XMLStreamWriter writer, InterviewSession iSession, DocumentTemplate template, EntityInstance entityInstance) {
        PDFTemplateData.generateXml(writer, iSession, template, entityInstance);
    }
}
