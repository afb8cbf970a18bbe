/*
 * Tracks live sessions by id in a concurrent map and retires them in three ways. A periodic
 * five-second scan removes sessions that are unhealthy, timed out, or whose checks throw, then
 * hands each one's shutdown to a cached cleaner pool. Type-based kills remove matching sessions
 * and wait up to ten seconds for their parallel shutdowns. Explicit removal shuts a session down
 * on the caller's thread. start also registers a "sessions" shell command that prints a table.
 * Shutdown kills every session before stopping the scanner, the pool and the command.
 */
package com.meldavik.vms.session.management;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.session.management.api.SessionManager;
import com.meldavik.vms.session.management.api.VmsSession;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.debug.OutputTable;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.osgi.CommandHandlerUtil;
import com.meldavik.vms.util.threading.PeriodicTaskExecutor;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.felix.service.command.Descriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = SessionManager.class)
public class SessionManagerImpl implements SessionManager {

    private static final Logger LOG = LoggerFactory.getLogger(SessionManagerImpl.class);

    /**
     * Holds at most one session per id. addSession never replaces an existing entry.
     */
    private final ConcurrentMap<String, VmsSession> sessionIdToSessionMap = new ConcurrentHashMap<>();
    private PeriodicTaskExecutor healthChecker =
            new PeriodicTaskExecutor("SessionHealthChecker", 5L, TimeUnit.SECONDS);
    private ListeningExecutorService executor;
    private Resource cmds;

    @Activate
    public void start() {
        healthChecker.start((RunnableWithCatch) this::checkSessionsForTimeoutAndHealth);
        // Exposes the sessions method below as a console command under the "meldavik" scope.
        cmds = CommandHandlerUtil.registerHandler(this, "meldavik", new String[]{"sessions"});
        executor = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(
                new ThreadFactoryBuilder().setNameFormat("SessionCleaner-%d").build()));
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasSession(String clientSessionId) {
        Preconditions.checkNotNull(clientSessionId);
        return sessionIdToSessionMap.containsKey(clientSessionId);
    }

