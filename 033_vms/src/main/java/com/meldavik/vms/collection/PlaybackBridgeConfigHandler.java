/*
 * Serves three REST calls under /system/{version}/gc: a GET that chooses the non-archive volume
 * with the most usable space for a requested share of all non-archive storage, and two DELETEs
 * that purge stored records. The GET loads the volume groups, saves each volume's FREE_SPACE value
 * (treated here as a buffer percentage), and tests every non-archive volume against the
 * requirement. It then retries with 5-second waits, and after the first miss it lowers the buffers
 * to free space. Its answer is stored in a saved PrimaryDataStorageConfig, so later calls return
 * that drive at once. The three per-request collections are filled and cleared inside one
 * synchronized call.
 */
package com.meldavik.vms.collection;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.UnmodifiableIterator;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.recorder.api.VolumeSnapshot;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataSourceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.ScriptResponseInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each endpoint needs VOLUME rights, and the DELETE handlers and helpers also check their own
 * resource types before writing.
 */
@Authorized(ResourceTypeEnum.VOLUME)
@Component
@Path(PlaybackBridgeConfigHandler.PATH)
public class PlaybackBridgeConfigHandler implements RestSingleton {
    public static final String PATH = "/system/{version}/gc";
    private static final String CONFIG_NAME = "com.meldavik.vms.collection.PrimaryDataStorageConfig";
    private static final String FORCE_GC_COLLECTION = "/force_collection";
    private static final String REMOVE_RECORDINGS = "/remove_rule_recordings";
    private static final String REMOVE_ASSIGNMENTS = "/remove_recorder_assignments";
    /**
     * Milliseconds slept between selection attempts while space is being freed.
     */
    private static final int GC_WAIT_TIME = 5000;
    private static final long BYTES_TO_GB = 1024 * 1024 * 1024;
    /**
     * Floor for any volume's required space, 30 × 2^30 bytes, applied in checkMinSpaceRequirement.
     */
    private static final long MIN_SPACE_REQUIRED = BYTES_TO_GB * 30L;
    private static final Logger LOG = LoggerFactory.getLogger(PlaybackBridgeConfigHandler.class);
    private VolumeManager volumeManager;
    private DataStore dataStore;
    private Authorization auth;
    /**
     * Original FREE_SPACE value per volume, captured by getAllVolumesSpace before anything is
     * changed, so resetBuffers can write it back.
     */
    private HashMap<VolumeInfo, Double> volumeBufferMap = new HashMap<>();
    /**
     * Group-to-volume snapshot loaded by getAllVolumesSpace; later loops in the same request read
     * this copy rather than asking the manager again.
     */
    private ImmutableListMultimap<VolumeGroupInfo, Volume> volumesMap;
    /**
     * Volumes that passed the space test, mapped to their available bytes; sortAndChooseBestVolume
     * picks the largest.
     */
    private Map<Volume, Double> availablePrimaryVolumes = new HashMap<>();

    @Inject
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Inject
    public void setVolumeManager(VolumeManager volumeManager) {
        this.volumeManager = volumeManager;
    }

    @Inject
    public void bindAuthorization(Authorization auth) {
        this.auth = auth;
    }

