/*
 * Declares the hub's side of a memcached channel. Configuration goes through setProperties and its
 * accessors. Each kind of change has its own asynchronous send, and two setters share interview
 * deployment versions and compatibility deployments. Bulk operations clear, send and read the
 * stored messages, and shutdown ends the channel.
 */
package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.MemcachedProperties;
import com.oracle.determinations.util.EndpointMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Change messages from the hub to the runtimes through memcached, and the values they share there.
 */
public interface MemcachedDAO {

    void setProperties(MemcachedProperties properties);

    String getServerList();

    boolean isEnabled();

    String getKeyPrefix();

    /**
     * Each send takes no arguments and returns a Future<Boolean>, so a caller learns the outcome
     * only by waiting on it.
     */
    Future<Boolean> sendRulebaseAddedMessageAsync();

    Future<Boolean> sendRulebaseUpdatedMessageAsync();

    Future<Boolean> sendRulebaseRemovedMessageAsync();

    Future<Boolean> sendRulebaseCompatibilityMessageAsync();

    Future<Boolean> sendRuntimePropertyChangeMessageAsync();

    Future<Boolean> sendRuntimeUserChangeMessageAsync();

    Future<Boolean> sendDataServiceMetaChangeMessageAsync();

    Future<Boolean> sendSSLCertificateMetaChangeMessageAsync();

    Future<Boolean> sendSSLPrivateKeyMetaChangeMessageAsync();

    Future<Boolean> sendIdentityManagementChangeMessageAsync();

    /**
     * The shared-value setters also return a Future<Boolean>, while getCompatibilityDeployments
     * returns its EndpointMap directly.
     */
    Future<Boolean> setInterviewDeploymentVersions(Map<String, Integer> versions);

    Future<Boolean> setCompatibilityDeployments(EndpointMap compatibilityMap);

    EndpointMap getCompatibilityDeployments();

    /**
     * Only clearAll, sendAll and getMessages declare HubStorageException. The other methods
     * declare no checked exception.
     */
    void clearAll() throws HubStorageException;

    boolean sendAll() throws HubStorageException;

    Map<String, Long> getMessages() throws HubStorageException;

    void shutdown();
}
