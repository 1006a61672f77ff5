package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.util.xml.XMLObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton object for managing data service collection
 */
public final class MetaDataEndPointCollection {
	
	private static final Logger log = LogManager.getLogger(MetaDataEndPointCollection.class);
	
	/** Instance of the collection */
	public static final MetaDataEndPointCollection INSTANCE = new MetaDataEndPointCollection();
	
	/** Data service list */
	private List <DataService> dataServices = new ArrayList<DataService>();
    
	/** HashMap of data services */
    private HashMap <String, DataService> dataServiceMap = new HashMap <String, DataService> ();
	
	/** The last time the service collection was modified */
	private long lastModified = -1l;

	/** PermissionService */
	private PermissionService permissionsService;
	
	/** The read/write lock */
	private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	
	/**
	 * Privately constructing singleton
	 */
	private MetaDataEndPointCollection() {
		permissionsService = ServiceLocator.getInstance().getPermissionService();
	}
	
	/**
	 * Get endpoint xml
	 * @param ctx PermissionContext
	 * @param name provided name
	 * @param language the IETF language tag of users preferred language
	 * @param callingOpmVersion the OpmVersion of the caller
	 * @return XMLObject 
	 * @throws DataServiceAccessException on error fetching the endpoint
	 * @throws HubPermissionException if the context does not have appropriate permissions
	 */
	public XMLObject getXMLEndPoint(PermissionContext ctx, String name, String language, String apiVersion, String callingOpmVersion) throws DataServiceAccessException, HubPermissionException, HubRuntimeException {
		// Brings the cache up to date before the lookup. Errors from loading propagate to the
		// caller.
		refresh();
		
		DataService service = null;
		
		readWriteLock.readLock().lock();
		try {
			service = dataServiceMap.get(name);
		} finally {
			readWriteLock.readLock().unlock();
		}
		
		// An unknown name yields null before any permission check is made.
		if (service == null) {
			return null;
		}
		
		// Throws when the context lacks permission, instead of returning null.
		permissionsService.assertPermissionForTarget(ctx, SecuredOperation.VIEW_DATASERVICE_FOR_AUTHORING, service);
		XMLObject endPoint = MetaDataEndPointRegistry.getInstance().getEndPointXML(service, language, apiVersion, callingOpmVersion);
		return endPoint;
	}
	
	/**
	 * @param ctx PermissionContext
	 * @param language the IETF language tag of users preferred language
	 * @param callingOpmVersion the OpmVersion of the caller
	 * @return list of XMLObject
	 * @throws DataServiceAccessException on error fetching the endpoint
	 * @throws HubPermissionException if the context does not have appropriate permissions
	 */
	public List<XMLObject> getXMLEndPoints(PermissionContext ctx, String language, String callingOpmVersion) throws DataServiceAccessException, HubPermissionException, HubRuntimeException {
		refresh();
		
		ArrayList <DataService> serviceClone;
		
		readWriteLock.readLock().lock();
		try {		
			// Copies under the read lock so the slow per-service work below runs without holding
			// it.
			serviceClone = new ArrayList<DataService>(dataServices);
		} finally {
			readWriteLock.readLock().unlock();
		}
		
		MetaDataEndPointRegistry registry = MetaDataEndPointRegistry.getInstance();
		ArrayList <XMLObject> endPoints = new ArrayList<XMLObject>(serviceClone.size());
		
		// Services the context may not list are omitted silently. A service whose lookup fails is
		// logged and skipped, so one bad service does not empty the whole result.
		for (DataService service : serviceClone) {
			try {
				if (permissionsService.hasPermissionForTarget(ctx, SecuredOperation.LIST_DATASERVICES_FOR_AUTHORING, service)) {
					// No API version is available in this listing, so null is passed.
					XMLObject endPoint = registry.getEndPointXML(service, language, null, callingOpmVersion);
					if (endPoint != null) {
						endPoints.add(endPoint);
					}
				}
			} catch (HubRuntimeException e) {
				log.error(e);
			} catch (DataServiceAccessException e) {
				log.error(e);
			}
		}
		
		return endPoints;
	}
	
	/**
	 * Get metadata response
	 * @param ctx PermissionContext
	 * @param name provided name
	 * @param language the IETF language tag of users preferred language
	 * @return String 
	 * @throws DataServiceAccessException on error fetching the endpoint
	 * @throws HubPermissionException if the context does not have appropriate permissions
	 */
	public String getMetadataResponse(PermissionContext ctx, String name, String language) throws DataServiceAccessException, HubPermissionException, HubRuntimeException {
		refresh();
		
		DataService service = null;
		
		readWriteLock.readLock().lock();
		try {
			service = dataServiceMap.get(name);
		} finally {
			readWriteLock.readLock().unlock();
		}
		
		// An unknown name yields null.
		if (service == null) {
			return null;
		}
		
		permissionsService.assertPermissionForTarget(ctx, SecuredOperation.VIEW_DATASERVICE_FOR_AUTHORING, service);
		return MetaDataEndPointRegistry.getInstance().getMetadataResponse(service, language);
	}
	
	/**
	 * Updates if required the list of data services
	 * @throws HubRuntimeException at an error occurring
	 */
	private void refresh() throws HubPermissionException, HubRuntimeException {
		DataServiceService ds = ServiceLocator.getInstance().getDataServiceService();
		
		log.debug("Testing last update for data service");
		DataServiceMeta dsMeta = ds.getLastUpdate(PermissionContext.getInternalSystemPermissionContext());
		
		long lastUpdate = dsMeta.getLastModified().getTime();
		int lastCount = dsMeta.getCount();
		
		readWriteLock.readLock().lock();
		long currUpdate;
		int currCount;

		try {
			currUpdate = lastModified;
			// Compares against the list size, not the map size. Duplicate names collapse in the
			// map but stay in the list.
			currCount = dataServices.size();
		} finally {
			readWriteLock.readLock().unlock();
		}
		
		if ((lastUpdate != currUpdate) || (lastCount != currCount)) {
			log.debug("Updating to latest data service mappings");
			List <DataService> newServices = ds.getAll(PermissionContext.getInternalSystemPermissionContext(), null); 
			
			// A null result keeps the old cache and the old lastModified, so the next call tries
			// again.
			if (newServices != null) {
				HashMap <String, DataService> newEndPointMap = new HashMap<String, DataService>(newServices.size());
				
				for (DataService service : newServices) {
					// With duplicate names, the later service replaces the earlier one in the map.
					newEndPointMap.put(service.getName(), service);
				}
				
				// The map is built before locking, so the write lock only covers three reference
				// swaps.
				readWriteLock.writeLock().lock();
				try {
					dataServiceMap = newEndPointMap;
					dataServices = newServices;
					lastModified = lastUpdate;
				} finally {
					readWriteLock.writeLock().unlock();
				}
			}
		
		} else {
			log.debug("Service mappings are current.");
		}
	}
}
