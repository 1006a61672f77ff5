/*
 * Starts the hub web application once for the whole class, on a freshly installed database holding
 * one user with author and admin roles in the default collection, and then drives its SOAP
 * endpoint over plain HTTP. Each test builds a raw SOAP 1.1 envelope through soap(), which posts
 * it to /opa-hub/soap and returns the status code and the body text. Assertions work on substrings
 * and regular expressions of that text, not on a parsed response. authenticate() and login() get a
 * session token from a username-token header, and tokenRef() wraps that token as a key identifier,
 * which the calls after it send instead of credentials. Tests that need connections register them
 * directly through the service locator.
 */
package com.oracle.determinations.hub.web.soap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.HubTestServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.servicecloud.ServiceCloudStandIn;
import standin.webservice.CustomerDataService;

/**
 * The hub's SOAP API (/opa-hub/soap) through the launcher's hub webapp on a fresh MariaDB schema
 * (127.0.0.1:3306, root, no password) made by the hub's create and seed scripts: authenticate with a
 * WS-Security user name token (a wrong password is a fault, the right one gives a token), then with
 * that token version, listprojects and getdeployment, as the modelling tool (a Policy Author) calls them;
 * then saveproject and getproject store and return a project's versions; the WSDL names those actions;
 * getendpointmetadata lists the tables and fields of a web service connection (the customer web service
 * stand-in) at versions 12.2.17 and 12.2.5, and the classes and fields of a service-cloud connection's CRM.
 */
class HubSoapApiTest {

    /**
     * Schema name passed to HubTestServer.install; the user and password below are created in it
     * before the server starts, which lets authenticate succeed.
     */
    static final String DB = "opahub_soap_test";
    static final String USER = "soap_test_user";
    static final String PASSWORD = "Soap-Test-Passw0rd!";
    /**
     * Namespace of the hub request elements, bound to the hub prefix in every envelope; the
     * SOAPAction header and the WSDL action URIs are this string followed by the action name, e.g.
     * HUB + "version".
     */
    static final String HUB = "http://oracle.com/determinations/opahub/";
    /**
     * WS-Security extension namespace bound to the wsse prefix, used for the Security header,
     * UsernameToken and SecurityTokenReference elements.
     */
    static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    /**
     * Shared by all tests: started once in startHub and stopped in stopHub, so users, connections
     * and projects stored by one test stay in the schema for the others.
     */
    static Server server;
    /**
     * Port the first connector actually bound, read after start; every URL in the tests is built
     * from it.
     */
    static int port;

