/*
 * Maps one row of the service_config table to an object holding a string id and a map of settings,
 * stored in the config column through FlatMapConverter. Every setter and every config mutator
 * calls the inherited modified method before it changes state. Instances come from the public
 * constructor or from Builder, which gathers a map and passes it on in build. shadow makes a copy
 * with no key, and merge copies id and config from another instance through the setters. Field
 * describes each column with its getter and, where there is one, its setter, so generic code can
 * read and write values by column.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.db.api.FlatMapConverter;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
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

/**
 * Hibernate's BatchSize lets up to 555 instances of this entity be loaded together in one batched
 * query.
 */
@Entity
@Table(name = "service_config")
@BatchSize(size = 555)
public class ServiceConfigInfo extends EntityWithId {

    /**
     * With allocationSize=1, each new row takes its key straight from the database sequence, one
     * value per insert, instead of a block reserved in memory.
     */
    @Id
    @SequenceGenerator(name="service_config_service_config_id_seq", sequenceName="service_config_service_config_id_seq", allocationSize=1)
    @GeneratedValue(strategy= GenerationType.SEQUENCE, generator="service_config_service_config_id_seq")
    @Column(name = "service_config_id")
    private Long pk;

    private String id;

    @Column(name = "config")
    @Convert(converter = FlatMapConverter.class)
    private Map<String, Object> config;

    /**
     * The optional and isJoin flags are false for ID and CONFIG. SERVICE_CONFIG_ID is the only
     * optional entry, because pk stays null until the sequence assigns it.
     */
    public static enum Field implements DbField<ServiceConfigInfo> {
        SERVICE_CONFIG_ID("pk", Long.class, true, false, ServiceConfigInfo::getPk, ServiceConfigInfo::setPk),
        ID("id", String.class, false, false, ServiceConfigInfo::getId, ServiceConfigInfo::setId),
        // config is changed through the add/remove/clear methods, so it has no setter here
        CONFIG("config", Map.class, false, false, ServiceConfigInfo::getConfig, null);

        private final String name;
        private final Class<?> type;
        private final Function<ServiceConfigInfo, Object> accessor;
        private final BiConsumer<ServiceConfigInfo, Object> setter;
        private final boolean optional, isJoin;

