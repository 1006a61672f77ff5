/*
 * Runs the interview servlets over HTTP against one shared test server. The areas covered are the
 * JSON start, investigate and chat endpoints, the HTML form interview, attachment size limits,
 * embed sign-in, static resources, images, documents, captchas and the version printer. JSON
 * screen tests start a session with startInterview, then move through it by posting to the
 * investigateUrl carried in a reply, so each step continues from the reply passed in. Form tests
 * instead scrape the action URL and field ids out of each returned HTML page with regular
 * expressions, and post multipart bodies back. The 1 MB single and total attachment limits set in
 * start are what the attachment tests go past.
 */
package com.oracle.determinations.web.platform.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.web.LocalVersion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web interview jobs, from HTTP requests to the running launcher, on the Benefits deployment
 * (src/test/resources/web/Benefits): income screen, documents screen, summary screen showing the
 * goal.
 */
public class WebInterviewJobsTest
{
    /**
     * Shared by all tests: started once before them and stopped after the last.
     */
    private static WebTestServer server;

    @BeforeAll
    public static void start() throws Exception
    {
        // Both attachment limits are 1 MB, so one file of 1 MB plus a byte, or two files of 600 KB
        // together, is over. The whitelist holds the only site authorizeEmbed may send the browser
        // back to.
        RuntimeConfigurationProperties props = RuntimeConfigurationProperties.builder()
                .setAttachmentMaxMBSingle(1)
                .setAttachmentMaxMBTotal(1)
                .setDebugModeEnabled(true)
                .setTimeoutWarningEnabled(true)
                .setInterviewCORSWhitelist("https://customer.example")
                .build();
        // BenefitsForm: the same model without appearance.json, run as the HTML form interview
        File models = Files.createTempDirectory("web-models").toFile();
        // The variant goes into the temporary models folder that the server is started from, so
        // BenefitsForm is served beside Benefits.
        WebTestServer.variant(models, "Benefits", "BenefitsForm",
                              Collections.singletonMap("interview-theme/configuration/appearance.json", null));
        server = WebTestServer.start(props, models, "Benefits");
    }

    @AfterAll
    public static void stop() throws Exception
    {
        server.stop();
    }

    /**
     * Posts a one-element JSON array holding a start operation and returns the first result, which
     * carries the first screen and its investigateUrl. With a null locale no locale key is sent.
     */
    private static JSONObject startInterview(String locale) throws Exception
    {
        JSONObject start = new JSONObject().put("operation", "start").put("deploymentName", "Benefits");
        if (locale != null)
            start.put("locale", locale);
        WebTestServer.Reply reply = server.post("/JSONStartOrResumeSession", new JSONArray().put(start).toString());
        assertEquals(200, reply.status, reply.body());
        return new JSONObject(reply.body()).getJSONArray("result").getJSONObject(0);
    }

    private static JSONObject investigate(JSONObject screen, JSONObject request) throws Exception
    {
        // The session and screen acted on are those of the reply passed in. The HTTP status is put
        // into the parsed body under status, so tests can check both from one object; any status
        // key the body had is replaced.
        WebTestServer.Reply reply = server.post(screen.getString("investigateUrl"), request.toString());
        return new JSONObject(reply.body()).put("status", reply.status);
    }

    private static JSONObject submit(JSONObject screen, JSONObject controls) throws Exception
    {
        // The screen is named by the id in the given reply, and controls maps control ids to the
        // values entered.
        return investigate(screen, new JSONObject().put("operation", "submitScreen")
                .put("screenId", screen.getJSONObject("screen").getString("id")).put("controls", controls));
    }

    /** Screen instance ids name their screen, e.g. "qs$s_income$global$global". */
    private static void assertScreen(String screen, JSONObject data)
    {
        // The $ on both sides keep one screen name from matching a longer name that starts with
        // it.
        assertTrue(data.getJSONObject("screen").getString("id").contains("$" + screen + "$"), data.toString());
    }

    /**
     * Returns the id of the index-th control of the given type, counting from 0 among that type
     * only. n++ == index compares before counting up, so for controls [input, image, input] and
     * index 1 the third control is returned. Fails with AssertionError when there are fewer such
     * controls.
     */
    private static String controlId(JSONObject screen, String type, int index)
    {
        JSONArray controls = screen.getJSONObject("screen").getJSONArray("controls");
        int n = 0;
        for (int i = 0; i < controls.length(); i++)
            if (controls.getJSONObject(i).getString("type").equals(type) && n++ == index)
                return controls.getJSONObject(i).getString("id");
        throw new AssertionError("no " + type + " control " + index + " in " + screen);
    }

