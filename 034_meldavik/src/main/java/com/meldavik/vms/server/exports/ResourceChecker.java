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

/**
 * This class is used in determining whether a particular server is best to work on an export by checking and comparing
 * how many export consumers are available and how much disk space is available to write the export results. Note the word
 * export here may be used to mean an active export request or an export session.
 * 
 */
public class ResourceChecker {
    private static final Logger LOG = LoggerFactory.getLogger(ResourceChecker.class);
    /**
     * This constant is not read anywhere in this class; the real limit comes from
     * calculateMaxDiskUsagePercentage.
     */
    private static final int MAX_DISK_USAGE_PERCENTAGE = 100;
    private final String serverUUID;
    private final MemberPropertyStore<ExportResources> hostToExportResourcesMap;
    private final ExportResources exportResources;
    private final AtomicInteger availableExportConsumers = new AtomicInteger();
    private AtomicReference<LocalOrRemoteFile> exportDirRef;
    
    public ResourceChecker(String serverUUID, 
        Path exportDirIfLocal,
        AtomicReference<LocalOrRemoteFile> exportDirRef,
        MemberPropertyStore<ExportResources> hostToExportResourcesMap) {
        
        this.exportDirRef = Preconditions.checkNotNull(exportDirRef);
        this.serverUUID = Preconditions.checkNotNull(serverUUID);
        // Each server starts with 4 export consumers, all available. The used-disk value starts at
        // the builder default of 100 until checkAndUpdate replaces it.
        this.exportResources = ExportResources.builder()
            .availableExportConsumers(4)
            .maxExportConsumers(4)
            .maxDiskUsagePercentage(calculateMaxDiskUsagePercentage(exportDirIfLocal))
            .build();
        this.hostToExportResourcesMap = Preconditions.checkNotNull(hostToExportResourcesMap);

        this.availableExportConsumers.set(exportResources.getMaxExportConsumers());
        // Publishes this server's resources to the cluster store right away, so it can be chosen
        // before its first export.
        this.checkAndUpdate();
    }
    
    /**
     * Creates the directory if needed so getTotalSpace has a real path to measure.
     */
    private static int calculateMaxDiskUsagePercentage(Path exportDirIfLocal) {        
        File file = exportDirIfLocal.toFile();
        if (!file.exists()) {
            file.mkdirs();
        }

        // getTotalSpace returns 0 for a path it cannot read, which makes the reserve divide by
        // zero and sets the percentage to negative infinity, cast to Integer.MIN_VALUE.
        final long totalDiskSpace = file.getTotalSpace();
        // reserve 0.5% of the disk, at least 5 GiB and at most 20 GiB
        final double reserve = Math.min(Math.max(totalDiskSpace * 0.005, 5L * 1024 * 1024 * 1024), 20L * 1024 * 1024 * 1024);
        final int maxDiskUsagePercent = (int) ((1.0 - reserve / totalDiskSpace) * 100.0);
        LOG.info("Reserving {} out of {} ({}% max, {} currently free)", 
            AutoScale.bytes(reserve), 
            AutoScale.bytes(totalDiskSpace), 
            maxDiskUsagePercent,
            AutoScale.bytes(file.getFreeSpace()));
        return maxDiskUsagePercent;
    }

    public int getMaxDiskUsagePercentage() {
        return exportResources.getMaxDiskUsagePercentage();
    }
    
    /**
     * The list is ordered by descending available disk percentage, so the first entry is the server
     * with the most available headroom among those that qualify.
     */
    public List<Map.Entry<String, ExportResources>> getOptimalServers(boolean configuredForLocalStorage) {
        return hostToExportResourcesMap.getEntries()
            // if local, must have enough disk space
            .filter(e -> !configuredForLocalStorage || availableDiskPercentage(e) > 0)
            // must have an available export consumer
            .filter(e -> e.getValue().getAvailableExportConsumers() > 0)
            // sort by available disk space
            .sorted(Comparators.reversed(Comparators.forField(ResourceChecker::availableDiskPercentage)))
            .collect(Collectors.toList());
    }
    
