/*
 * Keeps one managed entry per device id in a concurrent cache and creates device drivers through
 * the factory manager. Each entry is scheduled as a recurring task on the maintenance scheduler,
 * and the entry builds its own driver through createNewDriver when it was started without one.
 * Data-source lookups go from device id to initialized driver, then to a camera, audio or metadata
 * device, then to a data source by index. Replacing a device follows a fixed order: build the new
 * driver, remove the old entry, notify the change handler, then start the new entry. A Transaction
 * closes the new driver if any step after its creation throws. Adding or removing an entry
 * publishes an ADDED or REMOVED status event on the internal diagnostic topic.
 */
package com.meldavik.vms.driver.management;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DataSource;
import com.meldavik.camera.driver.api.DataSourceType;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.camera.driver.api.DriverNotFoundException;
import com.meldavik.camera.driver.api.MetadataDataSource;
import com.meldavik.camera.driver.api.MetadataDevice;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.vms.configuration.api.ConfigStore;
import com.meldavik.vms.driver.management.api.DeviceChangeHandler;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.driver.management.api.DriverManagerControl;
import com.meldavik.vms.driver.management.api.DriverRunLevel;
import com.meldavik.vms.driver.management.api.EventRoutingHelper;
import com.meldavik.vms.driver.management.api.ManagedDevice;
import com.meldavik.vms.driver.management.api.NoSuchDeviceException;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.tasks.AbstractTask;
import com.meldavik.vms.util.tasks.TaskScheduler;
import com.meldavik.vms.util.test.PristineCleaning;
import com.meldavik.vms.util.threading.DeadlockMonitor;
import com.meldavik.vms.util.threading.KeyLocker;
import com.meldavik.vms.util.threading.ParallelUtil;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.api.event.StatusEvent;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both the lookup side (DriverManager) and the control side (DriverManagerControl) of
 * driver management. Its component lifecycle runs start on activation and stop on deactivation.
 */
@Component
public class DriverManagerImpl implements DriverManager, DriverManagerControl {

    private static final Logger LOG = LoggerFactory.getLogger(DriverManagerImpl.class);
    /**
     * Loaded once in the constructor, with a builder-made config passed alongside the key. Pool
     * sizes and the monitor are fixed from it, so later config changes have no effect until a new
     * instance is built.
     */
    private final DriverManagerConfig config;
    private DeviceDriverFactoryManager factoryManager;
    /**
     * Holds one entry per device id, including entries whose driver is not initialized yet.
     * Lookups filter those out with isInitialized.
     */
    private Map<String, ManagedDeviceImpl> driverCache = new ConcurrentHashMap<>();
    private EventManager eventManager;
    private DeviceMonitor monitor;
    private EventRouterImpl eventRouter;
    private TaskScheduler scheduler;
    private DeviceChangeHandler changeHandler;
    /**
     * Applied to each new driver in initDriver and pushed to initialized drivers by
     * setTransportPreference, so drivers created later pick up the latest value.
     */
    private TransportPreference transportPreference = TransportPreference.DEFAULT;
    /**
     * Per-device-id locks. The same instance is handed to the DeviceMonitor, so the monitor and
     * this class use one set of device locks.
     */
    private KeyLocker keyLocker = new KeyLocker();
    /**
     * Separate pool handed to the DeviceMonitor; the maintenance scheduler runs the managed-device
     * tasks and their cancellation.
     */
    private TaskScheduler refreshScheduler;
    /**
     * A concurrent set, so callbacks can be added or removed while
     * notifyListenersOfDeviceInitialized iterates it.
     */
    private Set<DeviceInitializedCallback> driverInitializationCallbacks = Collections.newSetFromMap(
        new ConcurrentHashMap<>());

