/*
 * Keeps a fixed registry of statistics chart presets. Each preset is built at class load by
 * registerPresetType and indexed three ways: in registration order, by unique name, and by the
 * series options it applies to. Callers find presets with valueOf or
 * getAllPresetTypesForSeriesOption. They then either turn one into a fresh StatisticsChart seeded
 * with its data type, limit and inclusions, or write it to JSON with a localised title. The
 * registries are static and filled while the constants initialise, so their declarations must stay
 * above the first registerPresetType call.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.util.HubLocalizer;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Statistics Visualisation preset type.
 * <p/>
 * Note that these types are unlike other entities in that they do not have a type parameter
 * (primitive int or byte) which is used internally by this class to reference the enum.
 * Instead you must use getName() to get a unique key for each statistics preset type.
 */
public class StatisticsPresetType
{
   /**
    * Holds every registered preset in the order the constants are declared; registering a name
    * twice would still add a second entry here.
    */
   private static final List<StatisticsPresetType> ALL_PRESETS_BY_ORDER = new ArrayList<StatisticsPresetType>();

   /**
    * Name lookup behind valueOf; a repeated name would replace the earlier entry, so only the
    * later preset could be found.
    */
   private static final Map<String, StatisticsPresetType> ALL_PRESETS_BY_NAME = new HashMap<String, StatisticsPresetType>();

   /**
    * Maps each series option to the presets offered for it: SERIES_DEPLOYMENT gathers six presets,
    * from ivw_by_date_depl to custom_depl, and SERIES_DEPLOYMENT_VERSION gathers eight.
    */
   private static final Map<Option, List<StatisticsPresetType>> ALL_PRESETS_BY_SERIES_OPTION = new HashMap<Option, List<StatisticsPresetType>>();

   /**
    * Builds one preset and records it in all three registries. Static fields initialise in text
    * order, so a registry collection or series-option array declared below a calling constant
    * would still be null here and the call would throw.
    */
   private static final StatisticsPresetType registerPresetType( String name, LocalizableMessage title,
         boolean captionRequired, int sortPriority, Option[] seriesOptions, StatisticsDataType dataType,
         Option limit, Option[] inclusions )
   {
      // The argument order differs from the constructor's: dataType and sortPriority change
      // places, so keep them matched when adding parameters.
      StatisticsPresetType result = new StatisticsPresetType( name, title, captionRequired, dataType, sortPriority,
            limit, inclusions );
      ALL_PRESETS_BY_ORDER.add( result );

      ALL_PRESETS_BY_NAME.put( name, result );

      // A preset listed under both series options, such as ivw_by_duration, lands in two lists but
      // stays one shared instance.
      for( Option option : seriesOptions )
      {
         List<StatisticsPresetType> optionPresetList = ALL_PRESETS_BY_SERIES_OPTION.get( option );
         // Lists are created only when an option is first seen, so an option that no preset names
         // gets no map entry at all.
         if( optionPresetList == null )
         {
            optionPresetList = new ArrayList<StatisticsPresetType>();
            ALL_PRESETS_BY_SERIES_OPTION.put( option, optionPresetList );
         }

         optionPresetList.add( result );
      }
      return result;
   }

   /**
    * Resolves a name as returned by getName, or written under the JSON name key, back to its
    * preset constant.
    */
   public static final StatisticsPresetType valueOf( String name )
   {
      // Checking first turns an unknown or null name into an IllegalArgumentException rather than
      // a null return.
      if( !ALL_PRESETS_BY_NAME.containsKey( name ) )
      {
         throw new IllegalArgumentException( "Unknown statistics preset type: " + name );
      }

      return ALL_PRESETS_BY_NAME.get( name );
   }

   /**
    * Get a list of all presets applicable for the given option, in registration order. If there are none, an empty
    * list is returned.
    *
    * @param seriesOption the series option to find presets for, will have a value of SERIES_*
    * @return the list of presets applicable for the given option
    */
   public static final List<StatisticsPresetType> getAllPresetTypesForSeriesOption( Option seriesOption )
   {
      // When a list exists it is the same one kept in the registry, so a change made through it
      // shows up in later lookups; the empty fallback is a new list on each call and is never
      // stored.
      List<StatisticsPresetType> result = ALL_PRESETS_BY_SERIES_OPTION.get( seriesOption );
      if( result == null )
      {
         result = new ArrayList<StatisticsPresetType>();
      }

      return result;
   }

