/*
 * Defines a fixed catalogue of statistics views, each pairing a display title, colour style,
 * number format and default chart type with the chart types, series, grouping, time-limit and
 * inclusion options it offers. Static initialisation builds each instance through
 * registerStatisticsType, which also records it in a name-keyed map, and a static block then fills
 * the option lists. Callers look a type up by name with valueOf, ask getAllTypesForSeriesOption
 * for the types that support a series option and are enabled by a feature set, and turn a type
 * into JSON with localised text through toJsonObject.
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
import java.util.List;
import java.util.Map;

/**
 * Instances exist only as the public constants below, because the constructor is private and is
 * called only from registerStatisticsType.
 */
public class StatisticsDataType
{
    /**
     * Must be declared above the public constants: static initialisers run in textual order, and
     * registerStatisticsType would otherwise put into a null map.
     */
    private static final Map<String, StatisticsDataType> TYPES_BY_NAME = new HashMap<String, StatisticsDataType>();
    /**
     * Whole-number pattern for counts; read as a java.text.DecimalFormat pattern, 12345.6 would
     * show as 12,346.
     */
    private static final String VALUE_FORMAT_COUNT = "#,##0";
    /**
     * One-decimal pattern used by the percentage-style types; read as a DecimalFormat pattern,
     * 42.25 would show as 42.2 or 42.3 depending on rounding mode.
     */
    private static final String VALUE_FORMAT_PERCENT = "#,##0.0";

    /**
     * Registry keys; valueOf matches these exact, case-sensitive strings, not the names of the
     * public fields.
     */
    private static final String DEPLOYMENT_SESSIONS_BY_DATE_NAME = "DEPLOYMENT_SESSIONS_BY_DATE";
    private static final String DEPLOYMENT_AGENTS_BY_DATE_NAME = "DEPLOYMENT_AGENTS_BY_DATE";
    private static final String INTERVIEWS_BY_DURATION_NAME = "INTERVIEWS_BY_DURATION";
    private static final String INTERVIEWS_BY_LENGTH_NAME = "INTERVIEWS_BY_LENGTH";
    private static final String INTERVIEWS_BY_SCREEN_STATE_NAME = "INTERVIEWS_BY_SCREEN_STATE";
    private static final String INTERVIEWS_BY_SCREEN_DURATION_NAME = "INTERVIEWS_BY_SCREEN_DURATION";
    private static final String DEPLOYMENT_ASSESSMENTS_BY_DATE_NAME = "DEPLOYMENT_ASSESSMENTS_BY_DATE";
    /**
     * The stored key says INTERACTION, not INTERACTIONS, so
     * valueOf("DEPLOYMENT_INTERACTIONS_BY_DATE") throws while
     * valueOf("DEPLOYMENT_INTERACTION_BY_DATE") returns the constant.
     */
    private static final String DEPLOYMENT_INTERACTIONS_BY_DATE_NAME = "DEPLOYMENT_INTERACTION_BY_DATE";

    /**
     * Builds an instance, stores it under its name and returns the map entry, which is that same
     * instance, so each constant and valueOf share one object. A repeated name would replace the
     * earlier entry, leaving the earlier constant unreachable through valueOf and
     * getAllTypesForSeriesOption.
     */
    private static final StatisticsDataType registerStatisticsType(String name, LocalizableMessage title,
                                                                   Option colourStyle, String valueFormat,
                                                                   ChartType defaultChartType, Integer hubFeatureID)
    {
        TYPES_BY_NAME.put(name, new StatisticsDataType(name, title, colourStyle, valueFormat, defaultChartType, hubFeatureID));
        return TYPES_BY_NAME.get(name);
    }

    /**
     * Registers a type with no feature ID; isEnabled then returns true for it whatever the feature
     * set holds.
     */
    private static final StatisticsDataType registerStatisticsType(String name, LocalizableMessage title,
                                                                   Option colourStyle, String valueFormat,
                                                                   ChartType defaultChartType)
    {
        return registerStatisticsType(name, title, colourStyle, valueFormat, defaultChartType, null);
    }

    /**
     * The containsKey check turns a miss into an IllegalArgumentException instead of a null
     * return; no null key is ever stored, so a null name also throws.
     */
    public static final StatisticsDataType valueOf(String name)
    {
        if (!TYPES_BY_NAME.containsKey(name))
        {
            throw new IllegalArgumentException("Unknown statistics type: " + name);
        }
        return TYPES_BY_NAME.get(name);
    }

