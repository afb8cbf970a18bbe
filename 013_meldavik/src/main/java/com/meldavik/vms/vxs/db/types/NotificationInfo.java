/*
 * Maps one row of the notification table to a JPA entity with a sequence-generated key, a required
 * string id and two lazily loaded many-to-many links: roles, owned here through the
 * notification_role join table, and situations, owned by the notifications property of
 * SituationInfo. The Field enum describes each property for code written against DbField and, for
 * roles, also the joined entity and its back-reference. Scalar changes go through setters that
 * pass old and new values to the inherited modified hook, while collection edits go through add,
 * remove and clear methods that report only the Field. equals, hashCode, toString, shadow and
 * merge all leave the two collections out.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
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

import org.hibernate.annotations.BatchSize;

@SuppressWarnings("WeakerAccess")
@Entity
@Table(name = "notification")
@BatchSize(size = 555)
public class NotificationInfo extends EntityWithId {
    /**
     * allocationSize 1 makes each insert take the next sequence value directly; the key is null
     * for a new instance unless set by hand.
     */
    @Id
    @SequenceGenerator(
        name = "notification_notification_id_seq",
        sequenceName = "notification_notification_id_seq",
        allocationSize = 1)
    @GeneratedValue(
        strategy = GenerationType.SEQUENCE,
        generator = "notification_notification_id_seq"
    )
    @Column(name = "notification_id")
    private Long notificationId;

    private String id;

    /**
     * Owning side of the link: Hibernate writes notification_role rows, pairing notification_id
     * with role_id, from this set, and initializes the roles of up to 555 notifications in one
     * query.
     */
    @BatchSize(size = 555)
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(
        name = "notification_role",
        joinColumns = @JoinColumn(name = "notification_id"),
        inverseJoinColumns = @JoinColumn(name = "role_id")
    )
    private Set<RoleInfo> roles;

    /**
     * Inverse side: because of mappedBy the join rows are written from SituationInfo's
     * notifications set, so a change made only to this set is not stored.
     */
    @BatchSize(size = 555)
    @ManyToMany(mappedBy = "notifications", fetch = FetchType.LAZY)
    private Set<SituationInfo> situations;

    public enum Field implements DbField<NotificationInfo> {
        /** The internal notification Id */
        NOTIFICATION_ID("notificationId", Long.class, true, false, NotificationInfo::getNotificationId, NotificationInfo::setNotificationId),
        ID("id", String.class, false, false, NotificationInfo::getId, NotificationInfo::setId),
        /**
         * ROLES and SITUATIONS pass a null setter, so getSetter returns null for them and
         * collections change only through the add, remove and clear methods. ROLES names RoleInfo
         * and its NOTIFICATIONS field as join type and back-reference; SITUATIONS uses the shorter
         * constructor, so both report empty.
         */
        ROLES("roles", Set.class, false, true, NotificationInfo::getRoles, null, RoleInfo.class, RoleInfo.Field.NOTIFICATIONS),
        SITUATIONS("situations", Set.class, false, true, NotificationInfo::getSituations, null),

        ;

        private final String name;
        private final Class<?> type;
        private final Function<NotificationInfo, Object> accessor;
        private final BiConsumer<NotificationInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;
        /**
         * Not final and left null by the six-argument constructor; the getters below wrap them in
         * Optional.
         */
        private java.lang.Class<com.meldavik.vms.db.api.EntityBase> joinType;
        private com.meldavik.vms.db.api.DbField<com.meldavik.vms.db.api.EntityBase> backRef;

        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<NotificationInfo, Object> accessor, BiConsumer<NotificationInfo, V> setter, java.lang.Class<? extends com.meldavik.vms.db.api.EntityBase> joinType, com.meldavik.vms.db.api.DbField<? extends com.meldavik.vms.db.api.EntityBase> backRef) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<NotificationInfo, Object>) setter;
            this.joinType = (java.lang.Class<com.meldavik.vms.db.api.EntityBase>) joinType;
            this.backRef = (com.meldavik.vms.db.api.DbField<com.meldavik.vms.db.api.EntityBase>) backRef;
        }

        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<NotificationInfo, Object> accessor, BiConsumer<NotificationInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<NotificationInfo, Object>) setter;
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
        public Class<NotificationInfo> getEntityClass() {
            return NotificationInfo.class;
        }

        public Function<NotificationInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<NotificationInfo, Object> getSetter() {
            return setter;
        }

        @Override
        public Optional<java.lang.Class<com.meldavik.vms.db.api.EntityBase>> getJoinType() {
            return Optional.ofNullable(joinType);
        }

        @Override
        public Optional<com.meldavik.vms.db.api.DbField<com.meldavik.vms.db.api.EntityBase>> getBackRef() {
            return Optional.ofNullable(backRef);
        }
    }

    /**
     * Constructor for Hibernate
     */
    protected NotificationInfo() {
        // do nothing
    }

    /**
     * Throws NullPointerException if id, roles or situations is null; notificationId may be null.
     * The given sets are stored, not copied, so later changes through the caller's reference show
     * up in this entity.
     */
    public NotificationInfo(Long notificationId, String id, Set<RoleInfo> roles, Set<SituationInfo> situations) {
        this.notificationId = notificationId;

        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;

        Preconditions.checkNotNull(roles, "roles (Set<RoleInfo>) is a required field");
        this.roles = roles;

        Preconditions.checkNotNull(situations, "situations (Set<SituationInfo>) is a required field");
        this.situations = situations;
    }

    public Optional<Long> getNotificationId() {
        return Optional.ofNullable(notificationId);
    }

    @Override
    public String getId() {
        return this.id;
    }

    /**
     * Read-only view over the live set: it reflects later add and remove calls but throws
     * UnsupportedOperationException if changed through the view. On a shadow the set is null, and
     * Collections.unmodifiableSet then throws NullPointerException.
     */
    public Set<RoleInfo> getRoles() {
        return Collections.unmodifiableSet(this.roles);
    }

    public Set<SituationInfo> getSituations() {
        return Collections.unmodifiableSet(this.situations);
    }

    public NotificationInfo setNotificationId(Long notificationId) {
        modified(this.notificationId, notificationId, Field.NOTIFICATION_ID);
        this.notificationId = notificationId;
        return this;
    }

    @Override
    public NotificationInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    /**
     * Reports ROLES to modified before changing the set, even when the role is already present and
     * nothing changes.
     */
    public NotificationInfo addRoles(RoleInfo roles) {
        modified(Field.ROLES);
        this.roles.add(roles);
        return this;
    }

    public NotificationInfo addRoles(Collection<RoleInfo> roles) {
        modified(Field.ROLES);
        this.roles.addAll(roles);
        return this;
    }

    public NotificationInfo removeRoles(RoleInfo roles) {
        modified(Field.ROLES);
        this.roles.remove(roles);
        return this;
    }

    public NotificationInfo clearRoles() {
        modified(Field.ROLES);
        roles.clear();
        return this;
    }

    /**
     * Replaces the whole set and, unlike the add, remove and clear methods, reports the old and
     * new sets to modified.
     */
    public NotificationInfo setRoles(Set<RoleInfo> roles) {
        modified(this.roles, roles, Field.ROLES);
        this.roles = roles;
        return this;
    }

    public NotificationInfo addSituations(SituationInfo situations) {
        modified(Field.SITUATIONS);
        this.situations.add(situations);
        return this;
    }

    public NotificationInfo addSituations(Collection<SituationInfo> situations) {
        modified(Field.SITUATIONS);
        this.situations.addAll(situations);
        return this;
    }

    public NotificationInfo removeSituations(SituationInfo situations) {
        modified(Field.SITUATIONS);
        this.situations.remove(situations);
        return this;
    }

    public NotificationInfo clearSituations() {
        modified(Field.SITUATIONS);
        situations.clear();
        return this;
    }

    public NotificationInfo setSituations(Set<SituationInfo> situations) {
        modified(this.situations, situations, Field.SITUATIONS);
        this.situations = situations;
        return this;
    }

    /**
     * Starts from empty HashSets and offers no way to set them to null, so build can fail only on
     * a missing id.
     */
    public static class Builder {
        private Long notificationId;
        private String id;
        private Set<RoleInfo> roles = new HashSet<>();
        private Set<SituationInfo> situations = new HashSet<>();

        public Builder() {
        }

        /**
         * Copies the contents of the original's sets into the builder's own sets, so builder edits
         * never reach the original.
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
            roles.clear();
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
            situations.clear();
            return this;
        }

        /**
         * Hands the builder's own sets to the constructor, so two calls to build yield instances
         * sharing the same sets, and builder edits after build appear in the built instance.
         */
        public NotificationInfo build() {
            return new NotificationInfo(notificationId,
                                       id,
                                       roles,
                                       situations);
        }
    }

    /** Compares all fields except for the lazy ones */
    @Override
    public boolean equals(Object other) {
        // Two unsaved notifications, both with null notificationId, that share the same id are
        // equal whatever their roles and situations.
        if (this == other) return true;
        if (!(other instanceof NotificationInfo)) return false;
        NotificationInfo that = (NotificationInfo) other;
        return Objects.equal(this.notificationId, that.notificationId)
            && Objects.equal(this.id, that.id);
    }

    /** Includes all fields except for the lazy ones */
    @Override
    public int hashCode() {
        return Objects.hashCode(notificationId, id);
    }

    /** Includes all fields except for the lazy ones */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(NotificationInfo.class)
            .add("notificationId", notificationId)
            .add("id", id)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(NotificationInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<NotificationInfo> identity() {
        // Condition selecting this row by NOTIFICATION_ID equal to the current key; the raw cast
        // adapts isEqualTo's result to Operation<NotificationInfo>.
        return (Operation) Field.NOTIFICATION_ID.isEqualTo(notificationId);
    }

    @Override
    public NotificationInfo shadow() {
        // Only id is copied and modified is not called; with both sets null, the collection
        // getters and add, remove and clear methods throw NullPointerException on the copy until
        // setRoles and setSituations supply sets.
        NotificationInfo shadow = new NotificationInfo();
        shadow.notificationId = null;
        shadow.id = id;
        shadow.roles = null;
        shadow.situations = null;
        return shadow;
    }

    @Override
    public NotificationInfo merge(EntityBase that) {
        // Null or another entity type fails checkArgument with IllegalArgumentException.
        Preconditions.checkArgument(that instanceof NotificationInfo);
        return merge((NotificationInfo) that);
    }

    public NotificationInfo merge(NotificationInfo that) {
        // EnumSet.allOf passes every constant, but the field-wise merge below acts on ID alone.
        return merge(that, EnumSet.allOf(Field.class));
    }

    public NotificationInfo merge(NotificationInfo that, Set<Field> fieldsToMerge) {
        // Copies id through setId, so modified runs; NOTIFICATION_ID, ROLES and SITUATIONS stay as
        // they are even when listed in fieldsToMerge.
        if (fieldsToMerge.contains(Field.ID)) {
            this.setId(that.id);
        }

        return this;
    }
}
