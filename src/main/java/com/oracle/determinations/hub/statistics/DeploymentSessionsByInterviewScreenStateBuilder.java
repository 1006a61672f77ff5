/*
 * Builds chart data giving a percentage for each selected deployment version, interview screen and
 * visit state. There are three states: continued past the screen, did not continue past it, and
 * end screen reached. buildChartData accepts only a deployment-version series and gathers each
 * version's session statistics template to supply the screens on the category axis. It then
 * queries the aggregate DAO within a date window and the deployment ids the finder reports. Each
 * returned row is resolved to its screen through its version's template and placed in a
 * three-dimensional domain of series, screen and state, and storage failures are logged and
 * rethrown as HubRuntimeException.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.Option;
import com.oracle.determinations.hub.model.OptionValue;
import com.oracle.determinations.hub.model.SessionScreenTemplate;
import com.oracle.determinations.hub.model.SessionStatisticsTemplate;
import com.oracle.determinations.hub.model.StatisticsAggregate;
import com.oracle.determinations.hub.model.StatisticsData;
import com.oracle.determinations.hub.model.StatisticsGroupType;
import com.oracle.determinations.hub.storage.SessionStatisticsDAO;
import com.oracle.determinations.hub.storage.StatisticsAggregateDAO;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link StatisticsBuilder} responsible for building the data for the chart
 * showing the deployment sessions categorised by whether they stopped on or
 * past the interview screen.
 * 
 */
