package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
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

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.joda.time.DateTime;

/**
 * Entity representing a database table.
 */
@Entity
@SuppressWarnings("PMD.TooManyFields")
@Table(name = "role")
public class RoleInfo extends EntityWithId {

    /**
     * Enumeration of fields of {@link RoleInfo}.
     */
    public enum Field implements DbField<RoleInfo> {
        /**
         * Only ROLE_ID is optional, because it stays null until the sequence assigns it on insert.
         */
        ROLE_ID("roleId", Long.class, true, RoleInfo::getRoleId),
        ID("id", String.class, false, RoleInfo::getId),
        INTERNAL("internal", Boolean.class, false, RoleInfo::isInternal),
        NAME("name", String.class, false, RoleInfo::getName),
        PRIVILEGES("privileges", Set.class, false, RoleInfo::getPrivileges),
        /**
         * Only USERS names a join type and a back reference: UserInfo.Field.ROLES is the field on
         * the other side of this many-to-many association.
         */
        USERS("users", List.class, false, RoleInfo::getUsers, UserInfo.class, UserInfo.Field.ROLES),
        NOTIFICATIONS("notifications", List.class, false, RoleInfo::getNotifications),
        LAST_MODIFIED("lastModified", DateTime.class, false, RoleInfo::getLastModified);

        private final String name;
        private final Class<?> type;
        private final Function<RoleInfo, Object> accessor;
        private final boolean optional;
        private Class<EntityBase> joinType;
        private DbField<EntityBase> backRef;

        /**
         * The casts below are unchecked. They widen the bounded wildcard types so the getters can
         * return the EntityBase-typed forms that DbField requires.
         */
        Field(String name, Class<?> type, boolean optional, Function<RoleInfo, Object> accessor,
                Class<? extends EntityBase> joinType, DbField<? extends EntityBase> backRef) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.accessor = accessor;
            this.joinType = (Class<EntityBase>) joinType;
            this.backRef = (DbField<EntityBase>) backRef;
        }

        /**
         * Leaves joinType and backRef null, so getJoinType and getBackRef return empty for these
         * fields.
         */
        Field(String name, Class<?> type, boolean optional, Function<RoleInfo, Object> accessor) {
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
        public Class<RoleInfo> getEntityClass() {
            return RoleInfo.class;
        }

        public Function<RoleInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public Optional<Class<EntityBase>> getJoinType() {
            return Optional.ofNullable(joinType);
        }

        @Override
        public Optional<DbField<EntityBase>> getBackRef() {
            return Optional.ofNullable(backRef);
        }
    }

    /**
     * An allocationSize of 1 makes each insert fetch the next sequence value, so this setting has
     * to match the increment of role_role_id_seq.
     */
    @Id
    @SequenceGenerator(name = "role_role_id_seq", sequenceName = "role_role_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "role_role_id_seq")
    @Column(name = "role_id")
    private Long roleId;

    private String id;
    private Boolean internal;
    private String name;

    /**
     * Privileges are owned by the role: saving or deleting the role cascades to them, and a
     * privilege removed from this set is deleted as an orphan. The association is mapped from the
     * privilege side by its "role" field.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "role")
    private Set<PrivilegeInfo> privileges;

    /**
     * The association is mapped from the user side by its "roles" field, so changing this list
     * alone does not change the join rows.
     */
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "roles")
    private List<UserInfo> users;

