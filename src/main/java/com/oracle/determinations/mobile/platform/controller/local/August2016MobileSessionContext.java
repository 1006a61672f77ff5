/*
 * Saves and restores a local interview session for the August 2016 interview page, including
 * screen values, image attachments and signatures the user entered but had not yet submitted.
 * snapshotSession packs the fence, the pending-submit flag and the visited screens, plus the
 * unsubmitted data when asked, into the checkpoint's app data as strings. resumeSession reads the
 * same keys back, builds maps the page can fetch through the getters, and writes attachment bytes
 * back under the temp session attachments folder. Image metadata is saved with bare file names,
 * while the file contents travel separately as Base64 keyed by those same names, so the two
 * objects must agree on names. completeSubmit and rollbackSubmit settle or undo the fence state
 * that NoOpDataAdaptorPlugin.submitData records, and then notify the page.
 */
package com.oracle.determinations.mobile.platform.controller.local;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.web.common.controller.SubmitDataCache;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.mobile.platform.app.MobileApplicationContext;
import com.oracle.determinations.mobile.platform.util.BeanUtils;
import com.oracle.determinations.mobile.platform.util.FileResourceUtils;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.adfmf.framework.exception.AdfException;

import org.apache.commons.io.FileUtils;

public class August2016MobileSessionContext
  extends AbstractMobileSessionContext {
    
    /**
     * Folder of the rulebase's static files, derived from the rulebase name each time a session is
     * started or resumed.
     */
    private String rulebaseStaticResourcesPath;
    /**
     * Starts as the temp session attachments path; restored attachments are written to
     * FileResourceUtils.getTempSessionAttachmentsPath() directly, not to the path held here.
     */
    private String attachmentsPath = FileResourceUtils.getTempSessionAttachmentsPath();
    
    /**
     * Filled only by a resume whose snapshot held unsubmitted values, mapping each key to its
     * string value; it stays null otherwise, so callers of the getter must allow for null.
     */
    private Map loadedSessionUnsubmittedScreenValues;
    /**
     * Control id to a list of absolute attachment paths under the temp session attachments folder;
     * it stays null until a resume that includes unsubmitted values.
     */
    private Map loadedSessionUnsubmittedImageMetadata;
    
    private SubmitDataCache tempSubmitData;

    public August2016MobileSessionContext(MobileApplicationContext appContext) {
        super(appContext);
    }
    
    public void setRulebaseStaticResourcesPath(String rulebaseStaticResourcesPath) {
        this.rulebaseStaticResourcesPath = rulebaseStaticResourcesPath;
    }

    public String getRulebaseStaticResourcesPath() {
        return rulebaseStaticResourcesPath;
    }

    /**
     * Returns resourcesRoot, which is inherited from the base class.
     */
    public String getResourcesURI() {
        return resourcesRoot;
    }

    public void setAttachmentsPath(String attachmentsPath) {
        this.attachmentsPath = attachmentsPath;
    }

    public String getAttachmentsPath() {
        return attachmentsPath;
    }

    public Map getLoadedSessionUnsubmittedScreenValues() {
        return loadedSessionUnsubmittedScreenValues;
    }

    public Map getLoadedUnsubmittedImageMetadata() {
        return loadedSessionUnsubmittedImageMetadata;
    }

    public void setTempSubmitData(SubmitDataCache tempSubmitData) {
        this.tempSubmitData = tempSubmitData;
    }

    public SubmitDataCache getTempSubmitData() {
        return tempSubmitData;
    }
    
    /**
     * A missing session throws IllegalStateException, but any failure while building the
     * checkpoint is logged and yields null, so callers must handle a null snapshot. The app data
     * keys written here are the exact keys resumeSession reads, so renaming one on either side
     * leaves that value empty when an existing snapshot is restored.
     */
    @Override
    public byte[] snapshotSession(boolean includeUnsubmittedValues) {
              
        if (session == null) {
            throw new IllegalStateException("Cannot save as no session in progress");
        }
        
        try {
            
            HashMap<String, String> snapshotAdditionalData = new HashMap<String, String>();
            
            // The goal is rebuilt from currentGoalState so that the checkpoint records the point
            // the interview has reached.
            InterviewGoal goal = InterviewGoal.getGoalFromState(session, currentGoalState);
            
            snapshotAdditionalData.put("InterviewFence", interviewFence);
            snapshotAdditionalData.put("PreviousInterviewFence", previousInterviewFence);
            // App data holds only strings, so the flag is stored as "true" or "false" and parsed
            // back in resumeSession.
            snapshotAdditionalData.put("HasPendingSubmit", Boolean.toString(hasPendingSubmit));
            // Screen ids are joined with ";" and split on ";" again on resume, so an id that
            // contains ";" would come back as two ids.
            snapshotAdditionalData.put("visited-screens", StringUtils.join(visitedScreens, ";"));
                        
            if (includeUnsubmittedValues) {
                
                // All three values are read from the page in a row so that the metadata, the file
                // bytes and the signatures describe the same set of attachments.
                String jsonStringScreenUnsubmittedValues = BeanUtils.getAugust2016InterviewPage().getUnsubmittedScreenValuesAsJSON();
                String jsonStringUnsubmittedImageAttachments = BeanUtils.getAugust2016InterviewPage().getUnsubmittedImageAttachmentsAsJSON();
                Map<String, byte[]> unsubmittedSignatures = BeanUtils.getAugust2016InterviewPage().getUnsubmittedSignatures();
                
                snapshotAdditionalData.put("screenUnsubmittedValues", jsonStringScreenUnsubmittedValues);
                // The metadata keeps only file names, and the next entry holds the bytes keyed by
                // those same names; on resume, loadUnsubmittedImageMetadata and
                // writeUnsubmittedAttachmentsToDisk join them again through the temp attachments
                // folder.
                snapshotAdditionalData.put("unsubmittedImageMetadata", cleanJSONUnsubmittedImageMetadata(jsonStringUnsubmittedImageAttachments));
                snapshotAdditionalData.put("unsubmittedImageFiles", getJSONUnsubmittedImageFilesAsBase64(jsonStringUnsubmittedImageAttachments, unsubmittedSignatures));
            }
        
            byte[] sessionSnapshot = session.createCheckpoint(goal, new JSONObject(snapshotAdditionalData));
            return sessionSnapshot;
            
        } catch (Exception ex) {
            Log.severe(this, ex);
        }
        
        return null;
    }
    
    /**
     * The rulebase's static files are found where resumeSession finds them.
     */
    @Override
    public InterviewSession startNewSession(InterviewRulebase rulebase, String requestedLocale) {
        InterviewSession newSession = super.startNewSession(rulebase, requestedLocale);
        rulebaseStaticResourcesPath = FileResourceUtils.getRulebaseStaticResourcesPath(rulebase.getName());
        return newSession;
    }

    /**
     * Restores the engine session in the locale the rulebase supports and attaches a
     * NoOpDataAdaptorPlugin, so a later submit only updates fence state. It then copies the
     * base-class fields back from the app data. setInterviewSession runs only after all state is
     * restored, and the resume listeners fire last.
     */
    @Override
    public InterviewSession resumeSession(InterviewRulebase rulebase, 
                                          byte[] sessionSnapshot,
                                          String requestedLocale) {
        
        ResourceManager manager = appContext.getResourceManager(rulebase);
        
        String supportedLocale = getSupportedLocale(requestedLocale, rulebase);
        
        RestoredSession restoredSession = appContext.getInterviewEngine()
                                                    .restoreFromCheckpoint(rulebase, supportedLocale, new ByteArrayInputStream(sessionSnapshot));
                
        final InterviewSession newSession = restoredSession.getSession();
         
        newSession.setDataAdaptor(new NoOpDataAdaptorPlugin(this));
        
        currentGoalState = restoredSession.getGoal()
                                          .getGoalState();
        
        JSONObject appData = restoredSession.getAppData();
        
        // optString with a null default leaves a fence null when its key is absent.
        interviewFence = appData.optString("InterviewFence", null);
        previousInterviewFence = appData.optString("PreviousInterviewFence", null);
        // Boolean.parseBoolean returns false for null or any text other than "true", so a snapshot
        // without the flag resumes with no pending submit.
        hasPendingSubmit = Boolean.parseBoolean(appData.optString("HasPendingSubmit", null));

        // Ids are appended to the existing visitedScreens collection rather than replacing it.
        for (String screenId : StringUtils.split(appData.optString("visited-screens", null), ";")) {
            visitedScreens.add(screenId);
        }
        
        // This key is present only when the snapshot was taken with includeUnsubmittedValues set
        // to true, so snapshots without it skip all unsubmitted-data loading.
        if (appData.has("screenUnsubmittedValues")) {
            
            String jsonScreenUnsubmittedValuesMap = appData.optString("screenUnsubmittedValues", null);
            String jsonUnsubmittedImageMetadata = appData.optString("unsubmittedImageMetadata", null);
            String jsonUnsubmittedImageFiles = appData.optString("unsubmittedImageFiles", null);
            
            loadUnsubmittedScreenValues(jsonScreenUnsubmittedValuesMap);
            loadUnsubmittedImageMetadata(jsonUnsubmittedImageMetadata);
            // Signature entries go back to the page, and image entries are written as files whose
            // names match the paths loadUnsubmittedImageMetadata has just built.
            writeUnsubmittedAttachmentsToDisk(jsonUnsubmittedImageFiles);
        }
       
        rulebaseStaticResourcesPath = FileResourceUtils.getRulebaseStaticResourcesPath(rulebase.getName());
        
        this.setInterviewSession(newSession, manager);
            
        appContext.fireOnResumeInterview();
        
        return newSession;
    }
    
    @Override
    public TransactionResult restartSession() {
        return null;
    }
    
    /**
     * An empty virtual context path is always returned here, whereas MobileSessionContext returns
     * the temp path except on UWP.
     */
    public String getVirtualContextPath() {
        return "";
    }
    
    /**
     * The input maps each control id to an array of file paths, and each entry is replaced in
     * place by its last path segment taken from File.getName. For example,
     * {"c1":["/tmp/att/a.jpg"]} becomes {"c1":["a.jpg"]}, and a signature id without separators
     * stays as it is. A parse failure is logged and rethrown as AdfException, which the catch in
     * snapshotSession turns into a null snapshot.
     */
    private String cleanJSONUnsubmittedImageMetadata(String jsonStringUnsubmittedImageAttachments) {
        
        try {

            JSONObject jsonObjectUnsubmittedImageAttachments = new JSONObject(jsonStringUnsubmittedImageAttachments);
            Iterator iterKeys = jsonObjectUnsubmittedImageAttachments.keys();
            
            while (iterKeys.hasNext()) {
                
                String controlId = (String) iterKeys.next();
                JSONArray filePaths = jsonObjectUnsubmittedImageAttachments.getJSONArray(controlId);
                // Names are collected in a first pass and written back in a second pass, where
                // put(i, ...) overwrites index i so the array keeps its length and order.
                List<String> fileNames = new ArrayList<String>();
                
                for (int i = 0; i < filePaths.length(); i++) {
                    String filePath = filePaths.getString(i);
                    File file = new File(filePath);
                    String fileName = file.getName();
                    fileNames.add(fileName);
                }
                
                 for (int i = 0; i < fileNames.size(); i++) {
                     String fileName = fileNames.get(i);
                     filePaths.put(i, fileName);
                 }
                
            }
            
            return jsonObjectUnsubmittedImageAttachments.toString();
            
        } catch (Exception ex) {
            Log.severe(this, ex);
            throw new AdfException("Error cleaning unsubmitted image metadata", "ERROR");
        }   
        
    }
    
    /**
     * Builds one flat object mapping a file name to that file's bytes in Base64. Entries that
     * start with "SIGNATURE" are signature ids whose bytes come from unsubmittedSignatures; any
     * other entry is parsed as a file URI and read from disk. When two controls share a file name,
     * only the last one read is kept. A failure is logged and rethrown as AdfException.
     */
    private String getJSONUnsubmittedImageFilesAsBase64(String jsonStringUnsubmittedImageAttachments,
                                                     Map<String, byte[]> unsubmittedSignatures) {
        
        JSONObject retJSONObject = new JSONObject();
        
        try {
            
            JSONObject jsonObjectUnsubmittedImageAttachments = new JSONObject(jsonStringUnsubmittedImageAttachments);
            Iterator iterKeys = jsonObjectUnsubmittedImageAttachments.keys();
            
            while (iterKeys.hasNext()) {
                
                String controlId = (String) iterKeys.next();
                JSONArray filePaths = jsonObjectUnsubmittedImageAttachments.getJSONArray(controlId);
                
                for (int i = 0; i < filePaths.length(); i++) {
                    String filePath = filePaths.getString(i);
                    
                    if (filePath.startsWith("SIGNATURE")) {
                        String signatureId = filePath;
                        // For example, the id "SIGNATUREx" is stored as "SIGNATUREx.png", and
                        // writeUnsubmittedAttachmentsToDisk strips ".png" to recover the id.
                        String fileName = signatureId + ".png";
                        byte[] fileData = unsubmittedSignatures.get(signatureId);
                        String fileDataBase64 = Base64.encodeToString(fileData);
                        retJSONObject.put(fileName, fileDataBase64);
                        
                    } else {
                        // new File(URI) accepts only an absolute hierarchical "file:" URI; any
                        // other form throws and ends up in the catch below.
                        File file = new File(new URI(filePath));
                        String fileName = file.getName();
                        byte[] fileData = FileUtils.readFileToByteArray(file);
                        String fileDataBase64 = Base64.encodeToString(fileData);
                        retJSONObject.put(fileName, fileDataBase64);
                    }
                }
            }
            
            return retJSONObject.toString();
            
        } catch (Exception ex) {
            Log.severe(this, ex);
            throw new AdfException("Error cleaning unsubmitted image metadata", "ERROR");
        } 
        
    }
    
    /**
     * The map is created only for non-null input, so a snapshot without this entry leaves it null.
     * A parse error part way through is logged and leaves the entries read so far.
     */
    private void loadUnsubmittedScreenValues(String jsonScreenUnsubmittedValuesMap) {
        if (jsonScreenUnsubmittedValuesMap != null) {
            loadedSessionUnsubmittedScreenValues = new HashMap();
            try {
                JSONObject jsonObjectScreenUnsubmittedValues = new JSONObject(jsonScreenUnsubmittedValuesMap);
                Iterator iterKeys = jsonObjectScreenUnsubmittedValues.keys();
                
                while (iterKeys.hasNext()) {
                    String key = (String)iterKeys.next();
                    String value = jsonObjectScreenUnsubmittedValues.getString(key);
                    loadedSessionUnsubmittedScreenValues.put(key, value);
                }
                                            
            } catch (Exception ex) {
                Log.severe(this, ex);
            }    
        }
    }
    
    /**
     * Unlike loadUnsubmittedScreenValues, this method always replaces the map, even for null
     * input. A parse failure is logged and leaves the map empty or partly filled.
     */
    private void loadUnsubmittedImageMetadata(String jsonUnsubmittedImageMetadata) {
        
        loadedSessionUnsubmittedImageMetadata = new HashMap();
        
        try {
            JSONObject jsonObjectUnsubmittedImageMetadata = new JSONObject(jsonUnsubmittedImageMetadata);
            
            Iterator iterKeys = jsonObjectUnsubmittedImageMetadata.keys();
            
              while (iterKeys.hasNext()) {
                  
                  List<String> attachmentFilePathsForControl = new ArrayList<String>();
                              
                  String controlId = (String)iterKeys.next();
                  JSONArray fileNames = jsonObjectUnsubmittedImageMetadata.getJSONArray(controlId);

                  for (int i = 0; i < fileNames.length(); i++) {
                      String fileName = fileNames.getString(i);
                      // Bare names are joined with the same temp folder that
                      // writeUnsubmittedAttachmentsToDisk writes to, so these paths point at the
                      // restored copies.
                      File file = new File(FileResourceUtils.getTempSessionAttachmentsPath(), fileName);
                      attachmentFilePathsForControl.add(file.getAbsolutePath());
                  }
                  
                  loadedSessionUnsubmittedImageMetadata.put(controlId, attachmentFilePathsForControl);

              }
            
        } catch (Exception ex) {
            Log.severe(this, ex);
        }
    }
    
    /**
     * Decodes each Base64 entry. Signature entries go back to the page as bytes, and the rest are
     * written as files in the temp attachments folder. The catch sits outside the loop, so one bad
     * entry stops the entries after it.
     */
    private void writeUnsubmittedAttachmentsToDisk(String jsonUnsubmittedImageFiles) {
        
        if (jsonUnsubmittedImageFiles != null) {
            try {
                
                JSONObject jsonObjectUnsubmittedImageFileData = new JSONObject(jsonUnsubmittedImageFiles);
               
               
                Iterator iterKeys = jsonObjectUnsubmittedImageFileData.keys();
               
                while (iterKeys.hasNext()) {
                    String fileName = (String)iterKeys.next();
                    String base64FileData = jsonObjectUnsubmittedImageFileData.getString(fileName);
                   
                    byte[] fileData = Base64.decode(base64FileData);
                   
                   if (fileName.startsWith("SIGNATURE")) {
                       // replace removes every ".png" in the name, not only a trailing one; for
                       // example, "SIGNATUREx.png" becomes "SIGNATUREx".
                       String signatureId = fileName.replace(".png", "");
                       BeanUtils.getAugust2016InterviewPage().addUnsubmittedSignature(signatureId, fileData);
                       
                   } else {
                       String attachmentsDir = FileResourceUtils.getTempSessionAttachmentsPath();
                       File attachmentFile = new File(attachmentsDir, fileName);
                       // A name that resolves outside the folder, such as "../x.jpg", is logged
                       // and skipped, and continue lets the remaining entries still be written.
                       if (!isInsideDirectory(attachmentsDir, attachmentFile)) {
                           Log.severe(this, new IOException("Attachment file name is outside the attachments folder: " + fileName));
                           continue;
                       }
                       FileUtils.writeByteArrayToFile(attachmentFile, fileData);
                   }
                       
                }
            } catch (Exception ex) {
                Log.severe(this, ex);
            }
            
        }        
    }
    
    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. A
     * separator is appended to the base so that "/att-other/x" does not count as inside "/att",
     * and the directory itself returns false.
     */
    private static boolean isInsideDirectory(String directory, File file) throws IOException {
        String basePath = new File(directory).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
    
    /**
     * Clears the pending flag and the saved previous fence, keeping the fence that submitData set,
     * and then lets the page finish its asynchronous submit.
     */
    @Override
    public void completeSubmit() {
        setHasPendingSubmit(false);
        setPreviousInterviewFence(null);
        
        BeanUtils.getAugust2016InterviewPage().completeAsynchronousSubmit();
    }
    
    /**
     * Restores the fence saved by NoOpDataAdaptorPlugin.submitData and clears the pending flag
     * before reinitialising the page.
     */
    @Override
    public void rollbackSubmit() {
        interviewFence = previousInterviewFence;
        hasPendingSubmit = false;
        
        BeanUtils.getAugust2016InterviewPage().init();
    }
    
}
