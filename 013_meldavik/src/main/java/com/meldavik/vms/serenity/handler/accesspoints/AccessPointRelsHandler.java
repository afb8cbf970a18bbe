package com.meldavik.vms.serenity.handler.accesspoints;

import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkNotNull;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.translator.AccessPointTranslator;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.ResourceRel;
import com.meldavik.vms.serenity.types.ResourceRels;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.AccessPointInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.net.URI;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * The relations of an access point (a door) to the other access points and to the video data
 * sources (the cameras that watch it): GET lists them with whether each is linked ("linked" keeps
 * only linked or only unlinked ones), and a PATCH of "linked" on a single relation links or unlinks
 * it.
 */
@Component
@Condition(target = ConditionUtil.class, method = "hasFeature", args = "access-point")
@Path(AccessPointRelsHandler.PATH)
@Authorized(ResourceTypeEnum.ACCESS_POINT)
@Produces("application/vnd.meldavik.resource+json")
public class AccessPointRelsHandler implements RestSingleton {

    public static final String PATH = "/system/{version}/accesspoints/rels";

    private static final String RELS = "/{access_point_id}";
    private static final String ACCESS_POINT_REL = RELS + "/access_points/{id}";
    private static final String DATA_SOURCE_REL = RELS + "/data_sources/{id}";

    private final DataStore dataStore;
    private final Authorization auth;

    @Inject
    public AccessPointRelsHandler(DataStore dataStore, Authorization auth) {
        this.dataStore = dataStore;
        this.auth = auth;
    }

    public static URI createUriForResourceRels(String accessPointId) {
        return UriBuilder.fromPath(PATH).path(RELS).build(RequestContext.getVersion(), accessPointId);
    }

    public static URI createUriForAccessPointResourceRel(String accessPointId, String linkedAccessPointId) {
        return UriBuilder.fromPath(PATH).path(ACCESS_POINT_REL)
                .build(RequestContext.getVersion(), accessPointId, linkedAccessPointId);
    }

    public static URI createUriForDataSourceResourceRel(String accessPointId, String linkedDataSourceId) {
        return UriBuilder.fromPath(PATH).path(DATA_SOURCE_REL)
                .build(RequestContext.getVersion(), accessPointId, linkedDataSourceId);
    }

