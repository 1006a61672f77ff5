/*
 * Stores interview sessions as .xds files under a data directory, with one subdirectory per
 * rulebase name and one file per case ID. seedData imports the current case's file into the
 * session inside a transaction. submitData exports the session back, generates an unused case ID
 * when none was given, and rewrites the case's attachment directory. The case ID is the adaptor's
 * only mutable state: submitData may set it, and getDataAdaptorState reports it under "caseID".
 * Checkpoints and external entity lookups are not supported.
 */
package com.oracle.determinations.connector.plugin;

import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExternalEntitySet;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.SessionUtils;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.DataAdaptorError;
import com.oracle.determinations.interview.engine.data.error.DataSaveError;
import com.oracle.determinations.interview.engine.exceptions.DataAdaptorException;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;

public class XDSDataAdaptor implements DataAdaptor {

    private static final String EXT = ".xds";

    private static final String CASE_ID_PARAM = "caseID";

    /**
     * A null or empty value means no case is chosen: seeding then loads nothing, and submitting
     * generates an ID.
     */
    private String caseId = null;

    /**
     * Stays null when no data directory is passed, in which case the constructor runs none of its
     * checks.
     */
    private File dir;

    /**
     * Creates the directory if it is missing, one level only because mkdir makes no parents. It
     * then requires a readable, writable directory and throws InterviewEngineException otherwise;
     * a failed mkdir is caught by the isDirectory check.
     */
    public XDSDataAdaptor(final String dataDir, String caseId) {
        this.caseId = caseId;
        if (dataDir != null) {
            this.dir = new File(dataDir);
            if (!dir.exists()) {
                dir.mkdir();
            }
            if (!dir.isDirectory()) {
                throw new InterviewEngineException("The specified XDS path is not a directory: " + dir.getAbsolutePath());
            }
            if (!(dir.canRead() && dir.canWrite())) {
                throw new InterviewEngineException("Can not read and/or write to XDS directory: " + dir.getAbsolutePath());
            }
        }
    }

    @Override
    public TransactionResult seedData(InterviewSession session) {
        InterviewRulebase rulebase = session.getRulebase();
        TransactionResult result = new TransactionResult();
        // With no case ID, the result is an empty success and the session is left untouched.
        if (caseId != null && caseId.length() != 0) {
            File f = new File(dir, rulebase.getName() + "/" + caseId + EXT);
            // Rejects IDs that contain path parts. For caseId "../x" the file name is "x.xds", not
            // "../x.xds", so the ID is refused before any file is read.
            if (!f.getName().equals(caseId + EXT)) {
                result.addError(new DataAdaptorError("Case ID not valid: " + caseId));
            } else if (!f.exists()) {
                result.addError(new DataAdaptorError("Case ID not found: " + caseId));
            } else {
                // The import runs inside a transaction so that a partial load can be rolled back.
                // Commit happens only when no error was recorded.
                session.beginTransaction();
                try {
                    SessionUtils.importSession(session.getRuleSession(), f);
                } catch (Exception ex) {
                    // The failure is both logged with its stack trace and returned to the caller
                    // as an error in the result.
                    LogManager.getLogger(XDSDataAdaptor.class).error("Error loading XDS file '" + f.getAbsolutePath() + "'", ex);
                    result.addError(new DataAdaptorError("Error loading XDS file '" + f.getAbsolutePath() + "': " + ex.getMessage()));
                }
                if (result.isSuccess()) {
                    session.commitTransaction();
                    caseId = caseId;
                }
                else {
                    session.rollbackTransaction();
                }
            }
        }
        return result;
    }

    @Override
    public TransactionResult seedDynamicData(InterviewSession session) {
        return new TransactionResult(); //no dynamic seeding
    }

