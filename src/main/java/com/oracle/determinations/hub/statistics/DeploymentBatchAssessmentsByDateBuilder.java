/*
 * Builds chart data counting cases read by batch assessments for each deployment series in each
 * date bucket. The bucket is the requested group option, or one derived from the limit when none
 * is set. That choice fixes both the category date range and the calendar field used to turn each
 * row's numeric category back into a date. One DAO query, bounded by the range dates, the
 * inclusions and the available deployments, returns rows whose counts are added as doubles to a
 * series-by-date domain.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.Option;
import com.oracle.determinations.hub.model.StatisticsAggregate;
import com.oracle.determinations.hub.model.StatisticsData;
import com.oracle.determinations.hub.storage.StatisticsAggregateDAO;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.util.List;

public class DeploymentBatchAssessmentsByDateBuilder extends DeploymentStatisticsBuilder
{

    private static final LocalizableMessage VALUE_TITLE = new LocalizableMessage("Number of Cases Read");
    private static final LocalizableMessage CATEGORY_TITLE = new LocalizableMessage("Date");

    private final StatisticsAggregateDAO statisticsAggregateDAO;

    public DeploymentBatchAssessmentsByDateBuilder(StatisticsContext ctx)
    {
        super(ctx);
        this.statisticsAggregateDAO = ctx.getStatisticsAggregateDAO();
    }

    @Override
    protected  StatisticsData buildStatisticsData(Option seriesOption, List<Integer> seriesList, StatisticsRange seriesRange) throws HubRuntimeException
    {
        // The group has to be chosen first, because the date range, the calendar field and the
        // query all depend on it.
        Option group = getGroup() != null ? getGroup() : getDateGroupFromLimit();

        StatisticsDateRange categoryRange = getDateRange("category", group);
        List<Integer> availableDeployments = getAvailableDeploymentIds();

        StatisticsDomain domain = new StatisticsDomain(seriesRange, categoryRange);

        int groupField = getCalendarFieldFromGroup(group);

        List<StatisticsAggregate> result = statisticsAggregateDAO.
                aggregateDeploymentAssessmentsByDate(
                        seriesOption,
                        seriesList,
                        group,
                        getInclusions(),
                        categoryRange.getStartDate(),
                        categoryRange.getEndDate(),
                        availableDeployments
                );
        for (StatisticsAggregate row : result)
        {
            domain.addDataRow(
                    row.getSeriesId(),
                    parseDateFromNumber(row.getCategory(), groupField),
                    row.getCount().doubleValue()
            );
        }

        return new StatisticsData(getChart(), VALUE_TITLE, CATEGORY_TITLE, domain.getDomain());
    }

}
