package com.oracle.determinations.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.HubTestServer;
import com.oracle.determinations.mobile.event.InterviewEventListener;
import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.AssessmentSubmissionFailure;
import com.oracle.determinations.mobile.model.InterviewScreen;
import com.oracle.determinations.mobile.model.InterviewSession;
import com.oracle.determinations.mobile.model.PolicyModel;
import com.oracle.determinations.mobile.pages.August2016InterviewPage;
import com.oracle.determinations.mobile.platform.db.DatabaseUtils;
import com.oracle.determinations.mobile.platform.util.BeanUtils;
import com.oracle.determinations.util.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;

import standin.servicecloud.ServiceCloudStandIn;

/**
 * The mobile job against a running hub (the launcher's hub webapp on a fresh MariaDB schema) whose
 * CRM connection reaches the service-cloud stand-in: the client synchronizes, storing the
 * deployment and the open assessment in its SQLite database, runs the interview offline from the
 * seed data, saves the assessment for submission, and the next synchronization uploads it, which
 * the hub saves to the CRM; restarted, the client opens its database again and synchronizes.
 */
public class MobileHubJobTest
{
    static int port;

    /** {status, body, Set-Cookie headers}. */
    static Object[] call(String path, String type, String body, String bearer) throws Exception
    {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/opa-hub" + path).openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Accept", "application/json");
        if (bearer != null)
            con.setRequestProperty("Authorization", "Bearer " + bearer);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", type);
        try (OutputStream out = con.getOutputStream())
        {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = con.getResponseCode();
        InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new Object[] { status, text, String.valueOf(con.getHeaderFields().get("Set-Cookie")) };
    }

