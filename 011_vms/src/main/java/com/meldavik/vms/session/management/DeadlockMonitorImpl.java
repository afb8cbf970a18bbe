/*
 * Watches threads for stalls: each registered heartbeat becomes a periodic task on a shared
 * two-thread scheduler, keyed in a weak-keyed map by its scheduled future. On each tick the
 * heartbeat consumes its pulse flag. If no pulse was set since the last tick, it marks itself
 * unhealthy, and if a block is open it logs the owning thread's stack and interrupts that thread.
 * beginMonitoredBlock chains register, open, and a closing resource that closes then unregisters.
 * Calls to register need start to have run, since the scheduler is created there.
 */
package com.meldavik.vms.session.management;

import com.google.common.collect.MapMaker;
import com.meldavik.vms.eventing.api.FaultUtil;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.threading.DeadlockMonitor;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the DeadlockMonitor using a scheduled thread pool
 * to generate health checks.
 */
@Component(service = DeadlockMonitor.class)
public class DeadlockMonitorImpl extends DeadlockMonitor {

    private static final Logger LOG = LoggerFactory.getLogger(DeadlockMonitorImpl.class);
    /**
     * Guava weak keys compare by identity and drop an entry once its heartbeat is otherwise
     * unreachable.
     */
    private Map<HeartbeatImpl, Future<?>> monitoredThreads = new MapMaker().weakKeys().makeMap();
    private ScheduledExecutorService executor;

    @Activate
    public void start() {
        executor = Executors.newScheduledThreadPool(2);
        registerAsProvider();
    }

    @Deactivate
    public void stop() {
        executor.shutdownNow();
        unregisterAsProvider();
    }

    public Heartbeat register(Duration heartRate) {
        LOG.debug("Registering heartbeat monitor");
        HeartbeatImpl beat = new HeartbeatImpl();
        // The first check runs one full period after registration, because the initial delay
        // equals the period.
        monitoredThreads.put(beat, executor.scheduleAtFixedRate(beat, heartRate.getMillis(), heartRate.getMillis(),
            TimeUnit.MILLISECONDS));
        return beat;
    }

    public void unregister(Heartbeat beat) {
        // An unknown or already removed beat yields null and nothing happens. cancel(false) lets a
        // check that is already running finish.
        Optional.ofNullable(monitoredThreads.remove(beat)).ifPresent(f -> f.cancel(false));
    }

    public Resource beginMonitoredBlock(int time, TimeUnit unit) {
        // For example, (5, SECONDS) gives a 5000 ms period. open sets the pulse, the tick at 5 s
        // consumes it, and the tick at 10 s finds none and interrupts the thread if the block is
        // still open.
        final Heartbeat beat = register(Duration.millis(unit.toMillis(time)));
        final HeartbeatClose close = beat.open();
        return () -> {
            // The block is closed before its schedule is cancelled.
            close.close();
            unregister(beat);
        };
    }

    private static class HeartbeatImpl implements DeadlockMonitor.Heartbeat, Runnable {

        private final AtomicBoolean hasPulse = new AtomicBoolean(true);
        private final AtomicBoolean isOpen = new AtomicBoolean(false);
        private final AtomicReference<Thread> thisThread = new AtomicReference<>();
        private final AtomicBoolean isHealthy = new AtomicBoolean(true);

        @Override
        public DeadlockMonitor.HeartbeatClose open() {
            // Records the thread that entered the block, so a later tick knows whom to interrupt.
            thisThread.set(Thread.currentThread());
            hasPulse.set(true);
            isOpen.set(true);
            return () -> {
                isOpen.set(false);
                // Thread.interrupted clears the flag, so an interrupt sent by the monitor does not
                // leak past the block.
                if (Thread.interrupted()) {
                    LOG.info("Heartbeat of {} was interrupted", Thread.currentThread().getName());
                }
            };
        }

        public boolean isHealthy() {
            return isHealthy.get();
        }

        @Override
        public void run() {
            final Thread executingThread = thisThread.get();

            // getAndSet both reads and clears the pulse, so each pulse covers only one tick.
            if (!hasPulse.getAndSet(false)) {
                isHealthy.set(false);
                // After close, a missed pulse still marks the beat unhealthy but interrupts
                // nobody.
                if (isOpen.get() && executingThread != null) {
                    LOG.warn("{} is not alive", executingThread.getName());
                    LOG.debug("Stack trace of blocked thread {}",
                            FaultUtil.printStack(executingThread.getStackTrace(), 0, 10));
                    executingThread.interrupt();
                }
            } else {
                isHealthy.set(true);
            }
        }
    }

}
