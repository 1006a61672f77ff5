package com.oracle.determinations.server;

import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.InvalidRequestException;
import com.oracle.determinations.server.exceptions.NoSuchServiceException;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.util.soap.SoapUtils;
import com.oracle.determinations.server.util.xml.XmlStringWriter;

import java.io.IOException;
import java.io.StringReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet implementation for  the Oracle Determinations
 *
 * This servlet accepts xml request via a POST operations and responds with xml responses.
 * HTTP GET serves WSDL documents and the default page.
 *
 */
public final class DSServlet extends HttpServlet
{
    private static final Logger log = Logger.getLogger( DSServlet.class.getName() );
    
    /**
     * Servlet context
     */
    private DSServletContext dsCtx = null;
    
    /**
     * Buffer size for writing the response content.
     */
    private static final int BUFFER_SIZE = 1024;
    
    /**
     * A GET serves either a service WSDL or the default page. Every failure is reported as a SOAP
     * fault, not as an HTTP error status.
     */
    @Override
	protected void doGet(HttpServletRequest httpServletRequest,
                         HttpServletResponse httpServletResponse)
            throws ServletException, IOException
    {
        try
        {
            log.info("GET request: pathinfo=" + httpServletRequest.getPathInfo() +
                    " queryString=" + httpServletRequest.getQueryString() +
                    " contextPath=" + httpServletRequest.getContextPath());

            // The context is built on the first GET or POST, from the web application's real path.
            // getSession() also creates an HTTP session if none exists.
            synchronized (this) {
                if (dsCtx == null) {
                    dsCtx = new DSServletContext(httpServletRequest.getSession().getServletContext().getRealPath("/"));
                }
            }

            ServiceRequest request = new ServiceRequest(dsCtx, httpServletRequest);

            // Special case of wsdl
            if(isWSDLAction(httpServletRequest)) {

            	// WSDL requests are resolved against the registered service for the request's
            	// service URI.
            	DSServicePlugin service = dsCtx.getServiceRegistry().getService(request.getServiceURI());
            	// Generating the WSDL response
                if(service== null) {
                    log.error("No service registered for service endpoint: " + request.getServiceURI());
                    throw new NoSuchServiceException(request.getServiceURI());
                }
                this.writeResponse(httpServletResponse, service.getWsdl().getWsdl(request), "text/xml");

            } else {
                // Only an empty or "/" service URI serves the default page. Any other non-WSDL GET
                // is rejected.
                if(!request.getServiceURI().equals("") && !request.getServiceURI().equals("/") ) {
                    log.error("Invalid get request:" + httpServletRequest.getRequestURI());
                    throw new InvalidRequestException("Only WSDL requests are allowed via HTTP GET");
                }

                // Printing default page.
                this.writeResponse(httpServletResponse, DefaultPageWriter.writeDefaultPage(this.dsCtx,
                		httpServletRequest.getContextPath()), "text/html");
            }

        } catch (Exception ex)
        {
            log.error("can not process get request: pathinfo=" + httpServletRequest.getPathInfo() +
                    " queryString=" + httpServletRequest.getQueryString() +
                    " contextPath=" + httpServletRequest.getContextPath(), ex);
            writeError(httpServletResponse, ex);
        }
    }

	/**
	 * A POST is always dispatched to the service registered for the request's service URI. The
	 * plugin builds the whole response.
	 */
	@Override
	protected void doPost(HttpServletRequest httpServletRequest,
                          HttpServletResponse httpServletResponse)
            throws ServletException, IOException
    {
        try
        {
            log.info("POST request: pathinfo=" + httpServletRequest.getPathInfo() +
                    " queryString=" + httpServletRequest.getQueryString() +
                    " contextPath=" + httpServletRequest.getContextPath());

            synchronized (this) {
                if (dsCtx == null) {
                    dsCtx = new DSServletContext(httpServletRequest.getSession().getServletContext().getRealPath("/"));
                }
            }

            ServiceRequest request = new ServiceRequest(dsCtx, httpServletRequest);

            DSServicePlugin service = dsCtx.getServiceRegistry().getService(request.getServiceURI());
            // Processing the service request
            if(service== null) {
                log.error("No service registered for service endpoint: " + request.getServiceURI());
                throw new NoSuchServiceException(request.getServiceURI());
            }
            // The plugin's response supplies the content type, SOAPAction header and body that
            // writeResponse copies out.
            ServiceResponse r = service.processRequest(dsCtx,request);
            this.writeResponse(httpServletResponse, r);

        }
        catch ( Exception ex)
        {
            log.error("can not process POST request: pathinfo=" + httpServletRequest.getPathInfo() +
                    " queryString=" + httpServletRequest.getQueryString() +
                    " contextPath=" + httpServletRequest.getContextPath(), ex);
            // Failures reach the client as a SOAP fault body with status 200.
            writeError(httpServletResponse, ex);
        }
    }

