/*
 * Serves the REST device collection: it creates, reads, lists, patches and deletes device records
 * and reads per-device feature licenses. Each endpoint first runs SerenityPreconditions checks
 * (presence, deleted flag, authorization, license), and a failed check ends the request. It then
 * works inside a DataStore transaction or read-only block, and DeviceTranslator turns stored
 * DeviceInfo records into API Device objects. Creation is routed by device type to injected
 * specialized handlers, with a generic insert as the fallback. Deletes and patches report admin
 * events after the store change. List endpoints build paged queries limited by the caller's device
 * permissions and by the client's API version.
 */
package com.meldavik.vms.serenity.handler.devices;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ServersManager;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.ModPropertiesUtil;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.queryfilter.enums.DeviceQueryEnum;
import com.meldavik.vms.serenity.translator.DeviceTranslator;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Devices;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.License;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.serenity.validation.ErrorResponse;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.server.api.DeviceRefreshService;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.crypto.HashUtil;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceFeatureInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;

import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(DevicesHandler.PATH)
@Authorized(ResourceTypeEnum.DEVICE)
@SystemLink(SystemRepresentation.Rel.DEVICES)
public class DevicesHandler implements RestSingleton {
	public static final String PATH = "/system/{version}/devices";
	private static final Logger LOG = LoggerFactory.getLogger(DevicesHandler.class);
	/**
	 * Sub-path template for listing devices that lack a given tag; it is both a JAX-RS path and a
	 * URI-building template, so the two always match.
	 */
	private static final String NOT_TAGGED = "/not_tagged/{tag_id}";
	private static final String LICENSE = "/license/{device_id}";
	private DeviceTranslator deviceTranslator;
	private EventReporting eventReporting;
	/**
	 * Empty when no Licensing is bound; deleteDevice then skips decommissioning.
	 */
	private Optional<Licensing> licensingRef;
	private DataStore dataStore;
	private Authorization auth;
	private ModPropertiesUtil<DeviceInfo, Device> modUtil;
	private SerenityPagingHelper.Factory<Device, DeviceInfo> pagingFactory;
	/**
	 * Keyed by DeviceTypeEnum; postDevice sends any type found here to its handler instead of the
	 * generic insert.
	 */
	private Map<DeviceTypeEnum, SpecializedDeviceAdditionHandler> specializedHandlers;
	private DeviceAdditionHelper additionHelper;
	private DeviceDeleter deviceDeleter;
	private ProductInformation productInfo;
	private ServersManager serversManager;
	private DeviceRefreshService deviceRefreshService;
	private RecorderManager recorderManager;

	/**
	 * Guice constructor; besides storing collaborators it builds the type-to-handler map and the
	 * modification and paging helpers the endpoints share.
	 */
	@Inject
	public DevicesHandler(
			DeviceTranslator deviceTranslator,
			DeviceDeleter deviceDeleter,
			EventReporting eventReporting,
			Optional<Licensing> licensingRef,
			DataStore dataStore,
			Authorization auth,
			SerenityPagingHelper pagingHelper,
			DeviceAdditionHelper additionHelper,
			Set<SpecializedDeviceAdditionHandler> specializedHandlers,
			ProductInformation productInfo,
			ServersManager serversManager,
			DeviceRefreshService deviceRefreshService,
			RecorderManager recorderManager) {

		this.deviceTranslator = deviceTranslator;
		this.deviceDeleter = deviceDeleter;
		this.eventReporting = eventReporting;
		this.licensingRef = licensingRef;
		this.dataStore = dataStore;
		this.auth = auth;
		this.additionHelper = additionHelper;
		this.productInfo = productInfo;
		this.serversManager = serversManager;
		this.deviceRefreshService = deviceRefreshService;
		this.recorderManager = recorderManager;

		// Collectors.toMap throws IllegalStateException if two injected handlers report the same
		// getTypeHandled value, so each type may have at most one handler.
		this.specializedHandlers = specializedHandlers.stream()
				.collect(Collectors.toMap(SpecializedDeviceAdditionHandler::getTypeHandled, Function.identity()));
		// ENCODER and GENERIC reuse whatever handler is registered for CAMERA, so these three
		// types take the same addition path in postDevice.
		this.specializedHandlers.put(DeviceTypeEnum.ENCODER, this.specializedHandlers.get(DeviceTypeEnum.CAMERA));
		this.specializedHandlers.put(DeviceTypeEnum.GENERIC, this.specializedHandlers.get(DeviceTypeEnum.CAMERA));

		// Used by sendDeviceModifiedEvent to describe a patch as original values and changes,
		// using deviceTranslator to render DeviceInfo as Device.
		this.modUtil = ModPropertiesUtil.create(Device.FieldEnum.class, deviceTranslator::translate);
		// Paging is keyed on DeviceInfo.Field.ID, and query and field parameters are checked
		// against the device field and query enums.
		this.pagingFactory = pagingHelper.newFactory(
				DeviceInfo.class,
				DeviceInfo.Field.ID,
				Device.FieldEnum.class,
				DeviceQueryEnum.class
		);
	}

