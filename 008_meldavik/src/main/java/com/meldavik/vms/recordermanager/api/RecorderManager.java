package com.meldavik.vms.recordermanager.api;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.meldavik.vms.assignment.api.AssignmentResponse;
import com.meldavik.vms.recorder.api.types.RecorderClip;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.ConfigVxStorage;
import com.meldavik.vms.serenity.types.Diagnostic;
import com.meldavik.vms.serenity.types.Gap;
import com.meldavik.vms.serenity.types.LineCountingRequest;
import com.meldavik.vms.serenity.types.LineCounts;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.types.NewPixelSearch;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.serenity.types.Retentions;
import com.meldavik.vms.serenity.types.SearchStatusEnum;
import com.meldavik.vms.serenity.types.Volume;
import com.meldavik.vms.serenity.types.VolumeGroup;
import com.meldavik.vms.util.collections.PagedCollection;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.joda.time.DateTime;

/**
 * Recorder Manager
 */
public interface RecorderManager {
    /**
     * Attempts to discover a recorder via the Vsaas Recorder Service.  Some relevant information
     * will be written to the device Object in the table for this "discovered" device.
     * <br>
     * discoverRecorder will not work for deviceId's with hosts that are not Vsaas Recorders, ie
     * if discoverRecorder is called against a non-vsaas recorder it will have no effect.
     * <br>
     * discoverRecorder will additionally not do anything(it considers the recorder to be
     * "previously discovered") for a device which is not flagged as discovered in the
     * DB ie disc = false in the Device object.
     *
     * This method is idempotent and may be called multiple times for the same device.
     *
     * @param device The device to discover(should have sufficient information to refresh - normally
     *               this is gained from some previous discovery and will have all of the information
     *               returned from a previous discoverRecorder call)
     * @return the discovered data storage info, if any
     */
    Optional<DataStorageInfo> discoverRecorder(NewDevice device);

    /**
     * Attempts to assign a recorder to the given data sources. If a device should be assigned with no
     * optional list of data sources, will assign all possible data sources of that device.
     *
     * @param id                    - optional uuid for the assignment.  If this is provided by the
     *                              caller it will be used as the uuid for the assignment.
     * @param parentDataStorageName - if provided this is the assignment which should be the parent.
     */
    AssignmentResponse assign(
        String recorderId,
        String dataStorageName,
        Optional<ImmutableList<String>> dataSourceNames,
        Optional<String> id,
        Optional<String> parentDataStorageName);

    /**
     * Attempts to unassign a data-storage and all child data-sources
     */
    AssignmentResponse unassign(
        String recorderId,
        String dataStorageName
    );

    /**
     * parentAssignment is an OptionallySet, so an update can tell "leave the parent unchanged"
     * apart from "set or clear the parent". dataSourceNames stays a plain Optional, as in assign.
     */
    AssignmentResponse updateAssignment(
        String recorderId,
        String dataStorageName,
        Optional<ImmutableList<String>> dataSourceNames,
        OptionallySet<String> parentAssignment);

    /**
     * Should return a boolean indicating whether or not it is possible to assign and unassign a
     * device that does not currently have a device driver.
     */
    boolean canAssignInitializingDevice();

    /**
     * Creates a bookmark that is locked, using the details in the given BookmarkInfo.
     */
    void createLockedBookmark(BookmarkInfo info);

    /**
     * Deletes the locked bookmark described by the given BookmarkInfo.
     */
    void deleteLockedBookmark(BookmarkInfo info);

    /**
     * Each Optional that is left empty keeps the current value. Only the fields that are present
     * are changed.
     */
    void updateLockedBookmark(BookmarkInfo info, Optional<Boolean> locked, Optional<DateTime> startTime,
            Optional<DateTime> endTime);

    /**
     * The JSON string metadata and the exact time of the returned metadata.
     *
     * @return Pair with left = metadata; right = date of metadata
     */
    Optional<Pair<String, DateTime>> getMetadata(DataSourceInfo dataSourceInfo, DateTime start);

    /**
     * Results are ordered by sortAttribute, ascending when asc is true. An empty limit means the
     * count is not capped. isExport separates export lookups from ordinary ones.
     */
    List<Clip> getClips(DataSourceInfo dataSourceInfo, Range<DateTime> range, Optional<RecordType> clipType,
            ClipSortAttributeEnum sortAttribute, boolean asc, Optional<Integer> limit, boolean isExport);

