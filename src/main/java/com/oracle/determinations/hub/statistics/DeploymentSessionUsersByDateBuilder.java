/*
 * Builds chart data of the number of agents in each date bucket for each deployment series. The
 * group option, either explicit or derived from the limit, fixes the category date range and the
 * calendar field used to turn each row's numeric category into a date. One DAO query, bounded by
 * the range dates and the available deployments, returns aggregate rows whose counts are added as
 * doubles.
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

public class DeploymentSessionUsersByDateBuilder extends DeploymentStatisticsBuilder
{

    private static final Logger LOGGER = LogManager.getLogger(DeploymentSessionUsersByDateBuilder.class);

    private static final LocalizableMessage VALUE_TITLE = new LocalizableMessage("Number of Agents");
    private static final LocalizableMessage CATEGORY_TITLE = new LocalizableMessage("Date");

    private final StatisticsAggregateDAO statisticsAggregateDAO;

    public DeploymentSessionUsersByDateBuilder(StatisticsContext ctx)
    {
        super(ctx);
        this.statisticsAggregateDAO = ctx.getStatisticsAggregateDAO();
    }

    @Override
    protected StatisticsData buildStatisticsData(Option seriesOption, List<Integer> seriesList, StatisticsRange seriesRange) throws HubRuntimeException
    {
        try
        {
            // The group has to be chosen first, because the range, the calendar field and the
            // query all depend on it.
            Option group = getGroup() != null ? getGroup() : getDateGroupFromLimit();

            StatisticsDateRange categoryRange = getDateRange("category", group);
            StatisticsDomain domain = new StatisticsDomain(seriesRange, categoryRange);
            List<Integer> availableDeployments = getAvailableDeploymentIds();

            int groupField = getCalendarFieldFromGroup(group);

            List<StatisticsAggregate> result = statisticsAggregateDAO.
                    aggregateAgentsByDate(seriesOption, seriesList, group, categoryRange.getStartDate(), categoryRange.getEndDate(), availableDeployments);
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
        catch (HubStorageException ex)
        {
            String msg = "Storage exception while building statistics data";
            LOGGER.error(msg, ex);
            throw new HubRuntimeException(msg, ex);
        }
    }

}
