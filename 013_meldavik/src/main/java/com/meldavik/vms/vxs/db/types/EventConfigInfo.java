package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 * The system's event limits, one row: how many events are kept, and for how many days local and aggregated events are kept.
 */
@Entity
@Table(name = "event_config")
@BatchSize(size = 555)
public class EventConfigInfo extends EntityBase {

    public enum Field implements DbField<EventConfigInfo> {
        EVENT_CONFIG_ID("eventConfigId", Long.class, true, false, EventConfigInfo::getEventConfigId, EventConfigInfo::setEventConfigId),
        MAX_EVENTS("maxEvents", Integer.class, false, false, EventConfigInfo::getMaxEvents, EventConfigInfo::setMaxEvents),
        LOCAL_EVENT_LIMIT("localEventLimit", Integer.class, false, false, EventConfigInfo::getLocalEventLimit, EventConfigInfo::setLocalEventLimit),
        AGGREGATED_EVENT_LIMIT("aggregatedEventLimit", Integer.class, false, false, EventConfigInfo::getAggregatedEventLimit, EventConfigInfo::setAggregatedEventLimit),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, EventConfigInfo::getLastModified, EventConfigInfo::setLastModified);

        private final String name;
        private final Class<?> type;
        private final Function<EventConfigInfo, Object> accessor;
        private final BiConsumer<EventConfigInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        @SuppressWarnings("unchecked")
        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                  Function<EventConfigInfo, Object> accessor, BiConsumer<EventConfigInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<EventConfigInfo, Object>) setter;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        @Override
        public boolean isOptional() {
            return optional;
        }

        @Override
        public boolean isJoin() {
            return isJoin;
        }

        @Override
        public Class<EventConfigInfo> getEntityClass() {
            return EventConfigInfo.class;
        }

        public Function<EventConfigInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<EventConfigInfo, Object> getSetter() {
            return setter;
        }
    }

    @Id
    @SequenceGenerator(name = "event_config_event_config_id_seq", sequenceName = "event_config_event_config_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "event_config_event_config_id_seq")
    @Column(name = "event_config_id")
    private Long eventConfigId;

    @Column(name = "max_events")
    private Integer maxEvents;

    @Column(name = "local_event_limit")
    private Integer localEventLimit;

    @Column(name = "aggregated_event_limit")
    private Integer aggregatedEventLimit;

    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    protected EventConfigInfo() {
    }

    /**
     * maxEvents, localEventLimit, aggregatedEventLimit, lastModified are required.
     */
    public EventConfigInfo(Long eventConfigId, Integer maxEvents, Integer localEventLimit, Integer aggregatedEventLimit, DateTime lastModified) {
        this.eventConfigId = eventConfigId;
        this.maxEvents = Preconditions.checkNotNull(maxEvents, "maxEvents (Integer) is a required field");
        this.localEventLimit = Preconditions.checkNotNull(localEventLimit, "localEventLimit (Integer) is a required field");
        this.aggregatedEventLimit = Preconditions.checkNotNull(aggregatedEventLimit, "aggregatedEventLimit (Integer) is a required field");
        this.lastModified = Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
    }

    public Optional<Long> getEventConfigId() {
        return Optional.ofNullable(eventConfigId);
    }

    public Integer getMaxEvents() {
        return maxEvents;
    }

    public Integer getLocalEventLimit() {
        return localEventLimit;
    }

    public Integer getAggregatedEventLimit() {
        return aggregatedEventLimit;
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    public EventConfigInfo setEventConfigId(Long eventConfigId) {
        modified(this.eventConfigId, eventConfigId, Field.EVENT_CONFIG_ID);
        this.eventConfigId = eventConfigId;
        return this;
    }

    public EventConfigInfo setMaxEvents(Integer maxEvents) {
        modified(this.maxEvents, maxEvents, Field.MAX_EVENTS);
        this.maxEvents = maxEvents;
        return this;
    }

    public EventConfigInfo setLocalEventLimit(Integer localEventLimit) {
        modified(this.localEventLimit, localEventLimit, Field.LOCAL_EVENT_LIMIT);
        this.localEventLimit = localEventLimit;
        return this;
    }

    public EventConfigInfo setAggregatedEventLimit(Integer aggregatedEventLimit) {
        modified(this.aggregatedEventLimit, aggregatedEventLimit, Field.AGGREGATED_EVENT_LIMIT);
        this.aggregatedEventLimit = aggregatedEventLimit;
        return this;
    }

    @Override
    public EventConfigInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    public static class Builder {
        private Long eventConfigId;
        private Integer maxEvents;
        private Integer localEventLimit;
        private Integer aggregatedEventLimit;
        private DateTime lastModified = DateTime.now();

        public Builder() {
        }

        public Builder(EventConfigInfo original) {
            this.eventConfigId = original.getEventConfigId().orElse(null);
            this.maxEvents = original.getMaxEvents();
            this.localEventLimit = original.getLocalEventLimit();
            this.aggregatedEventLimit = original.getAggregatedEventLimit();
            this.lastModified = original.getLastModified();
        }

        public Builder eventConfigId(Long eventConfigId) {
            this.eventConfigId = eventConfigId;
            return this;
        }

        public Builder maxEvents(Integer maxEvents) {
            this.maxEvents = maxEvents;
            return this;
        }

        public Builder localEventLimit(Integer localEventLimit) {
            this.localEventLimit = localEventLimit;
            return this;
        }

        public Builder aggregatedEventLimit(Integer aggregatedEventLimit) {
            this.aggregatedEventLimit = aggregatedEventLimit;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public EventConfigInfo build() {
            return new EventConfigInfo(eventConfigId, maxEvents, localEventLimit, aggregatedEventLimit, lastModified);
        }
    }

    /**
     * Relations are left out, so comparing loads nothing lazy.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EventConfigInfo)) {
            return false;
        }
        EventConfigInfo that = (EventConfigInfo) other;
        return Objects.equal(this.eventConfigId, that.eventConfigId) &&
                Objects.equal(this.maxEvents, that.maxEvents) &&
                Objects.equal(this.localEventLimit, that.localEventLimit) &&
                Objects.equal(this.aggregatedEventLimit, that.aggregatedEventLimit) &&
                Objects.equal(this.lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(eventConfigId, maxEvents, localEventLimit, aggregatedEventLimit, lastModified);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(EventConfigInfo.class)
                .add("eventConfigId", eventConfigId)
                .add("maxEvents", maxEvents)
                .add("localEventLimit", localEventLimit)
                .add("aggregatedEventLimit", aggregatedEventLimit)
                .add("lastModified", lastModified)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(EventConfigInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<EventConfigInfo> identity() {
        return Field.EVENT_CONFIG_ID.isEqualTo(eventConfigId);
    }

    /**
     * A detached copy of the columns, without key or relations.
     */
    @Override
    public EventConfigInfo shadow() {
        EventConfigInfo shadow = new EventConfigInfo();
        shadow.maxEvents = this.maxEvents;
        shadow.localEventLimit = this.localEventLimit;
        shadow.aggregatedEventLimit = this.aggregatedEventLimit;
        shadow.lastModified = this.lastModified;
        return shadow;
    }

    @Override
    public EventConfigInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof EventConfigInfo);
        return merge((EventConfigInfo) that);
    }

    public EventConfigInfo merge(EventConfigInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the columns named; the key and relations are never merged.
     */
    public EventConfigInfo merge(EventConfigInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.MAX_EVENTS)) {
            this.setMaxEvents(that.maxEvents);
        }
        if (fieldsToMerge.contains(Field.LOCAL_EVENT_LIMIT)) {
            this.setLocalEventLimit(that.localEventLimit);
        }
        if (fieldsToMerge.contains(Field.AGGREGATED_EVENT_LIMIT)) {
            this.setAggregatedEventLimit(that.aggregatedEventLimit);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            this.setLastModified(that.lastModified);
        }
        return this;
    }
}
