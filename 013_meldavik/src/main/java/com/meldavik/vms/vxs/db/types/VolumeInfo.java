/*
 * Maps one row of the volume table (a storage location with its path, free-space figures, login
 * details and links to a volume group and a data storage) to a persistent entity. The nested Field
 * enum describes each column with its type, optional and join flags and a getter and setter pair,
 * so generic code can read and write any column through a constant. Every setter passes the old
 * value, the new value and its Field to modified before assigning, and merge copies chosen columns
 * through those setters. New instances come from Builder, whose build goes through the checking
 * constructor, while shadow, identity and merge override the base-class contract.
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

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 * When several lazy references to volumes are initialized, Hibernate loads up to 555 of them in
 * one query; both relations below use the same batch size.
 */
@Entity
@Table(name="volume")
@BatchSize(size = 555)
@SuppressWarnings("unused")
public class VolumeInfo extends EntityWithId {

    /**
     * Column descriptors in declaration order. optional is true for exactly the columns the public
     * constructor does not null-check, plus the anonymous-login flag, which the constructor never
     * takes. isJoin marks only the two relations.
     */
    public enum Field implements DbField<VolumeInfo> {
        VOLUME_ID("volumeId", Long.class, true, false, VolumeInfo::getVolumeId, VolumeInfo::setVolumeId),
        ID("id", String.class, false, false, VolumeInfo::getId, VolumeInfo::setId),
        PATH("path", String.class, false, false, VolumeInfo::getPath, VolumeInfo::setPath),
        AVAILABLE("available", Boolean.class, false, false, VolumeInfo::isAvailable, VolumeInfo::setAvailable),
        RESERVE_BANDWIDTH("reserveBandwidth", Boolean.class, false, false, VolumeInfo::isReserveBandwidth, VolumeInfo::setReserveBandwidth),
        FREE_SPACE("freeSpace", Double.class, false, false, VolumeInfo::getFreeSpace, VolumeInfo::setFreeSpace),
        MIN_FREE_SPACE("minFreeSpace", Double.class, true, false, VolumeInfo::getMinFreeSpace, VolumeInfo::setMinFreeSpace),
        MAX_FREE_SPACE("maxFreeSpace", Double.class, true, false, VolumeInfo::getMaxFreeSpace, VolumeInfo::setMaxFreeSpace),
        VOLUME_GROUP("volumeGroup", VolumeGroupInfo.class, true, true, VolumeInfo::getVolumeGroup, VolumeInfo::setVolumeGroup),
        DATA_STORAGE("dataStorage", DataStorageInfo.class, false, true, VolumeInfo::getDataStorage, VolumeInfo::setDataStorage),
        USERNAME("username", String.class, true, false, VolumeInfo::getUsername, VolumeInfo::setUsername),
        PASSWORD("password", String.class, true, false, VolumeInfo::getPassword, VolumeInfo::setPassword),
        DOMAIN("domain", String.class, true, false, VolumeInfo::getDomain, VolumeInfo::setDomain),
        USE_ANONYMOUS_SMB4J("useAnonymousSmb4j", Boolean.class, true, false, VolumeInfo::isUseAnonymousSmb4j, VolumeInfo::setUseAnonymousSmb4j),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, VolumeInfo::getLastModified, VolumeInfo::setLastModified);

