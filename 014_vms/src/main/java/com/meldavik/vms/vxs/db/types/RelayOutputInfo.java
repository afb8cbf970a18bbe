/*
 * Stores one relay output of a camera as a row in relay_output, linked to its CameraDeviceInfo
 * through device_id, with a key generated from a database sequence. New instances come from the
 * Builder, which stamps lastModified with the time the builder was created. Its build() goes
 * through the constructor, which requires id, parent, state and lastModified and leaves the key,
 * description and name optional. The Field enum describes each property for generic database code,
 * and identity() uses the RELAY_OUTPUT_ID entry to build the condition that matches this row by
 * key. equals and hashCode compare every field except parent.
 */
package com.meldavik.vms.vxs.db.types;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.meldavik.vms.vxs.db.types.RelayOutputInfo.Field.RELAY_OUTPUT_ID;
import static java.util.Optional.ofNullable;
import static javax.persistence.FetchType.EAGER;
import static javax.persistence.GenerationType.SEQUENCE;
import static org.joda.time.DateTime.now;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.serenity.types.RelayStateEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Optional;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.joda.time.DateTime;

@Entity
@Table(name = "relay_output")
public class RelayOutputInfo extends EntityWithId {
    /**
     * Primary key drawn from the named sequence. allocationSize 1 makes each insert take one
     * sequence value rather than reserving a block. The key is null until the entity is persisted,
     * which is why its getter returns Optional.
     */
    @Id
    @SequenceGenerator(name = "relay_output_relay_output_id_seq", sequenceName = "relay_output_relay_output_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = SEQUENCE, generator = "relay_output_relay_output_id_seq")
    @Column(name = "relay_output_id")
    private Long relayOutputId;

    /**
     * A string identifier separate from relayOutputId; this is the value getId() reports to
     * EntityWithId callers.
     */
    private String id;

    /**
     * Owning camera, found through foreign key column device_id and loaded together with the relay
     * because fetch is EAGER.
     */
    @JoinColumn(name = "device_id")
    @ManyToOne(fetch = EAGER)
    private CameraDeviceInfo parent;

    private String description;

    private String name;

    /**
     * Stored by constant name, so renaming a RelayStateEnum constant no longer matches rows
     * already stored.
     */
    @Enumerated(EnumType.STRING)
    private RelayStateEnum state;

    /**
     * Converted to and from the column value by DateTimeConverter, since JPA has no built-in
     * mapping for Joda DateTime.
     */
    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    // Required by JPA
    @SuppressWarnings("unused")
    protected RelayOutputInfo() {}

    /**
     * relayOutputId is stored unchecked, so a new entity can pass null and let the sequence fill
     * it; description and name may also be null. id, parent, state and lastModified are checked in
     * that order, and the first null throws NullPointerException.
     */
    public RelayOutputInfo(Long relayOutputId, String id, CameraDeviceInfo parent, String description, String name,
            RelayStateEnum state, DateTime lastModified) {
        this.relayOutputId = relayOutputId;
        checkNotNull(id, "id (String) is a required field");
        this.id = id;
        checkNotNull(parent, "parent (CameraDeviceInfo) is a required field");
        this.parent = parent;
        this.description = description;
        this.name = name;
        checkNotNull(state, "state (RelayStateEnum) is a required field");
        this.state = state;
        checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
    }

    /**
     * Wraps the nullable key so callers get Optional.empty() for an unsaved relay; getDescription
     * and getName wrap their nullable fields the same way.
     */
    public Optional<Long> getRelayOutputId() {
        return ofNullable(relayOutputId);
    }

    @Override
    public String getId() {
        return id;
    }

    public CameraDeviceInfo getParent() {
        return parent;
    }

    public Optional<String> getDescription() {
        return ofNullable(description);
    }

    public Optional<String> getName() {
        return ofNullable(name);
    }

    public RelayStateEnum getState() {
        return state;
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    /**
     * Setters return this for chaining and accept null, including for fields the constructor
     * requires.
     */
    public RelayOutputInfo setRelayOutputId(Long relayOutputId) {
        this.relayOutputId = relayOutputId;
        return this;
    }

    public RelayOutputInfo setId(String id) {
        this.id = id;
        return this;
    }

    public RelayOutputInfo setParent(CameraDeviceInfo parent) {
        this.parent = parent;
        return this;
    }

    public RelayOutputInfo setDescription(String description) {
        this.description = description;
        return this;
    }

    public RelayOutputInfo setName(String name) {
        this.name = name;
        return this;
    }

    public RelayOutputInfo setState(RelayStateEnum state) {
        this.state = state;
        return this;
    }

    public RelayOutputInfo setLastModified(DateTime lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    /**
     * Collects values for the constructor. relayOutputId, description and name may stay null, but
     * id, parent and state must be set or build() throws NullPointerException.
     */
    @SuppressWarnings("hiding")
    public static class Builder {

        private Long relayOutputId;

        private String id;

        private CameraDeviceInfo parent;

        private String description;

        private String name;

        private RelayStateEnum state;

        /**
         * Set when the Builder is created, not when build() runs, so a builder kept for a while
         * stamps that earlier time unless lastModified(...) is called.
         */
        private DateTime lastModified = now();

        public Builder() {
        }

        /**
         * Copies every field and unwraps the Optional getters back to null, so building without
         * changes gives an object equal to original, with the same key.
         */
        public Builder(RelayOutputInfo original) {
            this.relayOutputId = original.getRelayOutputId().orElse(null);
            this.id = original.getId();
            this.parent = original.getParent();
            this.description = original.getDescription().orElse(null);
            this.name = original.getName().orElse(null);
            this.state = original.getState();
            this.lastModified = original.getLastModified();
        }

        public RelayOutputInfo.Builder relayOutputId(Long relayOutputId) {
            this.relayOutputId = relayOutputId;
            return this;
        }

        public RelayOutputInfo.Builder id(String id) {
            this.id = id;
            return this;
        }

        public RelayOutputInfo.Builder parent(CameraDeviceInfo parent) {
            this.parent = parent;
            return this;
        }

        public RelayOutputInfo.Builder description(String description) {
            this.description = description;
            return this;
        }

        public RelayOutputInfo.Builder name(String name) {
            this.name = name;
            return this;
        }

        public RelayOutputInfo.Builder state(RelayStateEnum state) {
            this.state = state;
            return this;
        }

        public RelayOutputInfo.Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * Each call creates a new instance from the current state; required fields are checked
         * only by the constructor.
         */
        public RelayOutputInfo build() {
            return new RelayOutputInfo(relayOutputId, id, parent, description, name, state, lastModified);
        }

    }

    /**
     * Describes the seven properties for generic database code: the Java property name, the value
     * type, whether the value may be absent, and a getter reference.
     */
    public enum Field implements DbField<RelayOutputInfo> {

        /**
         * The optional entries are exactly those whose getters return Optional, so their accessor
         * yields an Optional wrapping the value rather than the bare Long or String that getType()
         * names.
         */
        RELAY_OUTPUT_ID("relayOutputId", Long.class, true, RelayOutputInfo::getRelayOutputId),

        ID("id", String.class, false, RelayOutputInfo::getId),

        PARENT("parent", CameraDeviceInfo.class, false, RelayOutputInfo::getParent),

        DESCRIPTION("description", String.class, true, RelayOutputInfo::getDescription),

        NAME("name", String.class, true, RelayOutputInfo::getName),

        STATE("state", RelayStateEnum.class, false, RelayOutputInfo::getState),

        LAST_MODIFIED("lastModified", DateTime.class, false, RelayOutputInfo::getLastModified);

        private final String name;
        private final Class<?> type;
        private final Function<RelayOutputInfo, Object> accessor;
        private final boolean optional;

        Field(String name, Class<?> type, boolean optional, Function<RelayOutputInfo, Object> accessor) {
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
        public Class<RelayOutputInfo> getEntityClass() {
            return RelayOutputInfo.class;
        }

        public Function<RelayOutputInfo, Object> getAccessor() {
            return accessor;
        }
    }

    /**
     * Compares key, id, description, name, state and lastModified with the null-safe
     * Objects.equal, but not parent and nothing from EntityWithId. Two relays that differ only in
     * their parent camera are therefore equal, while the same relay with a newer lastModified is
     * not.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RelayOutputInfo)) {
            return false;
        }

        @SuppressWarnings("hiding")
        RelayOutputInfo that = (RelayOutputInfo)other;
        return Objects.equal(this.relayOutputId, that.relayOutputId) &&
               Objects.equal(this.id, that.id) &&
               Objects.equal(this.description, that.description) &&
               Objects.equal(this.name, that.name) &&
               Objects.equal(this.state, that.state) &&
               Objects.equal(this.lastModified, that.lastModified);
    }

    /**
     * Hashes the same six fields that equals compares, so equal instances share a hash.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(relayOutputId, id, description, name, state, lastModified);
    }

    /**
     * Includes parent, so the output embeds the full CameraDeviceInfo string; omitNullValues drops
     * a null key, description or name.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(RelayOutputInfo.class)
                .add("relayOutputId", relayOutputId)
                .add("id", id)
                .add("parent", parent)
                .add("description", description)
                .add("name", name)
                .add("state", state)
                .add("lastModified", lastModified)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(RelayOutputInfo copy) {
        return new Builder(copy);
    }

    /**
     * Builds the condition "RELAY_OUTPUT_ID equals this key" that generic code uses to find this
     * row, and the raw cast returns it as Operation<RelayOutputInfo>. Before the entity is
     * persisted, the key is null and the condition is built with null.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Operation<RelayOutputInfo> identity() {
        return (Operation) RELAY_OUTPUT_ID.isEqualTo(relayOutputId);
    }

}
