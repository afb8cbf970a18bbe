/*
 * Carries out automated actions against a Serenity server's REST API: PTZ preset and pattern
 * triggers, relay switching, bookmarks and locked clips, monitor call-ups, and event posting, plus
 * email and SMS sending with placeholder substitution. Each action builds a fresh SerenityClient
 * from the builder configured once in the constructor and closes it with try-with-resources.
 * Endpoints are found by following link relations from the /system resource, and the URIs found
 * are cached in a static map shared by every instance. Most actions wrap any failure in
 * IncompleteActionException; getMonitorIdByNumber, sendDataSourceToMonitor and lockClip let
 * exceptions propagate unwrapped. Message placeholders are filled from the injected event, with
 * names looked up in the DataStore.
 */
package com.meldavik.vms.vmsActions.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.actionEngine.impl.SerenityDetailsSupplier;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.notification.api.EmailManager;
import com.meldavik.vms.notification.api.SmsManager;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.Monitor;
import com.meldavik.vms.serenity.types.MonitorCell;
import com.meldavik.vms.serenity.types.Monitors;
import com.meldavik.vms.serenity.types.NewBookmark;
import com.meldavik.vms.serenity.types.NewEvent;
import com.meldavik.vms.serenity.types.NewLockedBookmark;
import com.meldavik.vms.serenity.types.PtzController;
import com.meldavik.vms.serenity.types.PtzPattern;
import com.meldavik.vms.serenity.types.PtzPatterns;
import com.meldavik.vms.serenity.types.PtzPreset;
import com.meldavik.vms.serenity.types.PtzPresets;
import com.meldavik.vms.serenity.types.RelayOutput;
import com.meldavik.vms.serenity.types.RelayOutputs;
import com.meldavik.vms.serenity.types.RelayStateEnum;
import com.meldavik.vms.serenity.types.RelayTrigger;
import com.meldavik.vms.serenity.types.ResourceInteger;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.threading.AdvancedLock;
import com.meldavik.vms.vmsActions.api.ActionsHelper;
import com.meldavik.vms.vmsActions.api.IncompleteActionException;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionsHelperSerenityImpl implements ActionsHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ActionsHelperSerenityImpl.class);
    /**
     * Root path requested by getSystemLinkUri; every other endpoint is reached by following links
     * from the representation returned here.
     */
    private static final String SYSTEM = "/system";    

    /**
     * Static, so one lock serves all instances; getSystemLinkUri and getAddResourceLink hold it
     * across the whole lookup, fetch and store, so two callers cannot both miss the cache and
     * fetch the same link at once.
     */
    private static AdvancedLock staticUriCacheLock = new AdvancedLock();
    /**
     * Link URIs keyed by relation, holding both /system links and the add links found on
     * collections. The code here never removes an entry, so the first URI resolved for a relation
     * is reused by every later call.
     */
    private static Map<SerenityRelationEnum, URI> staticUriCache = new ConcurrentHashMap<>();

    /**
     * Configured once in the constructor; each action calls build() on it to get a short-lived
     * client.
     */
    private SerenityClientBuilder clientBuilder;
    /**
     * The event this helper acts on; it is read only to fill the {vx_eventname} and
     * {vx_eventsource} placeholders in email and SMS text.
     */
    private NewEvent event;
    private DataStore dataStore;
    private EmailManager emailManager;
    private SmsManager smsManager;

    /**
     * The credentials and token may be null. Version and target come from the supplier, and an
     * invalid server URL fails construction instead of failing later on the first action.
     */
    @Inject
    public ActionsHelperSerenityImpl(@Nullable String username,
                              @Nullable String password,
                              @Nullable String authToken,
                              SerenityDetailsSupplier serenitySupplier,
                              NewEvent event,
                              DataStore dataStore,
                              EmailManager emailManager,
                              SmsManager smsManager) {
        this.event = event;
        this.emailManager = emailManager;
        this.dataStore = dataStore;
        this.smsManager = smsManager;

        try {
            this.clientBuilder = serenitySupplier.getSerenityClientBuilder()
                    .credentials(username, password, null)
                    .authToken(authToken)
                    .version(serenitySupplier.getSerenityVersion())
                    .target(serenitySupplier.getSerenityUrl().toURI());
        } catch (URISyntaxException e) {
            // The URISyntaxException is logged with the URL and then rethrown unchecked, because a
            // constructor used for injection cannot declare it usefully.
            LOG.error("[{}] not a valid URI", serenitySupplier.getSerenityUrl(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Finds the data source's PTZ controller, reads its patterns collection, picks the pattern by
     * description or name, and POSTs to that pattern's trigger link. The null check runs before
     * the try, so a null identifier throws NullPointerException rather than
     * IncompleteActionException.
     */
    @Override
    public void triggerPattern(String dataSourceId, String patternIdentifier) throws IncompleteActionException {
        LOG.info("Initializing triggerPattern [{}] on datasource [{}]", patternIdentifier, dataSourceId);
        checkNotNull(patternIdentifier, "Pattern to trigger was null");
        try (SerenityClient client = this.clientBuilder.build()) {
            PtzController ptzController = getPtzControllerForDataSource(dataSourceId, client);
            URI patternsUri = ptzController
                    .getLinkUri(SerenityRelationEnum.MELDAVIK_REL_PTZ_PATTERNS)
                    .orElse(null);
            PtzPatterns patterns = client.requestUri(patternsUri)
                    .get(PtzPatterns.class);
            // May yield null when no pattern matches; that value is passed straight to requestUri.
            URI triggerUri = getTriggerUriByIdentifier(patternIdentifier, patterns);
            try (SerenityResponse response = client
                    .requestUri(triggerUri)
                    .post(SerenityClient.IGNORED_RESOURCE)) {
                LOG.debug("triggerPattern responseCode: {}", response.getResponseCode());
            }
        } catch (Exception ex) {
            // Every exception from the client calls, including lookup failures in the helpers, is
            // logged and rethrown as IncompleteActionException with the same message.
            LOG.warn("trigger pattern failed", ex);
            throw new IncompleteActionException(ex.getMessage(), ex);
        }
    }

    /**
     * Matching by description takes priority. Only if no pattern's description equals the
     * identifier does a second pass compare names. For example, with patterns {name "Tour",
     * description "Lobby"} and {name "Lobby"}, the identifier "Lobby" returns the first pattern's
     * trigger link. Returns null when neither pass matches or when the matched pattern has no
     * trigger link.
     */
    private URI getTriggerUriByIdentifier(String patternIdentifier, PtzPatterns patterns) {
        for (PtzPattern pattern : patterns.getPtzPatterns()) {
            if (patternIdentifier.equals(pattern.getDescription().orElse(null))) {
                return pattern
                        .getLinkUri(SerenityRelationEnum.MELDAVIK_REL_TRIGGER)
                        .orElse(null);
            }
        }
        // match failed on description, so try again on name
        for (PtzPattern pattern : patterns.getPtzPatterns()) {
            if (patternIdentifier.equals(pattern.getName())) {
                return pattern
                        .getLinkUri(SerenityRelationEnum.MELDAVIK_REL_TRIGGER)
                        .orElse(null);
            }
        }
        return null;
    }

    /**
     * Same two-pass rule as the pattern overload: description first, then name. Returns null on no
     * match.
     */
    private URI getTriggerUriByIdentifier(String presetIdentifier, PtzPresets presets) {
        for (PtzPreset preset : presets.getPtzPresets()) {
            if (presetIdentifier.equals(preset.getDescription().orElse(null))) {
                return preset
                        .getLinkUri(SerenityRelationEnum.MELDAVIK_REL_TRIGGER)
                        .orElse(null);
            }
        }
        // match failed on description, so try again on name
        for (PtzPreset preset : presets.getPtzPresets()) {
            if (presetIdentifier.equals(preset.getName())) {
                return preset
                        .getLinkUri(SerenityRelationEnum.MELDAVIK_REL_TRIGGER)
                        .orElse(null);
            }
        }
        return null;
    }

    /**
     * Resolves the data-sources link, filters it by id, takes the first result's PTZ controller
     * link and fetches the controller. An empty result makes get(0) throw
     * IndexOutOfBoundsException, which callers wrap.
     */
    private PtzController getPtzControllerForDataSource(String dataSourceId,
                                                        SerenityClient client) {
        URI dataSourcesUri = getSystemLinkUri(client, SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES);
        // The id query parameter narrows the collection to the requested data source.
        dataSourcesUri = UriBuilder
                .fromUri(dataSourcesUri)
                .queryParam("id", dataSourceId)
                .build();
        DataSources dataSources = client.requestUri(dataSourcesUri)
                .get(DataSources.class);
        URI ptzControllerUri = dataSources.getDataSources().get(0)
                .getLinkUri(SerenityRelationEnum.MELDAVIK_REL_PTZ_CONTROLLER)
                .orElse(null);
        // Adds qf=none to the controller request, and the controller returned is the one used for
        // its presets and patterns links.
        URI ptzControllerWithFilter = UriBuilder
                .fromUri(ptzControllerUri)
                .queryParam("qf", "none").build();
        PtzController ptzController = client.requestUri(ptzControllerWithFilter)
                .get(PtzController.class);
        return ptzController;
    }

    /**
     * Triggers a preset matched by description, then by name, within the data source's PTZ
     * controller. As with triggerPattern, a null identifier fails before the try and is not
     * wrapped.
     */
    @Override
    public void triggerPreset(String dataSourceId, String presetIdentifier) throws IncompleteActionException {
        LOG.info("Initializing triggerPreset [{}] on datasource [{}]", presetIdentifier, dataSourceId);
        checkNotNull(presetIdentifier, "Preset to trigger was null");
        try (SerenityClient client = clientBuilder.build()) {
            PtzPresets presets = getPresets(dataSourceId, client);
            URI triggerUri = getTriggerUriByIdentifier(presetIdentifier, presets);
            try (SerenityResponse response = client
                    .requestUri(triggerUri)
                    .post(SerenityClient.IGNORED_RESOURCE)) {
                LOG.debug("triggerPreset responseCode: {}", response.getResponseCode());
            }
        } catch (Exception ex) {
            LOG.warn("trigger preset failed", ex);
            throw new IncompleteActionException(ex.getMessage(), ex);
        }
    }

    /**
     * Posts a NewBookmark to the add-bookmark link found on the bookmarks collection and logs the
     * response code and body without checking them.
     */
    @Override
    public void setBookmark(String dataSourceId, String name, String description, ZonedDateTime time) throws IncompleteActionException {
        LOG.info("Initializing setBookmark, datasource id [{}], for time [{}]", dataSourceId, time);

        // The instant is carried over as epoch milliseconds into a UTC joda DateTime, so
        // 12:00+02:00 becomes 10:00Z. The offset is dropped but the moment is unchanged.
        NewBookmark newBookmark = NewBookmark.builder()
                .time(new DateTime(time.toInstant().toEpochMilli(), DateTimeZone.UTC))
                .dataSourceId(dataSourceId)
                .description(description)
                .name(name).build();

        try (SerenityClient client = this.clientBuilder.build()) {
            URI addBookmarksUri;
            
            // This takes the cache lock here, and getAddResourceLink then takes the same lock
            // again inside it, so the nested call relies on that lock allowing the same thread in
            // twice.
            try (Resource lock = staticUriCacheLock.tryLock(5, TimeUnit.SECONDS)) {
                addBookmarksUri = getAddResourceLink(
                    client, 
                    SerenityRelationEnum.MELDAVIK_REL_BOOKMARKS, 
                    SerenityRelationEnum.MELDAVIK_REL_ADD_BOOKMARK
                );   
            }
            
            try (SerenityResponse response = client.requestUri(addBookmarksUri).post(newBookmark)) {

                LOG.info("set bookmark response: {} {}", response.getResponseCode(), response.getResponseData());
            }
        } catch (Exception ex) {
            LOG.warn("set bookmark failed", ex);
            throw new IncompleteActionException(ex.getMessage(), ex);
        }
    }

    /**
     * Blocks the calling thread for the given number of seconds, for example 3 becomes 3000 ms. An
     * interrupt ends the sleep early. The interrupt flag is restored and the method returns
     * normally instead of throwing.
     */
    @Override
    public void sleep(int seconds) throws IncompleteActionException {
        try {
            Thread.sleep(seconds * 1000);
        } catch (InterruptedException e) {
            LOG.warn("Sleep interrupted", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Resolves the add-event link through the events collection, using the cached URI once one is
     * known, and POSTs the given event.
     */
    @Override
    public void sendEvent(NewEvent newEvent) throws IncompleteActionException {

        LOG.debug("Initializing sendEvent {}", newEvent);
        try (SerenityClient client = clientBuilder.build()) {
            URI addEventsUri = getAddResourceLink(
                client, 
                SerenityRelationEnum.MELDAVIK_REL_EVENTS, 
                SerenityRelationEnum.MELDAVIK_REL_ADD_EVENT
            );   
            
            try (SerenityResponse response = client.requestUri(addEventsUri).post(newEvent)) {
                LOG.debug("sendEvent responseCode: {}", response.getResponseCode());
            }
        } catch (Throwable ex) { // Throwable is caught explicitly so that errors get logged as well
            LOG.warn("send event failed", ex);
            throw new IncompleteActionException(ex.getMessage(), ex);
        }
    }

    /**
     * First looks for a preset whose own index equals the requested one and POSTs to its trigger
     * link. Otherwise it asks the presets collection to trigger the preset by number. For example,
     * index 4 with no listed preset at index 4 posts the integer 4 to the collection's
     * trigger-preset link.
     */
    @Override
    public void triggerPreset(String dataSourceId, int index) throws IncompleteActionException {
        LOG.info("Initializing triggerPreset at index [{}] on datasource [{}]", index, dataSourceId);
        // The int is boxed so that equals can compare it with the Integer held by each preset's
        // optional index. An absent index becomes null, and equals(null) is false.
        Integer indexObject = (Integer) index;
        final Integer triggerIndex = indexObject;
        try (SerenityClient client = this.clientBuilder.build()) {
            checkNotNull(dataSourceId);
            PtzPresets presets = getPresets(dataSourceId, client);
            for (PtzPreset preset : presets.getPtzPresets()) {
                if (triggerIndex.equals(preset.getIndex().orElse(null))) {
                    // a preset on this controller has a matching index
                    URI triggerUri = preset.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_TRIGGER).orElse(null);
                    try (SerenityResponse response = client
                            .requestUri(triggerUri)
                            .post(SerenityClient.IGNORED_RESOURCE)) {
                        LOG.debug("triggerPreset responseCode: {}", response.getResponseCode());
                    }
                    // Returning here ensures the fallback trigger by number below runs only when
                    // no listed preset matched.
                    return;
                }
            }
            LOG.info("trigger index [{}] on datasource [{}] not found, attempting trigger by index", index, dataSourceId);

            // Optional.get throws NoSuchElementException if the collection has no trigger-preset
            // link; the catch below wraps it.
            URI triggerByNumber = presets.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_TRIGGER_PRESET).get();

            ResourceInteger resource = ResourceInteger.builder()
                    .value(indexObject)
                    .build();

            try (SerenityResponse resp = client.requestUri(triggerByNumber).post(resource)) {
                LOG.debug("TriggerByIndex response: {} {}", resp.getResponseCode(), resp.getResponseData());
            }
        } catch (Exception ex) {
            LOG.warn("trigger preset failed", ex);
            throw new IncompleteActionException(ex.getMessage(), ex);
        }
    }

    /**
     * Finds the relay output by id, reads its trigger resource, then PATCHes that resource's edit
     * link with ACTIVE when active is true and INACTIVE otherwise. The null check on the id runs
     * before the try and is not wrapped.
     */
    @Override
    public void triggerRelay(String relayId, boolean active) throws IncompleteActionException {
        checkNotNull(relayId, "Relay trigger id was null");
        LOG.info("Setting trigger of relay [{}] to state [{}]", relayId, active);

        try (SerenityClient client = this.clientBuilder.build()) {
            URI relayOutputsUri = getSystemLinkUri(client, SerenityRelationEnum.MELDAVIK_REL_RELAY_OUTPUTS);
            // count=1 limits the response to at most one output, and only the first output is used
            // anyway.
            URI relayOutputUri = UriBuilder
                    .fromUri(relayOutputsUri)
                    .queryParam("id", relayId)
                    .queryParam("count", 1)
                    .build();
            RelayOutputs relayOutputs = client.requestUri(relayOutputUri)
                    .get(RelayOutputs.class);
            List<RelayOutput> relayOutput = relayOutputs.getRelayOutputs();

            // Guards the get(0) below. Guava's checkState fills %s slots in the template, and this
            // message has none, so the id is appended in brackets after the message.
            checkState(!relayOutput.isEmpty(), "No relay output with id ", relayId);

            URI triggerUri = relayOutput.get(0).getLinkUri(SerenityRelationEnum.MELDAVIK_REL_TRIGGER).orElse(null);
            checkNotNull(triggerUri, "Relay trigger URI is absent!");
            LOG.debug("triggerUri = {}", triggerUri);
            // The trigger is fetched, not built, because its edit link is only reachable from the
            // trigger representation itself.
            RelayTrigger trigger = client.requestUri(triggerUri)
                    .get(RelayTrigger.class);
            URI triggerEditUri = trigger.getLinkUri(SerenityRelationEnum.EDIT).orElse(null);

            checkNotNull(triggerEditUri, "No edit link for trigger.");

            //patch
            RelayTrigger.Patch triggerPatch = RelayTrigger.Patch.builder().state(
                    active ? RelayStateEnum.ACTIVE : RelayStateEnum.INACTIVE)
                    .build();

            // The PATCH response must be in the 2xx family, otherwise checkState throws and the
            // catch turns it into IncompleteActionException.
            try (SerenityResponse response = client.requestUri(triggerEditUri)
                    .patch(triggerPatch)) {

                checkState(Response.Status.Family.familyOf(response.getResponseCode()) == Response.Status.Family.SUCCESSFUL, "Failed to trigger relay");
            }
        } catch (Exception ex) {
            LOG.warn("Setting relay trigger failed", ex);
            throw new IncompleteActionException(ex.getMessage(), ex);
        }
    }

    /**
     * Reads the presets collection linked from the data source's PTZ controller. It is shared by
     * both triggerPreset overloads, and the by-index overload also needs the collection's own
     * links.
     */
    private PtzPresets getPresets(String dataSourceId, SerenityClient client) {
        PtzController ptzController = getPtzControllerForDataSource(dataSourceId, client);
        URI presetsUri = ptzController
                .getLinkUri(SerenityRelationEnum.MELDAVIK_REL_PTZ_PRESETS)
                .orElse(null);
        PtzPresets presets = client
                .requestUri(presetsUri)
                .get(PtzPresets.class);
        return presets;
    }

    /**
     * Looks up a data source by its number and returns the id of the first match.
     */
    @Override
    public String getDataSourceIdByNumber(int number) throws IncompleteActionException {
        LOG.info("Getting datasource by number [{}]", number);
        try (SerenityClient client = this.clientBuilder.build()) {
            URI dataSourcesUri = getSystemLinkUri(client, SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES);
            dataSourcesUri = UriBuilder
                    .fromUri(dataSourcesUri)
                    .queryParam("number", number)
                    .build();
            DataSources dataSources = client.requestUri(dataSourcesUri)
                    .get(DataSources.class);
            ImmutableList<DataSource> datasources = dataSources.getDataSources();
            // An unknown number gives null rather than an exception, so callers must check for
            // null.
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

    /**
     * Looks up a monitor by number and returns the first match's id. There is no catch block, so
     * an empty result surfaces as IllegalStateException and client errors surface unwrapped.
     */
    @Override
    public String getMonitorIdByNumber(int number) throws IncompleteActionException {
        LOG.info("Reading Monitor ID by number [{}]", number);

        try (SerenityClient client = clientBuilder.build()) {
            final URI monitorsUri = getSystemLinkUri(client, SerenityRelationEnum.MELDAVIK_REL_MONITORS);
            final URI monitorByNumberUri = UriBuilder.fromUri(monitorsUri)
                    .queryParam("number", number)
                    .build();
            final Monitors monitors = client.requestUri(monitorByNumberUri)
                    .get(Monitors.class);
            final List<Monitor> monitorList = monitors.getMonitors();
            checkState(!monitorList.isEmpty(), "Failed to find Monitor by number", number);
            final String id = monitorList.get(0).getId();
            LOG.info("Succesfully read Monitor ID [{}] with number [{}]", id, number);
            return id;
        }
    }

    /**
     * Returns the URI a new item is POSTed to. On a cache miss it reads the collection linked from
     * /system with count=0 and takes the addition link from it. The result is cached under the
     * addition relation, so the collection is requested only the first time for each relation.
     */
    private static URI getAddResourceLink(SerenityClient client, SerenityRelationEnum collectionRelOffSystem, SerenityRelationEnum additionRel) {
        try (Resource lock = staticUriCacheLock.tryLock(5, TimeUnit.SECONDS)) {
            URI additionUri = staticUriCache.get(additionRel);
            if (additionUri == null) {
                URI collectionUri = getSystemLinkUri(client, collectionRelOffSystem);
                // replaceQueryParam sets count to 0 even if the collection URI already carries a
                // count, so the request asks for zero items.
                URI collectionCountZero = UriBuilder
                        .fromUri(collectionUri)
                        .replaceQueryParam("count", 0)
                        .build();
                SerenityResource collection = client.requestUri(collectionCountZero)
                        .get(SerenityResource.class);
                additionUri = collection.getLinkUri(additionRel).orElse(null);
                // A missing link fails the call, and nothing is cached for that relation, so a
                // later call tries the lookup again.
                checkState(additionUri != null, "No such link", collectionRelOffSystem, additionRel, collection);
                staticUriCache.put(additionRel, additionUri);
            }
            return additionUri;
        }
    }

    /**
     * Returns the /system link for a relation, fetching /system only when the cache has no entry
     * for it. For example, the first call for the data-sources relation makes one GET of /system,
     * and later calls for that relation make none.
     */
    private static URI getSystemLinkUri(SerenityClient client, SerenityRelationEnum rel) {
        try (Resource lock = staticUriCacheLock.tryLock(5, TimeUnit.SECONDS)) {
            URI uri = staticUriCache.get(rel);
            if (uri == null) {
                // The path is relative, so it is resolved against the target URI given to the
                // client builder.
                SystemRepresentation sys = client.requestUri(SYSTEM).get(SystemRepresentation.class);
                uri = sys.getLinkUri(rel).orElse(null);
                checkState(uri != null, "No such link", rel, sys);
                staticUriCache.put(rel, uri);
            }
            return uri;
        }
    }

    /**
     * Shows a data source on one cell of a monitor. It finds the monitor by id, chooses a cell
     * with pickCellForCallup, and PATCHes that cell's edit link with the data source id and an
     * optional start time. The ids must be non-null. Failures propagate as unchecked exceptions
     * and are not wrapped.
     */
    @Override
    public void sendDataSourceToMonitor(String dataSourceId, String monitorId, Integer cellIndex, ZonedDateTime zonedTime) throws IncompleteActionException {
        LOG.debug("Sending DataSource {} to Monitor {} -- (optional: cell {}, time {})",
                dataSourceId, monitorId, cellIndex, zonedTime);

        checkNotNull(dataSourceId, "DataSource id must be provided");
        checkNotNull(monitorId, "Monitor id must be provided");
        // A null time stays null and is passed to the patch as null; otherwise it is converted to
        // UTC through epoch millis.
        final DateTime time = Optional.ofNullable(zonedTime)
                .map((zdt) -> new DateTime(zdt.toInstant().toEpochMilli(), DateTimeZone.UTC))
                .orElse(null);

        try (SerenityClient client = clientBuilder.build()) {
            final URI monitorsUri = getSystemLinkUri(client, SerenityRelationEnum.MELDAVIK_REL_MONITORS);
            final URI monitorByIdUri = UriBuilder.fromUri(monitorsUri)
                    .queryParam("id", monitorId)
                    .build();
            final Monitors monitors = client.requestUri(monitorByIdUri).get(Monitors.class);
            // Requires exactly one monitor for the id: zero or several matches both fail.
            checkState(monitors.getMonitors().size() == 1, "Failed to find monitor", monitorId);
            final Monitor monitor = monitors.getMonitors().get(0);

            // A monitor without a cell list cannot take a call-up. This check also makes the get()
            // in the next step safe.
            checkState(monitor.getCells().isPresent(), "Monitor has no cells");

            // determine which cell to send the DataSource to
            final MonitorCell cellToPatch = pickCellForCallup(cellIndex, monitor.getCells().get());

            final MonitorCell.Patch patch = MonitorCell.Patch.builder()
                    .dataSourceId(dataSourceId)
                    .time(time)
                    .build();

            // Optional.get on the edit link throws NoSuchElementException if the chosen cell has
            // no edit link.
            try (SerenityResponse resp = client.requestUri(
                    cellToPatch.getLinkUri(SerenityRelationEnum.EDIT).get())
                    .patch(patch)) {
                // Any status of 300 or more is treated as failure, with the status code and
                // response body appended to the exception message.
                checkState(resp.getResponseCode() < 300,
                        "Failed to send DataSource to Monitor",
                        resp.getResponseCode(), resp.getResponseData());
            }
        }
    }

    /**
     * An explicit index wins if some cell has it. Otherwise the first cell with no data source is
     * used, and if every cell is occupied the first cell in the list is used. For example, with
     * cells 0 (occupied), 1 (empty) and 2 (empty), index null or index 7 gives cell 1, and index 2
     * gives cell 2. An empty list fails in get(0).
     */
    private MonitorCell pickCellForCallup(Integer cellIndex, List<MonitorCell> monitorCells) {
        // try to find the correct cell index
        if (cellIndex != null && monitorCells.stream().anyMatch((cell) -> cell.getIndex().equals(cellIndex))) {
            return monitorCells.stream()
                    .filter((cell) -> cell.getIndex().equals(cellIndex))
                    .findFirst().get();
        }

        // if the cell index wasn't specified or unavailable for the call up, pick the first empty cell
        //  if no cells are empty pick the first cell in the list
        return monitorCells.stream()
                .filter((cell) -> !cell.getDataSourceId().isPresent())
                .findFirst()
                .orElse(monitorCells.get(0));
    }

    /**
     * Creates a locked bookmark covering the clip from start to end. The bookmark's own time is
     * set to the midpoint. Both times must be non-null, and failures propagate unwrapped.
     */
    @Override
    public void lockClip(String dataSourceId, String name, String description, ZonedDateTime startTime, ZonedDateTime endTime) {
        LOG.info("Locking clip for DataSource {} from {} to {}", dataSourceId, startTime, endTime);
        final DateTime startTimeDt = new DateTime(startTime.toInstant().toEpochMilli(), DateTimeZone.UTC);
        final DateTime endTimeDt = new DateTime(endTime.toInstant().toEpochMilli(), DateTimeZone.UTC);

        // Half the span in milliseconds is added to the start, using integer division. For
        // example, start 10:00:00 and end 10:00:10 give 10000 / 2 = 5000 ms, so the midpoint is
        // 10:00:05. A 3 ms span gives a 1 ms offset.
        final DateTime midpoint = startTimeDt.plus(startTime.until(endTime, ChronoUnit.MILLIS) / 2);
        final NewLockedBookmark newBookmark = NewLockedBookmark.builder()
                .time(midpoint)
                .startTime(startTimeDt)
                .endTime(endTimeDt)
                .dataSourceId(dataSourceId)
                .name(name)
                .description(description)
                .build();

        try (SerenityClient client = clientBuilder.build()) {
            final URI addLockedBookmarksUri = getAddResourceLink(client,
                    SerenityRelationEnum.MELDAVIK_REL_BOOKMARKS,
                    SerenityRelationEnum.MELDAVIK_REL_ADD_LOCKED_BOOKMARK);

            try (SerenityResponse resp = client.requestUri(addLockedBookmarksUri).post(newBookmark)) {
                // A status of 300 or more fails with the code, the body and the bookmark that was
                // sent.
                checkState(resp.getResponseCode() < 300,
                        "Failed to lock clip",
                        resp.getResponseCode(), resp.getResponseData(), newBookmark);
            }

        }
    }
    
    /**
     * Halts running patterns by POSTing to the halt link on the controller's patterns collection.
     * A missing patterns or halt link throws IllegalStateException, which is wrapped like any
     * other failure.
     */
    @Override
    public void stopPatterns(String dataSourceId) throws IncompleteActionException {
        LOG.info("Initializing stopPatterns on datasource [{}]", dataSourceId);
        try (SerenityClient client = this.clientBuilder.build()) {
            PtzController ptzController = getPtzControllerForDataSource(dataSourceId, client);
            URI patternsUri = ptzController
                    .getLinkUri(SerenityRelationEnum.MELDAVIK_REL_PTZ_PATTERNS)
                    .orElseThrow(() -> new IllegalStateException("No /meldavik/rel/ptz_patterns link"));            
            
            PtzPatterns patterns = client.requestUri(patternsUri)
                    .get(PtzPatterns.class);
            
            URI haltUri = patterns.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_HALT)
                    .orElseThrow(() -> new IllegalStateException("No /meldavik/rel/halt link"));    
            try (SerenityResponse response = client
                    .requestUri(haltUri)
                    .post(SerenityClient.IGNORED_RESOURCE)) {
                LOG.debug("stopPatterns responseCode: {}", response.getResponseCode());
            }
        } catch (Exception ex) {
            LOG.warn("stopPatterns failed", ex);
            throw new IncompleteActionException(ex.getMessage(), ex);
        }
    }

    /**
     * Placeholders are filled before sending, so both the subject log and the send use the
     * substituted content. Failures from the email manager are wrapped in
     * IncompleteActionException.
     */
    @Override
    public void sendEmail(String subject, String content, Set<String> destinations) throws IncompleteActionException {
        content = addEventDetailsToMessageContent(content);

        LOG.info("Sending email ({}) to: {}", subject, destinations);
        try {
            emailManager.sendEmailAsync(subject, content, destinations);
        } catch (Exception e) {
            throw new IncompleteActionException(e.getMessage(), e);
        }
    }

    /**
     * Same substitution as sendEmail, and the SMS text is logged after substitution.
     */
    @Override
    public void sendSms(String content, Set<String> destinations) throws IncompleteActionException {
        content = addEventDetailsToMessageContent(content);

        LOG.info("Sending sms ({}) to: {}", content, destinations);
        try {
            smsManager.sendSms(content, destinations);
        } catch (Exception e) {
            throw new IncompleteActionException(e.getMessage(), e);
        }
    }

    /**
     * Replaces {vx_eventname} with the situation's name from the data store, falling back to the
     * event's situation type. It replaces {vx_eventsource} with the event's data-source-name
     * property, falling back to the device name and then the raw source device id. Null content
     * returns null before any lookup.
     */
    private String addEventDetailsToMessageContent(String content) {
        if (content == null) {
            return null;
        }

        // (?i) makes the match case-insensitive, so "{VX_EventName}" in a template is replaced as
        // well. The escaped brace makes the opening brace literal.
        String eventNameRegex = "(?i)\\{vx_eventname}";
        String eventSourceRegex = "(?i)\\{vx_eventsource}";
        // Starts as the raw device id; the steps below may replace it with a friendlier name.
        String eventSource = this.event.getSourceDeviceId();
        String updatedContent = content;

        boolean situationNameFound = false;
        // The situation is found by matching its TYPE field to the event's situation type.
        final Optional<SituationInfo> situationInfo = dataStore.readOne(SituationInfo.class,
                    SituationInfo.Field.TYPE.isEqualTo(event.getSituationType()));

        if (situationInfo.isPresent()) {
            final Optional<String> situationName = situationInfo.get().getName();

            if (situationName.isPresent()) {
                updatedContent = updatedContent.replaceAll(eventNameRegex, situationName.get());
                situationNameFound = true;
            }
        }

        if (!situationNameFound) {
            // Reached when there is no situation record or the record has no name; the event's
            // situation type then fills the placeholder.
            updatedContent = content.replaceAll(eventNameRegex, this.event.getSituationType());
        }

        boolean eventHasDataSource = false;

        // A data-source name in the event's properties takes priority over the device record's
        // name.
        if (this.event.getProperties().isPresent()) {
            Map<String, Object> eventProperties = this.event.getProperties().get();

            if (eventProperties.containsKey(EventPropertyKey.DATA_SOURCE_NAME.toString())) {
                eventSource = (String)eventProperties.get(EventPropertyKey.DATA_SOURCE_NAME.toString());
                eventHasDataSource = true;
            }
        }

        if (!eventHasDataSource) {
            // Only consulted when the event carries no data-source name. If the device is absent
            // or unnamed, the raw id set above is kept.
            final Optional<DeviceInfo> deviceInfoOptional = this.dataStore.getById(DeviceInfo.class, this.event.getSourceDeviceId());

            if (deviceInfoOptional.isPresent()) {
                final DeviceInfo deviceInfo = deviceInfoOptional.get();

                if (deviceInfo.getName().isPresent()) {
                    eventSource = deviceInfo.getName().get();
                }
            }
        }

        // Done last so that whichever source value was chosen replaces every {vx_eventsource},
        // matched case-insensitively.
        updatedContent = updatedContent.replaceAll(eventSourceRegex, eventSource);

        return updatedContent;
    }
    
    /**
     * Returns the ids of all relay outputs whose device_id matches. The result is a set, so
     * duplicate ids collapse.
     */
    @Override
    public Set<String> getRelaysOnDevice(String deviceId) throws IncompleteActionException {
        LOG.info("Reading Relays by Device id [{}]", deviceId);
        try (SerenityClient client = clientBuilder.build()) {
            // The check is inside the try, so a null id becomes IncompleteActionException with
            // this message.
            checkArgument(deviceId != null, "Device ID must be provided");

            final URI relaysUri = getSystemLinkUri(client, SerenityRelationEnum.MELDAVIK_REL_RELAY_OUTPUTS);
            final URI relayByDeviceIDUri = UriBuilder.fromUri(relaysUri)
                    .queryParam("device_id", deviceId)
                    .build();
            final RelayOutputs relays = client.requestUri(relayByDeviceIDUri)
                    .get(RelayOutputs.class);
            return relays.getRelayOutputs().stream().map(RelayOutput::getId).collect(Collectors.toSet());
        } catch (Exception ex) {
            LOG.warn("Getting Relays on Device {} failed", deviceId, ex);
            throw new IncompleteActionException(ex.getMessage(), ex);
        }
    }
}
