package com.oracle.determinations.interview.engine.local;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.GoalService;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.InterviewSessionException;
import com.oracle.determinations.interview.engine.exceptions.InvalidGoalStateException;
import com.oracle.determinations.interview.engine.screenflow.procedural.model.Flow;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.util.DetailedIllegalArgumentException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>Implementation {@link GoalService}</p>
 * <p>Provides a way to find Goals</p>
 * 
 */
public final class SessionGoalService implements GoalService
{
    /**
     * <p>Goal separator symbol</p>
     */
    public static String GOAL_SEPERATOR = "^";
    
    /**
     * Set only when the session has a rule session with a rulebase.
     */
    private InterviewSession mSession;
    
    /**
     * <p>Creates a new <code>SessionGoalService</code></p>
     *
     * @param session
     */
    public SessionGoalService(InterviewSession session)
    {
        if((session.getRuleSession() != null) && (session.getRuleSession().getRulebase() != null))
        {
            mSession = session;
        }
        else
        {
            // A session without a rule session or rulebase is treated as destroyed.
            throw(new InterviewSessionException("Session has been destroyed"));
        }
    }
    
    /* (non-Javadoc)
     * @see com.oracle.determinations.interview.engine.GoalService#getGoalById(java.lang.String)
     */
    public InterviewGoal getGoalById(String goalId)
    {
        try
        {
            return getGoalFromState(goalId);
        }
        catch(Exception ex)
        {
            // Any parse failure is rethrown with the id and the original message; the original
            // exception itself is not attached.
            throw(new DetailedIllegalArgumentException("Can not find goal for ID: " + goalId + ". " + ex.getMessage()));
        }
    }
    
    /**
     * @param goalState
     * @return <code>InterviewGoal</code>
     */
    public InterviewGoal getGoalFromState(String goalState)
    {
        //get the first word
        int idx = goalState.indexOf("~");
        
        // The goal type is the text before the first "~", so a state without "~" has no type.
        if(idx < 0)
        {
            throw(new InvalidGoalStateException("Invalid goal state: " + goalState));
        }
        
        String type = goalState.substring(0, idx);       
        
        // Only "Attribute" and "Procedural" states are recognised.
        if(type.equals("Attribute"))
        {
            return new AttributeGoal(mSession, goalState);
        }
        else if(type.equals(ProceduralGoal.TYPE))
        {
            return new ProceduralGoal(mSession, goalState);
        }
        else
        {
            throw(new InvalidGoalStateException("Unknown goal type: " + type));
        }
    }
    
    /**
     * <p>
     * Returns top-level Goals to be displayed for this session. Will returns top-level Goals for all Entities.<br>
     * If you wish to get the Goals for only 1 Entity use {@link #listGoals(InterviewInstanceIdentifier)}
     * <p>
     * 
     * <p>Will return an {@link AttributeGoal} for every Entity instance and every goal Attribute of its Entity,
     * that is an Attribute that influences no rules but is influenced by at least one Rule.<br>
     * 
     * <p>Will also return a {@link ProceduralGoal} for every Flow defined in the rulebase for every instance of
     * the Flow's Entity.</p>
     * 
     * @return InterviewGoal[] an array of top-level goals
     */
    public InterviewGoal[] listTopLevelGoals()
    {        
        ArrayList goalInstances = new ArrayList();
        Session engineSession = mSession.getRuleSession();
        Rulebase engineRulebase = engineSession.getRulebase();
        
        // The rulebase may have no flows. Procedural goals are then skipped, but attribute goals
        // are still listed.
        Map flows = mSession.getRulebase().getFlows();
     
        
        // Goals are grouped by entity, with attribute goals before procedural goals within each
        // entity.
        Iterator oEntityIter = engineRulebase.getEntities().iterator();
        while(oEntityIter.hasNext())
        {
            Object oEntity = oEntityIter.next();
            Entity entity = (Entity)oEntity;
            
            findAttributeGoalInstances(entity, engineSession, goalInstances);
            
            if(flows != null)
            {
                findProceduralGoalInstances(flows, entity, goalInstances);
            }
        }   
        
        return createArray(goalInstances);
    }
    