    @Inject
    public DriverManagerImpl(DeviceDriverFactoryManager factoryManager,
        EventManager eventManager,
        DeviceChangeHandler changeHandler,
        ConfigStore configStore,
        EventRoutingHelper routingHelper) {
        // Must run first: both scheduler pool sizes and the DeviceMonitor are read from this
        // config.
        config = configStore.getConfig(DriverManagerConfig.class.getName(), DriverManagerConfig.builder().build());
        scheduler = new TaskScheduler(
            config.getMaintenanceThreadPoolSize(), "DriverMaintenanceScheduler");
        refreshScheduler = new TaskScheduler(
            config.getRefreshThreadPoolSize(), "DriverRefreshScheduler");
        this.factoryManager = factoryManager;
        this.eventManager = eventManager;
        this.changeHandler = changeHandler;
        // Built after refreshScheduler, because the monitor takes it as its scheduler.
        monitor = new DeviceMonitor(keyLocker, changeHandler, refreshScheduler, config);
        eventRouter = new EventRouterImpl(eventManager, routingHelper);
    }

    @Activate
    synchronized public void start() {
        // Exposes this object's @Command methods (dcs, dmdrl, dmffr) to the shell.
        CommandHandlerUtil.registerHandlers(this);
    }

    @Deactivate
    public void stop() {
        // The schedulers are shut down before entries are cancelled, so no task runs or is
        // rescheduled during cancellation. The cache itself is left populated.
        scheduler.shutdownNow();
        refreshScheduler.shutdownNow();
        eventRouter.stop();
        // Cancels every managed device with a parallelism of 2.
        ParallelUtil.doForEachParallel(
            driverCache.values().stream(),
            ManagedDeviceImpl::cancel,
            2
        );
    }

    @Override
    public Optional<DeviceDriver> getDriverFromDeviceId(String deviceId) {
        LOG.debug("Getting driver for {}", deviceId);
        // Returns empty both for an unknown id and for an entry whose driver has not been
        // initialized yet.
        Optional<DeviceDriver> driver = Optional.ofNullable(driverCache.get(deviceId))
            .filter(ManagedDevice::isInitialized)
            .map(ManagedDevice::getDriver);
        return driver;
    }

    public Optional<DriverDescription> getDriverDescription(String driverId) {
        // Linear scan in factory order. The string is compared to the description id's toString,
        // and the first match wins.
        for (DriverDescription driverDescription : factoryManager.getProvidedDriverDescriptions()) {
            if (driverId.equals(driverDescription.getDriverId().toString())) {
                return Optional.of(driverDescription);
            }
        }
        return Optional.empty();
    }

    public ImmutableList<DriverDescription> getProvidedDriverDescriptions() {
        return factoryManager.getProvidedDriverDescriptions();
    }

    /**
     * Create a brand new driver.
     *
     * @param initializationData driver configuration values
     * @param deviceId the id of the device at which this new instance is pointed
     * @return new driver
     * @throws DeviceNotSupportedException if external factory said driver was not supported
     */
    private DeviceDriver createNewDriver(DriverInitializationData initializationData, String deviceId)
        throws DeviceNotSupportedException {
        // Bounded wait of 15 seconds on this device's lock.
        try (Resource lock = keyLocker.tryLock(deviceId, 15, TimeUnit.SECONDS)) {
            Host host = initializationData.getHost();

            LOG.info("Creating new driver at {} : {}", host, deviceId);

            DeviceDriver driver = factoryManager.getDeviceDriver(host, initializationData);
            // If initialization fails, initDriver closes the driver and throws, so no
            // half-initialized driver reaches the caller.
            initDriver(driver, deviceId);
            LOG.debug("Created driver {}", driver);

            return driver;
        }
    }

