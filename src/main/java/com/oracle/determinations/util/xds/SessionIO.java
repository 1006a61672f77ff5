/*
 * Converts a rule engine session into XDS, an XML form, in one of two ways. The public constructor
 * takes a new SessionData snapshot of a session and uses the default export filter; writeXDS then
 * streams it through an XDSExporter to any Writer. serializeSessionToDocument instead starts from
 * a SessionData the caller supplies. It first adds decision report entries for each requested
 * attribute or relationship target and refreshes them against the live session. It then writes the
 * XDS with a public-or-inferred filter and parses the text back into a DOM Document.
 */
package com.oracle.determinations.util.xds;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.util.xml.XMLWriter;
import com.oracle.determinations.util.xml.XMLWriterWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public final class SessionIO {

    public static final String tag_session = "session";
    public static final String tag_entity = "entity";
    public static final String tag_instance = "instance";
    public static final String tag_changepoint = "change-point";
    public static final String tag_attribute = "attribute";
    public static final String tag_relation = "relation";
    public static final String tag_relationship = "relationship";
    public static final String tag_target = "target";

    public static final String tag_boolean_val = "boolean-val";
    public static final String tag_date_val = "date-val";
    public static final String tag_datetime_val = "datetime-val";
    public static final String tag_time_val = "time-val";
    public static final String tag_number_val = "number-val";
    public static final String tag_text_val = "text-val";
    public static final String tag_unknown_val = "unknown-val";
    public static final String tag_uncertain_val = "uncertain-val";

    public static final String attr_xmlns = "xmlns";
    /**
     * attr_session_uuid and attr_attribute_id share the value "id", so the string alone does not
     * tell them apart.
     */
    public static final String attr_session_uuid = "id";    // Note: confusingly, this is currently serialized as 'id' not 'uuid'
    public static final String attr_entityname = "name";
    /**
     * attr_entityname and attr_relationname share the value "name".
     */
    public static final String attr_relationname = "name";
    public static final String attr_entityofrelation = "entity";    //entity that the relationship is defined in
    public static final String attr_label = "label";
    public static final String attr_changedate = "date";
    public static final String attr_attribute_id = "id";
    public static final String attr_state = "state";
    public static final String attr_source = "source";
    public static final String attr_user_set = "user-set";
    public static final String attr_ref = "ref";    //target entity instance
    public static final String attr_inferred = "inferred";
    public static final String attr_session_datetime = "sessionDateTime";
    public static final String attr_session_locale = "locale";
    public static final String attr_session_rulebase = "rulebase";
    public static final String attr_session_build = "rulebase-build";

    // Decision Report elements & attributes
    public static final String tag_decision_report = "decision-report";

    public static final String tag_decision_report_node = "node";

    public static final String attr_show_hidden = "show-hidden";
    public static final String attr_relevant_only = "relevant-only";
    public static final String attr_base_only = "base-only";
    public static final String attr_relevance_start = "relevance-start";
    public static final String attr_relevance_end = "relevance-end";
    public static final String attr_instance = "instance";
    public static final String attr_relation = "relation";
    public static final String attr_attribute = "attribute";
    public static final String attr_entity_of_decision = "entity";
    public static final String attr_text = "text";
    public static final String attr_question_text = "question-text";

    public static final String namespace = "http://oracle.com/determinations/engine/relational/sessiondata/10.1";
    public static final String state_unknown = "unknown";
    public static final String state_known = "known";
    public static final String state_uncertain = "uncertain";

    public static final String XmlKnownTargetsElement = "known-targets";
    public static final String XmlKnownNotTargetsElement = "known-not-targets";

    private final SessionData sessionData;
    private final XDSExporterAttributeInstanceFilter inclusionFilterSessionData;

    /** True when this instance was created by serializeSessionToDocument. */
    private final boolean m_IsOnServer;

    /**
     * Captures the state of a session for serialization. Each call
     * produces a new SessionData object for the given session.
     */
    public SessionIO ( Session session ) {
        // The engine session is not kept; only the SessionData built here is used by later
        // writeXDS calls.
        sessionData = new SessionData( session );
        // A static shared filter instance is reused rather than a new filter being created for
        // each SessionIO.
        inclusionFilterSessionData = DefaultXDSExportFilter.INSTANCE;
        m_IsOnServer = false;
    }

    /**
     * In the shown code only serializeSessionToDocument calls this, passing true for isOnServer
     * and its own filter.
     */
    private SessionIO ( SessionData sessionData, XDSExporterAttributeInstanceFilter filter, boolean isOnServer  ) {
        this.sessionData = sessionData;
        m_IsOnServer = isOnServer;
        inclusionFilterSessionData = filter;
    }

    public boolean getIsOnServer() { return m_IsOnServer;}


    /**
     * Writes the current session to XDS
     */
    public void writeXDS(Writer writer) throws IOException {
        // A new exporter and XML writer are made on every call, with this SessionIO passed along
        // with the data and filter. The caller's Writer is not closed here.
        XDSExporter exporter = new XDSExporter(sessionData, this, inclusionFilterSessionData);
        XMLWriter xmlWriter = new XMLWriterWriter(writer);
        exporter.writeSession(xmlWriter);
    }

    /**
     * Produces a XDS serialization of the session into a XML Document. This differs from
     * {@link #writeXDS(java.io.Writer)} by internally applying an XDS export filter so only public or inferred
     * attribute instances are included in the serialization.
     * @param requiredDecisionReports array of criteria representing requested decision reports for
     *                                .. entity instances & attributes.
     */
    public static Document serializeSessionToDocument ( Session session,
                                                        SessionData sessionData,
                                                        DecisionReportTarget requiredDecisionReports[] ) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The XDS is first written to this in-memory buffer and parsed afterwards, so the
            // whole serialization is held as a String.
            StringWriter stringWriter = new StringWriter();

            // This must run before writeXDS, because it adds decision report data to the same
            // SessionData that the exporter reads next.
            buildDecisionReports( session, sessionData, requiredDecisionReports );

            // Exclude attributes that are neither public nor inferred from the XDS serialization.
            SessionIO io = new SessionIO( sessionData, new XDSPublicOrInferredAttributeFilter(), true );
            io.writeXDS( stringWriter );
            // Writing to text and parsing it back into a DOM is how the Document is produced.
            doc = db.parse( new InputSource( new StringReader( stringWriter.toString() ) ) );
            return doc;
        }
        catch ( Exception e ) {
            // Any exception becomes this IOException with a fixed message. That covers parser
            // setup, parsing, writing, and the RuntimeException from an unknown attribute or
            // relationship name.
            throw new IOException( "Unable to load session XML." );
        }
    }

    /** Updates SessionData cache to include decision report data requested by this caller. */
    private static void buildDecisionReports(Session ruleSession,
                                             SessionData sessionData,
                                             DecisionReportTarget requiredDecisionReports[] ) {
        // Each target is handled in array order, and the shared update below runs once afterwards,
        // even for an empty array. A null array throws here, which the caller reports as an
        // IOException.
        for ( int iReport = 0; iReport < requiredDecisionReports.length; iReport++ ) {
            DecisionReportTarget target = requiredDecisionReports[iReport];
            // Target types other than "attribute" and "relationship" match neither branch and are
            // skipped without error.
            if ( "attribute".equals(target.getTargetType()) ) {
                String sAttribute = target.getAttributeId();
                // Throws if no entity in the rulebase defines this attribute name.
                Attribute attribute = getAttribute( ruleSession.getRulebase(), sAttribute );

                // Which instances, if any, do we need to explore for this attribute?
                EntityInstanceSetData eset = sessionData.getEntityInstanceSet( attribute.getEntity().getName() );
                // Instances come from the live engine session, not from SessionData. For example,
                // if the attribute's entity has 3 instances in the session, 3 attribute reports
                // are created for this target.
                for( Iterator it = attribute.getEntity().getEntityInstances( ruleSession ).iterator(); it.hasNext(); ) {
                    EntityInstance entityInstance = (EntityInstance) it.next();
                    // Engine instances are matched to their SessionData counterparts by instance
                    // name.
                    EntityInstanceData entityInstanceData = eset.getEntityInstance( entityInstance.getName() );

                    // Each created report gets the target's relevant-only flag. If two targets
                    // name the same attribute, createDecisionReport is called twice for each
                    // instance.
                    DecisionReportData dr = sessionData.createDecisionReport
                        ( entityInstanceData, attribute.getName(), DecisionReportNodeType.Attribute );
                    dr.setRelevantOnly( target.isRelevantOnly() );
                }
            }

            else if ( "relationship".equals(target.getTargetType()) ) {
                // Unlike the attribute branch, this looks up a relationship name and keys reports
                // on its source entity.
                String sRelationship = target.getRelationshipId();

                // Which instances, if any, do we need to explore for this relationship?
                Relationship relationship = getRelationship( ruleSession.getRulebase(), sRelationship );
                EntityInstanceSetData eset = sessionData.getEntityInstanceSet( relationship.getSourceEntity().getName() );

                // Instances here come from SessionData rather than from the engine session.
                for( Iterator it = eset.getEntityInstances().iterator(); it.hasNext(); ) {
                    EntityInstanceData entityInstanceData = (EntityInstanceData) it.next();
                    DecisionReportData dr = sessionData.createDecisionReport
                        ( entityInstanceData, relationship.getName(), DecisionReportNodeType.Relationship );
                    dr.setRelevantOnly( target.isRelevantOnly() );
                }
            }

        }

        // Iterate over each entity instance & update the decision report attached to  it.
        DecisionReportGenerator.updateAllDecisionReportData( sessionData, ruleSession );
    }

    /**
     * Entities are scanned in the rulebase's iteration order, and the first one that returns a
     * non-null attribute for the name wins. A name defined on several entities therefore resolves
     * to the earliest one.
     */
    private static Attribute getAttribute(Rulebase rulebase, String attributeName) {
        for( Iterator it = rulebase.getEntities().iterator(); it.hasNext(); ) {
            Attribute attribute = ( (Entity) it.next() ).getAttribute( attributeName );
            if( null != attribute )
                return attribute;
        }
        // An unmatched name stops the whole report build instead of skipping that target.
        throw new RuntimeException
                ( "Could not request decision report because no attribute exists with name " + attributeName );
    }

    /**
     * Uses the same first-match scan over entities as getAttribute, but for relationships.
     */
    private static Relationship getRelationship( Rulebase rulebase, String relationshipName ) {
        for( Iterator it = rulebase.getEntities().iterator(); it.hasNext(); ) {
            Relationship relationship = ((Entity) it.next()).getRelationship( relationshipName );
            if( null != relationship )
                return relationship;
        }
        // An unknown relationship name ends the build with an unchecked exception, like an unknown
        // attribute.
        throw new RuntimeException
                ( "Could not request decision report because no relationship exists with name " + relationshipName );
    }

}