	/**
	 * Fills the PATH template with the version from RequestContext.getVersion(); for id "abc" the
	 * result is /system/{version}/devices/abc with the version filled in.
	 */
	public static URI createUriForSingleDevice(String deviceId) {
		return UriBuilder.fromUri(PATH).path("/{device_id}").build(RequestContext.getVersion(), deviceId);
	}

	/**
	 * Produces the URI served by getDevicesNotTagged for the given tag id.
	 */
	public static URI createUriForNotTagged(String tagId) {
		return UriBuilder.fromPath(PATH).path(NOT_TAGGED).build(RequestContext.getVersion(), tagId);
	}

	/**
	 * Produces the URI served by getLicense for the given device id.
	 */
	public static URI createUriForDeviceLicense(String deviceId) {
		return UriBuilder.fromUri(PATH).path(LICENSE).build(RequestContext.getVersion(), deviceId);
	}

	/**
	 * Creates a device; responds 201 with a Location and X-Resource-Id header on the generic path,
	 * or with whatever the specialized handler returns.
	 */
	@POST
	@Consumes("application/vnd.meldavik.resource+json")
	public Response postDevice(NewDevice newDevice) throws DataStoreException, UnknownHostException {
		SerenityPreconditions.checkAuthorization(
				auth.isPermissible(ResourceTypeEnum.DEVICE, newDevice, null, CrudOperationEnum.CREATE));
		SerenityPreconditions.checkNotNull(
				newDevice, SerenityPreconditions.BadRequest, "Must provide a NewDevice");
		LOG.debug("Got a device: {}", newDevice);

		// Adding devices requires one of the VXPRO, VXCORE or VXS product types to be licensed.
		SerenityPreconditions.checkLicense(LicensingGuard.check(
				ProductInformation.ProductType.VXPRO,
				ProductInformation.ProductType.VXCORE,
				ProductInformation.ProductType.VXS));

		// CORE_SERVER devices are rejected here with BadRequest.
		SerenityPreconditions.checkCondition(newDevice.getType() != DeviceTypeEnum.CORE_SERVER,
				SerenityPreconditions.BadRequest,
				"Cannot add Core devices via this API");

		DeviceInfo ret = null;
		try {
			if (specializedHandlers.containsKey(newDevice.getType())) {
				// Specialized handlers build their own Response, so this path skips
				// afterDeviceAddition and the 201 response below.
				return specializedHandlers.get(newDevice.getType()).addDevice(newDevice);
			} else {
				ret = onNewGenericDevice(newDevice);
			}
		} catch (Exception e) {
			// indexOfType searches the whole cause chain, so an UnknownHostException wrapped by a
			// handler still becomes an INVALID_VALUE error that points at the "host" field; any
			// other exception is rethrown.
			if (ExceptionUtils.indexOfType(e, UnknownHostException.class) >= 0) {
				return ErrorResponse.buildErrorResponse(SerenityCode.INVALID_VALUE, "Unknown host", "host");
			} else {
				throw e;
			}
		}

		// Only reached for generic devices; autoCommission defaults to false when the request
		// omits it.
		additionHelper.afterDeviceAddition((Boolean) newDevice.isAutoCommission().orElse(false), ret);

		return Response.created(createUriForSingleDevice(ret.getId()))
				.header("X-Resource-Id", ret.getId())
				.build();
	}

