/*
 * Models one relay output resource as an immutable value with a required id and an optional
 * description, name, state and enabled flag. The common envelope fields (type, last modified,
 * system id, links, embedded, limits, trash) go to SerenityResource. Jackson creates it through
 * the annotated constructor and writes it through the annotated getters, while code creates it
 * through Builder, whose build() calls that same constructor. Patch carries a partial update of
 * the two writable fields, description and name, and records which of them were supplied, so an
 * explicit null can be told apart from a field left untouched. FieldEnum ties each JSON key to its
 * type, getter and read/write mode.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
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
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Class RelayOutput for type relay_output
 */
public  class RelayOutput extends SerenityResource
{
    /**
     * Field mapping for Java field names to Serenity JSON field names.
     */
    public final static class Field
    {
        /**
         * Patch.Builder uses DESCRIPTION and NAME as its patch keys, so these must stay equal to
         * the literal keys that Patch passes to addKey and isSet.
         */
        public final static String DESCRIPTION = "description";
        public final static String ID = "id";
        public final static String NAME = "name";
        public final static String STATE = "state";
        public final static String ENABLED = "enabled";
    }

    /**
     * Serenity JSON field names with metadata.
     */
    public enum FieldEnum implements SerenityField<RelayOutput> {
    
        /**
         * Only DESCRIPTION and NAME are RW, which matches the two fields a Patch can carry; ID,
         * STATE and ENABLED are read-only. Each accessor returns whatever its getter returns, so
         * every entry except ID yields an Optional rather than a bare value of the listed type.
         */
        DESCRIPTION("description", String.class, RelayOutput::getDescription, ReadWriteEnum.RW),
        ID("id", String.class, RelayOutput::getId, ReadWriteEnum.R),
        NAME("name", String.class, RelayOutput::getName, ReadWriteEnum.RW),
        STATE("state", RelayStateEnum.class, RelayOutput::getState, ReadWriteEnum.R),
        ENABLED("enabled", Boolean.class, RelayOutput::isEnabled, ReadWriteEnum.R);
        

