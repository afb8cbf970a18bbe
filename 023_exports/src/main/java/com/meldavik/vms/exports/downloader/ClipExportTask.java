/*
 * Callable that downloads one clip described by an ExportClipViewModel and returns the local path
 * of the downloaded file. call repeatedly invokes exportClip, which holds a download permit from
 * the view model while an RtspMkvDownloader fetches the clip. A failure whose cause carries RTSP
 * status 453 becomes a private InsufficientResourceException, so call can wait and retry. Other
 * failures surface as ClipDownloadException. Progress, task id and file start time are read
 * straight from the downloader, so they reflect the download it last ran.
 */
package com.meldavik.vms.exports.downloader;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.vms.exports.viewmodel.ExportClipViewModel;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.SleepUtil;

import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClipExportTask implements Callable<Path> {

    private static final Logger LOG = LoggerFactory.getLogger(ClipExportTask.class);


    /**
     * Private marker passed only from exportClip to call to request a retry; it never leaves this
     * class.
     */
    private class InsufficientResourceException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * One downloader per task, reused on every retry attempt.
     */
    private final RtspMkvDownloader downloader;

    private final Optional<String> dataSourceName;
    private final Optional<Integer> dataSourceNumber;
    private final DateTime startTime;
    private final DateTime endTime;
    private final URI videoPresentationUri;
    private final Optional<URI> audioPresentationUriOpt;
    private final ExportClipViewModel clipViewModel;

    public ClipExportTask(ExportClipViewModel clipViewModel, Path clipPath) {
        this(clipViewModel);
    }

    /**
     * Construct a task for downloading an individual clip
     *
     * @param clipViewModel -- view model information necessary for selecting the right resources to use
     */
    public ClipExportTask(ExportClipViewModel clipViewModel) {
        this.clipViewModel = Preconditions.checkNotNull(clipViewModel);

        this.downloader = new RtspMkvDownloader();

        this.videoPresentationUri = Preconditions.checkNotNull(clipViewModel.getRtspEndpoint());
        // The audio endpoint is an Optional that must itself be non-null; an empty Optional means
        // a video-only clip.
        this.audioPresentationUriOpt = Preconditions.checkNotNull(clipViewModel.getAudioRtspEndpoint());

        this.startTime = Preconditions.checkNotNull(clipViewModel.getStartTime());
        this.endTime = Preconditions.checkNotNull(clipViewModel.getEndTime());
        // Equal start and end times are rejected as well as reversed ones.
        Preconditions.checkArgument(startTime.isBefore(endTime));

        this.dataSourceName = clipViewModel.getDataSourceName();
        this.dataSourceNumber = clipViewModel.getDataSourceNumber();

    }

    /**
     * Executes the export task.  When resources are insufficient, the download
     * is retried every 30 seconds, up to 10 times.
     *
     * @return the path for the downloaded clip
     * @throws ClipDownloadException if the clip download failed
     */
    @Override
    public Path call() throws ClipDownloadException {

        int attempts = 0;
        while (true) {
            try {
                return exportClip();
            } catch (InsufficientResourceException ex) {
                // attempts counts insufficient-resource failures: the first failure makes it 1 and
                // the eleventh makes it exceed 10 and throw, so at most eleven attempts run, with
                // 30-second waits between them.
                if (++attempts > 10) {
                    throw new ClipDownloadException("Failed to download clip" +
                            " due to insufficient resources");
                }
                LOG.info("Failed to download clip data due to insufficient resources.  Will try again later.");
            }
            // Only the retry path reaches this sleep, since success returns and any other failure
            // throws out of exportClip.
            SleepUtil.sleepForSeconds(30);
            // Thread.interrupted also clears the interrupt flag, and because the check follows the
            // sleep, an interrupt is acted on only between attempts.
            if (Thread.interrupted()) {
                throw new ClipDownloadException("The export clip thread was " +
                        "interrupted");
            }
        }
    }

    public double getProgress() {
        return downloader.getPercentDone();
    }

    public Optional<String> getTaskId() {
        return downloader.getVideoSessionId();
    }

    public DateTime getStartTime() {
        // This is the start time recorded by the downloader's file sink, not the requested
        // startTime field.
        return downloader.getFileStartTime();
    }


    private Path exportClip() throws ClipDownloadException, InsufficientResourceException {
        // try-with-resources closes the permit whether the download succeeds or throws, and a
        // failure to acquire it also lands in the catch below.
        try (Resource permit = clipViewModel.tryAcquirePermitToDownload(1, TimeUnit.HOURS)) {
            Stopwatch downloadTimer = Stopwatch.createStarted();
            Path clipPath = downloader.download(videoPresentationUri, audioPresentationUriOpt, startTime, endTime, dataSourceName, dataSourceNumber);
            downloadTimer.stop();
            LOG.info("Downloaded {} for session {} successfully in {} seconds.", clipPath, getTaskId(), downloadTimer.elapsed(TimeUnit.SECONDS));
            return clipPath;
        } catch (Exception ex) {
            // The cause is examined rather than ex itself because RtspMkvDownloader passes an RTSP
            // failure as the cause of the ClipDownloadException it throws.
            if (failureDueToInsufficientResources(ex.getCause())) {
                throw new InsufficientResourceException();
            }
            LOG.error("Error occurred during download of clip [{}] for session {}",
                    clipViewModel.getDataSourceId(),
                    getTaskId(),
                    ex);

            // ClipDownloadException and unchecked exceptions are rethrown unchanged; any other
            // checked exception is wrapped.
            Throwables.propagateIfPossible(ex, ClipDownloadException.class);
            throw new ClipDownloadException(ex);
        }
    }

    // RTSP status 453 means "Not Enough Bandwidth"
    private boolean failureDueToInsufficientResources(Throwable ex) {
        // Only an RtspClientException that has a status can qualify; anything else, including a
        // null cause, counts as an ordinary failure.
        if (ex == null || !(ex instanceof RtspClientException)) {
            return false;
        }
        RtspClientException rtspEx = (RtspClientException) ex;
        if (!rtspEx.getStatus().isPresent()) {
            return false;
        }
        return rtspEx.getStatus().get().code() == 453;
    }
}