    @Override
    public TransactionResult submitData(InterviewSession session, List<InterviewAttachment> attachments) {
        TransactionResult result = new TransactionResult();

        //create a directory into which to store session data based on the rulebase name
        File rbDir = new File(dir, session.getRulebase().getName());
        // If the rulebase directory neither exists nor can be created, nothing is written and the
        // result carries one save error.
        if (!rbDir.exists() && !rbDir.mkdir()) {
            result.addError(new DataSaveError("Error saving XDS file '" + rbDir.getAbsolutePath() + "'. Could not create directory '" + rbDir.getAbsolutePath() + "'."));
        }
        else {

            String caseID = caseId;

            //use the requested case ID, or generate one that is not yet taken
            File f;
            if (caseID != null && caseID.length() != 0) {
                f = new File(rbDir, caseID + EXT);
            } else {
                // Example: for rulebase "Benefits" with Benefits1.xds and Benefits2.xds present,
                // the loop settles on Benefits3. The chosen ID is stored, so later submits on this
                // adaptor write to the same file.
                int i = 1;
                caseID = session.getRulebase().getName() + i;
                f = new File(rbDir, caseID + EXT);
                while (f.exists()) {
                    caseID = session.getRulebase().getName() + (++i);
                    f = new File(rbDir, caseID + EXT);
                }
                LogManager.getLogger(XDSDataAdaptor.class).warn("No case ID specified. Saving to automatically generated case ID: " + caseID);
                this.caseId = caseID;
            }
            // Applies the same path-part check as seedData, to both given and generated IDs.
            if (!f.getName().equals(caseID + EXT)) {
                result.addError(new DataSaveError("Case ID not valid: " + caseID));
            } else {
                Session sd = session.getRuleSession();
                try {
                    // An export failure is recorded but does not stop the attachment step below.
                    SessionUtils.exportSession(sd, f);
                } catch (IOException ex) {
                    result.addError(new DataSaveError(ex));
                }

                //add attachments - create a "<caseID>_files" dir
                File attachDir = new File(rbDir, caseID + "_files");
                //clear directory of all previous files (if it already exists)
                if (attachDir.exists()) {
                    // Earlier files are deleted first, so each save replaces the previous set of
                    // attachments instead of adding to it.
                    File[] files = attachDir.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        files[i].delete();
                    }
                } else {
                    attachDir.mkdir();
                }
                //write the latest attachments
                if (attachments.size() > 0) {
                    for (InterviewAttachment attachment : attachments) {
                        File af = new File(attachDir, attachment.getFileName());
                        //reject file names that would point outside the attachment directory
                        if (!attachDir.equals(af.getParentFile())) {
                            // A rejected attachment is reported and skipped, and the remaining
                            // attachments are still written.
                            result.addError(new DataAdaptorError("Error saving attachment '" + attachment.getFileName() + "': invalid file name"));
                            continue;
                        }
                        FileOutputStream fos = null;
                        try {
                            // Passing false opens the file in overwrite mode, replacing any
                            // same-named file.
                            fos = new FileOutputStream(af, false);
                            fos.write(attachment.getContent());
                            fos.flush();
                        } catch (IOException ex) {
                            result.addError(new DataAdaptorError("Error saving attachment '" + attachment.getFileName() + "': " + ex.getMessage()));
                        } finally {
                            try {
                                // Close errors are ignored; any write error was already added to
                                // the result.
                                if (fos != null) fos.close();
                            } catch (Exception ex) {}
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean hasCheckpoints() {
        // Reports no checkpoint support, and saveCheckpoint below throws if it is called anyway.
        return false;
    }

    @Override
    public Map<String, String> getDataAdaptorState(PersistenceContext persistenceContext) {
        HashMap<String, String> map = new HashMap<>();
        // Without a case ID, the returned state map is empty.
        if (caseId != null)
            map.put(CASE_ID_PARAM, caseId);
        return map;
    }

    @Override
    public TransactionResult saveCheckpoint(byte[] checkpointData) {
        throw new DataAdaptorException("not implemented by the XDS data adapter");
    }

    @Override
    public List<ExternalEntitySet> getExternalInstances(String entityName, List<EntityInstance> parentInstances, List<Object[]> parameterSets) {
        // Every lookup gets back a single ExternalEntitySet built from null and an empty string
        // array, whatever the entity name, parents or parameters.
        List<ExternalEntitySet> sets = new ArrayList<>(1);
        sets.add(new ExternalEntitySet(null, new String[0]));
        return sets;
    }

    /**
     * Leaves the given instances untouched.
     */
    @Override
    public void populateExternalInstances(EntityInstance[] instancesToPopulate) {

    }
}
