/*
 * Turns the engine test model folder into zip bytes in memory and can replace, drop or add entries
 * on the way. It also loads the result as a Rulebase, and read returns one model file as text so
 * tests can edit it and pass it back to zip.
 */
package com.oracle.determinations.engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the test policy model in src/test/resources/engine/model (test helper).
 */
public final class EngineTestModel
{
    private EngineTestModel()
    {
    }

    /**
     * Found from the classpath location of rulebase.xml, so the resources must be a folder on
     * disk, not inside a jar.
     */
    public static Path modelDir()
    {
        try
        {
            return Paths.get(EngineTestModel.class.getResource("/engine/model/rulebase.xml").toURI()).getParent();
        }
        catch (URISyntaxException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    /** The model as zip bytes, with entries replaced or added by name (content null drops one). */
    public static byte[] zip(String... overrides) throws IOException
    {
        Path dir = modelDir();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir))
        {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            for (Path f : files)
            {
                String name = dir.relativize(f).toString().replace(File.separatorChar, '/');
                String override = null;
                boolean overridden = false;
                // overrides is read as name, content pairs, and a name given twice takes the
                // content of its last pair. An odd count fails with an index error, in the second
                // loop at the latest.
                for (int i = 0; i < overrides.length; i += 2)
                {
                    if (overrides[i].equals(name)) {overridden = true; override = overrides[i + 1];}
                }
                // A null content leaves that model file out of the zip.
                if (overridden && override == null) {continue;}
                zip.putNextEntry(new ZipEntry(name));
                zip.write(overridden ? override.getBytes("UTF-8") : Files.readAllBytes(f));
            }
            // Names with content that are not files in the model folder are appended after the
            // model's own files. Null content for such a name adds nothing, and the same new name
            // given twice makes ZipOutputStream throw on the duplicate entry.
            for (int i = 0; i < overrides.length; i += 2)
            {
                if (overrides[i + 1] != null && !Files.exists(dir.resolve(overrides[i])))
                {
                    zip.putNextEntry(new ZipEntry(overrides[i]));
                    zip.write(overrides[i + 1].getBytes("UTF-8"));
                }
            }
        }
        return bytes.toByteArray();
    }

    public static String read(String name) throws IOException
    {
        return new String(Files.readAllBytes(modelDir().resolve(name)), "UTF-8");
    }

    public static Rulebase load() throws IOException
    {
        // With no overrides, the zip holds the model folder unchanged.
        return RulebaseLoader.loadRulebase(zip());
    }
}