   /** The two types of series we have: a deployment or deployment version. */
   private static final Option[] ALL_SERIES_OPTIONS =
   {Option.SERIES_DEPLOYMENT, Option.SERIES_DEPLOYMENT_VERSION};

   /**
    * Single-option arrays let a preset be offered for one series kind only, which is how pairs
    * such as ivw_by_date_depl and ivw_by_date_vers share a title and data type under distinct
    * names.
    */
   private static final Option[] DEPLOYMENT_SERIES_OPTION = {Option.SERIES_DEPLOYMENT};

   private static final Option[] DEPLOYMENT_VERSION_SERIES_OPTION = {Option.SERIES_DEPLOYMENT_VERSION};

   /**
    * Titles are plain messages that are localised later in toJsonObject, and several presets share
    * one, so a title does not identify a preset; only the name does.
    */
   private static final LocalizableMessage TITLE_INTERVIEW_SESSIONS =
         new LocalizableMessage( "Interview Sessions" );

   private static final LocalizableMessage TITLE_WEB_SERVICE_SESSIONS =
         new LocalizableMessage( "Web Service Sessions" );

   private static final LocalizableMessage TITLE_ACTIVE_AGENTS =
         new LocalizableMessage( "Active Agents" );

   private static final LocalizableMessage TITLE_INTERVIEW_DURATION =
         new LocalizableMessage( "Interview Duration" );

   private static final LocalizableMessage TITLE_INTERVIEW_LENGTH =
         new LocalizableMessage( "Interview Length" );

   private static final LocalizableMessage TITLE_INTERVIEW_SCREEN_STATE =
         new LocalizableMessage( "Screens Visited" );

   private static final LocalizableMessage TITLE_INTERVIEW_SCREEN_DURATION =
         new LocalizableMessage( "Time Spent per Screen" );

   /**
    * Used by the two custom presets, which carry no data type or limit, require a caption and take
    * sort priority 100, where every other preset takes 1.
    */
   private static final LocalizableMessage TITLE_CUSTOM =
         new LocalizableMessage( "Custom..." );

   /**
    * Interviews by date for deployment.
    */
   public static final StatisticsPresetType INTERVIEWS_BY_DATE_DEPL = registerPresetType(
         "ivw_by_date_depl", //
         TITLE_INTERVIEW_SESSIONS, //
         false, //
         1, // sort priority
         DEPLOYMENT_SERIES_OPTION, //
         StatisticsDataType.DEPLOYMENT_SESSIONS_BY_DATE, //
         Option.LIMIT_TO_LAST_30_DAYS, //
         new Option[] {Option.INCLUDE_NON_AGENT_INTERVIEWS} );


   /**
    * Interviews by date for deployment version.
    */
   public static final StatisticsPresetType INTERVIEWS_BY_DATE_VERS = registerPresetType(
         "ivw_by_date_vers", //
         TITLE_INTERVIEW_SESSIONS, //
         false, //
         1, // sort priority
         DEPLOYMENT_VERSION_SERIES_OPTION, //
         StatisticsDataType.DEPLOYMENT_SESSIONS_BY_DATE, //
         Option.LIMIT_TO_LAST_30_DAYS, //
         new Option[] {Option.INCLUDE_NON_AGENT_INTERVIEWS} );

   /**
    * Interviews by duration.
    */
   public static final StatisticsPresetType INTERVIEWS_BY_DURATION = registerPresetType(
         "ivw_by_duration", TITLE_INTERVIEW_DURATION, false, 1, ALL_SERIES_OPTIONS,
         StatisticsDataType.INTERVIEWS_BY_DURATION, Option.LIMIT_TO_LAST_30_DAYS,
         new Option[] {Option.INCLUDE_NON_AGENT_INTERVIEWS} );

