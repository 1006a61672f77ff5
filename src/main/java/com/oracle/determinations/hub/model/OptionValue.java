/*
 * Pairs an Option with its value and converts it to and from a JSON object with the keys "option"
 * and "value". toJsonObject writes what parseFromJsonObject reads back, so the two must keep the
 * same keys and list handling.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A chosen chart option with its value; for a list option (a chart's series) the value is the
 * list of chosen JSON objects.
 */
public class OptionValue {

  private static final String JSON_KEY_OPTION = "option";
  private static final String JSON_KEY_VALUE = "value";

  private final Option option;
  private final Object value;

  public OptionValue(Option option, Object value) {
    this.option = option;
    this.value = value;
  }

  public Option getOption() {
    return option;
  }

  public Object getValue() {
    return value;
  }

  public JSONObject toJsonObject() {
    JSONObject result = new JSONObject();
    result.put(JSON_KEY_OPTION, option.getName());
    // A List becomes a JSONArray of its elements, in order. A null value leaves the "value" key
    // out, and parseFromJsonObject reads that back as null.
    if (value instanceof List) {
      JSONArray values = new JSONArray();
      for (Object o : (List<?>) value) {
        values.put(o);
      }
      result.put(JSON_KEY_VALUE, values);
    } else if (value != null) {
      result.put(JSON_KEY_VALUE, value);
    }
    return result;
  }

  public static OptionValue parseFromJsonObject(JSONObject source) {
    Option option = Option.valueOf(source.getString(JSON_KEY_OPTION));
    Object value = null;
    if (source.has(JSON_KEY_VALUE)) {
      Object raw = source.get(JSON_KEY_VALUE);
      // Each array element is read with getJSONObject, so this round trip suits lists of JSON
      // objects, as for a chart's series.
      if (raw instanceof JSONArray) {
        JSONArray array = (JSONArray) raw;
        List<JSONObject> values = new ArrayList<JSONObject>(array.length());
        for (int i = 0; i < array.length(); i++) {
          values.add(array.getJSONObject(i));
        }
        value = values;
      } else {
        // Any other value, such as a string or a number, is kept as the raw JSON value.
        value = raw;
      }
    }
    return new OptionValue(option, value);
  }
}