    /**
     * Simple algorithm to check if this server is the best option to work on an export.
     * @return true if this is the best server, false otherwise.
     */
    public synchronized boolean isThisBestServer() {
        // Refreshes this server's own entry first so the comparison uses its current disk usage.
        checkAndUpdate();

        List<Map.Entry<String, ExportResources>> optimalServers = getOptimalServers(exportDirRef.get().isLocal());
        
        if (optimalServers.isEmpty()) {
            return false;
        }
        
        ExportResources value = optimalServers.get(0).getValue();
        String key =  optimalServers.get(0).getKey();
        
        LOG.info("The best candidate is {} [{}]", key, value);
        // Only the first entry counts; when servers tie, their order decides.
        return key.equals(serverUUID);
    }

    
    /**
     * Checks if the allocated storage location is still local, and no server has disk space available.
     * @return true if everything is full
     */
    public synchronized boolean areAllServersFull() {
        return exportDirRef.get().isLocal()
            && hostToExportResourcesMap.getEntries()
                .allMatch(e -> availableDiskPercentage(e) <= 0);
    }

    /**
     * Decrement the available export consumers for a server. For example, when it is selected to work on an export.
     */
    public synchronized void decrementAvailableExportConsumers() {
        // The counter has no lower or upper bound, so calls that do not come in matched pairs can
        // push it below zero or above the maximum.
        availableExportConsumers.decrementAndGet();
        exportResources.setAvailableExportConsumers(availableExportConsumers.get());
        LOG.debug("Server [{}] has [{}] export consumers available", serverUUID, exportResources.getAvailableExportConsumers());
        // The same exportResources instance is published every time, after being changed in place.
        hostToExportResourcesMap.set(exportResources);
    }

    /**
     * Increment the available export consumers for a server. For example, when it is finished working on an export.
     */
    public synchronized void incrementAvailableExportConsumers() {
        availableExportConsumers.incrementAndGet();
        exportResources.setAvailableExportConsumers(availableExportConsumers.get());
        LOG.debug("Server [{}] has [{}] export consumers available", serverUUID, exportResources.getAvailableExportConsumers());
        hostToExportResourcesMap.set(exportResources);
    }

    /**
     * Check how much disk space is used and how many export consumers are available in order to update this server's
     * exportResources object. If the export directory is not local, the disk is reported as fully used.
     */
    private synchronized void checkAndUpdate() {
        // Stays 100 when the directory is remote or when reading the space throws, so that server
        // counts as full for local storage.
        int usedDiskSpacePercentage = 100;
        LocalOrRemoteFile exportDir = exportDirRef.get();
        
        try {
            if (exportDir.isLocal()) {
                double freeSpace = exportDir.getFreeSpace();
                double totalSpace = exportDir.getTotalSpace();
                double percentFree = 100.0 * freeSpace / totalSpace;
                // For example, 30% free gives 70% used; against a 95% maximum that leaves 25%
                // available.
                usedDiskSpacePercentage = (int) (100.0 - percentFree);
                LOG.trace("Free space {} free {} used", percentFree, usedDiskSpacePercentage);
            }
        } catch (Exception e) {
            LOG.warn("Caught exception while trying to get percentage of disk used.", e);
        }

        exportResources.setUsedDiskSpacePercentage(usedDiskSpacePercentage);

        final int availableDiskSpacePercentage = exportResources.getMaxDiskUsagePercentage() - exportResources.getUsedDiskSpacePercentage();
        LOG.debug("Server [{}] Disk Usage Threshold {}% - {}% used = {}% available ({})",
                getServerUUID(), exportResources.getMaxDiskUsagePercentage(), usedDiskSpacePercentage, availableDiskSpacePercentage,
                exportDir.getPath());
        exportResources.setAvailableExportConsumers(availableExportConsumers.get());
        LOG.debug("Server [{}] has [{}] export consumers available", getServerUUID(), exportResources.getAvailableExportConsumers());
        hostToExportResourcesMap.set(exportResources);
    }
    
    private static Integer availableDiskPercentage(Map.Entry<String, ExportResources> entry) {
        ExportResources resource = entry.getValue();
        return resource.getMaxDiskUsagePercentage() - resource.getUsedDiskSpacePercentage();
    }
    
    public String getServerUUID() {
        return serverUUID;
    }
}
