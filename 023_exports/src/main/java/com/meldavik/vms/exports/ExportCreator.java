/*
 * Builds an export archive for one export view model. It downloads every clip in parallel, then
 * streams a ZIP into a pipe whose reading end is handed to the view model. The ZIP holds the
 * clips, an M3U playlist and ClipList.json, plus a signature and certificate when a key and
 * certificate are both present. runWithCatch drives the run: exportClips and runClipDownloads fill
 * exportClipDetails with downloaded paths and start times, and createExportFile then reads them.
 * Progress is a percentage split between the download and archive phases by
 * ExportTimeScalingFactors. Each failure type is mapped to a status or a retry, and the downloaded
 * clip files are deleted afterwards.
 */
package com.meldavik.vms.exports;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Closeables;
import com.google.common.io.CountingOutputStream;
import com.google.common.math.DoubleMath;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.vms.exports.downloader.ClipDownloadException;
import com.meldavik.vms.exports.downloader.ClipExportTask;
import com.meldavik.vms.exports.viewmodel.DiskFullException;
import com.meldavik.vms.exports.viewmodel.ExportClipViewModel;
import com.meldavik.vms.exports.viewmodel.ExportFinalizationException;
import com.meldavik.vms.exports.viewmodel.ExportNetworkStorageException;
import com.meldavik.vms.exports.viewmodel.ExportSignatureException;
import com.meldavik.vms.exports.viewmodel.ExportViewModel;
import com.meldavik.vms.serenity.types.ExportStatusEnum;
import com.meldavik.vms.serenity.types.ExportStatusReasonEnum;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.io.FileNameUtil;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.math.RoundingMode;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.naming.ServiceUnavailableException;
import javax.ws.rs.NotFoundException;

