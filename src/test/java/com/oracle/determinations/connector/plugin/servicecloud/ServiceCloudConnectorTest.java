/*
 * Tests the Service Cloud connector against a local CRM service holding contact 42 and incident 7,
 * which is linked to it. Each test starts the CRM and packs the model with the Service Cloud
 * mapping. It then creates the adaptor through ServiceCloudConnector.createNew, with a signed
 * contact token under user and the incident id under initID. The tests cover seeding and saving,
 * refusing stale or mismatched tokens before any CRM request, and a saved checkpoint that
 * getCheckpoint returns for a later token.
 */
package com.oracle.determinations.connector.plugin.servicecloud;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.determinations.connector.ConnectorTestModel;
import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.connector.core.servicecloud.audit.VelocityEngine;
import com.oracle.determinations.connector.plugin.servicecloud.plugins.ServiceCloudConnector;
import com.oracle.determinations.interview.engine.InterviewEngine;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.Hex;
import com.oracle.determinations.util.configuration.FileRuntimeConfigProvider;
import com.oracle.determinations.util.configuration.RuntimeACSConfiguration;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.configuration.RuntimeDataServices;

import com.oracle.determinations.engine.EntityInstance;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.servicecloud.ServiceCloudStandIn;

class ServiceCloudConnectorTest
{
    /**
     * Used both to sign tokens and, in encoded form, as the data service's shared secret, so the
     * connector can check the signature.
     */
    static final String SECRET = "shared-secret";

    @TempDir
    Path tmp;

    /**
     * Started by startCrm. stop shuts it down after each test, once the engine is destroyed.
     */
    ServiceCloudStandIn crm;
    InterviewEngine engine;

    @AfterEach
    void stop()
    {
        if (engine != null)
            engine.destroy();
        if (crm != null)
            crm.stop();
    }

    /**
     * Builds id;time;hash, where hash is the hex SHA-256 of id;time;SECRET in UTF-8. For contact
     * 42 at time t, the token is 42;t; followed by the digest of 42;t;SECRET. Changing the id or
     * the time without recomputing the hash breaks the match.
     */
    static String token(String contactId, long time) throws Exception
    {
        String plain = contactId + ";" + time + ";" + SECRET;
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(plain.getBytes(StandardCharsets.UTF_8));
        return contactId + ";" + time + ";" + Hex.bytesToHex(hash);
    }

    FileRuntimeConfigProvider config() throws Exception
    {
        // The service password and shared secret are passed through the PBE encoder rather than as
        // plain text. The user name and password match those given to the CRM in startCrm.
        RuntimeDataService crmService = RuntimeDataService.builder().setName("crm").setType("RightNow").setUrl(crm.getUrl())
            .setServiceUser("integration").setServicePassword(com.oracle.determinations.hub.encoding.EncoderFactory.getDecodingEncoderPBE().encodeToString("secret")).setRNSharedSecret(com.oracle.determinations.hub.encoding.EncoderFactory.getDecodingEncoderPBE().encodeToString(SECRET)).build();
        // Empty runtime properties and ACS settings, with this one data service as the only
        // configured service.
        return new FileRuntimeConfigProvider(new RuntimeConfigurationProperties(), new RuntimeACSConfiguration(),
                                             new RuntimeDataServices(Collections.singletonList(crmService)), tmp.toString());
    }

    InterviewRulebase model() throws Exception
    {
        Map<String, byte[]> entries = new HashMap<>();
        entries.put("rulebase-mapping.xml", ConnectorTestModel.resource("/connector/servicecloud-mapping.xml"));
        ConnectorTestModel.write(tmp.resolve("models"), "crmcase", entries);
        engine = ConnectorTestModel.engine(tmp.resolve("models"), tmp);
        return ConnectorTestModel.rulebase(tmp.resolve("models"), "crmcase");
    }

    void startCrm() throws Exception
    {
        // The port argument is 0, and config reads the address actually used back through getUrl,
        // so config has to run after startCrm.
        crm = new ServiceCloudStandIn(0, "integration", "secret");
        crm.put("Contact", 42, "Name.First", "Ann");
        // Incident 7 names contact 42 as its primary contact and carries the income custom field
        // that the test expects to see as a_income.
        crm.put("Incident", 7, "PrimaryContact.Contact", "42", "CustomFields.c.income", "500");
        crm.start();
    }

