/*
 * Carries out rule-engine actions against a Serenity server and a few local services. Every action
 * that calls the server builds its own client from a builder set up once in the constructor with
 * the rule-engine credential, version and target URI, and closes it when the action ends. The
 * server is navigated by links: collection URIs are read from the /system resource, filtered with
 * id or number query parameters, and then resources are posted or patched through links on the
 * returned representations. Discovered URIs go into one static cache, guarded by a static lock and
 * shared by every instance. Email, SMS, tag and alarm lookups use the data store, caches and the
 * event this helper was created for, and most failures are rethrown as IncompleteActionException.
 */
package com.meldavik.vms.vmsActions.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.meldavik.vms.actionEngine.impl.ActionsHelperFactory;
import com.meldavik.vms.actionEngine.impl.SerenityDetailsSupplier;
import com.meldavik.vms.db.api.DataCache;
import com.meldavik.vms.db.api.DataCacheById;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.domain.experts.TagsExpert;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.notification.api.EmailManager;
import com.meldavik.vms.notification.api.SmsManager;
import com.meldavik.vms.rulesEngine.Credential;
import com.meldavik.vms.rulesEngine.RuleEngineUserCredentialSupplier;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.types.Bookmarks;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.Monitor;
import com.meldavik.vms.serenity.types.MonitorCell;
import com.meldavik.vms.serenity.types.Monitors;
import com.meldavik.vms.serenity.types.NewBookmark;
import com.meldavik.vms.serenity.types.NewEvent;
import com.meldavik.vms.serenity.types.NewLockedBookmark;
import com.meldavik.vms.serenity.types.NewRecording;
import com.meldavik.vms.serenity.types.PtzController;
import com.meldavik.vms.serenity.types.PtzPattern;
import com.meldavik.vms.serenity.types.PtzPatterns;
import com.meldavik.vms.serenity.types.PtzPreset;
import com.meldavik.vms.serenity.types.PtzPresets;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.serenity.types.Recordings;
import com.meldavik.vms.serenity.types.RelayOutput;
import com.meldavik.vms.serenity.types.RelayOutputs;
import com.meldavik.vms.serenity.types.RelayStateEnum;
import com.meldavik.vms.serenity.types.RelayTrigger;
import com.meldavik.vms.serenity.types.ResourceInteger;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.collections.Comparators;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.threading.AdvancedLock;
import com.meldavik.vms.vmsActions.api.ActionsHelper;
import com.meldavik.vms.vmsActions.api.IncompleteActionException;
import com.meldavik.vms.vxs.db.types.AlarmInputInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;

import java.net.URI;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built through the assisted factory, so each helper is tied to the one NewEvent passed to the
 * factory; that event feeds message placeholders and opposite-type lookups.
 */
@Component(assistedFactory = ActionsHelperFactory.class)
public class ActionsHelperSerenityImpl implements ActionsHelper {

	private static final Logger LOG = LoggerFactory
			.getLogger(ActionsHelperSerenityImpl.class);

	/**
	 * Relative path of the root resource whose links getSystemLinkUri reads when a relation is not
	 * yet cached.
	 */
	private static final String SYSTEM = "/system";

	/**
	 * Static, so the lock and the cache below serve all instances. A URI found once by any helper
	 * lets later calls skip the discovery requests.
	 */
	private static AdvancedLock staticUriCacheLock = new AdvancedLock();
	/**
	 * Keyed by relation: system relations from getSystemLinkUri and addition relations from
	 * getAddResourceLink share this one map.
	 */
	private static Map<SerenityRel, URI> staticUriCache = new ConcurrentHashMap<>();

	/**
	 * Holds credentials, version and target; build() is called once per action and the client is
	 * closed by try-with-resources.
	 */
	private SerenityClientBuilder clientBuilder;

	private NewEvent event;
	private DataStore dataStore;
	private EmailManager emailManager;
	private SmsManager smsManager;
	private DataCacheById<AlarmInputInfo> alarmCache;
	/**
	 * Keyed by a pair of situation type and optional source device id; getOppositeEventType reads
	 * it.
	 */
	private DataCache<Pair<String, Optional<String>>, SituationInfo> situationCache;
	private TagsExpert tagsExpert;

