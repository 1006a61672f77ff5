/*
 * Keeps session contexts in an in-memory map keyed by the X-OWDSession request header. Each
 * context is wrapped with a last-accessed time and a 30-minute idle timeout. When a static
 * persistence provider has been set, syncSessionContext serialises a snapshot of the wrapper,
 * encodes it and hands it to the provider with an expiry time. hasContext reverses that path to
 * bring back a session that is missing from memory. createContext first purges expired sessions
 * and then rejects ids that are already present. Map access is guarded by synchronizing on
 * contextMap.
 */
package com.oracle.determinations.web.platform.controller.local;

import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.interview.web.common.exceptions.error.DuplicateSessionKeyError;
import com.oracle.determinations.interview.web.common.exceptions.error.NoActiveSessionError;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextCreatedEvent;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of SessionContextCache interface for multiple concurrent
 * sessions.
 *
 * @see LocalSessionContext
 * @see SessionContextCache
 */
public final class KubernetesSessionContextCache implements SessionContextCache, Serializable {

	private static final long serialVersionUID = 3848815496440359482L;

	/**
	 * Keyed by session id. Every read and write below locks on this map.
	 */
	private final HashMap<String, SessionContextWrapper> contextMap = new HashMap<>();
	/**
	 * Idle timeout in seconds, multiplied by 1000L wherever it is compared: 1800 s becomes
	 * 1,800,000 ms.
	 */
	private final int interviewTimeout = 30 * 60;
	private static final Logger log = LogManager.getLogger(MultiSessionContextCache.class);

	private DecodingEncoder encoder;

	private String contextPath;

	/**
	 * Static, so it is shared by every cache instance. Each wrapper records whether a provider
	 * existed when the wrapper was created.
	 */
	private static KubernetesSessionPersistenceProvider kubernetesSessionPersistenceProvider;

	public static void setKubernetesSessionPersistenceProvider(KubernetesSessionPersistenceProvider prov) {
		kubernetesSessionPersistenceProvider = prov;
	}

	/**
	 * Can throw HubEncodingException if the encoder cannot be obtained.
	 */
	public KubernetesSessionContextCache(String contextPath) throws HubEncodingException {
		this.contextPath = contextPath;
		encoder = EncoderFactory.getDecodingEncoderPBE();
	}

