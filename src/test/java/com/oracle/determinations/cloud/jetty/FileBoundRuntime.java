package com.oracle.determinations.cloud.jetty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.server.Server;

import com.oracle.determinations.cloud.runtime.ServiceCloudTenancyProvider;
import com.oracle.determinations.util.configuration.FileRuntimeConfigProvider;
import com.oracle.determinations.util.configuration.RuntimeACSConfiguration;
import com.oracle.determinations.util.configuration.RuntimeBackplaneClient;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeDataServices;
import com.oracle.determinations.util.configuration.RuntimeDeployments;
import com.oracle.determinations.util.multitenant.OPACloudTenancy;
import com.oracle.determinations.web.util.CloudRuntimeConfigurationProvider;

/**
 * Starts the web runtime launcher for the webapp tests. The hub that would hand the webapps their
 * configuration is not started: it comes from the single-tenant file provider of util.configuration
 * over a folder of policy model zips (each test model folder zipped on the fly), bound in place of
 * the hub.
 */
public final class FileBoundRuntime {

    /** The hub-bound provider with the file provider's configuration in place of the hub's. */
    static final class FileBoundProvider extends CloudRuntimeConfigurationProvider {
        private final FileRuntimeConfigProvider files;

        FileBoundProvider(FileRuntimeConfigProvider files) {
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

    private FileBoundRuntime() {
    }

    /**
     * Zips each named model folder of the given test resource folder into dir, binds the file
     * provider over dir in place of the hub and starts the launcher on a free port.
     */
    public static Server start(RuntimeConfigurationProperties props, File dir, String resourceFolder, String... models)
            throws Exception {
        for (String model : models) {
            zip(Paths.get(resourceFolder, model), new File(dir, model + ".zip"));
        }
        return start(new FileRuntimeConfigProvider(props, dir.getAbsolutePath()));
    }

    /** Binds the file provider in place of the hub and starts the launcher on a free port. */
    public static Server start(FileRuntimeConfigProvider files) throws Exception {
        OPACloudTenancy.setTenancyProvider(new ServiceCloudTenancyProvider(new FileBoundProvider(files)), false);
        return Launcher.start(0);
    }

    public static void stop(Server server) throws Exception {
        server.stop();
        OPACloudTenancy.setTenancyProvider(null, false);
    }

    public static void zip(Path folder, File zipFile) throws Exception {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
                Stream<Path> paths = Files.walk(folder)) {
            for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                zos.putNextEntry(new ZipEntry(folder.relativize(p).toString().replace('\\', '/')));
                zos.write(Files.readAllBytes(p));
                zos.closeEntry();
            }
        }
    }
}
