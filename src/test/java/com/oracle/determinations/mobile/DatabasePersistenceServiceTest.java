/*
 * Runs the device persistence layer against a database file under the app directory named by a
 * system property. A policy model is created and then updated, and an assessment is created and
 * then updated, with each update read back in place of the first values. Deleting the policy model
 * also removes its assessment. The property is set only if absent, because other tests in the same
 * JVM share it.
 */
package com.oracle.determinations.mobile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.PolicyModel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * The device database (SQLite through the host stand-in), made from init.sql on first use: a
 * synchronized policy model and an assessment saved, updated and read back; removing the policy
 * model removes its assessments.
 */
public class DatabasePersistenceServiceTest
{
    @Test
    public void savesPolicyModelsAndAssessments() throws Exception
    {
        // the device directory, read once by the database layer
        if (System.getProperty("adfmf.app.dir") == null)
            System.setProperty("adfmf.app.dir", Files.createTempDirectory("opa-mobile").toString());
        // The database file is expected at data/opa.db under this directory.
        Path appDir = Paths.get(System.getProperty("adfmf.app.dir"));
        PersistenceService store = new DatabasePersistenceService();

        byte[] zip = "zip".getBytes(StandardCharsets.UTF_8);
        // Version 3, not data connected, is then updated to version 4 and data connected; the
        // reads below see only the updated values.
        store.createPolicyModel("benefits", 3, zip, false);
        store.updatePolicyModel("benefits", 4, zip, true);
        PolicyModel model = store.getPolicyModelById("benefits");
        assertEquals(4, model.getVersion());
        assertTrue(model.isDataConnected());
        assertArrayEquals(zip, model.getData());
        assertTrue(Files.exists(appDir.resolve("data").resolve("opa.db")), "database file");

        byte[] snapshot = "<session/>".getBytes(StandardCharsets.UTF_8);
        // The trailing null arguments are fields this test does not use.
        store.createAssessment("a1", "Pat", "benefits", snapshot, 10L, Assessment.Status.IN_PROGRESS, null, null, null);
        // The update replaces the description, status, timestamp and submit data of the same
        // assessment id.
        store.updateAssessment("a1", "Pat Smith", "benefits", snapshot, 20L, Assessment.Status.COMPLETE, null, "{\"submit\":1}", null);
        Assessment saved = store.getAssessmentById("a1");
        assertNotNull(saved);
        assertEquals("Pat Smith", saved.getDescription());
        assertEquals(Assessment.Status.COMPLETE, saved.getStatus());
        assertEquals("{\"submit\":1}", saved.getSubmitData());
        assertTrue(saved.isDataConnected());

        store.deletePolicyModel("benefits");
        // Looking up the removed assessment returns null rather than throwing.
        assertNull(store.getAssessmentById("a1"));
    }
}
