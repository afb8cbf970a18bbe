/*
 * Exposes access points under a versioned path through a paged list that can be narrowed to one
 * device, a single lookup, lock and unlock actions, and a PATCH that edits name and type. Reads go
 * through DataStore and AccessPointTranslator, and the paging factory built in the constructor
 * supplies the query and the collection header for the list. Lock changes are delegated to
 * AccessControlManager. An update runs inside a read-write transaction that loads the record,
 * checks update permission against it and its parent, records the change and its reverse, commits,
 * and then reports an event. Static helpers build links to these endpoints using the version from
 * RequestContext.
 */
package com.meldavik.vms.serenity.handler.accesspoints;

import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkNotNull;

import com.google.inject.Inject;
import com.meldavik.vms.accesspointmanager.api.AccessControlManager;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.ModPropertiesUtil;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.queryfilter.enums.AccessPointQueryEnum;
import com.meldavik.vms.serenity.translator.AccessPointTranslator;
import com.meldavik.vms.serenity.types.AccessPoint;
import com.meldavik.vms.serenity.types.AccessPointTypeEnum;
import com.meldavik.vms.serenity.types.AccessPoints;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ResourceInteger;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.AccessPointInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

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

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Condition(target = ConditionUtil.class, method = "hasFeature", args = "access-point")
@Path(AccessPointsHandler.PATH)
@Authorized(ResourceTypeEnum.ACCESS_POINT)
@SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_ACCESS_POINTS, since = SerenityVersion.V5_1,
        modes = {ProductInformation.ProductType.VXPRO, ProductInformation.ProductType.VXCORE,
                ProductInformation.ProductType.VXS})
public class AccessPointsHandler implements RestSingleton {

    // Contains a {version} template, so every URI built from it must supply the version as the
    // first build value.
    public static final String PATH = "/system/{version}/accesspoints";

    private static final Logger LOG = LoggerFactory.getLogger(AccessPointsHandler.class);

    // Must match the literal @Path values on lockAccessPoint and unlockAccessPoint, or the
    // generated links will not reach those methods.
    private static final String ACCESS_LOCK_PATH = "/{access_point_id}/access_lock";
    private static final String ACCESS_UNLOCK_PATH = "/{access_point_id}/access_unlock";

    private DataStore dataStore;
    private Authorization auth;
    private AccessPointTranslator accessPointTranslator;
    private SerenityPagingHelper.Factory<AccessPoint, AccessPointInfo> pagingFactory;
    private EventReporting eventReporting;
    private ModPropertiesUtil<AccessPointInfo, AccessPoint> modUtil;
    private AccessControlManager accessControlManager;

    @Inject
    public AccessPointsHandler(DataStore dataStore, Authorization auth,
                               SerenityPagingHelper pagingHelper, EventReporting eventReporting,
                               AccessControlManager accessControlManager,
                               AccessPointTranslator accessPointTranslator) {
        this.dataStore = dataStore;
        this.auth = auth;
        this.eventReporting = eventReporting;

        // Built once with the ID field, the public field enum and the query enum, and reused on
        // each request by getAccessPoints.
        pagingFactory = pagingHelper.newFactory(AccessPointInfo.class, (DbField) AccessPointInfo.Field.ID,
                AccessPoint.FieldEnum.class, AccessPointQueryEnum.class);
        this.accessPointTranslator = accessPointTranslator;
        this.accessControlManager = accessControlManager;

        /* Modification properties are built without an authorization check */
        modUtil = ModPropertiesUtil.createWithNoAuthCheck(AccessPoint.FieldEnum.class,
                accessPointTranslator::translate);
    }

    // Appends the id as a plain segment after the versioned base; only {version} is filled.
    public static URI createUriForAccessPointById(String accessPointId) {
        return UriBuilder.fromUri(PATH).path(accessPointId).build(RequestContext.getVersion());

    }

    // build binds values in template order, version first and then access_point_id; for id ap1 the
    // result is /system/<version>/accesspoints/ap1/access_lock.
    public static URI createUriForLockAccessPointById(String accessPointId) {
        return UriBuilder.fromUri(PATH).path(ACCESS_LOCK_PATH).build(RequestContext.getVersion(), accessPointId);
    }

    public static URI createUriForUnlockAccessPointById(String accessPointId) {
        return UriBuilder.fromUri(PATH).path(ACCESS_UNLOCK_PATH).build(RequestContext.getVersion(), accessPointId);
    }

