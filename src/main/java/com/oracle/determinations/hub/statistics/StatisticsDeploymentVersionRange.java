/*
 * Turns a list of deployment version series into chart groups keyed by version id and labelled by
 * the series label, walked in list order or found by id.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.StatisticsGroup;
import com.oracle.determinations.hub.model.StatisticsGroupType;

import java.util.List;

/**
 * One group per deployment version, keyed by the version's id and shown as "name vN".
 */
public class StatisticsDeploymentVersionRange implements StatisticsRange
{
    private final String name;
    private final List<DeploymentVersionStatisticsSeries> versions;
    private int index;

    public StatisticsDeploymentVersionRange(String name, List<DeploymentVersionStatisticsSeries> versions)
    {
        this.name = name;
        this.versions = versions;
    }

    private StatisticsGroup group(int i)
    {
        DeploymentVersionStatisticsSeries series = versions.get(i);
        DeploymentVersion v = series.getDeploymentVersion();
        // A series without a resolved version, such as a LATEST series with no versions, still
        // gets a group, with a null key.
        Integer id = v == null ? null : v.getId();
        // The list position is the sort value, and StatisticsDomain uses that sort value as its
        // map key.
        return new StatisticsGroup(name, StatisticsGroupType.STRING, id, series.getLabel(), Integer.valueOf(i));
    }

    @Override
    public void first()
    {
        index = 0;
    }

    @Override
    public boolean hasNext()
    {
        return index < versions.size();
    }

    @Override
    public StatisticsGroup next()
    {
        return group(index++);
    }

    @Override
    public StatisticsGroup buildGroup(Object value)
    {
        for (int i = 0; i < versions.size(); i++)
        {
            DeploymentVersion v = versions.get(i).getDeploymentVersion();
            // Entries without a version are skipped, so no value can match them; an id that
            // matches no version throws.
            if (v != null && value instanceof Number && v.getId() == ((Number) value).intValue())
                return group(i);
        }
        throw new IllegalArgumentException("Deployment version " + value + " is not in the range " + name);
    }
}
