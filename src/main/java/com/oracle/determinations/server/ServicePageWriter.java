/*
 * Renders the page that lists the web services of one rulebase. The rulebase name is cut from a
 * '/display/<name>' URI and looked up for its info. The loaded rulebase and its deployment
 * channels are then passed to the service registry, which returns service factories. Each
 * factory's WSDL URL is built under the context root and filed into one of four lists by
 * getServiceType, which checks the prefix of the factory's base endpoint. All four lists, even
 * empty ones, are merged into the template.
 */
package com.oracle.determinations.server;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.RulebaseInfo;
import com.oracle.determinations.server.services.DSRulebaseServiceFactory;
import com.oracle.determinations.server.util.encoding.UTF8EncodingUtils;
import com.oracle.determinations.server.util.templating.TemplateContext;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the "services for a given rulebase" page.
 */
final class ServicePageWriter
{
   /**
    * The types of services we currently support
    */
   private enum ServiceType {INTERVIEW, ASSESS, ANSWER, OTHER}

   //
   // Constants
   //
   private static final Logger log = LogManager.getLogger(ServicePageWriter.class);

   public static final String RULEBASE_SERVICE_PAGE_TEMPLATE = "pages/PolicyModelServices.vm";

   /**
    * Build the "services available for rulebase x" page
    * 
    * @param uri service uri
    */
   public static String writeDisplayServicesPage(final DSServletContext ctx,
                                                 final String contextRoot, final String uri)
   {
      // A null or wrongly prefixed URI is rejected before the substring, which would otherwise
      // throw or cut out the wrong name.
      if (uri == null || !uri.startsWith("/display/"))
         throw new IllegalArgumentException("uri must start with '/display/");

      // No decoding is done here, so a percent-encoded URI such as '/display/Child%20Care' yields
      // 'Child%20Care' and will not match 'Child Care'. The caller must pass an already-decoded
      // URI.
      final String rulebaseName = uri.substring(9 /*=="/display/".length()*/);
      log.debug("displaying services for rulebase " + rulebaseName);

      // The info lookup goes through the interview engine's rulebase service. The rulebase itself
      // is then loaded from ctx.getRulebaseService() by canonical identifier.
      final RulebaseInfo info =
         ctx.getInterviewEngine().getRulebaseService().getRulebaseInfo(
            rulebaseName,
            (byte) 48);

      // An unknown name fails the whole request with a RuntimeException rather than rendering an
      // empty page.
      if (info == null)
         throw new RuntimeException("No service page for " + rulebaseName + " exists");

      final InterviewRulebase rulebase = ctx.getRulebaseService().getRulebase(info.getCanonicalIdentifier());

      // for each service, group the URL by service type
      final DSRulebaseServiceFactory[] rulebaseServiceFactories = ctx.getServiceRegistry().getRulebaseServiceFactories(rulebase, info.getDeploymentChannels());
      // There is one list per ServiceType. Each list keeps the order in which the registry
      // returned the factories.
      final ArrayList<String> assessUrls = new ArrayList<String>();
      final ArrayList<String> answerUrls = new ArrayList<String>();
      final ArrayList<String> interviewUrls = new ArrayList<String>();
      final ArrayList<String> otherUrls = new ArrayList<String>();
      // Each URL is contextRoot plus the encoded endpoint plus '?wsdl'. The endpoint is asked for
      // using the loaded rulebase's own name, not the name cut from the URI.
      for (int i = 0; i < rulebaseServiceFactories.length; i++)
      {
         // TODO: relies on pre-determined service URI pattern
         String url = contextRoot + UTF8EncodingUtils.encodeURI(
                 rulebaseServiceFactories[i].getEndpointForRulebase(rulebase.getName())) + "?wsdl";

         // The type is decided from the factory's base endpoint, not from the per-rulebase
         // endpoint used to build the URL.
         final ServiceType type = getServiceType(rulebaseServiceFactories[i]);
         switch (type)
         {
            case ANSWER:
               answerUrls.add(url);
               break;
            case ASSESS:
               assessUrls.add(url);
               break;
            case INTERVIEW:
               interviewUrls.add(url);
               break;
            case OTHER:
               otherUrls.add(url);
               break;
            // This branch is not reachable while every ServiceType constant has a case. It fails
            // loudly if a constant is added without a matching list.
            default:
               throw new RuntimeException("Unknown ServiceType " + type);
         }
      }

      // make the template context
      final TemplateContext tCtx = new TemplateContext();
      tCtx.put("rulebase", rulebaseName);
      tCtx.put("answerUrls", answerUrls);
      tCtx.put("interviewUrls", interviewUrls);
      tCtx.put("assessUrls", assessUrls);
      tCtx.put("otherUrls", otherUrls);

      // generate the page
      return ctx.getTemplateEngine().mergeTemplate(RULEBASE_SERVICE_PAGE_TEMPLATE, tCtx);
   }

   /**
    * The prefixes are tested in order and each includes its trailing slash, so a base endpoint of
    * '/answer' alone or '/answers/x' falls through to OTHER. A null base endpoint throws
    * NullPointerException.
    */
   private static ServiceType getServiceType(final DSRulebaseServiceFactory dsRulebaseServiceFactory)
   {
      String baseEndpoint = dsRulebaseServiceFactory.getBaseEndpoint();
      if (baseEndpoint.startsWith("/answer/"))
         return ServiceType.ANSWER;
      if (baseEndpoint.startsWith("/assess/"))
         return ServiceType.ASSESS;
      if (baseEndpoint.startsWith("/interview/"))
         return ServiceType.INTERVIEW;
      return ServiceType.OTHER;
   }
}