    /**
     * Returns the session with the input identifier.
     * 
     * @param clientSessionId
     * @return the session with the input identifier or absent if it does not exist.
     */
    public Optional<VmsSession> getSession(String clientSessionId) {
        return Optional.ofNullable(sessionIdToSessionMap.get(clientSessionId));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> Optional<T> getSession(String clientSessionId, Class<T> clazz) {
        Preconditions.checkNotNull(clientSessionId);

        Optional<VmsSession> sessionOpt = Optional.ofNullable(sessionIdToSessionMap.get(clientSessionId));
        Optional<T> retOpt = Optional.empty();
        if (!sessionOpt.isPresent()) {
            return retOpt;
        }
        // The runtime class is tested. A present session of an unrelated type gives an empty
        // result, the same as an absent id.
        if (clazz.isAssignableFrom(sessionOpt.get().getClass())) {
            retOpt = Optional.of(clazz.cast(sessionOpt.get()));
        }
        return retOpt;
    }

    /**
     * {@inheritDoc}
     */
    public void removeSession(String clientSessionId) {
        Preconditions.checkNotNull(clientSessionId);

        LOG.debug("Removing client session with id {}.", clientSessionId);

        // remove returns null when the id is unknown, so repeated calls are harmless. Shutdown
        // here runs synchronously on this thread.
        VmsSession clientSession = sessionIdToSessionMap.remove(clientSessionId);
        if (clientSession != null) {
            clientSession.shutdown();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void killSessionOfType(Class<?> cls) {
        LOG.debug("Killing all sessions of {}", cls);
        final List<ListenableFuture<?>> shutDownFutures = new ArrayList<>(sessionIdToSessionMap.size());
        final Iterator<VmsSession> iter = sessionIdToSessionMap.values().iterator();
        while (iter.hasNext()) {
            final VmsSession session = iter.next();
            if (cls.isAssignableFrom(session.getClass())) {
                // Removal through the values iterator deletes the map entry, so lookups stop
                // finding the session before its shutdown begins.
                iter.remove();
                shutDownFutures.add(executor.submit((RunnableWithCatch) session::shutdown));
            }
        }
        try {
            // allAsList fails if any shutdown throws, giving ExecutionException. On timeout the
            // pending shutdowns are not cancelled and keep running.
            Futures.allAsList(shutDownFutures).get(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt status that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            LOG.debug("Interrupted while killing sessions of type {}", cls, e);
        } catch (ExecutionException e) {
            LOG.warn("Failed to kill all sessions of type {}:", cls, e);
        } catch (TimeoutException e) {
            LOG.debug("Timed out while killing sessions of type {}:", cls, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> Collection<T> getSessionsOfType(Class<T> cls) {
        // Returns a new list built from a weakly consistent view. Sessions added or removed during
        // the stream may or may not appear.
        return sessionIdToSessionMap.values().stream().filter((session) -> cls.isAssignableFrom(session.getClass()))
                .map(cls::cast).collect(Collectors.toList());
    }

    @Deactivate
    public void shutdown() throws InterruptedException {
        LOG.info("Received request to shutdown SessionManager");
        // Sessions are killed first because killSessionOfType submits to the executor, which must
        // not be shut down yet.
        Suppressor.start()
                .doSuppressed(() -> {
                    // Object.class matches every session, so this empties the map.
                    killSessionOfType(Object.class);
                    LOG.info("All session instances have shutdown.");
                })
                .doSuppressed(healthChecker::stop)
                .doSuppressed(executor::shutdownNow)
                .doSuppressed(cmds::close)
                .finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<VmsSession> addSession(VmsSession session) {
        // putIfAbsent returns the session already stored under that id. A non-empty result
        // therefore means this session was rejected. It was still refreshed but never stored.
        session.refresh();
        return Optional.ofNullable(sessionIdToSessionMap.putIfAbsent(session.getSessionId(), session));
    }

    private void shutDownSession(VmsSession session) {
        boolean timedOut = false;
        boolean healthy = true;
        try {
            timedOut = session.isTimedOut();
            // A timed-out session skips the health check. If either check throws, timedOut stays
            // false and healthy stays true, so the session takes the plain shutdown branch.
            healthy = timedOut || session.isHealthy();
        } catch (RuntimeException ex) {
            LOG.debug("Check of session {} failed; shutting it down", session.getSessionId(), ex);
        }
        if (timedOut) {
            LOG.debug("Client session {} timed out", session.getSessionId());
            // The time-out callback runs before shutdown.
            Suppressor.start().doSuppressed(session::onTimeOut).doSuppressed(session::shutdown).finish();
        } else if (!healthy) {
            LOG.debug("Session {} of type {} is unhealthy", session.getSessionId(), session.getClass());
            Suppressor.start().doSuppressed(session::onUnhealthyEnd).doSuppressed(session::shutdown).finish();

        } else {
            LOG.info("Session {} shutting down", session.getSessionId());
            session.shutdown();

        }
    }

    /**
     * synchronized keeps the periodic scan and scans requested through runCheckForTimedOutSessions
     * from overlapping.
     */
    private synchronized void checkSessionsForTimeoutAndHealth() {
        Iterator<VmsSession> iterator = sessionIdToSessionMap.values().iterator();
        while (iterator.hasNext()) {
            final VmsSession session = iterator.next();
            boolean remove = false;
            try {
                // isHealthy is called first, and isTimedOut is called only for healthy sessions.
                remove = !session.isHealthy() || session.isTimedOut();
            } catch (RuntimeException ex) {
                LOG.warn("Caught exception while checking timeout and health of {}; killing it.",
                        session.getSessionId());
                remove = true;
            }
            if (remove) {
                // Removed before shutdown is submitted, so lookups stop finding it; shutdown runs on
                // the cleaner pool so a slow session does not stall the scan of the others.
                iterator.remove();
                executor.execute((RunnableWithCatch) () -> shutDownSession(session));
            }
        }
    }

    public void runCheckForTimedOutSessions() {
        // Returns at once; the scan runs later on a cleaner-pool thread.
        executor.execute((RunnableWithCatch) this::checkSessionsForTimeoutAndHealth);
    }

    @Descriptor("Session summary")
    public void sessions() {
        final OutputTable table = new OutputTable.Builder().header("Session Summary").column("ID")
                .column("DataSourceId").column("Healthy?").column("Timed Out?").column("Details").build();
        // Health and time-out are evaluated live for each row, not taken from the last scan.
        sessionIdToSessionMap.values().forEach(
                s -> table.addRow(new Object[]{s.getSessionId(), s.getDataSourceId(), s.isHealthy(), s.isTimedOut(),
                        s.toString()}));
        table.print(System.out::println);
    }

}