    /**
     * <p>Returns an array of Goals for a particular {@link EntityInstance}.</p>
     * 
     * <p>Will return an {@link AttributeGoal} for every goal Attribute of the Entity instance, that is an
     * Attribute that influences no rules but is influenced by at least one Rule.<br>
     * 
     * <p>Will also return a {@link ProceduralGoal} for every Flow defined in the rulebase for every instance of
     * the Flow's Entity.</p>
     * 
     *
     * @param context
     * @return InterviewGoal[] an array of goals for the <code>EntityInstance</code>
     */
    public InterviewGoal[] listGoals(InterviewInstanceIdentifier context)
    {
        ArrayList goalInstances = new ArrayList();
        findGoalInstances(context, getGoalAttributes(RuleSessionUtils.getEntity(mSession, context.getEntityId())), goalInstances);
        
        Map flows = mSession.getRulebase().getFlows();
        
        if(flows != null)
        {
            findProceduralGoalInstances(flows, RuleSessionUtils.getEntity(mSession, context.getEntityId()), goalInstances);
        }
        
        return createArray(goalInstances);
    }
    
    /**
     * @param goalInstances
     *  <ArrayList<InterviewGoal>>
     * @return InterviewGoal[] from given <code>ArrayList</code> of <code>InterviewGoal</code>'s
     */
    private InterviewGoal[] createArray(ArrayList goalInstances)
    {
        InterviewGoal[] goalInstanceArray = new InterviewGoal[goalInstances.size()];
        for(int index = 0; index < goalInstanceArray.length; index++)
        {
            goalInstanceArray[index] = (InterviewGoal)goalInstances.get(index);
        }
        return goalInstanceArray;
    }
    
    /**
     * @param flows
     *  <Map<String, Flow>> mapped by flow identifier
     * @param ent
     * @param goalInstances
     *  <ArrayList<ProceduralGoal>>
     */
    private void findProceduralGoalInstances(Map flows, Entity ent, ArrayList goalInstances)
    {
        Iterator oFlowIter = flows.values().iterator();
        while(oFlowIter.hasNext())
        {
            Object oFlow = oFlowIter.next();
            Flow f = (Flow)oFlow;
            // Matches only when the entity's name equals the flow entity's name lowercased, so an
            // entity name containing capitals never matches.
            if(f.getEntity().getName().toLowerCase().equals(ent.getName()))
            {
                // its for the same entity
                Iterator oEntInstIter = ent.getEntityInstances(mSession.getRuleSession()).iterator();
                while(oEntInstIter.hasNext())
                {
                    Object oEntInst = oEntInstIter.next();
                    // One procedural goal for each instance of the entity, each starting on that
                    // instance.
                    goalInstances.add(new ProceduralGoal(mSession, new InterviewInstanceIdentifier((EntityInstance)oEntInst), f));
                }
            }
        }        
    }

    /**
     * @param entity
     * @param session
     * @param goalInstances
     *  <ArrayList<AttributeGoal>>
     */
    private void findAttributeGoalInstances(Entity entity, Session session, ArrayList goalInstances)
    {
        Collection instances = entity.getEntityInstances(session);
        
        // An entity without instances adds nothing, and its goal attributes are not computed.
        if(!instances.isEmpty())
        {
            Attribute[] goalAttributes = getGoalAttributes(entity);
            // iterate over all instances of the entity
            Iterator instanceIter = instances.iterator();
            while(instanceIter.hasNext())
            {
                Object instance = instanceIter.next();
                
                findGoalInstances(new InterviewInstanceIdentifier(entity.getName(), ((EntityInstance)instance).getName()), goalAttributes, goalInstances);
            }
        }
    }

    /**
     * @param context
     * @param goalAttributes
     * @param goalInstances
     *  <ArrayList<AttributeGoal>>
     */
    private void findGoalInstances(InterviewInstanceIdentifier context, Attribute[] goalAttributes, ArrayList goalInstances)
    {
        if(goalAttributes.length > 0)
        {
            for(int goalAttributeIdx = 0; goalAttributeIdx < goalAttributes.length; goalAttributeIdx++)
            {
                Attribute goalAttribute = goalAttributes[goalAttributeIdx];
                
                goalInstances.add(new AttributeGoal(mSession, context, goalAttribute));
            }
        }
    }

    /**
     * @param entity
     * @return <code>Attribute[]</code> goal attributes
     */
    private Attribute[] getGoalAttributes(Entity entity)
    {
        ArrayList attributes = new ArrayList();
        Iterator attrObjIter = entity.getAttributes().iterator();
        while (attrObjIter.hasNext())
        {
            Object attrObj = attrObjIter.next();
            Attribute attr = (Attribute)attrObj;
            // A goal attribute is inferred by at least one rule but feeds no rule, so it is an end
            // result of the rules.
            if (!attr.hasInfluencedRules() && attr.hasInfluencingRule()) {
                // it's a goal
                attributes.add(attrObj);
            }
        }
        
        Attribute[] goalAttributes = new Attribute[attributes.size()];
        for(int index = 0; index < goalAttributes.length; index++)
        {
            goalAttributes[index] = (Attribute)attributes.get(index);
        }
        return goalAttributes;
    }
}
