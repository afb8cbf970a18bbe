/*
 * Serves relay outputs under /system/relayoutputs: it lists them in pages with an optional device
 * filter, reads one, reads and sets its trigger state, and patches its name and description.
 * Dependencies arrive through injected setters, and start() then builds the translator and paging
 * factory from them, so it must run after injection and before any request. Reads load records
 * from the data store and pass them through RelayOutputTranslator, whose empty result ends the
 * request with an error. Setting a trigger stores the state in a read-write transaction, commits
 * it, reports an event, then drives the device's relay.
 */
package com.meldavik.vms.serenity.handler.devices;

import static com.meldavik.vms.business.api.ProductInformation.ProductType.VXPRO;
import static com.meldavik.vms.business.api.ProductInformation.ProductType.VXS;
import static com.meldavik.vms.serenity.CrudOperationEnum.UPDATE;
import static com.meldavik.vms.serenity.SerenityRelationEnum.EDIT;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_RELAY_OUTPUTS;
import static com.meldavik.vms.serenity.SerenityRelationEnum.SELF;
import static com.meldavik.vms.serenity.handler.common.Preconditions.BadRequest;
import static com.meldavik.vms.serenity.handler.common.Preconditions.NotFound;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkIsPresent;
import static com.meldavik.vms.serenity.handler.common.Preconditions.serenityErrorThrower;
import static com.meldavik.vms.serenity.handler.paging.AdvancedPagingSessionFactory.builder;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.RELAY_OUTPUT;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.RELAY_TRIGGER;
import static com.meldavik.vms.serenity.types.SerenityCode.UNAUTHORIZED;

import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.exception.NoSuchRelayException;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.AdvancedPagingSessionFactory;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.RelayOutputQueryEnum;
import com.meldavik.vms.serenity.translator.RelayOutputTranslator;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.RelayOutput;
import com.meldavik.vms.serenity.types.RelayOutputs;
import com.meldavik.vms.serenity.types.RelayStateEnum;
import com.meldavik.vms.serenity.types.RelayTrigger;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.RelayOutputInfo;

import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Authorized({RELAY_OUTPUT, RELAY_TRIGGER})
@Path("/system/relayoutputs")
@SystemLink(MELDAVIK_REL_RELAY_OUTPUTS)
@Component
public class RelayOutputsHandler implements RestSingleton {
	public static final String PATH = "/system/relayoutputs";
	public static final String TRIGGER = "trigger";
	// Template for trigger URIs; the relay_id segment is bound to the relayOutputId parameter of
	// both trigger methods.
	public static final String TRIGGER_PATH = "/{relay_id}/" + TRIGGER;

	// For id "r1" this yields /system/relayoutputs/r1, the URI that getRelayOutput serves.
	public static URI createUriForRelayOutputById(String relayOutputId) {
		return UriBuilder.fromUri(PATH).path(relayOutputId).build();
	}

	// For id "r1" this yields /system/relayoutputs/r1/trigger, used as both SELF and EDIT link of
	// the trigger resource.
	public static URI createUriForRelayOutputForTrigger(String relayOutputId) {
		return UriBuilder.fromUri(PATH).path(relayOutputId).path(TRIGGER).build();
	}

	// For device "d7" this yields /system/relayoutputs?device_id=d7, which getRelayOutputs turns
	// into a device filter.
	public static URI createUriForRelayOutputsByDevice(String deviceId) {
		return UriBuilder.fromUri(PATH).queryParam("device_id", deviceId).build();
	}

	private static final Logger LOG = LoggerFactory.getLogger(RelayOutputsHandler.class);

	// Reads auth, pagingHandler and dataStore, so every injected setter must have run first; the
	// factory orders pages by RELAY_OUTPUT_ID, translates each stored record and wraps each page
	// through finalizeCollection.
	@Activate
	public void start() {
		relayOutputTranslator = new RelayOutputTranslator(auth);
		pagingFactory = builder(RelayOutputInfo.Field.RELAY_OUTPUT_ID, relayOutputTranslator::translate)
				.withSessionManager(pagingHandler)
				.withDataStore(dataStore, RelayOutputInfo.class)
				.withFinalizer(this::finalizeCollection)
				.build();
	}

	@Inject
	protected void setDriverManager(DriverManager driverManager) {
		driverManagerRef = driverManager;
	}

	@Inject
	public void bindDataStore(DataStore dataStore) {
		this.dataStore = dataStore;
	}

	@Inject
	public void setAuth(Authorization auth) {
		this.auth = auth;
	}

	@Inject
	public void bindEventReporting(EventReporting eventReporting) {
		this.eventReporting = eventReporting;
	}

