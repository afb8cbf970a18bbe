/*
 * Keeps per-data-source caches of camera PTZ patterns and presets for the VXPRO product, so that
 * reads can skip a round trip to the camera. On activation it refreshes every enabled, PTZ-capable
 * data source of a non-deleted device, once at once and then every 10 minutes. It also listens for
 * status events, so a data source or device that comes online or is added is fetched straight
 * away. Fetches run as tasks on the scheduler and write two concurrent maps keyed by data source
 * id. getPatterns and getPresets check the camera first, then serve the cache or fall back to a
 * live query, and invalidate or invalidateAll drop entries.
 */
package com.meldavik.vms.serenity.handler.ptz;

import static com.meldavik.vms.serenity.handler.common.Preconditions.checkCondition;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkIsPresent;
import static com.meldavik.vms.serenity.handler.common.Preconditions.serenityErrorThrower;
import static com.meldavik.vms.util.expressions.Query.and;
import static com.meldavik.vms.vxs.db.types.DataSourceInfo.Field.ENABLED;
import static com.meldavik.vms.vxs.db.types.DataSourceInfo.Field.PARENT;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.PTZPreset;
import com.meldavik.vms.serenity.handler.ptz.CachedPtzPatternsAndPresets.CachedPtzPattern;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.util.tasks.TaskScheduler;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.api.event.StatusEvent;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = PtzPatternsAndPresetsPrefetch.class)
public class PtzPatternsAndPresetsPrefetch {

    private static final Logger LOG = LoggerFactory.getLogger(PtzPatternsAndPresetsPrefetch.class);

    private DriverManager driverManager;
    private DataStore dataStore;
    private TaskScheduler prefetchTasks;
    private ProductInformation productInformation;
    /**
     * Keyed by data source id alone; the device id is only used to find the camera.
     */
    private Map<String, List<CachedPtzPattern>> patternCache = new ConcurrentHashMap<>();
    private Map<String, List<PTZPreset>> presetCache = new ConcurrentHashMap<>();
    private EventManager eventManager;
    private String regId;

    @Inject
    public void bindDriverManager(DriverManager driverManager) {
        this.driverManager = driverManager;
    }

    @Inject
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Inject
    public void bindProductInformation(ProductInformation productInformation) {
        this.productInformation = productInformation;
    }

    @Inject
    public void bindEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    @Activate
    public void start() {
        // On other products the scheduler stays null and no listener is registered; getPatterns
        // and getPresets still work through their live fallback.
        if (productInformation.getProductType() == ProductInformation.ProductType.VXPRO) {
            LOG.debug("Starting PTZ preset and pattern prefetch");
            prefetchTasks = new TaskScheduler(3, "PtzPrefetch");
            // Initial delay 0, then a period of 10 minutes.
            prefetchTasks.scheduleAtFixedRate(this::triggerPrefetchForAll, 0, 10, TimeUnit.MINUTES);
            // The predicate admits only StatusEvent instances, so the cast in the handler cannot
            // fail for delivered events.
            regId = eventManager.register(
                EventTopicEnum.INTERNAL_DIAGNOSTIC,
                (t, e) -> handleEvent((StatusEvent)e),
                e -> e instanceof StatusEvent);
        } else {
            LOG.debug("PTZ preset and pattern prefetch is disabled for VXS");
        }
    }

    private void handleEvent(final StatusEvent event) {
        // Only ONLINE and ADDED statuses act, and of those only DATA_SOURCE and DEVICE scopes;
        // everything else is ignored. A data source event loads that one record and requires it to
        // be PTZ enabled and enabled. A device event takes all enabled data sources whose parent
        // is that device.
        switch (event.getStatus()) {
            case ONLINE:
            case ADDED:
                switch (event.getScope()) {
                    case DATA_SOURCE:
                        dataStore.getById(DataSourceInfo.class, event.getId()).filter(PtzPatternsAndPresetsPrefetch::isPtzEnabled)
                            .filter(DataSourceInfo::isEnabled).ifPresent(this::addPrefetchTask);
                        break;
                    case DEVICE:
                        dataStore.readAll(DataSourceInfo.class, and(
                            ENABLED.isEqualTo(true),
                            PARENT.join(DeviceInfo.Field.ID.isEqualTo(event.getId())))
                        ).stream().filter(PtzPatternsAndPresetsPrefetch::isPtzEnabled).forEach(this::addPrefetchTask);
                        break;
                }
        }
    }

    @Deactivate
    public void stop() {
        // The null check covers non-VXPRO runs, where start created nothing to stop or unregister.
        if (prefetchTasks != null) {
            prefetchTasks.shutdownNow();
            eventManager.unregister(regId);
        }
    }