    /**
     * Returns a new list, possibly empty, of the types whose series options contain seriesOption
     * and which the feature set enables. For example SERIES_DEPLOYMENT leaves out both screen
     * types, which list only SERIES_DEPLOYMENT_VERSION, and keeps the interactions type only when
     * feature 8192 is enabled.
     */
    public static final List<StatisticsDataType> getAllTypesForSeriesOption(Option seriesOption,
                                                                            HubFeatureSet featureSet)
    {
        List<StatisticsDataType> result = new ArrayList<StatisticsDataType>();
        // The result follows HashMap iteration order, which is not the order the constants are
        // declared in; callers needing a stable order must sort.
        for (StatisticsDataType statisticsType : TYPES_BY_NAME.values())
        {
            // The && means isEnabled runs only for matching types; a null featureSet fails with a
            // NullPointerException only when a matching type carries a feature ID, which here is
            // DEPLOYMENT_INTERACTIONS_BY_DATE alone.
            if (statisticsType.seriesOptions.contains(seriesOption) && statisticsType.isEnabled(featureSet))
            {
                result.add(statisticsType);
            }
        }
        return result;
    }

    /**
     * Titles must stay above the constants that read them; declared below, they would still be
     * null when the constants register.
     */
    private static final LocalizableMessage SESSIONS_BY_DATE_TITLE = new LocalizableMessage("Sessions by date");
    private static final LocalizableMessage AGENTS_BY_DATE_TITLE = new LocalizableMessage("Agents by date");
    private static final LocalizableMessage INTERVIEWS_BY_DURATION_TITLE = new LocalizableMessage("Interviews by duration");
    private static final LocalizableMessage INTERVIEWS_BY_LENGTH_TITLE = new LocalizableMessage("Interviews by length");
    private static final LocalizableMessage INTERVIEWS_BY_SCREEN_STATE_TITLE = new LocalizableMessage("Interview screens by type of visit");
    private static final LocalizableMessage INTERVIEWS_BY_SCREEN_DURATION_TITLE = new LocalizableMessage("Interview screens by time spent");
    private static final LocalizableMessage ASSESSMENTS_BY_DATE_TITLE = new LocalizableMessage("Assessments by date");
    private static final LocalizableMessage INTERACTIONS_BY_DATE_TITLE = new LocalizableMessage("Interactions by date");

    /**
     * Each constant is registered with empty option lists; the static block further down fills
     * them.
     */
    public static final StatisticsDataType DEPLOYMENT_SESSIONS_BY_DATE =
        registerStatisticsType(DEPLOYMENT_SESSIONS_BY_DATE_NAME, SESSIONS_BY_DATE_TITLE,
                               Option.COLOUR_STYLE_TWENTY, VALUE_FORMAT_COUNT, ChartType.LINE);
    public static final StatisticsDataType DEPLOYMENT_AGENTS_BY_DATE =
        registerStatisticsType(DEPLOYMENT_AGENTS_BY_DATE_NAME, AGENTS_BY_DATE_TITLE,
                               Option.COLOUR_STYLE_TWENTY, VALUE_FORMAT_COUNT, ChartType.LINE);
    public static final StatisticsDataType INTERVIEWS_BY_DURATION =
        registerStatisticsType(INTERVIEWS_BY_DURATION_NAME, INTERVIEWS_BY_DURATION_TITLE,
                               Option.COLOUR_STYLE_TWENTY, VALUE_FORMAT_COUNT, ChartType.LINE);
    /**
     * A LINE default with the one-decimal percentage format, unlike the other line-chart types,
     * which use the count format.
     */
    public static final StatisticsDataType INTERVIEWS_BY_LENGTH =
        registerStatisticsType(INTERVIEWS_BY_LENGTH_NAME, INTERVIEWS_BY_LENGTH_TITLE,
                               Option.COLOUR_STYLE_TWENTY, VALUE_FORMAT_PERCENT, ChartType.LINE);
    /**
     * The only type using COLOUR_STYLE_GO_STOP_OTHER; every other type uses COLOUR_STYLE_TWENTY.
     */
    public static final StatisticsDataType INTERVIEWS_BY_SCREEN_STATE =
        registerStatisticsType(INTERVIEWS_BY_SCREEN_STATE_NAME, INTERVIEWS_BY_SCREEN_STATE_TITLE,
                               Option.COLOUR_STYLE_GO_STOP_OTHER, VALUE_FORMAT_PERCENT, ChartType.STACKED_BAR);
    public static final StatisticsDataType INTERVIEWS_BY_SCREEN_DURATION =
        registerStatisticsType(INTERVIEWS_BY_SCREEN_DURATION_NAME, INTERVIEWS_BY_SCREEN_DURATION_TITLE,
                               Option.COLOUR_STYLE_TWENTY, VALUE_FORMAT_PERCENT, ChartType.STACKED_BAR);
    public static final StatisticsDataType DEPLOYMENT_ASSESSMENTS_BY_DATE =
        registerStatisticsType(DEPLOYMENT_ASSESSMENTS_BY_DATE_NAME, ASSESSMENTS_BY_DATE_TITLE,
                               Option.COLOUR_STYLE_TWENTY, VALUE_FORMAT_COUNT, ChartType.LINE);
    /**
     * The only type registered with a feature ID, so isEnabled and getAllTypesForSeriesOption
     * depend on the feature set for it alone.
     */
    public static final StatisticsDataType DEPLOYMENT_INTERACTIONS_BY_DATE =
        registerStatisticsType(DEPLOYMENT_INTERACTIONS_BY_DATE_NAME, INTERACTIONS_BY_DATE_TITLE,
                               Option.COLOUR_STYLE_TWENTY, VALUE_FORMAT_COUNT, ChartType.TABLE,
                               Integer.valueOf(8192));

