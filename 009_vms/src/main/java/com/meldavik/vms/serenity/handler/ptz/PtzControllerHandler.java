/*
 * Serves the REST resource for one camera data source's pan, tilt, zoom, focus and iris control,
 * addressed by a device id and data source id pair. Reads go through getPtzControllerFromCached.
 * It looks the camera up through the driver manager and builds the resource from the capabilities
 * the camera reports. It fills values from per-field Guava caches keyed by the (deviceId,
 * dataSourceId) pair. Writes through the PATCH and view-object POST endpoints check authorization,
 * licence and the PTZ lock before contacting the camera. They then invalidate the cache entries
 * the command could have changed, so the next read goes back to the camera.
 */
package com.meldavik.vms.serenity.handler.ptz;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.FocusIrisController;
import com.meldavik.camera.driver.api.LimitPair;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.PTZLimits;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.ErrorResponse;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.types.LimitInteger;
import com.meldavik.vms.serenity.types.PtzController;
import com.meldavik.vms.serenity.types.PtzViewObject;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityLinks;
import com.meldavik.vms.serenity.types.SerenityResource;

import java.net.URI;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST handler for the PTZ controller resource of a camera data source.
 */
@Path(PtzControllerHandler.PATH)
@Authorized(ResourceTypeEnum.PTZ_CONTROLLER)
@Component(immediate = true)
public class PtzControllerHandler implements RestSingleton {
    /**
     * Base path of the resource; createUri and the other URI helpers append the device id and data
     * source id below it.
     */
    public static final String PATH = "/system/ptz_controller";

    /**
     * UriBuilder.build fills these placeholders in order of appearance, device id first, so
     * createMinimalPtzControllerUri("d1", "s1") yields /system/ptz_controller/minimal/d1/s1.
     */
    private static final String DEVICE_AND_DATASOURCE_ID_MINIMAL_CONTROLLER = "/minimal/{device_id}/{data_source_id}";

    private static final Logger LOG = LoggerFactory.getLogger(PtzControllerHandler.class);

    /**
     * Filled the same way as the minimal template, so ("d1", "s1") yields
     * /system/ptz_controller/d1/s1/view_object, the path postViewObject listens on.
     */
    private static final String DEVICE_AND_DATASOURCE_ID_VIEW_OBJECT = "/{device_id}/{data_source_id}/view_object";

    /**
     * Capabilities that enable the PTZ section of the read resource; one match with the camera's
     * set is enough. No GET_* capability is in this set, so read-only capabilities alone never
     * enable the section.
     */
    private static final Set<Capabilities> ptzCapabilities = ImmutableSet
            .of(Capabilities.SET_PAN_TILT_VELOCITY,
                    Capabilities.SET_POSITION,
                    Capabilities.SET_ZOOM_VELOCITY,
                    Capabilities.TRIGGER_PTZ_PATTERNS,
                    Capabilities.TRIGGER_PTZ_PRESETS);
    /**
     * Capabilities that enable the focus and iris section on read; as with the PTZ set, only
     * setting capabilities count.
     */
    private static final Set<Capabilities> focusIrisCapabilities = ImmutableSet
            .of(Capabilities.SET_FOCUS_POSITION,
                    Capabilities.SET_FOCUS_VELOCITY,
                    Capabilities.SET_IRIS_POSITION,
                    Capabilities.SET_IRIS_VELOCITY);

    /**
     * Union view of both sets; a camera sharing none of these with its reported capabilities is
     * rejected with 503 on read. Both inputs are immutable, so the view never changes.
     */
    private static final Set<Capabilities> allCapabilities = Sets.union(ptzCapabilities, focusIrisCapabilities);

    /**
     * Set by Declarative Services through setDriverManager; getCameraDevice is its only user.
     */
    private DriverManager driverManagerRef;

