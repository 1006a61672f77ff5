/*
 * Builds the fixed file-system locations for rulebase static resources, session attachments and
 * session resources from two mobile framework directory roots. It also deletes one rulebase's
 * resources, or everything under the temporary root.
 */
package com.oracle.determinations.mobile.platform.util;

import java.io.File;
import java.io.IOException;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;

import org.apache.commons.io.FileUtils;

public class FileResourceUtils {

    /**
     * Rulebase resources sit under root 1, while attachments and resources sit under root 0, so
     * deleteTemporaryFiles clears the latter two but never the rulebases.
     */
    private static final String APP_PATH = AdfmfJavaUtilities.getDirectoryPathRoot(1);
    private static final String TEMP_PATH = AdfmfJavaUtilities.getDirectoryPathRoot(0);

    private static final String RULEBASE_RESOURCES_PATH = APP_PATH + File.separator + "rulebases";
    private static final String ATTACHMENTS_PATH = TEMP_PATH + File.separator + "attachments";
    private static final String RESOURCES_PATH = TEMP_PATH + File.separator + "resource";


    private FileResourceUtils() {
        super();
    }

    /**
     * Retrieve path to rulebase static files
     */
    public static String getRulebaseStaticResourcesPath(String rulebaseId) {
        // Example: rulebaseId "rb1" gives root 1, then rulebases/rb1/staticResources, joined with
        // the platform separator.
        return RULEBASE_RESOURCES_PATH + File.separator + rulebaseId + File.separator + "staticResources";

    }

    /**
     * Delete rulebase static files
     */
    public static void deleteRulebaseStaticResources(String rulebaseId) throws IOException {
        // Removes that folder together with everything inside it.
        FileUtils.deleteDirectory(new File(getRulebaseStaticResourcesPath(rulebaseId)));
    }

    /**
     * Retrieve path to file attachments for a session
     */
    public static String getTempSessionAttachmentsPath() {
        return ATTACHMENTS_PATH;
    }

    /**
     * Retrieve path to session resources
     */
    public static String getResourcesPath() {
        return RESOURCES_PATH;
    }

    public static String getTempPath() {
        return TEMP_PATH;
    }

    /**
     * Delete the contents of the temporary directory
     */
    public static void deleteTemporaryFiles() throws IOException {
        // Each child of the temporary root is force-deleted, including the attachments and
        // resource folders; the root itself is kept.
        File tempDir = new File(TEMP_PATH);
        File[] tempFiles = tempDir.listFiles();

        for(int i = 0; i< tempFiles.length; i++){
            FileUtils.forceDelete(tempFiles[i]);
        }
    }

}
