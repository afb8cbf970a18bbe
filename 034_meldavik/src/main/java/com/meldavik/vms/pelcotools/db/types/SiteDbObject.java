/*
 * Maps one row of the site table to a mutable entity whose site_id key is drawn from a database
 * sequence, and describes each column through the nested Field enum so generic code can read,
 * write and name columns by constant. Objects come either from the Builder, whose build() runs the
 * public constructor's null checks, or from the protected no-argument constructor used by
 * Hibernate and by shadow(). Every setter hands the old value, the new value and its Field to the
 * inherited modified method before assigning. shadow() copies everything except the key, and
 * merge() copies chosen columns from another site through those same setters, so merged changes
 * are reported as well.
 */
package com.meldavik.vms.pelcotools.db.types;

import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.pelcotools.grpc.Site;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.network.Host;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

@Entity
@Table(name = "site")
@BatchSize(size = 555)
public class SiteDbObject extends EntityWithId {
    /**
     * siteId may be null, as on shadow copies and on built objects whose builder never set it, so
     * getSiteId wraps it in an Optional; allocationSize 1 makes each new key one draw from the
     * sequence.
     */
    @Id
    @SequenceGenerator(name = "site_site_id_seq", sequenceName = "site_site_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "site_site_id_seq")
    @Column(name = "site_id")
    private Long siteId;

    /**
     * A string identifier separate from the numeric key: the constructor requires it, and the
     * Builder fills it with a random UUID string unless id() is called.
     */
    private String id;

    private String alias;

    private Host host;

    @Column(name = "system_id")
    private String systemId;

    private String password;

    private Integer port;

    @Enumerated(EnumType.STRING)
    private Site.State state;

    @Enumerated(EnumType.STRING)
    private Site.Type type;

    @Column(name = "username")
    private String userName;

    /**
     * The column default of false matches the Builder's default, and the constructor rejects null,
     * so objects built in code always carry a value here.
     */
    @Column(name = "warn_invalid_cert", columnDefinition = "boolean default false")
    private Boolean warnInvalidCert;

    @Column(name = "server_version")
    private String serverVersion;

    /**
     * Each constant pairs a property name with its Java type, an optional flag, a join flag and
     * getter and setter references. The optional flag is true for exactly SITE_ID, SYSTEM_ID and
     * SERVER_VERSION, the three values the constructor lets be null; for those three the accessor
     * returns an Optional rather than the raw value, while the setter still takes the raw value.
     * isJoin is false for every constant here.
     */
    public enum Field implements DbField<SiteDbObject> {
        SITE_ID("siteId", Long.class, true, false, SiteDbObject::getSiteId, SiteDbObject::setSiteId),

        ID("id", String.class, false, false, SiteDbObject::getId, SiteDbObject::setId),

        ALIAS("alias", String.class, false, false, SiteDbObject::getAlias, SiteDbObject::setAlias),

        HOST("host", Host.class, false, false, SiteDbObject::getHost, SiteDbObject::setHost),

        SYSTEM_ID("systemId", String.class, true, false, SiteDbObject::getSystemId, SiteDbObject::setSystemId),

        PASSWORD("password", String.class, false, false, SiteDbObject::getPassword, SiteDbObject::setPassword),

        PORT("port", Integer.class, false, false, SiteDbObject::getPort, SiteDbObject::setPort),

        STATE("state", Site.State.class, false, false, SiteDbObject::getState, SiteDbObject::setState),

        TYPE("type", Site.Type.class, false, false, SiteDbObject::getType, SiteDbObject::setType),

        USERNAME("userName", String.class, false, false, SiteDbObject::getUserName, SiteDbObject::setUserName),

        WARN_INVALID_CERT("warnInvalidCert", Boolean.class, false, false, SiteDbObject::isWarnInvalidCert, SiteDbObject::setWarnInvalidCert),

        SERVER_VERSION("serverVersion", String.class, true, false, SiteDbObject::getServerVersion, SiteDbObject::setServerVersion)
;

        private final String name;
        private final Class<?> type;
        private final Function<SiteDbObject, Object> accessor;
        private final BiConsumer<SiteDbObject, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<SiteDbObject, Object> accessor, BiConsumer<SiteDbObject, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<SiteDbObject, Object>) setter;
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
        public Class<SiteDbObject> getEntityClass() {
            return SiteDbObject.class;
        }

        @Override
        public Function<SiteDbObject, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<SiteDbObject, Object> getSetter() {
            return setter;
        }
    }