    /**
     * Runs after every constant above is assigned, and JVM class initialisation finishes it before
     * outside code can use the class, so callers never see the lists empty. Each type's default
     * chart type appears in its own chart type list, but nothing here checks that; a new type must
     * keep it so by hand.
     */
    static
    {
        StatisticsDataType.DEPLOYMENT_SESSIONS_BY_DATE.setChartTypes(new ChartType[] {
            ChartType.LINE,
            ChartType.COLUMN,
            ChartType.TABLE
        });
        StatisticsDataType.DEPLOYMENT_SESSIONS_BY_DATE.setSeriesOptions(new Option[] {
            Option.SERIES_DEPLOYMENT,
            Option.SERIES_DEPLOYMENT_VERSION
        });
        StatisticsDataType.DEPLOYMENT_SESSIONS_BY_DATE.setGroupOptions(new Option[] {
            Option.GROUP_BY_HOUR,
            Option.GROUP_BY_DAY,
            Option.GROUP_BY_MONTH
        });
        // Every type gets these same eight limit options in this order, which toJsonObject
        // reproduces.
        StatisticsDataType.DEPLOYMENT_SESSIONS_BY_DATE.setLimitOptions(new Option[] {
            Option.LIMIT_TO_LAST_24_HOURS,
            Option.LIMIT_TO_LAST_48_HOURS,
            Option.LIMIT_TO_LAST_72_HOURS,
            Option.LIMIT_TO_LAST_07_DAYS,
            Option.LIMIT_TO_LAST_14_DAYS,
            Option.LIMIT_TO_LAST_30_DAYS,
            Option.LIMIT_TO_LAST_1_YEARS,
            Option.LIMIT_TO_LAST_2_YEARS
        });
        // Sessions is the only type here to include web services.
        StatisticsDataType.DEPLOYMENT_SESSIONS_BY_DATE.setInclusionOptions(new Option[] {
            Option.INCLUDE_AGENT_INTERVIEWS,
            Option.INCLUDE_NON_AGENT_INTERVIEWS,
            Option.INCLUDE_WEB_SERVICES
        });

        StatisticsDataType.DEPLOYMENT_AGENTS_BY_DATE.setChartTypes(new ChartType[] {
            ChartType.LINE,
            ChartType.COLUMN,
            ChartType.TABLE
        });
        StatisticsDataType.DEPLOYMENT_AGENTS_BY_DATE.setSeriesOptions(new Option[] {
            Option.SERIES_DEPLOYMENT,
            Option.SERIES_DEPLOYMENT_VERSION
        });
        StatisticsDataType.DEPLOYMENT_AGENTS_BY_DATE.setGroupOptions(new Option[] {
            Option.GROUP_BY_HOUR,
            Option.GROUP_BY_DAY,
            Option.GROUP_BY_MONTH
        });
        StatisticsDataType.DEPLOYMENT_AGENTS_BY_DATE.setLimitOptions(new Option[] {
            Option.LIMIT_TO_LAST_24_HOURS,
            Option.LIMIT_TO_LAST_48_HOURS,
            Option.LIMIT_TO_LAST_72_HOURS,
            Option.LIMIT_TO_LAST_07_DAYS,
            Option.LIMIT_TO_LAST_14_DAYS,
            Option.LIMIT_TO_LAST_30_DAYS,
            Option.LIMIT_TO_LAST_1_YEARS,
            Option.LIMIT_TO_LAST_2_YEARS
        });
        // Deliberately empty, so toJsonObject emits an empty inclusionOptions array for this type.
        StatisticsDataType.DEPLOYMENT_AGENTS_BY_DATE.setInclusionOptions(new Option[] {
        });

        StatisticsDataType.INTERVIEWS_BY_DURATION.setChartTypes(new ChartType[] {
            ChartType.LINE,
            ChartType.COLUMN,
            ChartType.TABLE
        });
        StatisticsDataType.INTERVIEWS_BY_DURATION.setSeriesOptions(new Option[] {
            Option.SERIES_DEPLOYMENT,
            Option.SERIES_DEPLOYMENT_VERSION
        });
        // Grouped by minute only, unlike the date-based types, which offer hour, day and month.
        StatisticsDataType.INTERVIEWS_BY_DURATION.setGroupOptions(new Option[] {
            Option.GROUP_BY_MINUTE
        });
        StatisticsDataType.INTERVIEWS_BY_DURATION.setLimitOptions(new Option[] {
            Option.LIMIT_TO_LAST_24_HOURS,
            Option.LIMIT_TO_LAST_48_HOURS,
            Option.LIMIT_TO_LAST_72_HOURS,
            Option.LIMIT_TO_LAST_07_DAYS,
            Option.LIMIT_TO_LAST_14_DAYS,
            Option.LIMIT_TO_LAST_30_DAYS,
            Option.LIMIT_TO_LAST_1_YEARS,
            Option.LIMIT_TO_LAST_2_YEARS
        });
        StatisticsDataType.INTERVIEWS_BY_DURATION.setInclusionOptions(new Option[] {
            Option.INCLUDE_AGENT_INTERVIEWS,
            Option.INCLUDE_NON_AGENT_INTERVIEWS
        });

        StatisticsDataType.INTERVIEWS_BY_LENGTH.setChartTypes(new ChartType[] {
            ChartType.LINE,
            ChartType.COLUMN,
            ChartType.TABLE
        });
        StatisticsDataType.INTERVIEWS_BY_LENGTH.setSeriesOptions(new Option[] {
            Option.SERIES_DEPLOYMENT,
            Option.SERIES_DEPLOYMENT_VERSION
        });
        // Grouped by screen visit only.
        StatisticsDataType.INTERVIEWS_BY_LENGTH.setGroupOptions(new Option[] {
            Option.GROUP_BY_SCREEN_VISIT
        });
        StatisticsDataType.INTERVIEWS_BY_LENGTH.setLimitOptions(new Option[] {
            Option.LIMIT_TO_LAST_24_HOURS,
            Option.LIMIT_TO_LAST_48_HOURS,
            Option.LIMIT_TO_LAST_72_HOURS,
            Option.LIMIT_TO_LAST_07_DAYS,
            Option.LIMIT_TO_LAST_14_DAYS,
            Option.LIMIT_TO_LAST_30_DAYS,
            Option.LIMIT_TO_LAST_1_YEARS,
            Option.LIMIT_TO_LAST_2_YEARS
        });
        StatisticsDataType.INTERVIEWS_BY_LENGTH.setInclusionOptions(new Option[] {
            Option.INCLUDE_AGENT_INTERVIEWS,
            Option.INCLUDE_NON_AGENT_INTERVIEWS
        });

        StatisticsDataType.INTERVIEWS_BY_SCREEN_STATE.setChartTypes(new ChartType[] {
            ChartType.STACKED_BAR,
            ChartType.TABLE
        });
        // Only the version series, so queries for SERIES_DEPLOYMENT never return this type or the
        // screen-duration type.
        StatisticsDataType.INTERVIEWS_BY_SCREEN_STATE.setSeriesOptions(new Option[] {
            Option.SERIES_DEPLOYMENT_VERSION
        });
        StatisticsDataType.INTERVIEWS_BY_SCREEN_STATE.setGroupOptions(new Option[] {
            Option.GROUP_BY_SCREEN_NAME
        });
        StatisticsDataType.INTERVIEWS_BY_SCREEN_STATE.setLimitOptions(new Option[] {
            Option.LIMIT_TO_LAST_24_HOURS,
            Option.LIMIT_TO_LAST_48_HOURS,
            Option.LIMIT_TO_LAST_72_HOURS,
            Option.LIMIT_TO_LAST_07_DAYS,
            Option.LIMIT_TO_LAST_14_DAYS,
            Option.LIMIT_TO_LAST_30_DAYS,
            Option.LIMIT_TO_LAST_1_YEARS,
            Option.LIMIT_TO_LAST_2_YEARS
        });
        StatisticsDataType.INTERVIEWS_BY_SCREEN_STATE.setInclusionOptions(new Option[] {
            Option.INCLUDE_AGENT_INTERVIEWS,
            Option.INCLUDE_NON_AGENT_INTERVIEWS
        });

        StatisticsDataType.INTERVIEWS_BY_SCREEN_DURATION.setChartTypes(new ChartType[] {
            ChartType.STACKED_BAR,
            ChartType.TABLE
        });
        StatisticsDataType.INTERVIEWS_BY_SCREEN_DURATION.setSeriesOptions(new Option[] {
            Option.SERIES_DEPLOYMENT_VERSION
        });
        StatisticsDataType.INTERVIEWS_BY_SCREEN_DURATION.setGroupOptions(new Option[] {
            Option.GROUP_BY_SCREEN_NAME
        });
        StatisticsDataType.INTERVIEWS_BY_SCREEN_DURATION.setLimitOptions(new Option[] {
            Option.LIMIT_TO_LAST_24_HOURS,
            Option.LIMIT_TO_LAST_48_HOURS,
            Option.LIMIT_TO_LAST_72_HOURS,
            Option.LIMIT_TO_LAST_07_DAYS,
            Option.LIMIT_TO_LAST_14_DAYS,
            Option.LIMIT_TO_LAST_30_DAYS,
            Option.LIMIT_TO_LAST_1_YEARS,
            Option.LIMIT_TO_LAST_2_YEARS
        });
        StatisticsDataType.INTERVIEWS_BY_SCREEN_DURATION.setInclusionOptions(new Option[] {
            Option.INCLUDE_AGENT_INTERVIEWS,
            Option.INCLUDE_NON_AGENT_INTERVIEWS
        });

        StatisticsDataType.DEPLOYMENT_ASSESSMENTS_BY_DATE.setChartTypes(new ChartType[] {
            ChartType.LINE,
            ChartType.COLUMN,
            ChartType.TABLE
        });
        StatisticsDataType.DEPLOYMENT_ASSESSMENTS_BY_DATE.setSeriesOptions(new Option[] {
            Option.SERIES_DEPLOYMENT,
            Option.SERIES_DEPLOYMENT_VERSION
        });
        StatisticsDataType.DEPLOYMENT_ASSESSMENTS_BY_DATE.setGroupOptions(new Option[] {
            Option.GROUP_BY_HOUR,
            Option.GROUP_BY_DAY,
            Option.GROUP_BY_MONTH
        });
        StatisticsDataType.DEPLOYMENT_ASSESSMENTS_BY_DATE.setLimitOptions(new Option[] {
            Option.LIMIT_TO_LAST_24_HOURS,
            Option.LIMIT_TO_LAST_48_HOURS,
            Option.LIMIT_TO_LAST_72_HOURS,
            Option.LIMIT_TO_LAST_07_DAYS,
            Option.LIMIT_TO_LAST_14_DAYS,
            Option.LIMIT_TO_LAST_30_DAYS,
            Option.LIMIT_TO_LAST_1_YEARS,
            Option.LIMIT_TO_LAST_2_YEARS
        });
        // Assessments use service-based inclusion options rather than the interview ones the other
        // types use.
        StatisticsDataType.DEPLOYMENT_ASSESSMENTS_BY_DATE.setInclusionOptions(new Option[] {
            Option.INCLUDE_BATCH_ASSESS_SERVICE,
            Option.INCLUDE_ASSESS_SERVICE,
            Option.INCLUDE_ANSWER_SERVICE
        });

        // TABLE is the sole chart type as well as the default, so a client has no other view to
        // offer.
        StatisticsDataType.DEPLOYMENT_INTERACTIONS_BY_DATE.setChartTypes(new ChartType[] {
            ChartType.TABLE
        });
        // Series options are what getAllTypesForSeriesOption filters on, alongside the feature
        // check.
        StatisticsDataType.DEPLOYMENT_INTERACTIONS_BY_DATE.setSeriesOptions(new Option[] {
            Option.SERIES_DEPLOYMENT,
            Option.SERIES_DEPLOYMENT_VERSION
        });
        StatisticsDataType.DEPLOYMENT_INTERACTIONS_BY_DATE.setGroupOptions(new Option[] {
            Option.GROUP_BY_HOUR,
            Option.GROUP_BY_DAY,
            Option.GROUP_BY_MONTH
        });
        StatisticsDataType.DEPLOYMENT_INTERACTIONS_BY_DATE.setLimitOptions(new Option[] {
            Option.LIMIT_TO_LAST_24_HOURS,
            Option.LIMIT_TO_LAST_48_HOURS,
            Option.LIMIT_TO_LAST_72_HOURS,
            Option.LIMIT_TO_LAST_07_DAYS,
            Option.LIMIT_TO_LAST_14_DAYS,
            Option.LIMIT_TO_LAST_30_DAYS,
            Option.LIMIT_TO_LAST_1_YEARS,
            Option.LIMIT_TO_LAST_2_YEARS
        });
        StatisticsDataType.DEPLOYMENT_INTERACTIONS_BY_DATE.setInclusionOptions(new Option[] {
            Option.INCLUDE_AGENT_INTERVIEWS,
            Option.INCLUDE_NON_AGENT_INTERVIEWS,
            Option.INCLUDE_ASSESSMENTS
        });
    }

