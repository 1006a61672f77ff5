/*
 * Servlet filter that resolves the tenant and its runtime configuration for each request, parses
 * the URL into a URI against the deployed namespaces, and authenticates it through
 * WDSecurityProvider. On a service-cloud deployment it can refuse session start and resume actions
 * with 403, answering in JSON for the JSON action and in HTML otherwise. Multipart bodies are
 * parsed into parameters and uploaded files on the authenticated request wrapper, which is what
 * travels down the chain. Any exception is logged and becomes a 500 if the response is not yet
 * committed.
 */
package com.oracle.determinations.web.platform.servlet;

import com.oracle.determinations.interview.web.common.datamodel.screen.controls.WebInterviewFileUpload;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.authentication.AuthenticationStatus;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeDeployments;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.multitenant.OPACloudTenancy;
import com.oracle.determinations.util.multitenant.TenancyProvider;
import com.w3c.encoding.URLUTF8Encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class URLFilter implements Filter {

	private static final Logger log = LogManager.getLogger(URLFilter.class);

	public void destroy() {
	}

	private byte[] streamAsByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Streams.copy(is, baos, true);
		return baos.toByteArray();
	}

	/**
	 * Set once in init from the "service.cloud" context parameter. An absent or non-"true" value
	 * leaves it false, which turns off the 403 checks below.
	 */
	private boolean isServiceCloudDeployment = false;

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain next)
			throws IOException, ServletException {

		HttpServletResponse httpResponse = (HttpServletResponse) response;
		try {
			TenancyProvider tenantProvider = OPACloudTenancy.getTenancyProvider();
			
			//auto-discover the appropriate hub for the request
			tenantProvider.autoDiscoverHub((HttpServletRequest) request);

			RuntimeConfigurationProvider configProvider = tenantProvider.getRuntimeConfigurationForTenant(
					tenantProvider.getTenantForRequest((HttpServletRequest) request).getName());

			RuntimeDeployments _deployments = configProvider.getDeployments();

			HttpServletRequest httpRequest = (HttpServletRequest) request;
			httpResponse.setCharacterEncoding("UTF-8");
			// Strips the context path; with context /wd, a request URI /wd/startsession/x yields
			// /startsession/x.
			String uriString = httpRequest.getRequestURI().substring(httpRequest.getContextPath().length());
			URI uri = URI.fromWebDeterminationsURL(uriString, httpRequest.getQueryString(),
					_deployments.getNamespaces());

			WDSecurityProvider securityProvider = new WDSecurityProvider(configProvider, uri, httpRequest);

			// On any status other than OK the provider writes the error response and the chain is
			// not invoked.
			if (securityProvider.getStatus() != AuthenticationStatus.OK) {
				securityProvider.handleErrorResponse(httpResponse);
				return;
			}

			
			WebDeterminationsServletRequest webDeterminationsRequest = securityProvider.getAuthenticatedRequest();
			// Requests that declare no charset are read as UTF-8.
			if (webDeterminationsRequest.getCharacterEncoding() == null) {
				webDeterminationsRequest.setCharacterEncoding("UTF-8");
			}
			boolean isStartSessionURI = uri.getAction().equals("startsession");
			boolean isResumeSessionURI = uri.getAction().equals("resumesession");
			boolean isJSONStartORResume = uri.getAction().equals("JSONStartOrResumeSession");

			boolean forbidden = false;
			// Only the three session actions are checked. With a secure parameter the request is
			// refused when users are disabled. With an opauniqueuser parameter it is refused only
			// when users and sessions are both disabled and employees are not enabled. Otherwise
			// it is refused when sessions are disabled.
			if (isServiceCloudDeployment
					&& (isStartSessionURI || isResumeSessionURI || isJSONStartORResume)) {
				if (webDeterminationsRequest.hasSecureParam()) {
					forbidden = isRuntimeDisabledForUsers(configProvider);
				} else if (webDeterminationsRequest.getParameter("opauniqueuser") != null) {
					if (!ignoreOpaUniqueUserToken(configProvider)) {
						forbidden = isRuntimeDisabledForUsers(configProvider)
								&& !(isRuntimeEnabledForEmployees(configProvider));
					}
				} else {
					forbidden = isRuntimeDisabledForSessions(configProvider);
				}
			}

			if (forbidden) {
				httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
				// CORS headers are added only when the Origin header exactly equals a whitelist
				// entry; a missing origin matches no entry.
				if (isJSONStartORResume) {
					String origin = webDeterminationsRequest.getHeader("origin");
					String[] corsList = configProvider.getRuntimeConfiguration()
							.getInterviewCORSWhitelist();
					for (String server : corsList) {
						if (server.equals(origin)) {
							httpResponse.setHeader("Access-Control-Allow-Origin", server);
							httpResponse.setHeader("Access-Control-Allow-Credentials", "true");
							break;
						}
					}

					httpResponse.setContentType("application/json");

					JSONObject json = new JSONObject();
					JSONArray errors = new JSONArray();
					json.put("errors", errors);
					JSONObject err = new JSONObject();
					err.put("rawMessage", "This site is not authorized for interviews on this channel.");
					err.put("message", "This site is not authorized for interviews on this channel.");
					errors.put(err);
					try (PrintWriter w = httpResponse.getWriter()) {
						json.write(w);
					}

				} else {

					httpResponse.setContentType("text/html");
					try (PrintWriter w = httpResponse.getWriter()) {
						w.print("<html><body>This site is not authorized for interviews on this channel. "
								+ "Consult <a href=\"http://documentation.example/devdocs/"
								+ "en/Default.htm\">the documentation</a> for more details.</body></html>");
					}
				}
				return;
			}

			// The multipart body is read from the original request, while fields and files are
			// stored on the wrapper passed down the chain.
			if ((ServletFileUpload.isMultipartContent((HttpServletRequest) request))) {
				ServletFileUpload upload = new ServletFileUpload();
				try {
					FileItemIterator iter = upload.getItemIterator((HttpServletRequest) request);
					HashMap<String, List<WebInterviewFileUpload>> fileSets = new HashMap<>();

					// Items are streamed, so each item's stream is consumed here before the
					// iterator advances.
					while (iter.hasNext()) {
						FileItemStream item = iter.next();
						// Field names are URL-decoded as UTF-8 before serving as parameter names
						// and file-set keys.
						String name = URLUTF8Encoder.decode(item.getFieldName());
						InputStream stream = item.openStream();
						if (item.isFormField()) {
							String value = StreamUtils.toUTF8String(stream);
							webDeterminationsRequest.setParameter(name, value);
						} else {
							byte[] content = streamAsByteArray(stream);
							String filename = item.getName();
							// Only the part after the last backslash is kept, so a name such as
							// C:\docs\a.pdf becomes a.pdf. Names without a backslash pass
							// unchanged.
							int lastSlash = filename.lastIndexOf('\\');
							if (lastSlash >= 0) {
								filename = filename.substring(lastSlash + 1);
							}
							// A file part with no content and an empty name is dropped; a part
							// with either one is kept.
							if (content.length > 0 || filename.length() > 0) {
								List<WebInterviewFileUpload> files = fileSets.get(name);
								if (files == null) {
									files = new ArrayList<WebInterviewFileUpload>();
									fileSets.put(name, files);
								}

								// Each file gets an id made of the field name, an underscore and a
								// random UUID, so files sharing a field name stay distinct.
								files.add(new WebInterviewFileUpload(filename, content,
										name + "_" + UUID.randomUUID().toString()));
							}
						}
					}
					// now populate the wrapper with the files found
					for (Map.Entry<String, List<WebInterviewFileUpload>> entry : fileSets.entrySet()) {
						List<WebInterviewFileUpload> files = entry.getValue();
						// Files are grouped by field name in arrival order, and each group is
						// added once.
						webDeterminationsRequest.addUploadedFiles(entry.getKey(), files);
					}
				} catch (FileUploadException
						| IOException ex) {
					// Wrapped so the outer catch handles it, logging it and sending a 500.
					throw new RuntimeException(ex);
				}
			}

			// Passes the wrapper, not the original request, so later filters and servlets see the
			// authenticated request with its parsed upload data.
			next.doFilter(webDeterminationsRequest, response);
		} catch (Exception e) {
			log.error("Internal server error", e);
			if (!response.isCommitted()) {
				((HttpServletResponse) response).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			return;
		}
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		// Boolean.parseBoolean treats null and any value other than a case-insensitive "true" as
		// false.
		isServiceCloudDeployment = Boolean
				.parseBoolean(config.getServletContext().getInitParameter("service.cloud"));
	}

	// the opauniqueuser token is ignored when users are disabled but sessions are not
	private static boolean ignoreOpaUniqueUserToken(RuntimeConfigurationProvider configProvider) {
		// True only when users are disabled and sessions are not; in that case the opauniqueuser
		// branch leaves the request allowed.
		return isRuntimeDisabledForUsers(configProvider) && !isRuntimeDisabledForSessions(configProvider);
	}

	private static boolean isRuntimeDisabledForSessions(RuntimeConfigurationProvider configProvider) {
		return configProvider.getRuntimeConfiguration().isSessionsDisabled();
	}

	private static boolean isRuntimeDisabledForUsers(RuntimeConfigurationProvider configProvider) {
		return configProvider.getRuntimeConfiguration().isUsersDisabled();
	}

	private static boolean isRuntimeEnabledForEmployees(RuntimeConfigurationProvider configProvider) {
		return configProvider.getRuntimeConfiguration().isEmployeesEnabled();
	}
}
