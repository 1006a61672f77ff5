/*
 * Static helpers used by servlet code to write JSON HTTP responses and to convert values to and
 * from JSON. The date methods format or parse through a fresh clone of one of the shared
 * SimpleDateFormat templates. Timestamps use GMT or UTC, while local date, time and zone name use
 * the JVM default zone. The response methods first set status, content type, charset and no-cache
 * headers, then write either a success body or a SOAP-style fault object. Every writeJsonFault
 * overload ends in the five-argument version, which adds a detail section built by
 * writeFaultDetail.
 */
package com.oracle.determinations.hub.util;

import com.oracle.determinations.hub.exception.DisplayableMessageException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.CodedMessage;
import com.oracle.determinations.hub.web.action.WebMessage;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.Localizable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A collection of utility helper methods.
 *
 */
public final class JSONUtil
{
    /**
     * Fault text used when an exception carries no message, and by the localized overload whenever
     * it cannot localize.
     */
    private static final String DEFAULT_ERROR_MESSAGE = "An error occurred on the server";
    
    // JSON fault codes corresponding to SOAP fault codes
    public static final byte    JSON_ERROR_SERVER            = 1;
    /**
     * Passed as errorType to writeJsonFault, where each value selects the faultcode text; for
     * example JSON_ERROR_CLIENT writes "Client".
     */
    public static final byte    JSON_ERROR_CLIENT            = 2;
    public static final byte    JSON_ERROR_VERSION_MISMATCH  = 3;
    public static final byte    JSON_ERROR_MUST_UNDERSTAND   = 4;

    /*
     * Standard JSON fault constants
     */
    private static final String SOAP_FAULT_ELEMENT  = "Fault";
    /**
     * Key names of the fault body: the outer "Fault" key wraps an object holding faultcode,
     * faultstring and, when a source is given, detail.
     */
    private static final String FAULT_CODE_ELEMENT  = "faultcode";
    private static final String FAULT_STRING_ELEMENT= "faultstring";
    private static final String FAULT_DETAIL_ELEMENT= "detail";
    /**
     * faultcode values chosen by errorType in the five-argument writeJsonFault.
     */
    private static final String FAULT_CLIENT_VAL    = "Client";
    private static final String FAULT_SERVER_VAL    = "Server";
    private static final String FAULT_VERSION_MISMATCH_VAL = "VersionMismatch";
    private static final String FAULT_MUST_UNDERSTAND_VAL = "MustUnderstand";
      
    /**
     * The keys for timestamp fields in JSON.
     */
    private static final String KEY_DATE = "date";
    /**
     * getLocalDateTimeAsJsonObject fills all three keys from the same Date.
     */
    private static final String KEY_TIME = "time";
    private static final String KEY_TZ = "tz";
    
    public static final String JSON_FAULTSTRING_FORBIDDEN = "You do not have permission to perform that action";
    
    /**
     * Logger.
     */
    private static final Logger log = LogManager.getLogger(JSONUtil.class);
    
    /**
     * Shared templates that are never used directly, because every method clones one before
     * formatting or parsing. Both timestamp patterns emit a literal Z after fixing the zone to GMT
     * or UTC. Only the ISO pattern carries milliseconds, so getDateTimeString(1000) and
     * getDateTimeString(1999) give the same text.
     */
    private static final SimpleDateFormat GMT_TIMESTAMP_FORMATTER = getFormatter("yyyy-MM-dd'T'HH:mm:ss'Z'", "GMT"); 
    private static final SimpleDateFormat ISO_TIMESTAMP_FORMATTER = getFormatter("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC");
    /**
     * These three keep the JVM default time zone, so their output depends on the server's zone;
     * the "z" pattern gives a short zone name.
     */
    private static final SimpleDateFormat LOCAL_DATE_FORMATTER = getFormatter("yyyy-MM-dd");
    private static final SimpleDateFormat LOCAL_TIME_FORMATTER = getFormatter("HH:mm");
    private static final SimpleDateFormat LOCAL_TZ_FORMATTER = getFormatter("z");
    
