/*
 * Maps one row of the StorageLocations table to a JPA entity whose six fields are all required by
 * the public constructor. The Field enum lets generic database code read and write each property
 * through its name, type, getter and setter. Every setter hands the old value, the new value and
 * its Field to the inherited modified method before assigning, so changes made by merge also pass
 * through that hook. shadow copies every value except the key without calling setters, and
 * identity turns the key into a query Operation.
 */
package com.meldavik.vms.ds.migration.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

/**
 * Lets Hibernate fetch up to 555 pending StorageLocation instances in one batched select rather
 * than one select each.
 */
@BatchSize(size = 555)
@Entity
@Table(name = "StorageLocations")
public  class StorageLocation extends EntityBase {

    /**
     * Each constant pairs a property with its boxed type and method references, so code holding
     * only a Field can read or write that property on any StorageLocation. Constant names follow
     * the column names, while getName returns the Java property name: DRIVE is the Drive column
     * behind path. All six entries are marked neither optional nor join.
     */
    public static enum Field implements DbField<StorageLocation> {
        STORAGELOCATIONID("pk", Long.class,  false, false, StorageLocation::getPk, StorageLocation::setPk),
        DRIVE("path", String.class,  false, false, StorageLocation::getPath, StorageLocation::setPath),
        RESERVEDFORSTORAGE("usedForStorage", Boolean.class,  false, false, StorageLocation::isUsedForStorage, StorageLocation::setUsedForStorage),
        AVAILABLE("available", Boolean.class,  false, false, StorageLocation::isAvailable, StorageLocation::setAvailable),
        MINFREEMB("freeSpace", Long.class,  false, false, StorageLocation::getFreeSpace, StorageLocation::setFreeSpace),
        TOTALMB("totalSpace", Long.class,  false, false, StorageLocation::getTotalSpace, StorageLocation::setTotalSpace),;

