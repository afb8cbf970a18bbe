/*
 * A persistence-mapped record for one device_assignment row, linking a camera device to a data
 * storage and holding its data-source assignments, an optional system and a flat links map. The
 * nested Field enum gives a generic data layer each property's name, type, optional and join
 * flags, and getter and setter references. Every setter first passes the old value, the new value
 * and its Field to the inherited modified call, then assigns. Builder gathers values with defaults
 * and hands them to the constructor, which rejects missing required fields. shadow() and merge()
 * work only on the scalar columns id, since, lastModified and links.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.db.api.FlatMapConverter;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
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
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 * The class-level batch size lets Hibernate initialise up to 555 uninitialised instances of this
 * entity in one query instead of one query each.
 */
@Entity
@Table(name = "device_assignment")
@BatchSize(size = 555)
public class DeviceAssignmentInfo extends EntityWithId implements AggregatedInfo {

    /**
     * Each constant's third argument is the optional flag and the fourth the join flag.
     * DEVICE_ASSIGNMENT_ID, SYSTEM and LINKS are the optional ones, matching the getters that
     * return Optional. CAMERA, DATA_STORAGE, DATA_SOURCE_ASSIGNMENTS and SYSTEM are the joins.
     */
    public enum Field implements DbField<DeviceAssignmentInfo> {
        DEVICE_ASSIGNMENT_ID("deviceAssignmentId", Long.class, true, false, DeviceAssignmentInfo::getDeviceAssignmentId, DeviceAssignmentInfo::setDeviceAssignmentId),
        ID("id", String.class, false, false, DeviceAssignmentInfo::getId, DeviceAssignmentInfo::setId),
        CAMERA("camera", DeviceInfo.class, false, true, DeviceAssignmentInfo::getCamera, DeviceAssignmentInfo::setCamera),
        DATA_STORAGE("dataStorage", DataStorageInfo.class, false, true, DeviceAssignmentInfo::getDataStorage, DeviceAssignmentInfo::setDataStorage),
        SINCE("since", DateTime.class, false, false, DeviceAssignmentInfo::getSince, DeviceAssignmentInfo::setSince),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, DeviceAssignmentInfo::getLastModified, DeviceAssignmentInfo::setLastModified),
        /**
         * This constant's setter is null, so the set can be changed only through the add, remove,
         * clear and set methods. Its join type and back reference point at
         * DataSourceAssignmentInfo.Field.PARENT, matching the mappedBy="parent" mapping below.
         */
        DATA_SOURCE_ASSIGNMENTS("dataSourceAssignments", Set.class, false, true, DeviceAssignmentInfo::getDataSourceAssignments, null, DataSourceAssignmentInfo.class, DataSourceAssignmentInfo.Field.PARENT),
        SYSTEM("system", SystemInfo.class, true, true, DeviceAssignmentInfo::getSystem, DeviceAssignmentInfo::setSystem),
        LINKS("links", Map.class, true, false, DeviceAssignmentInfo::getLinks, DeviceAssignmentInfo::setLinks);

        private final String name;
        private final Class<?> type;
        private final Function<DeviceAssignmentInfo, Object> accessor;
        private final BiConsumer<DeviceAssignmentInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;
        /**
         * These two are not final because the six-argument constructor leaves them null;
         * getJoinType and getBackRef then return empty.
         */
        private Class<EntityBase> joinType;
        private DbField<EntityBase> backRef;

