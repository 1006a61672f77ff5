/*
 * Gathers what one assess call produced and, while being built, extends the assess data with the
 * outcomes the config asks for. The constructor walks the session's entity instance tree from the
 * global instance down, adding any missing instances to the AssessData. For each instance whose
 * entity has configured outcomes, it adds the attribute or relationship outcomes it lacks. It then
 * asks each outcome in the data to fill itself from the session and config.
 */
package com.oracle.determinations.server.assess;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;
import com.oracle.determinations.server.assess.data.AssessEntityInstanceIdentifier;
import com.oracle.determinations.server.assess.data.AssessOutcome;
import com.oracle.determinations.server.assess.data.AttributeOutcome;
import com.oracle.determinations.server.assess.data.RelationshipOutcome;

import java.util.List;

/**
 *  Represents an entire assessment: the session, the captured rule events and the outcome data.
 */
@SuppressWarnings("unchecked")
public final class AssessResult
{
    private Session session;
    private List events;
    private List errorEvents;
    private List warningEvents;
    private AssessConfig config;
    private AssessData data;

    AssessResult(AssessConfig config, AssessData data, Session session, AssessInferencingListener listner)
    {
      this.session      = session;
      this.errorEvents  = listner.getErrorEvents();
      this.warningEvents = listner.getWarningEvents();
      this.events       = listner.getEvents();
      this.data         = data;
      this.config       = config;

      // Outcomes are added across the whole tree first, so those created here are also filled by
      // the loop below.
      addEntityOutcomes(session.getGlobalEntityInstance(), data.getGlobalEntityInstance(), config);

      for (Object obj : data.getAllOutcomes())
        ((AssessOutcome)obj).populateResult(config, session);
    }

    /**
     * Recursive and depth-first: handles inst's own outcomes, then each child instance of each
     * child entity in turn.
     */
    private static void addEntityOutcomes(EntityInstance inst,
                                          AssessEntityInstance assessInst,
                                          AssessConfig config)
    {
      Entity ent = inst.getEntity();
      List outcomesForEnt = config.getOutcomesForEntity(ent.getName());

      if (outcomesForEnt != null)
      {
        for (Object obj : outcomesForEnt)
        {
          AssessOutcome outcome = (AssessOutcome)obj;

          // Any outcome that is not an AttributeOutcome is treated as a relationship outcome; each
          // instance gets a new outcome object with the same id and styles rather than the
          // config's one.
          if (outcome instanceof AttributeOutcome)
          {
            // An outcome already present on the instance under the same id is kept and not added
            // again.
            if (!assessInst.getAttributeOutcomes().containsKey(outcome.getId()))
            {
              assessInst.addOutcome(new AttributeOutcome(outcome.getId(),
                  outcome.getKnownOutcomeStyle(),
                  outcome.getUnknownOutcomeStyle()));
            }  
          }
          else
          {
            if (!assessInst.getRelationOutcomes().containsKey(outcome.getId()))
            {
              assessInst.addOutcome(new RelationshipOutcome(outcome.getId(),
                    outcome.getKnownOutcomeStyle(),
                    outcome.getUnknownOutcomeStyle()));
            }  			  
          }	
        }
      }

      for (Object entObj : ent.getChildEntities())
      {
        for (Object instObj : inst.getChildren((Entity)entObj))
        {
          EntityInstance childInst = (EntityInstance)instObj;

          AssessData data = assessInst.getOwner();
          AssessEntityInstanceIdentifier childIdent = new AssessEntityInstanceIdentifier(childInst);

          AssessEntityInstance childAssessInst;

          // An instance the session has but the data lacks is added under the parent's identifier;
          // one already in the data is reused.
          if (data.hasInstance(childIdent))
            childAssessInst = data.getInstance(childIdent);
          else
            childAssessInst = data.addEntityInstance(assessInst.getIdentifier(), new AssessEntityInstance(childIdent));

          addEntityOutcomes(childInst, childAssessInst, config);
        }
      }
    }

    public Session getSession()
    {
     return session;
    }

    public List getErrorEvents()
    {
      return errorEvents;
    }

    public List getWarningEvents()
    {
      return warningEvents;
    }

    public List getGenericEvents()
    {
      return events;
    }

    public AssessData getData()
    {
      return data;
    }

    public AssessConfig getConfig()
    {
      return config;
    }
}
