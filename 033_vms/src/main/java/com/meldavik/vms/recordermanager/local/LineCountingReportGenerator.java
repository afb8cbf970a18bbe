/*
 * Builds line-count reports for one data source by replaying its recorded analytics metadata over
 * the requested period. The constructor creates a Sample per requested counter, sets up XML
 * parsing and a framestore source, and picks a sampling spacing from the period length.
 * generateReport then walks segments through seekToNextSegmentIfNeeded and feeds each frame to
 * processFrame, which parses ONVIF metadata via parseMetadata and unwrapIfNeeded and stores each
 * counter's latest reading. Whenever a frame's time passes the current interval end,
 * completeInterval turns each seen counter's rise from min to max into a LineCount and rebases it.
 */
package com.meldavik.vms.recordermanager.local;

import com.google.common.base.Predicates;
import com.google.common.primitives.Ints;
import com.meldavik.schemas.onvif.advancedanalytics._1.LineCounterType;
import com.meldavik.schemas.onvif.advancedanalytics._1.ObjectLineCounterMetadata;
import com.meldavik.schemas.onvif.advancedanalytics._1.ObjectLineCounterMetadataList;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.framestore.playback.FramestoreSource;
import com.meldavik.vms.serenity.types.LineCount;
import com.meldavik.vms.serenity.types.LineCountingRequest;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.TimeIntervalEnum;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.Ranges;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import io.netty.buffer.ByteBufInputStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.joda.time.DateTime;
import org.joda.time.ReadableInstant;
import org.onvif.ver10.schema.Frame;
import org.onvif.ver10.schema.MetadataStream;
import org.onvif.ver10.schema.VideoAnalyticsStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * This class generates line counting reports
 * 
 * We are given a period of time, and optionally an interval.  Our job is to generate the 
 * line count values for each interval within that period.
 * 
 * The logistical way this works is as follows:
 * 
 * Each sample stores a min (start, earliest value) and max count for each counter.
 * (It's a sample because we are only reading some values, not all).
 * When the first metadata is read that contains an entry with a counter we are concerned about,
 * the max and min values for it are set. 
 * 
 * When we receive metadata entries for that counter on subsequent metadata messages, we update the max.
 * If there's no difference between max and min then we record that there were no changes.
 * When an interval ends we set our min equal to the current max, and start again.
 */
public class LineCountingReportGenerator {
    private static final Logger LOG = LoggerFactory.getLogger(LineCountingReportGenerator.class);

    /**
     * One Sample per requested counter id; frames mentioning other ids are ignored, and duplicate
     * ids in the request share a single entry.
     */
    private final Map<String,Sample> samples = new HashMap<>();
    /**
     * Report rows accumulated by completeInterval and returned by generateReport.
     */
    private final List<LineCount> lineCounts = new ArrayList<>();

    private FramestoreSource src;
    private LineCountingRequest request;
    private DateTime intervalEnd ;
    private DateTime intervalStart;
    private Unmarshaller unmarshaller;
    private XMLInputFactory xif;
    private DataStore dataStore;
    /**
     * Current read position: the request start, then each frame's timestamp, moved forward to a
     * segment's start when seeking.
     */
    private DateTime time;
    private DataSourceInfo dataSource;
    /**
     * Id of the segment last handed to the source, -1 before any; the next segment query excludes
     * it so a still-open segment is not picked again.
     */
    private Long segmentId = -1L;
    /**
     * Spacing passed to src.configure, chosen from the period length by setSamplingInterval.
     */
    private Long intervalMillis;

    public LineCountingReportGenerator(DataSourceInfo dataSource, LineCountingRequest request, DataStore dataStore) throws JAXBException {
        this.dataSource = dataSource;
        this.request = request;
        this.dataStore = dataStore;
        // Samples start uninitialized; the first reading of each counter becomes its baseline.
        request.getCounters().forEach(ref -> samples.put(ref.getId(), new Sample()));

        unmarshaller = JAXB.createUnmarshaller();

        xif = XMLInputFactory.newInstance();
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);

        time = request.getStartTime();
        intervalStart = time;
        // Interval bounds must exist before any frame time is compared against intervalEnd.
        setIntervalEnd();
        
        // use a framestored source as an iterator
        src = new FramestoreSource(dataStore, dataSource.getId(), 1, MediaSourceEnum.PRIMARY);
        src.disableAcceptableRangeCheck();
        
        // An open-ended request is measured up to the current time when choosing the spacing.
        DateTime endTime = request.getEndTime().orElse(DateTime.now());
        // sample more sparsely when the requested period is longer
        setSamplingInterval(intervalStart, endTime);
    }

    /**
     * Days are whole days truncated from the millisecond difference. Above 29 days the spacing is
     * 30 minutes divided by the integer 365/days, floored at 1: 73 days gives 365/73 = 5 and 6
     * minutes, 30 days gives 12 and 2.5 minutes, and 365 days or more gives 30 minutes. Under one
     * day, including an end before the start, it is 20 seconds; otherwise 2.5 minutes.
     */
    private void setSamplingInterval(DateTime startTime, DateTime endTime) {
        long diffInMillis = endTime.getMillis() - startTime.getMillis();
        long days = TimeUnit.MILLISECONDS.toDays(diffInMillis );
        if (days > 29) {
            intervalMillis = 30*60*1000 / Math.max(1L, 365/days);
        } else if(days < 1) {
            intervalMillis = 20*1000L; // less than a day, 20 seconds
        } else {
            intervalMillis = 150 * 1000L; // more than a day 2.5 minutes
        }
    }

    /**
     * Returns rows only for intervals in which a counter was seen; intervals where no counter
     * appeared produce no rows, yet the interval boundaries still advance through them.
     */
    public List<LineCount> generateReport() {  
        // walk the segments covering the requested period
        segments:
        while(seekToNextSegmentIfNeeded()) {
            try {
                Optional<WrappedBuffer> buf = src.getNextFrame();
                while(true) {
                    if (!buf.isPresent()) {
                        // this segment is exhausted, move on to the next one
                        continue segments;
                    }
                    // A frame without a time reference throws here, and the catch below skips to
                    // the next segment.
                    time = buf.get().getTimeReferenceOpt().get();
                    if (request.getEndTime().isPresent() && time.isAfter(request.getEndTime().get())) {
                        // we've read all the frames
                        break;
                    }
    
                    // A gap in the frames can close several intervals in a row: with hourly
                    // intervals, a frame 3h05m after intervalStart closes three intervals before
                    // processFrame runs. Termination holds because a capped intervalEnd never
                    // exceeds a frame time that passed the end check above.
                    while (time.isAfter(intervalEnd)) {
                        LOG.debug("Completing interval ending at {}", intervalEnd);
                        completeInterval();
                    }
    
                    // The frame is processed only after its interval is current, so its reading
                    // lands in the interval containing its timestamp.
                    processFrame(buf.get());
                    buf = src.getNextFrame();
                }
            } catch (Exception ex) {
                // An error drops the rest of this segment; intervals already closed keep their
                // rows and samples keep their last readings.
                LOG.warn("Failed to process metadata around {}, skipping to next segment", time, ex);
                continue;
            }
            // Reached only after a frame passed the requested end, so no later segment is read.
            break;
        }

        // now complete the final interval
        completeInterval();

        return lineCounts;
    }

    /**
     * Finds the earliest-starting segment of this data source that is open or ends after time,
     * other than the one just read, and configures the source from the later of time and the
     * segment start up to the requested end or now. Returns false when none is found or
     * configuring fails, which ends generateReport's loop.
     */
    private boolean seekToNextSegmentIfNeeded() {
        Optional<SegmentInfo> segmentOpt = dataStore.readOne(SegmentInfo.class, Query.and(
          SegmentInfo.Field.DATA_SOURCE.isEqualTo(dataSource), 
          Query.or(
            SegmentInfo.Field.END_TIME.doesNotExist(),
            SegmentInfo.Field.END_TIME.greaterThan(time)
          ),
          SegmentInfo.Field.SEGMENT_ID.notEqualTo(segmentId) // skip the segment just read, an open segment would match again
        ).orderAsc(SegmentInfo.Field.START_TIME));

        if(segmentOpt.isPresent()) {
            SegmentInfo segment = segmentOpt.get();
            // A segment without an id leaves segmentId null for the next query.
            segmentId = segment.getSegmentId().orElse(null);
            try {
                LOG.debug("Seeking to a new segment spanning {}",
                        Ranges.closed(segmentOpt.get().getStartTime(), segmentOpt.get().getEndTime()));
                // seek to the current time within the segment
                time = Comparables.greaterOf(time, segmentOpt.get().getStartTime());
                // Without a requested end, the source reads up to the current time.
                src.configure(segmentOpt.get(), time, request.getEndTime().orElse(DateTime.now()), intervalMillis, false);
                return true;
            }
            catch (Exception e) {
                LOG.warn("Failed to seek to next segment:", e);
            }
        }
        LOG.warn("Failed to find next segment {}", time);
        return false;
    }

    /**
     * Stores each requested counter's latest cumulative reading as its max: bidirectional counters
     * keep left in the first slot and right in the second, others keep their total in the first.
     * On a counter's first reading init copies max into min, so that reading is a baseline worth
     * zero; found is set after init because init clears it.
     */
    private void processFrame(WrappedBuffer buf) {
        List<ObjectLineCounterMetadata> counters = parseMetadata(buf);
        for(ObjectLineCounterMetadata counter : counters) {
            Sample sample = samples.get(counter.getId());
            if (sample != null) {
                if (counter.getType() == LineCounterType.BI_DIRECTIONAL) {
                    sample.maxCount = counter.getLeftCount().getValue();
                    sample.maxCountCorrection = counter.getLeftCount().getCorrection().intValue();
                    sample.maxCount2 = counter.getRightCount().getValue();
                    sample.maxCountCorrection2 = counter.getRightCount().getCorrection().intValue();
                } else {
                    sample.maxCount = counter.getTotalCount().getValue();
                    sample.maxCountCorrection = counter.getTotalCount().getCorrection().intValue();
                }
                
                if (!sample.initialized) {
                    sample.init();
                    // The kind seen on the first reading decides which fields completeInterval
                    // reports.
                    sample.isBiDirectional = counter.getType() == LineCounterType.BI_DIRECTIONAL;
                }
                sample.found = true;
            } else {
                LOG.trace("Ignoring data from counter {}", counter.getId());
            }
        }
    }

    /**
     * Parses one frame's bytes as an ONVIF MetadataStream and flattens the VideoAnalytics, Frame
     * and ObjectLineCounters elements into the counters they hold. Any failure, including one
     * rethrown by unwrapIfNeeded, is logged and yields an empty list, so that frame changes no
     * sample.
     */
    private List<ObjectLineCounterMetadata> parseMetadata(WrappedBuffer buf) {  //NOSONAR
        try {
            XMLStreamReader xsr = xif.createXMLStreamReader(new ByteBufInputStream(buf.getBufferForRead()));
            // let unmarshaller consume input until the first complete element...
            
            JAXBElement<MetadataStream> stream = unmarshaller.unmarshal(xsr, MetadataStream.class);
        
            // collect the line counters from all analytics frames, ignore everything else...
            return  stream.getValue().getVideoAnalyticsOrPTZOrEvent().stream()
                .map((e) -> unwrapIfNeeded(e, unmarshaller,VideoAnalyticsStream.class,"VideoAnalytics"))
                .filter(Predicates.notNull())
                .flatMap(va -> va.getFrameOrExtensionOrAny().stream())
                .map(v -> unwrapIfNeeded(v, unmarshaller, Frame.class,"Frame"))
                .filter(Predicates.notNull())  
                .flatMap(f -> f.getAny().stream())
                .map(e -> unwrapIfNeeded(e, unmarshaller,ObjectLineCounterMetadataList.class,"ObjectLineCounters"))
                .filter(Predicates.notNull())
                .map(ObjectLineCounterMetadataList::getObjectLineCounterMetadata)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        } catch(Exception e) {
            LOG.warn("Caught exception:", e);
        }
        return List.of();
    } 
    
    /**
     * Accepts a JAXBElement, a DOM Node or an already typed object. A JAXBElement or Node whose
     * local name differs from elementName gives null, which the stream filters drop. A Node is
     * unmarshalled as expectedType into a JAXBElement that the recursive call unwraps; an
     * unmarshal error is rethrown unchecked. Anything else not of expectedType also gives null.
     */
    @SuppressWarnings("unchecked")
    private <T> T unwrapIfNeeded(Object element, Unmarshaller unmarshaller, Class<T> expectedType, String elementName) {
        if (element instanceof JAXBElement) {
            JAXBElement<?> jaxb = (JAXBElement<?>)element;
            if (!elementName.equals(jaxb.getName().getLocalPart())) {
                // not our element
                return null;
            }
            element = jaxb.getValue();
        }
        
        if (element instanceof Node) {
            Node node = (Node)element;
            if (!elementName.equals(node.getLocalName())) {
                // not our element
                return null;
            }

            try {
                element = unmarshaller.unmarshal(node, expectedType);
                return unwrapIfNeeded(element, unmarshaller, expectedType, elementName);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        
        if (expectedType.isInstance(element)) {
            return expectedType.cast(element);
        }
        
        return null;
    }
    
    /**
     * Emits, for each counter seen since its last rebase, the rise from min to max clamped to int
     * range: min 120 and max 135 give a count of 15. Bidirectional counters report the first slot
     * as in and the second as out. A counter not seen keeps its old baseline, so its next row
     * covers all change since it was last emitted. The next interval starts at the old end.
     */
    private void completeInterval() {
        samples.forEach((k,v) -> {
            if (v.found) {
                LineCount.Builder count = LineCount.builder()
                    .analyticBehaviorRef(new ResourceRef(k, ResourceTypeEnum.ANALYTIC_BEHAVIOR))
                    .startTime(intervalStart)
                    .endTime(intervalEnd);
                if (v.isBiDirectional) {
                    count.inCount(Ints.saturatedCast(v.maxCount - v.minCount))
                        .outCount(Ints.saturatedCast(v.maxCount2 - v.minCount2))
                        .inCountCorrection(Ints.saturatedCast(v.maxCountCorrection - v.minCountCorrection))
                        .outCountCorrection(Ints.saturatedCast(v.maxCountCorrection2 - v.minCountCorrection2));
                } else {
                    count.count(Ints.saturatedCast(v.maxCount - v.minCount))
                        .countCorrection(Ints.saturatedCast(v.maxCountCorrection - v.minCountCorrection));
                }
                lineCounts.add(count.build());
                // Rebasing makes the current max the next interval's min and clears found.
                v.init();
            }
        });
        
        intervalStart = intervalEnd;
        setIntervalEnd();
    }
    
    /**
     * No interval means monthly; HOUR adds an hour, MONTH a month, and every other value a day.
     * With a requested end, the end is clamped to it, so the last interval can be shorter.
     */
    private void setIntervalEnd() {
        switch (request.getInterval().orElse(TimeIntervalEnum.MONTH)) {
		case HOUR:
            intervalEnd = intervalStart.plusHours(1);
			break;
		case MONTH:
            intervalEnd = intervalStart.plusMonths(1);
			break;
		default:
            intervalEnd = intervalStart.plusDays(1);
			break;
        }
        
        if (request.getEndTime().isPresent()) {
            //cap at the requested end
            intervalEnd = Comparables.lesserOf(intervalEnd, request.getEndTime().orElse(DateTime.now()));
        }
    }

    /**
     * Shared by all instances; each constructor makes its own unmarshaller from it. It stays null
     * if creation fails.
     */
    static public final JAXBContext JAXB;
    static {
        JAXBContext context = null;
        try {
            context = JAXBContext.newInstance(
                ObjectLineCounterMetadata.class, 
                ObjectLineCounterMetadataList.class, 
                Frame.class, 
                VideoAnalyticsStream.class,
                MetadataStream.class
            );
        } catch (Exception ex) {
            LOG.error("Failed to init JAXB Context {}", ex.toString());
        }
        JAXB = context;
    }
    
    /**
     * Per-counter state: min fields hold the baseline at the start of the counter's current
     * interval, max fields the latest reading, and fields ending in 2 the right-hand direction of
     * a bidirectional counter.
     */
    private static class Sample {
        long minCount;  
        long minCountCorrection; 
        long minCount2;
        long minCountCorrection2; 
        long maxCount;
        long maxCountCorrection;
        long maxCount2;
        long maxCountCorrection2;
        /**
         * Set once the counter is seen since its last rebase; only found samples produce rows.
         */
        boolean found;
        boolean initialized; // init() sets this
        boolean isBiDirectional;
        
        void init() {
            minCount = maxCount;
            minCountCorrection = maxCountCorrection;
            minCount2 = maxCount2;
            minCountCorrection2 = maxCountCorrection2;
            initialized = true;
            found = false;
        }
    }
}
