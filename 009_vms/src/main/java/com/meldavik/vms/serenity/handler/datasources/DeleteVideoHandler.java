/*
 * Removes recorded video files for one data source within a time window, through a POST endpoint.
 * The request method first requires both time bounds, a stored DELETE_ENABLED property that reads
 * true, and permission to delete clips, then hands off to a private routine. That routine, inside
 * one read-write transaction, removes each matching file record and deletes the file on disk
 * through its volume. It then reports an admin event whether or not the work succeeded. Setter
 * injection must bind the data store, event reporting and authorization before any request
 * arrives.
 */
package com.meldavik.vms.serenity.handler.datasources;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.framestore.common.FileAccessHelper;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.handler.common.DateTimeParam;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.PropertyInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.UriBuilder;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for the deleteClip call.
 */
@Authorized(ResourceTypeEnum.CLIPS)
@Path(DeleteVideoHandler.PATH)
@Component
public class DeleteVideoHandler implements RestSingleton {

  static final String PATH = "/system/video_delete";
  private static final Logger LOG = LoggerFactory.getLogger(DeleteVideoHandler.class);
  private DataStore dataStore;
  private EventReporting eventReporting;
  private Authorization auth;

  /**
   * A missing start defaults to the epoch, DateTime(0), and a missing end to five minutes before
   * now, so both query parameters are always present.
   */
  public static URI buildDeleteVideoUri(String dataSourceId, Optional<DateTime> startTime,
      Optional<DateTime> endTime) {
    return UriBuilder.fromPath("/system/video_delete")
        .path(dataSourceId)
        .queryParam("search_start_time", startTime.orElse(new DateTime(0L)))
        .queryParam("search_end_time", endTime.orElse(DateTime.now().minusMinutes(5)))
        .build();
  }

  @Inject
  public void bindDataStore(DataStore dataStore) {
    this.dataStore = dataStore;
  }

  @Inject
  public void bindEventReporting(EventReporting eventReporting) {
    this.eventReporting = eventReporting;
  }

  /**
   * Binds an instance of Authorization to this object.
   *
   * @param auth to bind.
   */
  @Inject
  public void bindAuth(Authorization auth) {
    this.auth = auth;
  }

  /**
   * DeleteVideo clip call.
   *
   * @param dataSourceId : data source id.
   */
  @POST
  @Path("/{data_source_id}")
  @Consumes("application/vnd.meldavik.resource+json")
  public void deleteClip(@PathParam("data_source_id") String dataSourceId,
      @QueryParam("search_end_time") DateTimeParam searchEndTimeFilter,
      @QueryParam("search_start_time") DateTimeParam searchStartTimeFilter) {

    // A missing time bound gets the same not-found response as a disabled feature.
    Preconditions.checkNotNull(searchStartTimeFilter, Preconditions.NotFound, "Resource not found");
    Preconditions.checkNotNull(searchEndTimeFilter, Preconditions.NotFound, "Resource not found");

    // The feature flag is checked before authorization, so while deletion is disabled every caller
    // gets not found, whatever their permissions.
    Preconditions.checkCondition(isEnabled(dataStore), Preconditions.NotFound, "Resource not found");
    Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.CLIPS,
        CrudOperationEnum.DELETE));

    deleteThisStuff(dataSourceId, searchStartTimeFilter.getValue(),
        searchEndTimeFilter.getValue());
  }

  public static boolean isEnabled(DataStore dataStore) {
    // Boolean.valueOf is true only for the text "true" in any letter case; a missing property row
    // or any other value leaves deletion disabled.
    return dataStore
        .readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo("DELETE_ENABLED"))
        .map(PropertyInfo::getValue)
        .map(Boolean::valueOf)
        .orElse(Boolean.FALSE);
  }

  private void deleteThisStuff(String dataSourceId, DateTime startTime, DateTime endTime) {
    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
      // Selects files that overlap the window: each starts at or before endTime, has an end time,
      // and ends at or after startTime. For a window of 10:00 to 11:00, a file from 09:30 to 10:15
      // matches, but one starting at 11:05 does not. Files with no end time yet never match.
      Query<FileInfo> q = Query.and(
          FileInfo.Field.START_TIME.lessThanOrEqual(endTime),
          FileInfo.Field.END_TIME.exists(),
          FileInfo.Field.END_TIME.greaterThanOrEqual(startTime),
          FileInfo.Field.SEGMENT.join(
              SegmentInfo.Field.DATA_SOURCE.join(
                  DataSourceInfo.Field.ID.isEqualTo(dataSourceId)
              )
          )
      );
      List<FileInfo> files = dataStore.readAll(FileInfo.class, q);

      for (FileInfo file : files) {
        dataStore.remove(file);
        java.nio.file.Path fsFile = Paths.get(file.getFileName());

        LOG.info(
            "Deleting {} @ {} {}", fsFile.getFileName(), file.getStartTime(),
            file.getEndTime().orElse(null));

        // Through the file's volume, so a file on an SMB volume is deleted on its share too.
        try (LocalOrRemoteFile fileToDelete = FileAccessHelper.getFile(fsFile, file.getVolume())) {
          // The disk file is deleted at once, but the record removal only takes effect when the
          // transaction commits.
          fileToDelete.deleteFile();
        } catch (IOException ex) {
          // A failed disk delete is only logged and the loop moves on, so the file's record is
          // still removed at commit.
          LOG.warn("Failed to delete file {}", file.getFileName(), ex);
        }
      }

      // One commit covers every record removed in the loop; an exception thrown earlier skips it.
      tx.commit();
    } finally {
      // Because this runs in finally, the event is reported even when the query or the commit
      // throws. It carries the requested window, not the files actually removed.
      eventReporting.report(
          InternalSituationTypeEnum.ADMIN_CLIPS_REMOVED,
          ImmutableMap.of(EventPropertyKey.DATA_SOURCE_ID, dataSourceId,
              EventPropertyKey.START_TIME, startTime,
              EventPropertyKey.END_TIME, endTime)
      );
    }
  }

}
