/*
 * Sets up once per class. It installs a fresh schema, creates a Project Admin user directly
 * through the service layer and installs a JVM-wide cookie manager. It then starts the launcher on
 * a free port, signs in over HTTP and creates a web service connection through the REST API with a
 * bearer token. The tests share that signed-in session through call() and get(). One test skips
 * HTTP altogether: it builds the servlet request, response and session as dynamic proxies with
 * stub() and runs an action object directly, recording redirects and session attributes in plain
 * collections.
 */
package com.oracle.determinations.hub.web.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.HubTestServer;
import com.oracle.determinations.hub.web.TemplateEngine;
import com.oracle.determinations.util.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The hub's admin pages rendered from its templates, and the JSON actions behind the users,
 * deployments and connections pages, through the launcher's hub webapp on a fresh MariaDB schema
 * (127.0.0.1:3306, root, no password) made by the hub's create and seed scripts, signed in as a hub
 * administrator; a web service connection is made through the REST API.
 */
class HubAdminPagesTest {

    /**
     * The database is dropped and recreated by HubTestServer.install at each class start, so the
     * tests always begin from the seed data.
     */
    static final String DB = "opahub_pages_test";
    static final String USER = "pages_test_admin";
    static final String PASSWORD = "Pages-Test-Passw0rd!";
    /**
     * The connection's address. The WSDL must give it back as the SOAP address, and the endpoint
     * test at the end expects no answer there.
     */
    static final String CONNECTION_URL = "http://127.0.0.1:8099/customer-service";

    /**
     * Set by startHub and shared by every test.
     */
    static Server server;
    /**
     * Read from the first connector because HubTestServer.start asks the launcher for port 0.
     */
    static int port;

    @BeforeAll
    static void startHub() throws Exception {
        HubTestServer.install(DB);
        // Maps a collection name to a mutable list of role names.
        Map<String, List<String>> roles = new HashMap<>();
        roles.put("Default Collection", new ArrayList<>(Collections.singletonList("Project Admin")));
        ServiceLocator.getInstance().getUserService().createUser(USER, roles, "Pages Test", null, PASSWORD,
                true, false, PermissionContext.getInternalSystemPermissionContext());

        // Must be set before the first HttpURLConnection so every later call sends the session
        // cookie that the login sets.
        CookieHandler.setDefault(new CookieManager());
        server = HubTestServer.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();

        JSONObject login = new JSONObject();
        login.put("username", USER);
        login.put("password", PASSWORD);
        // Element 1 of call's result is the body, and a refused login shows an "Error" key there.
        assertFalse(call("POST", "/json/login", "application/json", login.toString(), null)[1].toString().contains("\"Error\""));

        // The password is URL-encoded, so for example its "!" becomes "%21". USER holds only
        // letters and underscores and goes in as it is.
        String form = "grant_type=client_credentials&client_id=" + USER + "&client_secret=" + URLEncoder.encode(PASSWORD, "UTF-8");
        String token = new JSONObject((String) call("POST", "/api/12.2.17/auth", "application/x-www-form-urlencoded", form, null)[1])
                .getString("access_token");
        // This request is authorised by the bearer token, not by the session.
        Object[] r = call("POST", "/api/12.2.17/connections", "application/json", "{\"items\":[{\"serviceName\":\"pages-conn\","
                + "\"serviceType\":\"WebService\",\"workspaces\":[\"Default Collection\"],\"webService\":{\"url\":\""
                + CONNECTION_URL + "\",\"schemaVersion\":\"12.2.5\",\"useWSS\":\"None\"}}]}", token);
        // The status is boxed into the result array, so 201 is compared as an Integer.
        assertEquals(201, r[0], String.valueOf(r[1]));
    }

    @AfterAll
    static void stopHub() throws Exception {
        HubTestServer.stop(server);
    }

