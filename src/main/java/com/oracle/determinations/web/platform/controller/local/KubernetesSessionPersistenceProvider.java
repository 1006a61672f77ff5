package com.oracle.determinations.web.platform.controller.local;

import java.util.List;
import java.util.concurrent.Future;

public interface KubernetesSessionPersistenceProvider {
	
	/**
	 * Persists the session data with the expiration time.
	 * 
	 * @param session uid
	 * @param exiryTime The expiration time in milliseconds
	 * @param data The session data
	 * @return A list of futures that track the persistence
	 */
	public List<Future<Boolean>> persistSession(String session, long exiryTime, byte[] data);
	
	/**
	 * Recovers a session, or null if the session could not be found.
	 * 
	 * @param session uid
	 * @return data or null
	 */
	public byte[] recoverSession(String session);
}
