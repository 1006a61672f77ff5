/*
 * Tests the round trip of engine session data through integration object metadata. Metadata XML is
 * read from a classpath resource and parsed into a RepositoryIO. A generator built from that
 * metadata and the rulebase writes a filled session as XML, and a parser built the same way reads
 * the XML into a fresh session. The session export builder then writes the imported session as
 * session data. The second test splices an extra one-to-one component into the metadata text, and
 * both tests share the session-filling helper.
 */
package com.oracle.determinations.siebel.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EngineTestModel;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.siebel.io.data.GeneratorBuilder;
import com.oracle.determinations.siebel.io.data.ParserBuilder;
import com.oracle.determinations.siebel.io.data.engine.EngineDataSession;
import com.oracle.determinations.siebel.io.data.importer.DataModelImporter;
import com.oracle.determinations.siebel.io.metamodel.IntegrationObjectParser;
import com.oracle.determinations.siebel.io.metamodel.RepositoryIO;
import com.oracle.determinations.siebel.io.session.SessionExportBuilder;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;

/**
 * The IO services: an engine session exported as integration object XML through the metadata of
 * an integration object, imported again into a new session, and written as OPA session data.
 */
public class IOSessionDataTest
{
    /**
     * Returns the whole metadata resource as UTF-8 text, so a test can edit it as a string before
     * parsing; try-with-resources closes the stream.
     */
    static String metadataXml() throws Exception
    {
        try (InputStream in = IOSessionDataTest.class.getResourceAsStream("/siebel/contact-io-metadata.xml"))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static RepositoryIO metadata() throws Exception
    {
        return metadata(metadataXml());
    }

    /**
     * Parses metadata text into a RepositoryIO; taking a string lets a test pass edited XML
     * instead of the resource as stored.
     */
    static RepositoryIO metadata(String xml) throws Exception
    {
        // positioned on the list element, as the GetIO reader leaves it
        XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
        // nextTag skips the prolog and any whitespace up to the first start element, so the parser
        // begins on the root element.
        r.nextTag();
        IntegrationObjectParser parser = new IntegrationObjectParser(r);
        parser.parseRepositoryIO();
        return parser.getReposObject();
    }

    /**
     * Builds a session holding a text, a number and a date on the global instance and one child
     * instance with two values, then runs think once so the session is in its inferred state
     * before it is exported.
     */
    static Session filledSession(Rulebase rb)
    {
        Session session = new Session(rb, "en-US");
        EntityInstance global = session.getGlobalEntityInstance();
        Entity g = rb.getEntity("global");
        g.getAttribute("t_name").setValue(global, "Pat");
        g.getAttribute("a_income").setValue(global, 1500.0);
        g.getAttribute("d_birth").setValue(global, new YearMonthDay(1990, 5, 17));
        Entity child = rb.getEntity("child");
        // The child is created under the global instance, which gives the one containment that is
        // marked complete below.
        EntityInstance ann = session.createEntityInstance(child, global);
        child.getAttribute("c_name").setValue(ann, "Ann");
        child.getAttribute("c_age").setValue(ann, 12.0);
        // only a complete containment is exported, as after an entity collect
        global.markContainmentComplete(true, child);
        session.think();
        return session;
    }

    @Test
    public void exportsAndImportsSessionData() throws Exception
    {
        Rulebase rb = EngineTestModel.load();
        RepositoryIO io = metadata();

        // Export step: the generator reads the session through the EngineDataSession adapter and
        // returns XML; finding 1500 inside the Income element shows that the numeric attribute
        // reached its mapped field.
        String xml = GeneratorBuilder.build(io, rb).generate(new EngineDataSession(filledSession(rb)));
        assertTrue(xml.contains("<Income>1500"), xml);

        Session imported = new Session(rb, "en-US");
        // Imports into a new, empty session on the same rulebase, so any value found afterwards
        // can only have come through the XML.
        ParserBuilder.build(io, rb).parse(xml, new EngineDataSession(imported));
        // think must run before b_eligible is read, because filledSession never sets it directly
        // and the imported session has to infer it again.
        imported.think();
        EntityInstance global = imported.getGlobalEntityInstance();
        Entity g = rb.getEntity("global");
        assertEquals("Pat", g.getAttribute("t_name").getValue(global));
        assertEquals(1500.0, ((Number) g.getAttribute("a_income").getValue(global)).doubleValue());
        assertEquals(new YearMonthDay(1990, 5, 17), g.getAttribute("d_birth").getValue(global));
        assertEquals(Boolean.TRUE, g.getAttribute("b_eligible").getValue(global));
        // Exactly one child instance shows that the exported child came back once and was not
        // duplicated.
        List<EntityInstance> children = imported.getEntityInstances(rb.getEntity("child"));
        assertEquals(1, children.size());
        assertEquals(12.0, ((Number) rb.getEntity("child").getAttribute("c_age").getValue(children.get(0))).doubleValue());

        StringWriter out = new StringWriter();
        XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        // The strings after the session are passed through to the export; the check only looks for
        // the element that names a_income.
        SessionExportBuilder.build(io, rb).generate(w, imported, "S-1", "CONFIG", "1-ABC", "pat");
        // Flushing pushes the writer's buffered output into the StringWriter before its text is
        // read.
        w.flush();
        assertTrue(out.toString().contains("<AttributeName>a_income</AttributeName>"), out.toString());
    }

    @Test
    public void fieldMergedIntoTheGlobalEntityThatTheRulebaseLacksIsSkipped() throws Exception
    {
        // a one-to-one child of Contact kept in the global entity, with a field of no attribute
        String field = "<RepositoryIntegrationComponentField><ExternalDataType>DTYPE_TEXT</ExternalDataType><Name>Nickname</Name>"
            + "<Required>N</Required><_XMLSequence>1</_XMLSequence><_XMLStyle>Element</_XMLStyle><_XMLTag>Nickname</_XMLTag>"
            + "<ListOfRepositoryIntegrationComponentFieldUserProp><RepositoryIntegrationComponentFieldUserProp><Name>OPAAttribute</Name>"
            + "<Value>t_nickname</Value></RepositoryIntegrationComponentFieldUserProp></ListOfRepositoryIntegrationComponentFieldUserProp>"
            + "</RepositoryIntegrationComponentField>";
        // Inserts a Detail component just before the closing list tag, with Contact as its parent,
        // cardinality One and OPAEntity set to global; its Nickname field maps to t_nickname, an
        // attribute the rulebase lacks.
        RepositoryIO io = metadata(metadataXml().replace("</ListOfRepositoryIntegrationComponent>", "<RepositoryIntegrationComponent><Name>Detail</Name>"
            + "<ParentIntegrationComponent>Contact</ParentIntegrationComponent><Cardinality>One</Cardinality><_XMLContainerElement>ListOfDetail"
            + "</_XMLContainerElement><_XMLSequence>3</_XMLSequence><_XMLTag>Detail</_XMLTag><ListOfRepositoryIntegrationComponentField>" + field
            + "</ListOfRepositoryIntegrationComponentField><ListOfRepositoryIntegrationComponentUserProp><RepositoryIntegrationComponentUserProp>"
            + "<Name>OPAEntity</Name><Value>global</Value></RepositoryIntegrationComponentUserProp></ListOfRepositoryIntegrationComponentUserProp>"
            + "</RepositoryIntegrationComponent></ListOfRepositoryIntegrationComponent>"));
        Rulebase rb = EngineTestModel.load();

        // built in the client's order: the importer marks the merged fields the exporter reads
        DataModelImporter importer = ParserBuilder.build(io, rb);
        String xml = GeneratorBuilder.build(io, rb).generate(new EngineDataSession(filledSession(rb)));
        // The export must still carry the ordinary income field while leaving out every trace of
        // the Nickname field.
        assertTrue(xml.contains("<Income>1500") && !xml.contains("Nickname"), xml);
        Session imported = new Session(rb, "en-US");
        // Parsing the same XML with the importer that was built first checks that the unmatched
        // field does not stop the global values from being imported.
        importer.parse(xml, new EngineDataSession(imported));
        assertEquals("Pat", rb.getEntity("global").getAttribute("t_name").getValue(imported.getGlobalEntityInstance()));
    }
}