    @Test
    public void deploymentInfo() throws Exception
    {
        // This endpoint takes a plain JSON object, not the array that JSONStartOrResumeSession
        // takes.
        WebTestServer.Reply reply = server.post("/JSONDeploymentInfo", "{\"deploymentName\": \"Benefits\"}");
        assertEquals(200, reply.status, reply.body());
        JSONObject info = new JSONObject(reply.body()).getJSONObject("info");
        assertTrue(info.getBoolean("isLatestVersion"));
        // Locales come in a fixed order, en-US before fr-FR.
        assertEquals("en-US", info.getJSONArray("locales").getString(0));
        assertEquals("fr-FR", info.getJSONArray("locales").getString(1));
        assertEquals(404, server.post("/JSONDeploymentInfo", "{\"deploymentName\": \"NoSuchModel\"}").status);
    }

    @Test
    public void jsonInterviewToTheGoal() throws Exception
    {
        JSONObject screen = startInterview(null);
        assertScreen("s_income", screen);
        assertTrue(screen.has("config"));
        // The first input is the name and the second the income; the tests below rely on this
        // order.
        String name = controlId(screen, "input", 0);
        String income = controlId(screen, "input", 1);

        // the income is mandatory: without it the screen comes back with its error
        JSONObject rejected = submit(screen, new JSONObject().put(name, "Ann"));
        assertEquals(200, rejected.getInt("status"));
        assertFalse(rejected.getBoolean("displayNextScreen"));
        assertScreen("s_income", rejected);
        assertTrue(rejected.getJSONArray("errors").length() > 0, rejected.toString());

        // a value of the wrong type is refused too
        JSONObject badType = submit(rejected, new JSONObject().put(income, "lots"));
        assertFalse(badType.getBoolean("displayNextScreen"));
        assertTrue(badType.getJSONArray("errors").length() > 0);

        JSONObject docs = submit(badType, new JSONObject().put(name, "Ann").put(income, 500));
        assertTrue(docs.getBoolean("displayNextScreen"), docs.toString());
        // A screen that passes carries no errors key at all, rather than an empty list.
        assertFalse(docs.has("errors"));
        assertScreen("s_docs", docs);
        assertScreen("s_docs", investigate(docs, new JSONObject().put("operation", "getScreen")));

        // back to the income screen and forward again
        JSONObject back = investigate(docs, new JSONObject().put("operation", "navigate").put("nextUri", screen.getString("investigateUrl")));
        assertScreen("s_income", back);
        JSONArray backControls = back.getJSONObject("screen").getJSONArray("controls");
        for (int i = 0; i < backControls.length(); i++)
            if (backControls.getJSONObject(i).getString("id").equals(income))
                assertEquals(500, backControls.getJSONObject(i).getInt("value"));

        // Submitted from docs after the navigation back, so the request names the documents screen
        // again. An empty controls object is enough for that screen to pass.
        JSONObject summary = submit(docs, new JSONObject());
        assertScreen("s_summary", summary);
        assertTrue(summary.getJSONObject("goal").getBoolean("known"));
        assertEquals("stop", summary.getJSONObject("screen").getString("action"));
        assertTrue(summary.getJSONObject("screen").getJSONArray("controls").getJSONObject(0).getString("text").contains("0"));
    }

    @Test
    public void changeLanguageAndRestart() throws Exception
    {
        JSONObject screen = startInterview("en-US");
        // changeLang answers with the same screen in French, titled Revenu.
        JSONObject fr = investigate(screen, new JSONObject().put("operation", "changeLang").put("locale", "fr-FR"));
        assertEquals(200, fr.getInt("status"), fr.toString());
        assertEquals("fr-FR", fr.getString("locale"));
        assertEquals("Revenu", fr.getJSONObject("screen").getString("title"));

        // A locale the deployment lacks gives status 500 with errors, not a fallback language.
        JSONObject unknown = investigate(fr, new JSONObject().put("operation", "changeLang").put("locale", "de-DE"));
        assertEquals(500, unknown.getInt("status"));
        assertTrue(unknown.has("errors"));

        JSONObject restarted = investigate(fr, new JSONObject().put("operation", "restart"));
        assertScreen("s_income", restarted);
    }

