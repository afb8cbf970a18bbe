package com.meldavik.vms.mg.osgi;

import com.google.inject.Injector;
import com.hazelcast.core.HazelcastInstance;
import com.meldavik.cia.client.EventLogger;
import com.meldavik.stargate.media.rtsp.server.RtspServer;
import com.meldavik.vms.common.util.SystemUtils;
import com.meldavik.vms.mg.redirection.SessionAndStreamOwnershipAuthority;
import com.meldavik.vms.mg.session.management.SessionManager;

import org.osgi.service.http.HttpService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tears down what a start of the media gateway set up, in reverse order: the servlets,
 * the RTSP server, the sessions, the event logger, the CPU poller and the Hazelcast member.
 */
class MediaGatewayShutdownRunnable implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(MediaGatewayShutdownRunnable.class);

    // The paths the component registers its servlets under.
    private static final String MJPEG_PULL_PATH = "/mjpeg-pull";
    private static final String GIA_PATH = "/gia";

    private final MediaGatewayManagedServiceComponent component;
    private final Injector injector;

    MediaGatewayShutdownRunnable(MediaGatewayManagedServiceComponent component, Injector injector) {
        this.component = component;
        this.injector = injector;
    }

    @Override
    public void run() {
        HttpService httpService = component.__gethttpService();
        httpService.unregister(GIA_PATH);
        httpService.unregister(MJPEG_PULL_PATH);

        try {
            injector.getInstance(RtspServer.class).shutdown();
        } catch (InterruptedException ex) {
            LOG.warn("Interrupted while shutting down the RTSP server", ex);
            Thread.currentThread().interrupt();
        }
        injector.getInstance(SessionManager.class).shutdown();
        injector.getInstance(SessionAndStreamOwnershipAuthority.class).shutdown();
        injector.getInstance(EventLogger.class).shutdown();
        injector.getInstance(SystemUtils.PeriodicSystemCpuUsagePoller.class).stopAsync();
        injector.getInstance(HazelcastInstance.class).shutdown();
        LOG.info("Media gateway services shut down");
    }
}
