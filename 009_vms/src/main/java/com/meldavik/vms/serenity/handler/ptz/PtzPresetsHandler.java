/*
 * Serves the REST resource for PTZ presets of one camera data source, with two kinds of preset
 * side by side. Analog presets live on the camera: they are read through presetCache or the
 * camera's PTZ controller and changed through that controller. Digital presets are
 * DigitalPtzPresetInfo rows in the data store, turned into PtzPreset values by the translator.
 * Every endpoint checks the caller's permission on the data source. Camera access goes through
 * getCameraDevice, which yields only cameras able to both get and trigger presets; calls that need
 * a live camera also require it to be online. start() must run before the collection endpoint,
 * because it creates the paging factory.
 */
package com.meldavik.vms.serenity.handler.ptz;

import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_ADD_DIGITAL_PRESET;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_ADD_PRESET;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_DELETE;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_REPOSITION;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_TRIGGER;
import static com.meldavik.vms.serenity.SerenityRelationEnum.SELF;
import static com.meldavik.vms.serenity.handler.common.ErrorResponse.buildErrorResponse;
import static com.meldavik.vms.serenity.handler.common.Preconditions.BadRequest;
import static com.meldavik.vms.serenity.handler.common.Preconditions.NotFound;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkCondition;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkIsPresent;
import static com.meldavik.vms.serenity.handler.common.Preconditions.serenityErrorThrower;
import static com.meldavik.vms.serenity.handler.common.SystemIdProvider.getSystemId;
import static com.meldavik.vms.serenity.types.InternalSituationTypeEnum.SYSTEM_PTZ_PRESET_TRIGGERED;
import static com.meldavik.vms.serenity.types.SerenityCode.CAMERA_UNAVAILABLE;
import static com.meldavik.vms.serenity.types.SerenityCode.CONFLICT;
import static com.meldavik.vms.serenity.types.SerenityCode.NOT_READY_UNAUTHENTICATED;
import static com.meldavik.vms.serenity.types.SerenityCode.OPERATION_FAILED;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.PTZPreset;
import com.meldavik.camera.driver.api.exception.NoSuchPresetException;
import com.meldavik.camera.driver.api.exception.PresetIndexConflictException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.ErrorResponse;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.handler.paging.SimplePagingSessionFactory;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.PtzPresetQueryEnum;
import com.meldavik.vms.serenity.translator.DigitalPtzPresetTranslator;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.CollectionLimits;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.LimitInteger;
import com.meldavik.vms.serenity.types.NewDigitalPtzPreset;
import com.meldavik.vms.serenity.types.NewPtzPreset;
import com.meldavik.vms.serenity.types.PtzPreset;
import com.meldavik.vms.serenity.types.PtzPresets;
import com.meldavik.vms.serenity.types.ResourceInteger;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityLinks;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DigitalPtzPresetInfo;

import java.net.URI;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This class provides the resource to /system/ptz_presets. */
@Path(PtzPresetsHandler.PATH)
@Authorized(ResourceTypeEnum.PTZ_PRESET)
@Component
public class PtzPresetsHandler implements RestSingleton {

    public static final String PATH = "/system/ptz_presets";
    private static final Logger LOG = LoggerFactory.getLogger(PtzPresetsHandler.class);
    private static final String DEVICE_AND_DATASOURCE_NAME = "/{device_id}/{data_source_id}";
    /**
     * Same template as the delete path below, so reading and deleting an analog preset share one
     * URL and differ only by HTTP method.
     */
    private static final String DEVICE_AND_DATASOURCE_NAME_PTZ_PRESET_NAME = "/{device_id}/{data_source_id}/{present_name}";
    private static final String DEVICE_AND_DATASOURCE_NAME_PTZ_PRESET_NAME_TRIGGER = "/{device_id}/{data_source_id}/{present_name}/trigger";
    private static final String DEVICE_AND_DATASOURCE_NAME_TRIGGER_PRESET = "/{device_id}/{data_source_id}/trigger_preset";
    private static final String DEVICE_AND_DATASOURCE_NAME_ADD_PRESET = "/{device_id}/{data_source_id}/add_preset";
    private static final String DEVICE_AND_DATASOURCE_NAME_PTZ_PRESET_NAME_REPOSITION = "/{device_id}/{data_source_id}/{present_name}/reposition";
    private static final String DEVICE_AND_DATASOURCE_NAME_PTZ_PRESET_NAME_DELETE_PRESET = "/{device_id}/{data_source_id}/{present_name}";
    /**
     * Creating a digital preset takes the device id as well, because choosing a free index may
     * also read the camera's analog preset indices.
     */
    private static final String ADD_DIGITAL_PRESET_PATH = "/digital/{device_id}/{data_source_id}";
    /**
     * Digital presets are addressed by data source and name only; no device id is part of this
     * path.
     */
    private static final String DIGITAL_PRESET_PATH = "/digital/{data_source_id}/{present_name}";
    /**
     * Media type used for both request bodies and responses of these endpoints.
     */
    private static final String RESOURCE_JSON = "application/vnd.meldavik.resource+json";
    /**
     * Shared, stateless filter factory; each collection request makes its own Instance from the
     * request URI and the calling user.
     */
    private static final UltraFilter<PtzPreset, PtzPreset> filterFactory
            = UltraFilter.create(PtzPreset.FieldEnum.class, PtzPresetQueryEnum.class);
    /**
     * Injected by the setter below; getCameraDevice uses it to look up cameras by data source and
     * device id.
     */
    private DriverManager driverManagerRef;
    private Authorization auth;
    private DataStore dataStore;
    private DigitalPtzPresetTranslator translator;
    /**
     * Cache of analog preset lists; createPreset and deletePreset invalidate it by data source id
     * so that the next read fetches fresh camera data.
     */
    private PtzPatternsAndPresetsPrefetch presetCache;
    private EventReporting eventReporting;
    /**
     * Consulted by both trigger endpoints before the camera is moved.
     */
    private PtzLockHandler ptzLockHandler;
    private PagingHandler pagingHandler;
    /**
     * Null until start() runs; getPtzPresets needs it to produce the first page.
     */
    private SimplePagingSessionFactory<PtzPreset> pagingFactory;