    @Test
    public void attachmentsWithinAndOverTheLimit() throws Exception
    {
        JSONObject screen = startInterview(null);
        // An income of 2000 alone passes the income screen, so the name is not needed to reach the
        // documents screen.
        JSONObject docs = submit(screen, new JSONObject().put(controlId(screen, "input", 1), 2000));
        assertScreen("s_docs", docs);
        String attach = controlId(docs, "attachment", 0);

        // One byte over the 1 MB single-file limit. Files go base64-encoded under attachments,
        // keyed by the attachment control id.
        byte[] big = new byte[1024 * 1024 + 1];
        JSONObject over = investigate(docs, new JSONObject().put("operation", "submitScreen").put("controls", new JSONObject())
                .put("attachments", new JSONObject().put(attach, new JSONArray().put(new JSONObject()
                        .put("name", "big.txt").put("data", Base64.getEncoder().encodeToString(big))))));
        // The oversized file keeps the interview on the documents screen with errors.
        assertFalse(over.getBoolean("displayNextScreen"));
        assertTrue(over.getJSONArray("errors").length() > 0);

        // The same screen is submitted again from docs after the refusal, and the small file lets
        // it pass.
        JSONObject within = investigate(docs, new JSONObject().put("operation", "submitScreen").put("controls", new JSONObject())
                .put("attachments", new JSONObject().put(attach, new JSONArray().put(new JSONObject()
                        .put("name", "proof.txt").put("data", Base64.getEncoder().encodeToString("income 2000".getBytes(StandardCharsets.UTF_8)))))));
        assertTrue(within.getBoolean("displayNextScreen"), within.toString());

        // the stored file is served back through the attachment action
        JSONObject again = investigate(within, new JSONObject().put("operation", "navigate").put("nextUri", docs.getString("investigateUrl")));
        JSONArray files = again.getJSONObject("screen").getJSONArray("controls").getJSONObject(0).getJSONArray("files");
        assertEquals(1, files.length());
        WebTestServer.Reply file = server.get(files.getJSONObject(0).getString("url"));
        assertEquals(200, file.status);
        assertEquals("income 2000", file.body());
    }