public class DeploymentSessionsByInterviewScreenStateBuilder
    extends StatisticsBuilder
{
    /**
     * The logger.
     */
    private static final Logger
        LOGGER =
            LogManager.getLogger(DeploymentSessionsByInterviewScreenStateBuilder.class);

    /**
     * The continued past group code.
     */
    private static final String
        GROUP_CODE_CONTINUED =
            "continue";

    /**
     * The stop on group code.
     */
    private static final String
        GROUP_CODE_STOP =
            "stop";

    /**
     * The end screen group code.
     */
    private static final String
        GROUP_CODE_END =
            "end";

    /**
     * The group codes.
     */
    private static final String[]
        GROUP_CODES =
            new String[] {GROUP_CODE_CONTINUED,
                GROUP_CODE_STOP,
                GROUP_CODE_END};

    /**
     * The continued past group message.
     */
    private static final LocalizableMessage
        GROUP_MESSAGE_CONTINUED =
            new LocalizableMessage("Continued past");

    /**
     * The stop on group message.
     */
    private static final LocalizableMessage
        GROUP_MESSAGE_STOP =
            new LocalizableMessage("Did not continue past");

    /**
     * The end screen group message.
     */
    private static final LocalizableMessage
        GROUP_MESSAGE_END =
            new LocalizableMessage("End screen reached");

    /**
     * The group messages.
     */
    private static final LocalizableMessage[]
        GROUP_MESSAGES =
            new LocalizableMessage[] {GROUP_MESSAGE_CONTINUED,
                GROUP_MESSAGE_STOP,
                GROUP_MESSAGE_END};

    /**
     * The value title.
     */
    private static final LocalizableMessage
        VALUE_TITLE =
            new LocalizableMessage("Sessions Visiting Screen (%)");

    /**
     * The category title.
     */
    private static final LocalizableMessage
        CATEGORY_TITLE = new LocalizableMessage("Interview Screen");

    /**
     * The group title.
     */
    private static final LocalizableMessage
        GROUP_TITLE = new LocalizableMessage("Visited State");

    /**
     * The {@link SessionStatisticsDAO} instance.
     */
    private final SessionStatisticsDAO
        sessionStatisticsDAO;

    /**
     * The {@link StatisticsAggregateDAO} instance.
     */
    private final StatisticsAggregateDAO
        statisticsAggregateDAO;

    /**
     * Creates a new DeploymentSessionsByInterviewScreenStateBuilder.
     * 
     * @param context the StatisticsContext
     */
    public DeploymentSessionsByInterviewScreenStateBuilder(final StatisticsContext context) {
        // The base class must be initialised first; both DAOs are then read from the same context
        // and kept for every build call.
        super(context);

        this.sessionStatisticsDAO =
            context.getSessionStatisticsDAO();
        this.statisticsAggregateDAO =
            context.getStatisticsAggregateDAO();
    }

    /**
     * Rejects any series option other than deployment version before any storage access, so the
     * series value can be handled as a list of version selections.
     */
    @Override
    public StatisticsData buildChartData()
        throws HubRuntimeException
    {
        final OptionValue _series =
            getSeries();
        final Option _seriesOption =
            _series.getOption();

        if (Option.SERIES_DEPLOYMENT_VERSION != _seriesOption) {
            final String _message =
                "Series option must be " + Option.SERIES_DEPLOYMENT_VERSION.getName();

            LOGGER.error(_message);

            throw new HubRuntimeException(_message);
        }

        // Every call that can raise HubStorageException is inside this block, so one handler logs
        // and wraps it.
        try {
            /*
             * Get the session statistics templates from the deployment
             * versions specified in the options and make sure we build up a
             * list of all screen templates so we can build up our category
             * range.
             */
            final List<DeploymentVersionStatisticsSeries> _seriesList =
                getDeploymentVersionSeries((List) _series.getValue());

            // Holds only the ids of versions that have a template; these are the series values
            // passed to the aggregate query.
            final List<Integer> _seriesValues =
                new ArrayList<Integer>();

            // Screens of all found templates, appended in series order, which together become the
            // category axis.
            final List<SessionScreenTemplate> _screenTemplates =
                new ArrayList<SessionScreenTemplate>();

            // Used to find the template for each aggregate row's series id so its screen guid can
            // be resolved; for a repeated version, the map keeps the template that was put last.
            final Map<Integer, SessionStatisticsTemplate> _sessionTemplatesByVersionId =
                new HashMap<Integer, SessionStatisticsTemplate>();

            // A series with a null deployment version, or one whose version has no template, adds
            // no screens and no query id. It is still part of the series range, which is built
            // from the whole list.
            for (final DeploymentVersionStatisticsSeries _series_ : _seriesList) {
                final DeploymentVersion _deploymentVersion =
                    _series_.getDeploymentVersion();
                final SessionStatisticsTemplate _sessionTemplate =
                    _deploymentVersion != null ? sessionStatisticsDAO.findTemplate(_deploymentVersion.getId())
                        : null;

                if (_sessionTemplate != null) {
                    _seriesValues.add(_deploymentVersion.getId());
                    _screenTemplates.addAll(_sessionTemplate.getScreenTemplates());

                    _sessionTemplatesByVersionId.put(_deploymentVersion.getId(),
                        _sessionTemplate);
                }
            }

            // Only the start and end dates are used, as the query's time window; the range is
            // requested with hour grouping.
            final StatisticsDateRange _limitRange =
                getDateRange("limit",
                    Option.GROUP_BY_HOUR);
            final StatisticsRange _seriesRange =
                new StatisticsDeploymentVersionRange("series",
                    _seriesList);
            // With no screens from any template, an empty range is used as the category axis so a
            // domain can still be returned.
            final StatisticsRange _categoryRange =
                _screenTemplates.isEmpty() ? new StatisticsEmptyRange()
                    : new StatisticsScreenTemplateRange("category",
                        _screenTemplates);
            // Codes and messages are paired by array index, so GROUP_CODES and GROUP_MESSAGES must
            // keep the same order and length; for example, the code "stop" at index 1 is labelled
            // "Did not continue past". Each aggregate row's group value is passed against this
            // range as the third coordinate.
            final StatisticsRange _groupRange =
                new StatisticsMapRange("group",
                    StatisticsGroupType.LOCALIZABLE_MESSAGE,
                    GROUP_CODES,
                    GROUP_MESSAGES);

            // With three ranges, every addDataRow call below passes series, screen and group, in
            // that order, before the value.
            final StatisticsDomain _domain =
                new StatisticsDomain(_seriesRange,
                    _categoryRange,
                    _groupRange);

            // Read before the emptiness check, so the deployment lookup happens, and can fail,
            // even when no query is made.
            final List<Integer> _availableDeployments =
                getDeploymentFinder().getDeploymentIds();

            /*
             * Avoid making the DAO call if we have no session templates to
             * work with anyway, no point in really querying the db for
             * nothing!
             */
            if (!_sessionTemplatesByVersionId.isEmpty()) {
                // Each row read below supplies a series id matched against version ids, a category
                // cast to a screen guid string, a group, and a percentage.
                final List<StatisticsAggregate> _aggregates =
                    statisticsAggregateDAO.aggregateDeploymentSessionsByInterviewScreenState(Option.SERIES_DEPLOYMENT_VERSION,
                        _seriesValues,
                        getInclusions(),
                        _limitRange.getStartDate(),
                        _limitRange.getEndDate(),
                        _availableDeployments);

                for (final StatisticsAggregate _aggregate : _aggregates) {
                    // Rows for a series id that has no template in the map are skipped and never
                    // reach the domain.
                    final SessionStatisticsTemplate _sessionTemplate =
                        _sessionTemplatesByVersionId.get(_aggregate.getSeriesId());

                    if (_sessionTemplate != null) {
                        final SessionScreenTemplate _screenTemplate =
                            _sessionTemplate.getScreenTemplateByScreenGuid((String) _aggregate.getCategory());

                        // The percentage is used exactly as returned, without the division by 1000
                        // that the duration chart applies to its averages.
                        _domain.addDataRow(_aggregate.getSeriesId(),
                            _screenTemplate,
                            _aggregate.getGroup(),
                            _aggregate.getPercentage().doubleValue());
                    }
                }
            }

            // GROUP_TITLE is passed in addition to the value and category titles because this
            // domain has the extra group dimension.
            return new StatisticsData(getChart(),
                VALUE_TITLE,
                CATEGORY_TITLE,
                GROUP_TITLE,
                _domain.getDomain());
        } catch (HubStorageException _ex) {
            // A storage failure from the template lookup, the deployment id lookup or the
            // aggregate query ends up here.
            final String _message =
                "Storage exception occurred while aggregating session statistics by interview screen";

            LOGGER.error(_message,
                _ex);

            // The original exception is kept as the cause, so callers get the same exception type
            // for a wrong series option and for a storage failure.
            throw new HubRuntimeException(_message,
                _ex);
        }
    }
}