    /**
     * Appends each id as its own path segment, for example ("d1", "s1") gives
     * /system/ptz_presets/d1/s1.
     */
    public static URI createUri(final String deviceId, final String dataSourceId) {
        return UriBuilder.fromUri(PATH).path(deviceId).path(dataSourceId).build();
    }

    /**
     * Template values are filled in the order device, data source, preset name, matching the
     * variables in the template.
     */
    public static URI createPtzPresetUri(final String deviceId, final String dataSourceId, final String presetName) {

        return UriBuilder.fromPath(PATH).path(DEVICE_AND_DATASOURCE_NAME_PTZ_PRESET_NAME).build(deviceId, dataSourceId, presetName);
    }

    /**
     * Used as the Location of a newly created digital preset; it carries no device id, matching
     * the digital preset path.
     */
    public static URI createDigitalPresetUri(final String dataSourceId, final String presetName) {
        return UriBuilder.fromPath(PATH).path(DIGITAL_PRESET_PATH).build(dataSourceId, presetName);
    }

    /**
     * Link target for triggering a named analog preset; it is also put in the links of every
     * single preset.
     */
    public static URI createTriggerUri(final String deviceId, final String dataSourceId, final String ptzPresetName) {

        return UriBuilder.fromPath(PATH).path(DEVICE_AND_DATASOURCE_NAME_PTZ_PRESET_NAME_TRIGGER).build(deviceId, dataSourceId, ptzPresetName);
    }

    /**
     * Takes the preset name first, unlike the static helpers; for ("p1", "d1", "s1") it appends
     * segments to give /system/ptz_presets/d1/s1/p1, the same shape as createPtzPresetUri.
     */
    private URI buildPtzPresetUri(String presetName, String deviceId, String dataSourceId) {
        URI resource = UriBuilder.fromPath(PATH)
                .path(deviceId)
                .path(dataSourceId)
                .path(presetName)
                .build();
        return resource;
    }

    /**
     * Yields the same URL as createPtzPresetUri, because both templates are equal.
     */
    public static URI createDeleteUri(final String deviceId, final String dataSourceId, final String ptzPresetName) {
        return UriBuilder.fromPath(PATH).path(DEVICE_AND_DATASOURCE_NAME_PTZ_PRESET_NAME_DELETE_PRESET).build(deviceId, dataSourceId, ptzPresetName);
    }

    public static URI createRepositionUri(final String deviceId, final String dataSourceId, final String ptzPresetName) {
        return UriBuilder.fromPath(PATH).path(DEVICE_AND_DATASOURCE_NAME_PTZ_PRESET_NAME_REPOSITION).build(deviceId, dataSourceId, ptzPresetName);
    }

    @Inject
    protected void setDriverManager(DriverManager driverManager) {
        this.driverManagerRef = driverManager;
    }

