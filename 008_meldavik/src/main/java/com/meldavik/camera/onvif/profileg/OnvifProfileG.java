/*
 * Lists clips kept on an ONVIF camera's own storage and opens replay sessions for them. A
 * recording query starts a FindEvents search, polls GetEventSearchResults until the search
 * completes or the wait budget runs out, then pairs each recording/track's IsDataPresent true and
 * false events into time ranges. Track types and media attributes come from a process-wide cache
 * keyed by source id, or from GetRecordingInformation and GetMediaAttributes calls. Searches that
 * covered their whole range are written back to that cache, with unrecorded stretches stored as
 * gaps. Replay first looks up a recording token and attributes in the cache, falls back to a
 * search that stops at the first clip, and then requests an RTSP replay URI. Times sent to the
 * camera are shifted by the device time offset, and times read back are shifted the opposite way.
 */
package com.meldavik.camera.onvif.profileg;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.DataSourceType;
import com.meldavik.camera.driver.api.EdgeStorage;
import com.meldavik.camera.driver.api.Recording;
import com.meldavik.camera.driver.api.RecordingQueryOptions;
import com.meldavik.camera.driver.api.ReplayControl;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.onvif.soap.Invoker;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.camera.onvif.soap.OnvifUtil;
import com.meldavik.camera.onvif.topics.OnvifTopicsUtil;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.vms.soap.Soap12FaultException;
import com.meldavik.vms.util.DateTimeUtil;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.threading.AdvancedLock;

import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.base.AbstractInstant;
import org.oasis_open.docs.wsn.b_2.NotificationMessageHolderType;
import org.oasis_open.docs.wsn.b_2.TopicExpressionType;
import org.onvif.ver10.replay.wsdl.GetReplayUri;
import org.onvif.ver10.replay.wsdl.GetReplayUriResponse;
import org.onvif.ver10.schema.AudioAttributes;
import org.onvif.ver10.schema.FindEventResult;
import org.onvif.ver10.schema.FindEventResultList;
import org.onvif.ver10.schema.ItemList;
import org.onvif.ver10.schema.MediaAttributes;
import org.onvif.ver10.schema.Message;
import org.onvif.ver10.schema.RecordingInformation;
import org.onvif.ver10.schema.SearchScope;
import org.onvif.ver10.schema.SearchState;
import org.onvif.ver10.schema.StreamSetup;
import org.onvif.ver10.schema.StreamType;
import org.onvif.ver10.schema.TrackAttributes;
import org.onvif.ver10.schema.TrackInformation;
import org.onvif.ver10.schema.TrackType;
import org.onvif.ver10.schema.Transport;
import org.onvif.ver10.schema.TransportProtocol;
import org.onvif.ver10.schema.VideoAttributes;
import org.onvif.ver10.schema.eventfilter.EventFilter;
import org.onvif.ver10.search.wsdl.EndSearch;
import org.onvif.ver10.search.wsdl.FindEvents;
import org.onvif.ver10.search.wsdl.FindEventsResponse;
import org.onvif.ver10.search.wsdl.GetEventSearchResults;
import org.onvif.ver10.search.wsdl.GetEventSearchResultsResponse;
import org.onvif.ver10.search.wsdl.GetMediaAttributes;
import org.onvif.ver10.search.wsdl.GetMediaAttributesResponse;
import org.onvif.ver10.search.wsdl.GetRecordingInformation;
import org.onvif.ver10.search.wsdl.GetRecordingInformationResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edge storage backed by the ONVIF search and replay services. Each instance holds its ports, its
 * config and a per-camera flag recording whether GetMediaAttributes works. The clip cache is
 * static and shared by every instance.
 */
public class OnvifProfileG implements EdgeStorage {

  private static final Logger LOG = LoggerFactory.getLogger(OnvifProfileG.class);

  /**
   * Maximum number of source ids the shared cache holds at once. Each source id has one entry
   * covering all its tracks.
   */
  private static final int RECORDING_CACHE_SIZE = 500;
  /**
   * Upper bound on the pause between two GetEventSearchResults polls. The actual pause is also
   * capped by the time left in the budget.
   */
  private static final int GET_SEARCH_RESULTS_RETRY_INTVL_MS = 1000;

  // Extra time added to the ONVIF request timeouts on top of the search wait time
  private static final int TIMEOUT_BUFFER_MS = 5000;

  // Defaults for getRecordings ONVIF wait times
  private static final int DEFAULT_GET_RECORDINGS_MAX_TIME_WAIT_SECONDS = 30;

  // One millisecond, used to detect fractional seconds finer than a millisecond
  private static final BigDecimal ONE_THOUSANDTH = new BigDecimal("0.001");

  /**
   * Ordering for the start and end TreeSets in addRecordings. Two event times that compare equal
   * are stored once, so a duplicate event time collapses into a single entry. Throws if two times
   * cannot be ordered.
   */
  private static final Comparator<XMLGregorianCalendar> XML_GREGORIAN_CALENDAR_COMPATOR =
      OnvifProfileG::compareXMLGregorianCalendar;

  // Gaps are only cached up to this many minutes ago
  private static final int CACHE_GAPS_BUFFER_MINUTES = 10;

  // Default maximum number of results
  private static final int DEFAULT_MAX_RESULTS = 1000;

  // Maximum gap between consecutive entries of the same track that still get merged
  private static final Duration GAP_TIME = Duration.standardSeconds(5);

  /**
   * Matched as a substring of the event topic, so a prefixed topic such as the "tns1:" form used
   * in the filter below still matches.
   */
  private static final String TRACK_STATE_TOPIC = "RecordingHistory/Track/State";

  /**
   * Sent as the FindEvents search filter only when the config says the camera accepts a topic
   * expression there.
   */
  private static final TopicExpressionType TRACK_STATE_TOPIC_EXPRESSION;

  /**
   * Used by toXmlDuration and convertToXMLWithOffset. It stays null if creation fails in the
   * static block, and the error is logged.
   */
  private static final DatatypeFactory FACTORY;

  static {
    DatatypeFactory tempFactory = null;

    try {
      // The failure is caught and logged rather than rethrown, so class loading still succeeds.
      tempFactory = DatatypeFactory.newInstance();
    } catch (Exception ex) {
      LOG.error("Cannot create xml datatype factory:", ex);
    }

    FACTORY = tempFactory;

    // Concrete-set dialect with one topic, "tns1:RecordingHistory/Track/State", asking the camera
    // for track-state history events only.
    TRACK_STATE_TOPIC_EXPRESSION = new TopicExpressionType();
    TRACK_STATE_TOPIC_EXPRESSION.setDialect(
        "http://www.onvif.org/ver10/tev/topicExpression/ConcreteSet");
    TRACK_STATE_TOPIC_EXPRESSION.getContent().add("tns1:" + TRACK_STATE_TOPIC);
  }

  /**
   * Static, so every camera instance shares it, keyed by source id. Guava counts only a put or
   * load as a write, so an entry created through asMap().computeIfAbsent expires one hour after
   * creation even if its inner maps keep changing. Readers and writers of an entry's range map
   * synchronize on the SourceCachedInfo object itself.
   */
  private static Cache<String, SourceCachedInfo> sourceIdToSourceCachedInfo =
      CacheBuilder.newBuilder()
          .maximumSize(RECORDING_CACHE_SIZE)
          .expireAfterWrite(1, TimeUnit.HOURS)
          .build();

