/*
 * Serves REST endpoints that read and drive a camera's pan, tilt, zoom, focus and iris through its
 * driver, keyed by device id and data source id. Reads go through Guava loading caches. Live
 * position, velocity, focus and iris values expire after a short time, while limits are reloaded
 * in the background on a two-thread pool. GET builds a resource whose values, limits and links
 * depend on the camera's capability set. PATCH checks the request against limits and hands the
 * move to the lock handler, which also has a debouncer subscribed that shares the short-lived
 * caches. The other POSTs move the camera directly, clear the caches, or send linked PTZ
 * coordinates.
 */
package com.meldavik.vms.serenity.handler.ptz;

import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkCondition;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkLicense;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkNotNull;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.serenityErrorThrower;

import com.google.common.base.Function;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.FocusIrisController;
import com.meldavik.camera.driver.api.LimitPair;
import com.meldavik.camera.driver.api.PTZLimits;
import com.meldavik.camera.driver.api.PTZPoint;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.devices.DriverUtil;
import com.meldavik.vms.serenity.types.LimitInteger;
import com.meldavik.vms.serenity.types.OpteraPtzBox;
import com.meldavik.vms.serenity.types.OpteraPtzPoint;
import com.meldavik.vms.serenity.types.PolarPtzPoint;
import com.meldavik.vms.serenity.types.PtzController;
import com.meldavik.vms.serenity.types.PtzController.Patch;
import com.meldavik.vms.serenity.types.PtzController.Rel;
import com.meldavik.vms.serenity.types.PtzViewObject;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityLinks;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.util.FieldFilterHelper;

import java.net.URI;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance owns two daemon thread pools and eight caches keyed by (device id, data source
 * id); the pools live until stop() runs. Endpoints that read or move the camera check permission
 * on the data source id before anything else.
 */
@Path(PtzControllerHandler.PATH)
@Component
@Authorized(ResourceTypeEnum.PTZ_CONTROLLER)
public class PtzControllerHandler implements RestSingleton {

	/**
	 * The path to be used for this endpoint.
	 */
	public static final String PATH = "/system/{version}/ptz_controller";

	private static final Logger LOG = LoggerFactory.getLogger(PtzControllerHandler.class);

	/**
	 * Returned from getters for logging timers when not in debug mode to save
	 * unnecessary system calls and the creation of throw-away stopwatches.
	 */
	private static final Stopwatch UNUSED_STOPWATCH = Stopwatch.createUnstarted();

	/**
	 * Path templates appended to PATH. Each lists {device_id} before {data_source_id}, so the URI
	 * builders pass version, device id and data source id in that order. Example: device "d1" and
	 * source "s1" with REFRESH give .../ptz_controller/d1/s1/refresh.
	 */
	private static final String DEVICE_AND_DATASOURCE_ID = "/{device_id}/{data_source_id}";
	private static final String DEVICE_AND_DATASOURCE_ID_MINIMAL_CONTROLLER = "/minimal/{device_id}/{data_source_id}";
	private static final String DEVICE_AND_DATASOURCE_ID_VIEW_OBJECT = "/{device_id}/{data_source_id}/view_object";
	private static final String REFRESH = "/{device_id}/{data_source_id}/refresh";
	private static final String LINKED_PTZ_BOX = "/{device_id}/{data_source_id}/linked_ptz_box";
	private static final String LINKED_PTZ_POINT = "/{device_id}/{data_source_id}/linked_ptz_point";
	/**
	 * Used both as the query parameter written by createMinimalPtzControllerUri and as the one
	 * read by getMinimalPtzController, which keeps the two names in step.
	 */
	private static final String SUPPORTS_LINKED_PTZ = "supports_linked_ptz";

	/**
	 * A camera needs at least one of these for the position and velocity section of GET to run.
	 * GET_* capabilities are in neither set, so a camera with only read capabilities is rejected
	 * with 503 by getPtzControllerFromCached.
	 */
	private static final Set<Capabilities> ptzCapabilities = ImmutableSet.of(
		// Capabilities for which the normal Ptz Controller fields would be included
		Capabilities.RELATIVE_PAN_TILT,
		Capabilities.SET_PAN_TILT_VELOCITY,
		Capabilities.SET_POSITION,
		Capabilities.SET_ZOOM_VELOCITY,
		Capabilities.TRIGGER_PTZ_PATTERNS,
		Capabilities.TRIGGER_PTZ_PRESETS
	);

	private static final Set<Capabilities> focusIrisCapabilities = ImmutableSet.of(
		// Capabilities for which the Focus/Iris fields would be included
		Capabilities.SET_FOCUS_POSITION,
		Capabilities.SET_FOCUS_VELOCITY,
		Capabilities.SET_IRIS_POSITION,
		Capabilities.SET_IRIS_VELOCITY
	);

	/**
	 * Sets.union returns a view over the two immutable sets. It is only read by the intersection
	 * test that decides whether GET is served at all.
	 */
	private static final Set<Capabilities> allCapabilities = Sets.union(
		ptzCapabilities,
		focusIrisCapabilities
	);

