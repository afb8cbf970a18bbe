/*
 * Downloads one clip over RTSP into a single Matroska file, one parallel task per media track.
 * download() discovers the video control URIs, and the audio ones when an audio URI is given, by
 * sending DESCRIBE and parsing the SDP. It then opens the file sink and hands the tracks to
 * executeDownload(). executeDownload() submits a TrackDownloadTask per control URI and replaces
 * any track that redirects with tasks for the redirected presentation. It then polls every task
 * once a second until all finish, recording progress in currentClipDurationDownloaded. The
 * instance keeps per-download state in fields that download() resets, so one instance can be
 * reused for repeated downloads.
 */
package com.meldavik.vms.exports.downloader;

import com.google.common.base.Throwables;
import com.google.common.net.MediaType;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.stargate.media.Credentials;
import com.meldavik.stargate.media.pipeline.reception.MatroskaFileSink;
import com.meldavik.stargate.media.pipeline.util.MultiplexSynchronizer;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspUtils;
import com.meldavik.stargate.media.rtsp.client.BaseRtspClient;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.exceptional.Transaction;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.sdp.SdpException;
import javax.sdp.SessionDescription;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspMkvDownloader {

    private static final Logger LOG = LoggerFactory.getLogger(RtspMkvDownloader.class);

    /**
     * Holds the largest downloaded duration seen on any track, updated only by the polling loop
     * and read by getClipDurationDone().
     */
    private Duration currentClipDurationDownloaded = Duration.ZERO;
    private List<TrackDownloadTaskInfo> trackDownloadTaskList = new ArrayList<>();
    private ExecutorService executor;
    private Collection<Pair<RtspControlUri, MediaType>> controlUris = new ArrayList<>();
    private MatroskaFileSink fsSink;
    private DateTime start;
    private DateTime end;
    private String id;
    private BaseRtspClient.RtspClientFactory rtspClientFactory;
    private Optional<Credentials> credentialsOpt;

    /**
     * Pairs a running task with its Future, its media type and its track number, so a redirect can
     * reuse the number and type for its replacement tasks.
     */
    private static class TrackDownloadTaskInfo {

        final TrackDownloadTask task;
        final MediaType mediaType;
        final int trackNum;
        final Future<Void> future;

        public TrackDownloadTaskInfo(TrackDownloadTask trackDownloadTask, MediaType mediaType, int trackNum, Future<Void> future) {
            this.task = trackDownloadTask;
            this.mediaType = mediaType;
            this.trackNum = trackNum;
            this.future = future;
        }
    }

    public RtspMkvDownloader(Optional<Credentials> credentialsOpt, BaseRtspClient.RtspClientFactory rtspClientFactory) {

        this.credentialsOpt = credentialsOpt;
        this.rtspClientFactory = rtspClientFactory;
    }

    /**
     * Clears the task and control-URI lists first, because a caller can reuse this instance after
     * a failed attempt. Without the clear, the earlier attempt's tracks would be downloaded again.
     */
    public Path download(URI videoPresentationUri,
                         Optional<URI> audioPresentationUriOpt,
                         DateTime start, DateTime end,
                         Optional<String> dataSourceName,
                         Optional<Integer> dataSourceNumber) throws ClipDownloadException {

        this.start = start;
        this.end = end;
        trackDownloadTaskList.clear();
        controlUris.clear();

        LOG.info("Adding clip. URI: {}. Start (ms): {}. End (ms): {}.", videoPresentationUri, start.getMillis(), end.getMillis());
        id = String.format("Download of %s [%s/%s] from %s to %s",
                           videoPresentationUri, dataSourceName.orElse(null),
                           dataSourceNumber.orElse(null), start, end);

        // Two transactions keep separate concerns. tx holds the sink close and executor shutdown.
        // abnormalExitCleanup holds deletion of the output file, and its end() is reached only
        // when executeDownload returns normally.
        try( Transaction<RuntimeException> abnormalExitCleanup = Transaction.begin();
             Transaction<RuntimeException> tx = Transaction.begin()) {

            // Find the control URIs for each media we want to download.

            getControlUris(videoPresentationUri, MediaType.ANY_VIDEO_TYPE)
                .forEach( c -> controlUris.add(Pair.of(c, MediaType.ANY_VIDEO_TYPE)) );

            // Audio is optional but video is required, so a presentation with no video track fails
            // before any file is created.
            if(controlUris.isEmpty()) {
                throw new ClipDownloadException("Media server did not have a video stream in the presentation");
            }

            if(audioPresentationUriOpt.isPresent()) {
                URI audioPresentationUri = audioPresentationUriOpt.get();
                getControlUris(audioPresentationUri, MediaType.ANY_AUDIO_TYPE)
                    .forEach( c -> controlUris.add(Pair.of(c, MediaType.ANY_AUDIO_TYPE)) );
            }

            createMatroskaFileSink(dataSourceName, dataSourceNumber);
            tx.registerRollbackAction(fsSink::close);
            abnormalExitCleanup.registerRollbackAction( () -> FileUtils.deleteQuietly(fsSink.getDestination().toFile()));

            final ThreadFactory trackDownloaderThreadFactory = new ThreadFactoryBuilder()
                .setNameFormat("track-downloader-%d")
                .build();
            executor = Executors.newCachedThreadPool(trackDownloaderThreadFactory);
            tx.registerRollbackAction(executor::shutdownNow);

            executeDownload();

            // tx is closed explicitly before the sink's destination is returned, and
            // abnormalExitCleanup.end() is called only on this success path.
            tx.close();
            abnormalExitCleanup.end();
            return fsSink.getDestination();

        } catch (Exception ex) {
            // Keeps a ClipDownloadException as it is and wraps anything else, including an
            // RtspClientException from a track, so callers see it as the cause.
            Throwables.throwIfInstanceOf(ex, ClipDownloadException.class);
            throw new ClipDownloadException("Failed to download", ex);
        }
    }

    private void executeDownload() throws ClipDownloadException, RtspClientException, MalformedURLException,
            InterruptedException, ParseException, SdpException, URISyntaxException {

        // A synchronizer is shared only when there is more than one track. With a single track,
        // each task receives null.
        final MultiplexSynchronizer synchronizer = controlUris.size() > 1 ? new MultiplexSynchronizer() : null;

        try( Transaction<RuntimeException> tx = Transaction.begin() ) {

            int trackNum = 1;
            for(Pair<RtspControlUri, MediaType> controlUriAndMediaType : controlUris) {

                final TrackDownloadTask trackDownloadTask = new TrackDownloadTask(trackNum, start, end, fsSink, synchronizer,
                                                                                  controlUriAndMediaType.getLeft(), rtspClientFactory,
                                                                                  credentialsOpt);
                tx.registerRollbackAction(trackDownloadTask::stop);
                // Each task is submitted to the executor before start() is called on it in the
                // loop below.
                trackDownloadTaskList.add(new TrackDownloadTaskInfo(trackDownloadTask, controlUriAndMediaType.getRight(), trackNum, executor.submit(trackDownloadTask)));
                trackNum++;
            }

            // Replacement tasks are collected separately and appended after iteration, because
            // adding to trackDownloadTaskList while iterating it would break the iterator. Removal
            // goes through it.remove() for the same reason.
            final List<TrackDownloadTaskInfo> redirectedTasks = new ArrayList<>();
            for (Iterator<TrackDownloadTaskInfo> it = trackDownloadTaskList.iterator(); it.hasNext();) {

                TrackDownloadTaskInfo taskEntry = it.next();

                Optional<URI> redirectOpt = taskEntry.task.start();

                // This track redirected.  For each control URI from the redirected presentation, start a new download task.
                if(redirectOpt.isPresent()) {

                    taskEntry.task.stop();
                    it.remove();

                    boolean firstTrack = true;

                    for(RtspControlUri controlUri : getControlUris(redirectOpt.get(), taskEntry.mediaType)) {

                        // Reuse the trackNum of the original track for the first new track, and make additional new track nums 'past the end'
                        int currentTrackNum = firstTrack ? taskEntry.trackNum : trackNum++;
                        // trackNum already points past the original tracks. With two original
                        // tracks it is 3, so if track 1 redirects to two URIs, the new tasks
                        // become tracks 1 and 3.
                        final TrackDownloadTask redirectedTask = new TrackDownloadTask(currentTrackNum, start, end, fsSink, synchronizer,
                                                                                       controlUri, rtspClientFactory, credentialsOpt);
                        tx.registerRollbackAction(redirectedTask::stop);
                        redirectedTasks.add(new TrackDownloadTaskInfo(redirectedTask, taskEntry.mediaType, currentTrackNum, executor.submit(redirectedTask)));
                        redirectedTask.start();

                        firstTrack = false;
                    }
                }
            }

            // From here the list holds only tasks that did not redirect, plus their replacements,
            // so the polling loop never waits on a stopped task.
            trackDownloadTaskList.addAll(redirectedTasks);

            if(synchronizer != null) {
                synchronizer.startAsync();
                // The synchronizer starts only after every track, including redirected ones, has
                // been created and started.
                tx.registerRollbackAction(synchronizer::stopAsync);
            }

            // Poll the download tasks until all have finished.
            final long delayTime = 1;
            final TimeUnit delayTimeUnits = TimeUnit.SECONDS;
            boolean allTracksDownloaded = true;
            // Each pass checks every task, and the one-second sleep runs before the loop condition
            // is tested. Even when all tracks are already done, the method returns only after one
            // more sleep.
            do {

                allTracksDownloaded = true;
                for(TrackDownloadTaskInfo taskEntry : trackDownloadTaskList) {

                    final TrackDownloadTask trackDownloadTask = taskEntry.task;
                    final Future<Void> trackDownloadFuture = taskEntry.future;
                    final String trackId = trackDownloadTask.getTrackId();

                    boolean trackDownloadDone = trackDownloadFuture.isDone();
                    allTracksDownloaded &= trackDownloadDone;

                    // Progress is the maximum over tracks, not their sum, so two tracks at 40 s
                    // and 35 s report 40 s.
                    currentClipDurationDownloaded = Comparables.greaterOf(trackDownloadTask.getDownloaded(), currentClipDurationDownloaded);

                    if (trackDownloadDone) {
                        try {
                            // get() on a finished Future surfaces the task's exception. The first
                            // failed track ends the whole download, and the transaction then stops
                            // the other tasks.
                            trackDownloadFuture.get();

                        } catch (ExecutionException ex) {
                            Throwables.throwIfInstanceOf(ex.getCause(), ClipDownloadException.class);
                            Throwables.throwIfInstanceOf(ex.getCause(), RtspClientException.class);
                            throw new ClipDownloadException("Failed to download track " + trackId, ex.getCause());
                        }
                        LOG.debug("Download for track [{}] has completed. Progress {}", trackId, trackDownloadTask.getDownloaded());
                    } else {
                        LOG.trace("Download for track [{}] is in progress [{}%]", trackId, trackDownloadTask.getDownloaded());
                    }
                }

                delayTimeUnits.sleep(delayTime);

            } while (!allTracksDownloaded);
        }
    }

    private void createMatroskaFileSink(Optional<String> dataSourceName, Optional<Integer> dataSourceNumber) throws ClipDownloadException {
        try {
            // An IOException while opening the sink is reported as a ClipDownloadException, so
            // download() does not wrap it a second time.
            fsSink = new MatroskaFileSink();

        } catch(IOException e) {
            LOG.error("Failed to open Matroska sink file");
            throw new ClipDownloadException("Failed to open output file", e);
        }

        dataSourceName.ifPresent( fsSink::setDataSourceName );
        dataSourceNumber.ifPresent( fsSink::setDataSourceNumber );
    }

    public Duration getClipDurationDone() {
        return currentClipDurationDownloaded;
    }

    public Optional<String> getVideoSessionId() {
        // id is set at the start of download(), so this is empty only before the first download.
        return Optional.ofNullable(id);
    }

    public DateTime getFileStartTime() {
        return fsSink.getFileStartTime();
    }

    /**
     * Opens a short-lived RTSP client closed by try-with-resources, sends DESCRIBE, and resolves
     * each SDP control against the base URI chosen from the response. It keeps only media matching
     * mediaType, and the result may be empty.
     */
    private List<RtspControlUri> getControlUris(URI presentationUri, MediaType mediaType) throws ParseException, SdpException, URISyntaxException {

        List<RtspControlUri> result = new ArrayList<>();

        try (BaseRtspClient rtspClient = rtspClientFactory.build(presentationUri, credentialsOpt)) {

            rtspClient.inititialize();

            RtspResponse describeResponse = rtspClient.describe(presentationUri);
            SessionDescription dsp = describeResponse.getContentAsSdp();

            URI contentBaseUri = RtspUtils.selectBaseUri(describeResponse, presentationUri);
            RtspUtils.parseSessionDescriptionControlUris(dsp, contentBaseUri).values()
                     .stream()
                     .filter(r -> r.getMediaType().is(mediaType))
                     .forEach(result::add);
        }

        LOG.debug("Discovered {} controls {}", mediaType, result);
        return result;
    }
}