    @Inject
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }

    @Inject
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Inject
    public void bindDigitalPtzPresetTranslator(DigitalPtzPresetTranslator translator) {
        this.translator = translator;
    }

    @Inject
    public void bindPtzLockHandler(PtzLockHandler ptzLockHandler) {
        this.ptzLockHandler = ptzLockHandler;
    }

    @Inject
    public void bindEventReporting(EventReporting eventReporting) {
        this.eventReporting = eventReporting;
    }

    @Inject
    public void bindPagingHandler(PagingHandler pagingHandler) {
        this.pagingHandler = pagingHandler;
    }
    
    @Inject
    public void bindPtzPatternsAndPresetsPrefetch(PtzPatternsAndPresetsPrefetch presetCache) {
        this.presetCache = presetCache;
    }
    
    /**
     * Binds the paging factory to finalizeCollection and the injected paging handler, so it must
     * run after injection and before any collection request.
     */
    @Activate
    public void start() {
        pagingFactory = SimplePagingSessionFactory.<PtzPreset>builder(this::finalizeCollection)
                .withSessionManager(pagingHandler)
                .build();
    }
    
    /**
     * Paging callback that wraps one page of presets, its header and the collection links into a
     * PtzPresets result.
     */
    private PtzPresets finalizeCollection(List<PtzPreset> patterns, CollectionHeader header, Object links) {
        PtzPresets.Builder builder = PtzPresets.builder()
                .addPtzPresets(patterns)
                .collectionHeader(header);
        // The links arrive untyped; getPtzPresets passes the map from
        // buildLinksForPresetsCollection, and anything that is not a map would fail this cast with
        // a ClassCastException.
        builder.addLinks((Map<SerenityRelationEnum, URI>)links);
        return builder.build();
    }

    /**
     * Lists analog presets first, when the camera supports them, then digital presets, attaches
     * the analog index limit, applies the request's filter and returns the first page.
     */
    @GET
    @Path(DEVICE_AND_DATASOURCE_NAME)
    @Produces(RESOURCE_JSON)
    public Object getPtzPresets(@PathParam("device_id") final String deviceId, @PathParam("data_source_id") final String dataSourceId, @Context UriInfo uri) {

        // Check authorization
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.PTZ_PRESET, dataSourceId, CrudOperationEnum.READ));

        LOG.debug("Request for PtzPresets {}/{}", deviceId, dataSourceId);
        try {
            ImmutableList.Builder<PtzPreset> ptzPresetListBuilder = ImmutableList.builder();

            // Analog presets need a matching camera from the driver manager; its online state is
            // not checked here, since the data comes from presetCache.
            if (supportsAnalogPtzPresets(deviceId, dataSourceId)) {
                ptzPresetListBuilder.addAll(getListOfAnalogPresets(deviceId, dataSourceId));
            }
            // Digital presets come only from the data store, so they are listed even when no
            // matching camera is found.
            ptzPresetListBuilder.addAll(getListOfDigitalPresets(deviceId, dataSourceId));
            List<PtzPreset> ptzPresetList = ptzPresetListBuilder.build();
            
            CollectionLimits.Builder collectionLimitsBuilder = CollectionLimits.builder();
            // The range is read only when the camera has create capability and is online;
            // otherwise the collection carries no index limit.
            if (supportCreatePreset(deviceId, dataSourceId)) {
                // Only reached when creation is supported. The range is read only from an online
                // camera, so an offline camera with that capability publishes no index limit.
                Range<Integer> analogPresetIndexRange = getCameraDevice(deviceId, dataSourceId)
                        .filter(CameraDevice::isOnline)
                        .flatMap(camera -> camera.getPTZController().getPresetIndexRange())
                        .orElse(null);
                // The Guava Range endpoints throw if a side is unbounded, and the generic catch
                // below would turn that into CAMERA_UNAVAILABLE; a camera range of [1..255] gives
                // an index limit with min 1 and max 255.
                if (analogPresetIndexRange != null) {
                    LimitInteger indexRangeLimit = LimitInteger.builder()
                            .fieldName("index")
                            .min(analogPresetIndexRange.lowerEndpoint())
                            .max(analogPresetIndexRange.upperEndpoint())
                            .build();
                    // The limit is published for the NEW_PTZ_PRESET type, describing valid input
                    // for createPreset rather than the listed presets.
                    collectionLimitsBuilder.addLimit(ResourceTypeEnum.NEW_PTZ_PRESET, "index", indexRangeLimit);
                }
            }
            
            // The filter instance depends on the request URI and the current user, so it is built
            // per request.
            UltraFilter<PtzPreset, PtzPreset>.Instance filter = filterFactory.newInstance(uri, auth.getContextUser());
            // Filtering runs after analog and digital presets are merged, so query conditions
            // apply to both kinds alike.
            ptzPresetList = filter.process(ptzPresetList.stream()).collect(Collectors.toList());
            
            // The count from the filter goes in with the filtered list; the collection links are
            // computed fresh for each request.
            return pagingFactory.getFirstPage(filter.getCount(), ptzPresetList, collectionLimitsBuilder.build(), buildLinksForPresetsCollection(deviceId, dataSourceId));
        } catch (UnAuthorizedException ex) {
            LOG.info("Camera {} has invalid credentials", deviceId);
            return buildErrorResponse(NOT_READY_UNAUTHENTICATED);
        } catch (final Exception ex) {
            LOG.warn("Caught exception while getting PTZ Presets for {} on {}", dataSourceId, deviceId, ex);
            return buildErrorResponse(CAMERA_UNAVAILABLE, "Failed to communicate with camera");
        }
    }

    /**
     * True only when getCameraDevice returns a camera and that camera lists GET_PTZ_PRESETS; the
     * camera's online state is not considered.
     */
    private boolean supportsAnalogPtzPresets(final String deviceId, final String dataSourceId) {

        // Presets are available if we can talk with trigger ptz presets and get preset data
        CameraDevice cameraDevice = getCameraDevice(deviceId, dataSourceId).orElse(null);
        if (cameraDevice != null) {
            return cameraDevice.getCapabilities().contains(Capabilities.GET_PTZ_PRESETS);
        }
        return false;
    }

    /**
     * Reads the preset list from the camera's PTZ controller rather than presetCache, and returns
     * the first preset whose id equals the requested name.
     */
    @GET
    @Path(DEVICE_AND_DATASOURCE_NAME_PTZ_PRESET_NAME)
    @Produces(RESOURCE_JSON)
    public Object getPtzPreset(@PathParam("device_id") final String deviceId,
                               @PathParam("data_source_id") final String dataSourceId,
                               @PathParam("present_name") final String presetName) {

        // Check authorization
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.PTZ_PRESET, dataSourceId, CrudOperationEnum.READ));
        
        LOG.debug("Request for PtzPreset {}/{}", deviceId, dataSourceId);
        // Called outside the try, so a missing or offline camera propagates as
        // ServiceUnavailableException and is not turned into an error response.
        CameraDevice cameraDevice = getCameraDeviceIfAvailable(deviceId, dataSourceId);

        try {
            ImmutableList<PTZPreset> ptzPresets = cameraDevice.getPTZController().getPTZPresets();
            for (PTZPreset preset : ptzPresets) {
                // The match is an exact, case-sensitive comparison of the id; unlike the
                // collection, the description is passed through without a fallback to the name.
                if (presetName.equals(preset.getId())) {
                    String name = preset.getId();
                    ImmutableMap<SerenityRelationEnum, URI> links = buildLinksForSinglePreset(deviceId, dataSourceId, preset);
                    PtzPreset ptzPreset = PtzPreset.builder().name(name)
                            .index(preset.getIndex().orElse(null))
                            .description(preset.getDescription())
                            .systemId(getSystemId())
                            .addLinks(links)
                            .build();
                    return ptzPreset;
                }
            }
            // No match gives a plain-text 404 body, not a structured error response.
            return Response.status(404).entity("No such preset").build();
        } catch (UnAuthorizedException ex) {
            LOG.info("Camera {} has invalid credentials", deviceId);
            return buildErrorResponse(NOT_READY_UNAUTHENTICATED);
        } catch (Exception ex) {
            LOG.warn("Caught exception while getting PTZ Preset for {} on {}", dataSourceId, deviceId, ex);
            return buildErrorResponse(CAMERA_UNAVAILABLE, "Failed to communicate with camera");
        }
    }

    /**
     * Triggers an analog preset by name; it needs UPDATE permission, a VXPRO or VXS license and a
     * passing lock check before the camera is touched.
     */
    @POST
    @Path(DEVICE_AND_DATASOURCE_NAME_PTZ_PRESET_NAME_TRIGGER)
    @Consumes(RESOURCE_JSON)
    public Response postTrigger(@PathParam("device_id") final String deviceId,
                                @PathParam("data_source_id") final String dataSourceId,
                                @PathParam("present_name") final String presetName) {
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.PTZ_PRESET, dataSourceId, CrudOperationEnum.UPDATE));
        Preconditions.checkLicense(LicensingGuard.check(ProductInformation.ProductType.VXPRO, ProductInformation.ProductType.VXS));

        // Runs before any preset lookup, so the lock is checked even when the preset turns out not
        // to exist.
        this.ptzLockHandler.checkLock(dataSourceId, deviceId);

        try {
            // Uses the cached preset list, so no online check is made here; a failure in the cache
            // or in trigger() ends as OPERATION_FAILED.
            List<PTZPreset> ptzPresets = this.presetCache.getPresets(deviceId, dataSourceId);
            for (PTZPreset preset : ptzPresets) {
                if (presetName.equals(preset.getId())) {
                    preset.trigger();
                    // Reported only after trigger() returns without throwing; the event carries
                    // the data source and the preset name.
                    this.eventReporting.report(SYSTEM_PTZ_PRESET_TRIGGERED,
                            ImmutableMap.of(EventPropertyKey.DATA_SOURCE_ID, dataSourceId,
                                            EventPropertyKey.PTZPRESET_NAME, presetName));
                    return Response.noContent().build();
                }
            }
            return Response.status(404).entity("No such preset").build();
        } catch (UnAuthorizedException ex) {
            LOG.info("Camera {} has invalid credentials", deviceId);
            return buildErrorResponse(NOT_READY_UNAUTHENTICATED);
        } catch (final Exception ex) {
            LOG.warn("Caught exception while triggering PTZ Preset {} for {} on {}", presetName, dataSourceId, deviceId, ex);
            return buildErrorResponse(OPERATION_FAILED, "Failed to communicate with camera");
        }
    }

    /**
     * Triggers an analog preset by the index in the request body instead of by name; a null body
     * is rejected with BadRequest.
     */
    @POST
    @Path(DEVICE_AND_DATASOURCE_NAME_TRIGGER_PRESET)
    @Consumes(RESOURCE_JSON)
    public Response postTriggerPreset(@PathParam("device_id") final String deviceId,
                                      @PathParam("data_source_id") final String dataSourceId,
                                      final ResourceInteger presetIndex) {

        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.PTZ_PRESET, dataSourceId, CrudOperationEnum.UPDATE));
        Preconditions.checkNotNull(presetIndex, BadRequest, "Must provide a ResourceInteger");
        Preconditions.checkLicense(LicensingGuard.check(ProductInformation.ProductType.VXPRO, ProductInformation.ProductType.VXS));

        this.ptzLockHandler.checkLock(dataSourceId, deviceId);

        // Outside the try, so an unavailable camera propagates as ServiceUnavailableException.
        CameraDevice cameraDevice = getCameraDeviceIfAvailable(deviceId, dataSourceId);

        try {
            cameraDevice.getPTZController().triggerPresetByIndex(presetIndex.getValue());
            // Unlike the trigger by name, this event records only the data source id.
            this.eventReporting.report(SYSTEM_PTZ_PRESET_TRIGGERED, EventPropertyKey.DATA_SOURCE_ID, dataSourceId);
            return Response.noContent().build();
        } catch (NoSuchPresetException e) {
            return ErrorResponse.buildErrorResponse(SerenityCode.INVALID_VALUE);
        } catch (UnAuthorizedException ex) {
            LOG.info("Camera {} has invalid credentials", deviceId);
            return buildErrorResponse(NOT_READY_UNAUTHENTICATED);
        } catch (final Exception ex) {
            LOG.warn("Caught exception while triggering PTZ Preset {} for {} on {}", presetIndex, dataSourceId, deviceId, ex);
            return buildErrorResponse(OPERATION_FAILED, "Failed to communicate with camera");
        }
    }

    /**
     * Validates the body and stores a new digital preset under the lowest free positive index; the
     * index is shared with the camera's analog presets, so the two kinds never get the same
     * number.
     */
    @POST
    @Path(ADD_DIGITAL_PRESET_PATH)
    @Consumes(RESOURCE_JSON)
    public Response addDigitalPtzPreset(@PathParam("device_id") final String deviceId, @PathParam("data_source_id") final String dataSourceId, final NewDigitalPtzPreset digitalPtz) {

        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.PTZ_PRESET, dataSourceId, CrudOperationEnum.CREATE));
        Preconditions.checkNotNull(digitalPtz, BadRequest, "Must provide a NewDigitalPtzPreset");
        // Names are limited to 64 characters, and the position must pass the translator's limits
        // check before any database work starts.
        Preconditions.checkLength(digitalPtz.getName(), 64, "name");
        Preconditions.checkCondition(DigitalPtzPresetTranslator.isWithinLimits(digitalPtz), BadRequest, "Must provide a valid position");

        // The transaction is closed by try-with-resources; a check that throws before
        // commitAndClose leaves it closed without a commit.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // An unknown data source id is reported as NotFound.
            DataSourceInfo ds = checkIsPresent(dataStore.getById(DataSourceInfo.class, dataSourceId), NotFound);

            List<DigitalPtzPresetInfo> allPresets = dataStore.readAll(DigitalPtzPresetInfo.class, DigitalPtzPresetInfo.Field.DATA_SOURCE.isEqualTo(ds));
            // Names must be unique per data source; the exact String.equals comparison means names
            // that differ only in case do not conflict.
            checkCondition(allPresets.stream().map(DigitalPtzPresetInfo::getName).noneMatch(name -> name.equals(digitalPtz.getName())), serenityErrorThrower(SerenityCode.CONFLICT, "name"), "Preset already exists");

            // The stream is lazy and is consumed only once, when the index is computed below.
            Stream<Integer> indexNumbers = allPresets.stream().map(DigitalPtzPresetInfo::getIndex);
            // Analog indices come from presetCache; presets that report no index are dropped
            // before the merge.
            if (supportsAnalogPtzPresets(deviceId, dataSourceId)) {
                Stream<Integer> analogIndexNumbers = getListOfAnalogPresets(deviceId, dataSourceId).stream()
                        .map(PtzPreset::getIndex)
                        .filter(Optional::isPresent)
                        .map(Optional::get);
                indexNumbers = Stream.concat(indexNumbers, analogIndexNumbers);
            }

            // Values of zero or below are removed and duplicates collapsed before sorting, as
            // getMissingOrNextAvailableIndex needs; digital [1, 3] with analog [2, 5] gives [1, 2,
            // 3, 5] and so index 4.
            int index = getMissingOrNextAvailableIndex(indexNumbers.filter(i -> i > 0).distinct().sorted().collect(ImmutableListCollector.create()));

            dataStore.insert(DigitalPtzPresetInfo.builder()
                    .description(digitalPtz.getDescription().orElse(null))
                    .name(digitalPtz.getName())
                    .dataSource(ds)
                    .index(index)
                    .x(digitalPtz.getX())
                    .y(digitalPtz.getY())
                    .z(digitalPtz.getZ())
                    .build());

            // Commit happens before the event and the 201 response, so the event is reported only
            // once the row is written.
            tx.commitAndClose();

            this.eventReporting.report(InternalSituationTypeEnum.ADMIN_PTZ_PRESET_ADDED, EventPropertyKey.DATA_SOURCE_ID, dataSourceId);
            return Response.created(createDigitalPresetUri(dataSourceId, digitalPtz.getName())).build();
        }
    }

    /**
     * Looks up one digital preset by data source id and exact name; the device id plays no part.
     */
    @GET
    @Path(DIGITAL_PRESET_PATH)
    @Produces(RESOURCE_JSON)
    public PtzPreset getDigitalPtzPreset(@PathParam("data_source_id") final String dataSourceId,
            @PathParam("present_name") final String presetName) {
        // Check authorization
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.PTZ_PRESET,
                dataSourceId, CrudOperationEnum.READ));

        LOG.debug("Request for digital PtzPreset {}", dataSourceId);

        Query<DigitalPtzPresetInfo> query = Query.and(
                DigitalPtzPresetInfo.Field.DATA_SOURCE.join(DataSourceInfo.Field.ID.isEqualTo(dataSourceId)),
                DigitalPtzPresetInfo.Field.NAME.isEqualTo(presetName));
        // An empty result from either the query or the translator leads to NotFound.
        return checkIsPresent(dataStore.readOne(DigitalPtzPresetInfo.class, query).flatMap(translator::translate), NotFound);
    }

    /**
     * Removes the named digital preset of a data source; the response is 204 whether or not a row
     * matched.
     */
    @DELETE
    @Path(DIGITAL_PRESET_PATH)
    public Response deleteDigitalPreset(@PathParam("data_source_id") final String dataSourceId,
                                        @PathParam("present_name") final String presetName) {

        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.PTZ_PRESET, dataSourceId, CrudOperationEnum.DELETE));

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // Here an unknown data source is reported as BadRequest, whereas addDigitalPtzPreset
            // reports NotFound.
            DataSourceInfo ds = checkIsPresent(dataStore.getById(DataSourceInfo.class, dataSourceId), BadRequest);
            Query<DigitalPtzPresetInfo> filter = Query.and(DigitalPtzPresetInfo.Field.DATA_SOURCE.isEqualTo(ds),
                    DigitalPtzPresetInfo.Field.NAME.isEqualTo(presetName));

            // Commit and the event happen only when at least one row was removed; with zero
            // matches the transaction is closed without a commit.
            if (dataStore.removeAll(DigitalPtzPresetInfo.class, filter) > 0) {
                tx.commitAndClose();

                this.eventReporting.report(InternalSituationTypeEnum.ADMIN_PTZ_PRESET_REMOVED, EventPropertyKey.DATA_SOURCE_ID, dataSourceId);
            }
        }

        return Response.noContent().build();
    }

    /**
     * Creates an analog preset on the camera at the requested index; the body and its index are
     * checked before authorization, and the camera must be online.
     */
    @POST
    @Path(DEVICE_AND_DATASOURCE_NAME_ADD_PRESET)
    @Consumes(RESOURCE_JSON)
    public Response createPreset(@PathParam("device_id") final String deviceId, @PathParam("data_source_id") final String dataSourceId, final NewPtzPreset newPtzPreset) {
        Preconditions.checkNotNull(newPtzPreset, BadRequest, "Must provide a NewPtzPreset");
        LOG.debug("New preset: {}", newPtzPreset);
        // A body without an index is rejected as INVALID_VALUE on the "index" field.
        Integer presetIndex = checkIsPresent(newPtzPreset.getIndex(), serenityErrorThrower(SerenityCode.INVALID_VALUE, "index"));

        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.PTZ_PRESET, dataSourceId, CrudOperationEnum.CREATE));
        CameraDevice cameraDevice = getCameraDeviceIfAvailable(deviceId, dataSourceId);

        // Outside the try, so a failure in reading the range is not mapped to an error response;
        // with no range reported, any index is sent to the camera.
        Range<Integer> analogPresetIndexRange = cameraDevice.getPTZController().getPresetIndexRange().orElse(null);
        if (analogPresetIndexRange != null) {
            // With a camera range of [1..8], index 9 fails this check on the "index" field before
            // the camera is asked to create anything.
            Preconditions.checkValid(analogPresetIndexRange.contains(presetIndex), "index");
        }

        try {
            // The camera returns the new preset's name, which becomes the last segment of the
            // Location URI.
            String presetName = cameraDevice.getPTZController().createPreset(presetIndex);
            this.eventReporting.report(InternalSituationTypeEnum.ADMIN_PTZ_PRESET_ADDED, EventPropertyKey.DATA_SOURCE_ID, dataSourceId);
            // Invalidation comes after a successful create, so later listings and triggers by name
            // see the new preset.
            this.presetCache.invalidate(dataSourceId);
            return Response.created(buildPtzPresetUri(presetName, deviceId, dataSourceId)).build();
        } catch (UnAuthorizedException ex) {
            LOG.info("Camera {} has invalid credentials", deviceId);
            return buildErrorResponse(NOT_READY_UNAUTHENTICATED);
        } catch (PresetIndexConflictException ex) {
            return buildErrorResponse(CONFLICT, "A preset already exists with the given index");
        } catch (final Exception ex) {
            LOG.warn("Caught exception while creating PTZ Preset {} for {} on {}", presetIndex, dataSourceId, deviceId, ex);
            return buildErrorResponse(OPERATION_FAILED, "Failed to communicate with camera");
        }
    }

    /**
     * Deletes an analog preset on an online camera by name, then reports the event and invalidates
     * the cached list for the data source.
     */
    @DELETE
    @Path(DEVICE_AND_DATASOURCE_NAME_PTZ_PRESET_NAME_DELETE_PRESET)
    @Consumes(RESOURCE_JSON)
    public Response deletePreset(@PathParam("device_id") final String deviceId, @PathParam("data_source_id") final String dataSourceId,
            @PathParam("present_name") final String presetName) {

        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.PTZ_PRESET, dataSourceId, CrudOperationEnum.DELETE));
        CameraDevice cameraDevice = getCameraDeviceIfAvailable(deviceId, dataSourceId);

        try {
            cameraDevice.getPTZController().deletePreset(presetName);
            this.eventReporting.report(InternalSituationTypeEnum.ADMIN_PTZ_PRESET_REMOVED, EventPropertyKey.DATA_SOURCE_ID, dataSourceId);
            this.presetCache.invalidate(dataSourceId);
            return Response.noContent().build();
        } catch (UnAuthorizedException ex) {
            LOG.info("Camera {} has invalid credentials", deviceId);
            return buildErrorResponse(NOT_READY_UNAUTHENTICATED);
        } catch (final Exception ex) {
            LOG.warn("Caught exception while deleting PTZ Preset {} for {} on {}", presetName, dataSourceId, deviceId, ex);
            return buildErrorResponse(OPERATION_FAILED, "Failed to communicate with camera");
        }
    }

    /**
     * Asks an online camera to reposition the named preset; no event is reported and presetCache
     * is not invalidated.
     */
    @POST
    @Path(DEVICE_AND_DATASOURCE_NAME_PTZ_PRESET_NAME_REPOSITION)
    @Consumes(RESOURCE_JSON)
    public Response reposition(@PathParam("device_id") final String deviceId, @PathParam("data_source_id") final String dataSourceId,
                               @PathParam("present_name") final String presetName) {

        // A null name is reported as NotFound, before the permission check.
        Preconditions.checkNotNull(presetName, NotFound, "This field is required but was not set");
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.PTZ_PRESET, dataSourceId, CrudOperationEnum.UPDATE));
        CameraDevice cameraDevice = getCameraDeviceIfAvailable(deviceId, dataSourceId);

        try {
            cameraDevice.getPTZController().repositionPreset(presetName);
            return Response.noContent().build();
        } catch (UnAuthorizedException ex) {
            LOG.info("Camera {} has invalid credentials", deviceId);
            return buildErrorResponse(NOT_READY_UNAUTHENTICATED);
        } catch (final Exception ex) {
            LOG.warn("Caught exception while creating PTZ Preset {} for {} on {}", presetName, dataSourceId, deviceId, ex);
            return buildErrorResponse(OPERATION_FAILED, "Failed to communicate with camera");
        }
    }

    /**
     * SELF and TRIGGER links are always present; DELETE and REPOSITION appear only for presets
     * that are not built in, when the camera has that capability and the user holds the matching
     * permission.
     */
    private ImmutableMap<SerenityRelationEnum, URI> buildLinksForSinglePreset(final String deviceId, final String dataSourceId, final PTZPreset ptzPreset) {
        ImmutableMap.Builder<SerenityRelationEnum, URI> links = SerenityLinks.builder();
        final String ptzPresetId = ptzPreset.getId();
        links.put(SELF, UriBuilder.fromPath(PATH).path(DEVICE_AND_DATASOURCE_NAME_PTZ_PRESET_NAME).build(deviceId, dataSourceId, ptzPresetId))
                .put(MELDAVIK_REL_TRIGGER, createTriggerUri(deviceId, dataSourceId, ptzPresetId));
        // Each support check does its own camera lookup, so a listing of n presets can query the
        // driver manager up to two times per preset.
        if (!ptzPreset.isBuiltIn() && supportDeletePreset(deviceId, dataSourceId)) {
            links.put(MELDAVIK_REL_DELETE, UriBuilder.fromPath(PATH).path(DEVICE_AND_DATASOURCE_NAME_PTZ_PRESET_NAME).build(deviceId, dataSourceId, ptzPresetId)).build();
        }
        if (!ptzPreset.isBuiltIn() && supportRepositionPreset(deviceId, dataSourceId)) {
            links.put(MELDAVIK_REL_REPOSITION, UriBuilder.fromPath(PATH).path(DEVICE_AND_DATASOURCE_NAME_PTZ_PRESET_NAME_REPOSITION).build(deviceId, dataSourceId, ptzPresetId)).build();
        }

        return links.build();
    }

    /**
     * The trigger-by-index link depends on analog support; both add links need CREATE permission,
     * and the digital one needs nothing more.
     */
    private ImmutableMap<SerenityRelationEnum, URI> buildLinksForPresetsCollection(String deviceId, String dataSourceId) {
        ImmutableMap.Builder<SerenityRelationEnum, URI> builder = SerenityLinks.builder();
        if(supportsAnalogPtzPresets(deviceId, dataSourceId)) {
            builder.put(SerenityRelationEnum.MELDAVIK_REL_TRIGGER_PRESET,
                        UriBuilder.fromPath(PATH).path(DEVICE_AND_DATASOURCE_NAME_TRIGGER_PRESET).build(deviceId, dataSourceId));
        }
        if (auth.isPermissible(ResourceTypeEnum.PTZ_PRESET, dataSourceId, CrudOperationEnum.CREATE)) {
            if (supportCreatePreset(deviceId, dataSourceId)) {
                builder.put(MELDAVIK_REL_ADD_PRESET, UriBuilder.fromPath(PATH).path(DEVICE_AND_DATASOURCE_NAME_ADD_PRESET).build(deviceId, dataSourceId)).build();
            }
            builder.put(MELDAVIK_REL_ADD_DIGITAL_PRESET, UriBuilder.fromPath(PATH).path(ADD_DIGITAL_PRESET_PATH).build(deviceId, dataSourceId));
        }
        return builder.build();
    }

    /**
     * Only capability is checked here; permission is checked by the caller, and the online state
     * is checked by nobody on this path.
     */
    private boolean supportCreatePreset(final String deviceId, final String dataSourceId) {

        Optional<CameraDevice> cameraDevice = getCameraDevice(deviceId, dataSourceId);

        if (cameraDevice.isPresent()) {
            return cameraDevice.get().getCapabilities().contains(Capabilities.PTZ_PRESET_CREATE);
        }
        return false;
    }

    /**
     * Requires both the camera capability and DELETE permission for the data source.
     */
    private boolean supportDeletePreset(final String deviceId, final String dataSourceId) {

        Optional<CameraDevice> cameraDevice = getCameraDevice(deviceId, dataSourceId);

        if (cameraDevice.isPresent()) {
            return cameraDevice.get().getCapabilities().contains(Capabilities.PTZ_PRESET_DELETE) &&
                    auth.isPermissible(ResourceTypeEnum.PTZ_PRESET, dataSourceId, CrudOperationEnum.DELETE);
        }
        return false;
    }

    /**
     * Requires both the camera capability and UPDATE permission for the data source.
     */
    private boolean supportRepositionPreset(final String deviceId, final String dataSourceId) {

        Optional<CameraDevice> cameraDevice = getCameraDevice(deviceId, dataSourceId);

        if (cameraDevice.isPresent()) {
            return cameraDevice.get().getCapabilities().contains(Capabilities.PTZ_PRESET_REPOSITION) &&
                    auth.isPermissible(ResourceTypeEnum.PTZ_PRESET, dataSourceId, CrudOperationEnum.UPDATE);
        }

        return false;
    }

    /**
     * Null or empty ids are rejected with NotFound; a camera found by the driver manager is kept
     * only when it has both GET_PTZ_PRESETS and TRIGGER_PTZ_PRESETS, otherwise the result is
     * empty.
     */
    private Optional<CameraDevice> getCameraDevice(String deviceId, String dataSourceId) {

        checkCondition(!Strings.isNullOrEmpty(dataSourceId), NotFound, "Invalid Datasource");
        checkCondition(!Strings.isNullOrEmpty(deviceId), NotFound, "Invalid Device");

        // Presets are available if we can talk with trigger ptz presets and get preset data
        Set<Capabilities> basicPresetsCapabilities = EnumSet.of(Capabilities.GET_PTZ_PRESETS, Capabilities.TRIGGER_PTZ_PRESETS);

        // The driver manager takes the data source id first and the device id second, the reverse
        // of this method's parameters.
        return driverManagerRef.getCameraByIds(dataSourceId, deviceId)
                .filter(camera -> camera.getCapabilities().containsAll(basicPresetsCapabilities));
    }

    /**
     * A camera that is missing, lacks the basic preset capabilities or is offline ends in
     * ServiceUnavailableException.
     */
    private CameraDevice getCameraDeviceIfAvailable(String deviceId, String dataSourceId) {
        return getCameraDevice(deviceId, dataSourceId)
            .filter(CameraDevice::isOnline)
            .orElseThrow(ServiceUnavailableException::new);
    }

    /**
     * Preset frequently get deleted and created. Therefore there can be missing indexes between 0
     * and max index number.
     *
     * This method returns a missing index or the next index.
     */
    private static int getMissingOrNextAvailableIndex(List<Integer> allIndices) {
        // No index in use yet gives 1, the first preset index.
        if (allIndices.size() == 0) {
            return 1;
        }

        // This algorithm "cheats" and expects the indices to be in ascending order.
        // That makes it a lot nicer to find the next missing index
        for (int i = 0; i < allIndices.size(); i++) {
            // Expects distinct positive indices in ascending order: for [1, 2, 4] position 2
            // expects 3, finds 4 and returns 3, while [1, 2, 3] has no gap and falls through to 4.
            int value = i + 1;
            if (value != allIndices.get(i)) {
                return value;
            }
        }

        // Unable to find a missing index, return the next increment
        return allIndices.size() + 1;
    }

    /**
     * Builds analog PtzPreset values from presetCache, one per camera preset, in the order the
     * cache returns them.
     */
    private ImmutableList<PtzPreset> getListOfAnalogPresets(final String deviceId, final String dataSourceId) {
        List<PTZPreset> ptzPresets = presetCache.getPresets(deviceId, dataSourceId);

        ImmutableList.Builder<PtzPreset> ptzPresetListBuilder = ImmutableList.builder();

        LOG.debug("Found {} non digital presets", ptzPresets.size());
        for (PTZPreset preset : ptzPresets) {
            String name = preset.getId();
            String description = preset.getDescription();
            ImmutableMap<SerenityRelationEnum, URI> links = buildLinksForSinglePreset(deviceId, dataSourceId, preset);
            // A null or empty description falls back to the preset id, so a preset with id "Home"
            // and no description is shown with description "Home".
            PtzPreset ptzPreset = PtzPreset.builder().name(name)
                    .index(preset.getIndex().orElse(null))
                    .description(Strings.isNullOrEmpty(description) ? name : description)
                    .systemId(getSystemId())
                    .addLinks(links)
                    .build();
            ptzPresetListBuilder.add(ptzPreset);
        }

        return ptzPresetListBuilder.build();
    }

    /**
     * Reads all digital presets whose data source id matches and translates them; deviceId is not
     * used in the query.
     */
    private ImmutableList<PtzPreset> getListOfDigitalPresets(final String deviceId, final String dataSourceId) {
        Operation<DigitalPtzPresetInfo> filter = DigitalPtzPresetInfo.Field.DATA_SOURCE.join(DataSourceInfo.Field.ID.isEqualTo(dataSourceId));
        List<DigitalPtzPresetInfo> digitalPresets = dataStore.readAll(DigitalPtzPresetInfo.class, filter);

        LOG.debug("Found {} digital presets", digitalPresets.size());
        return translator.translate(digitalPresets.stream())
                .collect(ImmutableListCollector.create());
    }
}
