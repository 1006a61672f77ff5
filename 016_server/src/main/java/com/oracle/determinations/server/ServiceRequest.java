/*
 * Captures one HTTP call to the server as plain strings: the context path, the decoded service
 * path after it, the SOAPAction header with one surrounding quote trimmed from each end, and the
 * full body read as UTF-8 text. The body is read once in the constructor, so callers get it
 * through getRequestContents or a fresh stream from getRequestContentsAsStream rather than the
 * servlet input stream. The base servlet URL is derived from the request URL by cutting off the
 * service path.
 */
package com.oracle.determinations.server;

import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.util.encoding.UTF8EncodingUtils;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Public holder for all the information about a Server Request; such as Request Contents, Request End Point etc.
 */
public final class ServiceRequest
{
	public static final String SOAP_ACTION_PARAM = "SOAPAction";

	private String contextPath;
	private String serviceURI;
	private String soapAction;
    private String requestContents;

    private DSServletContext ctx;
    private HttpServletRequest httpRequest;
    private String servletURL;

    ServiceRequest(DSServletContext context, HttpServletRequest request)
    {
        contextPath  = request.getContextPath();
        // Strips the context path prefix, then decodes what remains; for example context /ds and
        // URI /ds/assess/x give /assess/x.
        serviceURI   = UTF8EncodingUtils.decodeURI(request.getRequestURI().substring(contextPath.length()));
        soapAction   = request.getHeader(SOAP_ACTION_PARAM);
        
        if (soapAction != null) {
			// The two quotes are checked independently, so a value with only a leading or only a
			// trailing quote is still trimmed on that side.
			if (soapAction.startsWith("\"")) {
				soapAction = soapAction.substring(1);
			}

			if (soapAction.endsWith("\"")) {
				soapAction = soapAction.substring(0,soapAction.length() - 1);
			}
		}
        
        this.ctx = context;
        this.httpRequest = request;
        this.servletURL = getServletURL();
        
        try      
        {
            // Consumes the servlet input stream; any read or decode failure becomes a
            // DeterminationsServerException carrying the cause.
            this.requestContents=StreamUtils.toUTF8String(request.getInputStream());
        }
        catch (Exception ex)
        {
            throw new DeterminationsServerException(
                    "Could not Decode Request"+ ex.getMessage(), ex);
        }
    }

    public String getContextPath() {
        return contextPath;
    }

    public String getServiceURI() {
        return serviceURI;
    }
	
	public String getSoapAction() {
		return soapAction;
	}

    public String getRequestContents() {
        return requestContents;
    }
    public DSServletContext getServletContext() {
        return ctx;
    }
    public InputStream getRequestContentsAsStream()
    {
        try {
            // Builds a new stream from the stored text on each call, so the body can be read more
            // than once.
            return StreamUtils.fromUTF8String(requestContents);
        }
        catch(Exception ex) {
            throw new DeterminationsServerException(ex);
        }
    }
    
    public String servletURL() {
    	return servletURL;
    }

    /**
     * Drops a trailing slash from the request URL, then cuts off as many characters as the service
     * path after the context path has. For example host/ds/assess/x with context /ds gives uri
     * /assess/x and leaves host/ds.
     */
    private String getServletURL() {
        		String servletURL = httpRequest.getRequestURL().toString();
            
        		if (servletURL.endsWith("/")) {
        			servletURL = servletURL.substring(0,servletURL.length() - 1);
        		}
        
        		 String contextPath = httpRequest.getContextPath();
            
        		 // A context path of "/" is treated as empty, so the whole URI counts as the
        		 // service path.
        		 if (contextPath.equals("/")) {
        			 contextPath = "";
            }
        
        		 String uri = httpRequest.getRequestURI().substring(contextPath.length());
            
        		// A bare "/" path leaves the URL as it is; otherwise a trailing slash is dropped
        		// to match the slash already removed from the URL.
        		if (uri.equals("/")) {
        			uri = "";
            }
            else if (uri.endsWith("/")) {
            	uri = uri.substring(0,uri.length() - 1);
            }
         
            servletURL = servletURL.substring(0,servletURL.length() - uri.length());

            return servletURL;
    }
    
    public String getAbsoluteServiceURL(String uri) {
    	// Recomputes the base URL from the request instead of using the stored field, then joins
    	// uri to it through UTF8EncodingUtils.
    	return UTF8EncodingUtils.makeAbsoluteEncodedURL(getServletURL(),uri);
    }
}
