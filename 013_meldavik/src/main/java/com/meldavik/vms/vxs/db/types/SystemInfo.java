/*
 * Maps one row of the system table to a mutable entity whose setters report each change by passing
 * the old value, the new value and the matching Field constant to modified before assigning.
 * Instances come from the checked constructor, from a Builder with defaults, from shadow() as a
 * copy without the primary key, or from JPA through the no-argument constructor. The Field enum
 * pairs every property with its getter and setter so generic code can read and write columns.
 * identity() and merge() build on Field to express the key condition and to copy selected
 * properties from another instance.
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

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 *
 * <p>Database entity which represents a VX System </p>
 */
@Entity
@Table(name = "system")
@BatchSize(size = 555)
public class SystemInfo extends EntityWithId implements AggregatedInfo {

    /**
     * JPA needs a no-argument constructor to create instances when loading rows; shadow() also
     * uses it, so neither path runs the null checks below.
     */
    @SuppressWarnings("unused")
    protected SystemInfo(){}

    /**
     * Only id, local and lastModified are checked and throw NullPointerException when null; pk,
     * name and links may be null and are exposed through Optional getters.
     */
    public SystemInfo(
            Long pk,
            String id,
            String name,
            Boolean local,
            DateTime lastModified,
            Map<String, String> links) {
        this.pk = pk;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        this.name = name;
        Preconditions.checkNotNull(local, "local (Boolean) is a required field");
        this.local = local;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
        this.links = links;
    }

