/*
 * Proxies requests about data sources that live on remote systems to those systems, and rewrites
 * the replies so their links point back at this server. Each endpoint follows the same path: it
 * looks up the data source (failing with NotFound), checks the caller's permission for one
 * resource type, resolves the remote system id, and takes the remote URL from the data source's
 * link for a relation. It then adds the allowed query parameters and runs the call through
 * remoteClientProvider.proxyRequest. Failed remote replies go back through
 * ProxyUtils.translateResponse, while successful JSON bodies are rebuilt with remote links
 * removed. The static createUriFor* methods build the local URIs that lead back into these
 * endpoints.
 */
package com.meldavik.vms.serenity.handler.aggregation;

import static com.google.common.collect.ImmutableList.toImmutableList;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_SNAPSHOTS;
import static com.meldavik.vms.serenity.SerenityRelationEnum.SELF;
import static com.meldavik.vms.serenity.util.SerenityVersion.V5_0;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkCondition;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkNotNull;
import static javax.ws.rs.core.UriBuilder.fromPath;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.net.MediaType;
import com.google.inject.Inject;
import com.meldavik.vms.aggregation.api.Aggregation;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataCacheById;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.http.api.NoCompress;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.filters.PatchReader.Validate;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.datasources.media.GapsHandler;
import com.meldavik.vms.serenity.handler.user.UsersHandler;
import com.meldavik.vms.serenity.queryfilter.enums.ClipQueryEnum;
import com.meldavik.vms.serenity.queryfilter.enums.GapQueryEnum;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.Clips;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.Gaps;
import com.meldavik.vms.serenity.types.Multiview;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.serenity.types.UserInfo;
import com.meldavik.vms.serenity.types.legacy.ClipV49;
import com.meldavik.vms.server.common.caches.DataSourceInfoCache;
import com.meldavik.vms.server.common.caches.MemberInfoCache;
import com.meldavik.vms.util.DateTimeUtil;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.MemberInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.http.client.utils.URIBuilder;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A singleton resource rooted at PATH. Its {version} and {data_source_id} templates are filled
 * from the request path and, when links are built, from RequestContext.getVersion() and the data
 * source id.
 */
@Component
@Path(RemoteDataSourcesHandler.PATH)
@Authorized(ResourceTypeEnum.DATA_SOURCE)
@Produces("application/vnd.meldavik.resource+json")
public class RemoteDataSourcesHandler implements RestSingleton {
	// {/version}/remote_data_sources/{data_source_id}/clips
	// {/version}/remote_data_sources/{data_source_id}/thumbnails?_link=""&_link_validator=""
	// {/version}/remote_data_sources/{data_source_id}/snapshot

	static final String PATH = "/system/{version}/remote_data_sources/{data_source_id}";
	private static final String THUMBNAILS = "thumbnails";
	private static final String CLIPS = "clips";
	private static final String GAPS = "gaps";
	private static final String SNAPSHOT = "snapshot";
	private static final String MULTIVIEW = "multiview";

	private static final Logger LOG = LoggerFactory.getLogger(RemoteDataSourcesHandler.class);
	/**
	 * Returned in place of an error when the caller may not read clips, so the clips endpoint
	 * answers with an empty collection instead of a refusal.
	 */
	private static final Clips NO_CLIPS = Clips.builder().build();

	private Authorization auth;
	private DataStore datastore;
	private RemoteClientProvider remoteClientProvider;
	private DataCacheById<DataSourceInfo> dataSourceCache;
	private Aggregation aggregation;
	private MemberInfoCache memberInfoCache;

	@Inject
	public RemoteDataSourcesHandler(DataStore datastore, Authorization auth, Cluster cluster,
									RemoteClientProvider remoteClientProvider,
									DataSourceInfoCache dataSourceCache,
									Aggregation aggregation,
									MemberInfoCache memberInfoCache) {
		this.datastore = datastore;
		this.auth = auth;
		this.remoteClientProvider = remoteClientProvider;
		this.dataSourceCache = dataSourceCache;
		this.aggregation = aggregation;
		this.memberInfoCache = memberInfoCache;
	}