    @BeforeAll
    static void startHub() throws Exception {
        // The schema must be installed before the user is created and the server started, since
        // createUser writes into it.
        HubTestServer.install(DB);

        // The internal system context lets the user be created with no logged-in caller.
        PermissionContext internal = PermissionContext.getInternalSystemPermissionContext();
        Map<String, List<String>> roles = new HashMap<>();
        // Roles are keyed by collection name; later tests put their projects and connections in
        // this same collection.
        roles.put("Default Collection", new ArrayList<>(Arrays.asList("Project Author", "Project Admin")));
        ServiceLocator.getInstance().getUserService().createUser(USER, roles, "Soap Test", null, PASSWORD,
                false, false, internal);

        server = HubTestServer.start();
        // The bound port is only known after start; the cast assumes the first connector is a
        // ServerConnector.
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stopHub() throws Exception {
        HubTestServer.stop(server);
    }

    /** {status, body} of a SOAP call with the given security header content and body element. */
    static Object[] soap(String action, String security, String body) throws Exception {
        // The security and body arguments are pasted in as is, with no escaping, so callers must
        // pass well-formed XML fragments that use the hub and wsse prefixes declared here.
        String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:hub=\"" + HUB
                + "\" xmlns:wsse=\"" + WSSE + "\"><S:Header><wsse:Security>" + security
                + "</wsse:Security></S:Header><S:Body>" + body + "</S:Body></S:Envelope>";
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/opa-hub/soap").openConnection();
        con.setRequestMethod("POST");
        // Redirects are not followed, so a redirect shows up as its own status and not as the page
        // it leads to.
        con.setInstanceFollowRedirects(false);
        con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // A null action leaves out the SOAPAction header entirely; otherwise the full action URI
        // is sent in double quotes.
        if (action != null) {
            con.setRequestProperty("SOAPAction", "\"" + HUB + action + "\"");
        }
        // Identifies the caller as the modelling tool at 12.2.17, the same version that the
        // project requests carry.
        con.setRequestProperty("User-Agent", "OPM/12.2.17.0");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(envelope.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and reads the status; for 400 and above the body comes
        // from getErrorStream, which can be null, and then the text is empty.
        int status = con.getResponseCode();
        InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // Two-element result: index 0 is the status as a boxed Integer, index 1 is the body text;
        // assertEquals(200, r[0]) compares Integers.
        return new Object[] { status, text };
    }

    /**
     * Sends the user name and the password as plain element text with an empty
     * AuthenticateRequest; the token comes back in a Token element of the response.
     */
    static Object[] authenticate(String password) throws Exception {
        return soap("authenticate", "<wsse:UsernameToken><wsse:Username>" + USER + "</wsse:Username><wsse:Password>"
                + password + "</wsse:Password></wsse:UsernameToken>", "<hub:AuthenticateRequest/>");
    }

    /**
     * The token string is inserted verbatim as the KeyIdentifier text.
     */
    static String tokenRef(String token) {
        return "<wsse:SecurityTokenReference><wsse:KeyIdentifier>" + token + "</wsse:KeyIdentifier></wsse:SecurityTokenReference>";
    }

    @Test
    void authenticateThenCallWithTheToken() throws Exception {
        // A wrong password must give a fault and no Token element at all.
        Object[] r = authenticate("Not-The-Passw0rd!");
        assertTrue(((String) r[1]).contains("Fault"), String.valueOf(r[1]));
        assertFalse(((String) r[1]).contains("Token>"), String.valueOf(r[1]));

        r = authenticate(PASSWORD);
        assertEquals(200, r[0], String.valueOf(r[1]));
        // Matches a Token element with or without a namespace prefix and captures its text up to
        // the next tag; trim drops any surrounding whitespace.
        Matcher m = Pattern.compile("<(?:\\w+:)?Token>([^<]+)</").matcher((String) r[1]);
        assertTrue(m.find(), String.valueOf(r[1]));
        String token = m.group(1).trim();
        assertNotNull(token);

        r = soap("version", tokenRef(token), "<hub:VersionRequest/>");
        assertEquals(200, r[0], String.valueOf(r[1]));
        // With the token, the version call must report the production deployment model.
        assertTrue(((String) r[1]).contains("DeploymentModel>production</"), String.valueOf(r[1]));

        r = soap("listprojects", tokenRef(token), "<hub:ListProjects/>");
        assertEquals(200, r[0], String.valueOf(r[1]));
        assertTrue(((String) r[1]).contains("ListProjectsResponse"), String.valueOf(r[1]));
        // Expects no ProjectName element, so this holds only while no project is visible to this
        // user.
        assertFalse(((String) r[1]).contains("ProjectName>"), String.valueOf(r[1]));

        r = soap("getdeployment", tokenRef(token),
                "<hub:GetDeploymentRequest><hub:DeploymentName>no_such_deployment</hub:DeploymentName></hub:GetDeploymentRequest>");
        // An unknown deployment name gives a "Could not find deployment" message; the status is
        // not checked here.
        assertTrue(((String) r[1]).contains("Could not find deployment"), String.valueOf(r[1]));
        // a deployment that is not there is a fault alone, not one inside an opened response
        r = soap("getinterview", tokenRef(token),
                "<hub:GetInterviewRequest><hub:ProjectID>no_such_deployment</hub:ProjectID></hub:GetInterviewRequest>");
        assertEquals(500, r[0], String.valueOf(r[1]));
        assertFalse(((String) r[1]).contains("GetInterviewResponse"), String.valueOf(r[1]));
        // Parsing the body with a default DocumentBuilder throws if the fault is wrapped inside a
        // half-written response, so the parse itself serves as the check.
        DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(((String) r[1]).getBytes(StandardCharsets.UTF_8)));

        // a made-up token is not accepted
        r = soap("version", tokenRef("not-a-token"), "<hub:VersionRequest/>");
        // A made-up key identifier must be refused with a fault.
        assertTrue(((String) r[1]).contains("Fault"), String.valueOf(r[1]));
    }

    @Test
    void aPostWithoutSoapActionFindsNoAction() throws Exception {
        // With no SOAPAction header and an empty Security element, the endpoint cannot pick an
        // operation and answers 404.
        Object[] r = soap(null, "", "<hub:VersionRequest/>");
        assertEquals(404, r[0], String.valueOf(r[1]));
        assertTrue(((String) r[1]).contains("No SOAP action found"), String.valueOf(r[1]));
    }

    @Test
    void wsdlNamesTheHandledActionsAndTheAddress() throws Exception {
        String address = "http://127.0.0.1:" + port + "/opa-hub/soap";
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        // The reader loads the description from the ?wsdl address; turning verbose off stops it
        // from printing each document it retrieves.
        reader.setFeature("javax.wsdl.verbose", false);
        Definition wsdl = reader.readWSDL(address + "?wsdl");
        // Takes the first service and its first port; the test relies on the description having
        // one of each.
        Port soapPort = (Port) ((Service) wsdl.getAllServices().values().iterator().next()).getPorts().values().iterator().next();
        // The first extensibility element of the port is taken to be its soap:address, whose
        // location must equal the URL the test called.
        assertEquals(address, ((SOAPAddress) soapPort.getExtensibilityElements().get(0)).getLocationURI());
        List<String> actions = new ArrayList<>();
        for (Object op : soapPort.getBinding().getBindingOperations()) {
            // Collects the soapAction of each binding operation from its first extensibility
            // element, which is expected to be soap:operation.
            actions.add(((SOAPOperation) ((javax.wsdl.BindingOperation) op).getExtensibilityElements().get(0)).getSoapActionURI());
        }
        // Each listed action must be present as HUB plus its name; other actions may be present
        // too.
        for (String action : new String[] { "version", "authenticate", "listprojects", "saveproject", "getproject", "getdeployment" }) {
            assertTrue(actions.contains(HUB + action), actions.toString());
        }
    }

    /**
     * Authenticates with the right password and returns the ready-made header content, failing the
     * test if no token is found.
     */
    static String login() throws Exception {
        Matcher m = Pattern.compile("<(?:\\w+:)?Token>([^<]+)</").matcher((String) authenticate(PASSWORD)[1]);
        assertTrue(m.find());
        return tokenRef(m.group(1).trim());
    }

    /**
     * Builds a save request for soap-project in the default collection; a null baseline leaves out
     * the baseline-version attribute, as in the first save.
     */
    static String saveRequest(String baseline, String description, String snapshot) {
        return "<hub:SaveProjectRequest" + (baseline == null ? "" : " baseline-version=\"" + baseline + "\"")
                + "><hub:ProjectName>soap-project</hub:ProjectName><hub:WorkSite><hub:Machine>pc1</hub:Machine>"
                + "<hub:WorkFolder>c:/projects/soap</hub:WorkFolder></hub:WorkSite><hub:OPAVersion>12.2.17</hub:OPAVersion>"
                + "<hub:Description>" + description + "</hub:Description>"
                + "<hub:Collections><hub:Collection>Default Collection</hub:Collection></hub:Collections>"
                + "<hub:Changes><hub:Object name=\"rules.docx\" change=\"add\"/></hub:Changes>"
                + "<hub:SnapshotData>" + snapshot + "</hub:SnapshotData></hub:SaveProjectRequest>";
    }

    @Test
    void saveProjectThenGetIt() throws Exception {
        // Builds a one-entry zip in memory and base64-encodes it, because the snapshot travels as
        // text inside SnapshotData.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("project/soap-project.xprj"));
            out.write("<project/>".getBytes(StandardCharsets.UTF_8));
        }
        String snapshot = Base64.getEncoder().encodeToString(zip.toByteArray());
        // One token is reused for all three saves and the get.
        String token = login();

        Object[] r = soap("saveproject", token, saveRequest(null, "first", snapshot));
        assertEquals(200, r[0], String.valueOf(r[1]));
        // The first save, with no baseline, gets version 1; the second, based on 1, gets version
        // 2.
        assertTrue(((String) r[1]).contains("ProjectVersion>1</"), String.valueOf(r[1]));
        r = soap("saveproject", token, saveRequest("1", "second", snapshot));
        assertTrue(((String) r[1]).contains("ProjectVersion>2</"), String.valueOf(r[1]));
        // a save against a baseline that is no longer the latest makes no version
        r = soap("saveproject", token, saveRequest("1", "stale", snapshot));
        // The server answers with unmatched-version="true" and no new version number.
        assertTrue(((String) r[1]).contains("unmatched-version=\"true\""), String.valueOf(r[1]));

        r = soap("getproject", token, "<hub:GetProjectRequest><hub:ProjectName>soap-project</hub:ProjectName>"
                + "<hub:LatestSnapshotVersion include-details=\"true\"/></hub:GetProjectRequest>");
        String text = (String) r[1];
        assertEquals(200, r[0], text);
        // The latest snapshot is version 2, and its data comes back as the same base64 text that
        // was sent.
        assertTrue(text.contains("ProjectVersion>2</") && text.contains("ProjectData>" + snapshot + "</"), text);
        // Both stored descriptions appear in the history; the stale one, never stored, does not.
        assertTrue(text.contains("Description>first</") && text.contains("Description>second</") && !text.contains("stale"), text);
    }