    /**
     * With allocationSize 1 each insert takes its key from the sequence one value at a time.
     */
    @Id
    @SequenceGenerator(
            name = "system_system_id_seq", sequenceName = "system_system_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "system_system_id_seq")
    @Column(name = "system_id")
    private Long pk;

    public Optional<Long> getPk() {
        return Optional.ofNullable(pk);
    }

    private String id;

    @Override
    public String getId() {
        return id;
    }

    @SuppressWarnings("WeakerAccess")
    private String name;

    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    private Boolean local;

    public Boolean isLocal() {
        return local;
    }

    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    public DateTime getLastModified() {
        return lastModified;
    }

    @Column(name = "links")
    @Convert(converter = FlatMapConverter.class)
    private Map<String, String> links;

    @Override
    public Optional<Map<String, String>> getLinks() {
        return Optional.ofNullable(links);
    }

    /**
     * A remote site's row stands for that site itself; the local system belongs to no other site.
     */
    @Override
    public Optional<SystemInfo> getSystem() {
        // A row marked local yields empty; any other row returns itself, so a remote site is its
        // own system.
        return local ? Optional.empty() : Optional.of(this);
    }

    public SystemInfo setPk(Long pk) {
        // modified receives this.pk before it is overwritten, so each setter must call it before
        // assigning the field.
        modified(this.pk, pk, Field.SYSTEM_ID);
        this.pk = pk;
        return this;
    }

    @Override
    public SystemInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public SystemInfo setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    public SystemInfo setLocal(Boolean local) {
        modified(this.local, local, Field.LOCAL);
        this.local = local;
        return this;
    }

    @Override
    public SystemInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    public SystemInfo setLinks(Map<String, String> links) {
        modified(this.links, links, Field.LINKS);
        this.links = links;
        return this;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public static class Builder {
        private Long pk;

        private String id;

        private String name;

        // A system built without calling local(...) counts as remote.
        private Boolean local = false;

        // The timestamp is taken when the Builder is created, not when build() runs, so a builder
        // kept for a while produces an older lastModified.
        private DateTime lastModified = DateTime.now();

        private Map<String, String> links;

        public Builder() {

        }

        // Unwraps the Optional getters back to nullable values; links keeps the same map instance
        // that original holds.
        public Builder(SystemInfo original) {
            this.pk = original.getPk().orElse(null);
            this.id = original.getId();
            this.name = original.getName().orElse(null);
            this.local = original.isLocal();
            this.lastModified = original.getLastModified();
            this.links = original.getLinks().orElse(null);
        }

        public Builder pk(Long pk) {
            this.pk = pk;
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

        public Builder local(Boolean local) {
            this.local = local;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder links(Map<String, String> links) {
            this.links = links;
            return this;
        }

        // Goes through the checking constructor, so build() throws NullPointerException if id was
        // never set or if local or lastModified were set to null.
        public SystemInfo build() {
            return
                    new SystemInfo(
                            pk,
                            id,
                            name,
                            local,
                            lastModified,
                            links);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SystemInfo)) {
            return false;
        } else {
            SystemInfo that = (SystemInfo) other;
            // pk is part of the comparison, so a saved row and its shadow() copy (pk null) are not
            // equal even when all other fields match.
            return  Objects.equal(this.pk, that.pk) &&
                    Objects.equal(this.id, that.id) &&
                    Objects.equal(this.name, that.name) &&
                    Objects.equal(this.local, that.local) &&
                    Objects.equal(this.lastModified, that.lastModified) &&
                    Objects.equal(this.links, that.links);
        }
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal instances hash alike.
        return Objects.hashCode(
                pk,
                id,
                name,
                local,
                lastModified,
                links);
    }

    @Override
    public String toString() {
        // Null fields are left out, so an unsaved instance prints without pk.
        return
            MoreObjects
                .toStringHelper(SystemInfo.class)
                .add("pk", pk)
                .add("id", id)
                .add("name", name)
                .add("local", local)
                .add("lastModified", lastModified)
                .add("links", links)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(SystemInfo copy) {
        return new Builder(copy);
    }

    /**
     * name holds the Java property name, not the column name; optional is true exactly for the
     * three properties whose getters return Optional, and isJoin is false for every constant.
     */
    public enum Field implements DbField<SystemInfo> {
        /**
         * For optional fields the accessor yields an Optional wrapper, while the setter takes the
         * bare value (here a Long or null).
         */
        SYSTEM_ID("pk", Long.class, true, false, SystemInfo::getPk, SystemInfo::setPk),
        ID("id", String.class, false, false, SystemInfo::getId, SystemInfo::setId),
        NAME("name", String.class, true, false, SystemInfo::getName, SystemInfo::setName),
        LOCAL("local", Boolean.class, false, false, SystemInfo::isLocal, SystemInfo::setLocal),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, SystemInfo::getLastModified, SystemInfo::setLastModified),
        LINKS("links", Map.class, true, false, SystemInfo::getLinks, SystemInfo::setLinks);

        private final String name;
        private final Class<?> type;
        private final Function<SystemInfo, Object> accessor;
        private final BiConsumer<SystemInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        <V> Field(
                final String name,
                final Class<?> type,
                final boolean optional,
                final boolean isJoin,
                final Function<SystemInfo, Object> accessor,
                final BiConsumer<SystemInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            //noinspection unchecked
            this.setter = (BiConsumer<SystemInfo, Object>) setter;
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
        public Class<SystemInfo> getEntityClass() {
            return SystemInfo.class;
        }

        @SuppressWarnings("unchecked")
        public Function<SystemInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        @SuppressWarnings("unchecked")
        public BiConsumer<SystemInfo, Object> getSetter() {
            return setter;
        }
    }

    @Override
    public Operation<SystemInfo> identity() {
        // Casting through Operation<?> is needed to reach Operation<SystemInfo> from the result of
        // isEqualTo on the primary key field.
        return (Operation<SystemInfo>)(Operation<?>) Field.SYSTEM_ID.isEqualTo(pk);
    }

    @Override
    public SystemInfo shadow() {
        // Fields are assigned directly rather than through the setters, so building the copy
        // reports no changes; links is the same map instance, not a copy.
        SystemInfo shadow = new SystemInfo();
        shadow.pk = null;
        shadow.id = id;
        shadow.name = name;
        shadow.local = local;
        shadow.lastModified = lastModified;
        shadow.links = links;
        return shadow;
    }

    @Override
    public SystemInfo merge(EntityBase that) {
        // instanceof is false for null too, so a null argument also throws
        // IllegalArgumentException.
        Preconditions.checkArgument(that instanceof SystemInfo);
        return merge((SystemInfo)that);
    }

    public SystemInfo merge(SystemInfo that) {
        // Passing every Field still leaves pk unchanged, since the selective merge has no
        // SYSTEM_ID branch.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Each chosen property is copied through its setter, so every change is reported, and nulls in
     * that overwrite values here; for example merge(that, EnumSet.of(Field.NAME)) with that.name
     * null clears this name and leaves the rest alone.
     */
    public SystemInfo merge(SystemInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) {
            this.setId(that.id);
        }
        if (fieldsToMerge.contains(Field.NAME)) {
            this.setName(that.name);
        }
        if (fieldsToMerge.contains(Field.LOCAL)) {
            this.setLocal(that.local);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            this.setLastModified(that.lastModified);
        }
        if (fieldsToMerge.contains(Field.LINKS)) {
            this.setLinks(that.links);
        }
        return this;
    }
}
