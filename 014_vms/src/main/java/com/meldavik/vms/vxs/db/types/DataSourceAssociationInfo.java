/*
 * Maps one row of the data_source_association table, linking two DataSourceInfo rows through the
 * owner_data_source_id and target_data_source_id foreign keys. Instances come from the ORM through
 * the protected no-argument constructor, or from code through the public constructor or the
 * Builder, which both end in the same non-null checks. The nested Field enum describes each
 * persistent property by name, Java type, optional flag and accessor, so that generic query code
 * can reach them. identity() uses the DATA_SOURCE_ASSOCIATION_ID field to build the condition that
 * selects this row by its key.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Optional;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "data_source_association")
public class DataSourceAssociationInfo extends EntityBase {

    /**
     * Database key, taken from the named sequence when the row is inserted; allocationSize = 1
     * makes each insert draw one value, so this stays null until the entity is persisted.
     */
    @Id
    @SequenceGenerator(
            name = "data_source_association_data_source_association_id_seq",
            sequenceName = "data_source_association_data_source_association_id_seq",
            allocationSize = 1
    )
    @GeneratedValue(
            strategy = GenerationType.SEQUENCE,
            generator = "data_source_association_data_source_association_id_seq"
    )
    @Column(name = "data_source_association_id")
    private Long dataSourceAssociationId;

    /**
     * Eagerly loaded reference stored in owner_data_source_id, so the associated DataSourceInfo is
     * already populated when this entity is read.
     */
    @JoinColumn(name = "owner_data_source_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private DataSourceInfo video;

    /**
     * Eagerly loaded reference stored in target_data_source_id; like video, the constructor
     * requires it.
     */
    @JoinColumn(name = "target_data_source_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private DataSourceInfo audio;

    /**
     * Each constant's optional flag matches the constructor: only the key may be null, while video
     * and audio are checked with checkNotNull.
     */
    public enum Field implements DbField<DataSourceAssociationInfo> {
        DATA_SOURCE_ASSOCIATION_ID(
                "dataSourceAssociationId",
                Long.class,
                /* optional =  */true,
                DataSourceAssociationInfo::getDataSourceAssociationId
        ),
        VIDEO(
                "video",
                DataSourceInfo.class,
                /* optional =  */false,
                DataSourceAssociationInfo::getVideo
        ),
        AUDIO(
                "audio",
                DataSourceInfo.class,
                /* optional =  */false,
                DataSourceAssociationInfo::getAudio
        );

        private final String name;
        private final Class<?> type;
        private final Function<DataSourceAssociationInfo, Object> accessor;
        private final boolean optional;

        Field(String name, Class<?> type, boolean optional, Function<DataSourceAssociationInfo, Object> accessor) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.accessor = accessor;
        }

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
        public Class<DataSourceAssociationInfo> getEntityClass() {
            return DataSourceAssociationInfo.class;
        }

        public Function<DataSourceAssociationInfo, Object> getAccessor() {
            return accessor;
        }
    }

    protected DataSourceAssociationInfo() {
        // used by ORM
    }

    /**
     * The key may be null for a row that is not yet saved; a null video or audio throws
     * NullPointerException with the message given here.
     */
    public DataSourceAssociationInfo(Long dataSourceAssociationId, DataSourceInfo video, DataSourceInfo audio) {
        this.dataSourceAssociationId = dataSourceAssociationId;
        Preconditions.checkNotNull(video, "video (DataSourceInfo) is a required field");
        this.video = video;
        Preconditions.checkNotNull(audio, "audio (DataSourceInfo) is a required field");
        this.audio = audio;
    }

    /**
     * Wrapped in Optional because the key is null until a sequence value is assigned.
     */
    public Optional<Long> getDataSourceAssociationId() {
        return Optional.ofNullable(dataSourceAssociationId);
    }

    public DataSourceInfo getVideo() {
        return video;
    }

    public DataSourceInfo getAudio() {
        return audio;
    }

    /**
     * Setters assign directly and return this for chaining; they do not repeat the constructor's
     * null checks.
     */
    public DataSourceAssociationInfo setDataSourceAssociationId(Long dataSourceAssociationId) {
        this.dataSourceAssociationId = dataSourceAssociationId;
        return this;
    }

    public DataSourceAssociationInfo setVideo(DataSourceInfo video) {
        this.video = video;
        return this;
    }

    public DataSourceAssociationInfo setAudio(DataSourceInfo audio) {
        this.audio = audio;
        return this;
    }

    /**
     * Collects values without checking them; the checks run only when build() calls the
     * constructor.
     */
    public static class Builder {
        private Long dataSourceAssociationId;
        private DataSourceInfo video;
        private DataSourceInfo audio;

        public Builder() {
        }

        /**
         * Unwraps the Optional key back to null so that copying an unsaved entity keeps it
         * unsaved.
         */
        public Builder(DataSourceAssociationInfo original) {
            this.dataSourceAssociationId = original.getDataSourceAssociationId().orElse(null);
            this.video = original.getVideo();
            this.audio = original.getAudio();
        }

        public Builder dataSourceAssociationId(Long dataSourceAssociationId) {
            this.dataSourceAssociationId = dataSourceAssociationId;
            return this;
        }

        public Builder video(DataSourceInfo video) {
            this.video = video;
            return this;
        }

        public Builder audio(DataSourceInfo audio) {
            this.audio = audio;
            return this;
        }

        /**
         * Throws NullPointerException if video or audio was never set.
         */
        public DataSourceAssociationInfo build() {
            return new DataSourceAssociationInfo(
                    dataSourceAssociationId,
                    video,
                    audio
            );
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DataSourceAssociationInfo)) {
            return false;
        }

        DataSourceAssociationInfo that = (DataSourceAssociationInfo) other;

        // The key is part of equality, so an unsaved copy with a null key does not equal the saved
        // row with the same video and audio.
        return Objects.equal(this.dataSourceAssociationId, that.dataSourceAssociationId) &&
                Objects.equal(this.video, that.video) &&
                Objects.equal(this.audio, that.audio);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals; the hash therefore changes once the key is
        // assigned.
        return Objects.hashCode(dataSourceAssociationId, video, audio);
    }

    @Override
    public String toString() {
        // omitNullValues drops a null key, so an unsaved instance prints only its video and audio.
        return MoreObjects.toStringHelper(DataSourceAssociationInfo.class)
                .add("dataSourceAssociationId", dataSourceAssociationId)
                .add("video", video)
                .add("audio", audio)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(DataSourceAssociationInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<DataSourceAssociationInfo> identity() {
        // Passes the current key even when it is null, so the resulting condition reflects
        // whatever key this instance holds at the time of the call.
        return Field.DATA_SOURCE_ASSOCIATION_ID.isEqualTo(dataSourceAssociationId);
    }
}