import org.apache.commons.io.FileUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportCreator implements RunnableWithCatch {

    static final int HUNDRED_PERCENT = 100;
    static final int BYTES_IN_KB = 1024;

    private static final Logger LOG = LoggerFactory.getLogger(ExportCreator.class);

    /**
     * Pause between polls of the clip download futures in runClipDownloads, in milliseconds.
     */
    private static final long MONITOR_INTERVAL_MSECS = 1000;

    /**
     * Longest data source name kept in a clip file name; longer names are cut to this many
     * characters before sanitizing.
     */
    private static final int MAX_NAME_LENGTH = 128;

    private final ExportViewModel exportViewModel;
    /**
     * Size of the download thread pool. A value of zero or less makes Executors.newFixedThreadPool
     * throw IllegalArgumentException, which runWithCatch turns into a FAILED status.
     */
    private int parallelClipDownloads = 1;
    /**
     * Next number prefixed to a clip file name. It starts at 1, rises by one per named clip and is
     * never reset, so one instance numbers its clips 1, 2, 3 in list order.
     */
    private int sequence = 1;

    /**
     * Sum of all clip durations in whole seconds, and the base for the remaining-time estimate;
     * clips of 90 s and 210 s give 300.
     */
    private final long totalLength;
    /**
     * One entry per clip, filled by exportClips. The download phase adds paths and start times,
     * the archive phase adds final names, and deleteClipsFromFileSystem removes the files they
     * point at.
     */
    private List<ClipDownloadDetails> exportClipDetails;

    public ExportCreator(ExportViewModel exportViewModel, int parallelClipDownloads) {
        this.exportClipDetails = new ArrayList<>();
        this.exportViewModel = Preconditions.checkNotNull(exportViewModel,
                "ExportCreator must have a non null export view model");
        this.parallelClipDownloads = parallelClipDownloads;
        // Joda getStandardSeconds truncates, so a clip lasting 2.9 s adds 2.
        totalLength = exportViewModel.getClips().stream().mapToLong(
                c -> new Duration(c.getStartTime(), c.getEndTime()).getStandardSeconds()).sum();
    }

    /**
     * Runs the download phase, then the archive phase. Transient failures call releaseAndReset so
     * the export can be retried, while bad arguments, a full disk and network storage failures set
     * FAILED with no retry.
     */
    @Override
    public void runWithCatch() {
        LOG.debug("Creating export: {}.", exportViewModel.getId());

        // Reports 0% with the full time estimate before any work; with no clips this is also the
        // starting percentage writeZipOutput reads.
        updateProgress(0);
        try {
            ImmutableList<ExportClipViewModel> clipViewModels = exportViewModel.getClips();
            exportClips(clipViewModels);
            createExportFile();
        } catch (ServiceUnavailableException ex) {
            LOG.warn("Could not complete export at this time, recording service is down or a clip has been removed.", ex);
            exportViewModel.releaseAndReset();
        } catch (ClipDownloadException ex) {
            LOG.warn("Could not complete export [{}] due to download failure of clip.", exportViewModel.getId(), ex);
            exportViewModel.releaseAndReset(ExportStatusReasonEnum.UNRETRIEVABLE);
        } catch (NotFoundException ex) {
            // The export no longer exists, so its status is left untouched.
            LOG.info("Export [{}] was deleted before the export process completed.", exportViewModel.getId());
        } catch (ExportFinalizationException ex) {
            LOG.warn("Could not finalize export [{}]. An error occured while attempting to upload export binary.", exportViewModel.getId(), ex);
            exportViewModel.releaseAndReset(ExportStatusReasonEnum.STORAGE_UNAVAILABLE);
        } catch (InterruptedException ex) {
            LOG.warn("Export canceled due to thread interruption, will retry later.", ex);
            exportViewModel.releaseAndReset();
            // Restores the interrupt flag, which the catch cleared, so the calling thread still
            // sees the cancellation.
            Thread.currentThread().interrupt();
        } catch (IllegalArgumentException | URISyntaxException ex) {
            LOG.error("Invalid export argument", ex);
            exportViewModel.setStatus(ExportStatusEnum.FAILED);
        } catch (DiskFullException ex) {
            LOG.warn("Exports disk space above threshold. Please free up disk space to export.");
            //Do not retry if disk is full
            exportViewModel.setStatusAndReason(ExportStatusEnum.FAILED, ExportStatusReasonEnum.STORAGE_FULL);
        } catch (ExportSignatureException ex) {
            LOG.error("Export failed due to a Signature exception.", ex);
            exportViewModel.releaseAndReset();
        } catch (ExportNetworkStorageException ex) {
            LOG.error("Export failed due to a Network File Share exception.", ex);
            // Fail with the reason reported by the network storage exception
            exportViewModel.setStatusAndReason(ExportStatusEnum.FAILED, ex.getReason());
        } catch (Exception ex) {
            LOG.warn("Caught an exception while exporting, will try later.", ex);
            exportViewModel.releaseAndReset();
        } catch (Error ex) {
            // Not expecting these; reset the export so it can be retried
            LOG.warn("Error:", ex);
            exportViewModel.releaseAndReset();
        } finally {
            // Deletes downloaded clip files on every outcome; createExportFile also does this, and
            // the second pass does nothing to files already removed.
            deleteClipsFromFileSystem();
        }

    }

    /**
     * Publishes a percentage together with the matching remaining-seconds estimate, so both always
     * move together.
     */
    private void updateProgress(double percentage) {
        exportViewModel.setProgress(percentage, calculateEstimatedSecondsRemaining(percentage));
    }

    /**
     * Scales the clip time still to export by a per-storage factor. With totalLength 600 and 40%
     * done, 360 s remain, giving 180 s locally (×0.5) or 252 s on network storage (×0.7), rounded
     * half up.
     */
    private int calculateEstimatedSecondsRemaining(double percentage) {
        ExportTimeScalingFactors scalingFactors = ExportTimeScalingFactors.getInstance(exportViewModel.isNetworkStorageEnabled());

        double percentRemaining = HUNDRED_PERCENT - percentage;
        double exportSecondsRemaining = totalLength * (percentRemaining / HUNDRED_PERCENT);
        int estimatedSecondsRemaining = DoubleMath.roundToInt(exportSecondsRemaining
                * scalingFactors.getSecondsPerExportSecond(), RoundingMode.HALF_UP);
        return estimatedSecondsRemaining;
    }

    /**
     * Builds one ClipExportTask per clip, in clip order, then downloads them. An empty list skips
     * downloading, and the archive still gets its playlist and clip list.
     */
    private void exportClips(ImmutableList<ExportClipViewModel> clipViewModels) throws Exception {
        if (!clipViewModels.isEmpty()) {
            int numOfClips = clipViewModels.size();
            LOG.info("Downloading {} clips: {}", numOfClips, exportViewModel.getId());

            for (ExportClipViewModel clipViewModel : clipViewModels) {
                ClipExportTask t = new ClipExportTask(clipViewModel);
                exportClipDetails.add(new ClipDownloadDetails(clipViewModel, t));
            }

            runClipDownloads();
        } else {
            LOG.info("Export [{}] has no clips to download.", exportViewModel.getId());
        }
    }

    /**
     * Submits every download, then polls all of them each second until each is done, pushing
     * averaged progress scaled into the download share of the bar.
     */
    private void runClipDownloads() throws Exception {
        Preconditions.checkArgument(exportClipDetails != null);
        if (exportClipDetails.isEmpty()) {
            return;
        }

        ExportTimeScalingFactors scalingFactors = ExportTimeScalingFactors.getInstance(exportViewModel.isNetworkStorageEnabled());
        double proportionForDownload = scalingFactors.getProportionForDownload();

        ExecutorService executor = createClipDownloadExecutorService();
        try {
            for (ClipDownloadDetails downloadDetails : exportClipDetails) {
                // Each future is stored on its entry so the monitor loop can check completion and
                // fetch the clip path.
                downloadDetails.setTaskFuture(executor.submit(downloadDetails.getTask()));
            }

            double lastProgress = 0;
            boolean allClipDownloadsFinished = false;

            do {
                // Do Monitor
                allClipDownloadsFinished = true;
                double clipProgress = 0;
                for (ClipDownloadDetails entry : exportClipDetails) {
                    ClipExportTask clipDownloadTask = entry.getTask();
                    Future<Path> future = entry.getTaskFuture();
                    boolean clipDownloadFinished = future.isDone();
                    allClipDownloadsFinished &= clipDownloadFinished;

                    clipProgress += clipDownloadTask.getProgress();
                    if (clipDownloadFinished) {
                        try {
                            // get does not block here because isDone was true; the path and start
                            // time are recorded again on every pass after completion.
                            entry.setClipPath(future.get());
                            entry.setDownloadedStartTime(entry.getTask().getStartTime());
                        } catch (ExecutionException ex) {
                            LOG.error("Propagated exception for clip download of session {}", clipDownloadTask.getTaskId());
                            // Rethrows the download failure when its cause is unchecked or a
                            // ClipDownloadException, which runWithCatch maps to UNRETRIEVABLE.
                            Throwables.propagateIfPossible(ex.getCause(), ClipDownloadException.class);
                        }
                        LOG.debug("Download for session {} has completed. Progress {}", clipDownloadTask.getTaskId(), clipDownloadTask.getProgress());
                    } else {
                        LOG.debug("Download for session {} is in progress {}", clipDownloadTask.getTaskId(), clipDownloadTask.getProgress());
                    }
                }

                int numTaskFutures = exportClipDetails.size();
                if (numTaskFutures > 0) {
                    // Averages task progress, then maps it into the download share: tasks at 40
                    // and 80 average 60, which becomes 54 locally (×0.9) or 39 on network storage
                    // (×0.65).
                    clipProgress /= numTaskFutures;

                    clipProgress *= proportionForDownload;
                }

                // Only a changed value is pushed, so idle polls do not rewrite the view model.
                if (Double.compare(lastProgress, clipProgress) != 0) {
                    updateProgress(clipProgress);
                    lastProgress = clipProgress;
                    logProgress(lastProgress, exportViewModel.getEstimatedSecondsRemaining().get());
                }

                // Sleeps even after a pass found every download done, so the loop ends up to one
                // interval later.
                Thread.sleep(MONITOR_INTERVAL_MSECS);
            } while (!allClipDownloadsFinished);

        } finally {
            LOG.debug("Shutting down clip downloads...");
            // Interrupts downloads still running when an exception leaves the loop; on normal exit
            // every task has already finished.
            executor.shutdownNow();
        }

        // Sets progress to exactly the end of the download share, 90 locally or 65 on network
        // storage, whatever the tasks last reported.
        updateProgress(proportionForDownload * HUNDRED_PERCENT);
    }

    private ExecutorService createClipDownloadExecutorService() {
        ThreadFactory threadFactory = new ThreadFactoryBuilder()
                .setNameFormat("download-task-%d")
                .build();
        return Executors.newFixedThreadPool(parallelClipDownloads, threadFactory);
    }

    private ExecutorService createZipWriterExecutorService() {
        ThreadFactory threadFactory = new ThreadFactoryBuilder()
                .setNameFormat("zip-writer-task-%d")
                .build();
        // Single thread that produces the ZIP into the pipe while the calling thread hands the
        // reading end to the view model.
        return Executors.newSingleThreadExecutor(threadFactory);
    }

    private ExecutorService createAddZipEntryExecutorService() {
        ThreadFactory threadFactory = new ThreadFactoryBuilder()
                .setNameFormat("zip-entry-writer-task-%d")
                .build();
        // Single thread that copies one clip at a time, so writeZipOutput can poll the byte count
        // while a copy runs.
        return Executors.newSingleThreadExecutor(threadFactory);
    }

    /**
     * Times archive creation and logs it; a failure is logged and rethrown unchanged for
     * runWithCatch to classify.
     */
    private void createExportFile() throws Exception {
        try {
            Stopwatch storeExportTimer = Stopwatch.createStarted();

            createZipFile();

            storeExportTimer.stop();

            LOG.info("Export {} completed successfully. Took {} seconds to create and store finished export.",
                    exportViewModel.getId(), storeExportTimer.elapsed(TimeUnit.SECONDS));
        } catch (Exception ex) {
            // Catch exception to log failure of export file creation.
            LOG.error("Could not export video for export {}", exportViewModel.getId());
            throw ex;
        } finally {
            deleteClipsFromFileSystem();
        }
    }

    /**
     * The writer is submitted before setBinaryData because a piped stream read and written on one
     * thread blocks once its buffer fills.
     */
    private void createZipFile() throws Exception {
        OutputStream outputStream = null;
        ExecutorService executor = null;
        boolean successfullyCompleted = false;

        try {
            // The ZIP is written into a pipe whose reading end is handed to the view model
            final int pipedInputBufferSize = BYTES_IN_KB * 4;
            // With a 4 KB buffer, the writer blocks whenever the reader falls that far behind.
            final PipedInputStream pipedInputStream = new PipedInputStream(pipedInputBufferSize);
            final BufferedInputStream bufferedInputStream = new BufferedInputStream(pipedInputStream);
            final OutputStream bufferedOutputStream = new PipedOutputStream(pipedInputStream);
            outputStream = bufferedOutputStream;

            Callable<Void> writeZipCallable = () -> {
                writeZipOutput(bufferedOutputStream, exportViewModel.isNetworkStorageEnabled());
                return null;
            };

            // Start the ZIP writing on another thread
            executor = createZipWriterExecutorService();
            Future<Void> writeZipFuture = executor.submit(writeZipCallable);

            // Counts only the raw clip files, without ZIP headers, encryption, playlist, clip list
            // or signature, hence approximate; it throws if any clip has no path.
            long approximateSize = getSizeOfClips(exportClipDetails);
            exportViewModel.setBinaryData(bufferedInputStream, approximateSize);

            try {
                // Access the ZIP task result to determine if there was an exception in the ZIP creation
                writeZipFuture.get();
            } catch (ExecutionException ex) {
                // Rethrow the cause of a failed ZIP write
                Throwables.propagateIfPossible(ex.getCause(), Exception.class);
            }
            successfullyCompleted = true;
            LOG.info("Wrote Export ZIP file successfully");
        } finally {
            // Closing the pipe's writing end lets the reader reach end of stream. On success a
            // close IOException is logged and swallowed; otherwise it is thrown.
            Closeables.close(outputStream, successfullyCompleted);
            if (executor != null) {
                // Interrupts the writer if it is still running after a failure.
                executor.shutdownNow();
            }
        }
    }

    /**
     * Writes the archive through optional encryption: clips in list order, then the playlist and
     * ClipList.json, then the signature and certificate when signing. Progress climbs from the
     * download share toward 100% as clip bytes are counted.
     */
    private void writeZipOutput(final OutputStream fileOutputStream, boolean networkStorageEnabled) throws Exception {
        Preconditions.checkNotNull(fileOutputStream);

        // Progress already reached before the archive is built
        double exportPercentageBeforeZipCreation = exportViewModel.getPercentage();

        Stopwatch zipTimer = Stopwatch.createStarted();

        OutputStream outputStreamForZippy;
        Optional<byte[]> password = exportViewModel.getPassword();
        // With a password, the whole ZIP, headers included, passes through the cipher before
        // reaching the pipe.
        if (password.isPresent()) {
            byte[] passwordBytes = password.get();
            Cipher cipher = CryptoUtils.getCipherEncrypt(passwordBytes);
            outputStreamForZippy = new CipherOutputStream(fileOutputStream, cipher);
        } else {
            outputStreamForZippy = fileOutputStream;
        }

        ExportTimeScalingFactors scalingFactors = ExportTimeScalingFactors.getInstance(networkStorageEnabled);
        ExecutorService executor = createAddZipEntryExecutorService();

        // Resources close in reverse order: the transaction first, then the counter and ZIP
        // stream. The ZIP stream writes the central directory and closes the cipher stream and the
        // pipe end beneath it.
        try (ZipOutputStream zippy = new ZipOutputStream(outputStreamForZippy);
                CountingOutputStream county = new CountingOutputStream(zippy);
                Transaction<IOException> tx = Transaction.begin(IOException.class)) {
            // DEFLATED at level 0 stores the data uncompressed inside deflate blocks. Unlike
            // STORED, it needs no size or CRC set before each entry is written.
            zippy.setLevel(Deflater.NO_COMPRESSION);
            zippy.setMethod(Deflater.DEFLATED);
            zippy.setComment(exportViewModel.getId());

            // Clip bytes are written to this head, which becomes the stream returned by signStream
            // when a key and certificate are both present.
            OutputStream outputPipelineHead = county;
            Optional<ExportSignature> signatureOpt = Optional.empty();

            Optional<PrivateKey> privateKey = exportViewModel.getPrivateKey();
            Optional<byte[]> certificateBytes = exportViewModel.getCertificate();
            // Signing needs both the private key and the certificate; with either missing, the
            // archive has no signature or certificate entries.
            if (privateKey.isPresent() && certificateBytes.isPresent()) {
                signatureOpt = Optional.of(new ExportSignature(privateKey.get()));
                outputPipelineHead = signatureOpt.get().signStream(outputPipelineHead);
            }

            // Assign the final file names of the downloaded clips
            exportClipDetails.stream().forEach(this::setClipFileName);

            // Names must already be set, because the playlist lists each clip by its final name,
            // in list order.
            M3UPlaylist m3u8 = new M3UPlaylist(exportClipDetails.stream().map(ClipDownloadDetails::getFinalName).collect(Collectors.toList()));
            Path playlistPath = m3u8.getDestination();
            // roll back this file on rollback
            tx.registerRollbackAction(() -> Files.delete(playlistPath));

            Path clipsMetadataPath = JsonClipList.writeClipsList(exportClipDetails);
            tx.registerRollbackAction(() -> Files.delete(clipsMetadataPath));

            if (signatureOpt.isPresent()) {
                signatureOpt.get().sign(playlistPath, clipsMetadataPath);
            }

            // At least 1, so the progress division below never divides by zero when there are no
            // clips or all are empty.
            long totalClipsSize = Math.max(getSizeOfClips(exportClipDetails), 1l);

            for (ClipDownloadDetails clipDetails : exportClipDetails) {
                String finalizedFilename = clipDetails.getFinalName();
                // The entry is opened on this thread while its bytes are copied on the entry
                // executor, so it may be closed only after the copy finishes.
                zippy.putNextEntry(new ZipEntry(finalizedFilename));

                Future<Void> copyClipFuture = executor.submit(new CopyClipBytesToCountingOutputStreamTask(
                    clipDetails.getClipPath().get(), outputPipelineHead));

                // Monitor copy and update progress

                double updatedExportPercentage = exportPercentageBeforeZipCreation;
                int estimatedSecondsRemaining = exportViewModel.getEstimatedSecondsRemaining().get();

                long copyClipCheckIntervalSeconds = 3;
                // Polls every 3 s. With 90% before the archive, a 0.1 archive share and 50 MB of
                // 100 MB counted, progress becomes 90 + 10 × 0.5 = 95.
                while (!copyClipFuture.isDone()) {
                    updatedExportPercentage = exportPercentageBeforeZipCreation + (scalingFactors.getProportionForArchiveCreation()
                            * HUNDRED_PERCENT * county.getCount()) / totalClipsSize;
                    updateProgress(updatedExportPercentage);
                    estimatedSecondsRemaining = exportViewModel.getEstimatedSecondsRemaining().get();

                    logProgress(updatedExportPercentage, estimatedSecondsRemaining);
                    TimeUnit.SECONDS.sleep(copyClipCheckIntervalSeconds);
                }

                // Closed before the copy result is checked, so a failed copy still ends its entry
                // before the exception is rethrown.
                zippy.closeEntry();

                // Check whether the future threw an exception during copying of the file
                try {
                    copyClipFuture.get();
                } catch (ExecutionException eex) {
                    // Rethrows the copy failure when its cause is an Exception or an Error.
                    Throwables.propagateIfPossible(eex.getCause(), Exception.class);
                    Throwables.propagateIfPossible(eex, Error.class);
                }
            }

            // Uses the export name plus .m3u when a name is set, otherwise the playlist file's own
            // name.
            String playlistFilename = exportViewModel.getName().isPresent() ? exportViewModel.getName().get().concat(".m3u")
                    : playlistPath.getFileName().toString();
            zippy.putNextEntry(new ZipEntry(playlistFilename));
            // Metadata files go straight to zippy, bypassing county and the signing head, so they
            // do not move progress.
            Files.copy(playlistPath, zippy);
            zippy.closeEntry();

            String clipsMetadataFilename = "ClipList.json";
            zippy.putNextEntry(new ZipEntry(clipsMetadataFilename));
            Files.copy(clipsMetadataPath, zippy);
            zippy.closeEntry();

            if (signatureOpt.isPresent()) {
                Path signaturePath = signatureOpt.get().getDestination();
                // roll back this file on rollback
                tx.registerRollbackAction(() -> Files.delete(signaturePath));
                // The signature file is produced only after all clip bytes have gone through the
                // output head.
                signatureOpt.get().writeSignature();

                String signatureFileName = exportViewModel.getName().isPresent() ? exportViewModel.getName().get().concat(".signature")
                        : "clips.signature";
                zippy.putNextEntry(new ZipEntry(signatureFileName));
                Files.copy(signaturePath, zippy);
                zippy.closeEntry();

                String certFileName = "clips.certificate";
                // The certificate bytes are written to a temp file so they can be copied into the
                // archive like the other entries.
                Path certificatePath = Files.createTempFile("clips", ".certificate");
                // roll back this file on rollback
                tx.registerRollbackAction(() -> Files.delete(certificatePath));
                Files.write(certificatePath, certificateBytes.get());
                zippy.putNextEntry(new ZipEntry(certFileName));
                Files.copy(certificatePath, zippy);
                zippy.closeEntry();
            }
        } finally {
            zipTimer.stop();
            LOG.info("Created Export ZIP file in {} msecs.", zipTimer.elapsed(TimeUnit.MILLISECONDS));
            // Stops a clip copy still running if the archive failed part way through.
            executor.shutdownNow();
        }
    }

    /**
     * Builds "<sequence># <name>@<start>.mkv" from the data source name, or its id when the name
     * is absent, then sanitizes it. The first clip from "Lobby" becomes "1# Lobby@", its
     * downloaded start time and ".mkv". The start time must already be set by the download phase.
     */
    private void setClipFileName(ClipDownloadDetails details) {
        String namePart = details.getClip().getDataSourceName().orElse(details.getClip().getDataSourceId());
        if (namePart.length() > MAX_NAME_LENGTH) {
            namePart = namePart.substring(0, MAX_NAME_LENGTH);
        }
        StringBuilder builder = new StringBuilder();
        builder.append(sequence++)
                .append("# ")
                .append(namePart)
                .append('@')
                .append(details.getDownloadedStartTime().toString())
                .append(".mkv");
        String sanitized = FileNameUtil.sanitize(builder.toString());
        details.setFinalName(sanitized);
    }

    private void logProgress(double percentage, long estimatedSecondsRemaining) {
        LOG.debug(String.format("%.2f%% done for export '%s'. Estimated %d seconds remaining.", (percentage),
                exportViewModel.getId(), estimatedSecondsRemaining));
    }

    /**
     * Deletes each downloaded clip file that has a path; clips never downloaded have none and are
     * skipped, and delete failures are ignored.
     */
    private void deleteClipsFromFileSystem() {
        for (ClipDownloadDetails clip : exportClipDetails) {
            clip.getClipPath().map(Path::toFile).ifPresent(FileUtils::deleteQuietly);
        }
    }

    /**
     * Sums the on-disk sizes of all clips; every clip must have a path, and an unreadable file
     * throws IOException.
     */
    private static long getSizeOfClips(List<ClipDownloadDetails> clips) throws IOException {
        Preconditions.checkNotNull(clips);
        long size = 0;
        for (ClipDownloadDetails clip : clips) {
            size += Files.size(clip.getClipPath().get());
        }
        return size;
    }

    private static class CopyClipBytesToCountingOutputStreamTask implements Callable<Void> {

        private final Path clipPath;
        private final OutputStream countingOutputStream;

        private CopyClipBytesToCountingOutputStreamTask(Path clipPath, OutputStream countingOutputStream) {
            this.clipPath = Preconditions.checkNotNull(clipPath);
            this.countingOutputStream = Preconditions.checkNotNull(countingOutputStream);
        }

        @Override
        public Void call() throws IOException {
            Files.copy(clipPath, countingOutputStream);
            return null;
        }
    }
}
