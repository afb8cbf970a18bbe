/*
 * Maps one row of the "tag" table to a Hibernate/JPA entity: scalar columns, an eager parent tag
 * and owner user, and five lazily loaded sets held in join tables. The nested Field enum describes
 * each property (name, Java type, whether it may be null, whether it is a relation, and its getter
 * and setter) for code that works on entities generically. Every setter and collection mutator
 * passes the Field, and the old and new values where there are any, to the inherited modified
 * method before changing state. Builder supplies defaults and creates instances through the
 * checking constructor, and shadow, merge and identity support the base entity contract.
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
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 * BatchSize on the class lets Hibernate initialise up to 555 uninitialised tag references in one
 * query instead of one query each.
 */
@Entity
@Table(name = "tag")
@BatchSize(size = 555)
public class TagInfo extends EntityWithId {
    /**
     * With allocationSize 1 Hibernate takes one sequence value per new row rather than reserving a
     * block, so the database sequence's increment must stay 1.
     */
    @Id
    @SequenceGenerator(name = "tag_tag_id_seq", sequenceName = "tag_tag_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "tag_tag_id_seq")
    @Column(name = "tag_id")
    private Long tagId;

    /**
     * String identifier kept apart from the numeric key tagId; no column annotation, so it maps to
     * a column named after the field. The constructor rejects null, and getId/setId override the
     * base class.
     */
    private String id;

    private String name;

    /**
     * Required by the constructor; Builder defaults it to true.
     */
    private Boolean internal;

    /**
     * Required by the constructor; Builder defaults it to false.
     */
    private Boolean folder;

    /**
     * Self-reference through parent_tag_id. Because the parent is also a TagInfo with an eager
     * parent, loading one tag pulls in its whole ancestor chain; null marks a top-level tag.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "parent_tag_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private TagInfo parent;

    /**
     * Eagerly loaded user referenced by the user_id column; may be null.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "user_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private UserInfo owner;

    /**
     * Each row of tag_data_source pairs a tag_id with a data_source_id. The set is loaded on first
     * access, in batches of up to 555 owning tags; the other four sets below follow the same
     * pattern with their own join tables.
     */
    @BatchSize(size = 555)
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "tag_data_source",
        joinColumns = @JoinColumn(name = "tag_id"),
        inverseJoinColumns = @JoinColumn(name = "data_source_id"))
    private Set<DataSourceInfo> dataSources;