   /**
    * Interviews by length.
    */
   public static final StatisticsPresetType INTERVIEWS_BY_LENGTH = registerPresetType(
         "ivw_by_length", TITLE_INTERVIEW_LENGTH, false, 1, ALL_SERIES_OPTIONS,
         StatisticsDataType.INTERVIEWS_BY_LENGTH, Option.LIMIT_TO_LAST_30_DAYS,
         new Option[] {Option.INCLUDE_NON_AGENT_INTERVIEWS} );

   /**
    * Interviews by screen state.
    */
   public static final StatisticsPresetType INTERVIEWS_BY_SCREEN_STATE = registerPresetType(
         "ivw_by_screen_state", TITLE_INTERVIEW_SCREEN_STATE, false, 1, DEPLOYMENT_VERSION_SERIES_OPTION,
         StatisticsDataType.INTERVIEWS_BY_SCREEN_STATE, Option.LIMIT_TO_LAST_30_DAYS,
         new Option[] {Option.INCLUDE_NON_AGENT_INTERVIEWS} );

   /**
    * Interviews by screen duration.
    */
   public static final StatisticsPresetType INTERVIEWS_BY_SCREEN_DURATION = registerPresetType(
         "ivw_by_screen_duration", TITLE_INTERVIEW_SCREEN_DURATION, false, 1,
         DEPLOYMENT_VERSION_SERIES_OPTION, StatisticsDataType.INTERVIEWS_BY_SCREEN_DURATION,
         Option.LIMIT_TO_LAST_30_DAYS, new Option[] {Option.INCLUDE_NON_AGENT_INTERVIEWS} );

   /**
    * Web service invocations by date.
    */
   public static final StatisticsPresetType WEB_SERVICES_BY_DATE = registerPresetType(
         "ws_by_date", TITLE_WEB_SERVICE_SESSIONS, false, 1, ALL_SERIES_OPTIONS,
         StatisticsDataType.DEPLOYMENT_SESSIONS_BY_DATE, Option.LIMIT_TO_LAST_30_DAYS,
         new Option[] {Option.INCLUDE_WEB_SERVICES} );

   /**
    * Active agents by date for deployment.
    */
   public static final StatisticsPresetType AGENTS_BY_DATE_DEPL = registerPresetType(
         "agents_by_date_depl", //
         TITLE_ACTIVE_AGENTS, //
         false, //
         1, // sort priority
         DEPLOYMENT_SERIES_OPTION, //
         StatisticsDataType.DEPLOYMENT_AGENTS_BY_DATE, //
         Option.LIMIT_TO_LAST_30_DAYS, //
         new Option[0] );

   /**
    * Active agents by date for deployment version.
    */
   public static final StatisticsPresetType AGENTS_BY_DATE_VERS = registerPresetType(
         "agents_by_date_vers", //
         TITLE_ACTIVE_AGENTS, //
         false, //
         1, // sort priority
         DEPLOYMENT_VERSION_SERIES_OPTION, //
         StatisticsDataType.DEPLOYMENT_AGENTS_BY_DATE, //
         Option.LIMIT_TO_LAST_30_DAYS, //
         new Option[0] );

   /**
    * Custom preset for deployment series, with no data type or limit set.
    */
   public static final StatisticsPresetType CUSTOM_DEPL = registerPresetType(
         "custom_depl", TITLE_CUSTOM, true, 100, DEPLOYMENT_SERIES_OPTION, null, null,
         new Option[] {Option.INCLUDE_NON_AGENT_INTERVIEWS, Option.INCLUDE_AGENT_INTERVIEWS,
               Option.INCLUDE_WEB_SERVICES} );

   /**
    * Custom preset for deployment version series, with no data type or limit set.
    */
   public static final StatisticsPresetType CUSTOM_VERS = registerPresetType(
         "custom_vers", TITLE_CUSTOM, true, 100, DEPLOYMENT_VERSION_SERIES_OPTION, null, null,
         new Option[] {Option.INCLUDE_NON_AGENT_INTERVIEWS, Option.INCLUDE_AGENT_INTERVIEWS,
               Option.INCLUDE_WEB_SERVICES} );

