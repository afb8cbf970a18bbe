/*
 * Carries out VMS actions against a Serenity server by following the server's REST links: PTZ
 * pattern and preset triggers, bookmarks and locked clips, events, relay switching, monitor
 * call-ups, and lookups of data sources, monitors and relays, plus sleeping and async email. Each
 * action that talks to the server builds a fresh client from the builder configured in the
 * constructor and closes it when done. Along the way it reads a link from /system, narrows it with
 * query parameters, fetches a representation, follows a link found there, and then posts or
 * patches. The client is stateful: requestUri sets the target and the next get, post or patch acts
 * on it, so those calls must stay paired in order. Top-level and add-resource link URIs are cached
 * in a static map shared by all instances and guarded by a static lock.
 */
package com.meldavik.vms.vmsActions.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.actionEngine.impl.SerenityDetailsSupplier;
import com.meldavik.vms.notification.api.EmailManager;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSources;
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
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.threading.AdvancedLock;
import com.meldavik.vms.vmsActions.api.ActionsHelper;
import com.meldavik.vms.vmsActions.api.IncompleteActionException;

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

/** The {@link ActionsHelper} implementation for Serenity VMS. */
public class ActionsHelperSerenityImpl implements ActionsHelper {
  private static final Logger LOG = LoggerFactory.getLogger(ActionsHelperSerenityImpl.class);

  /**
   * Path of the system representation, whose links are the entry point for data sources, monitors,
   * relay outputs, bookmarks and events.
   */
  private static final String SYSTEM = "/system";

  /**
   * Static, so one lock guards the URI cache for every instance; each holder waits at most 5
   * seconds in tryLock.
   */
  private static AdvancedLock staticUriCacheLock = new AdvancedLock();

  /**
   * Keyed by relation and holding both /system links and collection add links, so the two kinds
   * share one key space. The shown code only puts entries and never removes them, so a cached link
   * is reused for the life of the process.
   */
  private static Map<SerenityRelationEnum, URI> staticUriCache = new ConcurrentHashMap<>();

  /**
   * Configured once in the constructor; build() is called per action, so each action gets its own
   * client, closed by try-with-resources.
   */
  private SerenityClientBuilder clientBuilder;
  private EmailManager emailManager;