        private String name;
        private Class<?> type;
        private Function<RelayOutput, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<RelayOutput, Object> accessor, ReadWriteEnum rw)
        {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName()
        {
            return name;
        }

        public Class<?> getType()
        {
            return type;
        }

        @Override
        public Function<RelayOutput, Object> getAccessor()
        {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite()
        {
            return rw;
        }
    }

    /**
     * Only id is checked for null in the constructor; the other four may be null and are exposed
     * as Optionals.
     */
    private final String description;
    private final String id;
    private final String name;
    private final RelayStateEnum state;
    private final Boolean enabled;

    /**
     * A partial update: the key set passed to the parent names the fields that were supplied, and
     * the two value fields hold what was supplied, which may be null.
     */
    public static class Patch extends SerenityPatch 
    {
    
        private String description;
        private String name;
        
        /**
         * Used by Jackson: it starts with an empty key set, and each JSON property then goes
         * through a setter or setUnknown, both of which add its key.
         */
        @JsonCreator
        protected Patch() {
            super(new HashSet<String>());
        }
    
        /**
         * The keys decide what counts as set: a recorded key whose value is null stands for an
         * explicit null, and a value whose key is missing makes isDescriptionSet or isNameSet
         * return false.
         */
        public Patch(Set<String> patchKeys,
                     String description,
                     String name) {
            super(patchKeys);
    
            this.description = description;
            this.name = name;
        }
    
    
        /**
         * The key is recorded before the value is stored, so a JSON null or a call with null still
         * counts as set, unlike a property that never appears.
         */
        @JsonProperty("description")
        public Patch setDescription(String description) {
            addKey("description");
            this.description = description;
            return this;
        }
    
        
    
        @JsonProperty("name")
        public Patch setName(String name) {
            addKey("name");
            this.name = name;
            return this;
        }
    
        
    
    
        /**
         * isXSet reports only whether the key was recorded; getX pairs the stored value with that
         * flag so callers can tell an explicit null from an absent field.
         */
        public boolean isDescriptionSet() { return isSet("description"); }
        public OptionallySet<String> getDescription() { return OptionallySet.of(description, isSet("description")); }
    
        public boolean isNameSet() { return isSet("name"); }
        public OptionallySet<String> getName() { return OptionallySet.of(name, isSet("name")); }
    
        
    
        /**
         * Keeps keys and values apart: the field setters add their key themselves, while
         * addPatchKeys, removePatchKeys and clearPatchKeys edit the key set directly. Removing a
         * key after setting its value therefore makes that value count as unset in the built
         * Patch.
         */
        public static class Builder
        {
            private Set<String> patchKeys = new HashSet<>();
        
            private String description;
            private String name;

            public Builder()
            {
            }
    
            public Builder(Patch original)
            {
                // The keys go into this builder's own HashSet, so later edits here do not change
                // the original's key set.
                addPatchKeys(original.getPatchKeys());
        
                this.description = original.getDescription().orElse(null);
                this.name = original.getName().orElse(null);
            }
   
                
            public Builder addPatchKeys(String patchKeys) {
                this.patchKeys.add(patchKeys);
                return this;
            }
            public Builder addPatchKeys(Collection<String> patchKeys) {
                this.patchKeys.addAll(patchKeys);
                return this;
            }
            public Builder removePatchKeys(String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }
            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }
    
            
    
            public Builder description(String description)
            {
                // Adding the key first means description(null) yields a patch that explicitly sets
                // the description to null.
                addPatchKeys(Field.DESCRIPTION);
                this.description = description;
                return this;
            }
    
            
    
    
            public Builder name(String name)
            {
                addPatchKeys(Field.NAME);
                this.name = name;
                return this;
            }
    
            
    
    
            /**
             * Builds from the keys and values present now; if no setter was called, the Patch has
             * an empty key set and both fields unset.
             */
            public Patch build() 
            {
                return new Patch(patchKeys,
                                 description,
                                 name);
            }
    
        }

        @Override
        public boolean equals(Object other)
        {
            if (this == other) return true;

            if (!(other instanceof Patch)) return false;

            Patch that = (Patch) other;

            // Two patches are equal only if the inherited state and both values match.
            return super.equals(that)
                   && Objects.equal(description, that.description)
                   && Objects.equal(name, that.name);
        }

        @Override
        public int hashCode()
        {
            // super.hashCode() is the first element, so patches that are equal under equals also
            // get equal hashes.
            return Objects.hashCode(super.hashCode()
                                    ,description
                                    ,name
            );
        }

        @Override
        public String toString()
        {
            // omitNullValues leaves a null description or name out of the text; the inherited part
            // appears under super.
            return MoreObjects.toStringHelper(Patch.class)
                                      .add("description", description)
                                      .add("name", name)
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
            // Both values go to out every time, nulls included; this method does not look at which
            // keys were set.
            out.accept("description", description);
            out.accept("name", name);
        }
    
        /**
         * A JSON property without a setter has its key recorded and its value dropped, so the key
         * set can hold names that neither field nor serializeHelper covers; for example
         * {"state":"active"} yields the key state with no stored value.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) { 
            addKey(key);
        }
    } 
    


    /**
     * Jackson maps the underscore-prefixed envelope properties to the parent and the plain ones to
     * this class; Builder.build() calls the same constructor, so the id check below applies on
     * both paths.
     */
    @JsonCreator
    public RelayOutput(@JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified, 
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum,URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum,SerenityResource> embedded, 
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash, 
             @JsonProperty("description") 
             String description,
             @JsonProperty("id") 
             String id,
             @JsonProperty("name") 
             String name,
             @JsonProperty("state") 
             RelayStateEnum state,
             @JsonProperty("enabled")
             Boolean enabled) { 
        super (resourceType, lastModified, systemId, links, embedded, limits, trash);


        this.description = description;

        // A missing id throws NullPointerException with this message, whether it comes from JSON
        // or from Builder.build() with id never set.
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
 

        this.name = name;

        this.state = state;

        this.enabled = enabled;
 
    }

    
        /**
         * Nullable fields are returned as Optionals, and NON_EMPTY keeps an empty one out of the
         * written JSON; getId has no such rule because id can never be null.
         */
        @JsonProperty("description") @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public Optional<String> getDescription() { return Optional.ofNullable(description); }
    
        @JsonProperty("id")
        public String getId() { return id; }
    
        @JsonProperty("name") @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public Optional<String> getName() { return Optional.ofNullable(name); }
    
        @JsonProperty("state") @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public Optional<RelayStateEnum> getState() { return Optional.ofNullable(state); }

        /**
         * Whether the relay may be triggered.
         */
        @JsonProperty("enabled") @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public Optional<Boolean> isEnabled() { return Optional.ofNullable(enabled); }
    



    /**
     * Builder for immutable RelayOutput instances.
     * Instances of this class are mutable.
     */
    public static class Builder
    {
        /**
         * Defaults to RELAY_OUTPUT; its setter is protected, so only this package and subclasses
         * can change it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.RELAY_OUTPUT;
        private DateTime lastModified;
        private String systemId;
        /**
         * Mutable maps owned by the builder: the add methods merge into them, and build() freezes
         * copies of links and limits.
         */
        private Map<SerenityRelationEnum,URI> links = new HashMap<>();
        private Map<SerenityRelationEnum,SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        
        private String description;
        private String id;
        private String name;
        private RelayStateEnum state;
        private Boolean enabled;
        

        public Builder()
        {
        }

        /**
         * Copies every field of the original. The three maps are merged into this builder's fresh
         * HashMaps, so edits here leave the original's maps unchanged, and Optional values come
         * back as null when absent.
         */
        public Builder(RelayOutput original)
        {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);

            this.description = original.getDescription().orElse(null);
            this.id = original.getId();
            this.name = original.getName().orElse(null);
            this.state = original.getState().orElse(null);
            this.enabled = original.isEnabled().orElse(null);
        }

        protected Builder resourceType(ResourceTypeEnum resourceType)
        {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified(DateTime lastModified)
        {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId(String systemId)
        {
            this.systemId = systemId;
            return this;
        }

        /**
         * put replaces any earlier URI held for the same relation.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v)
        {
            this.links.put(k, v);
            return this;
        }

        public Builder addLinks(Map<SerenityRelationEnum,URI> links)
        {
            this.links.putAll(links);
            return this;
        }
        public Builder removeLinks(SerenityRelationEnum links)
        {
            this.links.remove(links);
            return this;
        }
        public Builder clearLinks()
        {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v)
        {
            this.embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(Map<SerenityRelationEnum,SerenityResource> embedded)
        {
            this.embedded.putAll(embedded);
            return this;
        }
        public Builder removeEmbedded(SerenityRelationEnum embedded)
        {
            this.embedded.remove(embedded);
            return this;
        }
        public Builder clearEmbedded()
        {
            this.embedded.clear();
            return this;
        }

        public Builder addLimits(String k, SerenityResource v)
        {
            this.limits.put(k, v);
            return this;
        }

        public Builder addLimits(Map<String,SerenityResource> limits)
        {
            this.limits.putAll(limits);
            return this;
        }
        public Builder removeLimits(String limits)
        {
            this.limits.remove(limits);
            return this;
        }
        public Builder clearLimits()
        {
            this.limits.clear();
            return this;
        }

        public Builder trash(Boolean trash)
        {
            this.trash = trash;
            return this;
        }
        
        public Builder description(String description)
        {
            this.description = description;
            return this;
        }

        public Builder id(String id)
        {
            this.id = id;
            return this;
        }

        public Builder name(String name)
        {
            this.name = name;
            return this;
        }

        public Builder state(RelayStateEnum state)
        {
            this.state = state;
            return this;
        }

        public Builder enabled(Boolean enabled)
        {
            this.enabled = enabled;
            return this;
        }

        /**
         * Replaces all current links with the given ones, keyed by rel. If two links share a rel,
         * the later one in iteration order wins, so [self→a, self→b] leaves self→b. A null
         * collection throws NullPointerException before anything is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
    
            this.links.clear(); // Clear out old values
    
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }


        /**
         * ImmutableMap.copyOf freezes links and limits and throws NullPointerException on a null
         * key or value; an id that was never set makes the constructor throw.
         */
        public RelayOutput build()
        {
            return new RelayOutput(resourceType, 
                    lastModified, 
                    systemId, 
                    ImmutableMap.copyOf(links), 
                    embedded, 
                    ImmutableMap.copyOf(limits), 
                    trash, 
                description,
                id,
                name,
                state,
                enabled
            );
        }
    }

    /**
     * Equality covers the parent state as well as the five relay fields.
     */
    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;

        if (!(other instanceof RelayOutput)) return false;

        RelayOutput that = (RelayOutput) other;

        return super.equals(that)
               && Objects.equal(description, that.description)
               && Objects.equal(id, that.id)
               && Objects.equal(name, that.name)
               && Objects.equal(state, that.state)
               && Objects.equal(enabled, that.enabled);
    }

    @Override
    public int hashCode()
    {
        // Combines the parent hash with the same five fields that equals compares, so equal
        // outputs hash alike.
        return Objects.hashCode(super.hashCode()
                                ,description
                                ,id
                                ,name
                                ,state
                                ,enabled
        );
    }

    @Override
    public String toString()
    {
        // Null fields are left out of the text; the parent's toString appears under super.
        return MoreObjects.toStringHelper(RelayOutput.class)
                                  .add("description", description)
                                  .add("id", id)
                                  .add("name", name)
                                  .add("state", state)
                                  .add("enabled", enabled)
                          .add("super", super.toString())
                          .omitNullValues()
                          .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts from all of copy's values, so a changed copy needs only the differing fields, as in
     * builder(r).name("x").build().
     */
    public static Builder builder(RelayOutput copy) {
        return new Builder(copy);
    }
}
