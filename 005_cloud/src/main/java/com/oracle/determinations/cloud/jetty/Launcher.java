package com.oracle.determinations.cloud.jetty;

import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web runtime: embedded Jetty with the health handler and each webapp whose
 * WEB-INF/web.xml is on the classpath under webapps/&lt;context&gt;/. The port comes from the system
 * property opa.port or the environment variable OPA_PORT (default 8080).
 */
public class Launcher {

    static final String[] WEBAPPS = { "opa-hub", "determinations-server", "web-determinations" };

    public static Server start(int port) throws Exception {
        Server server = new Server(port);
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        ClassLoader loader = Launcher.class.getClassLoader();

        for (String name : WEBAPPS) {
            URL webXml = loader.getResource("webapps/" + name + "/WEB-INF/web.xml");
            if (webXml == null) {
                continue;
            }
            WebAppContext context = new WebAppContext();
            context.setContextPath("/" + name);
            context.setBaseResource(Resource.newResource(loader.getResource("webapps/" + name + "/")));
            context.setParentLoaderPriority(true);
            context.setThrowUnavailableOnStartupException(true);
            contexts.addHandler(context);
        }

        server.setHandler(new HandlerList(new HealthHandler(), contexts));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        String port = System.getProperty("opa.port", System.getenv().getOrDefault("OPA_PORT", "8080"));
        start(Integer.parseInt(port)).join();
    }
}
