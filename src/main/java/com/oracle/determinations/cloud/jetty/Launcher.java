package com.oracle.determinations.cloud.jetty;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.core.config.Configurator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web runtime: embedded Jetty with the health handler and each webapp whose
 * WEB-INF/web.xml is on the classpath under webapps/&lt;context&gt;/ and whose listener, filter and
 * servlet classes are all built (the hub also needs its database, see below). The port comes from
 * the system property opa.port or the environment variable OPA_PORT (default 8080).
 */
public class Launcher {

    static final Pattern CLASS_ELEMENT = Pattern.compile("<(?:listener|filter|servlet)-class>\\s*([\\w.$]+)\\s*<");

    static final String HUB = "opa-hub";

    static final String HUB_JDBC = "hub.jdbc";

    static final String[] WEBAPPS = { HUB, "determinations-server", "web-determinations" };

    public static Server start(int port) throws Exception {
        Server server = new Server(port);
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        ClassLoader loader = Launcher.class.getClassLoader();
        URI logConfig = null;

        for (String name : WEBAPPS) {
            URL webXml = loader.getResource("webapps/" + name + "/WEB-INF/web.xml");
            if (webXml == null || !classesBuilt(webXml, loader)) {
                continue;
            }
            // The hub keeps everything in its database: it joins when the hub.jdbc environment
            // variable that its ServiceLocator reads names one, or when the system property
            // opa.hub is true because the host hands the hub its database another way.
            if (HUB.equals(name) && System.getenv(HUB_JDBC) == null && !Boolean.getBoolean("opa.hub")) {
                System.err.println("Launcher: " + name + " left out, no database set in " + HUB_JDBC);
                continue;
            }
            WebAppContext context = new WebAppContext();
            context.setContextPath("/" + name);
            context.setBaseResource(Resource.newResource(loader.getResource("webapps/" + name + "/")));
            context.setParentLoaderPriority(true);
            context.setThrowUnavailableOnStartupException(true);
            contexts.addHandler(context);
            URL webappLogConfig = loader.getResource("webapps/" + name + "/WEB-INF/classes/log4j2.xml");
            if (webappLogConfig != null) {
                logConfig = webappLogConfig.toURI();
            }
        }
        // The webapps share this JVM's classes and so one log configuration: the one that the last
        // webapp ships in WEB-INF/classes, where its own class loader would find it.
        if (logConfig != null) {
            Configurator.reconfigure(logConfig);
        }

        server.setHandler(new HandlerList(new HealthHandler(), contexts));
        server.start();
        return server;
    }

    /**
     * True when every class that the web.xml names as a listener, filter or servlet can be loaded.
     */
    static boolean classesBuilt(URL webXml, ClassLoader loader) throws IOException {
        String text;
        try (InputStream in = webXml.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = CLASS_ELEMENT.matcher(text);
        while (m.find()) {
            try {
                Class.forName(m.group(1), false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                System.err.println("Launcher: " + webXml + " left out, class not built: " + m.group(1));
                return false;
            }
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        String port = System.getProperty("opa.port", System.getenv().getOrDefault("OPA_PORT", "8080"));
        start(Integer.parseInt(port)).join();
    }
}