	/**
	 * Exposes the same cache every endpoint here uses to resolve data source ids.
	 */
	public DataCacheById<DataSourceInfo> getDataSourceCache() {
		return dataSourceCache;
	}

	/**
	 * Lists a remote data source's clips. edgeClips is compared with Boolean.TRUE, so a missing or
	 * false parameter both select the ordinary clips relation.
	 */
	@GET
	@Path(CLIPS)
	public Object getRemoteClips(@PathParam("data_source_id") String dataSourceId,
								 @QueryParam("edge_clips") Boolean edgeClips,
								 @Context UriInfo uriInfo) {
		// The data source must be known locally before permission is checked. An unknown id fails
		// with NotFound even for callers who could not read it.
		DataSourceInfo dataSourceInfo = checkIsPresent(dataSourceCache.get(dataSourceId), NotFound);
		// Lacking CLIP read permission is not an error here. The request is not forwarded and
		// NO_CLIPS is returned.
		if (!auth.isPermissible(ResourceTypeEnum.CLIP, dataSourceId, CrudOperationEnum.READ)) {
			return NO_CLIPS;
		}
		String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
		String clipsLink = ProxyUtils.getLink(edgeClips == Boolean.TRUE
											  ? SerenityRelationEnum.MELDAVIK_REL_EDGE_CLIPS
											  : SerenityRelationEnum.MELDAVIK_REL_CLIPS, dataSourceInfo);
		// The remote clips link gets the incoming request's query parameters that ClipQueryEnum
		// allows.
		URI clipsUri = ProxyUtils.addQueryParametersToLink(clipsLink, uriInfo, ClipQueryEnum.class);

		return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
			try (SerenityResponse resp = client.requestUri(clipsUri).get()) {
				// Non-success replies are passed through as a Response, so this method returns
				// either a Response or a Clips body, which is why its type is Object.
				if (!ProxyUtils.isSuccessful(resp)) {
					return ProxyUtils.translateResponse(resp);
				}
				Clips clips = resp.getResource(Clips.class);
				Clips.Builder builder = Clips.builder();
				// Every remote clip is rebuilt by translateClip before it is added, so no remote
				// link reaches the caller unchanged.
				clips.getClips().stream().map(this::translateClip).forEach(builder::addClips);
				return builder.build();
			}
		});
	}

	/**
	 * Rebuilds a remote clip for a local client. A remote snapshots link becomes a local
	 * thumbnails URI under PATH for the clip's data source, and only that link survives. For
	 * example, a clip with links {snapshots, self} and RTSP_RTP and other interfaces comes back
	 * with only a local snapshots link and only its RTSP_RTP interfaces.
	 */
	private Clip translateClip(Clip clip) {
		Optional<URI> snapshotLink = clip.getLinkUri(MELDAVIK_REL_SNAPSHOTS)
				.map(snapshotUri -> {
					return ProxyUtils
							.proxyUriBuilder(PATH, clip.getDataSourceId(), snapshotUri)
							.path(THUMBNAILS)
							.build(RequestContext.getVersion(), clip.getDataSourceId());
				});
		// Always clear everything but the snapshot link
		Clip.Builder clipBuilder = Clip.builder(clip).dataInterfaces(null).clearLinks();
		snapshotLink.ifPresent(uri -> clipBuilder.addLinks(MELDAVIK_REL_SNAPSHOTS, uri));
		// A clip without data interfaces keeps none, because the builder set them to null above.
		// Otherwise only RTSP_RTP interfaces remain, each with its links cleared.
		clip.getDataInterfaces().ifPresent(dataInterfaces -> {
			clipBuilder.dataInterfaces(dataInterfaces.stream()
							.filter((di) -> di.getProtocol() == StreamProtocolEnum.RTSP_RTP)
							.map(this::translateDataInterface)
							.collect(toImmutableList()));
		});

		// Callers on an API version below 5.0 get the clip in its legacy form from ClipV49.
		return RequestContext.isVersionLessThan(V5_0) ?
			ClipV49.convertForCompatibility(clipBuilder.build())
			:
			clipBuilder.build();
	}

	/**
	 * Keeps every field of the interface except its links, which point at the remote system.
	 */
	private DataInterface translateDataInterface(DataInterface dataInterface) {
		return DataInterface.builder(dataInterface)
				.clearLinks()
				.build();
	}

	/**
	 * Passed as a class to addQueryParametersToLink by both snapshot endpoints. Its constants name
	 * the query parameters those endpoints forward to the remote link.
	 */
	private enum SnapshotQueryEnum {
		WIDTH,
		OFFSET,
		START_TIME,
		END_TIME,
		;
	}

	/**
	 * Serves the thumbnails link that translateClip writes into clips. The remote link arrives in
	 * _link and is checked against _link_validator for this data source before it is used, so a
	 * caller cannot make this server request an arbitrary URL.
	 */
	@GET
	@NoCompress
	@Path(THUMBNAILS)
	@Produces("multipart/mixed")
	public Response getClipSnapshots(@QueryParam("_link") String link,
			@QueryParam("_link_validator") String hash,
			@PathParam("data_source_id") String dataSourceId,
			@HeaderParam("Accept") String accept,
			@Context UriInfo uriInfo) {
		// The link is decoded before the hash check, so the check sees the same form that is later
		// sent to the remote system.
		link = ProxyUtils.decodeIfNeeded(link);
		checkCondition(ProxyUtils.checkHash(link, dataSourceId, hash), BadRequest, "Link invalid");
		URI linkWithQp = ProxyUtils.addQueryParametersToLink(link, uriInfo, SnapshotQueryEnum.class);
		DataSourceInfo dataSourceInfo = checkIsPresent(dataSourceCache.get(dataSourceId), NotFound);
		// Thumbnails need MEDIA_PLAYBACK read permission. This differs from the CLIP permission
		// that was needed to list the clips that carry this link.
		checkAuthorization(auth.isPermissible(ResourceTypeEnum.MEDIA_PLAYBACK, dataSourceId, CrudOperationEnum.READ));

		String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
		return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
			// The caller's Accept header is forwarded as the requested media type. The remote
			// reply, successful or not, is passed through unchanged in form.
			try (SerenityResponse resp = client.requestUri(linkWithQp).get(MediaType.parse(accept))) {
				return ProxyUtils.translateResponse(resp);
			}
		});
	}

	/**
	 * Live snapshot proxy. The remote URL comes from the data source's own snapshot relation
	 * rather than from the caller, so no link validator is needed. The caller needs MEDIA_LIVE
	 * permission.
	 */
	@GET
	@NoCompress
	@Path(SNAPSHOT)
	@Produces("image/jpeg")
	public Response getRemoteSnapshot(@PathParam("data_source_id") String dataSourceId,
			@HeaderParam("Accept") String accept, @Context UriInfo uriInfo) {
		DataSourceInfo dataSourceInfo = checkIsPresent(dataSourceCache.get(dataSourceId), NotFound);
		checkAuthorization(auth.isPermissible(ResourceTypeEnum.MEDIA_LIVE, dataSourceId, CrudOperationEnum.READ));

		String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
		String link = ProxyUtils.getLink(SerenityRelationEnum.MELDAVIK_REL_SNAPSHOT, dataSourceInfo);
		URI linkWithQp = ProxyUtils.addQueryParametersToLink(link, uriInfo, SnapshotQueryEnum.class);

		return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
			try (SerenityResponse resp = client.requestUri(linkWithQp).get(MediaType.parse(accept))) {
				return ProxyUtils.translateResponse(resp);
			}
		});
	}

	/**
	 * Fetches the remote multiview and rebuilds it. It forwards no query parameters, and the only
	 * content kept is the user list with rewritten links, plus a local self link.
	 */
	@GET
	@Path(MULTIVIEW)
	public Object getRemoteMultiview(@PathParam("data_source_id") String dataSourceId) {
		DataSourceInfo dataSourceInfo = checkIsPresent(dataSourceCache.get(dataSourceId), NotFound);
		checkAuthorization(auth.isPermissible(ResourceTypeEnum.MULTIVIEW, dataSourceId, CrudOperationEnum.READ));
		String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
		String link = ProxyUtils.getLink(SerenityRelationEnum.MELDAVIK_REL_MULTIVIEW, dataSourceInfo);
		return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
			try (SerenityResponse resp = client.requestUri(link).get()) {
				if (!ProxyUtils.isSuccessful(resp)) {
					return ProxyUtils.translateResponse(resp);
				}
				Multiview multiview = resp.getResource(Multiview.class);
				Multiview.Builder builder = Multiview.builder();
				// A multiview without user info yields an empty list rather than a missing field.
				builder.userInfo(multiview.getUserInfo().orElseGet(ImmutableList::of)
						.stream()
						.map(this::translateUserInfo)
						.collect(toImmutableList()));
				// A self link is added only when the data source carries the multiview relation.
				// Otherwise the result has no links.
				URI uri = createUriForMultiview(dataSourceInfo).orElse(null);
				if (uri != null) {
					builder.addLinks(SELF, uri);
				}
				return builder.build();
			}
		});
	}

	/**
	 * Replaces a remote user's links with a single SELF link into the local users resource, built
	 * from its name and system id. A missing system id is passed as an empty string.
	 */
	private UserInfo translateUserInfo(UserInfo userInfo) {
		return UserInfo.builder(userInfo)
				.clearLinks()
				.addLinks(SELF, UsersHandler.createUriForUserInfoFromName(userInfo.getName(), userInfo.getSystemId().orElse("")))
				.build();
	}

	/**
	 * Gaps proxy. It needs GAPS read permission, forwards the query parameters GapQueryEnum
	 * allows, and passes each returned gap through GapsHandler.externalizeGap.
	 */
	@GET
	@Path(GAPS)
	public Object getRemoteGaps(@PathParam("data_source_id") String dataSourceId, @Context UriInfo uriInfo) {
		DataSourceInfo dataSourceInfo = checkIsPresent(dataSourceCache.get(dataSourceId), NotFound);
		checkAuthorization(auth.isPermissible(ResourceTypeEnum.GAPS, dataSourceId, CrudOperationEnum.READ));

		String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
		String gapsLink = ProxyUtils.getLink(SerenityRelationEnum.MELDAVIK_REL_GAPS, dataSourceInfo);
		URI gapsUri = ProxyUtils.addQueryParametersToLink(gapsLink, uriInfo, GapQueryEnum.class);
		return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
			try (SerenityResponse resp = client.requestUri(gapsUri).get()) {
				if (!ProxyUtils.isSuccessful(resp)) {
					return ProxyUtils.translateResponse(resp);
				}
				Gaps gaps = resp.getResource(Gaps.class);
				Gaps.Builder builder = Gaps.builder();
				gaps.getGaps().stream().map(GapsHandler::externalizeGap).forEach(builder::addGaps);
				return builder.build();
			}
		});
	}

	/**
	 * Forwards a data source PATCH to the remote EDIT link. A null patch fails with BadRequest
	 * before any lookup. The data source is read from the datastore, not the cache, because the
	 * parent and system are needed here.
	 */
	@PATCH
	@Consumes("application/vnd.meldavik.patch+json")
	public Response editRemoteDataSource(@PathParam("data_source_id") String dataSourceId, @Validate(DataSource.FieldEnum.class) DataSource.Patch patch) {
		checkNotNull(patch, BadRequest, "Must supply a valid patch");
		DataSourceInfo dataSourceInfo = getDataSourceInfoWithSystemInfoEager(dataSourceId);
		// Permission is checked with the data source and its parent id as well, not just the id as
		// in the read endpoints.
		checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_SOURCE, dataSourceInfo, dataSourceId, dataSourceInfo.getParent().getId(), CrudOperationEnum.UPDATE));
		String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
		return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
					try (SerenityResponse resp = client
							.requestUri(ProxyUtils
									.getLink(SerenityRelationEnum.EDIT, dataSourceInfo))
							.patch(patch)) {
						// Only a successful remote patch triggers a resync of the local copy. The
						// remote reply is translated and returned whether or not it succeeded.
						if (ProxyUtils.isSuccessful(resp)) {
							LOG.info("Successfully patched remote DataSource {}", dataSourceId);
							aggregation.syncRemoteSiteResourceWithLocalDb(dataSourceInfo);
						}
						return ProxyUtils.translateResponse(resp);
					}
				});
	}

	/**
	 * Loads a data source and its system inside a read-only block. Both must exist, or the call
	 * fails with NotFound. Reading the system name inside the block makes it available after the
	 * block closes.
	 */
	private DataSourceInfo getDataSourceInfoWithSystemInfoEager(String dataSourceId) {
		try (Resource resource = datastore.beginReadOnlyBlock()) {
			DataSourceInfo dataSourceInfo = checkIsPresent(datastore.getById(DataSourceInfo.class, dataSourceId), NotFound);
			SystemInfo systemInfo = checkIsPresent(dataSourceInfo.getSystem(), NotFound);
			systemInfo.getName(); // Lazy-load name
			return dataSourceInfo;
		}
	}

	/**
	 * Get a list of all remote clips for a certain remote DataSourceInfo
	 *
	 * @param dataSourceInfo the remote data source
	 * @param startTime start of the search range
	 * @param endTime end of the search range
	 * @param sortField (optional) field to sort by
	 * @param sortAscending sort direction, required when sortField is present
	 * @return the remote clips
	 */
	public List<Clip> getRemoteClipsList(
			DataSourceInfo dataSourceInfo,
			DateTime startTime,
			DateTime endTime,
			Optional<Clip.FieldEnum> sortField,
			Optional<Boolean> sortAscending){
		// The remote clips link comes from the ordinary clips relation, never the edge clips one.
		String clipsLink = ProxyUtils.getLink(SerenityRelationEnum.MELDAVIK_REL_CLIPS, dataSourceInfo);
		String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
		// The remote system must be a known member, or the call fails with NotFound. Its RTSP
		// capability decides the filtering below.
		MemberInfo member = checkIsPresent(memberInfoCache.getMemberBySystemId(remoteSystemId), NotFound);
		URI clipsUri;
		try {
			// Both times are sent as ISO 8601 GMT strings in search_start_time and
			// search_end_time.
			URIBuilder builder = new URIBuilder(clipsLink)
					.addParameter("search_start_time", DateTimeUtil.dateTimeAsISO8601GMTString(startTime))
					.addParameter("search_end_time", DateTimeUtil.dateTimeAsISO8601GMTString(endTime));
			// Sort direction is appended to the field name. If a field's name is "x", ascending
			// gives sort=x-asc and descending gives sort=x-desc. A sort field without a direction
			// throws IllegalArgumentException.
			if (sortField.isPresent()) {
				Preconditions.checkArgument(sortAscending.isPresent());
				StringBuilder sortParam = new StringBuilder(sortField.get().getName());
				sortParam.append(sortAscending.get() ? "-asc" : "-desc");
				builder.addParameter("sort", sortParam.toString());
			}
			clipsUri = builder.build();
		} catch (URISyntaxException ex) {
			throw new RuntimeException(ex);
		}
		// Unlike the HTTP endpoints, the reply is read directly as Clips, with no success check or
		// link rewriting.
		List<Clip> clips = remoteClientProvider.proxyRequest(remoteSystemId, client -> {
			return client.requestUri(clipsUri).get(Clips.class).getClips();
		});
		if (member.getRtspCapabilityEnum().isEmpty()) {
			//Remote system does not support rtsp. Filter out RTSP RTP transport and
			//make sure there is a WSS transport
			clips = filterOutRtspDataInterfacesFromClips(clips);
		}
		return clips;
	}

	/**
	 * Keeps only RTSP_RTP_WSS interfaces on each clip. If none exist, only the clip's first
	 * interface is kept, with its links cleared. Clips with no interfaces, or an empty list, are
	 * returned unchanged. For example, [RTSP_RTP, RTSP_RTP_WSS] becomes [RTSP_RTP_WSS], and
	 * [RTSP_RTP] becomes [RTSP_RTP] without links.
	 */
	private List<Clip> filterOutRtspDataInterfacesFromClips(List<Clip> clips) {
		return clips.stream().map((clip) -> {
			List<DataInterface> clipInterfaces = clip.getDataInterfaces().orElse(null);
			if (clipInterfaces != null && !clipInterfaces.isEmpty()) {
				ImmutableList<DataInterface> dataInterfaces = clipInterfaces.stream()
						.filter((di) -> di.getProtocol() == StreamProtocolEnum.RTSP_RTP_WSS)
						.collect(toImmutableList());
				if (dataInterfaces.isEmpty()) {
					DataInterface di = clipInterfaces.get(0);
					di = DataInterface.builder(di).clearLinks().build();
					dataInterfaces = ImmutableList.of(di);
				}
				return Clip.builder(clip).dataInterfaces(dataInterfaces).build();
			} else {
				return clip;
			}
		}).collect(Collectors.toList());
	}

	/**
	 * Builds the local clips URI only when the data source has the matching clips relation. For
	 * version v and id ds1 with edgeClips true, the path is
	 * /system/v/remote_data_sources/ds1/clips?edge_clips=true.
	 */
	public static Optional<URI> createUriForClips(DataSourceInfo dataSource,boolean edgeClips) {
		URI uri = null;
		if (ProxyUtils.resourceHasLinkRel(dataSource, edgeClips ? SerenityRelationEnum.MELDAVIK_REL_EDGE_CLIPS : SerenityRelationEnum.MELDAVIK_REL_CLIPS)) {
			uri = fromPath(PATH)
					.path(CLIPS)
					.queryParam("edge_clips", edgeClips)
					.build(RequestContext.getVersion(), dataSource.getId());
		}
		return Optional.ofNullable(uri);
	}

	/**
	 * The edit URI is PATH itself, because the PATCH endpoint has no sub-path. It is present only
	 * when the data source has an EDIT link.
	 */
	public static Optional<URI> createUriForEdit(DataSourceInfo dataSource) {
		URI uri = null;
		if (ProxyUtils.resourceHasLinkRel(dataSource, SerenityRelationEnum.EDIT)) {
			uri = fromPath(PATH)
					.build(RequestContext.getVersion(), dataSource.getId());
		}
		return Optional.ofNullable(uri);
	}

	/**
	 * Empty unless the data source has a gaps relation. Otherwise it points to PATH/gaps.
	 */
	public static Optional<URI> createUriForGaps(DataSourceInfo dataSource) {
		URI uri = null;
		if (ProxyUtils.resourceHasLinkRel(dataSource, SerenityRelationEnum.MELDAVIK_REL_GAPS)) {
			uri = fromPath(PATH)
					.path(GAPS)
					.build(RequestContext.getVersion(), dataSource.getId());
		}
		return Optional.ofNullable(uri);
	}

	/**
	 * Empty unless the data source has a multiview relation. getRemoteMultiview also uses it for
	 * its self link.
	 */
	public static Optional<URI> createUriForMultiview(DataSourceInfo dataSource) {
		URI uri = null;
		if (ProxyUtils.resourceHasLinkRel(dataSource, SerenityRelationEnum.MELDAVIK_REL_MULTIVIEW)) {
			uri = fromPath(PATH)
					.path(MULTIVIEW)
					.build(RequestContext.getVersion(), dataSource.getId());
		}
		return Optional.ofNullable(uri);
	}

	/**
	 * Empty unless the data source has a live snapshot relation. Otherwise it points to
	 * PATH/snapshot, which is served by getRemoteSnapshot.
	 */
	public static Optional<URI> createUriForLiveSnapshot(DataSourceInfo dataSource) {
		URI uri = null;
		if (ProxyUtils.resourceHasLinkRel(dataSource, SerenityRelationEnum.MELDAVIK_REL_SNAPSHOT)) {
			uri = fromPath(PATH)
					.path(SNAPSHOT)
					.build(RequestContext.getVersion(), dataSource.getId());
		}
		return Optional.ofNullable(uri);
	}

}
