/*
 * Runs three command-line mains in the same JVM and checks what they print, capturing standard
 * output through output(). The generator must print an eight-character password holding a
 * lowercase letter, an uppercase letter, a digit and a symbol. The lookup gets a list file of
 * uppercase SHA-1 hex hashes with counts, one of which is the hash of a known password. The lister
 * gets a small zip and must print each entry name, with the project file followed by its product
 * version cut to three parts.
 */
package com.oracle.determinations.hub.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The hub's utility programs, run through their mains: the password generator, the breached
 * password lookup on a local list, and the project archive lister.
 */
class HubUtilityMainsTest {

    /**
     * A main body that may throw checked exceptions, so output() can pass them on to the test.
     */
    interface Main {
        void run() throws Exception;
    }

    static String output(Main main) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on and UTF-8 is used here and again when decoding on return, so what is
        // captured reads back unchanged.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            main.run();
        } finally {
            // Restored in finally so that a main that throws does not leave System.out pointing at
            // the buffer for later tests.
            System.setOut(old);
        }
        return out.toString("UTF-8");
    }

    @Test
    void passwordGeneratorPrintsAPasswordOfEveryCharacterClass() throws Exception {
        String password = output(() -> PasswordGenerator.main(new String[0])).trim();
        assertEquals(8, password.length(), password);
        assertTrue(password.matches(".*[a-z].*") && password.matches(".*[A-Z].*") && password.matches(".*[0-9].*")
            && password.matches(".*[!@#%&*.,+-].*"), password);
    }

    @Test
    void pwnedPasswordsCountsTheEntryOfItsPasswordInTheGivenList(@TempDir Path dir) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-1").digest("Passw0rd!".getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02X", b));
        }
        Path list = dir.resolve("pwned.txt");
        // The first line does not match and comes before the real one, so the lookup must scan
        // past it. The second holds the test password's hash with count 3861493, which must appear
        // as "Matches: 3861493".
        Files.write(list, ("0000000A1D3B2C4F0E8F9AB3C2D1E0F9A8B7C6D5:99\n" + hex + ":3861493\n").getBytes(StandardCharsets.US_ASCII));
        assertTrue(output(() -> PwnedPasswords.main(new String[] { list.toString() })).contains("Matches: 3861493"));
    }

    @Test
    void projectUtilListsTheArchiveWithTheProjectsVersion(@TempDir Path dir) throws Exception {
        Path zip = dir.resolve("project.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("project/Benefits.xprj"));
            out.write("<project product-version=\"12.2.17.350\"/>".getBytes(StandardCharsets.UTF_8));
            // An entry with no content, which is expected to be listed by name only.
            out.putNextEntry(new ZipEntry("project/output/rulebase.zip"));
        }
        String listing = output(() -> OPAProjectUtil.main(new String[] { zip.toString() }));
        assertTrue(listing.contains("project/Benefits.xprj: 12.2.17"), listing);
        assertTrue(listing.contains("project/output/rulebase.zip"), listing);
    }
}
