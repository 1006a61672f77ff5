/*
 * Stores policy models, assessments and string key/value pairs in three relational tables through
 * JDBC prepared statements opened on DatabaseUtils.getConnection(). Each operation prepares its
 * statement, binds parameters by position, executes it, and for reads maps each row into a
 * PolicyModel or Assessment. Every SQLException is logged and rethrown wrapped in a
 * RuntimeException. Assessment status is stored as an integer code through a pair of private
 * mappers, and each Assessment that is built also carries its policy model's data-connected flag,
 * which comes from a separate lookup on policy_models. Most methods that run SQL are synchronized
 * on this instance, so their statements do not interleave with each other.
 */
package com.oracle.determinations.mobile;

import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.PolicyModel;
import com.oracle.determinations.mobile.platform.db.DatabaseUtils;
import com.oracle.determinations.mobile.platform.util.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DatabasePersistenceService implements
        PersistenceService {
    
    /**
     * Holds no fields; every operation reaches the database through the static DatabaseUtils
     * calls, so instances carry no state between calls.
     */
    public DatabasePersistenceService() {}

    @Override
    public synchronized PolicyModel createPolicyModel(String id, int version, byte[] data, boolean isDataConnected) {
        try {
            String insertSQL = "INSERT INTO policy_models (id, version, data, is_data_connected) VALUES (?, ?, ?, ?);";
            try (PreparedStatement statement = DatabaseUtils.getConnection().prepareStatement(insertSQL)) {
                statement.setString(1, id);
                statement.setInt(2, version);
                statement.setBytes(3, data);
                // Booleans are stored as 1 or 0, matching the readers below, which test the
                // integer rather than reading a SQL boolean.
                statement.setInt(4, isDataConnected ? 1 : 0);
                statement.execute();
            }
        } catch ( SQLException ex ) {
            // The failure is logged with DatabaseUtils.class as its source and rethrown unchecked,
            // with the SQLException kept as the cause.
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error creating policy model", ex);
        }
        return new PolicyModel(id, version, data, isDataConnected);
    }

    @Override
    public synchronized void updatePolicyModel(String id, int version, byte[] data, boolean isDataConnected) {
        try {
            String updateSQL = "UPDATE policy_models SET version = ?, data = ?, is_data_connected = ? WHERE id = ?;";
            try (PreparedStatement statement = DatabaseUtils.getConnection().prepareStatement(updateSQL)) {
                statement.setInt(1, version);
                statement.setBytes(2, data);
                statement.setInt(3, isDataConnected ? 1 : 0);
                // The id is bound last because its placeholder is the final one in the SQL, after
                // the three SET values.
                statement.setString(4, id);
                statement.execute();
            }
        } catch ( SQLException ex ) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error updating policy model", ex);
        }
    }

    @Override
    public synchronized void deletePolicyModel(String id) {
        try {
            String deleteSQL = "DELETE FROM policy_models WHERE id = ?;";
            try (PreparedStatement statement = DatabaseUtils.getConnection().prepareStatement(deleteSQL)) {
                statement.setString(1, id);
                statement.execute();
            }
            
            // Remove all assessments associated with this policy model as well
            String deleteAssessmentsSQL = "DELETE FROM assessments WHERE policy_model_id = ?;";
            try (PreparedStatement deleteAssessmentStatement = DatabaseUtils.getConnection().prepareStatement(deleteAssessmentsSQL)) {
                deleteAssessmentStatement.setString(1, id);
                deleteAssessmentStatement.execute();
            }
        } catch ( SQLException ex ) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error deleting policy model", ex);
        }
    }

    @Override
    public synchronized List<String> getPolicyModelIds() {
        try {
            List<String> policyModelIds = new ArrayList<>();
            
            String selectSQL = "SELECT id FROM policy_models";
            try (PreparedStatement statement = DatabaseUtils.getConnection().prepareStatement(selectSQL)) {
            
                // For a SELECT, execute returns true because the result is a ResultSet; the if
                // guards the getResultSet call.
                if ( statement.execute() ) {
                    ResultSet results = statement.getResultSet();
                    while ( results.next() ) {
                        String id = results.getString(1);
                        policyModelIds.add(id);
                    }
                    // The ResultSet is closed here, and the statement is closed by the
                    // try-with-resources block.
                    results.close();
                }
            }
            
            // Sorting happens in Java rather than with ORDER BY, so the order follows
            // String.compareTo and is case-sensitive: "B" sorts before "a".
            Collections.sort(policyModelIds);
            return policyModelIds;
        } catch ( SQLException ex ) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error getting policy model ids", ex);
        }
    }

    @Override
    public synchronized Set<PolicyModel> getAllPolicyModels() {
        try {
            Set<PolicyModel> policyModels = new HashSet<>();
            
            String selectSQL = "SELECT id, version, data, is_data_connected FROM policy_models";
            try (PreparedStatement statement = DatabaseUtils.getConnection().prepareStatement(selectSQL)) {
            
                if ( statement.execute() ) {
                    ResultSet results = statement.getResultSet();
                    while ( results.next() ) {
                        String id = results.getString(1);
                        int version = results.getInt(2);
                        byte[] data = results.getBytes(3);
                        // Only a stored 1 reads as true. isPolicyModelDataConnected instead treats
                        // any non-zero value as true, so a stored 2 would read false here and true
                        // there. The writers in this class only store 0 or 1, so for those values
                        // both readers agree.
                        boolean isDataConnected = results.getInt(4) == 1;
                        policyModels.add(new PolicyModel(id, version, data, isDataConnected));
                    }
                    results.close();
                }
            }
            
            return policyModels;
        } catch ( SQLException ex ) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error getting all policy models", ex);
        }
    }

    @Override
    public synchronized PolicyModel getPolicyModelById(String id) {
        try {
            String selectSQL = "SELECT id, version, data, is_data_connected FROM policy_models WHERE id = ?";
            try (PreparedStatement pStmt = DatabaseUtils.getConnection().prepareStatement(selectSQL)) {
                pStmt.setString(1, id);
                ResultSet rs = pStmt.executeQuery();
                // first() moves the cursor to the first row and returns false when the result is
                // empty, which is the not-found case.
                if ( !rs.first() ) {
                    return null;
                }
                // The parameter is overwritten with the stored id, so the returned model carries
                // the value exactly as the database holds it.
                id = rs.getString(1);
                int version = rs.getInt(2);
                byte[] data = rs.getBytes(3);
                boolean isDataConnected = rs.getInt(4) == 1;
                return new PolicyModel(id, version, data, isDataConnected);
            }
        } catch ( SQLException ex ) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error retreiving policy model metadata", ex);
        }
    }

    /**
     * Fixed codes 1 to 7 persisted in the status column. They must stay the exact inverse of
     * assessmentStatusFromInt, and renumbering would misread rows already stored. An enum constant
     * not listed here throws IllegalArgumentException, and a null status makes the switch throw
     * NullPointerException.
     */
    private int assessmentStatusToInt(Assessment.Status status) {
        switch ( status ) {
            case NOT_STARTED:
                return 1;
            case IN_PROGRESS:
                return 2;
            case COMPLETE:
                return 3;
            case PENDING_SUBMIT:
                return 4;
            case QUEUED_FOR_SUBMISSION:
                return 5;
            case SUBMITTED:
                return 6;
            case SUBMISSION_FAILED:
                return 7;
            default:
                throw new IllegalArgumentException("Invalid assessment status value");
        }
    }

    /**
     * Inverse of assessmentStatusToInt; for example, a stored 4 reads back as PENDING_SUBMIT. Any
     * other value, such as 0 or 8, throws IllegalArgumentException. That exception is not an
     * SQLException, so it passes through the readers' catch blocks and aborts the whole read.
     */
    private Assessment.Status assessmentStatusFromInt(int status) {
        switch ( status ) {
            case 1:
                return Assessment.Status.NOT_STARTED;
            case 2:
                return Assessment.Status.IN_PROGRESS;
            case 3:
                return Assessment.Status.COMPLETE;
            case 4:
                return Assessment.Status.PENDING_SUBMIT;
            case 5:
                return Assessment.Status.QUEUED_FOR_SUBMISSION;
            case 6:
                return Assessment.Status.SUBMITTED;
            case 7:
                return Assessment.Status.SUBMISSION_FAILED;
            default:
                throw new IllegalArgumentException("Invalid assessment status integer value " + Integer.toString(status));
        }
    }

    /**
     * Looks up one model's flag, treating any non-zero value as true. The readers call it once per
     * assessment row while their own ResultSet is still open. Because Java monitors are reentrant,
     * calling it from the other synchronized methods does not block.
     */
    private synchronized boolean isPolicyModelDataConnected(String policyModelId) {
        try {
            String selectSQL = "SELECT is_data_connected FROM policy_models WHERE id = ?";
            try (PreparedStatement statement = DatabaseUtils.getConnection().prepareStatement(selectSQL)) {
                statement.setString(1, policyModelId);
            
                if ( statement.execute() ) {
                    ResultSet results = statement.getResultSet();
                    if (results.next()) {
                        boolean dataConnected = results.getInt(1) != 0;
                        results.close();
                        return dataConnected;
                    }
                }
                // Reached both when execute yields no ResultSet and when no row matches, so an
                // assessment pointing at a missing model makes its caller fail with
                // IllegalArgumentException.
                throw new IllegalArgumentException("No policy model with id " + policyModelId);
            }
        } catch ( SQLException ex ) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error getting policy model data connected value", ex);
        }
    }

    @Override
    public synchronized Assessment createAssessment(String id, String description, String policyModelId, byte[] interviewSnapshot, long interviewLastModified, Assessment.Status status, String seedData, String submitData, String context) {
        try {
            String insertSQL = "INSERT INTO assessments (id, description, policy_model_id, interview_snapshot, interview_last_modified, status, seed_data, submit_data, data_connection_context) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
            try (PreparedStatement statement = DatabaseUtils.getConnection().prepareStatement(insertSQL)) {
                statement.setString(1, id);
                statement.setString(2, description);
                statement.setString(3, policyModelId);
                statement.setBytes(4, interviewSnapshot);
                statement.setLong(5, interviewLastModified);
                // The status is mapped while parameters are being bound, so an unlisted or null
                // status throws before execute runs and nothing is inserted.
                statement.setInt(6, assessmentStatusToInt(status));
                statement.setString(7, seedData);
                statement.setString(8, submitData);
                statement.setString(9, context);
                statement.execute();
            }
        } catch ( SQLException ex ) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error creating assessment", ex);
        }
        // The data-connected flag is not a parameter of this method; it always comes from the
        // policy_models row named by policyModelId.
        return new Assessment(id, description, policyModelId, isPolicyModelDataConnected(policyModelId), interviewSnapshot, interviewLastModified, status, seedData, submitData, context);
    }

    @Override
    public synchronized void updateAssessment(String id, String description, String policyModelId, byte[] interviewSnapshot, long interviewLastModified, Assessment.Status status, String seedData, String submitData, String context) {
        try {
            String updateSQL = "UPDATE assessments SET description =  ?, policy_model_id = ?, interview_snapshot = ?, interview_last_modified = ?, status = ?, seed_data = ?, submit_data = ?, data_connection_context = ? WHERE id = ?;";
            try (PreparedStatement statement = DatabaseUtils.getConnection().prepareStatement(updateSQL)) {
                statement.setString(1, description);
                statement.setString(2, policyModelId);
                statement.setBytes(3, interviewSnapshot);
                statement.setLong(4, interviewLastModified);
                statement.setInt(5, assessmentStatusToInt(status));
                statement.setString(6, seedData);
                statement.setString(7, submitData);
                statement.setString(8, context);
                // The id comes last because the WHERE placeholder follows the eight SET
                // placeholders.
                statement.setString(9, id);
                statement.execute();
            }
        } catch ( SQLException ex ) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error updating assessment", ex);
        }
    }

    /**
     * Update an assessments status separately to the rest of the assessment data.
     * @param id The ID of the assessment to update.
     * @param status The new assessment status
     */
    public synchronized void updateAssessmentStatus(String id, Assessment.Status status) {
        // Changes only the status column and leaves all other columns as they were. The status is
        // mapped with assessmentStatusToInt before the statement runs.
        try {
            String updateSQL = "UPDATE assessments SET status = ? WHERE id = ?;";
            try (PreparedStatement statement = DatabaseUtils.getConnection().prepareStatement(updateSQL)) {
                statement.setInt(1, assessmentStatusToInt(status));
                statement.setString(2, id);
                statement.execute();
            }
        } catch ( SQLException ex ) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error updating assessment status", ex);
        }
    }

    /**
     * Update an assessments submitData separately to the rest of the assessment data.
     * @param id The ID of the assessment to update.
     * @param submitData The new submit data
     */
    public synchronized void updateAssessmentSubmitData(String id, String submitData) {
        // Writes only submit_data; null is bound as is, so it clears the stored value.
        try {
            String updateSQL = "UPDATE assessments SET submit_data = ? WHERE id = ?;";
            try (PreparedStatement statement = DatabaseUtils.getConnection().prepareStatement(updateSQL)) {
                statement.setString(1, submitData);
                statement.setString(2, id);
                statement.execute();
            }
        } catch ( SQLException ex ) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error updating assessment submit data", ex);
        }
    }

    /**
     * Update an assessments interview snapshot separately to the rest of the assessment data.
     * @param id The ID of the assessment to update.
     * @param interviewSnapshot The new byte data of the interview snapshot
     */
    public synchronized void updateAssessmentInterviewSnapshot(String id, byte[] interviewSnapshot) {
        // Replaces only the snapshot bytes, leaving interview_last_modified untouched; callers
        // that need both changed must also call updateAssessmentInterviewLastModified.
        try {
            String updateSQL = "UPDATE assessments SET interview_snapshot = ? WHERE id = ?;";
            try (PreparedStatement statement = DatabaseUtils.getConnection().prepareStatement(updateSQL)) {
                statement.setBytes(1, interviewSnapshot);
                statement.setString(2, id);
                statement.execute();
            }
        } catch ( SQLException ex ) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error updating assessment interview snapshot", ex);
        }
    }

    /**
     * Update an assessments interview last modified time separately to the rest of the assessment data.
     * @param id The ID of the assessment to update.
     * @param interviewLastModified The new interview last modified time
     */
    public synchronized void updateAssessmentInterviewLastModified(String id, long interviewLastModified) {
        // Writes only the timestamp column; the value is stored as given, with no unit conversion.
        try {
            String updateSQL = "UPDATE assessments SET interview_last_modified = ? WHERE id = ?;";
            try (PreparedStatement statement = DatabaseUtils.getConnection().prepareStatement(updateSQL)) {
                statement.setLong(1, interviewLastModified);
                statement.setString(2, id);
                statement.execute();
            }
        } catch ( SQLException ex ) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error updating assessment interview last modified time", ex);
        }
    }

    @Override
    public synchronized void deleteAssessment(String id) {
        try {
            String deleteSQL = "DELETE FROM assessments WHERE id = ?;";
            try (PreparedStatement statement = DatabaseUtils.getConnection().prepareStatement(deleteSQL)) {
                statement.setString(1, id);
                statement.execute();
            }
        } catch ( SQLException ex ) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error deleting assessment", ex);
        }
    }

    @Override
    public synchronized List<String> getAssessmentIds() {
        try {
            List<String> assessmentIds = new ArrayList<>();
            
            String selectSQL = "SELECT id FROM assessments";
            try (PreparedStatement statement = DatabaseUtils.getConnection().prepareStatement(selectSQL)) {
            
                if ( statement.execute() ) {
                    ResultSet results = statement.getResultSet();
                    while ( results.next() ) {
                        String id = results.getString(1);
                        assessmentIds.add(id);
                    }
                    results.close();
                }
            }
            
            Collections.sort(assessmentIds);
            return assessmentIds;
        } catch ( SQLException ex ) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error getting policy model ids", ex);
        }
    }

    @Override
    public synchronized Set<Assessment> getAllAssessments() {
        try {
            Set<Assessment> assessments = new HashSet<>();
            
            String selectSQL = "SELECT id, description, policy_model_id, interview_snapshot, interview_last_modified, status, seed_data, submit_data, data_connection_context FROM assessments";
            try (PreparedStatement statement = DatabaseUtils.getConnection().prepareStatement(selectSQL)) {
            
                if ( statement.execute() ) {
                    ResultSet results = statement.getResultSet();
                    while ( results.next() ) {
                        String id = results.getString(1);
                        String description = results.getString(2);
                        String policyModelId = results.getString(3);
                        byte[] interviewSnapshot = results.getBytes(4);
                        long interviewLastModified = results.getLong(5);
                        Assessment.Status status = assessmentStatusFromInt(results.getInt(6));
                        String seedData = results.getString(7);
                        String submitData = results.getString(8);
                        String context = results.getString(9);
                        assessments.add(new Assessment(id, description, policyModelId, isPolicyModelDataConnected(policyModelId), interviewSnapshot, interviewLastModified, status, seedData, submitData, context));
                    }
                    results.close();
                }
            }
            
            return assessments;
        } catch ( SQLException ex ) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error getting all policy models", ex);
        }
    }

    @Override
    public synchronized Set<Assessment> getAssessmentsForPolicyModel(String policyModelId) {
        try {
            Set<Assessment> assessments = new HashSet<>();
            
            String selectSQL = "SELECT id, description, policy_model_id, interview_snapshot, interview_last_modified, status, seed_data, submit_data, data_connection_context FROM assessments WHERE policy_model_id = ?";
            try (PreparedStatement statement = DatabaseUtils.getConnection().prepareStatement(selectSQL)) {
                statement.setString(1, policyModelId);
            
                if ( statement.execute() ) {
                    ResultSet results = statement.getResultSet();
                    while ( results.next() ) {
                        String id = results.getString(1);
                        String description = results.getString(2);
                        byte[] interviewSnapshot = results.getBytes(4);
                        long interviewLastModified = results.getLong(5);
                        Assessment.Status status = assessmentStatusFromInt(results.getInt(6));
                        String seedData = results.getString(7);
                        String submitData = results.getString(8);
                        String context = results.getString(9);
                        assessments.add(new Assessment(id, description, policyModelId, isPolicyModelDataConnected(policyModelId), interviewSnapshot, interviewLastModified, status, seedData, submitData, context));
                    }
                    results.close();
                }
            }
            
            return assessments;
        } catch ( SQLException ex ) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error getting all policy models", ex);
        }
    }

    /**
     * Gets all assessment metadata without reading the data columns.
     * Present snapshot, seed and submit data are marked by placeholder values.
     */
    public synchronized Set<Assessment> getAllAssessmentsMetadataOnly() {
        try {
            Set<Assessment> assessments = new HashSet<>();
            
            // The IS NOT NULL expressions make the database return a truth value per column, which
            // is read below as an integer where non-zero means present.
            String selectSQL = "SELECT id, description, policy_model_id, interview_snapshot IS NOT NULL, interview_last_modified, status, seed_data IS NOT NULL, submit_data IS NOT NULL, data_connection_context FROM assessments";
            try (PreparedStatement statement = DatabaseUtils.getConnection().prepareStatement(selectSQL)) {
            
                if ( statement.execute() ) {
                    ResultSet results = statement.getResultSet();
                    while ( results.next() ) {
                        String id = results.getString(1);
                        String description = results.getString(2);
                        String policyModelId = results.getString(3);
                        boolean hasInterviewSnapshot = results.getInt(4) != 0;
                        long interviewLastModified = results.getLong(5);
                        Assessment.Status status = assessmentStatusFromInt(results.getInt(6));
                        boolean hasSeedData = results.getInt(7) != 0;
                        boolean hasSubmitData = results.getInt(8) != 0;
                        String context = results.getString(9);
                        // The markers are built here: for example, a row with a snapshot but no
                        // submit data yields new byte[]{} for the snapshot and null for
                        // submitData.
                        assessments.add(new Assessment(id, description, policyModelId, isPolicyModelDataConnected(policyModelId), hasInterviewSnapshot ? new byte[]{} : null, interviewLastModified, status, hasSeedData ? "1" : null, hasSubmitData ? "1" : null, context));
                    }
                    results.close();
                }
            }
            
            return assessments;
        } catch ( SQLException ex ) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error getting all policy models", ex);
        }
    }

    @Override
    public synchronized Assessment getAssessmentById(String id) {
        try {
            String selectSQL = "SELECT description, policy_model_id, interview_snapshot, interview_last_modified, status, seed_data, submit_data, data_connection_context FROM assessments WHERE id = ?";
            try (PreparedStatement statement = DatabaseUtils.getConnection().prepareStatement(selectSQL)) {
                statement.setString(1, id);
            
                ResultSet results = statement.executeQuery();
                if ( !results.first() ) {
                    return null;
                }
                String description = results.getString(1);
                String policyModelId = results.getString(2);
                byte[] interviewSnapshot = results.getBytes(3);
                long interviewLastModified = results.getLong(4);
                // A stored status outside 1 to 7 throws IllegalArgumentException here rather than
                // returning null.
                Assessment.Status status = assessmentStatusFromInt(results.getInt(5));
                String seedData = results.getString(6);
                String submitData = results.getString(7);
                String context = results.getString(8);

                return new Assessment(id, description, policyModelId, isPolicyModelDataConnected(policyModelId), interviewSnapshot, interviewLastModified, status, seedData, submitData, context);
            }
        } catch ( SQLException ex ) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error getting all policy models", ex);
        }
    }
        
    /**
     * Returns null when the key is absent. Because getString also returns null for a SQL NULL
     * value, a stored null cannot be told apart from a missing key.
     */
    public synchronized String getKeyValue(String key) {
        try {
            String selectSQL = "SELECT value FROM key_value_store WHERE key_name  = ?";
            try (PreparedStatement statement = DatabaseUtils.getConnection().prepareStatement(selectSQL)) {
                statement.setString(1, key);
                ResultSet rs = statement.executeQuery();
                if ( !rs.first() ) {
                    return null;
                }
                return rs.getString(1);
            }
        } catch ( SQLException ex ) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error getting key value", ex);           
        }
    }
        
    /**
     * INSERT OR REPLACE deletes any existing row that the new row conflicts with under a
     * uniqueness constraint and then inserts, so with a unique key_name repeated calls keep only
     * the latest value.
     */
    public void setKeyValue(String key, String value) {
        try {
            String insertSQL = "INSERT OR REPLACE INTO key_value_store (key_name, value) VALUES (?,?)";
            try (PreparedStatement pStmt = DatabaseUtils.getConnection().prepareStatement(insertSQL)) {
                pStmt.setString(1, key);
                pStmt.setString(2, value);
                pStmt.execute();
            }
        } catch ( SQLException ex ) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error setting key value", ex);            
        }
    }

    /**
     * Delegates entirely to DatabaseUtils.clearDatabase; this class keeps no cached rows or fields
     * that would also need resetting.
     */
    public void clearDatabase() {
        DatabaseUtils.clearDatabase();
    }

}