	/**
	 * Inserts a generic device in one read-write transaction; if anything throws before commit,
	 * try-with-resources closes the transaction without committing.
	 */
	private DeviceInfo onNewGenericDevice(NewDevice newDevice) throws DataStoreException {
		try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
			// An explicit host wins; otherwise the IP is converted to a Host.
			Host theNewHost = newDevice.getHost().orElse(newDevice.getIp().map(Ip::toHost).orElse(null));

			// Missing optional fields get defaults: a random UUID id, model and vendor "unknown",
			// version "1.0". New devices always start ONLINE and uncommissioned.
			DeviceInfo dev = DeviceInfo.builder()
					.id(newDevice.getId().orElse(UUID.randomUUID().toString()))
					.ip(theNewHost.toIp())
					.hostname(theNewHost.toHostname(serversManager.isReverseDnsLookupEnabled()).orElse(null))
					.name(newDevice.getName().orElse(null))
					.model(newDevice.getModel().orElse("unknown"))
					.vendor(newDevice.getVendor().orElse("unknown"))
					.version(newDevice.getVersion().orElse("1.0"))
					.type(newDevice.getType())
					.serial(newDevice.getSerial().orElse(null))
					.state(DeviceStateEnum.ONLINE)
					.commissioned(false)
					.port(newDevice.getPort().orElse(null))
					.build();

			// Runs before insert, so a duplicate is refused before any row is written.
			additionHelper.checkDeviceUniqueness(dev);

			dev = dataStore.insert(dev);

			// Credentials are set only when a username is given. The password is stored encrypted,
			// with its PBKDF2 hash as the password key; a username without a password leaves both
			// null.
			if (newDevice.getUsername().isPresent()) {
				dev.setUsername(newDevice.getUsername().get())
						.setPassword(newDevice.getPassword()
								.map(CryptoUtil::encryptString)
								.orElse(null))
						.setPasswordKey(newDevice.getPassword()
								.map(HashUtil::getPBKDF2Hash)
								.orElse(null));
			}
			tx.commit();
			return dev;
		}
	}

	@GET
	@Path("/{device_id}")
	@Produces("application/vnd.meldavik.resource+json")
	public Device getDevice(@PathParam("device_id") String deviceId) {
		// Read-only block around the lookup and the translation.
		try (Resource rx = dataStore.beginReadOnlyBlock()) {
			DeviceInfo deviceInfo = SerenityPreconditions.checkIsPresent(
					dataStore.getById(DeviceInfo.class, deviceId),
					SerenityPreconditions.NotFound);

			// A soft-deleted device answers NotFound, the same as a missing one, before
			// authorization is checked.
			SerenityPreconditions.checkCondition(!deviceInfo.isDeleted(), SerenityPreconditions.NotFound, "Device has been deleted");
			SerenityPreconditions.checkAuthorization(
					auth.isPermissible(ResourceTypeEnum.DEVICE, deviceInfo, deviceId, CrudOperationEnum.READ));

			return deviceTranslator.translate(deviceInfo).get();
		}
	}

	/**
	 * Checks run in this order: exists (NotFound), not aggregated (BadRequest), not the local
	 * manager (NotImplemented), not already deleted (NotFound), then DELETE authorization.
	 */
	@DELETE
	@Path("/{device_id}")
	public Response deleteDevice(@PathParam("device_id") String deviceId) throws DataStoreException {
		DeviceInfo deviceInfo = SerenityPreconditions.checkIsPresent(
				dataStore.getById(DeviceInfo.class, deviceId),
				SerenityPreconditions.NotFound
		);

		SerenityPreconditions.checkCondition(
				!deviceInfo.isAggregated(),
				SerenityPreconditions.BadRequest,
				"This is not the handler you are looking for"
		);

		SerenityPreconditions.checkCondition(
				!isLocalManager(deviceInfo),
				SerenityPreconditions.NotImplemented, "Cannot delete a local manager device"
		);

		SerenityPreconditions.checkCondition(!deviceInfo.isDeleted(), SerenityPreconditions.NotFound, "Device is already deleted");

		SerenityPreconditions.checkAuthorization(
				auth.isPermissible(ResourceTypeEnum.DEVICE, deviceInfo, deviceId, CrudOperationEnum.DELETE)
		);

		// The license is released before the record is removed.
		licensingRef.ifPresent(l -> l.decommission(deviceId));

		// Event properties are read from deviceInfo before deviceDeleter runs. Hostname and name
		// are added only when present.
		Map<EventPropertyKey, Object> eventProps = new HashMap<>();
		eventProps.put(EventPropertyKey.DEVICE_ID, deviceId);
		eventProps.put(EventPropertyKey.DEVICE_TYPE, deviceInfo.getType());
		eventProps.put(EventPropertyKey.DEVICE_IP, deviceInfo.getIp());
		deviceInfo.getHostname().ifPresent(hostname -> eventProps.put(EventPropertyKey.DEVICE_HOSTNAME, hostname));
		deviceInfo.getName().ifPresent(name -> eventProps.put(EventPropertyKey.DEVICE_NAME, name));

		AlwaysLogger.log("Deleting device {}", deviceId);
		deviceDeleter.delete(deviceInfo);

		// Reported only after delete returns; if delete throws, no removal event is sent.
		eventReporting.report(InternalSituationTypeEnum.ADMIN_DEVICE_REMOVED, eventProps);

		return Response.noContent().header("X-Resource-Id", deviceId).build();
	}

	/**
	 * On VXCORE any device that belongs to a cluster counts as a local manager; on other products
	 * only the device whose id equals the product's own device id does.
	 */
	private boolean isLocalManager(DeviceInfo deviceInfo) {
		switch (productInfo.getProductType()) {
			case VXCORE:
				return deviceInfo.getCluster().isPresent();
			default:
				return deviceInfo.getId().equals(productInfo.getDeviceId());
		}
	}

	/**
	 * Lists non-deleted devices visible to the caller. It adds ADD_DEVICE and DISCOVERY links only
	 * when the caller may create devices or read discovery.
	 */
	@GET
	@Produces("application/vnd.meldavik.resource+json")
	public SerenityResource getDevices(@Context UriInfo requestCtx) {
		SerenityPagingHelper.Instance<Device, DeviceInfo> pagingInstance
				= pagingFactory.newInstance(requestCtx, auth.getContextUser());

		// Filters are added to the paging query before results are fetched: not deleted, the
		// caller's device restrictions, and the version compatibility filter.
		Query<DeviceInfo> query = pagingInstance.getQuery();
		query.addOperation(DeviceInfo.Field.DELETED.isEqualTo(false));
		query.addOperation(auth.getDeviceRestrictions());
		getCompatibilityFilter().ifPresent(query::addOperation);

		try (Resource rx = dataStore.beginReadOnlyBlock()) {
			Devices.Builder builder = Devices.builder();
			// Results are translated with translateNoAuth because the query already applied the
			// caller's device restrictions.
			pagingInstance.getResults().stream()
					.map(dev -> deviceTranslator.translateNoAuth(dev, false))
					.forEach(builder::addDevices);

			if (auth.isPermissible(ResourceTypeEnum.DEVICE, CrudOperationEnum.CREATE)) {
				builder.addLinks(Devices.Rel.ADD_DEVICE, UriBuilder.fromUri(PATH).build(RequestContext.getVersion()));
			}
			if (auth.isPermissible(ResourceTypeEnum.DISCOVERY, CrudOperationEnum.READ)) {
				builder.addLinks(
						Devices.Rel.DISCOVERY,
						UriBuilder.fromUri("/system/{version}/discovery").build(RequestContext.getVersion()));
			}

			return builder.collectionHeader(pagingInstance.buildHeader()).build();
		}
	}

	/**
	 * Same filters as getDevices, plus the exclusion of devices carrying the tag, and the result
	 * is a generic Resources collection.
	 */
	@GET
	@Path(NOT_TAGGED)
	@Produces("application/vnd.meldavik.resource+json")
	public SerenityResource getDevicesNotTagged(@Context UriInfo requestCtx, @PathParam("tag_id") String tagId) throws DataStoreException {
		SerenityPagingHelper.Instance<Device, DeviceInfo> pagingInstance
				= pagingFactory.newInstance(requestCtx, auth.getContextUser());

		Query<DeviceInfo> query = pagingInstance.getQuery();
		query.addOperation(DeviceInfo.Field.DELETED.isEqualTo(false));
		query.addOperation(auth.getDeviceRestrictions());
		getCompatibilityFilter().ifPresent(query::addOperation);

		try (Resource rx = dataStore.beginReadOnlyBlock()) {
			// An unknown tagId adds no tag filter, so every visible device is returned.
			dataStore.getById(TagInfo.class, tagId)
					.ifPresent(tag -> query.addOperation(DeviceInfo.Field.TAGS.doesNotContain(tag)));

			Resources.Builder builder = Resources.builder();
			pagingInstance.getResults().stream()
					.map(dev -> deviceTranslator.translateNoAuth(dev, false))
					.forEach(builder::addResources);
			return builder.collectionHeader(pagingInstance.buildHeader()).build();
		}
	}

	/**
	 * Applies a partial update. A missing or deleted device gets a bare 404, not a
	 * SerenityPreconditions error.
	 */
	@PATCH
	@Path("/{device_id}")
	@Consumes("application/vnd.meldavik.patch+json")
	public Response updateDevice(
			@PathParam("device_id") String deviceId,
			@PatchReader.Validate(Device.FieldEnum.class) Device.Patch patch
	) throws DataStoreException, UnknownHostException {

		SerenityPreconditions.checkNotNull(patch, SerenityPreconditions.BadRequest, "Must provide a patch");
		try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
			DeviceInfo existing = dataStore.getById(DeviceInfo.class, deviceId).orElse(null);
			if (existing == null || existing.isDeleted()) {
				return Response.status(Response.Status.NOT_FOUND).build();
			}

			SerenityPreconditions.checkAuthorization(
					auth.isPermissible(ResourceTypeEnum.DEVICE, existing, deviceId, CrudOperationEnum.UPDATE));

			AlwaysLogger.log("Patching device [{}] with patch [{}]", deviceId, patch);

			// Only on VXCORE, for a RECORDER whose status holds AUTH_EXPIRED and whose patch sets
			// a password, is the new password first pushed to the recorder, logging in with the
			// stored, decrypted old one.
			if (productInfo.getProductType() == ProductInformation.ProductType.VXCORE
					&& existing.getType() == DeviceTypeEnum.RECORDER
					&& patch.isPasswordSet()
					&& existing.getStatus().contains(DeviceStatusEnum.AUTH_EXPIRED)) {
				Host host = existing.getHost();
				LOG.info("Attempting to reset password for VXS at {}", host);
				String password = patch.getPassword().get();
				boolean success = recorderManager.resetPassword(
						host,
						existing.getPort().orElse(9443),
						existing.getUsername().get(),
						CryptoUtil.decryptString(existing.getPassword().get()),
						password);
				// A failed reset throws IllegalArgumentException, so the transaction is closed
				// without commit and nothing changes.
				Preconditions.checkArgument(success, "Unable to reset password on VXS");
				// After a successful reset the stored credentials match the recorder, and the
				// expired status and initialization reason are cleared.
				existing.setPassword(CryptoUtil.encryptString(password))
						.setPasswordKey(HashUtil.getPBKDF2Hash(password))
						.clearStatus()
						.setInitializationStatusReason(null);
			}

			// The patch is applied to the loaded record inside the same transaction.
			DeviceTranslator.patchDevice(patch, existing, productInfo);

			// Uniqueness is checked again only when the patch changed IP or PORT, the fields it
			// depends on.
			if (existing.hasModifiedFields(DeviceInfo.Field.IP, DeviceInfo.Field.PORT)) {
				additionHelper.checkDeviceUniqueness(existing);
			}

			Optional<String> oldDataStorageId = existing.getDataStorage().map(DataStorageInfo::getId);

			// Committed before the event and refresh, so both only happen for changes that were
			// saved.
			tx.commitAndClose();

			sendDeviceModifiedEvent(existing, patch);

			// A device of UNKNOWN type that gets a new username is refreshed.
			if (existing.getType() == DeviceTypeEnum.UNKNOWN && patch.getPatchKeys().contains("username")) {
				deviceRefreshService.refreshDevice(existing);
			}
		}

		return Response.noContent().build();
	}

	/**
	 * Builds the ADMIN_DEVICE_MODIFIED event from the patched record. MOD_ORIGINAL holds the
	 * reverse patch from modUtil and MOD_CHANGES holds the patch's changes; hostname and name are
	 * added only when present.
	 */
	private void sendDeviceModifiedEvent(DeviceInfo existing, Device.Patch patch) {
		Map<String, Object> reversePatch = modUtil.buildReversePatch(existing, patch);
		Map<EventPropertyKey, Object> eventProps = new HashMap<>();
		eventProps.put(EventPropertyKey.MOD_ORIGINAL, reversePatch);
		eventProps.put(EventPropertyKey.MOD_CHANGES, modUtil.buildModChanges(patch));
		eventProps.put(EventPropertyKey.DEVICE_ID, existing.getId());
		eventProps.put(EventPropertyKey.DEVICE_IP, existing.getIp());
		existing.getHostname().ifPresent(hostname -> eventProps.put(EventPropertyKey.DEVICE_HOSTNAME, hostname));
		existing.getName().ifPresent(name -> eventProps.put(EventPropertyKey.DEVICE_NAME, name));
		eventReporting.report(InternalSituationTypeEnum.ADMIN_DEVICE_MODIFIED, eventProps);
	}

	/**
	 * Same existence, deleted and READ authorization checks as getDevice, then the device's
	 * licensable features are translated into a License.
	 */
	@GET
	@Path(LICENSE)
	public License getLicense(@PathParam("device_id") String deviceId) {

		try (Resource rx = dataStore.beginReadOnlyBlock()) {
			DeviceInfo deviceInfo = SerenityPreconditions.checkIsPresent(
					dataStore.getById(DeviceInfo.class, deviceId),
					SerenityPreconditions.NotFound);

			SerenityPreconditions.checkCondition(!deviceInfo.isDeleted(), SerenityPreconditions.NotFound,
					"Device has been deleted");
			SerenityPreconditions.checkAuthorization(
					auth.isPermissible(ResourceTypeEnum.DEVICE, deviceInfo, deviceId, CrudOperationEnum.READ));

			Set<DeviceFeatureInfo> licensableFeaturesInfo = deviceInfo.getLicensableFeatures();
			return deviceTranslator.translateFeatureTrialLicenses(licensableFeaturesInfo);
		}
	}

	/**
	 * Requests below API version 5.3 never see VX_DATABASE devices in lists; newer versions get no
	 * extra filter.
	 */
	private Optional<Operation<DeviceInfo>> getCompatibilityFilter() {
		if (RequestContext.isVersionLessThan(SerenityVersion.V5_3)) {
			return Optional.of(DeviceInfo.Field.TYPE.notEqualTo(DeviceTypeEnum.VX_DATABASE));
		}
		return Optional.empty();
	}

	/**
	 * Removal step used by deleteDevice after its checks and license decommissioning; the
	 * implementation is injected.
	 */
	public interface DeviceDeleter {
		void delete(DeviceInfo deviceInfo);
	}
}
