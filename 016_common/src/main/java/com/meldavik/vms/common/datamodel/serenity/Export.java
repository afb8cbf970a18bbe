/*
 * Describes one video export job: when it was initiated and possibly completed, its clips, output
 * format, identifier, progress, owner and status. The private Jackson constructor is the single
 * entry point, and Builder.build() feeds it the builder's fields, so the same null checks apply to
 * JSON input and to code-built instances. Required values (initiated, exportClips, format, id,
 * percentComplete, status) throw NullPointerException when missing, while completed, name, owner,
 * remaining and size are wrapped in Optional. Builder.copy unwraps an existing export's Optionals
 * back into nullable fields so an edited copy can be rebuilt through the same constructor.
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

import java.net.URI;

import org.joda.time.DateTime;

public class Export extends SerenityResource {

    /**
     * JSON property names used by the constructor, the getters and most toString labels, so the
     * three stay in step.
     */
    public static final class Fields {
        public static final String COMPLETED = "completed";
        public static final String INITIATED = "initiated";
        public static final String EXPORT_CLIPS = "export_clips";
        public static final String FORMAT = "format";
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String OWNER = "owner";
        public static final String PERCENT_COMPLETE = "percent_complete";
        public static final String REMAINING = "remaining";
        public static final String SIZE = "size";
        public static final String STATUS = "status";
    }

    /**
     * Absent unless a "completed" value was supplied; a null or missing value becomes
     * Optional.absent().
     */
    private final Optional<DateTime> completed;
    private final DateTime initiated;
    private final ImmutableList<ExportClip> exportClips;
    private final ExportFormatEnum format;
    private final String id;
    private final Optional<String> name;
    private final Optional<String> owner;
    /**
     * Progress as a boxed Double that must be present; the constructor imposes no range on its
     * value.
     */
    private final Double percentComplete;
    /**
     * Maps to the "remaining" property, which the getter exposes as time remaining in seconds.
     */
    private final Optional<Integer> remaining;
    private final Optional<Integer> size;
    private final ExportStatusEnum status;

    @JsonCreator
    private Export(@JsonProperty("etag") final String etag,
                   @JsonProperty(Fields.COMPLETED) final DateTime completed,
                   @JsonProperty(Fields.INITIATED) final DateTime initiated,
                   @JsonProperty(Fields.EXPORT_CLIPS) final ImmutableList<ExportClip> exportClips,
                   @JsonProperty(Fields.FORMAT) final ExportFormatEnum format,
                   @JsonProperty(Fields.ID) final String id,
                   @JsonProperty(Fields.NAME) final String name,
                   @JsonProperty(Fields.OWNER) final String owner,
                   @JsonProperty(Fields.PERCENT_COMPLETE) final Double percentComplete,
                   @JsonProperty(Fields.REMAINING) final Integer remaining,
                   @JsonProperty(Fields.SIZE) final Integer size,
                   @JsonProperty(Fields.STATUS) final ExportStatusEnum status,
                   @JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, URI> links) {
        // Links pass through the inherited checkLinks helper before the superclass stores them.
        super(ResourceTypeEnum.EXPORT, etag, checkLinks(links));
        // These checks run after super(...), so a missing required field fails construction with
        // NullPointerException; a builder lacking initiated, exportClips, format, id,
        // percentComplete or status fails in build().
        Preconditions.checkNotNull(initiated);
        Preconditions.checkNotNull(exportClips);
        Preconditions.checkNotNull(format);
        Preconditions.checkNotNull(id);
        Preconditions.checkNotNull(percentComplete);
        Preconditions.checkNotNull(status);
        // Optional.fromNullable turns a missing JSON property or an unset builder field into
        // absent instead of storing null.
        this.completed = Optional.fromNullable(completed);
        this.initiated = initiated;
        this.exportClips = exportClips;
        this.format = format;
        this.id = id;
        this.name = Optional.fromNullable(name);
        this.owner = Optional.fromNullable(owner);
        this.percentComplete = percentComplete;
        this.remaining = Optional.fromNullable(remaining);
        this.size = Optional.fromNullable(size);
        this.status = status;
    }

    @JsonProperty(Fields.COMPLETED)
    public Optional<DateTime> getCompleted() {
        return completed;
    }

    @JsonProperty(Fields.INITIATED)
    public DateTime getInitiated() {
        return initiated;
    }

    @JsonProperty(Fields.EXPORT_CLIPS)
    public ImmutableList<ExportClip> getExportClips() {
        return exportClips;
    }

    @JsonProperty(Fields.FORMAT)
    public ExportFormatEnum getFormat() {
        return format;
    }

    @JsonProperty(Fields.ID)
    public String getId() {
        return id;
    }

    @JsonProperty(Fields.NAME)
    public Optional<String> getName() {
        return name;
    }

    @JsonProperty(Fields.OWNER)
    public Optional<String> getOwner() {
        return owner;
    }

    @JsonProperty(Fields.PERCENT_COMPLETE)
    public Double getPercentComplete() {
        return percentComplete;
    }

    /**
     * The getter name differs from the "remaining" field and JSON key, but both refer to the same
     * value.
     */
    @JsonProperty(Fields.REMAINING)
    public Optional<Integer> getTimeRemainingInSecs() {
        return remaining;
    }

    @JsonProperty(Fields.SIZE)
    public Optional<Integer> getSize() {
        return size;
    }

    @JsonProperty(Fields.STATUS)
    public ExportStatusEnum getStatus() {
        return status;
    }

    /**
     * Compares every field plus the superclass state; Optional fields compare equal when both are
     * absent or both hold equal values.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Export)) {
            return false;
        }
        final Export rhs = (Export) other;
        return super.equals(other) &&
                        Objects.equal(completed, rhs.completed) &&
                        Objects.equal(initiated, rhs.initiated) &&
                        Objects.equal(exportClips, rhs.exportClips) &&
                        Objects.equal(format, rhs.format) &&
                        Objects.equal(id, rhs.id) &&
                        Objects.equal(name, rhs.name) &&
                        Objects.equal(owner, rhs.owner) &&
                        Objects.equal(percentComplete, rhs.percentComplete) &&
                        Objects.equal(remaining, rhs.remaining) &&
                        Objects.equal(size, rhs.size) &&
                        Objects.equal(status, rhs.status);
    }

    @Override
    public int hashCode() {
        // Adds the superclass hash to a hash of all eleven fields, the same set that equals
        // compares, so equal exports hash alike.
        return super.hashCode() + Objects.hashCode(completed, initiated, exportClips, format,
                id, name, owner, percentComplete, remaining,
                size, status);
    }

    /**
     * Builds on the superclass toStringHelper, labelling clips and progress with camelCase names
     * instead of the JSON keys.
     */
    @Override
    public String toString() {
        return toStringHelper()
                        .add(Fields.COMPLETED, completed)
                        .add(Fields.INITIATED, initiated)
                        .add("exportClips", exportClips)
                        .add(Fields.FORMAT, format)
                        .add(Fields.ID, id)
                        .add(Fields.NAME, name)
                        .add(Fields.OWNER, owner)
                        .add("percentComplete", percentComplete)
                        .add(Fields.REMAINING, remaining)
                        .add(Fields.SIZE, size)
                        .add(Fields.STATUS, status)
                        .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable, nullable staging area for an Export; nothing is validated until build() hands the
     * values to the constructor.
     */
    public static class Builder {

        /**
         * Only copy sets the etag, so an export built from scratch passes a null etag.
         */
        private String etag;
        private DateTime completed;
        private DateTime initiated;
        private ImmutableList<ExportClip> exportClips;
        private ExportFormatEnum format;
        private String id;
        private String name;
        private String owner;
        private Double percentComplete;
        private Integer remaining;
        private Integer size;
        private ExportStatusEnum status;
        private ImmutableMap<SerenityRelationEnum, URI> links;

        /**
         * Copies every field including etag and links, unwrapping Optionals with orNull so that
         * absent values stay absent after build(); the clip list is shared rather than copied, and
         * it is an ImmutableList.
         */
        public Builder copy(final Export rhs) {
            this.etag = rhs.etag;
            this.completed = rhs.completed.orNull();
            this.initiated = rhs.initiated;
            this.exportClips = rhs.exportClips;
            this.format = rhs.format;
            this.id = rhs.id;
            this.name = rhs.name.orNull();
            this.owner = rhs.owner.orNull();
            this.percentComplete = rhs.percentComplete;
            this.remaining = rhs.remaining.orNull();
            this.size = rhs.size.orNull();
            this.status = rhs.status;
            this.links = rhs.links.orNull();
            return this;
        }


        /**
         * Passes every builder field positionally to the constructor; neighbouring parameters
         * share types, for example name and owner are both String and remaining and size are both
         * Integer, so a swapped argument would still compile.
         */
        public Export build() {
            return new Export(this.etag, this.completed, this.initiated, this.exportClips, this.format, this.id,
                    this.name, this.owner, this.percentComplete, this.remaining, this.size, this.status, this.links);
        }

        /**
         * Converts the list to the relation-to-URI map the constructor takes; a null list throws
         * NullPointerException here.
         */
        public Builder links(final ImmutableList<SerenityLink> links) {
            this.links = SerenityResource.toMap(Preconditions.checkNotNull(links));
            return this;
        }

        public Builder completed(final DateTime completed) {
            this.completed = completed;
            return this;
        }

        public Builder initiated(final DateTime initiated) {
            this.initiated = initiated;
            return this;
        }

        public Builder exportClips(final ImmutableList<ExportClip> exportClips) {
            this.exportClips = exportClips;
            return this;
        }

        public Builder format(final ExportFormatEnum format) {
            this.format = format;
            return this;
        }

        public Builder id(final String id) {
            this.id = id;
            return this;
        }

        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        public Builder owner(final String owner) {
            this.owner = owner;
            return this;
        }

        /**
         * Required by the constructor, so build() throws NullPointerException if this is never
         * called with a non-null value.
         */
        public Builder percentCompleted(final Double percentCompleted) {
            this.percentComplete = percentCompleted;
            return this;
        }

        /**
         * Stored under the "remaining" property; pass null to leave it absent.
         */
        public Builder timeRemainingInSecs(final Integer remainingInSecs) {
            this.remaining = remainingInSecs;
            return this;
        }

        public Builder size(final Integer size) {
            this.size = size;
            return this;
        }

        public Builder status(final ExportStatusEnum status) {
            this.status = status;
            return this;
        }

    }

}