  private final OnvifService searchPort;
  private final OnvifService replayPort;
  private final OnvifProfileGConfig config;
  /**
   * Keys are substrings of a source id and values are recording tokens. The whole map reference is
   * replaced by setRecordingTokenMap.
   */
  private Map<String, String> dataSourceToRecordingTokenMap = new HashMap<>();
  /**
   * Held around the FindEvents search and its polling in getRecordings, taken with tryLock for up
   * to the query's wait budget.
   */
  private final AdvancedLock queryLock = new AdvancedLock();
  /**
   * Set to false when GetMediaAttributes returns an ActionNotSupported SOAP fault, and never set
   * back to true in this class. After that, clips get stub attributes and cache hits are no longer
   * checked against the camera.
   */
  private boolean supportsGetMediaAttributes = true;


  /**
   * Throws IllegalStateException when the capabilities report no recording support, so an instance
   * always has search and replay services to call.
   */
  public OnvifProfileG(
      final OnvifCapabilities capabilities,
      final OnvifProfileGConfig profileGConfig) {
    if (!capabilities.supportsRecording()) {
      throw new IllegalStateException();
    }

    this.replayPort = capabilities.getReplayService();
    this.searchPort = capabilities.getSearchService();
    this.config = profileGConfig;
  }

  /**
   * A cached answer is used first when getRecordingsFromCache confirms it. Otherwise the camera is
   * searched, the result may be cached, and the clip ranges are converted to Recording values.
   * Throws IllegalArgumentException for a source type that toTrackType does not map.
   */
  @Override
  public List<Recording> getRecordings(final RecordingQueryOptions options) {

    LOG.debug("ProfileG recordings query with options {}", options);

    final TrackType trackType = toTrackType(options.getSourceType());
    final String sourceId = options.getSourceId();

    // Default to the beginning of time until now when no times are given
    final Range<DateTime> searchRange =
        Range.closed(options.getStartTime().orElse(new DateTime(0)),
            options.getEndTime().orElse(DateTime.now()));

    // Return any results from recordings cache
    final SourceCachedInfo sourceCachedInfo = sourceIdToSourceCachedInfo.getIfPresent(sourceId);
    // The cache is used only if getRecordingsFromCache confirms full coverage of the range.
    // Otherwise the camera is queried, and the results of a whole-range search are added to it.
    if (sourceCachedInfo != null) {
      // An empty Optional here means the cache did not cover the range or failed the camera check,
      // and falls through to a live search.
      List<Recording> recordingsFromCache =
          getRecordingsFromCache(sourceCachedInfo, searchRange, options.getMaxResults())
              .orElse(null);
      if (recordingsFromCache != null) {
        LOG.debug("Returning query results from cache");
        return recordingsFromCache;
      }
    }

    // Starts true because the ActionNotSupported path in the inner getRecordings returns before it
    // can overwrite this flag.
    final MutableBoolean wholeRangeSearched = new MutableBoolean(true);
    final List<Pair<Range<DateTime>, TrackCachedInfo>> trackCachedInfos =
        getRecordings(sourceId, trackType, options, false, wholeRangeSearched);

    // Cache the results for later queries, but only when the search covered the whole range: one
    // cut short by the time budget or the match limit would cache its unsearched part as a gap, or
    // as a clip closed at the search's end point. A camera without event search has none to cut
    // short.
    if (wholeRangeSearched.booleanValue()) {
      // Gaps and clips in searchRange are written back. searchRange uses the caller's end time or
      // now, not the camera-time end point sent in the request.
      cacheResults(sourceId, trackCachedInfos, searchRange);
    }

    return toListOfRecordings(trackCachedInfos);
  }

  /**
   * A null argument leaves the current map in place. The given map is stored by reference and
   * consulted later by getRecordingTokenFromSourceId.
   */
  public void setRecordingTokenMap(Map<String, String> mapping) {
    if (mapping != null) {
      this.dataSourceToRecordingTokenMap = mapping;
      LOG.info("Setting dataSourceToRecordingTokenMap {}", dataSourceToRecordingTokenMap);
    }
  }

  /**
   * Runs the timed camera search and turns its events into clip ranges. With stopAtFirstResult,
   * addRecordings stops early on each track pair once it has a new clip. The outcome of the
   * completeness check is written into wholeRangeSearched.
   */
  private List<Pair<Range<DateTime>, TrackCachedInfo>> getRecordings(
      final String sourceId,
      final TrackType trackType,
      final RecordingQueryOptions options,
      final boolean stopAtFirstResult,
      final MutableBoolean wholeRangeSearched
      ) {

    int maxWaitTimeSeconds = options.getMaxWaitTimeSeconds().orElse(
        DEFAULT_GET_RECORDINGS_MAX_TIME_WAIT_SECONDS);
    // The timer starts before the lock is requested, so time spent waiting for another query's
    // lock is taken out of this query's search budget.
    Timer timer = Timer.createStarted(Duration.standardSeconds(maxWaitTimeSeconds));

    final RecordingQueryResult queryResults;
    try (Resource lock = queryLock.tryLock(maxWaitTimeSeconds, TimeUnit.SECONDS)) {
      queryResults = getRecordings(options, timer);
      wholeRangeSearched.setValue(queryResults.isWholeRangeSearched());
    } catch (DatatypeConfigurationException ex) {
      LOG.warn("Caught exception while getting recordings", ex);
      // Thrown by toXmlDuration when the XML duration cannot be built. It is rethrown unchecked
      // because the public methods declare no checked exceptions.
      throw new RuntimeException(ex);
    } catch (Soap12FaultException ex) {
      if (OnvifUtil.isActionNotSupportedFault(ex)) {
        // A camera that rejects the search as unsupported yields no clips instead of an error. Any
        // other SOAP fault propagates to the caller.
        return Collections.emptyList();
      }
      throw ex;
    }

    // Runs after the try block has released the lock, so the per-track camera calls that
    // addRecordings may make are not serialized by queryLock.
    return addRecordings(sourceId, trackType, queryResults, stopAtFirstResult);
  }