    /**
     * Add a new driver with all the fixings. The created driver is closed again if starting its
     * managed device fails.
     */
    public DeviceDriver addNewDevice(DriverInitializationData initializationData,
        String deviceId, DriverRunLevel initialRunLevel) throws DeviceNotSupportedException {
        try (Resource lock = keyLocker.tryLock(deviceId, 5, TimeUnit.SECONDS)) {
            DeviceDriver createdDriver = createNewDriver(initializationData, deviceId);
            // The rollback closes the new driver if onUpdate or the start throws. tx.end() commits
            // it, so the driver stays open.
            try (Transaction<RuntimeException> tx = Transaction.begin()
                .registerRollbackAction(createdDriver::close)) {
                changeHandler.onUpdate(deviceId, createdDriver, true);
                startManagedDeviceWithOrWithoutDriver(deviceId, initialRunLevel, initializationData, createdDriver);
                tx.end();
                return createdDriver;
            }
        }
    }


    @Override
    public DataSource findDataSourceForIdAndNumber(String deviceId, String dataSourceId, int dataSourceNumber)
        throws DriverNotFoundException, NoSuchDeviceException {
        // The data-source id splits into a device-local id (left) and a type (right). The type
        // picks the branch and the left part is matched against device ids.
        Pair<String, DataSourceType> idAndType = DriverManager.parseDataSourceId(dataSourceId);
        if (idAndType.getRight() == DataSourceType.VIDEO) {
            // The index is bounds-checked with size > number. With two video sources, number 1
            // returns the second and number 2 throws NoSuchDeviceException.
            return getCameraByIds(dataSourceId, deviceId)
                .filter(CameraDevice::isOnline)
                .map(CameraDevice::getVideoDataSources)
                .filter(list -> list.size() > dataSourceNumber)
                .map(list -> list.get(dataSourceNumber))
                .orElseThrow(() -> new NoSuchDeviceException("Data source not found"));
        } else if (idAndType.getRight() == DataSourceType.AUDIO) {
            // Only enabled audio inputs of an online, initialized driver whose id equals the
            // parsed id are considered. A missing driver collapses to an empty stream and ends in
            // the exception.
            return getDriverFromDeviceId(deviceId).filter(DeviceDriver::isOnline)
                .map(d -> d.getAudioInputDevices().stream()).orElse(Stream.empty())
                .filter(AudioInputDevice::isEnabled)
                .filter(a -> a.getId().equals(idAndType.getLeft()))
                .filter(a -> a.getDataSources().size() > dataSourceNumber)
                .findAny()
                .map(a -> a.getDataSources().get(dataSourceNumber))
                .orElseThrow(() -> new NoSuchDeviceException("Data source not found"));
        } else if (idAndType.getRight() == DataSourceType.METADATA) {
            return getDriverFromDeviceId(deviceId).filter(DeviceDriver::isOnline)
                .map(d -> d.getMetadataDevices().stream()).orElse(Stream.empty())
                .filter((MetadataDevice m) -> m.getId().equals(idAndType.getLeft()))
                .filter(m -> m.getDataSources().size() > dataSourceNumber)
                .findAny()
                .map(m -> m.getDataSources().get(dataSourceNumber))
                .orElseThrow(() -> new NoSuchDeviceException("MetadataSource not found"));
        }
        // Reached only for a type with no branch above.
        throw new NoSuchDeviceException("Data source not found");
    }

    @Override
    public List<DataSource> findDataSourcesForId(String deviceId, String dataSourceId)
        throws NoSuchDeviceException {
        Pair<String, DataSourceType> idAndType = DriverManager.parseDataSourceId(dataSourceId);
        if (idAndType.getRight() == DataSourceType.VIDEO) {
            // For video, a missing or offline camera throws. The audio and metadata branches below
            // instead return an empty list when nothing matches.
            return getCameraByIds(dataSourceId, deviceId)
                .filter(CameraDevice::isOnline)
                .map(d -> d.getVideoDataSources().stream())
                .orElseThrow(() -> new NoSuchDeviceException("Data source not found"))
                .collect(Collectors.toList());
        } else if (idAndType.getRight() == DataSourceType.AUDIO) {
            return getDriverFromDeviceId(deviceId).filter(DeviceDriver::isOnline)
                .map(d -> d.getAudioInputDevices().stream()).orElse(Stream.empty())
                .filter(AudioInputDevice::isEnabled)
                .filter(a -> a.getId().equals(idAndType.getLeft()))
                .flatMap(a -> a.getDataSources().stream())
                .collect(Collectors.toList());
        } else if (idAndType.getRight() == DataSourceType.METADATA) {
            return getDriverFromDeviceId(deviceId).filter(DeviceDriver::isOnline)
                .map(d -> d.getMetadataDevices().stream()).orElse(Stream.empty())
                .filter(MetadataDevice::isEnabled)
                .filter((MetadataDevice m) -> m.getId().equals(idAndType.getLeft()))
                .flatMap(m -> m.getDataSources().stream())
                .collect(Collectors.toList());
        }

        throw new NoSuchDeviceException("Data source not found");
    }