    @GET
    @Path(FORCE_GC_COLLECTION)
    @Produces("text/plain")
    public synchronized String getBestPrimaryVolume(
            @QueryParam("unlock_bookmarks") String unlockBookmarks,
            @QueryParam("volume_percentage") String volumePercentage) {

        String selectedDrive;
        // When no config has been saved yet, the builder defaults apply ("None", false), so the
        // selection runs.
        PrimaryDataStorageConfig config = checkDataStorageConfig();

        if (config.isHasUpdatedBuffers()) {
            selectedDrive = config.getPrimaryDataVolume();
            return selectedDrive;
        }

        Volume bestVolumeSelection = null;
        int loopIterationCount = 0;
        boolean needToResetBuffers = false;
        boolean shouldUnlockBookmarks = Boolean.parseBoolean(unlockBookmarks);
        double requestedPercent = Double.parseDouble(volumePercentage);
        // Only 0–100 inclusive is accepted; anything else becomes HTTP 400 before bookmarks or
        // buffers are touched.
        if (!(requestedPercent >= 0 && requestedPercent <= 100)) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        double dbVolumePercent = requestedPercent / 100;
        double accumulatedVolumeSpace = getAllVolumesSpace();
        // Example: 20% of 1000 GB of non-archive space gives a 200 GB share, which every candidate
        // volume must hold on top of its own buffer.
        double accRequiredVolumeSpace = accumulatedVolumeSpace * dbVolumePercent;
        double vxAccMinRequiredSpace = 0;

        LOG.debug("ACC Primary Volume Percent: {}%, Total Space of all Volumes: {}GB, ACC Primary Volume Required Space: {}GB",
                dbVolumePercent * 100, (long) accumulatedVolumeSpace / BYTES_TO_GB, accRequiredVolumeSpace / (double) BYTES_TO_GB);

        // Runs before the first space check, so space freed by removing bookmarks with files can
        // count on the first pass.
        if (shouldUnlockBookmarks) {
            deleteAllBookmarks();
        }

        // Retries until some non-archive volume qualifies. An exception or interrupt restores the
        // buffers, clears the maps and ends the request with an error.
        while (bestVolumeSelection == null) {
            try {
                loopIterationCount++;

                for (Map.Entry<VolumeGroupInfo, Volume> e : volumesMap.entries()) {
                    Volume volume = e.getValue();
                    VolumeSnapshot snapshot = volume.getSnapshot();
                    VolumeGroupInfo group = e.getKey();
                    VolumeInfo info = volume.getSnapshot().getVolumeInfo();

                    if (group.isArchive()) {
                        continue;
                    }

                    // A saved buffer of 0 is treated as 1%, so every volume keeps a nonzero buffer
                    // share.
                    double originalBuffer = volumeBufferMap.get(info) != 0 ? volumeBufferMap.get(info) : 1;
                    double vxVolumeSpace = getTotalVolumeSpace(snapshot);
                    // Example: a 500 GB volume with a 10% buffer gives 50 GB, so with a 200 GB
                    // share it needs 250 GB, or 30 GB if that sum is smaller.
                    double vxBufferSpace = vxVolumeSpace * (originalBuffer / 100);
                    double availableSpace = getAvailableSpace(snapshot);

                    // After the loop this holds the figure from the last non-archive volume
                    // visited, and that figure is what the buffer updates below use.
                    vxAccMinRequiredSpace = checkMinSpaceRequirement(accRequiredVolumeSpace + vxBufferSpace, vxVolumeSpace, info);
                    LOG.debug("availableSpace: {}GB, requiredVolumeSpace: {}GB, bufferSpace: {}GB,",
                            (availableSpace / BYTES_TO_GB), (vxAccMinRequiredSpace / BYTES_TO_GB), (vxBufferSpace / BYTES_TO_GB));

                    // Available space includes the volume's current buffer, so space held back as
                    // buffer still counts toward the requirement.
                    if (availableSpace >= vxAccMinRequiredSpace) {
                        availablePrimaryVolumes.put(volume, availableSpace);
                    }
                }

                bestVolumeSelection = sortAndChooseBestVolume();

                if (bestVolumeSelection == null) {
                    // Buffers are lowered only after the first failed pass; later passes just wait
                    // and re-measure. The flag is set before the write, so a failure partway
                    // through still leads to a restore.
                    if (loopIterationCount == 1) {
                        needToResetBuffers = true;
                        updateBuffers(vxAccMinRequiredSpace);
                    }
                    // Wait for GC.
                    Thread.sleep(GC_WAIT_TIME);
                }
            } catch (Exception e) {
                LOG.error("Exception caught while freeing space on volumes: {}", e.getLocalizedMessage());
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                // Passing null restores every saved buffer, because no key equals null.
                if (needToResetBuffers) {
                    resetBuffers(null);
                }
                // Clearing here keeps stale volumes out of the next request, since the handler
                // instance is shared.
                volumeBufferMap.clear();
                availablePrimaryVolumes.clear();
                throw e instanceof WebApplicationException ? (WebApplicationException) e : new WebApplicationException(e);
            }
        }

        VolumeInfo selectedVolume = bestVolumeSelection.getSnapshot().getVolumeInfo();
        VolumeSnapshot selectedSnapshot = bestVolumeSelection.getSnapshot();

        // If buffers were lowered, every other volume gets its original value back and only the
        // chosen one keeps the lowered setting. Otherwise the chosen volume's buffer is set from
        // the requirement.
        if (needToResetBuffers) {
            resetBuffers(selectedVolume);
        } else {
            updatePrimaryDataStorageBuffer(selectedSnapshot, selectedVolume, vxAccMinRequiredSpace);
        }

        volumeBufferMap.clear();
        availablePrimaryVolumes.clear();

        // For a path such as D:\data this yields "D:".
        selectedDrive = selectedVolume.getPath().substring(0, 2);
        // Saving hasUpdatedBuffers true makes the early return above serve every later request.
        ConfigUtil.writeConfig(CONFIG_NAME, PrimaryDataStorageConfig.builder().primaryDataVolume(selectedDrive).hasUpdatedBuffers(true).build());
        return selectedDrive;
    }

