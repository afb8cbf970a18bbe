/*
 * Maps one row of the organization table to a JPA entity that also carries its lazily loaded
 * connections and its users, who are linked through the organization_user join table. Every setter
 * and collection mutator calls modified, inherited from the entity base, before it changes the
 * field. The Field enum lists each property with its type, flags, getter and setter, giving other
 * code a name-keyed way to read and write fields. Equality rests on the string id, not the
 * generated key. merge copies chosen scalar fields from another instance through the same setters.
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

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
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
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

@Entity
@Table(name = "organization")
@BatchSize(size = 555)
public class OrganizationInfo extends EntityWithId {

    /**
     * Each insert takes one value from the sequence because allocationSize is 1; the key may be
     * null on an entity that has not been given one, which is why its getter returns an Optional.
     */
    @Id
    @SequenceGenerator(name = "organization_organization_id_seq", sequenceName = "organization_organization_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "organization_organization_id_seq")
    @Column(name = "organization_id")
    private Long organizationId;
    private String id;
    private String name;

    /**
     * The organization_id column sits on the connection table; deleting the organization deletes
     * its connections, and a connection dropped from this set is deleted as an orphan.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "organization_id")
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true)
    private Set<VxConnectionInfo> connections;

    /**
     * Users are linked through rows in organization_user with no cascade, so dropping a user from
     * this set removes only the link row, not the user.
     */
    @BatchSize(size = 555)
    @ManyToMany
    @JoinTable(name = "organization_user",
               joinColumns = @JoinColumn(name = "organization_id"),
               inverseJoinColumns = @JoinColumn(name = "user_id"))
    private Set<UserInfo> users;
    private String token;

    @Column(name = "token_expiration")
    @Convert(converter = DateTimeConverter.class)
    private DateTime tokenExpiration;

    /**
     * For fields flagged optional the getter returns an Optional while the setter takes the bare
     * value. The two join collections have no setter, so check getSetter for null before using it.
     */
    public enum Field implements DbField<OrganizationInfo> {

        ORGANIZATION_ID("organizationId", Long.class, true, false,
                        OrganizationInfo::getOrganizationId,
                        OrganizationInfo::setOrganizationId),
        ID("id", String.class, false, false,
           OrganizationInfo::getId,
           OrganizationInfo::setId),
        NAME("name", String.class, false, false,
             OrganizationInfo::getName,
             OrganizationInfo::setName),
        CONNECTIONS("connections", Set.class, false, true,
                    OrganizationInfo::getConnections,
                    null),
        USERS("users", Set.class, false, true,
              OrganizationInfo::getUsers,
              null),
        TOKEN("token", String.class, true, false,
              OrganizationInfo::getToken,
              OrganizationInfo::setToken),
        TOKEN_EXPIRATION("tokenExpiration", DateTime.class, true, false,
                         OrganizationInfo::getTokenExpiration,
                         OrganizationInfo::setTokenExpiration);

        private final String name;
        private final Class<?> type;
        private final Function<OrganizationInfo, Object> accessor;
        private final BiConsumer<OrganizationInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        <V> Field(String name,
              Class<?> type,
              boolean optional,
              boolean isJoin,
              Function<OrganizationInfo, Object> accessor,
              BiConsumer<OrganizationInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // The setter is stored with its value type widened to Object; passing a value of the
            // wrong type fails with ClassCastException only when the setter runs.
            this.setter = (BiConsumer<OrganizationInfo, Object>) setter;
        }

        public String getName() { return name; }
        public Class<?> getType() { return type; }
        public boolean isOptional() { return optional; }
        public boolean isJoin() { return isJoin; }
        public Class<OrganizationInfo> getEntityClass() { return OrganizationInfo.class; }

        public Function<OrganizationInfo, Object> getAccessor() {
            return accessor;
        }

        public BiConsumer<OrganizationInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * No-argument constructor required by JPA; it leaves every field null, and shadow() uses it
     * too.
     */
    protected OrganizationInfo() {}
    /**
     * id, name and both sets must be non-null; the sets are stored as given, not copied, so the
     * caller's set becomes the entity's own.
     */
    public OrganizationInfo(Long organizationId, String id, String name, Set<VxConnectionInfo> connections, Set<UserInfo> users, String token, DateTime tokenExpiration) {
        this.organizationId = organizationId;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(name, "name (String) is a required field");
        this.name = name;
        Preconditions.checkNotNull(connections, "connections (Set<VxConnectionInfo>) is a required field");
        this.connections = connections;
        Preconditions.checkNotNull(users, "users (Set<UserInfo>) is a required field");
        this.users = users;
        this.token = token;
        this.tokenExpiration = tokenExpiration;
    }

    public Optional<Long> getOrganizationId() {
        return Optional.ofNullable(organizationId);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns a read-only view, so changes must go through the add, remove and clear methods that
     * call modified; the view reflects later changes to the set.
     */
    public Set<VxConnectionInfo> getConnections() {
        return Collections.unmodifiableSet(connections);
    }

    public Set<UserInfo> getUsers() {
        return Collections.unmodifiableSet(users);
    }

    public Optional<String> getToken() {
        return Optional.ofNullable(token);
    }

    public Optional<DateTime> getTokenExpiration() {
        return Optional.ofNullable(tokenExpiration);
    }

    public OrganizationInfo setOrganizationId(Long organizationId) {
        // The current value is read as an argument before it is overwritten; every setter follows
        // this order and returns this for chaining.
        modified(this.organizationId, organizationId, Field.ORGANIZATION_ID);
        this.organizationId = organizationId;
        return this;
    }

    public OrganizationInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public OrganizationInfo setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    public OrganizationInfo addConnections(VxConnectionInfo connections) {
        // Collection mutators pass only the field, not old and new values, and call modified even
        // when the set ends up unchanged, such as when adding an element already present.
        modified(Field.CONNECTIONS);
        this.connections.add(connections);
        return this;
    }

    public OrganizationInfo addConnections(Collection<VxConnectionInfo> connections) {
        modified(Field.CONNECTIONS);
        this.connections.addAll(connections);
        return this;
    }

    public OrganizationInfo removeConnections(VxConnectionInfo connections) {
        modified(Field.CONNECTIONS);
        this.connections.remove(connections);
        return this;
    }

    public OrganizationInfo clearConnections() {
        modified(Field.CONNECTIONS);
        this.connections.clear();
        return this;
    }

    /**
     * Replaces the whole contents, keeping the collection that JPA tracks for orphan removal.
     */
    public OrganizationInfo setConnections(Set<VxConnectionInfo> connections) {
        // Runs before the copy, while this.connections still holds the old contents.
        modified(this.connections, connections, Field.CONNECTIONS);
        if (this.connections == null || connections == null) {
            this.connections = connections;
        } else if (this.connections != connections) {
            this.connections.clear();
            this.connections.addAll(connections);
        }
        return this;
    }

    public OrganizationInfo addUsers(UserInfo users) {
        modified(Field.USERS);
        this.users.add(users);
        return this;
    }

    public OrganizationInfo addUsers(Collection<UserInfo> users) {
        modified(Field.USERS);
        this.users.addAll(users);
        return this;
    }

    public OrganizationInfo removeUsers(UserInfo users) {
        modified(Field.USERS);
        this.users.remove(users);
        return this;
    }

    public OrganizationInfo clearUsers() {
        modified(Field.USERS);
        this.users.clear();
        return this;
    }

    /**
     * Unlike setConnections, this replaces the set reference itself.
     */
    public OrganizationInfo setUsers(Set<UserInfo> users) {
        modified(this.users, users, Field.USERS);
        this.users = users;
        return this;
    }

    public OrganizationInfo setToken(String token) {
        modified(this.token, token, Field.TOKEN);
        this.token = token;
        return this;
    }

    public OrganizationInfo setTokenExpiration(DateTime tokenExpiration) {
        modified(this.tokenExpiration, tokenExpiration, Field.TOKEN_EXPIRATION);
        this.tokenExpiration = tokenExpiration;
        return this;
    }


    public static class Builder {
        private Long organizationId;
        private String id;
        private String name;
        private Set<VxConnectionInfo> connections;
        private Set<UserInfo> users;
        private String token;
        private DateTime tokenExpiration;


        public Builder() {
            connections = new HashSet<>();
            users = new HashSet<>();
        }

        /**
         * Copies both sets into new HashSets so the Builder never shares a set with the original
         * entity, and unwraps the Optional fields back to null.
         */
        public Builder(OrganizationInfo original) {
            this.organizationId = original.getOrganizationId().orElse(null);
            this.id = original.getId();
            this.name = original.getName();
            this.connections = new HashSet<>();
            this.addConnections(original.getConnections());
            this.users = new HashSet<>();
            this.addUsers(original.getUsers());
            this.token = original.getToken().orElse(null);
            this.tokenExpiration = original.getTokenExpiration().orElse(null);
        }

        public Builder organizationId(Long organizationId) {
            this.organizationId = organizationId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }


        public Builder addConnections(VxConnectionInfo connections) {
            this.connections.add(connections);
            return this;
        }

        public Builder addConnections(Collection<VxConnectionInfo> connections) {
            this.connections.addAll(connections);
            return this;
        }

        public Builder removeConnections(VxConnectionInfo connections) {
            this.connections.remove(connections);
            return this;
        }

        public Builder clearConnections() {
            this.connections.clear();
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


        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder tokenExpiration(DateTime tokenExpiration) {
            this.tokenExpiration = tokenExpiration;
            return this;
        }


        /**
         * Hands the Builder's own sets to the entity, so adding to this Builder after build() also
         * changes the built entity's sets.
         */
        public OrganizationInfo build() {
            return new OrganizationInfo(organizationId, id, name, connections, users, token, tokenExpiration);
        }
    }


    /**
     * Leaves out both collections, so printing does not read them, and omits any field that is
     * null.
     */
    public String toString() {
        return MoreObjects.toStringHelper(OrganizationInfo.class)
                .add("organizationId", organizationId)
                .add("id", id)
                .add("name", name)
                .add("token", token)
                .add("tokenExpiration", tokenExpiration)
                .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(OrganizationInfo copy) {
        return new Builder(copy);
    }

    public Operation<OrganizationInfo> identity() {
        // Builds a condition matching this entity's ORGANIZATION_ID; for an entity without a key
        // the value passed is null. The raw cast adapts the result to Operation<OrganizationInfo>.
        return (Operation) Field.ORGANIZATION_ID.isEqualTo(organizationId);
    }

    /**
     * Copies the scalar fields by direct assignment, bypassing the setters, so modified is not
     * called. The key and both collections are null, so the shadow's collection getters and
     * mutators must not be used. It still equals this entity, because equals compares only id.
     */
    public OrganizationInfo shadow() {
        OrganizationInfo shadow = new OrganizationInfo();
        shadow.organizationId = null;
        shadow.id = id;
        shadow.name = name;
        shadow.connections = null;
        shadow.users = null;
        shadow.token = token;
        shadow.tokenExpiration = tokenExpiration;
        return shadow;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof OrganizationInfo))
            return false;

        OrganizationInfo that = (OrganizationInfo) other;
        // Only id decides equality: two instances with the same id but different names or keys are
        // equal, and hashCode uses the same field.
        return Objects.equal(this.id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.id);
    }

    @Override
    public OrganizationInfo merge(EntityBase that) {
        // Throws IllegalArgumentException for null or any other entity type, since instanceof is
        // false for both.
        Preconditions.checkArgument(that instanceof OrganizationInfo);
        return merge((OrganizationInfo) that);
    }

    public OrganizationInfo merge(OrganizationInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies only ID, NAME, TOKEN and TOKEN_EXPIRATION; ORGANIZATION_ID and the two collections
     * are never merged, even if requested. Null values are copied too, so merging from an instance
     * with no token clears this one's token. For example, EnumSet.of(Field.NAME) changes only the
     * name, through setName.
     */
    public OrganizationInfo merge(OrganizationInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) {
            setId(that.id);
        }
        if (fieldsToMerge.contains(Field.NAME)) {
            setName(that.name);
        }
        if (fieldsToMerge.contains(Field.TOKEN)) {
            setToken(that.token);
        }
        if (fieldsToMerge.contains(Field.TOKEN_EXPIRATION)) {
            setTokenExpiration(that.tokenExpiration);
        }
        return this;
    }
}
