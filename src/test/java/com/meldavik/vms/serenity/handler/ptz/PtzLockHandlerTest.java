package com.meldavik.vms.serenity.handler.ptz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.serenity.handler.devices.DriverUtil;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.PtzController;
import com.meldavik.vms.serenity.types.PtzLock;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

/**
 * PTZ moves as the controller handler hands them over: the lock is checked on the
 * request, the move is sent to the camera afterwards, and a burst of moves for one camera ends in
 * the last one asked for.
 */
class PtzLockHandlerTest {

    private String user = "alice";
    private int priority = 100;
    private final List<Optional<Integer>> pans = new ArrayList<>();
    private final List<Runnable> queued = new ArrayList<>();

    @Test
    void movesAreSentLaterAndABurstEndsInTheLastMove() {
        PtzLockHandler lockHandler = lockHandler();

        lockHandler.attemptPtzPatchAsync("ds-1", "dev-1", PtzController.Patch.builder().x(10).build());
        lockHandler.attemptPtzPatchAsync("ds-1", "dev-1", PtzController.Patch.builder().x(20).build());
        lockHandler.attemptPtzPatchAsync("ds-1", "dev-1", PtzController.Patch.builder().x(30).build());
        assertTrue(pans.isEmpty());
        assertEquals(1, queued.size());

        queued.remove(0).run();
        assertEquals(List.of(Optional.of(30)), pans);

        lockHandler.attemptPtzPatchAsync("ds-1", "dev-1", PtzController.Patch.builder().x(40).build());
        queued.remove(0).run();
        assertEquals(List.of(Optional.of(30), Optional.of(40)), pans);
    }

    @Test
    void aCameraLockedByAnotherUserRefusesTheMove() {
        LicensingGuard.setProductType(ProductType.VXPRO);
        PtzLockHandler lockHandler = lockHandler();
        lockHandler.patchLock("ds-1", "dev-1", PtzLock.Patch.builder().lock(true).expire(60).build());

        user = "bob";
        assertThrows(WebApplicationException.class,
                () -> lockHandler.attemptPtzPatchAsync("ds-1", "dev-1", PtzController.Patch.builder().x(10).build()));
        assertThrows(WebApplicationException.class, () -> lockHandler.beforePtzOperation("ds-1", "dev-1"));
        assertTrue(queued.isEmpty());

        user = "alice";
        lockHandler.attemptPtzPatchAsync("ds-1", "dev-1", PtzController.Patch.builder().x(10).build());
        assertEquals(1, queued.size());
    }

    private PtzLockHandler lockHandler() {
        PtzLockHandler lockHandler = new PtzLockHandler();
        lockHandler.bindAuth(proxy(Authorization.class, (method, args) -> {
            switch (method) {
                case "getRunAsUser":
                    return Optional.of(user);
                case "getRunAsPriority":
                    return Optional.of(priority);
                case "isPermissible":
                    return Boolean.TRUE;
                default:
                    return Optional.empty();
            }
        }));
        lockHandler.bindEventReporting(proxy(EventReporting.class, (method, args) -> null));

        PTZController ptz = proxy(PTZController.class, (method, args) -> {
            if (method.equals("setPosition")) {
                pans.add(((PTZPosition) args[0]).getX());
            }
            return null;
        });
        CameraDevice camera = proxy(CameraDevice.class, (method, args) -> {
            switch (method) {
                case "isOnline":
                    return Boolean.TRUE;
                case "getCapabilities":
                    return ImmutableSet.of(Capabilities.SET_POSITION);
                case "getPTZController":
                    return ptz;
                default:
                    throw new UnsupportedOperationException(method);
            }
        });
        DriverManager driverManager = proxy(DriverManager.class,
                (method, args) -> method.equals("getCameraByIds") ? Optional.of(camera) : null);

        lockHandler.subscribe(new PtzAsyncRequestHandler(new QueueingExecutor(), new DriverUtil(driverManager),
                cache(new PTZPosition()), cache(new PTZPosition()), cache(0), cache(0)));
        return lockHandler;
    }

    private static <V> LoadingCache<Pair<String, String>, V> cache(V value) {
        return CacheBuilder.newBuilder().build(CacheLoader.from(key -> value));
    }

    interface Answer {
        Object answer(String method, Object[] args);
    }

    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(PtzLockHandlerTest.class.getClassLoader(), new Class<?>[] {type},
                (p, method, args) -> answer.answer(method.getName(), args)));
    }

    /**
     * Keeps the submitted tasks so the test decides when the camera is reached.
     */
    private class QueueingExecutor extends AbstractExecutorService {
        @Override
        public void execute(Runnable command) {
            queued.add(command);
        }

        @Override
        public void shutdown() {
        }

        @Override
        public List<Runnable> shutdownNow() {
            return List.of();
        }

        @Override
        public boolean isShutdown() {
            return false;
        }

        @Override
        public boolean isTerminated() {
            return false;
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) {
            return true;
        }
    }
}