    @DELETE
    @Path(REMOVE_RECORDINGS)
    public Response removeRecordingRuleResponses() {
        try {
            SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.RULES, CrudOperationEnum.DELETE));
            // SCRIPT values containing this JSON fragment are matched through the store's like
            // query.
            String recordingProperty = "\"start_recording_type\":1";
            dataStore.removeAll(ScriptResponseInfo.class, Query.and(ScriptResponseInfo.Field.SCRIPT.like(recordingProperty)));
            return Response.noContent().build();
        } catch (Exception exception) {
            LOG.error("Failed to remove recording responses.");
            return Response.serverError().build();
        }
    }

    @DELETE
    @Path(REMOVE_ASSIGNMENTS)
    public Response removeRecorderAssignments() {
        try {
            SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DEVICE_ASSIGNMENTS, CrudOperationEnum.DELETE));
            LOG.info("Removing assigned devices from recorder");
            // Device assignments are removed before data source assignments. If the first removal
            // throws, the second does not run.
            dataStore.removeAll(DeviceAssignmentInfo.class, Query.all());
            LOG.info("Removing assigned datasources");
            dataStore.removeAll(DataSourceAssignmentInfo.class, Query.all());
            LOG.debug("Removed device and data source assignments from recorder.");
            return Response.noContent().build();
        } catch (Exception exception) {
            LOG.error("Failed to remove assigned devices from recorder.");
            return Response.serverError().build();
        }
    }

    /**
     * Must run before the selection loop. It also fills volumesMap and records buffers for archive
     * volumes, but only non-archive volumes count toward the total.
     */
    private double getAllVolumesSpace() {
        volumesMap = volumeManager.getVolumesByGroup();
        double totalSpace = 0L;

        for (Map.Entry<VolumeGroupInfo, Volume> e : volumesMap.entries()) {
            Volume volume = e.getValue();
            VolumeSnapshot snapshot = volume.getSnapshot();
            VolumeInfo info = snapshot.getVolumeInfo();
            volumeBufferMap.put(info, info.getFreeSpace());
            VolumeGroupInfo group = e.getKey();

            if (group.isArchive()) continue;

            totalSpace += getTotalVolumeSpace(snapshot);
        }

        return totalSpace;
    }

    private void deleteAllBookmarks() {
        // The permission check sits outside the try, so a denial ends the request, while removal
        // errors are only logged.
        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.BOOKMARK, CrudOperationEnum.DELETE));
        try {
            // Removes bookmarks whose FILES field is not empty, 1000 at a time keyed by
            // BOOKMARK_ID, and logs the count.
            int deleted = dataStore.removeAllInPages(BookmarkInfo.class, BookmarkInfo.Field.BOOKMARK_ID, Query.and(BookmarkInfo.Field.FILES.isNotEmpty()), 1000);
            LOG.debug("Removed {} bookmarks.", deleted);
        } catch (Exception exception) {
            LOG.error("Failed to remove bookmarks.");
        }
    }

    /**
     * Sets every non-archive volume's buffer from the same requirement figure, checking UPDATE
     * permission per volume before each write.
     */
    private void updateBuffers(double vxAccMinRequiredSpace) {
        for (Map.Entry<VolumeGroupInfo, Volume> e : volumesMap.entries()) {
            VolumeInfo volume = e.getValue().getSnapshot().getVolumeInfo();
            VolumeSnapshot snapshot = e.getValue().getSnapshot();
            VolumeGroupInfo group = e.getKey();

            if (group.isArchive()) continue;

            double adjustedVolumeBuffer = getAdjustedVolumeBuffer(snapshot, volume, vxAccMinRequiredSpace);

            // A denial here propagates to the caller's catch block, which restores the saved
            // buffers.
            SerenityPreconditions.checkAuthorization(
                    auth.isPermissible(ResourceTypeEnum.VOLUME, volume.getId(), CrudOperationEnum.UPDATE)
            );
            updateBufferDbOp(volume, adjustedVolumeBuffer);
        }
    }

    private void resetBuffers(VolumeInfo selectedVolume) {

        for (Map.Entry<VolumeInfo, Double> e : volumeBufferMap.entrySet()) {
            // The chosen volume is skipped so its new buffer survives the restore.
            if (e.getKey().equals(selectedVolume)) continue;

            updateBufferDbOp(e.getKey(), e.getValue());
        }
    }

    private void updatePrimaryDataStorageBuffer(VolumeSnapshot snapshot, VolumeInfo selectedVolume, double vxAccMinRequiredSpace) {
        double adjustedVolumeBuffer = getAdjustedVolumeBuffer(snapshot, selectedVolume, vxAccMinRequiredSpace);
        updateBufferDbOp(selectedVolume, adjustedVolumeBuffer);
    }

    /**
     * Turns a byte requirement into a buffer percentage divided by 1.5, rounded to two decimals.
     * Example: 250 GB on 500 GB gives 50%, then 33.33.
     */
    private double getAdjustedVolumeBuffer(VolumeSnapshot snapshot, VolumeInfo selectedVolume, double vxAccMinRequiredSpace) {
        double newVolumeBuffer = (vxAccMinRequiredSpace / getTotalVolumeSpace(snapshot)) * 100;
        double reducedVolumeBuffer = Math.round((newVolumeBuffer / 1.5) * 100) / 100.0;
        LOG.debug("Updating buffer for Volume {}, minimumRequiredSpace: {}GB, newVolumeBuffer {}%",
                selectedVolume, (vxAccMinRequiredSpace / BYTES_TO_GB), reducedVolumeBuffer);
        return reducedVolumeBuffer;
    }

    /**
     * Falls back to the builder defaults when nothing has been stored under CONFIG_NAME.
     */
    private PrimaryDataStorageConfig checkDataStorageConfig() {
        PrimaryDataStorageConfig defaultConfig = PrimaryDataStorageConfig.builder().build();
        return ConfigUtil.readConfig(CONFIG_NAME, PrimaryDataStorageConfig.class, defaultConfig);
    }

    /**
     * Free usable bytes plus the volume's current buffer bytes.
     */
    private double getAvailableSpace(VolumeSnapshot snapshot) {
        return snapshot.getFreeUsableSpace() + snapshot.getVolumeBuffer();
    }

    /**
     * Total usable bytes plus buffer bytes; both the requirement and the buffer percentages are
     * measured against this figure.
     */
    private double getTotalVolumeSpace(VolumeSnapshot snapshot) {
        return snapshot.getTotalUsableSpace() + snapshot.getVolumeBuffer();
    }

    private double checkMinSpaceRequirement(double vxAccMinRequiredSpace, double vxVolumeSpace, VolumeInfo volumeInfo) {
        double trueMinRequiredSpace = vxAccMinRequiredSpace >= MIN_SPACE_REQUIRED ? vxAccMinRequiredSpace : MIN_SPACE_REQUIRED;
        // Same ratio as the buffer adjustment. Example: 250 GB on 500 GB gives 33.33, and if that
        // exceeds a set maximum, MAX_FREE_SPACE becomes 34.33.
        double percentOfTotalVolume = (trueMinRequiredSpace / vxVolumeSpace) * 100 / 1.5;
        // When no maximum is set, the fallback equals the percentage itself, so the comparison is
        // false and nothing is written.
        if (percentOfTotalVolume > volumeInfo.getMaxFreeSpace().orElse(percentOfTotalVolume)) {
            try {
                LOG.debug("Max free space was too low, setting it to {}", percentOfTotalVolume);
                dataStore.update(VolumeInfo.class, volumeInfo.identity(), VolumeInfo.Field.MAX_FREE_SPACE.set(percentOfTotalVolume + 1));
            } catch (Exception exception) {
                LOG.error("Failed to update buffer on Volume {}. Exception: {}", volumeInfo, exception);
            }
        }
        return trueMinRequiredSpace;
    }

    /**
     * Sorts candidates by available bytes, largest first, and returns the first one, or null when
     * none passed.
     */
    private Volume sortAndChooseBestVolume() {
        Map<Volume, Double> sortedVolumesMap;

        if (availablePrimaryVolumes.size() > 0) {
            sortedVolumesMap = availablePrimaryVolumes
                    .entrySet().stream()
                    .sorted(Map.Entry.<Volume, Double>comparingByValue().reversed())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));

            Iterator<Volume> volumeIterator = sortedVolumesMap.keySet().iterator();
            if (volumeIterator.hasNext()) {
                return volumeIterator.next();
            }
        }
        return null;
    }

    /**
     * Write failures are logged and swallowed, so callers such as resetBuffers carry on with the
     * remaining volumes.
     */
    private void updateBufferDbOp(VolumeInfo volume, double newBuffer) {
        try {
            dataStore.update(VolumeInfo.class, volume.identity(), VolumeInfo.Field.FREE_SPACE.set(newBuffer));
        } catch (Exception exception) {
            LOG.error("Failed to update buffer on Volume {}. Exception: {}", volume, exception);
        }
    }
}
