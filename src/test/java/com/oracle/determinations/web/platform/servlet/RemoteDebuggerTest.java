/*
 * Drives the debugger's remote.action commands end to end against a running test server. Commands
 * go as URL-encoded form posts to a numbered context. Replies are checked as text, or fed into a
 * local SessionData through SessionDataXmlManager. One server is shared by every test. It is
 * started once with debug mode on and a single whitelisted CORS origin. A model is loaded by
 * zipping the Benefits resource folder and sending it base64-encoded, and later commands on the
 * same context number act on that model's session. Each test uses its own context numbers, so
 * sessions stay apart.
 */
package com.oracle.determinations.web.platform.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.cloud.jetty.FileBoundRuntime;
import com.oracle.determinations.remote.EntityInstanceData;
import com.oracle.determinations.remote.SessionData;
import com.oracle.determinations.remote.SessionDataXmlManager;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.w3c.encoding.URLUTF8Encoder;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The debugger's remote.action commands: a policy model is loaded into a session, and its data is
 * read and changed through the remote library's session data (SessionDataXmlManager), as the
 * debugger does.
 */
public class RemoteDebuggerTest
{
    /**
     * Shared by all tests of the class: set in start before the first test and stopped once after
     * the last.
     */
    private static WebTestServer server;

    @BeforeAll
    public static void start() throws Exception
    {
        // Debug mode is on for the whole class, and the origin given here is the one that
        // onlyAWhitelistedOriginMayReadTheReplies expects echoed back in
        // Access-Control-Allow-Origin.
        server = WebTestServer.start(RuntimeConfigurationProperties.builder().setDebugModeEnabled(true)
            .setInterviewCORSWhitelist("https://modeller.example").build(), "Benefits");
    }

    @AfterAll
    public static void stop() throws Exception
    {
        server.stop();
    }

