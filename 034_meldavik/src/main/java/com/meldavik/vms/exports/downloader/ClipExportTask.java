/*
 * Runs one clip download as a Callable and retries it when the media server reports a shortage of
 * resources. call() loops over exportClip(), which holds a download permit from the view model
 * while a single RtspMkvDownloader fetches the clip. exportClip() turns the server's
 * resource-shortage status into the private InsufficientResourceException, which call() answers by
 * waiting and trying again. Every other failure becomes a ClipDownloadException. The same
 * downloader is reused on every retry, so its progress and session getters reflect the latest
 * attempt.
 */
package com.meldavik.vms.exports.downloader;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.meldavik.stargate.media.Credentials;
import com.meldavik.stargate.media.rtsp.client.BaseRtspClient;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.vms.exports.viewmodel.ExportClipViewModel;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.SleepUtil;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callable responsible for downloading a single clip
 */
public class ClipExportTask implements Callable<Path> {

    private static final Logger LOG = LoggerFactory.getLogger(ClipExportTask.class);

    private final RtspMkvDownloader downloader;
    private final Optional<String> dataSourceName;
    private final Optional<Integer> dataSourceNumber;
    private final DateTime startTime;
    private final DateTime endTime;
    private final URI videoPresentationUri;
    private final Optional<URI> audioPresentationUriOpt;
    private final ExportClipViewModel clipViewModel;

    /**
     * Used only between exportClip() and call() to signal that an attempt should be retried rather
     * than failed.
     */
    private class InsufficientResourceException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Rejects a clip whose start is not strictly before its end, so equal times fail with
     * IllegalArgumentException before any download is attempted.
     */
    public ClipExportTask(ExportClipViewModel clipViewModel,
                          Optional<Credentials> credentialsOpt,
                          BaseRtspClient.RtspClientFactory rtspClientFactory) {

        this.clipViewModel = Preconditions.checkNotNull(clipViewModel);

        this.downloader = new RtspMkvDownloader(credentialsOpt, rtspClientFactory);

        videoPresentationUri = Preconditions.checkNotNull(clipViewModel.getRtspEndpoint());
        audioPresentationUriOpt = Preconditions.checkNotNull(clipViewModel.getAudioRtspEndpoint());
        startTime = Preconditions.checkNotNull(clipViewModel.getStartTime());
        endTime = Preconditions.checkNotNull(clipViewModel.getEndTime());
        Preconditions.checkArgument(startTime.isBefore(endTime));
        dataSourceName = clipViewModel.getDataSourceName();
        dataSourceNumber = clipViewModel.getDataSourceNumber();
    }

    @Override
    public Path call() throws ClipDownloadException {
        // attempts counts only resource failures. The exception is thrown when ++attempts reaches
        // 11, so there are at most 11 tries with ten 30-second waits between them.
        for(int attempts = 0; true; ) {

            try {
                return exportClip();

            } catch(InsufficientResourceException ex) {

                if(++attempts > 10) {
                    throw new ClipDownloadException("Failed to download clip due to insufficient resources");
                }

                LOG.info("Failed to download clip data due to insufficient resources.  Will try again later.");

                final long thirtySeconds = 30;
                SleepUtil.sleepForSeconds(thirtySeconds);

                // Thread.interrupted() clears the flag as it reads it, so an interrupt during the
                // wait ends the retries instead of starting another attempt.
                if(Thread.interrupted()) {
                    throw new ClipDownloadException("The export clip thread was interrupted");
                }
            }
        }
    }

    public Duration getClipDurationDownloaded() {
        return downloader.getClipDurationDone();
    }

    public Optional<String> getTaskId() {
        return downloader.getVideoSessionId();
    }

    /**
     * Reads the sink that download() creates, so it only has a value once an attempt has begun.
     */
    public DateTime getStartTime() {
        return downloader.getFileStartTime();
    }

    private Path exportClip() throws ClipDownloadException, InsufficientResourceException {
        // The permit is released by try-with-resources whether the download returns or throws.
        try (Resource permit = clipViewModel.tryAcquirePermitToDownload(1, TimeUnit.HOURS)) {
            final Stopwatch downloadTimer = Stopwatch.createStarted();
            final Path clipPath = downloader.download(videoPresentationUri, audioPresentationUriOpt, startTime, endTime,
                                                      dataSourceName, dataSourceNumber);
            downloadTimer.stop();
            LOG.info("Downloaded {} for session {} successfully in {} seconds.",
                     clipPath,
                     getTaskId(),
                     downloadTimer.elapsed(TimeUnit.SECONDS));
            return clipPath;

        } catch(Exception ex) {

            // Only the cause is inspected because RtspMkvDownloader.download wraps an
            // RtspClientException from a track inside a ClipDownloadException.
            if(failureDueToInsufficientResources(ex.getCause())) {
                throw new InsufficientResourceException();

            } else {
                LOG.error("Error occurred during download of clip [{}] for session {}",
                          clipViewModel.getDataSourceId(), getTaskId(), ex);
                // Rethrows ClipDownloadException and unchecked exceptions as they are, and wraps
                // any other checked exception.
                Throwables.propagateIfPossible(ex, ClipDownloadException.class);
                throw new ClipDownloadException(ex);
            }
        }
    }

    private boolean failureDueToInsufficientResources(Throwable ex) {
        if(ex == null) {
            return false;
        }

        if(ex instanceof RtspClientException) {
            RtspClientException rtspEx = (RtspClientException)ex;
            if(!rtspEx.getStatus().isPresent()) {
                return false;
            }
            // Status code 453 is the only response treated as retryable. An RTSP error without a
            // status is not retryable.
            return ((HttpResponseStatus) rtspEx.getStatus().get()).code() == 453;
        }

        return false;
    }

}