    /**
     * The registry key, identical to the map key used by valueOf.
     */
    private final String name;
    private final LocalizableMessage title;
    private final Option colourStyle;
    private final String valueFormat;
    private final ChartType defaultChartType;
    /**
     * Null means the type is always enabled; otherwise isEnabled asks the feature set about this
     * ID.
     */
    private final Integer hubFeatureID;

    /**
     * The references are final, but the contents are filled in by the private setters during class
     * initialisation and afterwards only read.
     */
    private final List<ChartType> chartTypes = new ArrayList<ChartType>();
    private final List<Option> seriesOptions = new ArrayList<Option>();
    private final List<Option> groupOptions = new ArrayList<Option>();
    private final List<Option> limitOptions = new ArrayList<Option>();
    private final List<Option> inclusionOptions = new ArrayList<Option>();

    /**
     * Stores the scalar settings only; the option lists start empty and are filled later by the
     * static block.
     */
    private StatisticsDataType(String name, LocalizableMessage title, Option colourStyle,
                               String valueFormat, ChartType defaultChartType, Integer hubFeatureID)
    {
        this.name = name;
        this.title = title;
        this.colourStyle = colourStyle;
        this.valueFormat = valueFormat;
        this.defaultChartType = defaultChartType;
        this.hubFeatureID = hubFeatureID;
    }