    private void triggerPrefetchForAll() {
        dataStore.readAll(DataSourceInfo.class, and(
            ENABLED.isEqualTo(true),
            PARENT.join(DeviceInfo.Field.DELETED.isEqualTo(false)))
        ).stream().filter(PtzPatternsAndPresetsPrefetch::isPtzEnabled).forEach(this::addPrefetchTask);
    }

    /**
     * A data source is PTZ enabled when its camera reported any PTZ capability (as the data
     * source translator decides).
     */
    private static boolean isPtzEnabled(DataSourceInfo ds) {
        return !ds.getCapabilities().isEmpty();
    }

    private void addPrefetchTask(DataSourceInfo ds) {
        // Needs prefetchTasks, which exists only after start on VXPRO; the handler and periodic
        // task that call this are set up only then.
        prefetchTasks.execute((RunnableWithCatch) () -> prefetchDataSource(ds.getId(), ds.getParent().getId()));
    }

    private void prefetchDataSource(String dataSourceId, String deviceId) {
        final Optional<CameraDevice> cameraOpt = driverManager.getCameraByIds(dataSourceId, deviceId);
        // A missing or offline camera is skipped, and any earlier cache entry for it stays as it
        // was.
        if (!cameraOpt.isPresent() || !cameraOpt.get().isOnline()) {
            LOG.debug("Camera {} not online", dataSourceId);
            return;
        }
        final CameraDevice cameraDevice = cameraOpt.get();
        // Patterns and presets are gated separately, so a camera with presets but no patterns
        // fills only presetCache. Each put replaces the previous list.
        if (cameraDevice.getCapabilities().contains(Capabilities.GET_PTZ_PATTERNS)) {
            patternCache.put(dataSourceId, CachedPtzPatternsAndPresets.patterns(cameraDevice.getPTZController().getPTZPatterns()));
        }
        if (cameraDevice.getCapabilities().contains(Capabilities.GET_PTZ_PRESETS)) {
            presetCache.put(dataSourceId, cameraDevice.getPTZController().getPTZPresets());
        }
    }

    public List<CachedPtzPattern> getPatterns(final String deviceId, final String dataSourceId) {
        final CameraDevice cameraDevice = getCameraDevice(deviceId, dataSourceId);
        // Capability and online checks run even on a cache hit, so an offline camera fails here
        // despite cached data.
        checkCondition(cameraDevice.getCapabilities().contains(Capabilities.GET_PTZ_PATTERNS),
            Preconditions.NotFound, "Camera does not support PTZ Patterns");

        // On a cache miss the patterns are fetched live and returned without being stored; the
        // next prefetch fills the cache.
        return Optional.ofNullable(patternCache.get(dataSourceId))
            .orElseGet(() -> CachedPtzPatternsAndPresets.patterns(cameraDevice.getPTZController().getPTZPatterns()));
    }

    public List<PTZPreset> getPresets(final String deviceId, final String dataSourceId) {
        final CameraDevice cameraDevice = getCameraDevice(deviceId, dataSourceId);
        checkCondition(cameraDevice.getCapabilities().contains(Capabilities.GET_PTZ_PRESETS),
            Preconditions.NotFound, "Camera does not support PTZ Presets");

        return Optional.ofNullable(presetCache.get(dataSourceId))
            .orElseGet(cameraDevice.getPTZController()::getPTZPresets);
    }

    /**
     * Failure order: an empty data source id and then an empty device id give NotFound, while an
     * unknown or offline camera gives CAMERA_UNAVAILABLE.
     */
    public CameraDevice getCameraDevice(final String deviceId, final String dataSourceId) {
        checkCondition(!Strings.isNullOrEmpty(dataSourceId), Preconditions.NotFound, "Invalid Datasource");
        checkCondition(!Strings.isNullOrEmpty(deviceId), Preconditions.NotFound, "Invalid Device");
        final Optional<CameraDevice> cameraOpt = driverManager.getCameraByIds(dataSourceId, deviceId);
        final CameraDevice cameraDevice = checkIsPresent(cameraOpt,
            serenityErrorThrower(SerenityCode.CAMERA_UNAVAILABLE));
        checkCondition(cameraDevice.isOnline(), serenityErrorThrower(SerenityCode.CAMERA_UNAVAILABLE),
            "Camera is offline");
        return cameraDevice;
    }

    /**
     * Afterwards reads for this data source go to the camera until the next prefetch of it.
     */
    public void invalidate(String dataSourceId) {
        patternCache.remove(dataSourceId);
        presetCache.remove(dataSourceId);
    }

    public void invalidateAll() {
        patternCache.clear();
        presetCache.clear();
    }
}