    /**
     * An ordinary (non-export) clip lookup.
     */
    default List<Clip> getClips(DataSourceInfo dataSourceInfo, Range<DateTime> range, Optional<RecordType> clipType,
            ClipSortAttributeEnum sortAttribute, boolean asc, Optional<Integer> limit) {
        return getClips(dataSourceInfo, range, clipType, sortAttribute, asc, limit, false);
    }

    /**
     * Same query shape as getClips, but for clips held on the edge device. The final Optional
     * works as the limit.
     */
    List<Clip> getEdgeClips(DataSourceInfo dataSourceInfo, Range<DateTime> range, RecorderManager.ClipSortAttributeEnum sortAttribute, boolean asc, Optional<Integer> optional);

    /**
     * The names of data storages that hold clips for this data source. A Set means each storage
     * appears only once.
     */
    Set<String> getDataStoragesWithClips(DataSourceInfo dataSourceInfo);

    /**
     * The optional width and offset are passed straight through to the implementation.
     */
    List<JpegSnapshot> getClipJpegImageData(String recorderId, DataSourceInfo dataSourceInfo, String clipId, Range<DateTime> timeRange, Optional<Integer> width, Optional<Integer> offset);

    /**
     * The boolean result reports whether the clip was added.
     */
    boolean addClip(DataStorageInfo dataStorageInfo, String clipId, Range<DateTime> timeRange);

    /**
     * An empty dataStorageInfo leaves out the storage filter, so gaps are looked up by data source
     * and time range alone.
     */
    List<Gap> getGaps(Optional<DataStorageInfo> dataStorageInfo, DataSourceInfo dataSourceInfo, Range<DateTime> timeRange);

    /**
     * An empty width leaves the snapshot size up to the implementation.
     */
    Optional<JpegSnapshot> getLiveSnapshot(String driverName, Optional<Integer> width);

    /**
     * The clip field that clip queries sort by.
     */
    enum ClipSortAttributeEnum {
        START_TIME,
        END_TIME
    }

    /**
     * Handle to a running pixel search. Its id is the searchId accepted by the pixel-search
     * methods below.
     */
    interface PixelSearchSession {

        SearchStatusEnum getStatus();

        String getId();

        /**
         * The clips found so far.
         */
        PagedCollection<RecorderClip> getResults();

        DataSourceInfo getDataSource();
    }

    /**
     * Starts a search and returns its session. The session id is then used with
     * getPixelSearchClips, getPixelSearch and deletePixelSearch.
     */
    PixelSearchSession newPixelSearch(String recorderId, NewPixelSearch search);

    List<Clip> getPixelSearchClips(String searchId);

    void deletePixelSearch(String searchId);

    PixelSearchSession getPixelSearch(String searchId);

    /**
     * Puts the data storage into the given failover group.
     */
    void setFailoverGroup(String groupId, String dataStorageId);

    /**
     * Applies a partial change to the recorder's storage configuration instead of replacing the
     * whole configuration.
     */
    void patchVxsConfig(String recorderId, ConfigVxStorage.Patch patch);

    ConfigVxStorage getVxsConfig(String recorderId);

    /**
     * queryParams are passed through as filters, the same as in getVolumes.
     */
    List<VolumeGroup> getVolumeGroups(String id, Map<String, Object> queryParams);

    List<Volume> getVolumes(String id, Map<String, Object> queryParams);

    /**
     * Answers a line-counting query for a single data source.
     */
    LineCounts handleLineCountingRequest(DataSourceInfo info, LineCountingRequest queryParams);

    Diagnostic getDiagnostic(String recorderId);

    /**
     * An empty groupId asks for the report without narrowing it to one group.
     */
    Retentions getRetentionReport(String recorderId, Optional<String> groupId);

    /**
     * Returns whether the password change succeeded, instead of throwing on failure.
     */
    boolean resetPassword(Host host, int port, String username, String oldPassword, String newPassword);

    /**
     * Returns the frame time actually found, the frame bytes, and a string, in that order. The
     * caller must release the ByteBuf.
     */
    Triple<DateTime, ByteBuf, String> getFrameData(DataSourceInfo dataSourceInfo, DateTime time);
}
