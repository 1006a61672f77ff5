package com.oracle.determinations.hub.runtime.maintenance;

import com.oracle.determinations.hub.runtime.livecache.LiveConnectionCacheManager;
import com.oracle.determinations.hub.service.ServiceLocator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Object that creates tasks that are executed periodically using an executor service to perform 
 * periodic maintenance and other periodic tasks.
 */
public final class MaintenanceTaskFactory
{
  /**
   * The logger for this class.
   */
  private static final Logger LOGGER = LogManager.getLogger(MaintenanceTaskFactory.class);
  
  /**
   * The number of seconds to wait after initialization before starting the live connection cache refresh
   */
  public static final long PERIODIC_CACHE_INITIAL_DELAY_IN_SECONDS = 2L;
  
  /**
   * The number of seconds to wait between executions of the live connection cache refresh
   */
  public static final long PERIODIC_CACHE_PERIOD_SECONDS = 300L;


  /**
   * The number of minutes to wait after initialization before starting the periodic task.
   */
  public static final long PERIODIC_TASK_INITIAL_DELAY_IN_MINUTES = 5;
  
  /**
   * The number of minutes to wait between executions of the periodic task.
   */
  public static final long PERIODIC_TASK_PERIOD_MINUTES = 5;
  
  /**
   * Constructs and returns the periodic maintenance task.
   * 
   * @return the periodic maintenance task; not {@code null}.
   */
  public static Runnable getPeriodicMaintenanceTask()
  {
    LOGGER.debug("Creating periodic maintenance task");

    // The task looks up nothing itself and relies on each sub-task catching its own Exception.
    // Anything that still escaped run would stop every later fixed-rate execution of this task.
    return new Runnable()
    {
      public void run()
      {
        long startTime = System.currentTimeMillis();
        
        LOGGER.info("Starting periodic maintenance task");

        // The locator is fetched on every run, so a replaced ServiceLocator instance is used from
        // the next execution on.
        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        
        // Statistics are trimmed before log entries. Each sub-task logs and swallows its own
        // Exception, so a failure in the first never skips the second.
        getStatisticsDataMaintenanceTask(serviceLocator).run();
        getLogEntriesDataMaintenanceTask(serviceLocator).run();
        
        long totalTime = System.currentTimeMillis() - startTime;
        LOGGER.info("Periodic maintenance task complete in " + totalTime + "ms");
        return;
      }
    };
  }
  
  /**
   * Constructs and returns a task to trim the statistics data.
   * @param serviceLocator the service locator to use to obtain services.
   * 
   * @return the task to trim the statistics data; not {@code null}.
   */
  public static Runnable getStatisticsDataMaintenanceTask(final ServiceLocator serviceLocator)
  {
    LOGGER.debug("Creating statistics data maintenance task");

    return new Runnable()
    {
      public void run()
      {
        try
        {
          // The flag is read on every run, so turning auto data maintenance on or off takes effect
          // at the next execution without rescheduling. When it is off, the task does nothing and
          // logs nothing.
          if (serviceLocator.getConfigPropertyService()._getHubFeatureSet().isEnabledAutoDataMaintenance())
          {
            long startTime = System.currentTimeMillis();
            
            LOGGER.debug("Starting statistics data maintenance task");
        
            serviceLocator.getStatisticsService()._trimData();
            
            long totalTime = System.currentTimeMillis() - startTime;
            LOGGER.debug("Statistics data maintenance task complete in " + totalTime + "ms");
          }
        }
        catch (Exception e)
        {
          // Exceptions are logged and swallowed so the schedule keeps running. Errors are not
          // caught and still propagate.
          LOGGER.warn("Unexpected error while performing statistics data maintenance", e);
        }
        
        return;
      }
    };
  }
  
  /**
   * Constructs and returns a task to trim the log entries data.
   * @param serviceLocator the service locator to use to obtain services.
   * 
   * @return the task to trim the log entries data; not {@code null}.
   */
  public static Runnable getLogEntriesDataMaintenanceTask(final ServiceLocator serviceLocator)
  {
    LOGGER.debug("Creating log entry data maintenance task");

    return new Runnable()
    {
      public void run()
      {
        try
        {
          // This is the same flag as the statistics task, so both trims are enabled or disabled
          // together.
          if (serviceLocator.getConfigPropertyService()._getHubFeatureSet().isEnabledAutoDataMaintenance())
          {
            long startTime = System.currentTimeMillis();
            
            LOGGER.debug("Starting log entry data maintenance task");
        
            serviceLocator.getCustomerLoggingService()._trimData();
            
            long totalTime = System.currentTimeMillis() - startTime;
            LOGGER.debug("Log entry data maintenance task complete in " + totalTime + "ms");
          }
        }
        catch (Exception e)
        {
          LOGGER.warn("Unexpected error while performing log entry data maintenance", e);
        }
        
        return;
      }
    };
  }
  
  
  /**
   * Method to get the live connection cache update task, using the current service locator.
   *
   * @return the live connection cache refresh task
   */
  public static Runnable runConnectionStatusCacheUpdateTask()
  {
    // The locator is resolved once, here, so the returned task keeps that instance for every run.
    // The periodic maintenance task, by contrast, looks it up each time.
    return getConnectionStatusCacheUpdateTask(ServiceLocator.getInstance());
  }

  /**
   * Constructs and returns a task to update the connection status cache.
   * @param serviceLocator the service locator to use to obtain services.
   * 
   * @return the task to update the connection status cache; not {@code null}.
   */
  public static Runnable getConnectionStatusCacheUpdateTask(final ServiceLocator serviceLocator)
  {
    LOGGER.debug("Creating connection status cache update task");

    return new Runnable()
    {
      public void run()
      {
        try
        {
          long startTime = System.currentTimeMillis();
            
          LOGGER.debug("Starting connection status cache update task");
      
          // Unlike the data trims, this refresh is not gated by the auto data maintenance flag and
          // runs on every execution.
          LiveConnectionCacheManager.refreshCache(serviceLocator);
          
          long totalTime = System.currentTimeMillis() - startTime;
          LOGGER.debug("Connection status cache update task complete in " + totalTime + "ms");
        }
        catch (Exception e)
        {
          LOGGER.warn("Unexpected error while performing connection status cache update", e);
        }
        
        return;
      }
    };
  }

  /**
   * Constructs a new instance of the class.  Private, because this is a static class and should not be instantiated.
   */
  private MaintenanceTaskFactory()
  {
    return;
  }

}