    protected SiteDbObject() {
        // default for Hibernate
    }

    /**
     * siteId, systemId and serverVersion may be null; each of the other nine must be non-null or
     * checkNotNull throws NullPointerException with a message naming the field, so a half-filled
     * Builder fails here inside build().
     */
    public SiteDbObject(Long siteId, String id, String alias, Host host, String systemId, String password,
                        Integer port, Site.State state, Site.Type type, String userName, Boolean warnInvalidCert, String serverVersion) {
        this.siteId = siteId;

        com.google.common.base.Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;

        com.google.common.base.Preconditions.checkNotNull(alias, "alias (String) is a required field");
        this.alias = alias;

        com.google.common.base.Preconditions.checkNotNull(host, "host (Host) is a required field");
        this.host = host;

        this.systemId = systemId;

        com.google.common.base.Preconditions.checkNotNull(password, "password (String) is a required field");
        this.password = password;

        com.google.common.base.Preconditions.checkNotNull(port, "port (Integer) is a required field");
        this.port = port;

        com.google.common.base.Preconditions.checkNotNull(state, "state (Site.State) is a required field");
        this.state = state;

        com.google.common.base.Preconditions.checkNotNull(type, "type (Site.Type) is a required field");
        this.type = type;

        com.google.common.base.Preconditions.checkNotNull(userName, "userName (String) is a required field");
        this.userName = userName;

        com.google.common.base.Preconditions.checkNotNull(warnInvalidCert, "warnInvalidCert (Boolean) is a required field");
        this.warnInvalidCert = warnInvalidCert;

        this.serverVersion = serverVersion;
    }

    /**
     * Optional because the key may be unset; the Builder's copy constructor unwraps it back to
     * null with orElse.
     */
    public Optional<Long> getSiteId() {
        return Optional.ofNullable(siteId);
    }

    @Override
    public String getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public Host getHost() {
        return host;
    }

    public Optional<String> getSystemId() {
        return Optional.ofNullable(systemId);
    }

    public String getPassword() {
        return password;
    }

    public Integer getPort() {
        return port;
    }

    public Site.State getState() {
        return state;
    }

    public Site.Type getType() {
        return type;
    }

    public String getUserName() {
        return userName;
    }

    public Boolean isWarnInvalidCert() {
        return warnInvalidCert;
    }

    public Optional<String> getServerVersion() {
        return Optional.ofNullable(serverVersion);
    }

    /**
     * modified receives the previous value only because it is called before the assignment;
     * swapping the two lines would hand it the new value twice.
     */
    public SiteDbObject setSiteId(Long siteId) {
        modified(this.siteId, siteId, Field.SITE_ID);
        this.siteId = siteId;
        return this;
    }

    /**
     * Overrides the base class setter and returns SiteDbObject, so call chains keep the concrete
     * type.
     */
    @Override
    public SiteDbObject setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public SiteDbObject setAlias(String alias) {
        modified(this.alias, alias, Field.ALIAS);
        this.alias = alias;
        return this;
    }

    public SiteDbObject setHost(Host host) {
        modified(this.host, host, Field.HOST);
        this.host = host;
        return this;
    }

    public SiteDbObject setSystemId(String systemId) {
        modified(this.systemId, systemId, Field.SYSTEM_ID);
        this.systemId = systemId;
        return this;
    }

    public SiteDbObject setPassword(String password) {
        modified(this.password, password, Field.PASSWORD);
        this.password = password;
        return this;
    }

    public SiteDbObject setPort(Integer port) {
        modified(this.port, port, Field.PORT);
        this.port = port;
        return this;
    }

    public SiteDbObject setState(Site.State state) {
        modified(this.state, state, Field.STATE);
        this.state = state;
        return this;
    }

    public SiteDbObject setType(Site.Type type) {
        modified(this.type, type, Field.TYPE);
        this.type = type;
        return this;
    }

    public SiteDbObject setUserName(String userName) {
        modified(this.userName, userName, Field.USERNAME);
        this.userName = userName;
        return this;
    }

