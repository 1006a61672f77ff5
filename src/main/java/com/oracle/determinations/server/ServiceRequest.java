/*
 * Wraps an incoming HTTP service call, extracting up front what the service layer needs. That is
 * the context path, the decoded context-relative service URI, the SOAPAction header without its
 * quotes, the servlet base URL and the whole body read as UTF-8. The body is read once in the
 * constructor, so later readers go through getRequestContents or getRequestContentsAsStream. The
 * other accessors, including the session methods, delegate to the wrapped HttpServletRequest and
 * reflect its state at call time.
 */
package com.oracle.determinations.server;

import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.plugins.DSSecurityProvider;
import com.oracle.determinations.server.util.HttpSessionUtil;
import com.oracle.determinations.server.util.encoding.UTF8EncodingUtils;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public final class ServiceRequest
{
   //
   // Constants
   //

   public static final String SOAP_ACTION_PARAM = "SOAPAction";

   //
   // Fields
   //

   private String contextPath;

   /**
    * This is the request URI with the context path removed and then URI-decoded, e.g. context
    * '/ds' and '/ds/display/Child%20Care' give '/display/Child Care'.
    */
   private String serviceURI;

   /**
    * This is the header value with at most one leading and one trailing double quote removed; it
    * is null when the header is absent.
    */
   private String soapAction;

   private String requestContents;

   private DSServletContext ctx;

   private HttpServletRequest httpRequest;

   /**
    * This is the request URL cut back to the end of the context path, without a trailing slash;
    * getAbsoluteServiceURL uses it as the base.
    */
   private String servletURL;

   //
   // Property Fields
   //

   private final DSSecurityProvider securityProvider;

   //
   // Constructors
   //

   ServiceRequest(final DSServletContext context,
                  final HttpServletRequest request,
                  final DSSecurityProvider securityProvider)
   {
      this.securityProvider = securityProvider;
      contextPath = request.getContextPath();
      // The context path is stripped before decoding, so its length is matched against the raw,
      // still-encoded URI.
      serviceURI = UTF8EncodingUtils.decodeURI(request.getRequestURI().substring(contextPath.length()));
      soapAction = request.getHeader(SOAP_ACTION_PARAM);

      // The two ends are checked separately, so an unbalanced quote is still dropped, e.g.
      // '"urn:x' becomes 'urn:x'.
      if (soapAction != null)
      {
         // remove the quotes enclosing the SOAPAction, if present
	      if (soapAction.startsWith("\""))
            soapAction = soapAction.substring(1);
	      if (soapAction.endsWith("\""))
            soapAction = soapAction.substring(0, soapAction.length() - 1);
      }


      ctx = context;
      httpRequest = request;

      String requestURL = httpRequest.getRequestURL().toString();
      // The trailing slash is dropped here because the URI below is trimmed the same way, and the
      // two lengths must line up for the final cut.
      if (requestURL.endsWith("/"))
         requestURL = requestURL.substring(0, requestURL.length() - 1);

      // Strip the context path, treating "/" as an empty context path.
      String requestContextPath = httpRequest.getContextPath();

      if (requestContextPath.equals("/"))
         requestContextPath = "";

      // With a root context nothing is stripped, so the whole request URI is later cut from the
      // end of the URL.
      String requestURI = (contextPath.equals("") || contextPath.equals("/")) ? httpRequest.getRequestURI() :
                                                                                httpRequest.getRequestURI().substring(requestContextPath.length());

      // A bare '/' becomes empty, so the whole URL becomes the servlet URL.
      if (requestURI.equals("/"))
         requestURI = "";
      else if (requestURI.endsWith("/"))
         requestURI = requestURI.substring(0, requestURI.length() - 1);

      servletURL = requestURL.substring(0 , requestURL.length() - requestURI.length());

      try
      {
         // This consumes the servlet input stream, so nothing else can read the raw body
         // afterwards. Any failure becomes a DeterminationsServerException and aborts
         // construction.
         requestContents = StreamUtils.toUTF8String(request.getInputStream());
      }
      catch (final Exception ex)
      {
         throw new DeterminationsServerException("Could not decode request: " + ex.getMessage(), ex);
      }
   }

   //
   // Property Access
   //

   public String getContextPath()
   {
      return contextPath;
   }

   public String getServiceURI()
   {
      return serviceURI;
   }

   public String getSoapAction()
   {
      return soapAction;
   }

   public String getRequestContents()
   {
      return requestContents;
   }

   public DSServletContext getServletContext()
   {
      return ctx;
   }

   /**
    * A new stream is built from the stored string on each call, so the body can be read more than
    * once.
    */
   public InputStream getRequestContentsAsStream()
   {
      try
      {
         return StreamUtils.fromUTF8String(requestContents);
      }
      catch (final Exception ex)
      {
         throw new DeterminationsServerException(ex);
      }
   }

   public DSSecurityProvider getSecurityProvider()
   {
      return securityProvider;
   }

   public String servletURL()
   {
      return servletURL;
   }

   public String getLocalAddr()
   {
      return httpRequest.getLocalAddr();
   }

   public int getLocalPort()
   {
      return httpRequest.getLocalPort();
   }

   public String getRemoteAddr()
   {
      return httpRequest.getRemoteAddr();
   }

   public String getHeader(final String key)
   {
      return httpRequest.getHeader(key);
   }

   public String getRequestURL()
   {
      return httpRequest.getRequestURL().toString();
   }

   /**
    * getSession() creates a session when none exists, so this call starts one for a sessionless
    * request; hasSession checks without that side effect.
    */
   public String getSessionId()
   {
      return httpRequest.getSession().getId();
   }

   public String getAbsoluteServiceURL(String uri)
   {
      return UTF8EncodingUtils.makeAbsoluteEncodedURL(servletURL, uri);
   }
   
   public boolean hasSession()
   {
      // getSession(false) returns null instead of creating a session.
      return httpRequest.getSession(false) != null;
   }

   public Object getSessionAttribute(String key)
   {
      HttpSession session = this.httpRequest.getSession(false);
      return session == null ? null : session.getAttribute(key);
   }

   public void setSessionAttribute(String key, Object value)
   {
      // Like removeSessionAttribute, this uses getSession(), so it creates a session if the
      // request has none.
      this.httpRequest.getSession().setAttribute(key, value);
   }

   public HttpServletRequest getHttpRequest()
   {
      return httpRequest;
   }


   public void removeSessionAttribute(String key)
   {
      this.httpRequest.getSession().removeAttribute(key);
   }

   public void bounceSession()
   {
      HttpSessionUtil.invalidateAndCreateSession(this.httpRequest);
   }
}
