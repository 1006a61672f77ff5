/*
 * Declares a screen that handles its own submit and its own response: submit turns posted screen
 * data into SubmitScreenResults, and processAndRespond builds the Response for a request URI.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.util.URI;

import java.util.Map;

public interface CustomScreen extends Screen
{
  /**
   * The data map is a raw Map, so its key and value types are fixed only by the code that calls
   * this and by each implementation.
   */
  SubmitScreenResults submit( String screenName, String interviewId, Map submitScreenData, 
                              SessionContext context );
                              
  Response processAndRespond( SessionContext context, URI uri, String templateFile );
}
