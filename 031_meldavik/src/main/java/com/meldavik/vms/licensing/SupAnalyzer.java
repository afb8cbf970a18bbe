package com.meldavik.vms.licensing;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
class SupAnalyzer {
  private static final Logger LOG = LoggerFactory.getLogger(SupAnalyzer.class);

  static class Result {
    double supBalance;
    Instant expiration;
  }


  static class CommissionSegment implements Comparable<CommissionSegment> {

    private Long id;
    private int count;
    private long start; // milliseconds since the epoch
    private long end; // exclusive

    CommissionSegment(Long id, int totalCommissionedChannelsCount, Instant startInclusive) {
      this(id, totalCommissionedChannelsCount, toCorrectTimeUnit(startInclusive));
    }

    private CommissionSegment(Long id, int totalCommissionedChannelsCount, long startInclusive) {
      this.id = id;
      this.count = totalCommissionedChannelsCount;
      this.start = startInclusive;
    }

    @Override
    public int compareTo(CommissionSegment o) {
      // Ties on start are broken by id, so segments with the same start still order
      // deterministically.
      return ComparisonChain.start().compare(start, o.start).compare(id, o.id).result();
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("count", count)
          .add("start", start)
          .add("end", end)
          .toString();
    }
  }

  static class Sup implements Comparable<Sup> {
    /**
     * This is fixed when the class loads. A sup with no end date lasts about one hundred years
     * from then.
     */
    private static final Instant oneHundredYears = Instant.now().plus(36500, ChronoUnit.DAYS);

    private LicenseFeatureInfo info;
    private double remaining;
    private double used;
    private long end;

    Sup(LicenseFeatureInfo info, double count, Instant end) {
      this(
          info,
          count,
          end == null ? toCorrectTimeUnit(oneHundredYears) : toCorrectTimeUnit(end));
    }

    Sup(LicenseFeatureInfo info, double count) {
      this(info, count, (Instant) null);
    }

    private Sup(LicenseFeatureInfo info, double count, long end) {
      this.info = info;
      this.remaining = count;
      this.used = 0;
      this.end = end;
    }

    LicenseFeatureInfo getFeature() {
      return info;
    }

    double getUsed() {
      return used;
    }

    @Override
    public int compareTo(Sup o) {
      // Sups that end soonest are used first. Id breaks ties.
      return ComparisonChain.start()
          .compare(end, o.end)
          .compare(info.getId(), o.info.getId())
          .result();
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("id", info.getId())
          .add("remaining", remaining)
          .add("used", used)
          .add("end", end)
          .toString();
    }

    Sup copy() {
      return new Sup(this.info, this.remaining, this.end);
    }
  }
  static final long TIME_UNITS_PER_YEAR = TimeUnit.DAYS.toMillis(365);

  static final double SUP_CONSUMPTION_PER_TIME_UNIT_PER_CHANNEL =
      1.0 / (double) SupAnalyzer.TIME_UNITS_PER_YEAR;

  /**
   * This equals 1 / 31,536,000,000, the same value as SUP_CONSUMPTION_PER_TIME_UNIT_PER_CHANNEL:
   * the sup one channel uses in one millisecond.
   */
  static final double ONE_CHANNEL_MILLI = 3.1709791983764586e-11;

  private static long toCorrectTimeUnit(Instant i) {
    return i.toEpochMilli();
  }

