/*
 * Persistent JPA entity for an access point that belongs to one device, carrying a set of status
 * values, a type, and many-to-many links to other access points and to data sources. Each setter
 * and each add, remove or clear method first reports the change through the inherited modified
 * method and only then alters the field. The Field enum describes every property with a getter
 * and, where one exists, a setter, for generic code that works through DbField. Builder collects
 * values and hands them to the checking public constructor; shadow, merge and identity serve the
 * EntityBase contract.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.serenity.types.AccessPointTypeEnum;
import com.meldavik.vms.serenity.types.AccessStatusEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 * Hibernate may load up to 555 access points in one batch when it resolves references to this
 * entity.
 */
@Entity
@Table(name = "access_point")
@BatchSize(size = 555)
public class AccessPointInfo extends EntityWithId {

    /**
     * Surrogate key taken from a database sequence; allocationSize 1 fetches one value per insert.
     * It is null until the entity is stored, so its getter returns Optional.
     */
    @Id
    @SequenceGenerator(name = "access_point_access_point_id_seq", sequenceName = "access_point_access_point_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "access_point_access_point_id_seq")
    @Column(name = "access_point_id")
    private Long accessPointId;

    private String id;

    /**
     * Owning device, loaded eagerly together with the access point through the device_id column.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "device_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private DeviceInfo parent;

    private String name;

    /**
     * Status values live in the access_status table, one row per value keyed by access_point_id,
     * and are loaded eagerly. Being a Set, adding a value that is already present changes nothing.
     */
    @Convert(converter = Converters.AccessStatusEnumConverter.class)
    @BatchSize(size = 555)
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "access_status", joinColumns = @JoinColumn(name = "access_point_id") )
    @Column(name = "status")
    private Set<AccessStatusEnum> status;

    @Convert(converter = Converters.AccessPointTypeEnumConverter.class)
    private AccessPointTypeEnum type;

