/*
 * Maps one row of the vx_connection table to a JPA entity that is also passed around in code as a
 * plain value object. Each setter hands the old value, the new value and its Field constant to the
 * inherited modified hook before assigning, so changes are recorded per column; merge copies
 * selected fields from another instance through those same setters. The nested Field enum
 * describes each column by name, type, optionality and join flag, with getter and setter
 * references, so code working through DbField can read and write instances column by column.
 * Builder assembles instances with defaults for created and status, and the public constructor
 * rejects nulls for the required fields.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.serenity.types.ConnectionStatusEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 * Vx Connection Information Model
 *
 * This class represents the Vx Connection types Database table and DTO
 */

@Entity
@Table(name = "vx_connection")
@BatchSize(size = 555)
public class VxConnectionInfo extends EntityWithId {

    /**
     * Database key drawn from the named sequence, one value per insert because allocationSize is
     * 1; it is null on instances not yet given a key, which is why getVxConnectionId returns an
     * Optional.
     */
    @Id
    @SequenceGenerator(name = "vx_connection_vx_connection_id_seq", sequenceName = "vx_connection_vx_connection_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "vx_connection_vx_connection_id_seq")
    @Column(name = "vx_connection_id")
    private Long vxConnectionId;

    /**
     * Business identifier that equals and hashCode rely on; the public constructor requires it.
     */
    private String id;

    /**
     * Joda DateTime stored through DateTimeConverter; the constructor requires it and Builder
     * defaults it to the time the builder was created.
     */
    @Convert(converter = DateTimeConverter.class)
    private DateTime created;

    /**
     * Optional end time, stored through the same converter as created.
     */
    @Convert(converter = DateTimeConverter.class)
    private DateTime expiration;

    /**
     * Loaded eagerly with the owning row through organization_id, with up to 555 fetched per
     * batch; shadow() and merge() both leave this field out.
     */
    @BatchSize(size=555)
    @OneToOne(fetch=FetchType.EAGER)
    @JoinColumn(name="organization_id")
    private OrganizationInfo organization;

    /**
     * Stored through Converters.ConnectionStatusEnumConverter; Builder defaults it to DISABLED.
     */
    @Convert(converter = Converters.ConnectionStatusEnumConverter.class)
    private ConnectionStatusEnum status;

    @Column(name = "system_alias")
    private String systemAlias;

    @Column(name = "system_host")
    private String systemHost;

    @Column(name = "system_name")
    private String systemName;

    /**
     * Required by the constructor; masked in toString.
     */
    private String token;

    /**
     * Optional; masked in toString just like token.
     */
    @Column(name = "tunnel_password")
    private String tunnelPassword;

    /**
     * Boxed so that an absent port is null rather than 0, and getTunnelPort can report it as
     * empty.
     */
    @Column(name = "tunnel_port")
    private Integer tunnelPort;

    public VxConnectionInfo setVxConnectionId(final Long vxConnectionId) {
        // modified is called before the assignment so that it still sees the old value in the
        // field; if the two lines were swapped, it would get the new value as both old and new.
        // Every setter here keeps this order and returns this for chaining.
        modified(this.vxConnectionId, vxConnectionId, Field.VX_CONNECTION_ID);

        this.vxConnectionId = vxConnectionId;
        return this;
    }

    @Override
    public VxConnectionInfo setId(final String id) {
        // Overrides the base setter so that an id change is reported with Field.ID; setters make
        // no null checks, unlike the public constructor.
        modified(this.id, id, Field.ID);

        this.id = id;
        return this;
    }

    public VxConnectionInfo setCreated(final DateTime created) {
        modified(this.created, created, Field.CREATED);

        this.created = created;
        return this;
    }

    public VxConnectionInfo setExpiration(final DateTime expiration) {
        modified(this.expiration, expiration, Field.EXPIRATION);

        this.expiration = expiration;
        return this;
    }

    public VxConnectionInfo setOrganization(final OrganizationInfo organization) {
        modified(this.organization, organization, Field.ORGANIZATION);

        this.organization = organization;
        return this;
    }

    public VxConnectionInfo setStatus(final ConnectionStatusEnum status) {
        modified(this.status, status, Field.STATUS);

        this.status = status;
        return this;
    }

    public VxConnectionInfo setSystemAlias(final String systemAlias) {
        modified(this.systemAlias, systemAlias, Field.SYSTEM_ALIAS);

        this.systemAlias = systemAlias;
        return this;
    }

    public VxConnectionInfo setSystemHost(final String systemHost) {
        modified(this.systemHost, systemHost, Field.SYSTEM_HOST);

        this.systemHost = systemHost;
        return this;
    }

    public VxConnectionInfo setSystemName(final String systemName) {
        modified(this.systemName, systemName, Field.SYSTEM_NAME);

        this.systemName = systemName;
        return this;
    }

    public VxConnectionInfo setToken(final String token) {
        modified(this.token, token, Field.TOKEN);

        this.token = token;
        return this;
    }

    public VxConnectionInfo setTunnelPassword(final String tunnelPassword) {
        modified(this.tunnelPassword, tunnelPassword, Field.TUNNEL_PASSWORD);

        this.tunnelPassword = tunnelPassword;
        return this;
    }

    public VxConnectionInfo setTunnelPort(final Integer tunnelPort) {
        modified(this.tunnelPort, tunnelPort, Field.TUNNEL_PORT);

        this.tunnelPort = tunnelPort;
        return this;
    }

    /**
     * Used by JPA and by shadow(); it runs no null checks, so every field starts null, including
     * the ones the public constructor requires.
     */
    protected VxConnectionInfo() { }

    /**
     * Requires id, created, organization, status, systemHost, systemName and token; the other five
     * may be null, and they are exactly the Field constants whose optional flag is true. Fields
     * are assigned directly, so modified is never called during construction.
     */
    public VxConnectionInfo(final Long vxConnectionId,
                            final String id,
                            final DateTime created,
                            final DateTime expiration,
                            final OrganizationInfo organization,
                            final ConnectionStatusEnum status,
                            final String systemAlias,
                            final String systemHost,
                            final String systemName,
                            final String token,
                            final String tunnelPassword,
                            final Integer tunnelPort) {
        this.vxConnectionId = vxConnectionId;
        // checkNotNull throws NullPointerException with the given message. For example, a Builder
        // built without id(...) fails here with "id (String) is a required field", and the
        // half-filled object is never returned.
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.created = Preconditions.checkNotNull(created, "created (DateTime) is a required field");
        this.expiration = expiration;
        this.organization = Preconditions.checkNotNull(organization, "organization (OrganizationInfo) is a required field");
        this.status = Preconditions.checkNotNull(status, "status (ConnectionStatusEnum) is a required field");
        this.systemAlias = systemAlias;
        this.systemHost = Preconditions.checkNotNull(systemHost, "systemHost (String) is a required field");
        this.systemName = Preconditions.checkNotNull(systemName, "systemName (String) is a required field");
        this.token = Preconditions.checkNotNull(token, "token (String) is a required field");
        this.tunnelPassword = tunnelPassword;
        this.tunnelPort = tunnelPort;
    }

    /**
     * The getters that return Optional belong to the five fields flagged optional in Field; the
     * rest return the raw value.
     */
    public Optional<Long> getVxConnectionId() {
        return Optional.ofNullable(vxConnectionId);
    }

    @Override
    public String getId() {
        return id;
    }

    public DateTime getCreated() {
        return created;
    }

    public Optional<DateTime> getExpiration() {
        return Optional.ofNullable(expiration);
    }

    public OrganizationInfo getOrganization() {
        return organization;
    }

    public ConnectionStatusEnum getStatus() {
        return status;
    }

    public Optional<String> getSystemAlias() {
        return Optional.ofNullable(systemAlias);
    }

    public String getSystemHost() {
        return systemHost;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getToken() {
        return token;
    }

    public Optional<String> getTunnelPassword() {
        return Optional.ofNullable(tunnelPassword);
    }

    public Optional<Integer> getTunnelPort() {
        return Optional.ofNullable(tunnelPort);
    }

    /**
     * Each constant holds a property name, a Java type, an optional flag, a join flag, a getter
     * and a setter. For optional fields the accessor returns the Optional wrapper while the setter
     * takes the bare value. For example, EXPIRATION's accessor yields an Optional<DateTime> but
     * its setter expects a DateTime, so a value read through getAccessor must be unwrapped before
     * it is written back through getSetter.
     */
    public enum Field implements DbField<VxConnectionInfo>
    {
        VX_CONNECTION_ID("vxConnectionId", Long.class, true, false, VxConnectionInfo::getVxConnectionId, VxConnectionInfo::setVxConnectionId),
        ID("id", String.class, false, false, VxConnectionInfo::getId, VxConnectionInfo::setId),
        CREATED("created", DateTime.class, false, false, VxConnectionInfo::getCreated, VxConnectionInfo::setCreated),
        EXPIRATION("expiration", DateTime.class, true, false, VxConnectionInfo::getExpiration, VxConnectionInfo::setExpiration),
        ORGANIZATION("organization", OrganizationInfo.class, false, true, VxConnectionInfo::getOrganization, VxConnectionInfo::setOrganization),
        STATUS("status", ConnectionStatusEnum.class, false, false, VxConnectionInfo::getStatus, VxConnectionInfo::setStatus),
        SYSTEM_ALIAS("systemAlias", String.class, true, false, VxConnectionInfo::getSystemAlias, VxConnectionInfo::setSystemAlias),
        SYSTEM_HOST("systemHost", String.class, false, false, VxConnectionInfo::getSystemHost, VxConnectionInfo::setSystemHost),
        SYSTEM_NAME("systemName", String.class, false, false, VxConnectionInfo::getSystemName, VxConnectionInfo::setSystemName),
        TOKEN("token", String.class, false, false, VxConnectionInfo::getToken, VxConnectionInfo::setToken),
        TUNNEL_PASSWORD("tunnelPassword", String.class, true, false, VxConnectionInfo::getTunnelPassword, VxConnectionInfo::setTunnelPassword),
        TUNNEL_PORT("tunnelPort", Integer.class, true, false, VxConnectionInfo::getTunnelPort, VxConnectionInfo::setTunnelPort),
        ;

        private final String name;
        private final Class<?> type;
        private final Function<VxConnectionInfo, Object> accessor;
        private final BiConsumer<VxConnectionInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        <V> Field(final String name,
              final Class<?> type,
              final boolean optional,
              final boolean isJoin,
              final Function<VxConnectionInfo, Object> accessor,
              final BiConsumer<VxConnectionInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // Unchecked cast that erases V to Object; the value's type is not checked here, so
            // passing an object of the wrong class to getSetter().accept fails with
            // ClassCastException only when it is invoked.
            this.setter = (BiConsumer<VxConnectionInfo, Object>) setter;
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
        public Class<VxConnectionInfo> getEntityClass() {
            return VxConnectionInfo.class;
        }

        public Function<VxConnectionInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<VxConnectionInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * Its fields mirror the entity's; build() passes them to the public constructor, so
     * required-field checks happen at build time and not while values are being set.
     */
    public static class Builder
    {
        private Long vxConnectionId;
        private String id;
        /**
         * Evaluated when the Builder is constructed, not at build(); a builder made early and
         * built later keeps the earlier time.
         */
        private DateTime created = DateTime.now();
        private DateTime expiration;
        private OrganizationInfo organization;
        /**
         * Status used when none is given; passing null through status(...) makes build() fail.
         */
        private ConnectionStatusEnum status = ConnectionStatusEnum.DISABLED;
        private String systemAlias;
        private String systemHost;
        private String systemName;
        private String token;
        private String tunnelPassword;
        private Integer tunnelPort;

        public Builder() {
        }

        /**
         * Copies every field and unwraps the Optionals back to nulls; the organization object is
         * shared with the original, not duplicated. The original must not be null, because its
         * getters are called directly.
         */
        public Builder(final VxConnectionInfo original) {
            vxConnectionId = original.getVxConnectionId().orElse(null);
            id = original.getId();
            created = original.getCreated();
            expiration = original.getExpiration().orElse(null);
            organization = original.getOrganization();
            status = original.getStatus();
            systemAlias = original.getSystemAlias().orElse(null);
            systemHost = original.getSystemHost();
            systemName = original.getSystemName();
            token = original.getToken();
            tunnelPassword = original.getTunnelPassword().orElse(null);
            tunnelPort = original.getTunnelPort().orElse(null);
        }

        public Builder vxConnectionId(final Long vxConnectionId) {
            this.vxConnectionId = vxConnectionId;
            return this;
        }

        public Builder id(final String id) {
            this.id = id;
            return this;
        }

        public Builder created(final DateTime created) {
            this.created = created;
            return this;
        }

        public Builder expiration(final DateTime expiration) {
            this.expiration = expiration;
            return this;
        }

        public Builder organization(final OrganizationInfo organization) {
            this.organization = organization;
            return this;
        }

        public Builder status(final ConnectionStatusEnum status) {
            this.status = status;
            return this;
        }

        public Builder systemAlias(final String systemAlias) {
            this.systemAlias = systemAlias;
            return this;
        }

        public Builder systemHost(final String systemHost) {
            this.systemHost = systemHost;
            return this;
        }

        public Builder systemName(final String systemName) {
            this.systemName = systemName;
            return this;
        }

        public Builder token(final String token) {
            this.token = token;
            return this;
        }

        public Builder tunnelPassword(final String tunnelPassword) {
            this.tunnelPassword = tunnelPassword;
            return this;
        }

        public Builder tunnelPort(final Integer tunnelPort) {
            this.tunnelPort = tunnelPort;
            return this;
        }

        /**
         * Throws NullPointerException if id, organization, systemHost, systemName or token were
         * never set, or if created or status were set to null.
         */
        public VxConnectionInfo build() {
            return new VxConnectionInfo(vxConnectionId,
                                        id,
                                        created,
                                        expiration,
                                        organization,
                                        status,
                                        systemAlias,
                                        systemHost,
                                        systemName,
                                        token,
                                        tunnelPassword,
                                        tunnelPort);
        }
    }

    /**
     * Example: with token "abc" and tunnelPassword null, the output shows token=**** and has no
     * tunnelPassword entry at all, because omitNullValues drops null entries.
     */
    @Override
    public String toString() {
        // secrets are masked so they never end up in logs
        return MoreObjects.toStringHelper(VxConnectionInfo.class)
                .add("vxConnectionId", vxConnectionId)
                .add("id", id)
                .add("created", created)
                .add("expiration", expiration)
                .add("organization", organization)
                .add("status", status)
                .add("systemAlias", systemAlias)
                .add("systemHost", systemHost)
                .add("systemName", systemName)
                .add("token", token == null ? null : "****")
                .add("tunnelPassword", tunnelPassword == null ? null : "****")
                .add("tunnelPort", tunnelPort)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Same as new Builder(copy), so every field of copy becomes the builder's starting value.
     */
    public static Builder builder(final VxConnectionInfo copy) {
        return new Builder(copy);
    }

    /**
     * Identity is keyed on the database key, whereas equals and hashCode compare the string id; an
     * instance not yet given a key passes null to isEqualTo.
     */
    @Override
    public Operation<VxConnectionInfo> identity() {
        return Field.VX_CONNECTION_ID.isEqualTo(vxConnectionId);
    }

    @Override
    public VxConnectionInfo shadow() {
        // Built with the no-arg constructor and direct field writes, so no null checks run and
        // modified is never called. The database key and organization are left null, and every
        // other field is copied by reference.
        final VxConnectionInfo shadow = new VxConnectionInfo();

        shadow.vxConnectionId = null;
        shadow.id = this.id;
        shadow.created = this.created;
        shadow.expiration = this.expiration;
        shadow.organization = null;
        shadow.status = this.status;
        shadow.systemAlias = this.systemAlias;
        shadow.systemHost = this.systemHost;
        shadow.systemName = this.systemName;
        shadow.token = this.token;
        shadow.tunnelPassword = this.tunnelPassword;
        shadow.tunnelPort = this.tunnelPort;

        return shadow;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) { return true; }
        if (!(other instanceof VxConnectionInfo)) { return false; }
        final VxConnectionInfo that = (VxConnectionInfo) other;
        // Equality rests on id alone. Two instances with different vxConnectionId values but the
        // same id are equal, and so are two instances whose id is null.
        return Objects.equal(this.id, that.id);
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, so equal instances always get the same hash.
        return Objects.hashCode(id);
    }

    @Override
    public VxConnectionInfo merge(final EntityBase that) {
        // checkArgument throws IllegalArgumentException for null or for any other EntityBase
        // subtype, because instanceof is false for both.
        Preconditions.checkArgument(that instanceof VxConnectionInfo);

        return merge((VxConnectionInfo) that);
    }

    public VxConnectionInfo merge(final VxConnectionInfo that) {
        // EnumSet.allOf includes VX_CONNECTION_ID and ORGANIZATION, but the set-based merge has no
        // branch for either, so those two are never copied.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Each selected field is copied through its setter, so changes reach modified just as direct
     * setter calls do, and values, nulls included, are copied as they are. For example,
     * fieldsToMerge = {STATUS, TOKEN} updates only status and token and leaves every other field
     * as it was.
     */
    public VxConnectionInfo merge(final VxConnectionInfo that, final Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) {
            setId(that.id);
        }

        if (fieldsToMerge.contains(Field.CREATED)) {
            setCreated(that.created);
        }

        if (fieldsToMerge.contains(Field.EXPIRATION)) {
            setExpiration(that.expiration);
        }

        if (fieldsToMerge.contains(Field.STATUS)) {
            setStatus(that.status);
        }

        if (fieldsToMerge.contains(Field.SYSTEM_ALIAS)) {
            setSystemAlias(that.systemAlias);
        }

        if (fieldsToMerge.contains(Field.SYSTEM_HOST)) {
            setSystemHost(that.systemHost);
        }

        if (fieldsToMerge.contains(Field.SYSTEM_NAME)) {
            setSystemName(that.systemName);
        }

        if (fieldsToMerge.contains(Field.TOKEN)) {
            setToken(that.token);
        }

        if (fieldsToMerge.contains(Field.TUNNEL_PASSWORD)) {
            setTunnelPassword(that.tunnelPassword);
        }

        if (fieldsToMerge.contains(Field.TUNNEL_PORT)) {
            setTunnelPort(that.tunnelPort);
        }

        return this;
    }
}