  /**
   * Sends FindEvents for the requested window, then repeatedly asks for results until the search
   * completes or the timer runs out. Returns every event gathered along with the exact start and
   * end points sent to the camera.
   */
  private RecordingQueryResult getRecordings(
      final RecordingQueryOptions options,
      Timer timer)
      throws DatatypeConfigurationException {
    // A minimum of zero lets each poll return immediately with whatever the camera has so far.
    final Integer minResults = 0;
    final int maxResults = options.getMaxResults().orElse(DEFAULT_MAX_RESULTS);

    // These will be in camera time
    final Optional<XMLGregorianCalendar> requestedStartTime =
        options.getStartTime().map(dt -> convertToXMLWithOffset(dt));

    // An end time in the future is dropped here, so the end point falls back to the present moment
    // below.
    final Optional<XMLGregorianCalendar> requestedEndTime =
        options
            .getEndTime()
            .filter(AbstractInstant::isBeforeNow)
            .map(dt -> convertToXMLWithOffset(dt));

    // Default to the beginning of time and to now when not specified
    XMLGregorianCalendar realStartPoint =
        requestedStartTime.orElse(convertToXMLWithOffset(new DateTime(0)));
    // When no end time is given, "now" is converted at this moment and sent as the search end
    // point. addRecordings later uses this value to close clips that have no matching end event.
    XMLGregorianCalendar realEndPoint =
        requestedEndTime.orElse(convertToXMLWithOffset(DateTime.now()));

    LOG.debug("Calling FindEvents with start point {} end point {}", realStartPoint, realEndPoint);

    final EventFilter filter = new EventFilter();
    final SearchScope scope = new SearchScope();

    final FindEvents fe = new FindEvents();
    fe.setStartPoint(realStartPoint);
    fe.setEndPoint(realEndPoint);
    fe.setScope(scope);
    fe.setSearchFilter(filter);
    // Asks the camera to also report each track's state at the start point. This lets a track
    // already recording when the window opens produce an IsDataPresent event.
    fe.setIncludeStartState(true);
    fe.setMaxMatches(maxResults);
    // Whatever budget is left after waiting for the lock, never negative. For example, a 30 s
    // budget with 2 s spent waiting leaves 28000 ms.
    int requestTimeoutMs = (int) Math.max(timer.remaining().getMillis(), 0);
    fe.setKeepAliveTime(toXmlDuration(requestTimeoutMs));

    // The transport timeout is the camera-side wait plus 5 s, so the camera answers before the
    // HTTP call gives up. For example, 28000 ms becomes 33000 ms.
    Invoker<FindEventsResponse> invoker = searchPort.invoker(fe, FindEventsResponse.class)
        .withTimeoutMillis(requestTimeoutMs + TIMEOUT_BUFFER_MS,
            requestTimeoutMs + TIMEOUT_BUFFER_MS);
    // Without the flag the filter stays empty, the camera returns events of every topic, and
    // addRecordings keeps only the track-state ones.
    if (config.isSupportsTopicExpressionAsEventFilter().orElse(false)) {
      filter.getAny().add(TRACK_STATE_TOPIC_EXPRESSION);
      invoker.withClass(TopicExpressionType.class)
          .withClass(OnvifTopicsUtil.class);
    }

    final FindEventsResponse findEventsResponse = invoker.invoke();
    // Identifies this search in every GetEventSearchResults poll and in EndSearch.
    final String eventToken = findEventsResponse.getSearchToken();
    final List<FindEventResult> findEventResultList = new ArrayList<>();
    // Stays false when the loop exits because the budget ran out, whether before a poll or after
    // one.
    boolean completed = false;

    // Polls until the search reports COMPLETED or the budget runs out. Results from every poll are
    // accumulated. The search covered the whole window only when it completed with fewer results
    // than MaxMatches, since the camera also completes it once that many are found.
    while (true) {
      // When the budget is already gone, the loop leaves without polling or sending EndSearch, and
      // the result is reported as not covering the whole range.
      requestTimeoutMs = (int) Math.max(timer.remaining().getMillis(), 0);
      if (requestTimeoutMs == 0) {
        break;
      }
      GetEventSearchResults gesr = new GetEventSearchResults();
      gesr.setSearchToken(eventToken);
      gesr.setMinResults(minResults);
      gesr.setMaxResults(maxResults);
      gesr.setWaitTime(toXmlDuration(requestTimeoutMs));

      LOG.debug("Calling GetEventSearchResults with wait time {}", gesr.getWaitTime());
      final GetEventSearchResultsResponse searchResult =
          searchPort.invoker(gesr, GetEventSearchResultsResponse.class)
              .withTimeoutMillis(requestTimeoutMs + TIMEOUT_BUFFER_MS,
                  requestTimeoutMs + TIMEOUT_BUFFER_MS)
              .invoke();

      final FindEventResultList eventsList = searchResult.getResultList();

      LOG.debug("GetEventSearchResults searchState {}", eventsList.getSearchState());

      // Results arrive incrementally, and each poll returns only new matches, so they are appended
      // rather than replaced.
      findEventResultList.addAll(eventsList.getResult());

      // Only messages whose payload is an ONVIF Message are logged, showing the source and data
      // items of each event.
      if (LOG.isDebugEnabled()) {
        LOG.debug("Camera returned the following FindEventResults");
        for (FindEventResult f : eventsList.getResult()) {
          if (f.getEvent().getMessage().getAny() instanceof Message) {
            Message m = (Message) f.getEvent().getMessage().getAny();
            String topic = f.getEvent().getTopic().getContent().toString();
            String source = convertToString(m.getSource());
            String data = convertToString(m.getData());
            LOG.debug("\ttopic [{}], source [{}], data [{}], event time [{}]", topic, source, data, f.getTime());
          }
        }
      }

      if (eventsList.getSearchState() == SearchState.COMPLETED) {
        LOG.debug("Events search completed");
        completed = true;
        break;
      }

      // Checked again after the poll because a GetEventSearchResults call may have used up the
      // remaining budget while waiting.
      long remainingTimeMillis = timer.remaining().getMillis();
      if (remainingTimeMillis <= 0) {
        LOG.warn("Events search exceeded allocated time budget, ending search and bailing out");
        // Tells the camera to drop the unfinished search. Any failure is swallowed inside
        // endSearch.
        endSearch(eventToken);
        break;
      } else {
        // For example, 400 ms remaining gives a 400 ms pause, and 5 s remaining gives the standard
        // 1000 ms pause.
        SleepUtil.sleepForMillis(Math.min(remainingTimeMillis, GET_SEARCH_RESULTS_RETRY_INTVL_MS));
      }
    }

    // With maxResults 1000, a completed search returning 1000 events counts as incomplete, because
    // the camera may have stopped at MaxMatches. Returning 999 events counts as whole.
    return new RecordingQueryResult(findEventResultList, realStartPoint, realEndPoint,
        completed && findEventResultList.size() < maxResults);
  }

  /**
   * Joins the items as "name:value" separated by single spaces, for log output only. For example,
   * items Track=t1 and Mode=m give "Track:t1 Mode:m", and an empty list gives "".
   */
  private static String convertToString(ItemList itemList) {
    StringBuilder sb = new StringBuilder();
    boolean firstItem = true;
    for (ItemList.SimpleItem s : itemList.getSimpleItem()) {
      if (firstItem) {
        firstItem = false;
      } else {
        sb.append(" ");
      }
      sb.append(s.getName());
      sb.append(":");
      sb.append(s.getValue());
    }
    return sb.toString();
  }

  /**
   * Returns the value of the first mapping whose key appears anywhere in sourceId, in the map's
   * iteration order. An empty string means no mapping applies, and addRecordings then keeps every
   * recording token.
   */
  private String getRecordingTokenFromSourceId(String sourceId) {
    return this.dataSourceToRecordingTokenMap
        .entrySet()
        .stream()
        .filter(entry -> sourceId.contains(entry.getKey()))
        .map(Map.Entry::getValue)
        .findFirst()
        .orElse("");
  }


