/*
 * Loads rulebase (.zip) and module (.rmod) files from a configured directory and reports each
 * scan's additions, changes and removals to a RulebaseService as one change set. The public
 * no-argument instance works as a factory: getInstance builds the instance bound to an engine, and
 * its initialise runs a first scan. When the engine does not cache loaded rulebases, a daemon
 * thread rescans every seven seconds until destroy is called. A file counts as changed when its
 * last-modified time differs from the time recorded by the previous scan.
 */
package com.oracle.determinations.interview.engine.plugins.rulebaseresolver;

import com.oracle.determinations.interview.engine.InterviewEngine;
import com.oracle.determinations.interview.engine.RulebaseChangeSet;
import com.oracle.determinations.interview.engine.RulebaseService;
import com.oracle.determinations.interview.engine.exceptions.EngineConfigurationException;
import com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin;
import com.oracle.determinations.interview.engine.plugins.InterviewEngineRegisterArgs;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public final class FileRulebaseResolverPlugin implements RulebaseResolverPlugin
{
    private static final Logger log = Logger.getLogger(FileRulebaseResolverPlugin.class);

    private InterviewEngine iEngine;
    private RulebaseService rbService;
    private File rulebaseDir;

    private DirectoryMonitor monitor;
    private Thread monitorThread;

    /**
     * Maps each file name to its last-modified time (a Long) as of the previous scan; it is
     * modified only while the write lock is held.
     */
    private HashMap rbComponentFiles = new HashMap();
    private ReadWriteLock rwLock = new ReentrantReadWriteLock();


    public FileRulebaseResolverPlugin()
    {
    }


    /**
     * A relative directory is resolved against the working directory, and a missing one raises
     * EngineConfigurationException when the plugin is created, before any scan starts.
     */
    private FileRulebaseResolverPlugin(InterviewEngine iEngine)
    {
        this.iEngine = iEngine;

        rulebaseDir = new File(iEngine.getConfig().getRulebaseDirectory());

        if (!rulebaseDir.isAbsolute()) rulebaseDir = rulebaseDir.getAbsoluteFile();

        if (!rulebaseDir.exists())
            throw new EngineConfigurationException("Specified rulebase directory does not exist: " + iEngine.getConfig().getRulebaseDirectory());
    }


    public void initialise(RulebaseService rulebaseService)
    {
        rbService = rulebaseService;

        // This first scan runs before any monitor exists and starts with an empty timestamp map,
        // so every matching file present at start-up is reported as added.
        refreshDirectoryStatus();

        // Rescanning happens only when loaded rulebases are not cached; the daemon flag keeps the
        // thread from holding the JVM open.
        if (!iEngine.getConfig().isCacheLoadedRulebases())
        {
            monitor = new DirectoryMonitor(this);

            monitorThread = new Thread(monitor);
            monitorThread.setDaemon(true);
            monitorThread.setName("FileRulebaseResolverPlugin monitor on dir " + rulebaseDir.getAbsolutePath());
            monitorThread.start();
        }
    }


    public InputStream findRulebase(String identifier)
    {
        return null;
    }


    public InputStream resolveModule(String identifier)
    {
        return null;
    }


    public void destroy()
    {
        // The monitor thread is not interrupted; it sees the cleared flag after its current sleep,
        // up to about seven seconds later, and skips the pending scan.
        if (monitor != null) monitor.keepAlive = false;
    }


    /**
     * Called on the no-argument instance; the returned instance is the one the engine initialises
     * and uses.
     */
    public InterviewEnginePlugin getInstance(InterviewEngineRegisterArgs args)
    {
        return new FileRulebaseResolverPlugin(args.getEngine());
    }


    /**
     * Compares the directory listing with rbComponentFiles: new or retimed files are opened and
     * added to the change set, and recorded names no longer listed are marked for removal. For
     * example, a modified rules.zip yields rulebase "rules", and a deleted common.rmod yields
     * module removal "common".
     */
    private void refreshDirectoryStatus()
    {
        log.debug("Refreshing directory status...");

        RulebaseChangeSet changeSet = new RulebaseChangeSet();

        if (monitor != null) monitor.suspend = true;

        rwLock.writeLock().lock();

        try
        {
            File[] files = rulebaseDir.listFiles(RulebaseComponentFileExtensionFilter.INSTANCE);

            // Build hash of current rulebase component files
            HashMap filesHash = new HashMap(files.length);

            for (int i = 0; i < files.length; i++)
            {
                File f = files[i];

                String fileName = f.getName();

                filesHash.put(fileName, f);

                Long lastUpdated = (Long)rbComponentFiles.get(fileName);

                // Has this file been added or changed?
                if ((lastUpdated == null) || (lastUpdated.longValue() != f.lastModified()))
                {
                    log.debug("Detected added or modified file: " + fileName);

                    // The timestamp is recorded before the stream is opened, so a file that fails
                    // to open is not retried until its timestamp changes again.
                    rbComponentFiles.put(fileName, new Long(f.lastModified()));

                    try
                    {
                        if (fileName.endsWith(RulebaseComponentFileExtensionFilter.RB_EXT))
                        {
                            String identifier = fileName.substring(0, fileName.length() - RulebaseComponentFileExtensionFilter.RB_EXT.length());

                            changeSet.addRulebaseFile(identifier, new FileInputStream(f));
                        }
                        else
                        {
                            // The filter admits only the two extensions, so any name not ending in
                            // .zip is treated as a module.
                            String identifier = fileName.substring(0, fileName.length() - RulebaseComponentFileExtensionFilter.MODULE_EXT.length());

                            changeSet.addModuleFile(identifier, new FileInputStream(f));
                        }
                    }
                    catch (Exception ex)
                    {
                        log.warn("Error attempting to set add rulebase component to change set: " + fileName, ex);
                    }
                }
            }

            // Have any of the rulebase component files been removed?
            ArrayList existingFiles = new ArrayList(rbComponentFiles.keySet());

            // Iterates over a copy of the keys because entries are removed from rbComponentFiles
            // inside the loop.
            for (Iterator objIter = existingFiles.iterator(); objIter.hasNext();)
            {
                Object obj = objIter.next();

                String fileName = (String)obj;

                if (!filesHash.containsKey(fileName))
                {
                    log.debug("Detected removed file: " + fileName);

                    rbComponentFiles.remove(fileName);

                    try
                    {
                        if (fileName.endsWith(RulebaseComponentFileExtensionFilter.RB_EXT))
                        {
                            String identifier = fileName.substring(0, fileName.length() - RulebaseComponentFileExtensionFilter.RB_EXT.length());

                            changeSet.addRulebaseToRemove(identifier);
                        }
                        else
                        {
                            String identifier = fileName.substring(0, fileName.length() - RulebaseComponentFileExtensionFilter.MODULE_EXT.length());

                            changeSet.addModuleToRemove(identifier);
                        }
                    }
                    catch (Exception ex)
                    {
                        log.warn("Error attempting to set remove rulebase component in change set: " + fileName, ex);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // A failure here, such as the listing returning null, is logged, and whatever the
            // change set already holds is still applied below.
            log.error("Error refreshing rulebase directory status: " + ex.getMessage(), ex);
        }
        finally
        {
            if (monitor != null) monitor.suspend = false;

            rwLock.writeLock().unlock();
        }

        // Apply all the changes
        if ((changeSet.getModuleFiles().size() + changeSet.getRulebaseFiles().size() + changeSet.getRulebasesToRemove().size() + changeSet.getModulesToRemove().size()) > 0)
        {
            // Applied outside the write lock and only when the change set is non-empty; errors are
            // only summarised in a warning, and the recorded timestamps stay updated.
            List errors = rbService.applyChangeSet(changeSet);

            if (errors.size() > 0)
            {
                log.warn("Not all rulebase changes were applied!");
            }
        }
    }


    private static final class DirectoryMonitor implements Runnable
    {
        /**
         * Milliseconds between scans: 7 * 1000 = 7000, or seven seconds.
         */
        public static final long SLEEP_TIME = 7 * 1000;

        private FileRulebaseResolverPlugin resolver;

        /**
         * Both flags are volatile because destroy and refreshDirectoryStatus write them from other
         * threads while the monitor loop reads them.
         */
        private volatile boolean keepAlive = true;
        private volatile boolean suspend = false;


        DirectoryMonitor(FileRulebaseResolverPlugin resolver)
        {
            this.resolver = resolver;
        }


        public void run()
        {
            while (keepAlive)
            {
                // Wait for a set time before refreshing the directory status
                try
                {
                    Thread.sleep(SLEEP_TIME);
                }
                catch (InterruptedException ex)
                {
                    // An interrupt only cuts the sleep short; the loop goes on and scans unless it
                    // has been stopped or suspended.
                    log.info("Directory Monitor caught interrupt exception. Ignoring", ex);
                }
                catch (Exception ex)
                {
                    log.error(ex.getMessage(), ex);
                }

                // keepAlive is checked again after the sleep, so a destroy during the sleep
                // prevents one more scan.
                if (keepAlive && !suspend) resolver.refreshDirectoryStatus();
            }

            log.info("Session cleaner thread terminated");
        }
    }
}
