/*
 * Holds a device's clock reading as an immutable value: a required source and UTC time, a
 * daylight-saving flag, and an optional local time, time-zone continent and region, which the
 * getters expose as Optional. Instances come from the public constructor or from Builder, which
 * starts the zone fields at "Greenwich" and "GMT". builder(copy) seeds a Builder from an existing
 * instance so one field can be changed before building a new value. equals, hashCode and toString
 * all cover the same six fields.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.time.LocalDateTime;
import java.util.Optional;

public class SystemDateTime {
    private final DateTimeSource dateTimeSource;
    private final boolean isOnDaylightSavings;

    private final LocalDateTime utcDateTime;
    private final LocalDateTime localDateTime;
    private final String timeZoneContinent;
    private final String timeZoneRegion;

    /**
     * Only dateTimeSource and utcDateTime can make construction fail with NullPointerException;
     * localDateTime and both zone strings may be null here, which is why their getters wrap them
     * in Optional.
     */
    public SystemDateTime(final DateTimeSource dateTimeSource, final boolean isOnDaylightSavings, final LocalDateTime utcDateTime, final LocalDateTime localDateTime,
                          final String timeZoneContinent, final String timeZoneRegion) {
        Preconditions.checkNotNull(dateTimeSource, "dateTimeSource (DateTimeSource) is a required field");
        this.dateTimeSource = dateTimeSource;

        Preconditions.checkNotNull(isOnDaylightSavings, "isOnDaylightSavings (boolean) is a required field");
        this.isOnDaylightSavings = isOnDaylightSavings;

        Preconditions.checkNotNull(utcDateTime, "utcDateTime (LocalDateTime) is a required field");
        this.utcDateTime = utcDateTime;

        this.localDateTime = localDateTime;

        this.timeZoneContinent = timeZoneContinent;
        this.timeZoneRegion = timeZoneRegion;
    }

    public DateTimeSource getDateTimeSource() {
        return dateTimeSource;
    }

    public boolean getIsOnDaylightSavings() {
        return isOnDaylightSavings;
    }

    public LocalDateTime getUtcDateTime() {
        return utcDateTime;
    }

    /**
     * Empty when null reached the constructor, e.g. from a Builder whose localDateTime was never
     * set.
     */
    public Optional<LocalDateTime> getLocalDateTime() {
        return Optional.ofNullable(localDateTime);
    }

    public Optional<String> getTimeZoneContinent() {
        return Optional.ofNullable(timeZoneContinent);
    }

    public Optional<String> getTimeZoneRegion() {
        return Optional.ofNullable(timeZoneRegion);
    }

    public static class Builder {
        private DateTimeSource dateTimeSource;
        private boolean isOnDaylightSavings;
        private LocalDateTime utcDateTime;
        private LocalDateTime localDateTime;
        /**
         * With these defaults, builder().dateTimeSource(s).utcDateTime(t).build() yields continent
         * "Greenwich", region "GMT", an empty local time and isOnDaylightSavings false.
         */
        private String timeZoneContinent = "Greenwich";
        private String timeZoneRegion = "GMT";

        public Builder() {}

        /**
         * Unwraps the Optionals back to raw fields, and a missing zone becomes the same defaults
         * as a fresh Builder, so copying an instance constructed directly with null zones gives
         * one that reports "Greenwich"/"GMT" and is not equal to the original.
         */
        public Builder(final SystemDateTime original) {
            this.dateTimeSource = original.getDateTimeSource();
            this.isOnDaylightSavings = original.getIsOnDaylightSavings();
            this.utcDateTime = original.getUtcDateTime();
            this.localDateTime = original.getLocalDateTime().orElse(null);
            this.timeZoneContinent = original.getTimeZoneContinent().orElse("Greenwich");
            this.timeZoneRegion = original.getTimeZoneRegion().orElse("GMT");
        }

        public Builder dateTimeSource(final DateTimeSource dateTimeSource) {
            this.dateTimeSource = dateTimeSource;
            return this;
        }

        public Builder isOnDaylightSavings(final boolean isOnDaylightSavings) {
            this.isOnDaylightSavings = isOnDaylightSavings;
            return this;
        }

        public Builder utcDateTime(final LocalDateTime utcDateTime) {
            this.utcDateTime = utcDateTime;
            return this;
        }

        public Builder localDateTime(final LocalDateTime localDateTime) {
            this.localDateTime = localDateTime;
            return this;
        }

        public Builder timeZoneContinent(final String timeZoneContinent) {
            this.timeZoneContinent = timeZoneContinent;
            return this;
        }

        public Builder timeZoneRegion(final String timeZoneRegion) {
            this.timeZoneRegion = timeZoneRegion;
            return this;
        }

        /**
         * The required-field checks run only here, through the constructor, so a Builder missing
         * the source or UTC time fails at build rather than in a setter.
         */
        public SystemDateTime build() {
            return new SystemDateTime(dateTimeSource, isOnDaylightSavings, utcDateTime, localDateTime, timeZoneContinent, timeZoneRegion);
        }
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof SystemDateTime)) {
            return false;
        }

        final SystemDateTime that = (SystemDateTime) other;
        // Compares the raw fields, so a null zone and the "Greenwich" default count as different
        // values.
        return Objects.equal(dateTimeSource, that.dateTimeSource) &&
                Objects.equal(isOnDaylightSavings, that.isOnDaylightSavings) &&
                Objects.equal(utcDateTime, that.utcDateTime) &&
                Objects.equal(localDateTime, that.localDateTime) &&
                Objects.equal(timeZoneContinent, that.timeZoneContinent) &&
                Objects.equal(timeZoneRegion, that.timeZoneRegion);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(dateTimeSource, isOnDaylightSavings, utcDateTime, localDateTime, timeZoneContinent, timeZoneRegion);
    }

    @Override
    public String toString() {
        // omitNullValues drops an absent local time or zone from the text instead of printing
        // null.
        return MoreObjects.toStringHelper(SystemDateTime.class)
                .add("dateTimeSource", dateTimeSource)
                .add("isOnDaylightSavings", isOnDaylightSavings)
                .add("utcDateTime", utcDateTime)
                .add("localDateTime", localDateTime)
                .add("timeZoneContinent", timeZoneContinent)
                .add("timeZoneRegion", timeZoneRegion)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A null copy fails with NullPointerException on the first getter call in the Builder
     * constructor.
     */
    public static Builder builder(final SystemDateTime copy) {
        return new Builder(copy);
    }
}
