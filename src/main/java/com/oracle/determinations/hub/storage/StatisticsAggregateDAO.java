package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Option;
import com.oracle.determinations.hub.model.StatisticsAggregate;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Aggregation queries over stored interaction, assessment, session and agent statistics. The
 * signatures differ, and a caller must match them: only aggregateDeploymentInteractionsByDate
 * takes a count. The interview length and interview screen methods take no timeGranularity.
 * aggregateAgentsByDate takes no selectProperties. The accepted Option values for groupingField
 * and selectProperties are listed in the note beside each method, and this interface does not
 * define the result for any other value. aggregateDeploymentSessionsByDate and
 * aggregateDeploymentSessionsByDuration have identical parameter lists and property notes. Because
 * of that, calling one in place of the other still compiles, and the mistake shows only in the
 * results. Whenever a new aggregation is added, record its allowed groupingField and
 * selectProperties values in the same way, because nothing in the types enforces them.
 */
public interface StatisticsAggregateDAO {

    /**
     * Unlike the other methods, this one takes year and month as plain ints rather than Dates, and
     * it takes no grouping or property options. The signature does not fix whether months count
     * from zero or one. Calendar.MONTH values count from zero, so check the expected numbering
     * before passing one straight through.
     */
    List<StatisticsAggregate> aggregateDeploymentInteractionUsageTrend(List<Integer> deploymentIdList, int year, int month) throws HubStorageException;

    /*
    @param groupingField – time or deployment
    @param deploymentIds
    @param timeGranularity
    @param selectProperties – usage, age, assessmentDuration, sessionDuration
    @param startDate
    @param endDate – must have a valid year and month value
    @param count - only applies to monthly aggregation and determines how many months to aggregate. If set to 0 then all data will be included
    @param versionIds - only applies to filter on a select deployment version
     */
    List<StatisticsAggregate> aggregateDeploymentInteractionsByDate(Option groupingField,
                                                              List<Integer> deploymentIds,
                                                              Option timeGranularity,
                                                              Set<Option> selectProperties,
                                                              Date startDate,
                                                              Date endDate,
                                                              int count,
                                                              List<Integer> versionIds) throws HubStorageException;

    /*
    @param groupingField – time or deployment
    @param deploymentIds
    @param timeGranularity
    @param selectProperties – assessmentCount, headCount, productVersion
    @param startDate
    @param endDate – must have a valid year and month value
    @param versionIds - only applies to filter on a select deployment version
     */
    /** Cases assessed per second, by series and date group. */
    List<StatisticsAggregate> aggregateAssessmentRateByDate(Option series,
                                                      List<Integer> seriesValues,
                                                      Option dateGroup,
                                                      Set<Option> inclusions,
                                                      Date rangeFrom,
                                                      Date rangeTo,
                                                      List<Integer> permittedDeploymentIds) throws HubStorageException;

    List<StatisticsAggregate> aggregateDeploymentAssessmentsByDate(Option groupingField,
                                                              List<Integer> deploymentIds,
                                                              Option timeGranularity,
                                                              Set<Option> selectProperties,
                                                              Date startDate,
                                                              Date endDate,
                                                              List<Integer> versionIds) throws HubStorageException;

    /*
    @param groupingField – time or deployment
    @param deploymentIds
    @param timeGranularity
    @param selectProperties – sessionCount, headCount, productVersion
    @param startDate
    @param endDate – must have a valid year and month value
    @param versionIds - only applies to filter on a select deployment version
     */
    List<StatisticsAggregate> aggregateDeploymentSessionsByDate(Option groupingField,
                                                              List<Integer> deploymentIds,
                                                              Option timeGranularity,
                                                              Set<Option> selectProperties,
                                                              Date startDate,
                                                              Date endDate,
                                                              List<Integer> versionIds) throws HubStorageException;

    /*
    @param groupingField – time or deployment
    @param deploymentIds
    @param timeGranularity
    @param selectProperties – sessionCount, headCount, productVersion
    @param startDate
    @param endDate – must have a valid year and month value
    @param versionIds - only applies to filter on a select deployment version
     */
    List<StatisticsAggregate> aggregateDeploymentSessionsByDuration(Option groupingField,
                                                              List<Integer> deploymentIds,
                                                              Option timeGranularity,
                                                              Set<Option> selectProperties,
                                                              Date startDate,
                                                              Date endDate,
                                                              List<Integer> versionIds) throws HubStorageException;

    /*
    @param selectProperties – headCount, goalCount, stepCount, functionType, functionVersion, productType, productVersion
     */
    List<StatisticsAggregate> aggregateDeploymentSessionsByInterviewLength(Option groupingField,
                                                              List<Integer> deploymentIds,
                                                              Set<Option> selectProperties,
                                                              Date startDate,
                                                              Date endDate,
                                                              List<Integer> versionIds) throws HubStorageException;

    /*
    @param groupingField – time or projectVersionId
    @param deploymentIds
    @param timeGranularity
    @param startDate
    @param endDate – must have a valid year and month value
    @param versionIds - only applies to filter on a select deployment version
     */
    List<StatisticsAggregate> aggregateAgentsByDate(Option groupingField,
                                                    List<Integer> deploymentIds,
                                                    Option timeGranularity,
                                                    Date startDate,
                                                    Date endDate,
                                                    List<Integer> versionIds) throws HubStorageException;

    /*
    @param groupingField – time or projectVersionId
    @param deploymentIds
    @param selectProperties – totalScreenDuration, stepRuleDuration, goalRuleDuration, userScreenDuration, impactOnDuration
    @param startDate
    @param endDate – must have a valid year and month value
    @param versionIds - only applies to filter on a select deployment version
     */
    List<StatisticsAggregate> aggregateDeploymentSessionDurationByInterviewScreen(Option groupingField,
                                                                  List<Integer> deploymentIds,
                                                                  Set<Option> selectProperties,
                                                                  Date startDate,
                                                                  Date endDate,
                                                                  List<Integer> versionIds) throws HubStorageException;

    /*
    @param groupingField – time or projectVersionId
    @param deploymentIds
    @param selectProperties – headCount
    @param startDate
    @param endDate – must have a valid year and month value
    @param versionIds - only applies to filter on a select deployment version
     */
    List<StatisticsAggregate> aggregateDeploymentSessionsByInterviewScreenState(Option groupingField,
                                                                  List<Integer> deploymentIds,
                                                                  Set<Option> selectProperties,
                                                                  Date startDate,
                                                                  Date endDate,
                                                                  List<Integer> versionIds) throws HubStorageException;

}