	@Inject
	public void bindPagingHandler(PagingHandler pagingHandler) {
		this.pagingHandler = pagingHandler;
	}

	// Paging finalizer that joins one page of translated relays with its header into the
	// collection resource.
	private RelayOutputs finalizeCollection(List<RelayOutput> relays, CollectionHeader ch) {
		return RelayOutputs.builder()
				.addRelayOutputs(relays)
				.collectionHeader(ch)
				.build();
	}

	@GET
	@Produces("application/vnd.meldavik.resource+json")
	public SerenityResource getRelayOutputs(@Context UriInfo requestCtx, @QueryParam("device_id") String deviceId) {
		LOG.debug("RelayOutputs requested: device({})", deviceId);

		// A fresh filter per request, built from the request's query and the current user.
		UltraFilter<RelayOutput, RelayOutputInfo>.Instance filter = filterFactory.newInstance(requestCtx, auth.getContextUser());

		// Without device_id no device restriction is added; with it, only relays whose PARENT
		// device has that ID are kept.
		if (deviceId != null) {
			filter.getQuery().addOperation(RelayOutputInfo.Field.PARENT.join(DeviceInfo.Field.ID.isEqualTo(deviceId)));
		}

		// Only the first page is built here; later pages come from the paging session.
		return pagingFactory.getFirstPage(filter);
	}

	@GET
	@Path("/{relay_id}")
	@Produces("application/vnd.meldavik.resource+json")
	public RelayOutput getRelayOutput(@Context UriInfo requestCtx, @PathParam("relay_id") String relayOutputId) {
		RelayOutputInfo relayOutput = Preconditions.checkIsPresent(dataStore.getById(RelayOutputInfo.class, relayOutputId), NotFound);

		// An empty translation is reported as UNAUTHORIZED, whereas an unknown id above gives
		// NotFound.
		Optional<RelayOutput> relay = relayOutputTranslator.translate(relayOutput);
		return checkIsPresent(relay, serenityErrorThrower(UNAUTHORIZED));
	}

	@GET
	@Path(TRIGGER_PATH)
	@Produces("application/vnd.meldavik.resource+json")
	public RelayTrigger getRelayOutputTrigger(@Context UriInfo requestCtx, @PathParam("relay_id") String relayOutputId) {
		// This defends against the case when the relay exists but can't be authorized for.
		RelayOutputInfo relayOutput = checkIsPresent(dataStore.getById(RelayOutputInfo.class, relayOutputId), NotFound);

		Optional<RelayOutput> relay = relayOutputTranslator.translate(relayOutput);
		// Unlike getRelayOutput, an empty translation here is reported as NotFound.
		checkIsPresent(relay, NotFound);

		// A relay with no known state is shown as UNKNOWN.
		return RelayTrigger.builder().state(relay.get().getState().orElse(RelayStateEnum.UNKNOWN))
				.addLinks(SELF, createUriForRelayOutputForTrigger(relayOutput.getId()))
				.addLinks(EDIT, createUriForRelayOutputForTrigger(relayOutput.getId()))
				.build();
	}