    /**
     * Keys and values each pass through URLUTF8Encoder and are joined with & in the map's
     * iteration order, so {command=getXDS} gives the body command=getXDS. The context id in the
     * path must match the one a model was loaded under for later commands to reach that session.
     */
    private static WebTestServer.Reply remote(String contextId, Map<String, String> params) throws Exception
    {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet())
            body.append(body.length() > 0 ? "&" : "").append(URLUTF8Encoder.encode(p.getKey())).append('=')
                .append(URLUTF8Encoder.encode(p.getValue()));
        return server.call("POST", "/" + contextId + "/remote.action", "application/x-www-form-urlencoded", body.toString());
    }

    /**
     * Puts command first, then takes name/value pairs two at a time from params; a trailing name
     * without a value is dropped by the i + 1 < length test. For example command("getFormXml",
     * "doc-id", "letter") gives {command=getFormXml, doc-id=letter}.
     */
    private static Map<String, String> command(String command, String... params)
    {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("command", command);
        for (int i = 0; i + 1 < params.length; i += 2)
            map.put(params[i], params[i + 1]);
        return map;
    }

    @Test
    public void loadAModelThenReadAndChangeItsSessionData() throws Exception
    {
        // getVersion needs no model: context 41 has nothing loaded and still answers 200.
        WebTestServer.Reply version = remote("41", command("getVersion"));
        assertEquals(200, version.status, version.body());
        assertTrue(version.body().contains("<engine version="), version.body());

        // The zip is read back whole and base64-encoded into the file parameter, and the contextId
        // parameter repeats the 42 used in the path.
        File zip = Files.createTempFile("debug", ".zip").toFile();
        FileBoundRuntime.zip(Paths.get("src/test/resources/web/Benefits"), zip);
        WebTestServer.Reply loaded = remote("42", command("loadRulebase", "file", Base64.getEncoder().encodeToString(Files.readAllBytes(zip.toPath())),
                "displayName", "Benefits", "contextId", "42", "debuggerId", "debug-1", "locale", "en-US"));
        assertEquals(200, loaded.status, loaded.body());
        assertTrue(loaded.body().contains("<resume-uri>"), loaded.body());
        assertTrue(loaded.body().contains("<legacy>false</legacy>"), loaded.body());
        // the debugger's browser follows the resume URI, which starts the interview in that context
        String body = loaded.body();
        // 12 is the length of "<resume-uri>", so the substring starts just after the opening tag
        // and ends before the closing one.
        String resume = body.substring(body.indexOf("<resume-uri>") + 12, body.indexOf("</resume-uri>"));
        assertTrue(resume.startsWith("/42/startsession/Benefits"), resume);
        // The interview is started here, before any session data is read with getUpdate.
        assertEquals(200, server.get(resume).status);

        // the debugger's copy of the session data, kept up to date from the server's XML
        SessionData data = new SessionData();
        // applySessionDataUpdateXml merges a server reply into data, and writeSessionUpdateXml
        // writes the local changes out as XML for the server, so data and the server's session are
        // kept in step through this one manager.
        SessionDataXmlManager manager = new SessionDataXmlManager(data, false);
        WebTestServer.Reply update = remote("42", command("getUpdate"));
        assertEquals(200, update.status, update.body());
        manager.applySessionDataUpdateXml(reader(update.body()));
        EntityInstanceData global = data.findAnyEntityInstanceData("global");
        assertNotNull(global, update.body());
        // Income is still unknown, since no screen has been submitted yet.
        assertTrue(global.getAttributeInstance("a_income").isUnknown());

        // the debugger sets the income; the server infers eligibility from it
        global.getAttributeInstance("a_income").setValue(Double.valueOf(500));
        // The StAX writer may buffer, so flush is needed before xml.toString() is sent.
        StringWriter xml = new StringWriter();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(xml);
        manager.writeSessionUpdateXml(writer);
        writer.flush();
        // applyAndGetUpdate applies the update and returns the changes it caused. One round trip
        // carries the new income in and the inferred b_eligible back.
        WebTestServer.Reply applied = remote("42", command("applyAndGetUpdate", "updateXML", xml.toString()));
        assertEquals(200, applied.status, applied.body());
        manager.applySessionDataUpdateXml(reader(applied.body()));
        assertEquals(Boolean.TRUE, data.findAnyEntityInstanceData("global").getAttributeInstance("b_eligible").getValue());
    }

    @Test
    public void theDebuggersViewsOfTheLoadedInterview() throws Exception
    {
        File zip = Files.createTempFile("debug", ".zip").toFile();
        FileBoundRuntime.zip(Paths.get("src/test/resources/web/Benefits"), zip);
        // Context 44 keeps this session apart from the other tests' sessions. The interview is
        // then started directly at its en-US start URI rather than through the returned resume
        // URI.
        remote("44", command("loadRulebase", "file", Base64.getEncoder().encodeToString(Files.readAllBytes(zip.toPath())),
                "displayName", "Benefits", "contextId", "44", "debuggerId", "debug-2", "locale", "en-US"));
        assertEquals(200, server.get("/44/startsession/Benefits/en-US").status);
        // Goal state naming the main screen order and the income screen instance. It is passed to
        // getInterviewState here and to changeLocale later, to stay on that screen.
        String income = "ScreenOrder~main~qs$s_income$global$global";

        // the screens with their controls and relevance, and the goals a screen is relevant to
        String state = remote("44", command("getInterviewState", "goal-state", income)).body();
        assertTrue(state.contains("<control id=\"qs$s_income$global$global2\" type=\"number\" text=\"What is the person's income?\" is-relevant=\"true\""), state);
        assertTrue(state.contains("id=\"qs$s_summary$global$global\""), state);
        String goals = remote("44", command("getGoalRelevance", "screen-id", "qs$s_income$global$global")).body();
        assertTrue(goals.contains("attr-id=\"a_benefit\" ent-id=\"global\" is-relevant=\"true\""), goals);
        // Values are separated by ; and each is checked on its own: the ISO date passes and the
        // text with a made-up month fails.
        String dates = remote("44", command("validateDateTime", "values", "2020-01-31;31 Febtember")).body();
        assertTrue(dates.contains("value=\"2020-01-31\" isValid=\"true\"") && dates.contains("isValid=\"false\""), dates);

        // session data in and out as XDS, and the document made from it
        String loaded = remote("44", command("loadXDS", "xds", "<session-data xmlns=\"http://oracle.com/determinations/engine/sessiondata/10.2\">"
                + "<entity id=\"global\"><instance id=\"global\"><attribute id=\"a_income\" type=\"number\"><number-val>500</number-val>"
                + "</attribute></instance></entity></session-data>")).body();
        // Loading only the income through XDS is enough for the reply to carry b_eligible marked
        // inferred and changed.
        assertTrue(loaded.contains("<attribute id=\"b_eligible\" type=\"boolean\" inferred=\"true\" changed=\"true\"><boolean-val>true</boolean-val>"), loaded);
        // getXDS writes the number as 500.0, while the form XML on the next line shows 500.
        assertTrue(remote("44", command("getXDS")).body().contains("<number-val>500.0</number-val>"));
        assertTrue(remote("44", command("getFormXml", "doc-id", "letter")).body().contains("<a_income_value>500</a_income_value>"));
        // generateForm renders the same letter document as HTML, and the income must appear in it.
        WebTestServer.Reply letter = remote("44", command("generateForm", "doc-id", "letter", "doc-type", "html"));
        assertEquals(200, letter.status);
        assertTrue(letter.body().contains("500"), letter.body());

        // another language at the same screen, and a restart
        assertTrue(remote("44", command("changeLocale", "locale", "fr-FR", "goalState", income)).body()
                .contains("<resume-uri>/44/investigate/Benefits/fr-FR/"));
        // restart keeps the locale set by changeLocale: the resume URI is the fr-FR start URI, not
        // the en-US the session began with.
        assertTrue(remote("44", command("restart")).body().contains("<resume-uri>/44/startsession/Benefits/fr-FR</resume-uri>"));
    }

    @Test
    public void unknownCommandsAndGetsAreRefused() throws Exception
    {
        // A context with no model still answers getVersion, while an unknown command comes back as
        // an exception element in the body.
        WebTestServer.Reply unknown = remote("43", command("getVersion"));
        assertEquals(200, unknown.status);
        WebTestServer.Reply bad = remote("43", command("noSuchCommand"));
        assertTrue(bad.body().contains("<exception"), bad.body());
        // Commands are taken only by POST; a GET of the same path is answered 404.
        assertEquals(404, server.get("/43/remote.action").status);
    }

    @Test
    public void onlyAWhitelistedOriginMayReadTheReplies() throws Exception
    {
        // Both origins get status 200 and the body. Only the whitelisted one is echoed in
        // Access-Control-Allow-Origin; the other gets neither CORS header, so a browser would not
        // let its page read the reply.
        HttpResponse<String> allowed = remoteFrom("https://modeller.example");
        assertEquals(200, allowed.statusCode());
        assertEquals("https://modeller.example", allowed.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        HttpResponse<String> foreign = remoteFrom("https://elsewhere.example");
        assertEquals(200, foreign.statusCode());
        assertTrue(foreign.body().contains("<engine version="), foreign.body());
        assertFalse(foreign.headers().firstValue("Access-Control-Allow-Origin").isPresent());
        assertFalse(foreign.headers().firstValue("Access-Control-Allow-Credentials").isPresent());
    }

    /** A getVersion command sent with the given Origin header, which HttpURLConnection leaves out. */
    private static HttpResponse<String> remoteFrom(String origin) throws Exception
    {
        // Builds the URL from the server's port with the /web-determinations path written out, on
        // context 45, where no model is loaded.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(new URI("http://127.0.0.1:" + server.port + "/web-determinations/45/remote.action"))
            .header("Origin", origin).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("command=getVersion")).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Wraps a reply body in a StAX reader, the form applySessionDataUpdateXml takes.
     */
    private static XMLStreamReader reader(String xml) throws Exception
    {
        return XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
    }
}
