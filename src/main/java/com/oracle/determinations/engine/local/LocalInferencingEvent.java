package com.oracle.determinations.engine.local;

import com.oracle.determinations.engine.DecisionReportFlag;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.DecisionReportOptions;
import com.oracle.determinations.engine.InferencingEvent;
import com.oracle.determinations.engine.local.eval.Relevance;

/**
 * A class representing significant events in the course of reasoning.
 * In particular, an inferencing event reports to listeners an inferred value that may be relevant to the current session.
 */
public final class LocalInferencingEvent extends InferencingEvent 
{
    //---------------------------------------------------------------------------
    // Member variables
    //---------------------------------------------------------------------------

    private AbstractRule m_RuleInferred;
    
    private static final long serialVersionUID = -3192060143884330496L;


    //---------------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------------


    /** 
    * Constructs a new inferencing event.
    * @param source The object on which the event occurred.
    *        This cannot be <code>null</code>.
    * @exception IllegalArgumentException if <code>source</code> is <code>null</code>
    */
    public LocalInferencingEvent (Object source)
    {
        super (source);
    }

    
    protected LocalInferencingEvent (Object source, String strName, String strResult, AbstractRule rule, LocalEntityInstance objEntityInstance)
    {
        super (source, strName, strResult, objEntityInstance);
        // The rule that inferred the event; it is the starting point of the backward chain in
        // getDecisionReport.
        m_RuleInferred = rule;
    }
    
    
    // ---------------------------------------------------------------------------
    // Implemented Methods
    // ---------------------------------------------------------------------------


    /**
     * Method to obtain decision report object for this inferencing event. This action performs a backward chain from
     * the rule that inferred the event on the underlying entity instance for the event, using the relevant report options.
     *
     * @return The generated decision report or <code>null</code> if the event has no entity instance
     */
    @Override
    public DecisionReportNode getDecisionReport ()
    {
        return getDecisionReport (DecisionReportOptions.RELEVANT);
    }


    @Override
    public DecisionReportNode getDecisionReport (DecisionReportFlag flag)
    {
        if(flag == null) throw new IllegalArgumentException("decision report flags cannot be null");
        // RELEVANT maps to relevant(true), and every other flag maps to relevant(false).
        return getDecisionReport (DecisionReportOptions.relevant(flag == DecisionReportFlag.RELEVANT));
    }


    @Override
    public DecisionReportNode getDecisionReport(DecisionReportOptions options)
    {
        // Returns before options are checked, so null options are accepted when there is no
        // context instance.
        if ( m_ContextEntityInstance == null )
        {
            return null;
        }
        if(options == null) throw new IllegalArgumentException("decision report options cannot be null");
        options.validate();
        // The order matters: start the chain, backward chain from the rule, end the chain, and
        // only then read the root node.
        DecisionReporter reporter = new DecisionReporter( options, true );
        LocalEntityInstance localInstance = (LocalEntityInstance)m_ContextEntityInstance;
        reporter.startBackwardChain( localInstance );
        // Relevance is limited to the date range from the options.
        m_RuleInferred.backwardChain( localInstance, reporter, new Relevance(options.getStartDate(), options.getEndDate()));
        reporter.endBackwardChain();

        // Use the reporter object to assemble the final decision report
        DecisionReportNode finalReport = reporter.getRootNode();

        return finalReport;
    }
}
