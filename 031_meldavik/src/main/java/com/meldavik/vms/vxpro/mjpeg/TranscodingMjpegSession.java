/*
 * Serves one client session that pulls JPEG frames from a camera data source, either live or from
 * recorded playback. patch applies client changes under the lock. It validates an updated
 * DataSession, then switches between startLive and startPlayback, or only reconfigures the
 * renderer. startLive reuses a transcoder registered with the SessionManager, while startPlayback
 * builds a private transcoder fed by a replay source. Each start path first calls clean, which
 * runs the previous teardown and closes the renderer and overlay, and then installs new refreshFn,
 * teardownFn and endOfStream hooks. A speed of zero starts playback, captures one frame, tears
 * everything down and serves that cached frame while paused.
 */
package com.meldavik.vms.vxpro.mjpeg;

import com.google.common.collect.Range;
import com.meldavik.camera.driver.api.ReplayControl;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.IFrameOnlyFilter;
import com.meldavik.stargate.media.pipeline.reception.RateController;
import com.meldavik.stargate.media.pipeline.util.SimpleConnector;
import com.meldavik.stargate.media.transcode.transcoders.Overlay;
import com.meldavik.stargate.media.transcode.transcoders.Renderer;
import com.meldavik.vms.media.access.api.DataSourceNotFoundException;
import com.meldavik.vms.media.access.api.DataSourceNotReadyException;
import com.meldavik.vms.media.access.api.MediaClientSession;
import com.meldavik.vms.media.access.api.MediaDataManager;
import com.meldavik.vms.media.access.api.MediaDataSource;
import com.meldavik.vms.media.access.api.MediaReplaySource;
import com.meldavik.vms.media.access.api.RecordedMediaProvider;
import com.meldavik.vms.recorder.api.AnalyticsEngine;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.DataSession;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.OverlayTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.validation.ErrorResponse;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.session.management.api.AbstractSession;
import com.meldavik.vms.session.management.api.SessionManager;
import com.meldavik.vms.util.DateTimeUtil;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.threading.AdvancedLock;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.ws.rs.WebApplicationException;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranscodingMjpegSession extends AbstractSession implements MediaClientSession {

    private static final Logger LOG = LoggerFactory.getLogger(TranscodingMjpegSession.class);

    /**
     * Sentinel for "no frame read yet": clean resets lastTime to it, and patchTimeAndSpeed
     * compares against it by reference to decide between resuming at the last frame and starting
     * from now.
     */
    private static final DateTime DEFAULT_TIME = new DateTime(0L);

    /**
     * Bounds enforced by checkSessionLimits on construction and on every patch.
     */
    private static final Range<Integer> resolutionRange = Range.closed(100, 4096);
    private static final Range<Integer> qualityRange = Range.closed(1, 100);
    private static final Range<Double> speedRange = Range.closed(-128.0, 128.0);

    /**
     * Guards renderer replacement and frame reads; patch, both start paths, getJpeg and isReady
     * each wait at most 10 seconds for it.
     */
    protected AdvancedLock lock = new AdvancedLock();

    /**
     * Decoded time of the frame most recently returned by getJpeg; isReady compares against it to
     * detect a newer frame.
     */
    protected DateTime lastTime = DEFAULT_TIME;
    protected DataSession dataSession;
    protected Renderer renderer;

    /**
     * Hooks replaced by each start path: live refreshes the shared transcoder, and playback's
     * teardown stops its replay source and shuts down its private transcoder when clean runs.
     */
    protected Runnable refreshFn = RunnableWithCatch.NO_OP;
    protected Runnable teardownFn = RunnableWithCatch.NO_OP;

    private final Optional<UserInfo> owner;
    private Optional<String> runAsUser;
    private final MediaDataManager dataManager;
    private final SessionManager sessionManager;
    private final RecordedMediaProvider playbackSupplier;

    private final boolean authorizedForLive;
    private final boolean authorizedForPlayback;


    /**
     * Playback start position; empty means live.
     */
    private Optional<DateTime> time = Optional.empty();
    private double speed = 1.0;
    private String deviceId;

    private boolean isInPlayback = false;

    private DateTime pausedTime = DateTimeUtil.ZERO;
    /**
     * Starts true, so the session counts as recorded until a start path clears it.
     */
    private boolean isPaused = true;
    private WrappedBuffer pausedImage;

    /**
     * Live never reports end of stream; playback replaces this with the replay source's finished
     * flag.
     */
    private Supplier<Boolean> endOfStream = () -> false;

    private EventReporting eventReporting;
    private AnalyticsEngine analyticsEngine;

    private List<OverlayTypeEnum> overlays;

    private Overlay overlay;

    private boolean iFrameOnly;

    private Optional<String> remoteSystemId;

    public TranscodingMjpegSession(String deviceId,
                                   String dataSourceId,
                                   List<OverlayTypeEnum> overlays,
                                   DataSession session,
                                   Optional<UserInfo> userOpt,
                                   Optional<String> runAsUser,
                                   Optional<String> remoteSystemId,
                                   boolean authorizedForLive,
                                   boolean authorizedForPlayback,
                                   MediaDataManager dataManager,
                                   RecordedMediaProvider recordedMediaProvider,
                                   SessionManager sessionManager,
                                   EventReporting eventReporting,
                                   AnalyticsEngine analyticsEngine,
                                   boolean iFrameOnly) {

        super(session.getId(), dataSourceId, 30);
        dataSession = session;
        this.owner = userOpt;
        this.runAsUser = runAsUser;
        this.remoteSystemId = remoteSystemId;
        this.iFrameOnly = iFrameOnly;
        // Runs before the remaining fields are set, so an out-of-range request fails construction.
        checkSessionLimits(session);
        this.deviceId = deviceId;
        this.overlays = overlays;
        this.dataSession  = session;
        this.authorizedForLive = authorizedForLive;
        this.authorizedForPlayback = authorizedForPlayback;
        this.dataManager = dataManager;
        playbackSupplier = recordedMediaProvider;
        this.sessionManager = sessionManager;
        this.eventReporting = eventReporting;
        this.analyticsEngine = analyticsEngine;
    }

    /**
     * Any non-empty overlay list yields the analytics engine's motion overlay for this data
     * source, whichever overlay types were listed.
     */
    private Overlay getOverlay() {
        if (overlays.isEmpty()) {
            return Overlay.NO_OP;
        }
        return analyticsEngine.getMotionOverlay(getDataSourceId());
    }

    /**
     * The I-frame-only filter is used only when no overlays are requested; otherwise every frame
     * passes through.
     */
    private Supplier<Transform> getFrameLimiter() {
        return iFrameOnly && overlays.isEmpty() ? IFrameOnlyFilter::new : SimpleConnector::new;
    }

    /**
     * Authorization is checked before taking the lock, so an unauthorized caller never disturbs
     * the current stream.
     */
    private void startLive() {
        SerenityPreconditions.checkAuthorization(authorizedForLive);
        try (Resource locked = lock.tryLock(10, TimeUnit.SECONDS)) {

            MediaDataSource dataSource = dataManager.getDataSource(deviceId, getDataSourceId(), -1);
            clean();
            TranscoderSession xcode = new TranscoderSession(getDataSourceId(),
                                                            dataSource,
                                                            true,
                                                            getFrameLimiter());
            // When the session manager returns a session, that one is used instead of the new
            // instance, so the renderer may come from a transcoder other sessions also use;
            // teardown stays a no-op because this session does not own it.
            xcode = (TranscoderSession)sessionManager.addSession(xcode).orElse(xcode);
            xcode.initIfNeeded();
            overlay = getOverlay();
            renderer = xcode.getRenderer(overlay);

            refreshFn = xcode::refresh;
            teardownFn = RunnableWithCatch.NO_OP;
            endOfStream = () -> false;
            configureRenderer();
            isPaused = false;
        } catch (DataSourceNotFoundException | DataSourceNotReadyException ex) {
            throw new WebApplicationException(ErrorResponse.buildErrorResponse(SerenityCode.CAMERA_UNAVAILABLE, "Unable to stream data source"));
        }
    }

    /**
     * Requires time to be present; patchTimeAndSpeed always sets it before calling.
     */
    private void startPlayback() {

        SerenityPreconditions.checkAuthorization(authorizedForPlayback);

        try (Resource locked = lock.tryLock(10, TimeUnit.SECONDS)) {

            MediaReplaySource replaySource = getReplaySource();
            // Any failure to obtain a replay source, including an exception swallowed by
            // getReplaySource, is reported as an invalid time.
            SerenityPreconditions.checkValid(replaySource != null, "time");

            clean();

            List<RateController> controllers = new ArrayList<>();

            // Each rate controller the transcoder creates is seeded with the time and speed
            // current at creation, and the first frame is not delayed.
            Supplier<Transform> newRc = () -> {
                RateController rc = new RateController();
                controllers.add(rc);
                rc.dontDelayNextFrame();
                rc.setStreamClockParameters(time, Optional.of(speed));
                return rc;
            };
            TranscoderSession xcode = new TranscoderSession(getDataSourceId(),
                                                            replaySource,
                                                            false,
                                                            newRc);
            xcode.initIfNeeded();
            refreshFn = RunnableWithCatch.NO_OP;
            teardownFn = (RunnableWithCatch) () -> Suppressor.start()
                                         .doSuppressed(replaySource::stop)
                                         .doSuppressed(xcode::shutdown)
                                         .finish();
            overlay = getOverlay();
            renderer = xcode.getRenderer(overlay);
            configureRenderer();

            replaySource.setPlayRange(time.get(), Optional.empty());
            // Only positive speeds play forward; speed 0.0 is not greater than 0.0, so a pause
            // request replays in reverse before being torn down.
            replaySource.setPlayDirection(speed > 0.0 ? ReplayControl.PlayDirection.FORWARD : ReplayControl.PlayDirection.REVERSE);
            replaySource.setIFrameInterval(calculateInterval());
            replaySource.start();
            replaySource.resume();
            isPaused = false;
            isInPlayback = true;
            // Polls every 75 ms for up to 10 seconds until the first frame is decoded, so a
            // following getJpeg, such as the pause capture, has a frame; on timeout it continues
            // anyway.
            Timer wait = Timer.createStarted(10, TimeUnit.SECONDS);
            while (!renderer.isReady() && !wait.hasExpired()) {
                SleepUtil.sleepForMillis(75);
            }

            endOfStream = replaySource::isFinished;
        } catch (RuntimeException ex) {
            // A RuntimeException caused by a RecorderException becomes an invalid-time error;
            // others propagate unchanged.
            if (ex.getCause() instanceof RecorderException) {
                throw new WebApplicationException(ErrorResponse.buildErrorResponse(SerenityCode.INVALID_VALUE, "time"));
            }
            throw ex;
        }
    }

    private MediaReplaySource getReplaySource() {
        try {
            return playbackSupplier.getReplaySource(deviceId, getDataSourceId(), -1, time.get(), Optional.empty()).orElse(null);
        } catch (Exception ex) {
            LOG.debug("Caught exception: {}", ex);
            return null;
        }
    }

    /**
     * Returns -1 when overlays are shown at normal speed. Otherwise the int cast applies before
     * the multiplication: speed 2.5 gives max 2.5, cast to 2, so 500; speed 0.5 or -1 gives 250;
     * speed -4 gives 1000.
     */
    private int calculateInterval() {
        if (!overlays.isEmpty() && (speed == 1.0)) {
            return -1;
        }
        return (int)Math.max(Math.abs(speed), 1.0) * 250;
    }

    protected void clean() {
        // Teardown runs before the renderer closes; isPaused is left unchanged, so callers set it
        // themselves.
        teardownFn.run();
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        isInPlayback = false;
        lastTime = DEFAULT_TIME;
        if (overlay != null) {
            overlay.stop();
            overlay = null;
        }
    }

    protected void patchTimeAndSpeed(DataSession.Patch patch) {

        if (patch.isSpeedSet()) {
            // A speed that is set but carries no value means 1.0.
            speed = patch.getSpeed().orElse(1.0);
        }

        if (patch.isTimeSet()) {
            time = patch.getTime().asOptional();
            if (!time.isPresent()) {
                // Clearing the time switches to live only from playback or pause; an already-live
                // stream is not restarted.
                if (isInPlayback || isPaused) {
                    startLive();
                }
                return;
            }
        } else {
            // With no time given, a speed change resumes at the last delivered frame, or now if
            // none; so changing speed while live switches to playback.
            time = Optional.of(lastTime != DEFAULT_TIME ? lastTime : DateTime.now());
        }

        startPlayback();

        // Speed zero: grab one frame from the just-started playback, pin pausedTime and time to
        // it, then release the pipeline and serve that image until the next patch.
        if (speed == 0.0) {
            pausedImage = getJpeg();
            pausedTime = lastTime;
            time = Optional.of(lastTime);
            LOG.debug("Pausing at {}", lastTime);
            clean();
            isPaused = true;
        }
    }

    public boolean isReady() {
        if (isPaused) {
            // While paused, reports a frame only until getJpeg copies pausedTime into lastTime, so
            // the cached frame counts as new once.
            return !lastTime.equals(pausedTime);
        }
        try (Resource locked = lock.tryLock(10, TimeUnit.SECONDS)) {
            // A new frame exists when the renderer is ready and its decoded time differs from the
            // one last returned.
            return (renderer != null) && renderer.isReady() && !renderer.getDecodedBufferTime().isEqual(lastTime);
        }
    }

    public WrappedBuffer getJpeg() {
        try (Resource locked = lock.tryLock(10, TimeUnit.SECONDS)) {
            // Checked under the lock: a speed-zero patch that held it may have paused the session
            // and released the renderer.
            if (isPaused) {
                lastTime = pausedTime;
                return WrappedBuffer.wrap(pausedImage);
            }
            // Time is read before rendering so isReady can compare later frames against it.
            lastTime = renderer.getDecodedBufferTime();
            return renderer.render();
        }
    }

    public boolean isEndOfStream() {
        // A paused session never ends, whatever the replay source reports.
        return !isPaused && endOfStream.get();
    }

    public AccessType getType() {
        // Pause counts as recorded access, since it always follows playback.
        return (isInPlayback || isPaused) ? AccessType.RECORDED : AccessType.LIVE;
    }

    public void onTimeOut() {
        eventReporting.report(InternalSituationTypeEnum.SYSTEM_STREAM_VIEW_TIMEOUT, EventPropertyKey.DATA_SOURCE_ID, getDataSourceId());
    }

    private void checkSessionLimits(DataSession session) {
        // Absent values are replaced by defaults inside each range, so only explicitly supplied
        // values can fail.
        SerenityPreconditions.checkValid(resolutionRange.contains(session.getXResolution().orElse(101)), "x_resolution");
        SerenityPreconditions.checkValid(resolutionRange.contains(session.getYResolution().orElse(101)), "y_resolution");
        SerenityPreconditions.checkValid(qualityRange.contains(session.getQuality().orElse(42)), "quality");
        SerenityPreconditions.checkValid(speedRange.contains(session.getSpeed().orElse(0.0)),"speed");
    }

    protected void configureRenderer() {
        if (renderer != null) {
            // Dimensions are set only when at least one is given; the missing one is passed as -1.
            if (dataSession.getXResolution().isPresent() || dataSession.getYResolution().isPresent()) {
                renderer.setOutputDimensions(dataSession.getXResolution().orElse(-1),
                                             dataSession.getYResolution().orElse(-1));

            }

            // The session quality is inverted to match the renderer's quality parameter.
            renderer.setQuality(100.0 - dataSession.getQuality().orElse(1));
        }
    }

    public void shutdown() {
        LOG.debug("Shutting down mjpeg session {}", getSessionId());
        // The lock is destroyed first, so clean runs under the instance monitor instead of the
        // session lock.
        lock.destroy();
        synchronized (this) {
            clean();
        }
    }

    public DataSession getSession() {
        return dataSession;
    }

    @Override
    public void refresh() {
        super.refresh();
        // Live keeps the shared transcoder alive; playback's refresh is a no-op.
        refreshFn.run();
    }

    public void jumpToLive() {
        // A null time clears the position, which patchTimeAndSpeed treats as a request for live.
        patch(DataSession.Patch.builder().speed(1.0).time(null).build());
    }

    public final void patch(DataSession.Patch patch) {
        try (Resource locked = lock.tryLock(10, TimeUnit.SECONDS)) {
            // Rendering settings are merged into a copy and validated before replacing
            // dataSession, so a rejected patch leaves the session unchanged.
            DataSession.Builder builder = DataSession.builder(dataSession);

            if (patch.isQualitySet()) {
                builder.quality(patch.getQuality().orElse(1));
            }
            if (patch.isXResolutionSet()) {
                builder.xResolution(patch.getXResolution().orElseNull());
            }
            if (patch.isYResolutionSet()) {
                builder.yResolution(patch.getYResolution().orElseNull());
            }
            // Speed is stored in the session only when it carries a "speed" limit;
            // patchTimeAndSpeed still applies the patch's speed either way.
            if (patch.isSpeedSet() && dataSession.getLimit("speed").isPresent()) {
                builder.speed(patch.getSpeed().orElse(1.0));
            }

            DataSession updated = builder.build();
            checkSessionLimits(updated);
            dataSession = updated;

            // dataSession is already replaced here, so configureRenderer inside the start paths
            // uses the new settings.
            if (patch.isTimeSet() || patch.isSpeedSet()) {
                patchTimeAndSpeed(patch);
            }
            if (patch.isQualitySet() || patch.isXResolutionSet() || patch.isYResolutionSet()) {
                configureRenderer();
            }
        }
    }

    public Optional<UserInfo> getOwner() {
        return owner;
    }

    public Optional<String> getUser() {
        // The user principal name is built from the owner, if any.
        return owner.map(UserUtil::makeUpn);
    }

    public Optional<String> getRunAsUser() {
        return runAsUser;
    }

    public Optional<String> getRemoteSystemId() {
        return remoteSystemId;
    }
}
