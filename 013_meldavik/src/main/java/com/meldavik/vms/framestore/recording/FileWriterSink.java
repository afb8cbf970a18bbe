/*
 * Appends the pipeline buffers it is told to keep into framestore files and records each file, and
 * each unbroken span inside it, through FilesProxy. The first kept buffer, or any buffer the
 * current writer cannot accept, rolls to a new file. Each new file begins with a JSON media
 * descriptor record. Meta spans are kept only for full-stream recordings: a skipped buffer closes
 * the span, and the next kept buffer opens a new one. Three flags track whether a file is open,
 * whether a span is open and whether frames are waiting to be flushed. stop() closes whatever is
 * open.
 */
package com.meldavik.vms.framestore.recording;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.meldavik.stargate.media.packetizer.FrameCondition;
import com.meldavik.stargate.media.pipeline.PipelineException;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.framestore.FramestoreFlags;
import com.meldavik.vms.framestore.common.FileMediaDescriptor;
import com.meldavik.vms.framestore.common.FramestoreFileWriter;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.io.NioFileAccess;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileWriterSink is a storage only sink, and will not provide any future
 * capability for buffer consumption.
 * 
 */
public class FileWriterSink implements Sink {

    private static final Logger LOG = LoggerFactory.getLogger(FileWriterSink.class);

    /**
     * Shared by all instances and set to print compact JSON, so the descriptor stored at the head
     * of each file takes no extra bytes.
     */
    private static final ObjectMapper mapper;

    /**
     * fileSize and indexCount are handed to every FramestoreFileWriter this sink creates.
     */
    private final int fileSize;
    private final int indexCount;

    private FramestoreFileWriter writer;
    /**
     * Time of the last appended frame. It becomes the file's end time and the fallback end time of
     * a meta span.
     */
    private DateTime lastBufferTime;
    private final String fileSuffix;

    private FilesProxy filesProxy;

    private boolean hasOpenMetaFile = false;
    private boolean hasOpenFile = false;
    private boolean hasUnflushedFrames = false;

    private boolean writeMetaFiles;
    private boolean pFramesOnly;

    /**
     * Serialized descriptor bytes, built once in the constructor and written as the first record
     * of every file.
     */
    private byte[] fileMetaData;

    /**
     * When it yields a value, that value replaces lastBufferTime as the end time of a closing meta
     * span.
     */
    private Supplier<Optional<DateTime>> metaFileEndSupplier;

    private Path openFilePath;

    static {
        mapper = ObjectMapperFactory.createDefaultMapper().disable(SerializationFeature.INDENT_OUTPUT);
    }

