package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.exceptions.RulebaseNotFoundException;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.exceptions.error.FourOhFourError;
import com.oracle.determinations.interview.web.common.exceptions.error.InvalidActionError;
import com.oracle.determinations.interview.web.common.exceptions.error.InvalidRequestError;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.common.util.DateTimeUtils;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayBinaryResourceResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.web.platform.controller.local.LocalSessionContext;
import com.oracle.determinations.web.platform.controller.local.SessionContextCache;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Java servlet action serving binary static resources (i.e. images, css, js). Coded using the Action pattern
 * (i.e. Command pattern variant).
 * <p>
 * Extends Action and implements CachingAction.
 *
 */
public final class ResourceAction extends Action implements CachingAction {

	/**
	 * Lifetime in seconds for browser caching of served resources; 3600 gives a one-hour window.
	 * Both the Expires and Cache-Control headers are derived from it.
	 */
	public static int RESOURCE_HTTP_EXPIRY = 3600;

	/**
	 * Action registry name
	 */
	public static final String NAME = "resource";
	private static final Logger log = LogManager.getLogger(ResourceAction.class);

	/**
	 * Constructor.
	 * @param contextCache session LocalSessionContextCache
	 * @param servletCtx Interview servlet context
	 * @param request HTTP request wrapped in WebDeterminationsServletRequest object
	 */
	public ResourceAction (
			final SessionContextCache contextCache,
			final WebDeterminationsServletContext servletCtx,
			final WebDeterminationsServletRequest request) {
		super(contextCache, servletCtx, request);
	}

	/**
	 * Get a Response object for a binary resource.
	 * @param resource BufferedResource object
	 * @return DisplayBinaryResourceResponse object
	 */
	public static Response GetBinaryResourceResponse (final BufferedResource resource) {
		DisplayBinaryResourceResponse response = new DisplayBinaryResourceResponse(resource);

		GregorianCalendar cal = new GregorianCalendar();
		cal.add(Calendar.SECOND, RESOURCE_HTTP_EXPIRY);
		final String formatExpiry = DateTimeUtils.getHttpDate(cal.getTime());
		response.setHeader("Expires", formatExpiry);

		final String cacheControl = "max-age=" + RESOURCE_HTTP_EXPIRY + ", must-revalidate";
		response.setHeader("Cache-Control", cacheControl);

		return response;
	}

	/**
	 * Get the action path for resources in a particular LocalSessionContext.
	 *
	 * @param  context the local session context
	 * @param  requestURI - the current request
	 */
	public static String getResourceActionPath(LocalSessionContext context, URI requestURI) {
		if (context.hasActiveSession()) {
			// With an active session, the session's rulebase and locale are used and the URI
			// values are ignored.
			return URI.getEncodedURIPath(new String[] { ResourceAction.NAME, context.getInterviewSession().getRulebase().getName(), context.getInterviewSession().getLocale() });
		}
		else {
			return getResourceActionPath(context.getApplicationContext(), context.getDeploymentNamespace(), requestURI);
		}
	}

	/**
	 * Get the action path for resources.
	 *
	 * @param  appCtx Application level context
	 * @param  deploymentNamespace deployment namespace
	 * @param  requestURI - the current request
	 */
	private static String getResourceActionPath(ApplicationContext appCtx, String deploymentNamespace, URI requestURI) {

		String locale = requestURI.getLocale();
		InterviewRulebase rb = null;

		try {
			// A missing rulebase is not an error here. rb stays null and the path falls back to
			// the bare action name.
			rb = appCtx.getPolicyModelManager().getPolicyModel(deploymentNamespace, requestURI.getRulebase(), DeploymentService.INTERVIEW, false);
		} catch (RulebaseNotFoundException e) {
		}

		// is the rulebase in the uri really a rulebase?
		if (rb != null) {
			// is the locale in the uri really a locale?
			if (rb.supportsLocale(locale)) {
				// both rulebase and locale are valid.
				return URI.getEncodedURIPath(new String[] { ResourceAction.NAME, requestURI.getRulebase(), locale });
			} else {
				// only the rulebase is correct. we'll use the default locale
				return URI.getEncodedURIPath(new String[] { ResourceAction.NAME, requestURI.getRulebase() });
			}

		} else {
			return URI.getEncodedURIPath(new String[] { ResourceAction.NAME });
		}
	}

	/**
	 * Get a Response object for a GET resource request.
	 *
	 * If there is not a valid session active we check to see if a rulebase and locale
	 * are specified in the request. If so, we will return a ResourceManager associated with that rulebase. If not,
	 * we return the default resource manager which will serve up resources local to the servlet.
	 *
	 * @return DisplayBinaryResourceResponse object
	 */
	@Override
	public Response doGetResource() {
		try {
			try {
				// Any failure to look up the context is treated as a request with no session, not
				// an error.
				this.context = this.contextCache.getContext(this.servletCtx, this.request);
			} catch (Exception ex) {
				log.debug("error getting session for resource action, assuming action called without a session....");
				this.context = null;
			}

			if (context != null) {
				// Validation runs only when a context exists. Sessionless resource requests skip
				// it.
				context.validateRequest(this.request.getInterviewRequestURI(), this.requiresInterview());
			}

			URI uri = this.request.getInterviewRequestURI();
			RequestParts parts = parseRequest(uri);

			String contextPath;
			String resourcesRoot;
			// With a context, the root comes from the session's rulebase and locale. Without one,
			// it comes from the URI, trimmed to the parts that resolve to a real rulebase and
			// locale.
			if (context != null) {
				contextPath = context.getVirtualContextPath();
				resourcesRoot = contextPath + ResourceAction.getResourceActionPath(context, uri);
			} else {
				contextPath = this.contextCache.getContextPath();
				resourcesRoot = contextPath + ResourceAction.getResourceActionPath(servletCtx, this.request.getDeploymentNamespace(), uri);
			}

			OPAExtendedProperties props = ResourceManager.getResourceProperties(
					contextPath,
					URIUtils.generateStaticResourceBaseUri(this.contextCache.getContextPath()),
					resourcesRoot,
					parts.rbName,
					parts.locale);

			BufferedResource resource = parts.resourceMgr.getResource(props, parts.physicalPath);
			Response resourceResponse = GetBinaryResourceResponse(resource);
			return resourceResponse;

		} catch (Exception ex) {
			// Every failure, including rejected rulebase or locale, is reported as a 404.
			throw new FourOhFourError("Error getting resource: " + ex.getMessage(), ex);
		}
	}

