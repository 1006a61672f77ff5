package com.oracle.determinations.server;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.util.encoding.UTF8EncodingUtils;
import com.oracle.determinations.server.util.templating.TemplateContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Writes the default page for the Oracle Determinations.
 *
 */
final class DefaultPageWriter {
	
	/**
	 * Represents a service group to be displayed on the default page.
	 */
	public static class ServiceGroup {
		private String name;
		private List serviceURLs;

		ServiceGroup(String name, List serviceURLs) {
			this.name = name;
			this.serviceURLs = serviceURLs;
		}
		
		/**
		 * @return Name of the service group.
		 */
		public String getName() {
			return this.name;
		}
		/**
		 * @return List of all services in the group.
		 */
		public List getServiceURLs() {
			return this.serviceURLs;
		}
	}
	
	/**
	 * Default page template name.
	 */
	public static String PAGE_TEMPLATE = "pages/DefaultPage.vm";
	/**
	 * Name of the default page parameter containing the list of all services.
	 */
	public static String SERVICE_LIST_PARAM = "serviceList";

	/**
	 * Returns the default page. 
	 * 
	 * @param ctx Plugin context
	 * @param contextRoot Servlet context path
	 * @return Return the HTML content of the default page (through substitution) 
	 */
	public static String writeDefaultPage(DSServletContext ctx, String contextRoot) {
		// The page lists one "Server" group first. It is followed by one group per rulebase, in
		// the map's key iteration order.
		ServiceRegistry reg = ctx.getServiceRegistry();
		ArrayList serviceGroups = new ArrayList();
		// Adding server services
		{
			List serverServices = reg.getServerServices();
			List ssURLS = new ArrayList(serverServices.size());
			for (Iterator i=serverServices.iterator(); i.hasNext();) {
				// Each URL is the context root, then the encoded endpoint, then "?wsdl", which
				// marks the link as a WSDL request to doGet.
				ssURLS.add(contextRoot + UTF8EncodingUtils.encodeURI(((DSServicePlugin)i.next()).getEndpoint()) + "" + "?wsdl");
			}
			serviceGroups.add(new ServiceGroup("Server", ssURLS));
		}
		
		// Adding rulebase services
		{
			Map rulebaseServices = reg.getRulebaseServices();
			for (Iterator i = rulebaseServices.keySet().iterator(); i.hasNext(); ) {
				InterviewRulebase rb = (InterviewRulebase) i.next();
				// Values of this map are lists of DSServicePlugin, keyed by InterviewRulebase.
				List services = (List)rulebaseServices.get(rb);
				List urls = new ArrayList(services.size());
				for (Iterator j = services.iterator(); j.hasNext(); ) {
					urls.add(contextRoot + UTF8EncodingUtils.encodeURI(((DSServicePlugin)j.next()).getEndpoint()) + "" + "?wsdl");
				}
				serviceGroups.add(new ServiceGroup(rb.getName(), urls));
				
			}
		}
		TemplateContext tCtx = new TemplateContext();
		// The template reads the list of ServiceGroup objects under the name "serviceList".
		tCtx.put(SERVICE_LIST_PARAM, serviceGroups);
		return ctx.getTemplateEngine().mergeTemplate(PAGE_TEMPLATE, tCtx);
	}
}
