/*
 * Builds chart data giving, for each deployment series, the percentage of sessions by number of
 * screens visited. The session window comes from the limit date range, which is always built with
 * hourly grouping. The category axis is a long range of screen counts taken straight from the
 * aggregate rows. Storage failures are logged and rethrown as HubRuntimeException.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Option;
import com.oracle.determinations.hub.model.StatisticsAggregate;
import com.oracle.determinations.hub.model.StatisticsData;
import com.oracle.determinations.hub.storage.StatisticsAggregateDAO;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeploymentSessionsByInterviewLengthBuilder extends DeploymentStatisticsBuilder
{

    private static final Logger LOGGER = LogManager.getLogger(DeploymentSessionsByInterviewLengthBuilder.class);

    private static final LocalizableMessage VALUE_TITLE = new LocalizableMessage("Percentage of Sessions");
    private static final LocalizableMessage CATEGORY_TITLE = new LocalizableMessage("Screens Visited");

    private final StatisticsAggregateDAO statisticsAggregateDAO;

    public DeploymentSessionsByInterviewLengthBuilder(StatisticsContext ctx)
    {
        super(ctx);
        this.statisticsAggregateDAO = ctx.getStatisticsAggregateDAO();
    }

    @Override
    protected  StatisticsData buildStatisticsData(Option seriesOption, List<Integer> seriesList, StatisticsRange seriesRange) throws HubRuntimeException
    {
        try
        {
            // The hour group is fixed here and not read from getGroup, and only the start and end
            // dates of this range reach the query.
            StatisticsDateRange dateRange = getDateRange("limit", Option.GROUP_BY_HOUR);
            StatisticsLongRange categoryRange = new StatisticsLongRange("category");

            StatisticsDomain domain = new StatisticsDomain(seriesRange, categoryRange);

            List<Integer> availableDeployments = getAvailableDeploymentIds();

            // The query takes no group option, and its rows carry screen counts as categories and
            // percentages as values.
            List<StatisticsAggregate> result = statisticsAggregateDAO.aggregateDeploymentSessionsByInterviewLength(
                    seriesOption, seriesList, getInclusions(), dateRange.getStartDate(), dateRange.getEndDate(), availableDeployments);
            for (StatisticsAggregate row : result)
            {
                domain.addDataRow(
                        row.getSeriesId(),
                        row.getCategory(),
                        row.getPercentage().doubleValue()
                );
            }

            return new StatisticsData(getChart(), VALUE_TITLE, CATEGORY_TITLE, domain.getDomain());
        }
        catch (HubStorageException ex)
        {
            String msg = "Storage exception occurred while building statistics data";
            LOGGER.error(msg, ex);
            throw new HubRuntimeException(msg, ex);
        }
    }

}
