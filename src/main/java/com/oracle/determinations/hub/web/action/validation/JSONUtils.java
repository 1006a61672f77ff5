/*
 * Reads typed values out of a JSONObject from a REST request and turns any JSONException from the
 * read into a RESTBadRequestException, with its text localized through the request. Every helper
 * first requires a non-null obj and key, so a null there raises NullPointerException instead of a
 * bad-request error. The get variants call the strict getters and the default variants call the
 * opt getters with a fallback. The nullable variants return null when isNull reports the key as
 * null, before reading it. Error messages name the key and, where one is given, the uniqueValue
 * that identifies the record.
 */
package com.oracle.determinations.hub.web.action.validation;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTException;

import java.util.ArrayList;
import java.util.Objects;

public final class JSONUtils
{
  /**
   * The private constructor stops instances; the class holds only static helpers.
   */
  private JSONUtils() {}

  public static JSONObject getObjectOrError(final RESTRequest request, final JSONObject obj, final String key, final String uniqueValue)
    throws RESTException
  {
    Objects.requireNonNull(obj);
    Objects.requireNonNull(key);

    try
    {
      return obj.getJSONObject(key);
    }
    catch (final JSONException ex)
    {
      // The message puts key first and uniqueValue second. For example, key name with uniqueValue
      // 42 reads as "name value for 42 is not valid" before localization.
      throw new RESTBadRequestException(request.localize(new LocalizableMessage("{0} value for {1} is not valid", key, uniqueValue)));
    }
  }

  public static String defaultStringOrError(final RESTRequest request, final JSONObject obj, final String key, final String def, final String uniqueValue)
    throws RESTException
  {
    Objects.requireNonNull(obj);
    Objects.requireNonNull(key);

    try
    {
      // The fallback is handed to optString along with def. Any JSONException it raises still
      // becomes a bad request.
      return obj.optString(key, def);
    }
    catch (final JSONException ex)
    {
      throw new RESTBadRequestException(request.localize(new LocalizableMessage("{0} value for {1} is not valid", key, uniqueValue)));
    }
  }

  public static String getStringOrError(final RESTRequest request, final JSONObject obj, final String key, final String uniqueValue)
    throws RESTException
  {
    Objects.requireNonNull(obj);
    Objects.requireNonNull(key);

    try
    {
      return obj.getString(key);
    }
    catch (final JSONException ex)
    {
      throw new RESTBadRequestException(request.localize(new LocalizableMessage("{0} value for {1} is not valid", key, uniqueValue)));
    }
  }

  public static String nullableStringOrError(final RESTRequest request, final JSONObject obj, final String key, final String uniqueValue)
    throws RESTException
  {
    Objects.requireNonNull(obj);
    Objects.requireNonNull(key);

    try
    {
      // Checking isNull first lets an explicit JSON null come back as a Java null instead of going
      // to getString.
      if (obj.isNull(key))
        return null;

      return obj.getString(key);
    }
    catch (final JSONException ex)
    {
      throw new RESTBadRequestException(request.localize(new LocalizableMessage("{0} value for {1} is not valid", key, uniqueValue)));
    }
  }

  public static JSONObject nullableObjectOrError(final RESTRequest request, final JSONObject obj, final String key, final String uniqueValue)
    throws RESTException
  {
    Objects.requireNonNull(obj);
    Objects.requireNonNull(key);

    try
    {
      if (obj.isNull(key))
        return null;

      return obj.getJSONObject(key);
    }
    catch (final JSONException ex)
    {
      throw new RESTBadRequestException(request.localize(new LocalizableMessage("{0} value for {1} is not valid", key, uniqueValue)));
    }
  }

  public static boolean getBooleanOrError(final RESTRequest request, final JSONObject obj, final String key, final String uniqueValue)
    throws RESTException
  {
    Objects.requireNonNull(obj);
    Objects.requireNonNull(key);

    try
    {
      return obj.getBoolean(key);
    }
    catch (final JSONException ex)
    {
      throw new RESTBadRequestException(request.localize(new LocalizableMessage("{0} value for {1} is not valid", key, uniqueValue)));
    }
  }

  public static boolean defaultBooleanOrError(final RESTRequest request, final JSONObject obj, final String key, final boolean def, final String uniqueValue)
    throws RESTException
  {
    Objects.requireNonNull(obj);
    Objects.requireNonNull(key);

    try
    {
      return obj.optBoolean(key, def);
    }
    catch (final JSONException ex)
    {
      throw new RESTBadRequestException(request.localize(new LocalizableMessage("{0} value for {1} is not valid", key, uniqueValue)));
    }
  }

  /**
   * This helper takes no uniqueValue, so its error names only the key.
   */
  public static String[] nullableStringArrayOrError(final RESTRequest request, final JSONObject obj, final String key)
    throws RESTException
  {
    Objects.requireNonNull(obj);
    Objects.requireNonNull(key);

    try
    {
      // A null key gives null, while an empty array gives a zero-length String array, so callers
      // can tell the two apart.
      if (obj.isNull(key))
        return null;

      final JSONArray array = obj.getJSONArray(key);
      final int len = array.length();
      final ArrayList<String> values = new ArrayList<>(len);
      // Each element is read with getString. One bad element fails the whole call with the
      // bad-request error instead of being skipped.
      for (int i = 0; i < len; i++)
        values.add(array.getString(i));

      return values.toArray(new String[values.size()]);
    }
    catch (final JSONException ex)
    {
      throw new RESTBadRequestException(request.localize(new LocalizableMessage("{0} value is not valid", key)));
    }
  }
}
