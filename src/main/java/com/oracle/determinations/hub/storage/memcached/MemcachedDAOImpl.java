/*
 * Publishes change signals to a memcached cluster by writing the current time in milliseconds
 * under prefixed keys, and reads those timestamps back so callers can see what changed.
 * setProperties builds or drops the MemcachedClient, and a non-null client is what isEnabled
 * reports. Every send, get, clear and bulk method dereferences that client directly, so a valid,
 * enabled configuration must be applied first. On activation it immediately runs sendAll so each
 * signal key carries a fresh timestamp, and shutdown releases the client.
 */
package com.oracle.determinations.hub.storage.memcached;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.MemcachedProperties;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.util.EndpointMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.ConnectionFactory;
import net.spy.memcached.ConnectionFactoryBuilder;
import net.spy.memcached.FailureMode;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.internal.BulkFuture;
import net.spy.memcached.internal.OperationFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class MemcachedDAOImpl implements MemcachedDAO {
	
	private static final Logger log = LogManager.getLogger(MemcachedDAOImpl.class);

	/**
	 * Used as the expiry of every set here, so a signal key or stored map disappears unless it is
	 * written again within 300 seconds.
	 */
	private static final int ENTRY_EXPIRY_TIME_SECONDS = 300; // expire Memcached entries after this period if no refresh.
	
	/**
	 * Applies to each blocking wait separately: sendAll waits up to this long per key, and
	 * getMessages once for the whole bulk read.
	 */
	private static final int RETRIEVE_TIMEOUT_SECONDS = 5;
	/**
	 * Handed to the connection factory as the number of consecutive operation timeouts tolerated
	 * before a connection is treated as broken.
	 */
	private static final int TIMEOUT_EXCEPTION_THRESHOLD = 5;
	
	// Member Variables
	private MemcachedClient memcachedClient = null;
	/**
	 * Must match the prefix used when the keys were written, because getMessages strips exactly
	 * this many characters from each returned key.
	 */
	private  String keyPrefix;
	/**
	 * Kept from the last active properties and not cleared when memcached is turned off.
	 */
	private  String serverList;

	// Constructors
	// Default constructor
	public MemcachedDAOImpl() {
		// With no client, isEnabled is false until setProperties activates memcached.
		this.memcachedClient = null;
		this.keyPrefix = null;
		this.serverList = null;
	}

	// Alt constructor
	public MemcachedDAOImpl(MemcachedProperties properties) {
		setProperties(properties);
	}

	
	@Override
	public void setProperties(MemcachedProperties properties) {
		// The old client is shut down before a new one is built so its connections are not left
		// open; a failure there is only logged and reconfiguration continues.
		if ( this.memcachedClient != null ) {
			try {
				shutdown();
			} catch(Exception e) {
				log.warn("Error re-initialising Memcached", e);
			}
		}
		
		// Only properties that are both valid and enabled create a client; any other combination
		// turns memcached off.
		boolean active = properties.isValid() && properties.isEnabled();
		if ( active ) {
			serverList = properties.getServerList();
			keyPrefix = properties.getKeyPrefix();
			
			// JVM-wide setting that routes spymemcached's logging through Log4J; it is set before
			// the client is constructed.
			System.setProperty("net.spy.log.LoggerImpl", "net.spy.memcached.compat.log.Log4JLogger");
			
			// ARRAY_MOD picks a server by key hash modulo the number of servers, so every node
			// must list the same servers in the same order to agree on where a key lives.
			try {
				// TODO: Cache the MemcachedClient? This is not as simple as checking isValid().
				ConnectionFactory connFactory = new ConnectionFactoryBuilder()
				    .setLocatorType(ConnectionFactoryBuilder.Locator.ARRAY_MOD)
				    .setFailureMode(FailureMode.Retry)
				    .setTimeoutExceptionThreshold(TIMEOUT_EXCEPTION_THRESHOLD)
				    .build();
				memcachedClient =new MemcachedClient(connFactory, AddrUtil.getAddresses(serverList));
			} 
			catch (Exception ex) {
				// Construction failures are logged rather than propagated, and the sendAll step
				// below still runs.
				log.error("Unable to initialize memcached client - " + ex.getMessage(), ex);
			}
	
			
			// They may have just jumped from using one memcached to another or turned the use on. So lets just assume everything has changed and send a signal.
			try {
				// A failing sendAll is only logged and does not undo the newly built client.
				sendAll();
			} 
			catch(Exception e) {
				log.warn("Error calling sendAll after memcached initialization. " + e.getMessage());
			}
		} else {
			// Warns only when memcached was requested with invalid settings; a plain disabled
			// configuration turns it off silently.
			if ( !properties.isValid() && properties.isEnabled() )
				log.warn("MemcachedProperties are not valid " + properties + " turning off memcache.");
			memcachedClient = null;
		}
	}

	
	@Override
	public String getServerList() {
        return serverList;
    }

    // Getters and Setters

	@Override
	public boolean isEnabled() {
        // Reports only that a client object exists, not that any server is reachable.
        return memcachedClient != null ;
    }
	
    @Override
    public String getKeyPrefix() {
        return keyPrefix;
    }


	// Memcached Communication Methods
	@Override
	public Future<Boolean> sendRulebaseAddedMessageAsync(){
		// Send message to Memcached server
		OperationFuture<Boolean> b = memcachedClient.set(MemCacheKeys.getRulebaseAddKey(keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, System.currentTimeMillis());
		
		// The future completes with whether memcached stored the timestamp; callers that never
		// read it get fire-and-forget behaviour.
		return b;
	}
	
	/**
	 * Each remaining send method follows the same pattern with its own key, so getMessages can
	 * report when that kind of change was last signalled.
	 */
	@Override
	public Future<Boolean> sendRulebaseUpdatedMessageAsync(){
		// Send message to Memcached server
		OperationFuture<Boolean> b = memcachedClient.set(MemCacheKeys.getRulebaseUpdateKey(keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, System.currentTimeMillis());
		
		return b;
	}
	
	@Override
	public Future<Boolean> sendRulebaseRemovedMessageAsync(){
		// Send message to Memcached server
		OperationFuture<Boolean> b = memcachedClient.set(MemCacheKeys.getRulebaseRemoveKey(keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, System.currentTimeMillis());
		
		return b;
	}
	
	@Override
	public Future<Boolean> sendRulebaseCompatibilityMessageAsync(){
		// Send message to Memcached server
		OperationFuture<Boolean> b = memcachedClient.set(MemCacheKeys.getRulebaseCompatibilityKey(keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, System.currentTimeMillis());
		
		return b;
	}
	
	@Override
	public Future<Boolean> sendRuntimePropertyChangeMessageAsync(){
		// Send message to Memcached server
		OperationFuture<Boolean> b = memcachedClient.set(MemCacheKeys.getPublicPropertyChangeKey(keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, System.currentTimeMillis());
		
		return b;
	}

	@Override
	public Future<Boolean> sendRuntimeUserChangeMessageAsync() {
		OperationFuture<Boolean> b = memcachedClient.set(MemCacheKeys.getRuntimeUserChangeKey(keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, System.currentTimeMillis());
		return b;
	}

	@Override
	public Future<Boolean> sendDataServiceMetaChangeMessageAsync() {
		OperationFuture<Boolean> b = memcachedClient.set(MemCacheKeys.getDataServiceMetaChangeKey(keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, System.currentTimeMillis());
		return b;
	}

	@Override
	public Future<Boolean> sendSSLCertificateMetaChangeMessageAsync() {
		OperationFuture<Boolean> b = memcachedClient.set(MemCacheKeys.getSSLCertificateMetaChangeKey(keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, System.currentTimeMillis());
		return b;
	}
	
	@Override
	public Future<Boolean> sendSSLPrivateKeyMetaChangeMessageAsync() {
		OperationFuture<Boolean> b = memcachedClient.set(MemCacheKeys.getSSLPrivateKeyMetaChangeKey(keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, System.currentTimeMillis());
		return b;
	}
	
	@Override
	public Future<Boolean> sendIdentityManagementChangeMessageAsync() {
		OperationFuture<Boolean> b = memcachedClient.set(MemCacheKeys.getIdentityManagementChangeKey(keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, System.currentTimeMillis());
		return b;
	}
	
	
	/**
	 * The map goes through the client's transcoder, which serializes it, so its contents must be
	 * serializable.
	 */
	@Override
	public Future<Boolean> setInterviewDeploymentVersions(Map<String, Integer> versions){
		Future<Boolean> b = memcachedClient.set(MemCacheKeys.getInterviewDeploymentVersionsKey(keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, versions);
		return b;
	}

	@Override
	public Future<Boolean> setCompatibilityDeployments(EndpointMap compatibilityMap){
		Future<Boolean> b = memcachedClient.set(MemCacheKeys.getCompatibilityMapKey(keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, compatibilityMap);
		return b;

	}
	
	/**
	 * Blocking read; it yields null when the map was never stored or has expired after 300 seconds
	 * without another setCompatibilityDeployments.
	 */
	@Override
	public EndpointMap getCompatibilityDeployments(){
		return (EndpointMap)memcachedClient.get(MemCacheKeys.getCompatibilityMapKey(keyPrefix));

	}

	@Override
	public void clearAll() throws HubStorageException {
		String[] dataKeys = MemCacheKeys.getDataKeys(keyPrefix);
		// Deletes are issued asynchronously and their futures are discarded, so the method returns
		// before the deletes finish and their outcomes are not checked.
		try {
			for ( int i = 0; i < dataKeys.length; i++)
				memcachedClient.delete(dataKeys[i]);
		} 
		catch (IllegalStateException e) {
			// To deal with errors for trying to use it before it has been setup
			throw new HubStorageException("Could not clear all data keys" + e.getMessage(), e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean sendAll() throws HubStorageException {

		String[] signalKeys = MemCacheKeys.getSignalKeys(keyPrefix);
		OperationFuture<Boolean>[] results = new OperationFuture[signalKeys.length];
		
		// One timestamp is shared by all keys, so readers see identical values for a single
		// sendAll.
		Long currTime = System.currentTimeMillis();
		try {
			// Issue all of the sets
			for ( int i = 0; i < signalKeys.length; i++)
				results[i] = memcachedClient.set(signalKeys[i], ENTRY_EXPIRY_TIME_SECONDS, currTime);
		} catch (IllegalStateException e) {
			// To deal with errors for trying to use it before it has been setup
			throw new HubStorageException("Could not refresh the server - " + e.getMessage(), e);
		}
		
		// All sets are issued before any wait, so they travel together rather than one round trip
		// per key.
		try {
			boolean result = true;
			// Wait for them all to be done
			for ( int i = 0; i < results.length; i++) {
				Future<Boolean> f = results[i];
				// Results are ANDed: for three keys answering true, false, true the method returns
				// false. A null result would fail unboxing and end in the false branch below.
				result &= f.get(RETRIEVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			}
			return result;
		} catch (TimeoutException | ExecutionException e) {
			throw new HubStorageException("Could not refresh the server - " + e.getMessage(), e);
		} catch (Exception e) {
			// Remaining failures, such as an interrupted wait, return false instead of throwing.
			return false;
		}
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, Long> getMessages() throws HubStorageException {
		Map<String, Object> bulkMap = null;
		Map<String, Long> ret;
		// One bulk request for ten signal keys; keys never sent or already expired are simply
		// absent from the returned map.
		BulkFuture<Map<String, Object>> f = memcachedClient.asyncGetBulk(MemCacheKeys.getIdentityManagementChangeKey(keyPrefix), 
											MemCacheKeys.getRulebaseAddKey(keyPrefix), MemCacheKeys.getRulebaseRemoveKey(keyPrefix), MemCacheKeys.getRulebaseUpdateKey(keyPrefix), 
											MemCacheKeys.getRulebaseCompatibilityKey(keyPrefix), MemCacheKeys.getPublicPropertyChangeKey(keyPrefix),
											MemCacheKeys.getDataServiceMetaChangeKey(keyPrefix), MemCacheKeys.getSSLCertificateMetaChangeKey(keyPrefix),
											MemCacheKeys.getSSLPrivateKeyMetaChangeKey(keyPrefix), MemCacheKeys.getRuntimeUserChangeKey(keyPrefix));
		
		//TODO: Should be configurable
		try {
			bulkMap = f.get(RETRIEVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		}
		catch (TimeoutException e) {
			log.error("Timeout retrieving keys from memcached - " + e.getMessage(), e);
			// Abandons the pending bulk read without interrupting it before reporting the timeout.
			f.cancel(false);
			throw new HubStorageException("Timeout retrieving keys from memcached - " + e.getMessage(), e);
		}
		catch (Exception e) {
			log.error("Error retrieving keys from memcached - " + e.getMessage(), e);
			throw new HubStorageException("Error retrieving keys from memcached - " + e.getMessage(), e);
		}
		
		if ( bulkMap != null) {
			// Remove the prefix
			ret = new HashMap(bulkMap.size());
			// Assumes each returned key begins with keyPrefix; with a five-character prefix, the
			// first five characters of every key are dropped.
			int prefixLen = keyPrefix.length();
			for ( Map.Entry<String, Object> item : bulkMap.entrySet()) {
				String key = item.getKey().substring(prefixLen);
				// Values are the boxed currentTimeMillis written by the send methods and sendAll,
				// so the cast to Long matches what was stored.
				Long val = (Long)item.getValue();
				ret.put(key, val);
			}
		} else {
			// A null bulk result becomes an empty, unmodifiable map rather than null.
			ret = Collections.emptyMap();
		}
		return ret;
	}

	/**
	 * Gracefully shutdown the memcachedClient ensuring any pending tasks are finished beforehand.
	 * Should always be called before finishing application.
	 */
	@Override
	public void shutdown() {
		// It would appear that if we already sent an async it still needs time to finish before it will shutdown.
		if ( memcachedClient != null ) {
			boolean success = false;
			try {
				// Waits up to five seconds for queued operations to drain before the client stops.
				success = memcachedClient.shutdown(5000, TimeUnit.MILLISECONDS);
	       } catch (Exception e) {
	    	   log.warn("Graceful shutdown of memcachedClient caused exception", e);
	       }
			finally {
				// The field is cleared only after a successful graceful shutdown; on failure or
				// timeout it keeps the old client and isEnabled stays true.
				if (success) {
					try {
						memcachedClient.shutdown();
						memcachedClient = null;
					} catch (Exception e) {
						log.warn("Finally shutdown of memcachedClient raised exception", e);
					}
				}
			}
		}
	}
	
	
}
