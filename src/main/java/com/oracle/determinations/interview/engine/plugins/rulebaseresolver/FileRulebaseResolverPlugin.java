package com.oracle.determinations.interview.engine.plugins.rulebaseresolver;

import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.RulebaseInfo;
import com.oracle.determinations.interview.engine.RulebaseInfoStream;
import com.oracle.determinations.interview.engine.exceptions.EngineConfigurationException;
import com.oracle.determinations.interview.engine.exceptions.RulebaseLoadingException;
import com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin;
import com.oracle.determinations.interview.engine.plugins.InterviewEngineRegisterArgs;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A Rulebase Resolver plugin that uses a directory on the file system as the
 * repository of rulebases. When the rulebase configuration is created with
 * this plugin, it will bring all the zip files in the specified directory as
 * the list of rulebases available to start an interview.
 * <p>
 * Directories are monitored by an internal thread
 * until the plugin is destroyed.
 */
public final class FileRulebaseResolverPlugin implements RulebaseResolverPlugin {
    /**
     * A char for separating rulebase identifiers into name:version.
     */
    private static final char ID_SEPARATOR = ':';
    
    /**
     * String indicating no version number.
     */
    private static final String NO_VERSION = "";

    /**
     * Logging instance associated with the File Resolver.
     */
    private static final Logger log = LogManager.getLogger(FileRulebaseResolverPlugin.class);
    
    /**
     * This lock is used to ensure concurrent reading of the directory
     * occurs in a synchronised manner.
     */
    private ReadWriteLock rwLock = new ReentrantReadWriteLock();

    /**
     * The monitor that checks for differences in the rulebase directory.
     */
    private final DirectoryMonitor monitor;
    /**
     * The thread in which the directory monitor is running.
     */
    private final Thread monitorThread;
    

    /**
     * The directory that contains this File Resolvers rulebases.
     */
    private final File rulebaseDir;

    /**
     * The hash of rulebase information indexed by ID.
     */
    private HashMap<RulebaseIdentifier, RulebaseFileInfo> rbFileInfoById = new HashMap<>();
    
    /**
     * The hash of rulebase information indexed by name.
     */
    private HashMap<String, RulebaseFileInfo> rbFileInfoByName = new HashMap<>();

    /**
     * Creates this object with the given rulebase directory and enables monitoring.
     * @param rbDir The rulebase directory path.
     */
    public FileRulebaseResolverPlugin(final String rbDir) {
        // Both checks fail construction before any thread is started, so a bad directory setting
        // never leaves a monitor running.
        if (rbDir == null) {
            throw new EngineConfigurationException(
                "No rulebase directory specified");
        }

        final File dir = new File(rbDir);
        // Made absolute once, so error messages and the monitor thread name always show the full
        // path.
        this.rulebaseDir = dir.getAbsoluteFile();

        if (!this.rulebaseDir.exists()) {
            throw new EngineConfigurationException(
                "Specified rulebase directory does not exist: "
                + this.rulebaseDir.getAbsolutePath());
        }
        // The first scan runs before monitor is assigned. refreshDirectoryStatus therefore sees a
        // null monitor and skips the suspend flag. The maps are filled before any lookup can run
        // and before the thread starts.
        this.refreshDirectoryStatus();

        this.monitor = new DirectoryMonitor(this);
        this.monitorThread = new Thread(this.monitor);
        // A daemon thread does not keep the JVM alive, but destroy must still be called to end the
        // loop.
        this.monitorThread.setDaemon(true);
        this.monitorThread.setName(
            "FileRulebaseResolverPlugin monitor on dir "
            + this.rulebaseDir.getAbsolutePath());
        this.monitorThread.start();
    }

    @Override
    public void initialise() {
        // nothing to do here
    }

