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
 *
 * Singleton to manage the metadata end points which can be used during authoring.
 *
 */
public final class MetaDataEndPointCollection
{
    private static final Logger log = LogManager.getLogger(MetaDataEndPointCollection.class);

    public static final MetaDataEndPointCollection INSTANCE = new MetaDataEndPointCollection();

    private List<DataService> dataServices = new ArrayList<DataService>();
    private HashMap<String, DataService> dataServiceMap = new HashMap<String, DataService>();
    private long lastModified = -1;

    private PermissionService permissionsService = ServiceLocator.getInstance().getPermissionService();

    private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /**
     * private constructor
     */
    private MetaDataEndPointCollection()
    {

    }

    /**
     * Returns null when no data service has this name. Otherwise the VIEW permission is asserted
     * before the end point is built, so a caller without it gets an exception and not the
     * descriptor.
     */
    public XMLObject getXMLEndPoint(PermissionContext ctx, String name, String language,
                                              String apiVersion, String callingOpmVersion) throws DataServiceAccessException, HubPermissionException,
                                                                                                  HubRuntimeException
    {
        // Refresh first so that a service added or renamed since the last call can be found.
        refresh();

        readWriteLock.readLock().lock();
        // Only the map reference is read under the lock. refresh replaces whole maps and never
        // changes them in place, so the service can still be used after unlock.
        DataService service = dataServiceMap.get(name);
        readWriteLock.readLock().unlock();

        if(service == null) {
            return null;
        }

        // check the user has permission
        permissionsService.assertPermissionForTarget( ctx, SecuredOperation.VIEW_DATASERVICE_FOR_AUTHORING, service );

        // find the corresponding metadata end point
        MetaDataEndPointRegistry registry = MetaDataEndPointRegistry.getInstance();
        XMLObject endPoint = registry.getEndPointXML( service, language, apiVersion, callingOpmVersion );
        return endPoint;
    }

    /**
     * Returns the list of metadata end points which are currently available. This will optimise for the case that
     * there have not been any changes to the data services between requests by checking the timestamps associated
     * with the data services.
     *
     * @return the metadata end points the user is permitted to list
     */
    public List<XMLObject> getXMLEndPoints(PermissionContext ctx, String language, String callingOpmVersion) throws DataServiceAccessException,
                                                                                                                      HubPermissionException, HubRuntimeException
    {

        refresh();

        readWriteLock.readLock().lock();
        // Copy the list under the read lock so that the loop below does not hold the lock while it
        // calls the permission service and the factories.
        ArrayList<DataService> serviceClone = new ArrayList<DataService>(dataServices);
        readWriteLock.readLock().unlock();

        // now we know whether the list of data services has changed - build the end point list based on the current set
        // of data services.
        MetaDataEndPointRegistry registry = MetaDataEndPointRegistry.getInstance();
        ArrayList<XMLObject> endPoints = new ArrayList<XMLObject>(serviceClone.size());
        for(DataService service : serviceClone) {
            // A failure for one service is logged and that service is skipped, so one bad service
            // does not empty the whole list. Services the user may not list, and those with a null
            // end point, are left out without a log entry.
            try {
                // check the user has permission
                if(permissionsService.hasPermissionForTarget( ctx, SecuredOperation.LIST_DATASERVICES_FOR_AUTHORING, service ) ) {
                    XMLObject endPoint = registry.getEndPointXML( service, language, null, callingOpmVersion);
                    if(endPoint != null) {
                        endPoints.add(endPoint);
                    }
                }
            } catch(HubRuntimeException e) {
                log.error(e);
            } catch(DataServiceAccessException e) {
                log.error(e);
            }
        }

        return endPoints;
    }

    /**
     * Refresh the end point collection, if the database state has changed since the last refresh.
     * @throws HubPermissionException
     * @throws HubRuntimeException
     */
    private void refresh() throws HubPermissionException, HubRuntimeException
    {
        // compare the latest modified time and count against what is stored. If they are consistent then there is
        // nothing to do.
        DataServiceService ds = ServiceLocator.getInstance().getDataServiceService();

        log.debug("Testing last update for data service");
        DataServiceMeta dsMeta = ds.getLastUpdate();
        // Both the newest modification time and the count are compared. The count catches a
        // deletion, which need not change the newest timestamp.
        long lastUpdate = dsMeta.getLastModified().getTime();
        int lastCount = dsMeta.getCount();

        readWriteLock.readLock().lock();
        // lastModified starts at -1, so the first call reloads.
        long currUpdate = lastModified;
        int currCount = dataServices.size();
        readWriteLock.readLock().unlock();

        if(lastUpdate == currUpdate && lastCount == currCount) {
            log.debug("Service mappings are current.");
            return;
        }

        log.debug("Updating to latest data service mappings");

        // The list is loaded with the internal system context, so the cache holds every service
        // and each caller filters by its own permissions. A null result keeps the previous cache.
        List<DataService> newServices = ds.getAll( PermissionContext.getInternalSystemPermissionContext(), null );
        if(newServices == null) {
            return;
        }

        // then rebuild the maps
        HashMap<String, DataService> newEndPointMap = new HashMap<String, DataService>( newServices.size() );

        for(DataService service : newServices) {
            newEndPointMap.put( service.getName(), service );
        }

        // update the cache
        readWriteLock.writeLock().lock();
        this.dataServiceMap = newEndPointMap;
        this.dataServices = newServices;
        this.lastModified = lastUpdate;
        readWriteLock.writeLock().unlock();
    }
}
