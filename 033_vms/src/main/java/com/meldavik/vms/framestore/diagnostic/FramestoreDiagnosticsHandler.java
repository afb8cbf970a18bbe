/*
 * Serves read-only diagnostic REST endpoints that let a client walk the framestore from data
 * sources to their segments, from segments to their files or an interleaved replay, and from files
 * to a per-frame metadata dump. The three list endpoints query the injected DataStore and wrap
 * each record as a DataObject whose data is the record's toString, with links built from the same
 * path constants used in the @Path annotations. The two text endpoints render frame tables with
 * OutputTable, one by replaying a segment through FramestoreSource and one by reading a single
 * file with FramestoreFileReader. Every endpoint reads through the dataStore field, so
 * bindDataStore must be called by injection first.
 */
package com.meldavik.vms.framestore.diagnostic;

import com.google.inject.Inject;
import com.meldavik.camera.driver.meldavik.atlas.MeldavikUserdataClock;
import com.meldavik.stargate.media.packetizer.FrameCondition;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.framestore.FramestoreFlags;
import com.meldavik.vms.framestore.common.FileAccessHelper;
import com.meldavik.vms.framestore.common.FramestoreFileReader;
import com.meldavik.vms.framestore.common.VxFileReader;
import com.meldavik.vms.framestore.playback.FramestoreSource;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.recorder.api.types.FileMetaData;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.DataObject;
import com.meldavik.vms.serenity.types.Export;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.io.NioFileAccess;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.SerializationUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link FramestoreDiagnosticsHandler} provides an interface to query information about
 * the framestore.
 *
 * URI DESCRIPTION
 * ====================================================================
 * GET /
 *      Lists all data sources
 * GET /<id>/segments
 *      Lists all segments for the given data source id
 *      GET /<id>/files
 *          Lists all files for the given segment id
 *      GET /<id>/filemd
 *          Gets metadata for the specified file.
 *      GET /<id>/interleaved
 *          Generates metadata for the segment as if the segment had been
 *          in a single file as interleaved data
 */
@Component
@Authorized(ResourceTypeEnum.NONE)
@Path(FramestoreDiagnosticsHandler.PATH)
@Produces(MediaType.APPLICATION_JSON)
public class FramestoreDiagnosticsHandler implements RestSingleton {
    static final String PATH = "/vx/internal/fs/diag";
    private static final String ID = "id";
    private static final Logger LOG = LoggerFactory.getLogger(FramestoreDiagnosticsHandler.class);
    private static final String SEGMENTS = "/{id}/segments";
    private static final String FILES = "/{id}/files";
    private static final String FILE_MD = "/{id}/filemd";
    private static final String INTERLEAVED = "/{id}/interleaved";
    /**
     * Set once by injection; no endpoint checks it for null.
     */
    private DataStore dataStore;

    @Inject
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * Adds count=50, so following this link returns at most 50 segments, and because getSegments
     * sorts by start time descending these are the newest.
     */
    private static URI buildSegmentsUri(DataSourceInfo ds) {
        return UriBuilder.fromPath(PATH).path(SEGMENTS).queryParam("count", 50).build(ds.getId());
    }

    /**
     * Calling get() on the optional id means a record without an id throws here instead of
     * producing a link with no id.
     */
    private static URI buildFilesUri(SegmentInfo f) {
        return UriBuilder.fromPath(PATH).path(FILES).build(f.getSegmentId().get());
    }

    private static URI buildFileMDUri(FileInfo f) {
        return UriBuilder.fromPath(PATH).path(FILE_MD).build(f.getFileId().get());
    }

    private static URI buildInterleavedUri(SegmentInfo f) {
        return UriBuilder.fromPath(PATH).path(INTERLEAVED).build(f.getSegmentId().get());
    }

    /**
     * Returns every data source with no filter or paging, each with a DATA link to its segments.
     */
    @GET
    public List<DataObject> getDataSources() {
        return dataStore.readAll(DataSourceInfo.class).stream()
            .map(ds -> DataObject.builder()
                 .id(ds.getId())
                 .data(ds.toString())
                 .clientType("DataSource")
                 .addLinks(Export.Rel.DATA, buildSegmentsUri(ds))
                 .build())
            .collect(Collectors.toList());
    }

