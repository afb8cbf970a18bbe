/*
 * Downloads a time range from an RTSP video presentation, and optionally from a separate audio
 * presentation, into a single Matroska file and returns its path. download first sends DESCRIBE to
 * each presentation and keeps the control URIs of its video or audio tracks. It then opens the
 * file sink and hands each track to its own TrackDownloadTask on a thread pool. executeDownload
 * polls those tasks until all of them finish. Instance fields hold the state of the current
 * download and are read by the progress, id and start-time getters, so an instance serves one
 * download at a time and is reset at the start of each.
 */
package com.meldavik.vms.exports.downloader;

import com.google.common.base.Throwables;
import com.google.common.net.MediaType;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.stargate.media.pipeline.reception.MatroskaFileSink;
import com.meldavik.stargate.media.pipeline.util.MultiplexSynchronizer;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspUtils;
import com.meldavik.stargate.media.rtsp.client.RtspClient;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.vms.util.exceptional.Transaction;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.sdp.SessionDescription;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads clips using Matroska as a download container.
 */
public class RtspMkvDownloader {

    private static final Logger LOG = LoggerFactory.getLogger(RtspMkvDownloader.class);

    /**
     * Highest progress reported by any track; the polling loop only raises it, never lowers it.
     */
    private double currentPercentageDownloaded;
    /**
     * Each task is paired with the Future from its submission, so the loop reads progress from the
     * task and completion or failure from the future.
     */
    private List<Pair<TrackDownloadTask, Future<Void>>> trackDownloadTaskList = new ArrayList<>();
    private ExecutorService executor;
    /**
     * Video control URIs are added first and audio ones after, and track numbers follow this
     * order.
     */
    private Collection<RtspControlUri> controlUris = new ArrayList<>();

    private MatroskaFileSink fsSink;

    private DateTime start;
    private DateTime end;
    private String id;

    public Path download(URI videoPresentationUri, Optional<URI> audioPresentationUriOpt, DateTime start, DateTime end, Optional<String> dataSourceName,
                     Optional<Integer> dataSourceNumber) throws ClipDownloadException {
        this.start = start;
        this.end = end;
        // Clearing both lists lets the same instance be reused, as ClipExportTask does across
        // retries.
        trackDownloadTaskList.clear();
        controlUris.clear();
        LOG.info("Adding clip. URI: {}. Start (ms): {}. End (ms): {}.", videoPresentationUri, start.getMillis(), end.getMillis());

        // The clip task ID
        id = String.format("Download of %s [%s/%s] from %s to %s", videoPresentationUri, dataSourceName.orElse(null), dataSourceNumber.orElse(null), start, end);

        try {
            // The outer transaction holds only the action that deletes the output file, and its
            // end() is reached only after executeDownload returns normally. The inner tx holds the
            // actions that close the sink and shut down the executor.
            try (Transaction<RuntimeException> abnormalExitCleanup = Transaction.begin()) {
                try (Transaction<RuntimeException> tx = Transaction.begin()) {

                    // First describe the presentation for all potential sessions we will want to look at.
                    try (RtspClient videoClient = new RtspClient(videoPresentationUri)) {
                        videoClient.inititialize();
                        RtspResponse videoDescribeResponse = videoClient.describe(videoPresentationUri);
                        SessionDescription videoSdp = videoDescribeResponse.getContentAsSdp();
                        URI videoContentBaseUri = RtspUtils.selectBaseUri(videoDescribeResponse, videoPresentationUri);
                        RtspUtils.parseSessionDescriptionControlUris(videoSdp, videoContentBaseUri).values().stream()
                                .filter(r -> r.getMediaType().is(MediaType.ANY_VIDEO_TYPE))
                                .forEach(controlUris::add);
                    }

                    // A presentation with no video track fails before any sink is created, so
                    // audio alone is never downloaded.
                    if (controlUris.isEmpty()) {
                        throw new ClipDownloadException("Media server did not have a video stream in the presentation");
                    }

                    // Audio comes from its own presentation and only its audio tracks are added;
                    // for example, one video and one audio track give two control URIs.
                    if (audioPresentationUriOpt.isPresent()) {
                        URI audioPresentationUri = audioPresentationUriOpt.get();
                        try (RtspClient audioClient = new RtspClient(audioPresentationUri)) {
                            audioClient.inititialize();
                            RtspResponse audioDescribeResponse = audioClient.describe(audioPresentationUri);
                            SessionDescription audioSdp = audioDescribeResponse.getContentAsSdp();
                            URI audioContentBaseUri = RtspUtils.selectBaseUri(audioDescribeResponse, audioPresentationUri);
                            RtspUtils.parseSessionDescriptionControlUris(audioSdp, audioContentBaseUri).values().stream()
                                    .filter(r -> r.getMediaType().is(MediaType.ANY_AUDIO_TYPE))
                                    .forEach(controlUris::add);
                        }
                    }

                    // Now configure the file sink
                    createMatroskaFileSink(dataSourceName, dataSourceNumber);
                    // Registered right after the sink is created, so a failure from here on closes
                    // it, while deleting the file is registered separately on the outer
                    // transaction.
                    tx.registerRollbackAction(fsSink::close);
                    abnormalExitCleanup.registerRollbackAction(() -> FileUtils.deleteQuietly(fsSink.getDestination().toFile()));

                    ThreadFactory trackDownloaderThreadFactory = new ThreadFactoryBuilder().setNameFormat("track-downloader-%d").build();
                    // A cached pool gives each track its own thread, named track-downloader-N.
                    executor = Executors.newCachedThreadPool(trackDownloaderThreadFactory);
                    tx.registerRollbackAction(executor::shutdownNow);
                    executeDownload();
                    // tx is closed explicitly on success before the destination is returned.
                    tx.close();
                    abnormalExitCleanup.end();
                    return fsSink.getDestination();
                }
            }
        } catch (Exception ex) {
            // A ClipDownloadException passes through unchanged. Anything else, including an
            // RtspClientException from DESCRIBE or a track, becomes the cause of a new
            // ClipDownloadException, which ClipExportTask inspects for status 453.
            Throwables.throwIfInstanceOf(ex, ClipDownloadException.class);
            throw new ClipDownloadException("Failed to download", ex);
        }
    }