    @Test
    void updateAuthoringStatusWithABaselineThatIsNoNumberIsAFault() throws Exception {
        // The baseline attribute holds a word where a number is expected, so the request fails to
        // parse and the reply says so.
        Object[] r = soap("updateauthoringstatus", login(), "<hub:UpdateAuthoringStatusRequest><hub:OPAVersion>12.2.17</hub:OPAVersion>"
                + "<hub:Project baseline=\"first\">soap-project</hub:Project><hub:WorkSite><hub:Machine>pc1</hub:Machine>"
                + "<hub:WorkFolder>c:/projects/soap</hub:WorkFolder></hub:WorkSite></hub:UpdateAuthoringStatusRequest>");
        assertTrue(((String) r[1]).contains("Error parsing request"), String.valueOf(r[1]));
    }

    @Test
    void serviceCloudConnectionMetadataListsTheCrmClassesAndFields() throws Exception {
        // CRM server on port 0, which picks any free port, taking the integration account; one
        // Incident entry with a Subject field is put in before it starts.
        ServiceCloudStandIn crm = new ServiceCloudStandIn(0, "integration", "secret");
        crm.put("Incident", 7, "Subject", "Claim");
        crm.start();
        try {
            PermissionContext internal = PermissionContext.getInternalSystemPermissionContext();
            // A connection named crm pointing at the CRM's URL with user integration; the password
            // is not given to the constructor and is set afterwards.
            DataService ds = new DataService("crm", DataServiceType.RIGHT_NOW, null, "integration", crm.getUrl(), "crm",
                    null, null, null, WSSecurityUseType.ALL, false, 0, null, false, null);
            // Placed in the default collection, where the test user holds roles.
            ds.setCollectionNames(new TreeSet<>(Arrays.asList("Default Collection")));
            DataServiceService connections = ServiceLocator.getInstance().getDataServiceService();
            // addService returns what updatePassword takes, so the password is stored against the
            // connection just added.
            connections.updatePassword(connections.addService(ds, internal), "secret", internal);

            // Asks for the crm metadata at API version v1_2; the reply must list the Contact and
            // Incident tables and the typed ID and Subject fields.
            String text = (String) soap("getendpointmetadata", login(), "<hub:GetEndPointMetaData endpoint=\"crm\" api-version=\"v1_2\"/>")[1];
            assertTrue(text.contains("<hub:Table name=\"Contact\"") && text.contains("<hub:Table name=\"Incident\""), text);
            assertTrue(text.contains("<hub:Field name=\"ID\" type=\"LONG\"") && text.contains("<hub:Field name=\"Subject\" type=\"STRING\""), text);
        } finally {
            // The CRM server is stopped even when an assertion fails.
            crm.stop();
        }
    }

