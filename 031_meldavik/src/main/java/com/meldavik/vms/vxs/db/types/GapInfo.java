/*
 * JPA entity for one row of table "gap": a span of time, starting at a required start time and
 * possibly open-ended, tied lazily to a data source, with a reason, a free-form reason map and
 * gap-fill retry bookkeeping. The nested Field enum describes each property (name, type, optional
 * and join flags, getter and setter) through the DbField interface. Generic code can read and
 * write properties through it without knowing the class. Each setter and reason-map mutator calls
 * the inherited modified hook before changing state, and the merge methods go through those
 * setters. Builder collects values and hands them to the checking constructor. The patch section
 * supplies an identity match on gapId, a key-less shadow copy and field-by-field merging.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.FlatMapConverter;
import com.meldavik.vms.serenity.types.GapReasonEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 * A gap in the recorded DataSource.
 */
@Entity
@Table( name = "gap" )
@BatchSize( size = 555 )
public class GapInfo extends EntityBase {

    /**
     * Null until the sequence assigns a value on insert; allocationSize 1 means one sequence call
     * per new row.
     */
    @Id
    @SequenceGenerator( name = "gap_gap_id_seq", sequenceName = "gap_gap_id_seq", allocationSize = 1 )
    @GeneratedValue( strategy = GenerationType.SEQUENCE, generator = "gap_gap_id_seq" )
    @Column( name = "gap_id" )
    private Long gapId;

    /**
     * Lazily loaded; the batch size lets Hibernate initialise up to 555 pending data-source
     * proxies in one query.
     */
    @BatchSize( size = 555 )
    @JoinColumn( name = "data_source_id" )
    @ManyToOne( fetch = FetchType.LAZY )
    private DataSourceInfo dataSource;

    /**
     * Stored as the constant's name, so renaming a GapReasonEnum constant makes existing rows
     * unreadable.
     */
    @Enumerated( EnumType.STRING )
    private GapReasonEnum reason;

    /**
     * FlatMapConverter turns the whole map into the single reason_data column value, so entries
     * are persisted together, not as separate rows.
     */
    @Column( name = "reason_data" )
    @Convert( converter = FlatMapConverter.class )
    private Map<String, Object> reasonData;

    /**
     * DateTimeConverter maps the Joda DateTime to and from the column type; the same converter is
     * used for every time field here.
     */
    @Column( name = "start_time" )
    @Convert( converter = DateTimeConverter.class )
    private DateTime startTime;

    @Column( name = "end_time" )
    @Convert( converter = DateTimeConverter.class )
    private DateTime endTime;

    /**
     * Boxed so that null can mean "not set"; the getter exposes that as an empty Optional.
     */
    @Column( name = "remaining_gap_fill_attempts" )
    private Integer remainingGapFillAttempts;

    @Column( name = "last_gap_fill_attempt" )
    @Convert( converter = DateTimeConverter.class )
    private DateTime lastGapFillAttempt;


    /**
     * One constant per persisted property. Each carries the property name, the Java type, whether
     * it may be absent, whether it is an association, and getter and setter references, so generic
     * query and patch code can work on GapInfo by metadata.
     */
    public enum Field implements DbField< GapInfo > {

        /**
         * Optional because a new, unsaved gap has no id yet.
         */
        GAP_ID( "gapId", Long.class, true, false, GapInfo::getGapId, GapInfo::setGapId ),

        /**
         * The only constant flagged as a join, as it refers to another entity rather than a column
         * value.
         */
        DATA_SOURCE( "dataSource", DataSourceInfo.class, true, true, GapInfo::getDataSource,
                GapInfo::setDataSource ),

        REASON( "reason", GapReasonEnum.class, false, false, GapInfo::getReason, GapInfo::setReason ),

        /**
         * No setter is passed, so getSetter returns null for this field; the map is changed
         * through the add, remove, clear and setReasonData methods instead.
         */
        REASON_DATA( "reasonData", Map.class, false, false, GapInfo::getReasonData, null ),

        /**
         * Marked non-optional, matching the null check in the public constructor.
         */
        START_TIME( "startTime", DateTime.class, false, false, GapInfo::getStartTime, GapInfo::setStartTime ),

        END_TIME( "endTime", DateTime.class, true, false, GapInfo::getEndTime, GapInfo::setEndTime ),

        REMAINING_GAP_FILL_ATTEMPTS( "remainingGapFillAttempts", Integer.class, true, false,
                GapInfo::getRemainingGapFillAttempts, GapInfo::setRemainingGapFillAttempts ),

