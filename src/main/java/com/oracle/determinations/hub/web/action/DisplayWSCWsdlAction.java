/*
 * Serves the WSDL document for a named data service of web-service type. The constructor sets up a
 * read-connection audit holding the name. submit then checks the login, looks up the service with
 * the caller's permission context, and renders a WSDL template chosen by the service version. A
 * missing service gives a 404 and a failed audit. Permission errors go to
 * handlePermissionsException, and any other exception is wrapped in a ServletException.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.connector.core.webservice.util.WSDLUtils;
import com.oracle.determinations.util.xml.XMLStringUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

/**
 * Action for displaying the WSDL for a web service connector.
 */
public class DisplayWSCWsdlAction extends Action
{
    
    /* Static Objects */

	private static final String WSDL_TEMPLATE_PREFIX = "connector-plugin/wsdl/";
	/**
	 * The template path is prefix + version + suffix, so a version string V resolves to
	 * "connector-plugin/wsdl/V/wsdl.vm".
	 */
	private static final String WSDL_TEMPLATE_SUFFIX = "/wsdl.vm";
	private static final String WSDL_FILENAME = "web-service-connector.wsdl";
    
    /* Variables */

	private final String dataServiceId;
	/**
	 * This is the same Audit that is registered through setAudit; submit adds authentication,
	 * failure and message details to it.
	 */
	private Audit audit;

    /* Constructors */
	
	public DisplayWSCWsdlAction(String dataServiceId)
	{
		this.dataServiceId = dataServiceId;
		// The failure message stays generic until the service is found, when it is overridden with
		// the service's name.
		audit = new Audit("", "Cannot read connection", AuditObjectType.CONNECTION, AuditOperation.READ);
		setAudit(audit);
		audit.addDetail("name", dataServiceId);
	}
    
    /* Implementation of inherited abstract methods */

	@Override
	public void submit() throws ServletException, IOException
	{
		HttpServletRequest request = getRequest();
		HttpServletResponse response = getResponse();
		PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(request),null);
		audit.setAuthentication(ctx);

		try
		{
			// The login is checked before any lookup, so an anonymous caller never reaches
			// getByName.
			assertLoggedIn(ctx);
			ServiceLocator services = ServiceLocator.getInstance();
			DataService service = services.getDataServiceService().getByName(dataServiceId, ctx);

			// A null result sends a 404 and returns before any WSDL headers or body are written.
			if(service == null){
				audit.setFail();
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			audit.overrideMessages("",String.format("Cannot read connection '%s'",service.getName()));
			if (!service.isWebServiceType()) {
				// This exception is caught by the generic catch below and rethrown as a
				// ServletException.
				throw new HubRuntimeException("Data service is not a web service");
			}
			String soapPattern = service.getSOAPActionPattern();
			String version     = service.getVersion().toString();
			String endpoint    = service.getUrl();
			
			// Headers are set before the template starts writing the body.
			SOAPUtil.setWsdlResponseOK(response, WSDL_FILENAME);

			// This is a plain context rather than initContext(request), so the template sees only
			// the keys put here.
			VelocityContext context = new VelocityContext();
			context.put("runtimeTypesAsSchema", true);
			// Class objects are passed so the template can call the static helpers of these
			// utility classes.
			context.put("WSDLUtils",       WSDLUtils.class);
			context.put("XMLUtils",        XMLStringUtils.class);
			context.put("actionTemplate", soapPattern);
			context.put("serviceEndpoint", endpoint);
			
			getTemplateEngine().evaluate(WSDL_TEMPLATE_PREFIX + version + WSDL_TEMPLATE_SUFFIX, context, response);
		}
		catch (HubPermissionException e)
		{
			audit.setFail(e);
			handlePermissionsException(e);
		}
		catch (Exception e)
		{
			throw new ServletException("Error occurred trying to display the data service WSDL page.", e);
		}
	}

}
