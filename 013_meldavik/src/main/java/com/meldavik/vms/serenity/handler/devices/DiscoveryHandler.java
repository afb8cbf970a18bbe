package com.meldavik.vms.serenity.handler.devices;

import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkNotNull;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.discovery.api.DiscoveryProcessor;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.types.DiscoveryRequest;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Searches the network for devices on request: the target of the devices' discovery link. The
 * search runs in the background, one request after the other; its progress is the discovery
 * status of this server.
 */
@Component
@Path(DiscoveryHandler.PATH)
@Authorized(ResourceTypeEnum.DISCOVERY)
public class DiscoveryHandler implements RestSingleton {
    public static final String PATH = "/system/{version}/discovery";

    private static final Logger LOG = LoggerFactory.getLogger(DiscoveryHandler.class);

    private final DiscoveryProcessor discoveryProcessor;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("DiscoveryRequests").setDaemon(true).build());

    @Inject
    public DiscoveryHandler(DiscoveryProcessor discoveryProcessor) {
        this.discoveryProcessor = discoveryProcessor;
    }

    @Deactivate
    public void stop() {
        executor.shutdownNow();
    }

    @POST
    @Consumes("application/vnd.meldavik.resource+json")
    public Response discover(DiscoveryRequest request) {
        checkNotNull(request, BadRequest, "Must provide a DiscoveryRequest");
        LOG.debug("Got a discovery request: {}", request);
        executor.execute((RunnableWithCatch) () -> discoveryProcessor.runDiscovery(request));
        return Response.accepted().build();
    }
}
