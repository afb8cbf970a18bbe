/*
 * Expands links in successful Serenity responses into embedded resources by fetching each linked
 * resource over HTTP from this same server. The request filter parses the embed parameter for GET
 * requests under system and stores it. For a 200 response carrying a SerenityResource, the
 * response filter collects the resource and its direct child resources, builds one fetch job per
 * requested readable relation for each resource that links it without embedding it, and runs the
 * jobs on a pool under a one-minute overall budget. start() must run before any response is
 * filtered, since it creates that pool.
 */
package com.meldavik.vms.serenity.filters;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.meldavik.vms.auth.AuthContext;
import com.meldavik.vms.auth.api.Authentication;
import com.meldavik.vms.auth.api.SerenityPrincipal;
import com.meldavik.vms.business.api.HttpConfig;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.handler.common.EmbedUtil;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.debug.SteppedTimeLogger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Expand Serenity link relations into embedded resources as a response filter
 */
@Component (service = RestSingleton.class)
@Priority(5000)
public class SerenityLinkExpansionFilter implements ContainerResponseFilter, ContainerRequestFilter, RestSingleton {
  private static final Logger log = LoggerFactory.getLogger(SerenityLinkExpansionFilter.class);

  private SerenityClientBuilder clientBuilder;
  private ExecutorService executorService;
  private int httpPort;
  private Authentication authentication;

  @Inject
  public SerenityLinkExpansionFilter(InterfaceConfig config, HttpConfig httpConfig, SerenityClientBuilder clientBuilder, Authentication authentication) {
    this.httpPort = httpConfig.getHttpPort();
    // The client builder targets the configured local address, falling back to loopback, on the
    // HTTP port. Each job is later given clientBuilder.authToken(...) with the caller's token.
    this.clientBuilder = clientBuilder.target(config.getConfiguredLocalAddress().orElse("127.0.0.1"), this.httpPort, false);
    this.authentication = authentication;
  }

  @Activate
  public void start() throws SocketException, UnknownHostException {
    ThreadFactory threadFactory = new ThreadFactoryBuilder()
            .setNameFormat("SerenityLinkExpansionFilterThread-%d")
            .build();
    // Core and maximum size are both 40 and the queue is unbounded, so queued jobs wait rather
    // than being rejected. The one-minute keep-alive never shrinks the pool below its core size.
    executorService = new ThreadPoolExecutor(40, 40, 1, TimeUnit.MINUTES,
            new LinkedBlockingQueue<Runnable>(),
                    threadFactory);
  }

  @Deactivate
  public void stop() {
    executorService.shutdown();
  }

  @Override
  public void filter(final ContainerRequestContext request, final ContainerResponseContext response) {
    // Any other status or entity type skips expansion, but the stored embed parameter is still
    // cleared below.
    if (response.getStatus() == 200 && response.getEntity() instanceof SerenityResource) {

      try (SteppedTimeLogger lg = new SteppedTimeLogger(log, 100, "Embed request %s", request.getUriInfo().getRequestUri())) {
        // get the list of embed relations
        Map<String, Map<String, String>> embed = EmbedUtil.getRequestEmbedParameter();
        if (!embed.isEmpty()) {
          SerenityResource serenityResource = (SerenityResource) response.getEntity();
          Set<SerenityResource> resourcesToExpand = getResourcesToExpand(serenityResource);

          SerenityPrincipal serenityPrincipal = AuthContext.getSerenityPrincipal();
          // The token is generated from the current request's principal, so the embedded fetches
          // are made on behalf of the same principal.
          String authToken = authentication.generateAuthTokenCookie(serenityPrincipal, true).getValue();
          expandResources(RequestContext.getLocalHostnameForReturnToClient(), authToken, resourcesToExpand, embed, response);
        }
      }
    }
    // Clearing runs for every response, including skipped ones and ones without an embed
    // parameter.
    EmbedUtil.clearRequestEmbedParameter();
  }

  private void expandResources(String localHostname, String authToken, Set<SerenityResource> resourcesToExpand, Map<String, Map<String, String>> embedParam, ContainerResponseContext response) {
    // A single timer covers every job of this response. For example, if the first job takes 50
    // seconds, the second gets only the remaining 10 seconds, and once the minute is spent the
    // rest are cancelled without waiting.
    Timer timer = Timer.createStarted(1, TimeUnit.MINUTES);

    // All jobs are built before any is submitted. Because the sequential stream passes each job
    // through submit and then the wait before taking the next, each fetch starts only after the
    // previous one finished or was cancelled.
    List<EmbedJobRunnable> embedJobs = embedParam.entrySet().stream()
        .flatMap(entry -> buildEmbedJobs(localHostname, authToken, resourcesToExpand, entry.getKey(), entry.getValue()))
        .collect(Collectors.toList());

    //submit the jobs
    embedJobs.stream()
        .map(job -> executorService.submit(job))
        .forEach(f -> awaitCompletionOrTimeout(timer, f));
  }