    public String getName()
    {
        return this.name;
    }

    public LocalizableMessage getTitle()
    {
        return this.title;
    }

    /**
     * Returns one of the two pattern strings above, chosen at registration.
     */
    public String getValueFormat()
    {
        return this.valueFormat;
    }

    public ChartType getDefaultChartType()
    {
        return this.defaultChartType;
    }

    /**
     * A null hubFeatureID short-circuits to true without touching featureSet, so featureSet may be
     * null only for types without a feature ID.
     */
    public boolean isEnabled(HubFeatureSet featureSet)
    {
        return (this.hubFeatureID == null) || featureSet.isEnabled(this.hubFeatureID.intValue());
    }

    /**
     * Clear-then-addAll replaces any earlier contents, so calling a setter twice keeps only the
     * second array; addAll copies the elements, so later changes to the passed array do not show
     * here.
     */
    private void setChartTypes(ChartType[] chartTypes)
    {
        this.chartTypes.clear();
        this.chartTypes.addAll(Arrays.asList(chartTypes));
    }

    /**
     * Same replace-in-place pattern; this list is the one getAllTypesForSeriesOption checks with
     * contains.
     */
    private void setSeriesOptions(Option[] seriesOptions)
    {
        this.seriesOptions.clear();
        this.seriesOptions.addAll(Arrays.asList(seriesOptions));
    }

