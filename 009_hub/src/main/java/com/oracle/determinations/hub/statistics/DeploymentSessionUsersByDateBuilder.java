package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Option;
import com.oracle.determinations.hub.model.SessionStatisticsAggregate;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.model.StatisticsData;
import com.oracle.determinations.hub.storage.SessionStatisticsDAO;
import com.oracle.determinations.hub.util.DateUtil;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds data for deployments series over dates given the display window.
 *
 */
public class DeploymentSessionUsersByDateBuilder extends DeploymentStatisticsBuilder {

  /** Logger */
  private static final Logger LOGGER = LogManager.getLogger( DeploymentSessionUsersByDateBuilder.class );
  /** Chart's value axis title */
  private static final LocalizableMessage VALUE_TITLE = new LocalizableMessage( "Number of Agents" );
  /** Chart's category axis title */
  private static final LocalizableMessage CATEGORY_TITLE = new LocalizableMessage( "Date" );

  /** Sessions data management */
  private final SessionStatisticsDAO sessionStatisticsDAO;

  /**
   * Constructor.
   * @param deploymentFinder deployment finder
   * @param sessionStatisticsDAO sessions statistics DAO
   * @param chart statistics chart type
   */
  public DeploymentSessionUsersByDateBuilder(
      DeploymentFinder deploymentFinder,
      SessionStatisticsDAO sessionStatisticsDAO,
      StatisticsChart chart
  ) {
    super( deploymentFinder, chart );
    this.sessionStatisticsDAO = sessionStatisticsDAO;
  }

  /**
   * Gets the session statistics Calendar field related with the given value limits option to use.
   * @param group option to use
   * @return Calendar field to use
   */
  private static final int getGroupCalendarField( Option group ) {
    // Only year, month, day and hour groupings map to a Calendar field. Any other option, such as
    // GROUP_BY_MINUTE, throws IllegalArgumentException.
    if( Option.GROUP_BY_YEAR == group ) {
      return Calendar.YEAR;
    } else if( Option.GROUP_BY_MONTH == group ) {
      return Calendar.MONTH;
    } else if( Option.GROUP_BY_DAY == group ) {
      return Calendar.DAY_OF_MONTH;
    } else if( Option.GROUP_BY_HOUR == group ) {
      return Calendar.HOUR_OF_DAY;
    } else {
      throw new IllegalArgumentException( "Unsupported grouping option for session creation data: " + group );
    }
  }
  /**
   * Returns the given session category value as the appropriate type object given the limits option used to determine said category value.
   * @param categoryValue category value to parse
   * @param calendarField calendar field used to query for said category value
   * @return category value parsed as an appropriate date object
   * @throws IllegalArgumentException when the category value cannot be represented as a whole number
   */
  private static final Date parseCategoryValue( Object categoryValue, int calendarField ) throws IllegalArgumentException {
    // A null category becomes a null date and is not treated as an error.
    if( categoryValue == null ) {
      return null;
    }

    try {
      // Any Number is accepted and narrowed with longValue(), so 2023.7 is read as 2023.
      if( categoryValue instanceof Number ) {
        Number number = (Number) categoryValue;
        return DateUtil.parseFromTruncatedLong( number.longValue(), calendarField );
      } else {
        throw new IllegalArgumentException( "Cannot parse non-numeric category value as session creation date: " + categoryValue );
      }
    } catch( ParseException ex ) {
      // This is rethrown unchecked. buildStatisticsData catches only HubStorageException, so parse
      // failures reach its caller unlogged.
      throw new IllegalArgumentException( "Cannot parse category value as session creation date: " + categoryValue );
    }
  }

  // ##################
  // #### BUILDER #####
  // ##################

  /** {@inheritDoc} */
  @Override
  public Set<Option> getInclusions() {
    // A new set is returned on each call, holding only agent interviews.
    Set<Option> result = new HashSet<>();
    result.add( Option.INCLUDE_AGENT_INTERVIEWS );
    return result;
  }

  /** {@inheritDoc} */
  @Override
  protected StatisticsData buildStatisticsData(
      Option seriesOption,
      List<Integer> seriesValues,
      StatisticsRange seriesRange
  ) throws HubRuntimeException {
    try {
      Set<Option> inclusions = getInclusions();
      // With no explicit group, the grouping comes from the limit. The category range, the DAO
      // query and calendarField all use this group, so parsed categories line up with the range.
      Option group = getGroup() != null ? getGroup() : getDateGroupFromLimit();
      StatisticsDateRange categoryRange = getDateRange( "category", group );
      StatisticsDomain domain = new StatisticsDomain( seriesRange, categoryRange );
      List<Integer> allowedDeployments = getAvailableDeploymentIds();
      // Resolved before any DAO query, so an unsupported group fails without touching storage.
      int calendarField = getGroupCalendarField( group );

      for( SessionStatisticsAggregate aggregate :
        sessionStatisticsDAO.aggregateUsersByDate(
            seriesOption, seriesValues,
            group,
            inclusions,
            categoryRange.getStartDate(), categoryRange.getEndDate(),
            allowedDeployments
        )
      ) {
        domain.addDataRow(
            aggregate.getSeriesId(),
            parseCategoryValue( aggregate.getCategory(), calendarField ),
            aggregate.getCount().doubleValue()
        );
      }

      // Legacy data is merged only when the series is deployments.
      if( seriesOption == Option.SERIES_DEPLOYMENT ) {
        Date earliestDate = sessionStatisticsDAO.findEarliestSessionStatisticsDate();
        // Include legacy data when the requested range starts before the earliest session statistics
        if( ( earliestDate == null ) || earliestDate.after( categoryRange.getStartDate() ) ) {
          // Copied so that retainAll does not modify the caller's list. The legacy query takes no
          // allowed-deployment filter, so it is applied here. For example, series [1,2,3] with
          // allowed [2,3,4] queries [2,3].
          List<Integer> deploymentSubset = new ArrayList<>( seriesValues );
          deploymentSubset.retainAll( allowedDeployments );
          for( SessionStatisticsAggregate aggregate :
            sessionStatisticsDAO.aggregateLegacyDataUsersByDate(
                deploymentSubset,
                group,
                inclusions,
                categoryRange.getStartDate(), categoryRange.getEndDate()
            )
          ) {
            domain.addDataRow(
                aggregate.getSeriesId(),
                parseCategoryValue( aggregate.getCategory(), calendarField ),
                aggregate.getCount().doubleValue()
            );
          }
        }
      }

      return new StatisticsData(
          getChart(),
          VALUE_TITLE,
          CATEGORY_TITLE,
          domain.getDomain()
      );
    } catch( HubStorageException ex ) {
      // Storage failures are logged and then wrapped as HubRuntimeException.
      String message = "Storage exception while building statistics data";
      LOGGER.error( message, ex );
      throw new HubRuntimeException( message, ex );
    }
  }

}