    @GET
    @Path(SEGMENTS)
    public List<DataObject> getSegments(@PathParam("id") String dataSourceId,
                                        @QueryParam("search_start_time") String searchStartOpt,
                                        @QueryParam("search_end_time") String searchEndOpt,
                                        @QueryParam("count") Integer count) {
        // Base filter: segments joined to the data source with this id; the optional conditions
        // below are ANDed onto it.
        var q = Query.and(SegmentInfo.Field.DATA_SOURCE.join(DataSourceInfo.Field.ID.isEqualTo(dataSourceId)));
        // Together with the next condition this keeps segments that overlap the window; the time
        // strings are parsed by the Joda DateTime constructor, which throws on text it cannot
        // parse.
        if (searchEndOpt != null) {
            q.addOperation(SegmentInfo.Field.START_TIME.lessThanOrEqual(new DateTime(searchEndOpt)));
        }
        // Segments with no end time are kept, so an open recording still matches; for a window of
        // 10:00 to 11:00, an open segment that started at 09:30 is kept and a segment from 08:00
        // to 09:00 is dropped.
        if (searchStartOpt != null) {
            q.addOperation(Query.or(SegmentInfo.Field.END_TIME.greaterThanOrEqual(new DateTime(searchStartOpt)),
                                    SegmentInfo.Field.END_TIME.doesNotExist()));
        }
        // Without count no limit is applied and every matching segment is returned.
        if (count != null) {
            q.limit(count);
        }
        // Sorting newest first means a limit trims the oldest segments.
        q.orderDesc(SegmentInfo.Field.START_TIME);

        return dataStore.readAll(SegmentInfo.class, q).stream()
            .map(f -> DataObject.builder()
                 .id(f.getSegmentId().get().toString())
                 .data(f.toString())
                 .clientType("Segment")
                 .addLinks(Export.Rel.DATA, buildFilesUri(f))
                 .addLinks(DataInterface.Rel.ENDPOINT, buildInterleavedUri(f))
                 .build())
            .collect(Collectors.toList());
    }

    @GET
    @Path(FILES)
    public List<DataObject> getFiles(@PathParam("id") Long segmentId) {
        // Lists the files joined to the given segment, each with a DATA link to its filemd dump.
        return dataStore.readAll(FileInfo.class, FileInfo.Field.SEGMENT.join(SegmentInfo.Field.SEGMENT_ID.isEqualTo(segmentId))).stream()
            .map(f -> DataObject.builder()
                 .id(f.getFileId().get().toString())
                 .data(f.toString())
                 .clientType("File")
                 .addLinks(Export.Rel.DATA, buildFileMDUri(f))
                 .build())
            .collect(Collectors.toList());
    }

