package com.meldavik.vms.business.api;

import com.meldavik.vms.serenity.types.DeviceReplacementRequest;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.util.Map;

/**
 * Takes part in replacing a camera by another: each service moves over what it keeps for the old
 * camera. The steps run in order: onCameraReplacement, mergeDataSource for each data source kept,
 * then finalizeReplacement. A service implements only the steps it takes part in.
 */
public interface DeviceReplacementHelper {

    /**
     * The replacement starts; dataSourceIdMapping maps old data source ids to new ones.
     */
    default void onCameraReplacement(DeviceInfo cameraBeingReplaced, DeviceInfo replacementCamera,
            DeviceReplacementRequest replacementRequest, Map<String, String> dataSourceIdMapping) {
    }

    /**
     * The data source of the new camera is merged into the old one, which is kept.
     */
    default void mergeDataSource(DataSourceInfo oldDataSourceKeep, DataSourceInfo newDataSourceRemove,
            DeviceReplacementRequest replacementRequest) {
    }

    /**
     * The replacement is stored; services refresh what they derived from the old camera.
     */
    default void finalizeReplacement(DeviceInfo cameraBeingReplaced, DeviceInfo replacementCamera,
            DeviceReplacementRequest replacementRequest, Map<String, String> dataSourceIdMapping) {
    }
}