    @GET
    @Path(RELS)
    public ResourceRels getResourceRels(@PathParam("access_point_id") String accessPointId,
                                        @QueryParam("linked") Boolean linked) {
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            AccessPointInfo accessPoint = readAccessPoint(accessPointId);
            Set<String> linkedAccessPoints = accessPoint.getLinkedAccessPoints().stream()
                    .map(AccessPointInfo::getId).collect(Collectors.toSet());
            Set<String> linkedDataSources = accessPoint.getLinkedDataSources().stream()
                    .map(DataSourceInfo::getId).collect(Collectors.toSet());

            ResourceRels.Builder builder = ResourceRels.builder();
            dataStore.readAll(AccessPointInfo.class).stream()
                    .filter(other -> !other.getId().equals(accessPointId))
                    .filter(other -> auth.isPermissible(ResourceTypeEnum.ACCESS_POINT, other, other.getId(), CrudOperationEnum.READ))
                    .map(other -> AccessPointTranslator.buildAccessPointRel(accessPointId, other.getId(),
                            linkedAccessPoints.contains(other.getId())))
                    .filter(rel -> linked == null || linked == rel.isLinked())
                    .forEach(builder::addResourceRels);
            dataStore.readAll(DataSourceInfo.class,
                        DataSourceInfo.Field.STREAM_TYPE.isEqualTo(DataSourceTypeEnum.VIDEO))
                    .stream()
                    .filter(dataSource -> !dataSource.getParent().isDeleted())
                    .filter(dataSource -> auth.isPermissible(ResourceTypeEnum.DATA_SOURCE, dataSource, dataSource.getId(),
                            CrudOperationEnum.READ))
                    .map(dataSource -> AccessPointTranslator.buildDataSourceRel(accessPointId, dataSource.getId(),
                            linkedDataSources.contains(dataSource.getId())))
                    .filter(rel -> linked == null || linked == rel.isLinked())
                    .forEach(builder::addResourceRels);
            return builder.build();
        }
    }

    @GET
    @Path(ACCESS_POINT_REL)
    public ResourceRel getAccessPointRel(@PathParam("access_point_id") String accessPointId,
                                         @PathParam("id") String linkedAccessPointId) {
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            AccessPointInfo accessPoint = readAccessPoint(accessPointId);
            boolean isLinked = accessPoint.getLinkedAccessPoints().stream()
                    .anyMatch(other -> other.getId().equals(linkedAccessPointId));
            return AccessPointTranslator.buildAccessPointRel(accessPointId, linkedAccessPointId, isLinked);
        }
    }

    @GET
    @Path(DATA_SOURCE_REL)
    public ResourceRel getDataSourceRel(@PathParam("access_point_id") String accessPointId,
                                        @PathParam("id") String linkedDataSourceId) {
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            AccessPointInfo accessPoint = readAccessPoint(accessPointId);
            boolean isLinked = accessPoint.getLinkedDataSources().stream()
                    .anyMatch(dataSource -> dataSource.getId().equals(linkedDataSourceId));
            return AccessPointTranslator.buildDataSourceRel(accessPointId, linkedDataSourceId, isLinked);
        }
    }

    /**
     * A patch without "linked" changes nothing; an empty "linked" unlinks.
     */
    @PATCH
    @Path(ACCESS_POINT_REL)
    @Consumes("application/vnd.meldavik.patch+json")
    public Response updateAccessPointRel(@PathParam("access_point_id") String accessPointId,
                                         @PathParam("id") String linkedAccessPointId,
                                         @PatchReader.Validate(ResourceRel.FieldEnum.class) ResourceRel.Patch patch) {
        checkNotNull(patch, BadRequest, "Must provide a patch");
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            AccessPointInfo accessPoint = readAccessPointForUpdate(accessPointId);
            AccessPointInfo other = checkIsPresent(dataStore.getById(AccessPointInfo.class, linkedAccessPointId), NotFound);
            if (patch.isLinkedSet()) {
                if (patch.isLinked().orElse(false)) {
                    accessPoint.addLinkedAccessPoints(other);
                } else {
                    accessPoint.removeLinkedAccessPoints(other);
                }
                tx.commit();
            }
        }
        return Response.noContent().build();
    }

    /**
     * A patch without "linked" changes nothing; an empty "linked" unlinks.
     */
    @PATCH
    @Path(DATA_SOURCE_REL)
    @Consumes("application/vnd.meldavik.patch+json")
    public Response updateDataSourceRel(@PathParam("access_point_id") String accessPointId,
                                        @PathParam("id") String linkedDataSourceId,
                                        @PatchReader.Validate(ResourceRel.FieldEnum.class) ResourceRel.Patch patch) {
        checkNotNull(patch, BadRequest, "Must provide a patch");
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            AccessPointInfo accessPoint = readAccessPointForUpdate(accessPointId);
            DataSourceInfo dataSource = checkIsPresent(dataStore.getById(DataSourceInfo.class, linkedDataSourceId), NotFound);
            if (patch.isLinkedSet()) {
                if (patch.isLinked().orElse(false)) {
                    accessPoint.addLinkedDataSources(dataSource);
                } else {
                    accessPoint.removeLinkedDataSources(dataSource);
                }
                tx.commit();
            }
        }
        return Response.noContent().build();
    }

    private AccessPointInfo readAccessPoint(String accessPointId) {
        AccessPointInfo accessPoint = checkIsPresent(dataStore.getById(AccessPointInfo.class, accessPointId), NotFound);
        checkAuthorization(auth.isPermissible(ResourceTypeEnum.ACCESS_POINT, accessPoint, accessPointId, CrudOperationEnum.READ));
        return accessPoint;
    }

    private AccessPointInfo readAccessPointForUpdate(String accessPointId) {
        AccessPointInfo accessPoint = checkIsPresent(dataStore.getById(AccessPointInfo.class, accessPointId), NotFound);
        DeviceInfo device = accessPoint.getParent();
        checkAuthorization(auth.isPermissible(ResourceTypeEnum.ACCESS_POINT, accessPoint, accessPointId, device.getId(),
                CrudOperationEnum.UPDATE));
        return accessPoint;
    }
}
