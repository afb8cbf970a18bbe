/*
 * Serves the PTZ patterns of one camera data source over REST: list them, fetch one by name,
 * trigger one, halt all running patterns, and drop the pattern cache. Every request reads pattern
 * data from patternCache, keyed by device id and data source id, and maps each driver PTZPattern
 * into a PtzPattern resource carrying self and trigger links. The list call also runs the patterns
 * through a per-request UltraFilter and hands them to a paging factory built in start(), whose
 * finalizer adds the halt link. Write calls check permission, license and the PTZ lock before they
 * touch the camera.
 */
package com.meldavik.vms.serenity.handler.ptz;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.PTZPattern;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.ErrorResponse;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.CollectionFinalizer;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.handler.paging.SimplePagingSessionFactory;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.PtzPatternQueryEnum;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.PtzPattern;
import com.meldavik.vms.serenity.types.PtzPatterns;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityLinks;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(PtzPatternsHandler.PATH)
@Authorized(ResourceTypeEnum.PTZ_PATTERN)
@Component(immediate = true)
public class PtzPatternsHandler implements RestSingleton {
    /**
     * Base of every URI this class builds, so the generated links resolve back to these handler
     * methods.
     */
    public static final String PATH = "/system/ptz_patterns";
    private static final Logger LOG = LoggerFactory.getLogger(PtzPatternsHandler.class);

    /**
     * Placeholders are filled by position in UriBuilder.build, so arguments must come in the order
     * device id, data source id, pattern name.
     */
    private static final String PATTERN_PATH = "/{device_id}/{data_source_id}/{pattern_name}";
    private static final String TRIGGER_PATTERN_PATH = PATTERN_PATH + "/trigger";
    /**
     * Literal halt_ptz_patterns segment after the two ids; it is the route of stopPattern and the
     * target of the collection's halt link.
     */
    private static final String DEVICE_AND_DATASOURCE_ID_HALT_PTZ_PATTERNS_PATH =
            "/{device_id}/{data_source_id}/halt_ptz_patterns";
    /**
     * Shared static factory; getPtzPatterns takes a fresh Instance from it per request, so no
     * filter state carries between requests.
     */
    private static final UltraFilter<PtzPattern, PtzPattern> filterFactory =
            UltraFilter.create(PtzPattern.FieldEnum.class, PtzPatternQueryEnum.class);

    /**
     * Builds the collection URI served by getPtzPatterns, for example "cam1" and "ds2" give
     * /system/ptz_patterns/cam1/ds2.
     */
    public static URI createUri(String deviceId, String dataSourceId) {
        return UriBuilder.fromUri(PATH).path(deviceId).path(dataSourceId).build();
    }

    /**
     * Fills the halt template, for example "cam1" and "ds2" give
     * /system/ptz_patterns/cam1/ds2/halt_ptz_patterns.
     */
    private static URI createHaltPtzPatternUri(String deviceId, String dataSourceId) {
        return UriBuilder.fromUri(PATH)
                .path(DEVICE_AND_DATASOURCE_ID_HALT_PTZ_PATTERNS_PATH)
                .build(deviceId, dataSourceId);
    }

    private Authorization auth;
    private PtzLockHandler ptzLockHandler;
    private EventReporting eventReporting;
    private SimplePagingSessionFactory<PtzPattern> pagingFactory;
    private PagingHandler pagingHandler;
    /**
     * Supplies both the pattern lists and the CameraDevice used by stopPattern.
     */
    private PtzPatternsAndPresetsPrefetch patternCache;

