package com.meldavik.vms.vxs.rtsp.server;

import com.meldavik.stargate.media.rtsp.server.Configuration;
import com.meldavik.stargate.media.rtsp.server.IRtspRequestHandler;
import com.meldavik.stargate.media.rtsp.server.RtspServer;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.business.api.RtspConfig;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requires the com.meldavik.vms.rtsp configuration; without it the server is never started.
 */
@Component(
        immediate=true,
        configurationPolicy=ConfigurationPolicy.REQUIRE,
        configurationPid={"com.meldavik.vms.rtsp"})
public class RtspService implements RtspConfig {

    private static final Logger LOG = LoggerFactory.getLogger(RtspService.class);
    private RtspServer server;
    private Configuration config = new Configuration();
    private IRtspRequestHandler handler;


    @Reference(target="(container=true)")
    public void bindHandler(IRtspRequestHandler handler) {
        LOG.info("Bound handler to {}", handler);
        this.handler = handler;
    }

    // With no configured local address the interface is set to null.
    @Reference
    public void bindJudiConfig(InterfaceConfig interfaceConfig) {
        config.setInterfaceAddress(interfaceConfig.getConfiguredLocalAddress().orElse(null));
    }

    // Relies on the handler and interface config being bound before activation, since both feed
    // the server built here.
    @Activate
    public synchronized void start(Config conf){
        config.setPort(conf.rtspPort());
        LOG.info("Setting up rtsp server");
        server = new RtspServer(config, handler);
        LOG.info("Rtsp server starting!");
        this.server.start();
    }

    @Deactivate
    public synchronized void stop() {
        try {
            LOG.info("Rtsp server stopping!");
            // Blocks until shutdown; on interrupt the flag is restored for the caller.
            this.server.shutdown();
        } catch (InterruptedException e) {
            LOG.error("Interrupted waiting for RTSP server to stop");
            Thread.currentThread().interrupt();
        }
    }

    public boolean isRunning() {
        return this.server.isRunning();
    }

    @Override
    public int getRtspPort() {
        return this.config.port();
    }

    @ObjectClassDefinition
    private @interface Config {

        @AttributeDefinition
        int rtspPort();
    }
}