    @Test
    void endPointMetaDataOfAWebServiceConnection() throws Exception {
        // Customer data service on any free port, loaded from a test resource before it starts.
        CustomerDataService customer = new CustomerDataService(0);
        try (InputStream in = HubSoapApiTest.class.getResourceAsStream("/connector/customer-data.xml")) {
            customer.loadData(in);
        }
        customer.start();
        try {
            String token = login();
            // The same service is registered once per web service version, under names carrying
            // the version so the two connections do not clash.
            for (String version : new String[] { "12.2.17", "12.2.5" }) {
                DataService ds = new DataService("soap-ws-" + version, DataServiceType.WEB_SERVICE, WebDataServiceVersion.fromString(version),
                        null, customer.getUrl(), null, null, null, null, WSSecurityUseType.NONE, false, 0, null, false, null);
                ds.setCollectionNames(new TreeSet<>(Arrays.asList("Default Collection")));
                ServiceLocator.getInstance().getDataServiceService().addService(ds, PermissionContext.getInternalSystemPermissionContext());

                Object[] r = soap("getendpointmetadata", token, "<hub:GetEndPointMetaData endpoint=\"soap-ws-" + version + "\"/>");
                // Runs of whitespace collapse to one space so the regular expressions below need
                // no line breaks; String.matches must match the whole text, hence the leading and
                // trailing .*.
                String text = ((String) r[1]).replaceAll("\\s+", " ");
                assertEquals(200, r[0], text);
                assertTrue(text.contains("api-version=\"" + version + "\""), text);
                // Checks the order: Customer with its name and income fields and a one-to-many
                // kids link to Child, and after that Child with its age field.
                assertTrue(text.matches(".*Table name=\"Customer\".*Field name=\"name\" type=\"STRING\".*Field name=\"income\" type=\"DECIMAL\""
                        + ".*Link name=\"kids\".* target=\"Child\".* cardinality=\"C_1M\".*Table name=\"Child\".*Field name=\"age\" type=\"DECIMAL\".*"), text);
                // two courses each taught by the same two teachers: a link many on both sides
                assertTrue(text.matches(".*Table name=\"Course\".*Link name=\"teachers\"[^>]* target=\"Teacher\"[^>]* cardinality=\"C_MN\".*"), text);
            }
        } finally {
            // Stopped before the unknown-endpoint check, which needs no data service.
            customer.stop();
        }
        // An endpoint name that was never registered gives an invalid-endpoint message.
        Object[] r = soap("getendpointmetadata", login(), "<hub:GetEndPointMetaData endpoint=\"no-such-connection\"/>");
        assertTrue(((String) r[1]).contains("Endpoint 'no-such-connection' is invalid"), String.valueOf(r[1]));
    }
}
