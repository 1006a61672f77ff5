package com.oracle.determinations.web.platform.servlet;

import com.oracle.determinations.cloud.jetty.FileBoundRuntime;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Starts the web runtime launcher for the web interview tests. The hub that would hand the web
 * interviews their configuration is not started: the configuration comes from the file provider of
 * util.configuration over a folder of policy model zips (each test model under
 * src/test/resources/web zipped on the fly), bound in place of the hub.
 */
final class WebTestServer
{
    final Server server;
    final int port;

    private WebTestServer(Server server)
    {
        this.server = server;
        this.port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
    }

    static WebTestServer start(RuntimeConfigurationProperties props, String... models) throws Exception
    {
        File dir = Files.createTempDirectory("web-models").toFile();
        Server server = FileBoundRuntime.start(props, dir, "src/test/resources/web", models);
        // the interview session lives in the servlet session: keep its cookie between calls
        CookieHandler.setDefault(new CookieManager());
        return new WebTestServer(server);
    }

    void stop() throws Exception
    {
        FileBoundRuntime.stop(server);
        CookieHandler.setDefault(null);
    }

    /** An HTTP exchange: the status, the body and its content type. */
    static final class Reply
    {
        final int status;
        final byte[] bytes;
        final String contentType;

        Reply(int status, byte[] bytes, String contentType)
        {
            this.status = status;
            this.bytes = bytes;
            this.contentType = contentType;
        }

        String body()
        {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * A request to a path of this server (a path starting with the web application's context path,
     * or one relative to it).
     */
    Reply call(String method, String path, String contentType, String body, String... headers) throws Exception
    {
        String url = path.startsWith("http") ? path
                     : "http://127.0.0.1:" + port + (path.startsWith("/web-determinations") ? "" : "/web-determinations") + path;
        HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(false);
        for (int i = 0; i + 1 < headers.length; i += 2)
            c.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null)
        {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream os = c.getOutputStream())
            {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (in != null)
        {
            try (InputStream is = in)
            {
                is.transferTo(bos);
            }
        }
        return new Reply(status, bos.toByteArray(), c.getContentType());
    }

    Reply post(String path, String json, String... headers) throws Exception
    {
        return call("POST", path, "application/json", json, headers);
    }

    Reply get(String path) throws Exception
    {
        return call("GET", path, null, null);
    }
}