    private JSONUtil() {}
    
    private static SimpleDateFormat getFormatter(String pattern)
    {
        SimpleDateFormat formatter = new SimpleDateFormat( pattern );
        return formatter;
    }
    /**
     * TimeZone.getTimeZone returns GMT for an unrecognized name, so a misspelt zone name falls
     * back to GMT without failing.
     */
    private static SimpleDateFormat getFormatter(String pattern, String tzName)
    {
        SimpleDateFormat formatter = new SimpleDateFormat( pattern );
        formatter.setTimeZone(TimeZone.getTimeZone( tzName ));
        return formatter;
    }
    
    /**
     * return the time in ISO date format
     * @param time
     * @return
     */
    public static String getDateTimeString(long time)
    {
        // concurrency - SimpleDateFormats are not thread safe
        SimpleDateFormat formatter = (SimpleDateFormat) GMT_TIMESTAMP_FORMATTER.clone();
        // time is milliseconds since the epoch; the pattern drops the millisecond part.
        return formatter.format(new Date(time));
    }    
    
    /**
    * Returns the current server timestamp in ISO Date format
    * @return : current server time in ISO Date format (yyyy-MM-dd'T'HH:mm:ss'Z')
    */
    public static String getCurrentDateTime() {
    	// concurrency - SimpleDateFormats are not thread safe
		SimpleDateFormat formatter = (SimpleDateFormat)GMT_TIMESTAMP_FORMATTER.clone();
		return formatter.format( new Date() ); 
    }
    
    /**
     * Same GMT form as getDateTimeString, but for a Date; a null date yields an empty string
     * rather than null.
     */
    public static String getDateTime(Date d)
    {
        if (d == null)
            return "";
        
        // concurrency - SimpleDateFormats are not thread safe
        SimpleDateFormat formatter = (SimpleDateFormat) GMT_TIMESTAMP_FORMATTER.clone();
        return formatter.format(d);
    }
    
    /**
     * Expects the millisecond UTC form shaped yyyy-MM-dd'T'HH:mm:ss.SSS'Z', so text without the
     * .SSS part, such as output of getDateTime, fails with ParseException. Null passes through as
     * null.
     */
    public static Date parseISODateTime(String d) throws ParseException {
        if (d == null) 
            return null;
        SimpleDateFormat formatter = (SimpleDateFormat) ISO_TIMESTAMP_FORMATTER.clone();
        return formatter.parse(d);
    }
    
    /**
     * Reads a yyyy-MM-dd string as midnight in the JVM default zone; null passes through as null.
     */
    public static Date parseLocalDate(String d) throws ParseException {
        if (d == null)
            return null;
        // concurrency - SimpleDateFormats are not thread safe
        SimpleDateFormat formatter = (SimpleDateFormat) LOCAL_DATE_FORMATTER.clone();
        return formatter.parse(d);
    }
    /**
     * return date as local time.
     * @param d
     * @return
     */
    public static String getLocalDate(Date d) {
        // A null date gives an empty string, not null, and getLocalTime and getLocalTimeZone do
        // the same.
        if (d == null)
            return "";
        // concurrency - SimpleDateFormats are not thread safe
        SimpleDateFormat formatter = (SimpleDateFormat) LOCAL_DATE_FORMATTER.clone();
        return formatter.format(d);
    }
    
    /**
     * return date as local time.
     * @param d
     * @return
     */
    public static String getLocalTime(Date d) {
        if (d == null)
            return "";
        // concurrency - SimpleDateFormats are not thread safe
        SimpleDateFormat formatter = (SimpleDateFormat) LOCAL_TIME_FORMATTER.clone();
        // HH:mm is 24-hour with minutes only, so seconds are dropped.
        return formatter.format(d);
    }
    