	// Request Debouncer
	private final ExecutorService debouncerExecutor = Executors
		.newCachedThreadPool(new ThreadFactoryBuilder()
			.setNameFormat("PtzControllerHandler-debouncer-%d").setDaemon(true).build());
	/**
	 * Instance fields are initialised in text order, and cacheWithAsyncReloaderFor reads this
	 * field while the limit caches below are built. Moving this declaration below those caches
	 * would hand the async reloader a null executor and fail construction.
	 */
	private final ExecutorService cacheRefreshExecutor = Executors
		.newFixedThreadPool(2, new ThreadFactoryBuilder()
			.setNameFormat("PtzControllerHandler-cacherefresher-%d").setDaemon(true).build());
	// Position fields
	private LoadingCache<Pair<String, String>, PTZPosition> positionCache =
		cacheFor((x) -> getPtzPosition(x), 500, TimeUnit.MILLISECONDS);
	/**
	 * Limits rarely change. After five minutes a read still returns the old value at once while a
	 * reload runs on cacheRefreshExecutor, and entries idle for a day are dropped. The other three
	 * limit caches follow the same pattern.
	 */
	private LoadingCache<Pair<String, String>, PTZLimits> posLimitsCache =
		cacheWithAsyncReloaderFor((x) -> getPositionLimits(x), 5, TimeUnit.MINUTES);
	// Velocity fields
	private LoadingCache<Pair<String, String>, PTZPosition> velocityCache =
		cacheFor((x) -> getVelocity(x), 2, TimeUnit.SECONDS);
	private LoadingCache<Pair<String, String>, PTZLimits> velLimitsCache =
		cacheWithAsyncReloaderFor((x) -> getVelocityLimits(x), 5, TimeUnit.MINUTES);
	// Focus fields
	private LoadingCache<Pair<String, String>, LimitPair> focusLimitsCache =
		cacheWithAsyncReloaderFor((x) -> getFocusLimits(x), 5, TimeUnit.MINUTES);
	/**
	 * Live values expire instead of refreshing: position after 500 ms, velocity after 2 s, and
	 * these two after 5 s. A read after expiry blocks on a driver call.
	 */
	private LoadingCache<Pair<String, String>, Integer> vfCache =
		cacheFor((x) -> getVf(x), 5, TimeUnit.SECONDS);
	// Iris fields
	private LoadingCache<Pair<String, String>, LimitPair> irisLimitsCache =
		cacheWithAsyncReloaderFor((x) -> getIrisLimits(x), 5, TimeUnit.MINUTES);
	private LoadingCache<Pair<String, String>, Integer> viCache =
		cacheFor((x) -> getVi(x), 5, TimeUnit.SECONDS);

	// Injected objects
	private Authorization auth;
	/**
	 * Used in three places: PATCH goes through attemptPtzPatchAsync, view-object moves call
	 * beforePtzOperation first, and GET asks it for the locked flag.
	 */
	private PtzLockHandler lockHandler;
	/**
	 * Cleared per data source by postRefresh, alongside this class's own caches.
	 */
	private PtzPatternsAndPresetsPrefetch patternsAndPresetsCache;
	/**
	 * Looks up the camera device for every driver call and turns driver exceptions into responses.
	 */
	private DriverUtil ptzUtil;

	/**
	 * The field initialisers have already run, so the caches exist here. The debouncer gets the
	 * cached thread pool and only the four short-lived caches (position, velocity, vfCache,
	 * viCache), not the limit caches, and is then subscribed to the lock handler.
	 */
	@Inject
	public PtzControllerHandler(Authorization auth, PtzLockHandler lockHandler,
		PtzPatternsAndPresetsPrefetch patternsAndPresetsCache,
		DriverUtil ptzUtil) {
		super();
		this.auth = auth;
		this.lockHandler = lockHandler;
		this.patternsAndPresetsCache = patternsAndPresetsCache;
		this.ptzUtil = ptzUtil;

		// Subscribe the request debouncer to the lock handler
		PtzAsyncRequestHandler debouncer = new PtzAsyncRequestHandler(
			this.debouncerExecutor, ptzUtil, positionCache,
			velocityCache, vfCache, viCache);
		lockHandler.subscribe(debouncer);
	}

	/**
	 * Runs on deactivation. shutdownNow interrupts running debouncer and reload tasks and makes
	 * both pools reject new ones.
	 */
	@Deactivate
	public void stop() {
		this.debouncerExecutor.shutdownNow();
		this.cacheRefreshExecutor.shutdownNow();
	}

	/**
	 * Creates a cache whose entries expire the given time after they were loaded.
	 *
	 * @param loader
	 * @param time
	 * @param unit
	 */
	private <T> LoadingCache<Pair<String, String>, T> cacheFor(
		Function<Pair<String, String>, T> loader, int time, TimeUnit unit) {
		// expireAfterWrite removes the entry after the given time, so the next get calls the
		// loader synchronously on the caller's thread. A loader exception reaches the caller
		// wrapped by LoadingCache.get.
		return CacheBuilder.newBuilder()
			.expireAfterWrite(time, unit)
			.build(CacheLoader.from(loader));
	}

	/**
	 * Creates a cache that reloads entries in the background once the given time has passed
	 * since loading, and drops entries not accessed for a day.
	 *
	 * @param <T>
	 * @param loader
	 * @param time
	 * @param unit
	 */
	private <T> LoadingCache<Pair<String, String>, T> cacheWithAsyncReloaderFor(
		Function<Pair<String, String>, T> loader, int time, TimeUnit unit) {
		// refreshAfterWrite does not evict. Once the time passes, the next get returns the stored
		// value and starts a reload on cacheRefreshExecutor, which replaces the value when it
		// finishes. Only the first load, or a load after invalidation or a day without access,
		// runs synchronously.
		return CacheBuilder.newBuilder().refreshAfterWrite(time, unit)
			.expireAfterAccess(1, TimeUnit.DAYS)
			.build(CacheLoader.asyncReloading(CacheLoader.from(loader), cacheRefreshExecutor));
	}