    /**
     * Each cache maps the (deviceId, dataSourceId) pair to one value loaded from the camera by the
     * matching getter below, and drops it a fixed time after loading. Position expires after 500
     * ms because it changes while the camera moves, and the write paths also invalidate it
     * explicitly. Guava caches do not store nulls, so a loader returning null makes get fail
     * instead of caching it.
     */
    private LoadingCache<Pair<String, String>, PTZPosition> positionCache = cacheFor(key -> getPtzPosition(key), 500, TimeUnit.MILLISECONDS);
    /**
     * Limits are kept for 5 minutes. The read path publishes them, and PATCH validates x, y and z
     * against this same entry, so a limit change on the camera can take up to that long to be
     * seen.
     */
    private LoadingCache<Pair<String, String>, PTZLimits> posLimitsCache = cacheFor(key -> getPositionLimits(key), 5, TimeUnit.MINUTES);
    /**
     * Pan, tilt and zoom velocities live 2 seconds; a PATCH with any velocity field invalidates
     * all three along with the position.
     */
    private LoadingCache<Pair<String, String>, Integer> vxCache = cacheFor(key -> getVx(key), 2, TimeUnit.SECONDS);
    private LoadingCache<Pair<String, String>, Integer> vyCache = cacheFor(key -> getVy(key), 2, TimeUnit.SECONDS);
    private LoadingCache<Pair<String, String>, Integer> vzCache = cacheFor(key -> getVz(key), 2, TimeUnit.SECONDS);
    private LoadingCache<Pair<String, String>, PTZLimits> velLimitsCache = cacheFor(key -> getVelocityLimits(key), 5, TimeUnit.MINUTES);
    /**
     * Focus and iris velocity limits live 5 minutes like the PTZ limits and feed only the vfocus
     * and viris limit entries on read.
     */
    private LoadingCache<Pair<String, String>, LimitPair> focusLimitsCache = cacheFor(key -> getFocusLimits(key), 5, TimeUnit.MINUTES);
    /**
     * Focus and iris velocities live 5 seconds; each is invalidated on its own when PATCH sets it.
     */
    private LoadingCache<Pair<String, String>, Integer> vfCache = cacheFor(key -> getVf(key), 5, TimeUnit.SECONDS);
    private LoadingCache<Pair<String, String>, LimitPair> irisLimitsCache = cacheFor(key -> getIrisLimits(key), 5, TimeUnit.MINUTES);
    private LoadingCache<Pair<String, String>, Integer> viCache = cacheFor(key -> getVi(key), 5, TimeUnit.SECONDS);
    private Authorization auth;
    /**
     * Supplies the locked flag on read and is asked by checkLock before each write.
     */
    private PtzLockHandler lockHandler;

    /**
     * Builds a cache whose loader calls provider on a miss. Entries expire the given time after
     * being written, not after last access, so a frequently read value is still reloaded on
     * schedule. CacheLoader.from adapts the Guava Function that the lambdas in the field
     * initialisers implement.
     */
    private <T> LoadingCache<Pair<String, String>, T> cacheFor(Function<Pair<String, String>, T> provider, int time,
                                                               TimeUnit unit) {
        return CacheBuilder.newBuilder()
                .expireAfterWrite(time, unit)
                .build(CacheLoader.from(provider));
    }

    /**
     * Appends each id as its own path segment, giving /system/ptz_controller/d1/s1 for ("d1",
     * "s1"), the same shape the GET and PATCH endpoints match; used for the SELF and EDIT links.
     */
    public static URI createUri(String deviceId, String dataSourceId) {
        return UriBuilder.fromUri(PATH).path(deviceId).path(dataSourceId).build();
    }

    private static URI createViewObjectUri(String deviceId, String dataSourceId) {
        return UriBuilder.fromUri(PATH).path(DEVICE_AND_DATASOURCE_ID_VIEW_OBJECT).build(deviceId, dataSourceId);
    }

    public static URI createMinimalPtzControllerUri(String deviceId, String dataSourceId) {
    	return UriBuilder.fromUri(PATH).path(DEVICE_AND_DATASOURCE_ID_MINIMAL_CONTROLLER).build(deviceId, dataSourceId);
    }
    
    /**
     * Declarative Services calls these bind methods to inject collaborators; the endpoints rely on
     * all three being set before a request arrives.
     */
    @Reference
    protected void setDriverManager(DriverManager driverManager) {
        this.driverManagerRef = driverManager;
    }