   private final String JSON_KEY_NAME = "name";

   private final String JSON_KEY_TITLE = "title";

   private final String JSON_KEY_IS_CAPTION_REQUIRED = "isCaptionRequired";

   private final String JSON_KEY_DATA_TYPE = "dataType";

   private final String JSON_KEY_SORT_PRIORITY = "sortPriority";

   private final String JSON_KEY_LIMIT = "limit";

   private final String JSON_KEY_INCLUSIONS = "inclusions";

   /**
    * Registry key and JSON name; it must be unique across presets for valueOf to reach each one.
    */
   private final String name;

   private final LocalizableMessage title;

   private final boolean captionRequired;

   /**
    * Null for the custom presets, and generateChart and toJsonObject pass that null on.
    */
   private final StatisticsDataType dataType;

   private final int sortPriority;

   private final Option limit;

   /**
    * Held as a set, so duplicates in the constructor array collapse, and the iteration order seen
    * by generateChart and toJsonObject is not the array order.
    */
   private final Set<Option> inclusions = new HashSet<Option>();

   private StatisticsPresetType( String name, LocalizableMessage title, boolean captionRequired,
         StatisticsDataType dataType, int sortPriority, Option limit, Option[] inclusions )
   {
      this.name = name;
      this.title = title;
      this.captionRequired = captionRequired;
      this.dataType = dataType;
      this.sortPriority = sortPriority;
      this.limit = limit;
      // Copies the array's elements, so later changes to the caller's array do not reach this
      // preset; an empty array, as the agent presets pass, leaves the set empty.
      this.inclusions.addAll( Arrays.asList( inclusions ) );
   }

   public String getName()
   {
      return name;
   }

   /**
    * The human-readable title for this preset.
    *
    * @return the title
    */
   public LocalizableMessage getTitle()
   {
      return title;
   }

   public boolean isCaptionRequired()
   {
      return captionRequired;
   }

   public StatisticsDataType getDataType()
   {
      return dataType;
   }

   public int getSortPriority()
   {
      return sortPriority;
   }

   public Option getLimit()
   {
      return limit;
   }

   /**
    * Returns the set held by this shared constant itself, and that set feeds every later
    * generateChart and toJsonObject call.
    */
   public Set<Option> getInclusions()
   {
      return inclusions;
   }

   /**
    * Each call builds a new StatisticsChart, so a chart can be changed without touching the
    * preset. The chart keeps a reference back to this preset and receives each inclusion one at a
    * time through addInclusion.
    */
   public StatisticsChart generateChart()
   {
      StatisticsChart chart = new StatisticsChart();
      chart.setPresetType( this );
      chart.setDataType( dataType );
      chart.setLimit( limit );
      for( Option inclusion : inclusions )
      {
         chart.addInclusion( inclusion );
      }

      return chart;
   }

   /**
    * The title is localised through the given localizer on each call; dataType and limit are
    * written by their getName value, or as null for the custom presets.
    */
   public JSONObject toJsonObject( HubLocalizer localizer )
   {
      JSONObject result = new JSONObject();
      result.put( JSON_KEY_NAME, name );
      result.put( JSON_KEY_TITLE, localizer.localize( title ) );
      result.put( JSON_KEY_IS_CAPTION_REQUIRED, captionRequired );
      result.put( JSON_KEY_DATA_TYPE, dataType != null ? dataType.getName() : null );
      result.put( JSON_KEY_SORT_PRIORITY, sortPriority );
      result.put( JSON_KEY_LIMIT, limit != null ? limit.getName() : null );
      // The array comes from JSONUtil.addNewArray under the inclusions key and is filled with each
      // inclusion's name; an empty inclusion set gives an empty array.
      JSONArray array = JSONUtil.addNewArray( result, JSON_KEY_INCLUSIONS );
      for( Option inclusion : inclusions )
      {
         array.put( inclusion.getName() );
      }
      return result;
   }
}
