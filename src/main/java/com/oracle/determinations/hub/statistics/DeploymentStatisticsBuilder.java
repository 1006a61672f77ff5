package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.Option;
import com.oracle.determinations.hub.model.OptionValue;
import com.oracle.determinations.hub.model.StatisticsData;
import com.oracle.determinations.hub.model.StatisticsGroupType;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for {@link StatisticsBuilder} instances that operate on
 * deployments and deployment versions.
 * 
 */
public abstract class DeploymentStatisticsBuilder
    extends StatisticsBuilder
{
    /**
     * The logger.
     */
    private static final Logger
        LOGGER =
            LogManager.getLogger(DeploymentStatisticsBuilder.class);

    /**
     * The deployment name JSON key.
     */
    private static final String
        JSON_KEY_DEPLOYMENT_NAME =
            "deploymentName";

    /**
     * The category title for all deployments.
     */
    private final static LocalizableMessage
        CATEGORY_ALL_DEPLOYMENTS = new LocalizableMessage("All Deployments");

    /**
     * The category title for all deployment versions.
     */
    private final static LocalizableMessage
        CATEGORY_ALL_VERSIONS = new LocalizableMessage("All Deployment Versions");

    /**
     * Creates a new DeploymentStatisticsBuilder.
     * 
     * @param context the StatisticsContext
     */
    public DeploymentStatisticsBuilder(final StatisticsContext context) {
        super(context);
    }

    /**
     * Dispatches on the series option. Deployment series are resolved by name and deployment
     * version series through the version series list. Any other option throws HubRuntimeException
     * before buildStatisticsData is called.
     */
    @Override
    public StatisticsData buildChartData()
        throws HubRuntimeException
    {
        final OptionValue _series =
            getSeries();
        final Option _seriesOption =
            _series.getOption();
        // The series value is cast without checking. It is expected to be a list of JSON objects
        // for both supported options.
        final List<JSONObject> _seriesList =
            (List<JSONObject>) _series.getValue();

        if (_seriesOption == Option.SERIES_DEPLOYMENT) {
            LOGGER.debug("Building deployment-specific chart data");

            // Names that the finder cannot resolve are dropped silently. If none resolve, the list
            // is empty.
            final List<Deployment> _deployments =
                getDeploymentList(_seriesList);
            final List<Integer> _seriesValues =
                getDeploymentIds(_deployments);
            // An empty deployment list gives a single "All Deployments" series in place of
            // per-deployment series.
            final StatisticsRange _seriesRange =
                getDeploymentRange("series",
                    _deployments);

            return buildStatisticsData(Option.SERIES_DEPLOYMENT,
                _seriesValues,
                _seriesRange);
        } else if (_seriesOption == Option.SERIES_DEPLOYMENT_VERSION) {
            LOGGER.debug("Building version-specific chart data");

            // Version series are deduplicated by id below, so the ids passed on may be fewer than
            // these entries.
            final List<DeploymentVersionStatisticsSeries> _deploymentVersions =
                getDeploymentVersionSeries(_seriesList);
            final List<Integer> _seriesValues =
                getDeploymentVersionIds(_deploymentVersions);
            final StatisticsRange _seriesRange =
                getDeploymentVersionRange("series",
                    _deploymentVersions);

            return buildStatisticsData(Option.SERIES_DEPLOYMENT_VERSION,
                _seriesValues,
                _seriesRange);
        } else {
            final String _message =
                "Unsupported series option for deployment statistics builder: " + _seriesOption.getName();

            LOGGER.error(_message);

            throw new HubRuntimeException(_message);
        }
    }

    /**
     * Gets the list of id values from the supplied list of
     * {@link DeploymentVersionStatisticsSeries} elements.
     * 
     * @param deploymentVersions the list of
     *            {@link DeploymentVersionStatisticsSeries} elements from
     *            which to extract ids
     * @return the list of id values
     */
    private static List<Integer> getDeploymentVersionIds(final List<DeploymentVersionStatisticsSeries> deploymentVersions) {
        // Removes repeated ids while keeping the order in which they first appear. The contains
        // check is linear, so the cost grows with the square of the list size.
        final List<Integer> _ids =
            new ArrayList<Integer>();

        for (final DeploymentVersionStatisticsSeries _deploymentVersion : deploymentVersions) {
            final Integer _deploymentVersionId =
                _deploymentVersion.getDeploymentVersionId();

            if (!_ids.contains(_deploymentVersionId)) {
                _ids.add(_deploymentVersionId);
            }
        }

        return _ids;
    }

    /**
     * Gets the list of id values from the supplied list of
     * {@link Deployment} elements.
     * 
     * @param deployments the list of {@link Deployment} elements from
     *            which to extract ids
     * @return the list of id values
     */
    private static List<Integer> getDeploymentIds(final List<Deployment> deployments) {
        // Unlike the version ids, these are not deduplicated, so a deployment named twice
        // contributes its id twice.
        final List<Integer> _ids =
            new ArrayList<Integer>();

        for (final Deployment _deployment : deployments) {
            _ids.add(_deployment.getIdentity());
        }

        return _ids;
    }

    /**
     * Gets the deployment version range for the supplied list of
     * {@link DeploymentVersionStatisticsSeries} instances.
     * 
     * @param name the range name
     * @param deploymentVersions the list of
     *            {@link DeploymentVersionStatisticsSeries} elements
     * @return the deployment version range
     */
    private static StatisticsRange getDeploymentVersionRange(final String name,
                                                             final List<DeploymentVersionStatisticsSeries> deploymentVersions)
    {
        // An empty list yields one series entry with a null key, labelled "All Deployment
        // Versions", so the chart always has at least one series.
        return deploymentVersions.isEmpty()
            ? new StatisticsMapRange(name,
                StatisticsGroupType.LOCALIZABLE_MESSAGE,
                new Object[] {null},
                new Object[] {CATEGORY_ALL_VERSIONS})
            : new StatisticsDeploymentVersionRange(name,
                deploymentVersions);
    }

    /**
     * Gets the deployment range for the supplied list of
     * {@link Deployment} instances.
     * 
     * @param name the range name
     * @param deployments the list of {@link Deployment} elements
     * @return the deployment range
     */
    private static StatisticsRange getDeploymentRange(final String name,
                                                      final List<Deployment> deployments)
    {
        // An empty list yields one series entry with a null key, labelled "All Deployments", so
        // the chart always has at least one series.
        return deployments.isEmpty()
            ? new StatisticsMapRange(name,
                StatisticsGroupType.LOCALIZABLE_MESSAGE,
                new Object[] {null},
                new Object[] {CATEGORY_ALL_DEPLOYMENTS}) : new StatisticsDeploymentRange(name,
                deployments);
    }

    /**
     * Gets the list of {@link Deployment} instances based on the deployment
     * names in the supplied list of options.
     * 
     * @param seriesList the list of option values from which to extract the
     *            deployment names
     * @return the list of {@link Deployment} instances
     * @throws HubStorageException if a storage error occurs
     */
    private List<Deployment> getDeploymentList(final List<JSONObject> seriesList)
        throws HubStorageException
    {
        final List<Deployment> _deployments =
            new ArrayList<Deployment>();

        for (final JSONObject _series_ : seriesList) {
            // Each series object must carry the deployment name under JSON_KEY_DEPLOYMENT_NAME.
            final Deployment _deployment =
                getDeploymentFinder().findDeploymentByName(_series_.getString(JSON_KEY_DEPLOYMENT_NAME));

            if (_deployment != null) {
                _deployments.add(_deployment);
            }
        }

        return _deployments;
    }

    /**
     * Gets the list of available deployment ids.
     * 
     * @return the list of available deployment ids
     * @throws HubStorageException if a storage error occurs
     */
    protected List<Integer> getAvailableDeploymentIds()
        throws HubStorageException
    {
        // Subclasses pass these ids to their aggregation queries to limit the results to
        // deployments the finder returns.
        return getDeploymentFinder().getDeploymentIds();
    }

    /**
     * Builds the {@link StatisticsData} for this
     * {@link DeploymentStatisticsBuilder}.
     * 
     * @param seriesOption the series option
     * @param seriesValues the series values
     * @param seriesRange the series range
     * @return the {@link StatisticsData} instance
     * @throws HubRuntimeException if the statistics data cannot be built
     *             successfully
     */
    protected abstract StatisticsData buildStatisticsData(final Option seriesOption,
                                                          final List<Integer> seriesValues,
                                                          final StatisticsRange seriesRange)
        throws HubRuntimeException;
}
