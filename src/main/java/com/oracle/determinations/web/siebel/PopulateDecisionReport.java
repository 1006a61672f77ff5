package com.oracle.determinations.web.siebel;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.server.assess.data.OutcomeStyle;
import com.oracle.determinations.server.util.xml.XmlStringWriter;
import com.oracle.determinations.siebel.io.data.conversion.ToSiebelText;
import com.oracle.determinations.siebel.io.data.decision.DecisionReportAttr;
import com.oracle.determinations.siebel.io.data.decision.DecisionReportContainer;
import com.oracle.determinations.siebel.io.data.decision.DecisionReportData;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * An utility class to populate decision report data into the CRM
 *
 */
public final class PopulateDecisionReport
{
  /**
   * A single generator is shared by all calls, because the class holds only static state.
   */
  private static Random m_Random = new Random();
  private PopulateDecisionReport()
  {
  }
  
  /**
   * Write the decision report for the list of DecisionReportAttr from the engine session
   * @param drAttrs An ordered list of DecisionReportAttr
   * @param session The engine Session
   * @return A DecisionReportContainer containing decision report along with its associated data
   */
  public static DecisionReportContainer populate(final List drAttrs, final Session session)
  {
      // This builds one report per requested attribute and engine instance, like
      // EngineDecisionReportProvider, but always with style 1 and without catching exceptions.
      DecisionReportContainer container = new DecisionReportContainer();
    // Create a decision report for each DecisionReportAttr
    Iterator iter = drAttrs.iterator();
    while (iter.hasNext())
    {
      DecisionReportAttr drAttr = (DecisionReportAttr) iter.next();
      
      // Skip a null entity or attribute
      final Entity entity = session.getRulebase().getEntity(drAttr.getEntityName());
      if (entity == null) continue;
      final Attribute decisionAttr = entity.getAttribute(drAttr.getAttributeName());
      if (decisionAttr == null) continue;
      
      for (final Iterator iterEI = entity.getEntityInstances(session).iterator(); iterEI.hasNext();)
      {
        final EntityInstance ei = (EntityInstance) iterEI.next();
        final DecisionReportData data = new DecisionReportData(container);
        container.addDecisionReport(data);
        
        // Populate attributes of the decision report
        final long value = m_Random.nextLong();
        // The identifier is the unsigned hex form of the value, for example 255 gives "0xff" and
        // -1 gives "0xffffffffffffffff".
        final String identifier = "0x" + Long.toHexString(value);
        data.setIdentifier(identifier);
        data.setFieldName(drAttr.getFieldName());
        data.setObjectName(drAttr.getComponentName());
        data.setConfigurationName(drAttr.getMappingName());
        
        // The object ID is left unset when no identifying attribute is named. The instance name is
        // used only when the named attribute is unknown. A null or blank value is stored as it is.
        if (drAttr.getIdentifyingAttributeName() != null)
        {
          final Attribute identAttr = entity.getAttribute(drAttr.getIdentifyingAttributeName());
          if (identAttr != null)
          {
            data.setObjectID(ToSiebelText.INSTANCE.toSiebelFormat(identAttr.getValue(ei)));
          }
          else
          {
            data.setObjectID(ei.getName());
          }
        }
        
        final XmlStringWriter stringWriter = new XmlStringWriter();
        // Exceptions propagate from here, and the current entry has already been added to the
        // container without XML.
        DecisionReportWriter.getAttributeDecisionReport(stringWriter, ei, decisionAttr, OutcomeStyle.DECISION_REPORT);
        data.setXml(stringWriter.toString());
      }
        
    }
    return container;
  }
  
}