	/**
	 * Also used for the SELF and EDIT links; the version comes from the current request context.
	 */
	public static URI createUri(String deviceId, String dataSourceId) {
		return UriBuilder.fromUri(PATH)
			.path(DEVICE_AND_DATASOURCE_ID)
			.build(RequestContext.getVersion(), deviceId, dataSourceId);
	}

	/**
	 * Example: ("d1", "s1", true) yields
	 * .../ptz_controller/minimal/d1/s1?supports_linked_ptz=true.
	 */
	public static URI createMinimalPtzControllerUri(String deviceId, String dataSourceId,
		boolean supportsLinkedPtz) {
		return UriBuilder.fromUri(PATH)
			.path(DEVICE_AND_DATASOURCE_ID_MINIMAL_CONTROLLER)
			.queryParam(SUPPORTS_LINKED_PTZ, supportsLinkedPtz)
			.build(RequestContext.getVersion(), deviceId, dataSourceId);
	}

	/**
	 * Shared by the VIEW_OBJECT and VIEW_BOX links.
	 */
	private static URI createViewObjectUri(String deviceId, String dataSourceId) {
		return UriBuilder.fromUri(PATH)
			.path(DEVICE_AND_DATASOURCE_ID_VIEW_OBJECT)
			.build(RequestContext.getVersion(), deviceId, dataSourceId);
	}

	/**
	 * Target of postRefresh, which clears every cache entry for the pair.
	 */
	private static URI createPtzControllerRefreshUri(String deviceId, String dataSourceId) {
		return UriBuilder.fromUri(PATH)
			.path(REFRESH)
			.build(RequestContext.getVersion(), deviceId, dataSourceId);
	}

	private static URI createPtzControllerLinkedPtzBoxUri(String deviceId, String dataSourceId) {
		return UriBuilder.fromUri(PATH)
			.path(LINKED_PTZ_BOX)
			.build(RequestContext.getVersion(), deviceId, dataSourceId);
	}

	private static URI createPtzControllerLinkedPtzPointUri(String deviceId, String dataSourceId) {
		return UriBuilder.fromUri(PATH)
			.path(LINKED_PTZ_POINT)
			.build(RequestContext.getVersion(), deviceId, dataSourceId);
	}

	/**
	 * Permission is checked before any camera access. WebApplicationExceptions, such as the 503
	 * for a camera without PTZ capabilities, pass through unchanged. Any other exception goes to
	 * handleException, including an ExecutionException from a cache lookup, because the catch
	 * takes every Exception.
	 */
	@GET
	@Path(DEVICE_AND_DATASOURCE_ID)
	@Produces("application/vnd.meldavik.resource+json")
	public Object getPtzController(@PathParam("device_id") String deviceId, @PathParam("data_source_id") String dataSourceId,
		@QueryParam("qf") String fieldFilter)
		throws ExecutionException {
		checkAuthorization(auth.isPermissible(ResourceTypeEnum.PTZ_CONTROLLER, dataSourceId, CrudOperationEnum.READ));
		try {
			return getPtzControllerFromCached(deviceId, dataSourceId, new FieldFilterHelper(fieldFilter));
		} catch (Exception ex) {
			Throwables.throwIfInstanceOf(ex, WebApplicationException.class);
			return ptzUtil.handleException(deviceId, "fetch ptz state", ex);
		}
	}

	/**
	 * Builds links only, without touching the camera or the caches. PRESETS is always added, and
	 * the linked box and point links only when supportsLinkedPtz is true; JAX-RS gives false when
	 * the parameter is absent. No systemId or limits are set.
	 */
	@GET
	@Path(DEVICE_AND_DATASOURCE_ID_MINIMAL_CONTROLLER)
	@Produces("application/vnd.meldavik.resource+json")
	public PtzController getMinimalPtzController(@PathParam("device_id") String deviceId,
		@PathParam("data_source_id") String dataSourceId,
		@QueryParam(SUPPORTS_LINKED_PTZ) boolean supportsLinkedPtz)
		throws ExecutionException {
		checkAuthorization(auth.isPermissible(ResourceTypeEnum.PTZ_CONTROLLER, dataSourceId, CrudOperationEnum.READ));

		PtzController.Builder ptzControllerBuilder = PtzController.builder()
			.addLinks(Rel.PRESETS, PtzPresetsHandler.createUri(deviceId, dataSourceId));
		if (supportsLinkedPtz) {
			ptzControllerBuilder.addLinks(Rel.LINKED_PTZ_BOX,
				createPtzControllerLinkedPtzBoxUri(deviceId, dataSourceId));
			ptzControllerBuilder.addLinks(Rel.LINKED_PTZ_POINT,
				createPtzControllerLinkedPtzPointUri(deviceId, dataSourceId));
		}
		return ptzControllerBuilder.build();
	}

	/* Methods using the drivers to take concrete action */
	private PTZPosition getPtzPosition(Pair<String, String> key) {
		// Loader for positionCache. Each call looks the device up again, so an unavailable camera
		// fails here and the failure surfaces through the cache get. Outside debug mode the shared
		// unstarted stopwatch reports 0.
		Stopwatch timer = LOG.isDebugEnabled() ? Stopwatch.createStarted() : UNUSED_STOPWATCH;
		
		CameraDevice cameraDevice = ptzUtil.getCameraDeviceIfAvailable(key.getLeft(), key.getRight());
		PTZPosition result = cameraDevice.getPTZController().getPosition();
		LOG.debug("getPtzPosition for {}, elapsed {}", key, timer.elapsed(TimeUnit.MILLISECONDS));
		return result;
	}