    /**
     * The association is mapped from the notification side by its "roles" field, so changing this
     * list alone does not change the join rows.
     */
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "roles")
    private List<NotificationInfo> notifications;

    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * Leaves every field null, including the collections, until the persistence provider fills
     * them.
     */
    protected RoleInfo() {
        // For JPA
    }

    /**
     * roleId may be null for a role that has not been saved yet. Every other argument must be
     * non-null or a NullPointerException is thrown. The collections are stored as given, not
     * copied, so the caller must not keep changing them afterwards.
     */
    public RoleInfo(Long roleId,
            String id,
            Boolean internal,
            String name,
            Set<PrivilegeInfo> privileges,
            List<UserInfo> users,
            List<NotificationInfo> notifications,
            DateTime lastModified) {
        this.roleId = roleId;

        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;

        Preconditions.checkNotNull(internal, "internal (Boolean) is a required field");
        this.internal = internal;

        Preconditions.checkNotNull(name, "name (String) is a required field");
        this.name = name;

        Preconditions.checkNotNull(privileges, "privileges (Set<PrivilegeInfo>) is a required field");
        this.privileges = privileges;

        Preconditions.checkNotNull(users, "users (List<UserInfo>) is a required field");
        this.users = users;

        Preconditions.checkNotNull(notifications, "notifications (List<NotificationInfo>) is a required field");
        this.notifications = notifications;

        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
    }

    /**
     * Empty until the role has been persisted.
     */
    public Optional<Long> getRoleId() {
        return Optional.ofNullable(roleId);
    }

    @Override
    public String getId() {
        return id;
    }

    public Boolean isInternal() {
        return internal;
    }

    public String getName() {
        return name;
    }

    /**
     * This is a read-only view over the live set. Changes must go through the add, remove and
     * clear methods so the owning collection is the one modified.
     */
    public Set<PrivilegeInfo> getPrivileges() {
        return Collections.unmodifiableSet(privileges);
    }

    public List<UserInfo> getUsers() {
        return Collections.unmodifiableList(users);
    }

    public List<NotificationInfo> getNotifications() {
        return Collections.unmodifiableList(notifications);
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    public RoleInfo setRoleId(Long roleId) {
        this.roleId = roleId;
        return this;
    }

    public RoleInfo setId(String id) {
        this.id = id;
        return this;
    }

    public RoleInfo setInternal(Boolean internal) {
        this.internal = internal;
        return this;
    }

    public RoleInfo setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * These mutators change the collection passed to the constructor. If that collection is
     * immutable, they throw.
     */
    public RoleInfo addPrivileges(PrivilegeInfo privileges) {
        this.privileges.add(privileges);
        return this;
    }

    public RoleInfo addPrivileges(Collection<PrivilegeInfo> privileges) {
        this.privileges.addAll(privileges);
        return this;
    }

    public RoleInfo removePrivileges(PrivilegeInfo privileges) {
        this.privileges.remove(privileges);
        return this;
    }

    public RoleInfo clearPrivileges() {
        this.privileges.clear();
        return this;
    }

    public RoleInfo addUsers(UserInfo users) {
        this.users.add(users);
        return this;
    }

    public RoleInfo addUsers(Collection<UserInfo> users) {
        this.users.addAll(users);
        return this;
    }

    public RoleInfo removeUsers(UserInfo users) {
        this.users.remove(users);
        return this;
    }

    public RoleInfo clearUsers() {
        this.users.clear();
        return this;
    }

    public RoleInfo addNotifications(NotificationInfo notifications) {
        this.notifications.add(notifications);
        return this;
    }

    public RoleInfo addNotifications(Collection<NotificationInfo> notifications) {
        this.notifications.addAll(notifications);
        return this;
    }

    public RoleInfo removeNotifications(NotificationInfo notifications) {
        this.notifications.remove(notifications);
        return this;
    }

    public RoleInfo clearNotifications() {
        this.notifications.clear();
        return this;
    }

    public RoleInfo setLastModified(DateTime lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    /**
     * Builder for {@link RoleInfo}.
     */
    public static class Builder {

        private Long roleId;
        private String id;
        /**
         * The defaults let build() succeed when only id and name are set: internal is false, the
         * collections are empty and mutable, and lastModified is the time the builder was created.
         */
        private Boolean internal = Boolean.FALSE;
        private String name;

        @SuppressWarnings("PMD.LooseCoupling")
        private Set<PrivilegeInfo> privileges = new HashSet<>();

        @SuppressWarnings("PMD.LooseCoupling")
        private List<UserInfo> users = new ArrayList<>();

        @SuppressWarnings("PMD.LooseCoupling")
        private List<NotificationInfo> notifications = new ArrayList<>();

        private DateTime lastModified = DateTime.now();

        public Builder() {
        }

        /**
         * The collections are copied into the builder's own containers, so changes made through
         * the builder never affect the original role. Scalar fields are copied by reference.
         * lastModified keeps the original's value instead of the current time.
         */
        public Builder(RoleInfo original) {
            this.roleId = original.getRoleId().orElse(null);
            this.id = original.getId();
            this.internal = original.isInternal();
            this.name = original.getName();
            addPrivileges(original.getPrivileges());
            addUsers(original.getUsers());
            addNotifications(original.getNotifications());
            this.lastModified = original.getLastModified();
        }

        public Builder roleId(Long roleId) {
            this.roleId = roleId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder internal(Boolean internal) {
            this.internal = internal;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder addPrivileges(PrivilegeInfo privileges) {
            this.privileges.add(privileges);
            return this;
        }

        public Builder addPrivileges(Collection<PrivilegeInfo> privileges) {
            this.privileges.addAll(privileges);
            return this;
        }

        public Builder removePrivileges(PrivilegeInfo privileges) {
            this.privileges.remove(privileges);
            return this;

        }

        public Builder clearPrivileges() {
            this.privileges.clear();
            return this;
        }

        public Builder addUsers(UserInfo users) {
            this.users.add(users);
            return this;
        }

        public Builder addUsers(Collection<UserInfo> users) {
            this.users.addAll(users);
            return this;
        }

        public Builder removeUsers(UserInfo users) {
            this.users.remove(users);
            return this;

        }

        public Builder clearUsers() {
            this.users.clear();
            return this;
        }

        public Builder addNotifications(NotificationInfo notifications) {
            this.notifications.add(notifications);
            return this;
        }

        public Builder addNotifications(Collection<NotificationInfo> notifications) {
            this.notifications.addAll(notifications);
            return this;
        }

        public Builder removeNotifications(NotificationInfo notifications) {
            this.notifications.remove(notifications);
            return this;

        }

        public Builder clearNotifications() {
            this.notifications.clear();
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * build() throws NullPointerException if id or name was never set, or if any field was set
         * to null explicitly. The builder's collections are handed to the new role as they are, so
         * calling build() twice gives two roles that share the same collections.
         */
        public RoleInfo build() {
            return new RoleInfo(roleId, id, internal, name, privileges, users, notifications, lastModified);
        }

    }

    /**
     * Default behavior of {@link #equals(Object)}.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // instanceof is used rather than a getClass() comparison, so subclasses of RoleInfo, such
        // as persistence proxies, can compare equal.
        if (!(other instanceof RoleInfo)) {
            return false;
        }

        RoleInfo that = (RoleInfo) other;
        // Equality covers only the scalar fields and privileges; users and notifications are left
        // out, so two roles that differ only in those lists are equal.
        return Objects.equal(roleId, that.roleId)
                && Objects.equal(id, that.id)
                && Objects.equal(internal, that.internal)
                && Objects.equal(name, that.name)
                && Objects.equal(privileges, that.privileges)
                && Objects.equal(lastModified, that.lastModified);
    }

    /**
     * Default behavior of hashCode.
     */
    @Override
    public int hashCode() {
        // Must hash exactly the fields that equals compares. Adding users or notifications to one
        // without the other breaks hashed collections.
        return Objects.hashCode(roleId, id, internal, name, privileges, lastModified);
    }

    /**
     * Default behavior of toString.
     */
    @Override
    public String toString() {
        // Leaves out users and notifications, which also avoids loading lazy associations and
        // recursing through back references.
        return MoreObjects.toStringHelper(RoleInfo.class)
                .add("roleId", roleId)
                .add("id", id)
                .add("internal", internal)
                .add("name", name)
                .add("privileges", privileges)
                .add("lastModified", lastModified)
                .omitNullValues()
                .toString();
    }

    /**
     * Creates an empty builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a builder prefilled with the given source.
     */
    public static Builder builder(RoleInfo copy) {
        return new Builder(copy);
    }

    /**
     * @return An {@link Operation} checking whether the {@link Field#ROLE_ID} is equal to the enclosing roleId.
     */
    @Override
    public Operation<RoleInfo> identity() {
        // The raw cast turns the result of Field.ROLE_ID.isEqualTo into Operation<RoleInfo>. An
        // unsaved role has a null roleId, so the comparison value here is null.
        return (Operation) Field.ROLE_ID.isEqualTo(roleId);
    }
}
