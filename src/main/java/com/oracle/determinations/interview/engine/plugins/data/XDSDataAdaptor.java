/*
 * Loads and saves interview case data as XDS files kept under a base directory, in one subfolder
 * per rulebase. seedData reads <dir>/<rulebase>/<caseID>.xds into the rule session inside a
 * transaction and remembers the case ID. submitData later writes the session back to that same
 * file, or to a newly numbered one, and rewrites the case's attachment folder. getDataAdaptorState
 * and restoreDataAdaptorState carry the case ID across requests, because caseId is the only state
 * that seeding, submitting and restoring share.
 */
package com.oracle.determinations.interview.engine.plugins.data;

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
import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionRegisterArgs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * File based implementation of data access/persistence layer. This implementation uses the 'XDS file'
 * export format for persisting case data.
 *
 */
public class XDSDataAdaptor implements DataAdaptorPlugin {

    /**
     * File extension for persisting case data.
     */
    public static final String EXT                 = ".xds";
    /**
     * Identifies the case ID in the request parameters/seed data parameters.
     */
    public static final String CASE_ID_PARAM       = "caseID";
    /**
     * The case ID.
     */
    String caseId                                  = null;
    /**
     * System file directory for writing/reading cases.
     */
    private File               dir;

    /**
     * Roots the adaptor at the JVM working directory; getInstance uses this constructor and then
     * replaces dir with the configured one.
     */
    public XDSDataAdaptor() {
        this.dir = new File(System.getProperty("user.dir"));
    }

    /**
     * With a null dataDir, dir stays null and getInstance falls back to the working directory;
     * mkdir creates only the last path element, so a missing parent leaves the path absent and the
     * next check throws.
     */
    public XDSDataAdaptor(String dataDir) {
        if (dataDir != null) {
            dir = new File(dataDir);
            if (!dir.exists())
                dir.mkdir();
            // This runs after mkdir, so a failed creation or an existing plain file is reported as
            // "not a directory".
            if (!dir.isDirectory())
                throw new InterviewEngineException("The specified XDS path is not a directory: " +
                    dir.getAbsolutePath());
            if (!(dir.canRead() && dir.canWrite()))
                throw new InterviewEngineException("Can not read and/or write to XDS directory: " +
                    dir.getAbsolutePath());
        }
    }

    @Override
    public InterviewSessionPlugin getInstance(InterviewSessionRegisterArgs args) {
        // Each call returns a fresh adaptor, so caseId is never shared between callers. The new
        // adaptor is rooted at this one's dir, or at the working directory if dir is unset.
        XDSDataAdaptor adaptor = new XDSDataAdaptor();
        if (dir != null)
            adaptor.dir = dir;
        return adaptor;
    }

    @Override
    public void setAuthorizedUser(String ssoUserToken) {
        // ignore
    }

    @Override
    public TransactionResult seedData(InterviewSession session, Map<String, String> seedDataParams) {
        InterviewRulebase rulebase      = session.getRulebase();
        TransactionResult result        = new TransactionResult();
        String            caseID        = seedDataParams.get(XDSDataAdaptor.CASE_ID_PARAM);

        // A missing or empty case ID loads nothing and returns a result with no errors, leaving
        // caseId unchanged.
        if (caseID == null || caseID.length() == 0)
            ;
        else {
            // Cases live at <dir>/<rulebase name>/<caseID>.xds, the same layout submitData writes.
            File caseFile = new File(dir, rulebase.getName() + "/" + caseID + EXT);

            // The ID must stay a single file name; "a/b" gives a file named "b.xds", which differs
            // from "a/b.xds", so IDs with path separators are rejected before any file access.
            if (!caseFile.getName().equals(caseID + EXT))
                result.addError(new DataAdaptorError("Case ID not valid: " + caseID));
            else if (!caseFile.exists())
                result.addError(new DataAdaptorError("Case ID not found: " + caseID));

            else {
                // The import is wrapped in a transaction so a failed or partial load can be rolled
                // back rather than left in the rule session.
                session.beginTransaction();

                try {
                    SessionUtils.importSession(session.getRuleSession(), caseFile);
                } catch (Exception ex) {
                    Logger.getLogger(XDSDataAdaptor.class).error("Error loading XDS file '" +
                        caseFile.getAbsolutePath() + "'", ex);
                    result.addError(new DataAdaptorError("Error loading XDS file '" +
                        caseFile.getAbsolutePath() + "': " + ex.getMessage()));
                }

                // caseId is recorded only after a successful commit, so a later submitData
                // overwrites the file that was actually loaded.
                if (result.isSuccess()) {
                    session.commitTransaction();
                    this.caseId = caseID;
                } else
                    session.rollbackTransaction();
            }
        }

        return result;
    }

    @Override
    public TransactionResult seedDynamicData(InterviewSession session) {
        return null;
    }