	/**
	 * Loader for posLimitsCache; after the first load it runs on cacheRefreshExecutor.
	 */
	private PTZLimits getPositionLimits(Pair<String, String> key) {
		Stopwatch timer = LOG.isDebugEnabled() ? Stopwatch.createStarted() : UNUSED_STOPWATCH;
		CameraDevice cameraDevice = ptzUtil.getCameraDeviceIfAvailable(key.getLeft(), key.getRight());
		PTZLimits result = cameraDevice.getPTZController().getPositionLimits();
		LOG.debug("getPositionLimits for {}, elapsed {}", key, timer.elapsed(TimeUnit.MILLISECONDS));
		return result;
	}

	/**
	 * Loader for velocityCache. GET reads the x, y and z of the result as vx, vy and vz.
	 */
	private PTZPosition getVelocity(Pair<String, String> key) {
		Stopwatch timer = LOG.isDebugEnabled() ? Stopwatch.createStarted() : UNUSED_STOPWATCH;
		CameraDevice cameraDevice = ptzUtil.getCameraDeviceIfAvailable(key.getLeft(), key.getRight());
		PTZPosition result = cameraDevice.getPTZController().getVelocity();
		LOG.debug("getVelocity for {}, elapsed {}", key, timer.elapsed(TimeUnit.MILLISECONDS));

		return result;
	}

	/**
	 * Loader for velLimitsCache, also run on cacheRefreshExecutor once an entry exists.
	 */
	private PTZLimits getVelocityLimits(Pair<String, String> key) {
		Stopwatch timer = LOG.isDebugEnabled() ? Stopwatch.createStarted() : UNUSED_STOPWATCH;
		CameraDevice cameraDevice = ptzUtil.getCameraDeviceIfAvailable(key.getLeft(), key.getRight());
		PTZLimits result = cameraDevice.getPTZController().getVelocityLimits();
		LOG.debug("getVelocityLimits for {}, elapsed {}", key, timer.elapsed(TimeUnit.MILLISECONDS));

		return result;
	}

	/**
	 * Loader for focusLimitsCache; it reads the focus velocity limits, not focus position limits.
	 */
	private LimitPair getFocusLimits(Pair<String, String> key) {
		Stopwatch timer = LOG.isDebugEnabled() ? Stopwatch.createStarted() : UNUSED_STOPWATCH;
		CameraDevice cameraDevice = ptzUtil.getCameraDeviceIfAvailable(key.getLeft(), key.getRight());
		LimitPair result = cameraDevice.getFocusIrisController().getFocusVelocityLimits();
		LOG.debug("getFocusLimits for {}, elapsed {}", key, timer.elapsed(TimeUnit.MILLISECONDS));

		return result;
	}

	/**
	 * Loader for vfCache; reads getFocusVelocity from the focus/iris controller.
	 */
	private Integer getVf(Pair<String, String> key) {
		Stopwatch timer = LOG.isDebugEnabled() ? Stopwatch.createStarted() : UNUSED_STOPWATCH;
		CameraDevice cameraDevice = ptzUtil.getCameraDeviceIfAvailable(key.getLeft(), key.getRight());
		Integer result = cameraDevice.getFocusIrisController().getFocusVelocity();
		LOG.debug("getVf for {}, elapsed {}", key, timer.elapsed(TimeUnit.MILLISECONDS));

		return result;
	}

	/**
	 * Loader for irisLimitsCache; reads the iris velocity limits.
	 */
	private LimitPair getIrisLimits(Pair<String, String> key) {
		Stopwatch timer = LOG.isDebugEnabled() ? Stopwatch.createStarted() : UNUSED_STOPWATCH;
		CameraDevice cameraDevice = ptzUtil.getCameraDeviceIfAvailable(key.getLeft(), key.getRight());
		LimitPair result = cameraDevice.getFocusIrisController().getIrisVelocityLimits();
		LOG.debug("getIrisLimits for {}, elapsed {}", key, timer.elapsed(TimeUnit.MILLISECONDS));

		return result;
	}

	/**
	 * Loader for viCache; reads getIrisVelocity.
	 */
	private Integer getVi(Pair<String, String> key) {
		Stopwatch timer = LOG.isDebugEnabled() ? Stopwatch.createStarted() : UNUSED_STOPWATCH;
		CameraDevice cameraDevice = ptzUtil.getCameraDeviceIfAvailable(key.getLeft(), key.getRight());
		Integer result = cameraDevice.getFocusIrisController().getIrisVelocity();
		LOG.debug("getVi for {}, elapsed {}", key, timer.elapsed(TimeUnit.MILLISECONDS));

		return result;
	}

