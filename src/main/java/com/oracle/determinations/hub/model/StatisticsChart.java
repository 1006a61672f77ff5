/*
 * Holds one statistics chart's settings in mutable fields and converts them to and from JSON, with
 * toJsonObject and parseFromJSONObject using the same key constants. clone is a round trip through
 * those two methods, so a field survives copying only if it is both written and read back. The
 * static helpers turn a limit option and an end date into a two-element [start, end] Date array,
 * which getDateRange widens to whole days. Getters return the stored objects themselves, and
 * getInclusions hands out the live set.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.util.HubLocalizer;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents an abstract statistics chart configuration.
 */
public class StatisticsChart {
	/**
	 * Used only to warn when a stored range date cannot be parsed.
	 */
	private static final Logger LOGGER = LogManager.getLogger(StatisticsChart.class);
	
	/**
	 * Both toJsonObject and parseFromJSONObject use these keys, so a field keeps its value through
	 * a round trip only while the writer and reader agree on its key.
	 */
	private static final String JSON_KEY_ID = "id";
	private static final String JSON_KEY_CHART_NUMBER = "chartNumber";
	private static final String JSON_KEY_DEPLOYMENT_ID = "deploymentId";
	private static final String JSON_KEY_CAPTION = "caption";
	private static final String JSON_KEY_PRESET_TYPE = "presetType";
	private static final String JSON_KEY_DATA_TYPE = "dataType";
	private static final String JSON_KEY_CHART_TYPE = "chartType";
	private static final String JSON_KEY_SERIES = "series";
	private static final String JSON_KEY_GROUP = "group";
	private static final String JSON_KEY_LIMIT = "limit";
	private static final String JSON_KEY_COLOUR_STYLE = "colourStyle";
	private static final String JSON_KEY_INCLUSIONS = "inclusions";
	private static final String JSON_KEY_RANGE_FROM = "rangeFrom";
	private static final String JSON_KEY_RANGE_TO = "rangeTo";
	
	private Integer id;
	private Integer chartNumber;
	private Integer deploymentId;
	private String caption;
	private StatisticsPresetType presetType;
	private StatisticsDataType dataType;
	
	/**
	 * Written as its label and read back with ChartType.getByLabel, so a label must map back to
	 * the same chart type.
	 */
	private ChartType chartType;
	private Date rangeFrom;
	private Date rangeTo;
	/**
	 * Unlike the other options, the series is stored as a nested JSON object rather than a name.
	 */
	private OptionValue series;
	private Option group;
	private Option limit;
	private Option colourStyle;
	
	/**
	 * A HashSet, so adding an equal option twice keeps one copy and the order written to JSON is
	 * not fixed; the field is final, so clearInclusions empties it rather than replacing it.
	 */
	private final Set<Option> inclusions = new HashSet<Option>();
	
	public void setId(final Integer id) {
		this.id = id;
	}
	
	public Integer getId() {
		return this.id;
	}
	
	public void setChartNumber(final Integer chartNumber) {
		this.chartNumber = chartNumber;
	}
	
	public Integer getChartNumber() {
		return this.chartNumber;
	}
	
	public void setDeploymentId(final Integer deploymentUid) {
		this.deploymentId = deploymentUid;
	}
	
	public Integer getDeploymentId() {
		return this.deploymentId;
	}
	
	public void setCaption(final String caption) {
		this.caption = caption;
	}
	
	public String getCaption() {
		return this.caption;
	}
	
	public void setPresetType(final StatisticsPresetType type) {
		this.presetType = type;
	}
	
	public StatisticsPresetType getPresetType() {
		return this.presetType;
	}
	
	public void setDataType(final StatisticsDataType type) {
		this.dataType = type;
	}
	
	public StatisticsDataType getDataType() {
		return this.dataType;
	}
	
	public void setColourStyle(final Option colourScheme) {
		this.colourStyle = colourScheme;
	}
	
	public Option getColourStyle() {
		return this.colourStyle;
	}
	
	public void setChartType(final ChartType type) {
		this.chartType = type;
	}
	
	public ChartType getChartType() {
		return this.chartType;
	}
	
	public void setSeries(final OptionValue optionValue) {
		this.series = optionValue;
	}
	
	public OptionValue getSeries() {
		return this.series;
	}
	
	public void setGroup(final Option group) {
		this.group = group;
	}
	
	public Option getGroup() {
		return this.group;
	}
	
	public void setLimit(final Option limit) {
		this.limit = limit;
	}
	
	public Option getLimit() {
		return this.limit;
	}
	
	public void addInclusion(final Option inclusion) {
		inclusions.add(inclusion);
	}
	
	public void clearInclusions() {
		inclusions.clear();
	}
	
	public Set<Option> getInclusions() {
		return this.inclusions;
	}
	
	public void setRangeFrom(final Date fromDate) {
		this.rangeFrom = fromDate;
	}
	
	public Date getRangeFrom() {
		return this.rangeFrom;
	}
	
	public void setRangeTo(final Date toDate) {
		this.rangeTo = toDate;
	}
	
	public Date getRangeTo() {
		return this.rangeTo;
	}
	
