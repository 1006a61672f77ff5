/*
 * Tests the encoders EncoderFactory hands out: a reversible one keyed by a key file, a
 * password-based one keyed by a passphrase and salt, and a one-way password encoder. The key
 * file's path is set through a system property before any test runs and cleared after all of them.
 */
package com.oracle.determinations.hub.encoding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EncoderFactoryTest {

    private static Path keyFile;

    @BeforeAll
    static void useTemporaryKeyFile() throws Exception {
        keyFile = Files.createTempDirectory("hubkey").resolve("opa_hub.key");
        // Must be set before any encoder is made, so the default encoder uses this temporary file.
        System.setProperty(EncoderFactory.KEY_FILE_PROPERTY, keyFile.toString());
    }

    @AfterAll
    static void clear() {
        System.clearProperty(EncoderFactory.KEY_FILE_PROPERTY);
    }

    @Test
    void storedSecretsDecodeOnlyWithTheirKey() throws Exception {
        DecodingEncoder encoder = EncoderFactory.getDefaultDecodingEncoder();
        String encoded = encoder.encodeToString("s3cret");
        assertNotEquals("s3cret", encoded);
        assertEquals("s3cret", encoder.decode(encoded));
        // keyFile was only a resolved path in a new folder, so its existence shows the factory
        // wrote the key there.
        assertTrue(Files.exists(keyFile), "the key is set up in the key file, not in the code");

        byte[] salt = EncoderFactory.getDecodedApplicationSalt(EncoderFactory.getEncodedApplicationSalt());
        DecodingEncoder appEncoder = EncoderFactory.getDecodingEncoderPBE("install key".toCharArray(), salt);
        assertEquals("s3cret", appEncoder.decode(appEncoder.encodeToString("s3cret")));
        // Text encoded with the key-file encoder cannot be decoded by the passphrase encoder, and
        // the failure is this specific exception rather than wrong text.
        assertThrows(HubIncorrectKeyEncodingException.class, () -> appEncoder.decode(encoded));
        // Same salt, different passphrase: decoding must fail the same way.
        assertThrows(HubIncorrectKeyEncodingException.class,
            () -> EncoderFactory.getDecodingEncoderPBE("other key".toCharArray(), salt).decode(appEncoder.encodeToString("x")));
    }

    @Test
    void passwordsAreSaltedHashes() throws Exception {
        Encoder encoder = EncoderFactory.getStandardEncoder();
        String first = encoder.encodeToString("Passw0rd123");
        // Two encodings of the same password differ, which shows each one is salted, yet compare
        // must still match the plain text against either.
        assertNotEquals(first, encoder.encodeToString("Passw0rd123"));
        assertTrue(encoder.compare(first, "Passw0rd123"));
        // Only the case of the first letter differs.
        assertFalse(encoder.compare(first, "passw0rd123"));
        // A string that is not an encoded password gives false rather than an exception.
        assertFalse(encoder.compare("not an encoded password", "Passw0rd123"));
    }
}