    /**
     * Group options are only carried through to the JSON.
     */
    private void setGroupOptions(Option[] groupOptions)
    {
        this.groupOptions.clear();
        this.groupOptions.addAll(Arrays.asList(groupOptions));
    }

    /**
     * Limit options are only carried through to the JSON.
     */
    private void setLimitOptions(Option[] limitOptions)
    {
        this.limitOptions.clear();
        this.limitOptions.addAll(Arrays.asList(limitOptions));
    }

    /**
     * Inclusion options are emitted under the inclusionOptions key.
     */
    private void setInclusionOptions(Option[] inclusionOptions)
    {
        this.inclusionOptions.clear();
        this.inclusionOptions.addAll(Arrays.asList(inclusionOptions));
    }

    /**
     * Key names form the JSON contract that consumers of toJsonObject read.
     */
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_TITLE = "title";
    private static final String JSON_KEY_COLOUR_STYLE = "colourStyle";
    private static final String JSON_KEY_DEFAULT_CHART_TYPE = "defaultChartType";
    private static final String JSON_KEY_CHART_TYPES = "chartTypes";
    private static final String JSON_KEY_SERIES_OPTIONS = "seriesOptions";
    private static final String JSON_KEY_GROUP_OPTIONS = "groupOptions";
    private static final String JSON_KEY_LIMIT_OPTIONS = "limitOptions";
    private static final String JSON_KEY_INCLUSION_OPTIONS = "inclusionOptions";

