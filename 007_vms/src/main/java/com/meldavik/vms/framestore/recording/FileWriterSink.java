/*
 * Writes pipeline frames into size-bounded framestore files and reports each file's and meta
 * file's time span through FilesProxy. writeBuffer first decides whether a frame is kept. If the
 * current writer cannot take the frame, it rolls to a new file; otherwise it opens a meta file
 * when none is open. It then appends the frame with key and damaged flags. The flags hasOpenFile
 * and hasOpenMetaFile enforce an order: a meta file opens only while a data file is open, and
 * closing a file closes its meta file first.
 */
package com.meldavik.vms.framestore.recording;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.meldavik.stargate.media.packetizer.FrameCondition;
import com.meldavik.stargate.media.pipeline.PipelineException;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.framestore.FramestoreFlags;
import com.meldavik.vms.recorder.api.types.FileMetaData;
import com.meldavik.vms.util.io.NioFileAccess;
import com.meldavik.vms.vxs.db.types.CameraDeviceInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.commons.lang3.SerializationUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileWriterSink implements Sink {
    private static final Logger LOG = LoggerFactory.getLogger(FileWriterSink.class);

    /**
     * Passed unchanged, together with indexCount, to every writer created in openFile.
     */
    private final int fileSize;
    private final int indexCount;
    /**
     * Null before the first kept frame and after closeFile, which makes needNewFile true so the
     * next kept frame opens a fresh file.
     */
    private com.meldavik.vms.framestore.common.FramestoreFileWriter writer;

    /**
     * Time of the last appended frame; used as the end time when a file closes and as the fallback
     * end of a meta file.
     */
    private DateTime lastBufferTime;
    private final String fileSuffix;
    private FilesProxy filesProxy;
    private boolean hasOpenMetaFile = false;
    private boolean hasOpenFile = false;
    /**
     * True only in the full-stream mode (neither pFramesOnly nor indexedFrames); in the other
     * modes openMeta does nothing.
     */
    private boolean writeMetaFiles;

    private boolean pFramesOnly;
    private byte[] fileMetaData;
    /**
     * When this yields empty, closeMeta ends the meta file at lastBufferTime instead.
     */
    private Supplier<Optional<DateTime>> metaFileEndSupplier;
    private Path openFilePath;

    /**
     * Creates a Sink that will write frames to disk using the sizing parameters provided
     */
    public FileWriterSink(int fileSize, int indexCount, FilesProxy filesProxy, boolean pFramesOnly,
            boolean indexedFrames, Supplier<Optional<DateTime>> metaFileEndSupplier) {
        this.fileSize = fileSize;
        this.indexCount = indexCount;
        this.filesProxy = filesProxy;
        this.metaFileEndSupplier = metaFileEndSupplier;
        // Must run before any openFile, since it builds the file template that openFile inserts.
        this.filesProxy.configure(indexedFrames, pFramesOnly);
        // pFramesOnly takes precedence, so a sink with both flags set uses "pfo".
        if (pFramesOnly) {
            fileSuffix = "pfo";
        }
        else if (indexedFrames) {
            fileSuffix = "idx";
        }
        else {
            fileSuffix = "all";
        }
        writeMetaFiles = !pFramesOnly && !indexedFrames;
        SegmentInfo segment = filesProxy.getSegment();
        DataSourceInfo dataSource = segment.getDataSource();
        CameraDeviceInfo device = dataSource.getParent();
        // The device IP must be present because the metadata builder below calls get() on it.
        Preconditions.checkArgument(dataSource.getParent().getIp().isPresent());
        FileMetaData fileMetaDataObject = FileMetaData.builder()
                .trackId(segment.getTrackId())
                .dataSourceId(dataSource.getId())
                .driverId(device.getDriver().toString())
                .deviceId(device.getId())
                .deviceIp(device.getIp().get().toAddress())
                .codecFormatString(segment.getFmtp().orElse(null))
                .mediaType(segment.getCodecType())
                .pFramesOnly(pFramesOnly)
                .indexedFrames(indexedFrames)
                .mediaSource(segment.getMediaSource())
                .build();
        // Serialized once; the same bytes become the META_DATA record at the start of every file
        // this sink opens.
        this.fileMetaData = SerializationUtils.serialize(fileMetaDataObject);
        this.pFramesOnly = pFramesOnly;
    }

    public void stop() {
        closeFile();
    }
    
    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        ByteBuf buffer = buf.getBufferForRead();
        // Every buffer must carry a time reference; an empty Optional makes get() throw here.
        DateTime bufTime = buf.getTimeReferenceOpt().get();

        // A dropped frame ends the current meta span but leaves the data file open, so the next
        // kept frame starts a new meta span at its own time.
        if (!writeBufferToDisk(buf)) {
            // Frame is discarded; close any open meta file
            closeMeta();
            return true;
        }

        // For the first kept frame the writer is null, so this opens both the file and its meta
        // file.
        if (needNewFile(buffer)) {
            rollToNewFile(bufTime);
        }
        else if (!hasOpenMetaFile) {
            openMeta(bufTime);
        }

        // Recorded before the append so that a later closeFile or closeMeta uses this frame's time
        // as the end.
        lastBufferTime = bufTime;
        writer.append(buffer, bufTime.getMillis(), getFrameFlags(buf));

        return true;
    }

    private void rollToNewFile(DateTime startTime) {
        closeFile();
        openFile(startTime);
        openMeta(startTime);
    }

    private void closeMeta() {
        if (hasOpenMetaFile) {
            // Example: with an empty supplier and a last frame at time T, the meta record ends at
            // T.
            filesProxy.closeMetaFile(this.metaFileEndSupplier.get().orElse(lastBufferTime));
            hasOpenMetaFile = false;
        }
    }

    private void openMeta(DateTime startTime) {
        if (writeMetaFiles) {
            // Holds because openMeta is reached only right after openFile in rollToNewFile or when
            // no meta file is open.
            Preconditions.checkState(hasOpenFile && !hasOpenMetaFile);
            this.filesProxy.openMetaFile(startTime);
            hasOpenMetaFile = true;
        }
    }

    private void closeFile() {
        if (hasOpenFile) {
            // The meta span is closed before its file so both end at the same lastBufferTime when
            // the supplier is empty.
            closeMeta();
            this.filesProxy.closeFile(lastBufferTime);
            if (writer != null) {
                writer.close();
                writer = null;
            }
            hasOpenFile = false;
        }
    }

    private void openFile(DateTime startTime) {
        try {
            Preconditions.checkState(!hasOpenFile);
            NioFileAccess fileAccess = this.filesProxy.openFile(startTime, fileSuffix);
            // Saved before the writer is built so the error message can name the path.
            this.openFilePath = fileAccess.getPath();

            writer = new com.meldavik.vms.framestore.common.FramestoreFileWriter(fileAccess, fileSize, indexCount);
            // Every file begins with the serialized metadata record stamped with the first frame's
            // time.
            writer.append(Unpooled.wrappedBuffer(fileMetaData), startTime.getMillis(), FramestoreFlags.Frame.META_DATA);
            // Set only after the writer and metadata record succeed; on IOException the flag stays
            // false.
            hasOpenFile = true;
        }
        catch (IOException e) {
            throw new PipelineException(PipelineException.Severity.ERROR, e, "Failed to open new file entry: %s",
                    openFilePath);
        }
    }

    private boolean needNewFile(ByteBuf buffer) {
        return writer == null || !writer.canAccept(buffer);
    }

    private boolean writeBufferToDisk(WrappedBuffer buf) {
        // The RoutingSink.FORCE_NEW_FILE buffer, compared by equals, is never written and takes
        // the dropped-frame path.
        if (buf.getBufferForRead().equals(RoutingSink.FORCE_NEW_FILE)) {
            return false;
        }

        // Missing user data, or user data that is not a FrameAction, counts as KEEP.
        FrameAction frameAction = (FrameAction) buf.getUserData().filter(o -> o instanceof FrameAction)
                .orElse(FrameAction.KEEP);

        // TRASH is always dropped; KEEP_HQ is dropped only by a P-frames-only sink. For example, a
        // KEEP_HQ frame is written by the "all" and "idx" sinks but not by "pfo".
        if (frameAction.equals(FrameAction.TRASH) ||
                pFramesOnly && frameAction.equals(FrameAction.KEEP_HQ)) {
            return false;
        }
        else {
            return true;
        }
    }

    private int getFrameFlags(WrappedBuffer buf) {

        // A buffer with no clean-point value counts as a key frame; a damaged clean point yields
        // KEY | DAMAGED.
        return (buf.getIsCleanPoint().orElse(Boolean.TRUE) ? FramestoreFlags.Frame.KEY : 0) |
                (buf.hasFlag(FrameCondition.DAMAGED) ? FramestoreFlags.Frame.DAMAGED : 0);
    }
}