    @BatchSize(size = 555)
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "tag_device",
        joinColumns = @JoinColumn(name = "tag_id"),
        inverseJoinColumns = @JoinColumn(name = "device_id"))
    private Set<DeviceInfo> devices;

    @BatchSize(size = 555)
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "tag_drawing",
        joinColumns = @JoinColumn(name = "tag_id"),
        inverseJoinColumns = @JoinColumn(name = "drawing_id"))
    private Set<DrawingInfo> drawings;

    @BatchSize(size = 555)
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "tag_user",
        joinColumns = @JoinColumn(name = "tag_id"),
        inverseJoinColumns = @JoinColumn(name = "user_id"))
    private Set<UserInfo> users;

    @BatchSize(size = 555)
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "tag_relay_output",
        joinColumns = @JoinColumn(name = "tag_id"),
        inverseJoinColumns = @JoinColumn(name = "relay_output_id"))
    private Set<RelayOutputInfo> relays;

    /**
     * DateTimeConverter translates between the last_modified column and a Joda DateTime.
     */
    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;


    /**
     * One constant per persistent property. The optional flag is true exactly for the properties
     * the constructor leaves unchecked and the getters wrap in Optional (TAG_ID, NAME, PARENT,
     * OWNER). isJoin is true for the two many-to-one links and the five sets.
     */
    public enum Field implements DbField<TagInfo> {
        /**
         * Because getTagId returns Optional, the accessor of an optional field yields an Optional
         * wrapper, not the raw value; generic readers must unwrap it.
         */
        TAG_ID("tagId", Long.class, true, false, TagInfo::getTagId, TagInfo::setTagId),
        ID("id", String.class, false, false, TagInfo::getId, TagInfo::setId),
        NAME("name", String.class, true, false, TagInfo::getName, TagInfo::setName),
        INTERNAL("internal", Boolean.class, false, false, TagInfo::isInternal, TagInfo::setInternal),
        FOLDER("folder", Boolean.class, false, false, TagInfo::isFolder, TagInfo::setFolder),
        PARENT("parent", TagInfo.class, true, true, TagInfo::getParent, TagInfo::setParent),
        OWNER("owner", UserInfo.class, true, true, TagInfo::getOwner, TagInfo::setOwner),
        /**
         * The set properties have a null setter, so getSetter returns null for them. Their type is
         * the raw Set class, and their accessor returns an unmodifiable view.
         */
        DATA_SOURCES("dataSources", Set.class, false, true, TagInfo::getDataSources, null),
        DEVICES("devices", Set.class, false, true, TagInfo::getDevices, null),
        DRAWINGS("drawings", Set.class, false, true, TagInfo::getDrawings, null),
        USERS("users", Set.class, false, true, TagInfo::getUsers, null),
        RELAYS("relays", Set.class, false, true, TagInfo::getRelays, null),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, TagInfo::getLastModified, TagInfo::setLastModified);

        /**
         * Property name as used in the entity class, e.g. "dataSources", not the column name.
         */
        private final String name;
        private final Class<?> type;
        private final Function<TagInfo, Object> accessor;
        private final BiConsumer<TagInfo, Object> setter;

        private final boolean optional;
        private final boolean isJoin;

        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
              Function<TagInfo, Object> accessor, BiConsumer<TagInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<TagInfo, Object>) setter;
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
        public Class<TagInfo> getEntityClass() {
            return TagInfo.class;
        }

        public Function<TagInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<TagInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * Used by JPA to instantiate rows and by shadow; leaves every field null.
     */
    protected TagInfo() {
    }

    /**
     * tagId, name, parent and owner may be null; every other argument is checked and a null raises
     * NullPointerException naming the field. The sets are stored by reference, not copied, so the
     * add/remove methods below mutate the very sets the caller passed.
     */
    public TagInfo(Long tagId, String id, String name, Boolean internal, Boolean folder,
            TagInfo parent, UserInfo owner, Set<DataSourceInfo> dataSources, Set<DeviceInfo> devices,
            Set<DrawingInfo> drawings, Set<UserInfo> users, Set<RelayOutputInfo> relays,
            DateTime lastModified) {
        this.tagId = tagId;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        this.name = name;
        Preconditions.checkNotNull(internal, "internal (Boolean) is a required field");
        this.internal = internal;
        Preconditions.checkNotNull(folder, "folder (Boolean) is a required field");
        this.folder = folder;
        this.parent = parent;
        this.owner = owner;
        Preconditions.checkNotNull(dataSources, "dataSources (Set<DataSourceInfo>) is a required field");
        this.dataSources = dataSources;
        Preconditions.checkNotNull(devices, "devices (Set<DeviceInfo>) is a required field");
        this.devices = devices;
        Preconditions.checkNotNull(drawings, "drawings (Set<DrawingInfo>) is a required field");
        this.drawings = drawings;
        Preconditions.checkNotNull(users, "users (Set<UserInfo>) is a required field");
        this.users = users;
        Preconditions.checkNotNull(relays, "relays (Set<RelayOutputInfo>) is a required field");
        this.relays = relays;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
    }


    /**
     * Null means the row has not yet been given a sequence value.
     */
    public Optional<Long> getTagId() {
        return Optional.ofNullable(tagId);
    }

    @Override
    public String getId() {
        return id;
    }

    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    public Boolean isInternal() {
        return internal;
    }

    public Boolean isFolder() {
        return folder;
    }

    public Optional<TagInfo> getParent() {
        return Optional.ofNullable(parent);
    }

    public Optional<UserInfo> getOwner() {
        return Optional.ofNullable(owner);
    }

    /**
     * Read-only view over the live set, so later adds show through it. On a shadow, whose sets are
     * null, Collections.unmodifiableSet throws NullPointerException.
     */
    public Set<DataSourceInfo> getDataSources() {
        return Collections.unmodifiableSet(dataSources);
    }

    public Set<DeviceInfo> getDevices() {
        return Collections.unmodifiableSet(devices);
    }

    public Set<DrawingInfo> getDrawings() {
        return Collections.unmodifiableSet(drawings);
    }

    public Set<UserInfo> getUsers() {
        return Collections.unmodifiableSet(users);
    }

    public Set<RelayOutputInfo> getRelays() {
        return Collections.unmodifiableSet(relays);
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    /**
     * Each scalar setter hands the old value, the new value and the matching Field to modified
     * before assigning, then returns this for chaining. No null check is made here, unlike in the
     * constructor.
     */
    public TagInfo setTagId(Long tagId) {
        modified(this.tagId, tagId, Field.TAG_ID);
        this.tagId = tagId;
        return this;
    }

    @Override
    public TagInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public TagInfo setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    public TagInfo setInternal(Boolean internal) {
        modified(this.internal, internal, Field.INTERNAL);
        this.internal = internal;
        return this;
    }

    public TagInfo setFolder(Boolean folder) {
        modified(this.folder, folder, Field.FOLDER);
        this.folder = folder;
        return this;
    }

    public TagInfo setParent(TagInfo parent) {
        modified(this.parent, parent, Field.PARENT);
        this.parent = parent;
        return this;
    }

    public TagInfo setOwner(UserInfo owner) {
        modified(this.owner, owner, Field.OWNER);
        this.owner = owner;
        return this;
    }

    /**
     * The set is changed in place, so there is no old/new pair to report; only the Field is
     * passed. It is reported before the change and even when adding an element already present,
     * which leaves the set unchanged.
     */
    public TagInfo addDataSources(DataSourceInfo dataSources) {
        modified(Field.DATA_SOURCES);
        this.dataSources.add(dataSources);
        return this;
    }

    public TagInfo addDataSources(Collection<DataSourceInfo> dataSources) {
        modified(Field.DATA_SOURCES);
        this.dataSources.addAll(dataSources);
        return this;
    }

    public TagInfo removeDataSources(DataSourceInfo dataSources) {
        modified(Field.DATA_SOURCES);
        this.dataSources.remove(dataSources);
        return this;
    }

    /**
     * Empties the existing set object rather than replacing it, so any view returned earlier by
     * getDataSources now shows it empty.
     */
    public TagInfo clearDataSources() {
        modified(Field.DATA_SOURCES);
        dataSources.clear();
        return this;
    }

    /**
     * Replaces the set reference itself and reports old and new sets. A null argument is accepted
     * here, after which getDataSources and the add methods throw NullPointerException.
     */
    public TagInfo setDataSources(Set<DataSourceInfo> dataSources) {
        modified(this.dataSources, dataSources, Field.DATA_SOURCES);
        this.dataSources = dataSources;
        return this;
    }

    /**
     * Same reporting pattern as the data source methods, applied to devices.
     */
    public TagInfo addDevices(DeviceInfo devices) {
        modified(Field.DEVICES);
        this.devices.add(devices);
        return this;
    }

    public TagInfo addDevices(Collection<DeviceInfo> devices) {
        modified(Field.DEVICES);
        this.devices.addAll(devices);
        return this;
    }

    public TagInfo removeDevices(DeviceInfo devices) {
        modified(Field.DEVICES);
        this.devices.remove(devices);
        return this;
    }

    public TagInfo clearDevices() {
        modified(Field.DEVICES);
        devices.clear();
        return this;
    }

    public TagInfo setDevices(Set<DeviceInfo> devices) {
        modified(this.devices, devices, Field.DEVICES);
        this.devices = devices;
        return this;
    }

    /**
     * Same reporting pattern, applied to drawings.
     */
    public TagInfo addDrawings(DrawingInfo drawings) {
        modified(Field.DRAWINGS);
        this.drawings.add(drawings);
        return this;
    }

    public TagInfo addDrawings(Collection<DrawingInfo> drawings) {
        modified(Field.DRAWINGS);
        this.drawings.addAll(drawings);
        return this;
    }

    public TagInfo removeDrawings(DrawingInfo drawings) {
        modified(Field.DRAWINGS);
        this.drawings.remove(drawings);
        return this;
    }

    public TagInfo clearDrawings() {
        modified(Field.DRAWINGS);
        drawings.clear();
        return this;
    }

    public TagInfo setDrawings(Set<DrawingInfo> drawings) {
        modified(this.drawings, drawings, Field.DRAWINGS);
        this.drawings = drawings;
        return this;
    }

    /**
     * Same reporting pattern, applied to users.
     */
    public TagInfo addUsers(UserInfo users) {
        modified(Field.USERS);
        this.users.add(users);
        return this;
    }

    public TagInfo addUsers(Collection<UserInfo> users) {
        modified(Field.USERS);
        this.users.addAll(users);
        return this;
    }

    public TagInfo removeUsers(UserInfo users) {
        modified(Field.USERS);
        this.users.remove(users);
        return this;
    }

    public TagInfo clearUsers() {
        modified(Field.USERS);
        users.clear();
        return this;
    }

    public TagInfo setUsers(Set<UserInfo> users) {
        modified(this.users, users, Field.USERS);
        this.users = users;
        return this;
    }

    /**
     * Same reporting pattern, applied to relays.
     */
    public TagInfo addRelays(RelayOutputInfo relays) {
        modified(Field.RELAYS);
        this.relays.add(relays);
        return this;
    }

    public TagInfo addRelays(Collection<RelayOutputInfo> relays) {
        modified(Field.RELAYS);
        this.relays.addAll(relays);
        return this;
    }

    public TagInfo removeRelays(RelayOutputInfo relays) {
        modified(Field.RELAYS);
        this.relays.remove(relays);
        return this;
    }

    public TagInfo clearRelays() {
        modified(Field.RELAYS);
        relays.clear();
        return this;
    }

    public TagInfo setRelays(Set<RelayOutputInfo> relays) {
        modified(this.relays, relays, Field.RELAYS);
        this.relays = relays;
        return this;
    }

    /**
     * Also declared by the base class, so generic code can stamp the modification time through
     * this override.
     */
    @Override
    public TagInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    /**
     * Holds the values for a new TagInfo with defaults chosen so the constructor checks pass. For
     * example, builder().id("x").build() succeeds with internal true, folder false, empty sets and
     * the current time, while omitting id makes build throw NullPointerException.
     */
    @SuppressWarnings("ConstantConditions")
    public static class Builder {
        private Long tagId;

        private String id;

        private String name;

        private Boolean internal = true;

        private Boolean folder = false;

        private TagInfo parent;

        private UserInfo owner;

        /**
         * Each builder owns its sets and build passes them on without copying. Calling build twice
         * therefore yields two entities that share the same set objects, and later builder
         * add/remove calls change those entities as well.
         */
        private Set<DataSourceInfo> dataSources = new HashSet<>();

        private Set<DeviceInfo> devices = new HashSet<>();

        private Set<DrawingInfo> drawings = new HashSet<>();

        private Set<UserInfo> users = new HashSet<>();

        private Set<RelayOutputInfo> relays = new HashSet<>();

        /**
         * Evaluated when the builder is constructed, not when build is called.
         */
        private DateTime lastModified = DateTime.now();

        public Builder() {
        }

        /**
         * Copies the scalar fields and unwraps the Optionals back to nulls. Sets are copied
         * element by element into the builder's own HashSets, so a built entity never shares a set
         * with the original. The original's sets must not be null, so a shadow cannot be copied
         * this way.
         */
        public Builder(TagInfo original) {
            tagId = original.getTagId().orElse(null);
            id = original.getId();
            name = original.getName().orElse(null);
            internal = original.isInternal();
            folder = original.isFolder();
            parent = original.getParent().orElse(null);
            owner = original.getOwner().orElse(null);
            addDataSources(original.getDataSources());
            addDevices(original.getDevices());
            addDrawings(original.getDrawings());
            addUsers(original.getUsers());
            addRelays(original.getRelays());
            // Keeps the original's timestamp and overrides the DateTime.now() default.
            lastModified = original.getLastModified();
        }

        public Builder tagId(Long tagId) {
            this.tagId = tagId;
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

        public Builder internal(Boolean internal) {
            this.internal = internal;
            return this;
        }

        public Builder folder(Boolean folder) {
            this.folder = folder;
            return this;
        }

        public Builder parent(TagInfo parent) {
            this.parent = parent;
            return this;
        }

        public Builder owner(UserInfo owner) {
            this.owner = owner;
            return this;
        }

        public Builder addDataSources(DataSourceInfo dataSources) {
            this.dataSources.add(dataSources);
            return this;
        }

        public Builder addDataSources(Collection<DataSourceInfo> dataSources) {
            this.dataSources.addAll(dataSources);
            return this;
        }

        public Builder removeDataSources(DataSourceInfo dataSources) {
            this.dataSources.remove(dataSources);
            return this;
        }

        public Builder clearDataSources() {
            dataSources.clear();
            return this;
        }

        public Builder addDevices(DeviceInfo devices) {
            this.devices.add(devices);
            return this;
        }

        public Builder addDevices(Collection<DeviceInfo> devices) {
            this.devices.addAll(devices);
            return this;
        }

        public Builder removeDevices(DeviceInfo devices) {
            this.devices.remove(devices);
            return this;
        }

        public Builder clearDevices() {
            devices.clear();
            return this;
        }

        public Builder addDrawings(DrawingInfo drawings) {
            this.drawings.add(drawings);
            return this;
        }

        public Builder addDrawings(Collection<DrawingInfo> drawings) {
            this.drawings.addAll(drawings);
            return this;
        }

        public Builder removeDrawings(DrawingInfo drawings) {
            this.drawings.remove(drawings);
            return this;
        }

        public Builder clearDrawings() {
            drawings.clear();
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

        public Builder addRelays(RelayOutputInfo relays) {
            this.relays.add(relays);
            return this;
        }

        public Builder addRelays(Collection<RelayOutputInfo> relays) {
            this.relays.addAll(relays);
            return this;
        }

        public Builder removeRelays(RelayOutputInfo relays) {
            this.relays.remove(relays);
            return this;
        }

        public Builder clearRelays() {
            relays.clear();
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * All required-field checks happen here, in the constructor, not in the individual builder
         * methods.
         */
        public TagInfo build() {
            return new TagInfo(tagId, id, name, internal,
                    folder, parent, owner,
                    dataSources, devices, drawings,
                    users, relays, lastModified
            );
        }
    }

    /**
     * Compares only scalar columns, the key and the parent; owner and the five sets are ignored.
     * Parent equality calls the parent's equals, so the comparison walks both ancestor chains. The
     * instanceof test also accepts subclasses of TagInfo.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof TagInfo))
            return false;

        TagInfo that = (TagInfo)other;
        return Objects.equal(tagId, that.tagId) &&
                Objects.equal(id, that.id) &&
                Objects.equal(name, that.name) &&
                Objects.equal(internal, that.internal) &&
                Objects.equal(folder, that.folder) &&
                Objects.equal(parent, that.parent) &&
                Objects.equal(lastModified, that.lastModified);
    }

    /**
     * Uses the same fields as equals, so objects that are equal always hash alike. Because tagId
     * is included, the hash changes when a sequence value is assigned, which matters for a tag
     * placed in a hash set before it is saved.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(tagId, id, name, internal, folder, parent, lastModified);
    }

    /**
     * Null fields are left out. The parent is printed through its own toString, so the output
     * nests the full ancestor chain.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(TagInfo.class)
                .add("tagId", tagId)
                .add("id", id)
                .add("name", name)
                .add("internal", internal)
                .add("folder", folder)
                .add("parent", parent)
                .add("lastModified", lastModified)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Shorthand for the copying Builder constructor; see its constraints.
     */
    public static Builder builder(TagInfo copy) {
        return new Builder(copy);
    }

    /**
     * Condition that matches rows by the numeric key, built from the TAG_ID field and this
     * entity's current tagId.
     */
    @Override
    public Operation<TagInfo> identity() {
        return Field.TAG_ID.isEqualTo(tagId);
    }

    /**
     * Detached copy holding only this row's own column values. The key and every relation are set
     * to null, and fields are assigned directly, so modified is never called. Calling any set
     * getter on the result throws NullPointerException.
     */
    @Override
    public TagInfo shadow() {
        TagInfo shadow = new TagInfo();

        shadow.tagId = null;
        shadow.id = id;
        shadow.name = name;
        shadow.internal = internal;
        shadow.folder = folder;
        shadow.parent = null;
        shadow.owner = null;
        shadow.dataSources = null;
        shadow.devices = null;
        shadow.drawings = null;
        shadow.users = null;
        shadow.relays = null;
        shadow.lastModified = lastModified;

        return shadow;
    }

    /**
     * Any argument that is not a TagInfo raises IllegalArgumentException before any field is
     * touched.
     */
    @Override
    public TagInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof TagInfo);

        return merge((TagInfo)that);
    }

    /**
     * Passes every Field, but only the subset handled below has any effect.
     */
    public TagInfo merge(TagInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Only ID, NAME, INTERNAL, FOLDER and LAST_MODIFIED are copied; any other Field in the set is
     * silently ignored, so the key, parent, owner and sets are never merged. Each copy goes
     * through the setter, so modified sees it, and nulls from that are copied without checks. For
     * example, passing EnumSet.of(Field.NAME, Field.PARENT) changes only the name.
     */
    public TagInfo merge(TagInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) setId(that.id);
        if (fieldsToMerge.contains(Field.NAME)) setName(that.name);
        if (fieldsToMerge.contains(Field.INTERNAL)) setInternal(that.internal);
        if (fieldsToMerge.contains(Field.FOLDER)) setFolder(that.folder);
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) setLastModified(that.lastModified);


        return this;
    }
}