    @Reference
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }

    @Reference
    public void bindLockHandler(PtzLockHandler lockHandler) {
        this.lockHandler = lockHandler;
    }
    
    /**
     * Get the PTZ controller resource of the camera found through the driver manager.
     */
    @GET
    @Path("/{device_id}/{data_source_id}")
    @Produces("application/vnd.meldavik.resource+json")
    public Object getPtzController(@PathParam("device_id") String deviceId,
                                   @PathParam("data_source_id") String dataSourceId) throws ExecutionException {
        // Read permission is decided on the data source id alone; the device id plays no part in
        // it.
        Preconditions.checkAuthorization(this.auth.isPermissible(ResourceTypeEnum.PTZ_CONTROLLER, dataSourceId,
                CrudOperationEnum.READ));
        try {
            // The pair is built device id first; every cache uses this order, so keys built
            // elsewhere in this class must match it.
            return getPtzControllerFromCached(Pair.of(deviceId, dataSourceId));
        } catch (UnAuthorizedException ex) {
            LOG.info("Camera {} has invalid credentials", deviceId);
            return ErrorResponse.buildErrorResponse(SerenityCode.NOT_READY_UNAUTHENTICATED);
        } catch (Exception ex) {
            // A WebApplicationException, such as the ServiceUnavailableException for a camera
            // without PTZ capabilities, is rethrown so JAX-RS maps it to its own status. Anything
            // else is logged and reported as CAMERA_UNAVAILABLE. Guava wraps exceptions thrown
            // inside cache loaders, so those arrive here wrapped and take the CAMERA_UNAVAILABLE
            // branch.
            Throwables.throwIfInstanceOf(ex, WebApplicationException.class);
            LOG.warn("Caught exception while getting PTZ for {} on {}", dataSourceId, deviceId, ex);
            return ErrorResponse.buildErrorResponse(SerenityCode.CAMERA_UNAVAILABLE, "Failed to communicate with camera");
        }
    }

    @GET
    @Path(DEVICE_AND_DATASOURCE_ID_MINIMAL_CONTROLLER)
    @Produces("application/vnd.meldavik.resource+json")
    public PtzController getMinimalPtzController(@PathParam("device_id") String deviceId,
                                   @PathParam("data_source_id") String dataSourceId) throws ExecutionException {
        Preconditions.checkAuthorization(this.auth.isPermissible(ResourceTypeEnum.PTZ_CONTROLLER, dataSourceId,
                CrudOperationEnum.READ));
        // Builds a resource carrying only the presets link. No camera lookup happens, so this
        // answers even when the camera is offline or unknown.
        return PtzController.builder()
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_PTZ_PRESETS, PtzPresetsHandler.createUri(deviceId, dataSourceId))
                .build();
    }
    
    /**
     * Loader for positionCache; like every loader below it goes through getCameraDevice, so the
     * online check also applies to each cache load.
     */
    private PTZPosition getPtzPosition(Pair<String, String> key) {
        CameraDevice cameraDevice = getCameraDevice(key.getLeft(), key.getRight());
        return cameraDevice.getPTZController().getPosition();
    }

    private PTZLimits getPositionLimits(Pair<String, String> key) {
        CameraDevice cameraDevice = getCameraDevice(key.getLeft(), key.getRight());
        return cameraDevice.getPTZController().getPositionLimits();
    }


    private Integer getVx(Pair<String, String> key) {
        CameraDevice cameraDevice = getCameraDevice(key.getLeft(), key.getRight());
        return cameraDevice.getPTZController().getPanVelocity();
    }

    private Integer getVy(Pair<String, String> key) {
        CameraDevice cameraDevice = getCameraDevice(key.getLeft(), key.getRight());
        return cameraDevice.getPTZController().getTiltVelocity();
    }

    private Integer getVz(Pair<String, String> key) {
        CameraDevice cameraDevice = getCameraDevice(key.getLeft(), key.getRight());
        return cameraDevice.getPTZController().getZoomVelocity();
    }

    private PTZLimits getVelocityLimits(Pair<String, String> key) {
        CameraDevice cameraDevice = getCameraDevice(key.getLeft(), key.getRight());
        return cameraDevice.getPTZController().getVelocityLimits();
    }

    /**
     * Loads the focus velocity limits that the read path publishes under the vfocus key.
     */
    private LimitPair getFocusLimits(Pair<String, String> key) {
        CameraDevice cameraDevice = getCameraDevice(key.getLeft(), key.getRight());
        return cameraDevice.getFocusIrisController().getFocusVelocityLimits();
    }

    private Integer getVf(Pair<String, String> key) {
        CameraDevice cameraDevice = getCameraDevice(key.getLeft(), key.getRight());
        return cameraDevice.getFocusIrisController().getFocusVelocity();
    }

    private LimitPair getIrisLimits(Pair<String, String> key) {
        CameraDevice cameraDevice = getCameraDevice(key.getLeft(), key.getRight());
        return cameraDevice.getFocusIrisController().getIrisVelocityLimits();
    }

    private Integer getVi(Pair<String, String> key) {
        CameraDevice cameraDevice = getCameraDevice(key.getLeft(), key.getRight());
        return cameraDevice.getFocusIrisController().getIrisVelocity();
    }

    /**
     * Each field or limit is included only when the capability that makes it meaningful is
     * present, so an absent field means unsupported rather than zero.
     */
    private PtzController getPtzControllerFromCached(Pair<String, String> key) throws ExecutionException {
        CameraDevice cameraDevice = getCameraDevice(key.getLeft(), key.getRight());
        Set<Capabilities> cameraCapabilities = cameraDevice.getCapabilities();
        // For example, a camera reporting only GET_POSITION ends here with 503 even though it
        // could report a position.
        if (Sets.intersection(allCapabilities, cameraCapabilities).size() == 0) {
            LOG.debug("Rejecting ptz req because camera only has {}", cameraCapabilities);
            throw new ServiceUnavailableException();
        }

        String deviceId = key.getLeft();
        String dataSourceId = key.getRight();
        PtzController.Builder ptzControllerBuilder = PtzController.builder();
        ImmutableMap.Builder<String, SerenityResource> limitsBuilder = ImmutableMap.builder();

        ImmutableMap.Builder<SerenityRelationEnum, URI> linksBuilder = SerenityLinks.builder();

        if (Sets.intersection(ptzCapabilities, cameraCapabilities).size() != 0) {
            // PTZ is supported
            if (cameraCapabilities.contains(Capabilities.GET_POSITION)) {
                // Each axis comes back as an optional; an axis the camera does not report is set
                // to null in the resource.
                PTZPosition position = positionCache.get(key);
                ptzControllerBuilder.x(position.getX().orElse(null));
                ptzControllerBuilder.y(position.getY().orElse(null));
                ptzControllerBuilder.z(position.getZ().orElse(null));
            }
            // Position limits are published only when position is settable, since they bound what
            // a PATCH of x, y and z may send.
            if (cameraCapabilities.contains(Capabilities.SET_POSITION)) {
                // Has position limits
                PTZLimits positionLimits = posLimitsCache.get(key);
                limitsBuilder.put("x", LimitInteger.builder()
                        .min(positionLimits.getPanLimits().getMin())
                        .max(positionLimits.getPanLimits().getMax())
                        .fieldName("x").build())
                        .put("y", LimitInteger.builder()
                                .min(positionLimits.getTiltLimits().getMin())
                                .max(positionLimits.getTiltLimits().getMax())
                                .fieldName("y").build())
                        .put("z", LimitInteger.builder()
                                .min(positionLimits.getZoomLimits().getMin())
                                .max(positionLimits.getZoomLimits().getMax())
                                .fieldName("z").build());
            }

            if (cameraCapabilities.contains(Capabilities.GET_PAN_VELOCITY)) {
                ptzControllerBuilder.vx(vxCache.get(key));
            }

            if (cameraCapabilities.contains(Capabilities.GET_TILT_VELOCITY)) {
                ptzControllerBuilder.vy(vyCache.get(key));
            }

            if (cameraCapabilities.contains(Capabilities.GET_ZOOM_VELOCITY)) {
                ptzControllerBuilder.vz(vzCache.get(key));
            }

            // Velocity limits are loaded once for both velocity capabilities: pan-tilt velocity
            // supplies the vx and vy limits, zoom velocity supplies vz. A camera with
            // SET_PAN_TILT_VELOCITY only gets vx and vy entries and no vz.
            if (cameraCapabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY)
                    || cameraCapabilities.contains(Capabilities.SET_ZOOM_VELOCITY)) {
                PTZLimits velocityLimits = velLimitsCache.get(key);

                if (cameraCapabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY)) {
                    limitsBuilder.put("vx", LimitInteger.builder()
                            .min(velocityLimits.getPanLimits().getMin())
                            .max(velocityLimits.getPanLimits().getMax())
                            .fieldName("vx").build());
                    limitsBuilder.put("vy", LimitInteger.builder()
                            .min(velocityLimits.getTiltLimits().getMin())
                            .max(velocityLimits.getTiltLimits().getMax())
                            .fieldName("vy").build());
                }
                if (cameraCapabilities.contains(Capabilities.SET_ZOOM_VELOCITY)) {
                    limitsBuilder.put("vz", LimitInteger.builder()
                            .min(velocityLimits.getZoomLimits().getMin())
                            .max(velocityLimits.getZoomLimits().getMax())
                            .fieldName("vz").build());
                }
            }
        }

        // SET_FOCUS_POSITION or SET_IRIS_POSITION alone enables this section but adds nothing,
        // since only velocities are read and limited here.
        if (Sets.intersection(focusIrisCapabilities, cameraCapabilities).size() != 0) {
            // Focus or iris is settable
            if (cameraCapabilities.contains(Capabilities.GET_FOCUS_VELOCITY)) {
                ptzControllerBuilder.vfocus(vfCache.get(key));
            }
            
            if (cameraCapabilities.contains(Capabilities.SET_FOCUS_VELOCITY)) {
                LimitPair focusLimits = focusLimitsCache.get(key);
                limitsBuilder.put("vfocus", LimitInteger.builder()
                        .min(focusLimits.getMin())
                        .max(focusLimits.getMax())
                        .fieldName("vfocus").build());
            }

            if (cameraCapabilities.contains(Capabilities.GET_IRIS_VELOCITY)) {
                ptzControllerBuilder.viris(viCache.get(key));
            }
            
            if (cameraCapabilities.contains(Capabilities.SET_IRIS_VELOCITY)) {
                LimitPair irisLimits = irisLimitsCache.get(key);
                limitsBuilder.put("viris", LimitInteger.builder()
                        .min(irisLimits.getMin())
                        .max(irisLimits.getMax())
                        .fieldName("viris").build());
            }
        }

        // Each limit key is put at most once above, which matters because
        // ImmutableMap.Builder.build throws on duplicate keys.
        ptzControllerBuilder.addLimits(limitsBuilder.build());

        linksBuilder.put(SerenityRelationEnum.SELF, createUri(deviceId, dataSourceId));

        // EDIT is offered for any settable position, velocity, focus or iris capability; pattern
        // and preset triggering alone do not make the resource editable.
        if (cameraCapabilities.contains(Capabilities.SET_POSITION)
                || cameraCapabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY)
                || cameraCapabilities.contains(Capabilities.SET_ZOOM_VELOCITY)
                || cameraCapabilities.contains(Capabilities.SET_FOCUS_POSITION)
                || cameraCapabilities.contains(Capabilities.SET_FOCUS_VELOCITY)
                || cameraCapabilities.contains(Capabilities.SET_IRIS_POSITION)
                || cameraCapabilities.contains(Capabilities.SET_IRIS_VELOCITY)) {

            linksBuilder.put(SerenityRelationEnum.EDIT, createUri(deviceId, dataSourceId));
        }

        // The view-object link appears only when postViewObject would accept the camera, which
        // needs the same RELATIVE_PAN_TILT capability.
        if (cameraCapabilities.contains(Capabilities.RELATIVE_PAN_TILT)) {
            linksBuilder.put(SerenityRelationEnum.MELDAVIK_REL_VIEW_OBJECT,
                    createViewObjectUri(deviceId, dataSourceId));
        }

        if (cameraCapabilities.contains(Capabilities.GET_PTZ_PATTERNS)) {
            linksBuilder.put(SerenityRelationEnum.MELDAVIK_REL_PTZ_PATTERNS,
                    PtzPatternsHandler.createUri(deviceId, dataSourceId));
        }

        if (cameraCapabilities.contains(Capabilities.GET_PTZ_PRESETS)) {
            linksBuilder.put(SerenityRelationEnum.MELDAVIK_REL_PTZ_PRESETS,
                    PtzPresetsHandler.createUri(deviceId, dataSourceId));
        }

        // The lock link depends on the caller's permission on PTZ_LOCK for this data source, not
        // on any camera capability.
        if(auth.isPermissible(ResourceTypeEnum.PTZ_LOCK, dataSourceId, CrudOperationEnum.READ)) {
            linksBuilder.put(SerenityRelationEnum.MELDAVIK_REL_PTZ_LOCK,
                    PtzLockHandler.createPtzLockUri(deviceId, dataSourceId));
        }

        ptzControllerBuilder.addLinks(linksBuilder.build());

        // The lock handler takes the data source id first, the reverse of the cache key order.
        ptzControllerBuilder.locked(lockHandler.isLocked(dataSourceId, deviceId));

        return ptzControllerBuilder.systemId(SystemIdProvider.getSystemId()).build();
    }

    /**
     * Rejects a present value outside the closed range [min, max] with INVALID_VALUE naming the
     * field. The check is skipped when the value is absent, when limits is null, or when max and
     * min are the same. Example: pan limits of -180 and 180 accept 180 because the range is
     * closed, but reject 181.
     */
    private void checkLimit(String field, OptionallySet<Integer> value, LimitPair limits) {
        if (value.isPresent() && limits != null && limits.getMax() != limits.getMin()) {
            Range<Integer> limitRange = Range.closed(limits.getMin(), limits.getMax());
            Preconditions.checkCondition(limitRange.contains(value.get()),
                    Preconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, field),
                    String.format("%s exceeds limits", field));
        }
    }

    /**
     * Rejects a field the client sent when the camera lacks the capability to set it, reporting
     * READ_ONLY_FIELD. An absent field always passes, so clients may omit fields the camera cannot
     * change.
     */
    private void checkCapability(Set<Capabilities> capabilities, Capabilities capability, OptionallySet<?> fieldOpt, String fieldName) {
        if (fieldOpt.isPresent()) {
            Preconditions.checkCondition(capabilities.contains(capability),
                    Preconditions.serenityErrorThrower(SerenityCode.READ_ONLY_FIELD, fieldName),
                    String.format("%s is read only", fieldName));
        }
    }

    /**
     * Updates a PTZ controller based on information in the object.
     */
    @PATCH
    @Path("/{device_id}/{data_source_id}")
    @Consumes("application/vnd.meldavik.patch+json")
    public Response patchPtzController(@PathParam("device_id") String deviceId,
                                       @PathParam("data_source_id") String dataSourceId,
                                       PtzController.Patch ptzController) throws ExecutionException {
        // Checks run in a fixed order: update permission, non-null patch, licence, then the PTZ
        // lock. No camera lookup happens until all four pass.
        Preconditions.checkAuthorization(this.auth.isPermissible(ResourceTypeEnum.PTZ_CONTROLLER, dataSourceId,
                CrudOperationEnum.UPDATE));

        Preconditions.checkNotNull(ptzController,
                Preconditions.BadRequest,
                "Must provide a patch");

        Preconditions.checkLicense(LicensingGuard.check(ProductInformation.ProductType.VXPRO,
                ProductInformation.ProductType.VXS));
        lockHandler.checkLock(dataSourceId, deviceId);

        Pair<String, String> key = Pair.of(deviceId, dataSourceId);
        // The lookup sits outside the try, so whatever getCameraDevice throws propagates directly
        // instead of becoming an error body.
        CameraDevice cameraDevice = getCameraDevice(deviceId, dataSourceId);

        try {
            tryToPatchPtz(ptzController, key, cameraDevice);
            return Response.noContent().build();

        } catch (UnAuthorizedException ex) {
            LOG.info("Camera {} has invalid credentials", deviceId);
            return ErrorResponse.buildErrorResponse(SerenityCode.NOT_READY_UNAUTHENTICATED);
        } catch (Exception ex) {
            // A WebApplicationException thrown while patching keeps its own status. Other
            // failures, including ExecutionException from the caches, become OPERATION_FAILED.
            Throwables.throwIfInstanceOf(ex, WebApplicationException.class);
            LOG.warn("Caught exception while PTZing {} on {}", dataSourceId, deviceId, ex);
            return ErrorResponse.buildErrorResponse(SerenityCode.OPERATION_FAILED, "Failed to communicate with camera");
        }
    }

    /**
     * Applies at most one PTZ action per call, then any focus or iris velocity independently.
     * Position wins: a patch with x and vx sets the position and ignores vx, vy and vz without
     * error. PTZ fields are looked at only when the camera has one of the three PTZ setting
     * capabilities, and focus and iris fields only with a focus or iris setting capability.
     * Otherwise they are ignored rather than rejected.
     */
    private void tryToPatchPtz(PtzController.Patch ptzController,
                               Pair<String, String> key,
                               CameraDevice cameraDevice) throws ExecutionException {

        ImmutableSet<Capabilities> capabilities = cameraDevice.getCapabilities();
        if (capabilities.contains(Capabilities.SET_POSITION)
                || capabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY)
                || capabilities.contains(Capabilities.SET_ZOOM_VELOCITY)) {

            PTZController controller = cameraDevice.getPTZController();

            // If any of the position fields are present, handle that case here
            if (ptzController.getX().isPresent()
                    || ptzController.getY().isPresent()
                    || ptzController.getZ().isPresent()) {

                // Capability checks come before limit checks, and both come before any command, so
                // a rejected field leaves the camera untouched.
                checkCapability(capabilities, Capabilities.SET_POSITION, ptzController.getX(), "x");
                checkCapability(capabilities, Capabilities.SET_POSITION, ptzController.getY(), "y");
                checkCapability(capabilities, Capabilities.SET_POSITION, ptzController.getZ(), "z");

                PTZLimits positionLimits = posLimitsCache.get(key);
                checkLimit("x", ptzController.getX(), positionLimits.getPanLimits());
                checkLimit("y", ptzController.getY(), positionLimits.getTiltLimits());
                checkLimit("z", ptzController.getZ(), positionLimits.getZoomLimits());

                // The position is built from the patch fields only, with no current values merged
                // in, so the controller decides what an omitted axis means.
                PTZPosition position = new PTZPosition();
                position.setX(ptzController.getX().asOptional());
                position.setY(ptzController.getY().asOptional());
                position.setZ(ptzController.getZ().asOptional());

                controller.setPosition(position);

                // Dropping the cached position makes the next read ask the camera instead of
                // returning the pre-move value for up to 500 ms.
                positionCache.invalidate(key);
            } else if (ptzController.getVx().isPresent()
                    || ptzController.getVy().isPresent()
                    || ptzController.getVz().isPresent()) {

                checkCapability(capabilities, Capabilities.SET_PAN_TILT_VELOCITY, ptzController.getVx(), "vx");
                checkCapability(capabilities, Capabilities.SET_PAN_TILT_VELOCITY, ptzController.getVy(), "vy");
                // Vz is gated by zoom velocity and vx and vy by pan-tilt velocity; a camera with
                // only SET_PAN_TILT_VELOCITY rejects a patch containing vz as read only.
                checkCapability(capabilities, Capabilities.SET_ZOOM_VELOCITY, ptzController.getVz(), "vz");

                PTZLimits velocityLimits = velLimitsCache.get(key);
                checkLimit("vx", ptzController.getVx(), velocityLimits.getPanLimits());
                checkLimit("vy", ptzController.getVy(), velocityLimits.getTiltLimits());
                checkLimit("vz", ptzController.getVz(), velocityLimits.getZoomLimits());

                controller.setVelocity(ptzController.getVx().asOptional(),
                        ptzController.getVy().asOptional(), ptzController.getVz().asOptional());

                // A velocity command moves the camera, so the position is dropped along with all
                // three velocities, even those the patch did not set.
                vxCache.invalidate(key);
                vyCache.invalidate(key);
                vzCache.invalidate(key);
                positionCache.invalidate(key);
            }
        }

        if (capabilities.contains(Capabilities.SET_FOCUS_POSITION)
                || capabilities.contains(Capabilities.SET_FOCUS_VELOCITY)
                || capabilities.contains(Capabilities.SET_IRIS_POSITION)
                || capabilities.contains(Capabilities.SET_IRIS_VELOCITY)) {

            // Focus or iris is settable
            FocusIrisController focusIrisController = cameraDevice.getFocusIrisController();


            if (ptzController.getVfocus().isPresent()) {
                checkCapability(capabilities, Capabilities.SET_FOCUS_VELOCITY, ptzController.getVfocus(), "vfocus");
                // Focus and iris limits are read from the controller on each patch, not from
                // focusLimitsCache or irisLimitsCache.
                checkLimit("vfocus", ptzController.getVfocus(), focusIrisController.getFocusVelocityLimits());

                // get() runs only after isPresent confirmed a value, and the checks above throw
                // before the camera receives anything.
                focusIrisController.setFocusVelocity(ptzController.getVfocus().get());
                vfCache.invalidate(key);
            }

            // Iris is handled separately from focus, so one patch can change both.
            if (ptzController.getViris().isPresent()) {
                checkCapability(capabilities, Capabilities.SET_IRIS_VELOCITY, ptzController.getViris(), "viris");
                checkLimit("viris", ptzController.getViris(), focusIrisController.getIrisVelocityLimits());

                focusIrisController.setIrisVelocity(ptzController.getViris().get());
                viCache.invalidate(key);
            }
        }
    }

    /**
     * Perform a relative pan/tilt operation on the camera towards a region of the image.
     */
    @POST
    @Path(DEVICE_AND_DATASOURCE_ID_VIEW_OBJECT)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response postViewObject(@PathParam("device_id") String deviceId,
                                   @PathParam("data_source_id") String dataSourceId,
                                   PtzViewObject ptzViewObject) {
        // Same guard order as PATCH: update permission, body present, licence, lock.
        Preconditions.checkAuthorization(this.auth.isPermissible(ResourceTypeEnum.PTZ_CONTROLLER, dataSourceId,
                CrudOperationEnum.UPDATE));

        Preconditions.checkNotNull(ptzViewObject,
                Preconditions.BadRequest,
                "Must provide a PtzViewObject");

        Preconditions.checkLicense(LicensingGuard.check(ProductInformation.ProductType.VXPRO,
                ProductInformation.ProductType.VXS));
        lockHandler.checkLock(dataSourceId, deviceId);

        CameraDevice cameraDevice = getCameraDevice(deviceId, dataSourceId);
        // A camera without relative pan-tilt is refused with NotFound, which matches the missing
        // view-object link on read.
        Preconditions.checkCondition(cameraDevice.getCapabilities().contains(Capabilities.RELATIVE_PAN_TILT),
                Preconditions.NotFound,
                "Unsupported operation for this device");

        try {
            // An omitted coordinate is sent as 0; a body with only x = 10 calls
            // fieldOfViewPanTilt(10, 0).
            cameraDevice.getPTZController().fieldOfViewPanTilt(ptzViewObject.getX().orElse(0), ptzViewObject.getY().orElse(0));

            // The move changes the position, so the cached one is dropped; the key is built device
            // id first like every other cache key.
            positionCache.invalidate(Pair.of(deviceId, dataSourceId));

            return Response.noContent().build();

        } catch (UnAuthorizedException ex) {
            LOG.info("Camera {} has invalid credentials", deviceId);
            return ErrorResponse.buildErrorResponse(SerenityCode.NOT_READY_UNAUTHENTICATED);
        } catch (Exception ex) {
            // Any exception other than UnAuthorizedException raised in this block is logged and
            // reported as OPERATION_FAILED.
            LOG.warn("Caught exception while PTZing {} on {}", dataSourceId, deviceId, ex);
            return ErrorResponse.buildErrorResponse(SerenityCode.OPERATION_FAILED, "Failed to communicate with camera");
        }
    }

    /**
     * Resolves the camera for every endpoint and cache loader that talks to one. A null or empty
     * data source id, checked first, or device id fails with NotFound. A camera the driver manager
     * does not know, or one that is offline, fails with CAMERA_UNAVAILABLE.
     */
    private CameraDevice getCameraDevice(String deviceId, String dataSourceId) {

        Preconditions.checkCondition(!Strings.isNullOrEmpty(dataSourceId),
                Preconditions.NotFound,
                "Invalid Datasource");

        Preconditions.checkCondition(!Strings.isNullOrEmpty(deviceId),
                Preconditions.NotFound,
                "Invalid Device");

        // The driver manager takes the data source id first, the reverse of this method's
        // parameter order.
        Optional<CameraDevice> cameraOpt = driverManagerRef.getCameraByIds(dataSourceId, deviceId);

        CameraDevice cameraDevice = Preconditions.checkIsPresent(cameraOpt,
                Preconditions.serenityErrorThrower(SerenityCode.CAMERA_UNAVAILABLE));

        Preconditions.checkCondition(cameraDevice.isOnline(),
                Preconditions.serenityErrorThrower(SerenityCode.CAMERA_UNAVAILABLE),
                "Camera is offline");

        return cameraDevice;
    }
}