  /**
   * Groups track-state events by (recording token, track token), pairs sorted starts with later
   * ends into clips, and attaches track attributes to each. Clips of the wrong type or without
   * attributes are dropped, and adjacent clips are merged. The result follows the map's iteration
   * order across pairs and time order within each pair.
   */
  private List<Pair<Range<DateTime>, TrackCachedInfo>> addRecordings(
      final String sourceId, final TrackType trackType, final RecordingQueryResult queryResult,
      boolean stopAtFirstResult) {

    // The camera-time end point of the search, used to close a clip whose end event was not found.
    XMLGregorianCalendar realEndPoint = queryResult.getRealEndPoint();

    // Matched case-insensitively against each event's recording token below.
    String filter = getRecordingTokenFromSourceId(sourceId);
    LOG.debug("Using RecordingToken '{}' to filter edge recordings  src ID: {}", filter, sourceId);

    // Get maps of recording and track tokens to start and end times.
    Map<Pair<String, String>, Pair<TreeSet<XMLGregorianCalendar>, TreeSet<XMLGregorianCalendar>>>
        recordingAndTrackTokenToStartEndTimes = new HashMap<>();

    // Only events whose topic contains the track-state topic and whose payload is a Message are
    // used. All other results are skipped.
    for (final FindEventResult findEventResult : queryResult.getFindEventResultList()) {
      if (topicMatches(findEventResult.getEvent(), TRACK_STATE_TOPIC)
          && findEventResult.getEvent().getMessage().getAny() instanceof Message) {
        Message m = (Message) findEventResult.getEvent().getMessage().getAny();

        // Get track token if present
        String trackToken = m.getSource()
            .getSimpleItem()
            .stream()
            .filter(i -> i.getName().equals("Track") || i.getName().equals("TrackToken"))
            .map(i -> i.getValue())
            .findFirst()
            .orElse(null);

        // The track token is read from a source item named either "Track" or "TrackToken", taking
        // the first one present.
        if (trackToken == null) {
          LOG.warn("Message has no track token, ignoring");
          continue;
        }

        // Filter based on RecordingToken if needed
        String recordingToken = findEventResult.getRecordingToken();
        // An empty filter keeps every recording. Otherwise the tokens must match ignoring case,
        // for example "REC1" matches filter "rec1".
        if (!filter.isEmpty() && !recordingToken.equalsIgnoreCase(filter)) {
          LOG.debug("Skipping clip with recording token = {}", recordingToken);
          continue;
        }

        // Make sure track type matches
        Optional<TrackType> trackTypeOpt = getTrackType(sourceId, recordingToken, trackToken);
        // getTrackType may call GetRecordingInformation on the camera. When it cannot resolve the
        // track, the event is still kept, as the log line below records.
        if (trackTypeOpt.isPresent()) {
          if (trackTypeOpt.get() != trackType) {
            LOG.debug(
                "Track {} is not of the requested type, ignoring event result",
                trackToken);
            continue;
          }
        } else {
          LOG.warn(
              "HACK: Could not find track {} in recording information,"
                  + " assuming it's of the requested type",
              trackToken);
        }

        // Collect event for later processing
        Pair<String, String> recordingAndTrackToken = Pair.of(recordingToken, trackToken);
        // Both sets are created together the first time a recording/track pair is seen. Each sorts
        // by event time and keeps equal times once.
        Pair<TreeSet<XMLGregorianCalendar>, TreeSet<XMLGregorianCalendar>> startEndTimes =
            recordingAndTrackTokenToStartEndTimes.get(recordingAndTrackToken);
        if (startEndTimes == null) {
          startEndTimes =
              Pair.of(
                  new TreeSet<>(XML_GREGORIAN_CALENDAR_COMPATOR),
                  new TreeSet<>(XML_GREGORIAN_CALENDAR_COMPATOR));
          recordingAndTrackTokenToStartEndTimes.put(recordingAndTrackToken, startEndTimes);
        }
        TreeSet<XMLGregorianCalendar> startTimes = startEndTimes.getLeft();
        TreeSet<XMLGregorianCalendar> endTimes = startEndTimes.getRight();
        // A value other than "true" or "false", or a missing IsDataPresent item, adds the event to
        // neither set.
        if (messageContainsKVData(m, "IsDataPresent", "true")) {
          startTimes.add(findEventResult.getTime());
        } else if (messageContainsKVData(m, "IsDataPresent", "false")) {
          endTimes.add(findEventResult.getTime());
        }
      }
    }

    final List<Pair<Range<DateTime>, TrackCachedInfo>> trackCachedInfos = new ArrayList<>();

    // For each recording/track pair, walks the sorted starts and ends together to form clips.
    for (Map.Entry<Pair<String, String>, Pair<TreeSet<XMLGregorianCalendar>,
            TreeSet<XMLGregorianCalendar>>> entry
        : recordingAndTrackTokenToStartEndTimes.entrySet()) {
      String recordingToken = entry.getKey().getLeft();
      String trackToken = entry.getKey().getRight();
      TreeSet<XMLGregorianCalendar> startTimes = entry.getValue().getLeft();
      TreeSet<XMLGregorianCalendar> endTimes = entry.getValue().getRight();

      // Both iterators only move forward. Each start takes the next end that is strictly later,
      // and ends at or before it are discarded. For example, starts {10:00, 10:05} and ends
      // {09:58, 10:02} give 10:00–10:02 after discarding 09:58. The 10:05 start then finds no end
      // and runs to the search end point.
      Iterator<XMLGregorianCalendar> startTimesIt = startTimes.iterator();
      Iterator<XMLGregorianCalendar> endTimesIt = endTimes.iterator();

      while (startTimesIt.hasNext()) {

        XMLGregorianCalendar startCal = startTimesIt.next();
        XMLGregorianCalendar endCal = null;

        while (endTimesIt.hasNext()) {
          endCal = endTimesIt.next();
          if (compareXMLGregorianCalendar(startCal, endCal) < 0) {
            break;
          }
          LOG.warn("Discarding spurious end time {}", endCal);
          endCal = null;
        }

        // The track was still recording at the search end point, so the clip is closed there.
        if (endCal == null) {
          endCal = realEndPoint;
        }

        // Only the start rounds a sub-millisecond fraction up, so a start can move 1 ms later
        // while its end does not.
        DateTime start = convertToDateTimeWithOffset(startCal, true);
        DateTime end = convertToDateTimeWithOffset(endCal, false);

        // Catches clips that are empty or inverted after conversion. For example, a start and end
        // inside the same millisecond become equal once the start rounds up.
        if (!start.isBefore(end)) {
          LOG.debug("Skipping unrepresentable clip, start time={}, end time={}", start, end);
          continue;
        }

        // Attributes are looked up at the clip's end time, first in the cache and then on the
        // camera.
        TrackAttributes trackAttr =
            getTrackAttributesFromCache(sourceId, recordingToken, trackToken, end).orElse(null);

        // The flag is tested again after the camera call because an ActionNotSupported reply
        // clears it. In that case the clip falls through to stub attributes instead of being
        // dropped.
        if (trackAttr == null && supportsGetMediaAttributes) {
          trackAttr =
              getTrackAttributesFromCamera(recordingToken, trackToken, trackType, end).orElse(null);
          if (trackAttr == null && supportsGetMediaAttributes) {
            // The camera returned no attributes for this track
            LOG.warn(
                "Could not find track attributes for track token {}"
                    + " at time {}, ignoring recording with start {} end {}",
                trackToken,
                end,
                start,
                end);
            continue;
          }
        }

        // Make stub attributes if GetMediaAttributes is not supported
        if (trackAttr == null) {
          trackAttr = new TrackAttributes();
          trackAttr.setTrackInformation(new TrackInformation());
          trackAttr.getTrackInformation().setTrackToken(trackToken);
          trackAttr.getTrackInformation().setTrackType(trackType);
          switch (trackType) {
            case AUDIO:
              trackAttr.setAudioAttributes(new AudioAttributes());
              trackAttr.getAudioAttributes().setEncoding("G711");
              break;
            default:
              trackAttr.setVideoAttributes(new VideoAttributes());
              trackAttr.getVideoAttributes().setEncoding("video/*");
              break;
          }
        } else if (trackAttr.getTrackInformation().getTrackType() != trackType) {
          // Attributes from the cache or the camera may report a different type than requested,
          // and such clips are skipped.
          LOG.warn("Skipping track of type {}", trackAttr.getTrackInformation().getTrackType());
          continue;
        }

        // The recording token and attributes are compared with the previous entry to decide
        // whether the two clips can merge.
        TrackCachedInfo trackCachedInfo = new TrackCachedInfo(recordingToken, trackAttr);
        boolean merged = false;

        // See if we can merge with the most recently received result
        int numTrackCached = trackCachedInfos.size();
        // Only the last entry in the list is considered. A clip merges when its info is equal and
        // it starts less than 5 s after that entry's end. For example, a previous end of 10:00:00
        // merges with a start of 10:00:04 but not with one of 10:00:05.
        if (numTrackCached != 0) {
          Pair<Range<DateTime>, TrackCachedInfo> previousEntry =
              trackCachedInfos.get(numTrackCached - 1);
          if (previousEntry.getRight().equals(trackCachedInfo)
              && start.minus(GAP_TIME).isBefore(previousEntry.getLeft().upperEndpoint())) {
            LOG.debug(
                "Merging results with end time {} and start time {}, same track info",
                previousEntry.getLeft().upperEndpoint(),
                start);
            // The merged range keeps the earlier start and takes the new clip's end.
            trackCachedInfos.remove(numTrackCached - 1);
            trackCachedInfos.add(
                Pair.of(Range.closed(previousEntry.getLeft().lowerEndpoint(), end), trackCachedInfo));
            merged = true;
          }
        }

        if (!merged) {
          trackCachedInfos.add(Pair.of(Range.closed(start, end), trackCachedInfo));

          // This break leaves only the loop over the current pair's start times. Later pairs are
          // still processed, and a clip that merged into the previous one never triggers it.
          if (stopAtFirstResult) {
            LOG.debug("Found first recording, stopAtFirstResult is TRUE, bailing out");
            break;
          }
        }

      }
    }
    return trackCachedInfos;
  }

