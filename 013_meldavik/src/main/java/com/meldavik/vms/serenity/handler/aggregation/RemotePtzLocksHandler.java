/*
 * Proxies reads and edits of a PTZ lock for a data source on a remote site, at the locks sub-path
 * that RemotePtzHandler puts in rewritten controller links. Both methods take the remote link in
 * _link with its _link_validator hash, check the hash against the data source id, PTZ_LOCK
 * permission and that the data source is cached. They then forward the call through
 * RemoteClientProvider to the remote system owning that data source. The GET rewrites the returned
 * lock's SELF and EDIT links to point back at this PATH; the PATCH returns the remote response
 * translated by ProxyUtils.
 */
package com.meldavik.vms.serenity.handler.aggregation;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataCacheById;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.types.PtzLock;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(RemotePtzLocksHandler.PATH)
@Authorized(ResourceTypeEnum.PTZ_LOCK)
@Produces("application/vnd.meldavik.resource+json")
public class RemotePtzLocksHandler implements RestSingleton {

  /**
   * Equal to RemotePtzHandler.PATH plus its LOCKS sub-path, so the same {version} and
   * {data_source_id} values fill it.
   */
  static final String PATH = "/system/{version}/remote_ptz/{data_source_id}/locks";

  private static final Logger LOG = LoggerFactory.getLogger(RemotePtzLocksHandler.class);
  private Authorization auth;
  private RemoteClientProvider remoteClientProvider;
  private DataCacheById<DataSourceInfo> dataSourceCache;

  @Inject
  public RemotePtzLocksHandler(RemoteDataSourcesHandler remoteDataSourcesHandler,
                               Authorization auth,
                               RemoteClientProvider remoteClientProvider) {
    // Same data source cache source as RemotePtzHandler, taken from RemoteDataSourcesHandler.
    this.dataSourceCache = remoteDataSourcesHandler.getDataSourceCache();
    this.auth = auth;
    this.remoteClientProvider = remoteClientProvider;
  }

  @PATCH
  @Consumes("application/vnd.meldavik.patch+json")
  public Response patchRemotePtzLock(@PathParam("data_source_id") String dataSourceId,
                               @QueryParam("_link") String potentiallyEncodedLink,
                               @QueryParam("_link_validator") String hash,
                               @PatchReader.Validate(PtzLock.FieldEnum.class)
                                 PtzLock.Patch patch) {
    // A null patch is rejected before the link is decoded or checked.
    SerenityPreconditions.checkNotNull(patch,
        SerenityPreconditions.BadRequest, "Must provide a patch");
    String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);
    SerenityPreconditions.checkCondition(ProxyUtils.checkHash(link, dataSourceId, hash),
        SerenityPreconditions.BadRequest, "Link invalid");
    SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.PTZ_LOCK,
        dataSourceId, CrudOperationEnum.UPDATE));
    DataSourceInfo dataSourceInfo = SerenityPreconditions.checkIsPresent(
        dataSourceCache.get(dataSourceId), SerenityPreconditions.NotFound);
    String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
    LOG.info("PtzLocking DataSource {} on remote site {}", dataSourceId, remoteSystemId);
    // Priority is looked up for PTZ_CONTROLLER UPDATE, as in RemotePtzHandler's writes, while the
    // permission check above is for PTZ_LOCK.
    int priority = auth.getPriority(ResourceTypeEnum.PTZ_CONTROLLER,
        dataSourceId, CrudOperationEnum.UPDATE);
    return remoteClientProvider.proxyRequest(remoteSystemId, priority,client -> {
      // The response is closed after translateResponse has built the local Response.
      try (SerenityResponse resp = client.requestUri(link).patch(patch)) {
        return ProxyUtils.translateResponse(resp);
      }
    });
  }

  @GET
  public Object getRemotePtzLock(@PathParam("data_source_id") String dataSourceId,
                                 @QueryParam("_link") String potentiallyEncodedLink,
                                 @QueryParam("_link_validator") String hash) {
    // Here READ permission is checked before the link hash, the reverse of the PATCH order; either
    // failure stops the request before any remote call.
    SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.PTZ_LOCK,
        dataSourceId, CrudOperationEnum.READ));
    String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);
    SerenityPreconditions.checkCondition(ProxyUtils.checkHash(link, dataSourceId, hash),
        SerenityPreconditions.BadRequest, "Link invalid");
    DataSourceInfo dataSourceInfo = SerenityPreconditions.checkIsPresent(
        dataSourceCache.get(dataSourceId), SerenityPreconditions.NotFound);
    String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
    LOG.debug("Getting PtzLock for DataSource {} on remote site {}", dataSourceId, remoteSystemId);
    // Reads pass no priority to proxyRequest.
    return remoteClientProvider.proxyRequest(remoteSystemId, (client) -> {
      try (SerenityResponse resp = client.requestUri(link).get()) {
        if (! ProxyUtils.isSuccessful(resp)) {
          return ProxyUtils.translateResponse(resp);
        }
        // Read inside the try block because the response is closed on leaving it.
        final PtzLock ptzLock = resp.getResource(PtzLock.class);
        // Remote links are dropped and replaced by the proxied ones from translatePtzLinks.
        PtzLock.Builder translated = PtzLock.builder(ptzLock).clearLinks();
        translated.addLinks(translatePtzLinks(dataSourceId, ptzLock.getLinks()));
        return translated.build();
      }
    });
  }

  private Map<SerenityRelationEnum, URI> translatePtzLinks(String dataSourceId,
                                                     ImmutableMap<SerenityRelationEnum, URI> links) {
    // A plain HashMap here, with no LinkFilterer as RemotePtzHandler uses.
    Map<SerenityRelationEnum, URI> translated = new HashMap<>();
    // Only SELF and EDIT are kept, both on this same PATH with no sub-path, so they differ only in
    // the remote link given to proxyUriBuilder; a lock with neither link gets an empty map.
    Stream.of(SerenityRelationEnum.SELF, SerenityRelationEnum.EDIT).forEach(rel -> {
      URI link = links.get(rel);
      if (link != null) {
        translated.put(rel, ProxyUtils.proxyUriBuilder(PATH, dataSourceId, link)
            .build(RequestContext.getVersion(), dataSourceId));
      }
    });
    return translated;
  }
}
