package com.meldavik.vms.util;

import com.google.common.base.Preconditions;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * All results are UTC except fromJava8, whose DateTime is in the JVM default zone.
 */
public final class DateTimeUtil {

  private static final long MINUTES_IN_HOUR = 60;

  /**
   * The start of the epoch (1970-01-01T00:00:00Z): a time before every recorded one.
   */
  public static final DateTime ZERO = new DateTime(0L, DateTimeZone.UTC);
  
  /**
   * The UTC zone keeps the printed clock in step with the literal GMT suffix, whatever zone the
   * argument carries.
   */
  private static final DateTimeFormatter RFC_1123_FMT = 
      DateTimeFormat.forPattern("E, dd MMM YYYY HH:mm:ss 'GMT'").withZoneUTC();

  private static final DateTimeFormatter RFC_850_FMT = 
      DateTimeFormat.forPattern("EEEE, dd-MMM-YY HH:mm:ss 'GMT'").withZoneUTC();

  private static final DateTimeFormatter ASCTIME_FMT = 
      DateTimeFormat.forPattern("E MMM d HH:mm:ss YYYY").withZoneUTC();
  
	private DateTimeUtil() {
	}

	public static Instant toJava8Instant(DateTime dateTime) {
		return Instant.ofEpochMilli(dateTime.getMillis());
	}

	public static DateTime fromJava8(OffsetDateTime dateTime) {
		return fromJava8(dateTime.toInstant());
	}

	public static DateTime fromJava8(Instant dateTime) {
		// Sub-millisecond nanos are truncated.
		return new DateTime(dateTime.toEpochMilli());
	}

	public static DateTime now() {
		return DateTime.now().withZone(DateTimeZone.UTC);
	}

	public static DateTime getDateTime(Object value) {
	  return new DateTime(value, DateTimeZone.UTC);
  }
	
	public static DateTime greater(DateTime one, DateTime two) {
    // When both are equal, one is returned.
    return one.compareTo(two) < 0 ? two : one;
  }

  public static DateTime lesser(DateTime one, DateTime two) {
    return one.compareTo(two) > 0 ? two : one;
  }
	
	public static String nowAsISO8601String() {
		// TODO: this is not an appropriate method for this to be in the DateTimeUtil
		//       class since it is a formatter and not an actual time calculation.
		//       It would be much better to keep all the different formatters
		//       together. 
		return ISODateTimeFormat.basicDateTime().print(now());
	}

	/**
	 * The time in ISO 8601 form in GMT, for example "2020-05-01T13:45:00.000Z", as the
	 * serenity API takes it in query parameters.
	 */
	public static String dateTimeAsISO8601GMTString(DateTime dateTime) {
		return ISODateTimeFormat.dateTime().withZoneUTC().print(dateTime);
	}

	public static String nowAsUnixTimeString() {
		// Whole seconds, truncated.
		return Long.toString(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
	}

	public static String nowAsMilliseconds() {
		return Long.toString(System.currentTimeMillis());
	}

  public static String getGMTOffset(DateTime time) {
    Preconditions.checkNotNull(time);

    // This uses the JVM default zone, not the zone carried by time. For example, -19800000 ms
    // gives "GMT-05:30".
    int offset = DateTimeZone.getDefault().getOffset(time.getMillis());

    long hours = TimeUnit.MILLISECONDS.toHours(Math.abs(offset));
    long minutes = TimeUnit.MILLISECONDS.toMinutes(Math.abs(offset)) % MINUTES_IN_HOUR;

    return String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", hours, minutes);
    
  }
  
  /**
   * Formats the given time as an RFC 1123 date header in GMT.
   */
  public static String writeDateHeader(DateTime time) {
    
    return RFC_1123_FMT.print(time);
    
  }

  /**
   * Parses a date header in asctime, RFC 1123 or RFC 850 format, chosen by
   * the position of the first space.
   */
  public static DateTime parseDateHeader(String header) {
    
    int spIdx = header.indexOf(' ');
    switch (spIdx) {
    case 3: // asctime
      // Three-letter day names put asctime's first space at index 3. A single-digit day is padded
      // with an extra space, so the double space is collapsed to fit the "d" pattern.
      return ASCTIME_FMT.parseDateTime(header.replace("  ", " "));
    case 4: // RFC 1123
      // The comma after the day name moves the first space to index 4.
      return RFC_1123_FMT.parseDateTime(header);
    default: // RFC 850
      // Full day names, and headers with no space at all (index -1), land here. Text that fits
      // none of the patterns throws IllegalArgumentException from the parser.
      return RFC_850_FMT.parseDateTime(header);
    }
    
  }

  
}