	/**
	 * Checks are done in order of cost: no header gives false, an in-memory entry gives true, and
	 * only then is the provider asked. Expiry is not checked here.
	 */
	@Override
	public boolean hasContext(WebDeterminationsServletContext servletContext, WebDeterminationsServletRequest request) {
		// Perform a cheap operation first
		String sessionId = request.getHeader("X-OWDSession");
		if(sessionId == null) {
			return false;
		}
		synchronized (contextMap) {
			if (contextMap.containsKey(sessionId)) {
				return true;
			}
		}

		if(kubernetesSessionPersistenceProvider != null) {
			// try to recover the session from the persistence provider and load it into the contextCache
			try {
				byte[] serial = kubernetesSessionPersistenceProvider.recoverSession(sessionId);
				// The provider returns null for an unknown session, and that is treated as no
				// session.
				if (serial == null) {
					return false;
				}

				// Decoding comes before deserialising, the reverse of syncSessionContext. A wrong
				// key or bad encoding is logged and yields false, while stream or class errors are
				// rethrown as RuntimeException.
				serial = encoder.decodeBytes(serial);

				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(serial));
				SerialSessionContext serialContext = (SerialSessionContext) ois.readObject();

				LocalSessionContext context = serialContext.create(servletContext);

				SessionContextWrapper contextWrapper = new SessionContextWrapper(context, kubernetesSessionPersistenceProvider != null);

				// The restored wrapper goes into the map, so the next getContext call finds it
				// without asking the provider again.
				synchronized (contextMap) {
					contextMap.put(sessionId, contextWrapper);
				}

				return true;
			} catch (HubIncorrectKeyEncodingException|HubEncodingException ex) {
				log.error(ex);
				return false;
			} catch (IOException|ClassNotFoundException ex) {
				log.error(ex);
				throw new RuntimeException(ex);
			}
		}
		return false;
	}

	private String getRequestSessionId(WebDeterminationsServletRequest request) {
		return request.getHeader("X-OWDSession");
	}

	@Override
	public LocalSessionContext getContext(WebDeterminationsServletContext servletContext, WebDeterminationsServletRequest request) { 
		return getContext(servletContext, request.getDeploymentNamespace(), request.isSecure(), getRequestSessionId(request));
	}

	/**
	 * Retrieves the context for the specified session id.
	 *
	 * @param sessionId session id.
	 * @return LocalSessionContext for the session.
	 * @throws NoActiveSessionError, thrown if the context cannot be
	 * retrieved.
	 */
	@Override
    public synchronized LocalSessionContext getContext(WebDeterminationsServletContext servletContext, String deploymentNamespace, boolean secure, String sessionId) {
		// A null id is a caller error, while an unknown id raises NoActiveSessionError.
		if (sessionId == null) {
			throw new IllegalArgumentException("No session context key specified");
		}

		SessionContextWrapper ctxWrapper;

		synchronized (contextMap) {
			ctxWrapper = contextMap.get(sessionId);
		}

		if (ctxWrapper == null) {
			throw new NoActiveSessionError("invalid context key: " + sessionId
					+ " (Either the session was never created, was destroyed, or timed out)");
		}
		// Example: with lastAccessed at t, a call after t + 1,800,000 ms fails. The stale entry
		// stays in the map until cleanExpiredSessions or destroySession removes it.
		if (ctxWrapper.getLastAccessed() + (interviewTimeout * 1000L) < System.currentTimeMillis()) {
			throw new NoActiveSessionError("Session has timed out: " + sessionId);
		}

		// Only a successful lookup refreshes the timestamp, so each use pushes expiry back by the
		// full timeout.
		ctxWrapper.updateLastAccessed();
		log.debug("got context, returning: " + sessionId);

		return ctxWrapper.getSessionContext(servletContext);
	}

	/**
	 * Does nothing for a null context, for a context not in the map, or when no provider is set.
	 * Serialisation errors are thrown, but encoding or persistence errors are only logged. The
	 * expiry passed to the provider is lastAccessed plus the timeout in milliseconds.
	 */
	@Override
	public void syncSessionContext(LocalSessionContext context) {
		SessionContextWrapper ctxWrapper = null;
		if (context != null) {
			synchronized (contextMap) {
				ctxWrapper = contextMap.get(context.getUid());
			}
		}
		if (ctxWrapper != null && kubernetesSessionPersistenceProvider != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(ctxWrapper.synchronise());
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}

			byte[] session = baos.toByteArray();
			
			// encode it with our private encoder
			try {
				session = encoder.encodeBytes(session); 

				ctxWrapper.setSerialisationFutures(kubernetesSessionPersistenceProvider.persistSession(
					context.getUid(),
					ctxWrapper.getLastAccessed() + (interviewTimeout * 1000L),
					session
					));
			} catch(Exception ex) { log.error("Unable to persist session", ex); }
		}
	}

	/**
	 * Creates a new LocalSessionContext for the specified request.
	 *
	 * @param request HTTP request.
	 * @return LocalSessionContext for the request.
	 */
	@Override
	public LocalSessionContext createContext(WebDeterminationsServletContext servletContext,
											 WebDeterminationsServletRequest request) {
		// Here the secure flag comes from hasSecureParam, while the request-based getContext reads
		// isSecure.
		return createContext(servletContext, getRequestSessionId(request), request.getDeploymentNamespace(), request.hasSecureParam(), request.getSessionContextId());
	}
	
	@Override
	public LocalSessionContext createContext(WebDeterminationsServletContext servletContext, String sessionId, String deploymentNamespace, boolean secure, String urlContextId) {
		// Purging first stops an expired entry with the same id from triggering the duplicate
		// check.
		cleanExpiredSessions();

		if (sessionId == null) {
			throw new IllegalArgumentException("Missing session id");
		}

		if (urlContextId == null) {
			throw new IllegalArgumentException("Missing context id");
		}

		synchronized(contextMap) {
			// An existing live entry for this id is never overwritten.
			if (contextMap.containsKey(sessionId)) {
				throw new DuplicateSessionKeyError(sessionId);
			}

			LocalSessionContext context = new LocalSessionContext(contextPath, servletContext, deploymentNamespace, secure, urlContextId, sessionId, interviewTimeout);
			SessionContextWrapper contextWrapper = new SessionContextWrapper(context, kubernetesSessionPersistenceProvider != null);

			// The creation event is logged while the map lock is still held, before the context
			// becomes visible in the map.
			InstrumentationUtils.log(context, this, new SessionContextCreatedEvent(context));

			contextMap.put(sessionId, contextWrapper);

			return context;
		}
	}

	/**
	 * Removal runs in a second loop because removing entries while iterating the entry set would
	 * throw ConcurrentModificationException.
	 */
	public void cleanExpiredSessions() {
		synchronized(contextMap) {
			ArrayList<String> toRemove = new ArrayList<>(contextMap.size());
			long now = System.currentTimeMillis();
			for (Map.Entry<String, SessionContextWrapper> entry : contextMap.entrySet()) {
				SessionContextWrapper ctxWrapper = entry.getValue();
				if (ctxWrapper.getLastAccessed() + (interviewTimeout * 1000L) < now) {
					log.debug("Session timed out removing: " + entry.getKey());
					ctxWrapper.destroy();
					toRemove.add(entry.getKey());
				}
			}
			for (String sessionId:toRemove) {
				contextMap.remove(sessionId);
			}
		}
	}

	/**
	 * Destroys the specified context
	 *
	 * @param context LocalSessionContext to be destroyed.
	 */
	@Override
	public void destroySession(LocalSessionContext context) {
		// Looks the session up by the context's uid. If the session is absent, the call silently
		// does nothing.
		synchronized (contextMap) {

			SessionContextWrapper ctxWrapper = contextMap.get(context.getUid());

			// Note: Don't throw an exception if the session is not present; it was probably just expired.
			if (ctxWrapper != null) {
				log.debug("destroying session: " + context.getUid());
				ctxWrapper.destroy();
				contextMap.remove(context.getUid());
			}
		}

	}

	@Override
	public String getContextPath() {
		return contextPath;
	}

	/**
	 * Always false, because only this node's map could be queried.
	 */
	@Override
	public boolean hasAnySecureSessions(WebDeterminationsServletContext servletContext) {
		// Sessions held elsewhere can't be queried
		return false;
	}

	/**
	 * Overwrites the last-accessed time of a cached session. An unknown context is ignored.
	 */
	void setLastAccessed(LocalSessionContext context, long accessed) {
		synchronized (contextMap) {
			SessionContextWrapper ctxWrapper = contextMap.get(context.getUid());
			if (ctxWrapper != null) {
				ctxWrapper.setLastAccessed(accessed);
			}
		}
	}
}
