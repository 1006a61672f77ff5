package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.RulebaseData;

import java.sql.Connection;
import java.util.List;

/**
 * Read access to activated rulebases, plus creation of rulebase data for a project version. The
 * two IfActivatable lookups differ in scope. One checks a named deployment, the other any active
 * deployment. Both signal no match with null rather than an exception.
 */
public interface RulebaseDAO {
    
    /**
     * @return {@code id} of compiled rulebase.
     */
    String getStringBySnapshotId(int id) throws HubStorageException;
    
    /**
     * Return the list of rulebases activated for use in the Hub.
     * @param multiLineName
     * @param withData if true, include data, if false, do not (speed tweak)
     * @return list of Rulebases
     * @throws HubStorageException
     */
    List<RulebaseData> getActivatedRulebases(boolean multiLineName, boolean withData, boolean includeCompiledData) throws HubStorageException;

    /**
     * Return the {@code RulebaseData} with {@code deploymentName}, or {@code null}
     * if not found. Data may be included -- but it can be large and is not normally needed.
     * @throws HubStorageException
     */
    RulebaseData getActivatedRulebaseByDeploymentName(String deploymentName, boolean withData) throws HubStorageException;
    
    /**
     * Return the {@code RulebaseData} with the identifier {@code versionId} iff
     * an active deployment of {@code deploymentName} exists, and that deployment
     * is based on the project version identified by {@code versionId}. Otherwise
     * return {@code null}. Data is not included.
     * <p>This method is used when updating a rulebase in-place (without redeploying).
     * The new rulebase data is uploaded, then the version is checked with
     * {@code getRulebaseVersionIfActivatable}; in order that the deployment may be
     * updated with the current project version.
     * @throws HubStorageException if a problem occurs with the datasource
     */
    RulebaseData getRulebaseVersionIfActivatable(String deploymentName, int versionId) throws HubStorageException;
    
    /**
     * Return the {@code RulebaseData} identified by the {@code versionId} iff an
     * active deployment exists, and that deployment is currently based on that
     * {@code versionId}. Otherwise return {@code null}. Data is not included in
     * the returned {@code RulebaseData}.
     * @throws HubStorageException if a problem occurs with the datasource
     */
    RulebaseData getRulebaseDeploymentVersionIfActivatable(int versionId) throws HubStorageException;
    
    /**
     * Unlike the other methods here, this one is handed a Connection. The write therefore runs on
     * the caller's connection and inside whatever transaction the caller has open. The data
     * arrives as a char array, not a ByteBuffer or byte array.
     */
    void create(Connection con, int projectVersionId, char[] data) throws HubStorageException;

    /**
     * Returns the input parameter 'interview' object from a project file..
     * <p>
     * A project file contains many data objects the processing engine and hubs
     * require. Data such as rules and interface elements. Within it there is an
     * interview jsonobject which the majority of the hub needs to read for
     * information regarding interview screens and key stat codes.
     * @param file blob array
     * @return the input parameter 'interview' object as a byte array else null
     * @throws HubStorageException if a problem occurs with the decompressing of
     * the file
     */
    byte[] getInterviewFromProjectData(byte[] file) throws HubStorageException;
}
