package com.oracle.determinations.siebel.io.data.decision;

import com.oracle.determinations.siebel.io.data.DataObjectInstance;
import com.oracle.determinations.siebel.io.data.DataSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The data session that is used to build the decision report
 * structure.
 *
 */
public final class DecisionReportContainer implements DataSession
{
	/**
	 * Holds DecisionReportData entries, added either through addDecisionReport or through
	 * createChildObjectInstance.
	 */
	private final List m_DecisionReports;

	/**
	 * Empty constructor.
	 */
	public DecisionReportContainer()
	{
		m_DecisionReports = new ArrayList(5);
	}

	/**
	 * Interface method override.
	 *
	 * Looks up a global decision report object by its identifier.
	 *
	 * @param type the Instance type (only the global type is searched)
	 * @param identifier the identifier to find
	 * @return {@inheritDoc}
	 */
	public DataObjectInstance findObjectInstance(final String type, final String identifier)
	{
		// Only the "global" type is searched; any other type, or no matching identifier, returns
		// null. A null identifier throws once the list is non-empty.
		if("global".equals(type))
		{
			for(Object o : m_DecisionReports)
			{
				DataObjectInstance doi = (DataObjectInstance)o;
				if(identifier.equals(doi.getIdentifier()))
				{
					return doi;
				}
			}
		}

		return null;
	}

	public void addDecisionReport(DecisionReportData data)
	{
		m_DecisionReports.add(data);
	}

	public List getDecisionReports()
	{
		// Read-only view over the live list, so later adds and clears show through it.
		return Collections.unmodifiableList(m_DecisionReports);
	}

	public void clearDecisionReports()
	{
		m_DecisionReports.clear();
	}

	/**
	 * Interface method override.
	 * @param type {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	public DataObjectInstance createChildObjectInstance(final String type)
	{
		if("global".equals(type))
		{
			// Registered before it is returned, so findObjectInstance and getChildObjectInstances
			// see it immediately.
			DecisionReportData data = new DecisionReportData(this);
			m_DecisionReports.add(data);
			return data;
		}

		return null;
	}

	/**
	 * Interface method override.
	 * @param type {@inheritDoc}
	 * @param complete {@inheritDoc}
	 */
	public void markComplete(final String type, final boolean complete)
	{
		// we do not do anything with this as we have global only
	}

	/**
	 * Interface method override.
	 * @param type {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	public List getChildObjectInstances(final String type)
	{
		if("global".equals(type))
		{
			return Collections.unmodifiableList(m_DecisionReports);
		}

		return Collections.EMPTY_LIST;
	}

	/**
	 * Interface method override.
	 * @param type {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	public boolean isComplete(final String type)
	{
		// Only the global level is reported complete.
		return "global".equals(type);
	}

	/**
	 * Interface method override.
	 * @return {@inheritDoc}
	 */
	public boolean isRoot()
	{
		return true;
	}
}
