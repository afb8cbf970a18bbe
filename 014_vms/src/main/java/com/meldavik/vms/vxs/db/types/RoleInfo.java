/*
 * Maps a role row to a JPA entity with a sequence-generated key, three plain columns, a converted
 * timestamp, an owned set of privileges and two inverse many-to-many lists of users and
 * notifications. The nested Field enum describes each property by name, type, optional and join
 * flags, and getter and setter references, so generic code can read and write a role field by
 * field. Every setter and collection mutator calls modified before it changes state, and merge
 * copies column values through those same setters so the same tracking applies. Instances come
 * from the Builder, which fills defaults but checks nothing, leaving the constructor's null checks
 * to reject missing required fields. shadow takes a snapshot without collections, and equals,
 * hashCode and toString use only the key and the column values.
 */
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
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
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

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 * Entity representing a database table.
 */
@Entity
@Table(name = "role")
@BatchSize(size = 555)
public class RoleInfo extends EntityWithId {

    /**
     * The key is drawn from role_role_id_seq one value per fetch (allocationSize 1); it stays null
     * on a newly built entity until the persistence provider assigns it, which is why the
     * constructor and Field.ROLE_ID treat it as optional.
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
     * Owned relation: PrivilegeInfo.role holds the foreign key, every operation cascades, and with
     * orphanRemoval a privilege taken out of this set is deleted on flush. It loads eagerly with
     * the role, unlike the two lists below.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "role")
    private Set<PrivilegeInfo> privileges;

    /**
     * Inverse side of UserInfo.roles, whose owning side writes the join rows; loaded only when
     * first read.
     */
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "roles")
    private List<UserInfo> users;

    /**
     * Inverse side of NotificationInfo.roles, loaded only when first read, like users.
     */
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "roles")
    private List<NotificationInfo> notifications;

    /**
     * Stored through DateTimeConverter, which turns the Joda DateTime into the column value and
     * back.
     */
    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * Each constant pairs a property name with its type and accessors, e.g. NAME is a String, not
     * optional, not a join, read by getName and written by setName.
     */
    public enum Field implements DbField<RoleInfo> {
        ROLE_ID("roleId", Long.class, true, false, RoleInfo::getRoleId, RoleInfo::setRoleId),
        ID("id", String.class, false, false, RoleInfo::getId, RoleInfo::setId),
        INTERNAL("internal", Boolean.class, false, false, RoleInfo::isInternal, RoleInfo::setInternal),
        NAME("name", String.class, false, false, RoleInfo::getName, RoleInfo::setName),
        /**
         * The three collection constants are the only joins and pass a null setter, so getSetter
         * returns null for them and callers must check before invoking it; their accessors return
         * the read-only views.
         */
        PRIVILEGES("privileges", Set.class, false, true, RoleInfo::getPrivileges, null),
        USERS("users", List.class, false, true, RoleInfo::getUsers, null),
        NOTIFICATIONS("notifications", List.class, false, true, RoleInfo::getNotifications, null),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, RoleInfo::getLastModified, RoleInfo::setLastModified);

        private final String name;
        private final Class<?> type;
        private final Function<RoleInfo, Object> accessor;
        private final BiConsumer<RoleInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * Fields without a setter (the collections, changed through the add/remove/set methods) pass null.
         * The setter cast is unchecked: a value of another type fails when the setter runs.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<RoleInfo, Object> accessor, BiConsumer<RoleInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // The generic V lets each constant pass a setter typed for its own field, such as
            // RoleInfo::setInternal, through one constructor.
            this.setter = (BiConsumer<RoleInfo, Object>) setter;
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
        public Class<RoleInfo> getEntityClass() {
            return RoleInfo.class;
        }

        @Override
        public Function<RoleInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<RoleInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * For the persistence provider and shadow(): every field starts null.
     */
    protected RoleInfo() {
    }

    /**
     * Every argument but the optional ones (roleId) must be non-null, or a NullPointerException names it.
     * Collections are kept as passed, not copied.
     */
    public RoleInfo(Long roleId, String id, Boolean internal, String name, Set<PrivilegeInfo> privileges, List<UserInfo> users, List<NotificationInfo> notifications, DateTime lastModified) {
        // roleId is stored without a check, so a role not yet saved passes null here.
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

    public Optional<Long> getRoleId() {
        // Wraps the nullable key, so callers get an empty Optional until an id has been assigned.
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
     * Read-only view of the live collection; changes go through the add/remove/clear/set methods.
     */
    public Set<PrivilegeInfo> getPrivileges() {
        return Collections.unmodifiableSet(privileges);
    }

    /**
     * Read-only view of the live collection; changes go through the add/remove/clear/set methods.
     */
    public List<UserInfo> getUsers() {
        return Collections.unmodifiableList(users);
    }

    /**
     * Read-only view of the live collection; changes go through the add/remove/clear/set methods.
     */
    public List<NotificationInfo> getNotifications() {
        return Collections.unmodifiableList(notifications);
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    public RoleInfo setRoleId(Long roleId) {
        // modified must receive the old value before it is overwritten; swapping these two lines
        // would pass the new value as both arguments.
        modified(this.roleId, roleId, Field.ROLE_ID);
        this.roleId = roleId;
        return this;
    }

    @Override
    public RoleInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public RoleInfo setInternal(Boolean internal) {
        modified(this.internal, internal, Field.INTERNAL);
        this.internal = internal;
        return this;
    }

    public RoleInfo setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    public RoleInfo addPrivileges(PrivilegeInfo privileges) {
        // In-place changes use the one-argument modified because the collection object stays the
        // same; it is called before the add even when nothing changes, e.g. adding a privilege
        // already in the set.
        modified(Field.PRIVILEGES);
        this.privileges.add(privileges);
        return this;
    }

    public RoleInfo addPrivileges(Collection<PrivilegeInfo> privileges) {
        modified(Field.PRIVILEGES);
        // A null collection makes addAll throw NullPointerException after the field has already
        // been reported modified.
        this.privileges.addAll(privileges);
        return this;
    }

    public RoleInfo removePrivileges(PrivilegeInfo privileges) {
        modified(Field.PRIVILEGES);
        // Removing from this set lets orphanRemoval delete that privilege row when the session
        // flushes.
        this.privileges.remove(privileges);
        return this;
    }

    public RoleInfo clearPrivileges() {
        modified(Field.PRIVILEGES);
        privileges.clear();
        return this;
    }

    public RoleInfo setPrivileges(Set<PrivilegeInfo> privileges) {
        // Replaces the collection object itself, so the two-argument modified gets the old and the
        // new set; the new set is kept as passed, and later changes the caller makes to it show
        // through.
        modified(this.privileges, privileges, Field.PRIVILEGES);
        this.privileges = privileges;
        return this;
    }

    public RoleInfo addUsers(UserInfo users) {
        modified(Field.USERS);
        this.users.add(users);
        return this;
    }

    public RoleInfo addUsers(Collection<UserInfo> users) {
        modified(Field.USERS);
        this.users.addAll(users);
        return this;
    }

    public RoleInfo removeUsers(UserInfo users) {
        modified(Field.USERS);
        // Unlike the privilege set, this list can hold the same user twice; remove drops only the
        // first element that equals the argument.
        this.users.remove(users);
        return this;
    }

    public RoleInfo clearUsers() {
        modified(Field.USERS);
        users.clear();
        return this;
    }

    public RoleInfo setUsers(List<UserInfo> users) {
        modified(this.users, users, Field.USERS);
        this.users = users;
        return this;
    }

    public RoleInfo addNotifications(NotificationInfo notifications) {
        modified(Field.NOTIFICATIONS);
        this.notifications.add(notifications);
        return this;
    }

    public RoleInfo addNotifications(Collection<NotificationInfo> notifications) {
        modified(Field.NOTIFICATIONS);
        this.notifications.addAll(notifications);
        return this;
    }

    public RoleInfo removeNotifications(NotificationInfo notifications) {
        modified(Field.NOTIFICATIONS);
        this.notifications.remove(notifications);
        return this;
    }

    public RoleInfo clearNotifications() {
        modified(Field.NOTIFICATIONS);
        notifications.clear();
        return this;
    }

    public RoleInfo setNotifications(List<NotificationInfo> notifications) {
        modified(this.notifications, notifications, Field.NOTIFICATIONS);
        this.notifications = notifications;
        return this;
    }

    @Override
    public RoleInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    /**
     * Mutable staging area with no checks of its own: internal starts FALSE and the collections
     * start empty, while id and name have no default, so build fails unless both are set.
     */
    public static class Builder {
        private Long roleId;
        private String id;
        private Boolean internal = Boolean.FALSE;
        private String name;
        private Set<PrivilegeInfo> privileges = new HashSet<>();
        private List<UserInfo> users = new ArrayList<>();
        private List<NotificationInfo> notifications = new ArrayList<>();
        /**
         * Taken when the builder is created, not when build runs; a builder kept and built later
         * stamps that earlier time unless lastModified is called.
         */
        private DateTime lastModified = DateTime.now();

        public Builder() {
        }

        /**
         * Copies the original's values; its collections are copied element by element into this builder's own.
         */
        public Builder(RoleInfo original) {
            // Unwraps the Optional back to null for an unsaved original; a copy of a saved role
            // keeps its roleId, so the built entity equals the original as long as the columns
            // stay the same.
            roleId = original.getRoleId().orElse(null);
            id = original.id;
            internal = original.internal;
            name = original.name;
            // The getters return unmodifiable views, so addAll fills the builder's fresh HashSet
            // and ArrayLists; later builder changes never reach the original's collections.
            addPrivileges(original.getPrivileges());
            addUsers(original.getUsers());
            addNotifications(original.getNotifications());
            // Replaces the DateTime.now default, so a copy keeps the original's timestamp.
            lastModified = original.lastModified;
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
            privileges.clear();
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
            users.clear();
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
            notifications.clear();
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * The builder's collections are handed to the entity. Throws NullPointerException when a required field is
         * missing.
         */
        public RoleInfo build() {
            // Calling build twice hands the same collection objects to both entities, so a
            // privilege added to one shows in the other and in the builder.
            return new RoleInfo(roleId, id, internal, name, privileges, users, notifications, lastModified);
        }
    }

    /**
     * Compares the key and the column values; relations and collections are left out, so comparing never loads them.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RoleInfo)) {
            return false;
        }
        RoleInfo that = (RoleInfo) other;
        // Example: two unsaved roles (roleId null) with the same id, internal, name and
        // lastModified are equal even when their privileges differ.
        return Objects.equal(roleId, that.roleId)
                && Objects.equal(id, that.id)
                && Objects.equal(internal, that.internal)
                && Objects.equal(name, that.name)
                && Objects.equal(lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        // Hashes the same five values as equals, keeping the two consistent; any setter on these
        // values changes the hash, so a role must not be changed while it is held in a HashSet or
        // as a HashMap key.
        return Objects.hashCode(roleId, id, internal, name, lastModified);
    }

    @Override
    public String toString() {
        // omitNullValues drops unset entries, e.g. an unsaved role prints without roleId;
        // collections are left out, so printing never triggers a lazy load.
        return MoreObjects.toStringHelper(RoleInfo.class)
                .add("roleId", roleId)
                .add("id", id)
                .add("internal", internal)
                .add("name", name)
                .add("lastModified", lastModified)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(RoleInfo copy) {
        return new Builder(copy);
    }

    /**
     * Identity is the database key.
     */
    @Override
    public Operation<RoleInfo> identity() {
        // Built from the current roleId, so for a role not yet persisted the operation compares
        // against null.
        return Field.ROLE_ID.isEqualTo(roleId);
    }

    /**
     * A detached copy of the key, the column values and the references to related entities, taken before
     * changes. The collections are left null: the shadow is read, never changed.
     */
    @Override
    public RoleInfo shadow() {
        // The protected no-arg constructor skips the required-field checks; with the collections
        // left null, getPrivileges, getUsers and getNotifications throw NullPointerException on a
        // shadow.
        RoleInfo shadow = new RoleInfo();
        shadow.roleId = roleId;
        shadow.id = id;
        shadow.internal = internal;
        shadow.name = name;
        shadow.lastModified = lastModified;
        return shadow;
    }

    @Override
    public RoleInfo merge(EntityBase that) {
        // Any other EntityBase, and null too, since null is never an instance of RoleInfo, fails
        // with IllegalArgumentException.
        Preconditions.checkArgument(that instanceof RoleInfo);
        return merge((RoleInfo) that);
    }

    public RoleInfo merge(RoleInfo that) {
        // Passes every constant, but the three-argument merge acts only on ID, INTERNAL, NAME and
        // LAST_MODIFIED, so ROLE_ID and the collections stay untouched.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the listed fields of that entity through the setters, so the changed ones count as modified. The key
     * and the collections are never copied.
     */
    public RoleInfo merge(RoleInfo that, Set<Field> fieldsToMerge) {
        // Values are copied as they are, null included: merge(that, EnumSet.of(Field.NAME)) with
        // that.name null leaves this role's name null, which the public constructor would have
        // refused.
        if (fieldsToMerge.contains(Field.ID)) {
            setId(that.id);
        }
        if (fieldsToMerge.contains(Field.INTERNAL)) {
            setInternal(that.internal);
        }
        if (fieldsToMerge.contains(Field.NAME)) {
            setName(that.name);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            setLastModified(that.lastModified);
        }
        return this;
    }
}