    /**
     * return time zone of input date.
     * @param d
     * @return
     */
    public static String getLocalTimeZone(Date d) {
        if (d == null)
            return "";
        // concurrency - SimpleDateFormats are not thread safe
        SimpleDateFormat formatter = (SimpleDateFormat) LOCAL_TZ_FORMATTER.clone();
        // Gives the short zone name in effect on that date, so daylight saving can make two dates
        // give different names.
        return formatter.format(d);
    }
    
    /**
     * get date in local time zone as JSON object
     * @param d
     * @return
     */
    public static JSONObject getLocalDateTimeAsJsonObject(Date d) {
        // Null in gives null out, unlike the string getters, which return an empty string.
        if (d == null) {
            return null;
        }
        // The date, time and tz values are shaped like yyyy-MM-dd, HH:mm and a short zone name,
        // all in the JVM default zone.
        JSONObject jsonResult = new JSONObject();
        jsonResult.put(KEY_DATE, JSONUtil.getLocalDate(d));
        jsonResult.put(KEY_TIME, JSONUtil.getLocalTime(d));
        jsonResult.put(KEY_TZ, JSONUtil.getLocalTimeZone(d));
        return jsonResult;
    }
    
    /**
     * Sets the JSON response OK (200) status, JSON content type and UTF-8 character set.
     * Note this must be done before calling getWriter() in order to have an effect.
     *
     * @param response
     */
    public static void setJsonResponseOK(final HttpServletResponse response) {
        setJsonResponse(response, javax.servlet.http.HttpServletResponse.SC_OK);
    }
    /**
     * Sets the JSON response status, JSON content type and UTF-8 character set.
     * Note this must be done before calling getWriter() in order to have an effect.
     *
     * @param response
     */
    public static void setJsonResponse(final HttpServletResponse response, final int httpResponseStatus) {
        // The buffer size has to be set before any body is written, because the servlet container
        // rejects setBufferSize once content exists.
        response.setBufferSize( 8192 );
        response.setContentType( "application/json" );
        response.setStatus( httpResponseStatus );
        // Setting the encoding after the content type makes the Content-Type header carry charset
        // UTF-8 alongside application/json.
        response.setCharacterEncoding("UTF-8");
    }
    
    /**
     * Sets the headers associated with disabling caching.
     *
     * @param response
     */
    public static void setJsonNoCache(final HttpServletResponse response) {
        response.setHeader("Cache-Control", "no-cache, no-store");
        response.setIntHeader("Expires",-1);
        response.setHeader("Pragma", "no-cache");
    }
    
    /**
     * Builds a standalone object with Error, Message and UnformattedMessage, plus an Arguments
     * array only when the message has arguments. Message is localized only when a localizer is
     * supplied, and a null message gives null.
     */
    public static JSONObject toJsonMessage(final WebMessage message, final HubLocalizer localizer)
    {
        if(message == null)
            return null;
        final JSONObject jsonObj = new JSONObject();
        jsonObj.put("Error", message.isError());

        if(localizer == null)
            jsonObj.put("Message", message.getMessage());
        else
            jsonObj.put("Message", localizer.localize(message));
        jsonObj.put("UnformattedMessage", message.getMessageUnformatted());
        final Object[] args = message.getMessageArgs();
        // append gathers the arguments in order under the single Arguments key; a null or empty
        // args array leaves the key out.
        if(args != null)
            for(int i=0;i<args.length;i++)
                jsonObj.append("Arguments", args[i]);
        return jsonObj;
    }
    
    /**
     * Streams the same keys as toJsonMessage into an object the caller has already opened, so it
     * must run between the caller's object() and endObject(). A null writer or message writes
     * nothing.
     */
    public static void writeJsonMessage(final JSONWriter writer, final WebMessage message, final HubLocalizer localizer)
    {
        if(message == null || writer==null)
            return;
        writer.key("Error").value(message.isError());
        if(localizer == null)
            writer.key("Message").value(message.getMessage());
        else
            writer.key("Message").value(localizer.localize(message));
        writer.key("UnformattedMessage").value(message.getMessageUnformatted());
        final Object[] args = message.getMessageArgs();
        if(args != null && args.length > 0) {
            writer.key("Arguments").array().values(Arrays.asList(args)).endArray();
        }
    }

