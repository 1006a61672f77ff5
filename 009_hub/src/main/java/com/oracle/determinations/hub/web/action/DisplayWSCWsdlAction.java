/*
 * Renders a WSDL for one web-service data service, chosen by id at construction, from a Velocity
 * template selected by the service's version. submit builds a permission context from the session
 * token, requires a login, loads the service and answers 404 when it is absent. A service that is
 * not a web-service type is rejected. The SOAP action pattern and endpoint URL go into a fresh
 * context, together with the WSDLUtils and XMLStringUtils classes for the template to call. The
 * audit set up in the constructor is refined as the request proceeds, and permission failures are
 * audited before the base class handles them.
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
import com.oracle.determinations.hub.webservice.WSDLUtils;
import com.oracle.determinations.util.xml.XMLStringUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

public class DisplayWSCWsdlAction extends Action {
    /**
     * Template path is prefix + version + suffix; a version string "12.2" gives
     * "connector-plugin/wsdl/12.2/wsdl.vm".
     */
    private static final String WSDL_TEMPLATE_PREFIX = "connector-plugin/wsdl/";
    private static final String WSDL_TEMPLATE_SUFFIX = "/wsdl.vm";
    /**
     * Download file name handed to SOAPUtil when the response headers are set.
     */
    private static final String WSDL_FILENAME = "web-service-connector.wsdl";

    private final int dataServiceId;
    private Audit audit;

    public DisplayWSCWsdlAction(int dataServiceId) {
        this.dataServiceId = dataServiceId;
        // The audit starts with an empty success message and a generic failure message, and gets
        // the object id straight away so that failures before the service loads still identify the
        // connection.
        audit = new Audit(
                "",
            "Cannot read connection",
            AuditObjectType.CONNECTION,
            AuditOperation.READ
        );
        audit.setObjectID(dataServiceId);

        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException {
        HttpServletRequest request = getRequest();
        HttpServletResponse response = getResponse();

        // A null second argument means the context is not scoped to any project name.
        PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(request), null);
        audit.setAuthentication(ctx);

        try {
            //need to get data service by id and then render the associated template
            assertLoggedIn(ctx);

            DataService service = ServiceLocator.getInstance().getDataServiceService().getById(dataServiceId, ctx);

            // A missing service is audited as a failure and answered with 404, returning before
            // any WSDL headers are written.
            if (service == null) {
                audit.setFail();
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // Once the service is known, the failure message names the connection instead of the
            // generic text.
            audit.overrideMessages("", String.format("Cannot read connection '%s'",service.getName()));

            if (!service.isWebServiceType()) {
                // This is not a HubPermissionException, so the generic catch below turns it into a
                // ServletException.
                throw new HubRuntimeException("Data service is not a web service");
            }

            String soapPattern = service.getSOAPActionPattern();
            String version = service.getVersion().toString();
            String endpoint = service.getUrl();

            SOAPUtil.setWsdlResponseOK(response, WSDL_FILENAME);

            // A plain new context, not initContext(request), so the template sees only the values
            // put below.
            VelocityContext context = new VelocityContext();

            context.put("runtimeTypesAsSchema", true);
            context.put("WSDLUtils", WSDLUtils.class);
            context.put("XMLUtils", XMLStringUtils.class);
            context.put("actionTemplate", soapPattern);
            context.put("serviceEndpoint", endpoint);

            getTemplateEngine().evaluate(WSDL_TEMPLATE_PREFIX +  version + WSDL_TEMPLATE_SUFFIX, context, response);
        } catch (HubPermissionException hpe) {
            audit.setFail(hpe);
            handlePermissionsException(hpe);
        } catch (Exception e) {
            // Any other failure, including an IOException from sendError or template evaluation,
            // is wrapped in a ServletException.
            throw new ServletException("Error occurred trying to display the data service WSDL page.", e);
        }
    }
}
