/*
 * Adds live and recorded playback to the MJPEG session: the constructor starts playback when a
 * start time is given and live view otherwise. Live view gets the device's data source and uses a
 * TranscoderSession registered with the SessionManager, reusing one the manager returns, with an
 * I-frame-only filter on each track. Playback builds a private TranscoderSession over a replay
 * source whose rate controllers are paced by the time and speed fields, and its teardown stops
 * both. Time and speed patches restart playback from the requested time or the last served frame,
 * return to live when time is cleared, and a speed of zero pauses by saving one frame and
 * releasing the pipeline.
 */
package com.meldavik.vms.serenity.handler.mjpegpull;

import com.meldavik.camera.driver.api.ReplayControl;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.IFrameOnlyFilter;
import com.meldavik.stargate.media.pipeline.reception.RateController;
import com.meldavik.vms.media.access.api.DataSourceNotFoundException;
import com.meldavik.vms.media.access.api.DataSourceNotReadyException;
import com.meldavik.vms.media.access.api.MediaClientSession;
import com.meldavik.vms.media.access.api.MediaDataManager;
import com.meldavik.vms.media.access.api.MediaDataSource;
import com.meldavik.vms.media.access.api.MediaReplaySource;
import com.meldavik.vms.media.access.api.RecordedMediaProvider;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.serenity.handler.common.ErrorResponse;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.DataSession;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.session.management.api.SessionManager;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.ws.rs.WebApplicationException;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardMjpegSession extends MjpegSession {

    private static final Logger LOG = LoggerFactory.getLogger(StandardMjpegSession.class);

    private final MediaDataManager dataManager;
    private final SessionManager sessionManager;
    private final RecordedMediaProvider playbackSupplier;
    /**
     * Checked at every start, so a switch between live and playback is refused when the user lacks
     * the matching right.
     */
    private final boolean authorizedForLive, authorizedForPlayback;

    /**
     * Empty means live view. Otherwise it is the position that playback starts from.
     */
    private Optional<DateTime> time;
    private double speed = 1.0;
    private String deviceId;
    private boolean isInPlayback = false;
    private DateTime pausedTime;
    private boolean isPaused;
    /**
     * Saved when speed becomes zero. pausedImage is served in place of rendering while isPaused
     * holds.
     */
    private WrappedBuffer pausedImage;
    /**
     * Replaced by each start method. Live view never ends, while playback asks its replay source.
     */
    private Supplier<Boolean> endOfStream = () -> false;
    private EventReporting eventReporting;

    public StandardMjpegSession(String deviceId, String dataSourceId, Optional<DateTime> time, DataSession session,
                        Optional<UserInfo> userOpt, Optional<String> runAsUser,
                        boolean authorizedForLive, boolean authorizedForPlayback,
                        MediaDataManager dataManager, RecordedMediaProvider recordedMediaProvider,
                        SessionManager sessionManager, EventReporting eventReporting) {
        super(dataSourceId, session, userOpt, runAsUser);
        this.deviceId = deviceId;
        this.time = time;
        this.dataSession = session;


        this.authorizedForLive = authorizedForLive;
        this.authorizedForPlayback = authorizedForPlayback;

        this.dataManager = dataManager;
        this.playbackSupplier = recordedMediaProvider;
        this.sessionManager = sessionManager;
        this.eventReporting = eventReporting;

        // The presence of a start time decides the initial mode.
        if (time.isPresent()) {
            startPlayback();
        } else {
            startLive();
        }
    }

    private void startLive() {
        Preconditions.checkAuthorization(authorizedForLive);
        try (Resource ignored = lock.tryLock(10, TimeUnit.SECONDS)) {

            MediaDataSource dataSource = dataManager.getDataSource(deviceId, getDataSourceId(), -1);

            // Runs clean before the new pipeline is set up, so any earlier playback is torn down
            // and lastTime is reset.
            clean();

            TranscoderSession xcode = new TranscoderSession(getDataSourceId(), dataSource, true,
                    IFrameOnlyFilter::new);
            // If the manager returns a session, that one is used and the freshly built one is
            // dropped. initIfNeeded then does nothing on a session that is already initialized.
            xcode = (TranscoderSession) sessionManager.addSession(xcode).orElse(xcode);

            xcode.initIfNeeded();

            renderer = xcode.getRenderer();

            // Refreshing this session also refreshes the transcoder session. Teardown is a no-op,
            // so clean never shuts the transcoder down in live mode.
            refreshFn = xcode::refresh;
            teardownFn = RunnableWithCatch.NO_OP;
            endOfStream = () -> false;
            configureRenderer();
            isPaused = false;

        } catch (DataSourceNotFoundException | DataSourceNotReadyException ex) {
            throw new WebApplicationException(ErrorResponse.buildErrorResponse(SerenityCode.CAMERA_UNAVAILABLE, "Unable to stream data source"));
        }
    }

    private void startPlayback() {
        Preconditions.checkAuthorization(authorizedForPlayback);
        try (Resource ignored = lock.tryLock(10, TimeUnit.SECONDS)) {

            MediaReplaySource replaySource = playbackSupplier.getReplaySource(deviceId, getDataSourceId(), -1, time.get())
                    .orElse(null);

            // A start time with no replay source is reported as an invalid "time".
            Preconditions.checkValid(replaySource != null, "time");

            clean();

            List<RateController> controllers = new ArrayList<>();
            // initIfNeeded calls this once per track. Each RateController takes the time and speed
            // values current at that call.
            Supplier<Transform> newRc = () -> {
                RateController rc = new RateController();
                controllers.add(rc);
                rc.dontDelayNextFrame();
                rc.setStreamClockParameters(time, Optional.of(speed));
                return rc;
            };

            // Not added to the SessionManager. This session owns it, and teardownFn shuts it down.
            TranscoderSession xcode = new TranscoderSession(getDataSourceId(), replaySource, false, newRc);

            xcode.initIfNeeded();

            refreshFn = RunnableWithCatch.NO_OP;
            // Suppressor runs both stop steps even if the first one throws.
            teardownFn = (RunnableWithCatch) () -> Suppressor.start()
                    .doSuppressed(replaySource::stop)
                    .doSuppressed(xcode::shutdown)
                    .finish();
            renderer = xcode.getRenderer();
            configureRenderer();

            // Begin playback
            replaySource.setPlayRange(time.get(), Optional.empty());
            // Only a positive speed plays forward. Zero or negative speed selects REVERSE.
            replaySource.setPlayDirection(speed > 0 ? ReplayControl.PlayDirection.FORWARD : ReplayControl.PlayDirection.REVERSE);

            // The interval is recomputed from speed on each start.
            replaySource.setIFrameInterval(calculateInterval());

            replaySource.start();
            replaySource.resume();

            isPaused = false;
            isInPlayback = true;

            // ensure a frame is available before returning
            Timer wait = Timer.createStarted(10, TimeUnit.SECONDS);
            while (!renderer.isReady() && !wait.hasExpired()) {
                SleepUtil.sleepForMillis(75);
            }


            endOfStream = replaySource::isFinished;


        } catch (RuntimeException ex) {
            // Only a RecorderException cause is mapped to an invalid "time" response. Any other
            // runtime exception is rethrown unchanged.
            if (ex.getCause() instanceof RecorderException) {
                throw new WebApplicationException(ErrorResponse.buildErrorResponse(SerenityCode.INVALID_VALUE, "time"));
            }
            throw ex;
        }
    }

    private int calculateInterval() {
        // The cast binds before the multiplication. Speed 2.5 gives (int) 2.5 = 2, times 250 =
        // 500. Speed 0.5 or 0 gives 1 × 250 = 250, and speed -4 gives 1000.
        return (int) Math.max(Math.abs(speed), 1) * 250;
    }

    @Override
    protected void clean() {
        // Resetting lastTime lets the first frame of the next renderer count as new in isReady.
        super.clean();
        isInPlayback = false;
        lastTime = DEFAULT_TIME;
    }


    @Override
    protected void patchTimeAndSpeed(DataSession.Patch patch) {
        if (patch.isSpeedSet()) {
            // An empty speed value means normal speed, 1.0.
            speed = patch.getSpeed().orElse(1.0);
        }
        if (patch.isTimeSet()) {
            time = patch.getTime().asOptional();

            // Clearing the time goes back to live only when playing back or paused. A session that
            // is already live is left as it is.
            if (!time.isPresent()) {
                if (isInPlayback || isPaused) {
                    startLive();
                }
                return;
            }

        } else {
            // A speed-only patch resumes from the last frame served, or from the current time if
            // none was served since the last clean.
            time = Optional.of(lastTime != DEFAULT_TIME ? lastTime : DateTime.now());
        }

        // startPlayback reads the time and speed fields set above.
        startPlayback();

        // At speed zero, playback is started only to render one frame, and then the pipeline is
        // released. isPaused is still false here, so getJpeg renders instead of returning the
        // saved image.
        if (speed == 0) {
            pausedImage = getJpeg();
            pausedTime = lastTime;
            time = Optional.of(lastTime);
            LOG.debug("Pausing at {}", lastTime);
            // clean resets lastTime to DEFAULT_TIME, so the paused frame counts as ready until a
            // client fetches it.
            clean();
            isPaused = true;
        }
    }


    @Override
    public boolean isReady() {
        if (isPaused) {
            // Ready once per pause: the first getJpeg sets lastTime to pausedTime, and then this
            // returns false.
            return !lastTime.equals(pausedTime);
        } else {
            return super.isReady();
        }
    }

    @Override
    public WrappedBuffer getJpeg() {
        try (Resource ignored = lock.tryLock(10, TimeUnit.SECONDS)) {
            // Checked under the lock: a speed-zero patch that held it may have paused the session
            // and released the renderer.
            if (isPaused) {
                lastTime = pausedTime;
                return WrappedBuffer.wrap(pausedImage);
            }
            return super.getJpeg();
        }
    }

    @Override
    public boolean isEndOfStream() {
        // A paused session never reports end of stream, even if the replay was finished.
        return !isPaused && endOfStream.get();
    }

    @Override
    public AccessType getType() {
        // Paused counts as recorded, because clean has already cleared isInPlayback.
        return (isInPlayback || isPaused) ? AccessType.RECORDED : AccessType.LIVE;
    }

    public void onTimeOut() {
        // Reports a stream view timeout event tagged with this session's data source id.
        eventReporting.report(InternalSituationTypeEnum.SYSTEM_STREAM_VIEW_TIMEOUT, EventPropertyKey.DATA_SOURCE_ID, getDataSourceId());
    }
}
