/*
 * Maps one row of the vx_connection_config table to a JPA entity that holds a remote host, a
 * status with an optional reason, an optional token and an optional remote connection id. The
 * nested Field enum lists each persisted property with its name, type, nullability and a
 * getter/setter pair, so shared EntityBase code can read and write fields generically. Each setter
 * reports the old value, the new value and its Field to the inherited modified() before assigning.
 * New instances come from the public constructor or the Builder, and shadow(), merge() and
 * identity() let EntityBase callers copy, combine and look up rows.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.types.ConnectionStatusEnum;
import com.meldavik.vms.serenity.types.ConnectionStatusReasonEnum;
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

/**
 * Hibernate batch annotation: when these entities are fetched lazily, up to 555 of them can be
 * loaded in one batch.
 */
@BatchSize(size=555)
@Entity
@Table(name = "vx_connection_config")
public class VxConnectionConfigInfo extends EntityBase {


    /**
     * allocationSize = 1 means each new row takes the next sequence value on its own rather than
     * from a block held in memory.
     */
    @Id
    @SequenceGenerator(name="vx_connection_config_vx_connection_config_id_seq",
            sequenceName="vx_connection_config_vx_connection_config_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "vx_connection_config_vx_connection_config_id_seq")
    @Column(name = "vx_connection_config_id")
    private Long vxConnectionConfigId;

    @Column(name = "token")
    private String token;

    @Column(name = "status")
    @Convert(converter = Converters.ConnectionStatusEnumConverter.class)
    private ConnectionStatusEnum status;

    @Column(name = "status_reason")
    @Convert(converter = Converters.ConnectionStatusReasonEnumConverter.class)
    private ConnectionStatusReasonEnum statusReason;


    @Column(name = "remote_host")
    private String host;

    @Column(name="remote_vx_connection_id")
    private String remoteVxConnectionId;


    /**
     * Only STATUS and REMOTE_HOST are marked non-optional, which matches the two null checks in
     * the public constructor; every constant has isJoin false.
     */
    public enum Field implements DbField<VxConnectionConfigInfo> {

        VX_CONNECTION_CONFIG_ID("vxConnectionConfigId", Long.class, true, false,
                VxConnectionConfigInfo::getVxConnectionConfigId, VxConnectionConfigInfo::setVxConnectionConfigId),

        TOKEN("token", String.class, true, false,
                VxConnectionConfigInfo::getToken, VxConnectionConfigInfo::setToken),

        STATUS("status", ConnectionStatusEnum.class, false, false,
                VxConnectionConfigInfo::getStatus, VxConnectionConfigInfo::setStatus),

        STATUS_REASON("statusReason", ConnectionStatusReasonEnum.class, true, false,
                VxConnectionConfigInfo::getStatusReason, VxConnectionConfigInfo::setStatusReason),

        /**
         * The property name is "host", the Java field name, not the column name remote_host; the
         * same holds for every constant's first argument.
         */
        REMOTE_HOST("host", String.class, false, false,
                VxConnectionConfigInfo::getHost, VxConnectionConfigInfo::setHost),

        REMOTE_VX_CONNECTION_ID("remoteVxConnectionId", String.class, true, false,
                VxConnectionConfigInfo::getRemoteVxConnectionId, VxConnectionConfigInfo::setRemoteVxConnectionId);


        private final String                                         name;
        private final Class<?>                                       type;
        private final Function<VxConnectionConfigInfo, Object>       accessor;
        private final BiConsumer<VxConnectionConfigInfo, Object>     setter;
        private final boolean                                        optional;
        private final boolean                                        isJoin;

        /**
         * The setter is accepted with its own value type V and cast to an Object consumer, so
         * passing a value of the wrong type through getSetter() fails with a ClassCastException
         * only when it is applied.
         */
        @SuppressWarnings("unchecked")
        <V> Field(final String name, final Class<?> type, final boolean optional, boolean isJoin,
              final Function<VxConnectionConfigInfo, Object> accessor,
              final BiConsumer<VxConnectionConfigInfo, V> setter) {
            this.name     = name;
            this.type     = type;
            this.optional = optional;
            this.isJoin   = isJoin;
            this.accessor = accessor;
            this.setter   = (BiConsumer<VxConnectionConfigInfo, Object>) setter;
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
        public Class<VxConnectionConfigInfo> getEntityClass() {
            return VxConnectionConfigInfo.class;
        }

        public Function<VxConnectionConfigInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<VxConnectionConfigInfo, Object> getSetter() {
            return setter;
        }

    }



    /**
     * No-argument constructor for JPA and for shadow(); it skips the required-field checks, so
     * status and host stay null until they are set.
     */
    protected VxConnectionConfigInfo() { }

    public VxConnectionConfigInfo(final Long vxConnectionConfigId,
                                  final String token,
                                  final ConnectionStatusEnum status,
                                  final ConnectionStatusReasonEnum statusReason,
                                  final String host,
                                  final String remoteVxConnectionId) {

        this.vxConnectionConfigId = vxConnectionConfigId;
        this.token = token;
        // Preconditions.checkNotNull throws NullPointerException with this message when status is
        // null; the same applies to host three lines down.
        Preconditions.checkNotNull(status, "status (ConnectionStatusEnum) is a required field");
        this.status = status;
        this.statusReason = statusReason;
        Preconditions.checkNotNull(host, "host (String) is a required field");
        this.host = host;
        this.remoteVxConnectionId = remoteVxConnectionId;

    }

    /**
     * Nullable columns are returned wrapped in Optional, while status and host are returned as-is
     * because the constructor requires them.
     */
    public Optional<Long> getVxConnectionConfigId() {
        return Optional.ofNullable(this.vxConnectionConfigId);
    }

    public Optional<String> getToken() {
        return Optional.ofNullable(this.token);
    }

    public ConnectionStatusEnum getStatus() {
        return this.status;
    }

    public Optional<ConnectionStatusReasonEnum> getStatusReason() {
        return Optional.ofNullable(this.statusReason);
    }

    public String getHost() {
        return this.host;
    }

    public Optional<String> getRemoteVxConnectionId() {
        return Optional.ofNullable(this.remoteVxConnectionId);
    }





    /**
     * Setters do no null checks, so unlike the constructor setStatus(null) or setHost(null) is
     * accepted; each returns this for chaining.
     */
    public VxConnectionConfigInfo setVxConnectionConfigId(final Long vxConnectionConfigId) {
        modified(this.vxConnectionConfigId, vxConnectionConfigId,
                VxConnectionConfigInfo.Field.VX_CONNECTION_CONFIG_ID);
        this.vxConnectionConfigId = vxConnectionConfigId;
        return this;
    }

    public VxConnectionConfigInfo setToken(final String token) {
        modified(this.token, token,
                VxConnectionConfigInfo.Field.TOKEN);
        this.token = token;
        return this;
    }

    public VxConnectionConfigInfo setStatus(final ConnectionStatusEnum status) {
        modified(this.status, status,
                VxConnectionConfigInfo.Field.STATUS);
        this.status = status;
        return this;
    }

    public VxConnectionConfigInfo setStatusReason(final ConnectionStatusReasonEnum statusReason) {
        modified(this.statusReason, statusReason,
                VxConnectionConfigInfo.Field.STATUS_REASON);
        this.statusReason = statusReason;
        return this;
    }

    public VxConnectionConfigInfo setHost(final String host) {
        modified(this.host, host,
                VxConnectionConfigInfo.Field.REMOTE_HOST);
        this.host = host;
        return this;
    }

    public VxConnectionConfigInfo setRemoteVxConnectionId(final String remoteVxConnectionId) {
        modified(this.remoteVxConnectionId, remoteVxConnectionId,
                VxConnectionConfigInfo.Field.REMOTE_VX_CONNECTION_ID);
        this.remoteVxConnectionId = remoteVxConnectionId;
        return this;
    }


    /**
     * Defaults status to DISABLED and host to a fixed string, so builder().build() passes the
     * constructor's null checks; explicitly calling status(null) or host(null) makes build() throw
     * NullPointerException.
     */
    public static class Builder {
        private Long vxConnectionConfigId;
        private String token;
        private ConnectionStatusEnum status = ConnectionStatusEnum.DISABLED;
        private ConnectionStatusReasonEnum statusReason;
        private String host = "demo.cloud.example";
        private String remoteVxConnectionId;

        public Builder(  ) {}

        /**
         * Copies every field, turning each empty Optional back into null so the rebuilt entity has
         * the same nulls as the original.
         */
        public Builder(final VxConnectionConfigInfo original) {
            this.vxConnectionConfigId = original.getVxConnectionConfigId().orElse(null);
            this.token = original.getToken().orElse(null);
            this.status = original.getStatus();
            this.statusReason = original.getStatusReason().orElse(null);
            this.host = original.getHost();
            this.remoteVxConnectionId = original.getRemoteVxConnectionId().orElse(null);
        }


        public Builder vxConnectionConfigId(final Long vxConnectionConfigId) {
            this.vxConnectionConfigId = vxConnectionConfigId;
            return this;
        }

        public Builder token(final String token) {
            this.token = token;
            return this;
        }

        public Builder status(final ConnectionStatusEnum status) {
            this.status = status;
            return this;
        }

        public Builder statusReason(final ConnectionStatusReasonEnum statusReason) {
            this.statusReason = statusReason;
            return this;
        }

        public Builder host(final String host) {
            this.host = host;
            return this;
        }

        public Builder remoteVxConnectionId(final String remoteVxConnectionId) {
            this.remoteVxConnectionId = remoteVxConnectionId;
            return this;
        }


        /**
         * Goes through the public constructor, so the status and host checks run at build time,
         * not when the builder setters are called.
         */
        public VxConnectionConfigInfo build() {

            return new VxConnectionConfigInfo(vxConnectionConfigId,
                    token,
                    status,
                    statusReason,
                    host,
                    remoteVxConnectionId);
        }

    }

    @Override
    public boolean equals(final Object other) {

        if (this == other) {
            return true;
        }
        if (!(other instanceof VxConnectionConfigInfo)) {
            return false;
        }

        final VxConnectionConfigInfo that = (VxConnectionConfigInfo) other;

        // The generated id takes part in equality, so two rows with identical data but different
        // ids are not equal, and an unsaved entity with a null id differs from its saved copy.
        return Objects.equal(vxConnectionConfigId, that.vxConnectionConfigId) &&
                Objects.equal(token, that.token) &&
                Objects.equal(status, that.status) &&
                Objects.equal(statusReason, that.statusReason) &&
                Objects.equal(host, that.host) &&
                Objects.equal(remoteVxConnectionId, that.remoteVxConnectionId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                vxConnectionConfigId,
                token,
                status,
                statusReason,
                host,
                remoteVxConnectionId
        );
    }

    @Override
    public String toString() {

        // token is left out of the output, and omitNullValues() drops null fields; for example, an
        // entity with only status DISABLED and host h set prints
        // VxConnectionConfigInfo{status=DISABLED, host=h}.
        return MoreObjects.toStringHelper(VxConnectionConfigInfo.class)
                .add("vxConnectionConfigId", vxConnectionConfigId)
                .add("status", status)
                .add("statusReason", statusReason)
                .add("host", host)
                .add("remoteVxConnectionId", remoteVxConnectionId)
        .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(final VxConnectionConfigInfo copy) {
        return new Builder(copy);
    }


    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Operation<VxConnectionConfigInfo> identity() {
        // Builds an equality condition on the id column from the current id; the raw cast adapts
        // the result of isEqualTo to Operation of this entity type.
        return (Operation) VxConnectionConfigInfo.Field.VX_CONNECTION_CONFIG_ID.isEqualTo(vxConnectionConfigId);
    }

    /**
     * Returns a copy of every column except the id, which is left null, so saving it would produce
     * a new row with a new id.
     */
    @Override
    public VxConnectionConfigInfo shadow() {
        // Fields are written directly on an instance made with the no-arg constructor, so
        // modified() is never called while the copy is built.
        final VxConnectionConfigInfo shadow = new VxConnectionConfigInfo();
        shadow.vxConnectionConfigId = null;
        shadow.token = this.token;
        shadow.status = this.status;
        shadow.statusReason = this.statusReason;
        shadow.host = this.host;
        shadow.remoteVxConnectionId = this.remoteVxConnectionId;
        return shadow;
    }

    @Override
    public VxConnectionConfigInfo merge(final EntityBase that) {
        // Throws IllegalArgumentException when that is null or of another entity type, since
        // instanceof is false in both cases.
        Preconditions.checkArgument(that instanceof VxConnectionConfigInfo);
        return merge((VxConnectionConfigInfo) that);
    }


    /**
     * Merges every Field, but see the method below: the id is never copied even though
     * VX_CONNECTION_CONFIG_ID is in the set.
     */
    public VxConnectionConfigInfo merge(final VxConnectionConfigInfo that) {
        return merge(that, EnumSet.allOf(VxConnectionConfigInfo.Field.class));
    }

    /**
     * Copies only the chosen columns from that onto this entity and returns this; an empty set
     * leaves it unchanged, and EnumSet.of(Field.TOKEN) copies just the token.
     */
    public VxConnectionConfigInfo merge(final VxConnectionConfigInfo that, final Set<Field> fieldsToMerge) {

        if (fieldsToMerge.contains(Field.TOKEN)) {
            // Values are read directly from that's fields, so a null status or host on that is
            // copied through even though the constructor would reject it; going through the
            // setters makes each copy pass through modified().
            this.setToken(that.token);
        }
        if (fieldsToMerge.contains(Field.STATUS)) {
            this.setStatus(that.status);
        }
        if (fieldsToMerge.contains(Field.STATUS_REASON)) {
            this.setStatusReason(that.statusReason);
        }
        if (fieldsToMerge.contains(Field.REMOTE_HOST)) {
            this.setHost(that.host);
        }
        if (fieldsToMerge.contains(Field.REMOTE_VX_CONNECTION_ID)) {
            this.setRemoteVxConnectionId(that.remoteVxConnectionId);
        }

        return this;
    }

}