  /**
   * Checks the shared cache first. On a miss it calls GetRecordingInformation once and caches the
   * type of every track in that recording, so later tracks of the same recording are found in the
   * cache. Returns empty when the call fails or the track is not listed.
   */
  private Optional<TrackType> getTrackType(
      final String sourceId, final String recordingToken, final String trackToken) {
    final Pair<String, String> recordingTrackToken = Pair.of(recordingToken, trackToken);
    SourceCachedInfo sourceCachedInfo = sourceIdToSourceCachedInfo.getIfPresent(sourceId);
    if (sourceCachedInfo != null) {
      TrackType trackType = sourceCachedInfo.recordingTrackTokenToTrackType.get(recordingTrackToken);
      if (trackType != null) {
        return Optional.of(trackType);
      }
    }

    final Optional<RecordingInformation> recordingInformationOpt =
        getRecordingInformationFromCamera(recordingToken);
    if (!recordingInformationOpt.isPresent()) {
      LOG.warn("Could not find recording information for recording token {}", recordingToken);
      return Optional.empty();
    }

    TrackType trackType = null;
    // We need to save recordingTrackTokenToTrackType info into the cache for the source.
    // Note that we save info on all tracks, not just the requested track.
    sourceCachedInfo =
        sourceIdToSourceCachedInfo
            .asMap()
            .computeIfAbsent(sourceId, (x) -> new SourceCachedInfo());
    // Every track of the recording is cached, not only the requested one, and each put overwrites
    // any earlier type stored for the same pair.
    for (TrackInformation trackInformation : recordingInformationOpt.get().getTrack()) {
      sourceCachedInfo.recordingTrackTokenToTrackType.put(
          Pair.of(recordingToken, trackInformation.getTrackToken()), trackInformation.getTrackType());
      if (trackInformation.getTrackToken().equals(trackToken)) {
        trackType = trackInformation.getTrackType();
      }
    }

    return Optional.ofNullable(trackType);
  }

  private Optional<RecordingInformation> getRecordingInformationFromCamera(
      final String recordingToken) {
    LOG.debug("Getting recording information for recording token {} from the camera",
              recordingToken);

    GetRecordingInformation gri = new GetRecordingInformation();
    gri.setRecordingToken(recordingToken);

    try {
      // Any exception, a SOAP fault included, is logged and turned into an empty result rather
      // than failing the whole query.
      return Optional.of(
          searchPort
          .invoker(gri, GetRecordingInformationResponse.class)
          .invoke()
          .getRecordingInformation());
    } catch (Exception ex) {
      LOG.warn("GetRecordingInformation for token {} failed", recordingToken, ex);
    }

    return Optional.empty();
  }

  /**
   * Writes clips and gaps for one source into the shared range map. Only the part of the search
   * range older than ten minutes is recorded as gaps. For example, a search from 09:00 to 12:00
   * made at 12:00 records gaps from 09:00 to 11:50, minus every clip range.
   */
  private void cacheResults(
          final String sourceId,
          final List<Pair<Range<DateTime>, TrackCachedInfo>> trackCachedInfos,
          final Range<DateTime> searchRange) {
    // Record the unrecorded parts of the search range as gaps, leaving out the most recent
    // CACHE_GAPS_BUFFER_MINUTES minutes.

    final RangeMap<DateTime, TrackCachedInfo> gapsMap = TreeRangeMap.create();
    final DateTime gapsCutoff = DateTime.now().minusMinutes(CACHE_GAPS_BUFFER_MINUTES);
    // A range that starts within the last ten minutes records no gaps at all, only its clips.
    if (searchRange.lowerEndpoint().isBefore(gapsCutoff)) {
      final Range<DateTime> gapsRange =
          Range.closed(
              searchRange.lowerEndpoint(),
              DateTimeUtil.lesser(searchRange.upperEndpoint(), gapsCutoff));
      // Put a gap, we'll remove all recorded times
      gapsMap.put(gapsRange, TrackCachedInfo.gap());
      // Removing each clip's closed range leaves the gaps open at the clip boundaries, so gaps and
      // clips do not overlap in the map.
      trackCachedInfos.forEach(t -> gapsMap.remove(t.getLeft()));
    }

    // NOTE: No need to do deep copy of Joda objects, because in Joda Time, any modification on
    // DateTime returns a new instance, so immutability is guaranteed.
    SourceCachedInfo sourceCachedInfo =
        sourceIdToSourceCachedInfo
            .asMap()
            .computeIfAbsent(sourceId, (x) -> new SourceCachedInfo());
    // Same monitor as the readers in getReplayControl, getTrackAttributesFromCache and
    // getRecordingsFromCache, so they never see half-written ranges.
    synchronized (sourceCachedInfo) {
      for (Pair<Range<DateTime>, TrackCachedInfo> rangeAndTrackCachedInfo : trackCachedInfos) {
        // putCoalescing overwrites older entries in the same times and joins an adjacent range
        // that has an equal value into one entry.
        sourceCachedInfo.timeToTrackCachedInfo.putCoalescing(
            rangeAndTrackCachedInfo.getLeft(), rangeAndTrackCachedInfo.getRight());
      }

      // Gaps are added after clips, and since they cannot overlap them, they replace only older
      // cached values in those times.
      gapsMap
          .asMapOfRanges()
          .forEach((r, t) -> sourceCachedInfo.timeToTrackCachedInfo.putCoalescing(r, t));
    }
  }

  /**
   * Keeps the input order and converts each range and its info one to one.
   */
  private List<Recording> toListOfRecordings(
      final List<Pair<Range<DateTime>, TrackCachedInfo>> trackCachedInfos) {
    final List<Recording> recordings = new ArrayList<>();
    for (final Pair<Range<DateTime>, TrackCachedInfo> rangeAndTrackCachedInfo : trackCachedInfos) {
      recordings.add(
          toRecording(rangeAndTrackCachedInfo.getLeft(), rangeAndTrackCachedInfo.getRight()));
    }
    return recordings;
  }