    public SiteDbObject setWarnInvalidCert(Boolean warnInvalidCert) {
        modified(this.warnInvalidCert, warnInvalidCert, Field.WARN_INVALID_CERT);
        this.warnInvalidCert = warnInvalidCert;
        return this;
    }

    public SiteDbObject setServerVersion(String serverVersion) {
        modified(this.serverVersion, serverVersion, Field.SERVER_VERSION);
        this.serverVersion = serverVersion;
        return this;
    }

    /**
     * Collects values without checking them; checks happen only in build(). Defaults are a fresh
     * random UUID for id and false for warnInvalidCert, everything else null, so a new Builder
     * needs alias, host, password, port, state, type and userName set before build() succeeds.
     */
    public static class Builder {

        private Long siteId;
        private String id = UUID.randomUUID().toString();
        private String alias;
        private Host host;
        private String systemId;
        private String password;
        private Integer port;
        private Site.State state;
        private Site.Type type;
        private String userName;
        private Boolean warnInvalidCert = false;
        private String serverVersion;

        public Builder() {
        }

        /**
         * Copies every field, turning the three Optionals back into nulls, so build() right away
         * yields an object equal to original under equals, with the original id replacing the
         * random default.
         */
        public Builder(SiteDbObject original) {
            this.siteId = original.getSiteId().orElse(null);
            this.id = original.getId();
            this.alias = original.getAlias();
            this.host = original.getHost();
            this.systemId = original.getSystemId().orElse(null);
            this.password = original.getPassword();
            this.port = original.getPort();
            this.state = original.getState();
            this.type = original.getType();
            this.userName = original.getUserName();
            this.warnInvalidCert = original.isWarnInvalidCert();
            this.serverVersion = original.getServerVersion().orElse(null);
        }

        public Builder siteId(Long siteId) {
            this.siteId = siteId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder alias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder host(Host host) {
            this.host = host;
            return this;
        }

        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder port(Integer port) {
            this.port = port;
            return this;
        }

        public Builder state(Site.State state) {
            this.state = state;
            return this;
        }

        public Builder type(Site.Type type) {
            this.type = type;
            return this;
        }

        public Builder userName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder warnInvalidCert(Boolean warnInvalidCert) {
            this.warnInvalidCert = warnInvalidCert;
            return this;
        }

        public Builder serverVersion(String serverVersion) {
            this.serverVersion = serverVersion;
            return this;
        }

        /**
         * Each call constructs a new object from the current values, so one Builder can produce
         * several sites.
         */
        public SiteDbObject build() {
            return new SiteDbObject(siteId, id, alias, host, systemId, password, port, state, type, userName, warnInvalidCert, serverVersion);
        }
    }

    /**
     * Compares all twelve fields, key and password included; a shadow of a saved site therefore
     * differs from it, because its siteId is null.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof SiteDbObject)) {
            return false;
        }


        final SiteDbObject that = (SiteDbObject) other;

        return com.google.common.base.Objects.equal(this.siteId, that.siteId) &&
            com.google.common.base.Objects.equal(this.id, that.id) &&
            com.google.common.base.Objects.equal(this.alias, that.alias) &&
            com.google.common.base.Objects.equal(this.host, that.host) &&
            com.google.common.base.Objects.equal(this.systemId, that.systemId) &&
            com.google.common.base.Objects.equal(this.password, that.password) &&
            com.google.common.base.Objects.equal(this.port, that.port) &&
            com.google.common.base.Objects.equal(this.state, that.state) &&
            com.google.common.base.Objects.equal(this.type, that.type) &&
            com.google.common.base.Objects.equal(this.userName, that.userName) &&
            com.google.common.base.Objects.equal(this.warnInvalidCert, that.warnInvalidCert) &&
            com.google.common.base.Objects.equal(this.serverVersion, that.serverVersion);
    }

    /**
     * Uses the same twelve fields as equals, so the hash changes after any setter; an object must
     * not be mutated while it is a key in a hash set or map.
     */
    @Override
    public int hashCode() {
        return com.google.common.base.Objects.hashCode(
            siteId,
            id,
            alias,
            host,
            systemId,
            password,
            port,
            state,
            type,
            userName,
            warnInvalidCert,
            serverVersion);
    }

