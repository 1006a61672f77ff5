/*
 * Runs the local scanner client's main against a real clamd started just for this test, with a
 * signature database built here, and checks the printed answers for -h, -v, a clean file and an
 * infected file. The helper main swaps System.out to capture what the client prints. The test is
 * skipped where the daemon or scanner binaries are missing.
 */
package com.oracle.determinations.hub.clamav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The local virus scanner client's main against Debian's clamd and clamdscan (packages
 * clamav-daemon and clamdscan), with a signature database of one made-up signature: ping,
 * version, and a clean and an infected file. The client's setting, the scanner command, is a
 * script that points clamdscan at this clamd.
 */
class ClamAVLocalClientTest {

    /**
     * System.out is restored in finally even when the client throws. The captured text is trimmed
     * so that trailing newlines do not affect the equality checks.
     */
    static String main(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            ClamAVLocalClient.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString("UTF-8").trim();
    }

    @Test
    void pingVersionAndScans(@TempDir Path dir) throws Exception {
        assumeTrue(new File("/usr/sbin/clamd").canExecute() && new File("/usr/bin/clamdscan").canExecute(),
            "clamav-daemon and clamdscan are not installed");
        // The marker is plain ASCII, so its hex spelling matches the bytes written into the
        // infected file exactly.
        String marker = "TEST-SIGNATURE-OF-THE-HUB-SCANNER";
        StringBuilder hex = new StringBuilder();
        for (byte b : marker.getBytes(StandardCharsets.US_ASCII)) {
            // Two lowercase hex digits per byte; for example 'T' (0x54) becomes 54.
            hex.append(String.format("%02x", b));
        }
        Files.createDirectory(dir.resolve("db"));
        // In the .ndb line the signature name is followed by target type 0 (any file), offset *
        // (anywhere in the file) and the hex body.
        Files.write(dir.resolve("db/test.ndb"), ("Hub.Test.Signature:0:*:" + hex + "\n").getBytes(StandardCharsets.US_ASCII));
        Path conf = dir.resolve("clamd.conf");
        // Foreground yes keeps clamd as this child process, so destroy below stops it. The socket
        // lives in the temporary folder, so separate runs do not share it.
        Files.write(conf, ("LocalSocket " + dir.resolve("clamd.sock") + "\nDatabaseDirectory " + dir.resolve("db")
            + "\nForeground yes\n").getBytes(StandardCharsets.US_ASCII));
        Path scanner = dir.resolve("clamdscan.sh");
        // exec replaces the shell with clamdscan and passes every argument on, so the client gets
        // clamdscan's own output and exit status.
        Files.write(scanner, ("#!/bin/sh\nexec /usr/bin/clamdscan --config-file=" + conf + " \"$@\"\n").getBytes(StandardCharsets.US_ASCII));
        assertTrue(scanner.toFile().setExecutable(true));
        Path clean = Files.write(dir.resolve("clean.txt"), "a clean file\n".getBytes(StandardCharsets.US_ASCII));
        Path infected = Files.write(dir.resolve("infected.txt"), ("x " + marker + " y\n").getBytes(StandardCharsets.US_ASCII));

        // Output goes to a log file rather than a pipe, so clamd never blocks on unread output.
        Process clamd = new ProcessBuilder("/usr/sbin/clamd", "-c", conf.toString()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("clamd.log").toFile()).start();
        try {
            // Waits for clamd to create its socket, for at most 300 tries of 100 ms, about 30
            // seconds. If the socket never appears, the loop just ends and the checks below fail.
            for (int i = 0; i < 300 && !Files.exists(dir.resolve("clamd.sock")); i++) {
                Thread.sleep(100);
            }
            assertEquals("true", main(scanner.toString(), "-h"));
            assertTrue(main(scanner.toString(), "-v").startsWith("ClamAV "));
            assertEquals("Ok", main(scanner.toString(), clean.toString()));
            // clamd adds .UNOFFICIAL to the names of signatures loaded from an unsigned local
            // database.
            assertEquals("Found: Hub.Test.Signature.UNOFFICIAL", main(scanner.toString(), infected.toString()));
        } finally {
            // waitFor after destroy ensures clamd has exited before the temporary folder is
            // removed.
            clamd.destroy();
            clamd.waitFor();
        }
    }
}
