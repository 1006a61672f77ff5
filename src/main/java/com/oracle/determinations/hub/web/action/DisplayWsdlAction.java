/*
 * Serves the hub's own WSDL and fills in its SOAP address from the URL of the current request.
 * submit rejects a request whose decoded path info is not blank, so only the bare endpoint path
 * receives the WSDL.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.hub.util.WebUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

public class DisplayWsdlAction extends Action {
    /**
     * Rendered as a Velocity template despite the .wsdl extension.
     */
    private static final String WSDL_TEMPLATE = "hub/wsdl/opahub.wsdl";
    private static final String WSDL_FILENAME = "hub.wsdl";

    @Override
    public void submit() throws ServletException, IOException {
        HttpServletRequest request = getRequest();
        HttpServletResponse response = getResponse();

        String pathInfo = WebUtil.getDecodedUTF8URL(request, false);
        // Whitespace-only path info counts as empty and is accepted.
        if (pathInfo != null && pathInfo.trim().length() > 0) {
            throw new ServletException("DisplayWsdlAction called with incorrect pathInfo (should be empty)");
        }

        // getRequestURL has scheme, host, port and path but no query string, so the WSDL points
        // back at the endpoint it was fetched from.
        String soapAddress = request.getRequestURL().toString();

        SOAPUtil.setWsdlResponseOK(response, WSDL_FILENAME);

        // A fresh context, so soapAddress is the only value the template receives.
        VelocityContext context = new VelocityContext();

        context.put("soapAddress", soapAddress);

        getTemplateEngine().evaluate(WSDL_TEMPLATE, context, getResponse());
    }
}