    /**
     * A page of the form interview, redirects followed: GET the path, or POST the form's multipart
     * fields (name, file name or null, value).
     */
    private static String formPage(String path, String... fields) throws Exception
    {
        // Each call opens its own connection. Fields come in triples of name, file name and value,
        // so their count must be a multiple of 3; with no fields the request stays a GET.
        HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + server.port + path).openConnection();
        if (fields.length > 0)
        {
            // A null file name makes a plain field, while any other name, even "", adds filename
            // and a text/plain Content-Type. For fields ("x", null, "2000") the part is
            // --b0undary, a Content-Disposition line naming x, a blank line, then 2000.
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < fields.length; i += 3)
                body.append("--b0undary\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append('"')
                    .append(fields[i + 1] == null ? "" : "; filename=\"" + fields[i + 1] + "\"\r\nContent-Type: text/plain")
                    .append("\r\n\r\n").append(fields[i + 2]).append("\r\n");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
            try (OutputStream os = c.getOutputStream())
            {
                // The closing --b0undary-- ends the body after the last part.
                os.write(body.append("--b0undary--\r\n").toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Anything but 200 fails the test before the page is read.
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String find(String regex, String page)
    {
        // Returns the first capture group of the first match, and fails the test with the page as
        // message when nothing matches.
        Matcher m = Pattern.compile(regex).matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }

    @Test
    public void formInterviewGoesOnAfterARefusedAttachment() throws Exception
    {
        String income = formPage("/web-determinations/startsession/BenefitsForm/en-US");
        // The for attribute of the mandatory label gives the income field's id, which the next
        // post fills with 2000.
        String incomeId = find("<label for=\"([^\"]*)\" class=\"opa-mandatory\"", income);
        String docs = formPage(find("action=\"([^\"]*)\"", income), incomeId, null, "2000");
        String action = find("action=\"([^\"]*)\"", docs);
        String attach = find("type=\"file\" multiple id=\"([^\"]*)\"", docs);

        // over the 1 MB limit: refused; the screen then submits with no file chosen
        String big = "x".repeat(1024 * 1024 + 1);
        assertTrue(formPage(action, attach, "big.txt", big).contains("is larger than the maximum size"));
        // A file part with an empty file name and no content stands for no file chosen. The screen
        // then submits and the outcome page follows.
        assertTrue(formPage(action, attach, "", "").contains("The benefit is"));
        // and, refused once more, with a file within the limit, which is stored
        assertTrue(formPage(action, attach, "big.txt", big).contains("is larger than the maximum size"));
        String outcome = formPage(action, attach, "proof.txt", "income 2000");
        assertTrue(outcome.contains("The benefit is") && !outcome.contains("opa-errors"), outcome);
        // A plain GET of the action shows the stored file as a link named proof.txt.
        assertTrue(formPage(action).contains(">proof.txt</a>"));
    }

    @Test
    public void formInterviewGoesOnAfterATotalSizeRefusal() throws Exception
    {
        String income = formPage("/web-determinations/startsession/BenefitsForm/en-US");
        String docs = formPage(find("action=\"([^\"]*)\"", income), find("<label for=\"([^\"]*)\" class=\"opa-mandatory\"", income), null, "2000");
        String action = find("action=\"([^\"]*)\"", docs);
        String attach = find("type=\"file\" multiple id=\"([^\"]*)\"", docs);

        // two files each within the 1 MB limit, together over the 1 MB total: refused, then the
        // screen submits with no file chosen and, refused once more, with files within the total
        String part = "x".repeat(600 * 1024);
        String total = "maximum total size of 1 MB";
        // Two parts under the same field name send two files on one attachment control.
        assertTrue(formPage(action, attach, "a.txt", part, attach, "b.txt", part).contains(total));
        assertTrue(formPage(action, attach, "", "").contains("The benefit is"));
        assertTrue(formPage(action, attach, "a.txt", part, attach, "b.txt", part).contains(total));
        String outcome = formPage(action, attach, "a.txt", part, attach, "proof.txt", "income 2000");
        assertTrue(outcome.contains("The benefit is") && !outcome.contains("opa-errors"), outcome);
    }

    @Test
    public void htmlInterviewPage() throws Exception
    {
        // The HTML page must embed the interview script call and the first screen's name.
        WebTestServer.Reply page = server.get("/startsession/Benefits/en-US");
        assertEquals(200, page.status, page.body());
        assertTrue(page.contentType.startsWith("text/html"));
        assertTrue(page.body().contains("OPAInterview.render"));
        assertTrue(page.body().contains("s_income"));
    }

    @Test
    public void embedRequestsThatCannotBeServedAreRefused() throws Exception
    {
        // the embed sign-in with no page to send the browser back to
        assertEquals(404, server.get("/authorizeEmbed").status);
        // back only to a page of a site on the CORS whitelist
        assertEquals(307, server.get("/authorizeEmbed?redirect=https%3A%2F%2Fcustomer.example%2Finterview").status);
        // The redirect host is matched as a whole: customer.example.elsewhere.example begins with
        // the whitelisted host but is refused like any other.
        assertEquals(404, server.get("/authorizeEmbed?redirect=https%3A%2F%2Felsewhere.example%2F").status);
        assertEquals(404, server.get("/authorizeEmbed?redirect=https%3A%2F%2Fcustomer.example.elsewhere.example%2F").status);
        // a cookieless request whose body is not JSON is not proxied
        assertEquals(502, server.post("/JSONInvestigate/Benefits/en-US?__embed=web", "not json").status);
    }

    @Test
    public void staticResourcesAndPing() throws Exception
    {
        // The index page may name either the start endpoint or interviews.js, and either is
        // accepted.
        WebTestServer.Reply index = server.get("/");
        assertEquals(200, index.status);
        assertTrue(index.body().contains("JSONStartOrResumeSession") || index.body().contains("interviews.js"));
        WebTestServer.Reply js = server.get("/staticresource/interviews.js");
        assertEquals(200, js.status);
        assertTrue(js.body().contains("OPAInterview"));
        assertEquals(404, server.get("/staticresource/no-such-file.js").status);

        JSONObject screen = startInterview(null);
        JSONObject pong = investigate(screen, new JSONObject().put("operation", "ping"));
        assertEquals("pong", pong.getString("response"));
        // the ping action tells the page when the session expires
        WebTestServer.Reply ping = server.get(screen.getString("investigateUrl").replaceFirst("/JSONInvestigate/.*", "/ping"));
        assertEquals(200, ping.status);
        assertTrue(new JSONObject(ping.body()).getInt("expiryInterval") > 0, ping.body());
    }

    /**
     * Returns the first control of the given type, or fails the test when there is none.
     */
    private static JSONObject control(JSONObject screen, String type)
    {
        JSONArray controls = screen.getJSONObject("screen").getJSONArray("controls");
        for (int i = 0; i < controls.length(); i++)
            if (controls.getJSONObject(i).getString("type").equals(type))
                return controls.getJSONObject(i);
        throw new AssertionError("no " + type + " control in " + screen);
    }

    @Test
    public void imageDocumentAndCaptchaOfTheSession() throws Exception
    {
        JSONObject screen = startInterview(null);
        // The income screen carries an image control whose URL must serve a PNG.
        WebTestServer.Reply image = server.get(control(screen, "image").getString("url"));
        assertEquals(200, image.status);
        assertTrue(image.contentType.startsWith("image/png"), image.contentType);

        // Answers name Ann and income 500, so the document reached from the summary screen has a
        // name to show.
        JSONObject docs = submit(screen, new JSONObject().put(controlId(screen, "input", 0), "Ann").put(controlId(screen, "input", 1), 500));
        JSONObject summary = submit(docs, new JSONObject());
        WebTestServer.Reply doc = server.get(control(summary, "document").getString("url"));
        assertEquals(200, doc.status, doc.body());
        assertTrue(doc.body().contains("Ann"), doc.body());

        JSONObject captcha = control(summary, "captcha");
        WebTestServer.Reply png = server.get(captcha.getString("imageUrl"));
        assertEquals(200, png.status);
        // A PNG file starts with byte 0x89 followed by PNG, so bytes 1 to 3 are checked; a WAV
        // file starts with RIFF.
        assertTrue(new String(png.bytes, 1, 3, StandardCharsets.US_ASCII).equals("PNG"));
        WebTestServer.Reply wav = server.get(captcha.getString("audioUrl"));
        assertEquals(200, wav.status);
        assertEquals("RIFF", new String(wav.bytes, 0, 4, StandardCharsets.US_ASCII));
        // a challenge that was never made is not served
        String imageUrl = captcha.getString("imageUrl");
        // Replaces the last path segment of the image URL with nothing, a challenge id that was
        // never issued.
        assertEquals(404, server.get(imageUrl.substring(0, imageUrl.lastIndexOf('/')) + "/nothing").status);
    }

    /**
     * Returns the first chat item that has an id, the question to answer; items without an id are
     * skipped.
     */
    private static JSONObject question(JSONObject chat)
    {
        JSONArray items = chat.getJSONArray("items");
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).has("id"))
                return items.getJSONObject(i);
        throw new AssertionError("no question in " + chat);
    }

    @Test
    public void chatStartSubmitAndUndoWithABearerToken() throws Exception
    {
        String path = "/JSONChatStart/latest/Benefits/en-US";
        // Neither a missing Authorization header nor Basic credentials get past the chat start;
        // both give 401.
        assertEquals(401, server.post(path, "{}").status);
        assertEquals(401, server.post(path, "{}", "Authorization", "Basic dXNlcjpwdw==").status);

        String[] auth = { "Authorization", "Bearer test-token" };
        WebTestServer.Reply started = server.post(path, "{}", auth);
        assertEquals(200, started.status, started.body());
        JSONObject chat = new JSONObject(started.body());
        // The investigateUrl from the start reply is the address for every later chat operation.
        String url = chat.getString("investigateUrl");
        // The Bearer token is needed on later requests too, not only on the start.
        assertEquals(401, server.post(url, "{\"operation\": \"get\"}").status);

        JSONObject name = question(chat);
        JSONObject afterName = new JSONObject(server.post(url, new JSONObject().put("operation", "submit")
                .put("id", name.getString("id")).put("value", "Ann").toString(), auth).body());
        JSONObject income = question(afterName);
        assertTrue(income.getString("text").contains("income"), income.toString());

        JSONObject got = new JSONObject(server.post(url, "{\"operation\": \"get\"}", auth).body());
        assertEquals(income.getString("id"), question(got).getString("id"));

        // Undo to position 1 brings back the name question as the one to answer.
        JSONObject undone = new JSONObject(server.post(url, new JSONObject().put("operation", "undo")
                .put("position", 1).toString(), auth).body());
        assertEquals(name.getString("id"), question(undone).getString("id"));
    }

    @Test
    public void localVersionPrintsTheVersion() throws Exception
    {
        // System.out is swapped for a UTF-8 buffer and restored in finally, so a failing main does
        // not leave later output captured.
        PrintStream out = System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bos, true, "UTF-8"));
        try
        {
            LocalVersion.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        // The printed text must contain the version string that LocalVersion itself reports.
        assertTrue(bos.toString("UTF-8").contains(LocalVersion.getVersion()));
    }
}
