/*
 * Each test writes a properties file into a JUnit temporary folder, runs the encrypter on it, and
 * then inspects the raw text or reads it back through SiebelProperties.
 */
package com.oracle.determinations.web.siebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.web.siebel.configuration.encrypter.SiebelPropertiesEncrypter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The encrypter rewrites username and password encrypted; the adaptor's properties read them back
 * in clear, and a second run leaves the file alone.
 */
public class SiebelPropertiesEncrypterTest
{
    @TempDir
    Path dir;

    @Test
    public void encryptsUsernameAndPasswordInPlace() throws Exception
    {
        File file = dir.resolve("siebel-data-adapter.properties").toFile();
        Files.write(file.toPath(), "username=SADMIN\npassword=s3cret\nURL=http://127.0.0.1:1/\nbenefits.configName=C1\n"
            .getBytes(StandardCharsets.UTF_8));

        // The rewrite happens in place: the same path is read back, with no separate output file.
        new SiebelPropertiesEncrypter(file.getPath()).replacePropertiesFile();
        String encrypted = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertFalse(encrypted.contains("SADMIN"), encrypted);
        assertFalse(encrypted.contains("s3cret"), encrypted);
        assertTrue(encrypted.contains("benefits.configName=C1"), encrypted);

        // getTestInstance reads the rewritten file, so decryption is checked against the exact
        // text the encrypter produced; getConfiguration("benefits") returns benefits.configName.
        SiebelProperties props = SiebelProperties.getTestInstance(file);
        assertEquals("SADMIN", props.getUsername());
        assertEquals("s3cret", props.getPassword());
        assertEquals("C1", props.getConfiguration("benefits"));

        new SiebelPropertiesEncrypter(file.getPath()).replacePropertiesFile();
        // The text must match byte for byte, so values that are already encrypted are recognised
        // and not encrypted a second time.
        assertEquals(encrypted, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void refusesAFileWithOnlyOneValueEncrypted() throws Exception
    {
        File file = dir.resolve("half.properties").toFile();
        // The static encrypt produces an encrypted username while the password stays plain, and
        // replacePropertiesFile must throw on this mix.
        Files.write(file.toPath(), ("username=" + SiebelPropertiesEncrypter.encrypt("SADMIN") + "\npassword=plain\n")
            .getBytes(StandardCharsets.UTF_8));
        assertThrows(RuntimeException.class, () -> new SiebelPropertiesEncrypter(file.getPath()).replacePropertiesFile());
        // The constructor itself rejects a path with no file behind it, before any rewrite is
        // tried.
        assertThrows(IllegalArgumentException.class, () -> new SiebelPropertiesEncrypter(dir.resolve("none").toString()));
    }
}