	@Override
	public StatisticsChart clone() {
		// Builds the copy from a fresh JSON object instead of calling super.clone, so the copy
		// gets its own inclusion set and its series and dates are rebuilt by parsing.
		return parseFromJSONObject(this.toJsonObject());
	}
	
	public String getTitle(final HubLocalizer localizer) {
		// The caption wins only when the preset requires one and it is non-empty; for example, an
		// empty caption falls back to the localized preset title. presetType must be set, or the
		// call throws NullPointerException.
		return (!this.presetType.isCaptionRequired() || caption == null || caption.length() == 0) ? localizer.localize(presetType.getTitle()) : caption;
		}
	
	public String getValueFormat() {
		// A fixed pattern is returned when no data type has been set.
		return (dataType != null) ? dataType.getValueFormat() : "#,##0.00#";
	}
	
	public boolean isEnabled(final HubFeatureSet featureSet) {
		// Delegates entirely to the data type, so dataType must be non-null here.
		return dataType.isEnabled(featureSet);
	}
	
	public JSONObject toJsonObject() {
		// Only non-null fields are written, so an absent key means unset and parsing leaves that
		// field null.
		final JSONObject result = new JSONObject();
		if (id != null) result.put(JSON_KEY_ID, id);
		if (deploymentId != null) result.put(JSON_KEY_DEPLOYMENT_ID, deploymentId);
		if (caption != null) result.put(JSON_KEY_CAPTION, caption);
		if (chartNumber != null) result.put(JSON_KEY_CHART_NUMBER, chartNumber);
		// Preset and data types are written with getName and read with valueOf, so those two must
		// agree for a round trip to work.
		if (presetType != null) result.put(JSON_KEY_PRESET_TYPE, presetType.getName());
		if (dataType != null) result.put(JSON_KEY_DATA_TYPE, dataType.getName());
		if (chartType != null) result.put(JSON_KEY_CHART_TYPE, chartType.getLabel());
		if (series != null) result.put(JSON_KEY_SERIES, series.toJsonObject());
		if (group != null) result.put(JSON_KEY_GROUP, group.getName());
		if (limit != null) result.put(JSON_KEY_LIMIT, limit.getName());
		if (colourStyle != null) result.put(JSON_KEY_COLOUR_STYLE, colourStyle.getName());

		// An empty set writes no key at all, and parsing then leaves the new chart's set empty.
		if (inclusions != null && inclusions.size() > 0) {
			final JSONArray filterArray = JSONUtil.addNewArray(result, JSON_KEY_INCLUSIONS);
			for (final Option filter : inclusions) {
				filterArray.put(filter.getName());
			}
		}
		
		// Dates are written as local-date strings by JSONUtil and read back with
		// JSONUtil.parseLocalDate.
		if (rangeFrom != null) result.put(JSON_KEY_RANGE_FROM, JSONUtil.getLocalDate(rangeFrom));
		if (rangeTo != null) result.put(JSON_KEY_RANGE_TO, JSONUtil.getLocalDate(rangeTo));
		
		return result;
	}
	
	public static final StatisticsChart parseFromJSONString(final String source) {
		return parseFromJSONObject(new JSONObject(source));
		}
	
	public static final StatisticsChart parseFromJSONObject(final JSONObject source) {
		final StatisticsChart result = new StatisticsChart();
		
		// Every key is optional; any key that is missing leaves the matching field at its default
		// of null.
		if (source.has(JSON_KEY_ID)) result.setId(source.getInt(JSON_KEY_ID));
		if (source.has(JSON_KEY_DEPLOYMENT_ID)) result.setDeploymentId(source.getInt(JSON_KEY_DEPLOYMENT_ID));
		if (source.has(JSON_KEY_CHART_NUMBER)) result.setChartNumber(source.getInt(JSON_KEY_CHART_NUMBER));
		// Caption is the only string read with optString.
		if (source.has(JSON_KEY_CAPTION)) result.setCaption(source.optString(JSON_KEY_CAPTION));
		if (source.has(JSON_KEY_PRESET_TYPE)) result.setPresetType(StatisticsPresetType.valueOf(source.getString(JSON_KEY_PRESET_TYPE)));
		if (source.has(JSON_KEY_DATA_TYPE)) result.setDataType(StatisticsDataType.valueOf(source.getString(JSON_KEY_DATA_TYPE)));
		if (source.has(JSON_KEY_CHART_TYPE)) result.setChartType(ChartType.getByLabel(source.getString(JSON_KEY_CHART_TYPE)));
		if (source.has(JSON_KEY_SERIES)) result.setSeries(OptionValue.parseFromJsonObject(source.getJSONObject(JSON_KEY_SERIES)));
		if (source.has(JSON_KEY_GROUP)) result.setGroup(Option.valueOf(source.getString(JSON_KEY_GROUP)));
		if (source.has(JSON_KEY_LIMIT)) result.setLimit(Option.valueOf(source.getString(JSON_KEY_LIMIT)));
		if (source.has(JSON_KEY_COLOUR_STYLE)) result.setColourStyle(Option.valueOf(source.getString(JSON_KEY_COLOUR_STYLE)));
		// Each entry goes through addInclusion, so repeated names collapse into one set member.
		if (source.has(JSON_KEY_INCLUSIONS)) {
			final JSONArray filtersArray = source.getJSONArray(JSON_KEY_INCLUSIONS);
			for (int i = 0; i < filtersArray.length(); i++) {
				result.addInclusion(Option.valueOf(filtersArray.getString(i)));
			}
		}
		
		// Only a ParseException is caught: a bad date is logged and left null so the rest of the
		// chart still loads.
		if (source.has(JSON_KEY_RANGE_FROM)) {
			try {
				result.setRangeFrom(JSONUtil.parseLocalDate(source.getString(JSON_KEY_RANGE_FROM)));
			} catch (final ParseException ex) {
				LOGGER.warn("Ignoring failed attempt to parse local date for 'from' date range: " + source.getString(JSON_KEY_RANGE_FROM));
				result.setRangeFrom(null);
			}
		}
		if (source.has(JSON_KEY_RANGE_TO)) {
			try {
				result.setRangeTo(JSONUtil.parseLocalDate(source.getString(JSON_KEY_RANGE_TO)));
			} catch (final ParseException ex) {
				LOGGER.warn("Ignoring failed attempt to parse local date for 'to' date range: " + source.getString(JSON_KEY_RANGE_TO));
				result.setRangeTo(null);
			}
		}
		
		return result;
		}

