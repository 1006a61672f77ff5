/*
 * Builds chart data of billable interactions in each date bucket, split by deployment series and
 * by interaction source, assessment or interview. The date bucket is chosen the same way as in the
 * other by-date builders. The source dimension is a fixed map range of two values with localized
 * labels. A cases-per-interaction figure from configuration, or 20 when the property is null, is
 * passed to the aggregate query along with the range dates, inclusions and available deployments.
 * Each returned row adds a long count under its series, date and source.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.Option;
import com.oracle.determinations.hub.model.StatisticsAggregate;
import com.oracle.determinations.hub.model.StatisticsData;
import com.oracle.determinations.hub.model.StatisticsGroupType;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.storage.StatisticsAggregateDAO;
import com.oracle.determinations.hub.util.DateUtil;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.util.List;

public class DeploymentInteractionsByDateBuilder extends DeploymentStatisticsBuilder
{

    /**
     * Fallback used when the deployment statistics properties give no cases-per-interaction value.
     */
    private static final int DEFAULT_CASES_PER_INTERACTION = 20;

    private static final LocalizableMessage VALUE_TITLE = new LocalizableMessage("Number of Billable Interactions");
    private static final LocalizableMessage CATEGORY_TITLE = new LocalizableMessage("Date");

    private static final LocalizableMessage GROUP_TITLE = new LocalizableMessage("Interaction Source");
    private static final String[] GROUP_VALUES = { "assessment", "interview" };
    private static final LocalizableMessage[] GROUP_LABELS =
    {
            new LocalizableMessage("Assessments"),
            new LocalizableMessage("Interviews")
    };

    private final ConfigPropertyService configPropertyService;
    private final StatisticsAggregateDAO aggregateDAO;

    public DeploymentInteractionsByDateBuilder(StatisticsContext ctx)
    {
        super(ctx);
        this.configPropertyService = ctx.getConfigPropertyService();
        this.aggregateDAO = ctx.getStatisticsAggregateDAO();
    }

    private int getCasesPerInteraction() throws HubRuntimeException
    {
        Integer casesPerInteraction = configPropertyService._getDeploymentStatisticsProperties().getCasesPerInteraction();
        return casesPerInteraction != null ?
                casesPerInteraction :
                DEFAULT_CASES_PER_INTERACTION;
    }

    @Override
    protected  StatisticsData buildStatisticsData(Option seriesOption, List<Integer> seriesList, StatisticsRange seriesRange) throws HubRuntimeException
    {
        Option group = getGroup() != null ? getGroup() : getDateGroupFromLimit();
        int groupField = getCalendarFieldFromGroup(group);

        StatisticsDateRange categoryRange = getDateRange("category", group);
        // GROUP_VALUES and GROUP_LABELS pair up by index, so "assessment" shows as Assessments and
        // "interview" as Interviews, and the two arrays must keep the same length and order.
        StatisticsMapRange groupRange = new StatisticsMapRange("group", StatisticsGroupType.LOCALIZABLE_MESSAGE, GROUP_VALUES, GROUP_LABELS);

        StatisticsDomain domain = new StatisticsDomain(seriesRange, categoryRange, groupRange);

        List<StatisticsAggregate> result = aggregateDAO.aggregateDeploymentInteractionsByDate(
                seriesOption,
                seriesList,
                group,
                getInclusions(),
                categoryRange.getStartDate(),
                categoryRange.getEndDate(),
                getCasesPerInteraction(),
                getAvailableDeploymentIds()
        );
        for (StatisticsAggregate row : result)
        {
            try
            {
                // The category is cast to Number and decoded from a truncated long with the
                // group's calendar field. Any exception in this block, including a category that
                // is not a Number or a failure in addDataRow, is wrapped in a HubRuntimeException
                // and stops the whole build.
                Object category = DateUtil.parseFromTruncatedLong(((Number) row.getCategory()).longValue(), groupField);
                domain.addDataRow(
                        row.getSeriesId(),
                        category,
                        row.getGroup(),
                        row.getCount().longValue()
                );
            }
            catch (Exception ex)
            {
                throw new HubRuntimeException("Error while parsing interaction statistics by date data", ex);
            }
        }

        return new StatisticsData(getChart(), VALUE_TITLE, CATEGORY_TITLE, GROUP_TITLE, domain.getDomain());
    }

}
