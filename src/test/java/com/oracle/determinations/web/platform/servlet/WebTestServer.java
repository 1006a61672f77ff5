package com.oracle.determinations.web.platform.servlet;

import com.oracle.determinations.cloud.jetty.Launcher;
import com.oracle.determinations.cloud.runtime.ServiceCloudTenancyProvider;
import com.oracle.determinations.util.configuration.FileRuntimeConfigProvider;
import com.oracle.determinations.util.configuration.RuntimeACSConfiguration;
import com.oracle.determinations.util.configuration.RuntimeBackplaneClient;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeDataServices;
import com.oracle.determinations.util.configuration.RuntimeDeployments;
import com.oracle.determinations.util.multitenant.OPACloudTenancy;
import com.oracle.determinations.web.util.CloudRuntimeConfigurationProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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
    /** The hub-bound provider with the file provider's configuration in place of the hub's. */
    static final class FileBoundProvider extends CloudRuntimeConfigurationProvider
    {
        private final FileRuntimeConfigProvider files;

        FileBoundProvider(FileRuntimeConfigProvider files)
        {
            this.files = files;
        }

        @Override public boolean isBound() { return true; }
        @Override public RuntimeBackplaneClient getBackplaneClient() { return files.getBackplaneClient(); }
        @Override public RuntimeConfigurationProperties getRuntimeConfiguration() { return files.getRuntimeConfiguration(); }
        @Override public RuntimeACSConfiguration getACSConfiguration() { return files.getACSConfiguration(); }
        @Override public RuntimeDeployments getDeployments() { return files.getDeployments(); }
        @Override public RuntimeDataServices getDataServices() { return files.getDataServices(); }
        @Override public void refresh() { }
        @Override public InputStream loadPolicyModel(String identifier) { return files.loadPolicyModel(identifier); }
        @Override public void addListener(String configKey, Runnable listener) { }
        @Override public void removeListener(String configKey, Runnable listener) { }
    }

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
        for (String model : models)
            zip(Paths.get("src/test/resources/web/" + model), new File(dir, model + ".zip"));
        FileRuntimeConfigProvider files = new FileRuntimeConfigProvider(props, dir.getAbsolutePath());
        OPACloudTenancy.setTenancyProvider(new ServiceCloudTenancyProvider(new FileBoundProvider(files)), false);
        // the interview session lives in the servlet session: keep its cookie between calls
        CookieHandler.setDefault(new CookieManager());
        return new WebTestServer(Launcher.start(0));
    }

    void stop() throws Exception
    {
        server.stop();
        OPACloudTenancy.setTenancyProvider(null, false);
        CookieHandler.setDefault(null);
    }

    static void zip(Path folder, File zipFile) throws Exception
    {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
             Stream<Path> paths = Files.walk(folder))
        {
            for (Path p : (Iterable<Path>)paths.filter(Files::isRegularFile)::iterator)
            {
                zos.putNextEntry(new ZipEntry(folder.relativize(p).toString().replace('\\', '/')));
                zos.write(Files.readAllBytes(p));
                zos.closeEntry();
            }
        }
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
