package com.oracle.determinations.web.siebel;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.server.assess.data.AssessDecisionReport;
import com.oracle.determinations.server.services.assess.v10_2.xml.AssessXmlUtils102;
import com.oracle.determinations.server.util.xml.XmlStringWriter;

/**
 * Utility class to write a decision report
 *
 */
public final class DecisionReportWriter
{
  /**
   * Only static methods are offered, so the constructor is private and the class is never
   * instantiated.
   */
  private DecisionReportWriter()
  {
  }

  /**
   * Write a decision report for the attribute on the specified interview entity instance.  Find the entity 
   * instance in the engine, and write its decision report to an XML Stream
   * @param xw      the XML Stream to write to
   * @param session the interview session
   * @param instance  the interview entity instance, on whom the decision report is requested
   * @param attributeName the name of the attribute, for which the decision report is requested
   * @param outcomeStyle Outcome Style of the decision report
   */
  public static void writeAttributeDecisionReport(final XmlStringWriter xw, final InterviewSession session, 
      final InterviewEntityInstance instance, final String attributeName, final byte outcomeStyle)
  {
    // The interview instance is matched to the engine instance by entity id and then by instance
    // name. If any lookup fails, the method returns without writing anything to xw, and the caller
    // is not told.
    final Session engineSession = session.getRuleSession();
    final Entity engineEntity = engineSession.getRulebase().getEntity(instance.getEntityId());
    if (engineEntity == null)
    {
      return;
    }
    final EntityInstance engineEI = engineEntity.getEntityInstance(engineSession, instance.getInstanceName());
    if (engineEI == null)
    {
      return;
    }
    // The attribute is looked up on the engine entity rather than the instance, so an unknown name
    // ends the call silently.
    final Attribute engineAttr = engineEntity.getAttribute(attributeName);
    if (engineAttr == null)
    {
      return;
    }
    
    getAttributeDecisionReport(xw, engineEI, engineAttr, outcomeStyle);
  }

  /**
   * Write a decision report for the relationship on the specified interview entity instance.  Find the entity 
   * instance in the engine, and write its decision report to an XML Stream
   * @param xw      the XML Stream to write to
   * @param session the interview session
   * @param instance  the interview entity instance, on whom the decision report is requested
   * @param relationshipName the name of the relationship, for which the decision report is requested
   * @param outcomeStyle Outcome Style of the decision report
   */
  public static void writeRelationshipDecisionReport(final XmlStringWriter xw, final InterviewSession session, 
      final InterviewEntityInstance instance, final String relationshipName, final byte outcomeStyle)
  {
    // This follows the same lookup chain as writeAttributeDecisionReport. A missing entity,
    // instance or relationship returns without writing.
    final Session engineSession = session.getRuleSession();
    final Entity engineEntity = engineSession.getRulebase().getEntity(instance.getEntityId());
    if (engineEntity == null)
    {
      return;
    }
    final EntityInstance engineEI = engineEntity.getEntityInstance(engineSession, instance.getInstanceName());
    if (engineEI == null)
    {
      return;
    }
    final Relationship engineRel = engineEntity.getRelationship(relationshipName);
    if (engineRel == null)
    {
      return;
    }
    
    getRelationshipDecisionReport(xw, engineEI, engineRel, outcomeStyle);
  }
  
  /**
   * Write a decision report for the attribute. 
   * @param xw the XML Stream to write to
   * @param entityInstance Entity-Level Instance id on which the decision report is requested
   * @param attribute Attribute for which decision report is requested. Attribute must belong to the entity-level instance.
   * @param outcomeStyle Outcome Style of the decision report
   */
  public static void getAttributeDecisionReport(final XmlStringWriter xw, final EntityInstance entityInstance, 
      final Attribute attribute, final byte outcomeStyle)
  {
      // Nothing is caught here, so exceptions from report generation or XML writing reach the
      // caller. EngineDecisionReportProvider catches and logs them; PopulateDecisionReport does
      // not.
      final DecisionReportNode dr = attribute.getDecisionReport(entityInstance);
      // The report keeps the engine's default options, and the flag passed to writeDecisionReport
      // is always false. Only outcomeStyle varies between calls.
      final AssessDecisionReport report = new AssessDecisionReport(dr, outcomeStyle);
      AssessXmlUtils102.writeDecisionReport(report, xw, false);
  }

  /**
   * Write a decision report for the relationship. 
   * @param xw the XML Stream to write to
   * @param entityInstance Entity-Level Instance id on which the decision report is requested
   * @param relationship Relationship for which decision report is requested. Relationship must belong to the entity-level instance.
   * @param outcomeStyle Outcome Style of the decision report
   */
  public static void getRelationshipDecisionReport(final XmlStringWriter xw, final EntityInstance entityInstance, 
      final Relationship relationship, final byte outcomeStyle)
  {
      // This mirrors getAttributeDecisionReport, with the same fixed flag and no exception
      // handling.
      final DecisionReportNode dr = relationship.getDecisionReport(entityInstance);
      final AssessDecisionReport report = new AssessDecisionReport(dr, outcomeStyle);
      AssessXmlUtils102.writeDecisionReport(report, xw, false);
  }
}