        /**
         * The unchecked casts widen each setter's value type V to Object so every constant can
         * share one field type. Passing a value of the wrong type fails with ClassCastException
         * inside the method reference, not at compile time.
         */
        @SuppressWarnings("unchecked")
        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<DeviceAssignmentInfo, Object> accessor, BiConsumer<DeviceAssignmentInfo, V> setter, Class<? extends EntityBase> joinType, DbField<? extends EntityBase> backRef) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<DeviceAssignmentInfo, Object>) setter;
            this.joinType = (Class<EntityBase>) joinType;
            this.backRef = (DbField<EntityBase>) backRef;
        }

        /**
         * Used by every constant except DATA_SOURCE_ASSIGNMENTS, leaving joinType and backRef
         * null.
         */
        @SuppressWarnings("unchecked")
        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<DeviceAssignmentInfo, Object> accessor, BiConsumer<DeviceAssignmentInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<DeviceAssignmentInfo, Object>) setter;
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
        public Class<DeviceAssignmentInfo> getEntityClass() {
            return DeviceAssignmentInfo.class;
        }

        public Function<DeviceAssignmentInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<DeviceAssignmentInfo, Object> getSetter() {
            return setter;
        }

        /**
         * Non-empty only for DATA_SOURCE_ASSIGNMENTS, the one constant built with the
         * eight-argument constructor.
         */
        @Override
        public Optional<Class<EntityBase>> getJoinType() {
            return Optional.ofNullable(joinType);
        }

        @Override
        public Optional<DbField<EntityBase>> getBackRef() {
            return Optional.ofNullable(backRef);
        }
    }

    //////////////////////////////
    // Entity Fields
    /////////////////////////////

    @Id
    @SequenceGenerator(name = "device_assignment_device_assignment_id_seq", sequenceName = "device_assignment_device_assignment_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "device_assignment_device_assignment_id_seq")
    @Column(name = "device_assignment_id")
    private Long deviceAssignmentId;

    private String id;

    /**
     * Eagerly fetched, so loading an assignment also loads its camera device through
     * camera_device_id.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "camera_device_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private DeviceInfo camera;

    @BatchSize(size = 555)
    @JoinColumn(name = "data_storage_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private DataStorageInfo dataStorage;

    /**
     * Stored through DateTimeConverter under the default column name, like lastModified below
     * under last_modified.
     */
    @Convert(converter = DateTimeConverter.class)
    private DateTime since;

    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * DataSourceAssignmentInfo owns the foreign key, through its parent property. orphanRemoval
     * deletes a child row when it leaves this set, and CascadeType.REMOVE deletes all children
     * when this assignment is deleted.
     */
    @BatchSize(size = 555)
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "parent")
    private Set<DataSourceAssignmentInfo> dataSourceAssignments;

    /**
     * Unlike camera and dataStorage this is lazy, so getSystem may trigger a separate load.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "system_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private SystemInfo system;

    /**
     * The whole map is stored in a single links column through FlatMapConverter.
     */
    @Column(name = "links")
    @Convert(converter = FlatMapConverter.class)
    private Map<String, String> links;


    /////////////////////////////////
    // Constructors
    /////////////////////////////////

    protected DeviceAssignmentInfo() {
        // For Hibernate
    }

    /**
     * Requires id, camera, dataStorage, since, lastModified and dataSourceAssignments;
     * deviceAssignmentId, system and links may be null. The set is stored as given, not copied, so
     * the caller and this entity share it.
     */
    public DeviceAssignmentInfo(
            Long deviceAssignmentId,
            String id,
            DeviceInfo camera,
            DataStorageInfo dataStorage,
            DateTime since,
            DateTime lastModified,
            Set<DataSourceAssignmentInfo> dataSourceAssignments,
            SystemInfo system,
            Map<String, String> links) {
        this.deviceAssignmentId = deviceAssignmentId;
        // checkNotNull throws NullPointerException with the given message, before any field of the
        // new object is relied on.
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(camera, "camera (DeviceInfo) is a required field");
        this.camera = camera;
        Preconditions.checkNotNull(dataStorage, "dataStorage (DataStorageInfo) is a required field");
        this.dataStorage = dataStorage;
        Preconditions.checkNotNull(since, "since (DateTime) is a required field");
        this.since = since;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
        Preconditions.checkNotNull(dataSourceAssignments, "dataSourceAssignments (Set<DataSourceAssignmentInfo>) is a required field");
        this.dataSourceAssignments = dataSourceAssignments;
        this.system = system;
        this.links = links;
    }

    ///////////////////////////////
    // Getters
    ///////////////////////////////

    public Optional<Long> getDeviceAssignmentId() {
        // Empty until set explicitly or assigned from the sequence when the entity is persisted.
        return Optional.ofNullable(deviceAssignmentId);
    }

    @Override
    public String getId() {
        return id;
    }

    public DeviceInfo getCamera() {
        return camera;
    }

    public DataStorageInfo getDataStorage() {
        return dataStorage;
    }

    public DateTime getSince() {
        return since;
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    public Set<DataSourceAssignmentInfo> getDataSourceAssignments() {
        // Returns a read-only view, so changes must go through the mutators that call modified. On
        // a shadow, whose set is null, this throws NullPointerException.
        return Collections.unmodifiableSet(dataSourceAssignments);
    }

    @Override
    public Optional<SystemInfo> getSystem() {
        return Optional.ofNullable(system);
    }

    @Override
    public Optional<Map<String, String>> getLinks() {
        return Optional.ofNullable(links);
    }

    /////////////////////////////
    // Setters
    ////////////////////////////

    public DeviceAssignmentInfo setDeviceAssignmentId(Long deviceAssignmentId) {
        // modified is called before the assignment so it still receives the previous value
        // alongside the new one.
        modified(this.deviceAssignmentId, deviceAssignmentId, Field.DEVICE_ASSIGNMENT_ID);
        this.deviceAssignmentId = deviceAssignmentId;
        return this;
    }

    @Override
    public DeviceAssignmentInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public DeviceAssignmentInfo setCamera(DeviceInfo camera) {
        modified(this.camera, camera, Field.CAMERA);
        this.camera = camera;
        return this;
    }

    public DeviceAssignmentInfo setDataStorage(DataStorageInfo dataStorage) {
        modified(this.dataStorage, dataStorage, Field.DATA_STORAGE);
        this.dataStorage = dataStorage;
        return this;
    }

    public DeviceAssignmentInfo setSince(DateTime since) {
        modified(this.since, since, Field.SINCE);
        this.since = since;
        return this;
    }

    @Override
    public DeviceAssignmentInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    public DeviceAssignmentInfo addDataSourceAssignments(DataSourceAssignmentInfo dataSourceAssignments) {
        // The collection mutators pass only the Field because there is no single old/new pair. The
        // call happens even when the set does not change, for example when adding an element
        // already present.
        modified(Field.DATA_SOURCE_ASSIGNMENTS);
        this.dataSourceAssignments.add(dataSourceAssignments);
        return this;
    }

    public DeviceAssignmentInfo addDataSourceAssignments(Collection<DataSourceAssignmentInfo> dataSourceAssignments) {
        modified(Field.DATA_SOURCE_ASSIGNMENTS);
        this.dataSourceAssignments.addAll(dataSourceAssignments);
        return this;
    }

    public DeviceAssignmentInfo removeDataSourceAssignments(DataSourceAssignmentInfo dataSourceAssignments) {
        modified(Field.DATA_SOURCE_ASSIGNMENTS);
        this.dataSourceAssignments.remove(dataSourceAssignments);
        return this;
    }

    public DeviceAssignmentInfo clearDataSourceAssignments() {
        modified(Field.DATA_SOURCE_ASSIGNMENTS);
        dataSourceAssignments.clear();
        return this;
    }

    public DeviceAssignmentInfo setDataSourceAssignments(Set<DataSourceAssignmentInfo> dataSourceAssignments) {
        // Replaces the set reference outright. Unlike the constructor, a null argument is accepted
        // here.
        modified(this.dataSourceAssignments, dataSourceAssignments, Field.DATA_SOURCE_ASSIGNMENTS);
        this.dataSourceAssignments = dataSourceAssignments;
        return this;
    }

    public DeviceAssignmentInfo setSystem(SystemInfo system) {
        modified(this.system, system, Field.SYSTEM);
        this.system = system;
        return this;
    }

    public DeviceAssignmentInfo setLinks(Map<String, String> links) {
        modified(this.links, links, Field.LINKS);
        this.links = links;
        return this;
    }

    /////////////////////////
    // Builder Class
    ////////////////////////

    public static class Builder {

        private Long deviceAssignmentId;

        private String id;

        private DeviceInfo camera;

        private DataStorageInfo dataStorage;

        /**
         * Both timestamps default to when the Builder is created, not when build() runs.
         */
        private DateTime since = DateTime.now();

        private DateTime lastModified = DateTime.now();

        /**
         * Each Builder starts with its own HashSet, which build() hands to the entity uncopied.
         * Two build() calls on one Builder therefore yield entities sharing one set.
         */
        private Set<DataSourceAssignmentInfo> dataSourceAssignments = new HashSet<>();

        private SystemInfo system;

        private Map<String, String> links;

        public Builder() {
        }

        /**
         * The set's contents are copied into this Builder's own HashSet, so the copy does not
         * share the original's set. camera, dataStorage, system and links are shared references.
         * Optional values are unwrapped to null.
         */
        public Builder(DeviceAssignmentInfo original) {
            this.deviceAssignmentId = original.getDeviceAssignmentId().orElse(null);
            this.id = original.getId();
            this.camera = original.getCamera();
            this.dataStorage = original.getDataStorage();
            this.since = original.getSince();
            this.lastModified = original.getLastModified();
            this.addDataSourceAssignments(original.getDataSourceAssignments());
            this.system = original.getSystem().orElse(null);
            this.links = original.getLinks().orElse(null);
        }

        public Builder deviceAssignmentId(Long deviceAssignmentId) {
            this.deviceAssignmentId = deviceAssignmentId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder camera(DeviceInfo camera) {
            this.camera = camera;
            return this;
        }

        public Builder dataStorage(DataStorageInfo dataStorage) {
            this.dataStorage = dataStorage;
            return this;
        }

        public Builder since(DateTime since) {
            this.since = since;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder addDataSourceAssignments(DataSourceAssignmentInfo dataSourceAssignments) {
            this.dataSourceAssignments.add(dataSourceAssignments);
            return this;
        }

        public Builder addDataSourceAssignments(Collection<DataSourceAssignmentInfo> dataSourceAssignments) {
            this.dataSourceAssignments.addAll(dataSourceAssignments);
            return this;
        }

        public Builder removeDataSourceAssignments(DataSourceAssignmentInfo dataSourceAssignments) {
            this.dataSourceAssignments.remove(dataSourceAssignments);
            return this;
        }

        public Builder clearDataSourceAssignments() {
            this.dataSourceAssignments.clear();
            return this;
        }

        public Builder system(SystemInfo system) {
            this.system = system;
            return this;
        }

        public Builder links(Map<String, String> links) {
            this.links = links;
            return this;
        }

        /**
         * Validation happens in the constructor. With a fresh Builder, build() throws
         * NullPointerException unless id, camera and dataStorage were set; since, lastModified and
         * the set have defaults.
         */
        public DeviceAssignmentInfo build() {
            return new DeviceAssignmentInfo(
                    this.deviceAssignmentId,
                    this.id,
                    this.camera,
                    this.dataStorage,
                    this.since,
                    this.lastModified,
                    this.dataSourceAssignments,
                    this.system,
                    this.links);
        }
    }

    //////////////////////////
    // Equals, hash, toString, etc
    ////////////////////////

    @Override
    public boolean equals(Object other) {
        // Equality uses only deviceAssignmentId, id, since, lastModified and links. Two
        // assignments differing only in camera, dataStorage, system or data-source assignments
        // compare equal, and the lazy system is never touched.
        if (this == other) {
            return true;
        }

        if (!(other instanceof DeviceAssignmentInfo)) {
            return false;
        }

        DeviceAssignmentInfo that = (DeviceAssignmentInfo) other;

        return Objects.equal(this.deviceAssignmentId, that.deviceAssignmentId) &&
                Objects.equal(this.id, that.id) &&
                Objects.equal(this.since, that.since) &&
                Objects.equal(this.lastModified, that.lastModified) &&
                Objects.equal(this.links, that.links);
    }

    /**
     * Hashes exactly the five fields equals compares, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(deviceAssignmentId, id, since, lastModified, links);
    }

    @Override
    public String toString() {
        // Prints the related camera and dataStorage but not the set or system. omitNullValues
        // drops null entries such as an unassigned deviceAssignmentId.
        return MoreObjects.toStringHelper(DeviceAssignmentInfo.class)
                .add("deviceAssignmentId", deviceAssignmentId)
                .add("id", id)
                .add("camera", camera)
                .add("dataStorage", dataStorage)
                .add("since", since)
                .add("lastModified", lastModified)
                .add("links", links)
                .omitNullValues()
                .toString();
    }

    /////////////////////////////
    // Builder methods
    ////////////////////////////

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(DeviceAssignmentInfo copy) {
        return new Builder(copy);
    }

    /////////////////////
    // EntityBase interface
    /////////////////////

    @Override
    @SuppressWarnings("unchecked")
    public Operation<DeviceAssignmentInfo> identity() {
        // Builds a query condition matching rows whose DEVICE_ASSIGNMENT_ID equals this entity's
        // key. The raw cast adapts the returned type to Operation<DeviceAssignmentInfo>.
        return (Operation) Field.DEVICE_ASSIGNMENT_ID.isEqualTo(deviceAssignmentId);
    }

    @Override
    public DeviceAssignmentInfo shadow() {
        // Uses the no-argument constructor and writes fields directly, so modified is never
        // called. Only id, since, lastModified and links are kept; the key, relations and set are
        // null. The links map is shared with this entity, not copied.
        DeviceAssignmentInfo shadow = new DeviceAssignmentInfo();
        shadow.deviceAssignmentId = null;
        shadow.id = this.id;
        shadow.camera = null;
        shadow.dataStorage = null;
        shadow.since = this.since;
        shadow.lastModified = this.lastModified;
        shadow.dataSourceAssignments = null;
        shadow.system = null;
        shadow.links = this.links;
        return shadow;
    }

    @Override
    public DeviceAssignmentInfo merge(EntityBase that) {
        // checkArgument throws IllegalArgumentException for any other entity type, including null,
        // since instanceof is false for null.
        Preconditions.checkArgument(that instanceof DeviceAssignmentInfo);
        return merge((DeviceAssignmentInfo) that);
    }

    public DeviceAssignmentInfo merge(DeviceAssignmentInfo that) {
        // EnumSet.allOf requests every field, but the next method acts only on the four it
        // handles.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the selected fields from that through the setters, so each copy reports to modified,
     * and returns this. Fields in the set that are not handled are ignored; for example {SINCE,
     * CAMERA} copies only since.
     */
    public DeviceAssignmentInfo merge(DeviceAssignmentInfo that, Set<Field> fieldsToMerge) {
        // deviceAssignmentId, camera, dataStorage, dataSourceAssignments and system are not merged
        if (fieldsToMerge.contains(Field.ID)) {
            setId(that.id);
        }
        if (fieldsToMerge.contains(Field.SINCE)) {
            setSince(that.since);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            setLastModified(that.lastModified);
        }
        if (fieldsToMerge.contains(Field.LINKS)) {
            setLinks(that.links);
        }
        return this;
    }
}
