package com.meldavik.camera.driver.meldavik;

import com.google.common.collect.Range;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Enumeration of Meldavik Camera Smart Compression Levels
 *
 * Each level has a name and a range. The name is the String description
 * of the level, and the range is the span of integer levels it covers
 * when the camera uses a 0-100 level scale.
 *
 */
public enum SmartCompressionLevelEnum {
    /**
     * The ranges together cover 0-100 with no gaps or overlaps, so every level on that scale maps
     * to exactly one constant.
     */
    OFF("Off", Range.closed(0,0)),
    LOW("Low", Range.closed(1,32)),
    MEDIUM("Medium", Range.closed(33,74)),
    HIGH("High", Range.closed(75,100));

    private final String name;
    private final Range<Integer> range;

    SmartCompressionLevelEnum(String name, Range<Integer> range) {
        this.name = name;
        this.range = range;
    }

    /**
     * used for Interpreting a setting value to this Enum
     *
     * @param stringValue the setting value to map to corresponding enum
     * @return an optional containing the enum field representing the provided stringValue
     */
    public static Optional<SmartCompressionLevelEnum> fromString(String stringValue) {
        return EnumUtil.toEnum(SmartCompressionLevelEnum.values(), stringValue);
    }

    /**
     * used for Interpreting a level to this Enum when int Range is 0-3
     *
     * @param intValue the level to map to corresponding enum
     * @return an optional containing the enum field representing the provided intValue
     */
    public static Optional<SmartCompressionLevelEnum> fromOneToThreeValue(int intValue) {
        // Lookup by integer relies on declaration order, since getValue returns the ordinal;
        // reordering the constants changes the 0-3 mapping.
        return EnumUtil.toEnum(SmartCompressionLevelEnum.class, intValue);
    }

    /**
     * used for Interpreting a level to this Enum when int Range is 0-100
     * i.e. Smart Compression Level Range
     *
     * @param intValue the level to map to corresponding enum
     * @return an optional containing the enum field whose range contains the provided intValue
     */
    public static Optional<SmartCompressionLevelEnum> fromOneToOneHundredValue(int intValue) {
        for (SmartCompressionLevelEnum levelEnum : SmartCompressionLevelEnum.values()) {
            if (levelEnum.getRange().contains(intValue)) return Optional.of(levelEnum);
        }

        return Optional.empty();
    }

    public static List<SmartCompressionLevelEnum> valuesAsList() {
        return Arrays.asList(SmartCompressionLevelEnum.values());
    }

    @Override
    public String toString() {
        // The display name is what settings store and compare, so it must stay in step with the
        // "Off" literal used when setting the level.
        return name;
    }

    public int getValue() {
        // The ordinal is the level sent to cameras on the 0-3 scale, so Off must stay first and
        // High last.
        return ordinal();
    }

    public Range<Integer> getRange() {
        return range;
    }

}
