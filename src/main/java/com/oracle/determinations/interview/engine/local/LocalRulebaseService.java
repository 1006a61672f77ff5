package com.oracle.determinations.interview.engine.local;

import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.ModuleResolver;
import com.oracle.determinations.engine.exceptions.UnsatisfiedModuleDependencyException;
import com.oracle.determinations.engine.local.RulebaseLoader;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.RulebaseChangeSet;
import com.oracle.determinations.interview.engine.RulebaseChangeSetError;
import com.oracle.determinations.interview.engine.RulebaseService;
import com.oracle.determinations.interview.engine.SecurityToken;
import com.oracle.determinations.interview.engine.events.OnRulebaseAddedEvent;
import com.oracle.determinations.interview.engine.events.OnRulebaseRemovedEvent;
import com.oracle.determinations.interview.engine.events.OnRulebaseUpdatedEvent;
import com.oracle.determinations.interview.engine.exceptions.RulebaseLoadingException;
import com.oracle.determinations.interview.engine.exceptions.RulebaseNotFoundException;
import com.oracle.determinations.interview.engine.plugins.rulebaseresolver.RulebaseResolverPlugin;
import com.oracle.determinations.interview.util.EventUtils;
import com.oracle.determinations.util.io.StreamUtils;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A local implementation of {@link RulebaseService}.
 *
 */
public final class LocalRulebaseService implements RulebaseService {

    /**
     * Logged under the RulebaseService interface's category, not under this class name.
     */
    private static final Logger logger = Logger.getLogger(RulebaseService.class);

    private RulebaseResolverPlugin resolver;
    private LocalInterviewEngine iEngine;
    /**
     * Maps rulebase identifier to its loaded InterviewRulebase. This map and the three below are
     * read and changed only while readWriteLock is held.
     */
    private HashMap rulebases = new HashMap();

    /**
     * Module name to raw module bytes, kept so rulebases can be rebuilt when a module changes.
     */
    private HashMap moduleData = new HashMap();
    /**
     * Rulebase identifier to raw rulebase bytes. They stay cached after a failed load so a later
     * module upload can retry.
     */
    private HashMap rulebaseData = new HashMap();
    /**
     * Rulebase identifier to a HashMap whose keys are the module names it requested; values are
     * always null, so it acts as a set.
     */
    private HashMap rulebaseModuleList = new HashMap();

    private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /**
     * Fields are assigned before initialise, so the resolver may call back into this service.
     */
    LocalRulebaseService(LocalInterviewEngine engine, RulebaseResolverPlugin resolver) {
        this.resolver = resolver;
        this.iEngine = engine;

        // initialize the resolver!
        resolver.initialise(this);
    }

