/*
 * Finds recorded clips on an ONVIF Profile G camera and opens replay streams for them, with a
 * process-wide per-source cache in front of the camera. A clip query first tries the cache;
 * otherwise it runs FindEvents and polls GetEventSearchResults within a time budget. It then pairs
 * track start and end events into clips, fetches each clip's track attributes, merges neighbouring
 * clips, and caches the result with searched empty spans marked as gaps. Replay lookup reuses the
 * same cache and search to find a recording token, then asks the replay service for an RTSP URI.
 * Every time sent to or read from the camera is shifted by the search service's device time
 * offset.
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
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.camera.onvif.soap.OnvifUtil;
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
import org.onvif.ver10.search.wsdl.EndSearchResponse;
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

public class OnvifProfileG implements EdgeStorage {

    private static final Logger LOG = LoggerFactory.getLogger(OnvifProfileG.class);
    //CHECKSTYLE:OFF
    private static final int RECORDING_CACHE_SIZE = 500;
    //CHECKSTYLE:ON
    private static final int GET_SEARCH_RESULTS_RETRY_INTVL_MS = 1000;
    /**
     * Added to the remaining time budget when setting the SOAP call timeouts, so a camera that
     * waits the full WaitTime or KeepAliveTime it was sent still has five seconds to deliver its
     * reply before the client gives up.
     */
    private static final int TIMEOUT_BUFFER_MS = 5000; //5s
    /**
     * Budget used when the query options give no maximum wait; it bounds the wait for queryLock
     * and the whole FindEvents polling loop together.
     */
    private static final int DEFAULT_GET_RECORDINGS_MAX_TIME_WAIT_SECONDS = 30; //30s
    /**
     * A fractional second that leaves a remainder when divided by this, for example 0.0015 s, has
     * sub-millisecond precision; see convertToDateTimeWithOffset.
     */
    private static final BigDecimal ONE_THOUSANDTH = new BigDecimal("0.001");
    /**
     * Used by the TreeSets in addRecordings to sort event times, which also makes two events at
     * the same instant count as one.
     */
    private static final Comparator<XMLGregorianCalendar> XML_GREGORIAN_CALENDAR_COMPATOR = OnvifProfileG::compareXMLGregorianCalendar;
    private static final int CACHE_GAPS_BUFFER_MINUTES = 10; //don't cache gaps within 10 minutes of current time
    /**
     * Sent as MaxMatches and MaxResults to the camera, and used as the cap on clips returned from
     * the cache, when the options give no maximum.
     */
    private static final int DEFAULT_MAX_RESULTS = 1000;
    /**
     * Two clips with equal track info whose boundary gap is shorter than this are merged into one
     * in addRecordings.
     */
    private static final Duration GAP_TIME = Duration.standardSeconds(5);

    /**
     * Shared by toXmlDuration and convertToXMLWithOffset to build the XML durations and timestamps
     * sent to the camera.
     */
    private static final DatatypeFactory FACTORY;

    static {
        DatatypeFactory tempFactory = null;
        try {
            tempFactory = DatatypeFactory.newInstance();
        } catch (Exception ex) {
            LOG.error("Cannot create xml datatype factory:", ex);
        }
        FACTORY = tempFactory;
    }

    /**
     * Shared by every instance in the process, keyed by source id and holding at most 500 sources.
     * Entries are created with computeIfAbsent and then mutated in place; those mutations are not
     * cache writes, so each entry expires one hour after it was created, however often it was
     * updated.
     */
    private static Cache<String, SourceCachedInfo> sourceIdToSourceCachedInfo = CacheBuilder.newBuilder()
            .maximumSize(RECORDING_CACHE_SIZE)
            .expireAfterWrite(1, TimeUnit.HOURS)
            .build();


    /**
     * The search service answers FindEvents, GetEventSearchResults, GetRecordingInformation,
     * GetMediaAttributes and EndSearch, and its device time offset drives every time conversion;
     * the replay service supplies replay URIs, credentials and the offset handed to replay
     * controls.
     */
    private final OnvifService searchPort;
    private final OnvifService replayPort;
    private final OnvifProfileGConfig config;
    /**
     * Serializes camera searches made through this instance; a search holds it for its whole
     * FindEvents polling loop, so two queries through this instance never poll the camera at once.
     */
    private final AdvancedLock queryLock = new AdvancedLock();


    /**
     * Throws IllegalStateException when the camera reports no recording support, since every call
     * here needs the search and replay services.
     */
    public OnvifProfileG(OnvifCapabilities capabilities, OnvifProfileGConfig profileGConfig) {
        if (!capabilities.supportsRecording()) {
            throw new IllegalStateException();
        }
        this.replayPort = capabilities.getReplayService();
        this.searchPort = capabilities.getSearchService();
        this.config = profileGConfig;
    }


    /**
     * Answers from the per-source cache when it fully covers the requested window, else searches
     * the camera. Example: a window of 08:00–12:00 that was fully searched earlier returns the
     * cached clips clipped to that window, after one GetMediaAttributes call checks that the
     * earliest clip's track still exists; any hole in the cache sends the whole window to the
     * camera.
     */
    @Override
    public List<Recording> getRecordings(RecordingQueryOptions options) {
        LOG.debug("ProfileG recordings query with options {}", options);
        final TrackType trackType = toTrackType(options.getSourceType());
        final String sourceId = options.getSourceId();
        // Missing bounds become the epoch and the current time; the same window decides both the
        // cache lookup and the span recorded as searched in cacheResults.
        final Range<DateTime> searchRange = Range.closed(options.getStartTime().orElse(new DateTime(0)),
                options.getEndTime().orElse(DateTime.now()));

        //Try getting recordings from cache, then the camera
        SourceCachedInfo sourceCachedInfo = sourceIdToSourceCachedInfo.getIfPresent(sourceId);
        if (sourceCachedInfo != null) {
            // An empty Optional means the cache does not cover the window or the camera no longer
            // confirms the cached track; the code then falls through to a camera search.
            List<Recording> recordingsFromCache = getRecordingsFromCache(sourceCachedInfo, searchRange, options.getMaxResults())
                    .orElse(null);
            if (recordingsFromCache != null) {
                LOG.debug("Returning query results from cache");
                return recordingsFromCache;
            }
        }

        // Reached on a cache miss or when the cache check fails. The results are cached before
        // being converted, but only when the search covered the whole range: one cut short by the
        // time budget or the match limit would cache its unsearched part as a gap, or as a clip
        // closed at the search's end point. A camera without event search has none to cut short.
        MutableBoolean wholeRangeSearched = new MutableBoolean(true);
        // stopAtFirstResult is false here, so every clip found in the window is returned and
        // cached.
        List<Pair<Range<DateTime>, TrackCachedInfo>> trackCachedInfos = getRecordings(sourceId, trackType, options, false,
                wholeRangeSearched);
        if (wholeRangeSearched.booleanValue()) {
            cacheResults(sourceId, trackCachedInfos, searchRange);
        }
        return toListOfRecordings(trackCachedInfos);
    }


    /**
     * Runs the timed camera search under queryLock, then pairs the events into clips with
     * addRecordings. An ActionNotSupported fault yields an empty list and leaves
     * wholeRangeSearched unchanged; any other SOAP fault is rethrown, and
     * DatatypeConfigurationException is wrapped in RuntimeException.
     */
    private List<Pair<Range<DateTime>, TrackCachedInfo>> getRecordings(String sourceId, TrackType trackType, RecordingQueryOptions options,
                                                                       boolean stopAtFirstResult, MutableBoolean wholeRangeSearched) {
        RecordingQueryResult queryResults;
        final int maxWaitTimeSeconds = options.getMaxWaitTimeSeconds().orElse(
                DEFAULT_GET_RECORDINGS_MAX_TIME_WAIT_SECONDS);
        // The timer starts before the lock is requested, so time spent waiting for another query
        // is taken out of this search's budget.
        Timer timer = Timer.createStarted(Duration.standardSeconds(maxWaitTimeSeconds));
        try {
            try (Resource resource = queryLock.tryLock(maxWaitTimeSeconds, TimeUnit.SECONDS)) {
                queryResults = getRecordings(options, timer);
            }
            // Set only after a search returns; a fault thrown by the search skips it.
            wholeRangeSearched.setValue(queryResults.isWholeRangeSearched());
        } catch (DatatypeConfigurationException ex) {
            LOG.warn("Caught exception while getting recordings", ex);
            throw new RuntimeException(ex);
        } catch (Soap12FaultException ex) {
            if (OnvifUtil.isActionNotSupportedFault(ex)) {
                return Collections.emptyList();
            } else {
                throw ex;
            }
        }

        return addRecordings(sourceId, trackType, queryResults, stopAtFirstResult);
    }


    /**
     * Runs FindEvents over the requested window and polls GetEventSearchResults until the search
     * reports COMPLETED or the time budget is used up. Results gathered before a timeout are still
     * returned. The search covered the whole window only when it completed with fewer results
     * than MaxMatches, since the camera also completes it once that many are found.
     */
    private RecordingQueryResult getRecordings(RecordingQueryOptions options, Timer timer) throws DatatypeConfigurationException {
        // Zero lets the camera answer each poll with whatever it has so far, even nothing, rather
        // than holding the call until results arrive.
        Integer minResults = 0;
        final int maxResults = options.getMaxResults().orElse(DEFAULT_MAX_RESULTS);

        Optional<XMLGregorianCalendar> requestedStartTime = options.getStartTime().map(dt -> convertToXMLWithOffset(dt));
        // A future end time is dropped, so the search ends at the current time instead; past end
        // times are kept.
        Optional<XMLGregorianCalendar> requestedEndTime = options.getEndTime()
                .filter(AbstractInstant::isBeforeNow)
                .map(dt -> convertToXMLWithOffset(dt));

        // Use the epoch and the current time if no specific start or end requested
        final XMLGregorianCalendar realStartPoint = requestedStartTime.orElse(convertToXMLWithOffset(new DateTime(0)));
        final XMLGregorianCalendar realEndPoint = requestedEndTime.orElse(convertToXMLWithOffset(DateTime.now()));
        LOG.debug("Calling FindEvents with start point {} end point {}", realStartPoint, realEndPoint);


        final EventFilter filter = new EventFilter();
        final SearchScope scope = new SearchScope();
        final FindEvents fe = new FindEvents();
        fe.setStartPoint(realStartPoint);
        fe.setEndPoint(realEndPoint);
        fe.setScope(scope);
        fe.setSearchFilter(filter);
        // Asks the camera for the track state at the start point as well, so a clip already in
        // progress when the window opens still yields an IsDataPresent=true event to pair.
        fe.setIncludeStartState(true);
        fe.setMaxMatches(maxResults);

        // Clamped to zero once the budget is spent. The same value is sent as KeepAliveTime and,
        // plus TIMEOUT_BUFFER_MS, is passed as both timeout arguments of the call.
        int requestTimeoutMs = (int) Math.max(timer.remaining().getMillis(), 0);
        fe.setKeepAliveTime(toXmlDuration(requestTimeoutMs));
        String searchToken = this.searchPort.execute(fe, FindEventsResponse.class,
                requestTimeoutMs + TIMEOUT_BUFFER_MS, requestTimeoutMs + TIMEOUT_BUFFER_MS).getSearchToken();

        List<FindEventResult> findEventResultList = new ArrayList<>();
        boolean completed = false;
        // Example with a 30 s budget: each poll asks the camera to wait up to the time still left,
        // results from every poll are appended, and between unfinished polls the loop sleeps one
        // second, or less if less remains.
        while (true) {
            requestTimeoutMs = (int) Math.max(timer.remaining().getMillis(), 0);
            // Reached when the budget ran out during the previous sleep or request; the loop then
            // leaves without sending EndSearch and with completed still false.
            if (requestTimeoutMs == 0) {
                break;
            }

            final GetEventSearchResults gesr = new GetEventSearchResults();
            gesr.setSearchToken(searchToken);
            gesr.setMinResults(minResults);
            gesr.setMaxResults(maxResults);
            gesr.setWaitTime(toXmlDuration(requestTimeoutMs));

            LOG.debug("Calling GetEventSearchResults with wait time {}", gesr.getWaitTime());
            FindEventResultList eventsList = this.searchPort.execute(gesr, GetEventSearchResultsResponse.class,
                    requestTimeoutMs + TIMEOUT_BUFFER_MS, requestTimeoutMs + TIMEOUT_BUFFER_MS).getResultList();

            LOG.debug("GetEventSearchResults searchState {}", eventsList.getSearchState());
            findEventResultList.addAll(eventsList.getResult());

            // Only events whose payload is a Message are logged here; addRecordings also ignores
            // the others.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Camera returned the following FindEventResults");
                for (FindEventResult f : eventsList.getResult()) {
                    if (f.getEvent().getMessage().getAny() instanceof Message) {
                        final Message m = (Message) f.getEvent().getMessage().getAny();
                        final String topic = f.getEvent().getTopic().getContent().toString();
                        final String source = convertToString(m.getSource());
                        final String data = convertToString(m.getData());

                        LOG.debug("\ttopic [{}], source [{}], data [{}], event time [{}]", topic, source, data, f.getTime());
                    }
                }
            }

            if (eventsList.getSearchState() == SearchState.COMPLETED) {
                LOG.debug("Events search completed");
                completed = true;
                break;
            }

            // Checked again after the poll because its wait time may have used up the rest of the
            // budget; EndSearch then releases the search on the camera, and a failure there is
            // only logged.
            long remainingTimeMillis = timer.remaining().getMillis();
            if (remainingTimeMillis <= 0) {
                LOG.warn("Events search exceeded allocated time budget, ending search and bailing out");
                endSearch(searchToken);
                break;
            }

            //Sleep a bit before trying again
            SleepUtil.sleepForMillis(Math.min(remainingTimeMillis, GET_SEARCH_RESULTS_RETRY_INTVL_MS));
        }

        // Example: with maxResults 1000, a COMPLETED search that returned 1000 events counts as
        // cut short, because the camera may have stopped at MaxMatches; 999 events counts as the
        // whole window.
        return new RecordingQueryResult(findEventResultList, realStartPoint, realEndPoint,
                completed && findEventResultList.size() < maxResults);
    }

    /**
     * Joins items as name:value separated by single spaces, so two items give "a:1 b:2"; used only
     * for debug logging.
     */
    private static String convertToString(ItemList itemList) {
        StringBuilder sb = new StringBuilder();
        boolean firstItem = true;
        for (ItemList.SimpleItem s: itemList.getSimpleItem()) {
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
     * Turns RecordingHistory/Track/State events into clips. Events are grouped by recording and
     * track token, with IsDataPresent=true times as starts and false times as ends. Each start is
     * paired with the first later end, and the clip takes the track attributes at its end time
     * from the cache or the camera. Clips of another track type, with no attributes, or whose
     * start is not before their end are dropped.
     */
    private List<Pair<Range<DateTime>,TrackCachedInfo>> addRecordings(String sourceId, TrackType trackType, RecordingQueryResult queryResult,
                                                                      boolean stopAtFirstResult) {
        final XMLGregorianCalendar realEndPoint = queryResult.getRealEndPoint();

        //Set up a map of recording token and track token to start and end time
        Map<Pair<String,String>, Pair<TreeSet<XMLGregorianCalendar>,TreeSet<XMLGregorianCalendar>>> recordingAndTrackTokenToStartEndTimes = new HashMap<>();

        for (FindEventResult findEventResult: queryResult.getFindEventResultList()) {
            // The topic match is by substring, so any topic path that contains
            // RecordingHistory/Track/State qualifies, whatever prefix precedes it.
            if (topicMatches(findEventResult.getEvent(), "RecordingHistory/Track/State") &&
                    findEventResult.getEvent().getMessage().getAny() instanceof Message) {
                Message m = (Message) findEventResult.getEvent().getMessage().getAny();

                // Both Track and TrackToken item names are accepted; the first matching item in
                // the Source list wins.
                String trackToken = m.getSource().getSimpleItem().stream()
                        .filter(i -> i.getName().equals("Track") || i.getName().equals("TrackToken"))
                        .map(i -> i.getValue()).findFirst().orElse(null);
                if (trackToken == null) {
                    LOG.warn("Message has no track token, ignoring");
                    continue;
                }

                String recordingToken = findEventResult.getRecordingToken();
                // Looks the type up in the cache, or else through GetRecordingInformation, which
                // also caches the type of every track in that recording.
                Optional<TrackType> trackTypeOpt = getTrackType(sourceId, recordingToken, trackToken);
                if (trackTypeOpt.isPresent()) {
                    if (trackTypeOpt.get() != trackType) {
                        LOG.debug("Track {} is not of the requested type, ignoring event result", trackToken);
                        continue;
                    }
                } else {
                    //HACK: the track is not in the recording information, assume it's of the requested type
                    LOG.warn("HACK: Could not find track {} in recording information, assuming it's of the requested type", trackToken);
                }

                //Set up a map	of event "start times" (IsDataPresent=true) and "end times" (IsDataPresent=false)
                Pair<String,String> recordingAndTrackToken = Pair.of(recordingToken, trackToken);
                Pair<TreeSet<XMLGregorianCalendar>, TreeSet<XMLGregorianCalendar>> startEndTimes
                        = recordingAndTrackTokenToStartEndTimes.get(recordingAndTrackToken);
                if (startEndTimes == null) {
                    startEndTimes = Pair.of(
                            new TreeSet<>(XML_GREGORIAN_CALENDAR_COMPATOR), //start times
                            new TreeSet<>(XML_GREGORIAN_CALENDAR_COMPATOR)); //end times
                    recordingAndTrackTokenToStartEndTimes.put(recordingAndTrackToken, startEndTimes);
                }
                final TreeSet<XMLGregorianCalendar> startTimes = startEndTimes.getLeft();
                final TreeSet<XMLGregorianCalendar> endTimes = startEndTimes.getRight();

                // An event with neither value, or with no IsDataPresent item, still creates the
                // token entry but adds no time to it.
                if (messageContainsKVData(m, "IsDataPresent", "true")) {
                    startTimes.add(findEventResult.getTime());
                } else if (messageContainsKVData(m, "IsDataPresent", "false")) {
                    endTimes.add(findEventResult.getTime());
                }
            }
        }

        //Correlate the start and end times (iterators on the TreeSets)
        List<Pair<Range<DateTime>,TrackCachedInfo>> trackCachedInfos = new ArrayList<>();
        // HashMap iteration gives no set order across token pairs, so the returned list is not
        // sorted by time across different tracks.
        for (Map.Entry<Pair<String,String>, Pair<TreeSet<XMLGregorianCalendar>,TreeSet<XMLGregorianCalendar>>> entry:
                recordingAndTrackTokenToStartEndTimes.entrySet()) {
            final String recordingToken = entry.getKey().getLeft();
            final String trackToken = entry.getKey().getRight();

            final TreeSet<XMLGregorianCalendar> startTimes = entry.getValue().getLeft();
            final TreeSet<XMLGregorianCalendar> endTimes = entry.getValue().getRight();
            // The end iterator is shared by all starts of the pair, so each end time closes at
            // most one clip and is never revisited.
            final Iterator<XMLGregorianCalendar> startTimesIt = startTimes.iterator();
            final Iterator<XMLGregorianCalendar> endTimesIt = endTimes.iterator();

            // Example: starts {10, 30} and ends {5, 20}. For start 10 the end 5 is discarded and
            // 20 closes [10, 20]; for start 30 no ends remain, so that clip runs to the search end
            // point.
            while (startTimesIt.hasNext()) {
                XMLGregorianCalendar startCal = startTimesIt.next();

                XMLGregorianCalendar endCal = realEndPoint; //If there are no more "end recording" events, recording extends to the end point
                while (endTimesIt.hasNext()) {
                    XMLGregorianCalendar candidateEndCal = endTimesIt.next();
                    if (compareXMLGregorianCalendar(startCal, candidateEndCal) < 0) {
                        endCal = candidateEndCal;
                        break;
                    }
                    //HACK: filter out (too-early) ending events not part of an actual pair of start/end recording events
                    LOG.warn("Discarding spurious end time {}", candidateEndCal);
                }

                final DateTime start = convertToDateTimeWithOffset(startCal, true);
                final DateTime end = convertToDateTimeWithOffset(endCal, false);

                if (!start.isBefore(end)) {
                    //Assumes clip start and end times are no longer than millisecond-representable, ie the number of nanoseconds represented by
                    //"-0.001" sec.  Otherwise clip with equal start/end time could be added to the output recordings list.
                    LOG.debug("Skipping unrepresentable clip, start time={}, end time={}", start, end);
                    continue;
                }

                // Attributes are taken at the clip's end time; the cache only answers when the
                // entry at that instant has the same recording and track token.
                TrackAttributes trackAttr = getTrackAttributesFromCache(sourceId, recordingToken, trackToken, end).orElse(null);
                if (trackAttr == null) {
                    trackAttr = getTrackAttributesFromCamera(recordingToken, trackToken, trackType, end).orElse(null);
                    if (trackAttr == null) {
                        LOG.warn("Could not find track attributes for track token {} at time {}, ignoring recording with start {} end {}",
                                trackToken, end, start, end);
                        continue;
                    }
                }
                // Needed when the track type could not be found earlier and was assumed;
                // attributes matched by token carry the track's real type.
                if (trackAttr.getTrackInformation().getTrackType() != trackType) {
                    LOG.warn("Skipping track of type {}", trackAttr.getTrackInformation().getTrackType());
                    continue;
                }

                TrackCachedInfo trackCachedInfo = new TrackCachedInfo(recordingToken, trackAttr);

                // The merge applies when the last clip added, whichever token pair it came from,
                // has equal track info and ends less than GAP_TIME before this start. Example:
                // [10:00:00, 10:05:00] followed by a start at 10:05:03 becomes one clip from
                // 10:00:00 to this clip's end.
                if (!trackCachedInfos.isEmpty()) {
                    Pair<Range<DateTime>,TrackCachedInfo> previousEntry = trackCachedInfos.get(trackCachedInfos.size() - 1);
                    if (previousEntry.getRight().equals(trackCachedInfo) && start.minus(GAP_TIME).isBefore(previousEntry.getLeft().upperEndpoint())) {
                        LOG.debug("Merging results with end time {} and start time {}, same track info", previousEntry.getLeft().upperEndpoint(), start);
                        trackCachedInfos.remove(trackCachedInfos.size() - 1);
                        trackCachedInfos.add(Pair.of(Range.closed(previousEntry.getLeft().lowerEndpoint(), end), trackCachedInfo));
                        continue;
                    }
                }
                trackCachedInfos.add(Pair.of(Range.closed(start, end), trackCachedInfo));

                // The break leaves only this pair's loop over start times; other recording and
                // track pairs in the map still add their clips.
                if (stopAtFirstResult) {
                    LOG.debug("Found first recording, stopAtFirstResult is TRUE, bailing out");
                    break; //We only need the first recording
                }
            }
        }

        return trackCachedInfos;
    }


    /**
     * Returns empty when GetRecordingInformation fails or does not list the track; the caller then
     * keeps the event and assumes the requested type.
     */
    private Optional<TrackType> getTrackType(String sourceId, String recordingToken, String trackToken) {
        final Pair<String,String> recordingTrackToken = Pair.of(recordingToken, trackToken);

        //Use cache directly
        SourceCachedInfo sourceCachedInfo = sourceIdToSourceCachedInfo.getIfPresent(sourceId);
        if (sourceCachedInfo != null) {
            TrackType trackType = sourceCachedInfo.recordingTrackTokenToTrackType.get(recordingTrackToken);
            if (trackType != null) {
                return Optional.of(trackType);
            }
        }

        //Get from camera
        Optional<RecordingInformation> recordingInformationOpt = getRecordingInformationFromCamera(recordingToken);
        if (!recordingInformationOpt.isPresent()) {
            LOG.warn("Could not find recording information for recording token {}", recordingToken);
            return Optional.empty();
        }

        //Scan all tracks in recording information, looking for the specific track token
        //At the same time, store all tracks in cache
        TrackType trackType = null;
        // computeIfAbsent keeps an existing source entry, so clips already cached for the source
        // survive when track types are added.
        sourceCachedInfo = sourceIdToSourceCachedInfo.asMap().computeIfAbsent(sourceId, x -> new SourceCachedInfo());
        for (TrackInformation trackInformation: recordingInformationOpt.get().getTrack()) {
            sourceCachedInfo.recordingTrackTokenToTrackType.put(Pair.of(recordingToken,trackInformation.getTrackToken()), trackInformation.getTrackType());
            if (trackInformation.getTrackToken().equals(trackToken)) {
                trackType = trackInformation.getTrackType();
            }
        }
        return Optional.ofNullable(trackType);
    }


    /**
     * Any failure, SOAP fault or otherwise, is logged and turned into an empty Optional, so one
     * bad recording token does not end the whole query.
     */
    private Optional<RecordingInformation> getRecordingInformationFromCamera(String recordingToken) {
        LOG.debug("Getting recording information for recording token {} from the camera", recordingToken);

        final GetRecordingInformation gri = new GetRecordingInformation();
        gri.setRecordingToken(recordingToken);

        try {
            return Optional.of(this.searchPort.execute(gri, GetRecordingInformationResponse.class).getRecordingInformation());
        } catch (Exception ex) {
            LOG.warn("GetRecordingInformation for token {} failed", recordingToken, ex);
            return Optional.empty();
        }
    }



    /**
     * Writes clips and searched-but-empty spans into the source's range map. Example: a search of
     * [08:00, 12:00] run at 12:00 with one clip [09:00, 09:30] caches the clip plus the gaps
     * [08:00, 09:00) and (09:30, 11:50]. A window starting after the cutoff caches no gaps at all.
     */
    private void cacheResults(String sourceId, List<Pair<Range<DateTime>,TrackCachedInfo>> trackCachedInfos, Range<DateTime> searchRange) {
        RangeMap<DateTime,TrackCachedInfo> gapsMap = TreeRangeMap.create();
        final DateTime gapsCutoff = DateTime.now().minusMinutes(CACHE_GAPS_BUFFER_MINUTES);
        if (searchRange.lowerEndpoint().isBefore(gapsCutoff)) {
            final Range<DateTime> gapsRange = Range.closed(searchRange.lowerEndpoint(),
                    DateTimeUtil.lesser(searchRange.upperEndpoint(), gapsCutoff));
            gapsMap.put(gapsRange, TrackCachedInfo.gap());
            trackCachedInfos.forEach(t -> gapsMap.remove(t.getLeft()));
        }

        SourceCachedInfo sourceCachedInfo = sourceIdToSourceCachedInfo.asMap().computeIfAbsent(sourceId, x -> new SourceCachedInfo());
        // The per-source object is the lock for timeToTrackCachedInfo; every read and write of
        // that map in this class holds it.
        synchronized (sourceCachedInfo) {
            for (Pair<Range<DateTime>, TrackCachedInfo> rangeAndTrackCachedInfo : trackCachedInfos) {
                sourceCachedInfo.timeToTrackCachedInfo.putCoalescing(rangeAndTrackCachedInfo.getLeft(), rangeAndTrackCachedInfo.getRight());
            }
            // Gaps are written after the clips; because the clip ranges were removed from gapsMap
            // first, a gap never overwrites a clip from this same search.
            gapsMap.asMapOfRanges().forEach((r,t) -> sourceCachedInfo.timeToTrackCachedInfo.putCoalescing(r,t));
        }
    }


    /**
     * Keeps the input order and converts each pair with toRecording.
     */
    private List<Recording> toListOfRecordings(List<Pair<Range<DateTime>,TrackCachedInfo>> trackCachedInfos) {
        List<Recording> recordings = new ArrayList<>();
        for (Pair<Range<DateTime>,TrackCachedInfo> rangeAndTrackCachedInfo: trackCachedInfos) {
            recordings.add(toRecording(rangeAndTrackCachedInfo.getLeft(), rangeAndTrackCachedInfo.getRight()));
        }

        return recordings;
    }


    /**
     * Video tracks get resolution, framerate and a MIME type, which falls back to MJPEG when the
     * track has no video attributes or no encoding. Audio falls back to PCMU, and other track
     * types, such as metadata, carry only start and end.
     */
    private Recording toRecording(Range<DateTime> timeRange, TrackCachedInfo trackCachedInfo) {
        final DateTime start = timeRange.lowerEndpoint();
        final DateTime end = timeRange.upperEndpoint();

        final TrackAttributes trackAttr = trackCachedInfo.getTrackAttributes();
        final Recording.Builder recording = Recording.builder().startTime(start).endTime(end);

        if (trackAttr.getTrackInformation().getTrackType() == TrackType.VIDEO) {
            final Optional<VideoAttributes> videoAttr = Optional.ofNullable(trackAttr.getVideoAttributes());
            recording
                    .resolution(videoAttr.map(v -> new Resolution(v.getWidth(), v.getHeight())).orElse(null))
                    .framerate(videoAttr.map(v -> (double) v.getFramerate()).orElse(null))
                    .mimeType(videoAttr.map(VideoAttributes::getEncoding).map(this::encodingToVideoFormat).map(VideoFormat::getMediaType)
                            .orElse(MediaTypes.MJPEG)); //Use MJPEG as default media type
        }
        else if (trackAttr.getTrackInformation().getTrackType() == TrackType.AUDIO) {
            final Optional<AudioAttributes> audioAttr = Optional.ofNullable(trackAttr.getAudioAttributes());
            recording.mimeType(audioAttr.map(AudioAttributes::getEncoding).map(this::encodingToAudioMimeType)
                    .orElse(MediaTypes.PCMU)); //Use PCMU as default media type
        }

        return recording.build();
    }


    /**
     * Releases the camera's search session; failures are logged and ignored, so the partial
     * results already gathered still reach the caller.
     */
    private void endSearch(String searchToken) {
        try {
            final EndSearch es = new EndSearch();
            es.setSearchToken(searchToken);
            this.searchPort.execute(es, EndSearchResponse.class);
        } catch (Exception e) {
            LOG.warn("EndSearch failed, ignoring", e);
        }
    }


    /**
     * Accepts both bare encoding names and MIME-style names; any unlisted string maps to MJPEG,
     * the same default toRecording uses.
     */
    private VideoFormat encodingToVideoFormat(String encoding) {
        switch (encoding) {
            case "H264":
            case "video/H264":
                return VideoFormat.H264;
            case "H265":
            case "video/H265":
            case "video/hevc":
                return VideoFormat.H265;
            case "MPEG4":
            case "video/mpeg4-generic":
                return VideoFormat.MPEG4;
            case "JPEG":
            case "video/JPEG":
            default:
                return VideoFormat.MJPEG;
        }
    }

    /**
     * Unlisted encodings map to PCMU; the G711 cases and the default share one branch.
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
     * Matches if the string form of any topic content item contains the given path.
     */
    private boolean topicMatches(final NotificationMessageHolderType n, String topic) {
        return n.getTopic().getContent().stream().map(Object::toString).anyMatch(t -> t.contains(topic));
    }

    /**
     * Exact, case-sensitive match on the name and value of a Data item; Source items are not
     * searched.
     */
    private boolean messageContainsKVData(final Message message, String k, String v) {
        return message.getData().getSimpleItem().stream().anyMatch(i -> i.getName().equals(k) && i.getValue().equals(v));
    }


    /**
     * Requests an RTP unicast stream over RTSP for the recording and parses the returned string;
     * URI.create throws IllegalArgumentException on a malformed answer.
     */
    private URI getUnicastReplayUri(String recordingToken) {
        final StreamSetup setup = new StreamSetup();
        final Transport transport = new Transport();
        setup.setStream(StreamType.RTP_UNICAST);
        transport.setProtocol(TransportProtocol.RTSP);
        setup.setTransport(transport);

        final GetReplayUri gru = new GetReplayUri();
        gru.setStreamSetup(setup);
        gru.setRecordingToken(recordingToken);

        return URI.create(this.replayPort.execute(gru, GetReplayUriResponse.class).getUri());
    }


    /**
     * Finds a recording token and track attributes covering startTime, first in the cache and then
     * with a stopAtFirstResult camera search, and builds a video or audio replay control on a
     * unicast replay URI. Metadata never finds attributes of either kind, so it returns empty at
     * the not-found check.
     */
    @Override
    public Optional<ReplayControl> getReplayControl(String sourceId, DataSourceType sourceType, final DateTime startTime,
        Optional<DateTime> endTimeOpt) {

        final TrackType trackType = toTrackType(sourceType);
        // With no end time the lookup window is [startTime, startTime + 1 s], which is enough to
        // find the clip that contains startTime.
        DateTime endTime = endTimeOpt.orElse(startTime.plusSeconds(1)); //Use startTime+1s if no end time is given

        VideoAttributes videoAttributes = null;
        AudioAttributes audioAttributes = null;
        String recordingToken = null;

        LOG.debug("Looking for recording token and track attribute in cache, source {} start/end time {} {}", sourceId, startTime, endTime);

        //Try getting track attribute from cache
        SourceCachedInfo sourceCachedInfo = sourceIdToSourceCachedInfo.getIfPresent(sourceId);
        if (sourceCachedInfo != null) {
            synchronized (sourceCachedInfo) {
                // subRangeMap clips entries to the window, and entries are visited in ascending
                // time, so the earliest non-gap entry with attributes of the requested kind wins.
                final Range<DateTime> timeRange = Range.closed(startTime, endTime);
                RangeMap<DateTime,TrackCachedInfo> cachedRangeMap = sourceCachedInfo.timeToTrackCachedInfo.subRangeMap(timeRange);
                for (TrackCachedInfo trackCachedInfo: cachedRangeMap.asMapOfRanges().values()) {
                    if (trackCachedInfo.isGap()) {
                        continue;
                    }
                    if (trackType == TrackType.VIDEO && trackCachedInfo.getTrackAttributes().getVideoAttributes() != null) {
                        videoAttributes = trackCachedInfo.getTrackAttributes().getVideoAttributes();
                        recordingToken = trackCachedInfo.getRecordingToken();
                        break;
                    }
                    else if (trackType == TrackType.AUDIO && trackCachedInfo.getTrackAttributes().getAudioAttributes() != null) {
                        audioAttributes = trackCachedInfo.getTrackAttributes().getAudioAttributes();
                        recordingToken = trackCachedInfo.getRecordingToken();
                        break;
                    }
                }
            }
        }

        if (recordingToken == null) {
            //Try getting track attribute from the camera
            LOG.debug("Cache miss, querying the camera");

            RecordingQueryOptions options = RecordingQueryOptions.builder()
                    .sourceId(sourceId)
                    .sourceType(sourceType)
                    .startTime(startTime).endTime(endTime)
                    .build();
            // The fresh MutableBoolean is ignored and cacheResults is not called, so this lookup
            // leaves the time range cache unchanged.
            List<Pair<Range<DateTime>,TrackCachedInfo>> trackCachedInfos = getRecordings(sourceId, trackType, options, true, new MutableBoolean());
            for (Pair<Range<DateTime>,TrackCachedInfo> pair: trackCachedInfos) {
                TrackCachedInfo trackCachedInfo = pair.getRight();
                if (trackType == TrackType.VIDEO && trackCachedInfo.getTrackAttributes().getVideoAttributes() != null) {
                    videoAttributes = trackCachedInfo.getTrackAttributes().getVideoAttributes();
                    recordingToken = trackCachedInfo.getRecordingToken();
                    break;
                }
                else if (trackType == TrackType.AUDIO && trackCachedInfo.getTrackAttributes().getAudioAttributes() != null) {
                    audioAttributes = trackCachedInfo.getTrackAttributes().getAudioAttributes();
                    recordingToken = trackCachedInfo.getRecordingToken();
                    break;
                }
            }

            if (recordingToken == null) {
                LOG.warn("Attributes for track of type {} not found", trackType);
                return Optional.empty();
            }
        }

        // Replay starts at startTime; the encoder settings are rebuilt from the track attributes,
        // and the device time offset and interleaving setting are passed along.
        if (trackType == TrackType.VIDEO) {
            VideoEncoderConfiguration encoderConfig = createEncoderConfig(videoAttributes);
            return Optional.of(
                    new OnvifProfileGVideoReplayControl(getUnicastReplayUri(recordingToken),
                    this.replayPort.getCredentials(), startTime, encoderConfig, this.replayPort.getDeviceTimeOffset(),
                    config.isSupportsRtspInterleaved()));
        }
        else if (trackType == TrackType.AUDIO) {
            MediaType audioMimeType = encodingToAudioMimeType(audioAttributes.getEncoding());

            return Optional.of(
                new OnvifProfileGAudioReplayControl(getUnicastReplayUri(recordingToken),
                    this.replayPort.getCredentials(), startTime, audioAttributes, audioMimeType,
                    this.replayPort.getDeviceTimeOffset(), config.isSupportsRtspInterleaved())
            );
        }

        return Optional.empty();
    }


    /**
     * Converts a camera timestamp to a UTC DateTime and adds the device time offset, undoing
     * convertToXMLWithOffset. Example: an offset of 3 s and a camera time of 12:00:07 give
     * 12:00:10. When isStart is set and the fraction has digits beyond milliseconds, such as
     * 0.0015 s, one millisecond is added to the converted value.
     */
    private DateTime convertToDateTimeWithOffset(XMLGregorianCalendar cal, boolean isStart) {
        long millis = cal.toGregorianCalendar().getTimeInMillis();

        if (isStart && //If requested point is an intermediate point in time (not an existing recording start/end time)
                cal.getFractionalSecond() != null && //and if it's sub-millisecond
                cal.getFractionalSecond().remainder(ONE_THOUSANDTH).compareTo(BigDecimal.ZERO) > 0) {
            ++millis; //move up to the next millisecond
        }

        int deviceTimeOffsetSeconds = searchPort.getDeviceTimeOffset().get();
        return new DateTime(millis, DateTimeZone.UTC).plusSeconds(deviceTimeOffsetSeconds);
    }


    /**
     * Calls GetMediaAttributes for one recording at reqTime and picks the attributes whose
     * recording and track tokens match. A NoRecording fault is not logged; every failure returns
     * empty.
     */
    private Optional<TrackAttributes> getTrackAttributesFromCamera(String recordingToken, String trackToken, TrackType trackType,
                                                                   DateTime reqTime) {
        XMLGregorianCalendar time = convertToXMLWithOffset(reqTime);

        //Call onvif to get media attributes
        final GetMediaAttributes gma = new GetMediaAttributes();
        gma.getRecordingTokens().add(recordingToken);
        gma.setTime(time);

        LOG.debug("Getting track attributes for recording token {} track token {} time {} from the camera", recordingToken, trackToken, reqTime);
        final List<MediaAttributes> mediaAttributesList;
        try {
            mediaAttributesList = this.searchPort.execute(gma, GetMediaAttributesResponse.class).getMediaAttributes();
        } catch (Soap12FaultException e) {
            if (!OnvifUtil.isNoRecordingFault(e)) {
                LOG.warn("Unable to get the media attributes from the camera with exception", e);
            }
            return Optional.empty();
        } catch (Exception e) {
            LOG.warn("Unable to get the media attributes from the camera with exception", e);
            return Optional.empty();
        }

        Optional<TrackAttributes> trackAttrsOpt = mediaAttributesList.stream()
                .filter(m -> m.getRecordingToken().equals(recordingToken))
                .flatMap(m -> m.getTrackAttributes().stream())
                .filter(t -> t.getTrackInformation().getTrackToken().equals(trackToken))
                .findFirst();
        if (trackAttrsOpt.isPresent()) {
            LOG.debug("Found track attributes for recording token {} track token {} time {}", recordingToken, trackToken, reqTime);
            return trackAttrsOpt;
        }

        //HACK: the track token was not found, fall back to the first track of the same type
        trackAttrsOpt = mediaAttributesList.stream()
                .flatMap(m -> m.getTrackAttributes().stream())
                .filter(t -> t.getTrackInformation().getTrackType() == trackType)
                .findFirst();
        if (trackAttrsOpt.isPresent()) {
            LOG.warn("HACK: Couldn't find track attributes by track token, returning attributes of other track of the same type");
            // The borrowed attributes are relabelled with the requested track token, so the
            // TrackCachedInfo built from them, and later cache lookups by that token, match.
            trackAttrsOpt.get().getTrackInformation().setTrackToken(trackToken);
            return trackAttrsOpt;
        }

        return Optional.empty();
    }


    /**
     * Looks up the single cached entry containing reqTime and returns its attributes only when it
     * is a clip of the same recording and track; a gap or another track at that instant gives
     * empty.
     */
    private Optional<TrackAttributes> getTrackAttributesFromCache(String sourceId, String recordingToken, String trackToken, DateTime reqTime) {
        SourceCachedInfo sourceCachedInfo = sourceIdToSourceCachedInfo.getIfPresent(sourceId);
        if (sourceCachedInfo != null) {
            synchronized (sourceCachedInfo) {
                TrackCachedInfo cachedTrackInfo = sourceCachedInfo.timeToTrackCachedInfo.get(reqTime);
                if (cachedTrackInfo != null && !cachedTrackInfo.isGap() &&
                        cachedTrackInfo.getRecordingToken().equals(recordingToken) &&
                        cachedTrackInfo.getTrackAttributes().getTrackInformation().getTrackToken().equals(trackToken)) {
                    LOG.debug("Found track attributes for recording token {} track token {} time {} in the cache", recordingToken, trackToken, reqTime);
                    return Optional.of(cachedTrackInfo.getTrackAttributes());
                }
            }
        }
        return Optional.empty();
    }


    /**
     * Negative inputs become a zero duration; the input is in milliseconds, so 30000 gives a
     * 30-second duration.
     */
    private javax.xml.datatype.Duration toXmlDuration(long durationMillis) throws DatatypeConfigurationException {
        return FACTORY.newDurationDayTime(Math.max(durationMillis, 0));
    }


    /**
     * A missing framerate or bitrate defaults to 30 frames per second or 1000 kbit/s; width,
     * height and encoding are used as given.
     */
    private VideoEncoderConfiguration createEncoderConfig(VideoAttributes attr) {
        final VideoFormat videoFormat = encodingToVideoFormat(attr.getEncoding());
        final Resolution resolution = new Resolution(attr.getWidth(), attr.getHeight());
        final float framerate = Optional.ofNullable(attr.getFramerate()).orElse(30.0f);
        final int bitRate = Optional.ofNullable(attr.getBitrate()).orElse(1000);

        return VideoEncoderConfiguration.builder().withFormat(videoFormat).withResolution(resolution)
                .withFramesPerSecond(framerate).withKiloBitsPerSecond(bitRate).build();
    }

    /**
     * Maps each of the three DataSourceType constants to the TrackType of the same name; any other
     * constant throws IllegalArgumentException.
     */
    private static TrackType toTrackType(DataSourceType dataSourceType) {
        switch (dataSourceType) {
            case VIDEO:
                return TrackType.VIDEO;
            case AUDIO:
                return TrackType.AUDIO;
            case METADATA:
                return TrackType.METADATA;
            default:
                throw new IllegalArgumentException("Invalid data source type " + dataSourceType);
        }
    }

    /**
     * Subtracts the device time offset and builds a GMT XML timestamp for the camera. Example: an
     * offset of 3 s turns local 12:00:10 into 12:00:07Z. Trailing zeros are stripped from the
     * fractional second, so half a second is written as 0.5 rather than 0.500.
     */
    private XMLGregorianCalendar convertToXMLWithOffset(DateTime time) {
        final GregorianCalendar calendar = new GregorianCalendar();
        int deviceTimeOffsetSeconds = searchPort.getDeviceTimeOffset().get();
        DateTime adjustedTime = time.minusSeconds(deviceTimeOffsetSeconds);
        calendar.setTimeInMillis(adjustedTime.getMillis());
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        final XMLGregorianCalendar result = FACTORY.newXMLGregorianCalendar(calendar);
        result.setFractionalSecond(result.getFractionalSecond().stripTrailingZeros());
        return result;
    }

    /**
     * Turns an INDETERMINATE result into a RuntimeException, so the TreeSets built with this
     * comparator always get a definite order.
     */
    private static int compareXMLGregorianCalendar(XMLGregorianCalendar cal1, XMLGregorianCalendar cal2) {
        int result = cal1.compare(cal2);
        if (result == DatatypeConstants.INDETERMINATE) {
            throw new RuntimeException("Result of comparing [" + cal1 + "] and [" + cal2 + "] is indeterminate");
        }

        return result;
    }

    /**
     * Returns cached clips only when the cache entries, clips and gaps together, cover the whole
     * search range with no hole between neighbours. Clips come back clipped to the range by
     * subRangeMap, in time order and capped at maxResults; if every entry is a gap, the result is
     * an empty list with no camera call.
     */
    private Optional<List<Recording>> getRecordingsFromCache(SourceCachedInfo sourceCachedInfo, Range<DateTime> searchRange, Optional<Integer> maxResults) {
        TrackCachedInfo earliestTrackCachedInfo = null;
        DateTime earliestClipStartTime = null;
        List<Recording> cachedRecordings;
        synchronized (sourceCachedInfo) {
            RangeMap<DateTime,TrackCachedInfo> cachedRangeMap = sourceCachedInfo.timeToTrackCachedInfo.subRangeMap(searchRange);
            Map<Range<DateTime>,TrackCachedInfo> cachedMap = cachedRangeMap.asMapOfRanges();
            if (cachedMap.isEmpty() || !cachedRangeMap.span().encloses(searchRange)) {
                //We return what we found only if the whole queried time range is in the cache.  Otherwise the
                //camera is queried.
                return Optional.empty();
            }

            Iterator<Map.Entry<Range<DateTime>,TrackCachedInfo>> it = cachedMap.entrySet().iterator();
            Map.Entry<Range<DateTime>,TrackCachedInfo> prevEntry = it.next();
            earliestTrackCachedInfo = !prevEntry.getValue().isGap() ? prevEntry.getValue() : null;
            earliestClipStartTime = !prevEntry.getValue().isGap() ? prevEntry.getKey().lowerEndpoint() : null;
            while (it.hasNext()) {
                Map.Entry<Range<DateTime>,TrackCachedInfo> curEntry = it.next();
                // isConnected treats touching ranges, such as [08:00, 09:00) and [09:00, 09:30],
                // as connected, so only a real hole fails.
                if (!prevEntry.getKey().isConnected(curEntry.getKey())) {
                    //There is more than one non-connected interval within the search range.
                    return Optional.empty();
                }
                if (!curEntry.getValue().isGap() && earliestTrackCachedInfo == null) {
                    earliestTrackCachedInfo = curEntry.getValue();
                    earliestClipStartTime = curEntry.getKey().lowerEndpoint();
                }
                prevEntry = curEntry;
            }

            cachedRecordings = cachedMap.entrySet().stream()
                    .filter(e -> !e.getValue().isGap())
                    .limit(maxResults.orElse(DEFAULT_MAX_RESULTS))
                    .map(e -> toRecording(e.getKey(), e.getValue()))
                    .collect(Collectors.toList());
        }

        // The camera check runs after the lock is released, so the network call does not block
        // other cache users. If GetMediaAttributes finds no attributes for the earliest clip's
        // track at its start, the whole cached answer is rejected.
        if (earliestTrackCachedInfo != null) {
            //Verify clip track has not changed since it was last cached
            if (!getTrackAttributesFromCamera(earliestTrackCachedInfo.getRecordingToken(),
                    earliestTrackCachedInfo.getTrackAttributes().getTrackInformation().getTrackToken(),
                    earliestTrackCachedInfo.getTrackAttributes().getTrackInformation().getTrackType(),
                    earliestClipStartTime).isPresent()) {
                return Optional.empty();
            }
        }

        return Optional.of(cachedRecordings);
    }

    /**
     * Empties the shared cache for every instance and every source.
     */
    static void clearCacheForTesting() {
        sourceIdToSourceCachedInfo.asMap().clear();
    }

}