	@Inject
	public ActionsHelperSerenityImpl(
			RuleEngineUserCredentialSupplier credentialSupplier,
			SerenityDetailsSupplier serenitySupplier,
			DataStore dataStore,
			EmailManager emailManager,
			SmsManager smsManager,
			DataCacheById<AlarmInputInfo> alarmCache,
			DataCache<Pair<String, Optional<String>>, SituationInfo> situationCache,
			TagsExpert tagsExpert,
			@Assisted NewEvent event
	) {
		this.event = event;
		this.emailManager = emailManager;
		this.dataStore = dataStore;
		this.smsManager = smsManager;
		this.alarmCache = alarmCache;
		this.situationCache = situationCache;
		this.tagsExpert = tagsExpert;

		// The credential is read once here, so every client this helper builds uses the username
		// and password obtained at construction.
		Credential credential = credentialSupplier.get();
		this.clientBuilder = serenitySupplier
				.getSerenityClientBuilder()
				.credentials(credential.getUsername(), credential.getPassword(), null)
				.version(serenitySupplier.getSerenityVersion())
				.target(serenitySupplier.getSerenityUri());
	}

	@Override
	public void triggerPattern(String dataSourceId, String patternIdentifier)
			throws IncompleteActionException {
		LOG.info("Initializing triggerPattern [{}] on datasource [{}]", patternIdentifier, dataSourceId);
		// This check runs before the try block, so a null identifier escapes as a
		// NullPointerException and is not wrapped.
		Preconditions.checkNotNull(patternIdentifier, "Pattern to trigger was null");

		try (SerenityClient client = clientBuilder.build()) {

			PtzController ptzController = getPtzControllerForDataSource(
					dataSourceId, client);

			URI patternsUri = ptzController
					.getLinkUri(PtzController.Rel.PATTERNS).orElse(null);
			PtzPatterns patterns = client.requestUri(patternsUri).get(
					PtzPatterns.class);

			// The overload is chosen by the static type PtzPatterns, which matches on description
			// before name.
			URI triggerUri = getTriggerUriByIdentifier(patternIdentifier,
					patterns);

			try (SerenityResponse response = client
					.requestUri(triggerUri).post(SerenityClient.IGNORED_RESOURCE)) {

				LOG.debug("triggerPattern responseCode: {}",
						response.getResponseCode());
			}

		} catch (Exception ex) {
			LOG.warn("trigger pattern failed", ex);
			throw new IncompleteActionException(ex.getMessage(), ex);
		}
	}

	/**
	 * Two passes give descriptions priority over names. For example, with pattern A (name "home",
	 * description "park") and pattern B (name "park"), the identifier "park" returns A's trigger
	 * link. Returns null when nothing matches.
	 */
	private URI getTriggerUriByIdentifier(String patternIdentifier,
			PtzPatterns patterns) {
		// search by description
		for (PtzPattern pattern : patterns.getPtzPatterns()) {
			if (patternIdentifier.equals(pattern.getDescription().orElse(null))) {
				return pattern.getLinkUri(PtzPattern.Rel.TRIGGER).orElse(null);
			}
		}

		// search by name
		for (PtzPattern pattern : patterns.getPtzPatterns()) {
			if (patternIdentifier.equals(pattern.getName())) {
				return pattern.getLinkUri(PtzPattern.Rel.TRIGGER).orElse(null);
			}
		}
		return null;
	}

	/**
	 * Same two-pass rule for presets: a description match anywhere in the list wins over a name
	 * match. Returns null when neither matches.
	 */
	private URI getTriggerUriByIdentifier(String presetIdentifier,
			PtzPresets presets) {
		// search by description
		for (PtzPreset preset : presets.getPtzPresets()) {
			if (presetIdentifier
					.equals(preset.getDescription().orElse(null))) {
				return preset.getLinkUri(PtzPreset.Rel.TRIGGER).orElse(null);
			}
		}

		// search by name
		for (PtzPreset pattern : presets.getPtzPresets()) {
			if (presetIdentifier.equals(pattern.getName())) {
				return pattern.getLinkUri(PtzPreset.Rel.TRIGGER).orElse(null);
			}
		}
		return null;
	}

	/**
	 * Resolves the PTZ controller in three requests: the data-sources collection filtered by id,
	 * the first result's controller link, then the controller itself. If no data source has the
	 * id, get(0) throws, and the calling action's catch wraps the exception.
	 */
	private PtzController getPtzControllerForDataSource(String dataSourceId,
			SerenityClient client) {
		URI dataSourcesUri = getSystemLinkUri(client,
				SystemRepresentation.Rel.DATA_SOURCES);
		dataSourcesUri = UriBuilder.fromUri(dataSourcesUri)
				.queryParam("id", dataSourceId).build();

		DataSources dataSources = client.requestUri(dataSourcesUri).get(
				DataSources.class);

		URI ptzControllerUri = dataSources.getDataSources()
				.get(0).getLinkUri(DataSource.Rel.PTZ_CONTROLLER)
				.orElse(null);

		URI ptzControllerWithFilter = UriBuilder.fromUri(ptzControllerUri)
				.queryParam("qf", "none").build();

		PtzController ptzController = client
				.requestUri(ptzControllerWithFilter).get(PtzController.class);

		return ptzController;
	}