        /**
         * The setter is stored behind an unchecked cast that erases V to Object. A value of the
         * wrong type passed to getSetter's consumer therefore fails only when it runs, with a
         * ClassCastException. For CONFIG the stored setter is null.
         */
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<ServiceConfigInfo, Object> accessor, BiConsumer<ServiceConfigInfo, V> modifier) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<ServiceConfigInfo, Object>)modifier;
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
        public Class<ServiceConfigInfo> getEntityClass() {
            return ServiceConfigInfo.class;
        }

        public Function<ServiceConfigInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<ServiceConfigInfo, Object> getSetter() {
            return setter;
        }
    }

    protected ServiceConfigInfo() {
    }

    /**
     * pk may be null. A null id or config throws NullPointerException with the given message. The
     * map is stored as given, not copied, so later changes the caller makes to it show through
     * this entity.
     */
    public ServiceConfigInfo(Long pk, String id, Map<String, Object> config) {
        this.pk = pk;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(config, "config (Map<String, Object>) is a required field");
        this.config = config;
    }

    public Optional<Long> getPk() {
        return Optional.ofNullable(pk);
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * The caller gets a read-only view, so writes must go through the mutators below, which report
     * the change. The view still reflects those later changes.
     */
    public Map<String, Object> getConfig() {
        return Collections.unmodifiableMap(config);
    }

    public ServiceConfigInfo setPk(Long pk) {
        modified(this.pk, pk, Field.SERVICE_CONFIG_ID);
        this.pk = pk;
        return this;
    }

    @Override
    public ServiceConfigInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    /**
     * The map changes in place, so there is no separate old value to pass; modified gets only the
     * field. An existing key is overwritten.
     */
    public ServiceConfigInfo addConfig(String k, Object v) {
        modified(Field.CONFIG);
        config.put(k, v);
        return this;
    }
    
    /**
     * Keys already present take the values from the given map. Example: {a=1} plus {a=2, b=3}
     * gives {a=2, b=3}.
     */
    public ServiceConfigInfo addConfig(Map<String, Object> config) {
        modified(Field.CONFIG);
        this.config.putAll(config);
        return this;
    }
    
    /**
     * An absent key leaves the map unchanged, but CONFIG is still reported as modified.
     */
    public ServiceConfigInfo removeConfig(String config) {
        modified(Field.CONFIG);
        this.config.remove(config);
        return this;
    }
    
    public ServiceConfigInfo clearConfig() {
        modified(Field.CONFIG);
        config.clear();
        return this;
    }
    
    /**
     * This replaces the map reference itself rather than copying entries, so this entity and the
     * caller share the new map.
     */
    public ServiceConfigInfo setConfig(Map<String, Object> config) {
        modified(this.config, config, Field.CONFIG);
        this.config = config;
        return this;
    }
    
    public static class Builder {

        private Long pk;
        private String id;
        /**
         * The map starts empty, so build passes the constructor's config check even if no entry
         * was added.
         */
        private Map<String, Object> config = new HashMap<>();

        public Builder() {
        }

        public Builder(ServiceConfigInfo original) {
            this.pk = original.getPk().orElse(null);
            this.id = original.getId();
            // The original's entries are copied into this builder's own map, so later builder
            // calls leave the original untouched.
            addConfig(original.getConfig());
        }

        public Builder pk(Long pk) {
            this.pk = pk;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder addConfig(String k, Object v) {
            config.put(k, v);
            return this;
        }
        
        public Builder addConfig(Map<String, Object> config) {
            this.config.putAll(config);
            return this;
        }
        
        public Builder removeConfig(String config) {
            this.config.remove(config);
            return this;
        }
        
        public Builder clearConfig() {
            this.config.clear();
            return this;
        }
        
        public ServiceConfigInfo build() {
            // The entity receives this builder's map, not a copy, so builder calls made after
            // build also change that entity's config. A null id throws NullPointerException here.
            return new ServiceConfigInfo(pk, id, config);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ServiceConfigInfo)) {
            return false;
        }

        ServiceConfigInfo that = (ServiceConfigInfo)other;
        // All three fields take part, including pk, and hashCode uses the same three, so equal
        // objects hash alike.
        return Objects.equal(this.pk, that.pk)
            && Objects.equal(this.id, that.id)
            && Objects.equal(this.config, that.config);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(pk, id, config);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ServiceConfigInfo.class)
            .add("pk", pk)
            .add("id", id)
            .add("config", config)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ServiceConfigInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<ServiceConfigInfo> identity() {
        // Identity rests on pk alone. An unsaved instance passes null to isEqualTo.
        return (Operation) Field.SERVICE_CONFIG_ID.isEqualTo(pk);
    }

    @Override
    public ServiceConfigInfo shadow() {
        // The protected constructor skips the null checks. The shadow has no key, and its config
        // is the same map object as this one's, so adding to or removing from either one changes
        // both.
        ServiceConfigInfo shadow = new ServiceConfigInfo();
        shadow.pk = null;
        shadow.id = this.id;
        shadow.config = this.config;
        return shadow;
    }

    @Override
    public ServiceConfigInfo merge(EntityBase that) {
        // Any other type, or null, fails instanceof and throws IllegalArgumentException.
        Preconditions.checkArgument(that instanceof ServiceConfigInfo);
        return merge((ServiceConfigInfo)that);
    }

    public ServiceConfigInfo merge(ServiceConfigInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Only ID and CONFIG are checked, so pk never changes here. Example: a set of
     * {SERVICE_CONFIG_ID, ID} copies just the id.
     */
    public ServiceConfigInfo merge(ServiceConfigInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) {
            this.setId(that.id);
        }
        if (fieldsToMerge.contains(Field.CONFIG)) {
            // This takes the other instance's map object itself, so both entities share it
            // afterwards.
            this.setConfig(that.config);
        }
        return this;
    }
}
