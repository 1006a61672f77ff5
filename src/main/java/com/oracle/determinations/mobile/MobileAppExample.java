package com.oracle.determinations.mobile;

import com.oracle.determinations.mobile.event.InterviewEventListener;
import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.AssessmentSubmissionFailure;
import com.oracle.determinations.mobile.model.InterviewScreen;
import com.oracle.determinations.mobile.model.InterviewSession;
import com.oracle.determinations.mobile.pages.InterviewPage;
import com.oracle.determinations.mobile.platform.util.BeanUtils;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The mobile app's part, as its pages and buttons would do it: sign in to the hub, synchronize,
 * run the first open assessment's interview offline (a JSON interview), answering each question
 * whose text holds an argument's text with its value, queue the assessment when the interview
 * fires its submit event and then complete the submit, and synchronize again to upload it. The device folder is -Dadfmf.app.dir.
 * <p>
 * java -Dadfmf.app.dir=folder -cp classpath com.oracle.determinations.mobile.MobileAppExample hubUrl user password [text=value ...]
 */
public class MobileAppExample
{
    public static void main(String[] args) throws Exception
    {
        // sign in: the hub's session cookies go with the client's requests
        HttpURLConnection con = (HttpURLConnection) new URL(args[0] + "/mobile/login").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json");
        con.getOutputStream().write(new JSONObject().put("username", args[1]).put("password", args[2]).toString().getBytes(StandardCharsets.UTF_8));
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IllegalStateException("Sign-in failed: HTTP " + con.getResponseCode());
        // a refused sign-in is answered 200 with {"Error": true, "message": ...}
        JSONObject reply = new JSONObject(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        if (reply.optBoolean("Error"))
            throw new IllegalStateException("Sign-in failed: " + reply.optString("message"));
        String session = "";
        for (String cookie : con.getHeaderFields().get("Set-Cookie"))
            session = cookie.startsWith("JSESSIONID=") ? cookie.split(";")[0].substring(11) + session : session + "; " + cookie.split(";")[0];

        final PersistenceService store = new DatabasePersistenceService();
        HubUpdateService hub = new HubUpdateService(store);
        hub.setHubUrl(args[0]);
        hub.setJSessionId(session);
        List<AssessmentSubmissionFailure> failures = new ArrayList<AssessmentSubmissionFailure>();
        hub.synchronizeWithHub(null, failures);
        System.out.println("Synchronized: policy models " + store.getPolicyModelIds() + ", assessments " + store.getAssessmentIds());

        Assessment open = null;
        for (String id : store.getAssessmentIds())
            if (open == null && store.getAssessmentById(id).getStatus() == Assessment.Status.NOT_STARTED)
                open = store.getAssessmentById(id);
        if (open != null)
        {
            // the app queues the assessment for upload when the interview is submitted
            final Assessment a = open;
            final List<InterviewSession> submitted = new ArrayList<InterviewSession>();
            InterviewRuntime.registerMobileInterviewEventListener(new InterviewEventListener() {
                public void onInterviewSubmit(InterviewSession s) throws Exception {
                    store.updateAssessment(a.getId(), a.getDescription(), a.getPolicyModelId(), s.generateSnapshot(false), System.currentTimeMillis(),
                            Assessment.Status.QUEUED_FOR_SUBMISSION, a.getSeedData(), s.exportData(false, true), a.getDataConnectionContext());
                    System.out.println("Submitted: assessment " + a.getId() + " queued for upload");
                    submitted.add(s);
                }
                public void onStartInterview(InterviewSession s) { }
                public void onResumeInterview(InterviewSession s) { }
                public void beforeRenderScreen(InterviewScreen s) { }
                public void onDataChange(InterviewScreen s) { }
                public void onCheckpoint(byte[] snapshot) { }
                public void onExit(String reason) { }
            });

            // offline: the interview's pages, each answered from the arguments and submitted
            InterviewRuntime.startInterview(a.getPolicyModelId(), store.getPolicyModelById(a.getPolicyModelId()).getData(), a.getSeedData());
            InterviewPage page = BeanUtils.getInterviewPage();
            JSONObject screen = pageJson(page);
            for (String goal = null; !screen.getString("goalState").equals(goal); )
            {
                goal = screen.getString("goalState");
                JSONObject answers = new JSONObject();
                JSONArray controls = screen.getJSONObject("screen").getJSONArray("controls");
                for (int i = 0; i < controls.length(); i++)
                    for (int j = 3; j < args.length; j++)
                        if (controls.getJSONObject(i).getString("text").contains(args[j].substring(0, args[j].indexOf('='))))
                            answers.put(controls.getJSONObject(i).getString("id"), args[j].substring(args[j].indexOf('=') + 1));
                System.out.println("Page " + screen.getJSONObject("screen").getString("title") + ": " + answers);
                screen = new JSONObject(page.submit(URLEncoder.encode(goal, "UTF-8"),
                        new JSONObject().put("operation", "submitScreen").put("data", new JSONArray()).put("controls", answers).toString()));
                // the submit is queued: the app completes it and the interview moves on
                if (!submitted.isEmpty())
                {
                    submitted.remove(0).completeSubmit();
                    screen = pageJson(page);
                }
            }
        }

        hub.synchronizeWithHub(null, failures);
        System.out.println("Synchronized: assessments " + store.getAssessmentIds() + ", upload failures " + failures);
    }

    /** The page JSON that the interview page's script renders. */
    static JSONObject pageJson(InterviewPage page)
    {
        return new JSONObject(page.getHtml().replaceAll("(?s).*OPAInterview\\.render\\([^,]*, (\\{.*\\})\\);</script>.*", "$1"));
    }
}