    @Reference
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }

    @Reference
    public void bindPtzLockHandler(PtzLockHandler ptzLockHandler) {
        this.ptzLockHandler = ptzLockHandler;
    }

    @Reference
    public void bindEventReporting(EventReporting eventReporting) {
        this.eventReporting = eventReporting;
    }

    @Reference
    public void bindPagingHandler(PagingHandler pagingHandler) {
        this.pagingHandler = pagingHandler;
    }

    @Reference
    public void bindPtzPatternsAndPresetsPrefetch(PtzPatternsAndPresetsPrefetch patternCache) {
        this.patternCache = patternCache;
    }

    @Activate
    public void start() {
        // Runs after the references are bound, since the session manager is the bound
        // pagingHandler; pagingFactory stays null until this runs.
        pagingFactory = SimplePagingSessionFactory
                .builder((CollectionFinalizer<PtzPattern>) this::finalizeCollection)
                .withSessionManager(pagingHandler)
                .build();
    }

    /**
     * Called by the paging factory to wrap a page; link arrives as Object and is cast to URI, so
     * every getFirstPage call must pass a URI as its third argument or the cast throws
     * ClassCastException.
     */
    private PtzPatterns finalizeCollection(
            List<PtzPattern> patterns, CollectionHeader header, Object link) {

        PtzPatterns.Builder builder = PtzPatterns.builder()
                .addPtzPatterns(patterns)
                .collectionHeader(header);
        builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_HALT, (URI) link);

        return builder.build();
    }


    @GET
    @Path("/{device_id}/{data_source_id}")
    @Produces("application/vnd.meldavik.resource+json")
    public Object getPtzPatterns(@PathParam("device_id") String deviceId,
                                 @PathParam("data_source_id") String dataSourceId,
                                 @Context UriInfo uri) {
        // Read permission is checked against the data source id before any camera or cache access.
        Preconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.PTZ_PATTERN, dataSourceId, CrudOperationEnum.READ));

        LOG.debug("Request for PtzPatterns {}/{}", deviceId, dataSourceId);
        try {
            // Fetching from the cache can raise UnAuthorizedException when the camera rejects its
            // credentials; that case is caught below.
            List<PTZPattern> cachedPtzPatterns = patternCache.getPatterns(deviceId, dataSourceId);

            // The filter is built from the request URI and the calling user, so query parameters
            // and user context shape the result.
            UltraFilter<PtzPattern, PtzPattern>.Instance filter = filterFactory.newInstance(uri, auth.getContextUser());

            // Each driver pattern becomes a resource with self and trigger links;
            // Strings.emptyToNull turns an empty description into null and leaves null as null.
            List<PtzPattern> patternList = filter.process(cachedPtzPatterns.stream().map(pattern -> {
                String name = pattern.getName();
                String description = pattern.getDescription();
                ImmutableMap<SerenityRelationEnum, URI> links =
                        buildLinksForSinglePattern(deviceId, dataSourceId, name);

                return PtzPattern.builder()
                        .name(name)
                        .description(Strings.emptyToNull(description))
                        .systemId(SystemIdProvider.getSystemId())
                        .addLinks(links)
                        .build();
            })).collect(Collectors.toList());

            // filter.getCount() is passed as the collection total, separate from the paged list.
            // The halt URI becomes the collection's MELDAVIK_REL_HALT link in finalizeCollection.
            return pagingFactory.getFirstPage(
                    filter.getCount(),
                    patternList,
                    createHaltPtzPatternUri(deviceId, dataSourceId));
        } catch (UnAuthorizedException ex) {
            // This catch comes before the generic one, so credential failures get their own code
            // instead of CAMERA_UNAVAILABLE.
            LOG.info("Camera {} has invalid credentials", deviceId);
            return ErrorResponse.buildErrorResponse(SerenityCode.NOT_READY_UNAUTHENTICATED);
        } catch (Exception ex) {
            // Any other failure inside the try, including filtering or paging errors, is logged
            // with its stack trace and reported as CAMERA_UNAVAILABLE.
            LOG.warn("Caught exception while getting PTZ Patterns for {} on {}", dataSourceId, deviceId, ex);

            return ErrorResponse.buildErrorResponse(SerenityCode.CAMERA_UNAVAILABLE,
                    "Failed to communicate with camera");
        }
    }

    @GET
    @Path("/{device_id}/{data_source_id}" + "/{pattern_name}")
    @Produces("application/vnd.meldavik.resource+json")
    public Object getPtzPattern(@PathParam("device_id") String deviceId,
                                @PathParam("data_source_id") String dataSourceId,
                                @PathParam("pattern_name") String patternName) {

        Preconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.PTZ_PATTERN, dataSourceId, CrudOperationEnum.READ));

        LOG.debug("Request for PtzPattern {}/{}", deviceId, dataSourceId);
        try {
            // Linear scan with an exact, case-sensitive name match; if two patterns share a name,
            // the first in list order is returned.
            List<PTZPattern> ptzPatterns = patternCache.getPatterns(deviceId, dataSourceId);

            for (PTZPattern pattern : ptzPatterns) {
                if (patternName.equals(pattern.getName())) {
                    ImmutableMap<SerenityRelationEnum, URI> links =
                            buildLinksForSinglePattern(deviceId, dataSourceId, pattern.getName());

                    // The description is passed through unchanged here, so an empty string stays
                    // empty rather than becoming null as in the list call.
                    PtzPattern ptzPattern = PtzPattern.builder()
                            .name(pattern.getName())
                            .description(pattern.getDescription())
                            .systemId(SystemIdProvider.getSystemId())
                            .addLinks(links)
                            .build();
                    return ptzPattern;
                }
            }

            // Reached when no name matches, including when the camera reports no patterns at all.
            return Response.status(404).entity("No such pattern").build();
        } catch (UnAuthorizedException ex) {
            LOG.info("Camera {} has invalid credentials", deviceId);
            return ErrorResponse.buildErrorResponse(SerenityCode.NOT_READY_UNAUTHENTICATED);
        } catch (Exception ex) {
            LOG.warn("Caught exception while getting PTZ Pattern {} for {} on {}", patternName, dataSourceId,
                    deviceId, ex);

            return ErrorResponse.buildErrorResponse(SerenityCode.CAMERA_UNAVAILABLE,
                    "Failed to communicate with camera");
        }
    }

    @POST
    @Path(TRIGGER_PATTERN_PATH)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response postTrigger(@PathParam("device_id") String deviceId,
                                @PathParam("data_source_id") String dataSourceId,
                                @PathParam("pattern_name") String patternName) {

        // Triggering needs UPDATE permission on the data source, then passes the license check for
        // the listed product types.
        Preconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.PTZ_PATTERN, dataSourceId, CrudOperationEnum.UPDATE));
        Preconditions.checkLicense(LicensingGuard.check(ProductInformation.ProductType.VXPRO,
                ProductInformation.ProductType.VXS));

        // The lock check sits outside the try, so anything it throws is not turned into an error
        // response by the handlers below.
        ptzLockHandler.checkLock(dataSourceId, deviceId);

        try {
            List<PTZPattern> ptzPatterns = patternCache.getPatterns(deviceId, dataSourceId);

            for (PTZPattern pattern : ptzPatterns) {
                if (patternName.equals(pattern.getName())) {
                    // The event is reported only after trigger() returns; if trigger() throws, no
                    // event is sent and the caller gets OPERATION_FAILED.
                    pattern.trigger();
                    eventReporting.report(InternalSituationTypeEnum.SYSTEM_PTZ_PATTERN_TRIGGERED,
                            ImmutableMap.of(
                                    EventPropertyKey.DATA_SOURCE_ID, dataSourceId,
                                    EventPropertyKey.PTZPATTERN_NAME, patternName));
                    // Success returns 204 No Content with no body.
                    return Response.noContent().build();
                }
            }

            // Reached when no pattern name matches, so nothing is triggered and no event is
            // reported.
            return Response.status(404).entity("No such pattern").build();
        } catch (UnAuthorizedException ex) {
            LOG.info("Camera {} has invalid credentials", deviceId);
            return ErrorResponse.buildErrorResponse(SerenityCode.NOT_READY_UNAUTHENTICATED);
        } catch (Exception ex) {
            LOG.warn("Caught exception while triggering pattern {} for {} on {}", patternName, dataSourceId, deviceId,
                    ex);

            return ErrorResponse.buildErrorResponse(SerenityCode.OPERATION_FAILED,
                    "Failed to communicate with camera");
        }
    }

    @POST
    @Path(DEVICE_AND_DATASOURCE_ID_HALT_PTZ_PATTERNS_PATH)
    @Consumes("application/vnd.meldavik.resource+json")
    //Serenity Code PTZ_PATTERNS path uses deviceId, but url pattern path form includes dataSourceId
    public Response stopPattern(
            @PathParam("device_id") String deviceId,
            @PathParam("data_source_id") String dataSourceId) {
        Preconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.PTZ_PATTERNS, deviceId, CrudOperationEnum.UPDATE));
        Preconditions.checkLicense(LicensingGuard.check(ProductInformation.ProductType.VXPRO,
                ProductInformation.ProductType.VXS));

        // Same lock check as postTrigger, done before the camera is contacted.
        ptzLockHandler.checkLock(dataSourceId, deviceId);

        // No try block here, so exceptions from getCameraDevice or stopRunningPatterns propagate
        // out of the method unconverted.
        CameraDevice cameraDevice = patternCache.getCameraDevice(deviceId, dataSourceId);
        cameraDevice.getPTZController().stopRunningPatterns();
        LOG.debug("Halted all active PtzPatterns on device");
        return Response.noContent().build();
    }

    @POST
    @Path("invalidate")
    public void invalidatePatternCache() {
        patternCache.invalidateAll();
    }

    private ImmutableMap<SerenityRelationEnum, URI> buildLinksForSinglePattern(String deviceId,
                                                                               String dataSourceId,
                                                                               String ptzPatternId) {
        // For "cam1", "ds2", "Sweep" this gives /system/ptz_patterns/cam1/ds2/Sweep, and the
        // trigger URI adds /trigger; build encodes the values, so a space in a name becomes %20.
        URI patternUri = UriBuilder.fromUri(PATH).path(PATTERN_PATH).build(deviceId, dataSourceId, ptzPatternId);
        URI triggerUri = UriBuilder.fromUri(PATH).path(TRIGGER_PATTERN_PATH).build(deviceId, dataSourceId, ptzPatternId);

        // Only SELF and MELDAVIK_REL_TRIGGER are set per pattern; the halt link lives on the
        // collection instead.
        return SerenityLinks.builder()
                .put(SerenityRelationEnum.SELF, patternUri)
                .put(SerenityRelationEnum.MELDAVIK_REL_TRIGGER, triggerUri)
                .build();
    }

}