  /**
   * Video tracks get resolution, frame rate and a MIME type from their encoding, defaulting to
   * MJPEG when video attributes are absent. Audio tracks get a MIME type that defaults to PCMU.
   * Other track types get only start and end times.
   */
  private Recording toRecording(
      final Range<DateTime> timeRange,
      final TrackCachedInfo trackCachedInfo) {
    DateTime start = timeRange.lowerEndpoint();
    DateTime end = timeRange.upperEndpoint();

    TrackAttributes trackAttr = trackCachedInfo.getTrackAttributes();

    final Recording.Builder recording = Recording.builder().startTime(start).endTime(end);

    if (trackAttr.getTrackInformation().getTrackType() == TrackType.VIDEO) {
      Optional<VideoAttributes> videoAttr = Optional.ofNullable(trackAttr.getVideoAttributes());

      recording
          .resolution(
                  videoAttr
                      .map(v -> new Resolution(v.getWidth(), v.getHeight()))
                      .orElse(null))
          .framerate(videoAttr.map(v -> ((double) v.getFramerate())).orElse(null))
          .mimeType(
                  videoAttr
                      .map(VideoAttributes::getEncoding)
                      .map(OnvifProfileG::encodingToVideoFormat)
                      .map(VideoFormat::getMediaType)
                      .orElse(MediaTypes.MJPEG));
    } else if (trackAttr.getTrackInformation().getTrackType() == TrackType.AUDIO) {
      Optional<AudioAttributes> audioAttr = Optional.ofNullable(trackAttr.getAudioAttributes());

      recording
          .mimeType(
                  audioAttr
                      .map(AudioAttributes::getEncoding)
                      .map(this::encodingToAudioMimeType)
                      .orElse(MediaTypes.PCMU));
    }

    return recording.build();
  }

  /**
   * Sent without waiting for a response body. Any exception is logged and dropped, so a failed
   * EndSearch never aborts the query.
   */
  private void endSearch(final String searchToken) {
    try {
      EndSearch es = new EndSearch();
      es.setSearchToken(searchToken);
      searchPort.noResponseInvoker(es).invoke();
    } catch (Exception e) {
      // If this fails, we have no recourse except to ignore it.
      LOG.warn("EndSearch failed, ignoring", e);
    }
  }

  /**
   * Matches ignoring case with a fixed US locale, so results do not depend on the default locale.
   * For example, "H264" gives H264, "video/HEVC" gives H265, and "G711" gives UNKNOWN.
   */
  static VideoFormat encodingToVideoFormat(String encoding) {
    switch (encoding.toLowerCase(Locale.US)) {
      case "h264":
      case "video/h264":
        return VideoFormat.H264;
      case "h265":
      case "video/h265":
      case "video/hevc":
        return VideoFormat.H265;
      case "mpeg4":
      case "video/mpeg4-generic":
        return VideoFormat.MPEG4;
      case "mjpeg":
      case "jpeg":
      case "image/jpeg":
      case "video/jpeg":
      case "video/mjpeg":
        return VideoFormat.MJPEG;
      default:
        return VideoFormat.UNKNOWN;
    }
  }

  /**
   * Matches exactly with case, and every unlisted value falls to PCMU. For example, "AAC" gives
   * AAC, but "aac" gives PCMU.
   */
  private MediaType encodingToAudioMimeType(String encoding) {
    switch (encoding) {
      case "AAC":
      case "audio/vnd.dolby.heaac.1":
      case "audio/vnd.dolby.heaac.2":
        return MediaTypes.AAC;
      case "G726":
      case "audio/G726-16":
        return MediaTypes.G726_16;
      case "G711":
      case "audio/G711-0":
      default:
        return MediaTypes.PCMU;
    }
  }

  /**
   * True when any topic content item, as a string, contains the given topic as a substring.
   */
  private boolean topicMatches(final NotificationMessageHolderType n, final String topic) {
    return n.getTopic()
            .getContent()
            .stream()
            .map(Object::toString)
            .anyMatch(t -> t.contains(topic));
  }

  /**
   * Requires an item with exactly this name and this value, both compared case-sensitively, for
   * example IsDataPresent and "true".
   */
  private boolean messageContainsKVData(final Message message, final String k, final String v) {
    return message.getData()
                  .getSimpleItem()
                  .stream()
                  .anyMatch(i -> i.getName().equals(k) && i.getValue().equals(v));
  }

  /**
   * Requests an RTP unicast stream over RTSP for the recording. URI.create throws
   * IllegalArgumentException if the camera returns a string that is not a valid URI.
   */
  private URI getUnicastReplayUri(String recordingToken) {

    StreamSetup setup = new StreamSetup();
    Transport transport = new Transport();
    setup.setStream(StreamType.RTP_UNICAST);
    transport.setProtocol(TransportProtocol.RTSP);
    setup.setTransport(transport);

    GetReplayUri gru = new GetReplayUri();
    gru.setStreamSetup(setup);
    gru.setRecordingToken(recordingToken);
    GetReplayUriResponse replayUriResponse =
        replayPort.invoker(gru, GetReplayUriResponse.class).invoke();
    return URI.create(replayUriResponse.getUri());
  }

  /**
   * Finds a recording token and track attributes for the requested time, from the cache or else
   * from a search that stops at the first clip, and builds a video or audio replay control on the
   * camera's replay URI. Returns empty when no matching track is found, including for metadata
   * tracks.
   */
  @Override
  public Optional<ReplayControl> getReplayControl(
      final String sourceId,
      final DataSourceType sourceType,
      final DateTime startTime,
      final Optional<DateTime> endTimeOpt) {

    final TrackType trackType = toTrackType(sourceType);
    // With no end time, the window is one second long, for example 10:00:00 to 10:00:01.
    final DateTime endTime = endTimeOpt.orElse(startTime.plusSeconds(1));

    VideoAttributes videoAttributes = null;
    AudioAttributes audioAttributes = null;
    String recordingToken = null;

    LOG.debug(
        "Looking for recording token and track attribute in cache, source {} start/end time {} {}",
        sourceId,
        startTime,
        endTime);
    final SourceCachedInfo sourceCachedInfo = sourceIdToSourceCachedInfo
                                                  .getIfPresent(sourceId);
    if (sourceCachedInfo != null) {
      synchronized (sourceCachedInfo) {
        // subRangeMap trims cached ranges to the window and iterates them in ascending time, so
        // the earliest matching clip in the window wins.
        Range<DateTime> timeRange = Range.closed(startTime, endTime);
        RangeMap<DateTime, TrackCachedInfo> cachedRangeMap =
            sourceCachedInfo.timeToTrackCachedInfo.subRangeMap(timeRange);
        for (final TrackCachedInfo trackCachedInfo
                : cachedRangeMap.asMapOfRanges().values()) {
          // We don't care about gaps in the cache
          if (trackCachedInfo.isGap()) {
            continue;
          }

          if (trackType == TrackType.VIDEO
              && trackCachedInfo.getTrackAttributes().getVideoAttributes() != null) {
            videoAttributes = trackCachedInfo.getTrackAttributes().getVideoAttributes();
            recordingToken = trackCachedInfo.getRecordingToken();
            break;
          }

          if (trackType == TrackType.AUDIO
              && trackCachedInfo.getTrackAttributes().getAudioAttributes() != null) {
            audioAttributes = trackCachedInfo.getTrackAttributes().getAudioAttributes();
            recordingToken = trackCachedInfo.getRecordingToken();
            break;
          }
        }
      }
    }

    if (recordingToken == null) {
      LOG.debug("Cache miss, querying the camera");

      // Not in cache, make an onvif request
      RecordingQueryOptions options =
          RecordingQueryOptions.builder()
              .sourceId(sourceId)
              .sourceType(sourceType)
              .startTime(startTime)
              .endTime(endTime)
              .build();

      // This search's results are not cached and its completeness flag is ignored. The
      // stopAtFirstResult mode keeps it short.
      final List<Pair<Range<DateTime>, TrackCachedInfo>> trackCachedInfos =
          getRecordings(sourceId, trackType, options, true /* stopAtFirstResult */, new MutableBoolean());
      for (final Pair<Range<DateTime>, TrackCachedInfo> pair : trackCachedInfos) {
        final TrackCachedInfo trackCachedInfo = pair.getRight();

        if (trackType == TrackType.VIDEO
            && trackCachedInfo.getTrackAttributes().getVideoAttributes() != null) {
          videoAttributes = trackCachedInfo.getTrackAttributes().getVideoAttributes();
          recordingToken = trackCachedInfo.getRecordingToken();
          break;
        }

        if (trackType == TrackType.AUDIO
            && trackCachedInfo.getTrackAttributes().getAudioAttributes() != null) {
          audioAttributes = trackCachedInfo.getTrackAttributes().getAudioAttributes();
          recordingToken = trackCachedInfo.getRecordingToken();
          break;
        }
      }
      // Also reached when the search found clips but none carried attributes of the requested
      // kind.
      if (recordingToken == null) {
        LOG.warn("Attributes for track of type {} not found", trackType);
        return Optional.empty();
      }
    }

    if (trackType == TrackType.VIDEO) {
      // Uses the attributes found for the first matching clip. Frame rate and bitrate default
      // inside createEncoderConfig when they are missing.
      VideoEncoderConfiguration encoderConfig = createEncoderConfig(videoAttributes);
      return Optional.of(
          new OnvifProfileGVideoReplayControl(
              getUnicastReplayUri(recordingToken),
              replayPort.getCredentials(),
              startTime,
              encoderConfig,
              replayPort.getDeviceTimeOffset(),
              config.isSupportsRtspInterleaved().orElse(true)));
    } else if (trackType == TrackType.AUDIO) {
      // The audio MIME type is derived with the same exact-case mapping used for listings.
      MediaType audioMimeType = encodingToAudioMimeType(audioAttributes.getEncoding());
          return Optional.of(
          new OnvifProfileGAudioReplayControl(
              getUnicastReplayUri(recordingToken),
              replayPort.getCredentials(),
              startTime,
              audioAttributes,
              audioMimeType,
              replayPort.getDeviceTimeOffset(),
              config.isSupportsRtspInterleaved().orElse(true)));
    }

    return Optional.empty();
  }

