package com.meldavik.vms.session.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.session.management.api.VmsSession;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SessionManagerImplTest {

    /** A session whose timeout and health the test sets, recording the calls it gets. */
    static class TestSession implements VmsSession {
        final String id;
        volatile boolean timedOut;
        volatile boolean healthy = true;
        final List<String> calls = new CopyOnWriteArrayList<>();
        final CountDownLatch shutDown = new CountDownLatch(1);

        TestSession(String id) {
            this.id = id;
        }

        @Override public String getSessionId() { return id; }
        @Override public String getDataSourceId() { return "ds-" + id; }
        @Override public void refresh() { calls.add("refresh"); }
        @Override public boolean isTimedOut() { return timedOut; }
        @Override public void onTimeOut() { calls.add("onTimeOut"); }
        @Override public boolean isHealthy() { return healthy; }
        @Override public void onUnhealthyEnd() { calls.add("onUnhealthyEnd"); }

        @Override
        public void shutdown() {
            calls.add("shutdown");
            shutDown.countDown();
        }

        boolean awaitShutdown() throws InterruptedException {
            return shutDown.await(5, TimeUnit.SECONDS);
        }
    }

    static class OtherSession extends TestSession {
        OtherSession(String id) {
            super(id);
        }
    }

    private final SessionManagerImpl manager = new SessionManagerImpl();

    @BeforeEach
    void start() {
        manager.start();
    }

    @AfterEach
    void stop() throws InterruptedException {
        manager.shutdown();
    }

    @Test
    void checkEndsTimedOutAndUnhealthySessionsWithTheirCallbacksAndKeepsTheRest() throws Exception {
        TestSession live = new TestSession("live");
        TestSession stale = new TestSession("stale");
        TestSession broken = new TestSession("broken");
        manager.addSession(live);
        manager.addSession(stale);
        manager.addSession(broken);
        stale.timedOut = true;
        broken.healthy = false;

        manager.runCheckForTimedOutSessions();

        assertTrue(stale.awaitShutdown());
        assertTrue(broken.awaitShutdown());
        assertEquals(List.of("refresh", "onTimeOut", "shutdown"), stale.calls);
        assertEquals(List.of("refresh", "onUnhealthyEnd", "shutdown"), broken.calls);
        assertFalse(manager.hasSession("stale"));
        assertFalse(manager.hasSession("broken"));
        assertTrue(manager.hasSession("live"));
        assertEquals(List.of("refresh"), live.calls);
    }

    @Test
    void sessionWhoseHealthCheckThrowsIsStillShutDown() throws Exception {
        TestSession failing = new TestSession("failing") {
            @Override public boolean isHealthy() { throw new IllegalStateException("connection gone"); }
        };
        manager.addSession(failing);

        manager.runCheckForTimedOutSessions();

        assertTrue(failing.awaitShutdown());
        assertFalse(manager.hasSession("failing"));
    }

    @Test
    void keepsTheFirstSessionOfAnIdLooksUpByTypeAndKillsByType() throws Exception {
        TestSession first = new TestSession("x");
        OtherSession other = new OtherSession("y");
        assertEquals(Optional.empty(), manager.addSession(first));
        assertSame(first, manager.addSession(new TestSession("x")).get());
        manager.addSession(other);

        assertEquals(Optional.empty(), manager.getSession("x", OtherSession.class));
        assertSame(first, manager.getSession("x", TestSession.class).get());
        assertEquals(List.of(other), List.copyOf(manager.getSessionsOfType(OtherSession.class)));

        manager.killSessionOfType(OtherSession.class);
        assertTrue(other.awaitShutdown());
        assertFalse(manager.hasSession("y"));
        assertTrue(manager.hasSession("x"));

        manager.removeSession("x");
        assertTrue(first.awaitShutdown());
        assertFalse(manager.getSession("x").isPresent());
    }
}