    public FileWriterSink(int fileSize, int indexCount, FilesProxy filesProxy, boolean pFramesOnly,
            boolean indexedFrames, Supplier<Optional<DateTime>> metaFileEndSupplier) {

        this.fileSize = fileSize;
        this.indexCount = indexCount;
        this.filesProxy = filesProxy;
        this.metaFileEndSupplier = metaFileEndSupplier;

        // Sets the primary flag and the FileInfo template in the proxy, which openFile later
        // relies on.
        this.filesProxy.configure(indexedFrames, pFramesOnly);

        // pFramesOnly wins over indexedFrames: with both true the suffix is "pfo", with only
        // indexedFrames it is "idx", and with neither it is "all".
        if (pFramesOnly) {
            this.fileSuffix = "pfo";
        } else {
            this.fileSuffix = indexedFrames ? "idx" : "all";
        }

        // Meta spans are written only when recording the full stream, that is when neither reduced
        // mode is on.
        writeMetaFiles = !pFramesOnly && !indexedFrames;

        SegmentInfo segment = this.filesProxy.getSegment();
        DataSourceInfo dataSource = segment.getDataSource();
        DeviceInfo device = dataSource.getParent();

        FileMediaDescriptor fileMetaDataObject = FileMediaDescriptor.builder().track(segment.getTrackId())
                .dataSourceId(dataSource.getId())
                .driverType(device.getDriver().orElse(DriverManager.PLACEHOLDER_DRIVER_ID).toString())
                .deviceId(device.getId()).deviceHost(device.getHost()).fmtp(segment.getFmtp().orElse(null))
                .codecType(segment.getCodecType()).pFramesOnly(pFramesOnly).indexedFramesOnly(indexedFrames)
                .mediaSource(segment.getMediaSource()).framerate(segment.getFramerate().orElse(null))
                .xDimension(segment.getXDimension().orElse(null)).yDimension(segment.getYDimension().orElse(null))
                .build();
        try {
            // A serialization failure is rethrown unchecked, so the sink cannot be built without
            // its descriptor.
            fileMetaData = mapper.writeValueAsBytes(fileMetaDataObject);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        this.pFramesOnly = pFramesOnly;
    }

    public void stop() {
        this.closeFile();
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        ByteBuf buffer = buf.getBufferForRead();
        // The time reference must be present; an empty Optional makes get() throw
        // NoSuchElementException.
        DateTime bufTime = buf.getTimeReferenceOpt().get();

        boolean needNextFile;

        // A skipped buffer, including the force-new-file marker, closes the open meta span, so the
        // next kept buffer opens a new one and gaps show up as separate meta files. The frames of
        // the span that ended are flushed, so they can be read before a next kept buffer comes.
        if (!writeBufferToDisk(buf)) {
            closeMeta();
            if (hasUnflushedFrames && writer != null) {
                hasUnflushedFrames = false;
                Suppressor.start().doSuppressed(writer::flush).suppress(LOG::warn);
            }
            return true;
        }

        // True for the very first buffer, because writer is still null, and whenever the current
        // file cannot take this buffer.
        needNextFile = needNewFile(buffer);

        if (needNextFile) {
            this.rollToNewFile(bufTime);
        } else if (!hasOpenMetaFile) {
            openMeta(bufTime);
        }

        this.lastBufferTime = bufTime;

        writer.append(buffer, bufTime.getMillis(), this.getFrameFlags(buf));
        hasUnflushedFrames = true;
        return true;
    }

    /**
     * The order matters: openFile checks that no file is open, and openMeta checks that a file is
     * open and no span is.
     */
    private void rollToNewFile(DateTime startTime) {
        this.closeFile();
        this.openFile(startTime);
        this.openMeta(startTime);
    }

    private void closeMeta() {
        if (hasOpenMetaFile) {
            // Takes the supplier's end time when it has one, else the time of the last written
            // frame.
            this.filesProxy.closeMetaFile(this.metaFileEndSupplier.get().orElse(lastBufferTime));
            hasOpenMetaFile = false;
        }
    }

    private void openMeta(DateTime startTime) {
        if (this.writeMetaFiles) {
            // Only reached when meta files are written; it fails if a span is opened with no open
            // file or on top of an open span.
            Preconditions.checkState(hasOpenFile && !hasOpenMetaFile);
            this.filesProxy.openMetaFile(startTime);
            hasOpenMetaFile = true;
        }
    }

    private void closeFile() {
        if (this.hasOpenFile) {
            // Each step runs even if an earlier one throws, and failures are only logged, so
            // hasOpenFile is always cleared. The span is closed before the file.
            Suppressor.start().doSuppressed(this::closeMeta)
                    .doSuppressed(() -> this.filesProxy.closeFile(this.lastBufferTime))
                    .conditionallyDoSuppressed(this.writer != null, () -> {
                        this.writer.close();
                        this.writer = null;
                    }).suppress(LOG::warn);
            hasOpenFile = false;

        }
    }

    private void openFile(DateTime startTime) {
        try {
            Preconditions.checkState(!hasOpenFile);
            // The proxy chooses the volume and directory and registers the file record
            // asynchronously.
            NioFileAccess fileAccess = filesProxy.openFile(startTime, this.fileSuffix);
            this.openFilePath = fileAccess.getPath();
            this.writer = new FramestoreFileWriter(fileAccess, fileSize, indexCount);
            hasOpenFile = true;
            // The descriptor is stored at the file's start time with the META_DATA flag, ahead of
            // any frame.
            writer.append(Unpooled.wrappedBuffer(fileMetaData), startTime.getMillis(), FramestoreFlags.Frame.META_DATA);
        } catch (IOException e) {
            // openFilePath may still hold the previous file's path if opening failed before it was
            // set.
            throw new PipelineException(PipelineException.Severity.ERROR, e, "Failed to open new file entry: %s",
                    this.openFilePath);
        }
    }

    private boolean needNewFile(ByteBuf buffer) {
        return this.writer == null || !this.writer.canAccept(buffer);
    }

    private boolean writeBufferToDisk(WrappedBuffer buf) {
        // The force-new-file marker is never written itself. It only ends the current span, as a
        // skipped frame does.
        if (buf.getBufferForRead().equals(RoutingSink.FORCE_NEW_FILE)) {
            return false;
        }

        // check the Frame Action to see if this buffer should be saved. If
        // there is no Frame Action, treat is as a KEEP
        FrameAction frameAction = (FrameAction) buf.getUserData().filter(o -> o instanceof FrameAction)
                .orElse(FrameAction.KEEP);

        // Example: a pFramesOnly recording skips both TRASH and KEEP_HQ buffers, while other
        // recordings skip only TRASH.
        if (frameAction.equals(FrameAction.TRASH) || (pFramesOnly && frameAction.equals(FrameAction.KEEP_HQ))) {
            return false;
        }

        return true;
    }

    private int getFrameFlags(WrappedBuffer buf) {
        // A buffer with no clean-point information counts as a key frame. A damaged one also gets
        // the DAMAGED bit, so a damaged key frame carries both flags.
        return ((buf.getIsCleanPoint().orElse(true) ? FramestoreFlags.Frame.KEY : 0) | (buf.hasFlag(FrameCondition.DAMAGED) ? FramestoreFlags.Frame.DAMAGED : 0));
    }

}
