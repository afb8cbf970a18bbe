/*
 * Holds one line-counter setting as an immutable value that Jackson reads and writes as JSON. The
 * start and end points are required and checked when the object is made. The other six settings
 * may be null and are exposed as Optional. A mutable Builder collects values and hands them to the
 * same constructor Jackson uses, so both paths get the same checks. Equality and hash code cover
 * all eight fields, so two values with identical settings compare equal.
 */
package com.meldavik.vms.vxs.db.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.serenity.types.LineCounterTypeEnum;
import com.meldavik.vms.serenity.types.Point;

import java.util.Optional;

/**
 * Jackson writes a type name under the property "class" and uses it to choose the class when
 * reading; visible = true keeps that property available to the deserializer after the type is
 * resolved.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "class", visible = true)
public class ObjectLineCounterDbType {

    /**
     * JSON property names shared by the creator parameters and the getters, so reading and writing
     * use the same snake_case keys; renaming one changes the stored format in both directions.
     */
    private static final String END_POINT                = "end_point";
    private static final String EVENT_WINDOW_SECS        = "event_window_secs";
    private static final String EVENTS_ENABLED           = "events_enabled";
    private static final String LEFT_COUNT_LABEL         = "left_count_label";
    private static final String LINE_COUNTER_TYPE        = "line_counter_type";
    private static final String MAX_COUNT_THRESHOLD      = "max_count_threshold";
    private static final String RIGHT_COUNT_LABEL        = "right_count_label";
    private static final String START_POINT              = "start_point";

    /**
     * All fields are final and set only in the constructor; the six optional ones may hold null,
     * which the getters turn into an empty Optional.
     */
    private final Point endPoint;
    private final Integer eventWindowSecs;
    private final Boolean eventsEnabled;
    private final String leftCountLabel;
    private final LineCounterTypeEnum lineCounterType;
    private final Integer maxCountThreshold;
    private final String rightCountLabel;
    private final Point startPoint;

    /**
     * Jackson calls this creator with null for any optional key absent from the JSON; the Builder
     * calls it too, so the two required-point checks apply on both paths.
     */
    @JsonCreator
    public ObjectLineCounterDbType(@JsonProperty(value = END_POINT) Point endPoint,
                                   @JsonProperty(value = EVENT_WINDOW_SECS, required = false) Integer eventWindowSecs,
                                   @JsonProperty(value = EVENTS_ENABLED, required = false) Boolean eventsEnabled,
                                   @JsonProperty(value = LEFT_COUNT_LABEL, required = false) String leftCountLabel,
                                   @JsonProperty(value = LINE_COUNTER_TYPE, required = false) LineCounterTypeEnum lineCounterType,
                                   @JsonProperty(value = MAX_COUNT_THRESHOLD, required = false) Integer maxCountThreshold,
                                   @JsonProperty(value = RIGHT_COUNT_LABEL, required = false) String rightCountLabel,
                                   @JsonProperty(value = START_POINT) Point startPoint
    ) {
        // Throws NullPointerException when endPoint is null; this runs before the startPoint
        // check, so if both are missing the message names endPoint.
        Preconditions.checkNotNull(endPoint, "endPoint (Point) is a required field");
        this.endPoint = endPoint;
        this.eventWindowSecs = eventWindowSecs;
        this.eventsEnabled = eventsEnabled;
        this.leftCountLabel = leftCountLabel;
        this.lineCounterType = lineCounterType;
        this.maxCountThreshold = maxCountThreshold;
        this.rightCountLabel = rightCountLabel;
        Preconditions.checkNotNull(startPoint, "startPoint (Point) is a required field");
        this.startPoint = startPoint;
    }

    @JsonProperty(END_POINT)
    public Point getEndPoint() {
        return endPoint;
    }

    /**
     * NON_EMPTY omits the key when the Optional is empty, so an unset value is written as a
     * missing key, which the creator reads back as null.
     */
    @JsonProperty(EVENT_WINDOW_SECS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getEventWindowSecs() {
        return Optional.ofNullable(eventWindowSecs);
    }

    @JsonProperty(EVENTS_ENABLED)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> getEventsEnabled() {
        return Optional.ofNullable(eventsEnabled);
    }

    @JsonProperty(LEFT_COUNT_LABEL)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getLeftCountLabel() {
        return Optional.ofNullable(leftCountLabel);
    }

    @JsonProperty(LINE_COUNTER_TYPE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<LineCounterTypeEnum> getLineCounterType() {
        return Optional.ofNullable(lineCounterType);
    }

    @JsonProperty(MAX_COUNT_THRESHOLD)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getMaxCountThreshold() {
        return Optional.ofNullable(maxCountThreshold);
    }

    @JsonProperty(RIGHT_COUNT_LABEL)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getRightCountLabel() {
        return Optional.ofNullable(rightCountLabel);
    }

    @JsonProperty(START_POINT)
    public Point getStartPoint() {
        return startPoint;
    }


    /**
     * Mutable collector of the eight values with no checks of its own, so a missing start or end
     * point fails only when build() is called.
     */
    public static class Builder {
        private Point endPoint;
        private Integer eventWindowSecs;
        private Boolean eventsEnabled;
        private String leftCountLabel;
        private LineCounterTypeEnum lineCounterType;
        private Integer maxCountThreshold;
        private String rightCountLabel;
        private Point startPoint;


        public Builder() {
        }

        /**
         * Copies an existing value, unwrapping each Optional back to null, so rebuilding without
         * changes yields an object equal to the original.
         */
        public Builder(ObjectLineCounterDbType original) {
            this.endPoint = original.getEndPoint();
            this.eventWindowSecs = original.getEventWindowSecs().orElse(null);
            this.eventsEnabled = original.getEventsEnabled().orElse(null);
            this.leftCountLabel = original.getLeftCountLabel().orElse(null);
            this.lineCounterType = original.getLineCounterType().orElse(null);
            this.maxCountThreshold = original.getMaxCountThreshold().orElse(null);
            this.rightCountLabel = original.getRightCountLabel().orElse(null);
            this.startPoint = original.getStartPoint();
        }

        public Builder endPoint(Point endPoint) {
            this.endPoint = endPoint;
            return this;
        }

        public Builder eventWindowSecs(Integer eventWindowSecs) {
            this.eventWindowSecs = eventWindowSecs;
            return this;
        }

        public Builder eventsEnabled(Boolean eventsEnabled) {
            this.eventsEnabled = eventsEnabled;
            return this;
        }

        public Builder leftCountLabel(String leftCountLabel) {
            this.leftCountLabel = leftCountLabel;
            return this;
        }

        public Builder lineCounterType(LineCounterTypeEnum lineCounterType) {
            this.lineCounterType = lineCounterType;
            return this;
        }

        public Builder maxCountThreshold(Integer maxCountThreshold) {
            this.maxCountThreshold = maxCountThreshold;
            return this;
        }

        public Builder rightCountLabel(String rightCountLabel) {
            this.rightCountLabel = rightCountLabel;
            return this;
        }

        public Builder startPoint(Point startPoint) {
            this.startPoint = startPoint;
            return this;
        }


        /**
         * Passes the collected values, in the creator's parameter order, to the checked
         * constructor; a Builder lacking either point throws NullPointerException here.
         */
        public ObjectLineCounterDbType build() {
            return new ObjectLineCounterDbType(endPoint, eventWindowSecs, eventsEnabled, leftCountLabel, lineCounterType, maxCountThreshold, rightCountLabel, startPoint);
        }
    }


    /**
     * Compares all eight fields null-safely through Guava's Objects.equal; because the test uses
     * instanceof, a subclass instance can compare equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof ObjectLineCounterDbType))
            return false;

        ObjectLineCounterDbType that = (ObjectLineCounterDbType) other;
        return Objects.equal(this.endPoint, that.endPoint) &&
               Objects.equal(this.eventWindowSecs, that.eventWindowSecs) &&
               Objects.equal(this.eventsEnabled, that.eventsEnabled) &&
               Objects.equal(this.leftCountLabel, that.leftCountLabel) &&
               Objects.equal(this.rightCountLabel, that.rightCountLabel) &&
               Objects.equal(this.lineCounterType, that.lineCounterType) &&
               Objects.equal(this.maxCountThreshold, that.maxCountThreshold) &&
               Objects.equal(this.startPoint, that.startPoint);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal values share a hash code;
        // keep both lists in step when adding a field.
        return Objects.hashCode(this.endPoint, this.eventWindowSecs, this.eventsEnabled, this.leftCountLabel, this.rightCountLabel, this.lineCounterType, this.maxCountThreshold, this.startPoint);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ObjectLineCounterDbType copy) {
        return new Builder(copy);
    }
}
