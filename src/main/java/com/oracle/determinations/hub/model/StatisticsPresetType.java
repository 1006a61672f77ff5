/*
 * Defines a fixed registry of statistics chart presets, each pairing a name and a localizable
 * title with a chart data type, a time limit option and a set of preselected inclusion options.
 * Each preset is created once during class initialisation by registerPresetType. That method also
 * indexes the preset by name, by registration order and by each series option it supports, and
 * valueOf and getAllPresetTypesForSeriesOption read those indexes. A preset turns itself into a
 * new StatisticsChart through generateChart, or into JSON through toJsonObject. The registry is
 * static state, filled only while the class initialises.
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

public class StatisticsPresetType
{

    /**
     * Static fields initialise in textual order, so these three collections must stay declared
     * above the public preset constants. If they were moved below them, registerPresetType would
     * run while the collections are still null and class initialisation would fail with a
     * NullPointerException.
     */
    private static final List<StatisticsPresetType> ALL_PRESETS_BY_ORDER = new ArrayList<>();

    /**
     * Keyed by preset name. A second registration with the same name would replace the first here,
     * while both would remain in the ordered list.
     */
    private static final Map<String, StatisticsPresetType> ALL_PRESETS_BY_NAME = new HashMap<>();

    /**
     * Holds the presets offered for each series option, in registration order. For
     * SERIES_DEPLOYMENT this is ivw_by_date_depl, ivw_by_duration, ivw_by_length, ws_by_date,
     * assessments_by_date, agents_by_date_depl, custom_depl; SERIES_DEPLOYMENT_VERSION gets nine
     * entries.
     */
    private static final Map<Option, List<StatisticsPresetType>> ALL_PRESETS_BY_SERIES_OPTION = new HashMap<>();

    /**
     * Builds a preset and adds it to all three indexes. The argument order differs from the
     * constructor: here sortPriority comes before dataType, and seriesOptions is used only for
     * indexing and is not stored on the instance. A preset given an empty seriesOptions array can
     * be found by name but never through getAllPresetTypesForSeriesOption.
     */
    private static final StatisticsPresetType registerPresetType(final String name, final LocalizableMessage title, final boolean captionRequired,
            final int sortPriority, final Option[] seriesOptions, final StatisticsDataType dataType, final Option limit, final Option[] inclusions)
    {

        final StatisticsPresetType result = new StatisticsPresetType(name, title, captionRequired, dataType, sortPriority, limit, inclusions);

        // Add the preset type to all internal collections
        ALL_PRESETS_BY_ORDER.add(result);

        ALL_PRESETS_BY_NAME.put(name, result);

        for (final Option option : seriesOptions)
        {

            List<StatisticsPresetType> optionPresetList = ALL_PRESETS_BY_SERIES_OPTION.get(option);

            if (optionPresetList == null)
            {
                optionPresetList = new ArrayList<>();
                ALL_PRESETS_BY_SERIES_OPTION.put(option, optionPresetList);
            }

            optionPresetList.add(result);
        }

        return result;
    }

    /**
     * Looks up a registered preset by its exact, case-sensitive name. For an unknown or null name
     * it throws IllegalArgumentException instead of returning null.
     */
    public static final StatisticsPresetType valueOf(final String name)
    {

        if (!ALL_PRESETS_BY_NAME.containsKey(name))
        {
            throw new IllegalArgumentException("Unknown statistics preset type: " + name);
        }

        return ALL_PRESETS_BY_NAME.get(name);
    }

    /**
     * Returns the presets registered for the option, in registration order. When the option has
     * presets, the returned list is the one held in the map, so changes made through it alter
     * later results. An option with no presets, or null, gets a fresh empty list.
     */
    public static final List<StatisticsPresetType> getAllPresetTypesForSeriesOption(final Option seriesOption)
    {

        List<StatisticsPresetType> result = ALL_PRESETS_BY_SERIES_OPTION.get(seriesOption);

        if (result == null)
        {
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * These arrays and the titles below are read by the registerPresetType calls further down, so
     * they too must be declared before those constants.
     */
    private static final Option[] ALL_SERIES_OPTIONS = { Option.SERIES_DEPLOYMENT, Option.SERIES_DEPLOYMENT_VERSION };

    private static final Option[] DEPLOYMENT_SERIES_OPTION = { Option.SERIES_DEPLOYMENT };

    private static final Option[] DEPLOYMENT_VERSION_SERIES_OPTION = { Option.SERIES_DEPLOYMENT_VERSION };

    private static final LocalizableMessage TITLE_INTERVIEW_SESSIONS = new LocalizableMessage("Daily interviews");

    private static final LocalizableMessage TITLE_WEB_SERVICE_SESSIONS = new LocalizableMessage("Web service calls (legacy data)");

    private static final LocalizableMessage TITLE_WEB_SERVICE_ASSESSMENTS = new LocalizableMessage("Web service assessments");

    private static final LocalizableMessage TITLE_ACTIVE_AGENTS = new LocalizableMessage("Active agents");

    private static final LocalizableMessage TITLE_INTERVIEW_DURATION = new LocalizableMessage("Interview duration");

    private static final LocalizableMessage TITLE_INTERVIEW_LENGTH = new LocalizableMessage("Interview length");

    private static final LocalizableMessage TITLE_INTERVIEW_SCREEN_STATE = new LocalizableMessage("Screens visited");

    private static final LocalizableMessage TITLE_INTERVIEW_SCREEN_DURATION = new LocalizableMessage("Time spent per screen");

    private static final LocalizableMessage TITLE_CUSTOM = new LocalizableMessage("Custom...");

    /**
     * The date-based interview and agent presets come in _depl and _vers pairs that differ only in
     * the series option they register under, so each series offers one of each pair. Presets
     * registered with ALL_SERIES_OPTIONS appear in both series lists as the same instance.
     */
    public static final StatisticsPresetType INTERVIEWS_BY_DATE_DEPL = registerPresetType("ivw_by_date_depl", // Preset name
            TITLE_INTERVIEW_SESSIONS, // Title
            Boolean.FALSE, // Caption required?
            1, // Sort priority
            DEPLOYMENT_SERIES_OPTION, // Series options
            StatisticsDataType.DEPLOYMENT_SESSIONS_BY_DATE, // Chart data type
            Option.LIMIT_TO_LAST_30_DAYS, // Limit
            new Option[] { Option.INCLUDE_NON_AGENT_INTERVIEWS }); // Inclusions which will be automatically selected

    public static final StatisticsPresetType INTERVIEWS_BY_DATE_VERS = registerPresetType("ivw_by_date_vers", // Preset name
            TITLE_INTERVIEW_SESSIONS, // Title
            Boolean.FALSE, // Caption required?
            1, // Sort priority
            DEPLOYMENT_VERSION_SERIES_OPTION, // Series options
            StatisticsDataType.DEPLOYMENT_SESSIONS_BY_DATE, // Chart data type
            Option.LIMIT_TO_LAST_30_DAYS, // Limit
            new Option[] { Option.INCLUDE_NON_AGENT_INTERVIEWS }); // Inclusions which will be automatically selected

    public static final StatisticsPresetType INTERVIEWS_BY_DURATION = registerPresetType("ivw_by_duration", // Preset name
            TITLE_INTERVIEW_DURATION, // Title
            Boolean.FALSE, // Caption required?
            1, // Sort priority
            ALL_SERIES_OPTIONS, // Series options
            StatisticsDataType.INTERVIEWS_BY_DURATION, // Chart data type
            Option.LIMIT_TO_LAST_30_DAYS, // Limit
            new Option[] { Option.INCLUDE_NON_AGENT_INTERVIEWS }); // Inclusions which will be automatically selected

    public static final StatisticsPresetType INTERVIEWS_BY_LENGTH = registerPresetType("ivw_by_length", // Preset name
            TITLE_INTERVIEW_LENGTH, // Title
            Boolean.FALSE, // Caption required?
            1, // Sort priority
            ALL_SERIES_OPTIONS, // Series options
            StatisticsDataType.INTERVIEWS_BY_LENGTH, // Chart data type
            Option.LIMIT_TO_LAST_30_DAYS, // Limit
            new Option[] { Option.INCLUDE_NON_AGENT_INTERVIEWS }); // Inclusions which will be automatically selected

    public static final StatisticsPresetType INTERVIEWS_BY_SCREEN_STATE = registerPresetType("ivw_by_screen_state", // Preset name
            TITLE_INTERVIEW_SCREEN_STATE, // Title
            Boolean.FALSE, // Caption required?
            1, // Sort priority
            DEPLOYMENT_VERSION_SERIES_OPTION, // Series options
            StatisticsDataType.INTERVIEWS_BY_SCREEN_STATE, // Chart data type
            Option.LIMIT_TO_LAST_30_DAYS, // Limit
            new Option[] { Option.INCLUDE_NON_AGENT_INTERVIEWS }); // Inclusions which will be automatically selected

    public static final StatisticsPresetType INTERVIEWS_BY_SCREEN_DURATION = registerPresetType("ivw_by_screen_duration", // Preset name
            TITLE_INTERVIEW_SCREEN_DURATION, // Title
            Boolean.FALSE, // Caption required?
            1, // Sort priority
            DEPLOYMENT_VERSION_SERIES_OPTION, // Series options
            StatisticsDataType.INTERVIEWS_BY_SCREEN_DURATION, // Chart data type
            Option.LIMIT_TO_LAST_30_DAYS, // Limit
            new Option[] { Option.INCLUDE_NON_AGENT_INTERVIEWS }); // Inclusions which will be automatically selected

    /**
     * Uses the same DEPLOYMENT_SESSIONS_BY_DATE data type as the interview presets; only the
     * preselected inclusion differs.
     */
    public static final StatisticsPresetType WEB_SERVICES_BY_DATE = registerPresetType("ws_by_date", // Preset name
            TITLE_WEB_SERVICE_SESSIONS, // Title
            Boolean.FALSE, // Caption required?
            1, // Sort priority
            ALL_SERIES_OPTIONS, // Series options
            StatisticsDataType.DEPLOYMENT_SESSIONS_BY_DATE, // Chart data type
            Option.LIMIT_TO_LAST_30_DAYS, // Limit
            new Option[] { Option.INCLUDE_WEB_SERVICES }); // Inclusions which will be automatically selected

    public static final StatisticsPresetType ASSESSMENTS_BY_DATE = registerPresetType("assessments_by_date", // Preset name
            TITLE_WEB_SERVICE_ASSESSMENTS, // Title
            Boolean.FALSE, // Caption required?
            1, // Sort priority
            ALL_SERIES_OPTIONS, // Series options
            StatisticsDataType.DEPLOYMENT_ASSESSMENTS_BY_DATE, // Chart data type
            Option.LIMIT_TO_LAST_30_DAYS, // Limit
            new Option[] { Option.INCLUDE_BATCH_ASSESS_SERVICE, Option.INCLUDE_ANSWER_SERVICE, Option.INCLUDE_ASSESS_SERVICE }); // Inclusions which will be automatically selected

    public static final StatisticsPresetType AGENTS_BY_DATE_DEPL = registerPresetType("agents_by_date_depl", // Preset name
            TITLE_ACTIVE_AGENTS, // Title
            Boolean.FALSE, // Caption required?
            1, // Sort priority
            DEPLOYMENT_SERIES_OPTION, // Series options
            StatisticsDataType.DEPLOYMENT_AGENTS_BY_DATE, // Chart data type
            Option.LIMIT_TO_LAST_30_DAYS, // Limit
            new Option[] { }); // Inclusions which will be automatically selected

    public static final StatisticsPresetType AGENTS_BY_DATE_VERS = registerPresetType("agents_by_date_vers", // Preset name
            TITLE_ACTIVE_AGENTS, // Title
            Boolean.FALSE, // Caption required?
            1, // Sort priority
            DEPLOYMENT_VERSION_SERIES_OPTION, // Series options
            StatisticsDataType.DEPLOYMENT_AGENTS_BY_DATE, // Chart data type
            Option.LIMIT_TO_LAST_30_DAYS, // Limit
            new Option[] { }); // Inclusions which will be automatically selected

    /**
     * The custom presets have no data type or limit, so generateChart sets both to null on the
     * chart and toJsonObject writes null for both. Every include option is preselected, a caption
     * is required, and the sort priority is 100, against 1 for every other preset.
     */
    public static final StatisticsPresetType CUSTOM_DEPL = registerPresetType("custom_depl", // Preset name
            TITLE_CUSTOM, // Title
            Boolean.TRUE, // Caption required?
            100, // Sort priority
            DEPLOYMENT_SERIES_OPTION, // Series options
            null, // Chart data type
            null, // Limit
            Option.ALL_INCLUDE_OPTIONS); // Inclusions which will be automatically selected

    public static final StatisticsPresetType CUSTOM_VERS = registerPresetType("custom_vers", // Preset name
            TITLE_CUSTOM, // Title
            Boolean.TRUE, // Caption required?
            100, // Sort priority
            DEPLOYMENT_VERSION_SERIES_OPTION, // Series options
            null, // Chart data type
            null, // Limit
            Option.ALL_INCLUDE_OPTIONS); // Inclusions which will be automatically selected

    /**
     * Keys of the JSON object built by toJsonObject.
     */
    private final String JSON_KEY_NAME = "name";

    private final String JSON_KEY_TITLE = "title";

    private final String JSON_KEY_IS_CAPTION_REQUIRED = "isCaptionRequired";

    private final String JSON_KEY_DATA_TYPE = "dataType";

    private final String JSON_KEY_SORT_PRIORITY = "sortPriority";

    private final String JSON_KEY_LIMIT = "limit";

    private final String JSON_KEY_INCLUSIONS = "inclusions";

    private final String name;

    private final LocalizableMessage title;

    private final boolean captionRequired;

    private final StatisticsDataType dataType;

    private final int sortPriority;

    private final Option limit;

    /**
     * A HashSet, so duplicate inclusions collapse into one. Its iteration order, which sets the
     * order seen by generateChart and by the JSON array, need not match the array given at
     * registration.
     */
    private final Set<Option> inclusions = new HashSet<>();

    private StatisticsPresetType(final String name, final LocalizableMessage title, final boolean captionRequired, final StatisticsDataType dataType,
            final int sortPriority, final Option limit, final Option[] inclusions)
    {

        this.name = name;
        this.title = title;
        this.captionRequired = captionRequired;
        this.dataType = dataType;
        this.sortPriority = sortPriority;
        this.limit = limit;
        // An empty inclusions array gives an empty set, as for the agent presets.
        this.inclusions.addAll(Arrays.asList(inclusions));
    }

    public String getName()
    {

        return name;
    }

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
     * Returns the preset's own set, so adding to it or removing from it changes the inclusions of
     * every chart generated afterwards.
     */
    public Set<Option> getInclusions()
    {

        return inclusions;
    }

    /**
     * Creates a new chart on each call, seeded with this preset's data type and limit and a
     * reference back to the preset, then adds each inclusion one at a time.
     */
    public StatisticsChart generateChart()
    {

        final StatisticsChart chart = new StatisticsChart();

        chart.setPresetType(this);
        chart.setDataType(dataType);
        chart.setLimit(limit);

        for (final Option inclusion : inclusions)
        {
            chart.addInclusion(inclusion);
        }

        return chart;
    }

    /**
     * Serialises the preset; the title is localized through the given localizer on every call, so
     * the localizer must not be null. Data type and limit are written by their getName values, or
     * as null when absent, as for the custom presets.
     */
    public JSONObject toJsonObject(final HubLocalizer localizer)
    {

        final JSONObject result = new JSONObject();

        result.put(JSON_KEY_NAME, this.name);
        result.put(JSON_KEY_TITLE, localizer.localize(this.title));
        result.put(JSON_KEY_IS_CAPTION_REQUIRED, this.captionRequired);
        result.put(JSON_KEY_DATA_TYPE, (this.dataType != null) ? this.dataType.getName() : null);
        result.put(JSON_KEY_SORT_PRIORITY, this.sortPriority);
        result.put(JSON_KEY_LIMIT, (this.limit != null) ? this.limit.getName() : null);

        // Inclusion names are put into the array that JSONUtil.addNewArray created under the
        // inclusions key; with no inclusions, the loop adds nothing.
        final JSONArray array = JSONUtil.addNewArray(result, JSON_KEY_INCLUSIONS);

        for (final Option inclusion : this.inclusions)
        {

            array.put(inclusion.getName());
        }

        return result;
    }

}
