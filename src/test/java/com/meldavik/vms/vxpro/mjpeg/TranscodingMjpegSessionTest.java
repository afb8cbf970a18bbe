package com.meldavik.vms.vxpro.mjpeg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableList;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.transcode.transcoders.Overlay;
import com.meldavik.vms.media.access.api.DataSourceNotFoundException;
import com.meldavik.vms.media.access.api.MediaClientSession.AccessType;
import com.meldavik.vms.media.access.api.MediaDataManager;
import com.meldavik.vms.media.access.api.MediaDataSource;
import com.meldavik.vms.media.access.api.RecordedMediaProvider;
import com.meldavik.vms.recorder.api.AnalyticsEngine;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.DataSession;
import com.meldavik.vms.serenity.types.OverlayTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.session.management.SessionManagerImpl;
import com.meldavik.vms.serenity.handler.mjpegpull.StandardMjpegSession;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.threading.AdvancedLock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.WebApplicationException;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/**
 * The VxPro MJPEG pull session up to the native decoder: live sessions share one transcoder per
 * data source, and the errors a client gets when live or playback can't start.
 */
class TranscodingMjpegSessionTest {

    private final SessionManagerImpl sessionManager = new SessionManagerImpl();
    private final AtomicInteger overlaysStopped = new AtomicInteger();
    private final AtomicInteger overlaysTaken = new AtomicInteger();

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, java.util.function.Function<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    if (method.isDefault()) {
                        return java.lang.reflect.InvocationHandler.invokeDefault(proxy, method, args);
                    }
                    Object answer = answers.apply(method.getName());
                    if (answer instanceof Exception) {
                        throw (Exception) answer;
                    }
                    return answer;
                });
    }

    /** A camera whose tracks are not described yet: nothing reaches a decoder. */
    private static final MediaDataSource CAMERA = fake(MediaDataSource.class,
            name -> name.equals("getTrackCount") ? (Object) 0 : name.equals("isHealthy") ? (Object) true : null);

    private final AnalyticsEngine analytics = fake(AnalyticsEngine.class, name -> {
        overlaysTaken.incrementAndGet();
        return new Overlay() {
            @Override
            public WrappedBuffer overlay(WrappedBuffer original, WrappedBuffer scaled) {
                return scaled;
            }

            @Override
            public void stop() {
                overlaysStopped.incrementAndGet();
            }
        };
    });

    private final EventReporting events = fake(EventReporting.class, name -> null);

    private TranscodingMjpegSession session(String id, MediaDataManager dataManager, RecordedMediaProvider recordings,
            List<OverlayTypeEnum> overlays, boolean live, boolean playback) {
        return new TranscodingMjpegSession("dev1", "ds1", overlays,
                DataSession.builder().id(id).quality(20)
                        .dataInterface(DataInterface.builder().protocol(StreamProtocolEnum.MJPEG_PULL).multicast(false)
                                .build())
                        .build(), Optional.empty(), Optional.of("jane@local"),
                Optional.empty(), live, playback, dataManager, recordings, sessionManager, events, analytics, true);
    }

    private static SerenityError error(WebApplicationException ex) {
        return (SerenityError) ex.getResponse().getEntity();
    }

    private static DataSession.Patch toLive() {
        return DataSession.Patch.builder().speed(1.0).time(null).build();
    }

    @Test
    void liveSessionsOnOneDataSourceShareItsTranscoder() {
        MediaDataManager cameras = fake(MediaDataManager.class, name -> CAMERA);
        TranscodingMjpegSession first = session("s1", cameras, null, ImmutableList.of(), true, true);
        TranscodingMjpegSession second = session("s2", cameras, null, ImmutableList.of(OverlayTypeEnum.MOTION),
                true, true);
        first.patch(toLive());
        second.patch(toLive());

        assertEquals(1, sessionManager.getSessionsOfType(TranscoderSession.class).size());
        assertEquals(AccessType.LIVE, second.getType());
        assertFalse(second.isReady());
        assertFalse(second.isEndOfStream());
        assertEquals(Optional.of("jane@local"), second.getRunAsUser());
        // Only the session that asked for overlays takes one, and gives it back when it ends.
        assertEquals(1, overlaysTaken.get());
        second.shutdown();
        assertEquals(1, overlaysStopped.get());
        // The shared transcoder outlives the sessions that used it.
        first.shutdown();
        assertEquals(1, sessionManager.getSessionsOfType(TranscoderSession.class).size());
    }

    @Test
    void liveSessionDoesNotTakeTheTranscoderOfTheSystemMjpegHandler() {
        sessionManager.addSession(new com.meldavik.vms.serenity.handler.mjpegpull.TranscoderSession("ds1", CAMERA,
                true, () -> null));
        TranscodingMjpegSession s = session("s1", fake(MediaDataManager.class, name -> CAMERA), null,
                ImmutableList.of(), true, true);
        s.patch(toLive());

        assertEquals(1, sessionManager.getSessionsOfType(TranscoderSession.class).size());
        assertEquals(AccessType.LIVE, s.getType());
    }

    @Test
    void liveOrPlaybackThatCannotStartAnswersWithItsError() {
        MediaDataManager noCamera = fake(MediaDataManager.class,
                name -> new DataSourceNotFoundException("ds1"));
        RecordedMediaProvider nothingRecorded = fake(RecordedMediaProvider.class, name -> Optional.empty());

        TranscodingMjpegSession s = session("s1", noCamera, nothingRecorded, ImmutableList.of(), true, true);
        assertEquals(SerenityCode.CAMERA_UNAVAILABLE,
                error(assertThrows(WebApplicationException.class, () -> s.patch(toLive()))).getCode());

        SerenityError noRecording = error(assertThrows(WebApplicationException.class,
                () -> s.patch(DataSession.Patch.builder().time(DateTime.now().minusHours(1)).build())));
        assertEquals(SerenityCode.INVALID_VALUE, noRecording.getCode());
        assertEquals(Optional.of("time"), noRecording.getField());

        TranscodingMjpegSession liveOnly = session("s2", noCamera, nothingRecorded, ImmutableList.of(), true, false);
        assertEquals(SerenityCode.UNAUTHORIZED, error(assertThrows(WebApplicationException.class,
                () -> liveOnly.patch(DataSession.Patch.builder().time(DateTime.now()).build()))).getCode());
    }

    @Test
    void frameFetchThatWaitedOnAPauseGetsThePausedImage() throws Exception {
        MediaDataManager cameras = fake(MediaDataManager.class, name -> CAMERA);
        TranscodingMjpegSession s = session("s1", cameras, null, ImmutableList.of(), true, true);
        s.patch(toLive());
        assertEquals(1, fetchWhilePausing(s, s::getJpeg).getBufferForRead().readableBytes());

        StandardMjpegSession system = new StandardMjpegSession("dev1", "ds1", Optional.empty(), s.getSession(),
                Optional.empty(), Optional.empty(), true, true, cameras, null, sessionManager, events);
        system.patch(toLive());
        assertEquals(1, fetchWhilePausing(system, system::getJpeg).getBufferForRead().readableBytes());
    }

    /** Fetches a frame that waits on the lock while a speed-zero patch, holding it, pauses the session. */
    private static WrappedBuffer fetchWhilePausing(Object session, Callable<WrappedBuffer> getJpeg) throws Exception {
        FutureTask<WrappedBuffer> fetch = new FutureTask<>(getJpeg);
        Thread fetcher = new Thread(fetch);
        try (Resource pausing = ((AdvancedLock) field(session, "lock").get(session)).tryLock(1, TimeUnit.SECONDS)) {
            fetcher.start();
            while (fetcher.getState() != Thread.State.TIMED_WAITING) {
                Thread.sleep(5);
            }
            Method clean = session.getClass().getDeclaredMethod("clean");
            clean.setAccessible(true);
            clean.invoke(session);
            field(session, "pausedImage").set(session, WrappedBuffer.wrap(new byte[] {1}));
            field(session, "isPaused").set(session, true);
        }
        return fetch.get(5, TimeUnit.SECONDS);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ex) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    @Test
    void patchOutsideTheLimitsLeavesTheSessionAsItWas() {
        TranscodingMjpegSession s = session("s1", null, null, ImmutableList.of(), true, true);
        SerenityError rejected = error(assertThrows(WebApplicationException.class,
                () -> s.patch(DataSession.Patch.builder().quality(101).build())));
        assertEquals(Optional.of("quality"), rejected.getField());
        assertEquals(Optional.of(20), s.getSession().getQuality());
    }
}
