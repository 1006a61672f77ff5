/*
 * Runs the mobile interview runtime offline against the test policy model, zipped here with
 * optional extra entries. Each test starts an interview, which places the engine session in the
 * MobileApplicationContext singleton, and then drives it through the engine, the page beans or
 * JSONController. Stored models and assessments go through DatabasePersistenceService, and the app
 * directory property is set only if another test has not set it already. The JSON test also
 * registers an event listener and deregisters it once it has what it needs.
 */
package com.oracle.determinations.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.mobile.event.InterviewEventListener;
import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.InterviewScreen;
import com.oracle.determinations.mobile.model.InterviewSession;

import com.oracle.determinations.util.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Offline on the device: an interview started from a stored policy model, answers submitted, the
 * assessment saved with its snapshot and submit data, and the interview resumed from the snapshot.
 */
public class InterviewRuntimeTest
{
    /** The test policy model zipped, with the extra entries given as name, content pairs. */
    static byte[] zipModel(String... extra) throws Exception
    {
        // Finds the model directory through its rulebase.xml resource.
        Path root = Paths.get(InterviewRuntimeTest.class.getResource("/interview/model/rulebase.xml").toURI()).getParent();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // putNextEntry closes the previous entry, so there are no explicit closeEntry calls.
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(root))
        {
            for (Path p : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
            {
                zip.putNextEntry(new ZipEntry(root.relativize(p).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(p));
            }
            // Names and contents alternate; with an odd count, the last name has no content and is
            // skipped. For example, three arguments add only the first pair.
            for (int i = 0; i + 1 < extra.length; i += 2)
            {
                zip.putNextEntry(new ZipEntry(extra[i]));
                zip.write(extra[i + 1].getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void startsSubmitsSavesAndResumesAnInterview() throws Exception
    {
        // the device directory, read once by the database layer
        if (System.getProperty("adfmf.app.dir") == null)
            System.setProperty("adfmf.app.dir", Files.createTempDirectory("opa-mobile").toString());
        // The model is stored as version 1 and read back from the store, so the interview starts
        // from the stored bytes.
        byte[] model = zipModel();
        PersistenceService store = new DatabasePersistenceService();
        store.createPolicyModel("offline", 1, model, false);

        // The runtime keeps the engine session in the application context, so it is read from
        // there rather than from the returned wrapper.
        InterviewSession interview = InterviewRuntime.startInterview("offline", store.getPolicyModelById("offline").getData());
        com.oracle.determinations.interview.engine.InterviewSession session =
            com.oracle.determinations.mobile.platform.app.MobileApplicationContext.INSTANCE.getSessionContext().getInterviewSession();
        InterviewUserData answers = new InterviewUserData();
        // Answers go straight to the engine session, bypassing any screen.
        answers.getGlobalInstance().setValue("a_income", 750.0);
        assertTrue(session.submit(answers).isSuccess());

        byte[] snapshot = interview.generateSnapshot(false);
        assertNotNull(snapshot);
        // The exported submit data must name the answered attribute.
        String submitData = interview.exportData(false, true);
        assertTrue(submitData.contains("a_income"), submitData);
        store.createAssessment("offline-1", "Pat", "offline", snapshot, 1L, Assessment.Status.COMPLETE, null, submitData, null);

        Assessment saved = store.getAssessmentById("offline-1");
        // Resuming replaces the session held in the context, so the session is read from the
        // context again to get the restored one.
        InterviewRuntime.resumeInterview("offline", model, saved.getInterviewSnapshot());
        com.oracle.determinations.interview.engine.InterviewSession resumed =
            com.oracle.determinations.mobile.platform.app.MobileApplicationContext.INSTANCE.getSessionContext().getInterviewSession();
        Object income = resumed.getRuleSession().getGlobalEntityInstance().getEntity().getAttribute("a_income")
            .getValue(resumed.getRuleSession().getGlobalEntityInstance());
        assertEquals(750.0, ((Number) income).doubleValue());
    }

    /**
     * A policy model in JSON interview mode (appearance.json): the page bean renders the screen as
     * page JSON in jsonScreen.vm, and takes the answers in the form the interview script sends; the
     * submitted screen fires the submit event with the answers and stays pending (a re-submit is
     * refused) until the app completes the submit, when the interview moves on.
     */
    @Test
    public void jsonInterviewPageRendersAndTakesAnswers() throws Exception
    {
        if (System.getProperty("adfmf.app.dir") == null)
            System.setProperty("adfmf.app.dir", Files.createTempDirectory("opa-mobile").toString());
        // The extra appearance.json entry switches the model into JSON interview mode.
        InterviewSession interview = InterviewRuntime.startInterview("json", zipModel("interview-theme/configuration/appearance.json", "{\"allow-random-access\": false}"));
        com.oracle.determinations.mobile.pages.InterviewPage page =
            com.oracle.determinations.mobile.platform.util.BeanUtils.getInterviewPage();
        String html = page.getHtml();
        assertNotNull(html);
        // Pulls the second argument of the OPAInterview.render call out of the page; (?s) lets the
        // pattern run across lines. For example, "...OPAInterview.render(el, {...});</script>..."
        // gives "{...}".
        JSONObject screen = new JSONObject(html.replaceAll("(?s).*OPAInterview\\.render\\([^,]*, (\\{.*\\})\\);</script>.*", "$1"));
        assertEquals("Income", screen.getJSONObject("screen").getString("title"));

        // the app takes the submitted interview's data on the submit event
        List<String> submitted = new ArrayList<>();
        // Records the exported data on each submit event; the other callbacks do nothing.
        InterviewEventListener app = new InterviewEventListener() {
            public void onInterviewSubmit(InterviewSession s) throws Exception { submitted.add(s.exportData(false, true)); }
            public void onStartInterview(InterviewSession s) { }
            public void onResumeInterview(InterviewSession s) { }
            public void beforeRenderScreen(InterviewScreen s) { }
            public void onDataChange(InterviewScreen s) { }
            public void onCheckpoint(byte[] snapshot) { }
            public void onExit(String reason) { }
        };
        InterviewRuntime.registerMobileInterviewEventListener(app);
        // The income input is the second control of the screen.
        String income = screen.getJSONObject("screen").getJSONArray("controls").getJSONObject(1).getString("id");
        String post = "{\"operation\":\"submitScreen\",\"data\":[],\"controls\":{\"" + income + "\":750}}";
        // The goal state is URL-encoded before it is passed to submit.
        String next = page.submit(URLEncoder.encode(screen.getString("goalState"), "UTF-8"), post);
        // While the submit is pending, the page stays on the Income screen.
        assertEquals("Income", new JSONObject(next).getJSONObject("screen").getString("title"), next);
        // Posting the same screen again is refused with this message.
        next = page.submit(URLEncoder.encode(screen.getString("goalState"), "UTF-8"), post);
        assertTrue(next.contains("This screen has already been submitted."), next);
        InterviewRuntime.deregisterMobileInterviewEventListener(app);
        // Two posts gave only one submit event, because the second post was refused.
        assertEquals(1, submitted.size());
        assertTrue(submitted.get(0).contains("<number-val>750.0</number-val>"), submitted.get(0));
        // Completing the submit releases the pending screen, so the page moves on to the Children
        // screen.
        interview.completeSubmit();
        assertTrue(page.getHtml().contains("\"title\":\"Children\""), page.getHtml());
    }

    /** A signature named in the upload map but no longer held fails the submit: the screen's answers are not taken. */
    @Test
    public void submitWithAMissingSignatureFails() throws Exception
    {
        if (System.getProperty("adfmf.app.dir") == null)
            System.setProperty("adfmf.app.dir", Files.createTempDirectory("opa-mobile").toString());
        InterviewRuntime.startInterview("signed", zipModel());
        com.oracle.determinations.mobile.pages.August2016InterviewPage page =
            com.oracle.determinations.mobile.platform.util.BeanUtils.getAugust2016InterviewPage();
        String form = page.getHtml();
        java.util.HashMap<String, String> fields = new java.util.HashMap<>();
        // Takes the name of the last empty text input, since the leading greedy .* matches as much
        // as it can, and uses it URL-encoded as the field key with the value 750.
        fields.put(URLEncoder.encode(form.replaceAll("(?s).*<input type=\"text\" id=\"[^\"]*\" name=\"([^\"]*)\" value=\"\">.*", "$1"), "UTF-8"), "750");
        java.util.HashMap<String, Object> uploads = new java.util.HashMap<>();
        // The upload map names a signature id that the page does not hold.
        uploads.put("signature", new oracle.adfmf.json.JSONArray("[\"SIGNATURE_gone\"]"));

        assertThrows(oracle.adfmf.framework.exception.AdfException.class,
            () -> page.post(form.replaceAll("(?s).*action=\"([^\"]*)\".*", "$1"), fields, uploads));
        com.oracle.determinations.engine.EntityInstance global = com.oracle.determinations.mobile.platform.app.MobileApplicationContext.INSTANCE
            .getSessionContext().getInterviewSession().getRuleSession().getGlobalEntityInstance();
        // The failed post leaves income unset, so no part of the screen's answers was committed.
        assertNull(global.getEntity().getAttribute("a_income").getValue(global));
    }

    /** A screen submitted after the data adaptor submit of an earlier screen is not before that fence. */
    @Test
    public void aScreenSubmittedAfterTheFenceIsNotBeforeIt() throws Exception
    {
        if (System.getProperty("adfmf.app.dir") == null)
            System.setProperty("adfmf.app.dir", Files.createTempDirectory("opa-mobile").toString());
        InterviewRuntime.startInterview("fence", zipModel());
        com.oracle.determinations.interview.web.v2_0.controller.SessionContext context =
            com.oracle.determinations.mobile.platform.app.MobileApplicationContext.INSTANCE.getSessionContext();
        com.oracle.determinations.interview.engine.InterviewSession session = context.getInterviewSession();
        InterviewGoal income = session.getDefaultGoal();
        String incomeId = income.getScreen().getId();
        // Submitting the income screen through the data adaptor sets the fence to that screen's
        // id; the control key is the screen id with "1" appended.
        JSONObject next = JSONController.submitAndNext(context, income, new JSONObject().put("controls", new JSONObject().put(incomeId + "1", 750)));
        assertEquals(incomeId, context.getInterviewFence(), next.toString());
        // The next goal is rebuilt from the state string returned by the submit.
        InterviewGoal children = InterviewGoal.getGoalFromState(session, next.getString("goalState"));
        // The children screen is submitted with no control values, which marks it as visited after
        // the fence was set.
        JSONController.submitAndNavigate(context, children, children, new JSONObject().put("controls", new JSONObject()));
        assertTrue(context.hasVisitedScreen(children.getScreen().getId()));
        assertFalse(JSONController.isBeforeInterviewFence(context, children));
    }
}
