/*
 * Serves the REST endpoints for PTZ patterns of one device and data source: list them, fetch one
 * by name, trigger one, and halt all running patterns. The two read endpoints answer from the
 * pattern cache and attach self and trigger links to each pattern. Trigger and halt first check
 * authorization and the license, then look up the camera device and call
 * ptzLockHandler.beforePtzOperation before acting on the camera's PTZ controller. Trigger retries
 * its name lookup once after invalidating the cache, and invalidates the cache again if the camera
 * rejects the name. Exceptions not handled here are handed to driverUtil.handleException, whose
 * result becomes the response.
 */
package com.meldavik.vms.serenity.handler.ptz;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.exception.NoSuchPatternException;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.auth.api.CrudOperation;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.devices.DriverUtil;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.ptz.CachedPtzPatternsAndPresets.CachedPtzPattern;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.PtzPattern;
import com.meldavik.vms.serenity.types.PtzPatterns;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityLinks;
import com.meldavik.vms.serenity.util.FieldFilterHelper;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(PtzPatternsHandler.PATH)
@Authorized(ResourceTypeEnum.PTZ_PATTERN)
public class PtzPatternsHandler implements RestSingleton {

    /**
     * The {version} placeholder is the first value passed to every build call here and is filled
     * from RequestContext.getVersion(). Device id, data source id and pattern name follow in that
     * order.
     */
    public static final String PATH = "/system/{version}/ptz_patterns";
    private static final Logger LOG = LoggerFactory.getLogger(PtzPatternsHandler.class);
    /**
     * The sub-path templates below are appended to PATH, so their placeholders are filled after
     * {version}.
     */
    private static final String PATTERN_PATH = "/{device_id}/{data_source_id}/{pattern_name}";
    private static final String TRIGGER_PATTERN_PATH = "/{device_id}/{data_source_id}/{pattern_name}/trigger";
    private static final String DEVICE_AND_DATASOURCE_ID_HALT_PTZ_PATTERNS_PATH =
            "/{device_id}/{data_source_id}/halt_ptz_patterns";

    private Authorization auth;
    private PtzLockHandler ptzLockHandler;
    private EventReporting eventReporting;
    private PtzPatternsAndPresetsPrefetch patternCache;
    private DriverUtil driverUtil;

    @Inject
    public PtzPatternsHandler(Authorization auth, PtzLockHandler ptzLockHandler,
            EventReporting eventReporting, PtzPatternsAndPresetsPrefetch patternCache, DriverUtil driverUtil) {
        this.auth = auth;
        this.ptzLockHandler = ptzLockHandler;
        this.eventReporting = eventReporting;
        this.patternCache = patternCache;
        this.driverUtil = driverUtil;
    }

    /**
     * Builds the collection URI for one device and data source. For example, device "d1" and data
     * source "ds1" give /system/<version>/ptz_patterns/d1/ds1.
     */
    public static URI createUri(String deviceId, String dataSourceId) {
        return UriBuilder.fromUri(PATH)
                .path("/{device_id}/{data_source_id}")
                .build(RequestContext.getVersion(), deviceId, dataSourceId);
    }

    /**
     * This is the halt endpoint's URI, which the list response carries as its halt link.
     */
    private static URI createHaltPtzPatternUri(String deviceId, String dataSourceId) {
        return UriBuilder.fromUri(PATH)
                .path(DEVICE_AND_DATASOURCE_ID_HALT_PTZ_PATTERNS_PATH)
                .build(RequestContext.getVersion(), deviceId, dataSourceId);
    }

