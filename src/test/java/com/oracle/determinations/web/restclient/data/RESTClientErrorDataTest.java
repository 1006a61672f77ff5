/*
 * Feeds RESTClientErrorData a fixed 400 response twice. The keys type, status, title and detail
 * are read even when an array of objects under an unknown key comes between them, and the escaped
 * quotes in the title come back as plain quotes. A body cut off before a value still keeps what
 * was read before the cut.
 */
package com.oracle.determinations.web.restclient.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.http.HttpResponse;

/**
 * The REST client reads an error body through the streaming JSON reader: the known keys are
 * taken and unknown values and structures are skipped.
 */
class RESTClientErrorDataTest {

    /**
     * The status is always 400 and Content-Type is the only header answered. Each getInputStream
     * call returns a new stream over the same UTF-8 bytes, so the body can be read from the start
     * more than once.
     */
    private static HttpResponse response(final String contentType, final String body) {
        return new HttpResponse() {
            public HttpMethod getRequestMethod() { return HttpMethod.GET; }
            public int getResponseCode() { return 400; }
            public InputStream getInputStream() { return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)); }
            public String getResponseMessage() { return "Bad Request"; }
            public String getHeader(String key) { return "Content-Type".equals(key) ? contentType : null; }
            public void close() { }
        };
    }

    @Test
    void errorBodyIsReadAndUnknownContentSkipped() {
        RESTClientErrorData data = new RESTClientErrorData();
        data.parseResponse(response("application/json; charset=utf-8",
            "{\"type\":\"t\",\"o:errorDetails\":[{\"x\":[1,2]}],\"status\":400,\"title\":\"Bad \\\"name\\\"\","
                + "\"detail\":\"d\"}"));
        assertEquals(400, data.getResponseCode());
        assertEquals("t", data.getErrorType());
        assertEquals("Bad \"name\"", data.getTitle());
        assertEquals("d", data.getDetail());

        RESTClientErrorData truncated = new RESTClientErrorData();
        // The text stops right after the detail key, so detail has no value while title, read
        // before it, must survive; parseResponse must not throw here.
        truncated.parseResponse(response("application/json", "{\"title\":\"kept\",\"detail\":"));
        assertEquals("kept", truncated.getTitle());
        assertNull(truncated.getDetail());
    }
}
