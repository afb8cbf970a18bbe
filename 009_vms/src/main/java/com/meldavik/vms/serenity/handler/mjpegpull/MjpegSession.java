/*
 * Holds the per-client state of an MJPEG pull session: the current DataSession settings, the
 * Renderer that produces JPEG frames, and refresh and teardown hooks that subclasses install.
 * Settings are checked against fixed ranges when the session is built and again on every patch. A
 * patch rebuilds the DataSession under the lock, stores it, passes time or speed changes to
 * patchTimeAndSpeed, and reconfigures the renderer only when quality or resolution changed.
 * Clients poll isReady and then call getJpeg. lastTime records the decoded time of the last frame
 * handed out, so isReady reports only frames that have not been served yet.
 */
package com.meldavik.vms.serenity.handler.mjpegpull;

import com.google.common.collect.Range;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.transcode.transcoders.Renderer;
import com.meldavik.vms.media.access.api.MediaClientSession;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.types.DataSession;
import com.meldavik.vms.session.management.api.AbstractSession;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.threading.AdvancedLock;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MjpegSession extends AbstractSession implements MediaClientSession {

    /**
     * Epoch sentinel. When lastTime holds this value, no frame has been handed out since the last
     * reset.
     */
    protected static final DateTime DEFAULT_TIME = new DateTime(0L);

    private static final Logger LOG = LoggerFactory.getLogger(MjpegSession.class);

    /**
     * All three ranges are closed, so both ends are allowed: 100 and 4096 pass, 99 fails.
     */
    private static final Range<Integer> resolutionRange = Range.closed(100, 4096);
    private static final Range<Integer> qualityRange = Range.closed(1, 100);
    private static final Range<Double> speedRange = Range.closed(-128d, 128d);

    protected AdvancedLock lock = new AdvancedLock();

    protected DateTime lastTime = DEFAULT_TIME;

    protected DataSession dataSession;
    protected Renderer renderer;
    /**
     * Both hooks start as no-ops, so refresh and clean can run before a subclass installs real
     * callbacks.
     */
    protected Runnable refreshFn = RunnableWithCatch.NO_OP;
    protected Runnable teardownFn = RunnableWithCatch.NO_OP;

    private final Optional<UserInfo> owner;
    private final Optional<String> runAsUser;


    public MjpegSession(String dataSourceId, DataSession session, Optional<UserInfo> userOpt,
                        Optional<String> runAsUser) {
        super(session.getId(), dataSourceId, 30);
        this.dataSession = session;
        this.owner = userOpt;
        this.runAsUser = runAsUser;
        // Runs before any renderer exists, so an out-of-range request is rejected before any media
        // work starts.
        checkSessionLimits(dataSession);
    }


    private void checkSessionLimits(DataSession session) {
        // An absent field is replaced with an in-range placeholder, so leaving a field unset
        // always passes and only explicit values are range-checked.
        Preconditions.checkValid(resolutionRange.contains(session.getXResolution().orElse(101)), "x_resolution");
        Preconditions.checkValid(resolutionRange.contains(session.getYResolution().orElse(101)), "y_resolution");
        Preconditions.checkValid(qualityRange.contains(session.getQuality().orElse(42)), "quality");
        Preconditions.checkValid(speedRange.contains(session.getSpeed().orElse(0.0)), "speed");
    }

    protected void configureRenderer() {
        if (renderer != null) {
            if (dataSession.getXResolution().isPresent() || dataSession.getYResolution().isPresent()) {
                // When only one dimension is set, the other one is passed as -1.
                renderer.setOutputDimensions(dataSession.getXResolution().orElse(-1), dataSession.getYResolution().orElse(-1));
            }
            // Quality is inverted for the renderer. Requested quality 80 gives setQuality(20), and
            // an absent quality gives 99.
            renderer.setQuality(100 - dataSession.getQuality().orElse(1));
        }
    }

    protected void clean() {
        // The teardown hook runs before the renderer is closed and nulled.
        teardownFn.run();
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
    }

    @Override
    public void shutdown() {
        LOG.debug("Shutting down mjpeg session {}", getSessionId());
        // The lock is destroyed before the synchronized clean, not inside it.
        lock.destroy();
        synchronized (this) {
            clean();
        }
    }

    public DataSession getSession() {
        return dataSession;
    }

    public boolean isReady() {

        try (Resource ignored = lock.tryLock(10, TimeUnit.SECONDS)) {
            // Comparing with lastTime keeps a decoded buffer that was already served from being
            // reported as ready again.
            return renderer != null && renderer.isReady() && !renderer.getDecodedBufferTime().isEqual(lastTime);
        }
    }

    public WrappedBuffer getJpeg() {
        try (Resource ignored = lock.tryLock(10, TimeUnit.SECONDS)) {
            // lastTime is recorded before rendering, so isReady stays false until the renderer
            // decodes a buffer with a different time.
            lastTime = renderer.getDecodedBufferTime();
            return renderer.render();
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        refreshFn.run();
    }

    /**
     * Default is a no-op: a plain session ignores time and speed.
     */
    protected void patchTimeAndSpeed(DataSession.Patch patch) {

    }

    public void jumpToLive() {
        // Setting time to null marks time as set but empty, which a subclass can treat as a return
        // to live.
        patch(DataSession.Patch.builder()
                .speed(1.0)
                .time(null)
                .build());
    }

    public final void patch(DataSession.Patch patch) {
        try (Resource ignored = lock.tryLock(10, TimeUnit.SECONDS)) {

            // The builder starts from the current settings, and only the fields the patch marks as
            // set are overwritten.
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
            // Speed is stored only when the current session carries a "speed" limit.
            // patchTimeAndSpeed still sees the speed below, because it checks isSpeedSet on the
            // patch.
            if (patch.isSpeedSet() && dataSession.getLimit("speed").isPresent()) {
                builder.speed(patch.getSpeed().orElse(1.0));
            }
            DataSession session = builder.build();

            // The check runs before the new settings replace dataSession, so if it throws, the
            // previous settings remain.
            checkSessionLimits(session);
            this.dataSession = session;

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

    /**
     * The base session never reports end of stream.
     */
    public boolean isEndOfStream() {
        return false;
    }

    @Override
    public Optional<String> getUser() {
        return owner.map(UserUtil::makeUpn);
    }

    @Override
    public Optional<String> getRunAsUser() {
        return runAsUser;
    }

    @Override
    public AccessType getType() {
        return AccessType.LIVE;
    }
}