    /**
     * omitNullValues drops null fields, so for example an unsaved site without systemId prints
     * neither siteId nor systemId.
     */
    @Override
    public String toString() {
        return com.google.common.base.MoreObjects.toStringHelper(SiteDbObject.class)
            .add("siteId", this.siteId)
            .add("id", this.id)
            .add("alias", this.alias)
            .add("host", this.host)
            .add("systemId", this.systemId)
            .add("password", this.password)
            .add("port", this.port)
            .add("state", this.state)
            .add("type", this.type)
            .add("userName", this.userName)
            .add("warnInvalidCert", this.warnInvalidCert)
            .add("serverVersion", this.serverVersion)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(SiteDbObject copy) {
        return new Builder(copy);
    }

    /**
     * Builds a condition that SITE_ID equals this object's siteId as it is at call time; the raw
     * cast gives the result the Operation of SiteDbObject type.
     */
    public Operation<SiteDbObject> identity() {
        return (Operation) Field.SITE_ID.isEqualTo(siteId);
    }

    /**
     * Uses the protected constructor and direct field writes, so none of the constructor's null
     * checks run and modified is never called; siteId stays null so the copy has no key, and host
     * is the same object reference as in this.
     */
    @Override
    public SiteDbObject shadow() {
        SiteDbObject shadow = new SiteDbObject();

        shadow.siteId = null;
        shadow.id = this.id;
        shadow.alias = this.alias;
        shadow.host = this.host;
        shadow.systemId = this.systemId;
        shadow.password = this.password;
        shadow.port = this.port;
        shadow.state = this.state;
        shadow.type = this.type;
        shadow.userName = this.userName;
        shadow.warnInvalidCert = this.warnInvalidCert;
        shadow.serverVersion = this.serverVersion;

        return shadow;
    }

    /**
     * checkArgument throws IllegalArgumentException for any other entity type, and for null too,
     * since instanceof is false for null.
     */
    @Override
    public SiteDbObject merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof SiteDbObject);
        return merge((SiteDbObject) that);
    }

    /**
     * Merges every Field constant, which in practice means every column except the key.
     */
    public SiteDbObject merge(SiteDbObject that) {
        return merge(that, EnumSet.allOf(SiteDbObject.Field.class));
    }

    /**
     * SITE_ID is never copied even when it is in the set, so this keeps its own key. For example,
     * merging {ALIAS, PORT} from a site with alias "b" and port 80 changes only those two and
     * reports both through modified; an empty set changes nothing. The setters repeat no null
     * checks, so a null in that is copied as null. Returns this for chaining.
     */
    public SiteDbObject merge(SiteDbObject that, Set<SiteDbObject.Field> fieldsToMerge) {
        if (fieldsToMerge.contains(SiteDbObject.Field.ID)) {
            setId(that.id);
        }

        if (fieldsToMerge.contains(SiteDbObject.Field.ALIAS)) {
            setAlias(that.alias);
        }

        if (fieldsToMerge.contains(SiteDbObject.Field.HOST)) {
            setHost(that.host);
        }

        if (fieldsToMerge.contains(SiteDbObject.Field.SYSTEM_ID)) {
            setSystemId(that.systemId);
        }

        if (fieldsToMerge.contains(SiteDbObject.Field.PASSWORD)) {
            setPassword(that.password);
        }

        if (fieldsToMerge.contains(SiteDbObject.Field.PORT)) {
            setPort(that.port);
        }

        if (fieldsToMerge.contains(SiteDbObject.Field.STATE)) {
            setState(that.state);
        }

        if (fieldsToMerge.contains(SiteDbObject.Field.TYPE)) {
            setType(that.type);
        }

        if (fieldsToMerge.contains(SiteDbObject.Field.USERNAME)) {
            setUserName(that.userName);
        }

        if (fieldsToMerge.contains(SiteDbObject.Field.WARN_INVALID_CERT)) {
            setWarnInvalidCert(that.warnInvalidCert);
        }

        if (fieldsToMerge.contains(SiteDbObject.Field.SERVER_VERSION)) {
            setServerVersion(that.serverVersion);
        }

        return this;
    }
}