  @Inject
  public ActionsHelperSerenityImpl(
      @Nullable String user,
      @Nullable String pass,
      @Nullable String authToken,
      SerenityDetailsSupplier serenitySupplier,
      EmailManager emailManager) {
    this.emailManager = emailManager;
    try {
      // Credentials, token, version and target are fixed here, with the third credentials argument
      // passed as null. If the server URL cannot convert to a URI, the error is logged and
      // construction fails with a RuntimeException wrapping the URISyntaxException.
      this.clientBuilder =
          serenitySupplier
              .getSerenityClientBuilder()
              .credentials(user, pass, null)
              .authToken(authToken)
              .version(serenitySupplier.getSerenityVersion())
              .target(serenitySupplier.getSerenityUrl().toURI());
    } catch (URISyntaxException e) {
      LOG.error("[{}] not a valid URI", serenitySupplier.getSerenityUrl(), e);
      throw new RuntimeException(e);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void triggerPattern(String dataSourceId, String patternTriggerId)
      throws IncompleteActionException {
    LOG.info("Initializing triggerPattern [{}] on datasource [{}]", patternTriggerId, dataSourceId);
    // Outside the try, so a null pattern id fails with a NullPointerException that is not wrapped
    // as IncompleteActionException.
    Preconditions.checkNotNull(patternTriggerId, "Pattern to trigger was null");
    try (SerenityClient client = clientBuilder.build()) {
      final PtzController controller = getPtzControllerForDataSource(dataSourceId, client);
      final URI trigger_ptz_patterns_uri =
          controller.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_PTZ_PATTERNS).orElse(null);
      final PtzPatterns patterns =
          client.requestUri(trigger_ptz_patterns_uri).get(PtzPatterns.class);
      // Description matches win over name matches. The matched pattern's trigger link becomes the
      // client target, and the empty post below fires it.
      URI trigger_uri = getTriggerUriByIdentifier(patternTriggerId, patterns);
      client.requestUri(trigger_uri);
      // The response code is only logged; it is not checked for success.
      try (final SerenityResponse r = client.post(SerenityClient.IGNORED_RESOURCE)) {
        LOG.debug("triggerPattern responseCode: {}", r.getResponseCode());
      }
    } catch (Exception e1) {
      // Any failure in the lookup chain or the post, such as an id that matches no data source, is
      // wrapped with the cause's message.
      LOG.warn("trigger pattern failed", e1);
      throw new IncompleteActionException(e1.getMessage(), e1);
    }
  }

  /**
   * Two passes check every description before any name, so an id that is one pattern's description
   * and another's name picks the description. Example: with pattern A (name P1, description Tour)
   * and pattern B (name Tour), the id Tour returns A's trigger link. Returns null when nothing
   * matches or the matched pattern has no trigger link.
   */
  private URI getTriggerUriByIdentifier(String patternTriggerId, final PtzPatterns patterns) {
    for (final PtzPattern pattern : patterns.getPtzPatterns()) {
      if (patternTriggerId.equals(pattern.getDescription().orElse(null))) {
        return pattern.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_TRIGGER).orElse(null);
      }
    }
    for (final PtzPattern pattern : patterns.getPtzPatterns()) {
      if (patternTriggerId.equals(pattern.getName())) {
        return pattern.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_TRIGGER).orElse(null);
      }
    }
    return null;
  }

  /**
   * Same two-pass search as the pattern overload: descriptions first, then names, and null when
   * nothing matches.
   */
  private URI getTriggerUriByIdentifier(String presetTriggerId, final PtzPresets presets) {
    for (final PtzPreset preset : presets.getPtzPresets()) {
      if (presetTriggerId.equals(preset.getDescription().orElse(null))) {
        return preset.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_TRIGGER).orElse(null);
      }
    }
    for (final PtzPreset preset : presets.getPtzPresets()) {
      if (presetTriggerId.equals(preset.getName())) {
        return preset.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_TRIGGER).orElse(null);
      }
    }
    return null;
  }

  /**
   * Resolves a data source's PTZ controller through a chain of requests: the data sources link
   * from /system (cached after first use), that collection filtered by id, the first result's PTZ
   * controller link, and that link with qf=none. An id matching no data source makes get(0) throw,
   * which callers wrap.
   */
  private PtzController getPtzControllerForDataSource(
      String dataSourceId, SerenityClient serenityClient) {
    // /system
    final URI dataSourcesUri;
    dataSourcesUri = getSystemLinkUri(serenityClient, SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES);
    // {data_sources}?id={id}
    final URI resultUri =
        UriBuilder.fromUri(dataSourcesUri).queryParam("id", dataSourceId).build();
    // requestUri only sets the target; the get on the next line performs the request, so the two
    // must stay in this order.
    serenityClient.requestUri(resultUri);
    final DataSources dataSources = serenityClient.get(DataSources.class);
    final URI ptzControllerUri =
        dataSources
            .getDataSources()
            .get(0)
            .getLinkUri(SerenityRelationEnum.MELDAVIK_REL_PTZ_CONTROLLER)
            .orElse(null);
    // {ptz_controller}?qf=none
    final URI ptzControllerUriWithFilter =
        UriBuilder.fromUri(ptzControllerUri)
            .queryParam("qf", "none")
            .build();
    serenityClient.requestUri(ptzControllerUriWithFilter);
    return serenityClient.get(PtzController.class);
  }

  /** {@inheritDoc} */
  @Override
  public void triggerPreset(String dataSourceId, String presetTriggerId)
      throws IncompleteActionException {
    LOG.info("Initializing triggerPreset [{}] on datasource [{}]", presetTriggerId, dataSourceId);
    // Outside the try, so a null preset id fails unwrapped.
    Preconditions.checkNotNull(presetTriggerId, "Preset to trigger was null");
    try (SerenityClient client = clientBuilder.build()) {
      // Presets come from the data source's PTZ controller through getPresets.
      final PtzPresets presets = getPresets(dataSourceId, client);
      URI trigger_uri = getTriggerUriByIdentifier(presetTriggerId, presets);
      client.requestUri(trigger_uri);
      // Empty post to the trigger link; the response code is only logged.
      try (final SerenityResponse r = client.post(SerenityClient.IGNORED_RESOURCE)) {
        LOG.debug("triggerPreset responseCode: {}", r.getResponseCode());
      }
    } catch (Exception e1) {
      LOG.warn("trigger preset failed", e1);
      throw new IncompleteActionException(e1.getMessage(), e1);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void setBookmark(
      String serenityId,
      String bookmarkName,
      String bookmarkDescription,
      ZonedDateTime bookmarkTime)
      throws IncompleteActionException {
    LOG.info("Initializing setBookmark, datasource id [{}], for time [{}]", serenityId, bookmarkTime);
    // The zoned time is reduced to its instant and expressed in UTC, so 12:00+02:00 becomes
    // 10:00Z. This runs outside the try, so a null time fails as an unwrapped
    // NullPointerException.
    final NewBookmark newBookmark = NewBookmark.builder()
        .time(
            new DateTime(bookmarkTime.toInstant().toEpochMilli(), DateTimeZone.UTC))
        .dataSourceId(serenityId)
        .description(bookmarkDescription)
        .name(bookmarkName)
        .build();
    try (SerenityClient client = clientBuilder.build()) {
      // The static lock is held while the add-bookmark link is resolved and set as the target; the
      // post itself runs after the lock is released.
      try (final Resource lock = staticUriCacheLock.tryLock(5, TimeUnit.SECONDS)) {
        final URI addBookmarksUri = getAddResourceLink(
            client, SerenityRelationEnum.MELDAVIK_REL_BOOKMARKS,
            SerenityRelationEnum.MELDAVIK_REL_ADD_BOOKMARK);
        client.requestUri(addBookmarksUri);
      }
      // Posts to the target set inside the locked block; the response code and body are logged but
      // not checked.
      try (SerenityResponse sr = client.post(newBookmark)) {
        LOG.info("set bookmark response: {} {}", sr.getResponseCode(), sr.getResponseData());
      }
    } catch (Exception e) {
      LOG.warn("set bookmark failed", e);
      throw new IncompleteActionException(e.getMessage(), e);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void sleep(int sleepSeconds) throws IncompleteActionException {
    try {
      // Seconds are converted to milliseconds in int arithmetic, so 3 becomes 3000.
      Thread.sleep(sleepSeconds * 1000);
    } catch (InterruptedException e) {
      // An interrupt ends the sleep early without an exception, and the interrupt flag is restored
      // so the caller's thread can still see it.
      LOG.warn("Sleep interrupted", e);
      Thread.currentThread().interrupt();
    }
  }

  /** {@inheritDoc} */
  @Override
  public void sendEvent(NewEvent newEvent) throws IncompleteActionException {
    LOG.debug("Initializing sendEvent {}", newEvent);
    try (SerenityClient client = clientBuilder.build()) {
      // The add-event link is read from the events collection once and then cached, so later
      // events skip that lookup.
      final URI addEventsUri = getAddResourceLink(
          client, SerenityRelationEnum.MELDAVIK_REL_EVENTS,
          SerenityRelationEnum.MELDAVIK_REL_ADD_EVENT);
      client.requestUri(addEventsUri);
      try (final SerenityResponse r = client.post(newEvent)) {
        LOG.debug("sendEvent responseCode: {}", r.getResponseCode());
      }
    } catch (Throwable e) {
      // Catches Throwable rather than Exception, so Errors are wrapped in
      // IncompleteActionException here too.
      LOG.warn("send event failed", e);
      throw new IncompleteActionException(e.getMessage(), e);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void triggerPreset(String dataSourceId, int presetTriggerId)
      throws IncompleteActionException {
    LOG.info(
        "Initializing triggerPreset at index [{}] on datasource [{}]", presetTriggerId, dataSourceId);
    // Boxed so equals can compare against each preset's optional index.
    Integer id = presetTriggerId;
    // find the corresponding trigger id for the given preset index
    try (SerenityClient client = clientBuilder.build()) {
      // Inside the try, so a null data source id is wrapped as IncompleteActionException.
      Preconditions.checkNotNull(dataSourceId);
      final PtzPresets presets = getPresets(dataSourceId, client);
      for (final PtzPreset preset : presets.getPtzPresets()) {
        // The first preset whose index equals the given one is triggered, and the method returns.
        // Presets with no index map to null and never match.
        if (id.equals(preset.getIndex().orElse(null))) {
          final URI trigger_uri =
              preset.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_TRIGGER).orElse(null);
          client.requestUri(trigger_uri);
          try (final SerenityResponse r = client.post(SerenityClient.IGNORED_RESOURCE)) {
            LOG.debug("triggerPreset responseCode: {}", r.getResponseCode());
          }
          return;
        }
      }
      // A missing index is not an error: it is only logged and the method returns normally.
      LOG.info("trigger index [{}] on datasource [{}] not found", presetTriggerId, dataSourceId);
    } catch (Exception e1) {
      LOG.warn("trigger preset failed", e1);
      throw new IncompleteActionException(e1.getMessage(), e1);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void triggerRelay(String alarmPortId, boolean state) throws IncompleteActionException {
    // Outside the try, so a null id fails unwrapped.
    Preconditions.checkNotNull(alarmPortId, "Relay trigger id was null");
    LOG.info("Setting trigger of relay [{}] to state [{}]", alarmPortId, state);
    try (SerenityClient client = clientBuilder.build()) {
      // /system
      final URI relayOutputsUri;
      relayOutputsUri = getSystemLinkUri(client, SerenityRelationEnum.MELDAVIK_REL_RELAY_OUTPUTS);
      // Filtered by id and limited to count=1, so only the first match is considered.
      final URI relayOutputUri = UriBuilder.fromUri(relayOutputsUri)
          .queryParam("id", alarmPortId)
          .queryParam("count", 1).build();
      final List<RelayOutput> relayOutputs = client.requestUri(relayOutputUri).get(RelayOutputs.class)
          .getRelayOutputs();
      // The message has no %s placeholder, so Guava appends the id in brackets, giving e.g. "No
      // relay output with id  [7]".
      Preconditions.checkState(!relayOutputs.isEmpty(), "No relay output with id ", alarmPortId);
      final RelayOutput relayOutput = relayOutputs.get(0);
      final URI triggerUri = relayOutput.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_TRIGGER)
          .orElse(null);
      Preconditions.checkNotNull(triggerUri, "Relay trigger URI is absent!");
      LOG.debug("triggerUri = {}", triggerUri);
      // The trigger resource is fetched only to read its edit link; the state change itself is
      // sent as a patch to that link.
      final RelayTrigger trigger = client.requestUri(triggerUri).get(RelayTrigger.class);
      final URI editUri = trigger.getLinkUri(SerenityRelationEnum.EDIT).orElse(null);
      Preconditions.checkNotNull(editUri, "No edit link for trigger.");
      // true maps to ACTIVE, false to INACTIVE.
      final RelayTrigger.Patch patch =
          RelayTrigger.Patch.builder()
              .state(state ? RelayStateEnum.ACTIVE : RelayStateEnum.INACTIVE)
              .build();
      try (SerenityResponse response = client.requestUri(editUri).patch(patch)) {
        // Only 2xx codes pass; anything else throws IllegalStateException, which the catch below
        // wraps.
        Preconditions.checkState(
            Response.Status.Family.familyOf(response.getResponseCode())
                == Response.Status.Family.SUCCESSFUL,
            "Failed to trigger relay");
      }
    } catch (Exception e1) {
      LOG.warn("Setting relay trigger failed", e1);
      throw new IncompleteActionException(e1.getMessage(), e1);
    }
  }

  /**
   * Follows the controller's presets link and returns the presets collection; shared by both
   * triggerPreset overloads.
   */
  private PtzPresets getPresets(String dataSourceId, SerenityClient client) {
    final PtzController controller = getPtzControllerForDataSource(dataSourceId, client);
    final URI trigger_ptz_presets_uri =
        controller.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_PTZ_PRESETS).orElse(null);
    client.requestUri(trigger_ptz_presets_uri);
    return client.get(PtzPresets.class);
  }

  /** {@inheritDoc} */
  @Override
  public String getDataSourceIdByNumber(int dataSourceNumber) throws IncompleteActionException {
    LOG.info("Getting datasource by number [{}]", dataSourceNumber);
    try (SerenityClient client = clientBuilder.build()) {
      // /system
      final URI dataSourcesUri;
      dataSourcesUri = getSystemLinkUri(client, SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES);
      // {data_sources}?number={number}
      final URI resultUri = UriBuilder.fromUri(dataSourcesUri)
          .queryParam("number", dataSourceNumber)
          .build();
      client.requestUri(resultUri);
      final DataSources dataSources = client.get(DataSources.class);
      final ImmutableList<DataSource> dataSourceList = dataSources.getDataSources();
      // No match returns null rather than throwing; with several matches, the first is used.
      if (dataSourceList.isEmpty()) {
        LOG.info("Found no datasource with number [{}]", dataSourceNumber);
        return null;
      } else {
        final String dataSourceId = dataSourceList.get(0).getId();
        LOG.info("Found datasource [{}] with number [{}]", dataSourceId, dataSourceNumber);
        return dataSourceId;
      }
    } catch (Exception e) {
      LOG.warn("getting datasource by id failed", e);
      throw new IncompleteActionException(e.getMessage(), e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMonitorIdByNumber(int number) throws IncompleteActionException {
    LOG.info("Reading Monitor ID by number [{}]", number);
    // There is no catch here, so an empty result throws IllegalStateException and client failures
    // propagate unwrapped, unlike the data source lookup, which returns null.
    try (SerenityClient client = clientBuilder.build()) {
      URI monitorsLink = getSystemLinkUri(client, SerenityRelationEnum.MELDAVIK_REL_MONITORS);
      URI monitorNumberLink = UriBuilder.fromUri(monitorsLink)
          .queryParam("number", number)
          .build();
      Monitors monitorsWithSameNumber = client.requestUri(monitorNumberLink).get(Monitors.class);
      List<Monitor> monitors = monitorsWithSameNumber.getMonitors();
      // Guava appends the number in brackets, e.g. "Failed to find Monitor by number [4]".
      Preconditions.checkState(!monitors.isEmpty(), "Failed to find Monitor by number", number);
      String monitorId = monitors.get(0).getId();
      LOG.info("Succesfully read Monitor ID [{}] with number [{}]", monitorId, number);
      return monitorId;
    }
  }

  /**
   * Resolves and caches the add link of a collection found under /system. On a cache miss it reads
   * the collection link, requests it with count=0 and takes additionRel from the returned links.
   * The cache key is additionRel alone, so the collection relation is used only on the first call
   * for that key. Bookmarks and locked bookmarks share one collection but cache separate add
   * links.
   */
  private static URI getAddResourceLink(
      SerenityClient client,
      SerenityRelationEnum collectionRelOffSystem,
      SerenityRelationEnum additionRel) {
    try (final Resource lock = staticUriCacheLock.tryLock(5, TimeUnit.SECONDS)) {
      URI retVal = staticUriCache.get(additionRel);
      if (retVal == null) {
        final URI collectionUri = getSystemLinkUri(client, collectionRelOffSystem);
        // only the links of the collection are needed, so request no items
        final URI queryUri = UriBuilder.fromUri(collectionUri).replaceQueryParam("count", 0)
            .build();
        final SerenityResource collectionRepresentation = client.requestUri(queryUri)
            .get(SerenityResource.class);
        retVal = collectionRepresentation.getLinkUri(additionRel).orElse(null);
        // A missing link throws IllegalStateException before anything is stored, so the next call
        // tries the lookup again.
        Preconditions.checkState(
            retVal != null, "No such link", collectionRelOffSystem, additionRel,
            collectionRepresentation);
        staticUriCache.put(additionRel, retVal);
      }
      return retVal;
    }
  }

  /**
   * Reads one link from the /system representation and caches it by relation. The first call for a
   * relation costs one request and later calls cost none. A missing link throws
   * IllegalStateException and nothing is cached.
   */
  private static URI getSystemLinkUri(SerenityClient client, SerenityRelationEnum rel) {
    try (final Resource lock = staticUriCacheLock.tryLock(5, TimeUnit.SECONDS)) {
      URI retVal = staticUriCache.get(rel);
      if (retVal == null) {
        final SystemRepresentation sysRep = client.requestUri(SYSTEM)
            .get(SystemRepresentation.class);
        retVal = sysRep.getLinkUri(rel).orElse(null);
        Preconditions.checkState(
            retVal != null, "No such link", rel, sysRep);
        staticUriCache.put(rel, retVal);
      }
      return retVal;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void sendDataSourceToMonitor(
      String dataSourceId, String monitorId, Integer cellIndex, ZonedDateTime fromTime)
      throws IncompleteActionException {
    LOG.debug(
        "Sending DataSource {} to Monitor {} -- (optional: cell {}, time {})",
        dataSourceId,
        monitorId,
        cellIndex,
        fromTime);
    // Both ids are checked before the client is built, and a null fails unwrapped.
    Preconditions.checkNotNull(dataSourceId, "DataSource id must be provided");
    Preconditions.checkNotNull(monitorId, "Monitor id must be provided");
    // fromTime is optional: null leaves the patch time null; otherwise the instant is converted to
    // UTC.
    final DateTime fromDateTime =
        Optional.ofNullable(fromTime)
            .map(zdt -> new DateTime(zdt.toInstant().toEpochMilli(), DateTimeZone.UTC))
            .orElse(null);
    try (SerenityClient client = clientBuilder.build()) {
      final URI monitorsUri = getSystemLinkUri(client, SerenityRelationEnum.MELDAVIK_REL_MONITORS);
      final URI monitorByIdUri =
          UriBuilder.fromUri(monitorsUri).queryParam("id", monitorId).build();
      Monitors monitors = client.requestUri(monitorByIdUri).get(Monitors.class);
      // Exactly one monitor must match the id. Zero or several matches throw
      // IllegalStateException, unwrapped because this method has no catch.
      Preconditions.checkState(monitors.getMonitors().size() == 1, "Failed to find monitor", monitorId);
      Monitor monitor = monitors.getMonitors().get(0);
      Preconditions.checkState(monitor.getCells().isPresent(), "Monitor has no cells");
      // The target cell is chosen by pickCellForCallup.
      MonitorCell cellToPatch = pickCellForCallup(cellIndex, monitor.getCells().get());
      MonitorCell.Patch patch = MonitorCell.Patch.builder()
          .dataSourceId(dataSourceId).time(fromDateTime).build();
      try (final SerenityResponse response = client
          .requestUri(cellToPatch.getLinkUri(SerenityRelationEnum.EDIT).get()).patch(patch)) {
        // Any code below 300 passes; otherwise the code and body are appended to the exception
        // message.
        Preconditions.checkState(
            response.getResponseCode() < 300,
            "Failed to send DataSource to Monitor",
            response.getResponseCode(),
            response.getResponseData());
      }
    }
  }

  /**
   * Picks the requested cell index if one exists, otherwise the first cell with no data source,
   * otherwise the first cell. Example: with cell 0 showing a source, cells 1 and 2 empty, and
   * cellIndex 5, no cell has index 5, so cell 1 is chosen. A null index skips straight to the
   * fallback. An empty list makes get(0) throw.
   */
  private MonitorCell pickCellForCallup(Integer cellIndex, List<MonitorCell> monitorCells) {
    if (cellIndex != null && monitorCells.stream()
        .anyMatch(c -> c.getIndex().equals(cellIndex))) {
      return monitorCells.stream()
          .filter(cell -> cell.getIndex().equals(cellIndex))
          .findFirst()
          .get();
    } else {
      return monitorCells.stream()
          .filter(cell -> !cell.getDataSourceId().isPresent())
          .findFirst()
          .orElse(monitorCells.get(0));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void lockClip(
      String dataSourceId, String bookmarkName, String bookmarkDescription,
      ZonedDateTime fromTime, ZonedDateTime toTime) {
    LOG.info(
        "Locking clip for DataSource {} from {} to {}",
        dataSourceId,
        fromTime, toTime);
    // Both bounds must be non-null; they are converted to UTC instants in the same way as in
    // setBookmark.
    final DateTime fromDateTime = new DateTime(fromTime.toInstant().toEpochMilli(),
        DateTimeZone.UTC);
    final DateTime toDateTime =
        new DateTime(toTime.toInstant().toEpochMilli(), DateTimeZone.UTC);
    // The bookmark time is this value. It is fromTime plus half the span in milliseconds, which
    // gives the middle. For example, 10:00 to 10:10 gives 10:05.
    final DateTime center = fromDateTime.plus(fromTime.until(toTime, ChronoUnit.MILLIS) / 2);
    // The locked bookmark carries the span as start and end, plus the middle point as its time.
    final NewLockedBookmark newLockedBookmark =
        NewLockedBookmark.builder()
            .time(center)
            .startTime(fromDateTime)
            .endTime(toDateTime)
            .dataSourceId(dataSourceId)
            .name(bookmarkName)
            .description(bookmarkDescription)
            .build();
    try (SerenityClient client = clientBuilder.build()) {
      // Uses the bookmarks collection like setBookmark but a different add link, cached under its
      // own key.
      final URI addLockedBookmarksUri =
          getAddResourceLink(client, SerenityRelationEnum.MELDAVIK_REL_BOOKMARKS,
              SerenityRelationEnum.MELDAVIK_REL_ADD_LOCKED_BOOKMARK);
      client.requestUri(addLockedBookmarksUri);
      try (SerenityResponse response = client.post(newLockedBookmark)) {
        // Codes of 300 or above throw an unwrapped IllegalStateException, with the code, body and
        // bookmark appended to the message.
        Preconditions.checkState(
            response.getResponseCode() < 300,
            "Failed to lock clip",
            response.getResponseCode(),
            response.getResponseData(),
            newLockedBookmark);
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public void stopPatterns(String dataSourceId) throws IncompleteActionException {
    LOG.info("Initializing stopPatterns on datasource [{}]", dataSourceId);
    try (SerenityClient client = clientBuilder.build()) {
      final PtzController controller = getPtzControllerForDataSource(dataSourceId, client);
      // A missing link fails here with IllegalStateException, which is wrapped below. The halt
      // link belongs to the patterns collection, not to a single pattern.
      URI patternsUri =
          controller
              .getLinkUri(SerenityRelationEnum.MELDAVIK_REL_PTZ_PATTERNS)
              .orElseThrow(() -> new IllegalStateException("No /meldavik/rel/ptz_patterns link"));
      final PtzPatterns patterns = client.requestUri(patternsUri).get(PtzPatterns.class);
      URI haltUri =
          patterns
              .getLinkUri(SerenityRelationEnum.MELDAVIK_REL_HALT)
              .orElseThrow(() -> new IllegalStateException("No /meldavik/rel/halt link"));
      // Empty post to the halt link; the response code is only logged.
      try (final SerenityResponse r =
          client.requestUri(haltUri).post(SerenityClient.IGNORED_RESOURCE)) {
        LOG.debug("stopPatterns responseCode: {}", r.getResponseCode());
      }
    } catch (Exception e) {
      LOG.warn("stopPatterns failed", e);
      throw new IncompleteActionException(e.getMessage(), e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void sendEmail(String subject, String htmlBody, Set<String> recipientAddresses) {
    LOG.info("Sending email ({}) to: {}", subject, recipientAddresses);
    // The async send is not awaited, so this method returns without knowing whether delivery
    // succeeded.
    emailManager.sendEmailAsync(subject, htmlBody, recipientAddresses);
  }

  /** {@inheritDoc} */
  @Override
  public Set<String> getRelaysOnDevice(String deviceId) throws IncompleteActionException {
    LOG.info("Reading Relays by Device id [{}]", deviceId);
    try (SerenityClient client = clientBuilder.build()) {
      // Inside the try, so a null device id surfaces as a wrapped IllegalArgumentException.
      Preconditions.checkArgument(deviceId != null, "Device ID must be provided");
      final URI relayOutputsUri =
          getSystemLinkUri(client, SerenityRelationEnum.MELDAVIK_REL_RELAY_OUTPUTS);
      final URI relayOutputsByDeviceIdUri =
          UriBuilder.fromUri(relayOutputsUri).queryParam("device_id", deviceId).build();
      final RelayOutputs relayOutputs =
          client.requestUri(relayOutputsByDeviceIdUri).get(RelayOutputs.class);
      // Ids are collected into a set, so duplicates collapse, and a device with no relays gives an
      // empty set.
      return relayOutputs.getRelayOutputs().stream()
          .map(RelayOutput::getId)
          .collect(Collectors.toSet());
    } catch (Exception e) {
      LOG.warn("Getting Relays on Device {} failed", deviceId, e);
      throw new IncompleteActionException(e.getMessage(), e);
    }
  }
}
