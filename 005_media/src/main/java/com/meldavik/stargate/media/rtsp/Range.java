package com.meldavik.stargate.media.rtsp;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

/**
 * An RTSP Range header value (RFC 2326 section 12.29): "npt=", "smpte=" or "clock=" followed by a
 * start, a '-' and an optional end, for example "clock=20150301T120000.000Z-". Only clock ranges
 * carry absolute times; npt and smpte ranges are kept as given.
 */
public final class Range {

    public enum RangeType {
        NPT("npt"), SMPTE("smpte"), CLOCK("clock");

        private final String token;

        RangeType(String token) {
            this.token = token;
        }

        static RangeType fromToken(String token) {
            for (RangeType type : values()) {
                if (type.token.equals(token)) {
                    return type;
                }
            }
            throw new IllegalArgumentException(String.format("Unknown range type '%s'", token));
        }
    }

    /**
     * Written times always carry milliseconds; read times may have any fraction or none.
     */
    private static final DateTimeFormatter CLOCK_PRINTER =
            DateTimeFormat.forPattern("yyyyMMdd'T'HHmmss.SSS'Z'").withZoneUTC();
    private static final DateTimeFormatter CLOCK_PARSER = new DateTimeFormatterBuilder()
            .appendPattern("yyyyMMdd'T'HHmmss")
            .appendOptional(new DateTimeFormatterBuilder().appendLiteral('.').appendFractionOfSecond(1, 9).toParser())
            .appendLiteral('Z')
            .toFormatter().withZoneUTC();

    private final RangeType rangeType;
    private final String start;
    private final Optional<String> end;

    private Range(RangeType rangeType, String start, Optional<String> end) {
        this.rangeType = rangeType;
        this.start = start;
        this.end = end;
    }

    /**
     * Parses a Range header value. A ";time=" parameter after the range is ignored. Throws
     * IllegalArgumentException for an unknown type, a missing '-', or a clock time that is not in
     * the form YYYYMMDDThhmmss[.fraction]Z.
     */
    public static Range fromString(String value) {
        checkNotNull(value);
        String range = value.split(";", 2)[0].trim();
        int eq = range.indexOf('=');
        checkArgument(eq > 0, "Range '%s' has no type", value);
        RangeType type = RangeType.fromToken(range.substring(0, eq).trim().toLowerCase(Locale.ROOT));

        String times = range.substring(eq + 1).trim();
        int dash = times.indexOf('-');
        checkArgument(dash >= 0, "Range '%s' has no '-'", value);
        String startPart = times.substring(0, dash).trim();
        String endPart = times.substring(dash + 1).trim();
        Optional<String> endOpt = endPart.isEmpty() ? Optional.empty() : Optional.of(endPart);

        if (type == RangeType.CLOCK) {
            // a clock range must open with a start time; both times must parse
            checkArgument(!startPart.isEmpty(), "Clock range '%s' has no start", value);
            parseClockTime(startPart);
            endOpt.ifPresent(Range::parseClockTime);
        } else {
            checkArgument(!startPart.isEmpty() || endOpt.isPresent(), "Range '%s' has no times", value);
        }
        return new Range(type, startPart, endOpt);
    }

    public static Range fromStartTime(DateTime start) {
        checkNotNull(start);
        return new Range(RangeType.CLOCK, CLOCK_PRINTER.print(start), Optional.empty());
    }

    public static Range fromStartTime(Calendar start) {
        checkNotNull(start);
        return fromStartTime(new DateTime(start.getTimeInMillis()));
    }

    /**
     * The order of start and end is not checked.
     */
    public static Range fromParts(DateTime start, DateTime end) {
        checkNotNull(start);
        checkNotNull(end);
        return new Range(RangeType.CLOCK, CLOCK_PRINTER.print(start), Optional.of(CLOCK_PRINTER.print(end)));
    }

    public RangeType getRangeType() {
        return rangeType;
    }

    /**
     * The start time in UTC; throws IllegalStateException for an npt or smpte range.
     */
    public DateTime startTimeAsDateTime() {
        checkState(rangeType == RangeType.CLOCK, "Only clock ranges carry absolute times");
        return parseClockTime(start);
    }

    public Optional<DateTime> endTimeAsDateTime() {
        checkState(rangeType == RangeType.CLOCK, "Only clock ranges carry absolute times");
        return end.map(Range::parseClockTime);
    }

    public Calendar startTimeAsCalendar() throws ParseException {
        return toCalendar(start);
    }

    public Optional<Calendar> endTimeAsCalendar() throws ParseException {
        return end.isPresent() ? Optional.of(toCalendar(end.get())) : Optional.empty();
    }

    private Calendar toCalendar(String time) throws ParseException {
        if (rangeType != RangeType.CLOCK) {
            throw new ParseException(String.format("A %s range has no absolute time", rangeType.token), 0);
        }
        return parseClockTime(time).toGregorianCalendar();
    }

    private static DateTime parseClockTime(String time) {
        return CLOCK_PARSER.parseDateTime(time);
    }

    /**
     * The header form, which fromString reads back.
     */
    @Override
    public String toString() {
        return String.format("%s=%s-%s", rangeType.token, start, end.orElse(""));
    }
}