    /**
     * Self-referencing many-to-many link through access_point_linked_access_point; it is loaded
     * only on first access.
     */
    @BatchSize(size = 555)
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "access_point_linked_access_point",
        joinColumns = { @JoinColumn(name = "access_point_id")},
        inverseJoinColumns = {@JoinColumn(name = "linked_access_point_id")})
    private Set<AccessPointInfo> linkedAccessPoints;

    /**
     * Links to data sources through access_point_linked_data_source, also loaded only on first
     * access.
     */
    @BatchSize(size = 555)
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "access_point_linked_data_source",
        joinColumns = { @JoinColumn(name = "access_point_id")},
        inverseJoinColumns = {@JoinColumn(name = "data_source_id")})
    private Set<DataSourceInfo> linkedDataSources;

    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * Each constant records, in order, the property name, its Java type, whether it may be absent,
     * whether it is stored as a join or collection, a getter and a setter. Example: NAME is
     * optional and not a join, while PARENT is required and a join. STATUS and both linked sets
     * have no setter reference, so getSetter returns null for them and their contents change
     * through the add, remove and clear methods instead.
     */
    public enum Field implements
        DbField<AccessPointInfo> {
        ACCESS_POINT_ID("accessPointId", Long.class, true, false, AccessPointInfo::getAccessPointId, AccessPointInfo::setAccessPointId),
        ID("id", String.class, false, false, AccessPointInfo::getId, AccessPointInfo::setId),
        PARENT("parent", DeviceInfo.class, false, true, AccessPointInfo::getParent, AccessPointInfo::setParent),
        NAME("name", String.class, true, false, AccessPointInfo::getName, AccessPointInfo::setName),
        STATUS("status", Set.class, false, true, AccessPointInfo::getStatus, null),
        TYPE("type", AccessPointTypeEnum.class, false, false, AccessPointInfo::getType, AccessPointInfo::setType),
        LINKED_ACCESS_POINTS("linkedAccessPoints", Set.class, false, true, AccessPointInfo::getLinkedAccessPoints, null),
        LINKED_DATA_SOURCES("linkedDataSources", Set.class, false, true, AccessPointInfo::getLinkedDataSources, null),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, AccessPointInfo::getLastModified, AccessPointInfo::setLastModified),;

        private final String name;
        private final Class<?> type;
        private final Function<AccessPointInfo, Object> accessor;
        private final BiConsumer<AccessPointInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<AccessPointInfo, Object> accessor, BiConsumer<AccessPointInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // The unchecked cast lets setters with specific value types, such as setName(String),
            // be stored as one BiConsumer type; a value of the wrong type surfaces as a
            // ClassCastException only when the setter is called.
            this.setter = (BiConsumer<AccessPointInfo, Object>)setter;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public Class<?> getType() {
            return this.type;
        }

        @Override
        public boolean isOptional() {
            return this.optional;
        }

        @Override
        public boolean isJoin() {
            return this.isJoin;
        }

        @Override
        public Class<AccessPointInfo> getEntityClass() {
            return AccessPointInfo.class;
        }

        public Function<AccessPointInfo, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public BiConsumer<AccessPointInfo, Object> getSetter() {
            return this.setter;
        }
    }

    /**
     * Default constructor is hidden for external code, but the orm
     * needs a zero-argument constructor to detect the necessary columns.
     */
    protected AccessPointInfo() {}

    /**
     * Only accessPointId and name may be null; every other argument goes through checkNotNull,
     * which throws NullPointerException with the given message. The sets are stored as passed, not
     * copied.
     */
    public AccessPointInfo (
            Long accessPointId,
            String id,
            DeviceInfo parent,
            String name,
            Set<AccessStatusEnum> status,
            AccessPointTypeEnum type,
            Set<AccessPointInfo> linkedAccessPoints,
            Set<DataSourceInfo> linkedDataSources,
            DateTime lastModified) {
        this.accessPointId = accessPointId;
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.parent = Preconditions.checkNotNull(parent, "parent (DeviceInfo) is a required field");
        this.name = name;
        this.status = Preconditions.checkNotNull(status, "status (Set<AccessStatusEnum>) is a required field");
        this.type = Preconditions.checkNotNull(type, "type (AccessPointTypeEnum) is a required field");
        this.linkedAccessPoints = Preconditions.checkNotNull(linkedAccessPoints, "linkedAccessPoints (Set<AccessPointInfo>) is a required field");
        this.linkedDataSources = Preconditions.checkNotNull(linkedDataSources, "linkedDataSources (Set<DataSourceInfo>) is a required field");
        this.lastModified = Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
    }

    /**
     * Empty until the entity has a generated key.
     */
    public Optional<Long> getAccessPointId() {
        return Optional.ofNullable(accessPointId);
    }

    @Override
    public String getId() {
        return id;
    }

    public DeviceInfo getParent() {
        return parent;
    }

    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    /**
     * Returns a read-only live view: later changes made through addStatus or removeStatus show up
     * in a view obtained earlier. Collections.unmodifiableSet throws NullPointerException when the
     * field is null.
     */
    public Set<AccessStatusEnum> getStatus() {
        return Collections.unmodifiableSet(status);
    }

    public AccessPointTypeEnum getType() {
        return type;
    }

    public Set<AccessPointInfo> getLinkedAccessPoints() {
        return Collections.unmodifiableSet(linkedAccessPoints);
    }

    public Set<DataSourceInfo> getLinkedDataSources() {
        return Collections.unmodifiableSet(linkedDataSources);
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    /**
     * Setters pass the old and new values to modified before assigning, and return this for
     * chaining. Unlike the constructor, they accept null.
     */
    public AccessPointInfo setAccessPointId(Long accessPointId) {
        modified(this.accessPointId, accessPointId, Field.ACCESS_POINT_ID);
        this.accessPointId = accessPointId;
        return this;
    }

    @Override
    public AccessPointInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public AccessPointInfo setParent(DeviceInfo parent) {
        modified(this.parent, parent, Field.PARENT);
        this.parent = parent;
        return this;
    }

    public AccessPointInfo setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    /**
     * Collection mutators call modified with the field alone, since the set object itself stays
     * the same.
     */
    public AccessPointInfo addStatus(AccessStatusEnum status) {
        modified(Field.STATUS);
        this.status.add(status);
        return this;
    }

    public AccessPointInfo addStatus(Collection<AccessStatusEnum> status) {
        modified(Field.STATUS);
        this.status.addAll(status);
        return this;
    }

    public AccessPointInfo removeStatus(AccessStatusEnum status) {
        modified(Field.STATUS);
        this.status.remove(status);
        return this;
    }

    public AccessPointInfo clearStatus() {
        modified(Field.STATUS);
        status.clear();
        return this;
    }

    /**
     * Replaces the set object itself, so the entity then shares the caller's set.
     */
    public AccessPointInfo setStatus(Set<AccessStatusEnum> status) {
        modified(this.status, status, Field.STATUS);
        this.status = status;
        return this;
    }

    public AccessPointInfo setType(AccessPointTypeEnum type) {
        modified(this.type, type, Field.TYPE);
        this.type = type;
        return this;
    }

    public AccessPointInfo addLinkedAccessPoints(AccessPointInfo linkedAccessPoints) {
        modified(Field.LINKED_ACCESS_POINTS);
        this.linkedAccessPoints.add(linkedAccessPoints);
        return this;
    }

    public AccessPointInfo addLinkedAccessPoints(Collection<AccessPointInfo> linkedAccessPoints) {
        modified(Field.LINKED_ACCESS_POINTS);
        this.linkedAccessPoints.addAll(linkedAccessPoints);
        return this;
    }

    public AccessPointInfo removeLinkedAccessPoints(AccessPointInfo linkedAccessPoints) {
        modified(Field.LINKED_ACCESS_POINTS);
        this.linkedAccessPoints.remove(linkedAccessPoints);
        return this;
    }

    public AccessPointInfo clearLinkedAccessPoints() {
        modified(Field.LINKED_ACCESS_POINTS);
        linkedAccessPoints.clear();
        return this;
    }

    public AccessPointInfo setLinkedAccessPoints(Set<AccessPointInfo> linkedAccessPoints) {
        modified(this.linkedAccessPoints, linkedAccessPoints, Field.LINKED_ACCESS_POINTS);
        this.linkedAccessPoints = linkedAccessPoints;
        return this;
    }

    public AccessPointInfo addLinkedDataSources(DataSourceInfo linkedDataSources) {
        modified(Field.LINKED_DATA_SOURCES);
        this.linkedDataSources.add(linkedDataSources);
        return this;
    }

    public AccessPointInfo addLinkedDataSources(Collection<DataSourceInfo> linkedDataSources) {
        modified(Field.LINKED_DATA_SOURCES);
        this.linkedDataSources.addAll(linkedDataSources);
        return this;
    }

    public AccessPointInfo removeLinkedDataSources(DataSourceInfo linkedDataSources) {
        modified(Field.LINKED_DATA_SOURCES);
        this.linkedDataSources.remove(linkedDataSources);
        return this;
    }

    public AccessPointInfo clearLinkedDataSources() {
        modified(Field.LINKED_DATA_SOURCES);
        linkedDataSources.clear();
        return this;
    }

    public AccessPointInfo setLinkedDataSources(Set<DataSourceInfo> linkedDataSources) {
        modified(this.linkedDataSources, linkedDataSources, Field.LINKED_DATA_SOURCES);
        this.linkedDataSources = linkedDataSources;
        return this;
    }

    @Override
    public AccessPointInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    /**
     * Starts with empty hash sets for the three collections, so build succeeds with none of them
     * touched, yet id, parent and type must still be set or the constructor throws.
     */
    public static class Builder {

        private Long accessPointId;
        private String id;
        private DeviceInfo parent;
        private String name;
        private Set<AccessStatusEnum> status = new HashSet<>();
        private AccessPointTypeEnum type;
        private Set<AccessPointInfo> linkedAccessPoints = new HashSet<>();
        private Set<DataSourceInfo> linkedDataSources = new HashSet<>();
        /**
         * The default timestamp is taken when the builder is created, not when build runs.
         */
        private DateTime lastModified = DateTime.now();

        public Builder() {}

        /**
         * Copies plain values straight across and copies collection elements into the builder's
         * own sets, so the new entity shares no set with the original. Throws NullPointerException
         * for a shadow, whose linked sets are null.
         */
        public Builder(AccessPointInfo original) {
            this.accessPointId = original.getAccessPointId().orElse(null);
            this.id = original.getId();
            this.parent = original.getParent();
            this.name = original.getName().orElse(null);
            this.addStatus(original.getStatus());
            this.type = original.getType();
            this.addLinkedAccessPoints(original.getLinkedAccessPoints());
            this.addLinkedDataSources(original.getLinkedDataSources());
            this.lastModified = original.getLastModified();
        }

        public Builder accessPointId(Long accessPointId) {
            this.accessPointId = accessPointId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder parent(DeviceInfo parent) {
            this.parent = parent;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder addStatus(AccessStatusEnum status) {
            this.status.add(status);
            return this;
        }

        public Builder addStatus(Collection<AccessStatusEnum> status) {
            this.status.addAll(status);
            return this;
        }

        public Builder removeStatus(AccessStatusEnum status) {
            this.status.remove(status);
            return this;
        }

        public Builder clearStatus() {
            status.clear();
            return this;
        }

        public Builder type(AccessPointTypeEnum type) {
            this.type = type;
            return this;
        }

        public Builder addLinkedAccessPoints(AccessPointInfo linkedAccessPoints) {
            this.linkedAccessPoints.add(linkedAccessPoints);
            return this;
        }

        public Builder addLinkedAccessPoints(Collection<AccessPointInfo> linkedAccessPoints) {
            this.linkedAccessPoints.addAll(linkedAccessPoints);
            return this;
        }

        public Builder removeLinkedAccessPoints(AccessPointInfo linkedAccessPoints) {
            this.linkedAccessPoints.remove(linkedAccessPoints);
            return this;
        }

        public Builder clearLinkedAccessPoints() {
            linkedAccessPoints.clear();
            return this;
        }

        public Builder addLinkedDataSources(DataSourceInfo linkedDataSources) {
            this.linkedDataSources.add(linkedDataSources);
            return this;
        }

        public Builder addLinkedDataSources(Collection<DataSourceInfo> linkedDataSources) {
            this.linkedDataSources.addAll(linkedDataSources);
            return this;
        }

        public Builder removeLinkedDataSources(DataSourceInfo linkedDataSources) {
            this.linkedDataSources.remove(linkedDataSources);
            return this;
        }

        public Builder clearLinkedDataSources() {
            linkedDataSources.clear();
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * The new entity receives the builder's set objects themselves, so changes to the
         * builder's sets after build also appear in that entity.
         */
        public AccessPointInfo build() {
            return new AccessPointInfo(
                accessPointId,
                id,
                parent,
                name,
                status,
                type,
                linkedAccessPoints,
                linkedDataSources,
                lastModified
            );
        }
    }

    /**
     * Compares only the key, id, name, status set and type plus lastModified; parent and both
     * linked sets are ignored. Two unsaved entities with null keys and equal values therefore
     * count as equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AccessPointInfo)) {
            return false;
        }

        AccessPointInfo that = (AccessPointInfo) other;

        return Objects.equal(this.accessPointId, that.accessPointId) &&
            Objects.equal(this.id, that.id) &&
            Objects.equal(this.name, that.name) &&
            Objects.equal(this.status, that.status) &&
            Objects.equal(this.type, that.type) &&
            Objects.equal(this.lastModified, that.lastModified);
    }

    /**
     * Uses the same six fields as equals, so equal entities hash alike; a change to any of them,
     * such as adding a status, changes the hash of an entity already held in a hash set.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                accessPointId,
                id,
                name,
                status,
                type,
                lastModified);
    }

    /**
     * Leaves out both linked sets, and omitNullValues drops null entries such as an unsaved key.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AccessPointInfo.class)
            .add("accessPointId", accessPointId)
            .add("id", id)
            .add("parent", parent)
            .add("name", name)
            .add("status", status)
            .add("type", type)
            .add("lastModified", lastModified)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(AccessPointInfo copy) {
        return new Builder(copy);
    }

    /**
     * Builds the condition "ACCESS_POINT_ID equals this entity's key"; for an unsaved entity that
     * compares against null. The raw cast adapts the return type of isEqualTo.
     */
    @Override
    public Operation<AccessPointInfo> identity() {
        return (Operation) AccessPointInfo.Field.ACCESS_POINT_ID.isEqualTo(accessPointId);
    }

    // Copy of the plain values only; the generated key and all relationships are left unset
    @Override
    public AccessPointInfo shadow() {
        AccessPointInfo shadow = new AccessPointInfo();
        shadow.accessPointId = null;
        shadow.id = this.id;
        // The protected constructor skips the null checks, so a shadow can hold a null parent and
        // null linked sets.
        shadow.parent = null;
        shadow.name = this.name;
        // Its own set copy, so status changes on the shadow do not reach this entity.
        shadow.status = new HashSet<>(this.status);
        shadow.type = this.type;
        shadow.linkedAccessPoints = null;
        shadow.linkedDataSources = null;
        shadow.lastModified = this.lastModified;
        return shadow;
    }

    @Override
    public AccessPointInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof AccessPointInfo);
        return merge((AccessPointInfo) that );
    }

    public AccessPointInfo merge(AccessPointInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies only ID, NAME, STATUS, TYPE and LAST_MODIFIED from that entity, each through its
     * setter so modified is called; the key, parent and linked sets are never merged, even when
     * requested. Example: fieldsToMerge {NAME, PARENT} changes only the name.
     */
    public AccessPointInfo merge(AccessPointInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) {
            this.setId(that.id);
        }
        if (fieldsToMerge.contains(Field.NAME)) {
            this.setName(that.name);
        }
        if (fieldsToMerge.contains(Field.STATUS)) {
            // Copies that entity's status values into a set of its own, so the entities share no
            // set afterwards.
            this.setStatus(that.status == null ? null : new HashSet<>(that.status));
        }
        if (fieldsToMerge.contains(Field.TYPE)) {
            this.setType(that.type);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            this.setLastModified(that.lastModified);
        }
        return this;
    }
}
