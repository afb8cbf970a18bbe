package com.meldavik.vms.http.client;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.HttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closes the expired and idle connections of registered connection managers, each every idle
 * timeout. Registering a manager again restarts its loop with the new timeout. A manager is only
 * weakly held: once it is garbage its loop ends.
 */
public final class ConnectionReaper {
    private static final Logger LOG = LoggerFactory.getLogger(ConnectionReaper.class);

    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("http-connection-reaper").setDaemon(true).build());
    private static final Map<HttpClientConnectionManager, ScheduledFuture<?>> LOOPS = new WeakHashMap<>();

    private ConnectionReaper() {
    }

    public static synchronized void register(HttpClientConnectionManager connectionManager, long idleTimeoutMillis) {
        ScheduledFuture<?> previous = LOOPS.remove(connectionManager);
        if (previous != null) {
            previous.cancel(false);
        }
        WeakReference<HttpClientConnectionManager> ref = new WeakReference<>(connectionManager);
        LOOPS.put(connectionManager, EXECUTOR.scheduleWithFixedDelay(() -> reap(ref, idleTimeoutMillis),
                idleTimeoutMillis, idleTimeoutMillis, TimeUnit.MILLISECONDS));
    }

    private static void reap(WeakReference<HttpClientConnectionManager> ref, long idleTimeoutMillis) {
        HttpClientConnectionManager connectionManager = ref.get();
        if (connectionManager == null) {
            // The manager was collected; a periodic task that throws is not run again.
            throw new IllegalStateException("Connection manager is gone");
        }
        try {
            connectionManager.closeExpiredConnections();
            connectionManager.closeIdleConnections(idleTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (RuntimeException ex) {
            LOG.debug("Failed to reap connections of {}", connectionManager, ex);
        }
    }
}
