/*
 * Gets one finished export ready to be streamed over RTSP, either by pointing its clips at streams
 * still served by a local recorder or by extracting the export archive into a per-export staging
 * directory. prepare() marks the export PREPARING and hands doPrepare to the task pool; doPrepare
 * chooses the recorder route or unzipExport, which checks free space and then runs extract to copy
 * each .mkv entry and read the clip list. The shared fields status, reason, percentComplete and
 * secondsRemaining are written to the stored ExportInfo by updateDbFields. During extraction,
 * progressUpdater repeats that write on a timer. shutdown cancels the work, waits on prepareLock
 * for a running task to end, and then deletes the staged files.
 */
package com.meldavik.vms.server.exports;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Range;
import com.google.common.io.CountingInputStream;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.exports.ClipEntry;
import com.meldavik.vms.exports.ClipsList;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.ExportStatusEnum;
import com.meldavik.vms.serenity.types.ExportStreamStatusEnum;
import com.meldavik.vms.serenity.types.ExportStreamStatusReasonEnum;
import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.session.management.api.AbstractSession;
import com.meldavik.vms.util.ExportUtil;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.platform.SystemUtils;
import com.meldavik.vms.util.serialization.SerializationUtils;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.threading.PeriodicTaskExecutor;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.ExportClipInfo;
import com.meldavik.vms.vxs.db.types.ExportInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ExportPreparer classes prepare an export to be streamed as rtsp. This preparation may involve
 * extracting files from a zip archive.
 */
public class ExportPreparer extends AbstractSession {

    private static final Logger LOG = LoggerFactory.getLogger(ExportPreparer.class);

    /**
     * Only zip entries whose names end with this suffix are copied to staging; every other entry
     * is skipped, except ClipList.json.
     */
    private static final String SUPPORTED_EXTENSION = ".mkv";

    /**
     * Set only by shutdown and never cleared. After that, prepare throws, a queued task skips
     * doPrepare, and extract stops at its next entry.
     */
    private AtomicBoolean halt = new AtomicBoolean(false);

    private ExportInfo export;

    private DataStore datastore;
    private RecorderManager recorderManager;

    private String exportId;

    /**
     * Replaced in the constructor by a directory for this export alone.
     */
    private Path stagingPath = SystemUtils.getApplicationDataPath();

    // This is a reference to the zip archive to be prepared.
    private LocalOrRemoteFile originalExport;

    /**
     * Moves from NEEDS_PREPARATION to PREPARING, then to READY or FAILED; cleanup and shutdown set
     * it back to NEEDS_PREPARATION.
     */
    private ExportStreamStatusEnum status = ExportStreamStatusEnum.NEEDS_PREPARATION;
    /**
     * Stays null until the recorder route, the space check or an extraction error sets it. Nothing
     * here clears it, so later status writes keep the last reason.
     */
    private ExportStreamStatusReasonEnum reason;

    private double percentComplete = 0.0;
    /**
     * Stays null until more than 1% of the archive has been read, and is stored only while the
     * status is PREPARING.
     */
    private Integer secondsRemaining = null;

    /**
     * Extracted .mkv paths in archive order. getStreamingPath indexes into this list and
     * cleanupTempFiles deletes each path.
     */
    private LinkedList<Path> unZippedExportPaths = new LinkedList<>();

    /**
     * Started by extract to write progress on each tick, stopped when extract finishes, and
     * stopped again on shutdown.
     */
    private PeriodicTaskExecutor progressUpdater = new PeriodicTaskExecutor("ProgressUpdater", 3, 1, TimeUnit.SECONDS);

    private ExecutorService preparerTaskPool;

    /**
     * The most recently submitted preparation; shutdown cancels it and waits on it.
     */
    private Future<?> task;

    /**
     * The constructor requires this for aggregated exports, which have no originalExport; it then
     * supplies their zip bytes.
     */
    private Optional<RemoteExportAccess> aggregatedExportAccess;

    /**
     * Stored as the export's core device once extracted files are ready to stream.
     */
    private String localDeviceId;

    /**
     * Restarted at each extraction and used by updateProgress to estimate the time.
     */
    private Stopwatch copyTimer = Stopwatch.createUnstarted();

    // Held while a preparation task runs, so shutdown can wait for it to end.
    private final Object prepareLock = new Object();