        private final String name;
        private final Class<?> type;
        private final Function<StorageLocation, Object> accessor;
        private final BiConsumer<StorageLocation, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * The setter arrives typed to V and is stored under an unchecked cast to accept Object. A
         * value that does not match the entry's type therefore fails with ClassCastException only
         * when the setter runs, not when the enum is built.
         */
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<StorageLocation, Object> accessor, BiConsumer<StorageLocation, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<StorageLocation, Object>) setter;
        }

        public String getName() {
            return name;
        }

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
        public Class<StorageLocation> getEntityClass() {
            return StorageLocation.class;
        }

        @Override
        public Function<StorageLocation, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<StorageLocation, Object> getSetter() {
            return setter;
        }
    }

    /**
     * allocationSize=1 makes Hibernate take one value from the sequence for each insert instead of
     * reserving a block of ids in memory.
     */
    @Id
    @SequenceGenerator(name = "StorageLocations_StorageLocationId_seq", sequenceName = "StorageLocations_StorageLocationId_seq", allocationSize=1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator="StorageLocations_StorageLocationId_seq")
    @Column(name = "StorageLocationId")
    private Long pk;

    @Column(name = "Drive")
    private String path;

    @Column(name = "ReservedForStorage")
    private Boolean usedForStorage;

    private Boolean available;

    @Column(name = "MinFreeMB")
    private Long freeSpace;

    @Column(name = "TotalMB")
    private Long totalSpace;

    /**
     * Leaves every field null and skips the null checks of the public constructor, so instances
     * made here, shadow included, may hold nulls and a null pk.
     */
    protected StorageLocation() { /* no-arg constructor for Hibernate */ }

    /**
     * Every argument must be non-null, pk included. The first null argument throws
     * NullPointerException with a message naming that field. This path does not call modified.
     */
    public StorageLocation(
        Long pk,
        String path,
        Boolean usedForStorage,
        Boolean available,
        Long freeSpace,
        Long totalSpace
    ) {

        Preconditions.checkNotNull(pk, "pk (Long) is a required field");
        this.pk = pk;
        Preconditions.checkNotNull(path, "path (String) is a required field");
        this.path = path;
        Preconditions.checkNotNull(usedForStorage, "usedForStorage (Boolean) is a required field");
        this.usedForStorage = usedForStorage;
        Preconditions.checkNotNull(available, "available (Boolean) is a required field");
        this.available = available;
        Preconditions.checkNotNull(freeSpace, "freeSpace (Long) is a required field");
        this.freeSpace = freeSpace;
        Preconditions.checkNotNull(totalSpace, "totalSpace (Long) is a required field");
        this.totalSpace = totalSpace;
    }

    public Long getPk() {
        return pk;
    }

    public String getPath() {
        return path;
    }

    public Boolean isUsedForStorage() {
        return usedForStorage;
    }

    public Boolean isAvailable() {
        return available;
    }

    public Long getFreeSpace() {
        return freeSpace;
    }

    public Long getTotalSpace() {
        return totalSpace;
    }

    /**
     * modified receives the previous value, so it must run before the assignment; if the two lines
     * were swapped, it would get the new value twice. Returning this lets calls be chained.
     */
    public StorageLocation setPk(Long pk) {
        modified(this.pk, pk, Field.STORAGELOCATIONID);
        this.pk = pk;
        return this;
    }

    public StorageLocation setPath(String path) {
        modified(this.path, path, Field.DRIVE);
        this.path = path;
        return this;
    }

    public StorageLocation setUsedForStorage(Boolean usedForStorage) {
        modified(this.usedForStorage, usedForStorage, Field.RESERVEDFORSTORAGE);
        this.usedForStorage = usedForStorage;
        return this;
    }

    public StorageLocation setAvailable(Boolean available) {
        modified(this.available, available, Field.AVAILABLE);
        this.available = available;
        return this;
    }

    public StorageLocation setFreeSpace(Long freeSpace) {
        modified(this.freeSpace, freeSpace, Field.MINFREEMB);
        this.freeSpace = freeSpace;
        return this;
    }

    public StorageLocation setTotalSpace(Long totalSpace) {
        modified(this.totalSpace, totalSpace, Field.TOTALMB);
        this.totalSpace = totalSpace;
        return this;
    }

    /**
     * Collects values without any checks; validation happens only in build. available starts as
     * false and every other field as null, so a fresh Builder fails in build until pk, path,
     * usedForStorage, freeSpace and totalSpace are all set.
     */
    public static class Builder {
        private Long pk;
        private String path;
        private Boolean usedForStorage;
        private Boolean available = false;
        private Long freeSpace;
        private Long totalSpace;

        public Builder() {}

        /**
         * Copies each value through its getter. A Builder seeded from an entity made by the
         * constructor passes build unchanged, but one seeded from a shadow fails because its pk is
         * null.
         */
        public Builder(StorageLocation original) {
        pk = original.getPk();
        path = original.getPath();
        usedForStorage = original.isUsedForStorage();
        available = original.isAvailable();
        freeSpace = original.getFreeSpace();
        totalSpace = original.getTotalSpace();
        }

        public Builder pk(Long pk) {
            this.pk = pk;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder usedForStorage(Boolean usedForStorage) {
            this.usedForStorage = usedForStorage;
            return this;
        }

        public Builder available(Boolean available) {
            this.available = available;
            return this;
        }

        public Builder freeSpace(Long freeSpace) {
            this.freeSpace = freeSpace;
            return this;
        }

        public Builder totalSpace(Long totalSpace) {
            this.totalSpace = totalSpace;
            return this;
        }

        /**
         * Delegates to the checking constructor. For example,
         * builder().path(p).usedForStorage(true).freeSpace(0L).totalSpace(0L).build() still throws
         * NullPointerException because pk was never set.
         */
        public StorageLocation build() {
            return new StorageLocation(
                    pk, path, usedForStorage, available, freeSpace, totalSpace);
        }
    }

    /**
     * Compares all six fields with Guava's null-safe Objects.equal, pk included, so a shadow
     * equals its source only when the source's pk is also null. hashCode hashes the same six
     * fields so that the two methods stay consistent.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof StorageLocation)) return false;
        StorageLocation that = (StorageLocation) other;
        return Objects.equal(this.pk, that.pk) &&
            Objects.equal(this.path, that.path) &&
            Objects.equal(this.usedForStorage, that.usedForStorage) &&
            Objects.equal(this.available, that.available) &&
            Objects.equal(this.freeSpace, that.freeSpace) &&
            Objects.equal(this.totalSpace, that.totalSpace);

    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                pk,
                path,
                usedForStorage,
                available,
                freeSpace,
                totalSpace);
    }

    @Override
    public String toString() {
        // omitNullValues drops null fields from the text, so a shadow prints without pk.
        return MoreObjects.toStringHelper(StorageLocation.class)
            .add("pk", pk)
            .add("path", path)
            .add("usedForStorage", usedForStorage)
            .add("available", available)
            .add("freeSpace", freeSpace)
            .add("totalSpace", totalSpace)
            .omitNullValues()
            .toString();
    }

    public static StorageLocation.Builder builder() {
        return new Builder();
    }

    public static StorageLocation.Builder builder(StorageLocation copy) {
        return new Builder(copy);
    }

    /**
     * Builds a key-match expression by passing this entity's pk to
     * Field.STORAGELOCATIONID.isEqualTo. The unparameterised cast adapts the result to
     * Operation<StorageLocation>.
     */
    public Operation<StorageLocation> identity() {
        return (Operation) Field.STORAGELOCATIONID.isEqualTo(pk);
    }

    /**
     * Writes the copy's fields directly instead of through setters, so modified is not called for
     * it. pk is left null, so the copy carries every value except the identity.
     */
    @Override
    public StorageLocation shadow() {
        StorageLocation shadow = new StorageLocation();
        shadow.pk = null;
        shadow.path = this.path;
        shadow.usedForStorage = this.usedForStorage;
        shadow.available = this.available;
        shadow.freeSpace = this.freeSpace;
        shadow.totalSpace = this.totalSpace;
        return shadow;
    }

    @Override
    public StorageLocation merge(EntityBase that) {
        // Any argument that is not a StorageLocation, null included, throws
        // IllegalArgumentException before any field is touched.
        Preconditions.checkArgument(that instanceof StorageLocation);
        return merge((StorageLocation) that);
    }

    /**
     * EnumSet.allOf includes STORAGELOCATIONID, but the set-based overload has no branch for it,
     * so pk is never copied by a merge.
     */
    public StorageLocation merge(StorageLocation that) {
        return merge(that, EnumSet.allOf(StorageLocation.Field.class));

    }

    /**
     * Copies each selected field from that through its setter, so each copy is reported to
     * modified, and null values in that are copied unchanged. An empty set returns this without
     * reading that at all. For example, with {AVAILABLE, MINFREEMB} only available and freeSpace
     * change, and the same instance is returned.
     */
    public StorageLocation merge(StorageLocation that, Set<StorageLocation.Field> fieldsToMerge) {
        if (fieldsToMerge.contains(StorageLocation.Field.DRIVE)) {
        this.setPath(that.path); // String.class
        }
        if (fieldsToMerge.contains(StorageLocation.Field.RESERVEDFORSTORAGE)) {
        this.setUsedForStorage(that.usedForStorage); // Boolean.class
        }
        if (fieldsToMerge.contains(StorageLocation.Field.AVAILABLE)) {
        this.setAvailable(that.available); // Boolean.class
        }
        if (fieldsToMerge.contains(StorageLocation.Field.MINFREEMB)) {
        this.setFreeSpace(that.freeSpace); // Long.class
        }
        if (fieldsToMerge.contains(StorageLocation.Field.TOTALMB)) {
        this.setTotalSpace(that.totalSpace); // Long.class
        }

        return this;
    }
}
