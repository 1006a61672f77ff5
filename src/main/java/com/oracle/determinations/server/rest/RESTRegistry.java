/*
 * Holds the REST API resources served by the application, keyed by URI name. The constructor
 * builds one resource from each factory in a fixed list while holding the write lock, and destroy
 * empties the cache again. Lookups return null for names that are not registered.
 */
package com.oracle.determinations.server.rest;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.rest.batch.BatchFactory;
import com.oracle.determinations.web.rest.APIResource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RESTRegistry {

  private static final Logger LOGGER = LogManager.getLogger(RESTRegistry.class);
  
  /**
   * Each factory is asked once per initialisation; if two resources report the same URI name, the
   * later one in this array replaces the earlier.
   */
  private static final APIFactory[] API_FACTORIES = new APIFactory[] {
    new BatchFactory()
  };

  private final DSServletContext servletContext;
  
  private final Map<String, APIResource> apiCache = new HashMap<String, APIResource>();
  
  /**
   * API Read/Write lock to be used whenever the {@link #apiCache} is being updated.
   */
  private final ReentrantReadWriteLock apiLock = new ReentrantReadWriteLock();
  
  public RESTRegistry( DSServletContext servletContext ) {
    // Set before initialiseCache because each factory receives this registry and may read its
    // servlet context.
    this.servletContext = servletContext;
    initialiseCache();
  }
  
  public void destroy() {
    destroyPlugins(); 
    destroyCache();
  }
 
  private void destroyPlugins() {
    
  }
  
  private void initialiseCache() { 
    apiLock.writeLock().lock();
    try {
      apiCache.clear();
      
      for( APIFactory factory : API_FACTORIES ) {
        APIResource api = factory.getAPIResource( this );
        apiCache.put( api.getUriName(), api );
      }
    }
    finally {
      apiLock.writeLock().unlock();
    }
  }
  
  private void destroyCache() {
    apiLock.writeLock().lock();
    try {
      apiCache.clear();
    }
    finally {
      apiLock.writeLock().unlock();
    }
  }
  
  /**
   * Get the {@link APIResource} identified by the specified {@code resourceURI}, that is
   * registered in the service.
   */
  public APIResource getApiResource( String resourceURI ) {
    // Unknown URIs are logged at debug level and answered with null rather than an exception.
    if( !apiCache.containsKey( resourceURI ) ) {
      LOGGER.debug( "No matching REST API registered for URI '" + resourceURI + "'" );
      return null;
    }
    
    return apiCache.get( resourceURI );
  }
  
  public DSServletContext getServletContext() {
    return servletContext;
  }
}
