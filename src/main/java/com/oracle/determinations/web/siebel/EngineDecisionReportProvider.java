/*
 * Builds a container of decision reports for the attributes requested by Siebel, reading every
 * value from the engine session given to the constructor. For each requested attribute whose
 * entity and attribute exist in the rulebase, populate adds one report per instance of that
 * entity. Each report gets a random hex identifier, the requested field, component and mapping
 * names, and an object id. Its XML comes from DecisionReportWriter. Errors from parsing the style
 * or writing the report are logged, and the loop carries on.
 */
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
import com.oracle.determinations.siebel.io.data.decision.DecisionReportProvider;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Provide implementation of the capability to obtain a decision report
 * This is part of the Siebel CRM Interface as implemented for the engine.
 *
 */
public final class EngineDecisionReportProvider implements DecisionReportProvider
{
  private static final Logger log = Logger.getLogger(EngineDecisionReportProvider.class);  
  /**
   * Used only for report identifiers, and nothing checks them for uniqueness; Long.toHexString
   * treats the value as unsigned, so 255 gives "0xff" and -1 gives "0xffffffffffffffff".
   */
  private Random m_Random = new Random();
  private Session m_Session;

  public EngineDecisionReportProvider(final Session session)
  {
      m_Session = session;
  }
  
  /**
   * Each element is cast to DecisionReportAttr; the result holds one report per instance of each
   * resolvable entity, and an empty list gives an empty container.
   */
  public DecisionReportContainer populate(List drAttrs)
  {
      DecisionReportContainer container = new DecisionReportContainer();
      // Create a decision report for each DecisionReportAttr
      Iterator iter = drAttrs.iterator();
      while (iter.hasNext())
      {
          DecisionReportAttr drAttr = (DecisionReportAttr) iter.next();
          
          // Skip a null entity or attribute
          final Entity entity = m_Session.getRulebase().getEntity(drAttr.getEntityName());
          if (entity == null) continue;
          final Attribute decisionAttr = entity.getAttribute(drAttr.getAttributeName());
          if (decisionAttr == null) continue;
          
          for (final Iterator iterEI = entity.getEntityInstances(m_Session).iterator(); iterEI.hasNext();)
          {
            final EntityInstance ei = (EntityInstance) iterEI.next();
            final DecisionReportData data = new DecisionReportData(container);
            // The report joins the container before it is filled, so it stays there even when
            // writing its XML fails.
            container.addDecisionReport(data);
            
            // Populate attributes of the decision report
            final long value = m_Random.nextLong();
            final String identifier = "0x" + Long.toHexString(value);
            data.setIdentifier(identifier);
            data.setFieldName(drAttr.getFieldName());
            data.setObjectName(drAttr.getComponentName());
            data.setConfigurationName(drAttr.getMappingName());
            
            String objectId = null;
            if (drAttr.getIdentifyingAttributeName() != null)
            {
              final Attribute identAttr = entity.getAttribute(drAttr.getIdentifyingAttributeName());
              if (identAttr != null)
              {
                objectId = ToSiebelText.INSTANCE.toSiebelFormat(identAttr.getValue(ei));
              }
            }
            // Falls back to the instance name when no identifying attribute is named, it is not in
            // the entity, or its text is null or blank such as "  ".
            if (objectId == null || objectId.trim().length() < 1)
            {
              objectId = ei.getName();
            }
            data.setObjectID(objectId);
            
            final XmlStringWriter stringWriter = new XmlStringWriter();
            
            // An unparseable style string is logged and this default is kept.
            byte style = OutcomeStyle.DECISION_REPORT;
            if (drAttr.getOutcomeStyle() != null) {
              try {
                style = OutcomeStyle.fromString(drAttr.getOutcomeStyle());
              }
              catch (final Exception e) {
                log.error("Error invalid decision report style " + drAttr.getOutcomeStyle(), e);
              }
            }
            // On failure the error is logged, and the report gets whatever the writer holds at
            // that point.
            try
            {
              DecisionReportWriter.getAttributeDecisionReport(stringWriter, ei, decisionAttr, style);
            }
            catch (final Exception e)
            {
              log.error("Cannot generate decision report", e);
            }
            data.setXml(stringWriter.toString());
          }
      }
      return container;
  }
}
