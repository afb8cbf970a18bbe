package com.meldavik.camera.driver.meldavik.firmware;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Simple class used by the @SoftwareUpdateHandler class to access file location information that was cached
 * at the time when a request to update a camera's software was initiated. This removes the need to manage
 * physical files from within the software update handler.
 */
public enum SoftwareUpdateFileInfo {
    /**
     * Single JVM-wide instance shared by FirmwareClient, which fills it, and
     * SoftwareUpdateHandler, which reads and clears it.
     */
    INSTANCE;

    private Map<String, Pair<String, String>> fileInfoCache;

    SoftwareUpdateFileInfo() {
        // Concurrent map, since entries are added on the update call and read or removed from the
        // handler's HTTP request threads.
        fileInfoCache = new ConcurrentHashMap<>();
    }

    /**
     * Cache the path for the manifest file and update file locations associated with the camera with the
     * provided fileId (uuid).
     *
     * @param fileId - uuid associated with the camera
     * @param updateFilePath - path to the location of a temporary file holding the camera update
     * @param manifestFilePath - path to the location of a temporary file holding the manifest information
     */
    public void cache(String fileId, String updateFilePath, String manifestFilePath) {
        // A repeated fileId replaces the earlier pair; the left is the update path and the right
        // the manifest path.
        fileInfoCache.put(fileId, Pair.of(updateFilePath, manifestFilePath));
    }

    /**
     * Remove the cached file location paths associated with the provied fileId.
     *
     * @param fileId - uuid associated with the camera
     */
    public void remove(String fileId) {
        fileInfoCache.remove(fileId);
    }

    /**
     * Get the file location path associated with the update package associated with the provided fileId.
     *
     * @param fileId - uuid associated with the camera
     * @return - path to the update file associated with the fileId.
     */
    public String getUpdateFilePath(String fileId) {
        Pair<String, String> fileInfo = fileInfoCache.get(fileId);
        // Null for an unknown or already removed fileId, which the handler turns into a 204
        // response.
        return fileInfo == null ? null : fileInfo.getLeft();
    }

    /**
     * Get the file location path associated with the manifest file associated with the provided fileId.
     *
     * @param fileId - uuid associated with the camera
     * @return - path to the manifest file associated with the fileId.
     */
    public String getManifestFilePath(String fileId) {
        Pair<String, String> fileInfo = fileInfoCache.get(fileId);
        return fileInfo == null ? null : fileInfo.getRight();
    }
}