    /** {status, body, content type}; the session cookie is kept by the default cookie handler. */
    static Object[] call(String method, String path, String type, String body, String bearer) throws Exception {
        // Every path is relative to the /opa-hub context.
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/opa-hub" + path).openConnection();
        con.setRequestMethod(method);
        // Redirects are not followed, so a test can assert a 302 itself.
        con.setInstanceFollowRedirects(false);
        con.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        con.setRequestProperty("Accept", "application/json");
        if (bearer != null) {
            con.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        if (body != null) {
            con.setRequestProperty("Content-Type", type);
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = con.getResponseCode();
        // For 4xx and 5xx statuses getInputStream throws, so the error stream is read instead.
        // That stream can be null when there is no body, which gives "".
        InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new Object[] { status, text, con.getContentType() };
    }

    /**
     * Fails the test unless the status is 200, then returns the body.
     */
    static String get(String path) throws Exception {
        Object[] r = call("GET", path, null, null, null);
        assertEquals(200, r[0], path + ": " + r[1]);
        return (String) r[1];
    }

    @Test
    void templatePagesRender() throws Exception {
        String health = get("/manager/alive/basic");
        assertTrue(health.contains("id=\"db\">success<"), health);

        // the modelling tool's sign-in page hands it a hub token
        String opm = get("/manager/opm_login");
        // The token must be 36 characters of lowercase hex digits and dashes, the 8-4-4-4-12
        // layout of a UUID string.
        assertTrue(opm.matches("(?s).*name=\"hub-token\" content=\"[0-9a-f-]{36}\".*"), opm);

        // the connection's WSDL: its address, and the connector's operations as SOAP actions
        Object[] r = call("GET", "/manager/data_service/wsdl/pages-conn", null, null, null);
        assertEquals(200, r[0], String.valueOf(r[1]));
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Needed for the getElementsByTagNameNS lookups below to match the SOAP namespace.
        f.setNamespaceAware(true);
        Document wsdl = f.newDocumentBuilder().parse(new ByteArrayInputStream(((String) r[1]).getBytes(StandardCharsets.UTF_8)));
        String soap = "http://schemas.xmlsoap.org/wsdl/soap/";
        assertEquals(CONNECTION_URL, ((Element) wsdl.getElementsByTagNameNS(soap, "address").item(0)).getAttribute("location"));
        List<String> actions = new ArrayList<>();
        // Collects the operations in document order, so the comparison below also checks their
        // order.
        for (int i = 0; i < wsdl.getElementsByTagNameNS(soap, "operation").getLength(); i++) {
            actions.add(((Element) wsdl.getElementsByTagNameNS(soap, "operation").item(i)).getAttribute("soapAction"));
        }
        assertEquals("[CheckAlive, GetMetadata, Load, Save, GetCheckpoint, SetCheckpoint]", actions.toString());
        // a connection that is not there has no WSDL
        assertEquals(404, call("GET", "/manager/data_service/wsdl/no-such-conn", null, null, null)[0]);

        // after sign-in the user goes back to the internal page asked for
        r = call("GET", "/authenticate/login_redir?redirect="
                + URLEncoder.encode("/determinations-server/assess/soap/generic/12.2.1/default?wsdl", "UTF-8"), null, null, null);
        // Only the 302 status is checked, not where it points.
        assertEquals(302, r[0], String.valueOf(r[1]));

        String logout = get("/manager/logout");
        assertTrue(logout.contains("href=\"/opa-hub/manager/login\""), logout);
    }

    /** A stand-in for a servlet type whose calls are answered by the given map of method names. */
    static <T> T stub(Class<T> type, Map<String, java.util.function.Function<Object[], Object>> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            if (answers.containsKey(m.getName())) {
                return answers.get(m.getName()).apply(a);
            }
            return m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? Integer.valueOf(0) : null;
        }));
    }

    @Test
    void aProjectThatIsNotThereSendsTheUserBackToTheProjectList() throws Exception {
        // the project page of a signed-in author, for a project name that no project has
        Map<String, List<String>> roles = new HashMap<>();
        // An author and not an admin, so this user reaches the project page as an ordinary project
        // user.
        roles.put("Default Collection", new ArrayList<>(Collections.singletonList("Project Author")));
        ServiceLocator.getInstance().getUserService().createUser("pages_test_author", roles, "Pages Author", null, PASSWORD,
                false, false, PermissionContext.getInternalSystemPermissionContext());
        Map<String, Object> attributes = new HashMap<>();
        // The session holds the token made from the authenticated user, just as a sign-in would
        // leave it.
        attributes.put(WebUtil.AUTH_USER_SESSION_KEY, AuthenticationToken.makeTokenForUser(
                ServiceLocator.getInstance().getUserService().authenticateAndGetUser("pages_test_author", PASSWORD)).getAuthenticationArgs());
        // The session's CSRF token and the cookie below both carry "csrf", so the pair matches.
        attributes.put(WebUtil.CSRF_TOKEN_SESSION_KEY, "csrf");
        Map<String, java.util.function.Function<Object[], Object>> answers = new HashMap<>();
        // The session is backed by the attributes map, so what the action stores with setAttribute
        // can be read back in the assertion on the page message.
        answers.put("getAttribute", a -> attributes.get(a[0]));
        answers.put("setAttribute", a -> attributes.put((String) a[0], a[1]));
        HttpSession session = stub(HttpSession.class, answers);
        // Reassigning answers does not change the session stub, which keeps the map it was built
        // with.
        answers = new HashMap<>();
        answers.put("getSession", a -> session);
        answers.put("getCookies", a -> new Cookie[] { new Cookie(WebUtil.CSRF_COOKIE_NAME, "csrf") });
        answers.put("getContextPath", a -> "/opa-hub");
        answers.put("getServletPath", a -> "/manager");
        answers.put("getLocale", a -> Locale.ENGLISH);
        answers.put("getLocales", a -> Collections.enumeration(Collections.singleton(Locale.ENGLISH)));
        HttpServletRequest request = stub(HttpServletRequest.class, answers);
        List<String> redirects = new ArrayList<>();
        answers = new HashMap<>();
        // Returns the URL unchanged, so the recorded redirect is exactly what the action sent.
        answers.put("encodeRedirectURL", a -> a[0]);
        answers.put("sendRedirect", a -> redirects.add((String) a[0]));
        HttpServletResponse response = stub(HttpServletResponse.class, answers);

        DisplayProjectAction action = new DisplayProjectAction("no-such-project");
        action.init(request, response, new TemplateEngine());
        action.submit();
        // Exactly one redirect, made of the context path and servlet path followed by projects.
        assertEquals("[/opa-hub/manager/projects]", redirects.toString());
        // The action leaves its message in the session under PAGE_MESSAGE_SESSION_KEY, and it is
        // checked here in localized form.
        assertEquals("Cannot find project 'no-such-project'", action.localize((WebMessage) attributes.get(WebUtil.PAGE_MESSAGE_SESSION_KEY)));
        // The missing project also marks the action's audit as a failure.
        assertTrue(Action.getCurrentAudit(action).isFailure());
    }

    @Test
    void jsonActionsBehindThePages() throws Exception {
        // users
        assertFalse(new JSONObject(get("/json/users/passwordgenerate")).getString("Password").isEmpty());
        // Sent with the signed-in session but a wrong old password.
        JSONObject change = new JSONObject((String) call("POST", "/json/users/passwordchange", "application/json",
                "{\"oldPassword\":\"Not-The-Passw0rd!\",\"newPassword\":\"Another-Passw0rd-42\"}", null)[1]);
        assertTrue(change.getBoolean("Error"));
        // internalCode names the field that was rejected.
        assertEquals("oldPassword", change.getString("internalCode"));

        // deployments
        assertEquals(0, new JSONObject(get("/json/deployments/statistics?includeDeactivated=true")).getJSONArray("deployments").length());
        assertEquals(0, new JSONObject(get("/json/statistics/deployments/usage_trend")).getJSONArray("data").length());

        // the news pane: no news source set, no news
        assertEquals("{}", get("/json/data/news"));

        // connections
        assertTrue(get("/json/dataservice/collections").contains("\"Default Collection\""));
        // The endpoint test takes the connection's numeric id, so it is looked up by name through
        // the service layer.
        int id = ServiceLocator.getInstance().getDataServiceService()
                .getByName("pages-conn", PermissionContext.getInternalSystemPermissionContext()).getId();
        // nothing answers at the connection's address
        assertEquals("Access test failed", new JSONObject(get("/json/data/testendpoint/" + id)).getString("service_status"));
    }
}
