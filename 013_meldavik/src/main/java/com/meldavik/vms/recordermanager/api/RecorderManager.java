/*
 * Declares the operations callers use to work with recorders: discovering a device as data
 * storage, assigning and unassigning work, keeping locked bookmarks, querying clips, gaps,
 * metadata and JPEG snapshots for a data source, running pixel searches, and reading or patching a
 * recorder's storage configuration, volumes, diagnostics and retention. Every method is abstract,
 * so behaviour and failure handling come from the implementing class. A pixel search starts with
 * newPixelSearch, which returns a session exposing an id and a status, and the later pixel-search
 * calls take a search id string.
 */
package com.meldavik.vms.recordermanager.api;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.meldavik.vms.assignment.api.AssignmentResponse;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.ConfigVxStorage;
import com.meldavik.vms.serenity.types.Diagnostic;
import com.meldavik.vms.serenity.types.Gap;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.types.NewPixelSearch;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.serenity.types.Retentions;
import com.meldavik.vms.serenity.types.SearchStatusEnum;
import com.meldavik.vms.serenity.types.Volume;
import com.meldavik.vms.serenity.types.VolumeGroup;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

public interface RecorderManager {
    /**
     * The result is an Optional, so callers must handle the case where no data storage comes back
     * for the device.
     */
    Optional<DataStorageInfo> discoverRecorder(NewDevice device);

    /**
     * expectedAssignees, appGroupId and recorderDevicePtoken are all optional, and assign,
     * unassign and updateAssignment all report through AssignmentResponse.
     */
    AssignmentResponse assign(String assignee, String assignment, Optional<ImmutableList<String>> expectedAssignees,
                              Optional<String> appGroupId, Optional<String> recorderDevicePtoken);

    AssignmentResponse unassign(String assignee, String assignment);

    /**
     * replicableIds is wrapped in Optional while appGroupId uses OptionallySet, so the two
     * optional inputs are passed in different wrapper types.
     */
    AssignmentResponse updateAssignment(String id, String replicableId, Optional<ImmutableList<String>> replicableIds,
                                        OptionallySet<String> appGroupId);

    boolean canAssignInitializingDevice();

    void createLockedBookmark(BookmarkInfo bookmarkInfo);

    void deleteLockedBookmark(BookmarkInfo bookmarkInfo);

    /**
     * locked, startTime and endTime are each Optional, so a caller can pass any subset of them.
     */
    void updateLockedBookmark(BookmarkInfo bookmarkInfo, Optional<Boolean> locked,
                              Optional<DateTime> startTime, Optional<DateTime> endTime);

    Optional<Pair<String, DateTime>> getMetadata(DataSourceInfo dataSourceInfo, DateTime time);

    /**
     * sortAttribute and ascending together choose the order; recordType and streamSizeLimit may be
     * left empty.
     */
    List<Clip> getClips(DataSourceInfo dataSourceInfo, Range<DateTime> queryRange,
                        Optional<RecordType> recordType, ClipSortAttributeEnum sortAttribute, boolean ascending, Optional<Integer> streamSizeLimit);

    List<Clip> getEdgeClips(DataSourceInfo dataSourceInfo, Range<DateTime> queryRange, ClipSortAttributeEnum sortingAttribute,
            boolean ascending, Optional<Integer> limitInMinutes);


    Set<String> getDataStoragesWithClips(DataSourceInfo dataSourceInfo);

    /**
     * width and height are optional; range is a Guava Range, so each bound may be open or closed.
     */
    List<JpegSnapshot> getClipJpegImageData(String dataStorageId, DataSourceInfo dataSourceInfo,
                                            String vendor, Range<DateTime> range,
                                            Optional<Integer> width, Optional<Integer> height);

    boolean addClip(DataStorageInfo dataStorageInfo, String id, Range<DateTime> range);

    /**
     * Only dataStorageInfo is optional here; the data source and range are always supplied.
     */
    List<Gap> getGaps(Optional<DataStorageInfo> dataStorageInfo,
                      DataSourceInfo dataSourceInfo,
                      Range<DateTime> range);

    /**
     * Takes the data source as a plain id string, unlike the clip and gap queries, which take
     * DataSourceInfo.
     */
    PixelSearchSession newPixelSearch(String dataSourceId, NewPixelSearch search);

    List<Clip> getPixelSearchClips(String searchId);

    void deletePixelSearch(String searchId);

    PixelSearchSession getPixelSearch(String searchId);

    void setFailoverGroup(String recorderId, String failoverGroupId);

    void patchVxsConfig(String recorderId, ConfigVxStorage.Patch patch);

    ConfigVxStorage getVxsConfig(String recorderId);

    List<VolumeGroup> getVolumeGroups(String recorderId, Map<String, Object> requestedFields);

    List<Volume> getVolumes(String recorderId, Map<String, Object> requestedFields);

    Diagnostic getDiagnostic(String recorderId);

    /**
     * get retention report from VXS
     */
    Retentions getRetentionReport(String id, Optional<String> volumeGroupId);

    /**
     * Exposes only the current status and the id of a pixel search.
     */
    public static interface PixelSearchSession {
        SearchStatusEnum getStatus();
        String getId();
    }

    /**
     * Sort key for getClips and getEdgeClips, paired with their ascending flag to choose the
     * direction.
     */
    public static enum ClipSortAttributeEnum {
        START_TIME, END_TIME;
    }
}
