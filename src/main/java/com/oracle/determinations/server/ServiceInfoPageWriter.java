/*
 * Renders the two HTML listing pages from templates. The default page lists the sorted deployments
 * of a namespace, each with a link under display, plus the server service descriptions. The
 * display page lists the answer, interview and assess service descriptions of one deployment. Both
 * pages get their data from the ServiceRegistry and render it through the context's template
 * engine.
 */
package com.oracle.determinations.server;

import com.oracle.determinations.server.util.templating.TemplateContext;
import com.oracle.determinations.util.feature.FeatureFlags;
import com.w3c.encoding.URLUTF8Encoder;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *    Writes out the page that displays the list of services available to the user
 */
final class ServiceInfoPageWriter
{
	private static final Logger log = LogManager.getLogger(ServiceInfoPageWriter.class);

	private static final String RULEBASE_SERVICE_PAGE_TEMPLATE = "pages/PolicyModelServices.vm";
	private static final String DEFAULT_PAGE_TEMPLATE = "pages/DefaultPage.vm";
	
	public static String writeDefaultPage(DSServletContext ctx, String deploymentNamespace, String virtualContextPath) {
		ServiceRegistry registry = ctx.getServiceRegistry();
		// Deployment names come from a set, so each appears once but in no set order; the sort
		// below fixes the order.
		Collection<String> deployments = registry.getDeployments(deploymentNamespace);
		
		RulebasePageInfo[] rbPageInfos = new RulebasePageInfo[deployments.size()];
		int idx = 0;
		for (Iterator<String> itr = deployments.iterator(); itr.hasNext(); ) {
			String deployName = itr.next();
			// With a context path of /ds, each link is /ds/display/ followed by the URL-encoded
			// deployment name.
			String pageUri = virtualContextPath + "/display/" + URLUTF8Encoder.encode(deployName);
			rbPageInfos[idx++] = new RulebasePageInfo(deployName, pageUri);
		}
		// Sorted with RulebasePageInfo.compareTo, which orders by name only and is case-sensitive.
		Arrays.sort(rbPageInfos);
				
		// A null deployment name makes the registry return only the server entry, stored under the
		// key server.
		DeploymentInfo info = registry.getServicesForDeployment(virtualContextPath, null, deploymentNamespace);
		List<ServiceDescription> serverServices = info.getServices().get("server");

        // Render the html page from the template
        TemplateContext tCtx = new TemplateContext();
        tCtx.put("policyModels", rbPageInfos);
        tCtx.put("serverServiceInfo", serverServices);
		String page = ctx.getTemplateEngine().mergeTemplate(DEFAULT_PAGE_TEMPLATE, tCtx); 
        return page;
	}
	
    public static String writeDisplayServicesPage(DSServletContext ctx, String deploymentNamespace,
			String deploymentName, String virtualContextPath) {
    	log.debug("displaying services for rulebase " + deploymentName);
    	
		ServiceRegistry registry = ctx.getServiceRegistry();
		DeploymentInfo deploymentInfo = registry.getServicesForDeployment(virtualContextPath, deploymentName, deploymentNamespace);
		Map<String, List<ServiceDescription>> serviceInfo = deploymentInfo.getServices();
		// Fails only when the map has no entries at all. A key the deployment lacks just puts null
		// into the template below.
		if (serviceInfo.size() == 0) {
			throw new RuntimeException("No service page for " + deploymentName + " exists");
		}

        // Render the html page from the template
        TemplateContext tCtx = new TemplateContext();
        tCtx.put("rulebase", deploymentName);
        tCtx.put("answerUrls", serviceInfo.get("answer"));
        tCtx.put("interviewUrls", serviceInfo.get("interview"));
        tCtx.put("assessUrls", serviceInfo.get("assess"));
        // Set to false when the KUBERNETES feature flag is on, matching the registry, which omits
        // interview services in that case.
        tCtx.put("interviewServiceEnabled", !FeatureFlags.KUBERNETES);
        String page = ctx.getTemplateEngine().mergeTemplate(RULEBASE_SERVICE_PAGE_TEMPLATE, tCtx); 
        return page;
    }
    
    /**
     * A name and link pair for one deployment on the default page; instances sort by name.
     */
    public static class RulebasePageInfo implements Comparable<RulebasePageInfo> {
    	private final String name, url;
    	
    	public RulebasePageInfo(String name, String url) {
    		this.name = name;
    		this.url = url;
    	}
    	
    	public String getName() {
    		return name;
    	}
    	public String getUrl() {
    		return url;
    	}

		@Override
		public int compareTo(RulebasePageInfo o)
		{
			return this.name.compareTo(o.name);
		}    	
    }
}
