/*
 * Expands links in successful GET responses for system paths by fetching the linked resources and
 * embedding them. The request filter stores the parsed embed parameter through EmbedUtil, and the
 * response filter reads it, gathers the response resource and its directly nested resources, and
 * runs one embed job per resource and requested READ relation on a thread pool, calling back into
 * this server's own HTTP port. The response filter clears the stored embed parameter at the end of
 * every response, expanded or not. The client builder and pool are created in start and the pool
 * is shut down in stop.
 */
package com.meldavik.vms.serenity.filters;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.vms.business.api.HttpConfig;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.jaxrs2.ClientBuilderImpl;
import com.meldavik.vms.serenity.handler.common.EmbedUtil;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.debug.SteppedTimeLogger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.UriBuilder;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Priority(5000)
@Component(immediate = true)
public class SerenityLinkExpansionFilter implements ContainerResponseFilter, ContainerRequestFilter, RestSingleton {

    private static final Logger log = LoggerFactory.getLogger(SerenityLinkExpansionFilter.class);

    private SerenityClientBuilder clientBuilder;
    private ExecutorService executorService;

    private InterfaceConfig config;
    private int httpPort;

    @Reference
    public void bindJudiConfig(InterfaceConfig config) {
        this.config = config;
    }

    @Reference
    protected void bindHttpConfig(HttpConfig httpConfig) {
        // Only the port is kept; start uses it when building the client.
        this.httpPort = httpConfig.getHttpPort();
    }

    @Activate
    public void start() throws SocketException, UnknownHostException {
        clientBuilder = new ClientBuilderImpl().target(config.getConfiguredLocalAddress().orElse("127.0.0.1"), httpPort, false);
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("SerenityLinkExpansionFilterThread-%d").build();
        executorService = Executors.newCachedThreadPool(threadFactory);
    }

    @Deactivate
    public void stop() {
        executorService.shutdown();
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        // Expansion is attempted only for status 200 with a SerenityResource entity; any other
        // response passes through unchanged.
        if (response.getStatus() == 200
                && response.getEntity() instanceof SerenityResource) {
            // try-with-resources closes the timing logger once expansion finishes or throws.
            try (SteppedTimeLogger lg = new SteppedTimeLogger(log, 100, "Embed request %s", request.getUriInfo().getRequestUri())) {
                Map<String, Map<String, String>> embed = EmbedUtil.getRequestEmbedParameter();

                // An empty embed map means the request asked for no expansion.
                if (!embed.isEmpty()) {
                    SerenityResource serenityResource = (SerenityResource) response.getEntity();
                    Set<SerenityResource> resourcesToExpand = getResourcesToExpand(serenityResource);

                    // Read from a request property as a String and passed to the client used for
                    // the embed calls.
                    String authToken = (String) request.getProperty("SERENITY_AUTH_TOKEN");
                    expandResources(EmbedUtil.getLocalHostnameForReturnToClient(request.getUriInfo()),
                            authToken,
                            resourcesToExpand,
                            embed);
                }
            }
        }
        // Outside the status check so the stored parameter is cleared for every response.
        EmbedUtil.clearRequestEmbedParameter();
    }

