/*
 * Stand-in for the recorder manager's NSM side. The NSM network storage manager is an outside
 * recorder appliance whose wire protocol the tree does not show, so this reaches no NSM: discovery
 * finds none, a known NSM is reported offline, requests to it fail as not reachable and queries
 * return nothing. Only what needs no NSM (picking the pool manager from stored devices) is real.
 */
package com.meldavik.vms.recordermanager.nsm;

import com.google.common.collect.Range;
import com.meldavik.vms.assignment.api.AssignmentResponse;
import com.meldavik.vms.assignment.api.AssignmentResponseCode;
import com.meldavik.vms.business.api.HttpConfig;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.recordermanager.RecorderManagerConfig;
import com.meldavik.vms.recordermanager.RecorderManagerImpl;
import com.meldavik.vms.recordermanager.RecorderManagerTaskData;
import com.meldavik.vms.recordermanager.api.JpegSnapshot;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.Gap;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.util.PriorFieldValueHistory;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageBookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.client.Client;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NsmRecorderManagerUtil {

    private static final Logger LOG = LoggerFactory.getLogger(NsmRecorderManagerUtil.class);

    private final NsmClient nsmClient;
    private int recordingPoolPort;
    private int cdbPort;

    public NsmRecorderManagerUtil(DataStore datastore, RecorderManagerConfig config, RecorderManagerImpl recorderManager,
        Client jaxRsClient, GenaEventHandler genaEventHandler, InterfaceConfig interfaceConfig, HttpConfig httpConfig) {
        this.nsmClient = new NsmClient(jaxRsClient, config);
    }

    /**
     * No NSM can be reached, so none is ever discovered.
     */
    public static Optional<DataStorageInfo> discoverRecorder(Host host, Optional<Integer> ddfPort, Optional<String> hostname,
        int connectTimeoutMillis, int readTimeoutMillis, NsmClient nsmClient, Client jaxRsClient) {
        LOG.debug("NSM discovery of {} not available: {}", host, nsmClient.notReachable(host).getMessage());
        return Optional.empty();
    }

    public Optional<DataStorageInfo> discoverRecorder(Host host) {
        return discoverRecorder(host, Optional.empty(), Optional.empty(), 0, 0, nsmClient, null);
    }

    /**
     * The pool state of an NSM that cannot be reached: offline, and not the pool's manager.
     */
    public static NsmPoolManagerState getNsmPoolManagerState(String recorderDeviceId, Host recorderDeviceIp, NsmClient nsmClient) {
        LOG.debug("NSM recorder {}: {}", recorderDeviceId, nsmClient.notReachable(recorderDeviceIp).getMessage());
        return new NsmPoolManagerState(false, false);
    }

    /**
     * The device of the data storage that manages the NSM pool.
     */
    public static Optional<DeviceInfo> getManager(DataStorageInfo dataStorage) {
        return dataStorage.getDevices().stream()
            .filter(d -> d.getStatus().contains(DeviceStatusEnum.NSM_MANAGER))
            .findFirst();
    }

    public void performPeriodicNsmTask(String recorderDeviceId, RecorderManagerTaskData taskInfo, DeviceInfo recorderDevice) {
        LOG.debug("NSM recorder {}: {}", recorderDeviceId, nsmClient.notReachable(recorderDevice.getHost()).getMessage());
    }

    public void localCleanup(String recorderDeviceId) {
    }

    public void stop() {
    }

    public AssignmentResponse assign(DataStorageInfo dataStorage, DeviceInfo cameraDevice, Collection<DataSourceInfo> dataSources) {
        return notReachableResponse(dataStorage);
    }

    public AssignmentResponse unassign(DataStorageInfo dataStorage, DeviceInfo cameraDevice, DeviceAssignmentInfo assignment) {
        return notReachableResponse(dataStorage);
    }

    public AssignmentResponse updateAssignment(DataStorageInfo dataStorage, DeviceInfo cameraDevice,
        List<DataSourceInfo> dataSources, DeviceAssignmentInfo assignment) {
        return notReachableResponse(dataStorage);
    }

    public List<Clip> getClips(DataSourceInfo dataSource, PriorFieldValueHistory<String> dataSourceNameHistory,
        DeviceInfo recorderDevice, Range<DateTime> timeRange, Optional<RecordType> recordType) {
        return Collections.emptyList();
    }

    public List<JpegSnapshot> getClipJpegImageData(DataStorageInfo dataStorage, DataSourceInfo dataSource,
        Range<DateTime> timeRange, Optional<Integer> width, Optional<Integer> offset) {
        return Collections.emptyList();
    }

    public List<Gap> getGaps(DataSourceInfo dataSource, DeviceInfo recorderDevice, Range<DateTime> timeRange) {
        return Collections.emptyList();
    }

    public void setRecordingPoolPort(int recordingPoolPort) {
        this.recordingPoolPort = recordingPoolPort;
    }

    public void setCdbPort(int cdbPort) {
        this.cdbPort = cdbPort;
    }

    /**
     * Throws: the retention of an NSM cannot be read.
     */
    public long getRetention(Host host) {
        throw nsmClient.notReachable(host);
    }

    /**
     * Fails: no lock can be placed on an NSM.
     */
    public boolean createLockedBookmark(String legacyDataSourceId, BookmarkInfo bookmarkInfo, DataStorageInfo dataStorageInfo,
        List<DataStorageBookmarkInfo> newDataStorageBookmarks) {
        LOG.error("Failed to LOCK Bookmark ID [{}] on NSM DataStorage [{}]: NSM not reachable", bookmarkInfo.getId(),
            dataStorageInfo.getId());
        return false;
    }

    /**
     * Fails: no lock can be released on an NSM; the storage is added to the failed ones.
     */
    public boolean deleteLockedBookmark(DataStorageBookmarkInfo dataStorageBookmarkInfo, DataStorageInfo dataStorageInfo,
        DeviceInfo recorderDeviceInfo, Set<DataStorageInfo> failedDataStorageInfos) {
        failedDataStorageInfos.add(dataStorageInfo);
        return false;
    }

    private AssignmentResponse notReachableResponse(DataStorageInfo dataStorage) {
        return new AssignmentResponse(AssignmentResponseCode.COMMUNICATION_FAILURE,
            "NSM data storage " + dataStorage.getId() + " is not reachable");
    }
}
