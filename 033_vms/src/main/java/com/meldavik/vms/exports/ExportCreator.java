/*
 * Downloads every clip of an export with ClipExportTask and the RTSP client factory, then streams
 * the files into a ZIP whose bytes go to the export view model as binary data, and turns each
 * failure into a status change on that model. runWithCatch sets the order: exportClips fills
 * exportClipDetails and runs the downloads on a fixed pool while polling progress, then
 * createExportFile zips the downloaded files. The ZIP is written on its own thread into a pipe
 * whose read side is passed to setBinaryData. It can be prefixed by an IV and encrypted with the
 * export password, and signed when a private key and a certificate are both present. Progress goes
 * through ExportProgressTracker during downloading and zipping, and the downloaded clip files are
 * deleted at the end whatever the outcome.
 */
package com.meldavik.vms.exports;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Closeables;
import com.google.common.io.CountingOutputStream;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.stargate.media.rtsp.client.BaseRtspClient;
import com.meldavik.vms.exports.ExportProgressTracker.Progress;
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
import com.meldavik.vms.util.ExportUtil;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.io.FileNameUtil;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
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
import javax.crypto.spec.IvParameterSpec;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.ServiceUnavailableException;

import org.apache.commons.io.FileUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps per-run state in exportClipDetails and sequence; runWithCatch fills these and does not
 * clear them.
 */
public class ExportCreator implements RunnableWithCatch {
    /**
     * Fixed name of the clip-manifest entry inside the ZIP.
     */
    public static final String CLIP_LIST_JSON = "ClipList.json";
    /**
     * Defined for the purposes of percentages
     */
    static final int HUNDRED_PERCENT = 100;
    static final int BYTES_IN_KB = 1024;
    private static final Logger LOG = LoggerFactory.getLogger(ExportCreator.class);
    /**
     * Poll interval of the download loop in runClipDownloads.
     */
    private static final long MONITOR_INTERVAL_MSECS = 1_000L;
    /**
     * Upper limit on the data-source part of a clip file name, applied before the sequence number,
     * start time and extension are added.
     */
    private static final int MAX_NAME_LENGTH = 128;
    private final ExportViewModel exportViewModel;
    /**
     * Set to 1 for serial downloads and higher for parallel downloads
     */
    private int parallelClipDownloads = 1;
    /**
     * Next number put in front of a clip file name. It starts at 1 and goes up once for each named
     * clip, giving 1#, 2#, and so on.
     */
    private int sequence = 1;
    /**
     * Holds one entry per clip in the export's clip order, and that order sets the ZIP entry
     * order, the playlist order and the sequence numbers.
     */
    private List<ClipDownloadDetails> exportClipDetails = new ArrayList<>();
    private ExportProgressTracker tracker;
    private BaseRtspClient.RtspClientFactory rtspClientFactory;

    /**
     * parallelClipDownloads becomes the download pool size. A value of zero or less makes
     * newFixedThreadPool throw IllegalArgumentException, which runWithCatch records as FAILED.
     */
    public ExportCreator(ExportViewModel exportViewModel, BaseRtspClient.RtspClientFactory rtspClientFactory, int parallelClipDownloads) {
        this.rtspClientFactory = rtspClientFactory;
        this.exportViewModel = Preconditions.checkNotNull(exportViewModel, "ExportCreator must have a non null export view model");
        this.parallelClipDownloads = parallelClipDownloads;
        this.tracker = new ExportProgressTracker(exportViewModel);
    }

