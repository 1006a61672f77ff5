/*
 * Writes a rulebase element with one entity per repository component and one attribute per field,
 * adding a second attribute when a field's output name differs, then an empty rules element. Only
 * elements are written; starting, ending and flushing the document are left to the caller's
 * writer.
 */
package com.oracle.determinations.siebel.io.data;

import com.oracle.determinations.siebel.io.metamodel.RepositoryIC;
import com.oracle.determinations.siebel.io.metamodel.RepositoryICField;
import com.oracle.determinations.siebel.io.metamodel.RepositoryIO;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes an OPA rulebase definition for a Siebel repository integration object
 * to a stream writer.
 */
public final class RulebaseBuilder
{
    private RulebaseBuilder()
    {
    }

    public static void build (RepositoryIO reposIO, XMLStreamWriter writer) throws XMLStreamException
    {
        List reposICs = reposIO.getRepositoryComponents();
        writer.writeStartElement("rulebase");
        writer.writeAttribute("product-version", "10.2.0.0");
        writer.writeAttribute("region", "en-US");
        writer.writeAttribute("xmlns", "http://oracle.com/determinations/engine/relational/rulebase");
        for (Object o : reposICs) {
            RepositoryIC ic = (RepositoryIC)o;
            String entityName = DataModelUtils.getEntityName(ic);
            writer.writeStartElement("entity");
            writer.writeAttribute("name", entityName);
            // Only an entity named exactly "global" is written as a singleton.
            writer.writeAttribute("singleton", "global".equals(entityName) ? "true" : "false");
            buildFields(ic, writer);
            writer.writeEndElement();
        }
        // The empty rules element is written inside rulebase, and the final call closes rulebase
        // itself.
        writer.writeStartElement("rules");
        writer.writeEndElement();
        writer.writeEndElement();
    }

    private static void buildFields(RepositoryIC reposIC, XMLStreamWriter writer) throws XMLStreamException
    {
        for (Object o : reposIC.getFields()) {
            RepositoryICField f = (RepositoryICField)o;
            String attrName = DataModelUtils.getAttributeName(reposIC, f);
            String dataType = DataModelUtils.getOPADataType(f.getExternalDataType());
            writer.writeStartElement("attribute");
            writer.writeAttribute("name", attrName);
            writer.writeAttribute("type", dataType);
            writer.writeEndElement();
            // When the output name equals the input name the attribute is written only once;
            // otherwise both share the field's data type.
            String outAttrName = DataModelUtils.getOutputAttributeName(reposIC, f);
            if (!outAttrName.equals(attrName)) {
                writer.writeStartElement("attribute");
                writer.writeAttribute("name", outAttrName);
                writer.writeAttribute("type", dataType);
                writer.writeEndElement();
            }
        }
    }
}