    // Produces the list URI with a device_id query parameter, the same one getAccessPoints reads
    // to narrow results by parent device.
    public static URI createUriForAccessPointsByDevice(String deviceId) {
        return UriBuilder.fromUri(PATH)
                .queryParam("device_id", deviceId)
                .build(RequestContext.getVersion());
    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public AccessPoints getAccessPoints(
            @Context UriInfo requestCtx,
            @QueryParam("device_id") String deviceId) {

        // A fresh pager is built for each request from the request URI and the context user.
        SerenityPagingHelper.Instance<AccessPoint, AccessPointInfo> pager
                = pagingFactory.newInstance(requestCtx, auth.getContextUser());

        Query<AccessPointInfo> q = pager.getQuery();

        // When device_id is given, the query is joined to the parent DeviceInfo whose ID equals
        // it; this operation is added to the pager's query before getResults is called.
        if (deviceId != null) {
            q.addOperation((Operation) AccessPointInfo.Field.PARENT.join(DeviceInfo.Field.ID.isEqualTo(deviceId)));
        }

        AccessPoints.Builder builder = AccessPoints.builder();
        // Results are translated one by one in pager order, and the collection header comes from
        // the same pager.
        pager.getResults()
                .stream()
                .map(accessPointTranslator::translate)
                .forEach(builder::addAccessPoints);

        return builder
                .collectionHeader(pager.buildHeader())
                .build();
    }

    @GET
    @Path("/{access_point_id}")
    @Produces("application/vnd.meldavik.resource+json")
    public AccessPoint getAccessPoint(
            @Context UriInfo requestCtx,
            @PathParam("access_point_id") String accessPointId) {

        // checkIsPresent turns a missing id into a NotFound failure instead of returning null.
        AccessPointInfo accessPoint = SerenityPreconditions.checkIsPresent(
                dataStore.getById(AccessPointInfo.class, accessPointId), NotFound);

        return accessPointTranslator.translate(accessPoint);
    }

    @POST
    @Path("/{access_point_id}/access_lock")
    @Consumes("application/vnd.meldavik.resource+json")
    public Response lockAccessPoint(@PathParam("access_point_id") String accessPointId,
                                    ResourceInteger restoreStateTime)
            throws DataStoreException, IOException, InterruptedException {
        // The record is looked up inside a read-write transaction. A third argument of true
        // requests a lock, and accessPointLockChange returning true gives 202 Accepted while false
        // gives 403.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            AccessPointInfo existing = SerenityPreconditions.checkIsPresent(
                    dataStore.getById(AccessPointInfo.class, accessPointId), NotFound);
            boolean ret = accessControlManager.accessPointLockChange(existing, restoreStateTime.getValue(), true);
            if (ret) {
                return Response.accepted().build();
            } else {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
        }
    }

    @POST
    @Path("/{access_point_id}/access_unlock")
    @Consumes("application/vnd.meldavik.resource+json")
    public Response unlockAccessPoint(@PathParam("access_point_id") String accessPointId,
                                      ResourceInteger restoreStateTime)
            throws DataStoreException, IOException, InterruptedException {
        // Same flow as lockAccessPoint, with false as the third argument to request an unlock.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            AccessPointInfo existing = SerenityPreconditions.checkIsPresent(
                    dataStore.getById(AccessPointInfo.class, accessPointId), NotFound);
            boolean ret = accessControlManager.accessPointLockChange(existing, restoreStateTime.getValue(), false);
            if (ret) {
                return Response.accepted().build();
            } else {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
        }
    }

    @PATCH
    @Path("/{access_point_id}")
    @Consumes("application/vnd.meldavik.patch+json")
    public Response updateAccessPoint(@PathParam("access_point_id") String accessPointId,
                                      @PatchReader.Validate(AccessPoint.FieldEnum.class) AccessPoint.Patch patch)
            throws DataStoreException, UnknownHostException {

        LOG.debug("Patching accessPoint: {}", patch);

        // A null patch is rejected as a bad request before patch.validate runs.
        checkNotNull(patch, BadRequest, "Must provide a patch");
        patch.validate();

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // Unlike getAccessPoint, an unknown id here returns a 404 response directly instead of
            // raising NotFound.
            AccessPointInfo existing = dataStore.getById(AccessPointInfo.class, accessPointId).orElse(null);
            if (existing == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // Permission is checked against the loaded record and its parent's id, so the record
            // must exist before this call.
            checkAuthorization(auth.isPermissible(ResourceTypeEnum.ACCESS_POINT, existing, accessPointId,
                    existing.getParent().getId(), CrudOperationEnum.UPDATE));

            // The change set and the reverse patch are built before the setters run, so both see
            // existing with its stored values.
            Map<EventPropertyKey, Object> props = new HashMap<>();
            props.put(EventPropertyKey.ACCESS_POINT_ID, accessPointId);
            props.put(EventPropertyKey.MOD_CHANGES, modUtil.buildModChanges(patch));
            props.put(EventPropertyKey.MOD_ORIGINAL, modUtil.buildReversePatch(existing, patch));

            // A name set to an explicit absent value is stored as null, and a type set to absent
            // falls back to UNKNOWN.
            if (patch.isNameSet()) {
                existing.setName(patch.getName().orElseNull());
            }
            if (patch.isTypeSet()) {
                existing.setType(patch.getType().orElse(AccessPointTypeEnum.UNKNOWN));
            }

            // Last-modified is stamped even when the patch sets neither field.
            existing.setLastModified(DateTime.now());

            // The commit happens before the event is reported, so a commit that throws reports
            // nothing.
            tx.commitAndClose();

            // The name is read after the patch is applied, so the event carries the new name, or
            // no name key when the name was cleared.
            existing.getName().ifPresent(name -> props.put(EventPropertyKey.ACCESS_POINT_NAME, name));
            eventReporting.report(InternalSituationTypeEnum.ADMIN_ACCESS_POINT_MODIFIED, props);
        }

        // Success returns 204 with no body.
        return Response.noContent().build();
    }

}