  /**
   * Converts a camera timestamp to a UTC DateTime in local time by adding the device time offset.
   * For example, with an offset of 5 s, a camera time of 10:00:00 becomes 10:00:05.
   */
  private DateTime convertToDateTimeWithOffset(XMLGregorianCalendar cal, boolean isStart) {
    long millis = cal.toGregorianCalendar().getTimeInMillis();

    /*
     * For start times, a fractional second finer than a millisecond is rounded up to the next
     * millisecond, so that the resulting start is not before the actual event time.
     */
    if (isStart
        && cal.getFractionalSecond() != null
        && cal.getFractionalSecond().remainder(ONE_THOUSANDTH).compareTo(BigDecimal.ZERO) > 0) {
      // For example, a fractional second of 0.1234 leaves a remainder of 0.0004 against 0.001, so
      // a start gains 1 ms. A fraction of 0.123 leaves no remainder and gains nothing.
      millis += 1;
    }

    // The same offset is subtracted in convertToXMLWithOffset, so converting a time out to the
    // camera and back gives the original instant.
    final int deviceTimeOffsetSeconds = searchPort.getDeviceTimeOffset().get();
    final DateTime dateTime =
        new DateTime(millis, DateTimeZone.UTC).plusSeconds(deviceTimeOffsetSeconds);

    return dateTime;
  }

  /**
   * Asks the camera for the recording's media attributes at reqTime and returns the ones for the
   * given track. Failing that, it returns the first track of the requested type from any returned
   * recording. Errors and unsupported calls produce an empty result.
   */
  private Optional<TrackAttributes> getTrackAttributesFromCamera(
      final String recordingToken,
      final String trackToken,
      final TrackType trackType,
      final DateTime reqTime) {

    XMLGregorianCalendar time = convertToXMLWithOffset(reqTime);

    GetMediaAttributes gma = new GetMediaAttributes();
    gma.getRecordingTokens().add(recordingToken);
    gma.setTime(time);

    LOG.debug(
        "Getting track attributes for recording token {} track token {} time {} from the camera",
        recordingToken,
        trackToken,
        reqTime);

    List<MediaAttributes> mediaAttributesList;
    try {
      GetMediaAttributesResponse response =
          searchPort
          .invoker(gma, GetMediaAttributesResponse.class)
          .invoke();
      mediaAttributesList = response.getMediaAttributes();
    } catch (Soap12FaultException e) {
      if (OnvifUtil.isActionNotSupportedFault(e)) {
        // From here on, this instance stops calling GetMediaAttributes and builds stub attributes
        // instead.
        supportsGetMediaAttributes = false;
      } else if (!OnvifUtil.isNoRecordingFault(e)) {
        LOG.warn("Unable to get the media attributes from the camera with exception", e);
      }
      return Optional.empty();
    } catch (Exception e) {
      LOG.warn("Unable to get the media attributes from the camera with exception", e);
      return Optional.empty();
    }

    // Requires both the recording token and the track token to match exactly.
    Optional<TrackAttributes> trackAttrsOpt =
        mediaAttributesList
            .stream()
            .filter(m -> m.getRecordingToken().equals(recordingToken))
            .flatMap(m -> m.getTrackAttributes().stream())
            .filter(t -> t.getTrackInformation().getTrackToken().equals(trackToken))
            .findFirst();

    if (trackAttrsOpt.isPresent()) {
      LOG.debug(
          "Found track attributes for recording token {} track token {} time {}",
          recordingToken,
          trackToken,
          reqTime);
      return trackAttrsOpt;
    }

    // Try searching by track type only, HACK for cameras which don't recognize
    // the track token in ONVIF's hierarchy of [recording][track] token
    trackAttrsOpt =
        mediaAttributesList
            .stream()
            .flatMap(m -> m.getTrackAttributes().stream())
            .filter(t -> t.getTrackInformation().getTrackType() == trackType)
            .findFirst();

    if (trackAttrsOpt.isPresent()) {
      // The matched object from the response has its track token replaced with the requested one,
      // so cached and returned attributes carry the token the events used.
      LOG.warn(
          "HACK: Couldn't find track attributes by track token,"
              + " returning attributes of other track of the same type");
      // Make sure the returned track attributes have the track token we were looking for
      trackAttrsOpt.get().getTrackInformation().setTrackToken(trackToken);
      return trackAttrsOpt;
    }

    return Optional.empty();
  }

  /**
   * Point lookup in the source's cached range map at reqTime. It hits only when the value there is
   * a clip, not a gap, with the same recording token and track token.
   */
  private Optional<TrackAttributes> getTrackAttributesFromCache(
          final String sourceId,
          final String recordingToken,
          final String trackToken,
          final DateTime reqTime) {
    SourceCachedInfo sourceCachedInfo = sourceIdToSourceCachedInfo.getIfPresent(sourceId);
    if (sourceCachedInfo != null) {
      synchronized (sourceCachedInfo) {
        TrackCachedInfo cachedTrackInfo = sourceCachedInfo.timeToTrackCachedInfo.get(reqTime);
        if (cachedTrackInfo != null
            && !cachedTrackInfo.isGap()
            && cachedTrackInfo.getRecordingToken().equals(recordingToken)
            && cachedTrackInfo
                .getTrackAttributes()
                .getTrackInformation()
                .getTrackToken()
                .equals(trackToken)) {
          LOG.debug(
              "Found track attributes for recording token {} track token {} time {} in the cache",
              recordingToken,
              trackToken,
              reqTime);
          return Optional.of(cachedTrackInfo.getTrackAttributes());
        }
      }
    }

    return Optional.empty();
  }