    public Optional<CameraDevice> getCameraByIds(String dataSourceId, String deviceId) {
        Optional<DeviceDriver> driver = getDriverFromDeviceId(deviceId);

        if (driver.isPresent() && driver.get().isOnline()) {
            // The camera id is the left part of the parsed data-source id, matched exactly against
            // each camera of the driver.
            String cameraId = DriverManager.parseDataSourceId(dataSourceId).getLeft();

            for (CameraDevice camera : driver.get().getCameraDevices()) {
                if (camera.getId().equals(cameraId)) {
                    return Optional.of(camera);
                }
            }
        }
        // Also logged when the driver is online but has no camera with that id.
        LOG.debug("Unable to get driver for device {}", deviceId);

        return Optional.empty();
    }

    @PristineCleaning
    public synchronized void dropCache() {
        // Every entry goes through removeManagedDevice, so each one is set to NONE, cancelled on
        // the scheduler and announced as REMOVED. ConcurrentHashMap allows removing while its key
        // set is iterated.
        driverCache.keySet().forEach(this::removeManagedDevice);
    }

    @Override
    public void setTransportPreference(TransportPreference transportPreference) {
        // Stored before the loop so drivers initialized from now on also get the new value.
        this.transportPreference = transportPreference;
        // Entries without an initialized driver are skipped. Exceptions from the drivers go to
        // Suppressor and are passed to LOG.error rather than thrown to the caller.
        Suppressor.start().doSuppressedForEach(driverCache.values(), managedDevice -> {
            if (managedDevice.isInitialized()) {
                managedDevice.getDriver().setTransportPreference(transportPreference);
            }
        }).suppress(LOG::error);
    }


    /**
     * Test a set of configuration values against the device. If it works, then upgrade itself to this
     * new, working configuration.
     *
     * @param deviceId           device id
     * @param initializationData configuration values
     * @return the new driver created with these configuration values
     */
    public DeviceDriver testConfigurationThenUpdateDevice(String deviceId,
        DriverInitializationData initializationData) throws DeviceNotSupportedException {
        // The wait is longer than elsewhere because building the new driver below is the expensive
        // step.
        try (Resource lock = keyLocker.tryLock(deviceId, 1, TimeUnit.MINUTES)) {
            // first create the new driver, that's an expensive thing
            DeviceDriver driver = createNewDriver(initializationData, deviceId);
            try (Transaction<RuntimeException> tx = Transaction.begin()
                .registerRollbackAction(driver::close)) {
                // Read before removeManagedDevice, which sets the old entry to NONE. An unmanaged
                // device defaults to NONE.
                DriverRunLevel runLevel = getManagedDevice(deviceId)
                    .map(ManagedDevice::getRunLevel).orElse(DriverRunLevel.NONE);
                // From here a failure closes the new driver through the rollback, but the old
                // entry is already gone.
                removeManagedDevice(deviceId);
                changeHandler.onUpdate(deviceId, driver, true);
                startManagedDeviceWithOrWithoutDriver(deviceId, runLevel, initializationData, driver);
                tx.end();
            }
            return driver;
        }
    }

