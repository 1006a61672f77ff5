package com.oracle.determinations.hub.web.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.HubTestServer;
import com.oracle.determinations.util.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The admin login behind the hub's pages (/opa-hub/json/login), through the launcher's hub webapp on
 * a fresh MariaDB schema (127.0.0.1:3306, root, no password) made by the hub's create and seed
 * scripts: a wrong password is refused, the right one logs the user in, and the admin pages and a
 * JSON action behind them answer only within the logged-in session; the mobile app's login refuses a user
 * without the Mobile User role; the rule module evaluation runs only for a logged-in author.
 */
class JsonLoginActionTest {

    static final String DB = "opahub_login_test";
    static final String USER = "login_test_user";
    static final String PASSWORD = "Login-Test-Passw0rd!";
    static final String AUTHOR = "login_test_author";

    static Server server;
    static int port;

    @BeforeAll
    static void startHub() throws Exception {
        HubTestServer.install(DB);

        Map<String, List<String>> roles = new HashMap<>();
        roles.put("Default Collection", new ArrayList<>(Collections.singletonList("Project Admin")));
        ServiceLocator.getInstance().getUserService().createUser(USER, roles, "Login Test", null, PASSWORD,
                false, false, PermissionContext.getInternalSystemPermissionContext());
        roles.put("Default Collection", new ArrayList<>(Collections.singletonList("Project Author")));
        ServiceLocator.getInstance().getUserService().createUser(AUTHOR, roles, "Login Test Author", null, PASSWORD,
                false, false, PermissionContext.getInternalSystemPermissionContext());

        CookieHandler.setDefault(new CookieManager());
        server = HubTestServer.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stopHub() throws Exception {
        HubTestServer.stop(server);
    }

    /** {status, body}; the session cookie is kept by the default cookie handler set up in startHub. */
    static Object[] call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/opa-hub" + path).openConnection();
        con.setRequestMethod(method);
        con.setInstanceFollowRedirects(false);
        con.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        if (body != null) {
            con.setRequestProperty("Content-Type", "application/json");
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = con.getResponseCode();
        InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new Object[] { status, text };
    }

    static Object[] login(String user, String password) throws Exception {
        JSONObject body = new JSONObject();
        body.put("username", user);
        body.put("password", password);
        return call("POST", "/json/login", body);
    }

    @Test
    void wrongPasswordIsRefusedAndRightOneLogsIn() throws Exception {
        Object[] r = login(USER, "Not-The-Passw0rd!");
        assertEquals(200, r[0], String.valueOf(r[1]));
        JSONObject refused = new JSONObject((String) r[1]);
        assertTrue(refused.optBoolean("Error", false), String.valueOf(r[1]));
        assertEquals("Login failed.", refused.optString("message", null));

        r = login("no_such_user", PASSWORD);
        assertTrue(new JSONObject((String) r[1]).optBoolean("Error", false), String.valueOf(r[1]));

        // a JSON action behind the pages does not run without a login (the login page is served)
        r = call("GET", "/json/deployments", null);
        assertFalse(((String) r[1]).contains("\"deployments\""), String.valueOf(r[1]));

        r = call("GET", "/manager/deployments", null);
        assertTrue(((String) r[1]).contains("Sign In</title>"), String.valueOf(r[1]));

        r = login(USER, PASSWORD);
        assertEquals(200, r[0], String.valueOf(r[1]));
        assertFalse(new JSONObject((String) r[1]).optBoolean("Error", false), String.valueOf(r[1]));

        // the admin pages and the JSON actions answer once the session holds the login
        for (String page : new String[] { "/manager/deployments", "/manager/users", "/manager/connections" }) {
            r = call("GET", page, null);
            assertEquals(200, r[0], page);
            assertFalse(((String) r[1]).contains("Sign In</title>"), page + ": " + r[1]);
        }
        r = call("GET", "/json/deployments", null);
        assertEquals(200, r[0], String.valueOf(r[1]));
        assertEquals(0, new JSONObject((String) r[1]).getJSONArray("deployments").length(), String.valueOf(r[1]));

        // the mobile app's login also needs the Mobile User role: refused as a JSON fault
        JSONObject body = new JSONObject();
        body.put("username", USER);
        body.put("password", PASSWORD);
        r = call("POST", "/mobile/login", body);
        assertEquals(403, r[0], String.valueOf(r[1]));
        assertTrue(new JSONObject((String) r[1]).has("Fault"), String.valueOf(r[1]));
    }

    /**
     * The rule module evaluation (JsonEvalAction) runs only for a logged-in user who may edit
     * projects: no login and a deploy admin without the author role are refused before anything is
     * compiled, and an author gets the compiler's answer.
     */
    @Test
    void evalNeedsALoginAndTheAuthorRole() throws Exception {
        String module = "{\"module\":{\"files\":{\"version.xml\":\"<version/>\"}},\"data\":{}}";

        JsonEvalAction eval = new JsonEvalAction();
        eval.init(request(null, module), response(new StringWriter()), null);
        assertThrows(HubPermissionException.class, eval::authorize);

        eval = new JsonEvalAction();
        eval.init(request(USER, module), response(new StringWriter()), null);
        assertThrows(HubPermissionException.class, eval::authorize);

        StringWriter out = new StringWriter();
        eval = new JsonEvalAction();
        eval.init(request(AUTHOR, module), response(out), null);
        assertTrue(eval.authorize());
        eval.submit();
        assertTrue(new JSONObject(out.toString()).getJSONArray("errors").length() > 0, out.toString());
    }

    /** A posted JSON request, in the session of the given user as the login leaves it, or with no session. */
    static HttpServletRequest request(String user, String body) throws Exception {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(WebUtil.CSRF_TOKEN_SESSION_KEY, "csrf");
        if (user != null) {
            attributes.put(WebUtil.AUTH_USER_SESSION_KEY, AuthenticationToken.makeTokenForUser(ServiceLocator.getInstance()
                    .getUserService().getAuthEntity(user, PermissionContext.getInternalSystemPermissionContext()))
                    .getAuthenticationArgs());
        }
        Map<String, Function<Object[], Object>> answers = new HashMap<>();
        answers.put("getAttribute", a -> attributes.get(a[0]));
        HttpSession session = HubAdminPagesTest.stub(HttpSession.class, answers);
        ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        ServletInputStream stream = new ServletInputStream() {
            @Override public int read() { return in.read(); }
            @Override public boolean isFinished() { return in.available() == 0; }
            @Override public boolean isReady() { return true; }
            @Override public void setReadListener(ReadListener listener) { }
        };
        answers = new HashMap<>();
        answers.put("getSession", a -> user == null ? null : session);
        answers.put("getCookies", a -> new Cookie[] { new Cookie(WebUtil.CSRF_COOKIE_NAME, "csrf") });
        answers.put("getMethod", a -> "POST");
        answers.put("getContentType", a -> "application/json");
        answers.put("getInputStream", a -> stream);
        return HubAdminPagesTest.stub(HttpServletRequest.class, answers);
    }

    /** A response that writes its body to the given writer. */
    static HttpServletResponse response(StringWriter out) {
        PrintWriter writer = new PrintWriter(out);
        Map<String, Function<Object[], Object>> answers = new HashMap<>();
        answers.put("getWriter", a -> writer);
        answers.put("flushBuffer", a -> {
            writer.flush();
            return null;
        });
        return HubAdminPagesTest.stub(HttpServletResponse.class, answers);
    }
}