    /**
     * Checks if we are processing a wsdl action.
     *
     * @param request HTTP request
     * @return True if request is a WSDL request, false if otherwise
     */
    private boolean isWSDLAction(HttpServletRequest request) {
    	// This matches "?wsdl", "?a=1&WSDL" and "?wsdl=x", but not "?wsdlx" or the mixed-case
    	// "?Wsdl".
    	return (request.getParameter("wsdl") != null ) || (request.getParameter("WSDL") != null) ||
    		((request.getQueryString() != null) && (request.getQueryString().matches(".*(^|\\&)(wsdl|WSDL)($|=|\\&).*")));
    }

    /**
     * Writes an error using SOAP fault coding.
     *
     * @param httpResponse HTTP response
     * @param ex Exception to process
     */
    private void writeError(HttpServletResponse httpResponse, Exception ex)
    {
        // The fault uses the fixed "typ" prefix, along with the configuration's default language
        // and time zone.
        XmlStringWriter xmlBody = SoapUtils.writeSoapFault("typ",ex);
        ServiceResponse response = new ServiceResponse("",SoapUtils.writeSoapPacket(
        		this.dsCtx.getConfig().getDefaultLanguage(),
        		this.dsCtx.getConfig().getTimeZone(),
        		"typ", "http://oracle.com/determinations/server", xmlBody));
        writeResponse(httpResponse, response);
    }

	/**
	 * Writes a service response to the servlet response.
	 *
	 * @param serviceResponse Service response
	 * @param httpResponse Servlet HTTP response
	 */
    private void writeResponse(HttpServletResponse httpResponse, ServiceResponse serviceResponse) {
    	// Status is always 200, even for faults written by writeError, so clients must inspect the
    	// body to detect errors.
    	httpResponse.setStatus(HttpServletResponse.SC_OK);
        httpResponse.setCharacterEncoding("UTF-8");
        httpResponse.setContentType(serviceResponse.getContentType());
        httpResponse.addHeader("SOAPAction", serviceResponse.getSoapAction());
        writeToResponseStream(httpResponse, serviceResponse.getSoapContent());
    }

    /**
     * Writes some content to the response to the servlet response.
     *
     * @param httpResponse HTTP response
     * @param content Content to write to the servlet response
     * @param contentType Content type
     */
    private void writeResponse(HttpServletResponse httpResponse, String content, String contentType) {
        httpResponse.setStatus(HttpServletResponse.SC_OK);
        httpResponse.setCharacterEncoding("UTF-8");
        httpResponse.setContentType(contentType);
        writeToResponseStream(httpResponse, content);
    }
    /**
     * Processes the details of writing the response string to the servlet response.
     *
     * @param strResponse Servlet response
     * @param content String representing the response content
     */
    private void writeToResponseStream(HttpServletResponse strResponse, String content) {
        // Content is copied in BUFFER_SIZE chunks; 2500 characters are written as 1024, 1024 and
        // 452.
        StringReader sr = new StringReader(content);
        char[] buff = new char[ BUFFER_SIZE ];
        int size;
        try {
    		while ((size=sr.read(buff, 0, BUFFER_SIZE))!=-1) {
    			strResponse.getWriter().write(buff, 0, size);
    		}
        	strResponse.getWriter().flush();
        	strResponse.flushBuffer();
        } catch (Exception ex) {
        	// A write failure is rethrown unchecked. When this happens while writing a fault, it
        	// propagates out of doGet or doPost.
        	throw new DeterminationsServerException(ex.getMessage(),ex);
        }
    }
    @Override
	public void destroy() {
    	// Nothing is torn down if no request ever created the context. The registry is destroyed
    	// before the interview engine it is bound to.
    	if(this.dsCtx != null) {
    		this.dsCtx.getServiceRegistry().destroy();
    		this.dsCtx.getInterviewEngine().destroy();
    	}
    	super.destroy();
    }
}