    public void updateDevice(String deviceId, DriverInitializationData initializationData)
        throws DeviceNotSupportedException {

        try (Resource lock = keyLocker.tryLock(deviceId, 15, TimeUnit.SECONDS)) {
            // Unlike testConfigurationThenUpdateDevice, the old entry is removed before any new
            // driver exists. The new entry then builds its driver in its own task.
            ManagedDevice managedDevice = getManagedDevice(deviceId).orElse(null);
            DriverRunLevel runLevel = managedDevice != null ?
                managedDevice.getRunLevel() : DriverRunLevel.NONE;
            removeManagedDevice(deviceId);

            // An unmanaged device, or one at NONE, is only removed and not restarted.
            if (runLevel == DriverRunLevel.NONE) {
                return;
            }

            // No driver is passed, so startManagedDeviceTask schedules the entry with no delay and
            // it creates its driver right away.
            startManagedDeviceWithOrWithoutDriver(deviceId, runLevel, initializationData, null);
        }
    }

    /**
     * Interactive device cache stats.
     *
     * @param printWriter allows driver manager to write to console
     */
    public void dcs(ShellPrintWriter printWriter) {
        // Lists entries that have an initialized driver.
        OutputTable table = OutputTable.builder()
            .title("Driver Manager Stats")
            .columns("Id", "Driver", "Model", "Vendor", "Type", "Online", "Runlevel")
            .shellPrintWriter(printWriter)
            .build();

        // Lists entries still waiting for a driver, with their failure count and the time until
        // their next attempt.
        OutputTable table2 = OutputTable.builder()
            .title("Driver Addition Tasks")
            .columns("Id", "Failures", "Next Try")
            .shellPrintWriter(printWriter)
            .build();

        driverCache.forEach((k, m) -> {
            if (m.isInitialized()) {
                DeviceDriver v = m.getDriver();
                table.addRow(k,
                    v.getClass().getSimpleName(),
                    v.getDeviceInformation().getModelNumber(),
                    v.getDeviceInformation().getVendor(),
                    v.getDeviceInformation().getDeviceType(),
                    v.isOnline(),
                    m.getRunLevel()
                );
            } else {
                // Reports the entry's own id and failure count, since there is no driver to
                // describe.
                table2.addRow(m.getId(), m.getFailureCount(), AutoScale.duration(m.getTimeUntilNextRun()));
            }
        });
        table.print();
        printWriter.println("");
        table2.print();
    }

    /**
     * Interactive device cache stats.
     *
     * @param printWriter allows driver manager to write to console
     * @param deviceId    an optional parameter, will filter printing only for that device id
     */
    @Command(description = "Extended driver cache stats for a device", optionalParams = true)
    public void dcs(ShellPrintWriter printWriter, String deviceId) {
        // A null id shows the full two-table view, and an id not in the cache prints nothing.
        if (deviceId != null) {
            if (driverCache.containsKey(deviceId)) {
                ManagedDeviceImpl m = driverCache.get(deviceId);
                if (m.isInitialized()) {
                    OutputTable table = OutputTable.builder()
                        .title("Driver Manager Stats")
                        .columns("Device Id", "Driver", "Camera Id", "Online", "Type", "# Streams")
                        .shellPrintWriter(printWriter)
                        .build();
                    DeviceDriver d = m.getDriver();
                    if (d.isOnline()) {
                        // Only cameras and audio inputs are listed; metadata devices are not
                        // shown.
                        d.getCameraDevices().forEach(c -> {
                            table.addRow(deviceId,
                                d.getClass().getSimpleName(),
                                c.getId(),
                                c.isOnline(),
                                "Video",
                                c.getVideoDataSources().size()
                            );
                        });
                        d.getAudioInputDevices().forEach(a -> {
                            table.addRow(deviceId,
                                d.getClass().getSimpleName(),
                                a.getId(),
                                a.isEnabled(),
                                "Audio",
                                a.getDataSources().size()
                            );
                        });
                        table.print();
                    } else {
                        System.out.printf("Device %s is not present%n", deviceId);
                    }
                } else {
                    System.out.printf("Device %s is not initialized%n", deviceId);
                }
            }
        } else {
            dcs(printWriter);
        }

    }

