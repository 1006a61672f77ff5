/*
 * Builds a fixed set of chart types once, during class initialization, and registers each in a map
 * keyed by its label, so callers can use the public constants or look a type up by string. Each
 * instance holds a label, a localizable title and a multi-series flag, and toJsonObject emits
 * these as JSON, localizing the title at call time.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.util.HubLocalizer;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents one of the possible chart types for visualization. Instances are immutable.
 *
 */
public class ChartType
{
    public static final ChartType getByLabel(final String label)
    {
        // Lookup is exact and case-sensitive, and an unknown or null label gives null rather than
        // a default; for example "Bar" misses while "bar" returns BAR.
        return TYPES_BY_LABEL.get(label);
    }

    /**
     * This map must stay declared above the constants below, because static fields initialize in
     * textual order; declared lower, it would still be null when createChartType runs.
     */
    private static final Map<String, ChartType> TYPES_BY_LABEL = new HashMap<>();

    private static final ChartType createChartType(final String label, final LocalizableMessage title, final boolean isMultiseriesType)
    {
        final ChartType chartType = new ChartType(label, title, isMultiseriesType);
        // Registering a second type with the same label would replace the earlier map entry, so
        // labels must stay unique.
        TYPES_BY_LABEL.put(label, chartType);
        return chartType;
    }

    // message titles
    private static final LocalizableMessage TITLE_TABLE = new LocalizableMessage("Table");
    /**
     * The titles are initialized before the constants that use them, for the same ordering reason
     * as the map.
     */
    private static final LocalizableMessage TITLE_STACKED_BAR = new LocalizableMessage("Stacked Bar");
    private static final LocalizableMessage TITLE_BAR = new LocalizableMessage("Bar");
    private static final LocalizableMessage TITLE_PIE = new LocalizableMessage("Pie");
    private static final LocalizableMessage TITLE_COLUMN = new LocalizableMessage("Column");
    private static final LocalizableMessage TITLE_STACKED_COL = new LocalizableMessage("Stacked Column");
    private static final LocalizableMessage TITLE_LINE = new LocalizableMessage("Line");
    // labels
    private static final String LABEL_TABLE = "table";
    private static final String LABEL_STACKED_BAR = "stacked_bar";
    private static final String LABEL_STACKED_COL = "stacked_column";
    private static final String LABEL_BAR = "bar";
    private static final String LABEL_PIE = "pie";
    private static final String LABEL_COLUMN = "column";
    private static final String LABEL_LINE = "line";
    // chart type objects
    public static final ChartType TABLE = createChartType(LABEL_TABLE, TITLE_TABLE, true);
    /**
     * Only the two stacked types are single-series; the other five pass true.
     */
    public static final ChartType STACKED_BAR = createChartType(LABEL_STACKED_BAR, TITLE_STACKED_BAR, false);
    public static final ChartType STACKED_COLUMN = createChartType(LABEL_STACKED_COL, TITLE_STACKED_COL, false);
    public static final ChartType BAR = createChartType(LABEL_BAR, TITLE_BAR, true);
    public static final ChartType PIE = createChartType(LABEL_PIE, TITLE_PIE, true);
    public static final ChartType COLUMN = createChartType(LABEL_COLUMN, TITLE_COLUMN, true);
    public static final ChartType LINE = createChartType(LABEL_LINE, TITLE_LINE, true);

    private static final String JSON_KEY_LABEL = "label";
    private static final String JSON_KEY_TITLE = "title";
    private static final String JSON_KEY_IS_MULTI_SERIES = "isMultiSeries";

    private final String label;
    private final LocalizableMessage title;
    private final boolean multiSeriesType;

    private ChartType(final String label, final LocalizableMessage title, final boolean isMultiseriesType)
    {
        // instances are only created through createChartType
        this.label = label;
        this.title = title;
        this.multiSeriesType = isMultiseriesType;
    }

    /**
     * @return The label string value used to identify this chart type.
     */
    public String getLabel()
    {
        return this.label;
    }

    /**
     * @return The internationalized title.
     */
    public LocalizableMessage getTitle()
    {
        return this.title;
    }

    /**
     * @return True if this is a "multi-series" chart type.
     */
    public boolean isMultiSeriesType()
    {
        return this.multiSeriesType;
    }

    /**
     * Creates a JSON representation of this object.
     * @param localizer The localizer used to perform any needed message localization. Cannot be null.
     * @return The constructed JSON object. Never null.
     */
    public JSONObject toJsonObject(final HubLocalizer localizer)
    {
        final JSONObject result = new JSONObject();
        result.put(JSON_KEY_LABEL, this.label);
        // Only the title is localized, while the label stays the raw identifier. For BAR this
        // gives label "bar", the localized form of "Bar", and isMultiSeries true.
        result.put(JSON_KEY_TITLE, localizer.localize(this.title));
        result.put(JSON_KEY_IS_MULTI_SERIES, this.multiSeriesType);

        return (result);
    }

    @Override
    public String toString()
    {
        // Returns the same value as getLabel, so string concatenation shows the identifier, not
        // the title.
        return this.label;
    }
}