	@Override
	public void triggerPreset(String dataSourceId, String presetIdentifier)
			throws IncompleteActionException {
		LOG.info("Initializing triggerPreset [{}] on datasource [{}]", presetIdentifier, dataSourceId);
		Preconditions.checkNotNull(presetIdentifier, "Preset to trigger was null");


		try (SerenityClient client = clientBuilder.build()) {

			// getPresets resolves the controller and then reads its presets collection.
			PtzPresets presets = getPresets(dataSourceId, client);

			URI triggerUri = getTriggerUriByIdentifier(presetIdentifier,
					presets);

			try (SerenityResponse response = client
					.requestUri(triggerUri)
					.post(SerenityClient.IGNORED_RESOURCE)) {
				LOG.debug("triggerPreset responseCode: {}",
						response.getResponseCode());
			}

		} catch (Exception ex) {
			LOG.warn("trigger preset failed", ex);
			throw new IncompleteActionException(ex.getMessage(), ex);
		}
	}

	@Override
	public void setBookmark(String dataSourceId, String name, String description, ZonedDateTime time)
			throws IncompleteActionException {
		LOG.info("Initializing setBookmark, datasource id [{}], for time [{}]", dataSourceId, time );

		// The ZonedDateTime is converted through epoch milliseconds into a UTC Joda DateTime, so
		// the instant is kept and the original zone is dropped.
		NewBookmark newBookmark = NewBookmark.builder()
				.time(new DateTime(time.toInstant().toEpochMilli(), DateTimeZone.UTC))
				.dataSourceId(dataSourceId)
				.description(description)
				.name(name)
				.build();

		try (SerenityClient client = clientBuilder.build()) {
			URI addBookmarksUri;
			// Waits up to 5 seconds for the shared static lock around the addition-link lookup.
			try (Resource lock = staticUriCacheLock.tryLock(5, TimeUnit.SECONDS)) {
				addBookmarksUri = getAddResourceLink(client, SystemRepresentation.Rel.BOOKMARKS, Bookmarks.Rel.ADD_BOOKMARK);
			}
			try (SerenityResponse response = client.requestUri(addBookmarksUri)
					.post(newBookmark)) {
				LOG.info("set bookmark response: {} {}",
						response.getResponseCode(), response.getResponseData());
			}
		} catch (Exception ex) {
			LOG.warn("set bookmark failed", ex);
			throw new IncompleteActionException(ex.getMessage(), ex);
		}
	}

