package com.meldavik.vms.internalapi;

import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;

import com.google.common.base.Enums;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.common.internalApi.datamodel.InternalDataInterfaceV1;
import com.meldavik.vms.common.internalApi.datamodel.InternalMediaPermissionEnumV1;
import com.meldavik.vms.common.internalApi.datamodel.InternalMediaPermissionsV1;
import com.meldavik.vms.common.internalApi.datamodel.InternalNewEventV1;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.internalapi.types.InternalDataSourceV1;
import com.meldavik.vms.internalapi.types.InternalDevicePatchV1;
import com.meldavik.vms.internalapi.types.InternalDeviceV1;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.datasources.DataInterfaceAdapter;
import com.meldavik.vms.serenity.handler.events.EventsHandler;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.Ranges;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.net.URI;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Core internal API that devices such as the media gateway call (003 cia.client): they find
 * and update their own device record, read whether they are commissioned, look up data sources,
 * their playback URIs and a user's media permissions, and post events. It carries no
 * credentials, so it is bound to no authorization filter.
 */
@Component
@Path(InternalApiHandler.PATH)
@Produces(MediaType.APPLICATION_JSON)
public class InternalApiHandler implements RestSingleton {
    public static final String PATH = "/internal";

    private static final Logger LOG = LoggerFactory.getLogger(InternalApiHandler.class);

    /**
     * The system_id that names this site's own devices, as opposed to a member system's.
     */
    private static final String LOCAL_SITE = "localSite";

    private final DataStore dataStore;
    private final Authorization auth;
    private final DataInterfaceAdapter dataInterfaceAdapter;
    private final RecorderManager recorderManager;
    private final EventsHandler eventsHandler;

    @Inject
    public InternalApiHandler(DataStore dataStore, Authorization auth, DataInterfaceAdapter dataInterfaceAdapter,
                              RecorderManager recorderManager, EventsHandler eventsHandler) {
        this.dataStore = dataStore;
        this.auth = auth;
        this.dataInterfaceAdapter = dataInterfaceAdapter;
        this.recorderManager = recorderManager;
        this.eventsHandler = eventsHandler;
    }

