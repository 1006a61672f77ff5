/*
 * Renders HTML pages through the templating engine, either for an interview screen or for a bare
 * set of properties. It assembles a VelocityTemplateContext from several sources: appearance
 * properties, application properties (locale, version, user, case and navigation URIs), the
 * message bundle and caller extras. It rejects names that are not screen templates. It fires
 * OnApplyTemplatesEvent so handlers can inspect the context or replace the style and screen
 * templates. It then merges the style template first, stores the output as "css-text", and merges
 * the screen template. The screen overloads also add the screen, an optional progress object and
 * post-uri.
 */
package com.oracle.determinations.web.platform.templatingengine;

import com.oracle.determinations.interview.engine.InterviewProgress;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.screens.InterviewScreenType;
import com.oracle.determinations.interview.util.EventUtils;
import com.oracle.determinations.web.LocalVersion;
import com.oracle.determinations.web.platform.controller.LocalSessionContext;
import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.controller.actions.EndSessionAction;
import com.oracle.determinations.web.platform.controller.actions.LoadAction;
import com.oracle.determinations.web.platform.controller.actions.SaveAction;
import com.oracle.determinations.web.platform.controller.actions.ScreenAction;
import com.oracle.determinations.web.platform.controller.actions.StartSessionAction;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;
import com.oracle.determinations.web.platform.datamodel.template.ScreenTemplate;
import com.oracle.determinations.web.platform.datamodel.template.StyleTemplate;
import com.oracle.determinations.web.platform.datamodel.template.VelocityTemplateContext;
import com.oracle.determinations.web.platform.eventmodel.events.OnApplyTemplatesEvent;
import com.oracle.determinations.web.platform.exceptions.error.InvalidScreenTemplateError;
import com.oracle.determinations.web.platform.exceptions.error.MissingResourceError;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.util.HaleyExtendedProperties;
import com.oracle.determinations.web.platform.util.URI;
import com.oracle.determinations.web.platform.util.WebConstants;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public final class ScreenRenderer
{
   /**
    * Formats the rulebase build time with literal 'T' and 'Z'. It is paired with a UTC zone and US
    * symbols so the text does not depend on the server's default locale or zone.
    */
   private static final String BUILD_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

   /**
    * SUMMARY and DATA_REVIEW each get their own template; every other screen type falls through to
    * the question template.
    */
   public static String getDefaultTemplateForScreen(NativeScreen screen)
   {
      if (screen.getScreenType() == InterviewScreenType.SUMMARY)
      {
         return "summary_screen.vm";
      }
      else if (screen.getScreenType() == InterviewScreenType.DATA_REVIEW)
      {
         return "data_review_screen.vm";
      }
      else
      {
         return "question_screen.vm";
      }
   }

   public static String getHTMLPage(SessionContext ctx, NativeScreen screen, URI postURI, URI currentRequest, HaleyExtendedProperties extraProperties)
   {
      // Convenience overload that picks the template from the screen type and reorders the
      // arguments for the full version.
      return getHTMLPage(ctx, screen, extraProperties, getDefaultTemplateForScreen(screen), postURI, currentRequest);
   }

   /**
    * Preconditions: screen non-null, template a screen template, and both appearance and message
    * properties present for the screen's locale; otherwise it throws. postURI may be null, but
    * when given, its "framed" parameter is removed from the caller's object.
    */
   public static String getHTMLPage(SessionContext ctx,
                                    NativeScreen screen,
                                    HaleyExtendedProperties extraProperties,
                                    String template,
                                    URI postURI,
                                    URI currentRequest)
   {
      if (screen == null)
      {
         throw new IllegalArgumentException("Cannot render null-valued screen.");
      }

      WebDeterminationsServletContext servletContext = ctx.getServletContext();
      TemplatingEngine engine = ctx.getServletContext().getTemplatingEngine();

      // Checked before any properties are loaded, so a non-screen name such as the style template
      // fails fast.
      boolean isScreenTemplate = ScreenTemplate.isScreenTemplate(template);

      if (!isScreenTemplate)
      {
         throw new InvalidScreenTemplateError(template);
      }

      // Uses the screen's own locale, not the session locale used by the screen-less overload.
      HaleyExtendedProperties appearanceProperties = servletContext.getAppearanceProperties(screen.getLocale());
      HaleyExtendedProperties messagesProperties = servletContext.getMessageService().getMessageBundleOrDefault(screen.getLocale());

      if (appearanceProperties == null)
      {
         throw new MissingResourceError("Expected styling properties file for Locale '" + screen.getLocale() + "'.");
      }
      if (messagesProperties == null)
      {
         throw new MissingResourceError("Expected message properties or default locale file for Locale '" + screen.getLocale() + "'.");
      }

      // Take styling properties and combine into one VelocityTemplateContext.
      // Take message properties and combine into one VelocityTemplateContext.
      // Put them into the master context
      // Similarly, add the currently presented screen to the master context.
      VelocityTemplateContext screenContext = new VelocityTemplateContext();
      screenContext.addProperties(appearanceProperties);

      // Add the configuration and application properties
      screenContext.addProperties(getApplicationProperties(ctx, currentRequest));

      // Add messages and extra template data
      screenContext.addProperties(messagesProperties);
      // Extras are optional; a null argument simply adds nothing.
      if (extraProperties != null)
      {
         screenContext.addProperties(extraProperties);
      }

      screenContext.setScreen(screen);
      // Gives templates the session's URL rewriter for building links.
      screenContext.setURLRewriter(ctx.getURLRewriter());

      // Incorporate progress information into the context if progress bar or
      // progress stages appearance properties are enabled.
      HaleyExtendedProperties props = ctx.getServletContext().getAppearanceProperties(screen.getLocale());
      // Progress is computed only when a goal and current screen exist and the appearance
      // properties enable either show-progress-bar or show-progress-stages; both flags default to
      // false when absent.
      if (ctx.getCurrentGoal() != null && ctx.getCurrentScreen() != null && props != null && (props.getBoolean("show-progress-bar", false) || props.getBoolean("show-progress-stages", false)))
      {
         InterviewProgress progress = ctx.getCurrentGoal().getProgress(ctx.getCurrentScreen());
         // getProgress may return null, in which case templates simply see no "progress" entry.
         if (progress != null)
         {
            screenContext.put("progress", progress);
         }
      }

      if (postURI != null)
      {
         // Removes "framed" from the caller's URI object before rewriting it into "post-uri".
         postURI.getQueryParams().remove("framed");
         String rewrittenURI = ctx.getURLRewriter().getURL(postURI, true);
         screenContext.put("post-uri", rewrittenURI);
      }

      /* Allow event handlers to intercept the
       * styling and screen templates before they are merged.
       */
      StyleTemplate styleTemplate = (StyleTemplate) engine.getTemplate(WebConstants.DEFAULT_STYLE_TEMPLATE);
      // The cast relies on the engine returning a ScreenTemplate for any name that passed
      // isScreenTemplate.
      ScreenTemplate screenTemplate = (ScreenTemplate) engine.getTemplate(template);

      OnApplyTemplatesEvent preRenderScreenEvent = new OnApplyTemplatesEvent(screenContext, styleTemplate, screenTemplate);
      // The cast means ctx must be a LocalSessionContext; any other SessionContext implementation
      // raises ClassCastException here.
      EventUtils.fireEvent((LocalSessionContext) ctx, preRenderScreenEvent);

      // Templates are read back from the event because handlers may replace them. Styling is
      // merged first so the screen template can embed it through "css-text".
      String stylingText = engine.mergeTemplate(preRenderScreenEvent.getStyleTemplate(), screenContext);
      screenContext.put("css-text", stylingText);

      return engine.mergeTemplate(preRenderScreenEvent.getScreenTemplate(), screenContext);
   }

   /**
    * Screen-less overload, used by ErrorRenderer, that adds no screen or progress. postURI is
    * dereferenced without a check, so it must be non-null. Properties are combined in this order:
    * extras, post-uri, application properties, appearance, messages.
    */
   public static String getHTMLPage(SessionContext ctx, HaleyExtendedProperties extraProperties, String template, URI postURI, URI currentRequest)
   {
      // Combine the extra properties with the configuration properties
      HaleyExtendedProperties properties = new HaleyExtendedProperties();
      properties.combine(extraProperties);

      // Add the postURI
      postURI.getQueryParams().remove("framed");
      properties.addProperty("post-uri", ctx.getURLRewriter().getURL(postURI, true));

      // Add the configuration and application properties
      HaleyExtendedProperties extendedproperties = getApplicationProperties(ctx, currentRequest);
      properties.combine(extendedproperties);

      // Add the styling and message properties
      // Use the current locale if a session exists, otherwise use the default locale
      String locale = ctx.hasActiveSession() ? ctx.getInterviewSession().getLocale() : ctx.getServletConfiguration().getDefaultLocale();
      HaleyExtendedProperties appearanceProperties = ctx.getServletContext().getAppearanceProperties(locale);
      HaleyExtendedProperties messagesProperties = ctx.getServletContext().getMessageService().getMessageBundleOrDefault(locale);
      
      if (appearanceProperties == null)
      {
         throw new MissingResourceError("Expected styling properties file for Locale '" + locale + "'.");
      }
      if (messagesProperties == null)
      {
         throw new MissingResourceError("Expected message properties or default locale file for Locale '" + locale + "'.");
      }
      properties.combine(appearanceProperties);
      properties.combine(messagesProperties);

      // Get an instance of the Templating Engine
      TemplatingEngine engine = ctx.getServletContext().getTemplatingEngine();

      // Only screen templates can be rendered here
      boolean isScreenTemplate = ScreenTemplate.isScreenTemplate(template);

      if (!isScreenTemplate)
      {
         throw new InvalidScreenTemplateError(template);
      }

      ScreenTemplate screenTemplate = (ScreenTemplate) engine.getTemplate(template);

      // The context is built straight from the combined properties rather than by adding each set
      // separately, as the screen overload does.
      VelocityTemplateContext screenContext = new VelocityTemplateContext(properties);

      StyleTemplate styleTemplate = (StyleTemplate) engine.getTemplate(WebConstants.DEFAULT_STYLE_TEMPLATE);
      screenContext.setURLRewriter(ctx.getURLRewriter());
      OnApplyTemplatesEvent preRenderScreenEvent = new OnApplyTemplatesEvent(screenContext, styleTemplate, screenTemplate);
      // Same LocalSessionContext cast requirement and template-replacement hook as the screen
      // overload.
      EventUtils.fireEvent((LocalSessionContext) ctx, preRenderScreenEvent);

      String stylingText = engine.mergeTemplate(preRenderScreenEvent.getStyleTemplate(), screenContext);
      screenContext.put("css-text", stylingText);

      return engine.mergeTemplate(preRenderScreenEvent.getScreenTemplate(), screenContext);
   }

   /**
    * Builds the properties shared by every page. It strips "framed" from currentRequest first, so
    * the page-uri it records never carries that parameter. Rulebase links appear only when the
    * request names a rulebase, and save, close, restart, summary and data-review links only with
    * an active session.
    */
   private static HaleyExtendedProperties getApplicationProperties(SessionContext sessionContext, URI currentRequest)
   {
      currentRequest.getQueryParams().remove("framed");
      HaleyExtendedProperties properties = new HaleyExtendedProperties();
      // Always an empty string.
      properties.addProperty("url-path-extension", "");
      if (!(properties.containsKey("context-root-path")))
      {
         properties.addProperty("context-root-path", sessionContext.getContextPath());
      }
      // Requests without a user fall back to "guest". The HTML-encoded form goes into "user-id",
      // while the raw value is used to build the list-cases URI.
      String userId = (currentRequest.getUserID() != null ? currentRequest.getUserID() : "guest");

      // Resource base paths are built with no extra path segments and no query parameters.
      properties.addProperty("image-resource-request", URI.getEncodedURIPath("images", new String[0], new HashMap<String, String>()));
      properties.addProperty("resource-request", URI.getEncodedURIPath("resources", new String[0], new HashMap<String, String>()));

      // Add some useful stuff to the context
      properties.addProperty("locale", (sessionContext.hasActiveSession()) ? sessionContext.getInterviewSession().getLocale() : sessionContext.getServletContext().getConfiguration().getDefaultLocale());
      properties.addProperty("version", LocalVersion.getVersion());
      properties.addProperty("user-id", WebDeterminationsServletContext.encodeHTML(userId));
      properties.addProperty("page-uri", currentRequest.getEncodedURIPath());
      if (sessionContext.getCaseID() != null)
      {
         // Commas are escaped as in ErrorRenderer.encodeStringForProperties before HTML encoding,
         // e.g. case id "A,B" becomes "A\,B".
         properties.addProperty("case-id", WebDeterminationsServletContext.encodeHTML(sessionContext.getCaseID().replace(",", "\\,")));
      }

      // Load and rulebase entries need a non-empty rulebase name on the request; an empty string
      // is treated like null.
      if (currentRequest.getRulebase() != null && currentRequest.getRulebase().length() > 0)
      {
         URI loadActionURI = LoadAction.getListCasesURI(currentRequest.getRulebase(), currentRequest.getLocale(), userId, currentRequest);

         properties.addProperty("load-case-uri", sessionContext.getURLRewriter().getURL(loadActionURI, false));

         properties.addProperty("rulebase", currentRequest.getRulebase());

         // Version, build time and modeling version are added only when an interview session
         // exists and its rulebase reports a version.
         if (sessionContext.getInterviewSession() != null && sessionContext.getInterviewSession().getRulebase().getVersion() != null)
         {
            InterviewRulebase rb = sessionContext.getInterviewSession().getRulebase();
            properties.addProperty("rulebase-version", rb.getVersion());
            // A new formatter is created on each call because SimpleDateFormat instances are not
            // safe to share between threads.
            SimpleDateFormat f = new SimpleDateFormat(BUILD_TIME_FORMAT, new DateFormatSymbols(Locale.US));
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            properties.addProperty("rulebase-build-time", f.format(rb.getBuildTime()));
            properties.addProperty("opm-version", rb.getPolicyModelingVersion());
         }
      }

      if (sessionContext.hasActiveSession())
      {
         boolean dataAdaptorProvidesCaseID = sessionContext.getInterviewSession().getDataAdaptor() != null && sessionContext.getInterviewSession().getDataAdaptor().dataAdaptorProvidesCaseID();

         // save-case-uri needs a known case id or an adaptor that supplies one. save-case-as-uri
         // is offered only when the adaptor does not supply ids. For example, a fresh case with no
         // adaptor gets only save-as, while an id-supplying adaptor gets only save.
         if (sessionContext.getCaseID() != null || dataAdaptorProvidesCaseID)
         {
            URI saveURI = SaveAction.getSaveCaseURI(sessionContext, currentRequest);
            properties.addProperty("save-case-uri", sessionContext.getURLRewriter().getURL(saveURI, true));
         }
         if (!dataAdaptorProvidesCaseID)
         {
            URI saveAsURI = SaveAction.getSaveCaseAsURI(sessionContext, currentRequest, true);
            properties.addProperty("save-case-as-uri", sessionContext.getURLRewriter().getURL(saveAsURI, false));
         }

         URI closeURI = EndSessionAction.getResourceURI(sessionContext, null, currentRequest);
         properties.addProperty("close-session-uri", sessionContext.getURLRewriter().getURL(closeURI, false));

         // Restart is an end-session URI whose follow-on target starts a new session for the same
         // rulebase and locale.
         URI restartURI = EndSessionAction.getResourceURI(sessionContext, StartSessionAction.constructResourceURI(sessionContext, currentRequest.getRulebase(), currentRequest.getLocale(), null, null), currentRequest);
         properties.addProperty("restart-session-uri", sessionContext.getURLRewriter().getURL(restartURI, false));

         URI summaryURI = ScreenAction.constructSummaryScreenURI(sessionContext);
         properties.addProperty("summary-screen-uri", sessionContext.getURLRewriter().getURL(summaryURI, false));

         URI dataReviewURI = ScreenAction.constructDataReviewURI(sessionContext);
         properties.addProperty("data-review-screen-uri", sessionContext.getURLRewriter().getURL(dataReviewURI, false));
      }

      return properties;
   }

}
