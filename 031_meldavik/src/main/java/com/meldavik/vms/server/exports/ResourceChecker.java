/*
 * Tracks how much disk headroom and how many free export slots this server has, publishes them to
 * a cluster-wide store and ranks all members to choose where exports should run. The cap on disk
 * use is fixed at construction from the total size of the local export directory. Every refresh
 * and every slot change rewrites this server's whole ExportResources entry in the member store,
 * which is where the other members' figures are read from for ranking. When the export directory
 * is remote, used disk is reported as 100%, so disk headroom is ignored in ranking and never
 * counts as full.
 */
package com.meldavik.vms.server.exports;

import com.google.common.base.Preconditions;
import com.meldavik.vms.cluster.api.MemberPropertyStore;
import com.meldavik.vms.util.collections.Comparators;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceChecker {

    private static final Logger LOG = LoggerFactory.getLogger(ResourceChecker.class);

    private static final int MAX_DISK_USAGE_PERCENTAGE = 100;
    private final String serverUUID;

    private final MemberPropertyStore<ExportResources> hostToExportResourcesMap;
    /**
     * Mutable record shared by all methods; it is republished in full on every change, so its
     * fields must be updated before each set call.
     */
    private final ExportResources exportResources;
    private final AtomicInteger availableExportConsumers = new AtomicInteger();
    private AtomicReference<LocalOrRemoteFile> exportDirRef;

    public ResourceChecker(String serverUUID, Path exportDirIfLocal, AtomicReference<LocalOrRemoteFile> exportDirRef,
            MemberPropertyStore<ExportResources> hostToExportResourcesMap) {
        this.exportDirRef = Preconditions.checkNotNull(exportDirRef);
        this.serverUUID = Preconditions.checkNotNull(serverUUID);

        exportResources = ExportResources.builder()
                //FIXME: Remove hardcoded values.
                .availableExportConsumers(4)
                .maxExportConsumers(4)
                .maxDiskUsagePercentage(calculateMaxDiskUsagePercentage(exportDirIfLocal))
                .build();

        this.hostToExportResourcesMap = Preconditions.checkNotNull(hostToExportResourcesMap);
        // Must be set before checkAndUpdate below, which copies this counter into exportResources
        // and publishes it.
        availableExportConsumers.set(exportResources.getMaxExportConsumers());

        checkAndUpdate();
    }

    private static int calculateMaxDiskUsagePercentage(Path exportDirIfLocal) {
        File file = exportDirIfLocal.toFile();
        if (!file.exists()) {
            file.mkdirs();
        }

        long totalDiskSpace = file.getTotalSpace();

        // Reserves 0.5% of the disk or 5 GiB, whichever is larger: a 40 GiB disk reserves 5 GiB,
        // giving (1 - 0.125) * 100 = 87.5, truncated to 87%.
        double reserve = Math.max(totalDiskSpace * .005, 5L * 1024 * 1024 * 1024);

        int maxDiskUsagePercent = (int) ((1 - reserve / totalDiskSpace) * 100);
        LOG.info("Reserving {} out of {} ({}% max, {} currently free)",
                AutoScale.bytes(reserve), AutoScale.bytes(totalDiskSpace),
                maxDiskUsagePercent, AutoScale.bytes(file.getFreeSpace()));

        return maxDiskUsagePercent;
    }

    public int getMaxDiskUsagePercentage() {
        return exportResources.getMaxDiskUsagePercentage();
    }

    public List<Map.Entry<String, ExportResources>> getOptimalServers(boolean configuredForLocalStorage) {
        return hostToExportResourcesMap.getEntries()
                .filter(e -> !configuredForLocalStorage || availableDiskPercentage(e) > 0)
                .filter(e -> e.getValue().getAvailableExportConsumers() > 0)
                .sorted(Comparators.forField((Map.Entry<String, ExportResources> e) -> -availableDiskPercentage(e)))
                .collect(Collectors.toList());
    }

    public synchronized boolean isThisBestServer() {
        // Republishes this server's own figures first, so the ranking compares current local
        // numbers against the last values the other members published.
        checkAndUpdate();

        List<Map.Entry<String, ExportResources>> optimalServers = getOptimalServers(exportDirRef.get().isLocal());

        if (optimalServers.isEmpty()) {
            return false;
        }

        ExportResources value = optimalServers.get(0).getValue();
        String key = optimalServers.get(0).getKey();
        LOG.info("The best candidate is {} [{}]", key, value);
        // Only the top-ranked entry counts; if another member ties on headroom, the order of the
        // sorted stream decides.
        return key.equals(serverUUID);
    }

    public synchronized boolean areAllServersFull() {
        // Remote storage never reports full; with local storage, a member at or below zero
        // headroom counts as full.
        return exportDirRef.get().isLocal()
                && hostToExportResourcesMap.getEntries().allMatch(e -> availableDiskPercentage(e) <= 0);
    }

    /**
     * Updates the counter and mirrors it into exportResources, then publishes, so other members
     * see one slot fewer.
     */
    public synchronized void decrementAvailableExportConsumers() {
        availableExportConsumers.decrementAndGet();
        exportResources.setAvailableExportConsumers(availableExportConsumers.get());
        LOG.debug("Server [{}] has [{}] export consumers available", serverUUID, exportResources.getAvailableExportConsumers());
        hostToExportResourcesMap.set(exportResources);
    }

    public synchronized void incrementAvailableExportConsumers() {
        availableExportConsumers.incrementAndGet();
        exportResources.setAvailableExportConsumers(availableExportConsumers.get());
        LOG.debug("Server [{}] has [{}] export consumers available", serverUUID, exportResources.getAvailableExportConsumers());
        hostToExportResourcesMap.set(exportResources);
    }

    private synchronized void checkAndUpdate() {
        // Stays 100 when the directory is remote or the space query throws, which makes the
        // available headroom max - 100, zero or negative.
        int usedDiskSpacePercentage = 100;
        LocalOrRemoteFile exportDir = exportDirRef.get();

        try {
            if (exportDir.isLocal()) {
                double freeSpace = exportDir.getFreeSpace();
                double totalSpace = exportDir.getTotalSpace();
                double percentFree = 100.0 * freeSpace / totalSpace;
                // Truncated toward zero: 25.5% free gives 74.5, stored as 74% used; with a 99% cap
                // that leaves 25% available.
                usedDiskSpacePercentage = (int) (100 - percentFree);

                LOG.trace("Free space {} free {} used", percentFree, usedDiskSpacePercentage);
            }
        } catch (Exception e) {
            LOG.warn("Caught exception while trying to get percentage of disk used.", e);
        }

        exportResources.setUsedDiskSpacePercentage(usedDiskSpacePercentage);
        int availableDiskSpacePercentage = exportResources.getMaxDiskUsagePercentage() - exportResources.getUsedDiskSpacePercentage();

        LOG.debug("Server [{}] Disk Usage Threshold {}% - {}% used = {}% available ({})",
                getServerUUID(),
                exportResources.getMaxDiskUsagePercentage(),
                usedDiskSpacePercentage,
                availableDiskSpacePercentage,
                exportDir.getPath());

        // Copies the counter in again so a refresh never publishes a stale slot count.
        exportResources.setAvailableExportConsumers(availableExportConsumers.get());
        LOG.debug("Server [{}] has [{}] export consumers available", getServerUUID(), exportResources.getAvailableExportConsumers());
        hostToExportResourcesMap.set(exportResources);
    }

    /**
     * Positive means the server can still take exports on local storage: for example cap 87 and
     * used 90 gives -3, which counts as full.
     */
    private static Integer availableDiskPercentage(Map.Entry<String, ExportResources> entry) {
        ExportResources resource = entry.getValue();
        return resource.getMaxDiskUsagePercentage() - resource.getUsedDiskSpacePercentage();
    }

    public String getServerUUID() {
        return serverUUID;
    }

}