  /**
   * @param commissionSegments A {@link PriorityQueue} of {@link CommissionSegment}s that
   *     represents the commission segments that an organization has incurred. The {@link
   *     PriorityQueue} SHOULD be ordered from lowest start time to highest start time.
   */
  @VisibleForTesting
  Result analyze(
      PriorityQueue<CommissionSegment> commissionSegments,
      PriorityQueue<Sup> sups,
      Instant nowInstant,
      RangeSet<Double> rangesToIgnore) {
    Preconditions.checkArgument(sups != null);
    // Sups and segments are copied because analysis mutates remaining, used and the queues. The
    // caller's objects stay untouched, and each Sup is new, so the HashSet identity check works.
    sups = sups.stream().map(s -> s.copy()).collect(Collectors.toCollection(PriorityQueue::new));
    commissionSegments = new PriorityQueue<>(commissionSegments);
    final long now = toCorrectTimeUnit(nowInstant);
    LOG.debug("Commission segments: [{}]", commissionSegments);
    LOG.debug("SUPs: [{}]", sups);
    LOG.debug("now: [{}]", now);
    checkSegments(commissionSegments, now);
    // we will now start processing commission segments in order. first segment of time, then
    // second, and so on.
    Result result = new Result();
    CommissionSegment segment =
        commissionSegments.poll();
    double t = segment.start;
    int iterations = 0;
    HashSet<Sup> seen = new HashSet<>();
    while (segment != null) {
      initSegmentEnd(commissionSegments, segment);
      // This is a guard against a stop point that never advances t.
      if (Integer.MAX_VALUE == ++iterations) {
        LOG.error("Infinite loop exit!");
        throw new RuntimeException("Infinite loop failsafe");
      }
      // from millisecond t to millisecond before or at stopPoint, all series reflect the number of
      // SUPs that should be expanded over the entire range.
      Sup sup = getActiveSup(sups, t, segment.count);
      // there are no active sups. that means we have run out of coverage for t->stopPoint.
      if (sup != null) {
        double nextT = findNextStopPoint(segment, sup, t, now, rangesToIgnore);
        double used = rangesToIgnore.contains(t) ? 0 : getUsedSup(segment.count, nextT - t);
        // we don't want to take uses into account for previous times, as they won't matter when
        // they regenerate. we need to start collecting balance when time actually starts (now).
        if (t >= now && seen.add(sup)) {
          result.supBalance += sup.remaining;
        }
        // remaining is reduced even after now, so later segments see the projected depletion. used
        // only records consumption up to now.
        sup.remaining -= used;
        if (nextT <= now) { // consumption of SUPS up until now. (past now doesn't matter for used.)
          sup.used += used;
        }
        t = nextT;
      } else { // if we don't have a sup to use..we have run out. We just stop and we don't need to
        // worry about advancing time.
        // we do need to return an event of when we should stop the system so that future events
        // relatively earlier than this event can actually be consumed and sups reclaimed and
        // respected. otherwise, the end  user won't authorize their license, then reestablish the
        // system, and go "why" when requests start being denied.
        if (result.expiration == null) {
          // Only the first point where coverage runs out is recorded. If t lies inside an ignored
          // range, the expiration moves to that range's upper end.
          result.expiration = Instant.ofEpochMilli(findSoonestExpiration(t, rangesToIgnore));
        }
        // we are still burning through a deficit here if the sup is blown but we still have
        // commissioned segments that are happening before now. we keep going until we get to the
        // end of segments or now ... since deficits in the past don't matter until we are in the
        // future.
        if (t <= now) {
          // With no sup, the deficit builds from t up to the end of the segment or now, whichever
          // is earlier. Ignored time is excluded, and the loop returns once t reaches now.
          long nextStopPoint = Math.min(segment.end, now);
          double duration =
              getDurationOfSupConsumption(
                  Range.closedOpen(t, (double) nextStopPoint), rangesToIgnore);
          t = nextStopPoint;
          result.supBalance -= segment.count * SUP_CONSUMPTION_PER_TIME_UNIT_PER_CHANNEL * duration;
        }
        if (t >= now) { // stop processing if we have incurred a deficit at this current point in
          // time.
          return result;
        }
      }
      // The next segment is taken only once t reaches the current end exactly. Stop points are
      // clipped to segment.end, so they land on it.
      if (t == segment.end) {
        segment = commissionSegments.poll();
      }
    }
    return result;
  }

  private void initSegmentEnd(
      PriorityQueue<CommissionSegment> commissionSegments, CommissionSegment segment) {
    // An end of 0 means it is not set yet. The end becomes the next segment's start, so segments
    // tile time. The last segment runs to Long.MAX_VALUE.
    if (segment.end == 0) {
      if (!commissionSegments.isEmpty()) {
        segment.end = commissionSegments.peek().start;
      } else {
        segment.end = Long.MAX_VALUE;
      }
    }
  }

  private long findSoonestExpiration(double t, RangeSet<Double> ascendingIgnoredRanges) {
    if (ascendingIgnoredRanges.contains(t)) {
      return ascendingIgnoredRanges.rangeContaining(t).upperEndpoint().longValue();
    }
    return (long) t;
  }

