/*
 * Runs each build strategy of HttpClientRequestBuilder against a local HTTP server. It checks that
 * the method, query, content type and body reach the server, and that the gzipped reply comes back
 * decompressed with its status and headers. Each test gets a fresh server on a free port. The
 * server echoes the request into its body, so asserting on that body checks what was sent.
 */
package com.oracle.determinations.util.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class HttpClientRequestBuilderTest {

    private HttpServer server;

    /** Echoes method, query, content type and body, gzipped, with status 201 (404 under /missing). */
    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String echo = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(body, StandardCharsets.UTF_8);
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                out.write(echo.getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.getResponseHeaders().add("X-Tag", "one");
            // Paths under /missing get 404, so the error test can check that the body is still
            // readable.
            int status = exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 201;
            // The length given is the compressed size, since the gzipped bytes are what is sent.
            exchange.sendResponseHeaders(status, gz.size());
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(gz.toByteArray());
            }
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        // Stopping with no delay frees the port at once for the next test.
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @ParameterizedTest
    @EnumSource(value = HttpClientRequestBuilder.BuildStrategy.class, names = {"APACHE", "JAVA_NET"})
    void postsBodyWithQueryAndReadsDecompressedResponse(HttpClientRequestBuilder.BuildStrategy strategy) throws IOException {
        try (HttpResponse response = new HttpClientRequestBuilder()
                .withBuildStrategy(strategy)
                .withMethod(HttpMethod.POST)
                .withLocation(url("/api"))
                .withQueryParameter("q", "a b")
                .withContentType(HttpContentType.TEXT)
                .withInputString("jwe-payload")
                .build()) {
            assertEquals(201, response.getResponseCode());
            assertEquals("one", response.getHeader("X-Tag"));
            assertEquals("one", response.getHeaders("X-Tag").iterator().next());
            try (InputStream in = response.getDecompressedInputStream()) {
                // The space in "a b" arrives encoded as a plus sign, and TEXT arrives with a UTF-8
                // charset parameter.
                assertEquals("POST q=a+b text/plain;charset=UTF-8 jwe-payload", read(in));
            }
        }
    }

    @ParameterizedTest
    @EnumSource(value = HttpClientRequestBuilder.BuildStrategy.class, names = {"APACHE", "JAVA_NET"})
    void errorStatusStillGivesTheBody(HttpClientRequestBuilder.BuildStrategy strategy) throws IOException {
        try (HttpResponse response = new HttpClientRequestBuilder()
                .withBuildStrategy(strategy)
                .withLocation(url("/missing"))
                .build()) {
            assertEquals(404, response.getResponseCode());
            try (InputStream in = response.getDecompressedInputStream()) {
                // The builder's default method is GET. With no query, content type or body,
                // getRawQuery and getFirst return null, which the echo writes as the text null,
                // followed by an empty body.
                assertEquals("GET null null ", read(in));
            }
        }
    }
}
