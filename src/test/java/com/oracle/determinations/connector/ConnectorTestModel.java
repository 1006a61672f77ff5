/*
 * Builds policy model zips for the connector tests and opens them. write copies every file under
 * the interview model resource folder and adds or replaces entries. engine opens that folder as an
 * interview engine's deployment folder, and rulebase opens one zip as an InterviewRulebase. Tests
 * call write first, then engine on the same folder, then rulebase for the named zip, and both of
 * the later calls read what write left on disk.
 */
package com.oracle.determinations.connector;

import com.oracle.determinations.interview.engine.EngineConfiguration;
import com.oracle.determinations.interview.engine.InterviewEngine;
import com.oracle.determinations.interview.engine.InterviewEngineFactory;
import com.oracle.determinations.interview.engine.InterviewRulebase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The interview test model (src/test/resources/interview/model) with connector entries added,
 * deployed to a folder an interview engine reads (test helper).
 */
public final class ConnectorTestModel
{
    private ConnectorTestModel() {}

    /** The bytes of a test resource. */
    public static byte[] resource(String name) throws IOException
    {
        // Class.getResourceAsStream resolves the name, so a leading slash means the classpath
        // root. A missing resource gives null, which is turned into an IOException here.
        try (InputStream in = ConnectorTestModel.class.getResourceAsStream(name))
        {
            if (in == null)
                throw new IOException("no resource " + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Writes dir/name.zip: the model with the given entries added (entry name to content). */
    public static void write(Path dir, String name, Map<String, byte[]> entries) throws IOException
    {
        Path root;
        try
        {
            // Paths.get on the resource URI works only while the test resources sit in a directory
            // on disk. For a resource inside a jar it throws FileSystemNotFoundException.
            root = Paths.get(ConnectorTestModel.class.getResource("/interview/model/rulebase.xml").toURI()).getParent();
        }
        catch (URISyntaxException ex)
        {
            throw new IOException(ex);
        }
        Files.createDirectories(dir);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve(name + ".zip")));
             Stream<Path> walk = Files.walk(root))
        {
            // Sorting gives the copied entries the same order on every run.
            List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            for (Path f : files)
            {
                // Zip entry names use forward slashes whatever the platform separator is, so they
                // match keys such as interview-theme/resources/TestConnectorData.xlsx.
                String entry = root.relativize(f).toString().replace(File.separatorChar, '/');
                // A model file whose name is also a key in entries is skipped here and written
                // from entries below. Each name therefore appears once, with the given content
                // winning.
                if (entries.containsKey(entry))
                    continue;
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
            // Given entries are written after all model files, in the map's iteration order.
            for (Map.Entry<String, byte[]> e : entries.entrySet())
            {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
    }

    /** An interview engine over the models in dir. */
    public static InterviewEngine engine(Path dir, Path tmp)
    {
        EngineConfiguration config = new EngineConfiguration(dir.toAbsolutePath().toString());
        // Points plugin lookup at tmp/no-plugins, a folder that nothing here creates.
        config.setPluginBaseDirectory(tmp.resolve("no-plugins").toString());
        return InterviewEngineFactory.createInstance(config);
    }

    /** The policy model dir/name.zip, as a deployment named name. */
    public static InterviewRulebase rulebase(Path dir, String name) throws IOException
    {
        // The stream is closed as soon as the constructor returns, so it cannot be read from
        // afterwards.
        try (InputStream in = Files.newInputStream(dir.resolve(name + ".zip")))
        {
            return new InterviewRulebase(name, name, in);
        }
    }
}