  private void awaitCompletionOrTimeout(Timer timer, Future<?> f) {
    long millisRemaining = timer.remaining().getMillis();
    // A spent budget or an already set interrupt flag cancels the job without waiting.
    // cancel(false) stops a job still in the queue but does not interrupt one that is already
    // running.
    if (millisRemaining > 0 && !Thread.currentThread().isInterrupted()) {
      try {
        f.get(millisRemaining, TimeUnit.MILLISECONDS);
      } catch (InterruptedException ex) {
        log.warn("Thread interrupted while waiting for embed jobs to complete");
        // Restoring the interrupt flag makes the check above cancel every remaining job of this
        // response instead of waiting on it.
        Thread.currentThread().interrupt();
        f.cancel(false);
      } catch (TimeoutException ex) {
        log.warn("Embed job took too long to complete");
        f.cancel(false);
      } catch (ExecutionException e) {
        // An exception thrown by the job is only logged, and the response still goes out with
        // whatever relations were embedded.
        log.warn("Caught exception while waiting for embed jobs to complete:", e.getCause());
      }
    } else {
      log.warn("Canceling embed job due to timeout or interrupt");
      f.cancel(false);
    }
  }

  private Stream<? extends EmbedJobRunnable> buildEmbedJobs(String localHostname, String authToken, Set<SerenityResource> resourcesToExpand, String relString, Map<String, String> expansionParameters) {
    SerenityRelationEnum rel = SerenityRelationEnum.fromString(relString).orElse(null);
    // Unknown relation names and relations whose operation is not READ produce no jobs, so the
    // filter ignores them without reporting anything.
    if (rel == null || rel.getCrudOperationEnum() != CrudOperationEnum.READ) {
      return Stream.empty();
    } else {
      ArrayList<EmbedJobRunnable> jobs = new ArrayList<>();
      for (SerenityResource resource : resourcesToExpand) {
        // A relation that is already embedded is not fetched again, and a resource without a link
        // for it is skipped. For example, two relations requested over a parent and three children
        // that each link both give eight jobs.
        if (resource.getEmbedded().containsKey(rel)) {
          log.debug("{} already embedded", rel);
        } else if (resource.getLinks().containsKey(rel)) {
          UriBuilder builder = UriBuilder.fromUri(resource.getLinks().get(rel));
          // Each fetch URI carries the local host name override plus every expansion parameter
          // given for that relation as query parameters.
          builder.queryParam("__override_local_host", localHostname);
          expansionParameters.forEach((k, v) -> builder.queryParam(k, v));
          // Each job writes its result into the resource object it was built with, so embedded
          // results appear directly in the entity that the response returns.
          EmbedJobRunnable embedJob = new EmbedJobRunnable(builder.build(), rel, resource, clientBuilder.authToken(authToken));
          jobs.add(embedJob);
        }
      }
      return jobs.stream();
    }
  }

  /**
   * Gets all the resources to expand for a given SerenityResource
   * @param parentResource the resource in which we will add relations as embedded resources.
   */
  private static Set<SerenityResource> getResourcesToExpand(SerenityResource parentResource) {
    // Only fields the parent's class declares itself are scanned, so inherited fields and
    // resources nested deeper than one level are not collected.
    Set<SerenityResource> resourcesToExpand = new HashSet<>();
    resourcesToExpand.add(parentResource);

    for (Field field : parentResource.getClass().getDeclaredFields()) {
      try {
        field.setAccessible(true);
        if (Collection.class.isAssignableFrom(field.getType())) {
          Collection<?> collection = (Collection<?>) field.get(parentResource);
          if (collection != null) {
            // Scanning a collection stops at its first element that is not a SerenityResource,
            // including a null element. A list that mixes types therefore contributes only the
            // resources that come before that element.
            for (Object element : collection) {
              if (element instanceof SerenityResource) {
                resourcesToExpand.add((SerenityResource) element);
              } else {
                break;
              }
            }
          }
        } else if (SerenityResource.class.isAssignableFrom(field.getType())) {
          SerenityResource child = (SerenityResource) field.get(parentResource);
          if (child != null) {
            resourcesToExpand.add(child);
          }
        }
      } catch (IllegalAccessException | IllegalArgumentException e) {
        log.warn("Unable to access field [{}]: {}", field.getName(), e.getMessage());
      }
    }

    return resourcesToExpand;
  }

  @Override
  public void filter(final ContainerRequestContext requestCtx) throws IOException {
    // Only GET requests whose path starts with system store an embed parameter; for any other
    // request this filter stores nothing.
    if (requestCtx.getUriInfo().getPath().startsWith("system") && requestCtx.getMethod().equalsIgnoreCase("GET")) {
      EmbedUtil.parseAndStoreRequestEmbedParameter(requestCtx.getUriInfo());
    }
  }
}
