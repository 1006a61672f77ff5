/*
 * Turns aggregated session durations into chart data. It resolves a time grouping and a date
 * window, then asks the session statistics store for per-series duration percentages inside that
 * window, limited to the deployments available to the caller. Each aggregate is fed into a domain,
 * which is then wrapped with the chart type and the axis titles. Storage failures are logged and
 * rethrown as the unchecked hub exception.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Option;
import com.oracle.determinations.hub.model.SessionStatisticsAggregate;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.model.StatisticsData;
import com.oracle.determinations.hub.storage.SessionStatisticsDAO;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds data for deployments series over session duration ranges.
 *
 */
public class DeploymentSessionsByDurationBuilder extends DeploymentStatisticsBuilder {
  /** Logger */
  private static final Logger LOGGER = LogManager.getLogger( DeploymentSessionsByDurationBuilder.class );
  /** Chart's value axis title */
  private static final LocalizableMessage VALUE_TITLE = new LocalizableMessage( "Percentage of Sessions" );
  /** Chart's category axis title */
  private static final LocalizableMessage CATEGORY_TITLE = new LocalizableMessage( "Duration (Minutes)" );

  /** Sessions data management */
  private final SessionStatisticsDAO sessionStatisticsDAO;

  /**
   * Constructor.
   * @param deploymentFinder deployment finder
   * @param sessionStatisticsDAO sessions statistics DAO
   * @param chart statistics chart type
   */
  public DeploymentSessionsByDurationBuilder(
      DeploymentFinder deploymentFinder,
      SessionStatisticsDAO sessionStatisticsDAO,
      StatisticsChart chart
  ) {
    super( deploymentFinder, chart );
    this.sessionStatisticsDAO = sessionStatisticsDAO;
  }

  // ##################
  // #### BUILDER #####
  // ##################

  /** {@inheritDoc} */
  @Override
  protected StatisticsData buildStatisticsData(
      Option seriesOption,
      List<Integer> seriesValues,
      StatisticsRange seriesRange
  ) throws HubRuntimeException {
    try {
      // When no grouping was chosen, minute grouping is used, and that same grouping goes to both
      // the window lookup and the store query.
      Option group = getGroup() != null ? getGroup() : Option.GROUP_BY_MINUTE;
      // This range only bounds which sessions are aggregated. The categories are durations, not
      // dates, so this range does not back the category axis.
      StatisticsDateRange dateRange = getDateRange( "limit", group );
      // Category values come straight from the aggregates as whole-number durations, so a long
      // range rather than a date range backs the category axis.
      StatisticsLongRange categoryRange = new StatisticsLongRange( "category" );
      StatisticsDomain domain = new StatisticsDomain( seriesRange, categoryRange );
      // Passed to the query so that only sessions of deployments the caller may see are counted.
      List<Integer> deploymentIds = getAvailableDeploymentIds();

      for( SessionStatisticsAggregate aggregate :
        sessionStatisticsDAO.aggregateSessionsByDuration(
            seriesOption,
            seriesValues,
            group,
            getInclusions(),
            dateRange.getStartDate(), dateRange.getEndDate(),
            deploymentIds
        )
      ) {
        // Each row is keyed by series id and duration category, and its value is the aggregate's
        // percentage taken as a double.
        domain.addDataRow(
            aggregate.getSeriesId(),
            aggregate.getCategory(),
            aggregate.getPercentage().doubleValue()
        );
      }

      return new StatisticsData(
          getChart(),
          VALUE_TITLE,
          CATEGORY_TITLE,
          domain.getDomain()
      );
    } catch( HubStorageException ex ) {
      // The checked storage exception is logged and then wrapped, with its cause, in the unchecked
      // hub exception the method declares.
      String message = "Storage exception occurred while building statistics data";
      LOGGER.error( message, ex );
      throw new HubRuntimeException( message, ex );
    }
  }

}
