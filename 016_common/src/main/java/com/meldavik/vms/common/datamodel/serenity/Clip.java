/*
 * Immutable description of one recorded clip: its data source, start and end times, event,
 * retention priority and type. Jackson builds it from JSON through the private constructor, and
 * Builder reaches the same constructor, so both paths run identical checks. The builder accepts
 * typed event and priority values but stores their string forms, which is what the resource holds
 * and serializes. Calling copy and then a few setters yields a modified clone, since every value,
 * including etag and links, is carried over.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.RetentionPriority;

import java.net.URI;

import org.joda.time.DateTime;

public class Clip extends SerenityResource
{
    /**
     * JSON property names shared by the constructor parameters and the getters, so reading and
     * writing use the same keys.
     */
    public static final class Field
    {
        public static final String DATA_SOURCE_ID = "data_source_id";
        public static final String DATA_SOURCE_NAME = "data_source_name";
        public static final String END_TIME = "end_time";
        public static final String EVENT = "event";
        public static final String PRIORITY = "priority";
        public static final String START_TIME = "start_time";
        public static final String TYPE = "type";
    }

    private final String dataSourceId;
    /**
     * The one optional field, held as absent rather than null so callers and equals never meet a
     * null here.
     */
    private final Optional<String> dataSourceName;
    private final DateTime endTime;
    private final String event;
    /**
     * Holds the string form of a priority, so any non-empty string supplied by JSON is accepted,
     * not only values produced from RetentionPriority.
     */
    private final String priority;
    private final DateTime startTime;
    private final String type;

    @JsonCreator
    private Clip(final @JsonProperty("etag") String etag,
                 final @JsonProperty(Field.DATA_SOURCE_ID) String dataSourceId,
                 final @JsonProperty(Field.DATA_SOURCE_NAME) String dataSourceName,
                 final @JsonProperty(Field.END_TIME) DateTime endTime,
                 final @JsonProperty(Field.EVENT) String event,
                 final @JsonProperty(Field.PRIORITY) String priority,
                 final @JsonProperty(Field.START_TIME) DateTime startTime,
                 final @JsonProperty(Field.TYPE) String type,
                 final @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links)
    {
        // Links pass through checkLinks before reaching the base resource, and the etag is handed
        // on as received from JSON or the builder.
        super(ResourceTypeEnum.CLIP, etag, checkLinks(links));
        // Each required string must be non-null (NullPointerException) and non-empty
        // (IllegalArgumentException). The checks run in this order, so a clip missing both
        // dataSourceId and type reports dataSourceId.
        Preconditions.checkArgument(!Preconditions.checkNotNull(dataSourceId).isEmpty());
        Preconditions.checkArgument(!Preconditions.checkNotNull(type).isEmpty());
        Preconditions.checkArgument(!Preconditions.checkNotNull(event).isEmpty());
        Preconditions.checkArgument(!Preconditions.checkNotNull(priority).isEmpty());

        this.dataSourceId = dataSourceId;
        this.event = event;
        this.type = type;
        this.priority = priority;
        // Both times are required, and a null in either throws NullPointerException before the
        // object is complete.
        this.startTime = Preconditions.checkNotNull(startTime);
        this.endTime = Preconditions.checkNotNull(endTime);
        // A null name becomes absent, and getDataSourceName returns that Optional rather than
        // null.
        this.dataSourceName = Optional.fromNullable(dataSourceName);
    }

    @JsonProperty(Field.DATA_SOURCE_ID)
    public String getDataSourceId()
    {
        return dataSourceId;
    }

    @JsonProperty(Field.DATA_SOURCE_NAME)
    public Optional<String> getDataSourceName()
    {
        return dataSourceName;
    }

    @JsonProperty(Field.END_TIME)
    public DateTime getEndTime()
    {
        return endTime;
    }

    @JsonProperty(Field.EVENT)
    public String getEvent()
    {
        return event;
    }

    @JsonProperty(Field.PRIORITY)
    public String getPriority()
    {
        return priority;
    }

    @JsonProperty(Field.START_TIME)
    public DateTime getStartTime()
    {
        return startTime;
    }

    @JsonProperty(Field.TYPE)
    public String getType()
    {
        return type;
    }

    @Override
    public String toString()
    {
        // Appends the clip's own values to the helper supplied by the base resource.
        return this.toStringHelper()
                .add("dataSourceId", dataSourceId)
                .add("dataSourceName", dataSourceName)
                .add("endTime", endTime)
                .add(Field.PRIORITY, priority)
                .add("startTime", startTime)
                .add(Field.EVENT, event)
                .add(Field.TYPE, type)
                .toString();
    }

    @Override
    public boolean equals(final Object other)
    {
        if (this == other)
        {
            return true;
        }

        if (!(other instanceof Clip))
        {
            return false;
        }

        final Clip that = (Clip) other;

        // Clips must match in the inherited resource state as well as in every field below; an
        // absent name equals only another absent name.
        return super.equals(other) &&
                Objects.equal(dataSourceId, that.dataSourceId) &&
                Objects.equal(dataSourceName, that.dataSourceName) &&
                Objects.equal(endTime, that.endTime) &&
                Objects.equal(event, that.event) &&
                Objects.equal(priority, that.priority) &&
                Objects.equal(startTime, that.startTime) &&
                Objects.equal(type, that.type);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same values equals compares and adds the inherited hash, so equal clips give
        // equal sums.
        return super.hashCode() +
                Objects.hashCode(dataSourceId,
                        dataSourceName,
                        endTime,
                        event,
                        priority,
                        startTime,
                        type);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Mutable, unvalidated holder whose values are checked only when build calls the private
     * constructor.
     */
    public static class Builder
    {
        /**
         * No setter assigns etag, so it stays null unless copy filled it.
         */
        private String etag;
        private String dataSourceId;
        private String dataSourceName;
        private DateTime endTime;
        private String event;
        private String priority;
        private DateTime startTime;
        private String type;
        private ImmutableMap<SerenityRelationEnum, URI> links;

        private Builder()
        {
        }

        public Clip build()
        {
            return new Clip(etag, dataSourceId, dataSourceName, endTime, event, priority, startTime, type, links);
        }

        /**
         * Carries every value over from an existing clip. Optionals are unwrapped with orNull, so
         * absent values go back in as null, the same form the constructor receives from JSON; a
         * null clip throws NullPointerException.
         */
        public Builder copy(final Clip clip)
        {
            this.etag = clip.etag;
            dataSourceId = clip.dataSourceId;
            dataSourceName = clip.dataSourceName.orNull();
            endTime = clip.endTime;
            event = clip.event;
            priority = clip.priority;
            startTime = clip.startTime;
            type = clip.type;
            links = clip.links.orNull();

            return this;
        }

        public Builder dataSourceId(final String dataSourceId)
        {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder dataSourceName(final String dataSourceName)
        {
            this.dataSourceName = dataSourceName;
            return this;
        }

        /**
         * Converts the link list into the relation-keyed map the constructor takes; a null list
         * throws NullPointerException here rather than at build.
         */
        public Builder links(final ImmutableList<SerenityLink> links)
        {
            this.links = SerenityResource.toMap(Preconditions.checkNotNull(links));
            return this;
        }

        public Builder endTime(final DateTime endTime)
        {
            this.endTime = endTime;
            return this;
        }

        /**
         * Stores the toString form of the record type, so a clip built here holds the same kind of
         * string as one read from JSON; null throws immediately.
         */
        public Builder event(final RecordType event)
        {
            this.event = Preconditions.checkNotNull(event).toString();
            return this;
        }

        /**
         * Same rule as event: a null priority throws at once, and only its string form is kept.
         */
        public Builder priority(final RetentionPriority priority)
        {
            this.priority = Preconditions.checkNotNull(priority).toString();
            return this;
        }

        public Builder startTime(final DateTime startTime)
        {
            this.startTime = startTime;
            return this;
        }

        public Builder type(final String type)
        {
            this.type = type;
            return this;
        }
    }
}

// EOF
