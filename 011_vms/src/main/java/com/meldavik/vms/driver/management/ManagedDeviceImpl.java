/*
 * Keeps one device driver and brings it, event routing and monitoring into line with the run level
 * each time the scheduled task runs. At NONE, runTask turns events and monitoring off and then
 * closes and clears the driver. At other levels it creates a missing driver through the provider
 * and notifies the change handler and the initialized callback. It then turns monitoring and
 * eventing on or off to match the level. A failed attempt sets the failed flag and reschedules
 * with a back-off based on the run of consecutive failures. runTask holds driverLock; cancel
 * destroys that lock and tears the device down.
 */
package com.meldavik.vms.driver.management;

import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.vms.driver.management.api.DeviceChangeHandler;
import com.meldavik.vms.driver.management.api.DriverRunLevel;
import com.meldavik.vms.driver.management.api.ManagedDevice;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.tasks.AbstractTask;
import com.meldavik.vms.util.threading.AdvancedLock;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagedDeviceImpl extends AbstractTask implements ManagedDevice {

    private static final Logger LOG = LoggerFactory.getLogger(ManagedDeviceImpl.class);

    /**
     * Lets isInitialized and getDriver read without driverLock while runTask swaps the driver.
     */
    private AtomicReference<DeviceDriver> driver = new AtomicReference<>();
    private DriverRunLevel runLevel;
    private DeviceMonitor monitor;
    private EventRouterImpl router;
    private final Callable<DeviceDriver> driverProvider;
    private final String deviceId;
    /**
     * These flags make each register, unregister, add or remove happen once per change of level.
     */
    private boolean monitorOn = false;
    private boolean eventsOn = false;
    /**
     * Consecutive failures since the last successful creation; drives the back-off in runTask.
     */
    private int failureCount = 0;
    /**
     * True while the last attempt to create the driver failed.
     */
    private volatile boolean failed = false;
    private DeviceChangeHandler changeHandler;
    private DeviceInitializedCallback initializedCallback;
    private AdvancedLock driverLock = new AdvancedLock();

    public ManagedDeviceImpl(String deviceId, DriverRunLevel startingRunLevel, DeviceMonitor monitor,
            EventRouterImpl router, DeviceChangeHandler changeHandler, Callable<DeviceDriver> driverProvider,
            DeviceDriver startingDriver, DeviceInitializedCallback initializedCallback) {

        this.deviceId = deviceId;
        runLevel = startingRunLevel;
        this.monitor = monitor;
        this.router = router;
        this.changeHandler = changeHandler;
        this.driverProvider = driverProvider;
        this.initializedCallback = initializedCallback;

        // May be null, in which case the first run calls the provider.
        driver.set(startingDriver);
    }

    /**
     * An already-supplied driver skips the provider call in runTask, so the listeners, eventing
     * and monitoring are set up here instead.
     */
    public void beforeStart() {
        if (isInitialized()) {
            initializedCallback.deviceInitialized(deviceId, driver.get());
            adjustEventsIfNecessary();
            adjustMonitorIfNecessary();
        }
    }
    
    public DriverRunLevel getRunLevel() {
        return runLevel;
    }

    public String getId() {
        return deviceId;
    }

    public void setRunLevel(DriverRunLevel runLevel) {
        // Only a real change of level triggers an immediate run.
        if (this.runLevel != runLevel) {
            this.runLevel = runLevel;
            // update the schedule to happen immediately
            runImmediately();
        }
    }

    @Override
    public boolean isInitialized() {
        DeviceDriver deviceDriver = driver.get();
        return deviceDriver != null;
    }

    @Override
    public DeviceDriver getDriver() {
        DeviceDriver deviceDriver = driver.get();
        if (deviceDriver != null) {
            return deviceDriver;
        } else {
            LOG.warn("Attempted to get driver when it has not been initialized yet");
            return null;
        }
    }

    protected void runTask() {
        try (Resource lock = driverLock.tryLock(10, TimeUnit.SECONDS)) {
            if (runLevel == DriverRunLevel.NONE) {
                // Events and monitoring are adjusted while the driver is still set, since
                // removeDriver is passed driver.get().
                adjustEventsIfNecessary();
                adjustMonitorIfNecessary();
                // Clearing before closing makes isInitialized report false from this point on.
                DeviceDriver deviceDriver = driver.getAndSet(null);
                if (deviceDriver != null) {
                    deviceDriver.close();
                }
                return;
            }
            try {
                if (!isInitialized()) {
                    driver.set(driverProvider.call());
                    failed = false;
                    failureCount = 0;
                    // The change handler and listeners hear only of a newly obtained driver, not
                    // of every run.
                    changeHandler.onUpdate(deviceId, driver.get(), true);
                    initializedCallback.deviceInitialized(deviceId, driver.get());
                }
                adjustMonitorIfNecessary();
                adjustEventsIfNecessary();
            } catch (UnAuthorizedException e) {
                LOG.info("Failed to init device because unable to authenticate device", e);
                failed = true;
                changeHandler.onDeviceFailedToInitialize(deviceId, true);
                // Authentication failures always wait 180 seconds and leave failureCount
                // unchanged, so they do not advance the back-off.
                rescheduleOwnNextRun(180);
            } catch (Exception e) {
                failed = true;
                // Only the first failure in a row logs a warning and tells the change handler, so
                // repeated failures do not flood the log. The failure count is reset once a
                // driver is obtained.
                if (failureCount == 0) {
                    LOG.warn("Failed to initialize device:", e);
                    changeHandler.onDeviceFailedToInitialize(deviceId, false);
                } else {
                    LOG.debug("Failed to initialize device (again):", e);
                }
                // Post-increment: the first failure switches on 0, so the waits are 30 seconds,
                // then 90 twice, then 180 twice.
                switch (failureCount++) {
                case 0:
                    // Retry after thirty seconds
                    rescheduleOwnNextRun(30);
                    break;
                case 1:
                case 2:
                    // then try again every 90 seconds for 2 more tries
                    rescheduleOwnNextRun(90);
                    break;
                case 3:
                case 4:
                    // then try again every 3 minutes for 2 more tries
                    rescheduleOwnNextRun(180);
                    break;
                // From the sixth consecutive failure on, no rescheduling is requested here.
                default:
                    // ignore
                }

            }
        }
    }

    private void adjustEventsIfNecessary() {
        if (Comparables.greaterThanOrEqualTo(runLevel, DriverRunLevel.EVENTS)) {
            if (!eventsOn) {
                LOG.info("Eventing for {}", deviceId);
                router.addDriver(deviceId, driver.get());
                eventsOn = true;
            }
        } else if (eventsOn) {
            LOG.info("Removing eventing for {}", deviceId);
            router.removeDriver(deviceId, driver.get());
            eventsOn = false;
        }
    }

    private void adjustMonitorIfNecessary() {
        if (Comparables.greaterThanOrEqualTo(runLevel, DriverRunLevel.MONITOR)) {
            if (!monitorOn) {
                LOG.info("Monitoring {}", deviceId);
                monitor.register(deviceId, driver.get());
                monitorOn = true;
            }
        } else if (monitorOn) {
            LOG.info("Removing monitoring for {}", deviceId);
            monitor.unregister(deviceId);
            monitorOn = false;
        }
    }

    @Override
    public void cancel() {
        // Captured before the steps below clear the reference, so the driver can still be closed
        // and unrouted.
        DeviceDriver deviceDriver = driver.get();
        // Each step is suppressed, so later steps still run if earlier ones throw; setting NONE
        // before the adjust calls makes them turn events and monitoring off.
        Suppressor.start()
            .doSuppressed(() -> super.cancel())
            .doSuppressed(driverLock::destroy)
            .doSuppressed(() -> waitForCompletion(1, TimeUnit.SECONDS))
            .conditionallyDoSuppressed(deviceDriver != null, () -> deviceDriver.close())
            .doSuppressed(() -> runLevel = DriverRunLevel.NONE)
            .conditionallyDoSuppressed(deviceDriver != null, this::adjustEventsIfNecessary)
            .doSuppressed(this::adjustMonitorIfNecessary)
            .doSuppressed(() -> driver.set(null))
            .suppress(LOG::info);
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    public int getFailureCount() {
        // Read without driverLock, so it may lag a run in progress.
        return failureCount;
    }

}
