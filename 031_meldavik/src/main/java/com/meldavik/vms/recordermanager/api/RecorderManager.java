/*
 * Declares the operations on recorders, which it handles as data storages. These cover discovering
 * a recorder from a new device and assigning or unassigning data sources and their streams to it.
 * It also covers creating, updating and deleting locked bookmarks and querying clips, edge clips,
 * gaps, JPEG snapshots and metadata over time ranges. Pixel searches are held as sessions that are
 * looked up by id, and a storage's configuration can be read or patched.
 */
package com.meldavik.vms.recordermanager.api;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.meldavik.vms.assignment.api.AssignmentResponse;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.ConfigVxStorage;
import com.meldavik.vms.serenity.types.Gap;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.types.NewPixelSearch;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.serenity.types.SearchStatusEnum;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

public interface RecorderManager {

    Optional<DataStorageInfo> discoverRecorder(NewDevice newStorage);

    /**
     * Only the recorder and the data source are required; stream ids, failover group and
     * replacement are Optional and may be left empty.
     */
    AssignmentResponse assign(String registeredId,
                              String dataSourceId,
                              Optional<ImmutableList<String>> streamIds,
                              Optional<String> failoverGroupId,
                              Optional<String> replacement);

    AssignmentResponse unassign(String registeredId, String dataSourceId);

    AssignmentResponse updateAssignment(String storageId, String dataSourceId, Optional<ImmutableList<String>> streamIds, OptionallySet<String> failoverGroupId);

    boolean canAssignInitializingDevice();

    void createLockedBookmark(BookmarkInfo bookmark);

    void deleteLockedBookmark(BookmarkInfo bookmark);

    void updateLockedBookmark(BookmarkInfo bookmark, Optional<Boolean> locked, Optional<DateTime> startTime, Optional<DateTime> endTime);

    Optional<Pair<String,DateTime>> getMetadata(DataSourceInfo dataSource, DateTime datetime);

    /**
     * The time window is a Guava Range, which may be bounded or open at either end; the results
     * are ordered by the chosen attribute in the chosen direction, and limit, when present, caps
     * the count.
     */
    List<Clip> getClips(DataSourceInfo dataSource, Range<DateTime> timeRange, Optional<RecordType> recordType,
                        ClipSortAttributeEnum sortAttribute, boolean ascending, Optional<Integer> limit);

    List<Clip> getEdgeClips(DataSourceInfo dataSource, Range<DateTime> timeRange,
                        ClipSortAttributeEnum sortAttribute, boolean ascending, Optional<Integer> limit);

    Set<String> getDataStoragesWithClips(DataSourceInfo dataSource);

    List<JpegSnapshot> getClipJpegImageData(String clipId, DataSourceInfo dataSource, String dataStorageId,
                                                         Range<DateTime> timeRange, Optional<Integer> height, Optional<Integer> width);

    /**
     * Declared to throw Exception, so callers must handle any checked exception the implementation
     * raises.
     */
    boolean addClip(DataStorageInfo dataStorage, String clipId, Range<DateTime> duration) throws Exception;

    List<Gap> getGaps(Optional<DataStorageInfo> futureDataStorage, DataSourceInfo dataSource, Range<DateTime> duration);

    /**
     * Returns a session that exposes its id and status; the other pixel-search methods take a
     * String session id.
     */
    PixelSearchSession newPixelSearch(String id, NewPixelSearch pixelSearch);

    List<Clip> getPixelSearchClips(String sessionId);

    void deletePixelSearch(String sessionId);

    PixelSearchSession getPixelSearch(String sessionId);

    void setFailoverGroup(String deviceId, String failoverGroupId);

    void patchVxsConfig(String dataStorageId, ConfigVxStorage.Patch patch);

    ConfigVxStorage getVxsConfig(String dataStorageId);

    interface PixelSearchSession {
        SearchStatusEnum getStatus();
        String getId();
    }

    /**
     * The two attributes, start time and end time, that getClips and getEdgeClips can order clips
     * by.
     */
    enum ClipSortAttributeEnum {
        START_TIME, END_TIME
    }
}
