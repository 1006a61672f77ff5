/*
 * Starts the web server with two copies of the Benefits model, launches a headless Chromium and
 * drives it over a WebSocket with DevTools protocol commands. Each command takes an id from a
 * shared counter and parks a future in pending. The socket listener completes the future whose id
 * a reply carries, so send can block for the answer. The parameterized test opens each model,
 * checks the error for the mandatory income, fills in answers and follows the screens to the
 * outcome. Because the page renders asynchronously, it polls with evaluate.
 */
package com.oracle.determinations.web.platform.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The HTML interview in a headless Chromium, driven through its DevTools protocol: the first screen
 * renders, answers submit, the outcome shows. Skipped when no Chromium is installed.
 */
public class HtmlInterviewBrowserTest
{
    private static WebTestServer server;
    private static Process browser;
    private static WebSocket socket;
    /**
     * Command ids; each send takes the next one, so replies can be matched to their commands.
     */
    private static final AtomicInteger ids = new AtomicInteger();
    /**
     * Futures awaiting replies, keyed by command id. The listener thread removes and completes
     * them while the test thread adds them, hence a concurrent map.
     */
    private static final Map<Integer, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();

    @BeforeAll
    public static void start() throws Exception
    {
        File exe = null;
        // Each executable path found replaces the previous one, so the last usable entry in this
        // list wins.
        for (String name : new String[] { "/usr/bin/chromium-headless-shell", "/usr/bin/chromium", "/usr/bin/google-chrome" })
            if (new File(name).canExecute())
                exe = new File(name);
        // Without a browser the assumption aborts setup, and the tests are reported as skipped
        // rather than failed.
        Assumptions.assumeTrue(exe != null, "no Chromium installed");

        // Benefits runs as the JSON interview that the page renders; without its appearance.json
        // the same model is the HTML form interview that the server renders
        File models = Files.createTempDirectory("web-models").toFile();
        WebTestServer.variant(models, "Benefits", "BenefitsForm",
                              Collections.singletonMap("interview-theme/configuration/appearance.json", null));
        server = WebTestServer.start(RuntimeConfigurationProperties.builder().build(), models, "Benefits");
        // Port 0 lets Chromium choose a free debugging port and announce it in its output. Error
        // output is merged into the stream read below, so that announcement is found whichever
        // stream carries it. A fresh profile directory keeps runs apart.
        browser = new ProcessBuilder(exe.getPath(), "--headless", "--no-sandbox", "--disable-gpu", "--remote-debugging-port=0",
                                     "--user-data-dir=" + Files.createTempDirectory("chromium"), "about:blank")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(browser.getInputStream()));
        String line;
        String devtools = null;
        // Reads output until the announcement line and takes the browser's WebSocket address from
        // it.
        while (devtools == null && (line = out.readLine()) != null)
            if (line.contains("DevTools listening on "))
                devtools = line.substring(line.indexOf("ws://"));
        URI ws = URI.create(devtools);
        HttpClient http = HttpClient.newHttpClient();
        // The /json/list endpoint on the same host and port lists the targets. Page and Runtime
        // commands must go to a page target's debugger URL.
        JSONArray targets = new JSONArray(http.send(HttpRequest.newBuilder(URI.create("http://" + ws.getAuthority() + "/json/list")).build(),
                                                    HttpResponse.BodyHandlers.ofString()).body());
        String page = null;
        for (int i = 0; i < targets.length(); i++)
            if ("page".equals(targets.getJSONObject(i).getString("type")))
                page = targets.getJSONObject(i).getString("webSocketDebuggerUrl");
        socket = http.newWebSocketBuilder().buildAsync(URI.create(page), new WebSocket.Listener()
        {
            // Accumulates a message that arrives in several frames until the frame marked last
            // completes it.
            private final StringBuilder text = new StringBuilder();

            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last)
            {
                text.append(data);
                if (last)
                {
                    JSONObject message = new JSONObject(text.toString());
                    text.setLength(0);
                    // Browser events carry no id and are ignored, as are replies no future waits
                    // for.
                    if (message.has("id") && pending.containsKey(message.getInt("id")))
                        pending.remove(message.getInt("id")).complete(message);
                }
                // The WebSocket delivers another message only after request, so without this the
                // listener would stop receiving.
                webSocket.request(1);
                // Returning null is fine because the data has already been copied into text.
                return null;
            }
        }).get(20, TimeUnit.SECONDS);
    }

    @AfterAll
    public static void stop() throws Exception
    {
        // Each resource is released only if start got that far, since the assumption can end start
        // early.
        if (socket != null)
            socket.abort();
        if (browser != null)
        {
            // Kills the browser's child processes first, since destroying the main process alone
            // does not end them.
            browser.descendants().forEach(ProcessHandle::destroyForcibly);
            browser.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
        if (server != null)
            server.stop();
    }

    private static JSONObject send(String method, JSONObject params) throws Exception
    {
        // The future is registered before the command is sent, so a fast reply still finds it
        // waiting.
        int id = ids.incrementAndGet();
        CompletableFuture<JSONObject> reply = new CompletableFuture<>();
        pending.put(id, reply);
        socket.sendText(new JSONObject().put("id", id).put("method", method).put("params", params).toString(), true);
        // A reply that does not arrive within 20 seconds fails the test with a TimeoutException.
        return reply.get(20, TimeUnit.SECONDS);
    }

    private static String evaluate(String expression) throws Exception
    {
        // while a form page is replaced the evaluation has no result
        JSONObject result = send("Runtime.evaluate", new JSONObject().put("expression", expression).put("returnByValue", true))
                .optJSONObject("result");
        // The value sits at result.result.value. A missing level gives an empty string, which
        // waitFor treats as not yet matching.
        result = result == null ? null : result.optJSONObject("result");
        // String.valueOf turns numbers into text, so a count can be compared with "1".
        return result != null && result.has("value") ? String.valueOf(result.get("value")) : "";
    }

    /** Waits until the expression gives the value. */
    private static void waitFor(String expression, String value) throws Exception
    {
        String seen = "";
        // Polls every 100 ms, up to 100 times, about ten seconds in all. It then asserts on the
        // last value seen, so a failure shows what the page had.
        for (int i = 0; i < 100 && !seen.equals(value); i++)
        {
            Thread.sleep(100);
            seen = evaluate(expression);
        }
        assertEquals(value, seen, expression);
    }

    private static void waitForTitle(String title) throws Exception
    {
        // The || fallbacks give an empty string while no title element exists, instead of
        // throwing.
        waitFor("(document.querySelector('.opa-title') || {}).textContent || ''", title);
    }

    @ParameterizedTest
    @ValueSource(strings = { "Benefits", "BenefitsForm" })
    public void firstScreenRendersAnswersSubmitOutcomeShows(String model) throws Exception
    {
        // The model name and the locale are part of the start path, and the request goes to the
        // server's own port on the loopback address.
        send("Page.navigate", new JSONObject().put("url", "http://127.0.0.1:" + server.port + "/web-determinations/startsession/" + model + "/en-US"));
        waitForTitle("Income");

        // the income is mandatory: submitting without it keeps the screen and shows the error
        evaluate("document.querySelector('.opa-next').click()");
        // Exactly one error item appears, the one for the missing income.
        waitFor("document.querySelectorAll('.opa-errors li').length", "1");
        waitForTitle("Income");

        // Fills the first two inputs with a name and an income and submits in one evaluation, so
        // the page cannot change between the steps.
        evaluate("(function(){var inputs = document.querySelectorAll('.opa-input input');"
                 + "inputs[0].value = 'Ann'; inputs[1].value = '500'; document.querySelector('.opa-next').click();})()");
        waitForTitle("Documents");
        evaluate("document.querySelector('.opa-next').click()");
        waitForTitle("Summary");
        // The outcome text is read from the whole body once the Summary title has appeared.
        assertTrue(evaluate("document.body.textContent").contains("The benefit is 0."));
    }
}
