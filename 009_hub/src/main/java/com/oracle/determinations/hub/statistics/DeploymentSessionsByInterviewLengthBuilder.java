/*
 * Turns aggregated interview lengths into chart data. A date window limits which sessions count,
 * and the store returns per-series percentages for each length category across the available
 * deployments. Each aggregate becomes a domain row, and the domain is then wrapped with the chart
 * type and axis titles. Storage failures are logged and rethrown as the unchecked hub exception.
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
 * Builds data for deployments series over interview length ranges.
 *
 */
public class DeploymentSessionsByInterviewLengthBuilder  extends DeploymentStatisticsBuilder {

  /** Logger */
  private static final Logger LOGGER = LogManager.getLogger( DeploymentSessionsByInterviewLengthBuilder.class );
  /** Chart's value axis title */
  private static final LocalizableMessage VALUE_TITLE = new LocalizableMessage( "Percentage of Sessions" );
  /** Chart's category axis title */
  private static final LocalizableMessage CATEGORY_TITLE = new LocalizableMessage( "Screens Visited" );

  /** Sessions data management */
  private final SessionStatisticsDAO sessionStatisticsDAO;

  /**
   * Constructor.
   * @param deploymentFinder deployment finder
   * @param sessionStatisticsDAO sessions statistics DAO
   * @param chart statistics chart type
   */
  public DeploymentSessionsByInterviewLengthBuilder(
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
      // Hour grouping is fixed here whatever grouping was requested. It is used only to resolve
      // the limit window, because the length query itself takes no grouping argument.
      StatisticsDateRange limitRange = getDateRange( "limit", Option.GROUP_BY_HOUR );
      // Length categories are whole numbers read from the aggregates, so the category axis uses a
      // long range.
      StatisticsLongRange categoryRange = new StatisticsLongRange( "category" );
      StatisticsDomain domain = new StatisticsDomain( seriesRange, categoryRange );
      // Restricts the query to deployments the caller is allowed to see.
      List<Integer> allowedDeployments = getAvailableDeploymentIds();

      // Unlike the duration query, no grouping is passed here. The window and the allowed
      // deployment ids are the only limits on which sessions count.
      for( SessionStatisticsAggregate aggregate :
        sessionStatisticsDAO.aggregateSessionsByInterviewLength(
            seriesOption,
            seriesValues,
            getInclusions(),
            limitRange.getStartDate(), limitRange.getEndDate(),
            allowedDeployments
        )
      ) {
        // The value is the aggregate's percentage as a double, keyed by series id and length
        // category.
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
      // Logs the storage exception, then wraps it with its cause so callers handle only the
      // unchecked hub exception.
      String message = "Storage exception occurred while building statistics data";
      LOGGER.error( message, ex );
      throw new HubRuntimeException( message, ex );
    }
  }

}
