package com.oracle.determinations.web.platform.servlet;

import com.oracle.determinations.cloud.jetty.FileBoundRuntime;
import com.oracle.determinations.util.configuration.FileRuntimeConfigProvider;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
        return start(props, Files.createTempDirectory("web-models").toFile(), models);
    }

    /** As start, in a folder that may hold other models already (see variant). */
    static WebTestServer start(RuntimeConfigurationProperties props, File dir, String... models) throws Exception
    {
        Server server = FileBoundRuntime.start(props, dir, "src/test/resources/web", models);
        // the interview session lives in the servlet session: keep its cookie between calls
        CookieHandler.setDefault(new CookieManager());
        return new WebTestServer(server);
    }

    /** As start, over a file provider that the test made (with the data services its models use). */
    static WebTestServer start(FileRuntimeConfigProvider files) throws Exception
    {
        Server server = FileBoundRuntime.start(files);
        CookieHandler.setDefault(new CookieManager());
        return new WebTestServer(server);
    }

    /**
     * Zips a test model (src/test/resources/web/model) into dir/name.zip with entries changed: one
     * mapped to text is written with it (added if new), one mapped to null is left out.
     */
    static void variant(File dir, String model, String name, Map<String, String> changes) throws IOException
    {
        Path root = Paths.get("src/test/resources/web", model);
        Map<String, byte[]> entries = new TreeMap<>();
        try (Stream<Path> files = Files.walk(root))
        {
            for (Path p : (Iterable<Path>)files.filter(Files::isRegularFile)::iterator)
                entries.put(root.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
        }
        for (Map.Entry<String, String> c : changes.entrySet())
        {
            if (c.getValue() == null)
                entries.remove(c.getKey());
            else
                entries.put(c.getKey(), c.getValue().getBytes(StandardCharsets.UTF_8));
        }
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(dir, name + ".zip"))))
        {
            for (Map.Entry<String, byte[]> e : entries.entrySet())
            {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue());
                zos.closeEntry();
            }
        }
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