    @Override
    public InterviewRulebase[] listRulebases(SecurityToken token)
    {
        // The array is filled under the read lock, so callers get a snapshot that later change
        // sets do not alter; its order follows HashMap iteration and is unspecified.
        readWriteLock.readLock().lock();
        try {
            InterviewRulebase[] rbArray = new InterviewRulebase[rulebases.size()];

            int i = 0;
            for (Iterator valueIter = rulebases.values().iterator();
               valueIter.hasNext(); ) {
                Object obj = valueIter.next();
                rbArray[i++] = (InterviewRulebase) obj;
            }

            return rbArray;
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    @Override
    public boolean hasRulebase(String identifier) {
        readWriteLock.readLock().lock();
        try {
            return rulebases.containsKey(identifier);
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    @Override
    public InterviewRulebase getRulebase(SecurityToken token, String identifier)
    {
        // A cache hit returns without ever taking the write lock.
        readWriteLock.readLock().lock();
        InterviewRulebase rb = (InterviewRulebase) rulebases.get(identifier);
        readWriteLock.readLock().unlock();

        if (rb == null) {
            // need to make sure that only one person is holding the name
            // lock, so if we are creating, we cant allow creation of any other
            // rulebase
            readWriteLock.writeLock().lock();
            try {
                rb = (InterviewRulebase) rulebases.get(identifier);
                if (rb != null) {
                    return rb;
                }
                logger.info("Rulebase does not exist in cache, invoking the resolver to find it manually: " + identifier);

                // ask the resolver to find the rulebase for us by identifier
                InputStream inStr = resolver.findRulebase(identifier);
                // A null stream leaves rb null, which ends in RulebaseNotFoundException below
                // rather than a loading error.
                if (inStr != null) {
                    // attempt to load the resolved rulebase
                    FilesContainer rbContainer = RulebaseLoader.createUnifiedRulebase(inStr, resolver);

                    rb = new InterviewRulebase(identifier, rbContainer, iEngine.getConfig());
                    rulebases.put(identifier, rb);
                }
            } catch (Exception ex) {
                // Any failure, including one from the resolver itself, reaches callers as
                // RulebaseLoadingException; an existing one is rethrown as is rather than wrapped
                // again.
                if (ex instanceof RulebaseLoadingException) {
                    throw (RulebaseLoadingException) ex;
                } else {
                    throw new RulebaseLoadingException(identifier, ex);
                }
            } finally {
                readWriteLock.writeLock().unlock();
            }

            // Fired after the write lock is released, so handlers run without it held.
            if (rb != null) {
                // notify any currently listening handlers that we created
                // a new rulebase object
                EventUtils.fireEvent(iEngine, new OnRulebaseAddedEvent(rb));
            }
        }

        // always return a rulebase
        if (rb == null) {
            throw new RulebaseNotFoundException(identifier);
        }

        return rb;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Note: changes are processed and applied in a slightly obscure order:
     * <ul>
     * <li>rulebases requested to be removed are removed immediately - along with their byte-based definitions</li>
     * <li>modules requested to be removed are removed immediately</li>
     * <ul>
     * <li>dependent rulebases are also removed, if found to be already loaded</li>
     * </ul>
     * <li>rulebase (stream) data is copied into byte arrays and added to the internal cache for subsequent processing</li>
     * <li>module (stream) data is copied into byte arrays and added to the internal cache (replacing current data/versions)</li>
     * <ul>
     * <li>dependent rulebases are added to the list of rulebases to be reloaded</li>
     * </ul>
     * <li>rulebases requested to be (re)loaded are loaded, in the order they appear in the iterator - any errors whilst resolving result
     * in the rulebase being removed immediately</li>
     * <li>events for all added, removed and updated rulebases are raised (if there were any creation/modification errors, only the properly
     * resolved rulebases receive notifications, along with any which appear to have been removed - including those where errors occurred
     * during the resolving phase)</li>
     * <li>return full list of errors</li>
     * </ul>
     */
    @Override
    public List applyChangeSet(RulebaseChangeSet changeSet)
    {
        // The whole change set is applied under one write lock, so readers never see it half
        // applied; events are only fired after unlocking.
        readWriteLock.writeLock().lock();

        ArrayList addedRulebases = new ArrayList();
        ArrayList removedRulebases = new ArrayList();
        ArrayList updatedRulebases = new ArrayList();
        ArrayList errors = new ArrayList();

        logger.info("Applying change set...");

        try {
            // remove all rulebases as requested DIRECTLY
            for (Iterator rbRemoveIter = changeSet.getRulebasesToRemove().iterator();
               rbRemoveIter.hasNext(); ) {
                Object rbIdentifier = rbRemoveIter.next();

                logger.debug("removing rulebase + data by request: " + rbIdentifier);

                // Cached bytes and the dependency record are dropped even if the rulebase was
                // never loaded.
                rulebaseData.remove(rbIdentifier);
                if (rulebases.containsKey(rbIdentifier)) {
                    removedRulebases.add(rulebases.remove(rbIdentifier));
                }
                rulebaseModuleList.remove(rbIdentifier);
            }

            // remove all modules as requested DIRECTLY
            for (Iterator modRemoveIter = changeSet.getModulesToRemove().iterator();
               modRemoveIter.hasNext(); ) {
                Object modIdentifier = modRemoveIter.next();

                logger.debug("removing module + data by request: " + modIdentifier);

                moduleData.remove(modIdentifier);

                // Only dependents that are currently loaded are removed. Their rulebaseModuleList
                // entry and bytes are kept, so uploading the module again reloads them.
                for (Iterator dependentIter = rulebaseModuleList.keySet().iterator();
                   dependentIter.hasNext(); ) {
                    Object rbIdentifier = dependentIter.next();

                    HashMap modDepends = (HashMap)rulebaseModuleList.get(rbIdentifier);
                    if (modDepends.containsKey(modIdentifier) && rulebases.containsKey(rbIdentifier)) {
                        logger.debug("removing dependant rulebase of module '" + modIdentifier + "':" + rbIdentifier);
                        removedRulebases.add(rulebases.remove(rbIdentifier));
                    }
                }
            }

            // HashMaps used as sets with null values: duplicate identifiers collapse and iteration
            // order is unspecified.
            HashMap rbIdToLoad = new HashMap();
            HashMap rbIdToUnload = new HashMap();

            // collate all newly added rulebase data
            Map rbStreams = changeSet.getRulebaseFiles();
            for (Iterator rbStreamIter = rbStreams.keySet().iterator();
               rbStreamIter.hasNext(); ) {
                Object rbIdentifier = rbStreamIter.next();

                logger.debug("attempting to add new rulebase data for: " + rbIdentifier);

                byte[] rbData = null;
                try {
                    InputStream inStr = (InputStream) rbStreams.get(rbIdentifier);
                    rbData = StreamUtils.readAll(inStr);
                } catch (Exception ex) {
                    logger.error("Error loading rulebase stream '" + rbIdentifier + "':" + ex.getMessage(), ex);

                    // remove if already existing
                    rulebaseData.remove(rbIdentifier);
                    rulebaseModuleList.remove(rbIdentifier);

                    // The loaded rulebase is not removed here but in the unload pass at the end.
                    rbIdToUnload.put(rbIdentifier, null);

                    // add error about the failure
                    RulebaseChangeSetError error = new RulebaseChangeSetError(
                       1, (String)rbIdentifier, ex.getMessage());
                    error.addUnloadedRulebase((String)rbIdentifier);
                    errors.add(error);
                    continue;
                }

                logger.debug("successfully loaded stream, adding to list to be (re)loaded: " + rbIdentifier);
                // Replaces any earlier bytes for this identifier; the rulebase is rebuilt in the
                // load pass.
                rulebaseData.put(rbIdentifier, rbData);
                rbIdToLoad.put(rbIdentifier, null);
            }


            // collate all newly added module data
            Map modStreams = changeSet.getModuleFiles();
            for (Iterator modStreamIter = modStreams.keySet().iterator();
               modStreamIter.hasNext(); ) {
                Object modIdentifier = modStreamIter.next();

                logger.debug("attempting to add new module data for: " + modIdentifier);

                byte[] modData = null;
                try {
                    InputStream inStr = (InputStream) modStreams.get(modIdentifier);
                    modData = StreamUtils.readAll(inStr);
                } catch (Exception ex) {
                    logger.error("Error loading module stream '" + modIdentifier + "': " + ex.getMessage(), ex);

                    // remove if already exists
                    moduleData.remove(modIdentifier);

                    RulebaseChangeSetError error = new RulebaseChangeSetError(
                       2, (String)modIdentifier, ex.getMessage());

                    // check if there are dependent rulebases
                    for (Iterator depRbErrorIter = rulebaseModuleList.keySet().iterator();
                       depRbErrorIter.hasNext(); )
                    {
                        Object rbIdentifier = depRbErrorIter.next();
                        HashMap modDepends = (HashMap) rulebaseModuleList.get(rbIdentifier);

                        if (modDepends.containsKey(modIdentifier)) {
                            logger.debug("adding dependant rulebase of module '" + modIdentifier +
                               "' to be unloaded: " + rbIdentifier);
                            rbIdToUnload.put(rbIdentifier, null);
                            error.addUnloadedRulebase((String)rbIdentifier);
                        }
                    }

                    // add error about the failure
                    errors.add(error);
                    continue;
                }

                // Every rulebase that resolved this module before is rebuilt, not only those named
                // in this change set.
                moduleData.put(modIdentifier, modData);

                // add dependent rulebases to the list to be loaded
                for (Iterator depRbLoadIter = rulebaseModuleList.keySet().iterator();
                   depRbLoadIter.hasNext(); )
                {
                    Object rbIdentifier = depRbLoadIter.next();
                    HashMap modDepends = (HashMap) rulebaseModuleList.get(rbIdentifier);

                    if (modDepends.containsKey(modIdentifier)) {
                        logger.debug("successfully loaded data for module '" + modIdentifier +
                           "', adding known dependent rulebase to be (re)loaded: " + rbIdentifier);
                        rbIdToLoad.put(rbIdentifier, null);
                    }
                }
            }

            // attempt to create all rulebases
            for (Iterator rbLoadIter = rbIdToLoad.keySet().iterator();
               rbLoadIter.hasNext(); ) {
                Object rbIdentifier = rbLoadIter.next();

                try {
                    logger.debug("attempting to resolve rulebase: " + rbIdentifier);

                    byte[] rbData = (byte[])rulebaseData.get(rbIdentifier);

                    // NOTE: we bind the modules to be loaded only at the time of creating the
                    // rulebase files container.
                    ModuleDependencyCollector resolverProxy = new ModuleDependencyCollector();
                    resolverProxy.cache = moduleData;

                    FilesContainer rbContainer = null;
                    try {
                        rbContainer = RulebaseLoader.createUnifiedRulebase(new ByteArrayInputStream(rbData), resolverProxy);
                    } finally {
                        // still record the module dependencies even in the event of error, so that changes can be reloaded
                        // as they come in - otherwise, when modules are updated, this rulebase would have no reference
                        // to them and would therefore never be loaded
                        rulebaseModuleList.put(rbIdentifier, resolverProxy.depedantModules);
                    }

                    InterviewRulebase rb = new InterviewRulebase((String)rbIdentifier, rbContainer, iEngine.getConfig());
                    // Counted as updated if a version was loaded before, otherwise as added; the
                    // entry is then replaced.
                    if (rulebases.containsKey(rbIdentifier)) {
                        updatedRulebases.add(rb);
                    } else {
                        addedRulebases.add(rb);
                    }

                    logger.debug("rulebase successfully created: " + rbIdentifier);
                    rulebases.put(rbIdentifier, rb);
                } catch (Exception ex) {
                    logger.error("Error (re)loading rulebase '" + rbIdentifier + "': " + ex.getMessage(), ex);

                    String ident;
                    int errorType;

                    // The error names the missing module when the exception carries its name,
                    // otherwise the rulebase itself.
                    if ((ex instanceof UnsatisfiedModuleDependencyException) &&
                      (((UnsatisfiedModuleDependencyException) ex).getModuleName() != null)) {
                        ident = ((UnsatisfiedModuleDependencyException) ex).getModuleName();
                        errorType = 2;
                    } else {
                        ident = (String)rbIdentifier;
                        errorType = 1;
                    }

                    // an error here is generic but nasty - there is no way to really know if the previous
                    // rulebase still exists or not, particularly when modules are used - to be consistent we remove it
                    RulebaseChangeSetError error = new RulebaseChangeSetError(errorType, ident, ex.getMessage());
                    errors.add(error);

                    // Rulebase bytes stay in rulebaseData after a failure; only the live rulebase
                    // is dropped.
                    InterviewRulebase rb = (InterviewRulebase)rulebases.remove(rbIdentifier);
                    if (rb != null) {
                        logger.debug("adding existing rulebase to list to be unloaded due to reload failure: " + rbIdentifier);
                        // add to the errors list the fact that it has been unloaded - do this AFTER the map removal above
                        error.addUnloadedRulebase((String)rbIdentifier);
                        removedRulebases.add(rb);
                    }
                }
            }

            // remove all problem rulebases which are left over
            for (Iterator rbUnloadIter = rbIdToUnload.keySet().iterator();
               rbUnloadIter.hasNext(); ) {
                Object rbIdentifier = rbUnloadIter.next();

                InterviewRulebase rb = (InterviewRulebase) rulebases.remove(rbIdentifier);
                if (rb != null) {
                    logger.debug("removing existing rulebase (probably due to some error): " + rbIdentifier);
                    removedRulebases.add(rb);
                }
            }
        } finally {
            readWriteLock.writeLock().unlock();
        }

        // notify all the correct change facets about what just changed
        for (Iterator addedIter = addedRulebases.iterator();
           addedIter.hasNext(); ) {
            Object obj = addedIter.next();
            EventUtils.fireEvent(iEngine, new OnRulebaseAddedEvent((InterviewRulebase) obj));
        }
        for (Iterator removedIter = removedRulebases.iterator();
           removedIter.hasNext(); ) {
            Object obj = removedIter.next();
            EventUtils.fireEvent(iEngine, new OnRulebaseRemovedEvent((InterviewRulebase) obj));
        }
        for (Iterator updatedIter = updatedRulebases.iterator();
           updatedIter.hasNext(); ) {
            Object obj = updatedIter.next();
            EventUtils.fireEvent(iEngine, new OnRulebaseUpdatedEvent((InterviewRulebase) obj));
        }

        // Empty when every stream was read and every rulebase built.
        return errors;
    }

    @Override
    public void destroy() {
        // Only the resolver is torn down; cached rulebases and data are left in place.
        resolver.destroy();
    }

    public RulebaseResolverPlugin getResolver() {
        return resolver;
    }

    /**
     * A local module resolver which records all module names that
     * were requested from the cache.
     */
    private static final class ModuleDependencyCollector implements ModuleResolver {

        /**
         * Set by the caller to the service's own moduleData map; it is only read here.
         */
        private HashMap cache;
        private HashMap depedantModules = new HashMap();

        /**
         * An unknown module yields null but is still recorded; how that failure surfaces is left to
         * RulebaseLoader.
         */
        public InputStream resolveModule(String moduleName)
        {
            byte[] data = (byte[]) cache.get(moduleName);
            depedantModules.put(moduleName, null);
            if (data != null) {
                return new ByteArrayInputStream(data);
            }
            return null;
        }
    }
}