    @GET
    @Path("/devices/v1")
    public List<InternalDeviceV1> getDevices(@QueryParam("ip") String ip, @QueryParam("type") String type,
                                             @QueryParam("system_id") String systemId) {
        Query<DeviceInfo> query = Query.and(DeviceInfo.Field.DELETED.isEqualTo(false));
        if (ip != null) {
            query.addOperation(DeviceInfo.Field.IP.isEqualTo(new Ip(ip)));
        }
        if (type != null) {
            query.addOperation(DeviceInfo.Field.TYPE.isEqualTo(SerenityPreconditions.checkNotNull(
                    DeviceTypeEnum.fromString(type).orElse(null), BadRequest, "Unknown device type " + type)));
        }
        if (LOCAL_SITE.equals(systemId)) {
            query.addOperation(DeviceInfo.Field.SYSTEM.doesNotExist());
        } else if (systemId != null) {
            query.addOperation(DeviceInfo.Field.SYSTEM.join(SystemInfo.Field.ID.isEqualTo(systemId)));
        }
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            return dataStore.readAll(DeviceInfo.class, query).stream()
                    .map(InternalApiHandler::toInternalDevice)
                    .collect(Collectors.toList());
        }
    }

    @GET
    @Path("/devices/{device_id}/v1")
    public InternalDeviceV1 getDevice(@PathParam("device_id") String deviceId) {
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            return toInternalDevice(getLiveDevice(deviceId));
        }
    }

    @PATCH
    @Path("/devices/{device_id}/v1")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateDevice(@PathParam("device_id") String deviceId, InternalDevicePatchV1 patch) {
        SerenityPreconditions.checkNotNull(patch, BadRequest, "Must provide a patch");
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo device = getLiveDevice(deviceId);
            patch.getVersion().ifPresent(device::setVersion);
            patch.isMeldavikHardware().ifPresent(device::setMeldavikHardware);
            tx.commit();
        }
        LOG.info("Device {} updated its information: {}", deviceId, patch);
        return Response.noContent().build();
    }

    private DeviceInfo getLiveDevice(String deviceId) {
        DeviceInfo device = checkIsPresent(dataStore.getById(DeviceInfo.class, deviceId), NotFound);
        SerenityPreconditions.checkCondition(!device.isDeleted(), NotFound, "Device has been deleted");
        return device;
    }

    private static InternalDeviceV1 toInternalDevice(DeviceInfo device) {
        return InternalDeviceV1.builder()
                .id(device.getId())
                .host(device.getHost())
                .type(device.getType())
                .commissioned(device.isCommissioned())
                .name(device.getName().orElse(null))
                .vendor(device.getVendor())
                .version(device.getVersion())
                .meldavikHardware(device.isMeldavikHardware())
                .build();
    }

    @POST
    @Path("/events/v1")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response postEvent(InternalNewEventV1 newEvent) {
        SerenityPreconditions.checkNotNull(newEvent, BadRequest, "Must provide an event");
        String type = newEvent.getSituationType().getType();
        InternalSituationTypeEnum situation = SerenityPreconditions.checkNotNull(
                InternalSituationTypeEnum.fromString(type).orElse(null), BadRequest, "Unknown situation type " + type);
        Map<EventPropertyKey, Object> properties = newEvent.getProperties().entrySet().stream()
                .filter(e -> EventPropertyKey.fromString(e.getKey()).isPresent())
                .collect(Collectors.toMap(e -> EventPropertyKey.fromString(e.getKey()).get(), Map.Entry::getValue));
        Optional<String> eventId = eventsHandler.reportWhichAllowsSourceUser(situation,
                Optional.ofNullable(newEvent.getSourceDeviceId()),
                Optional.ofNullable(newEvent.getTime()).orElseGet(DateTime::now), properties,
                Optional.ofNullable(newEvent.getSourceUserName().orNull()), Optional.empty(),
                Optional.ofNullable(newEvent.getGeneratorDeviceId().orNull()), false);
        return eventId.map(id -> Response.status(Response.Status.CREATED).header("X-Resource-Id", id).build())
                .orElseGet(() -> Response.noContent().build());
    }

    @GET
    @Path("/datasources/{data_source_id}/v1")
    public InternalDataSourceV1 getDataSource(@PathParam("data_source_id") String dataSourceId) {
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            DataSourceInfo dataSource = checkIsPresent(dataStore.getById(DataSourceInfo.class, dataSourceId), NotFound);
            List<InternalDataInterfaceV1> rtspInterfaces = dataInterfaceAdapter.buildDataInterfaces(dataSource).stream()
                    .filter(di -> di.getProtocol() == StreamProtocolEnum.RTSP_RTP)
                    .filter(di -> !Boolean.TRUE.equals(di.isMulticast()) && !di.isTranscoded().orElse(false))
                    .map(di -> new InternalDataInterfaceV1(
                            di.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT).get().toString(),
                            dataSource.getState() == com.meldavik.vms.serenity.types.DeviceStateEnum.ONLINE
                                    ? com.meldavik.vms.common.datamodel.serenity.DeviceStateEnum.ONLINE
                                    : com.meldavik.vms.common.datamodel.serenity.DeviceStateEnum.OFFLINE))
                    .collect(Collectors.toList());
            return new InternalDataSourceV1(dataSource.getId(), dataSource.getState(), dataSource.getStreamType(),
                    dataSource.getName().orElse(null), dataSource.getNumber().orElse(null),
                    dataSource.getParent().getId(), ImmutableList.of(rtspInterfaces));
        }
    }

    /**
     * The playback URIs of the data source's recordings in the range, earliest first.
     */
    @GET
    @Path("/datasources/{data_source_id}/clips/v1")
    public List<URI> getPlaybackUris(@PathParam("data_source_id") String dataSourceId,
                                     @QueryParam("start_time") String startTime,
                                     @QueryParam("end_time") String endTime) {
        SerenityPreconditions.checkNotNull(startTime, BadRequest, "Must provide a start_time");
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            DataSourceInfo dataSource = checkIsPresent(dataStore.getById(DataSourceInfo.class, dataSourceId), NotFound);
            return recorderManager.getClips(dataSource,
                    Ranges.closed(DateTime.parse(startTime), Optional.ofNullable(endTime).map(DateTime::parse)),
                    Optional.empty(), RecorderManager.ClipSortAttributeEnum.START_TIME, true, Optional.empty())
                    .stream()
                    .flatMap(clip -> clip.getDataInterfaces().orElseGet(ImmutableList::of).stream())
                    .map(di -> di.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT))
                    .filter(uri -> uri.isPresent() && "rtsp".equals(uri.get().getScheme()))
                    .map(Optional::get)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Which of the media permissions asked for the user holds on the data source: 404 for an
     * unknown data source, 403 "NoSuchUser" for an unknown user.
     */
    @GET
    @Path("/datasources/{data_source_id}/mediaPermissions/v1")
    public Response getMediaPermissions(@PathParam("data_source_id") String dataSourceId,
                                        @QueryParam("media_permissions_to_check") String toCheck,
                                        @QueryParam("user_at_domain") String userAtDomain) {
        SerenityPreconditions.checkNotNull(userAtDomain, BadRequest, "Must provide user_at_domain");
        Set<InternalMediaPermissionEnumV1> checked = toCheck == null
                ? EnumSet.allOf(InternalMediaPermissionEnumV1.class)
                : EnumSet.noneOf(InternalMediaPermissionEnumV1.class);
        if (toCheck != null) {
            for (String name : toCheck.split(",")) {
                checked.add(SerenityPreconditions.checkNotNull(
                        Enums.getIfPresent(InternalMediaPermissionEnumV1.class, name.trim()).orNull(), BadRequest, "Unknown media permission " + name));
            }
        }
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            checkIsPresent(dataStore.getById(DataSourceInfo.class, dataSourceId), NotFound);
            Optional<UserInfo> user = dataStore.readOne(UserInfo.class, UserUtil.queryByUpn(userAtDomain));
            if (!user.isPresent()) {
                return Response.status(Response.Status.FORBIDDEN).entity("NoSuchUser").type(MediaType.TEXT_PLAIN).build();
            }
            InternalMediaPermissionsV1 permissions = new InternalMediaPermissionsV1();
            try (Resource runAs = auth.runAs(user.get())) {
                permissions.setMediaPermissions(checked.stream()
                        .filter(p -> auth.isPermissible(p == InternalMediaPermissionEnumV1.live
                                ? ResourceTypeEnum.MEDIA_LIVE : ResourceTypeEnum.MEDIA_PLAYBACK,
                                dataSourceId, CrudOperationEnum.READ))
                        .collect(Collectors.toSet()));
            }
            permissions.freeze();
            return Response.ok(permissions).build();
        }
    }
}