    /**
     * Filled from the archive's ClipList.json; stays null on the recorder route.
     */
    private List<ClipEntry> clipsList;

    /**
     * Rejects exports whose status is not SUCCESSFUL, and non-aggregated exports that have no
     * path, by throwing IllegalArgumentException.
     */
    public ExportPreparer(ExportInfo export, String localDeviceId, DataStore datastore,
                          LocalOrRemoteFile exportDir, Optional<RemoteExportAccess> aggregatedExportAccess,
                          ExecutorService preparerTaskPool, String pathIfExportingLocally, RecorderManager recorderManager) {
        // Uses the export id for both session ids. TimeUnit.MINUTES.toSeconds(10) gives 600.
        super(export.getId(), export.getId(), TimeUnit.MINUTES.toSeconds(10));
        this.localDeviceId = localDeviceId;
        this.aggregatedExportAccess = aggregatedExportAccess;
        Preconditions.checkArgument(export.getStatus() == ExportStatusEnum.SUCCESSFUL, "Export is not complete");
        Preconditions.checkArgument(export.isAggregated() || export.getPath().isPresent(), "Export is not complete");
        this.export = export;
        this.datastore = datastore;
        this.exportId = export.getId();
        this.preparerTaskPool = preparerTaskPool;
        this.recorderManager = recorderManager;

        // The staging directory is pathIfExportingLocally/staging/<export id>, so cleanup can
        // delete the whole directory without touching other exports.
        this.stagingPath = Paths.get(pathIfExportingLocally, "staging", export.getId());
        this.stagingPath.toFile().mkdirs();

        if (export.isAggregated()) {
            Preconditions.checkState(aggregatedExportAccess.isPresent(), "Cannot download aggregated export data without aggregated export access");
        } else {
            if (export.isStoredLocally()) {
                // the export path points directly at a file on the local device
                originalExport = new LocalOrRemoteFile(export.getPath().get());
            } else {
                // the export path is relative to the exports directory
                originalExport = exportDir.newRelativeInstance(export.getPath().get());
            }
        }
    }

    /**
     * Starts work only from NEEDS_PREPARATION or FAILED, so calls made while PREPARING or READY do
     * nothing and never queue a second task. PREPARING is written to the DB before the task is
     * submitted, so readers see it at once.
     */
    public synchronized void prepare() {
        Preconditions.checkState(!halt.get(), "Cannot prepare on a halted export stream");

        if (status == ExportStreamStatusEnum.NEEDS_PREPARATION
                || status == ExportStreamStatusEnum.FAILED) {
            status = ExportStreamStatusEnum.PREPARING;
            updateExportStatus();

            task = preparerTaskPool.submit((RunnableWithCatch)() -> {
                // Holding the lock lets shutdown block until this task ends. The halt check skips
                // a task that only starts after shutdown.
                synchronized (prepareLock) {
                    if (!halt.get()) {
                        doPrepare();
                    }
                }
            });
        }
    }

    private void doPrepare() {
        // Skips the recorder check when the ignore-clip-check system property is true, or when the
        // export counts more clips than it lists. For example, 5 counted but 3 listed sends it
        // straight to extraction.
        boolean ignoreClipCheck = Boolean.getBoolean("ignore-clip-check")
                || export.getNumberOfClips() > export.getClips().size();
        // Aggregated exports are always extracted.
        if (!export.isAggregated() && !ignoreClipCheck) {
            // Check to see if the export clips are still owned by a local recorder, and if so
            // update the playback URIs to use streams served via the recorder instead of
            // streams from the extracted zip file
            Map<String, ClipRecords> clipsMap = getRecorderClips();

            // An export clip counts as present when at least one video clip was found and, if it
            // has an audio source, at least one audio clip. With no export clips, allMatch gives
            // true.
            boolean areAllClipsStillOnRecorder = clipsMap
                .entrySet()
                .stream()
                .map(Map.Entry::getValue)
                .allMatch(e -> !e.videoClips.isEmpty() && e.audioClips.map(c -> !c.isEmpty()).orElse(true));

            // URIs are written only when every clip is present. If any URI lookup fails, nothing
            // is committed and the archive is extracted instead.
            if (areAllClipsStillOnRecorder && updatePlaybackUri(clipsMap)) {
                status = ExportStreamStatusEnum.READY;
                reason = ExportStreamStatusReasonEnum.EXPORT_STREAM_FROM_RECORDER;
                updateDbFields();
            } else {
                unzipExport();
            }
        } else {
            unzipExport();
        }
    }

