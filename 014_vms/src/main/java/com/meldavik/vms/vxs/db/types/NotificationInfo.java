/*
 * Maps the notification table to a JPA entity with a generated key, a required id, a set of roles
 * linked through the notification_role join table, and the situations that refer to it.
 * Construction goes through the public constructor, which rejects null id, roles and situations,
 * or through Builder, which gathers values into fresh collections before calling it. Field
 * describes each property, and for ROLES also names the entity type on the far side of the join
 * and the RoleInfo field pointing back. identity builds a lookup Operation from the
 * NOTIFICATION_ID entry.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.util.expressions.Operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "notification")
public class NotificationInfo extends EntityWithId {

    /**
     * Sequence-generated key, one sequence call per insert because allocationSize is 1; null
     * before persistence, hence the Optional getter.
     */
    @Id
    @SequenceGenerator(name = "notification_notification_id_seq", sequenceName = "notification_notification_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "notification_notification_id_seq")
    @Column(name = "notification_id")
    private Long notificationId;
    private String id;
    /**
     * Owning side of the many-to-many: JPA writes the role links into notification_role as
     * notification_id and role_id pairs from this set, which is loaded eagerly with every
     * notification.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "notification_role",
            joinColumns = @JoinColumn(name = "notification_id"),
            inverseJoinColumns = @JoinColumn(name = "role_id"))
    private Set<RoleInfo> roles;
    /**
     * Inverse side, owned by SituationInfo.notifications, so changes made only to this list are
     * not written as links. Loaded lazily, so its contents are fetched on first access.
     */
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "notifications")
    private List<SituationInfo> situations;

    /**
     * Typesafe enumeration of fields in {@link NotificationInfo}
     */
    @SuppressWarnings("unused")
    public enum Field implements DbField<NotificationInfo> {
        NOTIFICATION_ID("notificationId", Long.class, true, NotificationInfo::getNotificationId),
        ID("id", String.class, false, NotificationInfo::getId),
        /**
         * Only ROLES uses the six-argument constructor, giving RoleInfo as the joined entity class
         * and RoleInfo.Field.NOTIFICATIONS as the field on the other side; the other entries leave
         * both null, so getJoinType and getBackRef return empty for them.
         */
        ROLES("roles", Set.class, false, NotificationInfo::getRoles, RoleInfo.class, RoleInfo.Field.NOTIFICATIONS),
        SITUATIONS("situations", List.class, false, NotificationInfo::getSituations);

        private final String name;
        private final Class<?> type;
        private final Function<NotificationInfo, Object> accessor;
        private final boolean optional;
        /**
         * Not final because the four-argument constructor never assigns these two, which Java does
         * not allow for final fields; they stay null there.
         */
        private Class<EntityBase> joinType;
        private DbField<EntityBase> backRef;

        /**
         * The unchecked casts widen the wildcard types to EntityBase so one field type serves
         * every join target.
         */
        @SuppressWarnings("unchecked")
        Field(String name, Class<?> type, boolean optional, Function<NotificationInfo, Object> accessor, Class<? extends EntityBase> joinType, DbField<? extends EntityBase> backRef) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.accessor = accessor;
            this.joinType = (Class<EntityBase>) joinType;
            this.backRef = (DbField<EntityBase>) backRef;
        }

        Field(String name, Class<?> type, boolean optional, Function<NotificationInfo, Object> accessor) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.accessor = accessor;
        }

        public String getName() { return name; }

        @Override
        public Class<?> getType() { return type; }

        @Override
        public boolean isOptional() { return optional; }

        @Override
        public Class<NotificationInfo> getEntityClass() { return NotificationInfo.class; }
        
        public Function<NotificationInfo, Object> getAccessor() { return accessor; }
        
        @Override
        public Optional<Class<EntityBase>> getJoinType() { return Optional.ofNullable(joinType); }
        
        @Override
        public Optional<DbField<EntityBase>> getBackRef() { return Optional.ofNullable(backRef); }
    }

    protected NotificationInfo() { }

    /**
     * Keeps the given roles set and situations list themselves, not copies. Only notificationId
     * may be null; any other null argument throws NullPointerException naming the field.
     */
    public NotificationInfo(Long notificationId, String id, Set<RoleInfo> roles, List<SituationInfo> situations) {
        this.notificationId = notificationId;

        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;

        Preconditions.checkNotNull(roles, "roles (Set<RoleInfo>) is a required field");
        this.roles = roles;

        Preconditions.checkNotNull(situations, "situations (List<SituationInfo>) is a required field");
        this.situations = situations;
    }

    public Optional<Long> getNotificationId() { return Optional.ofNullable(notificationId); }

    @Override
    public String getId() { return id; }

    /**
     * Unmodifiable views over the live collections; the add, remove and clear methods below are
     * the way to change them.
     */
    public Set<RoleInfo> getRoles() { return Collections.unmodifiableSet(roles); }

    public List<SituationInfo> getSituations() { return Collections.unmodifiableList(situations); }

    public NotificationInfo setNotificationId(Long notificationId) {
        this.notificationId = notificationId;
        return this;
    }

    public NotificationInfo setId(String id) {
        this.id = id;
        return this;
    }

    public NotificationInfo addRoles(RoleInfo roles) {
        this.roles.add(roles);
        return this;
    }

    public NotificationInfo addRoles(Collection<RoleInfo> roles) {
        this.roles.addAll(roles);
        return this;
    }

    public NotificationInfo removeRoles(RoleInfo roles) {
        this.roles.remove(roles);
        return this;
    }
    
    public NotificationInfo clearRoles() {
        this.roles.clear();
        return this;
    }

    public NotificationInfo addSituations(SituationInfo situations) {
        this.situations.add(situations);
        return this;
    }

    public NotificationInfo addSituations(Collection<SituationInfo> situations) {
        this.situations.addAll(situations);
        return this;
    }

    /**
     * Changes only this in-memory list; because SituationInfo owns the mapping, storing the link
     * needs the matching change on that side.
     */
    public NotificationInfo removeSituations(SituationInfo situations) {
        this.situations.remove(situations);
        return this;
    }
    
    public NotificationInfo clearSituations() {
        this.situations.clear();
        return this;
    }

    public static class Builder {
        private Long notificationId;
        private String id;
        private Set<RoleInfo> roles = new HashSet<>();
        private List<SituationInfo> situations = new ArrayList<>();

        public Builder() { }

        /**
         * Copies roles and situations into this Builder's own HashSet and ArrayList, so edits to
         * the copy leave the original's collections untouched; copying iterates the lazily loaded
         * situations.
         */
        public Builder(NotificationInfo original) {
            this.notificationId = original.getNotificationId().orElse(null);
            this.id = original.getId();
            this.addRoles(original.getRoles());
            this.addSituations(original.getSituations());
        }

        public Builder notificationId(Long notificationId) {
            this.notificationId = notificationId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder addRoles(RoleInfo roles) {
            this.roles.add(roles);
            return this;
        }

        public Builder addRoles(Collection<RoleInfo> roles) {
            this.roles.addAll(roles);
            return this;
        }

        public Builder removeRoles(RoleInfo roles) {
            this.roles.remove(roles);
            return this;
        }
        
        public Builder clearRoles() {
            this.roles.clear();
            return this;
        }

        public Builder addSituations(SituationInfo situations) {
            this.situations.add(situations);
            return this;
        }

        public Builder addSituations(Collection<SituationInfo> situations) {
            this.situations.addAll(situations);
            return this;
        }

        public Builder removeSituations(SituationInfo situations) {
            this.situations.remove(situations);
            return this;
        }
        
        public Builder clearSituations() {
            this.situations.clear();
            return this;
        }

        /**
         * Passes the Builder's own collections, which then become the entity's collections; a
         * missing id throws NullPointerException here.
         */
        public NotificationInfo build() {
            return new NotificationInfo(
                    notificationId,
                    id,
                    roles,
                    situations
            );
        }
    }

    /**
     * Compares key, id and roles but not situations, so two notifications differing only in
     * situations are equal; hashCode uses the same three fields.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NotificationInfo)) return false;
        final NotificationInfo that = (NotificationInfo) other;

        return Objects.equal(this.notificationId, that.notificationId) &&
                Objects.equal(this.id, that.id) &&
                Objects.equal(this.roles, that.roles);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                this.notificationId,
                this.id,
                this.roles
        );
    }

    /**
     * Prints only the key and id and leaves out both collections; null values are omitted.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(NotificationInfo.class)
                .add("notificationId", this.notificationId)
                .add("id", this.id)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(NotificationInfo copy) {
        return new Builder(copy);
    }
    
    /**
     * The raw cast turns the Operation from NOTIFICATION_ID.isEqualTo into
     * Operation<NotificationInfo> without generic checking; for an unsaved entity the compared
     * value is null.
     */
    @Override
    public Operation<NotificationInfo> identity() {
        return (Operation) Field.NOTIFICATION_ID.isEqualTo(this.notificationId);
    }

}