    @Override
    public RulebaseInfo[] getRulebaseInfos() throws RulebaseLoadingException {
        // The read lock lets lookups run together while a refresh, which takes the write lock,
        // waits. The array is sized and filled under one lock, so its length always matches the
        // map.
        final Lock lock = this.rwLock.readLock();
        lock.lock();
        try {
            final RulebaseInfo[] info = new RulebaseInfo[this.rbFileInfoById.size()];
            int i = 0;
            for (RulebaseFileInfo fileInfo : this.rbFileInfoById.values()) {
                info[i++] = fileInfo.info;
            }
            return info;
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public RulebaseInfoStream[] getRulebases() throws RulebaseLoadingException {
        final Lock lock = this.rwLock.readLock();
        lock.lock();
        try {
            final RulebaseInfoStream[] info = new RulebaseInfoStream[this.rbFileInfoById.size()];
            
            int i = 0;
            // Each call wraps the shared byte array in a new stream, so every caller reads from
            // the start independently. The bytes come from memory and are not reread from disk.
            for (RulebaseFileInfo fileInfo : this.rbFileInfoById.values()) {
                info[i++] = new RulebaseInfoStream(
                        fileInfo.info, new ByteArrayInputStream(fileInfo.data));
            }
            return info;
        }
        finally {
            lock.unlock();
        }
    }
    
    @Override
    public RulebaseInfoStream findRulebase(final RulebaseIdentifier identifier)
            throws RulebaseLoadingException {
        final Lock lock = this.rwLock.readLock();
        lock.lock();
        try {
            // An exact match needs the full name:lastModified identifier. For example,
            // "benefits:12345" matches only while benefits.zip still has that modification time.
            RulebaseFileInfo fileInfo = this.rbFileInfoById.get(identifier);
            if (fileInfo != null) {
                return new RulebaseInfoStream(fileInfo.info, new ByteArrayInputStream(fileInfo.data));
            }
            
            final String name = nameFromIdentifier(identifier.id);
            final String version = versionFromIdentifier(identifier.id);
            
            // If version is empty, we can now find the rulebase with the given name
            if (!NO_VERSION.equals(version)) {
                // A versioned identifier that missed above is not retried by name. An identifier
                // taken before the file changed therefore fails here.
                throw new RulebaseLoadingException("No such rulebase: " + identifier.id);
            }
            // A bare name such as "benefits" resolves to whichever entry currently carries that
            // rulebase name, that is, the version loaded by the latest refresh.
            for (RulebaseFileInfo info : this.rbFileInfoByName.values()) {
                if (info.info.getName().equals(name)) {
                    return new RulebaseInfoStream(info.info, new ByteArrayInputStream(info.data));
                }
            }

            throw new RulebaseLoadingException("No such rulebase: " + identifier.id);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void destroy() {
        // This only stops the loop. The thread notices at its next wake-up, up to SLEEP_TIME (7000
        // ms) later, and a refresh already running completes first.
        this.monitor.keepAlive = false;
    }

    @Override
    public InterviewEnginePlugin getInstance(final InterviewEngineRegisterArgs args) {
        // One shared instance serves the whole engine; the read/write lock guards its state.
        return this;
    }
    
    @Override
    public RulebaseIdentifier getIdentifier(final String rulebase) {
        final String name = nameFromIdentifier(rulebase);
        final String version = versionFromIdentifier(rulebase);
        
        // Only a bare name is resolved. A name:version is returned as given, without checking that
        // it exists.
        if (NO_VERSION.equals(version)) {
            final Lock lock = this.rwLock.readLock();
            lock.lock();
            try {
                // The name map is keyed by file name, so the extension is added back: "benefits"
                // looks up "benefits.zip".
                final String fileName = name + RulebaseComponentFileExtensionFilter.RB_EXT;
                RulebaseFileInfo fileInfo = this.rbFileInfoByName.get(fileName);
                if (fileInfo != null) {
                    return fileInfo.info.getCanonicalIdentifier();
                }
            } finally {
                lock.unlock();
            }
        }
        
        // Also reached for a bare name with no matching file, in which case the name itself
        // becomes the identifier.
        return new RulebaseIdentifier(rulebase);
    }

    @Override
    public RulebaseInfo getRulebaseInfo(final String rulebase) {
        // Uses the resolved identifier but keeps the caller's string as the name, so a
        // name:version input becomes the rulebase name verbatim.
        return RulebaseInfo.createWithDefaultMetadata(
                getIdentifier(rulebase),
                rulebase, (byte) 114);
    }

    /**
     * Refreshes the files in the directory looking for any added, modified and removed
     * rulebases.
     */
    private void refreshDirectoryStatus() {
        log.debug("Refreshing directory status...");
        // Null only during the initial scan from the constructor, before the monitor exists.
        if (this.monitor != null) {
            // keep the monitor from refreshing while this refresh is running
            this.monitor.suspend = true;
        }
        
        // The write lock blocks all readers, so a lookup never sees one map updated and the other
        // not.
        final Lock lock = this.rwLock.writeLock();
        lock.lock();
        try {
            final ArrayList<File> rbZips = new ArrayList<File>();
            gatherRulebaseFiles(this.rulebaseDir, rbZips);
            // Names seen in this scan. They are used after the loop to detect deleted files.
            final HashSet<String> filesHash = new HashSet<String>(rbZips.size());

            for (File f : rbZips) {
                {
                    final String fileName = f.getName();
                    if (!filesHash.add(fileName)) {
                        log.warn("Ignoring rulebase file with duplicate name: " + f.getAbsolutePath());
                        continue;
                    }

                    RulebaseFileInfo fileInfo = this.rbFileInfoByName.get(fileName);
                    // Strips the extension: "benefits.zip" gives the rulebase name "benefits".
                    // gatherRulebaseFiles only collects names ending in RB_EXT, so the suffix is
                    // always present.
                    final String rulebaseName =  fileName.substring(0, fileName.length() - RulebaseComponentFileExtensionFilter.RB_EXT.length());
                    // The identifier embeds the modification time, as in "benefits:12345", so
                    // every change to the file yields a new id.
                    final RulebaseInfo rbInfo =
                            RulebaseInfo.createWithDefaultMetadata(
                                new RulebaseIdentifier(rulebaseName
                                    + ID_SEPARATOR + f.lastModified()),
                                rulebaseName,
                                (byte) 114);

                    // if the rulebase is not in the map, we have a new rulebase
                    if (fileInfo == null) {
                        log.debug("Detected added rulebase: " + fileName);
                        fileInfo = new RulebaseFileInfo();
                        fileInfo.fileName = fileName;
                        fileInfo.lastUpdateTime = f.lastModified();
                        fileInfo.info = rbInfo;
                        // The whole file is read into memory. A read failure aborts the rest of
                        // the scan through the catch below.
                        fileInfo.data = StreamUtils.readAll(f);
                        
                        this.rbFileInfoById.put(fileInfo.info.getCanonicalIdentifier(), fileInfo);
                        this.rbFileInfoByName.put(fileInfo.fileName, fileInfo);
                    }  // check for modification
                    else if (fileInfo.lastUpdateTime != f.lastModified()) {
                        // The id changes with the modification time, so the entry is rekeyed in
                        // the id map. The name map keeps the same object and needs no update.
                        log.debug("Detected modified rulebase: " + fileName);
                        final byte[] newData = StreamUtils.readAll(f);
                        // need to remove old rulebase from the id map
                        this.rbFileInfoById.remove(fileInfo.info.getCanonicalIdentifier());
                        
                        // set new attributes
                        fileInfo.info = rbInfo;
                        fileInfo.lastUpdateTime = f.lastModified();
                        fileInfo.data = newData;

                        // now add to the map again
                        this.rbFileInfoById.put(rbInfo.getCanonicalIdentifier(), fileInfo);
                    }
                }
            }

            // make a copy of the rulebase informations so that we don't get
            // modification exceptions thrown after calling remove
            final ArrayList<RulebaseFileInfo> existingFiles = 
                    new ArrayList<FileRulebaseResolverPlugin.RulebaseFileInfo>(this.rbFileInfoByName.values());

            // check for removed files by comparing the file names in the
            // directory with the file names in this resolver
            for (RulebaseFileInfo rbInfo : existingFiles) {
                // A file missing from this scan drops out of both maps. Streams already handed out
                // keep reading their byte array.
                if (!filesHash.contains(rbInfo.fileName)) {
                    log.debug("Detected removed file: " + rbInfo.fileName);
                    this.rbFileInfoById.remove(rbInfo.info.getCanonicalIdentifier());
                    this.rbFileInfoByName.remove(rbInfo.fileName);
                }
            }
        }
        catch(Exception ex) {
            // A failure is logged, not thrown. The maps keep the changes made before it, and the
            // next scan tries again.
            log.error("Error refreshing rulebase directory status: "
                + ex.getMessage(), ex);
        }
        finally {
            // Cleared even after a failure; otherwise the monitor would stop refreshing for good.
            if (this.monitor != null) {
                // we can now re-start the monitor...
                this.monitor.suspend = false;
            }
            lock.unlock();
        }
    }

    /**
     * Gathers the list of rulebase zip files in the specified directory.
     *
     * @param dir The directory to search for rulebase files
     * @param rbFiles The list of discovered files
     */
    private static void gatherRulebaseFiles(final File dir, final ArrayList<File> rbFiles) {
        // Recurses into subdirectories. Only regular files whose names end in RB_EXT
        // (case-sensitive) are collected.
        final String[] names = dir.list();
        if (names == null) {
            return;
        }
        for (String name : names) {
            final File f = new File (dir, name);

            if (f.isDirectory()) {
                gatherRulebaseFiles(f, rbFiles);
            }
            else if (f.isFile()) {
                if (name.endsWith(RulebaseComponentFileExtensionFilter.RB_EXT)) {
                    rbFiles.add(f);
                }
            }
        }
    }

    /**
     * Gets the name from the unique ID.
     * 
     * @param identifier
     *          identifier to obtain name from
     * @return name
     */
    private static String nameFromIdentifier(final String identifier) {
        // index > 0 means a leading ':' is not treated as a separator, so ":12345" is a bare name.
        // Only the first ':' splits, so "a:b:c" gives the name "a".
        final int index = identifier.indexOf(ID_SEPARATOR);
        if (index > 0) {
            return identifier.substring(0, index);
        }
        
        return identifier;
    }

    /**
     * Obtains the version number associated with an identifier.
     * 
     * @param identifier
     *          identifier to parse version number from
     * @return version number string
     */
    private static String versionFromIdentifier(final String identifier) {
        final int index = identifier.indexOf(ID_SEPARATOR);
        if (index > 0) {
            // Everything after the first ':' is the version: "benefits:12345" gives "12345", and
            // "a:b:c" gives "b:c".
            String versionPart = identifier.substring(index + 1);
            return versionPart;
        }
        return NO_VERSION;
    }

    /**
     * Daemon runnable class that monitors the directory for any additions, modifications
     * and deletions of any rulebase zip files. If any are found, they are updated in
     * the File Resolver plugin.
     */
    private static final class DirectoryMonitor implements Runnable {
        /**
         * The sleep time (in milliseconds) for which the monitor thread sleeps before checking
         * the rulebase directory.
         */
        public static final long SLEEP_TIME = 7000;

        /**
         * The instance of the File Resolver plugin.
         */
        private FileRulebaseResolverPlugin resolver;

        /**
         * Allows the monitoring thread to be shutdown gracefully when the engine is shutdown.
         */
        private volatile boolean keepAlive = true;
        
        /**
         * Indicates if we should supress the monitoring of the thread.
         */
        private volatile boolean suspend = false;

        /**
         * Instantiates this monitor for the given resolver.
         * @param resolver The resolver to report any monitored changes to
         */
        DirectoryMonitor(final FileRulebaseResolverPlugin resolver) {
            this.resolver = resolver;
        }

        /**
         * Main loop for the monitor. While the monitoring thread is running, it
         * will sleep for the sleep time then examine the directory for any changes.
         * The success of the engine is non-deterministic because updates occur on a thread
         * and execution may occur in parallel. This is fine because execution should occur
         * correctly on the older version.
         */
        @Override
        public void run() {
            // keepAlive is volatile, so a destroy call on another thread is seen at the next
            // check.
            while (this.keepAlive) {
                try {
                    // put the thread to sleep for a few seconds
                    Thread.sleep(SLEEP_TIME);
                    // now call the file resolve plugin to refresh the status
                }
                catch(InterruptedException ex) {
                    // An interrupt does not end the loop; only keepAlive does.
                    log.info("Directory Monitor caught interrupt exception. Ignoring", ex);
                }
                catch(Exception ex) {
                    log.error(ex.getMessage(), ex);
                }
                
                // we should only refresh the directory status if we're able
                // to again...
                if (this.keepAlive && !this.suspend) {
                    // Rechecked after sleeping, so no refresh starts once destroy was called. It
                    // is also skipped while a refresh already has suspend set.
                    this.resolver.refreshDirectoryStatus();
                }
            }
            log.info("Session cleaner thread terminated");
        }
    }

    /**
     * Simple struct for holding information about a rulebase file.
     */
    private static final class RulebaseFileInfo {
        /**
         * The rulebase info instance for this rulebase.
         */
        RulebaseInfo info;
        
        /**
         * The last update time used for updating rulebase information.
         */
        long lastUpdateTime;
        
        /**
         * The data contained by this file.
         */
        byte[] data;
        
        /**
         * The file name using this rulebase resides in.
         */
        String fileName;
    }
}