    // video and audio clips found on a local recorder for a single export clip
    private final class ClipRecords {
        final List<Clip> videoClips;
        /**
         * An empty Optional means the export clip has no audio source; a present but empty list
         * means no audio was found on the recorder.
         */
        final Optional<List<Clip>> audioClips;

        ClipRecords(List<Clip> videoClips,
                    Optional<List<Clip>> audioClips) {
            this.videoClips = videoClips;
            this.audioClips = audioClips;
        }
    }

    // maps each export clip ID to the clips covering its time range on a local recorder
    private Map<String, ClipRecords> getRecorderClips() {
        // Queries the video source and, if set, the audio source over the closed range [start,
        // end], with results requested sorted by start time. Collectors.toMap throws
        // IllegalStateException if two export clips share an id.
        return export.getClips().stream().map((ExportClipInfo c) -> {
            Range<DateTime> range = Range.closed(c.getStartTime(), c.getEndTime());

            List<Clip> videoClips = recorderManager.getClips(
                c.getDataSource(), range,
                Optional.empty(),
                RecorderManager.ClipSortAttributeEnum.START_TIME, true,
                Optional.empty(), true);

            Optional<List<Clip>> audioClips = c.getAudioDataSource().map(ds -> {
                return recorderManager.getClips(
                    ds, range,
                    Optional.empty(),
                    RecorderManager.ClipSortAttributeEnum.START_TIME, true,
                    Optional.empty(), true);
            });

            return new AbstractMap.SimpleEntry<String,ClipRecords>
                (c.getId(), new ClipRecords(videoClips, audioClips) );

        }).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
    }

