package com.oracle.determinations.hub.web.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.hub.audit.AuditEntry;
import com.oracle.determinations.hub.audit.PagingInfo;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.restclient.data.users.RESTClientGetUser;
import com.oracle.determinations.hub.restclient.data.users.RESTClientPostUser;
import com.oracle.determinations.hub.restclient.data.users.RESTClientPutUser;
import com.oracle.determinations.hub.restclient.data.users.RESTClientUserData;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.HubTestServer;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.web.rest.CollectionResourceDescriptor;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.authorization.RESTBearerTokenAuthorization;
import com.oracle.determinations.web.restclient.data.RESTClientErrorData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.webservice.CustomerDataService;

/**
 * The hub REST API job, through the launcher's hub webapp on a fresh MariaDB schema (127.0.0.1:3306,
 * root, no password) made by the hub's own create and seed scripts: an OAuth token for an API
 * client, then users, deployments with an uploaded policy model, versions and snapshot,
 * activation, connections and their access test, CORS whitelist and audit entries, the operations of a policy model with
 * an integration mapping, checkpoint inspection and workspaces.
 */
class HubRestApiTest {

    static final String DB = "opahub_rest_test";
    static final String API = "/opa-hub/api/12.2.17";
    static final String CLIENT = "rest_test_client";
    static final String SECRET = "Rest-Test-Secret-42x";

    static Server server;
    static int port;
    static String token;

    @BeforeAll
    static void startHub() throws Exception {
        HubTestServer.install(DB);

        // an API client with a local password, made by the hub's user service
        Map<String, List<String>> roles = new HashMap<>();
        roles.put("Default Collection", new ArrayList<>(Arrays.asList("Project Admin", "Web Service API")));
        ServiceLocator.getInstance().getUserService().createApiClientLocalPassword(CLIENT, roles, SECRET, true,
                PermissionContext.getInternalSystemPermissionContext());

        server = HubTestServer.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        token = fetchToken(CLIENT, SECRET);
    }

    @AfterAll
    static void stopHub() throws Exception {
        HubTestServer.stop(server);
    }

    static String fetchToken(String id, String secret) throws Exception {
        String form = "grant_type=client_credentials&client_id=" + URLEncoder.encode(id, "UTF-8")
                + "&client_secret=" + URLEncoder.encode(secret, "UTF-8");
        Object[] r = call("POST", API + "/auth", "application/x-www-form-urlencoded", form, null);
        assertEquals(200, r[0], String.valueOf(r[1]));
        return new JSONObject((String) r[1]).getString("access_token");
    }

    /** {status, body}. */
    static Object[] call(String method, String path, String type, String body, String bearer) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        con.setRequestMethod(method.equals("PATCH") ? "POST" : method);
        if (method.equals("PATCH")) {
            con.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        }
        con.setRequestProperty("Accept", "application/json");
        if (bearer != null) {
            con.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", type);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = con.getResponseCode();
        InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new Object[] { status, text };
    }

    static JSONObject json(int expected, String method, String path, String body) throws Exception {
        Object[] r = call(method, path, "application/json", body, token);
        assertEquals(expected, r[0], method + " " + path + ": " + r[1]);
        String text = (String) r[1];
        return text.isEmpty() ? null : new JSONObject(text);
    }

