/*
 * Runs one RTSP server whose handlers are the injected SelectiveRtspHandler set, bound into one
 * shared container at construction along with the interface address. Activation reads the port,
 * then builds and starts the server; deactivation shuts it down. The server field is set only by
 * start, so stop and isRunning rely on start having run.
 */
package com.meldavik.vms.vxs.rtsp.server;

import com.meldavik.stargate.media.rtsp.server.Configuration;
import com.meldavik.stargate.media.rtsp.server.RtspServer;
import com.meldavik.stargate.media.rtsp.server.SelectiveHandlerContainer;
import com.meldavik.stargate.media.rtsp.server.SelectiveRtspHandler;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.business.api.RtspConfig;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.osgi.ConfigUtil;

import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requires the com.meldavik.vms.rtsp configuration; without it the server is never started. Where it
 * runs it is the RtspConfig, so the URIs handed out carry the port it listens on.
 */
@Component(service = RtspConfig.class)
@Condition(target = ConfigUtil.class, method = "configExists", args = RtspService.CONFIG_NAME)
public class RtspService implements RtspConfig {

    static final String CONFIG_NAME = "com.meldavik.vms.rtsp";
    private static final Logger LOG = LoggerFactory.getLogger(RtspService.class);
    private RtspServer server;
    private Configuration config = new Configuration();
    private SelectiveHandlerContainer handler = new SelectiveHandlerContainer();

    // Every selective handler of the program is served through one container, which sends each
    // request to the handler that takes its URI.
    @Inject
    public RtspService(Set<SelectiveRtspHandler> handlers, InterfaceConfig interfaceConfig) {
        handlers.forEach(handler::bindSelectiveHandler);
        LOG.info("Bound handlers {}", handlers);
        // With no configured local address, null is handed to the Configuration.
        config.setInterfaceAddress(interfaceConfig.getConfiguredLocalAddress().orElse(null));
    }

    @Activate
    public synchronized void start() {
        // A fresh Config is the fallback, keeping the default port when the configuration cannot
        // be read.
        Config conf = ConfigUtil.readConfig(CONFIG_NAME, Config.class, new Config());
        // The port must be set before the server is built, since the server takes this
        // Configuration.
        config.setPort(conf.rtspPort);
        LOG.info("Setting up rtsp server");
        server = new RtspServer(config, handler);
        LOG.info("Rtsp server starting!");
        this.server.start();
    }

    @Deactivate
    public synchronized void stop() {
        try {
            LOG.info("Rtsp server stopping!");
            this.server.shutdown();
        } catch (InterruptedException e) {
            LOG.error("Interrupted waiting for RTSP server to stop");
            // Restores the interrupt flag so callers still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    public boolean isRunning() {
        return this.server.isRunning();
    }

    @Override
    public int getRtspPort() {
        // Reads the port that start put into the Configuration.
        return this.config.port();
    }

    static class Config {

        @JsonProperty
        public int rtspPort = Configuration.DEFAULT_RTSP_PORT;
    }
}
