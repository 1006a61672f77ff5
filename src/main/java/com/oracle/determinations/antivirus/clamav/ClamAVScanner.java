/*
 * Runs virus scans against a clamd daemon through ClamAVSocketClient, handing the scan work as
 * callables to a two-thread executor and returning futures that the caller waits on.
 * updateServiceLocation, which both constructors call, sets or clears the client. While a client
 * is set, an executor exists; shutdown clears both. The scan methods hold the same lock as those
 * two methods, so they see client and executor together. A null or blank location disables
 * scanning, and each scan method then returns an already completed future that holds null.
 */
package com.oracle.determinations.antivirus.clamav;

import com.oracle.determinations.antivirus.VirusScanner;
import com.oracle.determinations.hub.clamav.AVBufferCallable;
import com.oracle.determinations.hub.clamav.AVStreamCallable;
import com.oracle.determinations.hub.clamav.ClamAVServiceException;
import com.oracle.determinations.hub.clamav.ClamAVSocketClient;
import com.oracle.determinations.hub.clamav.StreamResponse;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Scans with a clamd daemon at a host:port location (config property clamd_location). Without a
 * location scanning is disabled. Scans run on a small pool of their own threads.
 */
public class ClamAVScanner implements VirusScanner {

    private static final Logger log = LogManager.getLogger(ClamAVScanner.class);

    /**
     * Volatile so that isEnabled and isServerAvailable can read it without taking the lock.
     */
    private volatile ClamAVSocketClient client;
    /**
     * Created with the first location and kept when the location changes; only shutdown discards
     * it.
     */
    private ExecutorService executor;

    public ClamAVScanner() {
        this(null);
    }

    public ClamAVScanner(String clamdSocket) {
        updateServiceLocation(clamdSocket);
    }

    @Override
    public synchronized void updateServiceLocation(String serviceLocation) {
        // A null or blank location disables scanning; any other location is trimmed first, so "
        // host:port " becomes "host:port".
        if (serviceLocation == null || serviceLocation.trim().isEmpty()) {
            client = null;
        } else {
            client = new ClamAVSocketClient(serviceLocation.trim());
            if (executor == null) {
                // At most two scans run at once and the rest queue; daemon threads keep the pool
                // from holding the JVM open at exit.
                executor = Executors.newFixedThreadPool(2, r -> {
                    Thread t = new Thread(r, "clamav-scanner");
                    t.setDaemon(true);
                    return t;
                });
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return client != null;
    }

    @Override
    public boolean isServerAvailable() {
        // Read once into a local so that a concurrent shutdown cannot null the client between the
        // check and the ping.
        ClamAVSocketClient c = client;
        if (c == null) {
            return false;
        }
        try {
            return c.ping();
        } catch (ClamAVServiceException e) {
            log.warn("clamd is not available: " + e.getMessage());
            return false;
        }
    }

    /**
     * clamd takes streams up to its own size limit; here the server is only checked to answer a
     * scan (of no data).
     */
    @Override
    public synchronized Future<StreamResponse> ensureCapacityAsync(long size) {
        ClamAVSocketClient c = client;
        if (c == null) {
            return CompletableFuture.completedFuture(null);
        }
        return executor.submit(new AVBufferCallable(c, ByteBuffer.allocate(0)));
    }

    @Override
    public synchronized Future<StreamResponse> scanBufferAsync(ByteBuffer buffer) {
        ClamAVSocketClient c = client;
        if (c == null) {
            return CompletableFuture.completedFuture(null);
        }
        return executor.submit(new AVBufferCallable(c, buffer));
    }

    @Override
    public synchronized Future<StreamResponse> scanStreamAsync(InputStream stream) {
        ClamAVSocketClient c = client;
        if (c == null) {
            return CompletableFuture.completedFuture(null);
        }
        return executor.submit(new AVStreamCallable(c, stream));
    }

    @Override
    public synchronized void shutdown() {
        if (executor != null) {
            // shutdownNow interrupts running scans and drops the queued ones.
            executor.shutdownNow();
            executor = null;
        }
        client = null;
    }
}