    // The export clips may be streamed from an endpoint on the recorder instead of from the
    // extracted archive. The playback URIs are updated in the ExportInfo object that is in the DB.
    //
    // If all export clips can be retrieved that way, return true. If any of the clips are no longer on a
    // recorder, return false.
    private boolean updatePlaybackUri(Map<String, ClipRecords> clipsMap) {
        // clipsMap holds the recorder clips for each export clip
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // Re-reads the export inside the transaction so the URI changes land on the stored
            // record. If the record is gone, orElseThrow throws NoSuchElementException.
            ExportInfo exportInfo = datastore.readOne(ExportInfo.class, export.identity()).orElseThrow();

            // allMatch stops at the first clip that fails, so later clips are not visited.
            boolean allClipsUpdated =
                exportInfo.getClips().stream().allMatch(exportClip -> {
                    ClipRecords clipEntry = clipsMap.get(exportClip.getId());
                    return updateClipUri(exportClip, clipEntry);
                });

            // Only a full success is committed; on a partial run the transaction closes without a
            // commit.
            if (allClipsUpdated) {
                tx.commit();
            }

            return allClipsUpdated;
        }
    }

    private boolean updateClipUri(ExportClipInfo exportClip, ClipRecords clipEntry) {
        // Takes the first clip of the list requested in start-time order. The caller's allMatch
        // check makes sure the list is not empty.
        Clip videoClip = clipEntry.videoClips.get(0);

        // Picks the ENDPOINT link of the first RTSP_RTP data interface that has one. The get()
        // assumes the clip carries data interfaces.
        URI videoUri = videoClip.getDataInterfaces()
            .get()
            .stream()
            .filter(di -> di.getProtocol() == StreamProtocolEnum.RTSP_RTP)
            .map(di -> di.getLinkUri(DataInterface.Rel.ENDPOINT))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .findFirst()
            .orElse(null);

        // The video URI is set before audio is checked. If audio then fails, the change stays on
        // the uncommitted record only.
        if (videoUri != null) {
            exportClip.setPlaybackUri(videoUri);
        } else {
            LOG.warn("Could not find video URI for clip. This should not happen.");
            return false;
        }

        // audio clip may or may not exist - allClipsUpdated will not change when it doesn't exist
        return
            clipEntry.audioClips.map(c -> c.get(0)).map(audioClip -> {

                // Same lookup as for video, applied to the first audio clip.
                URI audioUri = audioClip.getDataInterfaces()
                    .get()
                    .stream()
                    .filter(di -> di.getProtocol() == StreamProtocolEnum.RTSP_RTP)
                    .map(di -> di.getLinkUri(DataInterface.Rel.ENDPOINT))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .findFirst()
                    .orElse(null);

                if (audioUri != null) {
                    exportClip.setAudioPlaybackUri(audioUri);
                    return true;
                } else {
                    LOG.warn("Could not find audio URI for clip. This should not happen.");
                    return false;
                }
            })
            .orElse(true); // if the export clip has no audio, then leave the playback URI null
    }

    /**
     * When the space check fails, the status becomes FAILED with the reason chosen by
     * checkAvailableSpace. When extract fails, extract has already written FAILED or, if
     * interrupted, left the status for shutdown to reset.
     */
    private void unzipExport() {
        if (!checkAvailableSpace()) {
            handleWhenCannotExtract();
            return;
        }

        if (extract()) {
            LOG.debug("Succeeded extracting mkv files for export", export.getName());
            status = ExportStreamStatusEnum.READY;
            percentComplete = 100.0;
            updateDbFields();
        }
    }

    /**
     * Opened once by isEncrypted to sniff the header, and again for the real read. For aggregated
     * exports, orElseThrow fails if no data is returned.
     */
    private InputStream getZipFileInputStream() throws IOException {
        return export.isAggregated()
            ? aggregatedExportAccess.get().getExportData(export).orElseThrow()
            : originalExport.getInputStream(true);
    }

    @SuppressWarnings("PMD.CloseResource")
    private boolean extract() {
        boolean extracted = true;
        try (
                InputStream originalFileStream = getZipFileInputStream();
                CountingInputStream countingStream = new CountingInputStream(originalFileStream);
                InputStream fileInputStream = isEncrypted()
                                                    ? getCipherStream(countingStream)
                                                    : countingStream;
                ZipInputStream zipStream = new ZipInputStream(fileInputStream);
        ) {
            copyTimer.reset().start();
            // On each tick, turns the bytes consumed so far into a percentage and seconds, and
            // writes them to the DB.
            progressUpdater.start(() -> {
                updateProgress(countingStream.getCount());
                updateDbFields();
            });

            ZipEntry entry = zipStream.getNextEntry();
            while (entry != null) {
                // A halt returns without marking FAILED; shutdown resets the status itself.
                if (halt.get()) {
                    return false;
                }
                LOG.debug("Found entry {}", entry.getName());

                if (entry.getName().endsWith(SUPPORTED_EXTENSION)) {
                    Path newFile = this.stagingPath.resolve(entry.getName());
                    // Rejects entry names that resolve outside staging, such as "../x.mkv". The
                    // exception is caught below and marks the export FAILED.
                    if (!newFile.normalize().startsWith(this.stagingPath.normalize())) {
                        throw new Exception("Bad zip entry");
                    }
                    try (OutputStream out = Files.newOutputStream(newFile)) {
                        // ZipInputStream reports end of stream at the entry boundary, so only the
                        // current entry is copied. Files.newOutputStream replaces any existing
                        // file.
                        IOUtils.copyLarge(zipStream, out);
                    }
                    // The order in this list is the index that getStreamingPath uses.
                    unZippedExportPaths.add(newFile);
                    LOG.debug("Extracted to {}", newFile);

                } else if (entry.getName().equalsIgnoreCase("ClipList.json")) {
                    // The name match ignores case. The whole entry is read as UTF-8 JSON, and a
                    // later matching entry would replace an earlier list.
                    String clipsJson = IOUtils.toString(zipStream, StandardCharsets.UTF_8);
                    this.clipsList = SerializationUtils.deserialize(ClipsList.class, clipsJson).getClips();
                }
                entry = zipStream.getNextEntry();
            }

            // An archive without a clip list throws here; the catch below marks it FAILED.
            Preconditions.checkState(clipsList != null, "Did not find ClipsList in zip");

        } catch (Exception e) {
            // Interruption, for example from shutdown's cancel(true), or a halt is only logged.
            // Any other error marks the export FAILED with EXPORT_DATA_UNRETRIEVABLE.
            if (ExceptionUtils.indexOfThrowable(e, InterruptedException.class) != -1 || halt.get()) {
                LOG.warn("Interrupted during extraction of export {}", export.getName().orElse(exportId));
            } else {
                LOG.warn("Caught exception while extracting MKV for export {}", export.getName().orElse(exportId), e);
                status = ExportStreamStatusEnum.FAILED;
                reason = ExportStreamStatusReasonEnum.EXPORT_DATA_UNRETRIEVABLE;
                updateDbFields();
            }

            extracted = false;
        }
        progressUpdater.stop();
        return extracted;
    }

    /**
     * Nothing changes when the export size is unknown. Example: size 1000, count 250 and 20000 ms
     * elapsed give a proportion of 0.25, an estimate of 80000 ms, secondsRemaining 80 and
     * percentComplete 25. Fractions of 1% or less are ignored, so early tiny fractions cannot
     * produce huge estimates.
     */
    private void updateProgress(long count) {
        if (export.getSize().isPresent()) {
            double totalBytes = export.getSize().get();

            double proportion = count / totalBytes;
            long elapsedMs = copyTimer.elapsed(TimeUnit.MILLISECONDS);
            if (proportion > 0.01) {
                long estimate = (long) (elapsedMs / proportion);
                secondsRemaining = (int) TimeUnit.MILLISECONDS.toSeconds(estimate);
                percentComplete =  proportion * 100;
                LOG.debug("Expected remaining seconds {} to prepare {}", secondsRemaining, export.getName().orElse(exportId));
            }
        }
    }

    /**
     * Each step is suppressed, so one failed delete does not stop the rest, and the warnings are
     * logged. Aggregated exports also delete the file at the export's path, which that step
     * requires to be present. The status is then saved as NEEDS_PREPARATION.
     */
    private void cleanupTempFiles() {
        Suppressor.start()
            .doSuppressedForEach(unZippedExportPaths, Files::delete)
            .doSuppressed(() -> FileUtils.deleteDirectory(this.stagingPath.toFile()))
            .conditionallyDoSuppressed(export.isAggregated(), () -> Files.delete(Paths.get(export.getPath().get())))
            .suppress(LOG::warn);

        unZippedExportPaths.clear();

        this.status = ExportStreamStatusEnum.NEEDS_PREPARATION;
        updateDbFields();
    }

    /**
     * The core device is set to this device only when READY from extracted files and the export is
     * not stored locally; it is cleared on FAILED or NEEDS_PREPARATION. The percentage is stored
     * as null for NEEDS_PREPARATION, and the remaining time only during PREPARING.
     */
    private void updateDbFields() {
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            final ExportInfo exportInfo = datastore.readOne(ExportInfo.class, export.identity()).orElseThrow();
            boolean willStreamFromExtractedFiles =
                reason != ExportStreamStatusReasonEnum.EXPORT_STREAM_FROM_RECORDER;

            if (status == ExportStreamStatusEnum.READY && willStreamFromExtractedFiles) {
                LOG.debug("Status is READY");
                if (!exportInfo.isStoredLocally()) {
                    exportInfo.setCoreDevice(datastore.getById(DeviceInfo.class, localDeviceId).orElseThrow());
                }
            } else if (status == ExportStreamStatusEnum.FAILED || status == ExportStreamStatusEnum.NEEDS_PREPARATION) {
                if (!exportInfo.isStoredLocally()) {
                    exportInfo.setCoreDevice(null);
                }
            }
            exportInfo
                .setStreamExtractionStatus(status)
                .setStreamExtractionStatusReason(reason)
                .setStreamExtractionPercent(status == ExportStreamStatusEnum.NEEDS_PREPARATION ? null : percentComplete)
                .setStreamExtractionRemaining(status == ExportStreamStatusEnum.PREPARING ? secondsRemaining : null);

            tx.commit();
        }
    }

    /**
     * Updates the status column alone, leaving reason, percentage and device as they were.
     */
    private void updateExportStatus() {
        LOG.debug("Not started yet or just starting");

        datastore.update(
            ExportInfo.class,
            ExportInfo.Field.ID.isEqualTo(exportId),
            ExportInfo.Field.STREAM_EXTRACTION_STATUS.set(status)
        );
    }

    /**
     * Requires free space of at least three times the export size; for example, a 2 GB export
     * needs 6 GB free. An export with no size throws from get(), which the catch turns into
     * EXPORT_DATA_UNRETRIEVABLE.
     */
    private boolean checkAvailableSpace() {
        boolean canExtract = true;

        try (LocalOrRemoteFile file = new LocalOrRemoteFile(stagingPath.toString())) {
            if (file.getFreeSpace() < 3 * export.getSize().get()) {
                LOG.warn("Insufficient space available to extract export {}", export.getName().orElse(exportId));
                reason = ExportStreamStatusReasonEnum.EXPORT_TEMP_STORAGE_FULL;
                canExtract = false;
            }
        } catch (Exception e) {
            LOG.warn("Caught exception while checking for space to extract:", e);
            reason = ExportStreamStatusReasonEnum.EXPORT_DATA_UNRETRIEVABLE;
            canExtract = false;
        }

        return canExtract;
    }

    /**
     * Keeps the reason already chosen by checkAvailableSpace.
     */
    private void handleWhenCannotExtract() {
        status = ExportStreamStatusEnum.FAILED;
        updateDbFields();
    }

    /**
     * Sniff the archive to determine whether it appears to be an encrypted file or not. This works
     * by inspecting the beginning of the file for the magic number for archive file.
     *
     * @return boolean true if the archive appears to be encrypted
     */
    private boolean isEncrypted() {
        // Opens its own stream. Any header that differs from ZIP_MAGIC_NUMBER is treated as
        // encrypted. An IOException is rethrown unchecked and ends in extract's catch as FAILED.
        try (InputStream fileInputStream = getZipFileInputStream()) {
            final byte[] startOfFile = new byte[ExportUtil.ZIP_MAGIC_NUMBER.length];

            fileInputStream.read(startOfFile);

            // check the start of the file to see if its the standard zip start
            return !Arrays.equals(startOfFile, ExportUtil.ZIP_MAGIC_NUMBER);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private CipherInputStream getCipherStream(InputStream fileInStream) {
        Optional<String> pswd = export.getPassword();

        // The stored password is itself encrypted and is decrypted first; get() assumes a password
        // is present for an encrypted archive.
        String password = com.meldavik.vms.util.crypto.CryptoUtil.decryptString(pswd.get());

        if (password.isEmpty()) {
            throw new RuntimeException("Unexpected empty password in getCipherStream");
        }

        byte[] passwordBytes = password.getBytes();

        try {
            // the IV is stored in the first 16 bytes of the archive
            byte[] iv = new byte[16];
            // Reading the IV moves the stream past it, so decryption starts at byte 16.
            fileInStream.read(iv, 0, iv.length);

            // wrap the rest of the archive in a decrypting stream
            Cipher cipher = CryptoUtil.getCipherDecrypt(passwordBytes, iv);
            CipherInputStream cipherInputStream = new CipherInputStream(fileInStream, cipher);

            return cipherInputStream;
        } catch (IOException | InvalidKeyException | NoSuchAlgorithmException
            | NoSuchPaddingException | InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }

    }
    /**
     * Order matters. Cancelling interrupts a running task, halt blocks new work, and taking
     * prepareLock waits for the task body to end before the DB write and the file deletes run.
     * Each step is suppressed, so a CancellationException from get() does not stop cleanup.
     */
    public synchronized void shutdown() {
        if (status == ExportStreamStatusEnum.PREPARING) {
            task.cancel(true);
        }
        halt.set(true);
        this.status = ExportStreamStatusEnum.NEEDS_PREPARATION;
        Suppressor.start()
            .doSuppressed(() -> {
                if (task != null) {
                    synchronized (prepareLock) {
                        task.get();
                    }
                }
            }).doSuppressed(this::updateDbFields)
            .doSuppressed(this::cleanupTempFiles).doSuppressed(progressUpdater::stop)
            .suppress(LOG::warn);
    }

    /**
     * Null until extraction has read ClipList.json.
     */
    public List<ClipEntry> getClipsList() {
        return clipsList;
    }

    /**
     * The argument is a position in extraction order. A value out of range throws
     * IndexOutOfBoundsException.
     */
    public Path getStreamingPath(int exportClipId) {
        return unZippedExportPaths.get(exportClipId);
    }
}
