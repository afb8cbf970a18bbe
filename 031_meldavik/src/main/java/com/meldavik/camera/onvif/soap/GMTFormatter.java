/*
 * Converts a fixed set of GMT offset labels into POSIX TZ strings, using an immutable table built
 * once at class load. formatGMT does an exact-key lookup and wraps the result in an Optional.
 */
package com.meldavik.camera.onvif.soap;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

public class GMTFormatter {
	/**
	 * Keys must match exactly, so variants such as GMT+05:30 or GMT+0 are absent and return empty.
	 */
	private static final Map<String, String> gmtFormattedList;

    static {
        ImmutableMap.Builder<String, String> gmtFormattedListBuilder = ImmutableMap.builder();
        // A zero offset uses the bare name GMT0 instead of a quoted name.
        gmtFormattedListBuilder.put("GMT", "GMT0");
		// Each value quotes the label in angle brackets, then gives the offset with its sign
		// flipped, because POSIX TZ counts hours west of Greenwich as positive. Fractions become
		// minutes: +0.5 gives -0:30, and +12.75 gives -12:45.
		gmtFormattedListBuilder.put("GMT+0.5", "<GMT+0.5>-0:30");
		gmtFormattedListBuilder.put("GMT+1", "<GMT+1>-1");
		gmtFormattedListBuilder.put("GMT+1.5", "<GMT+1.5>-1:30");
		gmtFormattedListBuilder.put("GMT+10", "<GMT+10>-10");
		gmtFormattedListBuilder.put("GMT+10.5", "<GMT+10.5>-10:30");
		gmtFormattedListBuilder.put("GMT+11", "<GMT+11>-11");
		gmtFormattedListBuilder.put("GMT+11.5", "<GMT+11.5>-11:30");
		gmtFormattedListBuilder.put("GMT+12", "<GMT+12>-12");
		gmtFormattedListBuilder.put("GMT+12.5", "<GMT+12.5>-12:30");
		gmtFormattedListBuilder.put("GMT+12.75", "<GMT+12.75>-12:45");
		gmtFormattedListBuilder.put("GMT+13", "<GMT+13>-13");
		gmtFormattedListBuilder.put("GMT+13.75", "<GMT+13.75>-13:45");
		gmtFormattedListBuilder.put("GMT+14", "<GMT+14>-14");
		gmtFormattedListBuilder.put("GMT+2", "<GMT+2>-2");
		gmtFormattedListBuilder.put("GMT+2.5", "<GMT+2.5>-2:30");
		gmtFormattedListBuilder.put("GMT+3", "<GMT+3>-3");
		gmtFormattedListBuilder.put("GMT+3.5", "<GMT+3.5>-3:30");
		gmtFormattedListBuilder.put("GMT+4", "<GMT+4>-4");
		gmtFormattedListBuilder.put("GMT+4.5", "<GMT+4.5>-4:30");
		gmtFormattedListBuilder.put("GMT+5", "<GMT+5>-5");
		gmtFormattedListBuilder.put("GMT+5.5", "<GMT+5.5>-5:30");
		gmtFormattedListBuilder.put("GMT+6", "<GMT+6>-6");
		gmtFormattedListBuilder.put("GMT+6.5", "<GMT+6.5>-6:30");
		gmtFormattedListBuilder.put("GMT+7", "<GMT+7>-7");
		gmtFormattedListBuilder.put("GMT+7.5", "<GMT+7.5>-7:30");
		gmtFormattedListBuilder.put("GMT+8", "<GMT+8>-8");
		gmtFormattedListBuilder.put("GMT+8.5", "<GMT+8.5>-8:30");
		gmtFormattedListBuilder.put("GMT+9", "<GMT+9>-9");
		gmtFormattedListBuilder.put("GMT+9.5", "<GMT+9.5>-9:30");
		// Labels west of Greenwich get an unsigned offset: GMT-8 maps to 8, meaning local time is
		// eight hours behind.
		gmtFormattedListBuilder.put("GMT-0.5", "<GMT-0.5>0:30");
		gmtFormattedListBuilder.put("GMT-1", "<GMT-1>1");
		gmtFormattedListBuilder.put("GMT-1.5", "<GMT-1.5>1:30");
		gmtFormattedListBuilder.put("GMT-10", "<GMT-10>10");
		gmtFormattedListBuilder.put("GMT-10.5", "<GMT-10.5>10:30");
		gmtFormattedListBuilder.put("GMT-11", "<GMT-11>11");
		gmtFormattedListBuilder.put("GMT-11.5", "<GMT-11.5>11:30");
		gmtFormattedListBuilder.put("GMT-12", "<GMT-12>12");
		gmtFormattedListBuilder.put("GMT-2", "<GMT-2>2");
		gmtFormattedListBuilder.put("GMT-2.5", "<GMT-2.5>2:30");
		gmtFormattedListBuilder.put("GMT-3", "<GMT-3>3");
		gmtFormattedListBuilder.put("GMT-3.5", "<GMT-3.5>3:30");
		gmtFormattedListBuilder.put("GMT-4", "<GMT-4>4");
		gmtFormattedListBuilder.put("GMT-4.5", "<GMT-4.5>4:30");
		gmtFormattedListBuilder.put("GMT-5", "<GMT-5>5");
		gmtFormattedListBuilder.put("GMT-5.5", "<GMT-5.5>5:30");
		gmtFormattedListBuilder.put("GMT-6", "<GMT-6>6");
		gmtFormattedListBuilder.put("GMT-6.5", "<GMT-6.5>6:30");
		gmtFormattedListBuilder.put("GMT-7", "<GMT-7>7");
		gmtFormattedListBuilder.put("GMT-7.5", "<GMT-7.5>7:30");
		gmtFormattedListBuilder.put("GMT-8", "<GMT-8>8");
		gmtFormattedListBuilder.put("GMT-8.5", "<GMT-8.5>8:30");
		gmtFormattedListBuilder.put("GMT-9", "<GMT-9>9");
		gmtFormattedListBuilder.put("GMT-9.5", "<GMT-9.5>9:30");
		
        // ImmutableMap.Builder rejects duplicate keys when it builds, so adding a label twice
        // makes class initialization fail.
        gmtFormattedList = gmtFormattedListBuilder.build();
    }
    
    private GMTFormatter() {
    }
    
    /**
     * Returns an empty Optional instead of null for any label not in the table, so callers must
     * handle the unsupported-zone case themselves.
     */
    public static Optional<String> formatGMT(String gmtTimeZone) {
    	return Optional.ofNullable(gmtFormattedList.get(gmtTimeZone));
    }
}
