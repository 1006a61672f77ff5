/*
 * Builds an HTML error page from a failure and returns it as a "text/html"
 * DisplayErrorScreenResponse. Both overloads take the locale from the active interview session, or
 * from the configured default when there is none, and combine that locale's message bundle with
 * its appearance properties. They look up a localized message, falling back to the generic
 * localized message and then to a fixed English string. They escape commas in that message and
 * render "error_screen.vm" through ScreenRenderer's screen-less getHTMLPage. The Throwable
 * overload logs the failure and exposes it under "exception". The Error overload exposes the Error
 * object under "error".
 */
package com.oracle.determinations.web.platform.templatingengine;

import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.controller.responses.DisplayErrorScreenResponse;
import com.oracle.determinations.web.platform.controller.responses.Response;
import com.oracle.determinations.web.platform.exceptions.error.NoSuchMessageError;
import com.oracle.determinations.web.platform.resources.MessageService;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.util.HaleyExtendedProperties;
import com.oracle.determinations.web.platform.util.URI;
import com.oracle.determinations.util.ExceptionWrapper;

import java.io.IOException;

import org.apache.log4j.Logger;

public final class ErrorRenderer
{
   /**
    * Template property key holding the comma-escaped message text.
    */
   public static final String MESSAGE_PROPERTY = "message";

   /**
    * Key under which the Throwable overload places an ExceptionWrapper around the failure.
    */
   public static final String EXCEPTION_PROPERTY = "exception";

   /**
    * Key under which the Error overload places the Error object itself.
    */
   public static final String ERROR_PROPERTY = "error";

   /**
    * Last-resort text, used when neither lookup yields a string, including when a lookup throws.
    */
   private static final String GENERIC_ERROR_MESSAGE = "An error has occurred";

   private static Logger logger = Logger.getLogger(ErrorRenderer.class);
   
   public static Response renderError(SessionContext sessionContext, Throwable e) throws IOException
   {
      // Every throwable is logged at error level before any rendering work, so it is recorded even
      // if building the page later fails.
      logger.error(e.getMessage(),e); //always
      WebDeterminationsServletContext servletContext = sessionContext.getServletContext();

      String locale = (sessionContext.hasActiveSession() ? sessionContext.getInterviewSession().getLocale() : servletContext.getConfiguration().getDefaultLocale());

      HaleyExtendedProperties properties = new HaleyExtendedProperties();
      properties.combine(servletContext.getMessageService().getMessageBundleOrDefault(locale));
      properties.combine(servletContext.getAppearanceProperties(locale));
      
      String msg = null;
      try
      {
         try
         {
            // Only Error instances get a specific message lookup; any other throwable goes
            // straight to the generic localized message.
            if (e instanceof Error)
            {
               msg = sessionContext.getServletContext().getMessageService().getMessage((Error)e, locale);
            }
         }
         catch (NoSuchMessageError nsme)
         {
            // Missing message text is expected, so it is logged at debug level only and control
            // falls through to the generic message.
            logger.debug("could not find error message text", nsme);
         }
      
         // msg is also null here when the specific lookup returned null rather than throwing.
         if (msg == null)
         {
            msg = sessionContext.getServletContext().getMessageService().getGenericErrorMessage(locale);
         }
      }
      catch (Exception ex)
      {
         // Any failure in either lookup is logged and swallowed, leaving msg null so the hardcoded
         // fallback still lets the page render.
         logger.error("Error rendering error message", ex);
      }

      if (msg == null)
      {
         // Fall back to a hardcoded message
         msg = GENERIC_ERROR_MESSAGE;
      }

      // Escape commas so the message is stored as a single property value.
      msg = encodeStringForProperties(msg);
      properties.addProperty(MESSAGE_PROPERTY, msg);
      // The template receives the wrapper, not the raw throwable.
      properties.addProperty(EXCEPTION_PROPERTY, new ExceptionWrapper(e));

      // Both "." URIs serve as post and current-request URIs; getHTMLPage strips "framed" from
      // them and derives post-uri, page-uri and the navigation links from them.
      String html = ScreenRenderer.getHTMLPage(sessionContext, properties, "error_screen.vm", new URI("."), new URI("."));
      return new DisplayErrorScreenResponse("text/html", html);
   }

   /**
    * Unlike the Throwable overload, this one does not log the error itself, only failures while
    * looking up its message.
    */
   public static Response renderError(SessionContext sessionContext, Error error)
   {
      WebDeterminationsServletContext servletContext = sessionContext.getServletContext();
      MessageService msgService = servletContext.getMessageService();

      String locale = (sessionContext.hasActiveSession() ? sessionContext.getInterviewSession().getLocale() : servletContext.getConfiguration().getDefaultLocale());

      HaleyExtendedProperties properties = new HaleyExtendedProperties();
      properties.combine(servletContext.getMessageService().getMessageBundleOrDefault(locale));
      properties.combine(servletContext.getAppearanceProperties(locale));
      
      String msg = null;
      try
      {
         // Any exception from this lookup is handled by the catch below, which leaves msg null so
         // the hardcoded fallback applies.
         msg = msgService.getMessage(error, locale);
         if (msg == null)
         {
            msg = msgService.getGenericErrorMessage(locale);
         }

      }
      catch (Exception ex)
      {
         logger.error("Error generating error message: " + ex.getMessage(), ex);
      }

      if (msg == null)
      {
         // Fall back to a hardcoded message
         msg = GENERIC_ERROR_MESSAGE;
      }

      msg = encodeStringForProperties(msg);
      properties.addProperty(MESSAGE_PROPERTY, msg);
      properties.addProperty(ERROR_PROPERTY, error);

      String html = ScreenRenderer.getHTMLPage(sessionContext, properties, "error_screen.vm", new URI("."), new URI("."));
      return new DisplayErrorScreenResponse("text/html", html);
   }

   /**
    * Prefixes every comma with a backslash, e.g. "Age, income" becomes "Age\, income". The input
    * must not be null, since String.replace is called on it; both callers guarantee a value
    * through their fallback.
    */
   static String encodeStringForProperties(String unencoded)
   {
      String encoded = unencoded;
      encoded = encoded.replace(",", "\\,");
      return encoded;
   }

}
