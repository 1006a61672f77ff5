/*
 * Builds chart data of average assessment rates over dates for a deployment statistics view, split
 * into series. The date grouping is chosen first and then drives the category date range, the
 * aggregation query and the parsing of each row's date. The query is limited to the available
 * deployments and the configured inclusions, and its rows fill a domain spanning the series and
 * date ranges.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.Option;
import com.oracle.determinations.hub.model.StatisticsAggregate;
import com.oracle.determinations.hub.model.StatisticsData;
import com.oracle.determinations.hub.storage.StatisticsAggregateDAO;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.util.List;

/**
 * Class for building batch assessment rate by date data.
 * 
 */
public class DeploymentBatchAssessmentRateByDateBuilder extends DeploymentStatisticsBuilder {

    private static final LocalizableMessage VALUE_TITLE = new LocalizableMessage("Cases per second");
    private static final LocalizableMessage CATEGORY_TITLE = new LocalizableMessage("Date");

    private final StatisticsAggregateDAO statisticsAggregateDAO;

    public DeploymentBatchAssessmentRateByDateBuilder(StatisticsContext context) {
        super(context);
        statisticsAggregateDAO = context.getStatisticsAggregateDAO();
    }

    @Override
    protected StatisticsData
            buildStatisticsData(Option seriesOption, List<Integer> seriesValues, StatisticsRange seriesRange)
                    throws HubRuntimeException {
        // An explicitly set group takes precedence; otherwise the grouping is derived from the
        // limit.
        Option group = getGroup() != null ? getGroup() : getDateGroupFromLimit();
        StatisticsDateRange categoryRange = getDateRange("category", group);
        List<Integer> availableDeploymentIds = getAvailableDeploymentIds();
        StatisticsDomain domain = new StatisticsDomain(seriesRange, categoryRange);
        // This field ties the query's grouping to how each row's numeric category is turned back
        // into a date.
        int calendarField = getCalendarFieldFromGroup(group);
        List<StatisticsAggregate> statisticsData =
                statisticsAggregateDAO.aggregateAssessmentRateByDate(seriesOption, seriesValues, group, getInclusions(),
                        categoryRange.getStartDate(), categoryRange.getEndDate(), availableDeploymentIds);

        for (StatisticsAggregate s : statisticsData) {
            // Each aggregate row becomes one point under its series id, at the parsed date, valued
            // by its average.
            domain.addDataRow(s.getSeriesId(), parseDateFromNumber(s.getCategory(), calendarField), s.getAverage()
                    .doubleValue());
        }

        // The filled domain is returned with the fixed value and category axis titles.
        return new StatisticsData(getChart(), VALUE_TITLE, CATEGORY_TITLE, domain.getDomain());
    }

}
