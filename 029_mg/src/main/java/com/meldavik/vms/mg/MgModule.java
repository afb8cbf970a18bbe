/*
 * Guice module that hands objects built before the injector exists over to that injector, so every
 * injection point receives those exact instances. configure() binds the supplied
 * HazelcastInstance, OwnerLocations, CoreGateway, CommissionMonitor, CPU poller and Configuration
 * as instances. It derives two more bindings from the configuration and marks the session,
 * ownership, event logging and RTSP server classes as eager singletons.
 */
package com.meldavik.vms.mg;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.hazelcast.core.HazelcastInstance;
import com.meldavik.cia.client.CommissionMonitor;
import com.meldavik.cia.client.CoreGateway;
import com.meldavik.cia.client.EventLogger;
import com.meldavik.stargate.media.rtsp.server.IRtspRequestHandler;
import com.meldavik.stargate.media.rtsp.server.RtspServer;
import com.meldavik.vms.common.internalApi.InternalApiJerseyClientFactory;
import com.meldavik.vms.common.util.SystemUtils;
import com.meldavik.vms.mg.osgi.Configuration;
import com.meldavik.vms.mg.redirection.OwnerLocations;
import com.meldavik.vms.mg.redirection.SessionAndStreamOwnershipAuthority;
import com.meldavik.vms.mg.rtsp.controller.SimpleProxyingRtspController;
import com.meldavik.vms.mg.session.management.SessionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MgModule extends AbstractModule {

    private static final Logger LOG = LoggerFactory.getLogger(MgModule.class);

    private final HazelcastInstance hazelcastInstance;

    private final OwnerLocations ownerLocations;

    private final Configuration configuration;

    private final CoreGateway coreGateway;

    private final CommissionMonitor commissionMonitor;

    private final SystemUtils.PeriodicSystemCpuUsagePoller cpuPoller;

    /**
     * Constructor which takes in object created outside the injector to allow us
     * to bind them as singletons.
     * @param hazelcastInstance
     * @param ownerLocations
     * @param configuration
     * @param coreGateway
     */
    public MgModule(HazelcastInstance hazelcastInstance,
        OwnerLocations ownerLocations,
        Configuration configuration,
        CoreGateway coreGateway,
        CommissionMonitor commissionMonitor,
        SystemUtils.PeriodicSystemCpuUsagePoller cpuPoller) {

        // Only stores the references, without null checks; configure() later binds exactly these
        // objects.
        this.hazelcastInstance = hazelcastInstance;
        this.ownerLocations = ownerLocations;
        this.configuration = configuration;
        this.coreGateway = coreGateway;
        this.commissionMonitor = commissionMonitor;
        this.cpuPoller = cpuPoller;
    }

    @Override
    protected void configure() {
        bind(HazelcastInstance.class).toInstance(hazelcastInstance);
        bind(OwnerLocations.class).toInstance(ownerLocations);
        bind(CoreGateway.class).toInstance(coreGateway);
        bind(CommissionMonitor.class).toInstance(commissionMonitor);
        bind(SystemUtils.PeriodicSystemCpuUsagePoller.class).toInstance(cpuPoller);

        bind(Configuration.class).toInstance(configuration);
        // One Configuration.Server object is bound under two keys, the RTSP server library's
        // Configuration type and Configuration.Server, so classes that ask for either one receive
        // the identical object.
        bind(com.meldavik.stargate.media.rtsp.server.Configuration.class).toInstance(configuration.getServer());
        bind(Configuration.Server.class).toInstance(configuration.getServer());
        // The mapper is created once here and shared by every class that injects ObjectMapper,
        // such as GiaServlet.
        bind(ObjectMapper.class).toInstance(InternalApiJerseyClientFactory.createDefaultMapper());

        // Bind these objects as singletons
        bind(SessionAndStreamOwnershipAuthority.class).asEagerSingleton();
        // Eager singletons are built while the injector is being created rather than on first use,
        // so an exception in one of these constructors stops injector creation.
        bind(EventLogger.class).asEagerSingleton();
        bind(SessionManager.class).asEagerSingleton();

        bind(RtspServer.class).asEagerSingleton();

        LOG.info("Using SimpleProxyingRtspController as RTSP request handler.");
        // Every class that injects IRtspRequestHandler receives the single
        // SimpleProxyingRtspController instance.
        bind(IRtspRequestHandler.class).to(SimpleProxyingRtspController.class).asEagerSingleton();
    }
}