	/**
	 * Returns the date range for the given limit, with the end at the end of the day of the given end date
	 * and the start at the beginning of its day.
	 * @param limit the range limit option
	 * @param endDate the date the range ends on
	 * @return an array of [2] dates with index [0] being the start of the range and index [1] being the end
	 */
	public static final Date[] getDateRange(final Option limit, final Date endDate) {
		// Calendar.getInstance uses the default time zone, so "end of day" is the local day of
		// endDate.
		final Calendar cal = Calendar.getInstance();
		cal.setTime(endDate);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);


		// The start is computed from the end-of-day time, not the original endDate. For example, a
		// 7-day limit with an end of 10:30 on the 10th gives an end of 23:59:59.999 on the 10th
		// and a start of 00:00 on the 4th.
		final Date[] result = getDateAndTimeRange(limit, cal.getTime());
		//  make the bottom of the range the start of the day
		cal.setTime(result[0]);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		result[0] = cal.getTime();

		return result;
		}

	/**
	 * Returns an array of [2] dates representing the range of dates for the 
	 * start and end date of the given date range option.
	 * @param limit the range limit option
	 * @param endDate the date and time the range ends on
	 * @return an array of [2] dates with index [0] being the start of the range and index [1] being the end
	 */
	public static final Date[] getDateAndTimeRange(final Option limit, final Date endDate) {
		// Uses the default time zone, the same as getDateRange.
		final Calendar cal = Calendar.getInstance();
		cal.setTime(endDate);
		// getTime returns a separate Date, so the later changes to cal move only the start, not
		// result[1].
		final Date[] result = new Date[]{null, cal.getTime()};

		// Options are compared by identity, so limit must be one of these constant instances; null
		// or any other option reaches the exception.
		if (Option.LIMIT_TO_LAST_24_HOURS == limit) {
			// Going back 23 hours and truncating to the hour gives 24 hourly buckets that include
			// the current partial hour; for example, an end of 14:35 gives a start of 15:00 on the
			// previous day.
			cal.add(Calendar.HOUR_OF_DAY, -23);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		else if (Option.LIMIT_TO_LAST_48_HOURS == limit) {
			cal.add(Calendar.HOUR_OF_DAY, -47);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		else if (Option.LIMIT_TO_LAST_72_HOURS == limit) {
			cal.add(Calendar.HOUR_OF_DAY, -71);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		else if (Option.LIMIT_TO_LAST_07_DAYS == limit) {
			// Going back 6 days and flooring to midnight covers 7 calendar days including the
			// end's day, so an end on the 10th starts at 00:00 on the 4th.
			cal.add(Calendar.DAY_OF_MONTH, -6);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		else if (Option.LIMIT_TO_LAST_14_DAYS == limit) {
			cal.add(Calendar.DAY_OF_MONTH, -13);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		else if (Option.LIMIT_TO_LAST_30_DAYS == limit) {
			cal.add(Calendar.DAY_OF_MONTH, -29);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		else if (Option.LIMIT_TO_LAST_1_YEARS == limit) {
			cal.add(Calendar.MONTH, -11);	// 12 months back, inc. current month
			// Snapping to the 1st makes every month whole; for example, an end on 15 March gives a
			// start of 1 April the year before.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		else if (Option.LIMIT_TO_LAST_2_YEARS == limit) {
			cal.add(Calendar.MONTH, -23);	// 24 months back, inc. current month
			// An end in March gives a start of 1 April two years earlier.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		else {
			// Any limit not listed above, including null, is rejected rather than defaulted.
			throw new IllegalArgumentException("Unsupported limit option provided for calculating date extent: " + limit);
		}

		// Only the start is set here; result[1] was fixed before the calendar was moved back.
		result[0] = cal.getTime();

		return result;
	}

}
