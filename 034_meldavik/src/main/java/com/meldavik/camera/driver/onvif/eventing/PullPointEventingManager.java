/*
 * Keeps one pull-point event state machine running for a device on a dedicated single-thread
 * executor and ties its life to the device's online state. start submits the task and subscribes
 * to online-state events. Offline events cancel the task, and an offline-to-online change submits
 * a new one. Every entry point is synchronized on the manager and shares the future field. After
 * stop the executor is shut down, so the instance can't be started again.
 */
package com.meldavik.camera.driver.onvif.eventing;

import com.google.common.eventbus.Subscribe;
import com.meldavik.camera.driver.core.OnlineStateChangeEvent;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PullPointEventingManager {

    private static final Logger LOG = LoggerFactory.getLogger(PullPointEventingManager.class);

    private EventingContext ctx;
    private ExecutorService executor;
    /**
     * Null means no task is held; a task that ends on its own still leaves this set, so
     * startEventStateMachine submits nothing until a cancel clears it.
     */
    private Future<?> future;

    public PullPointEventingManager(EventingContext context) {
        this.executor = Executors.newSingleThreadExecutor();
        this.ctx = context;
    }

    public synchronized void start() {
        LOG.info("Starting pull-point subscription mgr for device '{}'", ctx.getDriverContext().getHost());
        startEventStateMachine();
        ctx.getDriverContext().registerForOnlineStateChange(this);
    }

    public synchronized void stop() {
        LOG.info("Stopping pull-point subscription mgr for device '{}'", ctx.getDriverContext().getHost());
        // Unregistering comes first so no later online event reaches this manager after teardown;
        // shutdownNow comes last and also interrupts a task still running.
        Suppressor.start()
                .doSuppressed(() -> ctx.getDriverContext().unregisterForOnlineStateChange(this))
                .doSuppressed(this::stopEventStateMachine)
                .doSuppressed(executor::shutdownNow)
                .finish();
    }

    protected synchronized void startEventStateMachine() {
        if (future == null) {
            future = executor.submit(new PullPointStateMachine(ctx));
        }
    }

    protected synchronized void stopEventStateMachine() {
        if (future != null) {
            // cancel(true) interrupts the running thread, and clearing the field lets a later
            // online event submit a fresh task.
            future.cancel(true);
            future = null;
        }
    }

    @Subscribe
    public synchronized void onOnlineStateChange(OnlineStateChangeEvent event) {
        // Any event whose current state is offline stops the task, whatever the previous state
        // was.
        if (!event.getCurrentOnlineState()) {
            LOG.info("Received device offline event for '{}', shutting down subscription tasks",
                    ctx.getDriverContext().getHost());
            stopEventStateMachine();
        } else if (!event.getPreviousOnlineState() && event.getCurrentOnlineState()) {
            LOG.info("Received device online event for '{}', resubscribing for events",
                    ctx.getDriverContext().getHost());
            startEventStateMachine();
        }
    }

}
