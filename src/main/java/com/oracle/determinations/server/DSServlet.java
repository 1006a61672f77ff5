package com.oracle.determinations.server;

import com.oracle.determinations.server.exceptions.CustomSoapFaultException;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.InvalidRequestException;
import com.oracle.determinations.server.exceptions.NoSuchServiceException;
import com.oracle.determinations.server.plugins.ServletContextRegisterArgs;
import com.oracle.determinations.server.plugins.events.DSEventHandler;
import com.oracle.determinations.server.plugins.events.OnRequestEvent;
import com.oracle.determinations.server.plugins.events.OnRequestEventHandler;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.soap.SoapWriter;
import com.oracle.determinations.server.util.templating.TemplateContext;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.logging.ActionCaptureServiceActionLogger;
import com.oracle.determinations.util.multitenant.OPACloudTenancy;
import com.oracle.determinations.util.multitenant.Tenant;
import com.oracle.determinations.util.multitenant.TenantSingletons;
import com.oracle.determinations.util.plugins.PluginRegistry;
import com.oracle.determinations.util.plugins.events.EventDispatcher;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p> Servlet implementing the DS Swagger and SOAP interfaces. Requests are delegated to the
 * per-tenant {@link DSServletTenant}.
 */
public final class DSServlet extends HttpServlet
{
    /**
     * Required because HttpServlet is Serializable; keep the value unchanged unless the serialized
     * form is meant to change.
     */
    private static final long serialVersionUID = 1238209846846882328L;
    private static final Logger log = LogManager.getLogger(DSServlet.class.getName());

    /**
     * Holds one tenant's servlet state: its context, event dispatcher and action logger. The outer
     * servlet looks up one instance per tenant through TenantSingletons and forwards each request
     * to it.
     */
    public static final class DSServletTenant
    {
        private DSServletContext dsCtx = null;
        private EventDispatcher eventDispatcher = null;
        private ActionCaptureServiceActionLogger actionLogger = null;
        public static final String ERROR_403_TEMPLATE = "pages/ErrorPage403.vm";

        /**
         * Constructor
         */
        public DSServletTenant(Tenant tenant)
        {
            //Start by creating the DS context object. This will perform all startup actions:
            // - instantiate the ServiceRegistry (and within it the ServletConfiguration and services).
            // - instantiate the RESTRegistry (and within it the REST resources).
            RuntimeConfigurationProvider provider = OPACloudTenancy.getTenancyProvider().getRuntimeConfigurationForTenant(tenant.getName());
            // Built first because the plugin registry and configuration read below come from this
            // context.
            dsCtx = new DSServletContext(provider);

            //Init the plugin registry.
            PluginRegistry pluginRegistry = dsCtx.getPluginRegistry();

            //instantiate the action logger
            ActionCaptureServiceActionLogger actionLogger = TenantSingletons.getTenantSingleton(tenant, ActionCaptureServiceActionLogger.class);
            this.actionLogger = actionLogger;
            actionLogger.updateConfiguration(provider.getACSConfiguration());
            // Re-applies the ACS configuration each time the provider reports an "acsconfig"
            // change. The callback reads the field, so it does nothing once destroy has run.
            provider.addListener("acsconfig", new Runnable()
            {
                @Override
                public void run()
                {
                    // Update the action logger with the new ACS Configuration
                    ActionCaptureServiceActionLogger current = DSServletTenant.this.actionLogger;
                    if (current != null)
                        current.updateConfiguration(provider.getACSConfiguration());

                }
            });

            //Init and activate the event handlers.
            Map<Class<?>, Class<?>> eventsAndHandlers = new HashMap<Class<?>, Class<?>>(1);
            // The map has one entry, so it is sized 1. A new event type needs its own entry here
            // before handlers for it can be registered.
            eventsAndHandlers.put(OnRequestEvent.class, OnRequestEventHandler.class);   //Only one type of event at this time.  OnRequestEvents are fired in processRequest()

            eventDispatcher = new EventDispatcher(eventsAndHandlers);

            ServletContextRegisterArgs args = new ServletContextRegisterArgs(dsCtx);
            // Handlers come from the context's plugin registry. This includes any environment
            // plugins that were added before the context was built.
            List<DSEventHandler> handlers = pluginRegistry.instantiatePlugins(DSEventHandler.class, args);

            for (DSEventHandler handler : handlers)
            {
                eventDispatcher.registerHandler(handler);
            }
        }


