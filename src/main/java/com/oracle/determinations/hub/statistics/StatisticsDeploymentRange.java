/*
 * Turns a fixed list of deployments into chart groups, walked in list order by first, hasNext and
 * next, or found by deployment id through buildGroup.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.StatisticsGroup;
import com.oracle.determinations.hub.model.StatisticsGroupType;

import java.util.List;

/**
 * One group per deployment, keyed by its id and shown by its name.
 */
public class StatisticsDeploymentRange implements StatisticsRange
{
    private final String name;
    private final List<Deployment> deployments;
    /**
     * Shared by every walk; first resets it so StatisticsDomain can walk the range again for each
     * outer group.
     */
    private int index;

    public StatisticsDeploymentRange(String name, List<Deployment> deployments)
    {
        this.name = name;
        this.deployments = deployments;
    }

    private StatisticsGroup group(int i)
    {
        Deployment d = deployments.get(i);
        // The list position is the sort value, so groups keep the order in which the deployments
        // were given.
        return new StatisticsGroup(name, StatisticsGroupType.STRING, d.getIdentity(), d.getName(), Integer.valueOf(i));
    }

    @Override
    public void first()
    {
        index = 0;
    }

    @Override
    public boolean hasNext()
    {
        return index < deployments.size();
    }

    @Override
    public StatisticsGroup next()
    {
        return group(index++);
    }

    @Override
    public StatisticsGroup buildGroup(Object value)
    {
        for (int i = 0; i < deployments.size(); i++)
        {
            // Only a Number can match; a deployment id given as a String falls through and throws.
            if (value instanceof Number && deployments.get(i).getIdentity() == ((Number) value).intValue())
                return group(i);
        }
        throw new IllegalArgumentException("Deployment " + value + " is not in the range " + name);
    }
}
