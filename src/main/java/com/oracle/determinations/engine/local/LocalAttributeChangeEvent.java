package com.oracle.determinations.engine.local;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeChangeEvent;
import com.oracle.determinations.engine.DecisionReportFlag;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.DecisionReportOptions;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.local.eval.Relevance;

/**
 * An attribute change event that can also explain the value it carries as a decision report.
 */
public class LocalAttributeChangeEvent extends AttributeChangeEvent
{
	private static final long serialVersionUID = -4760936718659605613L;

	public LocalAttributeChangeEvent(Object source, EntityInstance ei, Attribute attr, Object value, boolean userSet) {
        super(source, ei, attr, value, userSet);
    }

    /**
     * Builds a decision report for the attribute value of this event.
     *
     * @return the root node of the decision report, or <code>null</code> if the event has no entity instance.
     *
     * @exception IllegalStateException
     *   The value of the attribute has not yet been set.
     */
    public DecisionReportNode getDecisionReport()
    {
        // The instance check comes before the value check, so an event without an instance returns
        // null even when its value is unknown.
        if (m_EntityInstance == null)
            return null;

        // Only an unknown (null) value is rejected. An uncertain value still gets a report.
        if (m_Value == null)
            throw new IllegalStateException("Cannot create decision report for an unknown attribute value");

        DecisionReporter reporter = new DecisionReporter();

        LocalEntityInstance localInstance = (LocalEntityInstance) m_EntityInstance;
        LocalAttribute localAttribute = (LocalAttribute) m_Attribute;

        AbstractRule rule = localAttribute.getProvingRule();

        reporter.startBackwardChain(localInstance);

        // A user-set value, or one with no proving rule, is reported as a leaf. Its rule is not
        // explored even when one exists.
        if (rule == null ||
            m_UserSet)
        {
            reporter.markAttributeInstance(localInstance, localAttribute, false, Relevance.ALWAYS);
        }
        else
        {
            // leaveAttributeInstance is called only after a successful enter. A refused enter
            // skips backward chaining entirely.
            if (reporter.enterAttributeInstance(localInstance, localAttribute, false, false, Relevance.ALWAYS))
            {
                rule.backwardChain(localInstance, reporter, Relevance.ALWAYS);
                reporter.leaveAttributeInstance(localInstance, localAttribute, false, false);
            }
        }

        reporter.endBackwardChain();

        return reporter.getRootNode();
    }


    /**
     * Builds a decision report for the attribute value of this event.
     *
     * @param flags
     *   An enumeration value indicating whether to build the report using all the information from the relevant
     *   entities ("full") or just the information that was used in the determination ("relevant").
     *
     * @return the root node of the decision report.
     *
     * @exception IllegalArgumentException
     *   <code>flags</code> is <code>null</code>.
     * @exception IllegalStateException
     *   The value of the attribute has not yet been set.
     */
    public DecisionReportNode getDecisionReport(DecisionReportFlag flags)
    {
        if (flags == null)
            throw new IllegalArgumentException("decision report flags cannot be null");

        // Only RELEVANT selects a relevant report. Every other flag builds the full report.
        return getDecisionReport(DecisionReportOptions.relevant(flags == DecisionReportFlag.RELEVANT));
    }


    /**
     * Builds a decision report for the attribute value of this event.
     *
     * @param options
     *   An object containing all the available options for the decision report.
     *
     * @return the root node of the decision report, or <code>null</code> if the event has no entity instance.
     *
     * @exception IllegalArgumentException
     *   <code>options</code> is <code>null</code>.
     * @exception IllegalArgumentException
     *   The state of <code>options</code> is invalid.
     * @exception IllegalStateException
     *   The value of the attribute has not yet been set.
     */
    public DecisionReportNode getDecisionReport(DecisionReportOptions options)
    {
        // These checks come before the options check, so a null options argument still returns
        // null when there is no instance.
        if (m_EntityInstance == null)
            return null;

        if (m_Value == null)
            throw new IllegalStateException("Cannot create decision report for an unknown attribute value");

        if (options == null)
            throw new IllegalArgumentException("decision report options cannot be null");

        // Invalid options fail here, before any reporting starts.
        options.validate();

        DecisionReporter reporter = new DecisionReporter(options, false);
        LocalEntityInstance localInstance = (LocalEntityInstance) m_EntityInstance;
        LocalAttribute localAttribute = (LocalAttribute) m_Attribute;

        AbstractRule rule = localAttribute.getProvingRule();
        // Limits relevance to the date window given in the options.
        Relevance relevance = new Relevance(options.getStartDate(), options.getEndDate());

        reporter.startBackwardChain(localInstance);

        if (rule == null ||
            m_UserSet)
        {
            reporter.markAttributeInstance(localInstance, localAttribute, false, relevance);
        }
        else
        {
            if (reporter.enterAttributeInstance(localInstance, localAttribute, false, false, relevance))
            {
                rule.backwardChain(localInstance, reporter, relevance);
                reporter.leaveAttributeInstance(localInstance, localAttribute, false, false);
            }
        }

        reporter.endBackwardChain();

        return reporter.getRootNode();
    }

}
