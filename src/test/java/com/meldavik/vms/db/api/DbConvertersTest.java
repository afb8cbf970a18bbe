package com.meldavik.vms.db.api;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Map;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The column converters entities store their values through (job 48): each value must read back as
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
