package com.oracle.determinations.engine.analytics;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.eval.ExpressionMarker;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.Reader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Evaluation data describing how the rulebase behaves for a given entity
 * attribute and a given set of attribute values.
 */
public class RuleEvaluation
{
    //
    // MEMBER DATA
    //

    private Hashtable m_Evaluation;


    //
    // CONSTRUCTION
    //

    RuleEvaluation()
    {
        // Keyed by marker id string, with MarkerEvaluation values. Hashtable accepts neither null
        // keys nor null values, so a marker with no id or a null evaluation throws.
        m_Evaluation = new Hashtable();
    }


    //
    // EVALUATION
    //

    void reportMarker(ExpressionMarker marker,
                      MarkerEvaluation eval)
    {
        // A later report for the same marker id replaces the earlier one, so the last evaluation
        // wins.
        m_Evaluation.put(marker.getMarkerId(), eval);
    }

    /**
     * Evaluate an attribute within an entity instance.
     *
     * @param attr the attribute on which to evaluate
     * @param instance the entity instance in which to evaluate
     */
    public static RuleEvaluation evaluate(Attribute attr,
                                          EntityInstance instance)
    {
        RuleEvaluationReporter reporter = new RuleEvaluationReporter();
        attr.backwardChain(instance, reporter, Relevance.ALWAYS);

        return reporter.getResult();
    }

    /**
     * Evaluate a relationship with an entity instance.
     *
     * @param rel the relationship on which to evaluate
     * @param sourceInstance the entity instance in which to evaluate
     */
    public static RuleEvaluation evaluate(Relationship rel,
                                          EntityInstance sourceInstance)
    {
        RuleEvaluationReporter reporter = new RuleEvaluationReporter();
        // A relationship that is not inferred is never chained, so the result has no markers.
        if ( rel.isInferred() )
            rel.backwardChain(sourceInstance, reporter,
             false, false, Relevance.ALWAYS);

        return reporter.getResult();
    }

    /**
     * Evaluate a relationship with an entity instance item.
     *
     * @param rel the relationship on which to evaluate
     * @param sourceInstance the source entity instance in which to evaluate
     * @param targetInstance the target entity instance in which to evaluate
     *
     */
    public static RuleEvaluation evaluate(Relationship rel,
                                          EntityInstance sourceInstance,
                                          EntityInstance targetInstance)
    {
        RuleEvaluationReporter reporter = new RuleEvaluationReporter();
        // The single target is wrapped in one-element arrays, with a relevance entry matching each
        // target instance.
        if ( rel.isInferred() )
            rel.backwardChainItems(sourceInstance, reporter,
             false, false, Relevance.ALWAYS,
             new EntityInstance[] { targetInstance },
             new Relevance[] { Relevance.ALWAYS });

        return reporter.getResult();
    }


    //
    // RESULT INTERROGATION
    //

    /**
     * Get the evaluation for an expression given its marker id,
     * or null if there was none.
     *
     * @param markerId the marker id to query
     * @return the marker evaluation, or null
     */
    public MarkerEvaluation getMarkerEvaluation(String markerId)
    {
        return (MarkerEvaluation) m_Evaluation.get(markerId);
    }

    /**
     * Get the set of markers for which there is evaluation information.
     *
     * @return the set of marker ids, where each is a {@link String}
     */
    public Set getMarkers()
    {
        // This is the map's live key view, not a copy, so later reports appear in it.
        return m_Evaluation.keySet();
    }


    //
    // SERIALIZATION
    //

    public void write(XMLStreamWriter resultWriter)
        throws XMLStreamException
    {
        resultWriter.writeStartElement("rule-evaluation");
        // Hashtable iteration order is unspecified, so marker order in the XML can vary. Reading
        // keys by id does not depend on it.
        Iterator iter = m_Evaluation.keySet().iterator();
        while ( iter.hasNext() )
        {
            Object markerIdObj = iter.next();
            resultWriter.writeStartElement("marker");
            resultWriter.writeAttribute("id", (String) markerIdObj);
            MarkerEvaluation evaluation = 
                (MarkerEvaluation) m_Evaluation.get(markerIdObj);
            evaluation.write(resultWriter);
            resultWriter.writeEndElement();
        }
        resultWriter.writeEndElement();
    }

    public static RuleEvaluation read(Reader reader)
        throws XMLStreamException
    {
        RuleEvaluation result = new RuleEvaluation();

        XMLWalker parser = new XMLWalker(reader);

        parser.enterRequiredElement("rule-evaluation");
        // Reads the layout write produces: one rule-evaluation element holding marker elements,
        // each with an id attribute.
        while ( parser.enterElement("marker") )
        {
            String markerId = parser.getAttribute("id");
            MarkerEvaluation evaluation = MarkerEvaluation.read(parser);
            // If an id is repeated, the marker read last is kept.
            result.m_Evaluation.put(markerId, evaluation);
            parser.leaveElement();
        }
        parser.leaveElement();

        return result;
    }
}