    /**
     * Permission faults use faultcode Client but default to HTTP 500; the next overload lets the
     * caller pick the status.
     */
    public static void writeJsonFault(final HttpServletResponse response, final com.oracle.determinations.hub.exception.HubPermissionException e, final HubLocalizer localizer) throws java.io.IOException
    {
        writeJsonFault(response, e, localizer, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    public static void writeJsonFault(final HttpServletResponse response, final com.oracle.determinations.hub.exception.HubPermissionException e, final HubLocalizer localizer, int statusCode) throws java.io.IOException
    {
        log.debug("writing JSON Fault for permissions exception: " + e.getMessage());

        final String faultString;
        // With a localizer the fault text comes from the exception's displayable message; without
        // one it is the raw message, or a fixed permission text when that is null.
        if(localizer != null) {
            faultString = localizer.localize(e.getDisplayableMessage());
        }
        else {
            faultString = e.getMessage() != null ? e.getMessage()
                    : "You do not have permission to perform this operation";
        }
        writeJsonFault(response, faultString, e, JSON_ERROR_CLIENT, statusCode);
    }
    /**
     * writes a JSON fault for the source exception of JSON Fault type JSON_ERROR_SERVER.
     * @param response
     * @param e source exception
     * @throws IOException
     */
    public static void writeJsonFault(final HttpServletResponse response, final Exception e) throws java.io.IOException
    {
        // Logs the full exception at error level, then reports a Server fault whose text is the
        // raw exception message, falling back to DEFAULT_ERROR_MESSAGE.
        log.error("Writing JSON Fault for exception", e);
        String faultString = e.getMessage();
        if(e.getMessage() == null)
            faultString = DEFAULT_ERROR_MESSAGE;
        writeJsonFault(response, faultString, e, JSON_ERROR_SERVER, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    /**
     * Unlike the overload above, this one never sends the raw exception message. The text is the
     * localized displayable message when a localizer is given and e is a
     * DisplayableMessageException, and DEFAULT_ERROR_MESSAGE otherwise. The status is 500 whatever
     * errorType is.
     */
    public static void writeJsonFault(final HttpServletResponse response, 
    	final Exception e, byte errorType, final HubLocalizer localizer) throws java.io.IOException
    {
    	log.error("Writing JSON Fault for exception", e);
    	String faultString;
        if((localizer != null) 
        		&& (e instanceof DisplayableMessageException) ) {
            final Localizable m = ((DisplayableMessageException) e).getDisplayableMessage();
            faultString = localizer.localize(m);
        } else {
        	faultString = DEFAULT_ERROR_MESSAGE;
        }
    	writeJsonFault(response, faultString, e, errorType, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	
    }

    public static void writeJsonFault(final HttpServletResponse response, 
    		final Exception e, final HubLocalizer localizer) throws java.io.IOException
    {
    	writeJsonFault(response, e, JSON_ERROR_SERVER, localizer);
    }
    /**
     * No source is passed, so the fault has no detail section.
     */
    public static void writeJsonFault(final HttpServletResponse response, final String faultString, byte errorType) 
    	throws java.io.IOException
    {
    	writeJsonFault(response, faultString, null, errorType, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    /**
     * Client fault with status 404, a fixed text and no detail.
     */
    public static void writeJson404(final HttpServletResponse response) throws java.io.IOException
    {
    	writeJsonFault(response, "No such resource", null, JSON_ERROR_CLIENT, HttpServletResponse.SC_NOT_FOUND);
    }

    /**
     * Common end point of all fault writers. Status and headers are set before getWriter is
     * called, as setJsonResponse requires. The body then has the shape
     * {"Fault":{"faultcode":"Server","faultstring":"...","detail":...}}. An errorType outside 1 to
     * 4 matches no case, and the faultcode key is then left out.
     */
    public static void writeJsonFault(final HttpServletResponse response, final String faultString, 
        final Object source, byte errorType, int statusCode) throws java.io.IOException
    {
        setJsonResponse(response, statusCode);
        setJsonNoCache(response);
        // The writer is closed when the block ends, whether or not writing succeeded.
        try(JSONWriter jsonWriter = new JSONWriter(response.getWriter()))
        {
	        jsonWriter.object();
	        jsonWriter.key(SOAP_FAULT_ELEMENT);
	        jsonWriter.object();
	        switch(errorType) {
	        case JSON_ERROR_SERVER:
	        	jsonWriter.key(FAULT_CODE_ELEMENT).value(FAULT_SERVER_VAL);
	        	break;
	        case JSON_ERROR_CLIENT:
	        	jsonWriter.key(FAULT_CODE_ELEMENT).value(FAULT_CLIENT_VAL);
	        	break;
	        case JSON_ERROR_VERSION_MISMATCH:
	        	jsonWriter.key(FAULT_CODE_ELEMENT).value(FAULT_VERSION_MISMATCH_VAL);
	        	break;
	        case JSON_ERROR_MUST_UNDERSTAND:
	        	jsonWriter.key(FAULT_CODE_ELEMENT).value(FAULT_MUST_UNDERSTAND_VAL);
	        	break;
	        }
	        // A null text becomes an empty string, so faultstring is always present.
	        if (faultString == null) {
	            jsonWriter.key(FAULT_STRING_ELEMENT).value("");
	        } else {
	            jsonWriter.key(FAULT_STRING_ELEMENT).value(faultString);
	        }
	        // writeFaultDetail writes the detail key itself, and only for a non-null source.
	        if(source != null) {
	            writeFaultDetail(jsonWriter, source);
	        }
	        // The first endObject closes the inner fault object and the second closes the outer
	        // one.
	        jsonWriter.endObject();
	        jsonWriter.endObject();
       } catch(IOException ex) {      
          // IOException is rethrown unchanged, and the next catch wraps every other exception, so
          // callers only need to handle IOException.
          throw ex;
       } catch(Exception ex) {
          throw new IOException(ex);
       }
    }

    /**
     * Strings and JSONObjects are written directly as the detail value. Anything else becomes an
     * object with MessageCode, taken from the CodedMessage code or else "UnexpectedError", plus
     * optional HubError and HubArgs parts.
     */
    private static void writeFaultDetail(final JSONWriter faultWriter, final Object src)
    {
        if(src == null)
            return;
        if(src instanceof String || src instanceof JSONObject) {
            faultWriter.key(FAULT_DETAIL_ELEMENT).value(src);
            return;
        }
        final String code = src instanceof CodedMessage 
            ? ((CodedMessage) src).getMessageCode()
            : "UnexpectedError";
        faultWriter.key(FAULT_DETAIL_ELEMENT);
	    faultWriter.object();
	    faultWriter.key("MessageCode").value(code);
	    if(src instanceof CodedMessage) {
	        // Names and values are paired by index, and null names are skipped: names {"id", null}
	        // with values {7, 8} give HubError {"id":7}. No HubError key is written when names is
	        // null.
	        final String[] names = ((CodedMessage) src).getArgumentNames();
	        final Object[] values = ((CodedMessage) src).getMessageArgs();
	        if(names != null) {
	            faultWriter.key("HubError");
	            faultWriter.object();
	            for(int i=0;i<names.length;i++)
	                if(names[i] != null)
	                	faultWriter.key(names[i]).value(values[i]);
		        faultWriter.endObject();
	        }
	    }
        // For a DisplayableMessageException with a message, HubArgs lists its arguments in order;
        // null arguments give an empty array rather than no key.
        if(src instanceof DisplayableMessageException) {
            final Localizable m = ((DisplayableMessageException) src).getDisplayableMessage();
            if(m != null) {
                final Object[] args = m.getMessageArgs();
                    faultWriter.key("HubArgs");
                    faultWriter.array();
                int size = (args == null) ? 0 : args.length;
                for(int i=0;i< size;i++)
                	faultWriter.value(args[i]);
                faultWriter.endArray();
            }
        }
        // Closes the detail object opened above for the non-string case.
        faultWriter.endObject();
    }

    /**
     * Sets the success headers and returns a writer over the response with nothing written yet;
     * the caller writes the whole JSON value through it.
     */
    public static JSONWriter createJSONSuccessWriter(HttpServletResponse response) throws java.io.IOException
    {
        setJsonResponseOK(response);
        setJsonNoCache(response);
        JSONWriter writer = new JSONWriter(response.getWriter());
        return writer;
    }
    
    /**
     * Write the given JSON to the response. 
     * Does not close the response.
     * @param response
     * @param result
     * @throws java.io.IOException
     */
    public static void writeJSONSuccess(HttpServletResponse response, JSONObject result) throws java.io.IOException
    {
        setJsonResponseOK(response);
        setJsonNoCache(response);
        result.write(response.getWriter());
        // Flushing the writer and then the response buffer sends status, headers and body to the
        // client.
        response.getWriter().flush();
        response.flushBuffer();
    }
    
    /**
     * Write the given JSON to the response. 
     * Does not close the response.
     * @param response
     * @param result
     * @throws java.io.IOException
     */
    public static void writeJSONSuccess(HttpServletResponse response, JSONArray result) throws java.io.IOException
    {
        setJsonResponseOK(response);
        setJsonNoCache(response);
        result.write(response.getWriter());
        response.getWriter().flush();
        response.flushBuffer();
    }
    
    /**
     * Unlike writeJSONSuccess, this sets no status, content type or cache headers, only the
     * content length. The text is encoded to UTF-8 in memory first, so the length counts bytes,
     * not chars: a body holding one é character is two bytes.
     */
    public static void writeJSONData(final HttpServletResponse response, final JSONObject json){
      // buffer the UTF-8 encoded JSON so the content length can be set
      final ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
      final OutputStreamWriter osw;
      try{
        osw = new OutputStreamWriter(bos, "UTF-8");
        final String result = json.toString();
        if(result == null) {
            throw new RuntimeException("json data stringified to null");
        }
        osw.write(result);
        osw.flush();
        // The length is set before any bytes reach the response output stream, since headers may
        // be sent as soon as the body starts.
        response.setContentLength(bos.size());
        bos.writeTo(response.getOutputStream());
      }catch(Exception ex){
          // Every failure, including the null-string check above, surfaces as an unchecked
          // exception with the original as its cause.
          throw new RuntimeException("EvaluatedJSON", ex);
      }
    }
    

    /**
     * Uses each element's toString, so a nested object or array becomes its JSON text; the result
     * keeps the array's length and order.
     */
    public static String[] toStringArray(JSONArray jsonArray)
    {
        String[] result = new String[jsonArray.length()];
        for(int i = 0; i < jsonArray.length(); i++) {
            result[i] = jsonArray.get(i).toString();
        }
        return result;
    }
    
    /**
     * Copies the strings in order; a null source array throws NullPointerException from the loop.
     */
    public static JSONArray toJsonArray(String[] source)
    {
        JSONArray result = new JSONArray();
        for(String next : source) {
            result.put(next);
        }
        return result;
    }

    /**
     * This and the three helpers below create an empty child, attach it to parent (under key for
     * an object, at the end for an array) and return the new child.
     */
    public static JSONObject addNewObject(JSONObject parent, String key)
    {
        final JSONObject obj = new JSONObject();
        parent.put(key, obj);
        return obj;
    }

    public static JSONObject addNewObject(JSONArray parent)
    {
        final JSONObject obj = new JSONObject();
        parent.put(obj);
        return obj;
    }
    public static JSONArray addNewArray(JSONObject parent, String key)
    {
        final JSONArray obj = new JSONArray();
        parent.put(key, obj);
        return obj;
    }

    public static JSONArray addNewArray(JSONArray parent)
    {
        final JSONArray obj = new JSONArray();
        parent.put(obj);
        return obj;
    }
}