    private void executeDownload() throws ClipDownloadException, RtspClientException, MalformedURLException, InterruptedException {
        MultiplexSynchronizer synchronizer = null;
        // With a single track no synchronizer is created and the task receives null; with two or
        // more, all tasks share one MultiplexSynchronizer.
        if (controlUris.size() > 1) {
            synchronizer = new MultiplexSynchronizer();
        }

        try (Transaction<RuntimeException> tx = Transaction.begin()) {
            int trackNum = 1;
            for (RtspControlUri controlUri : controlUris) {
                // Track numbers start at 1 and follow controlUris order, so video tracks precede
                // audio tracks.
                TrackDownloadTask trackDownloadTask = new TrackDownloadTask(trackNum++, start, end, fsSink, synchronizer, controlUri);
                tx.registerRollbackAction(trackDownloadTask::stop);
                // Every task is submitted to the executor before start() is called on any of them.
                trackDownloadTaskList.add(Pair.of(trackDownloadTask, executor.submit(trackDownloadTask)));
            }
            for (Pair<TrackDownloadTask, Future<Void>> taskEntry : trackDownloadTaskList) {
                TrackDownloadTask trackDownloadTask = taskEntry.getLeft();
                trackDownloadTask.start();
            }

            if (synchronizer != null) {
                // The synchronizer starts only after every track's start() has been called, and
                // its stop action is registered only once it is running.
                synchronizer.startAsync();
                tx.registerRollbackAction(synchronizer::stopAsync);
            }

            boolean allTracksDownloaded;
            // Polls once a second until every future is done, while a failed track ends the loop
            // at once by throwing.
            do {
                allTracksDownloaded = true;
                for (Pair<TrackDownloadTask, Future<Void>> taskEntry : trackDownloadTaskList) {
                    TrackDownloadTask trackDownloadTask = taskEntry.getLeft();
                    Future<Void> trackDownloadFuture = taskEntry.getRight();
                    String trackId = trackDownloadTask.getTrackId();
                    boolean trackDownloadDone = trackDownloadFuture.isDone();
                    allTracksDownloaded &= trackDownloadDone;
                    // Progress is the maximum over tracks, not an average: tracks at 40 and 70
                    // give 70.
                    currentPercentageDownloaded = Math.max(trackDownloadTask.getProgress(), currentPercentageDownloaded);
                    if (trackDownloadDone) {
                        try {
                            // get() on a finished future returns at once and is called here to
                            // surface the task's exception.
                            trackDownloadFuture.get();
                        } catch (ExecutionException ex) {
                            // ClipDownloadException and RtspClientException from a track are
                            // rethrown as they are, so a 453 status survives to the retry check.
                            // Any other failure is wrapped with the track id.
                            Throwables.throwIfInstanceOf(ex.getCause(), ClipDownloadException.class);
                            Throwables.throwIfInstanceOf(ex.getCause(), RtspClientException.class);
                            throw new ClipDownloadException("Failed to download track " + trackId, ex.getCause());
                        }
                        LOG.debug("Download for track [{}] has completed. Progress {}", trackId, trackDownloadTask.getProgress());
                    } else {
                        LOG.trace("Download for track [{}] is in progress [{}%]", trackId, trackDownloadTask.getProgress());
                    }
                }
                TimeUnit.SECONDS.sleep(1);
            } while (!allTracksDownloaded);
        }

    }

    private void createMatroskaFileSink(Optional<String> dataSourceName, Optional<Integer> dataSourceNumber) throws ClipDownloadException {
        try {
            // Failure to open the sink file becomes a ClipDownloadException before any track is
            // started.
            fsSink = new MatroskaFileSink();
        } catch (IOException e) {
            LOG.error("Failed to open Matroska sink file");
            throw new ClipDownloadException("Failed to open output file", e);
        }

        // Name and number are written to the sink only when present.
        dataSourceName.ifPresent(fsSink::setDataSourceName);
        dataSourceNumber.ifPresent(fsSink::setDataSourceNumber);

    }

    public double getPercentDone() {
        return currentPercentageDownloaded;
    }

    public Optional<String> getVideoSessionId() {
        // Empty until download has been called once; after that it holds the descriptive string
        // built from the URI, data source and time range.
        return Optional.ofNullable(id);
    }

    public DateTime getFileStartTime() {
        // Delegates to the sink, so it depends on a download having created one.
        return fsSink.getFileStartTime();
    }
}
