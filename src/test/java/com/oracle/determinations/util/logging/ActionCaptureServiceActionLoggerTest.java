/*
 * Checks that the action-capture logger ignores records while unconfigured, then, once given an
 * output directory and a limit of two records per file, writes each logged action as one
 * tab-separated line and starts a new file after two records. The three records logged after
 * configuration therefore end up as two files holding three lines in all. Shutdown is called
 * before the files are read.
 */
package com.oracle.determinations.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.util.configuration.RuntimeACSConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActionCaptureServiceActionLoggerTest {

    private static LogRecord record(String verb) {
        LogRecord r = new LogRecord("determinations-server", "12.2", "web-service", verb);
        r.setDeploymentName("calc");
        // The tab inside the user agent must not split the line: the test expects it as a space in
        // field 12.
        r.setUserAgent("agent\twith tab");
        return r;
    }

    @Test
    void writesOneLinePerActionAndRollsFilesByRecordCount(@TempDir Path dir) throws IOException {
        ActionCaptureServiceActionLogger logger = new ActionCaptureServiceActionLogger();
        // This record is logged before configuration, so it must not reach any file.
        logger.logAction(record("ignored"));
        assertFalse(logger.isEnabled());

        logger.updateConfiguration(RuntimeACSConfiguration.builder()
                .setOutputDirectory(dir.toString()).setOutputRecordsPerFile(2).setInstanceId("i1").setBillingId("b").build());
        assertTrue(logger.isEnabled());
        logger.logAction(record("assess"));
        logger.logAction(record("list"));
        logger.logAction(record("save"));
        logger.shutdown();

        File[] files = dir.toFile().listFiles();
        // listFiles returns no fixed order, so sorting by path keeps the line order the same on
        // every run.
        Arrays.sort(files);
        assertEquals(2, files.length);
        List<String> lines = new ArrayList<String>();
        for (File f : files)
            lines.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
        assertEquals(3, lines.size());
        // A limit of -1 keeps trailing empty fields, so the field indexes below stay fixed.
        String[] fields = lines.get(0).split("\t", -1);
        assertEquals("b", fields[1]);
        assertEquals("assess", fields[6]);
        assertEquals("calc", fields[7]);
        assertEquals("agent with tab", fields[12]);
    }
}