    @Override
    public void runWithCatch() {
        LOG.info("Creating export: {}.", exportViewModel.getId());
        // Publishes a first estimate, based on zero downloaded duration, before any work starts.
        updateProgress(tracker.getEstimatedDownloadTimeRemaining(new Duration(0)));
        // releaseAndReset, with or without a reason, covers the cases the logs call retryable.
        // FAILED statuses end the export, and NotFoundException only logs because the export is
        // already gone.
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
            LOG.info("Export [{}] was deleted before the export process completed.", exportViewModel.getId());
        } catch (ExportFinalizationException ex) {
            LOG.warn("Could not finalize export [{}]. An error occured while attempting to upload export binary.",
                    exportViewModel.getId(),
                    ex);
            exportViewModel.releaseAndReset(ExportStatusReasonEnum.STORAGE_UNAVAILABLE);
        } catch (InterruptedException ex) {
            LOG.warn("Export canceled due to thread interruption, will retry later.", ex);
            exportViewModel.releaseAndReset();
            // Sets the interrupt flag again, because catching the exception cleared it, so the
            // calling thread still sees the interruption.
            Thread.currentThread().interrupt();
        } catch (IllegalArgumentException | URISyntaxException ex) {
            LOG.warn("Invalid export argument", ex);
            exportViewModel.setStatus(ExportStatusEnum.FAILED);
        } catch (DiskFullException ex) {
            LOG.warn("Exports disk space above threshold. Please free up disk space to export.");
            exportViewModel.setStatusAndReason(ExportStatusEnum.FAILED, ExportStatusReasonEnum.STORAGE_FULL);
        } catch (ExportSignatureException ex) {
            LOG.warn("Export failed due to a Signature exception.", ex);
            exportViewModel.releaseAndReset();
        } catch (ExportNetworkStorageException ex) {
            LOG.warn("Export failed due to a Network File Share exception.", ex);
            exportViewModel.setStatusAndReason(ExportStatusEnum.FAILED, ex.getReason());
        } catch (Exception ex) {
            LOG.warn("Caught an exception while exporting, will try later.", ex);
            exportViewModel.releaseAndReset();
        } catch (Error ex) {
            LOG.warn("Error:", ex);
            exportViewModel.releaseAndReset();
        } finally {
            // This also runs after createExportFile has already deleted the files. Doing it twice
            // is harmless because deleteQuietly ignores missing files.
            deleteClipsFromFileSystem();
        }
    }

    private void updateProgress(Progress progress) {
        logProgress(progress);
        // The remaining time is cut to whole seconds and cast to int for the view model.
        exportViewModel.setProgress(progress.progressAsPercent, (int) progress.remainingTime.getStandardSeconds());
    }

    private void exportClips(ImmutableList<ExportClipViewModel> clipViewModels) throws Exception {
        // With no clips, no tasks are made and exportClipDetails stays empty. The ZIP then holds
        // only the playlist, the manifest and any signature files.
        if (!clipViewModels.isEmpty()) {
            int numOfClips = clipViewModels.size();
            LOG.info("Downloading {} clips: {}", numOfClips, exportViewModel.getId());

            for (ExportClipViewModel clipViewModel : clipViewModels) {
                // Tasks are only built here; runClipDownloads submits them.
                ClipExportTask clipExportTask = new ClipExportTask(clipViewModel, rtspClientFactory);
                exportClipDetails.add(new ClipDownloadDetails(clipViewModel, clipExportTask));
            }
            runClipDownloads();
        } else {
            LOG.info("Export [{}] has no clips to download.", exportViewModel.getId());
        }
    }

    private void runClipDownloads() throws Exception {
        Preconditions.checkArgument(exportClipDetails != null);
        // nothing to do here
        if (exportClipDetails.isEmpty()) {
            return;
        }

        ExecutorService executor = createClipDownloadExecutorService();
        try {
            for (ClipDownloadDetails downloadDetails : exportClipDetails) {
                // All tasks are queued at once, and the pool runs at most parallelClipDownloads of
                // them at the same time.
                downloadDetails.setTaskFuture(executor.submit(downloadDetails.getTask()));
            }

            boolean allClipDownloadsFinished;
            // Each pass works out afresh whether every future is done and sums every task's
            // reported downloaded duration. For example, one finished clip at 60s and one running
            // at 20s give the tracker 80s.
            do {
                allClipDownloadsFinished = true;
                Duration totalDurationDownloaded = Duration.ZERO;
                for (ClipDownloadDetails entry : exportClipDetails) {
                    ClipExportTask clipDownloadTask = entry.getTask();
                    Future<Path> future = entry.getTaskFuture();
                    boolean clipDownloadFinished = future.isDone();

                    allClipDownloadsFinished &= clipDownloadFinished;
                    totalDurationDownloaded = totalDurationDownloaded.plus(clipDownloadTask.getClipDurationDownloaded());

                    if (clipDownloadFinished) {
                        try {
                            // Finished tasks have their path and start time recorded again on
                            // every pass. setClipFileName later needs the start time, and
                            // getSizeOfClips and the zip loop need the path.
                            entry.setClipPath(future.get());
                            entry.setDownloadedStartTime(entry.getTask().getStartTime());
                        } catch (ExecutionException ex) {
                            LOG.error("Propagated exception for clip download of session {}", clipDownloadTask.getTaskId());
                            // A ClipDownloadException, RuntimeException or Error cause is rethrown
                            // here and leaves the loop, and the finally block then interrupts the
                            // remaining downloads.
                            Throwables.propagateIfPossible(ex.getCause(), ClipDownloadException.class);
                        }
                        LOG.debug("Download for session {} has completed", clipDownloadTask.getTaskId());
                    } else {
                        LOG.debug("Download for session {} is in progress", clipDownloadTask.getTaskId());
                    }
                }
                Progress progress = tracker.getEstimatedDownloadTimeRemaining(totalDurationDownloaded);
                updateProgress(progress);
                // The sleep follows every pass, including the last one, so completion is seen up
                // to a second late. An interrupt here reaches runWithCatch as
                // InterruptedException.
                Thread.sleep(MONITOR_INTERVAL_MSECS);
            }
            while (!allClipDownloadsFinished);
        } finally {
            LOG.debug("Shutting down clip downloads...");
            executor.shutdownNow();
        }
        LOG.debug("Updating progress after download is complete for export {}", exportViewModel.getId());
        // Reports the end of the download phase before zipping begins.
        updateProgress(tracker.getProgressForDownloadComplete());
    }

    private ExecutorService createClipDownloadExecutorService() {
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("download-task-%d").build();
        // Threads get numbered download-task names, which makes them identifiable in logs and
        // thread dumps.
        return Executors.newFixedThreadPool(parallelClipDownloads, threadFactory);
    }

    private ExecutorService createZipWriterExecutorService() {
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("zip-writer-task-%d").build();
        // The ZIP writer runs on its own thread because it writes into a pipe that is read on the
        // calling thread. A write blocks while the pipe buffer is full.
        return Executors.newSingleThreadExecutor(threadFactory);
    }

    private ExecutorService createAddZipEntryExecutorService() {
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("zip-entry-writer-task-%d").build();
        // Clip copies run on this single thread so that writeZipOutput can poll the byte count and
        // report progress while a copy runs.
        return Executors.newSingleThreadExecutor(threadFactory);
    }

    private void createExportFile() throws
            Exception {
        try {
            // The timing covers both building the ZIP and handing it to setBinaryData.
            Stopwatch storeExportTimer = Stopwatch.createStarted();
            createZipFile();
            storeExportTimer.stop();
            LOG.info("Export {} completed successfully. Took {} seconds to create and store finished export.", exportViewModel.getId(), storeExportTimer.elapsed(TimeUnit.SECONDS));
        } catch (Exception ex) {
            LOG.error("Could not export video for export {}", exportViewModel.getId());
            throw ex;
        } finally {
            // Downloaded clip files are removed once zipping ends, whether it succeeded or failed.
            deleteClipsFromFileSystem();
        }
    }

    private void createZipFile() throws Exception {
        OutputStream outputStream = null;
        ExecutorService executor = null;
        boolean successfullyCompleted = false;

        try {
            int pipedInputBufferSize = 4096;
            PipedInputStream pipedInputStream = new PipedInputStream(pipedInputBufferSize);
            InputStream bufferedInputStream = new BufferedInputStream(pipedInputStream);
            // Despite its name this is the raw write side of the pipe, joined to a reader with a
            // 4096-byte buffer. Only the read side is wrapped in a BufferedInputStream.
            PipedOutputStream bufferedOutputStream = new PipedOutputStream(pipedInputStream);
            outputStream = bufferedOutputStream;
            Callable<Void> writeZipCallable = () -> {
                writeZipOutput(bufferedOutputStream, exportViewModel.isNetworkStorageEnabled());
                return null;
            };
            executor = createZipWriterExecutorService();
            Future<Void> writeZipFuture = executor.submit(writeZipCallable);
            // The size is approximate because it sums only the raw clip files and leaves out the
            // IV, ZIP headers, playlist, manifest and signature files.
            long approximateSize = getSizeOfClips(exportClipDetails);
            // The read side is handed over on this thread while the writer fills the pipe. Past
            // the 4096-byte buffer, writing can only go on as this side is read.
            exportViewModel.setBinaryData(bufferedInputStream, approximateSize);
            try {
                // Waits for the writer, unwraps its failure and rethrows it when it is an
                // Exception or an Error.
                writeZipFuture.get();
            } catch (ExecutionException ex) {
                Throwables.propagateIfPossible(ex.getCause(), Exception.class);
            }
            successfullyCompleted = true;
            LOG.info("Wrote Export ZIP file successfully");
        } finally {
            // On success an IOException on close is logged and swallowed, but after a failure it
            // is thrown. Closing the write side marks end of stream for the reader.
            Closeables.close(outputStream, successfullyCompleted);
            if (executor != null) {
                executor.shutdownNow();
            }
        }
    }

    private void writeZipOutput(final OutputStream fileOutputStream, final boolean networkStorageEnabled) throws Exception {
        Preconditions.checkNotNull(fileOutputStream);
        Stopwatch zipTimer = Stopwatch.createStarted();

        Optional<byte[]> password = exportViewModel.getPassword();
        OutputStream etch;

        if (password.isPresent()) {
            // The IV comes from CryptoUtil.getInitVector(16), and its bytes are both written out
            // and used to build the cipher.
            IvParameterSpec iv = CryptoUtil.getInitVector(16);
            byte[] iv_bytes = iv.getIV();

            if (Arrays.equals(ExportUtil.ZIP_MAGIC_NUMBER,
                    Arrays.copyOf(iv_bytes, ExportUtil.ZIP_MAGIC_NUMBER.length))) {
                // The iv happens to have the same first few bytes as the ZIP magic number
                // slightly mutate the initialization vector so that those first bytes don't look like
                // the ZIP magic number.
                iv_bytes[0]++;
            }

            // prepend payload with the initialization vector, used to decrypt.
            fileOutputStream.write(iv_bytes);

            byte[] passwordBytes = password.get();
            Cipher cipher = CryptoUtil.getCipherEncrypt(passwordBytes, iv_bytes);
            // CipherOutputStream writes its final block only on close, so the ciphertext is
            // complete only after zippy is closed, which closes etch.
            etch = new CipherOutputStream(fileOutputStream, cipher);
        } else {
            etch = fileOutputStream;
        }
        ExecutorService executor = createAddZipEntryExecutorService();
        // Try-with-resources closes these in reverse order. Closing zippy writes the ZIP central
        // directory and closes etch and the pipe under it.
        try (ZipOutputStream zippy = new ZipOutputStream(etch);
             CountingOutputStream countingOutputStream = new CountingOutputStream(zippy);
             Transaction<IOException> tx = Transaction.begin(IOException.class)) {
            // Entries are deflate-framed but not compressed, so the ZIP size stays close to the
            // sum of the clip sizes given as approximateSize.
            zippy.setLevel(Deflater.NO_COMPRESSION);
            zippy.setMethod(ZipOutputStream.DEFLATED);
            zippy.setComment(exportViewModel.getId());

            // Clip bytes pass through the signer if there is one, then countingOutputStream, then
            // zippy. Playlist, manifest, signature and certificate bytes go straight to zippy and
            // are not counted.
            OutputStream outputPipelineHead = countingOutputStream;
            // this is onion-style IO wrapping.
            Optional<ExportSignature> signatureOpt = Optional.empty();
            Optional<PrivateKey> privateKey = exportViewModel.getPrivateKey();
            Optional<byte[]> certificateBytes = exportViewModel.getCertificate();
            // Signing needs both the key and the certificate. If only one is present, no signature
            // or certificate entries are written.
            if (privateKey.isPresent() && certificateBytes.isPresent()) {
                signatureOpt = Optional.of(new ExportSignature(privateKey.get()));
                outputPipelineHead = signatureOpt.get().signStream(outputPipelineHead);
            }

            // This must follow the downloads, because names use the recorded start times and the
            // playlist and manifest are built from the names.
            exportClipDetails.stream().forEach(this::setClipFileName);

            M3UPlaylist playlist = new M3UPlaylist(exportClipDetails.stream().map(ClipDownloadDetails::getFinalName).collect(Collectors.toList()));
            final Path playlistPath = playlist.getDestination();
            // Deletion of the temporary playlist file is registered with the transaction.
            tx.registerRollbackAction(() -> Files.delete(playlistPath));

            // Write a manifest that describes all clips
            Path clipsMetadataPath = JsonClipList.writeClipsList(exportClipDetails);
            tx.registerRollbackAction(() -> Files.delete(clipsMetadataPath));

            if (signatureOpt.isPresent()) {
                // sign the playlist and the clip list as well
                signatureOpt.get().sign(playlistPath, clipsMetadataPath);
            }

            // all clips' sizes
            final long totalClipsSize = Math.max(getSizeOfClips(exportClipDetails), 1);
            for (int clipIndex = 0; clipIndex < exportClipDetails.size(); clipIndex++) {
                ClipDownloadDetails clipDetails = exportClipDetails.get(clipIndex);
                String finalizedFilename = clipDetails.getFinalName();
                zippy.putNextEntry(new ZipEntry(finalizedFilename));
                // The .get() relies on the download phase having recorded a path for this clip.
                Future<Void> copyClipFuture = executor.submit(new CopyClipBytesToCountingOutputStreamTask(clipDetails.getClipPath().get(), outputPipelineHead));
                int estimatedSecondsRemaining = exportViewModel.getEstimatedSecondsRemaining().get();
                long copyClipCheckIntervalSeconds = 3;
                // isDone is checked before sleeping, so a copy that is already finished needs no
                // 3-second wait.
                while (!copyClipFuture.isDone()) {
                    Progress progress = tracker.getEstimatedZipTimeRemaining(countingOutputStream, totalClipsSize);
                    updateProgress(progress);
                    estimatedSecondsRemaining = exportViewModel.getEstimatedSecondsRemaining().get();
                    LOG.debug("Estimated time remaining for zipping {} is {}", exportViewModel.getId(), estimatedSecondsRemaining);
                    logProgress(progress);
                    TimeUnit.SECONDS.sleep(copyClipCheckIntervalSeconds);
                }
                // The entry is closed before get(), so it closes even when the copy failed, and
                // the failure is rethrown just after.
                zippy.closeEntry();
                try {
                    copyClipFuture.get();
                } catch (ExecutionException eex) {
                    Throwables.propagateIfPossible(eex.getCause(), Exception.class);
                    Throwables.propagateIfPossible(eex, Error.class);
                }
            }
            // The playlist entry is named after the export name plus ".m3u" when a name is set,
            // and after the temporary file's name otherwise, then sanitized.
            String playlistFilename = exportViewModel.getName().isPresent() ? exportViewModel.getName().get().concat(".m3u") : playlistPath.getFileName().toString();
            zippy.putNextEntry(new ZipEntry(FileNameUtil.sanitize(playlistFilename)));
            Files.copy(playlistPath, zippy);
            zippy.closeEntry();

            String clipsMetadataFilename = CLIP_LIST_JSON;
            zippy.putNextEntry(new ZipEntry(clipsMetadataFilename));
            Files.copy(clipsMetadataPath, zippy);
            zippy.closeEntry();

            if (signatureOpt.isPresent()) {
                Path signaturePath = signatureOpt.get().getDestination();
                // The deletion is registered before writeSignature, which runs only after every
                // clip, the playlist and the manifest have passed through the signer.
                tx.registerRollbackAction(() -> Files.delete(signaturePath));
                signatureOpt.get().writeSignature();
                String signatureFileName = exportViewModel.getName().isPresent() ? exportViewModel.getName().get().concat(".signature") : "clips.signature";
                zippy.putNextEntry(new ZipEntry(FileNameUtil.sanitize(signatureFileName)));
                Files.copy(signaturePath, zippy);
                zippy.closeEntry();

                // include public certificate for signature verification of export payload
                String certFileName = "clips.certificate";
                // The certificate bytes go to a temporary file first and are then copied into a
                // fixed, unsanitized entry name.
                Path certificatePath = Files.createTempFile("clips", ".certificate");
                tx.registerRollbackAction(() -> Files.delete(certificatePath));
                Files.write(certificatePath, certificateBytes.get());
                zippy.putNextEntry(new ZipEntry(certFileName));
                Files.copy(certificatePath, zippy);
                zippy.closeEntry();
            }
        } finally {
            zipTimer.stop();
            LOG.info("Created Export ZIP file in {} msecs.", zipTimer.elapsed(TimeUnit.MILLISECONDS));
            // shutdownNow interrupts a copy that is still running when the loop was left by an
            // exception.
            executor.shutdownNow();
        }
    }

    private void setClipFileName(ClipDownloadDetails details) {
        // Uses the data-source name in effect at the clip's start time, falling back to the
        // data-source id. For example, sequence 3 and name "Lobby" give "3# Lobby@" followed by
        // the start time text and ".mkv", which is then sanitized.
        String namePart = details.getClip()
                .getDataSourceNameHistory()
                .getValueAt(details.getClip().getStartTime())
                .orElse(details.getClip().getDataSourceId());

        if (namePart.length() > MAX_NAME_LENGTH) {
            namePart = namePart.substring(0, MAX_NAME_LENGTH);
        }
        StringBuilder builder = new StringBuilder().append(sequence++).append("# ")
                .append(namePart)
                .append('@')
                .append(details.getDownloadedStartTime().toString())
                .append(".mkv");

        String sanitized = FileNameUtil.sanitize(builder.toString());
        details.setFinalName(sanitized);
    }

    /**
     * Logs the progress of the export.
     */
    private void logProgress(Progress progress) {
        // Percent is formatted to two decimals, so 42.5 shows as 42.50%. The string is built even
        // when debug logging is off.
        LOG.debug(String.format("%.2f%% done for export %s. Remaining %ss", progress.progressAsPercent, exportViewModel.getId(), progress.remainingTime.getStandardSeconds()));
    }

    private void deleteClipsFromFileSystem() {
        for (ClipDownloadDetails clip : exportClipDetails) {
            // Clips with no recorded path, such as unfinished or failed downloads, are skipped.
            clip.getClipPath()
                    .map(Path::toFile)
                    .ifPresent(FileUtils::deleteQuietly);
        }
    }

    /**
     * This throws NoSuchElementException if any clip has no recorded path and IOException if a
     * file is missing, so it is only called after every download has finished.
     */
    private static long getSizeOfClips(List<ClipDownloadDetails> clips) throws IOException {
        long size = 0;
        Preconditions.checkNotNull(clips);
        for (ClipDownloadDetails clip : clips) {
            size += Files.size(clip.getClipPath().get());
        }
        return size;
    }

    /**
     * Copies one clip file into the pipeline head on the entry executor, which leaves the calling
     * thread free to report progress.
     */
    private static class CopyClipBytesToCountingOutputStreamTask implements Callable<Void> {
        private final Path clipPath;
        private final OutputStream countingOutputStream;

        private CopyClipBytesToCountingOutputStreamTask(Path clipPath, OutputStream countingOutputStream) {
            this.clipPath = Preconditions.checkNotNull(clipPath);
            this.countingOutputStream = Preconditions.checkNotNull(countingOutputStream);
        }

        @Override
        public Void call() throws IOException {
            // Files.copy does not close the target stream, so the same pipeline carries the next
            // entries.
            Files.copy(clipPath, countingOutputStream);
            return null;
        }
    }
}