        private final String name;
        private final Class<?> type;
        /**
         * For an optional column the accessor returns its getter's Optional wrapper, so VOLUME_ID
         * yields an Optional<Long> although its type is Long.class. The setters take the bare
         * value.
         */
        private final java.util.function.Function<VolumeInfo, Object> accessor;
        private final BiConsumer<VolumeInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * Each setter method reference is typed by its own parameter, such as
         * BiConsumer<VolumeInfo, Long>. The unchecked cast lets every constant share one field
         * type, so passing a value of the wrong class to getSetter().accept fails with
         * ClassCastException only at that call.
         */
        @SuppressWarnings("unchecked")
        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, java.util.function.Function<VolumeInfo, Object> accessor, BiConsumer<VolumeInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<VolumeInfo, Object>) setter;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        public boolean isOptional() {
            return optional;
        }

        public boolean isJoin() {
            return isJoin;
        }

        public Class<VolumeInfo> getEntityClass() {
            return VolumeInfo.class;
        }

        public java.util.function.Function<VolumeInfo, Object> getAccessor() {
            return accessor;
        }

        public java.util.function.BiConsumer<VolumeInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * Null until the entity is persisted, then filled from volume_volume_id_seq. With
     * allocationSize 1 the sequence is asked once for every new row instead of reserving a block.
     */
    @Id
    @Column(name="volume_id")
    @SequenceGenerator(name = "volume_volume_id_seq", sequenceName = "volume_volume_id_seq", allocationSize=1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "volume_volume_id_seq")
    private Long volumeId;
    private String id;
    private String path;
    private Boolean available;
    @Column(name="reserve_bandwidth")
    private Boolean reserveBandwidth;
    @Column(name="free_space")
    private Double freeSpace;
    @Column(name="min_free_space")
    private Double minFreeSpace;
    @Column(name="max_free_space")
    private Double maxFreeSpace;
    /**
     * Loaded together with the volume every time (EAGER), while dataStorage below is fetched only
     * when its contents are first used.
     */
    @BatchSize(size = 555)
    @JoinColumn(name="volume_group_id")
    @ManyToOne(fetch=FetchType.EAGER)
    private VolumeGroupInfo volumeGroup;
    /**
     * Required by the public constructor but fetched lazily, so touching its contents may trigger
     * a load through the persistence context.
     */
    @BatchSize(size = 555)
    @JoinColumn(name="data_storage_id")
    @ManyToOne(fetch=FetchType.LAZY)
    private DataStorageInfo dataStorage;
    private String username;
    private String password;
    private String domain;
    /**
     * Whether the share is reached through the SMB library with an anonymous login, as the last probe of the volume
     * found it works. Rows stored before the column existed hold null, which reads as false.
     */
    @Column(name="use_anonymous_smb4j")
    private Boolean useAnonymousSmb4j;
    /**
     * Persisted through DateTimeConverter because JPA has no built-in mapping for a Joda DateTime.
     */
    @Column(name="last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * Used by the persistence provider and by shadow. It skips every null check, so all fields
     * start null.
     */
    protected VolumeInfo(){}

    /**
     * Checks the required values in parameter order and throws NullPointerException naming the
     * first null one; for example, a valid id with a null path fails on path. volumeId, the
     * free-space bounds, volumeGroup and the login fields may be null. The anonymous-login flag is
     * not a parameter and stays null unless set afterwards.
     */
    public VolumeInfo(Long volumeId, String id, String path, Boolean available, Boolean reserveBandwidth, Double freeSpace, Double minFreeSpace, Double maxFreeSpace, VolumeGroupInfo volumeGroup, DataStorageInfo dataStorage, String username, String password, String domain, DateTime lastModified) {
        this.volumeId = volumeId;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(path, "path (String) is a required field");
        this.path = path;
        Preconditions.checkNotNull(available, "available (Boolean) is a required field");
        this.available = available;
        Preconditions.checkNotNull(reserveBandwidth, "reserveBandwidth (Boolean) is a required field");
        this.reserveBandwidth = reserveBandwidth;
        Preconditions.checkNotNull(freeSpace, "freeSpace (Double) is a required field");
        this.freeSpace = freeSpace;
        this.minFreeSpace = minFreeSpace;
        this.maxFreeSpace = maxFreeSpace;
        this.volumeGroup = volumeGroup;
        Preconditions.checkNotNull(dataStorage, "dataStorage (DataStorageInfo) is a required field");
        this.dataStorage = dataStorage;
        this.username = username;
        this.password = password;
        this.domain = domain;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
    }

    /**
     * Columns that may be null are returned wrapped in Optional. Required ones return the bare
     * value, which can still be null in an instance made by the no-argument constructor and not
     * yet filled.
     */
    public Optional<Long> getVolumeId() { return Optional.ofNullable(volumeId);}
    public String getId() { return id;}
    public String getPath() { return path;}
    @SuppressWarnings("WeakerAccess")
    public Boolean isAvailable() { return available;}
    @SuppressWarnings("WeakerAccess")
    public Boolean isReserveBandwidth() { return reserveBandwidth;}
    public Double getFreeSpace() { return freeSpace;}
    public Optional<Double> getMinFreeSpace() { return Optional.ofNullable(minFreeSpace);}
    public Optional<Double> getMaxFreeSpace() { return Optional.ofNullable(maxFreeSpace);}
    public Optional<VolumeGroupInfo> getVolumeGroup() { return Optional.ofNullable(volumeGroup);}
    public DataStorageInfo getDataStorage() { return dataStorage;}
    public Optional<String> getUsername() { return Optional.ofNullable(username);}
    public Optional<String> getPassword() { return Optional.ofNullable(password);}
    public Optional<String> getDomain() { return Optional.ofNullable(domain);}
    /**
     * Null and false both give false, so a stored null reads as no anonymous login.
     */
    public boolean isUseAnonymousSmb4j() { return Boolean.TRUE.equals(useAnonymousSmb4j);}
    public DateTime getLastModified() { return lastModified;}

    /**
     * Each setter hands the current value, the new value and its Field to modified before
     * overwriting, so the old value is still in place during that call. Each returns this so calls
     * can be chained.
     */
    public VolumeInfo setVolumeId(Long volumeId) {
        modified(this.volumeId, volumeId, Field.VOLUME_ID);
        this.volumeId = volumeId;
        return this;
    }
    public VolumeInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }
    public VolumeInfo setPath(String path) {
        modified(this.path, path, Field.PATH);
        this.path = path;
        return this;
    }
    public VolumeInfo setAvailable(Boolean available) {
        modified(this.available, available, Field.AVAILABLE);
        this.available = available;
        return this;
    }
    public VolumeInfo setReserveBandwidth(Boolean reserveBandwidth) {
        modified(this.reserveBandwidth, reserveBandwidth, Field.RESERVE_BANDWIDTH);
        this.reserveBandwidth = reserveBandwidth;
        return this;
    }
    public VolumeInfo setFreeSpace(Double freeSpace) {
        modified(this.freeSpace, freeSpace, Field.FREE_SPACE);
        this.freeSpace = freeSpace;
        return this;
    }
    public VolumeInfo setMinFreeSpace(Double minFreeSpace) {
        modified(this.minFreeSpace, minFreeSpace, Field.MIN_FREE_SPACE);
        this.minFreeSpace = minFreeSpace;
        return this;
    }
    public VolumeInfo setMaxFreeSpace(Double maxFreeSpace) {
        modified(this.maxFreeSpace, maxFreeSpace, Field.MAX_FREE_SPACE);
        this.maxFreeSpace = maxFreeSpace;
        return this;
    }
    public VolumeInfo setVolumeGroup(VolumeGroupInfo volumeGroup) {
        modified(this.volumeGroup, volumeGroup, Field.VOLUME_GROUP);
        this.volumeGroup = volumeGroup;
        return this;
    }
    public VolumeInfo setDataStorage(DataStorageInfo dataStorage) {
        modified(this.dataStorage, dataStorage, Field.DATA_STORAGE);
        this.dataStorage = dataStorage;
        return this;
    }
    public VolumeInfo setUsername(String username) {
        modified(this.username, username, Field.USERNAME);
        this.username = username;
        return this;
    }
    public VolumeInfo setPassword(String password) {
        modified(this.password, password, Field.PASSWORD);
        this.password = password;
        return this;
    }
    public VolumeInfo setDomain(String domain) {
        modified(this.domain, domain, Field.DOMAIN);
        this.domain = domain;
        return this;
    }
    public VolumeInfo setUseAnonymousSmb4j(Boolean useAnonymousSmb4j) {
        modified(this.useAnonymousSmb4j, useAnonymousSmb4j, Field.USE_ANONYMOUS_SMB4J);
        this.useAnonymousSmb4j = useAnonymousSmb4j;
        return this;
    }
    public VolumeInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }


    /**
     * Starts with values that pass the constructor's checks for available, reserveBandwidth,
     * freeSpace (0.0) and lastModified. id, path and dataStorage start null and must be set before
     * build. No method sets the anonymous-login flag, so only the copying constructor fills it.
     */
    public static class Builder {
        @SuppressWarnings("WeakerAccess")
        public Builder() {}

        /**
         * Field initializers run before this body, so the defaults, DateTime.now() included, are
         * evaluated and then overwritten with the original's values. Optional getters are
         * unwrapped with orElse(null), so absent values stay null.
         */
        @SuppressWarnings("WeakerAccess")
        public Builder(VolumeInfo original) {
            this.volumeId = original.getVolumeId().orElse(null);
            this.id = original.getId();
            this.path = original.getPath();
            this.available = original.isAvailable();
            this.reserveBandwidth = original.isReserveBandwidth();
            this.freeSpace = original.getFreeSpace();
            this.minFreeSpace = original.getMinFreeSpace().orElse(null);
            this.maxFreeSpace = original.getMaxFreeSpace().orElse(null);
            this.volumeGroup = original.getVolumeGroup().orElse(null);
            this.dataStorage = original.getDataStorage();
            this.username = original.getUsername().orElse(null);
            this.password = original.getPassword().orElse(null);
            this.domain = original.getDomain().orElse(null);
            // Reads the field directly rather than isUseAnonymousSmb4j, which would turn a null
            // into false and store a value the original never held.
            this.useAnonymousSmb4j = original.useAnonymousSmb4j;
            this.lastModified = original.getLastModified();
        }

        private Long volumeId;
        private String id;
        private String path;
        private Boolean available = false;
        private Boolean reserveBandwidth = false;
        private Double freeSpace = (double) 0;
        private Double minFreeSpace;
        private Double maxFreeSpace;
        private VolumeGroupInfo volumeGroup;
        private DataStorageInfo dataStorage;
        private String username;
        private String password;
        private String domain;
        private Boolean useAnonymousSmb4j;
        /**
         * Taken when the Builder is created, not when build runs.
         */
        private DateTime lastModified = DateTime.now();

        @SuppressWarnings("WeakerAccess")
        public Builder volumeId(Long volumeId) {
            this.volumeId = volumeId;
            return this;
        }
        @SuppressWarnings("WeakerAccess")
        public Builder id(String id) {
            this.id = id;
            return this;
        }
        @SuppressWarnings("WeakerAccess")
        public Builder path(String path) {
            this.path = path;
            return this;
        }
        @SuppressWarnings("WeakerAccess")
        public Builder available(Boolean available) {
            this.available = available;
            return this;
        }
        @SuppressWarnings("WeakerAccess")
        public Builder reserveBandwidth(Boolean reserveBandwidth) {
            this.reserveBandwidth = reserveBandwidth;
            return this;
        }
        @SuppressWarnings("WeakerAccess")
        public Builder freeSpace(Double freeSpace) {
            this.freeSpace = freeSpace;
            return this;
        }
        @SuppressWarnings({"unused", "WeakerAccess"})
        public Builder minFreeSpace(Double minFreeSpace) {
            this.minFreeSpace = minFreeSpace;
            return this;
        }
        @SuppressWarnings({"unused", "WeakerAccess"})
        public Builder maxFreeSpace(Double maxFreeSpace) {
            this.maxFreeSpace = maxFreeSpace;
            return this;
        }
        @SuppressWarnings("unused")
        public Builder volumeGroup(VolumeGroupInfo volumeGroup) {
            this.volumeGroup = volumeGroup;
            return this;
        }
        @SuppressWarnings("unused")
        public Builder dataStorage(DataStorageInfo dataStorage) {
            this.dataStorage = dataStorage;
            return this;
        }
        @SuppressWarnings({"unused", "WeakerAccess"})
        public Builder username(String username) {
            this.username = username;
            return this;
        }
        @SuppressWarnings({"unused", "WeakerAccess"})
        public Builder password(String password) {
            this.password = password;
            return this;
        }
        @SuppressWarnings({"unused", "WeakerAccess"})
        public Builder domain(String domain) {
            this.domain = domain;
            return this;
        }
        @SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * Runs the constructor's null checks, then sets the anonymous-login flag on the field,
         * since the constructor has no parameter for it. For example,
         * builder().id(i).path(p).dataStorage(d).build() succeeds with available and
         * reserveBandwidth false, freeSpace 0.0 and a null flag, while leaving out path throws
         * NullPointerException.
         */
        public VolumeInfo build() {
            VolumeInfo built = new VolumeInfo(volumeId, id, path, available, reserveBandwidth, freeSpace, minFreeSpace, maxFreeSpace, volumeGroup, dataStorage, username, password, domain, lastModified);
            built.useAnonymousSmb4j = useAnonymousSmb4j;
            return built;
        }
    }


    /**
     * Compares the twelve scalar columns, leaving out volumeGroup, dataStorage and the
     * anonymous-login flag, so two volumes that differ only there are equal. The instanceof test,
     * rather than a class comparison, lets instances of subclasses compare equal as well.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof VolumeInfo)) return false;
        VolumeInfo that = (VolumeInfo) other;
        return
            Objects.equal(this.volumeId, that.volumeId) &&
            Objects.equal(this.id, that.id) &&
            Objects.equal(this.path, that.path) &&
            Objects.equal(this.available, that.available) &&
            Objects.equal(this.reserveBandwidth, that.reserveBandwidth) &&
            Objects.equal(this.freeSpace, that.freeSpace) &&
            Objects.equal(this.minFreeSpace, that.minFreeSpace) &&
            Objects.equal(this.maxFreeSpace, that.maxFreeSpace) &&
            Objects.equal(this.username, that.username) &&
            Objects.equal(this.password, that.password) &&
            Objects.equal(this.domain, that.domain) &&
            Objects.equal(this.lastModified, that.lastModified);
    }

    /**
     * Hashes the same twelve values that equals compares, so equal volumes get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(volumeId, id, path, available, reserveBandwidth, freeSpace, minFreeSpace, maxFreeSpace, username, password, domain, lastModified);
    }

    /**
     * Lists the columns compared by equals except password, and omitNullValues drops any null one,
     * such as volumeId before the first save.
     */
    @SuppressWarnings("UnstableApiUsage")
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(VolumeInfo.class)
                .add("volumeId", volumeId)
                .add("id", id)
                .add("path", path)
                .add("available", available)
                .add("reserveBandwidth", reserveBandwidth)
                .add("freeSpace", freeSpace)
                .add("minFreeSpace", minFreeSpace)
                .add("maxFreeSpace", maxFreeSpace)
                .add("username", username)
                .add("domain", domain)
                .add("lastModified", lastModified)
                .omitNullValues()
                .toString();
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public static Builder builder() {
        return new Builder();
    }
    /**
     * Copies every value of the given volume, including volumeId, so build yields a new instance
     * carrying the same identity value unless volumeId is reset.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static Builder builder(VolumeInfo copy) {
        return new Builder(copy);
    }

    /**
     * Builds the condition that matches this volume by its volumeId through the Field constant,
     * and the raw cast types the result as Operation<VolumeInfo>. Before the first save the null
     * volumeId is passed unchanged.
     */
    @SuppressWarnings({"unchecked", "CastToConcreteClass"})
    @Override
    public Operation<VolumeInfo> identity() {
        return (Operation) Field.VOLUME_ID.isEqualTo(volumeId);
    }

    /**
     * Makes a detached copy through the no-argument constructor. The scalar columns and the
     * anonymous-login flag are copied, while volumeId and both relations are set to null. Fields
     * are assigned directly, so modified is never called on the copy.
     */
    @Override
    @SuppressWarnings({"CloneDoesntCallSuperClone", "CloneDoesntCallSuperClone", "MethodDoesntCallSuperMethod"})
    public VolumeInfo shadow() {
        VolumeInfo shadow = new VolumeInfo();
        shadow.volumeId = null;
        shadow.id = this.id;
        shadow.path = this.path;
        shadow.available = this.available;
        shadow.reserveBandwidth = this.reserveBandwidth;
        shadow.freeSpace = this.freeSpace;
        shadow.minFreeSpace = this.minFreeSpace;
        shadow.maxFreeSpace = this.maxFreeSpace;
        shadow.volumeGroup = null;
        shadow.dataStorage = null;
        shadow.username = this.username;
        shadow.password = this.password;
        shadow.domain = this.domain;
        shadow.useAnonymousSmb4j = this.useAnonymousSmb4j;
        shadow.lastModified = this.lastModified;
        return shadow;
    }

    /**
     * checkArgument throws IllegalArgumentException before the cast when that is not a VolumeInfo,
     * and null fails the instanceof test too.
     */
    @SuppressWarnings({"ConstantConditions", "CastToConcreteClass", "unchecked"})
    @Override
    public VolumeInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof VolumeInfo);
        return merge((VolumeInfo) that);
    }

    /**
     * Passes every Field, which in effect copies the twelve columns that the three-argument merge
     * handles.
     */
    public VolumeInfo merge(VolumeInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies each listed column from that through its setter, so every copied value also reaches
     * modified. Nulls are copied as they are; for example, a null minFreeSpace on that clears this
     * one's. VOLUME_ID, VOLUME_GROUP and DATA_STORAGE have no branch, so merge(other,
     * EnumSet.of(Field.PATH, Field.VOLUME_ID)) changes only path. contains is called on
     * fieldsToMerge, so a null set throws NullPointerException.
     */
    @SuppressWarnings({"UnusedReturnValue"})
    public VolumeInfo merge(VolumeInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) {
            this.setId(that.id);
        }
        if (fieldsToMerge.contains(Field.PATH)) {
            this.setPath(that.path);
        }
        if (fieldsToMerge.contains(Field.AVAILABLE)) {
            this.setAvailable(that.available);
        }
        if (fieldsToMerge.contains(Field.RESERVE_BANDWIDTH)) {
            this.setReserveBandwidth(that.reserveBandwidth);
        }
        if (fieldsToMerge.contains(Field.FREE_SPACE)) {
            this.setFreeSpace(that.freeSpace);
        }
        if (fieldsToMerge.contains(Field.MIN_FREE_SPACE)) {
            this.setMinFreeSpace(that.minFreeSpace);
        }
        if (fieldsToMerge.contains(Field.MAX_FREE_SPACE)) {
            this.setMaxFreeSpace(that.maxFreeSpace);
        }
        if (fieldsToMerge.contains(Field.USERNAME)) {
            this.setUsername(that.username);
        }
        if (fieldsToMerge.contains(Field.PASSWORD)) {
            this.setPassword(that.password);
        }
        if (fieldsToMerge.contains(Field.DOMAIN)) {
            this.setDomain(that.domain);
        }
        if (fieldsToMerge.contains(Field.USE_ANONYMOUS_SMB4J)) {
            this.setUseAnonymousSmb4j(that.useAnonymousSmb4j);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            this.setLastModified(that.lastModified);
        }

        // Returns the receiver, not that, so chained calls keep working on the updated entity.
        return this;
    }

}