        LAST_GAP_FILL_ATTEMPT( "lastGapFillAttempt", DateTime.class, true, false, GapInfo::getLastGapFillAttempt,
                GapInfo::setLastGapFillAttempt );

        private final String name;

        private final Class< ? > type;

        /**
         * Returns whatever the getter returns, so for optional fields the value is an Optional
         * wrapping the column value, not the raw value.
         */
        private final Function< GapInfo, Object > accessor;

        private final BiConsumer< GapInfo, Object > setter;

        private final boolean optional;

        private final boolean isJoin;

        /**
         * The generic V lets typed method references such as setGapId(Long) be passed. They are
         * stored as Object-accepting consumers, so passing a value of the wrong type fails with
         * ClassCastException only when the setter runs.
         */
        @SuppressWarnings( "unchecked" )
        <V> Field( String name, Class< ? > type, boolean optional, boolean isJoin, Function< GapInfo,
                Object > accessor, BiConsumer< GapInfo, V > setter ) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = ( BiConsumer< GapInfo, Object > )setter;
        }


        @Override
        public String getName() {
            return name;
        }


        @Override
        public Class< ? > getType() {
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
        public Class< GapInfo > getEntityClass() {
            return GapInfo.class;
        }


        public Function< GapInfo, Object > getAccessor() {
            return accessor;
        }


        @Override
        public BiConsumer< GapInfo, Object > getSetter() {
            return setter;
        }
    }


    /**
     * For persistence providers.
     */
    protected GapInfo() {

    }


    /**
     * The reason, reasonData and startTime arguments must be non-null, or Preconditions throws
     * NullPointerException with the given message. The reasonData map is kept by reference, not
     * copied, and must be mutable for the add, remove and clear methods to work.
     */
    public GapInfo( final Long gapId,
                    final DataSourceInfo dataSource,
                    final GapReasonEnum reason,
                    final Map< String, Object > reasonData,
                    final DateTime startTime,
                    final DateTime endTime,
                    final Integer remainingGapFillAttempts,
                    final DateTime lastGapFillAttempt ) {
        this.gapId = gapId;
        this.dataSource = dataSource;

        Preconditions.checkNotNull( reason, "reason (GapReasonEnum) is a required field" );
        this.reason = reason;

        Preconditions.checkNotNull( reasonData, "reasonData (Map<String, Object>) is a required field" );
        this.reasonData = reasonData;

        Preconditions.checkNotNull( startTime, "startTime (DateTime) is a required field" );
        this.startTime = startTime;

        this.endTime = endTime;

        this.remainingGapFillAttempts = remainingGapFillAttempts;

        this.lastGapFillAttempt = lastGapFillAttempt;
    }


    /**
     * Nullable fields are wrapped in Optional; the required fields are returned directly.
     */
    public Optional< Long > getGapId() {
        return Optional.ofNullable( gapId );
    }


    public Optional< DataSourceInfo > getDataSource() {
        return Optional.ofNullable( dataSource );
    }


    public GapReasonEnum getReason() {
        return reason;
    }


    /**
     * Read-only view over the live map: it reflects later changes, but callers must use the
     * entity's mutators so each change passes through modified.
     */
    public Map< String, Object > getReasonData() {
        return Collections.unmodifiableMap( reasonData );
    }


    public DateTime getStartTime() {
        return startTime;
    }


    public Optional< DateTime > getEndTime() {
        return Optional.ofNullable( endTime );
    }


    public Optional< Integer > getRemainingGapFillAttempts() {
        return Optional.ofNullable( remainingGapFillAttempts );
    }


    public Optional< DateTime > getLastGapFillAttempt() {
        return Optional.ofNullable( lastGapFillAttempt );
    }


    /**
     * Each setter reports the old and new value to modified before assigning and returns this for
     * chaining. No null check is done here, unlike in the constructor.
     */
    public GapInfo setGapId( Long gapId ) {
        modified( this.gapId, gapId, Field.GAP_ID );
        this.gapId = gapId;
        return this;
    }


    public GapInfo setDataSource( DataSourceInfo dataSource ) {
        modified( this.dataSource, dataSource, Field.DATA_SOURCE );
        this.dataSource = dataSource;
        return this;
    }


    public GapInfo setReason( GapReasonEnum reason ) {
        modified( this.reason, reason, Field.REASON );
        this.reason = reason;
        return this;
    }


    /**
     * Only the field is reported, because the map is changed in place and there is no separate old
     * value to compare.
     */
    public GapInfo addReasonData( String k, Object v ) {
        modified( Field.REASON_DATA );
        this.reasonData.put( k, v );
        return this;
    }


