/*
 * Tests the web service connector against a local customer data service filled from
 * customer-data.xml. Each test loads the data, packs the model with a web service mapping, and
 * builds the adaptor with createNew for customer id c1 and a given protocol version. The
 * parameterized test seeds a customer with two children and saves the benefit, once for every
 * listed version. The other tests check children found only by an external query, and a checkpoint
 * saved by the connector and fetched back through DataAdaptorFactory.
 */
package com.oracle.determinations.connector.plugin.webservice;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.determinations.connector.ConnectorTestModel;
import com.oracle.determinations.connector.core.AuthorizationContainer;
import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewEngine;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.configuration.FileRuntimeConfigProvider;
import com.oracle.determinations.util.configuration.RuntimeACSConfiguration;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.configuration.RuntimeDataServices;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.webservice.CustomerDataService;

class WebServiceConnectorTest
{
    @TempDir
    Path tmp;

    CustomerDataService customer;
    InterviewEngine engine;
    /**
     * Receives the user and role that the connector passes to the AuthorizationContainer built in
     * connector.
     */
    final Map<String, String> authorized = new HashMap<>();

    @AfterEach
    void stop()
    {
        if (engine != null)
            engine.destroy();
        if (customer != null)
            customer.stop();
    }

    /**
     * The port argument is 0, and getUrl gives the address that config hands to the connector, so
     * startCustomer has to run before config.
     */
    void startCustomer(String data) throws Exception
    {
        customer = new CustomerDataService(0);
        customer.loadData(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
        customer.start();
    }

    FileRuntimeConfigProvider config(String version)
    {
        // The version set here is the one the parameterized test expects to find in the path of
        // the save request.
        RuntimeDataService service = RuntimeDataService.builder().setName("customer").setType("WebService").setUrl(customer.getUrl())
            .setVersion(version).setServiceUser("opa").setServicePassword("pw").build();
        return new FileRuntimeConfigProvider(new RuntimeConfigurationProperties(), new RuntimeACSConfiguration(),
                                             new RuntimeDataServices(Collections.singletonList(service)), tmp.toString());
    }

    InterviewRulebase model() throws Exception
    {
        Map<String, byte[]> entries = new HashMap<>();
        entries.put("rulebase-mapping.xml", ConnectorTestModel.resource("/connector/webservice-mapping.xml"));
        ConnectorTestModel.write(tmp.resolve("models"), "wscase", entries);
        engine = ConnectorTestModel.engine(tmp.resolve("models"), tmp);
        return ConnectorTestModel.rulebase(tmp.resolve("models"), "wscase");
    }

    /**
     * The init entry id selects customer c1, and each call builds a new adaptor with its own
     * authorization container. The service callback passed in is a lambda that does nothing.
     */
    DataAdaptor connector(InterviewRulebase rb, String version)
    {
        Map<String, String> init = new HashMap<>();
        init.put("id", "c1");
        AuthorizationContainer auth = new AuthorizationContainer()
        {
            @Override
            public void setAuthorizedUser(String user) { authorized.put("user", user); }

            @Override
            public void setAuthorizedRole(String role) { authorized.put("role", role); }
        };
        return WebServiceConnector.createNew(rb, init, config(version), (service, params) -> {}, auth);
    }

    static Object value(EntityInstance inst, String attr)
    {
        return inst.getEntity().getAttribute(attr).getValue(inst);
    }

    /**
     * Runs once per protocol version, so the seed and the save are checked against each one.
     */
    @ParameterizedTest
    @ValueSource(strings = {"12.0", "12.1", "12.2", "12.2.1", "12.2.2", "12.2.5", "12.2.9", "12.2.13", "12.2.17", "12.2.18"})
    void loadsCustomerWithChildrenAndSavesTheBenefit(String version) throws Exception
    {
        startCustomer(new String(ConnectorTestModel.resource("/connector/customer-data.xml"), StandardCharsets.UTF_8));
        InterviewRulebase rb = model();
        DataAdaptor adaptor = connector(rb, version);
        InterviewSession session = engine.createSession(rb, "en-US");

        TransactionResult seeded = adaptor.seedData(session);
        assertTrue(seeded.isSuccess(), String.valueOf(seeded.getErrors()));
        EntityInstance global = session.getRuleSession().getGlobalEntityInstance();
        assertEquals("Ann", value(global, "t_name"));
        assertEquals(500.0, ((Number) value(global, "a_income")).doubleValue());
        Entity child = rb.getRulebase().getEntity("child");
        TreeSet<String> names = new TreeSet<>();
        for (EntityInstance c : child.getEntityInstances(session.getRuleSession()))
            names.add((String) value(c, "c_name"));
        // A TreeSet sorts the names, so the check ignores the order in which instances were
        // loaded.
        assertEquals("[Bob, Cat]", names.toString());

        List<com.oracle.determinations.interview.engine.InterviewAttachment> files = new ArrayList<>();
        // No attachments are sent with the save.
        TransactionResult saved = adaptor.submitData(session, files);
        assertTrue(saved.isSuccess(), String.valueOf(saved.getErrors()));
        // two children and an income under 1000: a benefit of 200 saved on the customer's row
        assertEquals(200.0, Double.parseDouble(customer.getField("Customer", "c1", "benefit").getTextContent()));
        // The last recorded request is the save, and its path must carry the version between
        // slashes, for example /12.2.18/.
        assertTrue(customer.getRequests().get(customer.getRequests().size() - 1).contains("/" + version + "/"),
                   "the save request is of version " + version);
        // the saved customer loads again
        TransactionResult again = connector(rb, version).seedData(engine.createSession(rb, "en-US"));
        assertTrue(again.isSuccess(), String.valueOf(again.getErrors()));
    }

    @Test
    void childrenLoadedExternallyAreTheRowsTheDataServiceAnswersTheQueryWith() throws Exception
    {
        // the customer's children are not linked to the customer's row: only the query finds them
        startCustomer(new String(ConnectorTestModel.resource("/connector/customer-data.xml"), StandardCharsets.UTF_8)
                          .replaceAll("<link .*</link>", ""));
        // The link removal above works line by line: a regex dot does not match line breaks, and
        // the greedy .* removes everything from the first <link to the last </link> on a line.
        Map<String, byte[]> entries = new HashMap<>();
        entries.put("rulebase-mapping.xml", ConnectorTestModel.resource("/connector/webservice-query-mapping.xml"));
        // Replaces the model's rulebase.xml with a copy in which the entity identified by c_name
        // is marked can-load-externally. If the searched text were absent, replace would leave the
        // file unchanged.
        entries.put("rulebase.xml", new String(ConnectorTestModel.resource("/interview/model/rulebase.xml"), StandardCharsets.UTF_8)
            .replace("identifying-attribute-name=\"c_name\"", "identifying-attribute-name=\"c_name\" can-load-externally=\"true\"")
            .getBytes(StandardCharsets.UTF_8));
        ConnectorTestModel.write(tmp.resolve("models"), "wsquery", entries);
        engine = ConnectorTestModel.engine(tmp.resolve("models"), tmp);
        InterviewRulebase rb = ConnectorTestModel.rulebase(tmp.resolve("models"), "wsquery");
        DataAdaptor adaptor = connector(rb, "12.2.18");
        // Unlike the sessions in the other tests, this one is given the adaptor. The query for
        // children shows up in the requests after think below.
        InterviewSession session = engine.createSession(rb, "en-US", adaptor);

        TransactionResult seeded = adaptor.seedData(session);
        assertTrue(seeded.isSuccess(), String.valueOf(seeded.getErrors()));
        // think runs the rules after seeding, and the children are checked only once it has run.
        session.getRuleSession().think();
        // the Child rows that the query found are the children (named by row id), with their ages
        TreeSet<String> children = new TreeSet<>();
        for (EntityInstance c : rb.getRulebase().getEntity("child").getEntityInstances(session.getRuleSession()))
            children.add(value(c, "c_name") + "=" + value(c, "c_age"));
        // The children take the row ids k1 and k2 as c_name, with ages 5 and 7.
        assertEquals("[k1=5.0, k2=7.0]", children.toString());
        // a_children counts the two children loaded by the query.
        assertEquals(2.0, ((Number) value(session.getRuleSession().getGlobalEntityInstance(), "a_children")).doubleValue());
        // Shows that a query request reached the service, the only way left to find children once
        // the links were removed.
        assertTrue(customer.getRequests().stream().anyMatch(r -> r.contains("execute-query-request")));
    }

    @Test
    void checkpointSavedThroughTheConnectorIsReturnedByTheFactory() throws Exception
    {
        startCustomer(new String(ConnectorTestModel.resource("/connector/customer-data.xml"), StandardCharsets.UTF_8));
        InterviewRulebase rb = model();
        DataAdaptor adaptor = connector(rb, "12.2.18");
        byte[] checkpoint = "interview state".getBytes(StandardCharsets.UTF_8);
        TransactionResult saved = adaptor.saveCheckpoint(checkpoint);
        assertTrue(saved.isSuccess(), String.valueOf(saved.getErrors()));

        Map<String, String> init = new HashMap<>();
        init.put("id", "c1");
        // A new factory with the same configuration and the same id c1 returns the bytes that the
        // connector saved above.
        byte[] restored = new com.oracle.determinations.connector.plugin.DataAdaptorFactory(config("12.2.18"))
            .getCheckpoint(rb, init, null, (service, params) -> {}, null);
        assertArrayEquals(checkpoint, restored);
    }
}
