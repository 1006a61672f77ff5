/*
 * Renders the server's home page by collecting two lists and merging them into a template. The
 * first list holds the WSDL URLs of the registry's server-level services. The second pairs each
 * deployed rulebase with a display link under the context root, sorted by name. RulebasePageInfo
 * is the row type handed to the template, and its ordering by name drives the sort before the
 * merge. A second entry point renders a landing page whose template gets only the context root.
 */
package com.oracle.determinations.server;

import com.oracle.determinations.interview.engine.RulebaseInfo;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.util.encoding.UTF8EncodingUtils;
import com.oracle.determinations.server.util.templating.TemplateContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the default web page listing the deployed policy models and the server services.
 */
final class DefaultPageWriter
{
   //
   // Constants
   //

   public static final String DEFAULT_PAGE_TEMPLATE = "pages/DefaultPage.vm";

   public static final String SECURE_LANDING_PAGE_TEMPLATE = "pages/SecureLanding.vm";

   //
   // Static methods
   //

   /**
    * Merge the rulebase list from the servlet context into the home page template, returning the
    * result as a String.
    */
   public static String writeDefaultPage(DSServletContext ctx, String contextRoot)
   {
      final RulebaseInfo[] rulebases =
         ctx.getRulebaseService().getRulebaseInfos((byte) 48);

      final RulebasePageInfo[] rbPageInfos = new RulebasePageInfo[rulebases.length];

      List<DSServicePlugin> serverServices = ctx.getServiceRegistry().getServerServices();
      // The array is sized to the registry list and filled by index, so the URLs keep the
      // registry's order; an empty list yields an empty array.
      String[] serverServiceUrls = new String[serverServices.size()];
      for (int i = 0 ; i < serverServices.size(); i++)
      {
         // TODO: relies on pre-determined service URI
         serverServiceUrls[i] = contextRoot + UTF8EncodingUtils.encodeURI(serverServices.get(i).getEndpoint()) + "?wsdl";
      }

      for (int i = 0; i < rulebases.length; ++i)
      {
         try
         {
            // URLEncoder does form encoding, which turns spaces into '+'. Replacing '+' with %20
            // turns that into path-segment encoding, e.g. 'Child Care' becomes 'Child%20Care'. A
            // literal '+' in a name was already encoded as %2B, so the replace does not touch it.
            final String encodedName =
               URLEncoder.encode(rulebases[i].getName(), "UTF-8").replace("+", "%20");

            // For example, contextRoot '/ds' and name 'Child Care' give
            // '/ds/display/Child%20Care'. The '/display/' segment is the prefix that
            // ServicePageWriter.writeDisplayServicesPage requires.
            final String url = contextRoot + "/display/" + encodedName;
            rbPageInfos[i] = new RulebasePageInfo(rulebases[i].getName(), url);
         }
         catch (final UnsupportedEncodingException e)
         {
            // Every Java platform must support UTF-8, so this is not expected to occur; wrapping
            // it keeps the method free of checked exceptions.
            throw new RuntimeException("UnsupportedEncodingException for UTF-8", e);
         }
      }

      // Sorting uses RulebasePageInfo.compareTo, which is case-sensitive String order, so 'Zeta'
      // sorts before 'alpha'. Every slot was filled by the loop above, so no null element reaches
      // the sort.
      Arrays.sort(rbPageInfos);

      final TemplateContext tCtx = new TemplateContext();
      // These keys are the variable names the merged template sees.
      tCtx.put("policyModels", rbPageInfos);
      tCtx.put("serverServiceUrls", serverServiceUrls);

      return ctx.getTemplateEngine().mergeTemplate(DEFAULT_PAGE_TEMPLATE, tCtx);
   }

   //
   // Inner Classes
   //

   public static class RulebasePageInfo implements Comparable<RulebasePageInfo>
   {
      private final String name;
      private final String url;

      public RulebasePageInfo(final String name, final String url)
      {
         this.name = name;
         this.url = url;
      }

      public String getName()
      {
         return name;
      }

      public String getUrl()
      {
         return url;
      }

      /**
       * Only names are compared, so two entries with the same name and different URLs compare
       * equal; a null name throws NullPointerException.
       */
      @Override
      public int compareTo(RulebasePageInfo o)
      {
         return name.compareTo(o.name);
      }
   }

   /**
    * Shown when the user accesses the root services context.
    */
   public static String writeSecureLandingPage(DSServletContext ctx, String contextRoot, String serviceURI)
   {
      // The landing template receives contextRoot as its sole value.
      final TemplateContext tCtx = new TemplateContext();
      tCtx.put("contextRoot", contextRoot);
      return ctx.getTemplateEngine().mergeTemplate(SECURE_LANDING_PAGE_TEMPLATE, tCtx);
   }
}
