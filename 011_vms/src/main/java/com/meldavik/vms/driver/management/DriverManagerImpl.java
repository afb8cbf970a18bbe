/*
 * Keeps one managed device wrapper per device id in a concurrent cache and answers driver, camera
 * and audio or video data source lookups from it, counting only wrappers whose driver is
 * initialized. Adding a device creates and initializes a driver through the factory manager,
 * probes it to fill the stored camera record and its data sources inside a read-write database
 * transaction, then caches the wrapper and schedules it as a repeating task. Updating a device
 * removes the cached wrapper and starts a new one; removal cancels the wrapper's task and posts a
 * REMOVED status event. Shell commands print cache statistics, drop the cache or force every
 * wrapper to run at once. The injected references must be set before activation, because start
 * builds the device monitor from the datastore, event manager and configuration.
 */
package com.meldavik.vms.driver.management;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DataSource;
import com.meldavik.camera.driver.api.DataSourceType;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.DriverNotFoundException;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.driver.management.api.DriverManagerControl;
import com.meldavik.vms.driver.management.api.DriverRunLevel;
import com.meldavik.vms.driver.management.api.ManagedDevice;
import com.meldavik.vms.driver.management.api.NoSuchDeviceException;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.XCastEnum;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.crypto.HashUtil;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.debug.OutputTable;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.osgi.CommandHandlerUtil;
import com.meldavik.vms.util.tasks.AbstractTask;
import com.meldavik.vms.util.tasks.TaskScheduler;
import com.meldavik.vms.util.threading.DeadlockMonitor;
import com.meldavik.vms.util.threading.ParallelUtil;
import com.meldavik.vms.vxs.api.config.JudiConfiguration;
import com.meldavik.vms.vxs.api.event.StatusEvent;
import com.meldavik.vms.vxs.db.types.CameraDeviceInfo;
import com.meldavik.vms.vxs.db.types.CredentialInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.felix.service.command.Descriptor;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DriverManagerImpl implements DriverManager, DriverManagerControl {
    /**
     * Thread count of the scheduler below, which runs every managed device task.
     */
    private static final int STARTUP_THREADPOOL_SIZE = 10;
    private static final Logger LOG = LoggerFactory.getLogger(DriverManagerImpl.class);

    private DataStore datastore;

    private DeviceDriverFactoryManager factoryManager;

    /**
     * Keyed by device id; entries are added only through putIfAbsent in
     * startManagedDeviceWithOrWithoutDriver and removed only in removeManagedDevice, so at most
     * one wrapper exists per id.
     */
    private Map<String, ManagedDeviceImpl> driverCache = new ConcurrentHashMap<>();

    private EventManager eventManager;
    private DeviceMonitor monitor;
    private EventRouterImpl eventRouter;
    private JudiConfiguration judiConfig;

    /**
     * Each ManagedDeviceImpl is scheduled here as a repeating task; stop shuts the scheduler down.
     */
    private TaskScheduler scheduler = new TaskScheduler(
            STARTUP_THREADPOOL_SIZE,
            "DriverCacheScheduler");
    /**
     * Handle for the registered shell commands, closed in stop.
     */
    private Resource dcsHandler;

    @Reference
    public void setDatastore(DataStore datastore) {
        this.datastore = datastore;
    }

    @Reference
    public void setFactoryManager(DeviceDriverFactoryManager factoryManager) {
        this.factoryManager = factoryManager;
    }

    @Reference
    protected void setEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
        // The event router exists only once this reference is injected; every wrapper receives it
        // and stop relies on it being set.
        this.eventRouter = new EventRouterImpl(eventManager);
    }

    @Reference
    public void setJudiConfig(JudiConfiguration config) {
        this.judiConfig = config;
    }

    @Activate
    public synchronized void start() {
        // Every wrapper started later receives this monitor, so devices should only be added after
        // activation.
        monitor = new DeviceMonitor(eventManager, datastore, judiConfig);
        monitor.start();
        // Exposes the dcs, dmdrl and dmffr methods below as shell commands in the meldavik scope.
        dcsHandler = CommandHandlerUtil.registerHandler(this, "meldavik", new String[]{"dcs", "dmdrl", "dmffr"});
    }

    @Deactivate
    public void stop() {
        // The monitor and router are stopped and the scheduler halted before the cached devices
        // are cancelled; the cache entries themselves are left in place.
        monitor.stop();
        eventRouter.stop();
        scheduler.shutdownNow();
        dcsHandler.close();
        ParallelUtil.doForEachParallel(driverCache.values().stream(), ManagedDeviceImpl::cancel, 2);
    }

    @Override
    public Optional<DeviceDriver> getDriverFromDeviceId(String deviceId) {
        LOG.debug("Getting driver for {}", deviceId);
        // Empty both when no wrapper exists for the id and when the wrapper has not yet got an
        // initialized driver.
        return Optional.ofNullable(driverCache.get(deviceId))
                .filter(ManagedDevice::isInitialized)
                .map(ManagedDevice::getDriver);
    }

    /**
     * Linear scan comparing the string form of each driver UUID; the first match wins and an
     * unknown id gives empty.
     */
    public Optional<DriverDescription> getDriverDescription(String driverId) {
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
     * Builds and initializes a driver without touching the cache. If init fails, the driver is
     * closed before the exception leaves, so callers only ever receive an initialized driver.
     */
    private DeviceDriver createNewDriver(final InetAddress addr, final Optional<String> userNameOpt,
                                  final Optional<String> passwordOpt,  final Optional<UUID> driverUUIDOpt,
                                  String deviceId)
            throws DeviceNotSupportedException {
        LOG.info("Creating new driver at {} : {}", addr, deviceId);
        Optional<Credentials> credentials = Optional.empty();
        if (userNameOpt.isPresent()) {
            // Credentials are built only when a user name is given; a missing password then
            // becomes the empty string.
            credentials = Optional.of(new Credentials(userNameOpt.get(), passwordOpt.orElse("")));
        }

        // The placeholder driver id is passed on as an empty Optional, the same as giving no
        // driver id at all.
        Optional<UUID> realDriverOpt = driverUUIDOpt.filter(d -> !d.equals(DriverManager.PLACEHOLDER_DRIVER_ID));

        DeviceDriver driver = factoryManager.getDeviceDriver(addr, credentials, realDriverOpt);
        // init runs under a five-minute DeadlockMonitor timer that try-with-resources closes when
        // init returns or throws.
        try (Resource timer = DeadlockMonitor.startTimer(5, TimeUnit.MINUTES)) {
            driver.init();
        } catch (UnAuthorizedException e) {
            LOG.warn("Failed to authenticate driver for device {}", deviceId);
            driver.close();
            sendDriverEvent("event", StatusEvent.builder()
                    .id(deviceId)
                    .scope(StatusEvent.Scope.DEVICE)
                    .status(StatusEvent.Status.UNAUTHENTICATED)
                    .build());
            throw e;
        } catch (Exception e) {
            LOG.warn("Failed to initialize driver for device", e);
            driver.close();
            // Every other init failure is wrapped, so callers see only DeviceNotSupportedException
            // or the authentication error.
            throw new DeviceNotSupportedException(e);
        }
        // The preference is read from the local recorder record; if the driver rejects it, the
        // failure is only logged and the driver is still returned.
        try {
            driver.setTransportPreference(getTransportPreference());
        } catch (Exception ex) {
            LOG.error("Driver threw exception while setting transport preference", ex);
        }
        LOG.debug("Created driver {}", driver);

        return driver;
    }

    /**
     * Requires a CameraDeviceInfo already stored under deviceId, otherwise Preconditions throws
     * IllegalArgumentException. The rollback action closes the new driver if anything throws
     * before tx.end(). The returned list is the freshly probed one, even when stored data sources
     * were reused.
     */
    public List<DataSourceInfo> addNewDevice(final InetAddress addr, final Optional<String> userNameOpt,
                                             final Optional<String> passwordOpt, final Optional<String> driverIdOpt,
                                             String deviceId, DriverRunLevel initialRunLevel)
            throws DeviceNotSupportedException {

        DeviceDriver driver = createNewDriver(addr, userNameOpt, passwordOpt, driverIdOpt.map(UUID::fromString),
                deviceId);

        try (Transaction<RuntimeException> tx = Transaction.begin().registerRollbackAction(driver::close)) {
            try (DbTransaction transaction = datastore.beginReadWriteTransaction()) {

                Optional<CameraDeviceInfo> cameraOpt = datastore.getById(CameraDeviceInfo.class, deviceId);
                Preconditions.checkArgument(cameraOpt.isPresent(), "Did not find expected camera");
                CameraDeviceInfo camera = cameraOpt.get();

                List<DataSourceInfo> datasources = probeDevice(camera, driver);

                // Collectors.toMap throws IllegalStateException if the probe yields two data
                // sources with the same id.
                Map<String, DataSourceInfo> dataSources = datasources.stream()
                        .collect(Collectors.toMap(DataSourceInfo::getId, Function.identity()));

                // Only stored rows whose ids match the probed ids are read; stored data sources of
                // this camera with other ids are left untouched.
                List<DataSourceInfo> existingDataSources =
                        datastore.readAll(DataSourceInfo.class, DataSourceInfo.Field.ID.isIn(dataSources.keySet()));

                // With no match every probed source is inserted. Otherwise the stored rows are
                // re-parented and reused and only the missing ids are inserted; for example probed
                // {a, b, c} with stored {a} keeps the stored a and inserts b and c.
                if (existingDataSources.isEmpty()) {
                    datasources.forEach(datastore::insert);
                } else {
                    existingDataSources.forEach(dataSource -> dataSource.setParent(camera));
                    List<DataSourceInfo> realDataSources = new ArrayList<>(existingDataSources);

                    // Reuse the stored data sources and insert only the ones not stored yet
                    Set<String> existingIds = existingDataSources.stream().map(DataSourceInfo::getId)
                            .collect(Collectors.toSet());
                    for (String newId: Sets.difference(dataSources.keySet(), existingIds)) {
                        DataSourceInfo ds = dataSources.get(newId).setParent(camera);
                        datastore.insert(ds);
                        realDataSources.add(ds);
                    }

                    // The rebuilt map, holding the stored rows where they exist, is what
                    // refreshDefaultAssociations receives below.
                    dataSources = realDataSources.stream()
                            .collect(Collectors.toMap(DataSourceInfo::getId, Function.identity()));
                }

                // The device name is filled in only when the camera has no name or an empty one,
                // so a name set by the user is kept.
                if (camera.getName().orElse("").isEmpty()) {
                    camera.setName(driver.getDeviceInformation().getDeviceName());
                }
                // Without a user name the credential stays null and the camera's credential is set
                // to null; with one, both the password and its PBKDF2 hash are stored.
                CredentialInfo credential = null;
                if (userNameOpt.isPresent()) {
                    credential = CredentialInfo.builder()
                            .device(camera)
                            .username(userNameOpt.get())
                            .password(passwordOpt.orElse(null))
                            .passwordKey(passwordOpt.map(HashUtil::getPBKDF2Hash).orElse(null))
                            .build();
                }
                camera.setCredential(credential);

                monitor.refreshAlarmState(driver, camera);
                monitor.refreshRelayState(driver, camera);
                monitor.refreshDefaultAssociations(driver, dataSources);

                // The database changes are committed before the managed device starts, so the
                // stored records are in place by the time its task first runs.
                transaction.commitAndClose();

                // Hands over the already-initialized driver, so the task's first run is delayed 60
                // seconds instead of running at once; if a wrapper for the id already exists, this
                // driver is closed instead.
                startManagedDeviceWithOrWithoutDriver(deviceId, initialRunLevel, driver.getDriverId(),
                        addr, userNameOpt, passwordOpt, driver);
                // Ending the transaction marks success, so the rollback action that closes the
                // driver does not run.
                tx.end();
                return datasources;
            }
        }
    }

    /**
     * Copies the driver's device information onto the camera record, marks it ONLINE and removes
     * the UNAUTHENTICATED status. A driver device type of CAMERA maps to CAMERA and every other
     * type to ENCODER; the hardware flag is true only for one exact vendor string. The record is
     * changed in memory only, and the returned sources include audio according to the recordAudio
     * setting.
     */
    public List<DataSourceInfo> probeDevice(CameraDeviceInfo camera, DeviceDriver driver)
            throws DeviceNotSupportedException {
        camera.setDriver(driver.getDriverId())
                .setDriverDeviceId(driver.getDeviceInformation().getId())
                .setEdgeEnabled(driver.getEdgeStorage().isPresent())
                .setModel(driver.getDeviceInformation().getModelNumber())
                .setVendor(driver.getDeviceInformation().getVendor())
                .setMeldavikHardware(driver.getDeviceInformation().getVendor().equals("Meldavik"))
                .setVersion(driver.getDeviceInformation().getFirmwareVersion())
                .setSerial(driver.getDeviceInformation().getSerialNumber())
                .setState(DeviceStateEnum.ONLINE)
                .removeStatus(DeviceStatusEnum.UNAUTHENTICATED)
                .setType(driver.getDeviceInformation().getDeviceType() == DeviceTypeEnum.CAMERA
                        ? com.meldavik.vms.serenity.types.DeviceTypeEnum.CAMERA
                        : com.meldavik.vms.serenity.types.DeviceTypeEnum.ENCODER);

        return DataSourceHelper.buildDataSources(camera, driver, judiConfig.recordAudio());
    }

    /**
     * The data source id is split into an entity id and a type. For video, the camera must be
     * found on an online driver and itself be online, and the index must be below the stream
     * count, so number 2 with two streams throws. For audio, the first enabled input with a
     * matching id is used under the same index rule. Any other type throws.
     */
    @Override
    public DataSource findDataSourceForIdAndNumber(String deviceId, String dataSourceId, int dataSourceNumber)
            throws DriverNotFoundException, NoSuchDeviceException {

        Pair<String, DataSourceType> idAndType = DataSourceHelper.parseDataSourceId(dataSourceId);
        if (idAndType.getRight() == DataSourceType.VIDEO) {
            return getCameraByIds(dataSourceId, deviceId)
                    .filter(c -> c.isOnline())
                    .map(CameraDevice::getVideoDataSources)
                    .filter(list -> list.size() > dataSourceNumber)
                    .map(list -> list.get(dataSourceNumber))
                    .orElseThrow(() -> new NoSuchDeviceException("Data source not found"));
        } else if (idAndType.getRight() == DataSourceType.AUDIO) {
            return getDriverFromDeviceId(deviceId)
                    .filter(DeviceDriver::isOnline)
                    .map(d -> d.getAudioInputDevices().stream())
                    .orElse(Stream.empty())
                    .filter(AudioInputDevice::isEnabled)
                    .filter(a -> a.getId().equals(idAndType.getLeft()))
                    .filter(a -> a.getDataSources().size() > dataSourceNumber)
                    .findAny()
                    .map(a -> a.getDataSources().get(dataSourceNumber))
                    .orElseThrow(() -> new NoSuchDeviceException("Data source not found"));
        } else {
            throw new NoSuchDeviceException("Data source not found");
        }
    }

    /**
     * Unlike the single lookup above, the audio branch returns an empty list instead of throwing
     * when the driver is offline or no enabled input matches; the video branch still throws when
     * the camera is missing or offline.
     */
    @Override
    public List<DataSource> findDataSourcesForId(String deviceId, String dataSourceId) throws NoSuchDeviceException {
        Pair<String, DataSourceType> idAndType = DataSourceHelper.parseDataSourceId(dataSourceId);
        if (idAndType.getRight() == DataSourceType.VIDEO) {
            return getCameraByIds(dataSourceId, deviceId)
                    .filter(c -> c.isOnline())
                    .map(d -> d.getVideoDataSources().stream())
                    .orElseThrow(() -> new NoSuchDeviceException("Data source not found"))
                    .collect(Collectors.toList());
        } else if (idAndType.getRight() == DataSourceType.AUDIO) {
            return getDriverFromDeviceId(deviceId)
                    .filter(DeviceDriver::isOnline)
                    .map(d -> d.getAudioInputDevices().stream())
                    .orElse(Stream.empty())
                    .filter(AudioInputDevice::isEnabled)
                    .filter(a -> a.getId().equals(idAndType.getLeft()))
                    .flatMap(a -> a.getDataSources().stream())
                    .collect(Collectors.toList());
        } else {
            throw new NoSuchDeviceException("Data source not found");
        }
    }

    /**
     * The left part of the parsed data source id is the camera id; the first camera of an online,
     * initialized driver with that id is returned.
     */
    public Optional<CameraDevice> getCameraByIds(String dataSourceId, String deviceId) {
        Optional<DeviceDriver> driver = getDriverFromDeviceId(deviceId);

        if (driver.isPresent() && driver.get().isOnline()) {
            String cameraId = DataSourceHelper.parseDataSourceId(dataSourceId).getLeft();
            for (CameraDevice camera : driver.get().getCameraDevices()) {
                if (camera.getId().equals(cameraId)) {
                    return Optional.of(camera);
                }
            }
        }
        // Logged for every empty result, including an online driver that has no matching camera.
        LOG.debug("Unable to get driver for device {}", deviceId);

        return Optional.empty();
    }

    /**
     * Each removal cancels the wrapper and posts a REMOVED event; nothing is restarted here.
     */
    public synchronized void dropCache() {
        driverCache.keySet().forEach(this::removeManagedDevice);
    }

    @Override
    public void setTransportPreference(TransportPreference transportPreference) {
        // Wrap this so we don't ignore / crash on one driver failing
        Suppressor.start()
        .doSuppressedForEach(driverCache.values(), entry -> {
            // Uninitialized wrappers are skipped; drivers created later read their preference from
            // the recorder record in createNewDriver, not from this argument.
            if (entry.isInitialized()) {
                entry.getDriver().setTransportPreference(transportPreference);
            }
        }).suppress(LOG::error);
    }

    /**
     * The new driver is created and initialized first, so a bad address or credential throws while
     * the existing wrapper is still cached; only after success is it replaced by one holding the
     * tested driver at the INIT run level.
     */
    public synchronized void testConfigurationThenUpdateDevice(String deviceId, InetAddress addr,
                                                  Optional<String> userNameOpt, Optional<String> passwordOpt, UUID driverId)
            throws DeviceNotSupportedException {

        DeviceDriver driver = createNewDriver(addr, userNameOpt, passwordOpt, Optional.of(driverId), deviceId);

        removeManagedDevice(deviceId);
        startManagedDeviceWithOrWithoutDriver(deviceId, DriverRunLevel.INIT, driverId,
                addr, userNameOpt, passwordOpt, driver);
    }

    /**
     * Unlike the tested variant, the old wrapper is removed first and the new one starts without a
     * driver, so its task is scheduled with no initial delay.
     */
    public synchronized void updateDevice(String deviceId, InetAddress addr,
            Optional<String> userNameOpt, Optional<String> passwordOpt, UUID driverId)
            throws DeviceNotSupportedException {
        removeManagedDevice(deviceId);
        startManagedDevice(deviceId, DriverRunLevel.INIT, driverId, addr, userNameOpt, passwordOpt);
    }

    /**
     * False when no initialized driver exists for the device; otherwise checks the ids
     * DataSourceHelper lists for the driver, with its flag set to true.
     */
    public boolean isOnline(String deviceId, String dataSourceId) {
        return getDriverFromDeviceId(deviceId)
                .map(d -> DataSourceHelper.getDataSourceIds(d, true).contains(dataSourceId))
                .orElse(Boolean.FALSE);
    }

    /**
     * Uses the xcast setting of the local recorder record, falling back to UNICAST when there is
     * none, and converts it by name; a datastore error gives DEFAULT instead.
     */
    private TransportPreference getTransportPreference() {
        try {
            XCastEnum xcast = datastore.readOne(RecorderDeviceInfo.class,
                    RecorderDeviceInfo.Field.LOCAL.isEqualTo(true))
                    .map(RecorderDeviceInfo::getXcast)
                    .orElse(XCastEnum.UNICAST);
            return TransportPreference.fromString(xcast.toString());
        } catch (DataStoreException e) {
            LOG.warn("Exception thrown while fetching transport preference", e);
            return TransportPreference.DEFAULT;
        }
    }

    /*
     * Command Functions
     */
    @Descriptor("Driver cache stats")
    public void dcs() {
        // Initialized wrappers go to the first table with driver details; uninitialized ones go to
        // the second table with their failure count and time until the next try.
        OutputTable table = new OutputTable.Builder()
                .header("Driver Manager Stats")
                .column("Id").column("Driver").column("Model").column("Vendor").column("Type")
                .column("Online").column("Runlevel")
                .build();

        OutputTable table2 = new OutputTable.Builder()
                .header("Driver Addition Tasks")
                .column("Id").column("Failures")
                .column("Next Try")
                .build();

        driverCache.forEach((k, m) -> {
            if (m.isInitialized()) {
                DeviceDriver v = m.getDriver();
                table.addRow(k, v.getClass().getSimpleName(),
                        v.getDeviceInformation().getModelNumber(),
                        v.getDeviceInformation().getVendor(),
                        v.getDeviceInformation().getDeviceType(),
                        v.isOnline(), m.getRunLevel());
            } else {
                table2.addRow(m.getId(), m.getFailureCount(), AutoScale.duration(m.getTimeUntilNextRun()));
            }
        });

        table.print(System.out::println);
        System.out.println();
        table2.print(System.out::println);
    }

    @Descriptor("Extended driver cache stats for a device")
    public void dcs(String deviceId) {
        // An unknown device id prints nothing.
        if (driverCache.containsKey(deviceId)) {
            ManagedDeviceImpl m = driverCache.get(deviceId);
            if (!m.isInitialized()) {
                System.out.printf("Device %s is not initialized%n", deviceId);
                return;
            }
            OutputTable table = new OutputTable.Builder()
                    .header("Driver Manager Stats")
                    .column("Device Id").column("Driver").column("Camera Id").column("Online").column("Type")
                    .column("# Streams")
                    .build();

            DeviceDriver d = m.getDriver();
            if(d.isOnline()) {
                d.getCameraDevices()
                        .forEach(c -> table.addRow(deviceId, d.getClass().getSimpleName(), c.getId(), c.isOnline(),
                                "Video", c.getVideoDataSources().size()));

                d.getAudioInputDevices()
                        .forEach(a -> table.addRow(deviceId, d.getClass().getSimpleName(), a.getId(), a.isEnabled(),
                                "Audio", a.getDataSources().size()));

                table.print(System.out::println);
            } else {
                System.out.printf("Device %s is not present%n", deviceId);
            }
        }
    }

    @Descriptor("Driver manager driver reload")
    public void dmdrl() {
        this.dropCache();
    }

    @Descriptor("Force retry of failed driver loading")
    public void dmffr() {
        // Every cached wrapper is run at once, whether or not its driver is already initialized.
        driverCache.values().forEach(AbstractTask::runImmediately);
    }

    public Set<String> getManagedDeviceIds() {
        // A snapshot copy, so later cache changes do not show through the returned set.
        return ImmutableSet.copyOf(driverCache.keySet());
    }

    public Optional<ManagedDevice> getManagedDevice(String deviceId) {
        return Optional.ofNullable(driverCache.get(deviceId));
    }

    /**
     * Does nothing for an unknown id, and then posts no event; otherwise the wrapper is cancelled
     * before REMOVED is posted.
     */
    public void removeManagedDevice(String deviceId) {
        Optional.ofNullable(driverCache.remove(deviceId)).ifPresent(md -> {
            md.cancel();
            sendDriverEvent("status", StatusEvent.builder()
                    .id(deviceId)
                    .status(StatusEvent.Status.REMOVED)
                    .scope(StatusEvent.Scope.DEVICE)
                    .build());
        });
    }

    @Override
    public ManagedDeviceImpl startManagedDevice(String deviceId, DriverRunLevel startingLevel,
                                                UUID driverId, InetAddress address,
                                                Optional<String> userName, Optional<String> password) {
        return startManagedDeviceWithOrWithoutDriver(deviceId, startingLevel, driverId,
                address, userName, password, null);
    }

    /**
     * The supplier captures the address, credentials and driver id so the wrapper can create a
     * driver later with the same settings; startingDriver may be null. The new wrapper's monitor
     * is held while it is published to the cache and scheduled.
     */
    private ManagedDeviceImpl startManagedDeviceWithOrWithoutDriver(String deviceId,
            DriverRunLevel startingLevel, UUID driverId, InetAddress address,
            Optional<String> userName, Optional<String> password, DeviceDriver startingDriver) {
        ManagedDeviceImpl md = new ManagedDeviceImpl(deviceId, startingLevel, monitor, eventRouter, eventManager,
                () -> this.createNewDriver(address, userName, password, Optional.of(driverId), deviceId),
                startingDriver);

        synchronized (md) {
            ManagedDeviceImpl old = driverCache.putIfAbsent(deviceId, md);
            if (old == null) {
                // The second logged value is true when no driver was handed over.
                LOG.info("Starting MD {} {}", deviceId, (startingDriver == null));
                // With no starting driver the task runs at once; with one it waits for the
                // 60-second initial delay.
                startManagedDeviceTask(md, startingDriver == null);
                return md;
            } else {
                // The handed-over driver will not be used by the existing wrapper, so it is closed
                // here.
                if (startingDriver != null) {
                    startingDriver.close();
                }
                // The run level only ever rises: the existing level is replaced by the greater of
                // it and the requested one.
                old.setRunLevel(Comparables.greaterOf(old.getRunLevel(), startingLevel));
                return old;
            }
        }
    }

    /**
     * beforeStart runs before scheduling; the task then runs after 0 or 60 seconds and every 300
     * seconds after that, and an ADDED status event is posted.
     */
    private void startManagedDeviceTask(ManagedDeviceImpl md, boolean immediate) {
        md.beforeStart();
        scheduler.scheduleTaskAtFixedRate(md, immediate ? 0 : 60, 300, TimeUnit.SECONDS);
        sendDriverEvent("status", StatusEvent.builder()
                .id(md.getId())
                .status(StatusEvent.Status.ADDED)
                .scope(StatusEvent.Scope.DEVICE)
                .build());
    }

    /**
     * Every event, whatever its type argument, is posted to the INTERNAL_DIAGNOSTIC topic.
     */
    private void sendDriverEvent(String type, StatusEvent event) {
        eventManager.addEvent(EventTopicEnum.INTERNAL_DIAGNOSTIC, event);
    }
}
