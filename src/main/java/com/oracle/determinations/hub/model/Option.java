/*
 * Defines a fixed catalogue of named report options, each created once during class initialisation
 * and recorded in a static name-to-instance map so that valueOf can turn a stored name back into
 * the same shared instance. The options are also gathered into category arrays for colour styles,
 * series, included sources, grouping and time limits, which callers can iterate. Each option
 * carries an OptionType, a name that serves as its identity and string form, and a localizable
 * title that toJsonObject renders through a HubLocalizer.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.util.HubLocalizer;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.util.HashMap;
import java.util.Map;

public class Option {
  
  /**
   * Must be declared before every registerOption call below, because static fields initialise in
   * textual order. If this line moved after the constants, the map would still be null and class
   * initialisation would fail with a NullPointerException. It is written only during class
   * initialisation and only read afterwards.
   */
  private static final Map<String, Option> OPTIONS_BY_NAME = new HashMap<>();

  /**
   * Stores a new instance under its name and then returns whatever the map holds for that name,
   * which is the instance just stored. A repeated name would replace the earlier map entry, so
   * valueOf would return the newer instance while the older constant kept its own object.
   */
  private static final Option registerOption(final OptionType type, final String name, final LocalizableMessage title) {
    OPTIONS_BY_NAME.put(name, new Option(type, name, title));
    return OPTIONS_BY_NAME.get(name);
  }
  
  /**
   * Looks up the registered name string, not the Java field name. An unknown or null name throws
   * IllegalArgumentException; for example, valueOf("GROUP_BY_WEEK") fails with "Unknown option:
   * GROUP_BY_WEEK".
   */
  public static final Option valueOf(final String name) {
    if (!OPTIONS_BY_NAME.containsKey(name)) {
      throw new IllegalArgumentException("Unknown option: " + name);
    }

    return OPTIONS_BY_NAME.get(name);
  }
  
  public static final Option COLOUR_STYLE_TWENTY = 
      registerOption(
          OptionType.BOOLEAN,
          "COLOUR_STYLE_TWENTY", 
          new LocalizableMessage("Twenty Colour Style"));  
  public static final Option COLOUR_STYLE_BREWER = 
      registerOption(
          OptionType.BOOLEAN,
          "COLOUR_STYLE_BREWER", 
          new LocalizableMessage("Brewer Colour Style"));  
  public static final Option COLOUR_STYLE_GO_STOP_OTHER = 
      registerOption(
          OptionType.BOOLEAN,
          "COLOUR_STYLE_GO_STOP_OTHER", 
          new LocalizableMessage("Go-Stop-Other Colour Style"));
  /**
   * Each category array references the same instances as the named constants. Option does not
   * override equals, so comparing an element against a constant is an identity check.
   */
  public static final Option[] ALL_COLOUR_OPTIONS = {
    COLOUR_STYLE_TWENTY,
    COLOUR_STYLE_BREWER,
    COLOUR_STYLE_GO_STOP_OTHER};
  
  public static final Option SERIES_DEPLOYMENT = 
      registerOption(
          OptionType.LIST,
          "SERIES_DEPLOYMENT", 
          new LocalizableMessage("Deployment Name"));
  public static final Option SERIES_DEPLOYMENT_VERSION = 
      registerOption(
          OptionType.LIST,
          "SERIES_DEPLOYMENT_VERSION", 
          new LocalizableMessage("Deployment version as series"));
  public static final Option[] ALL_SERIES_OPTIONS = {
    SERIES_DEPLOYMENT,
    SERIES_DEPLOYMENT_VERSION};
  
  public static final Option INCLUDE_NON_AGENT_INTERVIEWS = 
      registerOption(
          OptionType.BOOLEAN,
          "INCLUDE_NON_AGENT_INTERVIEWS", 
          new LocalizableMessage("Non-agent interviews"));
  public static final Option INCLUDE_AGENT_INTERVIEWS = 
      registerOption(
          OptionType.BOOLEAN,
          "INCLUDE_AGENT_INTERVIEWS", 
          new LocalizableMessage("Agent interviews"));
  public static final Option INCLUDE_WEB_SERVICES = 
      registerOption(
          OptionType.BOOLEAN,
          "INCLUDE_WEB_SERVICES", 
          new LocalizableMessage("Web services (legacy data)"));
  public static final Option INCLUDE_ASSESSMENTS = 
      registerOption(
          OptionType.BOOLEAN,
          "INCLUDE_ASSESSMENTS", 
          new LocalizableMessage("Assessments"));
  /**
   * The registered name is "INCLUDE_BATCH_ASSESS", so that is the string toString returns and
   * valueOf accepts. valueOf("INCLUDE_BATCH_ASSESS_SERVICE") throws.
   */
  public static final Option INCLUDE_BATCH_ASSESS_SERVICE = 
      registerOption(
          OptionType.BOOLEAN,
          "INCLUDE_BATCH_ASSESS", 
          new LocalizableMessage("Batch assess service"));
  public static final Option INCLUDE_ANSWER_SERVICE = 
      registerOption(
          OptionType.BOOLEAN,
          "INCLUDE_ANSWER_SERVICE", 
          new LocalizableMessage("Answer service"));
  public static final Option INCLUDE_ASSESS_SERVICE = 
      registerOption(
          OptionType.BOOLEAN,
          "INCLUDE_ASSESS_SERVICE", 
          new LocalizableMessage("Assess service"));
  public static final Option[] ALL_INCLUDE_OPTIONS = {
    INCLUDE_NON_AGENT_INTERVIEWS,
    INCLUDE_AGENT_INTERVIEWS,
    INCLUDE_WEB_SERVICES,
    INCLUDE_ASSESSMENTS,
    INCLUDE_BATCH_ASSESS_SERVICE,
    INCLUDE_ANSWER_SERVICE,
    INCLUDE_ASSESS_SERVICE};
  
  public static final Option GROUP_BY_YEAR = 
      registerOption(
          OptionType.BOOLEAN,
          "GROUP_BY_YEAR", 
          new LocalizableMessage("Year"));
  public static final Option GROUP_BY_MONTH = 
      registerOption(
          OptionType.BOOLEAN,
          "GROUP_BY_MONTH", 
          new LocalizableMessage("Month"));
  public static final Option GROUP_BY_DAY = 
      registerOption(
          OptionType.BOOLEAN,
          "GROUP_BY_DAY", 
          new LocalizableMessage("Day"));
  public static final Option GROUP_BY_HOUR = 
      registerOption(
          OptionType.BOOLEAN,
          "GROUP_BY_HOUR", 
          new LocalizableMessage("Hour"));
  public static final Option GROUP_BY_MINUTE = 
      registerOption(
          OptionType.BOOLEAN,
          "GROUP_BY_MINUTE", 
          new LocalizableMessage("Minute"));
  public static final Option GROUP_BY_SECOND = 
      registerOption(
          OptionType.BOOLEAN,
          "GROUP_BY_SECOND", 
          new LocalizableMessage("Second"));
  public static final Option GROUP_BY_SCREEN_VISIT = 
      registerOption(
          OptionType.BOOLEAN,
          "GROUP_BY_SCREEN_VISIT", 
          new LocalizableMessage("Screens Visited"));
  public static final Option GROUP_BY_SCREEN_NAME = 
      registerOption(
          OptionType.BOOLEAN,
          "GROUP_BY_SCREEN_NAME", 
          new LocalizableMessage("Screen Name"));
  public static final Option[] ALL_GROUP_OPTIONS = {
    GROUP_BY_YEAR,
    GROUP_BY_MONTH,
    GROUP_BY_DAY,
    GROUP_BY_HOUR,
    GROUP_BY_MINUTE,
    GROUP_BY_SECOND,
    GROUP_BY_SCREEN_VISIT,
    GROUP_BY_SCREEN_NAME};
  
  /**
   * The argument array supplies the value for the {0} placeholder in the title, so once the
   * localizer substitutes it this reads like "The last 24 hours". The 48-hour and 72-hour entries
   * reuse the same pattern with different numbers.
   */
  public static final Option LIMIT_TO_LAST_24_HOURS = 
      registerOption(
          OptionType.BOOLEAN,
          "LIMIT_TO_LAST_24_HOURS", 
          new LocalizableMessage("The last {0} hours", new Object[] {24}));
  public static final Option LIMIT_TO_LAST_48_HOURS = 
      registerOption(
          OptionType.BOOLEAN,
          "LIMIT_TO_LAST_48_HOURS", 
          new LocalizableMessage("The last {0} hours", new Object[] {48}));
  public static final Option LIMIT_TO_LAST_72_HOURS = 
      registerOption(
          OptionType.BOOLEAN,
          "LIMIT_TO_LAST_72_HOURS", 
          new LocalizableMessage("The last {0} hours", new Object[] {72}));
  public static final Option LIMIT_TO_LAST_07_DAYS = 
      registerOption(
          OptionType.BOOLEAN,
          "LIMIT_TO_LAST_07_DAYS", 
          new LocalizableMessage("The last {0} days", new Object[] {7}));
  public static final Option LIMIT_TO_LAST_14_DAYS = 
      registerOption(
          OptionType.BOOLEAN,
          "LIMIT_TO_LAST_14_DAYS", 
          new LocalizableMessage("The last {0} days", new Object[] {14}));
  public static final Option LIMIT_TO_LAST_30_DAYS = 
      registerOption(
          OptionType.BOOLEAN,
          "LIMIT_TO_LAST_30_DAYS", 
          new LocalizableMessage("The last {0} days", new Object[] {30}));
  /**
   * Unlike the other limits, the single-year entry uses a fixed title with no argument.
   */
  public static final Option LIMIT_TO_LAST_1_YEARS = 
      registerOption(
          OptionType.BOOLEAN,
          "LIMIT_TO_LAST_1_YEARS", 
          new LocalizableMessage("The last year"));
  public static final Option LIMIT_TO_LAST_2_YEARS = 
      registerOption(
          OptionType.BOOLEAN,
          "LIMIT_TO_LAST_2_YEARS", 
          new LocalizableMessage("The last {0} years", new Object[] {2}));
  public static final Option[] ALL_LIMIT_OPTIONS = {
    LIMIT_TO_LAST_24_HOURS,
    LIMIT_TO_LAST_48_HOURS,
    LIMIT_TO_LAST_72_HOURS,
    LIMIT_TO_LAST_07_DAYS,
    LIMIT_TO_LAST_14_DAYS,
    LIMIT_TO_LAST_30_DAYS,
    LIMIT_TO_LAST_1_YEARS,
    LIMIT_TO_LAST_2_YEARS};
  
  /**
   * These are the keys of the object built by toJsonObject.
   */
  private static final String JSON_KEY_NAME         = "name";
  private static final String JSON_KEY_TITLE        = "title";
  
  private final OptionType type;
  private final String name;
  private final LocalizableMessage title;

  /**
   * The constructor is private, so instances come only from registerOption and each one is entered
   * in OPTIONS_BY_NAME.
   */
  private Option(final OptionType type, final String name, final LocalizableMessage title) {
    this.type = type;
    this.name = name;
    this.title = title;
  }
  
  public OptionType getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  public LocalizableMessage getTitle() {
    return title;
  }

  /**
   * Returns the registered name, so valueOf(option.toString()) yields the same instance.
   */
  @Override
  public String toString() {
    return name;
  }
  
  /**
   * Produces {"name": registered name, "title": title localized by the given localizer}. The name
   * stays unlocalized so it can be passed back to valueOf; only the title depends on the
   * localizer. A null localizer makes this throw NullPointerException.
   */
  public JSONObject toJsonObject(final HubLocalizer localizer) {
    final JSONObject result = new JSONObject();
    
    result.put(JSON_KEY_NAME, name);
    result.put(JSON_KEY_TITLE, localizer.localize(title));
    
    return result;
  }
}
