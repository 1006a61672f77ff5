/*
 * Builds chart data giving, for each deployment series, the percentage of sessions in each
 * duration category. The date range named limit only bounds which sessions are queried. The
 * chart's category axis is a numeric long range filled from the rows, not a date range. Storage
 * failures are logged and rethrown as HubRuntimeException.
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

public class DeploymentSessionsByDurationBuilder extends DeploymentStatisticsBuilder
{

    private static final Logger LOGGER = LogManager.getLogger(DeploymentSessionsByDurationBuilder.class);

    private static final LocalizableMessage VALUE_TITLE = new LocalizableMessage("Percentage of Sessions");
    private static final LocalizableMessage CATEGORY_TITLE = new LocalizableMessage("Duration (Minutes)");

    private final StatisticsAggregateDAO statisticsAggregateDAO;

    public DeploymentSessionsByDurationBuilder(StatisticsContext ctx)
    {
        super(ctx);
        this.statisticsAggregateDAO = ctx.getStatisticsAggregateDAO();
    }

    @Override
    protected StatisticsData buildStatisticsData(Option seriesOption, List<Integer> seriesList, StatisticsRange seriesRange) throws HubRuntimeException
    {
        try
        {
            // With no explicit group, minutes are used, which matches the category title; the
            // chosen group goes both to the limit range and to the DAO query.
            Option group = getGroup() != null ? getGroup() : Option.GROUP_BY_MINUTE;

            StatisticsDateRange dateRange = getDateRange("limit", group);
            // The range is built from its name alone, and no bounds are set here.
            StatisticsLongRange categoryRange = new StatisticsLongRange("category");

            StatisticsDomain domain = new StatisticsDomain(seriesRange, categoryRange);

            List<Integer> availableDeployments = getAvailableDeploymentIds();

            List<StatisticsAggregate> result = statisticsAggregateDAO.
                    aggregateDeploymentSessionsByDuration(seriesOption, seriesList, group, getInclusions(), dateRange.getStartDate(), dateRange.getEndDate(), availableDeployments);
            for (StatisticsAggregate row : result)
            {
                // Categories are passed on as returned, and the row's percentage, not its count,
                // becomes the plotted value.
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