        /*
         * (non-Javadoc)
         * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
         */
        protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException
        {
            processRequest(httpServletRequest, httpServletResponse);
        }

        /*
         * (non-Javadoc)
         * @see javax.servlet.http.HttpServlet#doOptions(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
         */
        protected void doOptions(HttpServletRequest req, HttpServletResponse resp)
        {
            // The request is assumed to be a DSRequest. Only the "v2" service gets the
            // cross-origin headers; other OPTIONS requests get no extra headers.
            DSRequest dsRequest = (DSRequest)req;
            if (dsRequest.getServiceName().equals("v2"))
            {
                resp.addHeader("access-control-allow-origin", "*");
                resp.addHeader("access-control-allow-headers", "content-type");
            }
        }




        /*
         * (non-Javadoc)
         * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
         *      javax.servlet.http.HttpServletResponse)
         */
        protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
        {
            // GET and POST share one path; processRequest branches on the method itself.
            processRequest(httpServletRequest, httpServletResponse);
        }


        /**
         * Validate and process the request.  The processor could be any of the following:  Swagger, SOAP WSDL, service info pages, SOAP service.
         * @param httpServletRequest
         * @param httpServletResponse
         */
        private void processRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
        {
            DSRequest dsRequest = ((DSRequest)httpServletRequest);
            URI uri = dsRequest.getOPAURI();

            // Swagger requests return here, before the OnRequestEvent is fired, before the request
            // is logged, and outside the try block. Errors from them are never turned into SOAP
            // faults by this method.
            if (uri.getAction().equals("v2"))
            {
                SwaggerServiceHandler.handleSwaggerRequest(dsRequest, httpServletResponse, dsCtx);
                return;
            }

            // These defaults apply to any fault raised before a service is resolved. Once a SOAP
            // service is found, they are replaced by that service's time zone and target
            // namespace.
            TimeZone tz = TimeZone.getDefault();
            String errorNamespace = "http://oracle.com/determinations/server";

            try
            {
                log.info(dsRequest.getMethod() + " request: pathinfo=" + dsRequest.getPathInfo() + "; queryString=" + dsRequest.getQueryString() + "; contextPath="
                                + dsRequest.getContextPath());

                // perform pre-processing through the registered event handlers
                eventDispatcher.fireEvent(this, new OnRequestEvent(dsRequest));

                if (dsRequest.getMethod().equals("GET"))
                {
                    // Only these two exact spellings are matched; a query parameter such as "Wsdl"
                    // falls through to the action checks.
                    if (uri.hasQueryParam("wsdl") || uri.hasQueryParam("WSDL"))
                    {
                        // -------------------------------------------------------------------------
                        // Begin SOAP WSDL processing
                        NativeService service = dsCtx.getServiceRegistry().getService(dsRequest);

                        if (service == null)
                            throw new NoSuchServiceException(dsRequest.getRequestURI().substring(dsRequest.getVirtualContextPath().length()));

                        writeResponse(httpServletResponse, service.getWsdl().getWsdl(), "text/xml");

                        // end WSDL
                        // -------------------------------------------------------------------------
                    }
                    else if (uri.getAction().equals("index"))
                    {
                        // writes the default service info page
                        writeResponse(httpServletResponse,
                                        ServiceInfoPageWriter.writeDefaultPage(dsCtx, dsRequest.getDeploymentNamespace(), dsRequest.getVirtualContextPath()),
                                        "text/html");
                    }
                    else if (uri.getAction().equals("display"))
                    {
                        // writes a page with a list of the service endpoints
                        writeResponse(httpServletResponse,
                                        ServiceInfoPageWriter.writeDisplayServicesPage(dsCtx, dsRequest.getDeploymentNamespace(), uri.getRulebase(),
                                                        dsRequest.getVirtualContextPath()),
                                        "text/html");
                    }
                    else
                    {
                        // Any other GET action ends here and is reported as a SOAP fault.
                        throw new InvalidRequestException("Only WSDL requests are allowed via HTTP GET");
                    }

                }
                else if (dsRequest instanceof SOAPServiceRequest)
                {
                    SOAPServiceRequest serviceRequest = (SOAPServiceRequest)dsRequest;

                    // Get the NativeService that corresponds to this request
                    NativeService service = dsCtx.getServiceRegistry().getService(serviceRequest);

                    if (service == null)
                        throw new NoSuchServiceException(dsRequest.getRequestURI().substring(dsRequest.getVirtualContextPath().length()));

                    // Set before processing so that a failure inside the service is reported in
                    // that service's namespace and time zone.
                    errorNamespace = service.getTargetNamespace();
                    tz = service.getTimeZone();

                    // Logged before the service runs, so the action is recorded even if processing
                    // then fails.
                    logSoapACSAction(serviceRequest, uri.getRulebase());

                    // process request
                    SOAPServiceResponse r = service.processRequest(dsCtx, serviceRequest);
                    writeResponse(httpServletResponse, r);
                }
                else
                {
                    // A non-GET request that is not a SOAPServiceRequest is reported with the full
                    // request URI, context path included.
                    throw new NoSuchServiceException(dsRequest.getRequestURI());
                }
            }
            catch (Exception ex)
            {
                // log the error, then write a soap fault
                log.error("Error processing " + dsRequest.getMethod() + " request: pathinfo=" + dsRequest.getPathInfo() + " queryString=" + dsRequest.getQueryString()
                                + " contextPath=" + dsRequest.getContextPath(), ex);
                // Every exception, including ones from the event handlers, becomes a SOAP fault
                // with HTTP status 500.
                writeSOAPError(httpServletResponse, ex, tz, errorNamespace);
            }
        }