    /**
     * Serialises the type with its name unlocalised, the title localised, and each option list as
     * an array in registration order, using each element's own toJsonObject with the same
     * localizer.
     */
    public JSONObject toJsonObject(HubLocalizer localizer)
    {
        JSONObject result = new JSONObject();

        result.put(JSON_KEY_NAME, this.name);
        // The title is stored unlocalised and resolved per call, so the same type can be rendered
        // in different languages.
        result.put(JSON_KEY_TITLE, localizer.localize(this.title));
        // colourStyle and defaultChartType are dereferenced without checks; every registration
        // passes non-null values, and a new one must too.
        result.put(JSON_KEY_COLOUR_STYLE, this.colourStyle.toJsonObject(localizer));
        result.put(JSON_KEY_DEFAULT_CHART_TYPE, this.defaultChartType.toJsonObject(localizer));

        // The array is filled after addNewArray returns and is never put again, so the output
        // relies on addNewArray having attached it to result under the key.
        JSONArray chartTypes = JSONUtil.addNewArray(result, JSON_KEY_CHART_TYPES);
        for (ChartType chartType : this.chartTypes)
        {
            chartTypes.put(chartType.toJsonObject(localizer));
        }

        JSONArray seriesOptions = JSONUtil.addNewArray(result, JSON_KEY_SERIES_OPTIONS);
        for (Option option : this.seriesOptions)
        {
            seriesOptions.put(option.toJsonObject(localizer));
        }

        JSONArray groupOptions = JSONUtil.addNewArray(result, JSON_KEY_GROUP_OPTIONS);
        for (Option option : this.groupOptions)
        {
            groupOptions.put(option.toJsonObject(localizer));
        }

        JSONArray limitOptions = JSONUtil.addNewArray(result, JSON_KEY_LIMIT_OPTIONS);
        for (Option option : this.limitOptions)
        {
            limitOptions.put(option.toJsonObject(localizer));
        }

        // Written under the inclusionOptions key even though the local variable is named
        // filterOptions.
        JSONArray filterOptions = JSONUtil.addNewArray(result, JSON_KEY_INCLUSION_OPTIONS);
        for (Option option : this.inclusionOptions)
        {
            filterOptions.put(option.toJsonObject(localizer));
        }

        // An empty option list still yields its key with an empty array, as for the agents type's
        // inclusion options.
        return result;
    }
}
