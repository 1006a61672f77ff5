/*
 * Carries the rows of one statistics chart with its axis titles, and renders them in two forms: a
 * JSON object for display and a tab-separated CSV byte array. Both renderings localize titles and
 * group display values through the given localizer. They share formatDisplayValue for series,
 * category and group cells and keep the row order of dataRows. The JSON form also holds each value
 * formatted for the localizer's locale with the chart's value format.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.util.CSVUtil;
import com.oracle.determinations.hub.util.HubLocalizer;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.DoublePrecisionFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class StatisticsData
{
    private static final String JSON_KEY_CHART_TITLE = "chartTitle";
    private static final String JSON_KEY_VALUE_TITLE = "valueTitle";
    private static final String JSON_KEY_CATEGORY_TITLE = "categoryTitle";
    private static final String JSON_KEY_GROUP_TITLE = "groupTitle";
    private static final String JSON_KEY_DATA = "data";
    private static final String JSON_KEY_SERIES = "series";
    private static final String JSON_KEY_CATEGORY = "category";
    private static final String JSON_KEY_GROUP = "group";
    private static final String JSON_KEY_VALUE = "value";
    private static final String JSON_KEY_FORMATTED_VALUE = "formattedValue";
    private static final String JSON_KEY_DATA_TYPE_TITLE = "dataTypeTitle";
    
    private final StatisticsChart           chart;
    private final LocalizableMessage        valueTitle;
    private final LocalizableMessage        categoryTitle;
    private final LocalizableMessage        groupTitle;
    /**
     * Stored as given, not copied; both renderings walk it in order.
     */
    private final List<StatisticsDataRow>   dataRows;


    /////////////////////////////////////////////////////////////////////////////
    //
    //  PUBLIC METHODS
    //
    /////////////////////////////////////////////////////////////////////////////

    public StatisticsData(StatisticsChart chart, LocalizableMessage valueTitle, LocalizableMessage categoryTitle,
                          LocalizableMessage groupTitle, List<StatisticsDataRow> dataRows)
    {
        this.chart          = chart;
        this.valueTitle     = valueTitle;
        this.categoryTitle  = categoryTitle;
        this.groupTitle     = groupTitle;
        this.dataRows       = dataRows;
    }

    public StatisticsData(StatisticsChart chart, LocalizableMessage valueTitle, LocalizableMessage categoryTitle,
                          List<StatisticsDataRow> dataRows)
    {
        // A null group title leaves the group out of the JSON titles and the CSV header.
        this(chart, valueTitle, categoryTitle, null, dataRows);
    }
    
    public StatisticsChart getChart()
    {
        return chart;
    }
    
    public LocalizableMessage getValueTitle()
    {
        return valueTitle;
    }

    public LocalizableMessage getCategoryTitle()
    {
        return categoryTitle;
    }

    public LocalizableMessage getGroupTitle()
    {
        return groupTitle;
    }

    public List<StatisticsDataRow> getDataRows()
    {
        return dataRows;
    }

    public JSONObject toJsonObject(HubLocalizer localizer)
    {
        JSONObject          jsonResult  = new JSONObject();
        // The separators follow the localizer's locale, so formattedValue uses that locale's
        // decimal symbol.
        DecimalFormatSymbols  symbols     = new DecimalFormatSymbols(localizer.getLocale());
        DoublePrecisionFormatter valueFormatter = new DoublePrecisionFormatter(chart.getValueFormat(), symbols, false);

        jsonResult.put(JSON_KEY_CHART_TITLE, formatChartTitle(chart, localizer));
        jsonResult.put(JSON_KEY_DATA_TYPE_TITLE, localizer.localize(chart.getDataType().getTitle()));
        jsonResult.put(JSON_KEY_VALUE_TITLE, localizer.localize(valueTitle));
        jsonResult.put(JSON_KEY_CATEGORY_TITLE, localizer.localize(categoryTitle));
        if (groupTitle != null)
            jsonResult.put(JSON_KEY_GROUP_TITLE, localizer.localize(groupTitle));
        
        JSONArray           jsonData = JSONUtil.addNewArray(jsonResult, JSON_KEY_DATA);
        for (StatisticsDataRow dataRow : dataRows)
        {
            JSONObject      jsonRow = JSONUtil.addNewObject(jsonData);
            // The raw value is stored next to its formatted text, so consumers can both compute
            // with it and show it.
            jsonRow.put(JSON_KEY_VALUE, dataRow.getValue());
            jsonRow.put(JSON_KEY_FORMATTED_VALUE, valueFormatter.format(Double.valueOf(dataRow.getValue())));
            StatisticsGroup series = dataRow.getSeries();
            
            // A row without a series, category or group passes null for that key.
            jsonRow.put(JSON_KEY_SERIES, series != null ? formatDisplayValue(series, localizer) : null);
            StatisticsGroup category = dataRow.getCategory();
            jsonRow.put(JSON_KEY_CATEGORY, category != null ? formatDisplayValue(category, localizer) : null);
            StatisticsGroup group = dataRow.getGroup();
            jsonRow.put(JSON_KEY_GROUP, group != null ? formatDisplayValue(group, localizer) : null);
        }
        
        return jsonResult;
    }

    public byte[] toCsvData(HubLocalizer localizer)
        throws IOException
    {
        ByteArrayOutputStream   os     = new ByteArrayOutputStream();
        List<Object>            values = new ArrayList<>();
        
        // The first header column is a fixed label over the series column.
        values.add(localizer.localize(new LocalizableMessage("Deployments")));
        values.add(localizer.localize(categoryTitle));
        if (groupTitle != null)
            values.add(localizer.localize(groupTitle));
        values.add(localizer.localize(valueTitle));
        // The header is written first, so the byte-order mark lands at the very start of the data.
        writeCSVLine(os, values, true);
        
        for (StatisticsDataRow dataRow : dataRows)
        {
            values.clear();
            StatisticsGroup series = dataRow.getSeries();
            values.add(series != null ? formatDisplayValue(series, localizer) : null);
            StatisticsGroup category = dataRow.getCategory();
            values.add(category != null ? formatDisplayValue(category, localizer) : null);
            StatisticsGroup group = dataRow.getGroup();
            // Series and category always take a cell, even when null. The group cell is written
            // only when the row has a group, matching the header's group column, which exists only
            // when groupTitle is set.
            if (group != null)
                values.add(formatDisplayValue(group, localizer));
            // The CSV holds the raw number, not the locale-formatted text used in the JSON.
            values.add(Double.valueOf(dataRow.getValue()));
            writeCSVLine(os, values, false);
        }

        return os.toByteArray();
    }
    
    
    //////////////////////////////////////////////////////////////////////////////////////
    //
    // PRIVATE METHODS
    //
    //////////////////////////////////////////////////////////////////////////////////////
    
    private static final void writeCSVLine(ByteArrayOutputStream outputStream, List<Object> values, boolean isFirstLine)
        throws IOException
    {
        String  prefix;

        // Only the first line writes the UTF-16LE byte-order mark, bytes FF then FE. The charset
        // used below writes no mark itself, so the mark appears exactly once, at the start.
        if (isFirstLine)
        {
            //  Encode in UTF-16LE with BOM
            outputStream.write(0xff);
            outputStream.write(0xfe);
            prefix = "";
        }
        else
            prefix = "\r\n";
        // Cells are separated by tabs.
        String  line = prefix + CSVUtil.formatValues(values.toArray(), '\t');
        outputStream.write(line.getBytes("UTF-16LE"));
    }
    
    private static final String formatChartTitle(StatisticsChart chart, HubLocalizer localizer)
    {
        // Title rules, in order: a preset that needs no caption uses its own title; otherwise a
        // non-blank caption; otherwise the data type's title; otherwise null. A caption of only
        // spaces counts as blank.
        StatisticsPresetType presetType = chart.getPresetType();
        if (presetType != null && !presetType.isCaptionRequired())
            return localizer.localize(presetType.getTitle());
        String  caption = chart.getCaption();
        if (caption != null && caption.trim().length() > 0)
            return caption;
        StatisticsDataType  dataType = chart.getDataType();
        if (dataType != null)
            return localizer.localize(dataType.getTitle());
        return null;
    }

    private static final String formatDisplayValue(StatisticsGroup group, HubLocalizer localizer)
    {
        String      result = null;
        Object      displayValue = group.getDisplayValue();

        // Localizable messages are localized, other non-null values use String.valueOf, and null
        // stays null.
        if (displayValue instanceof LocalizableMessage)
            result = localizer.localize((LocalizableMessage)displayValue);
        else
        if (displayValue != null)
            result = String.valueOf(displayValue);
        return result;
    }
    
}