  private double getDurationOfSupConsumption(
      Range<Double> duration, RangeSet<Double> ascendingIgnoredRanges) {
    double toReduce = 0;
    // Only the overlap of each ignored range with the interval is subtracted.
    for (Range<Double> range : ascendingIgnoredRanges.asRanges()) {
      if (range.isConnected(duration)) {
        Range<Double> intersect = range.intersection(duration);
        toReduce += intersect.upperEndpoint() - intersect.lowerEndpoint();
      }
    }
    return duration.upperEndpoint() - duration.lowerEndpoint() - toReduce;
  }

  Result analyze(
      PriorityQueue<CommissionSegment> commissionSegments,
      PriorityQueue<Sup> sups,
      RangeSet<Double> rangesToIgnore) {
    // The default now is one hour ahead. Segments starting in the next hour still pass
    // checkSegments.
    return analyze(
        commissionSegments, sups, Instant.now().plus(1, ChronoUnit.HOURS), rangesToIgnore);
  }

  private void checkSegments(PriorityQueue<CommissionSegment> commissionSegments, long now) {
    LOG.debug("Checking segments: {}\n{}", now, commissionSegments);
    // At least one segment is required, and none may start after now. analyze polls the first
    // segment without a null check.
    Preconditions.checkArgument(commissionSegments != null && commissionSegments.size() > 0);
    PriorityQueue<CommissionSegment> temp = new PriorityQueue<>(commissionSegments);
    while (!temp.isEmpty()) {
      CommissionSegment seg = temp.poll();
      Preconditions.checkState(seg.start <= now, "Segment start is in the future", seg.start, now);
    }
  }

  private Sup getActiveSup(PriorityQueue<Sup> sups, double t, int currentCommissionedCount) {
    Sup sup;
    while (true) { // we let this consume all sups that are ended. this ensures that it will stop
      // consuming them when sups are not available.
      sup = sups.peek();
      // A sup is dropped once it has ended at or before t, or once it holds less than one
      // millisecond of use for the current channel count. Without the second test a nearly empty
      // sup would give a stop point equal to t and the loop would never advance. Dropped sups are
      // zeroed so their leftover is not counted again.
      if (sup != null
          && (sup.end <= t || sup.remaining < (currentCommissionedCount * ONE_CHANNEL_MILLI))) {
        sup.remaining = 0;
        sups.remove();
        continue;
      }
      break;
    }
    // if we returned a null sup, that indicates there is no sup that can be applied at this time
    // and future times for the data.
    // we are going to assume that any sup that has less than one milli-channel of coverage is the
    // same as null.
    // the reason to do that is that when the time is 1.1 and we have 1 milli-channel of sup, the
    // next stop point is 1.1 - id est, there have been no changes, and we should just stop using
    // that sup altogether, or we'd spin forever trying to mega-smush through with a single sup.
    return sup;
  }

  private double findNextStopPoint(
      CommissionSegment segment, Sup sup, double t, double now, RangeSet<Double> rangesToIgnore) {
    double depleteTime = getTimeAtDepletion(sup.remaining, segment.count, t);
    double stopPoint = Math.min(Math.min(depleteTime, segment.end), sup.end);
    // Each step stops at the nearest ignored-range boundary ahead of t. This makes
    // rangesToIgnore.contains(t) on line 171 describe the whole step.
    for (Range<Double> range : rangesToIgnore.asRanges()) {
      Double start = range.lowerEndpoint();
      Double end = range.upperEndpoint();
      if (t < start) {
        stopPoint = Math.min(start, stopPoint);
      } else if (t < end) {
        stopPoint = Math.min(end, stopPoint);
      }
    }
    // A step is clipped at now so that sup.used covers exactly the consumption before now.
    if (durationCrossesNow(t, stopPoint, now)) {
      stopPoint = now; // we want to stop here, because its super important to capture each
      // sup used before right now.
    }
    return stopPoint;
  }

  private boolean durationCrossesNow(double t, double stopPoint, double now) {
    return stopPoint > now && t < now;
  }

  private static double getUsedSup(int channels, double duration) {
    return channels * SUP_CONSUMPTION_PER_TIME_UNIT_PER_CHANNEL * duration;
  }

  private static double getTimeAtDepletion(double supLevel, int channels, double startTime) {
    // This is the time when the sup runs out at the current channel count. For example, 1.0 sup
    // with 2 channels lasts 0.5 × 31,536,000,000 = 15,768,000,000 ms past startTime.
    return startTime + (supLevel / (channels * SUP_CONSUMPTION_PER_TIME_UNIT_PER_CHANNEL));
  }
}