    static Object value(InterviewSession session, String attr)
    {
        EntityInstance global = session.getRuleSession().getGlobalEntityInstance();
        return global.getEntity().getAttribute(attr).getValue(global);
    }

    @Test
    void contactInterviewLoadsContactAndIncidentAndSavesBack() throws Exception
    {
        startCrm();
        InterviewRulebase rb = model();
        Map<String, String> init = new HashMap<>();
        // A token made just now for contact 42, the contact that incident 7 points to.
        init.put("user", token("42", System.currentTimeMillis()));
        init.put("initID", "7");
        DataAdaptor adaptor = ServiceCloudConnector.createNew(rb, config(), new VelocityEngine(), init, null);
        InterviewSession session = engine.createSession(rb, "en-US");

        TransactionResult seeded = adaptor.seedData(session);
        assertTrue(seeded.isSuccess(), String.valueOf(seeded.getErrors()));
        assertEquals("Ann", value(session, "t_name"));
        // The CRM stores the income as the text "500", but it reaches the session as a number.
        assertEquals(500.0, ((Number) value(session, "a_income")).doubleValue());

        TransactionResult saved = adaptor.submitData(session, new ArrayList<>());
        assertTrue(saved.isSuccess(), String.valueOf(saved.getErrors()));
        // income under 1000 and no children: the benefit is 0, written to the incident
        assertEquals(0, new BigDecimal(crm.get("Incident", 7).fields.get("CustomFields.c.benefit")).signum());
    }

    @Test
    void expiredOrForgedContactTokenIsRefused() throws Exception
    {
        startCrm();
        InterviewRulebase rb = model();
        Map<String, String> expired = new HashMap<>();
        // The token is six minutes old, and createNew refuses it with a message containing "min
        // old".
        expired.put("user", token("42", System.currentTimeMillis() - 6 * 60 * 1000));
        Exception ex = assertThrows(RuntimeException.class,
                                    () -> ServiceCloudConnector.createNew(rb, config(), new VelocityEngine(), expired, null));
        assertTrue(ex.getMessage().contains("min old"), ex.getMessage());

        Map<String, String> forged = new HashMap<>();
        // The token is signed for contact 43 and then relabelled 42, so the hash no longer fits
        // the id and createNew reports a mismatch.
        forged.put("user", token("43", System.currentTimeMillis()).replace("43;", "42;"));
        ex = assertThrows(RuntimeException.class,
                          () -> ServiceCloudConnector.createNew(rb, config(), new VelocityEngine(), forged, null));
        assertTrue(ex.getMessage().contains("does not match"), ex.getMessage());
        // nothing was asked of the CRM for a refused user
        assertTrue(crm.getRequests().isEmpty());
    }

    @Test
    void contactCheckpointIsKeptAsAFileOfTheCheckpointRecord() throws Exception
    {
        startCrm();
        InterviewRulebase rb = model();
        Map<String, String> init = new HashMap<>();
        init.put("user", token("42", System.currentTimeMillis()));
        init.put("initID", "7");
        DataAdaptor adaptor = ServiceCloudConnector.createNew(rb, config(), new VelocityEngine(), init, null);
        // A new connection has no checkpoint yet, and saving one must turn hasCheckpoints true.
        assertFalse(adaptor.hasCheckpoints());
        byte[] checkpoint = "interview state".getBytes(StandardCharsets.UTF_8);
        TransactionResult saved = adaptor.saveCheckpoint(checkpoint);
        assertTrue(saved.isSuccess(), String.valueOf(saved.getErrors()));
        assertTrue(adaptor.hasCheckpoints());

        Map<String, String> resume = new HashMap<>();
        // A new token with a fresh time, for the same contact and incident, is enough to get back
        // exactly the saved bytes.
        resume.put("user", token("42", System.currentTimeMillis()));
        resume.put("initID", "7");
        assertArrayEquals(checkpoint, ServiceCloudConnector.getCheckpoint(rb, config(), new VelocityEngine(), resume, null));
    }
}
