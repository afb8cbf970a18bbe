package com.meldavik.vms.db.api;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The column converters entities store their values through: each value must read back as
 * it was written.
 */
class DbConvertersTest {

    enum Color {
        RED("red"), UNKNOWN("unknown");

        private final String text;

        Color(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    static class ColorConverter extends EnumConverterBase<Color> {
        ColorConverter() {
            super(new EnumUtil<>(Color.values()), Color.UNKNOWN);
        }
    }

    @Test
    void flatMapKeepsNumberAndTextKeys() {
        FlatMapConverter converter = new FlatMapConverter();
        Map<Integer, Integer> snooze = ImmutableMap.of(1, 60, 2, 300);
        Map<String, String> links = ImmutableMap.of("self", "/devices/1");

        assertEquals(snooze, converter.convertToEntityAttribute(converter.convertToDatabaseColumn(snooze)));
        assertEquals(links, converter.convertToEntityAttribute(converter.convertToDatabaseColumn(links)));
        assertNull(converter.convertToEntityAttribute(converter.convertToDatabaseColumn(null)));
    }

    @Test
    void flatMapStoresEventTimesAsTheirText() {
        // An event's properties, e.g. a bookmark's time, as the REST API writes them.
        FlatMapConverter converter = new FlatMapConverter();
        Map<String, Object> bookmark = ImmutableMap.of("bookmark_id", "b1",
                "time", new DateTime(1500000000123L, DateTimeZone.UTC));

        assertEquals(ImmutableMap.of("bookmark_id", "b1", "time", "2017-07-14T02:40:00.123Z"),
                converter.convertToEntityAttribute(converter.convertToDatabaseColumn(bookmark)));
    }

    @Test
    void dateTimeKeepsTheInstant() {
        DateTimeConverter converter = new DateTimeConverter();
        DateTime time = new DateTime(1500000000123L);

        assertEquals(time.getMillis(), converter.convertToEntityAttribute(converter.convertToDatabaseColumn(time)).getMillis());
    }

    @Test
    void enumIsStoredAsItsTextAndUnknownTextFallsBack() {
        ColorConverter converter = new ColorConverter();

        assertEquals("red", converter.convertToDatabaseColumn(Color.RED));
        assertEquals(Color.RED, converter.convertToEntityAttribute("red"));
        assertEquals(Color.UNKNOWN, converter.convertToEntityAttribute("purple"));
    }
}