    @GET
    @Path("/{device_id}/{data_source_id}")
    @Produces("application/vnd.meldavik.resource+json")
    public Object getPtzPatterns(@PathParam("device_id") String deviceId,
            @PathParam("data_source_id") String dataSourceId,
            @Context UriInfo uri, @QueryParam("qf") String qf) {
        // The READ permission is checked against the data source id before anything is logged or
        // the cache is read.
        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.PTZ_PATTERN,
                        dataSourceId, CrudOperationEnum.READ));
        LOG.debug("Request for PtzPatterns {}/{}", deviceId, dataSourceId);

        try {
            // This stays empty when the qf field filter leaves out the patterns field. The
            // response then carries the halt link and no patterns.
            List<PtzPattern> patternList = Collections.emptyList();

            boolean includePatterns =  new FieldFilterHelper(qf)
                    .includes(PtzPatterns.FieldEnum.PTZ_PATTERNS);

            if(includePatterns) {
                final List<CachedPtzPattern> cachedPtzPatterns = patternCache.getPatterns(deviceId, dataSourceId);

                patternList = cachedPtzPatterns
                        .stream()
                        .map(pattern -> {
                            String name = pattern.name;
                            String description = pattern.description;

                            final ImmutableMap<SerenityRelationEnum, URI> links =
                                    buildLinksForSinglePattern(deviceId, dataSourceId, name);

                            return PtzPattern.builder()
                                    .name(name)
                                    .description(Strings.emptyToNull(description))
                                    .systemId(SystemIdProvider.getSystemId())
                                    .addLinks(links)
                                    .build();
                        })
                        .collect(Collectors.toList());
            }

            // The halt link is added whether or not the patterns were included.
            return PtzPatterns.builder()
                    .addPtzPatterns(patternList)
                    .addLinks(SerenityRelationEnum.MELDAVIK_REL_HALT,
                            createHaltPtzPatternUri(deviceId, dataSourceId))
                    .build();

        } catch (Exception ex) {
            // The return type is Object because the result is either the built resource or
            // whatever the exception handler returns.
            return driverUtil.handleException(deviceId, "fetching patterns", ex);
        }
    }

    @GET
    @Path("/{device_id}/{data_source_id}/{pattern_name}")
    @Produces("application/vnd.meldavik.resource+json")
    public Object getPtzPattern(@PathParam("device_id") String deviceId,
            @PathParam("data_source_id") String dataSourceId,
            @PathParam("pattern_name") String patternName) {

        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.PTZ_PATTERN,
                dataSourceId, CrudOperationEnum.READ));

        LOG.debug("Request for PtzPattern {}/{}", deviceId, dataSourceId);


        try {
            // The lookup reads the cache only. Unlike postTrigger, a miss here does not invalidate
            // and reload the cache; it goes straight to 404.
            List<CachedPtzPattern> ptzPatterns =
                    patternCache.getPatterns(deviceId, dataSourceId);

            for (CachedPtzPattern pattern : ptzPatterns) {
                // The name must match exactly and case-sensitively, and the first match wins.
                if(patternName.equals(pattern.name)) {

                    ImmutableMap<SerenityRelationEnum, URI> links =
                            buildLinksForSinglePattern(deviceId, dataSourceId, pattern.name);

                    PtzPattern ptzPattern = PtzPattern.builder()
                            .name(pattern.name)
                            .description(pattern.description)
                            .systemId(SystemIdProvider.getSystemId())
                            .addLinks(links)
                            .build();
                    return ptzPattern;
                }
            }
            // A 404 response with a plain text body is returned when no cached pattern has the
            // name.
            return Response.status(Response.Status.NOT_FOUND)
                    .entity("No such pattern")
                    .build();
        } catch (Exception ex) {
            return driverUtil.handleException(deviceId, "fetching pattern", ex);
        }
    }

    @POST
    @Path("/{device_id}/{data_source_id}/{pattern_name}/trigger")
    @CrudOperation(CrudOperationEnum.READ) //TODO why not CRUD-UPDATE
    @Consumes("application/vnd.meldavik.resource+json")
    public Response postTrigger(@PathParam("device_id") String deviceId,
            @PathParam("data_source_id") String dataSourceId,
            @PathParam("pattern_name") String patternName) {
        // Triggering a pattern requires only READ permission, the same level declared by the
        // @CrudOperation annotation.
        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.PTZ_PATTERN,
                        dataSourceId, CrudOperationEnum.READ));

        // The license check runs after authorization, so a caller without permission fails on
        // authorization first.
        SerenityPreconditions.checkLicense(LicensingGuard.check(ProductType.VXPRO, ProductType.VXCORE, ProductType.VXS));

        // This call sits outside the try, so any exception it throws leaves the method directly
        // instead of going through driverUtil.handleException.
        CameraDevice cameraDevice = driverUtil.getCameraDeviceIfAvailable(deviceId, dataSourceId);

        try {
            List<CachedPtzPattern> ptzPatterns = patternCache.getPatterns(deviceId, dataSourceId);

            Optional<CachedPtzPattern> pattern = ptzPatterns.stream()
                            .filter(p -> p.name.equals(patternName))
                            .findFirst();


            //item not found -> cache is invalid
            //invalidate cache and call the camera once again
            if(!pattern.isPresent()) {
                // The cache is invalidated by data source id only and then reloaded. The result of
                // the second lookup alone decides between triggering and 404.
                patternCache.invalidate(dataSourceId);
                ptzPatterns = patternCache.getPatterns(deviceId, dataSourceId);
                pattern = ptzPatterns.stream()
                        .filter(p -> p.name.equals(patternName))
                        .findFirst();
            }

            //item found
            if(pattern.isPresent()) {
                // The lock step runs only once the pattern is known. An exception from it reaches
                // the generic catch below.
                ptzLockHandler.beforePtzOperation(dataSourceId, deviceId);
                //TODO should this throw if there's already an executing pattern?
                cameraDevice.getPTZController().triggerPattern(patternName);

                // The event is reported only after triggerPattern has returned without throwing.
                eventReporting.report(InternalSituationTypeEnum.SYSTEM_PTZ_PATTERN_TRIGGERED,
                        ImmutableMap.of(
                                EventPropertyKey.DATA_SOURCE_ID, dataSourceId,
                                EventPropertyKey.PTZPATTERN_NAME, patternName));
                // Success returns 204 No Content.
                return Response.noContent().build();
            }
            //item was not found
            return  Response.status(Response.Status.NOT_FOUND).entity("No such pattern").build();
        } catch (NoSuchPatternException ex) {
            // Here the cache listed the pattern but the camera rejected it, so the cache is
            // dropped to make the next request reload it. The caller still gets 404.
            patternCache.invalidate(dataSourceId);
            return  Response.status(Response.Status.NOT_FOUND).entity("No such pattern").build();
        } catch (Exception ex) {
            // This is the only call in this class that passes the extra true argument.
            return driverUtil.handleException(deviceId, "triggering pattern", ex, true);
        }

    }

    /**
     * Halting takes no pattern name; it stops whatever is running on the device.
     */
    @POST
    @CrudOperation(CrudOperationEnum.READ)
    @Path(DEVICE_AND_DATASOURCE_ID_HALT_PTZ_PATTERNS_PATH)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response stopPattern(
            @PathParam("device_id") String deviceId,
            @PathParam("data_source_id") String dataSourceId) {

        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.PTZ_PATTERN,
                dataSourceId, CrudOperationEnum.READ));

        SerenityPreconditions.checkLicense(LicensingGuard.check(ProductType.VXPRO, ProductType.VXCORE, ProductType.VXS));

        // The device lookup and the lock call below are both outside the try, so their exceptions
        // are not converted by handleException.
        CameraDevice cameraDevice = driverUtil.getCameraDeviceIfAvailable(deviceId, dataSourceId);

        ptzLockHandler.beforePtzOperation(dataSourceId, deviceId);

        //TODO should this throw if there's no active pattern?
        try {
            // This call names no pattern; it is made the same way whether or not a pattern is
            // running.
            cameraDevice.getPTZController().stopRunningPatterns();
            LOG.debug("Halted all active PtzPatterns on device");
            return Response.noContent().build();
        } catch (Exception ex) {
            return driverUtil.handleException(deviceId, "halting patterns", ex);
        }
    }

    /**
     * Builds a self link and a trigger link for one pattern. For example, pattern "p1" on d1/ds1
     * gives .../d1/ds1/p1 and .../d1/ds1/p1/trigger. UriBuilder.build percent-encodes the values,
     * so a "/" in a name does not add a path segment.
     */
    private ImmutableMap<SerenityRelationEnum, URI> buildLinksForSinglePattern(String deviceId,
            String dataSourceId, String ptzPatternId) {

        URI patternUri = UriBuilder.fromUri(PATH).path(PATTERN_PATH)
                .build(RequestContext.getVersion(), deviceId, dataSourceId, ptzPatternId);

        URI triggerUri = UriBuilder.fromUri(PATH).path(TRIGGER_PATTERN_PATH)
                .build(RequestContext.getVersion(), deviceId, dataSourceId, ptzPatternId);

        return SerenityLinks.<SerenityRelationEnum, URI>builder()
                .put(SerenityRelationEnum.SELF, patternUri)
                .put(SerenityRelationEnum.MELDAVIK_REL_TRIGGER, triggerUri)
                .build();
    }

}