    private void expandResources(
            String localHostname,
            String authToken,
            Set<SerenityResource> resourcesToExpand,
            Map<String, Map<String, String>> embedParam) {
        embedParam.entrySet()
                .stream()
                .flatMap(entry -> {
                    // Unknown relation names map to null and produce no jobs.
                    SerenityRelationEnum rel = SerenityRelationEnum.fromString(entry.getKey()).orElse(null);
                    // Only READ relations that have a relation class are expanded.
                    if (rel != null
                            && rel.getCrudOperationEnum() == CrudOperationEnum.READ
                            && rel.getRelationClass().isPresent()) {
                        ArrayList<Runnable> jobs = new ArrayList<>();
                        for (SerenityResource resource : resourcesToExpand) {
                            // Check to see if there is already an embedded entry for this relation
                            if (resource.getEmbedded().containsKey(rel)) {
                                log.debug("{} already embedded", rel);
                            } else if (resource.getLinks().containsKey(rel)) {

                                // Each embed call carries the local hostname as a query parameter,
                                // and the embed entry's own key/value pairs are added as further
                                // query parameters.
                                UriBuilder builder = UriBuilder.fromUri(resource.getLinks().get(rel))
                                        .queryParam("__link_expansion_local_host", localHostname);

                                if (!entry.getValue().isEmpty()) {
                                    entry.getValue().forEach((k, v) -> builder.queryParam(k, v));
                                }

                                // Jobs are only created here; they are submitted in the map step
                                // below.
                                EmbedJobRunnable embedJob = new EmbedJobRunnable(builder.build(), rel,
                                        resource, clientBuilder.authToken(authToken));
                                jobs.add(embedJob);
                            }
                        }
                        return jobs.stream();
                    }

                    return Stream.empty();
                })
                .map(job -> executorService.submit(job))
                .forEach(f -> {
                    try {
                        // Waits at most one minute per job; a timeout or a job failure is only
                        // logged, and the remaining jobs still run.
                        f.get(1, TimeUnit.MINUTES);
                    } catch (InterruptedException ex) {
                        log.warn("Thread interrupted while waiting for embed jobs to complete");
                        // Restores the interrupt flag before rethrowing, which stops the remaining
                        // jobs.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(ex);
                    } catch (TimeoutException ex) {
                        log.warn("Embed job took too long to complete");
                    } catch (ExecutionException e) {
                        log.warn("Caught exception while waiting for embed jobs to complete:", e.getCause());
                    }
                });
    }

    /**
     * Returns the parent plus resources held in its own declared fields, one level deep; fields
     * inherited from superclasses are not read. Duplicates collapse by the set's equality.
     */
    private static Set<SerenityResource> getResourcesToExpand(SerenityResource parentResource) {
        Set<SerenityResource> resourcesToExpand = new HashSet<>();

        // always add top level parent which could contain multiple entries
        resourcesToExpand.add(parentResource);

        // find all SerenityResources directly nested under the top level parent, including elements of Collection fields
        for (Field field : parentResource.getClass().getDeclaredFields()) {
            try {
                field.setAccessible(true);

                if (Collection.class.isAssignableFrom(field.getType())) {
                    Collection<?> collection = (Collection<?>) field.get(parentResource);

                    if (collection != null) {
                        for (Object element : collection) {
                            if (element instanceof SerenityResource) {
                                resourcesToExpand.add((SerenityResource) element);
                            } else {
                                // Scanning stops at the first element that is not a
                                // SerenityResource, so later elements of that collection are not
                                // added; for example, with elements [resource, string, resource]
                                // only the first resource is collected.
                                break;
                            }
                        }
                    }
                } else if (SerenityResource.class.isAssignableFrom(field.getType())) {
                    SerenityResource nested = (SerenityResource) field.get(parentResource);
                    if (nested != null) {
                        resourcesToExpand.add(nested);
                    }
                }
            } catch (IllegalAccessException | IllegalArgumentException e) {
                // A field that cannot be read is logged and skipped, and the remaining fields are
                // still scanned.
                log.warn("Unable to access field [{}]: {}", field.getName(), e.getMessage());
            }
        }

        return resourcesToExpand;
    }

    @Override
    public void filter(ContainerRequestContext requestCtx) throws IOException {
        // Only GET requests whose path starts with system store an embed parameter; for all other
        // requests none is stored here.
        if (requestCtx.getUriInfo().getPath().startsWith("system")
                && requestCtx.getMethod().equalsIgnoreCase("GET")) {
            EmbedUtil.parseAndStoreRequestEmbedParameter(requestCtx.getUriInfo());
        }
    }
}
