package com.meldavik.vms.driver.management;

import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.vms.driver.management.api.DriverRunLevel;
import com.meldavik.vms.driver.management.api.ManagedDevice;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.tasks.AbstractTask;
import com.meldavik.vms.util.threading.AdvancedLock;
import com.meldavik.vms.vxs.api.event.StatusEvent;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagedDeviceImpl extends AbstractTask implements ManagedDevice {

    private static final Logger LOG = LoggerFactory.getLogger(ManagedDeviceImpl.class);

    private AtomicReference<DeviceDriver> driver = new AtomicReference<>();
    private DriverRunLevel runLevel;
    private DeviceMonitor monitor;
    private EventRouterImpl router;
    private final Callable<DeviceDriver> driverProvider;
    private final String deviceId;
    private boolean monitorOn = false;
    private boolean eventsOn = false;
    private int failureCount = 0;
    private EventManager eventConsumer;
    private AdvancedLock driverLock = new AdvancedLock();

    public ManagedDeviceImpl(String deviceId, DriverRunLevel startingRunLevel, DeviceMonitor monitor,
            EventRouterImpl router, EventManager eventConsumer, Callable<DeviceDriver> driverProvider,
            DeviceDriver startingDriver) {

        this.deviceId = deviceId;
        runLevel = startingRunLevel;
        this.monitor = monitor;
        this.router = router;
        this.eventConsumer = eventConsumer;
        this.driverProvider = driverProvider;

        driver.set(startingDriver);
    }

    /**
     * An already-supplied driver skips the provider call in runTask, so the online status,
     * eventing and monitoring are set up here instead.
     */
    public void beforeStart() {
        if (isInitialized()) {
            updateDeviceState(StatusEvent.Status.ONLINE);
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
            // Run level NONE closes and removes the driver; getAndSet makes sure only one caller
            // sees the driver and closes it.
            if (runLevel == DriverRunLevel.NONE) {
                DeviceDriver deviceDriver = driver.getAndSet(null);
                if (deviceDriver != null) {
                    deviceDriver.close();
                }
                return;
            }
            try {
                if (!isInitialized()) {
                    driver.set(driverProvider.call());
                    // ONLINE is published only when a new driver is obtained, not on every run.
                    updateDeviceState(StatusEvent.Status.ONLINE);
                }
                adjustMonitorIfNecessary();
                adjustEventsIfNecessary();
            } catch (UnAuthorizedException e) {
                LOG.info("Failed to init device because unable to authenticate device", e);
                // Authentication failures retry every 3 minutes and do not count toward the
                // failure count.
                rescheduleOwnNextRun(180);
            } catch (Exception e) {
                // Only the first failure in a row logs a warning and publishes OFFLINE, so
                // repeated failures do not flood the log or the event topic. The failure count is
                // never reset here, even after a driver is obtained.
                if (failureCount == 0) {
                    LOG.warn("Failed to initialize device:", e);
                    updateDeviceState(StatusEvent.Status.OFFLINE);
                } else {
                    LOG.debug("Failed to initialize device (again):", e);
                }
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
                // After the sixth failure no new run is scheduled here, so retrying depends on
                // whatever schedule the task already has.
                default:
                    // ignore
                }

            }
        }
    }

    private void updateDeviceState(StatusEvent.Status status) {
        StatusEvent event = StatusEvent.builder()
                .id(deviceId)
                .scope(StatusEvent.Scope.DEVICE)
                .status(status)
                .build();
        eventConsumer.addEvent(EventTopicEnum.INTERNAL_DIAGNOSTIC, event);
    }

    private void adjustEventsIfNecessary() {
        if (Comparables.greaterThanOrEqualTo(runLevel, DriverRunLevel.EVENTS)) {
            if (!eventsOn) {
                LOG.info("Eventing for {}", deviceId);
                // The event router and the monitor receive the driver held at that moment; both
                // are set up only once per on-switch.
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
        DeviceDriver deviceDriver = driver.get();
        // The order matters. The task is cancelled and the lock destroyed so runTask cannot start
        // again, the in-flight run gets up to 1 second to finish, and only then is the captured
        // driver closed. Each step is suppressed, so one failure does not skip the others.
        Suppressor.start()
            .doSuppressed(() -> super.cancel())
            .doSuppressed(driverLock::destroy)
            .doSuppressed(() -> waitForCompletion(1, TimeUnit.SECONDS))
            .conditionallyDoSuppressed(deviceDriver != null, () -> deviceDriver.close())
            .doSuppressed(() -> updateDeviceState(StatusEvent.Status.OFFLINE))
            .doSuppressed(() -> runLevel = DriverRunLevel.NONE)
            .conditionallyDoSuppressed(deviceDriver != null, this::adjustEventsIfNecessary)
            .doSuppressed(this::adjustMonitorIfNecessary)
            .doSuppressed(() -> driver.set(null))
            .suppress(LOG::info);
    }

    public int getFailureCount() {
        return failureCount;
    }

}