  private javax.xml.datatype.Duration toXmlDuration(long durationMillis)
      throws DatatypeConfigurationException {
    // Negative budgets become a zero duration. For example, 30000 ms becomes a 30 second duration.
    return FACTORY.newDurationDayTime(Math.max(durationMillis, 0));
  }

  /**
   * Builds the encoder description that the video replay control receives from the recorded
   * track's attributes.
   */
  private VideoEncoderConfiguration createEncoderConfig(final VideoAttributes attr) {
    final VideoFormat videoFormat = encodingToVideoFormat(attr.getEncoding());
    final Resolution resolution = new Resolution(attr.getWidth(), attr.getHeight());
    // Missing frame rate and bitrate default to 30 fps and 1000 kbps.
    final float framerate = Optional.ofNullable(attr.getFramerate()).orElse(30F);
    final int bitRate = Optional.ofNullable(attr.getBitrate()).orElse(1000);
    return VideoEncoderConfiguration.builder()
        .withFormat(videoFormat)
        .withResolution(resolution)
        .withFramesPerSecond(framerate)
        .withKiloBitsPerSecond(bitRate)
        .build();
  }

  private static TrackType toTrackType(DataSourceType dataSourceType) {
    switch (dataSourceType) {
      case VIDEO:
        return TrackType.VIDEO;
      case AUDIO:
        return TrackType.AUDIO;
      case METADATA:
        return TrackType.METADATA;
      default:
        // Rejects every source type other than video, audio and metadata before any camera call is
        // made.
        throw new IllegalArgumentException("Invalid data source type " + dataSourceType);
    }
  }

  /**
   * Converts a local instant to camera time by subtracting the device time offset, expressed in
   * GMT. Used for FindEvents end points and the GetMediaAttributes time.
   */
  private XMLGregorianCalendar convertToXMLWithOffset(final DateTime time) {
    GregorianCalendar gc = new GregorianCalendar();
    final int deviceTimeOffsetSeconds = searchPort.getDeviceTimeOffset().get();
    final DateTime adjustedTime = time.minusSeconds(deviceTimeOffsetSeconds);
    gc.setTimeInMillis(adjustedTime.getMillis());
    gc.setTimeZone(TimeZone.getTimeZone("GMT"));
    // The stripping below turns, for example, a fraction of 0.500 into 0.5 in the request.
    XMLGregorianCalendar result = FACTORY.newXMLGregorianCalendar(gc);
    // Strip trailing zeros from the fractional seconds
    result.setFractionalSecond(result.getFractionalSecond().stripTrailingZeros());
    return result;
  }

  /**
   * Used both directly and through the TreeSet comparator. It throws instead of returning
   * INDETERMINATE, which XML Schema ordering yields when only one of the values carries a time
   * zone.
   */
  private static int compareXMLGregorianCalendar(XMLGregorianCalendar cal1,
                                                  XMLGregorianCalendar cal2) {
    int result = cal1.compare(cal2);
    if (result == DatatypeConstants.INDETERMINATE) {
      throw new RuntimeException("Result of comparing [" + cal1 + "] and [" + cal2 + "]"
          + " is indeterminate");
    }
    return result;
  }

  // Returns the recordings from the cache if the cache fully and contiguously covers the
  // requested search range
  private Optional<List<Recording>> getRecordingsFromCache(
          final SourceCachedInfo sourceCachedInfo, final Range<DateTime> searchRange,
          final Optional<Integer> maxResults) {
    // Serves a query from the cache only when the trimmed cached ranges span the whole search
    // range with no holes between them. The earliest cached clip is then confirmed on the camera.
    // Returned ranges are clipped to the search range, so a cached clip from 09:00 to 11:00
    // answers a 10:00–12:00 query as 10:00–11:00.
    TrackCachedInfo earliestTrackCachedInfo = null;
    DateTime earliestClipStartTime = null;
    List<Recording> cachedRecordings;
    synchronized (sourceCachedInfo) {
      RangeMap<DateTime, TrackCachedInfo> cachedRangeMap =
          sourceCachedInfo.timeToTrackCachedInfo.subRangeMap(searchRange);
      Map<Range<DateTime>, TrackCachedInfo> cachedMap = cachedRangeMap.asMapOfRanges();

      if (cachedMap.isEmpty()) {
        return Optional.empty();
      }

      // The covered span must reach both endpoints of the search range, gaps included.
      if (!cachedRangeMap.span().encloses(searchRange)) {
        return Optional.empty();
      }

      // We must make sure that all intervals are connected
      Iterator<Map.Entry<Range<DateTime>, TrackCachedInfo>> it = cachedMap.entrySet().iterator();
      // Entries iterate in ascending time, and the map is known to be non-empty from the check
      // above.
      Map.Entry<Range<DateTime>, TrackCachedInfo> prevEntry = it.next();
      earliestTrackCachedInfo = prevEntry.getValue().isGap() ? null : prevEntry.getValue();
      earliestClipStartTime = prevEntry.getValue().isGap() ? null : prevEntry.getKey().lowerEndpoint();
      while (it.hasNext()) {
        Map.Entry<Range<DateTime>, TrackCachedInfo> curEntry = it.next();
        // Ranges that touch at one point count as connected, so a gap open at a clip's closed
        // boundary does not break the chain.
        if (!prevEntry.getKey().isConnected(curEntry.getKey())) {
          return Optional.empty();
        }

        // Remembers the first clip that is not a gap and its start time for the camera check after
        // the lock is released.
        if (!curEntry.getValue().isGap() && earliestTrackCachedInfo == null) {
          earliestTrackCachedInfo = curEntry.getValue();
          earliestClipStartTime = curEntry.getKey().lowerEndpoint();
        }

        prevEntry = curEntry;
      }

      // The limit counts only clips, not gaps. Without a caller limit, at most 1000 recordings are
      // returned.
      cachedRecordings = cachedMap
              .entrySet()
              .stream()
              .filter(e -> !e.getValue().isGap())
              .limit(maxResults.orElse((int) DEFAULT_MAX_RESULTS))
              .map(e -> toRecording(e.getKey(), e.getValue()))
              .collect(Collectors.toList());
    }

    // Get the track attributes for the earliest cached track to ensure it still exists on the
    // camera; if it is not present, don't use the cached items
    if (supportsGetMediaAttributes && earliestTrackCachedInfo != null && !getTrackAttributesFromCamera(
            earliestTrackCachedInfo.getRecordingToken(),
            earliestTrackCachedInfo.getTrackAttributes().getTrackInformation().getTrackToken(),
            earliestTrackCachedInfo.getTrackAttributes().getTrackInformation().getTrackType(),
            earliestClipStartTime).isPresent()) {
      // The camera is asked for the earliest cached clip's attributes at its start time. If it
      // returns nothing, the whole cached answer is discarded and a live search runs. This call
      // happens outside the synchronized block.
      return Optional.empty();
    }

    return Optional.of(cachedRecordings);
  }

  /**
   * Empties the shared cache for every source at once.
   */
  static void clearCacheForTesting() {
    sourceIdToSourceCachedInfo.asMap().clear();
  }
}