    static String names(JSONObject collection, String key) {
        List<String> names = new ArrayList<>();
        JSONArray items = collection.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            names.add(items.getJSONObject(i).getString(key));
        }
        return names.toString();
    }

    /** The snapshot the hub stores: the compiled policy model (test model zipped) under project/output. */
    static String snapshotBase64() throws Exception {
        return snapshotBase64(null);
    }

    /** The same with the given connection mapping file (rulebase-mapping.xml) in the policy model. */
    static String snapshotBase64(String mapping) throws Exception {
        Path model = Paths.get("src/test/resources/engine/model");
        ByteArrayOutputStream rulebase = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(rulebase); Stream<Path> files = Files.walk(model)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(model.relativize(f).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(f));
            }
            if (mapping != null) {
                zip.putNextEntry(new ZipEntry("rulebase-mapping.xml"));
                zip.write(mapping.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream snapshot = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(snapshot)) {
            zip.putNextEntry(new ZipEntry("project/output/rulebase.zip"));
            zip.write(rulebase.toByteArray());
        }
        return Base64.getEncoder().encodeToString(snapshot.toByteArray());
    }

    @Test
    void tokenEndpointRefusesWrongSecret() throws Exception {
        String form = "grant_type=client_credentials&client_id=" + CLIENT + "&client_secret=wrong";
        Object[] r = call("POST", API + "/auth", "application/x-www-form-urlencoded", form, null);
        assertEquals(401, r[0], String.valueOf(r[1]));
        // and no token means no access
        assertEquals(401, call("GET", API + "/users", null, null, null)[0]);
        // nor does a bearer header without its token
        assertEquals(401, call("GET", API + "/users", null, null, "")[0]);
    }

    @Test
    void tokenEndpointAnswersAnExpiredRefreshTokenWith401() throws Exception {
        String form = "grant_type=refresh_token&refresh_token=no-longer-held";
        Object[] r = call("POST", API + "/auth", "application/x-www-form-urlencoded", form, null);
        assertEquals(401, r[0], String.valueOf(r[1]));
    }

    @Test
    void usersCreateReadUpdateDelete() throws Exception {
        JSONObject created = json(201, "POST", API + "/users", "{\"items\":[{\"userName\":\"rest_user1\","
                + "\"fullName\":\"Rest User\",\"email\":\"rest.user1@example.com\",\"password\":\"Pass-word-123x\","
                + "\"hubAdmin\":false,\"userType\":\"User\",\"status\":\"Enabled\","
                + "\"workspaces\":[{\"name\":\"Default Collection\",\"roles\":[\"Policy Author\",\"Deploy Admin\"]}]}]}");
        assertEquals("[rest_user1]", names(created, "userName"));

        JSONObject user = json(200, "GET", API + "/users/rest_user1", null);
        assertEquals("Rest User", user.getString("fullName"));
        JSONArray roles = user.getJSONArray("workspaces").getJSONObject(0).getJSONArray("roles");
        assertTrue(roles.toString().contains("Policy Author") && roles.toString().contains("Deploy Admin"), roles.toString());

        // a second POST of the same name conflicts; an unknown workspace is refused
        json(409, "POST", API + "/users", "{\"items\":[{\"userName\":\"rest_user1\",\"hubAdmin\":false,"
                + "\"userType\":\"User\",\"workspaces\":[]}]}");
        json(400, "POST", API + "/users", "{\"items\":[{\"userName\":\"rest_user2\",\"hubAdmin\":false,"
                + "\"userType\":\"User\",\"workspaces\":[{\"name\":\"No Such\",\"roles\":[\"Policy Author\"]}]}]}");

        // PATCH keeps what it does not name
        json(200, "PATCH", API + "/users", "{\"items\":[{\"userName\":\"rest_user1\",\"status\":\"Disabled\"}]}");
        user = json(200, "GET", API + "/users/rest_user1", null);
        assertEquals("Disabled", user.getString("status"));
        assertEquals("rest.user1@example.com", user.getString("email"));
        assertEquals(1, user.getJSONArray("workspaces").length());

        assertTrue(names(json(200, "GET", API + "/users", null), "userName").contains(CLIENT));
        json(204, "DELETE", API + "/users/rest_user1", null);
        json(404, "GET", API + "/users/rest_user1", null);
    }

    /** The hub's REST client reads an API client, and its PUT or POST restores it, deleted meanwhile, as an API client. */
    @Test
    void restClientPutsOrPostsAnApiClientBackAsOne() throws Exception {
        Map<String, List<String>> roles = new HashMap<>();
        roles.put("Default Collection", new ArrayList<>(Arrays.asList("Project Admin", "Web Service API")));
        ServiceLocator.getInstance().getUserService().createApiClientLocalPassword("rest_put_client", roles, SECRET, false,
                PermissionContext.getInternalSystemPermissionContext());
        HttpRESTClient client = new HttpRESTClient();
        client.setAuthorization(new RESTBearerTokenAuthorization(token));
        RESTClientGetUser get = new RESTClientGetUser();
        get.setLocation("http://127.0.0.1:" + port + "/opa-hub");
        get.setUserName("rest_put_client");
        RESTClientUserData read = new RESTClientUserData();
        client.send(get, read);
        assertEquals(Boolean.TRUE, read.getIntegrationUser(), String.valueOf(read));
        json(204, "DELETE", API + "/users/rest_put_client", null);

        RESTClientPutUser put = new RESTClientPutUser();
        put.setLocation("http://127.0.0.1:" + port + "/opa-hub");
        put.setPassword(SECRET);
        put.fromUserData(read);
        RESTClientErrorData answer = new RESTClientErrorData();
        client.send(put, answer);
        assertEquals(200, answer.getResponseCode(), answer.getTitle() + " " + answer.getDetail());
        read = new RESTClientUserData();
        client.send(get, read);
        assertEquals(Boolean.TRUE, read.getIntegrationUser(), String.valueOf(read));

        // and so does its POST
        json(204, "DELETE", API + "/users/rest_put_client", null);
        RESTClientPostUser post = new RESTClientPostUser();
        post.setLocation("http://127.0.0.1:" + port + "/opa-hub");
        post.setPassword(SECRET);
        post.fromUserData(read);
        answer = new RESTClientErrorData();
        client.send(post, answer);
        assertEquals(201, answer.getResponseCode(), answer.getTitle() + " " + answer.getDetail());
        read = new RESTClientUserData();
        client.send(get, read);
        assertEquals(Boolean.TRUE, read.getIntegrationUser(), String.valueOf(read));
    }

    @Test
    void createdUsersPasswordStaysOutOfTheAudit() throws Exception {
        json(201, "POST", API + "/users", "{\"items\":[{\"userName\":\"rest_user3\",\"password\":\"Audit-Pass-456x\","
                + "\"hubAdmin\":false,\"userType\":\"User\",\"workspaces\":[]}]}");
        // read through the auditing service that the audit-entries list reads (its resource keeps
        // the first hub's service of this JVM); the hub writes the audit after it has answered
        String audit = "";
        for (long deadline = System.currentTimeMillis() + 10000; !audit.contains("Created user 'rest_user3'")
                && System.currentTimeMillis() < deadline; Thread.sleep(200)) {
            audit = "";
            for (AuditEntry e : ServiceLocator.getInstance().getAuditingService().getPageEntries(new PagingInfo(50, 0),
                    PermissionContext.getInternalSystemPermissionContext())) {
                audit += e.getDescription() + " " + e.getExtension() + "\n";
            }
        }
        assertTrue(audit.contains("Created user 'rest_user3'"), audit);
        assertFalse(audit.contains("Audit-Pass-456x"), audit);
    }

    @Test
    void deploymentUploadVersionsSnapshotAndActivation() throws Exception {
        String snapshot = snapshotBase64();
        JSONObject created = json(201, "POST", API + "/deployments", "{\"items\":[{\"name\":\"rest-model\",\"compatibilityMode\":\"latest\",\"services\":[],"
                + "\"workspace\":\"Default Collection\",\"versions\":{\"items\":[{\"description\":\"first\",\"activeVersionFlag\":false,"
                + "\"snapshot\":{\"base64\":\"" + snapshot + "\"}}]}}]}");
        assertEquals("[rest-model]", names(created, "name"));

        json(201, "POST", API + "/deployments/rest-model/versions",
                "{\"items\":[{\"description\":\"second\",\"activeVersionFlag\":false,\"snapshot\":{\"base64\":\"" + snapshot + "\"}}]}");
        JSONObject versions = json(200, "GET", API + "/deployments/rest-model/versions", null);
        assertEquals(2, versions.getJSONArray("items").length());
        assertEquals("second", json(200, "GET", API + "/deployments/rest-model/versions/latest", null).getString("description"));

        // the stored snapshot is the uploaded one
        JSONObject stored = json(200, "GET", API + "/deployments/rest-model/versions/1/snapshot", null);
        assertEquals(snapshot, stored.getString("base64"));

        // activate the interview service of the latest version
        json(200, "PATCH", API + "/deployments/rest-model", "{\"services\":[\"interview\"],\"activeVersionNo\":2}");
        JSONObject deployment = json(200, "GET", API + "/deployments/rest-model", null);
        assertTrue(deployment.getJSONArray("services").toString().contains("interview"), deployment.toString());
        assertEquals("second", json(200, "GET", API + "/deployments/rest-model/versions/active", null).getString("description"));
        // activeVersionNo is the active version's number (here not its row id), and a PATCH may send it back
        json(201, "POST", API + "/deployments", "{\"items\":[{\"name\":\"rest-model2\",\"compatibilityMode\":\"latest\",\"services\":[\"interview\"],"
                + "\"workspace\":\"Default Collection\",\"versions\":{\"items\":[{\"description\":\"first\",\"activeVersionFlag\":true,\"snapshot\":{\"base64\":\"" + snapshot + "\"}}]}}]}");
        int activeNo = json(200, "GET", API + "/deployments/rest-model2", null).getInt("activeVersionNo");
        assertEquals(1, activeNo);
        json(200, "PATCH", API + "/deployments/rest-model2", "{\"services\":[\"interview\"],\"activeVersionNo\":" + activeNo + "}");

        // a snapshot without a compiled policy model is refused
        String empty = Base64.getEncoder().encodeToString(new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        json(400, "POST", API + "/deployments/rest-model/versions",
                "{\"items\":[{\"activeVersionFlag\":false,\"snapshot\":{\"base64\":\"" + empty + "\"}}]}");
    }

    @Test
    void connections() throws Exception {
        JSONObject created = json(201, "POST", API + "/connections", "{\"items\":[{\"serviceName\":\"rest-conn\","
                + "\"serviceType\":\"WebService\",\"workspaces\":[\"Default Collection\"],"
                + "\"webService\":{\"url\":\"http://127.0.0.1:8099/none\",\"schemaVersion\":\"12.2.5\",\"useWSS\":\"None\"}}]}");
        assertEquals("[rest-conn]", names(created, "serviceName"));
        assertEquals("http://127.0.0.1:8099/none", json(200, "GET", API + "/connections/rest-conn", null)
                .getJSONObject("webService").getString("url"));
        // the access test fails there, and passes against the customer web service stand-in
        assertFalse(json(200, "POST", API + "/connections/rest-conn/status", "{}").getBoolean("okFlag"));
        CustomerDataService customer = new CustomerDataService(0);
        customer.start();
        try {
            json(201, "POST", API + "/connections", "{\"items\":[{\"serviceName\":\"rest-conn2\",\"serviceType\":\"WebService\","
                    + "\"workspaces\":[\"Default Collection\"],\"webService\":{\"url\":\"" + customer.getUrl() + "\",\"schemaVersion\":\"12.2.5\",\"useWSS\":\"None\"}}]}");
            JSONObject status = json(200, "POST", API + "/connections/rest-conn2/status", "{}");
            assertTrue(status.getBoolean("okFlag"), status.toString());
        } finally {
            customer.stop();
        }
    }

    static Path keyStore;

    /** A self-signed certificate in PEM form, made by the JDK's keytool. */
    static String pemCertificate() throws Exception {
        Path dir = Files.createTempDirectory("hubcert");
        Path ks = dir.resolve("ks.p12");
        keyStore = ks;
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "rest", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=rest.example.com", "-validity", "30", "-keystore", ks.toString(), "-storepass", "changeit",
                "-storetype", "PKCS12").inheritIO().start();
        assertEquals(0, p.waitFor());
        Path pem = dir.resolve("cert.pem");
        p = new ProcessBuilder(keytool, "-exportcert", "-rfc", "-alias", "rest", "-keystore", ks.toString(),
                "-storepass", "changeit", "-file", pem.toString()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return new String(Files.readAllBytes(pem), StandardCharsets.US_ASCII).trim();
    }

    @Test
    void sslCertificates() throws Exception {
        String pem = pemCertificate();
        JSONObject body = new JSONObject();
        JSONArray items = new JSONArray();
        JSONObject cert = new JSONObject();
        cert.put("name", "rest-root");
        cert.put("certificate", pem);
        items.put(cert);
        body.put("items", items);
        JSONObject created = json(201, "POST", API + "/sslcertificates", body.toString());
        assertEquals("[rest-root]", names(created, "name"));
        JSONObject read = json(200, "GET", API + "/sslcertificates/rest-root", null);
        assertTrue(read.getString("subject").contains("rest.example.com"), read.toString());
        assertTrue(read.getString("fingerprintSHA256").contains(":"), read.toString());
        // the same certificate again is a conflict
        cert.put("name", "rest-root2");
        json(409, "POST", API + "/sslcertificates", body.toString());
        json(204, "DELETE", API + "/sslcertificates/rest-root", null);
        json(404, "GET", API + "/sslcertificates/rest-root", null);
    }

    @Test
    void clientCertificates() throws Exception {
        String certificate = pemCertificate();
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        String key = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                        .encodeToString(ks.getKey("rest", "changeit".toCharArray()).getEncoded())
                + "\n-----END PRIVATE KEY-----";
        JSONObject body = new JSONObject();
        JSONArray items = new JSONArray();
        JSONObject cert = new JSONObject();
        cert.put("name", "rest-client");
        cert.put("pemData", key + "\n" + certificate);
        items.put(cert);
        body.put("items", items);
        JSONObject created = json(201, "POST", API + "/clientCertificates", body.toString());
        assertEquals("[rest-client]", names(created, "name"));
        JSONObject read = json(200, "GET", API + "/clientCertificates/rest-client", null);
        assertTrue(read.getString("subject").contains("rest.example.com"), read.toString());
        // the private key is never shown
        assertFalse(read.has("pemData"));
        json(200, "PATCH", API + "/clientCertificates/rest-client", "{\"name\":\"rest-client2\"}");
        json(200, "GET", API + "/clientCertificates/rest-client2", null);
        json(204, "DELETE", API + "/clientCertificates/rest-client2", null);
        json(404, "GET", API + "/clientCertificates/rest-client2", null);
    }

    @Test
    void corsWhitelistAndAudit() throws Exception {
        json(200, "PUT", API + "/corswhitelist", "{\"interview\":[\"https://one.example.com\"],"
                + "\"determinationsServer\":[\"https://two.example.com\"],\"hub\":[]}");
        JSONObject whitelist = json(200, "GET", API + "/corswhitelist", null);
        assertEquals("[\"https://two.example.com\"]", whitelist.getJSONArray("determinationsServer").toString());
        assertEquals("[\"https://one.example.com\"]", whitelist.getJSONArray("interview").toString());

        JSONObject audit = json(200, "GET", API + "/audit-entries", null);
        assertFalse(audit.getJSONArray("items").isEmpty());
        assertNotNull(audit.getJSONArray("items").getJSONObject(0).opt("operation"));
    }

    /** The config property service asks for the caller's permission before it reads one public property or writes them. */
    @Test
    void publicPropertiesAskForPermission() throws Exception {
        ConfigPropertyService service = ServiceLocator.getInstance().getConfigPropertyService();
        PermissionContext notLoggedIn = new PermissionContext(null, null);
        Property maxSize = service.getPublicProperties(PermissionContext.getInternalSystemPermissionContext()).get("deployment_max_size_mb");
        assertThrows(HubPermissionException.class, () -> service.getPublicProperty("deployment_max_size_mb", notLoggedIn));
        assertThrows(HubPermissionException.class, () -> service.updateProperties(Collections.singleton(maxSize), notLoggedIn));
    }

    @Test
    void operationsOfAPolicyModelWithAnIntegrationMapping() throws Exception {
        String mapping = "<opa-connector-mapping endpoint-type=\"GenericProvider\" data-source-name=\"generic\"><operation type=\"Input\" name=\"load\">"
                + "<request><entity name=\"case\" id=\"global\"><attribute name=\"name\" id=\"t_name\"/></entity></request>"
                + "<response><entity name=\"case\" id=\"global\"><attribute name=\"income\" id=\"a_income\"/></entity></response>"
                + "</operation></opa-connector-mapping>";
        json(201, "POST", API + "/deployments", "{\"items\":[{\"name\":\"ops-model\",\"compatibilityMode\":\"latest\",\"services\":[],"
                + "\"workspace\":\"Default Collection\",\"versions\":{\"items\":[{\"description\":\"mapped\",\"activeVersionFlag\":false,"
                + "\"snapshot\":{\"base64\":\"" + snapshotBase64(mapping) + "\"}}]}}]}");

        JSONObject operations = json(200, "GET", API + "/operations", null);
        assertEquals("[ops-model LOAD v1]", names(operations, "name"));
        assertEquals("current", operations.getJSONArray("items").getJSONObject(0).getString("state"));
        JSONObject interfaces = json(200, "GET", API + "/operations/ops-model%20LOAD%20v1/interfaces", null);
        assertEquals("[request, response]", names(interfaces, "name"));
        assertEquals("number", interfaces.getJSONArray("items").getJSONObject(1).getJSONObject("properties")
                .getJSONObject("income").getString("type"));
    }

    @Test
    void checkpointInspect() throws Exception {
        ByteArrayOutputStream checkpoint = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(checkpoint)) {
            zip.putNextEntry(new ZipEntry("SessionMetadata.xml"));
            zip.write(("<session-metadata product-version=\"12.2.17.346\" rulebase-id=\"benefits-1\"><ent id=\"global\">"
                    + "<attr id=\"a_income\" type=\"number\" text=\"income\"/></ent></session-metadata>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("UserData.xml"));
            zip.write(("<user-data><global-inst name=\"global\"><attr id=\"a_income\"><number-val>500</number-val></attr>"
                    + "</global-inst><ref-rels></ref-rels></user-data>").getBytes(StandardCharsets.UTF_8));
        }
        JSONObject inspected = json(200, "POST", API + "/checkpointInspect",
                "{\"checkpoint\":\"" + Base64.getEncoder().encodeToString(checkpoint.toByteArray()) + "\"}");
        assertEquals("benefits-1", inspected.getString("rulebaseId"));
        assertEquals("number", inspected.getJSONObject("dataModel").getJSONObject("properties").getJSONObject("a_income").getString("type"));
        assertEquals(500, inspected.getJSONObject("instanceData").getInt("a_income"));

        json(400, "POST", API + "/checkpointInspect",
                "{\"checkpoint\":\"" + Base64.getEncoder().encodeToString("not a zip".getBytes(StandardCharsets.UTF_8)) + "\"}");
    }

    @Test
    void copiedResourceDescriptorsKeepTheirRequestBodyOverrides() {
        Map<RESTRequest.Method, String> body = Collections.singletonMap(RESTRequest.Method.POST, "The {0} to add.");
        CollectionResourceDescriptor users = new CollectionResourceDescriptor("users", "users", "Users", null, null, body,
                UserV12_2_10.DESCRIPTOR, EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.POST), null, false);
        assertEquals(body, users.copy("x", null).getRequestBodyOverrides());
        assertEquals(body, users.copy("x", null, null, null).getRequestBodyOverrides());
        SingularResourceDescriptor user = new SingularResourceDescriptor("user", "user", "User", null, null, body, "userName",
                EnumSet.of(RESTRequest.Method.GET), null);
        assertEquals(body, user.copy("x", null).getRequestBodyOverrides());
        assertEquals(body, user.copy("x", null, null, null).getRequestBodyOverrides());
    }

    @Test
    void workspaces() throws Exception {
        json(201, "POST", API + "/workspaces", "{\"items\":[{\"name\":\"rest-ws\",\"description\":\"first\",\"lockChannels\":true,"
                + "\"defaultChannels\":[\"interview\",\"webserviceAssess\"],\"users\":[{\"userName\":\"" + CLIENT + "\",\"roles\":[\"Policy Author\"]}]}]}");
        json(409, "POST", API + "/workspaces", "{\"items\":[{\"name\":\"rest-ws\"}]}");

        // PATCH keeps what it does not name
        JSONObject ws = json(200, "PATCH", API + "/workspaces/rest-ws", "{\"description\":\"second\",\"defaultChannels\":[\"interview\"]}");
        assertEquals("second", ws.getString("description"));
        assertTrue(ws.getBoolean("lockChannels"), ws.toString());
        assertEquals("[\"interview\"]", ws.getJSONArray("defaultChannels").toString());
        assertEquals(CLIENT, ws.getJSONArray("users").getJSONObject(0).getString("userName"));

        json(204, "DELETE", API + "/workspaces/rest-ws", null);
        json(404, "GET", API + "/workspaces/rest-ws", null);
    }
}
