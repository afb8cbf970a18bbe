/*
 * Proxies PTZ controller requests for a data source that lives on a remote site. The GET looks up
 * the data source in the cache and follows its MELDAVIK_REL_PTZ_CONTROLLER link on the remote
 * system through RemoteClientProvider. It then rewrites the returned links so each one points at a
 * sub-path of PATH on this server. The PATCH and POST methods receive one of those rewritten links
 * as the _link query parameter with its _link_validator hash. They check the hash against the data
 * source id, UPDATE permission and that the data source is cached, then forward to the remote link
 * with the caller's priority and translate the remote response with ProxyUtils.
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
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.translator.LinkFilterer;
import com.meldavik.vms.serenity.translator.TranslatorBase;
import com.meldavik.vms.serenity.types.PtzController;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(RemotePtzHandler.PATH)
@Authorized(ResourceTypeEnum.PTZ_CONTROLLER)
@Produces("application/vnd.meldavik.resource+json")
public class RemotePtzHandler implements RestSingleton {

  /**
   * Template with {version} then {data_source_id}; every build in this class fills them with
   * RequestContext.getVersion() and the data source id, in that order.
   */
  static final String PATH = "/system/{version}/remote_ptz/{data_source_id}";
  /**
   * Sub-paths appended to PATH when links are rewritten; PATH plus LOCKS is exactly the PATH
   * served by RemotePtzLocksHandler.
   */
  static final String PRESETS = "presets";
  static final String PATTERNS = "patterns";
  static final String LOCKS = "locks";
  private static final Logger LOG = LoggerFactory.getLogger(RemotePtzHandler.class);
  /**
   * GENERIC_POST, EDIT and REFRESH are sub-paths served by methods of this class; three relations
   * in relToPathMap share GENERIC_POST.
   */
  private static final String GENERIC_POST = "post";
  private static final String EDIT = "edit";
  private static final String REFRESH = "refresh";
  // Remote link relation -> local sub-path and resource type used to proxy it
  private static final Map<SerenityRelationEnum, Pair<String, ResourceTypeEnum>> relToPathMap =
      ImmutableMap.<SerenityRelationEnum, Pair<String, ResourceTypeEnum>>builder()
          .put(SerenityRelationEnum.MELDAVIK_REL_PTZ_LOCK, Pair.of(LOCKS, ResourceTypeEnum.PTZ_LOCK))
          .put(SerenityRelationEnum.MELDAVIK_REL_PTZ_PATTERNS,
              Pair.of(PATTERNS, ResourceTypeEnum.PTZ_PATTERN))
          .put(SerenityRelationEnum.MELDAVIK_REL_PTZ_PRESETS,
              Pair.of(PRESETS, ResourceTypeEnum.PTZ_PRESET))
          .put(SerenityRelationEnum.MELDAVIK_REL_VIEW_OBJECT, Pair.of(GENERIC_POST, ResourceTypeEnum.PTZ_CONTROLLER))
          .put(SerenityRelationEnum.EDIT, Pair.of(EDIT, ResourceTypeEnum.PTZ_CONTROLLER))
          .put(SerenityRelationEnum.MELDAVIK_REL_REFRESH,
              Pair.of(REFRESH, ResourceTypeEnum.PTZ_CONTROLLER))
          .put(SerenityRelationEnum.MELDAVIK_REL_LINKED_PTZ_BOX, Pair.of(GENERIC_POST, ResourceTypeEnum.PTZ_CONTROLLER))
          .put(SerenityRelationEnum.MELDAVIK_REL_LINKED_PTZ_POINT, Pair.of(GENERIC_POST, ResourceTypeEnum.PTZ_CONTROLLER))
          .build();
  private Authorization auth;
  private RemoteClientProvider remoteClientProvider;
  private LinkFilterer linkFilterer;
  private DataCacheById<DataSourceInfo> dataSourceCache;

  @Inject
  public RemotePtzHandler(Authorization auth,
                          RemoteDataSourcesHandler remoteDataSourcesHandler,
                          RemoteClientProvider remoteClientProvider) {
    this.auth = auth;
    this.remoteClientProvider = remoteClientProvider;
    // Built for PTZ_CONTROLLER with the same Authorization; translatePtzLinks takes its
    // LinkBuilder from it.
    this.linkFilterer = new LinkFilterer(ResourceTypeEnum.PTZ_CONTROLLER, auth);
    // Data sources are looked up in the cache held by RemoteDataSourcesHandler, which also yields
    // the remote system id.
    this.dataSourceCache = remoteDataSourcesHandler.getDataSourceCache();
  }

  @PATCH
  @Path(EDIT)
  @Consumes("application/vnd.meldavik.patch+json")
  public Response ptzRemoteDataSource(@PathParam("data_source_id") String dataSourceId,
                                      @QueryParam("_link") String potentiallyEncodedLink,
                                      @QueryParam("_link_validator") String hash,
                                      @PatchReader.Validate(PtzController.FieldEnum.class)
                                      PtzController.Patch patch) {
    // A null patch is rejected before the link is decoded or its hash is checked.
    SerenityPreconditions
        .checkNotNull(patch, SerenityPreconditions.BadRequest, "Must provide a patch");
    // The link may arrive URL-encoded, and the hash is checked against the decoded form, so
    // decoding has to come first.
    String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);
    // BadRequest unless ProxyUtils.checkHash accepts this link together with the data source id
    // from the path.
    SerenityPreconditions
        .checkCondition(ProxyUtils.checkHash(link, dataSourceId, hash),
            SerenityPreconditions.BadRequest, "Link invalid");
    SerenityPreconditions.checkAuthorization(auth
        .isPermissible(ResourceTypeEnum.PTZ_CONTROLLER, dataSourceId, CrudOperationEnum.UPDATE));
    // NotFound when the data source is not cached; its info supplies the remote system id used for
    // routing.
    DataSourceInfo dataSourceInfo = SerenityPreconditions
        .checkIsPresent(dataSourceCache.get(dataSourceId), SerenityPreconditions.NotFound);
    String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
    LOG.info("PTZing DataSource {} on remote site {}", dataSourceId, remoteSystemId);
    // The caller's UPDATE priority on this controller goes to proxyRequest; the GET uses the
    // overload without a priority.
    int priority = auth.getPriority(ResourceTypeEnum.PTZ_CONTROLLER, dataSourceId, CrudOperationEnum.UPDATE);
    return remoteClientProvider.proxyRequest(remoteSystemId, priority, client -> {
      // The try block closes the remote response once translateResponse has built the local
      // Response from it.
      try (SerenityResponse resp = client.requestUri(link).patch(patch)) {
        return ProxyUtils.translateResponse(resp);
      }
    });
  }

  @GET
  @Produces("application/vnd.meldavik.resource+json")
  public Object getRemotePtzController(
      @PathParam("data_source_id") String dataSourceId, @Context UriInfo uriInfo) {
    // The GET takes no _link: the remote URI comes from the data source's own
    // MELDAVIK_REL_PTZ_CONTROLLER link, so there is no hash to check.
    SerenityPreconditions.checkAuthorization(
        auth.isPermissible(ResourceTypeEnum.PTZ_CONTROLLER, dataSourceId, CrudOperationEnum.READ));
    DataSourceInfo dataSourceInfo = SerenityPreconditions
        .checkIsPresent(dataSourceCache.get(dataSourceId), SerenityPreconditions.NotFound);
    String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
    LOG.debug("Getting PtzController for DataSource {} on remote site {}", dataSourceId,
        remoteSystemId);
    String link = ProxyUtils
        .getLink(SerenityRelationEnum.MELDAVIK_REL_PTZ_CONTROLLER, dataSourceInfo);
    // Only the parameters selected by ProxyUtils.OnlyGenericParameters are copied from the
    // incoming request onto the remote link.
    URI linkWithQP = ProxyUtils.addQueryParametersToLink(link, uriInfo, ProxyUtils.OnlyGenericParameters.class);
    return remoteClientProvider.proxyRequest(remoteSystemId, (client)-> {
      try (final SerenityResponse resp = client.requestUri(linkWithQP).get()) {
        // Remote failures pass through translated, without trying to read a PtzController from the
        // body.
        if (! ProxyUtils.isSuccessful(resp)) {
          return ProxyUtils.translateResponse(resp);
        }
        // Read inside the try block because the response is closed on leaving it.
        final PtzController ptzController = resp.getResource(PtzController.class);
        // Keeps the remote controller's fields but drops its remote links; translatePtzLinks
        // supplies links that route back through this server.
        PtzController.Builder translated = PtzController.builder(ptzController).clearLinks();
        translated.addLinks(translatePtzLinks(dataSourceInfo, ptzController.getLinks()));
        return translated.build();
      }
    });
  }

  @POST
  @Path(GENERIC_POST)
  @Consumes("application/vnd.meldavik.resource+json")
  public Response ptzByPostRemoteDataSource(@PathParam("data_source_id") String dataSourceId,
                                            @QueryParam("_link") String potentiallyEncodedLink,
                                            @QueryParam("_link_validator") String hash,
                                            SerenityResource viewOrBoxOrPoint) {
    String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);
    // VIEW_OBJECT, LINKED_PTZ_BOX and LINKED_PTZ_POINT are all mapped to this sub-path, so the
    // body is taken as a generic SerenityResource and forwarded unchanged.
    SerenityPreconditions
        .checkNotNull(viewOrBoxOrPoint, SerenityPreconditions.BadRequest,
            "Must provide a request body");
    SerenityPreconditions
        .checkCondition(ProxyUtils.checkHash(link, dataSourceId, hash),
            SerenityPreconditions.BadRequest, "Link invalid");
    SerenityPreconditions.checkAuthorization(auth
        .isPermissible(ResourceTypeEnum.PTZ_CONTROLLER, dataSourceId, CrudOperationEnum.UPDATE));
    DataSourceInfo dataSourceInfo = SerenityPreconditions
        .checkIsPresent(dataSourceCache.get(dataSourceId), SerenityPreconditions.NotFound);
    String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
    LOG.info("PTZing DataSource {} on remote site {}", dataSourceId, remoteSystemId);
    int priority = auth.getPriority(ResourceTypeEnum.PTZ_CONTROLLER, dataSourceId, CrudOperationEnum.UPDATE);
    return remoteClientProvider.proxyRequest(remoteSystemId, priority, client -> {
      try (SerenityResponse resp = client.requestUri(link).post(viewOrBoxOrPoint)) {
        return ProxyUtils.translateResponse(resp);
      }
    });
  }

  @POST
  @Path(REFRESH)
  @Consumes("application/vnd.meldavik.resource+json")
  public Response refreshRemotePtzController(@PathParam("data_source_id") String dataSourceId,
                                             @QueryParam("_link") String potentiallyEncodedLink,
                                             @QueryParam("_link_validator") String hash) {
    String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);
    SerenityPreconditions
        .checkCondition(ProxyUtils.checkHash(link, dataSourceId, hash),
            SerenityPreconditions.BadRequest, "Link invalid");
    // Refresh takes no body but still needs a valid link hash and UPDATE permission like the other
    // writes.
    SerenityPreconditions.checkAuthorization(auth
        .isPermissible(ResourceTypeEnum.PTZ_CONTROLLER, dataSourceId, CrudOperationEnum.UPDATE));
    DataSourceInfo dataSourceInfo = SerenityPreconditions
        .checkIsPresent(dataSourceCache.get(dataSourceId), SerenityPreconditions.NotFound);
    String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
    LOG.info("Refreshing PtzController for DataSource {} on remote site {}", dataSourceId,
        remoteSystemId);
    int priority = auth.getPriority(ResourceTypeEnum.PTZ_CONTROLLER, dataSourceId, CrudOperationEnum.UPDATE);
      return remoteClientProvider.proxyRequest(remoteSystemId, priority, client -> {
      // SerenityClient.IGNORED_RESOURCE is posted as the body, since the remote refresh needs
      // none.
      try (SerenityResponse resp = client.requestUri(link).post(SerenityClient.IGNORED_RESOURCE)) {
        return ProxyUtils.translateResponse(resp);
      }
    });
  }

  private Map<SerenityRelationEnum, URI> translatePtzLinks(DataSourceInfo dataSource,
                                                            ImmutableMap<SerenityRelationEnum, URI> links) {
    String id = dataSource.getId();
    // The data source id is passed both as the resource id and as the optional id for the
    // LinkBuilder.
    TranslatorBase.LinkBuilder translated = linkFilterer.newBuilder(dataSource, id, Optional.of(id));
    // SELF is null when the data source has no MELDAVIK_REL_PTZ_CONTROLLER link.
    translated.addOwnLink(SerenityRelationEnum.SELF, createUriForPtzController(dataSource).orElse(null));
    // Only relations in relToPathMap that are also present in the remote links survive; for
    // example a remote MELDAVIK_REL_PTZ_PRESETS link becomes PATH with version and id filled plus
    // /presets, and any other remote relation is dropped.
    relToPathMap.forEach((rel, pathAndType) -> {
      final String path = pathAndType.getLeft();
      URI link = links.get(rel);
      if (link != null) {
        // Added under the mapped resource type, so lock, pattern and preset links carry their own
        // types while the rest stay PTZ_CONTROLLER.
        translated.addOwnLink(pathAndType.getRight(), rel, ProxyUtils.proxyUriBuilder(PATH, id, link)
            .path(path).build(RequestContext.getVersion(), id));
      }
    });
    return translated.build();
  }

  /**
   * Empty when the data source has no MELDAVIK_REL_PTZ_CONTROLLER link. Callers building links use
   * this to skip the controller.
   */
  public static Optional<URI> createUriForPtzController(DataSourceInfo dataSource) {
    URI uri = null;
    if (ProxyUtils.resourceHasLinkRel(dataSource, SerenityRelationEnum.MELDAVIK_REL_PTZ_CONTROLLER)) {
      // Only the bare PATH with version and id substituted, with no _link parameter, because the
      // GET finds the remote link from the data source itself.
      uri = UriBuilder.fromPath(PATH)
          .build(RequestContext.getVersion(), dataSource.getId());
    }
    return Optional.ofNullable(uri);
  }
}