    @GET
    @Path(INTERLEAVED)
    @Produces(MediaType.TEXT_PLAIN)
    public String replayInterleaved(@PathParam("id") Long segmentId,
                                    @QueryParam("search_start_time") String searchStartOpt,
                                    @QueryParam("search_end_time") String searchEndOpt) throws Exception {
        // get() throws when no segment has this id, so the request fails instead of returning an
        // empty table.
        var segment = dataStore.readOne(SegmentInfo.class, SegmentInfo.Field.SEGMENT_ID.isEqualTo(segmentId)).get();
        // The column order must match the values passed to addRow in the loop below.
        var table = OutputTable.builder()
            .title("File metadata for " + segment.getDataSource().getName().orElse(null))
            .column("Frame Time")
            .column("Frame size")
            .column("I-Frame")
            .column("Elapsed Time")
            .column("PLCO")
            .column("DMG")
            .build();

        // The source is opened for the segment's data source, track and media source, and
        // try-with-resources closes it after the loop.
        try (var src = new FramestoreSource(dataStore, segment.getDataSource().getId(), segment.getTrackId(), segment.getMediaSource())) {
            // The replay starts at the requested time or the segment start, and this same value is
            // the origin of the Elapsed Time column.
            var start = Optional.ofNullable(searchStartOpt).map(DateTime::new).orElse(segment.getStartTime());
            // The end defaults to the segment end, or to the current time while the segment has no
            // end.
            src.configure(
                segment,
                start,
                Optional.ofNullable(searchEndOpt).map(DateTime::new).orElse(segment.getEndTime().orElse(DateTime.now())),
                0,
                false);
            // At most 1000 frames are tabulated; the loop also stops as soon as the source returns
            // no frame.
            int i = 0;
            WrappedBuffer wb = src.getNextFrame().orElse(null);
            while (i < 1000 && wb != null) {
                // Calling get() on the time reference and clean-point flag assumes every replayed
                // frame carries both; a frame missing either throws and ends the request.
                var frameTime = wb.getTimeReferenceOpt().get();
                var frame = wb.getBufferForRead();
                // Elapsed time is measured from the replay start, not from the previous frame: a
                // start of 10:00:00 and a frame at 10:00:02.5 give 2.5 seconds.
                table.addRow(frameTime,
                             frame.readableBytes(),
                             wb.getIsCleanPoint().get(),
                             AutoScale.duration(new Duration(start, frameTime)),
                             MeldavikUserdataClock.decodeUserdata(WrappedBuffer.wrap(frame)),
                             wb.hasFlag(FrameCondition.DAMAGED));

                wb = src.getNextFrame().orElse(null);
                i++;
            }
        }

        // The response is the segment's toString on one line followed by the rendered table.
        var sw = new StringWriter();
        try (var printWriter = new PrintWriter(sw)) {
            printWriter.println(segment.toString());
            printWriter.println(table.printToString());
        }

        return sw.toString();
    }

    @GET
    @Path(FILE_MD)
    @Produces(MediaType.TEXT_PLAIN)
    public String getFileMetadata(@PathParam("id") Long fileId) {
        // get() throws when the file id is unknown.
        var file = dataStore.readOne(FileInfo.class, FileInfo.Field.FILE_ID.isEqualTo(fileId)).get();
        LOG.info("Parsing {}", file);
        var table = OutputTable.builder()
            .title("File metadata for " + file.getFileName())
            .column("Frame Time")
            .column("Frame size")
            .column("Flags")
            .column("Delta from start")
            .column("PLCO")
            .build();

        // Stays empty when no metadata frame decodes, so the output then begins with a blank line.
        String md = "";

        var volume = file.getVolume();

        // The reader works on an access object resolved from the stored file name and the file's
        // volume, and try-with-resources closes it.
        var fileAccess = FileAccessHelper.getFileAccess(Paths.get(file.getFileName()), volume);
        try (VxFileReader reader = FramestoreFileReader.open(fileAccess)) {
            reader.iterBegin();

            // prev holds the file start time and is never updated in the loop, so each frame's
            // delta is its offset from the file start: a start of 12:00:00 and a frame at
            // 12:00:01.2 give 1.2 seconds.
            var prev = new DateTime(reader.getStartTime());
            while (reader.iterValid()) {
                var frameTime = new DateTime(reader.getFrameTime());

                var frame = reader.getFrame();
                long flags = reader.getFlags();
                // frames with flag bit 2 set carry the serialized file metadata
                if ((flags & FramestoreFlags.Frame.META_DATA) != 0) {
                    try {
                        var fmd = (FileMetaData)SerializationUtils.deserialize(new ByteBufInputStream(frame));
                        md = fmd.toString();
                    } catch (Throwable t) {
                        LOG.warn("Failed to decode file metadata", t);
                    }
                } else {
                    // Flags are printed as the raw long value.
                    table.addRow(frameTime,
                                 frame.readableBytes(),
                                 flags,
                                 AutoScale.duration(new Duration(prev, frameTime)),
                                 MeldavikUserdataClock.decodeUserdata(WrappedBuffer.wrap(frame)));
                }
                // The iterator advances on both branches; without this step the loop would never
                // end.
                reader.iterNext();
            }
        } catch (IOException e) {
            LOG.warn("Caught exception:", e);
        }

        // The response is the metadata text followed by the rendered table.
        var sw = new StringWriter();
        try (var printWriter = new PrintWriter(sw)) {
            printWriter.println(md);
            printWriter.println(table.printToString());
        }

        return sw.toString();
    }
}