	@Override
	public void sleep(int seconds) throws IncompleteActionException {
		try {
			// Seconds are converted to milliseconds. An interrupt ends the sleep early, restores
			// the thread's interrupt flag and returns normally, with no exception.
			Thread.sleep(seconds * 1000);
		} catch (InterruptedException e) {
			LOG.warn("Sleep interrupted", e);
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void sendEvent(NewEvent newEvent) throws IncompleteActionException {

		LOG.debug("Initializing sendEvent {}", newEvent);

		try (SerenityClient client = clientBuilder.build()) {

			URI addEventsUri = getAddResourceLink(client, SystemRepresentation.Rel.EVENTS, Events.Rel.ADD_EVENT);
			try (SerenityResponse response = client.requestUri(addEventsUri).post(newEvent)) {
				LOG.debug("sendEvent responseCode: {}", response.getResponseCode());
			}
		} catch (Throwable ex) {
			LOG.warn("send event failed", ex);
			throw new IncompleteActionException(ex.getMessage(), ex);
		}
	}

	@Override
	public void triggerPreset(String dataSourceId, int index)
			throws IncompleteActionException {
		LOG.info("Initializing triggerPreset at index [{}] on datasource [{}]", index, dataSourceId);
		// Boxed so equals can compare it with the preset's Optional index. A preset with no index
		// yields null and never matches.
		Integer indexObject = index;

		try (SerenityClient client = clientBuilder.build()) {
			Preconditions.checkNotNull(dataSourceId);
			PtzPresets presets = getPresets(dataSourceId, client);

			// The first pass looks for a preset whose own index equals the requested one, and
			// triggers only the first such preset.
			for (PtzPreset preset : presets.getPtzPresets()) {

				if (indexObject.equals(preset.getIndex().orElse(null))) {
					URI triggerUri = preset.getLinkUri(PtzPreset.Rel.TRIGGER)
							.orElse(null);

					try (SerenityResponse response = client
							.requestUri(triggerUri).post(
									SerenityClient.IGNORED_RESOURCE)) {
						LOG.debug("triggerPreset responseCode: {}",
								response.getResponseCode());
					}
					return;
				}
			}

			LOG.info("trigger index [{}] on datasource [{}] not found, attempting trigger by index", index, dataSourceId);
			// ptz index not found, attempt trigger by index
			URI triggerByNumber = presets.getLinkUri(PtzPresets.Rel.TRIGGER_PRESET).get();

			try (SerenityResponse resp = client.requestUri(triggerByNumber).post(
					ResourceInteger.builder().value(indexObject).build()))
			{
				LOG.debug("TriggerByIndex response: {} {}", resp.getResponseCode(), resp.getResponseData());
			}
		} catch (Exception ex) {
			LOG.warn("trigger preset failed", ex);
			throw new IncompleteActionException(ex.getMessage(), ex);
		}
	}

	@Override
	public void triggerRelay(String relayId, boolean active) throws IncompleteActionException {

		Preconditions.checkNotNull(relayId, "Relay trigger id was null");
		LOG.info("Setting trigger of relay [{}] to state [{}]", relayId, active);

		try (SerenityClient client = clientBuilder.build()) {

			URI relayOutputsUri = getSystemLinkUri(client, SystemRepresentation.Rel.RELAY_OUTPUTS);
			// count=1 asks the server for at most one relay output with this id.
			URI relayOutputUri = UriBuilder.fromUri(relayOutputsUri)
					.queryParam("id", relayId)
					.queryParam("count", 1).build();
			List<RelayOutput> relayOutputs = client.requestUri(relayOutputUri).get(RelayOutputs.class).getRelayOutputs();

			// An empty result becomes an IllegalStateException, which the catch below wraps.
			Preconditions.checkState(!relayOutputs.isEmpty(), "No relay output with id ", relayId);
			URI triggerUri = relayOutputs.get(0).getLinkUri(RelayOutput.Rel.TRIGGER).orElse(null);
			Preconditions.checkNotNull(triggerUri, "Relay trigger URI is absent!");
			LOG.debug("triggerUri = {}", triggerUri);

			// The trigger resource is fetched only to read its edit link. The state patch must
			// return a status in the 2xx family, or the call fails.
			RelayTrigger trigger = client.requestUri(triggerUri).get(RelayTrigger.class);
			URI triggerEditUri = trigger.getLinkUri(SerenityRelationEnum.EDIT).orElse(null);
			Preconditions.checkNotNull(triggerEditUri, "No edit link for trigger.");

			// true maps to ACTIVE and false to INACTIVE.
			RelayTrigger.Patch triggerPatch = RelayTrigger.Patch.builder().state(active ? RelayStateEnum.ACTIVE : RelayStateEnum.INACTIVE).build();
			try (SerenityResponse response = client.requestUri(triggerEditUri).patch(triggerPatch)) {
				Preconditions.checkState(Response.Status.Family.familyOf(response.getResponseCode()) == Response.Status.Family.SUCCESSFUL, "Failed to trigger relay");
			}
		} catch (Exception ex) {
			LOG.warn("Setting relay trigger failed", ex);
			throw new IncompleteActionException(ex.getMessage(), ex);
		}
	}

	private PtzPresets getPresets(String dataSourceId, SerenityClient client) {
		// get the presets
		PtzController ptzController = getPtzControllerForDataSource(
				dataSourceId, client);
		URI presetsUri = ptzController.getLinkUri(PtzController.Rel.PRESETS)
				.orElse(null);
		PtzPresets presets = client.requestUri(presetsUri).get(
				PtzPresets.class);
		return presets;
	}

	@Override
	public String getDataSourceIdByNumber(int number)
			throws IncompleteActionException {
		LOG.info("Getting datasource by number [{}]", number);
		try (SerenityClient client = clientBuilder.build()) {
			URI dataSourcesUri = getSystemLinkUri(client,
					SystemRepresentation.Rel.DATA_SOURCES);
			dataSourcesUri = UriBuilder.fromUri(dataSourcesUri)
					.queryParam("number", number).build();

			// Only the first data source with the number is used. When none is found this returns
			// null rather than throwing.
			ImmutableList<DataSource> datasources = client
					.requestUri(dataSourcesUri).get(DataSources.class)
					.getDataSources();
			if (datasources.isEmpty()) {
				LOG.info("Found no datasource with number [{}]", number);
				return null;
			}
			String id = datasources.get(0).getId();
			LOG.info("Found datasource [{}] with number [{}]", id, number);
			return id;
		} catch (Exception ex) {
			LOG.warn("getting datasource by id failed", ex);
			throw new IncompleteActionException(ex.getMessage(), ex);
		}
	}

	@Override
	public String getMonitorIdByNumber(int number) throws IncompleteActionException {

		LOG.info("Reading Monitor ID by number [{}]", number);

		// There is no catch here, so an unknown number raises IllegalStateException unwrapped,
		// despite the declared exception.
		try (SerenityClient client = clientBuilder.build()) {

			URI monitorsUri = getSystemLinkUri(client, SystemRepresentation.Rel.MONITORS);
			URI monitorByNumberUri = UriBuilder.fromUri(monitorsUri).queryParam("number", Integer.valueOf(number)).build();
			Monitors monitors = client.requestUri(monitorByNumberUri).get(Monitors.class);

			List<Monitor> monitorList = monitors.getMonitors();
			Preconditions.checkState(!monitorList.isEmpty(), "Failed to find Monitor by number", number);
			String id = monitorList.get(0).getId();

			LOG.info("Succesfully read Monitor ID [{}] with number [{}]", id, number);
			return id;
		}
	}

	/**
	 * On a cache miss, the collection URI is resolved from /system and fetched with count=0, then
	 * the addition link is read from it and cached. The cache key is the addition relation alone,
	 * so a later call with the same addition relation returns the stored URI without reading the
	 * collection.
	 */
	private static URI getAddResourceLink(SerenityClient client, SerenityRel collectionRelOffSystem, SerenityRel additionRel) {
		try (Resource lock = staticUriCacheLock.tryLock(5, TimeUnit.SECONDS)) {
			URI additionUri = staticUriCache.get(additionRel);
			if (additionUri == null) {
				URI collectionUri = getSystemLinkUri(client, collectionRelOffSystem);
				// count=0 and an empty qf replace any existing values, so the request is for the
				// collection's links rather than its items.
				URI collectionCountZero = UriBuilder.fromUri(collectionUri).replaceQueryParam("count", 0).replaceQueryParam("qf", "").build();
				SerenityResource collection =  client.requestUri(collectionCountZero).get(SerenityResource.class);
				additionUri = collection.getLinkUnchecked(additionRel).orElse(null);
				// A missing link fails with IllegalStateException and nothing is cached, so the
				// next call tries discovery again.
				Preconditions.checkState(additionUri != null, "No such link", collectionRelOffSystem, additionRel, collection);
				staticUriCache.put(additionRel, additionUri);
			}
			return additionUri;
		}
	}

	/**
	 * On a miss, issues GET /system and caches the requested link; a relation the system resource
	 * lacks throws IllegalStateException.
	 */
	private static URI getSystemLinkUri(SerenityClient client, SerenityRel rel) {
		try (Resource lock = staticUriCacheLock.tryLock(5, TimeUnit.SECONDS)) {
			URI uri = staticUriCache.get(rel);
			if (uri == null) {
				SystemRepresentation sys = client.requestUri(SYSTEM).get(SystemRepresentation.class);
				uri = sys.getLinkUnchecked(rel).orElse(null);
				Preconditions.checkState(uri != null, "No such link", rel, sys);
				staticUriCache.put(rel, uri);
			}
			return uri;
		}
	}

	@Override
	public void sendDataSourceToMonitor(String dataSourceId, String monitorId, Integer cellIndex, ZonedDateTime zonedTime) throws IncompleteActionException {
		LOG.debug("Sending DataSource {} to Monitor {} -- (optional: cell {}, time {})", dataSourceId, monitorId, cellIndex, zonedTime);
		Preconditions.checkNotNull(dataSourceId, "DataSource id must be provided");
		Preconditions.checkNotNull(monitorId, "Monitor id must be provided");

		// A null time stays null, so the patch is built without a time; otherwise it becomes a UTC
		// DateTime at the same instant.
		DateTime time = Optional.ofNullable(zonedTime).map(zdt -> new DateTime(zdt.toInstant().toEpochMilli(), DateTimeZone.UTC)).orElse(null);
		try (SerenityClient client = clientBuilder.build()) {

			URI monitorsUri = getSystemLinkUri(client, SystemRepresentation.Rel.MONITORS);
			URI monitorByIdUri = UriBuilder.fromUri(monitorsUri).queryParam("id", monitorId).build();
			Monitors monitors = client.requestUri(monitorByIdUri).get(Monitors.class);
			// Exactly one monitor must match the id; zero or several results fail.
			Preconditions.checkState(monitors.getMonitors().size() == 1, "Failed to find monitor", monitorId);
			Monitor monitor = monitors.getMonitors().get(0);
			Preconditions.checkState(monitor.getCells().isPresent(), "Monitor has no cells");

			MonitorCell cellToPatch = pickCellForCallup(cellIndex, monitor.getCells().get());

			MonitorCell.Patch patch = MonitorCell.Patch.builder()
					.dataSourceId(dataSourceId)
					.time(time)
					.build();

			try (SerenityResponse resp = client.requestUri(cellToPatch.getLinkUri(SerenityRelationEnum.EDIT).get()).patch(patch)) {
				// Any status of 300 or more is treated as failure and reported with the response
				// data.
				Preconditions.checkState(resp.getResponseCode() < Response.Status.MULTIPLE_CHOICES.getStatusCode(),
						"Failed to send DataSource to Monitor", resp.getResponseCode(), resp.getResponseData());
			}
		}
	}

	/**
	 * Cell choice: the cell with the requested index if it exists; otherwise the first cell
	 * without a data source; otherwise getLastModifiedCell. For example, with cells 1 (showing a
	 * source), 2 (empty) and 3 (showing a source), a request for index 5 or a null index picks
	 * cell 2.
	 */
	private MonitorCell pickCellForCallup(Integer cellIndex, List<MonitorCell> monitorCells) {
		if (cellIndex != null && monitorCells.stream().anyMatch(cell -> cell.getIndex().equals(cellIndex))) {
			return monitorCells.stream().filter(cell -> cell.getIndex().equals(cellIndex)).findFirst().get();
		} else {
			return monitorCells.stream().filter(cell -> !cell.getDataSourceId().isPresent()).findFirst()
					.orElseGet(() -> getLastModifiedCell(monitorCells));
		}
	}

	/**
	 * Sorts a copy by last-modified time using Comparators.forOptionalField and takes the first
	 * element. An empty cell list makes get(0) throw.
	 */
	private MonitorCell getLastModifiedCell(List<MonitorCell> monitorCells) {
		List<MonitorCell> sortedCells = monitorCells.stream()
				.sorted(Comparators.forOptionalField(SerenityResource::getLastModified))
				.collect(Collectors.toList());
		return sortedCells.get(0);
	}

	@Override
	public void lockClip(String dataSourceId, String name, String description, ZonedDateTime startTime, ZonedDateTime endTime) {
		LOG.info("Locking clip for DataSource {} from {} to {}", dataSourceId, startTime, endTime);
		// The midpoint is the start plus half the duration in whole milliseconds. For example,
		// 10:00:00.000 to 10:00:10.001 gives 10:00:05.000, because the long division drops the
		// half millisecond.
		DateTime startTimeDt = new DateTime(startTime.toInstant().toEpochMilli(), DateTimeZone.UTC);
		DateTime endTimeDt = new DateTime(endTime.toInstant().toEpochMilli(), DateTimeZone.UTC);
		DateTime midpoint = startTimeDt.plus(startTime.until(endTime, ChronoUnit.MILLIS) / 2);

		NewLockedBookmark newBookmark = NewLockedBookmark.builder()
				.time(midpoint)
				.startTime(startTimeDt)
				.endTime(endTimeDt)
				.dataSourceId(dataSourceId)
				.name(name)
				.description(description)
				.build();

		try (SerenityClient client = clientBuilder.build()) {
			URI addLockedBookmarksUri = getAddResourceLink(client, SystemRepresentation.Rel.BOOKMARKS, Bookmarks.Rel.ADD_LOCKED_BOOKMARK);
			try (SerenityResponse resp = client.requestUri(addLockedBookmarksUri).post(newBookmark)) {
				// A status of 300 or more throws IllegalStateException. This method has no catch,
				// so that and any other failure reach the caller unwrapped.
				Preconditions.checkState(resp.getResponseCode() < 300, "Failed to lock clip", resp.getResponseCode(), resp.getResponseData(), newBookmark);
			}
		}
	}

	@Override
	public void stopPatterns(String dataSourceId) throws IncompleteActionException {
		LOG.info("Initializing stopPatterns on datasource [{}]", dataSourceId);

		try (SerenityClient client = clientBuilder.build()) {
			PtzController ptzController = getPtzControllerForDataSource(dataSourceId, client);

			// Unlike triggerPattern, a missing patterns or halt link fails fast here with
			// IllegalStateException, which the catch below wraps.
			URI patternsUri = ptzController.getLinkUri(PtzController.Rel.PATTERNS).orElseThrow(() -> new IllegalStateException("No /meldavik/rel/ptz_patterns link"));
			PtzPatterns patterns = client.requestUri(patternsUri).get(PtzPatterns.class);

			URI haltUri = patterns.getLinkUri(PtzPatterns.Rel.HALT).orElseThrow(() -> new IllegalStateException("No /meldavik/rel/halt link"));
			try (SerenityResponse response = client.requestUri(haltUri).post(SerenityClient.IGNORED_RESOURCE)) {
				LOG.debug("stopPatterns responseCode: {}", response.getResponseCode());
			}
		} catch (Exception ex) {
			LOG.warn("stopPatterns failed", ex);
			throw new IncompleteActionException(ex.getMessage(), ex);
		}
	}

	@Override
	public void sendEmail(String subject, String content, Set<String> destinations) throws IncompleteActionException {
		// Placeholders are filled before sending; null content passes through unchanged.
		content = addEventDetailsToMessageContent(content);
		LOG.info("Sending email ({}) to: {}", subject, destinations);
		try {
			// Only exceptions thrown by this call itself are wrapped.
			emailManager.sendEmailAsync(subject, content, destinations);
		} catch (Exception e ) {
			throw new IncompleteActionException(e.getMessage(), e);
		}
	}

	@Override
	public void sendSms(String content, Set<String> destinations) throws IncompleteActionException {
		content = addEventDetailsToMessageContent(content);
		// The logged text is the content after placeholder substitution.
		LOG.info("Sending sms ({}) to: {}", content, destinations);
		try {
			smsManager.sendSms(content, destinations);
		} catch (Exception e ) {
			throw new IncompleteActionException(e.getMessage(), e);
		}
	}

	/**
	 * This will add some context to an email or sms regarding the event which triggered it
	 */
	private String addEventDetailsToMessageContent(String content) {
		if (content == null) {
			return null;
		}
		// Both patterns are case-insensitive, so "{VX_EventName}" is replaced like
		// "{vx_eventname}".
		String eventNameRegex = "(?i)\\{vx_eventname}";
		String eventSourceRegex = "(?i)\\{vx_eventsource}";
		String eventSource = event.getSourceDeviceId();
		String updatedContent = content;
		boolean situationNameFound = false;
		
		// add event name to message content
		Optional<SituationInfo> situationInfo = dataStore.readOne(SituationInfo.class, SituationInfo.Field.TYPE.isEqualTo(event.getSituationType()));
		if (situationInfo.isPresent()) {
			Optional<String> situationName = situationInfo.get().getName();
			if (situationName.isPresent()) {
				updatedContent = updatedContent.replaceAll(eventNameRegex, situationName.get());
				situationNameFound = true;
			}
		}
		if (!situationNameFound) {
			updatedContent = content.replaceAll(eventNameRegex, event.getSituationType());
		}
		
		// add event source name to message content
		boolean eventHasDataSource = false;
		// The source name is chosen in order: the event's data-source-name property, then the
		// stored device name for the source device id, then the raw source device id set above.
		if (event.getProperties().isPresent()) {
			Map<String, Object> eventProperties = event.getProperties().get();
			if (eventProperties.containsKey(EventPropertyKey.DATA_SOURCE_NAME.toString())) {
				// The property value is cast to String and must hold one.
				eventSource = (String) eventProperties.get(EventPropertyKey.DATA_SOURCE_NAME.toString());
				eventHasDataSource = true;
			}
		}
		if (!eventHasDataSource) {
			Optional<DeviceInfo> deviceInfoOptional = dataStore.getById(DeviceInfo.class, event.getSourceDeviceId());
			if (deviceInfoOptional.isPresent()) {
				DeviceInfo deviceInfo = deviceInfoOptional.get();
				if (deviceInfo.getName().isPresent()) {
					eventSource = deviceInfo.getName().get();
				}
			}
		}
		updatedContent = updatedContent.replaceAll(eventSourceRegex, eventSource);

		return updatedContent;
	}

	@Override
	public Set<String> getRelaysOnDevice(String deviceId) throws IncompleteActionException {
		LOG.info("Reading Relays by Device id [{}]", deviceId);

		try (SerenityClient client = clientBuilder.build()) {
			// Checked inside the try block, so a null device id surfaces as a wrapped
			// IncompleteActionException.
			Preconditions.checkArgument(deviceId != null, "Device ID must be provided");

			URI relaysUri = getSystemLinkUri(client, SystemRepresentation.Rel.RELAY_OUTPUTS);
			URI relayByDeviceIDUri = UriBuilder.fromUri(relaysUri).queryParam("device_id", deviceId).build();
			RelayOutputs relays = client.requestUri(relayByDeviceIDUri).get(RelayOutputs.class);

			// Returns relay output ids only; collecting to a set drops duplicates.
			return relays.getRelayOutputs().stream()
					.map(RelayOutput::getId)
					.collect(Collectors.toSet());

		} catch (Exception ex) {
			LOG.warn("Getting Relays on Device {} failed", deviceId, ex);
			throw new IncompleteActionException(ex.getMessage(), ex);
		}
	}

	@Override
	public void startRecording(String dataSourceId, int maxRecordTime, int prealarm, int postAlarm, String framerate,
							   ZonedDateTime time, String endEvent, ResourceRef endEventSource, String recordType,
							   String recordingName) {
		// Defaults: a null time starts now; a null or unrecognised framerate becomes NORMAL; a
		// null or unrecognised record type becomes MANUAL. nullToEmpty makes fromString receive ""
		// instead of null. Failures are not wrapped.
		try (SerenityClient client = clientBuilder.build()) {
			URI addRecordingUri = getAddResourceLink(client, SystemRepresentation.Rel.RECORDINGS, Recordings.Rel.ADD_RECORDING);
			NewRecording recording = NewRecording.builder()
					.dataSourceId(dataSourceId)
					.maxRecordingTime(maxRecordTime)
					.preRecord(prealarm)
					.postRecord(postAlarm)
					.startTime(time == null ? DateTime.now() : new DateTime(time.toInstant().toEpochMilli()))
					.endEvent(endEvent)
					.endEventSource(endEventSource)
					.framerate(RecordFramerateEnum.fromString(Strings.nullToEmpty(framerate)).orElse(RecordFramerateEnum.NORMAL))
					.recordType(RecordType.fromString(Strings.nullToEmpty(recordType)).orElse(RecordType.MANUAL))
					.name(recordingName)
					.build();

			try (SerenityResponse response = client.requestUri(addRecordingUri).post(recording)) {
				LOG.debug("startRecording responseCode: {} - {}", response.getResponseCode(), response.getResponseData());
			}
		}
	}

	@Override
	public String getOppositeEventType(String situationType) {
		// Internal situation types give their opposite directly. Other types are looked up in the
		// situation cache under this helper's event source device id, and null is returned when
		// there is no entry or no opposite type.
		InternalSituationTypeEnum internalType = InternalSituationTypeEnum.fromString(situationType).orElse(null);
		if (internalType == null) {
			return situationCache.get(Pair.of(situationType, Optional.of(event.getSourceDeviceId())))
					.flatMap(SituationInfo::getOppositeType)
					.orElse(null);
		} else {
			return internalType.getOppositeType().orElse(null);
		}
	}

	@Override
	public List<String> getDataSourceIdsByTags(Collection<String> tagNames) {
		// Returns ids of data sources whose tags match any of the given names, using the filter
		// built by TagsExpert.
		return dataStore.selectAll(
				DataSourceInfo.Field.ID.column(String.class),
				tagsExpert.getTagsAnyFilter(tagNames, DataSourceInfo.Field.TAGS)
		);

	}

	@Override
	public String getRecordType(String situationType, String defaultRecordType) {
		// When the situation type maps to no record type, the given default string is returned as
		// is, even if it is null.
		return RecordType.fromSituationType(situationType)
				.map(RecordType::toString)
				.orElse(defaultRecordType);
	}

	@Override
	public Collection<String> getAssociatedDataSourceIds(ResourceRef eventSource) {
		// A data source maps to itself. An alarm input maps to the video data source with the same
		// parent and positional index (0 when unset), and the result is an empty set if none
		// exists. A tag maps to every data source carrying any tag that TagsExpert returns for
		// that tag id. An unknown alarm input or any other type yields an empty list.
		switch (eventSource.getType()) {
			case DATA_SOURCE:
				return Collections.singleton(eventSource.getId());
			case ALARM_INPUT:
				Optional<AlarmInputInfo> alarmInputOpt = alarmCache.get(eventSource.getId());
				if (alarmInputOpt.isPresent()) {
					Query<DataSourceInfo> query = Query.and(
							DataSourceInfo.Field.PARENT.isEqualTo(alarmInputOpt.get().getParent()),
							DataSourceInfo.Field.POSITIONAL_INDEX.isEqualTo(alarmInputOpt.get().getPositionalIndex().orElse(0)),
							DataSourceInfo.Field.STREAM_TYPE.isEqualTo(DataSourceTypeEnum.VIDEO)
					);
					Set<String> associatedDataSourceId = CollectionUtils.optionalToSet(dataStore.select(DataSourceInfo.Field.ID.column(String.class), query));
					LOG.debug("Using Associated DataSource Id {} for Alarm Event.", associatedDataSourceId);
					return associatedDataSourceId;
				}
				break;
			case TAG:
				Collection<TagInfo> tagsToQuery = tagsExpert.getTagsForFilteringByTagId(eventSource.getId());
				return dataStore.selectAll(DataSourceInfo.Field.ID.column(String.class),
						DataSourceInfo.Field.TAGS.containsAny(tagsToQuery));
		}
		return Collections.emptyList();
	}
}