    /** The snapshot the hub stores: the policy model, with its CRM mapping, under project/output. */
    static String snapshotBase64() throws Exception
    {
        String mapping = new String(Files.readAllBytes(Paths.get("src/test/resources/mobile/crm-mapping.xml")), StandardCharsets.UTF_8);
        ByteArrayOutputStream snapshot = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(snapshot))
        {
            zip.putNextEntry(new ZipEntry("project/output/rulebase.zip"));
            zip.write(InterviewRuntimeTest.zipModel("rulebase-mapping.xml", mapping));
        }
        return Base64.getEncoder().encodeToString(snapshot.toByteArray());
    }

    @Test
    public void synchronizesRunsTheInterviewOfflineAndUploadsTheAssessment() throws Exception
    {
        // the device directory, read once by the database layer
        if (System.getProperty("adfmf.app.dir") == null)
            System.setProperty("adfmf.app.dir", Files.createTempDirectory("opa-mobile").toString());
        // the CRM: the mobile user's account, the incident to assess and the open mobile assessment of it
        ServiceCloudStandIn crm = new ServiceCloudStandIn(0, "integration", "secret");
        crm.put("Account", 5, "login", "mobile_user", "Login", "mobile_user", "Attributes.PermanentlyDisabled", "0", "Name.First", "Max");
        crm.put("Incident", 7);
        crm.put("OPA.MobileAssessment", 9, "Deployment", "visits", "Account.ID", "5", "ObjectID", "7",
                "Description", "Visit", "Status.LookupName", "Open");
        crm.start();

        HubTestServer.install("opahub_mobile_test");
        PermissionContext system = PermissionContext.getInternalSystemPermissionContext();
        Map<String, List<String>> roles = new HashMap<>();
        roles.put("Default Collection", new ArrayList<>(Collections.singletonList("Project Admin")));
        ServiceLocator.getInstance().getUserService().createApiClientLocalPassword("mobile_api", roles, "Mobile-Api-Secret-42x", true, system);
        roles.put("Default Collection", new ArrayList<>(Collections.singletonList("Mobile User")));
        ServiceLocator.getInstance().getUserService().createUser("mobile_user", roles, "Mobile User", null, "Mobile-Passw0rd!",
                false, false, system);
        Server server = HubTestServer.start();
        try
        {
            port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            Object[] r = call("/api/12.2.17/auth", "application/x-www-form-urlencoded",
                    "grant_type=client_credentials&client_id=mobile_api&client_secret=Mobile-Api-Secret-42x", null);
            assertEquals(200, r[0], String.valueOf(r[1]));
            String token = new JSONObject((String) r[1]).getString("access_token");

            // the CRM connection, and the policy model with its CRM mapping deployed for mobile use
            r = call("/api/12.2.17/connections", "application/json", "{\"items\":[{\"serviceName\":\"crm\",\"serviceType\":\"ServiceCloud\","
                    + "\"workspaces\":[\"Default Collection\"],\"serviceCloud\":{\"url\":\"" + crm.getUrl() + "\","
                    + "\"username\":\"integration\",\"password\":\"secret\",\"cxSiteName\":\"crm\"}}]}", token);
            assertEquals(201, r[0], String.valueOf(r[1]));
            r = call("/api/12.2.17/deployments", "application/json", "{\"items\":[{\"name\":\"visits\",\"compatibilityMode\":\"latest\","
                    + "\"services\":[\"mobile\"],\"workspace\":\"Default Collection\",\"versions\":{\"items\":[{\"description\":\"first\","
                    + "\"activeVersionFlag\":true,\"snapshot\":{\"base64\":\"" + snapshotBase64() + "\"}}]}}]}", token);
            assertEquals(201, r[0], String.valueOf(r[1]));

            // the app checks the hub's version before sign-in; its sign-in view logs the mobile user
            // in and hands the client its session: the session id with the hub's CSRF cookie
            String hubUrl = "http://127.0.0.1:" + port + "/opa-hub";
            assertEquals("12.2.17", HubUpdateService.getHubVersion(hubUrl)[0]);
            r = call("/mobile/login", "application/json", "{\"username\":\"mobile_user\",\"password\":\"Mobile-Passw0rd!\"}", null);
            assertEquals(200, r[0], String.valueOf(r[1]));
            String cookies = (String) r[2];
            String session = cookies.replaceAll("(?s).*JSESSIONID=([^;,\\]]*).*", "$1") + "; Hub-CSRF-Cookie="
                    + cookies.replaceAll("(?s).*Hub-CSRF-Cookie=([^;,\\]]*).*", "$1");

            PersistenceService store = new DatabasePersistenceService();
            HubUpdateService hub = new HubUpdateService(store);
            hub.setHubUrl(hubUrl);
            hub.setJSessionId(session);
            assertEquals(Collections.singleton("visits"), hub.listDeployedPolicyModelNames());
            List<AssessmentSubmissionFailure> failures = new ArrayList<>();
            hub.synchronizeWithHub(null, failures);
            PolicyModel model = store.getPolicyModelById("visits");
            assertNotNull(model);
            assertEquals(1, model.getVersion());
            assertTrue(model.isDataConnected());
            Assessment assessment = store.getAssessmentById("9|7");
            assertNotNull(assessment, String.valueOf(store.getAssessmentIds()));
            assertEquals(Assessment.Status.NOT_STARTED, assessment.getStatus());
            // the update check, with the token the session gets, finds nothing new
            assertNotNull(hub.getNewAuthenticationToken());
            assertFalse(hub.checkForHubUpdates());

            // offline: the interview starts from the seed data (the account's name) and the app's
            // web view posts the first screen's form, the income answered, through the page bean;
            // the submit event fires, and the app completes the submit to move on
            List<InterviewSession> submitted = new ArrayList<>();
            InterviewEventListener app = new InterviewEventListener() {
                public void onInterviewSubmit(InterviewSession s) { submitted.add(s); }
                public void onStartInterview(InterviewSession s) { }
                public void onResumeInterview(InterviewSession s) { }
                public void beforeRenderScreen(InterviewScreen s) { }
                public void onDataChange(InterviewScreen s) { }
                public void onCheckpoint(byte[] snapshot) { }
                public void onExit(String reason) { }
            };
            InterviewRuntime.registerMobileInterviewEventListener(app);
            InterviewSession interview = InterviewRuntime.startInterview("visits", model.getData(), assessment.getSeedData());
            August2016InterviewPage page = BeanUtils.getAugust2016InterviewPage();
            String form = page.getHtml();
            assertTrue(form.contains("value=\"Max\""), form);
            HashMap<String, String> fields = new HashMap<>();
            fields.put(URLEncoder.encode(form.replaceAll("(?s).*<input type=\"text\" id=\"[^\"]*\" name=\"([^\"]*)\" value=\"\">.*", "$1"), "UTF-8"), "750");
            page.post(form.replaceAll("(?s).*action=\"([^\"]*)\".*", "$1"), fields, new HashMap<>());
            InterviewRuntime.deregisterMobileInterviewEventListener(app);
            assertEquals(1, submitted.size());
            interview.completeSubmit();
            assertTrue(page.getHtml().contains("<title>Children</title>"), page.getHtml());
            store.updateAssessment(assessment.getId(), assessment.getDescription(), "visits", interview.generateSnapshot(false),
                    System.currentTimeMillis(), Assessment.Status.QUEUED_FOR_SUBMISSION, assessment.getSeedData(),
                    interview.exportData(false, true), assessment.getDataConnectionContext());

            hub.synchronizeWithHub(null, failures);
            assertTrue(failures.isEmpty(), String.valueOf(failures));
            assertEquals(Assessment.Status.SUBMITTED, store.getAssessmentById("9|7").getStatus());
            // the hub saved the answers to the incident and marked the mobile assessment submitted (3)
            assertEquals(750.0, Double.parseDouble(crm.get("Incident", 7).fields.get("CustomFields.c.income")));
            assertEquals("true", crm.get("Incident", 7).fields.get("CustomFields.c.eligible"));
            assertEquals("3", crm.get("OPA.MobileAssessment", 9).fields.get("Status"));
            // a new assessment has no id yet: the hub saves its answers all the same
            hub.uploadAssessment("visits", null, interview.exportData(false, true), "{}");
            List<Long> incidents = crm.ids("Incident");
            incidents.remove(Long.valueOf(7));
            assertEquals(1, incidents.size(), String.valueOf(crm.ids("Incident")));
            assertEquals(750.0, Double.parseDouble(crm.get("Incident", incidents.get(0)).fields.get("CustomFields.c.income")));

            // the app restarts on the same device: it opens its store afresh and synchronizes again
            Field conn = DatabaseUtils.class.getDeclaredField("conn");
            conn.setAccessible(true);
            ((Connection) conn.get(null)).close();
            conn.set(null, null);
            hub.synchronizeWithHub(null, failures);
            assertEquals(1, store.getPolicyModelById("visits").getVersion());
        }
        finally
        {
            HubTestServer.stop(server);
            crm.stop();
        }
    }
}