    @Override
    public TransactionResult submitData(InterviewSession session) {
        TransactionResult result = new TransactionResult();
        // The rulebase folder is created on demand with a single mkdir, relying on dir already
        // existing.
        File              rbDir  = new File(dir, session.getRulebase().getName());

        if (!rbDir.exists() && !rbDir.mkdir())
            result.addError(new DataSaveError("Error saving XDS file '" +
                rbDir.getAbsolutePath() + "'. Could not create directory '" +
                rbDir.getAbsolutePath() + "'."));
        else {
            // caseId comes from a successful seedData, an earlier submit, or
            // restoreDataAdaptorState.
            String caseID   = this.caseId;
            File   caseFile;

            if (caseID == null || caseID.length() == 0) {
                // Without a case ID, numbering starts at 1 and takes the first unused name: with
                // Benefits1.xds and Benefits2.xds present, rulebase "Benefits" saves as Benefits3.
                int i = 1;

                caseID   = session.getRulebase().getName() + i;
                caseFile = new File(rbDir, caseID + EXT);
                while (caseFile.exists()) {
                    ++i;
                    caseID   = session.getRulebase().getName() + i;
                    caseFile = new File(rbDir, caseID + EXT);
                }

                Logger.getLogger(XDSDataAdaptor.class).warn(
                    "No case ID specified. Saving to automatically generated case ID: " +
                    caseID);
                // Storing the generated ID makes repeated submits in this session overwrite
                // Benefits3 instead of creating Benefits4.
                this.caseId = caseID;
            } else
                caseFile = new File(rbDir, caseID + EXT);

            // This is the same single-file-name rule as in seedData; it matters here for IDs
            // supplied through seed parameters or restored state.
            if (!caseFile.getName().equals(caseID + EXT))
                result.addError(new DataSaveError("Case ID not valid: " + caseID));
            else {
                // write data for the engine

                Session ruleSession = session.getRuleSession();

                try {
                    // An export IOException is recorded, but processing continues, so attachments
                    // are still written and the result reports failure.
                    SessionUtils.exportSession(ruleSession, caseFile);

                } catch (IOException ex) {
                    result.addError(new DataSaveError(ex));
                }

                // Attachments go to a sibling folder named <caseID>_files next to the case file.
                File attachDir = new File(rbDir, caseID + "_files");

                // Existing files are deleted first so that attachments removed from the session
                // since the last save do not remain on disk.
                if (attachDir.exists()) {
                    // first clear out all files

                    File[] files = attachDir.listFiles();

                    for (int i = 0; i < files.length; ++i)
                        files[i].delete();
                } else
                    attachDir.mkdir();

                // write data for the attachments

                List<InterviewAttachment> attachments = session.generateFilesForUpload();

                if (attachments.size() > 0)
                    for (InterviewAttachment attachment : attachments) {
                        File             attachFile = new File(attachDir, attachment.getFileName());
                        FileOutputStream output     = null;

                        try {
                            // Attachment names come from the session, so each resolved path is
                            // checked to stay within attachDir before anything is written.
                            if (!isInsideDirectory(attachDir, attachFile))
                                result.addError(new DataAdaptorError("Attachment file name not valid: " +
                                    attachment.getFileName()));
                            else {
                                // append=false truncates any existing file of the same name.
                                output = new FileOutputStream(attachFile, false);
                                output.write(attachment.getContent());
                                output.flush();
                            }
                        } catch (IOException ex) {
                            result.addError(new DataAdaptorError("Error saving attachment '" +
                                attachment.getFileName() + "': " + ex.getMessage()));
                        } finally {
                            // The stream is closed even after a write error, and a close failure
                            // is swallowed so it cannot hide the error already recorded.
                            try {
                                if (output != null)
                                    output.close();
                            } catch (Exception ignored) {
                                // ignore exception on close
                            }
                        }
                    }
            }
        }

        return result;
    }

    /**
     * Compares canonical paths, which resolves ".." and links. The trailing separator stops
     * "/data/x_files2/a" from matching base "/data/x_files". A name that resolves to the base
     * itself, such as ".", yields "/data/x_files" without the separator and is rejected.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }
    

    @Override
    public boolean getSupportsCheckpoints() {
        // Without checkpoint support, callers can only save and load whole cases through
        // submitData and seedData.
        return false;
    }

    /**
     * Checkpoints are not supported by the XDS data adapter.
     *
     * @return always false
     */
    @Override
    public boolean hasCheckpointForContext(TransactionResult result, Map<String,String> urlParams) {
        return false;
    }

    @Override
    public Map<String, String> getDataAdaptorState(PersistenceContext persistType) {
        // Returns an empty map when no case ID is known, so a later restoreDataAdaptorState sets
        // caseId back to null.
        HashMap<String,String> map = new HashMap<String,String>();

        if (this.caseId != null)
            map.put(XDSDataAdaptor.CASE_ID_PARAM, this.caseId);

        return map;
    }

    @Override
    public void restoreDataAdaptorState(Map<String, String> cache, PersistenceContext persistType) {
        // This overwrites any case ID set by seedData; a missing key clears it, and the next
        // submitData then generates a new numbered case.
        this.caseId = cache.get(XDSDataAdaptor.CASE_ID_PARAM);
    }

    /**
     * Not implemented by the XDS data adapter.
     *
     * @throws DataAdaptorException always
     */
    @Override
    public TransactionResult persistSessionState(byte[] sessionSnapshot) {
        throw new DataAdaptorException("not implemented by the XDS data adapter");
    }

    /**
     * Not implemented by the XDS data adapter.
     *
     * @throws DataAdaptorException always
     */
    @Override
    public byte[] restoreSession(TransactionResult result, Map<String,String> restoreParams) {
        throw new DataAdaptorException("not implemented by the XDS data adapter");
    }

    /**
     * Not implemented by the XDS data adapter.
     *
     * @throws DataAdaptorException always
     */
    @Override
    public void setSessionAdaptorContext(byte[] context, InterviewSession session) {
        throw new DataAdaptorException("not implemented by the XDS data adapter");
    }
}
