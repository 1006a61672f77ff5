/*
 * Keeps the runtime's configuration in step with a hub server. bindToHub probes the hub over HTTP,
 * then HTTPS, and builds a backplane client on the first address that answers 200. It then polls
 * for a configuration, retrying for up to three minutes, and schedules a background poll every
 * seven seconds. Each poll goes through the backplane under a private lock. A changed result is
 * stored in a volatile field that the getters read. Listeners registered for the configuration
 * keys whose etags differ are then run.
 */
package com.oracle.determinations.web.util;

import com.oracle.determinations.antivirus.VirusScanner;
import com.oracle.determinations.util.StaticExecutor;
import com.oracle.determinations.util.configuration.RequestException;
import com.oracle.determinations.util.configuration.RuntimeACSConfiguration;
import com.oracle.determinations.util.configuration.RuntimeBackplaneClient;
import com.oracle.determinations.util.configuration.RuntimeConfiguration;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeDataServices;
import com.oracle.determinations.util.configuration.RuntimeDeployments;
import com.oracle.determinations.util.configuration.RuntimeProject;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.multitenant.RequestContext;
import com.oracle.determinations.util.multitenant.Tenant;
import com.oracle.determinations.web.metrics.RuntimeConnectionMetricsCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CloudRuntimeConfigurationProvider implements RuntimeConfigurationProvider  {

	private static final Logger log = LogManager.getLogger(CloudRuntimeConfigurationProvider.class);
	
	/**
	 * Set by bindToHub or by the package-private constructor; once non-null, bindToHub does
	 * nothing more and refresh starts polling.
	 */
	private RuntimeBackplaneClient backplane;
	/**
	 * Guards both the poll round trip and the swap of configuration, so two polls never overlap.
	 */
	private Object lock = new Object(); 
	/**
	 * Volatile so the unsynchronized getters see the latest configuration that apply stored,
	 * without taking the lock.
	 */
	volatile RuntimeConfiguration configuration;
	/**
	 * Listeners per configuration key; the map itself is the monitor for every read and change of
	 * it.
	 */
	private HashMap<String, ArrayList<Runnable>> listeners = new HashMap<String, ArrayList<Runnable>>();
	
	private static final int PING_CONNECT_TIMEOUT = 2000;
	private static final int PING_READ_TIMEOUT = 4000;
	private static final int POLL_CONNECT_TIMEOUT = 2000;
	private static final int POLL_READ_TIMEOUT = 12000;
	/**
	 * Total time in milliseconds that bindToHub keeps retrying, which is three minutes.
	 */
	private static final int MAX_BINDING_TIMEOUT = 180000;
	
	
	
	public CloudRuntimeConfigurationProvider() {
	}
	
	/**
	 * Supplies the backplane up front, so isBound is already true and bindToHub returns at once.
	 */
	CloudRuntimeConfigurationProvider(RuntimeBackplaneClient testBackplaneClient) {
		this.backplane = testBackplaneClient;
	}
	
	public RuntimeBackplaneClient getBackplaneClient() {
		return backplane;
	}
	
	public boolean isBound() {
		return backplane != null;
	}
	
	/**
	 * Synchronized on the provider, so concurrent callers wait and all but the first find
	 * backplane set and return. A RequestException ends the attempts with a warning. Any other
	 * exception, including an interrupt during the sleep, is rethrown wrapped in RuntimeException.
	 */
	public synchronized void bindToHub(final String hubUrl) {
		
		if (backplane != null) return;
		
		log.warn("Trying hub url = {}", hubUrl);
		
		RequestContext.startRequestContext(Tenant.SINGLE_TENANT);
		try {
		
			boolean success = false;
			String bindUrl = null;
			long bindingTimeout = System.currentTimeMillis() + MAX_BINDING_TIMEOUT;
			int idx = 0;
			
			while (System.currentTimeMillis() < bindingTimeout) {

				
				idx++;
				// Plain HTTP is tried first; HTTPS is only tried when that ping returns something
				// other than 200, and ping reports failures as 503.
				int response = ping("http://" + hubUrl, PING_CONNECT_TIMEOUT, PING_READ_TIMEOUT);
				if (response == HttpServletResponse.SC_OK) {
					bindUrl = "http://" + hubUrl + "/runtime";
				}
				else {
					response = ping("https://" + hubUrl, PING_CONNECT_TIMEOUT, PING_READ_TIMEOUT);
					if (response == HttpServletResponse.SC_OK) {
						bindUrl = "https://" + hubUrl + "/runtime";
					}
				}
				
				if (bindUrl != null) {
					log.info("Successfully pinged hub at {}", bindUrl);
					backplane = new CloudBackplaneClient(bindUrl);
					
					// A successful ping alone is not enough; the loop only ends once a poll also
					// returns a configuration.
					if (poll(false, POLL_CONNECT_TIMEOUT, POLL_READ_TIMEOUT)) {
						success = true;
						break;
					}
				}

				// The first five attempts retry quietly; from the sixth on, each retry logs a
				// warning.
				if (idx > 5) {
					log.warn("Retry " + idx + " connecting to hub at url {}", hubUrl);
				}
				Thread.sleep(POLL_CONNECT_TIMEOUT);
			}
			
			if (!success) {
				log.error("HubConfigurationServicePoller initial configuration failed");
			}
			
		} catch (RequestException e) {
			log.warn("Request exeption trying to connect to hub at {}", hubUrl);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		finally {
			RequestContext.completeRequestContext();
		}
		
		// The background poller is scheduled whenever a backplane was created, even if the initial
		// poll never succeeded.
		if (backplane != null) {
			//initialize configuration poller
			int pollInterval = 7;
			
			// Fixed delay with a seven-second interval: the first poll runs seven seconds after
			// binding, and each later one seven seconds after the previous one ends.
			StaticExecutor.getScheduledExecutor().scheduleWithFixedDelay(new Runnable() {
	
				@Override
				public void run() {
					RequestContext.startRequestContext(Tenant.SINGLE_TENANT);
					try {
						poll(false, POLL_CONNECT_TIMEOUT, POLL_READ_TIMEOUT);
					} catch (Exception ex) {
						log.error("Error polling config",ex);
					}
					finally {
						RequestContext.completeRequestContext();
					}
				}
				
			}, pollInterval, pollInterval, TimeUnit.SECONDS);
		}
		
	}
	

	/**
	 * Changed keys are the keys of the new etag map whose etag differs from the old one. For
	 * example, old {a:1, b:2} and new {a:1, b:3, c:4} give {b, c}. Keys that exist only in the old
	 * map are not reported. When reached through poll, the outer lock is still held while the
	 * listeners run.
	 */
	void apply(RuntimeConfiguration updatedConfiguration) {
		
		HashSet<String> updatedKeys = new HashSet<String>();
		
		synchronized (lock) {
			long lastUpdatedUsers = (configuration != null) ? configuration.lastUpdatedUsers : 0;
			
			if (configuration == null) {
				//all configuration items are updated
				updatedKeys.addAll(updatedConfiguration.etags.keySet());
			}
			else {
				//walk through all etags and compare to previous
				for (String key : updatedConfiguration.etags.keySet()) {
					if (!updatedConfiguration.etags.get(key).equals(configuration.etags.get(key))) {
						updatedKeys.add(key);
					}
				}
				
				// The authentication cache is cleared only when the users timestamp moves forward,
				// and never on the first configuration.
				if (updatedConfiguration.lastUpdatedUsers > lastUpdatedUsers) {
					log.info("Resetting user cache");
					backplane.clearAuthenticationCache();
				}
			}
			
			configuration = updatedConfiguration;
			
		}
		
		//call listeners to process changed configuration
		synchronized (listeners) {
			for (String key : updatedKeys) {
				ArrayList<Runnable> keyListeners = listeners.get(key);
				if (keyListeners != null) {
					for (Runnable r : keyListeners) {
						// Each listener's exception is logged and the remaining listeners still
						// run.
						try {
							r.run();
						}
						catch (Exception ex) {
							log.error("Error in config listener",ex);
						}
					}
				}
			}
		}
	}
	
	public RuntimeConfigurationProperties getRuntimeConfiguration() {
		// Every getter throws until a poll has stored a first configuration.
		assertInitialized();
		return configuration.configurationProperties;
	}
	
	public RuntimeDeployments getDeployments() {
		assertInitialized();
		return configuration.deployments;
	}
	
	public List<RuntimeProject> getProjects() {
		assertInitialized();
		return configuration.projects;
	}
	
	public RuntimeDataServices getDataServices() {
		assertInitialized();
		return configuration.dataservices;
	}

	/**
	 * Synchronized on the provider, the same monitor bindToHub holds, so this getter waits while a
	 * bind is in progress.
	 */
	public synchronized RuntimeACSConfiguration getACSConfiguration() {
		assertInitialized();
		return  configuration.acsconfig;
	}

	public VirusScanner getVirusScanner(){
		assertInitialized();
		return configuration.virusScanner;
	}

	/**
	 * Does nothing when unbound. Otherwise it polls at once with the refresh flag set and wraps
	 * any failure in a RuntimeException.
	 */
	public void refresh() {
		if (backplane == null) {
			return;
		}
		
		try {
			poll(true, POLL_CONNECT_TIMEOUT, POLL_READ_TIMEOUT);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Duplicates are kept, so a listener added twice runs twice per change.
	 */
	public void addListener(String configKey, Runnable listener) {
		synchronized (listeners) {
			ArrayList<Runnable> keyListeners = listeners.get(configKey);
			if (keyListeners == null) {
				keyListeners = new ArrayList<Runnable>();
				listeners.put(configKey, keyListeners);
			}
			
			keyListeners.add(listener);
		}
	}
	
	/**
	 * Throws for a key that has no list and for a listener not in it; only one matching entry (by
	 * equals) is removed.
	 */
	public void removeListener(String configKey, Runnable listener) {
		synchronized (listeners) {
			ArrayList<Runnable> keyListeners = listeners.get(configKey);
			if (keyListeners == null) {
				throw new RuntimeException("Unknown listener");
			}
			
			if (!keyListeners.remove(listener)) {
				throw new RuntimeException("Unknown listener");
			}
		}
	}

	
	
	private void assertInitialized() {
		if (configuration == null) {
			throw new RuntimeException("The provider has failed to get any configuration from a hub");
		}
	}
	
	
	/**
	 * Returns whether the backplane produced any configuration. apply runs only when that object
	 * is not the one already held, compared by identity.
	 */
	private boolean poll(boolean refresh, int connectTimeoutMs, int readTimeoutMs) {
		// Calls are serialized on the lock, so automatic polling and a manual refresh cannot overwrite
		// each other.
		synchronized (lock) {
			RuntimeConfiguration updatedConfiguration = backplane.requestUpdatedConfiguration(configuration, refresh, connectTimeoutMs, readTimeoutMs);
			
			if (updatedConfiguration != null && updatedConfiguration != configuration) {			
				apply(updatedConfiguration);
			}
			
			return (updatedConfiguration != null);
		}
	}
	

	/**
	 * Any exception is logged, counted as a failure in the metrics and returned as 503, so callers
	 * only need to compare the code against 200.
	 */
	public static int ping(String hubUrl,  final int connnectTimeoutMs, final int readTimeoutMs) {
		// The given base address gets a fixed about endpoint path appended.
		String url = hubUrl + "/api/12.2.17/about"; 
		log.info("Sending GET request " + url);
		
		RuntimeConnectionMetricsCollector.Context metricsContext = new RuntimeConnectionMetricsCollector.Context().setOperation("ping");
		
		try {
			HttpResponse response = new HttpClientRequestBuilder()
					.withLocation(url)
					.withMethod(HttpMethod.GET)
					.withConnectTimeout(connnectTimeoutMs)
					.withReadTimeout(readTimeoutMs)
					.build();
			
			int responseCode = response.getResponseCode();
			log.info("response was " + responseCode);
			RuntimeConnectionMetricsCollector.getInstance().observeResponseCode(metricsContext, responseCode); 
			
			return response.getResponseCode();
		}
		catch (Exception ex) {
			log.info("Error pinging hub", ex);
			RuntimeConnectionMetricsCollector.getInstance().observeFailure(metricsContext);
			return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
		}
	}

}