        /**
         * Log an ACS Action for a SOAP request
         * @param serviceRequest
         * @param deploymentName
         */
        private void logSoapACSAction(SOAPServiceRequest serviceRequest, String deploymentName)
        {
            // check if assess is enabled
            boolean isAssessAPIEnabled = dsCtx.getConfig().isAssessAPIEnabled();
            // log the SOAP request
            ACSLogger.logSOAPRequest(serviceRequest, deploymentName, isAssessAPIEnabled, actionLogger);
        }


        /**
         * Writes specified exception to the response in a SOAPFault packet.  If the exception is a CustomSoapFaultException, the faultCode,
         * faultMessage and fault detail provided on the CustomSoapFaultException will be used, otherwise the fault is built from the exception in the 'typ' namespace.
         * @param httpResponse
         * @param ex
         * @param tz
         * @param namespace
         */
        static void writeSOAPError(HttpServletResponse httpResponse, Exception ex, TimeZone tz, String namespace)
        {
            XMLStringBufferWriter xmlBody;
            // For a custom exception use the USER-DEFINED fault code and message.
            if (ex instanceof CustomSoapFaultException)
            {
                // A CustomSoapFaultException supplies its own code, message and detail. Any other
                // exception is written under the "typ" prefix, which is bound to the given
                // namespace below.
                xmlBody = SoapWriter.writeSoapFault(((CustomSoapFaultException)ex).getFaultCode(), ((CustomSoapFaultException)ex).getFaultMessage(),
                                ((CustomSoapFaultException)ex).getXwFaultDetail());
            }
            else
            {
                xmlBody = SoapWriter.writeSoapFault("typ", ex);
            }
            HashMap<String, String> namespaces = new HashMap<String, String>(1);
            namespaces.put("typ", namespace);

            String packet = SoapWriter.writeSoapPacket("en_US", tz, namespaces,
                            xmlBody);
            // The empty string is passed as the SOAP action, so the SOAPAction header of a fault
            // is an empty quoted string.
            writeResponse(httpResponse, new SOAPServiceResponse("", packet, HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
        }


        /**
         * Writes the SOAP response with its status and headers to the response stream.
         * @param httpResponse
         * @param serviceResponse
         */
        private static void writeResponse(HttpServletResponse httpResponse, SOAPServiceResponse serviceResponse)
        {
            // Status and headers must be set before any content is written. Once the buffer is
            // flushed the response is committed, and later changes have no effect.
            httpResponse.setStatus(serviceResponse.getResponseCode());
            httpResponse.setCharacterEncoding("UTF-8");
            httpResponse.setContentType(serviceResponse.getContentType());
            // These three headers together stop clients and proxies from caching the response.
            httpResponse.setHeader("Cache-Control", "no-cache, no-store");
            httpResponse.setHeader("Expires", "-1");
            httpResponse.setHeader("Pragma", "no-cache");

            // The action is wrapped in double quotes. For example, action urn:x gives the header
            // value "urn:x".
            httpResponse.addHeader("SOAPAction", String.format("\"%s\"", serviceResponse.getSoapAction()));

            for (String headerName : serviceResponse.getHeaderNames())
            {
                String headerVal = serviceResponse.getHeaderValue(headerName);
                log.info("Adding header name=" + headerName + " value=" + headerVal);
                // These headers are set after the defaults above. A service header with the same
                // name, such as Cache-Control, replaces the default.
                httpResponse.setHeader(headerName, headerVal);
            }

            writeToResponseStream(httpResponse, serviceResponse.getSoapContent());
        }


        /**
         * Writes the content with status 200 and the given content type to the response stream.
         * @param httpResponse
         * @param content
         * @param contentType
         */
        private static void writeResponse(HttpServletResponse httpResponse, String content, String contentType)
        {
            httpResponse.setStatus(HttpServletResponse.SC_OK);
            httpResponse.setCharacterEncoding("UTF-8");
            httpResponse.setContentType(contentType);
            httpResponse.setHeader("Cache-Control", "no-cache, no-store");
            httpResponse.setHeader("Expires", "-1");
            httpResponse.setHeader("Pragma", "no-cache");
            writeToResponseStream(httpResponse, content);
        }

        private static final int BUFFER_SIZE = 1024;

        /**
         * Writes the specified content to the response writer.
         * @param httpResponse
         * @param content
         * @throws DeterminationsServerException if writing fails
         */
        private static void writeToResponseStream(HttpServletResponse httpResponse, String content)
        {
            StringReader sr = new StringReader(content);

            char[] buff = new char[BUFFER_SIZE];
            int size;

            try
            {
                // Copies the content in chunks of at most BUFFER_SIZE characters. For example,
                // 2500 characters are written as 1024, 1024 and 452.
                while ((size = sr.read(buff, 0, BUFFER_SIZE)) != -1)
                {
                    httpResponse.getWriter().write(buff, 0, size);
                }

                httpResponse.getWriter().flush();
                // Commits the response, so nothing written after this can change the status or
                // headers.
                httpResponse.flushBuffer();
            }
            catch (Exception ex)
            {
                // Any read, write or flush failure is rethrown as DeterminationsServerException,
                // with the original exception kept as the cause.
                throw new DeterminationsServerException(ex.getMessage(), ex);
            }
        }


        /**
         * Generates the 403 error page.
         * @param ctx
         * @param contextRoot
         * @return the merged page content
         */
        public static String writeError403Page(DSServletContext ctx, String contextRoot)
        {
            TemplateContext tCtx = new TemplateContext();
            return ctx.getTemplateEngine().mergeTemplate(ERROR_403_TEMPLATE, tCtx);
        }

        public void destroy()
        {
            // Each field is released once and then set to null, so calling destroy a second time
            // does nothing.
            if (dsCtx != null)
            {
                dsCtx.destroy();
                dsCtx = null;
            }
            if (actionLogger != null)
            {
                actionLogger.shutdown();
                actionLogger = null;
            }
        }

    }





    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException
    {
        // Each call resolves the current tenant's DSServletTenant, so all request state is kept
        // per tenant rather than on this servlet.
        TenantSingletons.<DSServletTenant>getTenantSingleton(DSServletTenant.class).doGet(httpServletRequest, httpServletResponse);
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException
    {
        TenantSingletons.<DSServletTenant>getTenantSingleton(DSServletTenant.class).doPost(httpServletRequest, httpServletResponse);
    }

    protected void doOptions(HttpServletRequest req, HttpServletResponse resp)
    {
        TenantSingletons.<DSServletTenant>getTenantSingleton(DSServletTenant.class).doOptions(req, resp);
    }


    @Override
    public void destroy()
    {
        // Only tenant instances that already exist are destroyed; the base class is shut down
        // after them.
        for (DSServletTenant tenant : TenantSingletons.<DSServletTenant>getExistingSingletons(DSServletTenant.class))
            tenant.destroy();

        super.destroy();
    }
}