	/**
	 * @see CachingAction#getLastModified
	 */
	@Override
	public long getLastModified(URI requestURI) {
		try {
			RequestParts parts = parseRequest(requestURI);
			// -1 means no modification time is reported for this resource.
			if (parts.resourceMgr.isResourceTemplated(parts.physicalPath)) {
				// templated resources must always be evaluated in code
				return -1;
			}

			// Empty properties are enough here because only the modification time is read.
			BufferedResource resource = parts.resourceMgr.getResource(new OPAExtendedProperties(), parts.physicalPath);
			return resource.getModificationTime();
		} catch (Exception ex) {
			throw new FourOhFourError("Error getting resource: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Reads this.context as it currently stands. getLastModified never loads a context, so from
	 * there a null context takes the no-session branch.
	 */
	private RequestParts parseRequest(URI requestURI) {
		final ResourceManager resourceMgr;
		String physicalPath;
		String rulebase;
		final String locale;

		// is there an active session?
		if (context != null && context.hasActiveSession()) {
			// ensure rulebase and locale match what's active in the session
			// note: the rulebase and locale are opportunistic. If the client sends
			// a wrong value these won't match.
			if (!context.getInterviewSession().getRulebase().getName().equals(requestURI.getRulebase())) {
				// A session may only fetch resources for its own rulebase and locale. A mismatch
				// throws here, which doGetResource turns into a 404.
				throw new InvalidRequestError("rulebase", requestURI.getRulebase());
			}
			if (!context.getInterviewSession().getLocale().equals(requestURI.getLocale())) {
				throw new InvalidRequestError("locale", requestURI.getLocale());
			}

			rulebase = context.getInterviewSession().getRulebase().getName();
			locale = context.getInterviewSession().getLocale();
			resourceMgr = context.getResourceManager();
			physicalPath = "";

			// rebuild any additional parameters
			String[] additionalParams = requestURI.getAdditionalParams();
			if (additionalParams != null) {
				for (int i = 0; i < additionalParams.length; i++) {
					// append and separate with a slash.
					physicalPath += "/" + additionalParams[i];
				}
			}

		} else {
			log.debug("have what looks like a valid rulebase");
			rulebase = requestURI.getRulebase();

			InterviewRulebase rb = null;
			try {
				if (rulebase != null) {
					rb = servletCtx.getPolicyModelManager().getPolicyModel(request.getDeploymentNamespace(), rulebase, DeploymentService.INTERVIEW, false);
				}
			} catch (RulebaseNotFoundException e) {}

			if (rb != null) {
				resourceMgr = servletCtx.getResourceManager(rb);
				if (rb.supportsLocale(requestURI.getLocale())) {
					locale = requestURI.getLocale();
					// Assumes the resource path starts with the locale and one separator. For
					// example, "en-US/img/a.png" minus 5+1 characters leaves "img/a.png".
					physicalPath = requestURI.getResourcePath().substring(locale.length() + 1);
				} else {
					locale = rb.getDefaultLocale();
					log.debug("have valid rulebase, but no valid locale");
					physicalPath = requestURI.getResourcePath();
				}
			} else {
				// No rulebase matched, so the first URI segment is treated as part of the path.
				// The whole resource path then goes to the default manager, with no rulebase or
				// locale.
				rulebase = null;
				locale = null;
				log.info("first param of uri '"
						+ requestURI.getRulebase()
						+ "' did not match any known rulebase. Assuming it's a part of the resource path...");
				resourceMgr = servletCtx.getDefaultResourceManager();
				physicalPath = requestURI.getResourcePath();
			}
		}

		// strip a leading slash from the path
		final String normalizedPath;
		if (physicalPath.startsWith("/")) {
			normalizedPath = physicalPath.substring(1);
		}
		else {
			normalizedPath = physicalPath;
		}

		return new RequestParts(normalizedPath, resourceMgr, rulebase, locale);
	}

	/**
	 * Get a Response object for a non-get request.  Resources only support the getResource(); this method throws
	 * an Exception.
	 * @return Exception object
	 */
	@Override
	public Response doSubmit( ) {
	   // Resources are read-only, so a submit always throws.
	   throw new InvalidActionError(NAME, "Cannot submit to a web resource.");
	}

	/**
	 * @see Action#requiresInterview
	 */
	@Override
	public boolean requiresInterview () {
	   return false;
	}

	/**
	 * @see Action#mutatesSession
	 */
	@Override
	public boolean mutatesSession () {
	   return false;
	}

	/**
	 * @see Action#requiresAuthentication
	 */
	@Override
	public boolean requiresAuthentication() {
	   return false;
	}

	private static class RequestParts {
		private final String physicalPath;
		private final ResourceManager resourceMgr;
		private final String rbName;
		private final String locale;

		private RequestParts(final String physicalPath, final ResourceManager resourceMgr, final String rbName, final String locale) {
			this.physicalPath = physicalPath;
			this.resourceMgr = resourceMgr;
			this.rbName = rbName;
			this.locale = locale;
		}
	}
}
