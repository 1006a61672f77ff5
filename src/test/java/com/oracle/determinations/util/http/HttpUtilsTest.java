/*
 * Checks how HttpUtils parses Accept-Encoding, Accept and ETag header values and how it picks a
 * quality value for an encoding or media type. selectQValue returns a QValueResult holding the q
 * of the most specific matching token and its specificity as a component count. compareTo then
 * ranks two candidates.
 */
package com.oracle.determinations.util.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class HttpUtilsTest {

    private static final HttpUtils.EncodingQ GZIP = HttpUtils.EncodingQ.makeEncodingQ("gzip");
    private static final HttpUtils.EncodingQ IDENTITY = HttpUtils.EncodingQ.makeEncodingQ("identity");

    @Test
    void acceptEncodingMostSpecificTokenDecides() {
        List<HttpUtils.EncodingQ> enc = HttpUtils.tokenizeAcceptEncoding("*;q=0.5, gzip;q=0.8, identity;q=0");
        QValueResult gzip = HttpUtils.selectQValue(GZIP, enc);
        // gzip matches both * and gzip. The named token counts 2 components and beats the
        // wildcard's 1, so q is 0.8 rather than 0.5.
        assertEquals(2, gzip.getComponents());
        assertEquals(0.8f, gzip.getQ());
        QValueResult identity = HttpUtils.selectQValue(IDENTITY, enc);
        assertTrue(gzip.compareTo(identity) > 0);

        QValueResult wild = HttpUtils.selectQValue(GZIP, HttpUtils.tokenizeAcceptEncoding("*"));
        assertEquals(1, wild.getComponents());
        // No token matches gzip, so the result has 0 components and q 0.
        QValueResult none = HttpUtils.selectQValue(GZIP, HttpUtils.tokenizeAcceptEncoding("deflate, br"));
        assertEquals(0, none.getComponents());
        assertEquals(0f, none.getQ());
    }

    @Test
    void identityIsAcceptableUnlessExcluded() {
        List<HttpUtils.EncodingQ> gzipOnly = HttpUtils.tokenizeAcceptEncoding("gzip");
        // With only gzip listed, identity ranks level with gzip. Once gzip has q=0, identity ranks
        // above it, and only a wildcard with q=0 drops identity's q to 0.
        assertEquals(0, HttpUtils.selectQValue(GZIP, gzipOnly).compareTo(HttpUtils.selectQValue(IDENTITY, gzipOnly)));
        List<HttpUtils.EncodingQ> noGzip = HttpUtils.tokenizeAcceptEncoding("gzip;q=0");
        assertTrue(HttpUtils.selectQValue(GZIP, noGzip).compareTo(HttpUtils.selectQValue(IDENTITY, noGzip)) < 0);
        assertEquals(0f, HttpUtils.selectQValue(IDENTITY, HttpUtils.tokenizeAcceptEncoding("*;q=0")).getQ());
    }

    @Test
    void acceptHeaderRangesAndBestQ() {
        List<HttpUtils.MimeQ> accepts = HttpUtils.tokenizeAcceptHeader("application/*;q=0.4, application/zip;q=0.9, */*;q=0.1");
        assertEquals(0.9f, HttpUtils.selectBestQ("application/zip", accepts));
        assertEquals(0.4f, HttpUtils.selectBestQ("application/json", accepts));
        assertEquals(0.1f, HttpUtils.selectBestQ("text/html", accepts));
        // application/zip matches all three ranges. The exact type counts 3 components, so its q
        // of 0.9 is taken over 0.4 and 0.1.
        QValueResult zip = HttpUtils.selectQValue(HttpUtils.MimeQ.makeMimeQ("application/zip"), accepts);
        assertEquals(3, zip.getComponents());
        // a tie in q prefers neither
        List<HttpUtils.MimeQ> tie = HttpUtils.tokenizeAcceptHeader("application/zip;q=0.5, application/json;q=0.5");
        assertEquals(0, HttpUtils.selectQValue(HttpUtils.MimeQ.makeMimeQ("application/zip"), tie)
                .compareTo(HttpUtils.selectQValue(HttpUtils.MimeQ.makeMimeQ("application/json"), tie)));
    }

    @Test
    void etagListsLoseQuotesAndWeakPrefix() {
        // Commas inside quotes are kept, while the W/ prefix, the quotes and the spaces around
        // entries are dropped.
        assertEquals(Arrays.asList("abc", "d,e", "f"), HttpUtils.tokenizeETag("\"abc\", W/\"d,e\" ,\"f\""));
    }

    @Test
    void etagOfBufferIsSha256HexAndKeepsPosition() {
        ByteBuffer data = ByteBuffer.wrap("abc".getBytes(StandardCharsets.US_ASCII));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                HttpUtils.createETagFromByteBuffer(data));
        // Hashing must leave the buffer's position at 0, so the bytes are read without being
        // consumed.
        assertEquals(0, data.position());
    }
}