    /**
     * Copies every entry of the argument into the current map, overwriting equal keys.
     */
    public GapInfo addReasonData( Map< String, Object > reasonData ) {
        modified( Field.REASON_DATA );
        this.reasonData.putAll( reasonData );
        return this;
    }


    public GapInfo removeReasonData( String reasonData ) {
        modified( Field.REASON_DATA );
        this.reasonData.remove( reasonData );
        return this;
    }


    public GapInfo clearReasonData() {
        modified( Field.REASON_DATA );
        this.reasonData.clear();
        return this;
    }


    /**
     * Replaces the map reference itself; later in-place mutations then act on the caller's map.
     */
    public GapInfo setReasonData( Map< String, Object > reasonData ) {
        modified( this.reasonData, reasonData, Field.REASON_DATA );
        this.reasonData = reasonData;
        return this;
    }


    public GapInfo setStartTime( DateTime startTime ) {
        modified( this.startTime, startTime, Field.START_TIME );
        this.startTime = startTime;
        return this;
    }


    public GapInfo setEndTime( DateTime endTime ) {
        modified( this.endTime, endTime, Field.END_TIME );
        this.endTime = endTime;
        return this;
    }


    public GapInfo setRemainingGapFillAttempts( Integer remainingGapFillAttempts ) {
        modified( this.remainingGapFillAttempts, remainingGapFillAttempts, Field.REMAINING_GAP_FILL_ATTEMPTS );
        this.remainingGapFillAttempts = remainingGapFillAttempts;
        return this;
    }


    public GapInfo setLastGapFillAttempt( DateTime lastGapFillAttempt ) {
        modified( this.lastGapFillAttempt, lastGapFillAttempt, Field.LAST_GAP_FILL_ATTEMPT );
        this.lastGapFillAttempt = lastGapFillAttempt;
        return this;
    }


    /**
     * Mutable staging area for a new GapInfo; reasonData starts as an empty HashMap so entries can
     * be added before build.
     */
    public static class Builder {

        private Long gapId;

        private DataSourceInfo dataSource;

        private GapReasonEnum reason;

        private Map< String, Object > reasonData = new HashMap<>();

        private DateTime startTime;

        private DateTime endTime;

        private Integer remainingGapFillAttempts;

        private DateTime lastGapFillAttempt;


        public Builder() {
        }


        /**
         * Unwraps the Optionals back to nulls and copies the reason entries into the builder's own
         * map, so builder edits do not change the original entity's map.
         */
        public Builder( GapInfo original ) {
            this.gapId = original.getGapId().orElse( null );
            this.dataSource = original.getDataSource().orElse( null );
            this.reason = original.getReason();
            this.addReasonData( original.getReasonData() );
            this.startTime = original.getStartTime();
            this.endTime = original.getEndTime().orElse( null );
            this.remainingGapFillAttempts = original.getRemainingGapFillAttempts().orElse( null );
            this.lastGapFillAttempt = original.getLastGapFillAttempt().orElse( null );
        }


        public Builder gapId( Long gapId ) {
            this.gapId = gapId;
            return this;
        }


        public Builder dataSource( DataSourceInfo dataSource ) {
            this.dataSource = dataSource;
            return this;
        }


        public Builder reason( GapReasonEnum reason ) {
            this.reason = reason;
            return this;
        }


        public Builder addReasonData( String k, Object v ) {
            reasonData.put( k, v );
            return this;
        }


        public Builder addReasonData( Map< String, Object > reasonData ) {
            this.reasonData.putAll( reasonData );
            return this;
        }


        public Builder removeReasonData( String reasonData ) {
            this.reasonData.remove( reasonData );
            return this;
        }


        public Builder clearReasonData() {
            this.reasonData.clear();
            return this;
        }


        public Builder startTime( DateTime startTime ) {
            this.startTime = startTime;
            return this;
        }


        public Builder endTime( DateTime endTime ) {
            this.endTime = endTime;
            return this;
        }


        public Builder remainingGapFillAttempts( Integer remainingGapFillAttempts ) {
            this.remainingGapFillAttempts = remainingGapFillAttempts;
            return this;
        }


        public Builder lastGapFillAttempt( DateTime lastGapFillAttempt ) {
            this.lastGapFillAttempt = lastGapFillAttempt;
            return this;
        }


        /**
         * Delegates validation to the constructor: throws NullPointerException if reason or
         * startTime was never set.
         */
        public GapInfo build() {
            return new GapInfo( gapId, dataSource, reason, reasonData, startTime, endTime,
                    remainingGapFillAttempts, lastGapFillAttempt );
        }
    }


