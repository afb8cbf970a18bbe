package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A collection of each entity-specific limit resource specified for a given collection.
 */
public class CollectionLimits {

    // Resource types that are valid limits inside a CollectionLimits
    private static final Set<ResourceTypeEnum> LIMIT_TYPES =  EnumSet.of(
            ResourceTypeEnum.LIMIT_FLOAT,
            ResourceTypeEnum.LIMIT_INTEGER,
            ResourceTypeEnum.LIMIT_LIST,
            ResourceTypeEnum.LIMIT_OBJECT,
            ResourceTypeEnum.LIMIT_STRING
        );

    // Internal collection of the limits, currently implemented as a Map<ResourceTypeEnum, ImmutableMap<String, SerenityResource>>
    private Map<ResourceTypeEnum, ImmutableMap<String, SerenityResource>> collectionLimits;

    /**
     * Internal construction, used by Jackson via the @JsonCreator annotation
     *
     * @param collectionLimits a map of the internal collection of limits, held as a Map<ResourceTypeEnum, ImmutableMap<String, SerenityResource>>
     */
    @JsonCreator
    public CollectionLimits(Map<ResourceTypeEnum, ImmutableMap<String, SerenityResource>> collectionLimits) {
        // Store an unmodifiable view of the map so that we prevent modification.
        this.collectionLimits = Collections.unmodifiableMap(collectionLimits);
    }

    /**
     * Internal accessor to expose the backing store of the limits to the Jackson parser.
     *
     * @return internal view of the data backing this collection of limits.
     */
    @JsonValue
    protected Map<ResourceTypeEnum, ImmutableMap<String, SerenityResource>> getLimits() {
        // As the @JsonValue, this map is serialized directly as the JSON object, keyed by resource
        // type.
        return collectionLimits;
    }

    /**
     * This option to retrieve the map is suitable to allow for usage of lambdas with the map, however it always returns
     * an unmodifiable view of the underlying data.
     *
     * @param type
     *     The resource type whose limits are returned.
     * @return
     *     A read-only view over the limits for the given type, keyed by field name; empty if there are none.
     */
    public Map<String, SerenityResource> getLimits(ResourceTypeEnum type) {
        // A type with no entry gives an empty map, not null. The result is read-only either way.
        return Optional.ofNullable(collectionLimits.get(type)).map(Collections::unmodifiableMap).orElseGet(Collections::emptyMap);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Map<ResourceTypeEnum, Map<String, SerenityResource>> limits = new HashMap<>();

        /**
         * Creates the per-type map on first use, then adds or replaces the entry for fieldName.
         */
        private  Map <String, SerenityResource> merge(Map<String, SerenityResource> existing,
                String fieldName,
                SerenityResource limit) {
            if (existing == null)
                existing = new HashMap<>();
            existing.put(fieldName, limit);
            return existing;
        }

        /**
         * Adds a limit to the collection of limits
         *
         * @param type
         *     Should be the type of the target resource, refer to the limit object definitions for the the list of allowable types and the types they apply to.
         * @param fieldName
         *     The fieldName should be the named of the field that the limit applies to, as per the serenity specification.
         * @param limit
         *     The limit object should be a limit resource that applies to the specified target resource description.
         */
        public Builder addLimit(final ResourceTypeEnum type, final String fieldName, final SerenityResource limit) {
            // The check is on the limit's own resource type, not on the type argument. A null
            // limit throws a NullPointerException here.
            Preconditions.checkArgument(LIMIT_TYPES.contains(limit.getResourceType()),
                    "Only limit types may be added as limits");
            // Limits are grouped by target type. Adding the same type and fieldName again replaces
            // the earlier limit.
            limits.compute(type, (k, v) -> merge(v, fieldName, limit));
            return this;
        }

        public CollectionLimits build() {
            // Each per-type map is exposed as an ImmutableMap. An empty builder gives a
            // CollectionLimits with an empty map.
            return new CollectionLimits(new HashMap<>(Maps.transformValues(limits, limitsByType -> ImmutableMap.copyOf(limitsByType))));
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        else if (obj instanceof CollectionLimits) {
            // Two instances are equal when their maps hold equal limits per type, regardless of
            // how they were built.
            return collectionLimits.equals(((CollectionLimits)obj).collectionLimits);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the backing map's hash, consistent with the map-based equals.
        return collectionLimits.hashCode();
    }

    @Override
    public String toString() {
        // we just use the underlying string representation of the collection to display these objects.
        return collectionLimits.toString();
    }
}