    /**
     * Interactive driver reloading
     */
    @Command(description = "Driver manager driver reload")
    public void dmdrl() {
        // Every entry is removed and cancelled; nothing here starts them again.
        dropCache();
    }

    /**
     * Interactive device initializing force.
     *
     */
    @Command(description = "Force retry of failed driver loading")
    public void dmffr() {
        // Each ManagedDeviceImpl is an AbstractTask. Every entry is triggered now, whether or not
        // its driver is already initialized.
        driverCache.values().forEach(AbstractTask::runImmediately);
    }

    public Set<String> getManagedDeviceIds() {
        // Returns a snapshot, so later cache changes do not show in the returned set.
        return ImmutableSet.copyOf(driverCache.keySet());
    }

    public Optional<ManagedDevice> getManagedDevice(String deviceId) {
        return Optional.ofNullable(driverCache.get(deviceId));
    }

    public void removeManagedDevice(String deviceId) {
        // An unknown id is a no-op and sends no event.
        Optional.ofNullable(driverCache.remove(deviceId)).ifPresent(md -> {
            // The run level is set to NONE before cancellation is queued. Cancel runs on the
            // maintenance scheduler, so the caller does not wait for the driver to shut down.
            md.setRunLevel(DriverRunLevel.NONE);
            scheduler.execute((RunnableWithCatch) md::cancel);
            sendDriverEvent(StatusEvent.builder()
                .id(deviceId)
                .status(StatusEvent.Status.REMOVED)
                .scope(StatusEvent.Scope.DEVICE)
                .build());
        });
    }

    @Override
    public ManagedDeviceImpl startManagedDevice(
        String deviceId, DriverRunLevel startingLevel, DriverInitializationData initializationData) {
        // Locks the device, then starts an entry without a driver. If an entry already exists, it
        // is returned with the higher of the two run levels.
        try (Resource lock = keyLocker.tryLock(deviceId, 15, TimeUnit.SECONDS)) {
            return startManagedDeviceWithOrWithoutDriver(deviceId, startingLevel, initializationData, null);
        }
    }

    private void initDriver(DeviceDriver driver, String deviceId) {
        // Init runs under a five-minute DeadlockMonitor timer.
        try (Resource monitor = DeadlockMonitor.startTimer(5, TimeUnit.MINUTES)) {
            driver.init();
        } catch (UnAuthorizedException e) {
            LOG.warn("Failed to authenticate driver for device {}", deviceId);
            driver.close();
            throw e;
        } catch (Exception e) {
            LOG.warn("Failed to initialize driver for device", e);
            driver.close();
            throw new DeviceNotSupportedException(e);
        }
        // A failure to set the transport preference is only logged; the driver is still treated as
        // initialized.
        try {
            driver.setTransportPreference(this.transportPreference);
        } catch (Exception ex) {
            LOG.error("Driver threw exception while setting transport preference", ex);
        }
    }