	@PATCH
	@Path(TRIGGER_PATH)
	@Produces("application/vnd.meldavik.resource+json")
	@SuppressWarnings("try")
	public Response updateRelayOutputTrigger(@PathParam("relay_id") String relayOutputId, @PatchReader.Validate(RelayTrigger.FieldEnum.class) RelayTrigger.Patch patch) {
		Preconditions.checkNotNull(patch, BadRequest, "Must provide a patch");
		// The state must be present and non-null, else the request is rejected as a bad request.
		RelayStateEnum state = patch.getState().orElseNull();
		Preconditions.checkNotNull(state, BadRequest, "Patch must change state");

		// Authorization by id and the license check both happen before any transaction is opened.
		Preconditions.checkAuthorization(auth.isPermissible(RELAY_TRIGGER, relayOutputId, CrudOperationEnum.UPDATE));
		Preconditions.checkLicense(LicensingGuard.check(VXPRO, VXS));

		try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
			RelayOutputInfo relayOutput = Preconditions.checkIsPresent(dataStore.getById(RelayOutputInfo.class, relayOutputId), NotFound);

			// Update our copy
			relayOutput.setState(state);
			// Stamps the change time on the stored record along with the new state.
			relayOutput.setLastModified(DateTime.now());

			// The commit precedes the event and the driver call, so if the driver is missing or
			// rejects the relay, the stored state and the event stay in place.
			tx.commitAndClose();

			// Reported after the commit and before the driver is contacted, whatever the driver
			// later does.
			sendRelayEvent(relayOutput, state);

			try {
				// No driver for the parent device ends the request with NOT_READY.
				DeviceDriver driver = Preconditions.checkIsPresent(driverManagerRef.getDriverFromDeviceId(relayOutput.getParent().getId()),
						serenityErrorThrower(SerenityCode.NOT_READY));
				driver.setRelayOutputState(relayOutput.getId(), translateTriggerState(state));
			} catch (NoSuchRelayException e) {
				// The driver does not know this relay id; the response is 404 although the stored
				// state has already changed.
				return Response.status(Status.NOT_FOUND).build();
			}

			return Response.noContent().build();
		}
	}

	// ACTIVE reports SYSTEM_RELAY_ACTIVE; any other state, UNKNOWN included, reports
	// SYSTEM_RELAY_INACTIVE. RELAY_NAME is added only when the relay has a name, RELAY_ID every
	// time.
	private void sendRelayEvent(RelayOutputInfo relayOutput, RelayStateEnum state) {
		// Send the appropriate event
		InternalSituationTypeEnum situation = state == RelayStateEnum.ACTIVE ? InternalSituationTypeEnum.SYSTEM_RELAY_ACTIVE : InternalSituationTypeEnum.SYSTEM_RELAY_INACTIVE;

		Map<EventPropertyKey, Object> props = new HashMap<>();
		relayOutput.getName().ifPresent(name -> props.put(EventPropertyKey.RELAY_NAME, name));
		props.put(EventPropertyKey.RELAY_ID, relayOutput.getId());
		eventReporting.report(situation, props);
	}

	// ACTIVE and INACTIVE map one-to-one; any other value, such as UNKNOWN, becomes
	// IOState.UNKNOWN.
	private static IOState translateTriggerState(RelayStateEnum relayStateEnum) {
		if (relayStateEnum == RelayStateEnum.ACTIVE) {
			return IOState.ACTIVE;
		} else if (relayStateEnum == RelayStateEnum.INACTIVE) {
			return IOState.INACTIVE;
		}

		return IOState.UNKNOWN;
	}

	@PATCH
	@Path("/{relay_id}")
	@Consumes("application/vnd.meldavik.patch+json")
	@SuppressWarnings("try")
	public Response updateRelay(@PathParam("relay_id") String relayOutputId, @PatchReader.Validate(RelayOutput.FieldEnum.class) RelayOutput.Patch patch)
			throws DataStoreException, UnknownHostException {
		Preconditions.checkNotNull(patch, BadRequest, "Must provide a patch");

		LOG.debug("Patching relay output: {}", patch);

		try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
			// A missing record here returns a bare 404 response instead of going through the
			// NotFound precondition.
			RelayOutputInfo existing = dataStore.getById(RelayOutputInfo.class, relayOutputId).orElse(null);

			if (existing == null) {
				return Response.status(Status.NOT_FOUND).build();
			}

			// Checked inside the transaction, after the lookup, so the record and its parent
			// device id can be passed along.
			Preconditions.checkAuthorization(auth.isPermissible(RELAY_OUTPUT, existing,
					relayOutputId, existing.getParent().getId(), UPDATE));

			// Each field changes only when the patch sets it; a set description must pass the
			// 255-character length check first.
			if (patch.isDescriptionSet()) {
				Preconditions.checkLength(patch.getDescription().orElseNull(), 255, "description");
				existing.setDescription(patch.getDescription().orElseNull());
			}

			if (patch.isNameSet()) {
				// Names are limited to 64 characters.
				Preconditions.checkLength(patch.getName().orElseNull(), 64, "name");

				existing.setName(patch.getName().orElseNull());
			}

			// Without this commit nothing is committed, because closing the try-with-resources
			// block only closes the transaction.
			tx.commit();
		}

		return Response.noContent().build();
	}

	// Set through setDriverManager and used only to find a relay's device driver when setting its
	// trigger.
	private DriverManager driverManagerRef;
	// Null until start() runs.
	private RelayOutputTranslator relayOutputTranslator;
	private DataStore dataStore;

	// Created once with the handler; each request gets its own instance through newInstance.
	private UltraFilter<RelayOutput, RelayOutputInfo> filterFactory = UltraFilter.create(RelayOutput.FieldEnum.class,
			RelayOutputQueryEnum.class);
	private Authorization auth;
	private EventReporting eventReporting;
	private PagingHandler pagingHandler;

	// Built in start(); serves the first page of the relay output collection.
	private AdvancedPagingSessionFactory<RelayOutput, RelayOutputInfo> pagingFactory;
}
