/*
 * Models a bookmark lock resource: an enabled flag with a start and an end time, added to the
 * shared resource metadata, plus a Patch type for partial updates. Instances come from the Jackson
 * creator constructor or from the Builder, and both reach the same constructor, which rejects a
 * missing flag or time. FieldEnum lists the three fields with their JSON names, types and getters
 * for generic access. Patch adds a field's name to its key set whenever a setter or builder method
 * touches that field, so an explicit null can be told apart from an absent field. Its Builder
 * copies and adjusts those keys before build.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

public class BookmarkLock extends SerenityResource {

    /**
     * JSON property names shared by the annotations, FieldEnum, the Patch keys and
     * serializeHelper, so changing one constant here changes all of those uses together.
     */
    public static final class Field {
        public static final String ENABLED = "enabled";
        public static final String END_TIME = "end_time";
        public static final String START_TIME = "start_time";
    }

    /**
     * Each constant pairs a JSON name with its Java type, the getter that reads it from an
     * instance, and whether it may be written; all three constants are marked RW.
     */
    public enum FieldEnum implements SerenityField<BookmarkLock> {
        ENABLED (Field.ENABLED, Boolean.class, BookmarkLock::isEnabled, ReadWriteEnum.RW),
        END_TIME (Field.END_TIME, DateTime.class, BookmarkLock::getEndTime, ReadWriteEnum.RW),
        START_TIME (Field.START_TIME, DateTime.class, BookmarkLock::getStartTime, ReadWriteEnum.RW),
        ;

        private String name;
        private Class<?> type;
        /**
         * The getter is held as a Function returning Object, so a caller reading through it gets
         * the boxed Boolean or DateTime and can use getType to know which.
         */
        private Function<BookmarkLock, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<BookmarkLock, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        public Function<BookmarkLock, Object> getAccessor() {
            return accessor;
        }

        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Represents an object that serializes to JSON to be used in a PATCH object
     *  
     * When using Jackson to deserialize messages, it is necessary to track which
     * fields have been set to differentiate between fields having a null value and
     * a field being absent from the message. For example:
     *   json: {"enabled":false,"count":2,"name":null}
     *   'enabled' === an explicitly set field to false
     *   'count'   === an explicitly set field to 2
     *   'name'    === an explicitly set field with a null value
     *   'id'      === a field that was not present in the json
     * 
     * This object tracks which fields have been set using a Set of String keys
     * corresponding to the Serenity patch type attributes
     *
     */
    public static class Patch extends SerenityPatch {
        /**
         * A null here can mean either set to null or never set; only the key set tells the two
         * apart.
         */
        private Boolean enabled;
        private DateTime endTime;
        private DateTime startTime;
        

        /**
         * Jackson builds through this constructor with an empty key set and then calls the
         * annotated setters for each property present. Each property in the JSON therefore leaves
         * its name in the keys. Example: {"enabled":null} calls setEnabled(null), which adds the
         * key enabled with a null value, while end_time stays absent.
         */
        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        public Patch(Set<String> patchKeys, Boolean enabled, DateTime endTime, DateTime startTime) {
            super(patchKeys);
            this.enabled = enabled;
            this.endTime = endTime;
            this.startTime = startTime;
        }

        @JsonProperty(Field.ENABLED)
        public Patch setEnabled(Boolean enabled) {
            // The key is added even when the value is null; that is what marks an explicit null as
            // set.
            addKey(Field.ENABLED);
            this.enabled = enabled;
            return this;
        }
        
        @JsonProperty(Field.END_TIME)
        public Patch setEndTime(DateTime endTime) {
            addKey(Field.END_TIME);
            this.endTime = endTime;
            return this;
        }
        
        @JsonProperty(Field.START_TIME)
        public Patch setStartTime(DateTime startTime) {
            addKey(Field.START_TIME);
            this.startTime = startTime;
            return this;
        }
        

        public boolean isEnabledSet() {
            return isSet(Field.ENABLED);
        }

        /**
         * Returns the value together with whether its key was set, so a caller can tell an
         * explicit null from an absent field in one call.
         */
        public OptionallySet<Boolean> isEnabled() {
            return OptionallySet.of(enabled, isSet(Field.ENABLED));
        }

        public boolean isEndTimeSet() {
            return isSet(Field.END_TIME);
        }

        public OptionallySet<DateTime> getEndTime() {
            return OptionallySet.of(endTime, isSet(Field.END_TIME));
        }

        public boolean isStartTimeSet() {
            return isSet(Field.START_TIME);
        }

        public OptionallySet<DateTime> getStartTime() {
            return OptionallySet.of(startTime, isSet(Field.START_TIME));
        }

        /**
         * Each value method also adds its key, matching the Patch setters, while the key methods
         * add or drop keys without touching any value.
         */
        public static class Builder {
            private Set<String> patchKeys = new HashSet<>();
            private Boolean enabled;
            private DateTime endTime;
            private DateTime startTime;

            public Builder() {}
            /**
             * Copies the original's keys first, then its values through orElse(null). A field
             * absent from the original arrives as null and, lacking its key, stays unset.
             */
            public Builder(Patch original) {
                addPatchKeys(original.getPatchKeys());
                this.enabled = original.isEnabled().orElse(null);
                this.endTime = original.getEndTime().orElse(null);
                this.startTime = original.getStartTime().orElse(null);
            }

            public Builder addPatchKeys(String patchKeys) {
                this.patchKeys.add(patchKeys);
                return this;
            }
            
            public Builder addPatchKeys(Collection<String> patchKeys) {
                this.patchKeys.addAll(patchKeys);
                return this;
            }
            
            /**
             * Dropping a key leaves the stored value in place; build still passes that value, but
             * the Patch gets no key for it.
             */
            public Builder removePatchKeys(String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }
            
            /**
             * Clears only the keys; values already given stay and are passed to build.
             */
            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            public Builder enabled(Boolean enabled) {
                addPatchKeys(BookmarkLock.Field.ENABLED);
                this.enabled = enabled;
                return this;
            }

            public Builder endTime(DateTime endTime) {
                addPatchKeys(BookmarkLock.Field.END_TIME);
                this.endTime = endTime;
                return this;
            }

            public Builder startTime(DateTime startTime) {
                addPatchKeys(BookmarkLock.Field.START_TIME);
                this.startTime = startTime;
                return this;
            }

            /**
             * Hands the builder's own key set and the three values to the Patch constructor.
             */
            public Patch build() {
                return new Patch(patchKeys, enabled, endTime, startTime);
            }
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if ( !(other instanceof Patch) ) {
                return false;
            }
            Patch that = (Patch) other;
            // Combines super.equals with all three values; hashCode below mixes super.hashCode
            // with the same three so the two stay consistent.
            return super.equals( that ) &&
                Objects.equal( this.enabled, that.enabled ) &&
                Objects.equal( this.endTime, that.endTime ) &&
                Objects.equal( this.startTime, that.startTime );
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(
                super.hashCode(),
                enabled, endTime, startTime
            );
        }

        @Override
        public String toString() {
            // omitNullValues leaves out null fields, so in this part of the text an explicit null
            // and an absent field print the same.
            return MoreObjects.toStringHelper(Patch.class)
                .add("enabled", enabled)
                .add("endTime", endTime)
                .add("startTime", startTime)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder builder(Patch copy) {
            return new Builder(copy);
        }
        
        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept(Field.ENABLED, enabled);
            out.accept(Field.END_TIME, endTime);
            out.accept(Field.START_TIME, startTime);
        }

        /**
         * A JSON property without its own setter still adds its name to the keys, but its value is
         * not stored.
         */
        @JsonAnySetter
        protected void setUnknown(final String key, final Object value) {
            addKey(key);
        }
    }
    /**
     * The constructor checks that none of these is null, so the getters return them directly.
     */
    private final Boolean enabled;
    private final DateTime endTime;
    private final DateTime startTime;

    /**
     * Jackson maps the underscore-prefixed properties to the shared resource fields and the three
     * plain names to this type's fields; Builder.build also ends here.
     */
    @JsonCreator
    public BookmarkLock(
        @JsonProperty( "_type" ) ResourceTypeEnum resourceType,
        @JsonProperty( "_last_modified" ) DateTime lastModified,
        @JsonProperty( "_system_id" ) String systemId,
        @JsonDeserialize(using = LinksDeserializer.class)
        @JsonProperty( "_links" ) ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty( "_embedded" ) Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty( "_limits" ) ImmutableMap<String, SerenityResource> limits,
        @JsonProperty( "_trash" ) Boolean trash,
        @JsonProperty( BookmarkLock.Field.ENABLED ) Boolean enabled,
        @JsonProperty( BookmarkLock.Field.END_TIME ) DateTime endTime,
        @JsonProperty( BookmarkLock.Field.START_TIME ) DateTime startTime
    ) {
        super( resourceType, lastModified, systemId, links, embedded, limits, trash );
        
        // checkNotNull throws NullPointerException with this message, so a JSON body or builder
        // without enabled fails construction instead of yielding a null flag. The super call runs
        // first, as Java requires, so any check in the superclass fails before these.
        Preconditions.checkNotNull( enabled,
            "enabled (Boolean) is a required field" );
        this.enabled = enabled;
        
        Preconditions.checkNotNull( endTime,
            "endTime (DateTime) is a required field" );
        this.endTime = endTime;
        
        Preconditions.checkNotNull( startTime,
            "startTime (DateTime) is a required field" );
        this.startTime = startTime;
    }

    /**
     * Returns a Boolean that the constructor guarantees is non-null.
     */
    @JsonProperty(Field.ENABLED)
    public Boolean isEnabled() {
        return this.enabled;
    }

    @JsonProperty(Field.END_TIME)
    public DateTime getEndTime() {
        return this.endTime;
    }

    @JsonProperty(Field.START_TIME)
    public DateTime getStartTime() {
        return this.startTime;
    }
    

    /**
     * Values are not checked until build, where the constructor rejects a missing enabled, endTime
     * or startTime with NullPointerException.
     */
    public static class Builder {
        /**
         * Defaults to BOOKMARK_LOCK; the resourceType setter is protected, so only this package, a
         * subclass or the copy constructor can set another type.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.BOOKMARK_LOCK;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Boolean enabled;
        private DateTime endTime;
        private DateTime startTime;

        public Builder() {}
        /**
         * Copies each superclass field, unwrapping the optional ones to null. It adds the
         * original's links, embedded resources and limits into the builder's own maps rather than
         * sharing them.
         */
        public Builder(BookmarkLock original) {
            resourceType(original.getResourceType());
            lastModified(original.getLastModified().orElse(null));
            systemId(original.getSystemId().orElse(null));
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash(original.isTrash().orElse(null));
            this.enabled = original.isEnabled();
            this.endTime = original.getEndTime();
            this.startTime = original.getStartTime();
        }

        protected Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }
        
        /**
         * putAll overwrites entries with equal keys, so links added later replace earlier ones
         * with the same relation.
         */
        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }
        
        public Builder removeLinks(SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }
        
        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }
        
        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }
        
        public Builder removeEmbedded(SerenityRelationEnum embedded) {
            this.embedded.remove(embedded);
            return this;
        }
        
        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        public Builder addLimits(String k, SerenityResource v) {
            this.limits.put(k, v);
            return this;
        }
        
        public Builder addLimits(Map<String, SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }
        
        public Builder removeLimits(String limits) {
            this.limits.remove(limits);
            return this;
        }
        
        public Builder clearLimits() {
            this.limits.clear();
            return this;
        }

        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder endTime(DateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder startTime(DateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        /**
         * Replaces all links: existing entries are cleared first, and when two links share a rel,
         * the later one in iteration order is kept. A null collection throws NullPointerException
         * before anything is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * ImmutableMap.copyOf gives the instance snapshots of links and limits, so later builder
         * changes to those two maps do not reach it. A null key or value in either map makes
         * copyOf throw NullPointerException.
         */
        public BookmarkLock build() {
            return new BookmarkLock(
                resourceType,
                lastModified,
                systemId,
                ImmutableMap.copyOf(links),
                embedded,
                ImmutableMap.copyOf(limits),
                trash,
                enabled,
                endTime,
                startTime
            );
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ( !(other instanceof BookmarkLock) ) {
            return false;
        }
        BookmarkLock that = (BookmarkLock) other;
        // Equality adds the three values to super.equals, and hashCode mixes the same three into
        // super.hashCode, keeping the two consistent.
        return super.equals( that ) &&
            Objects.equal( this.enabled, that.enabled ) &&
            Objects.equal( this.endTime, that.endTime ) &&
            Objects.equal( this.startTime, that.startTime );
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
            super.hashCode(),
            enabled, endTime, startTime
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(BookmarkLock.class)
            .add("enabled", enabled)
            .add("endTime", endTime)
            .add("startTime", startTime)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(BookmarkLock copy) {
        return new Builder(copy);
    }
}