	/**
	 * Builds the PTZ controller resource from the cached camera state, limits and links.
	 *
	 * @param deviceId
	 * @param dataSourceId
	 * @param fieldFilterHelper
	 * @throws java.util.concurrent.ExecutionException
	 */
	private PtzController getPtzControllerFromCached(String deviceId, String dataSourceId,
		final FieldFilterHelper fieldFilterHelper)
		throws ExecutionException {
		// Same key shape as every cache: device id on the left, data source id on the right.
		Pair<String, String> key = Pair.of(deviceId, dataSourceId);
		// Fetched directly rather than cached, because the capability set decides which caches are
		// consulted at all.
		CameraDevice cameraDevice = ptzUtil.getCameraDeviceIfAvailable(deviceId, dataSourceId);

		Set<Capabilities> cameraCapabilities = cameraDevice.getCapabilities();
		// Example: a camera with only GET_POSITION shares nothing with allCapabilities. A driver
		// refresh is requested and 503 is thrown, which getPtzController passes through unchanged.
		if (Sets.intersection(allCapabilities, cameraCapabilities).size() == 0) {
			LOG.debug("Rejecting ptz req because camera only has {}", cameraCapabilities);
			ptzUtil.tryRefreshDueToUnexpectedState(deviceId);
			throw new ServiceUnavailableException();
		}

		PtzController.Builder ptzControllerBuilder = PtzController.builder();
		ImmutableMap.Builder<String, SerenityResource> limitsBuilder = ImmutableMap.builder();
		ImmutableMap.Builder<SerenityRel, URI> linksBuilder = SerenityLinks.builder();

		// Example: a camera with only SET_FOCUS_VELOCITY and GET_FOCUS_VELOCITY skips this block
		// and fills vfocus and its limit below. It gets the SELF, REFRESH and EDIT links, plus
		// PRESETS, because supportsDigitalPtzPresets is true when no ptzCapabilities are present.
		if (Sets.intersection(ptzCapabilities, cameraCapabilities).size() != 0) { // if it supports normal PTZ capabilities
			/* --- Position fields --- */
			if (cameraCapabilities.contains(Capabilities.GET_POSITION) && fieldFilterHelper.includesAny("x", "y", "z")) {
				// The field filter only gates live values; the limits below are added whatever the
				// filter says. Axes the driver leaves empty are written as null.
				PTZPosition position = positionCache.get(key);
				ptzControllerBuilder.x(position.getX().orElse(null));
				ptzControllerBuilder.y(position.getY().orElse(null));
				ptzControllerBuilder.z(position.getZ().orElse(null));
			}
			if (cameraCapabilities.contains(Capabilities.SET_POSITION)) {
				PTZLimits positionLimits = posLimitsCache.get(key);

				// Each axis limit is published only when the driver reports one, so a
				// pan/tilt-only camera gets no z limit.
				if (positionLimits.getPanLimits() != null) {
					limitsBuilder.put("x", LimitInteger.builder()
						.min(positionLimits.getPanLimits().getMin())
						.max(positionLimits.getPanLimits().getMax())
						.fieldName("x")
						.build());
				}
				if (positionLimits.getTiltLimits() != null) {
					limitsBuilder.put("y", LimitInteger.builder()
						.min(positionLimits.getTiltLimits().getMin())
						.max(positionLimits.getTiltLimits().getMax())
						.fieldName("y")
						.build());
				}
				if (positionLimits.getZoomLimits() != null) {
					limitsBuilder.put("z", LimitInteger.builder()
						.min(positionLimits.getZoomLimits().getMin())
						.max(positionLimits.getZoomLimits().getMax())
						.fieldName("z")
						.build());
				}
			}

			/* --- Velocity fields --- */
			if (cameraCapabilities.contains(Capabilities.GET_PAN_VELOCITY) && fieldFilterHelper.includes("vx")) {
				// Each velocity is set only when the driver returned a value for that axis. All
				// three reads use the same cached entry while it is within its 2 s lifetime.
				velocityCache.get(key).getX().ifPresent(ptzControllerBuilder::vx);
			}
			if (cameraCapabilities.contains(Capabilities.GET_TILT_VELOCITY) && fieldFilterHelper.includes("vy")) {
				velocityCache.get(key).getY().ifPresent(ptzControllerBuilder::vy);
			}
			if (cameraCapabilities.contains(Capabilities.GET_ZOOM_VELOCITY) && fieldFilterHelper.includes("vz")) {
				velocityCache.get(key).getZ().ifPresent(ptzControllerBuilder::vz);
			}
			// One cache read serves both branches. Pan/tilt velocity publishes vx and vy together
			// because a single capability covers both axes.
			if (cameraCapabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY) || cameraCapabilities.contains(Capabilities.SET_ZOOM_VELOCITY)) {
				PTZLimits velocityLimits = velLimitsCache.get(key);
				if (cameraCapabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY)) {
					limitsBuilder.put("vx", LimitInteger.builder()
						.min(velocityLimits.getPanLimits().getMin())
						.max(velocityLimits.getPanLimits().getMax())
						.fieldName("vx")
						.build());
					limitsBuilder.put("vy", LimitInteger.builder()
						.min(velocityLimits.getTiltLimits().getMin())
						.max(velocityLimits.getTiltLimits().getMax())
						.fieldName("vy")
						.build());
				}
				if (cameraCapabilities.contains(Capabilities.SET_ZOOM_VELOCITY)) {
					limitsBuilder.put("vz", LimitInteger.builder()
						.min(velocityLimits.getZoomLimits().getMin())
						.max(velocityLimits.getZoomLimits().getMax())
						.fieldName("vz")
						.build());
				}
			}
		}
		// Tested independently of the PTZ block, so a camera can expose both sections.
		if (Sets.intersection(focusIrisCapabilities, cameraCapabilities).size() != 0) { // if it supports focus/iris capabilities
			/* --- Focus Fields --- */
			if (cameraCapabilities.contains(Capabilities.GET_FOCUS_VELOCITY) && fieldFilterHelper.includes("vfocus")) {
				ptzControllerBuilder.vfocus(vfCache.get(key));
			}
			// Limits are keyed by the same names as the values, so a client can pair vfocus with
			// its limit.
			if (cameraCapabilities.contains(Capabilities.SET_FOCUS_VELOCITY)) {
				LimitPair focusLimits = focusLimitsCache.get(key);
				limitsBuilder.put("vfocus", LimitInteger.builder()
					.min(focusLimits.getMin())
					.max(focusLimits.getMax())
					.fieldName("vfocus")
					.build());
			}
			/* --- Iris Fields --- */
			if (cameraCapabilities.contains(Capabilities.GET_IRIS_VELOCITY) && fieldFilterHelper.includes("viris")) {
				ptzControllerBuilder.viris(viCache.get(key));
			}
			if (cameraCapabilities.contains(Capabilities.SET_IRIS_VELOCITY)) {
				LimitPair irisLimits = irisLimitsCache.get(key);
				limitsBuilder.put("viris", LimitInteger.builder()
					.min(irisLimits.getMin())
					.max(irisLimits.getMax())
					.fieldName("viris")
					.build());
			}
		}

		// Built once, after both sections. ImmutableMap.Builder rejects duplicate keys at build
		// time, and each limit name is put at most once above.
		ptzControllerBuilder.addLimits(limitsBuilder.build());

		// SELF and EDIT share one URI; EDIT names it as the PATCH target.
		linksBuilder.put(SerenityRelationEnum.SELF, createUri(deviceId, dataSourceId));
		linksBuilder.put(Rel.REFRESH, createPtzControllerRefreshUri(deviceId, dataSourceId));

		// EDIT appears when any of these seven setter capabilities is present.
		if (cameraCapabilities.contains(Capabilities.SET_POSITION) || cameraCapabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY)
			|| cameraCapabilities.contains(Capabilities.SET_ZOOM_VELOCITY) || cameraCapabilities.contains(Capabilities.SET_FOCUS_POSITION)
			|| cameraCapabilities.contains(Capabilities.SET_FOCUS_VELOCITY) || cameraCapabilities.contains(Capabilities.SET_IRIS_POSITION)
			|| cameraCapabilities.contains(Capabilities.SET_IRIS_VELOCITY)) {
			linksBuilder.put(SerenityRelationEnum.EDIT, createUri(deviceId, dataSourceId));
		}
		// VIEW_BOX requires both relative pan/tilt and relative zoom, and points at the same
		// endpoint as VIEW_OBJECT. postViewObject zooms only when RELATIVE_ZOOM is set.
		if (cameraCapabilities.contains(Capabilities.RELATIVE_PAN_TILT)) {
			URI viewObjectUri = createViewObjectUri(deviceId, dataSourceId);
			linksBuilder.put(Rel.VIEW_OBJECT, viewObjectUri);

			if (cameraCapabilities.contains(Capabilities.RELATIVE_ZOOM)) {
				linksBuilder.put(Rel.VIEW_BOX, viewObjectUri);
			}
		}
		if (cameraCapabilities.contains(Capabilities.GET_PTZ_PATTERNS)) {
			linksBuilder.put(Rel.PATTERNS, PtzPatternsHandler.createUri(deviceId, dataSourceId));
		}
		// PRESETS appears for cameras with native presets or, through supportsDigitalPtzPresets,
		// for cameras that have none of the normal PTZ capabilities.
		if (cameraCapabilities.contains(Capabilities.GET_PTZ_PRESETS) || supportsDigitalPtzPresets(Optional.of(cameraDevice))) {
			linksBuilder.put(Rel.PRESETS, PtzPresetsHandler.createUri(deviceId, dataSourceId));
		}
		// The lock link is shown only to callers allowed to read the lock resource; others get no
		// error, just no link.
		if (auth.isPermissible(ResourceTypeEnum.PTZ_LOCK, dataSourceId, CrudOperationEnum.READ)) {
			linksBuilder.put(Rel.PTZLOCK, PtzLockHandler.createPtzLockUri(deviceId, dataSourceId));
		}
		ptzControllerBuilder.addLinks(linksBuilder.build());

		// Lock state is not cached. isLocked takes the data source id before the device id, the
		// reverse of the cache key's order.
		if (fieldFilterHelper.includes("locked")) {
			Stopwatch timer = LOG.isDebugEnabled() ? Stopwatch.createStarted() : UNUSED_STOPWATCH;
			ptzControllerBuilder.locked(lockHandler.isLocked(dataSourceId, deviceId));
			LOG.debug("isLocked for {}, elapsed {}", key, timer.elapsed(TimeUnit.MILLISECONDS));
		}

		return ptzControllerBuilder.systemId(SystemIdProvider.getSystemId()).build();
	}

	/**
	 * The check is skipped unless a value is present, limits exist and the max/min comparison
	 * finds them unequal. Otherwise the range is inclusive. With limits -100 and 100, a value of
	 * 100 passes, while 150 fails with INVALID_VALUE for the field and the message "x exceeds
	 * limits" when the field is x.
	 */
	private void checkLimit(String field, OptionallySet<Integer> value, LimitPair limits) {
		if (value.isPresent() && limits != null && limits.getMax() != limits.getMin()) {
			Range<Integer> limitRange = Range.closed(limits.getMin(), limits.getMax());
			checkCondition(limitRange.contains(value.get()),
				serenityErrorThrower(SerenityCode.INVALID_VALUE, field),
				String.format("%s exceeds limits", field));
		}
	}

	/**
	 * Fails with READ_ONLY_FIELD only when the field is present and the capability is missing; an
	 * absent field passes whatever the camera supports.
	 */
	private void checkCapability(Set<Capabilities> capabilities, Capabilities capability,
		OptionallySet<?> fieldOpt, String fieldName) {
		if (fieldOpt.isPresent()) {
			checkCondition(capabilities.contains(capability),
				serenityErrorThrower(SerenityCode.READ_ONLY_FIELD, fieldName),
				String.format("%s is read only", fieldName));
		}
	}

	// Moves / zooms the PTZ camera to a concrete pan/tilt/zoom position, velocity, or the focus position 
	@PATCH
	@Path(DEVICE_AND_DATASOURCE_ID)
	@Consumes("application/vnd.meldavik.patch+json")
	public Response patchPtzController(@PathParam("device_id") String deviceId,
		@PathParam("data_source_id") String dataSourceId, PtzController.Patch ptzController)
		throws ExecutionException {
		// Permission, a non-null body and the license are checked before the device lookup, so a
		// request that fails them never reaches the camera.
		checkAuthorization(auth.isPermissible(ResourceTypeEnum.PTZ_CONTROLLER, dataSourceId, CrudOperationEnum.UPDATE));
		checkNotNull(ptzController, BadRequest, "Must provide a patch");
		checkLicense(LicensingGuard.check(ProductType.VXPRO, ProductType.VXCORE, ProductType.VXS));

		Pair<String, String> key = Pair.of(deviceId, dataSourceId);
		// Looked up outside the try, so failures here are not routed through handleException.
		CameraDevice cameraDevice = ptzUtil.getCameraDeviceIfAvailable(deviceId, dataSourceId);
		try {
			// Validation runs synchronously, so limit and read-only errors reach the caller. The
			// 204 is built right after the patch is handed to the lock handler.
			validatePtzPatch(ptzController, key, cameraDevice);
			lockHandler.attemptPtzPatchAsync(dataSourceId, deviceId, ptzController); // this allows for async operation
			return Response.noContent().build();
		} catch (Exception ex) {
			Throwables.throwIfInstanceOf(ex, WebApplicationException.class);
			return ptzUtil.handleException(deviceId, "ptz camera", ex, true);
		}
	}

	/**
	 * Position and velocity are validated as alternatives: if any of x, y or z is present, vx, vy
	 * and vz are not checked. Example: {x: 10, vx: 500} checks only x against the pan limits.
	 * Position limits come from the cache and may be the previous value while a background reload
	 * runs.
	 */
	private void validatePtzPatch(Patch ptzController, Pair<String, String> key, CameraDevice cameraDevice)
		throws ExecutionException {
		ImmutableSet<Capabilities> capabilities = cameraDevice.getCapabilities();
		// This handles x, y, z, vx, vy, vz
		if (capabilities.contains(Capabilities.SET_POSITION) || capabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY)
			|| capabilities.contains(Capabilities.SET_ZOOM_VELOCITY)) {
			if (ptzController.getX().isPresent() || ptzController.getY().isPresent() || ptzController.getZ().isPresent()) {
				PTZLimits positionLimits = posLimitsCache.get(key);
				checkLimit("x", ptzController.getX(), positionLimits.getPanLimits());
				checkLimit("y", ptzController.getY(), positionLimits.getTiltLimits());
				checkLimit("z", ptzController.getZ(), positionLimits.getZoomLimits());
			} else if (ptzController.getVx().isPresent() || ptzController.getVy().isPresent() || ptzController.getVz().isPresent()) {
				PTZLimits velocityLimits = velLimitsCache.get(key);
				checkLimit("vx", ptzController.getVx(), velocityLimits.getPanLimits());
				checkLimit("vy", ptzController.getVy(), velocityLimits.getTiltLimits());
				checkLimit("vz", ptzController.getVz(), velocityLimits.getZoomLimits());
			}
		}
		if (capabilities.contains(Capabilities.SET_FOCUS_POSITION) || capabilities.contains(Capabilities.SET_FOCUS_VELOCITY)
			|| capabilities.contains(Capabilities.SET_IRIS_POSITION) || capabilities.contains(Capabilities.SET_IRIS_VELOCITY)) {
			// Focus and iris limits are read from the driver on each patch, not from
			// focusLimitsCache or irisLimitsCache.
			FocusIrisController focusIrisController = cameraDevice.getFocusIrisController();
			if (ptzController.getVfocus().isPresent()) {
				// vfocus requires SET_FOCUS_VELOCITY even when the camera can set focus position,
				// which is enough to enter this block.
				checkCapability(capabilities, Capabilities.SET_FOCUS_VELOCITY, ptzController.getVfocus(),
					"vfocus");
				checkLimit("vfocus", ptzController.getVfocus(), focusIrisController.getFocusVelocityLimits());
			}
			if (ptzController.getViris().isPresent()) {
				checkCapability(capabilities, Capabilities.SET_IRIS_VELOCITY, ptzController.getViris(), "viris");
				checkLimit("viris", ptzController.getViris(), focusIrisController.getIrisVelocityLimits());
			}
		}
	}

	// Request to move the PTZ camera relative to some point in the FOV
	@POST
	@Path(DEVICE_AND_DATASOURCE_ID_VIEW_OBJECT)
	@Consumes("application/vnd.meldavik.resource+json")
	public Response postViewObject(@PathParam("device_id") String deviceId,
		@PathParam("data_source_id") String dataSourceId, PtzViewObject ptzViewObject) {
		// Checks run in this order: permission, non-null body, body validation, license, then
		// RELATIVE_PAN_TILT, which answers NotFound when missing.
		checkAuthorization(auth.isPermissible(ResourceTypeEnum.PTZ_CONTROLLER, dataSourceId, CrudOperationEnum.UPDATE));
		checkNotNull(ptzViewObject, BadRequest, "Must provide a PtzViewObject");
		ptzViewObject.validate();
		checkLicense(LicensingGuard.check(ProductType.VXPRO, ProductType.VXCORE, ProductType.VXS));

		CameraDevice cameraDevice = ptzUtil.getCameraDeviceIfAvailable(deviceId, dataSourceId);
		checkCondition(cameraDevice.getCapabilities().contains(Capabilities.RELATIVE_PAN_TILT), NotFound,
			"Unsupported operation for this device");

		// Called before the driver move and outside the try, so anything it throws skips
		// handleException.
		lockHandler.beforePtzOperation(dataSourceId, deviceId);
		try {
			// Zoom is sent only when the camera supports relative zoom and z was given; otherwise
			// z is ignored. Missing axes move by 0, so {x: 5} calls fieldOfViewPanTilt(5, 0).
			// Afterward only positionCache is invalidated, while velocity and limits stay cached.
			if (cameraDevice.getCapabilities().contains(Capabilities.RELATIVE_ZOOM) && ptzViewObject.getZ().isPresent()) {
				cameraDevice.getPTZController().fieldOfViewPanTiltZoom(ptzViewObject.getX().orElse(0),
					ptzViewObject.getY().orElse(0), ptzViewObject.getZ().orElse(0));
			} else {
				cameraDevice.getPTZController().fieldOfViewPanTilt(ptzViewObject.getX().orElse(0),
					ptzViewObject.getY().orElse(0));
			}
			// Indicate that the state has changed.
			positionCache.invalidate(Pair.of(deviceId, dataSourceId));
			return Response.noContent().build();
		} catch (Exception ex) {
			return ptzUtil.handleException(deviceId, "triggering relative PTZ", ex, true);
		}
	}

	/**
	 * Clears every cache entry for the pair, plus the patterns and presets cache for the data
	 * source. The next GET loads each value synchronously from the driver, limits included,
	 * because invalidation removes entries rather than scheduling a background reload. No camera
	 * call is made here.
	 */
	@POST
	@Path(REFRESH)
	@Consumes("application/vnd.meldavik.resource+json")
	public Response postRefresh(@PathParam("device_id") String deviceId, @PathParam("data_source_id") String dataSourceId) {
		Pair<String, String> key = Pair.of(deviceId, dataSourceId);
		this.patternsAndPresetsCache.invalidate(dataSourceId);
		this.positionCache.invalidate(key);
		this.posLimitsCache.invalidate(key);
		this.velocityCache.invalidate(key);
		this.velLimitsCache.invalidate(key);
		this.vfCache.invalidate(key);
		this.focusLimitsCache.invalidate(key);
		this.viCache.invalidate(key);
		this.irisLimitsCache.invalidate(key);
		return Response.noContent().build();
	}

	/**
	 * Sends a zoom box to the camera for linked PTZ.
	 * @param deviceId
	 * @param dataSourceId
	 * @param opteraPtzBox
	 */
	@POST
	@Path(LINKED_PTZ_BOX)
	@Consumes("application/vnd.meldavik.resource+json")
	public Response postLinkedPtzBox(@PathParam("device_id") String deviceId,
		@PathParam("data_source_id") String dataSourceId, OpteraPtzBox opteraPtzBox) {
		// Converts each polar corner to a driver point from its pan and tilt, and the driver
		// receives bottom-right before top-left. The position cache is left as is, so a GET within
		// 500 ms can still show the old position.
		checkAuthorization(auth.isPermissible(ResourceTypeEnum.PTZ_CONTROLLER, dataSourceId, CrudOperationEnum.UPDATE));

		CameraDevice cameraDevice = ptzUtil.getCameraDeviceIfAvailable(deviceId, dataSourceId);
		PolarPtzPoint bottomRight = opteraPtzBox.getBottomRight();
		PolarPtzPoint topLeft = opteraPtzBox.getTopLeft();
		PTZPoint bottomRightPoint = new PTZPoint(bottomRight.getPan(), bottomRight.getTilt());
		PTZPoint topLeftPoint = new PTZPoint(topLeft.getPan(), topLeft.getTilt());
		try {
			cameraDevice.getPTZController().sendZoomCoordinates(bottomRightPoint, topLeftPoint);
			return Response.noContent().build();
		} catch (Exception ex) {
			return ptzUtil.handleException(deviceId, "triggering linked PTZ to box", ex, true);
		}
	}

	/**
	 * Sends a center point to the camera for linked PTZ.
	 * @param deviceId
	 * @param dataSourceId
	 * @param opteraPtzPoint
	 */
	@POST
	@Path(LINKED_PTZ_POINT)
	@Consumes("application/vnd.meldavik.resource+json")
	public Response postLinkedPtzPoint(@PathParam("device_id") String deviceId,
		@PathParam("data_source_id") String dataSourceId, OpteraPtzPoint opteraPtzPoint) {
		// Same flow as postLinkedPtzBox, but with a single centre point passed to
		// sendMoveCoordinates; no lock call or cache invalidation happens.
		checkAuthorization(auth.isPermissible(ResourceTypeEnum.PTZ_CONTROLLER, dataSourceId, CrudOperationEnum.UPDATE));

		CameraDevice cameraDevice = ptzUtil.getCameraDeviceIfAvailable(deviceId, dataSourceId);
		PolarPtzPoint center = opteraPtzPoint.getCenter();
		try {
			PTZPoint centerPoint = new PTZPoint(center.getPan(), center.getTilt());
			cameraDevice.getPTZController().sendMoveCoordinates(centerPoint);
			return Response.noContent().build();
		} catch (Exception ex) {
			return ptzUtil.handleException(deviceId, "triggering linked PTZ to point", ex, true);
		}
	}

	/**
	 * True only when a camera is present and shares none of the six ptzCapabilities; an empty
	 * Optional gives false. Example: a camera with only focus capabilities gives true, and one
	 * with TRIGGER_PTZ_PRESETS gives false. GET uses the result to decide whether to offer the
	 * presets link.
	 */
	public static boolean supportsDigitalPtzPresets(Optional<CameraDevice> cameraDevice) {
		return cameraDevice.map(c -> Sets.intersection(c.getCapabilities(), PtzControllerHandler.ptzCapabilities).isEmpty()).orElse(
			false);
	}
}