    /**
     * Compares every persisted property except dataSource, so two gaps that differ only in data
     * source are equal, and the lazy association is not touched.
     */
    @Override
    public boolean equals( Object other ) {
        if ( this == other ) {
            return true;
        }

        if ( ! ( other instanceof GapInfo ) ) {
            return false;
        }

        GapInfo that = ( GapInfo )other;

        return Objects.equal( gapId, that.gapId )
                && Objects.equal( reason, that.reason )
                && Objects.equal( reasonData, that.reasonData )
                && Objects.equal( startTime, that.startTime )
                && Objects.equal( endTime, that.endTime )
                && Objects.equal( remainingGapFillAttempts, that.remainingGapFillAttempts )
                && Objects.equal( lastGapFillAttempt, that.lastGapFillAttempt );
    }


    /**
     * Uses the same fields as equals, keeping equal objects' hashes equal.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode( gapId, reason, reasonData, startTime, endTime, remainingGapFillAttempts,
                lastGapFillAttempt );
    }


    /**
     * Leaves out dataSource, and omitNullValues drops unset fields, so a new gap prints without
     * gapId.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper( GapInfo.class ).add( "gapId", gapId ).add( "reason", reason )
                .add( "reasonData", reasonData ).add( "startTime", startTime ).add( "endTime", endTime )
                .add( "remainingGapFillAttempts", remainingGapFillAttempts )
                .add( "lastGapFillAttempt", lastGapFillAttempt ).omitNullValues().toString();
    }


    public static Builder builder() {
        return new Builder();
    }


    /**
     * Starts a builder pre-filled from the given gap; see the copying Builder constructor.
     */
    public static Builder builder( GapInfo copy ) {
        return new Builder( copy );
    }


    // -------------------------------- Patch related -------------------------------------------------------

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    @Override
    public Operation< GapInfo > identity() {
        // Builds a match on the GAP_ID field equal to this gap's id; the raw cast adapts the
        // result of isEqualTo to Operation<GapInfo>.
        return ( Operation )Field.GAP_ID.isEqualTo( gapId );
    }


    @Override
    public GapInfo shadow() {
        // Copy without the id and data source. Fields are assigned directly, so no modified calls
        // are made, and reasonData is the same map object, so in-place edits on either instance
        // show in both.
        GapInfo shadow = new GapInfo();
        shadow.gapId = null;
        shadow.dataSource = null;
        shadow.reason = reason;
        shadow.reasonData = reasonData;
        shadow.startTime = startTime;
        shadow.endTime = endTime;
        shadow.remainingGapFillAttempts = remainingGapFillAttempts;
        shadow.lastGapFillAttempt = lastGapFillAttempt;
        return shadow;
    }


    @Override
    public GapInfo merge( final EntityBase that ) {
        // Rejects any other entity type, and null, with IllegalArgumentException.
        Preconditions.checkArgument( that instanceof GapInfo );
        return merge( ( GapInfo )that );
    }


    public GapInfo merge( final GapInfo that ) {
        // Passes every Field, but GAP_ID and DATA_SOURCE have no branch in the three-argument
        // merge, so id and data source are never copied.
        return merge( that, EnumSet.allOf( Field.class ) );
    }


    /**
     * Copies only the listed fields from that, through the setters so each copy is reported to
     * modified. Example: with {END_TIME, REASON}, reason and endTime are replaced and everything
     * else is kept; reasonData, when listed, is taken as the same map object.
     */
    public GapInfo merge( final GapInfo that, final Set< Field > fieldsToMerge ) {
        if ( fieldsToMerge.contains( Field.REASON ) ) {
            setReason( that.reason );
        }

        if ( fieldsToMerge.contains( Field.REASON_DATA ) ) {
            setReasonData( that.reasonData );
        }

        if ( fieldsToMerge.contains( Field.START_TIME ) ) {
            setStartTime( that.startTime );
        }

        if ( fieldsToMerge.contains( Field.END_TIME ) ) {
            setEndTime( that.endTime );
        }

        if ( fieldsToMerge.contains( Field.REMAINING_GAP_FILL_ATTEMPTS ) ) {
            setRemainingGapFillAttempts( that.remainingGapFillAttempts );
        }

        if ( fieldsToMerge.contains( Field.LAST_GAP_FILL_ATTEMPT ) ) {
            setLastGapFillAttempt( that.lastGapFillAttempt );
        }

        return this;
    }
}
