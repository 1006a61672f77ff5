package com.oracle.determinations.engine.analytics;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.eval.Relevance;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Captures the coverage data for a user session.
 */
public class SessionCoverage
{
    //
    // MEMBER DATA
    //

    /**
     * The session on which coverage is collected
     */
    private final Session m_Session;

    /**
     * The reporter to which events will be reported
     */
    private final CoverageReporter m_Reporter;

    /**
     * The set of attributes with which we have reported events
     */
    private final Set m_Attributes;


    //
    // CONSTRUCTION
    //

    /** 
     * Construct coverage collection for a session.
     *
     * @param session the session
     */
    public SessionCoverage(Session session)
    {
        // Rejected up front because every addGoal uses the session for the rulebase check and the
        // instance lookup.
        if ( session == null )
            throw new NullPointerException("null session not allowed");

        m_Reporter = new CoverageReporter();
        m_Attributes = new HashSet();
        m_Session = session;
    }


    //
    // DECORATED BEHAVIOR
    //

    /** 
     * Add a goal into the session and report on the backward chain
     * from every instance of the attribute's entity.
     *    
     * @param attr the attribute
     */
    public void addGoal(Attribute attr)
    {
        if ( attr == null )
            throw new NullPointerException("null attribute not allowed");
        // A reference comparison: the attribute must come from the very rulebase object the
        // session uses. A separately loaded copy is rejected.
        if ( attr.getEntity().getRulebase() != m_Session.getRulebase() )
            throw new IllegalArgumentException
                ("attribute does not apply to the current session");
        
        EntityAttributeName attrName = 
            new EntityAttributeName(attr.getEntity().getName(), attr.getName());
        // The name is recorded before chaining, so it stays in the set even if chaining throws.
        m_Attributes.add(attrName);

        
        // kick off backward chaining from all eligible entity instances
        // Every instance is chained into the one shared reporter, so coverage accumulates across
        // goals. With no instances, only the name is recorded.
        Iterator instanceIter = attr.getEntity().getEntityInstances
            (m_Session).iterator();
        while ( instanceIter.hasNext() )
        {
            EntityInstance instance = (EntityInstance) instanceIter.next();
            attr.backwardChain(instance, m_Reporter, Relevance.ALWAYS);
        }
    }

    /**
     * Add a goal into the session and report on the backward chain
     * from the given entity instance.
     *    
     * @param attr the attribute
     * @param entityInstance the entity instance to backward chain from
     */
    public void addGoal(Attribute attr, EntityInstance entityInstance)
    {
        if ( attr == null )
            throw new NullPointerException("null attribute not allowed");
        if ( attr.getEntity().getRulebase() != m_Session.getRulebase() )
            throw new IllegalArgumentException
                ("attribute does not apply to the current session");
        
        EntityAttributeName attrName = 
            new EntityAttributeName(attr.getEntity().getName(), attr.getName());
        m_Attributes.add(attrName);

        
        // kick off backward chaining from the given entity instance
        attr.backwardChain(entityInstance, m_Reporter, Relevance.ALWAYS);
    }

    /**
     * Get the reporter holding the coverage information for this session.
     *
     * @return the coverage reporter
     */
    CoverageReporter getCoverage()
    {
        return m_Reporter;
    }


    //
    // SPECIFIC APIS
    //

    /**
     * Get the set of attributes on which this session reported
     * coverage information.
     * 
     * @return the attributes
     */
    public Set getAttributes()
    {
        // Returns the live set, not a copy, so later addGoal calls change what callers hold.
        return m_Attributes;
    }
}