    /**
     * Start managing a device by its id, or reuse the managed device already registered for it.
     *
     * @param deviceId            device id
     * @param startingLevel       what level to start the new driver entry at
     * @param initializationData  how to initialize this driver
     * @param startingDriver      optional driver to associate with this entry
     * @return the newly started managed device, or the one already registered for this id
     */
    private ManagedDeviceImpl startManagedDeviceWithOrWithoutDriver(String deviceId, DriverRunLevel startingLevel,
                                                                    DriverInitializationData initializationData, DeviceDriver startingDriver) {
        // The candidate entry is built before the cache is checked. Its supplier lets the entry
        // call createNewDriver with the same initialization data whenever it has to build a
        // driver.
        ManagedDeviceImpl md = new ManagedDeviceImpl(deviceId, startingLevel, monitor, eventRouter, changeHandler,
            () -> createNewDriver(initializationData, deviceId), startingDriver,
            this::notifyListenersOfDeviceInitialized);
        // The new entry's monitor is held while it is published and scheduled. Code that
        // synchronizes on the entry waits until startManagedDeviceTask has finished.
        synchronized (md) {
            // putIfAbsent makes the first registration for an id win when callers race.
            ManagedDeviceImpl old = driverCache.putIfAbsent(deviceId, md);
            if (old == null) {
                LOG.info("Starting MD {} {}", deviceId, (startingDriver == null));
                startManagedDeviceTask(md, startingDriver == null);
                return md;
            } else {
                // The existing entry wins, so the supplied driver would otherwise be left open.
                if (startingDriver != null) {
                    startingDriver.close();
                }
                // keep the higher of the existing and the requested run level
                old.setRunLevel(Comparables.greaterOf(old.getRunLevel(), startingLevel));
                return old;
            }
        }
    }

    private void startManagedDeviceTask(ManagedDeviceImpl md, boolean immediate) {
        // beforeStart runs before the task is scheduled.
        md.beforeStart();
        // With no driver the first run has no delay, so the driver is created right away. A
        // supplied driver is already initialized, so the first run waits 60 seconds. Runs then
        // repeat every 300 seconds.
        scheduler.scheduleTaskAtFixedRate(md,
            immediate ? 0 : 60,
            300,
            TimeUnit.SECONDS);

        sendDriverEvent(StatusEvent.builder()
            .id(md.getId())
            .status(StatusEvent.Status.ADDED)
            .scope(StatusEvent.Scope.DEVICE)
            .build());
    }

    private void sendDriverEvent(StatusEvent event) {
        eventManager.addEvent(EventTopicEnum.INTERNAL_DIAGNOSTIC, event);
    }

    @Override
    public void refreshDevice(String deviceId) {
        // An unknown id is ignored. A known one is handed to the monitor for an immediate refresh.
        getManagedDevice(deviceId).ifPresent(device -> monitor.refreshImmediately(deviceId, device));
    }

    public Optional<DeviceDriver> probeDevice(List<DiscoveredDevice> discoveredDevice,
        DriverInitializationData initializationData) {
        // The result is neither initialized here nor put in the cache.
        return factoryManager.tryCreateDeviceDriver(discoveredDevice, initializationData);
    }

    public void manageDevice(String id, DriverRunLevel runLevel, DriverInitializationData initializationData,
        DeviceDriver driver) {
        // Takes no device lock, unlike startManagedDevice. The given driver is closed if the id is
        // already managed.
        startManagedDeviceWithOrWithoutDriver(id, runLevel, initializationData, driver);
    }

    public Optional<DeviceDriver> getDriverByUris(DriverInitializationData initializationData) {

        // Fails with IllegalArgumentException unless endpoints are present and non-empty.
        Preconditions.checkArgument(initializationData.getEndpoints().isPresent()
            && !initializationData.getEndpoints().get().isEmpty());
        try {
            // The driver is returned without initDriver and without caching. Any factory exception
            // yields an empty result.
            return Optional.ofNullable(factoryManager.getDeviceDriver(initializationData.getHost(),
                initializationData));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    public Resource listenForDeviceInitializedEvents(DeviceInitializedCallback initializationCallback) {
        // A set, so registering the same callback twice keeps a single entry.
        driverInitializationCallbacks.add(initializationCallback);
        // Closing the returned Resource unregisters the callback.
        return () -> driverInitializationCallbacks.remove(initializationCallback);
    }

    private void notifyListenersOfDeviceInitialized(String deviceId, DeviceDriver driver) {
        // Passed to every entry as its initialization notifier. A throwing callback is logged at
        // warn and does not propagate to the entry.
        Suppressor.start()
            .doSuppressedForEach(driverInitializationCallbacks,
                callback -> callback.deviceInitialized(deviceId, driver)
            ).suppress(LOG::warn);
    }
}
