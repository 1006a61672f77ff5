/*
 * Builds chart data counting sessions created in each date bucket, for deployments or for
 * deployment versions. The inherited buildChartData resolves the series into ids and a series
 * range, then calls buildStatisticsData. That method picks a date grouping and builds one date
 * range that serves as both the category axis and the query window, then asks the aggregate DAO
 * for counts. Each row's numeric category is converted back to a date using the grouping's
 * calendar field before it is added to a two-dimensional domain, and storage failures are logged
 * and rethrown as HubRuntimeException.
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
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link StatisticsBuilder} responsible for building the data for the chart
 * showing the sessions created over a range of dates.
 * 
 */
public class DeploymentSessionsCreatedByDateBuilder
    extends DeploymentStatisticsBuilder
{
    /**
     * The logger.
     */
    private static final Logger
        LOGGER =
            LogManager.getLogger(DeploymentSessionsCreatedByDateBuilder.class);

    /**
     * The value title.
     */
    private static final LocalizableMessage
        VALUE_TITLE =
            new LocalizableMessage("Number of sessions created");

    /**
     * The category title.
     */
    private static final LocalizableMessage
        CATEGORY_TITLE = new LocalizableMessage("Date");

    /**
     * The {@link StatisticsAggregateDAO} instance.
     */
    private final StatisticsAggregateDAO
        statisticsAggregateDAO;

    /**
     * Creates a new DeploymentSessionsCreatedByDateBuilder.
     * 
     * @param context the StatisticsContext
     */
    public DeploymentSessionsCreatedByDateBuilder(final StatisticsContext context) {
        super(context);

        this.statisticsAggregateDAO =
            context.getStatisticsAggregateDAO();
    }

    /**
     * The arguments come from the inherited buildChartData: version ids arrive de-duplicated, and
     * for an empty selection the values list is empty and the range holds a single null key
     * labelled as all deployments or all versions.
     */
    @Override
    protected StatisticsData buildStatisticsData(final Option seriesOption,
                                                 final List<Integer> seriesValues,
                                                 final StatisticsRange seriesRange)
        throws HubRuntimeException
    {
        try {
            final Set<Option> _inclusions =
                getInclusions();
            // An explicit group option takes priority; otherwise the grouping is derived from the
            // limit option.
            final Option _group =
                getGroup() != null ? getGroup() : getDateGroupFromLimit();
            // This one range bounds the query and also supplies the category axis, so the query
            // window and the axis come from the same object.
            final StatisticsDateRange _dateRange =
                getDateRange("category",
                    _group);
            final StatisticsDomain _domain =
                new StatisticsDomain(seriesRange,
                    _dateRange);

            // In the base class this returns the deployment finder's id list, which is passed to
            // the query to restrict it.
            final List<Integer> _availableDeployments =
                getAvailableDeploymentIds();

            // Computed once from the same grouping that is sent to the query, so each numeric
            // category is read back with the grouping it was aggregated by.
            final int _calendarField =
                getCalendarFieldFromGroup(_group);

            // The query runs even when the series values list is empty, and every returned row is
            // added to the domain without filtering.
            for (final StatisticsAggregate _aggregate : statisticsAggregateDAO.aggregateDeploymentSessionsByDate(seriesOption,
                seriesValues,
                _group,
                _inclusions,
                _dateRange.getStartDate(),
                _dateRange.getEndDate(),
                _availableDeployments)) {
                // The row's count becomes the chart value as a double.
                _domain.addDataRow(_aggregate.getSeriesId(),
                    parseDateFromNumber(_aggregate.getCategory(),
                        _calendarField),
                    _aggregate.getCount().doubleValue());
            }

            return new StatisticsData(getChart(),
                VALUE_TITLE,
                CATEGORY_TITLE,
                _domain.getDomain());
        } catch (HubStorageException _ex) {
            // Any HubStorageException raised while querying or fetching deployment ids is handled
            // here.
            final String _message =
                "Storage exception occurred while building statistics data";

            LOGGER.error(_message,
                _ex);

            // The cause is kept, so callers receive one exception type carrying the underlying
            // storage error.
            throw new HubRuntimeException(_message,
                _ex);
        }
    }
}
