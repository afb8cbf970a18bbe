/*
 * Models a monitor wall resource with a required id, an optional name and an optional list of
 * monitor positions, together with a JSON patch type for partial updates. Jackson reads a wall
 * through the annotated constructor, the Optional getters hide absent values on output, and the
 * Builder feeds the same constructor. Patch records which keys were actually sent in a key set
 * handed to SerenityPatch, so a key sent as null can be told apart from one left out. Its getters
 * return both the value and that flag through OptionallySet.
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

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
 * MonitorWalls represent monitor in a wall.
 * 
 * <p>
 * JSON patchable class.
 */
public class MonitorWall extends SerenityResource {

    /**
     * Holds JSON string for field names.
     */
    public static final class Field {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String POSITIONS = "positions";
    }

    /** {@link SerenityField} implementation. */
    public enum FieldEnum implements SerenityField<MonitorWall>
    {
        /**
         * Only the id is read-only. Name and positions are RW, which matches the two fields Patch
         * can carry. POSITIONS records the raw ImmutableList class, so this entry does not carry
         * the list's element type.
         */
        ID(Field.ID, String.class, MonitorWall::getId, ReadWriteEnum.R),
        NAME(Field.NAME, String.class, MonitorWall::getName, ReadWriteEnum.RW),
        POSITIONS(Field.POSITIONS, ImmutableList.class, MonitorWall::getPositions, ReadWriteEnum.RW)
        ;

        private String name;
        private Class<?> type;
        private Function<MonitorWall,Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type,
            Function<MonitorWall, Object> accessor, ReadWriteEnum rw)
        {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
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
        public Function<MonitorWall, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }


    /**
     * JSON Patch for {@link MonitorWall}
     */
    public static class Patch extends SerenityPatch {

        /**
         * These fields alone cannot tell an omitted key from one sent as null. The key set passed
         * to SerenityPatch carries that distinction.
         */
        private String name;
        private ImmutableList<com.meldavik.vms.serenity.types.MonitorPosition> positions;

        /**
        * Patch constructor.
        */
        @JsonCreator
        protected Patch() {
            // Jackson starts from an empty key set and fills it as each property setter or
            // setUnknown runs. After parsing, the set therefore holds the keys present in the JSON
            // body.
            super(new HashSet<String>());
        }

        /**
        * Patch constructor.
        */
        public Patch(Set<String> patchKeys, String name, ImmutableList<com.meldavik.vms.serenity.types.MonitorPosition> positions) {
            // The values are not checked against the key set, so a name passed here counts as set
            // only if patchKeys contains the name key.
            super(patchKeys);
            this.name = name;
            this.positions = positions;
        }

        /**
         * Recording the key before storing the value is what lets an explicit JSON null count as a
         * change: setName(null) leaves name null but makes isNameSet() true.
         */
        @JsonProperty(Field.NAME)
        public Patch setName(String name) {
            addKey(Field.NAME);
            this.name = name;
            return this;
        }

        @JsonProperty(Field.POSITIONS)
        public Patch setPositions(ImmutableList<com.meldavik.vms.serenity.types.MonitorPosition> positions) {
            addKey(Field.POSITIONS);
            this.positions = positions;
            return this;
        }



        /** @see #setName(String) */
        public boolean isNameSet()
        {
            return isSet(Field.NAME);
        }

        /**
         * Pairs the stored value with its set flag. For a patch parsed from an empty object, this
         * gives a null value marked as not set.
         */
        public OptionallySet<String> getName() {
            return OptionallySet.of(name, isSet(Field.NAME));
        }

        /** @see #setPositions(ImmutableList) */
        public boolean isPositionsSet()
        {
            return isSet(Field.POSITIONS);
        }

        public OptionallySet<ImmutableList<com.meldavik.vms.serenity.types.MonitorPosition>> getPositions() {
            return OptionallySet.of(positions, isSet(Field.POSITIONS));
        }



        public static class Builder {
        
            private Set<String> patchKeys = new HashSet<>();
        
            private String name;
            private ImmutableList<com.meldavik.vms.serenity.types.MonitorPosition> positions;
        
            /**
            * Base Builder.
            */
            public Builder() {
                
            }
        
            /**
            * Copy Builder.
            */
            public Builder(Patch original) {
                // Keys are copied from the original as a whole, so each field's set state carries
                // over independently of the unwrapped values.
                this.addPatchKeys(original.getPatchKeys());
                this.name = original.getName().orElse(null);
                this.positions = original.getPositions().orElse(null);
            }

            /**
             * Adding a key without a value leaves that field null while still listing it among the
             * built patch's keys.
             */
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

            /* setter */
            public Builder name(String name)
            {
                // Mirrors Patch.setName: the key is added before the value, so name(null) still
                // lists the name key.
                addPatchKeys(Field.NAME);
                this.name = name;
                return this;
            }

            /* setter */
            public Builder positions(ImmutableList<com.meldavik.vms.serenity.types.MonitorPosition> positions)
            {
                addPatchKeys(Field.POSITIONS);
                this.positions = positions;
                return this;
            }
        
            /**
             * Builds with whatever key set has accumulated, and passes the values for both fields
             * even when their keys are absent.
             */
            public Patch build() {
                return new Patch
                (patchKeys,
                    name,
                    positions
                );
            }
        }

        /**
         * Two patches match only when super.equals agrees and the name and positions values are
         * equal null-safely. hashCode mixes in the same pair.
         */
        @Override
        public boolean equals(Object other) {

            if(this == other) {
                return true;
            }

            if(!(other instanceof Patch)) {
                return false;
            }

            Patch that  = (Patch
            ) other;
            return super.equals(that)
                    && Objects.equal(this.name, that.name)
                    && Objects.equal(this.positions, that.positions);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(),
                    this.name,
                    this.positions);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
                    .add(Field.NAME, this.name)
                    .add(Field.POSITIONS, this.positions)
                    .add("super", super.toString())
                    .omitNullValues()
                    .toString();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder builder (Patch copy) {
            return new Builder(copy);
        }

        /**
         * Checks only the name, against a length range of 0 to 64, and throws through
         * serenityErrorThrower with INVALID_VALUE rather than the BadRequest thrower used by
         * MonitorWall.validate(). Positions are not checked.
         */
        public void validate()
        {
            SerenityPreconditions.checkLength(this.name, 0, 64,
                Field.NAME, SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.NAME));
        }

        /**
         * Hands both fields to the consumer whether or not their keys were set, possibly as null,
         * so this method does no filtering by key.
         */
        @Override
        protected void serializeHelper(BiConsumer<String,Object> out)
        {
            
            out.accept(Field.NAME, this.name);
            out.accept(Field.POSITIONS, this.positions);
        }

        /**
         * Any property without its own setter is recorded as a key, but its value is dropped. The
         * key set can therefore hold names for which Patch has no field.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value)
        {
            this.addKey(key);
        }
    }

    private final String id;
    private final String name;
    private final ImmutableList<com.meldavik.vms.serenity.types.MonitorPosition> positions;


    /**
     * Jackson calls this when reading a wall, and Builder.build() calls it directly, so both paths
     * enforce the id check below. Name and positions may be null.
     */
    @JsonCreator
    public MonitorWall(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_tenant_id") String tenantId,
        @JsonDeserialize(using = LinksDeserializer.class)
        @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty(Field.ID) String id,
        @JsonProperty(Field.NAME) String name,
        @JsonProperty(Field.POSITIONS) ImmutableList<com.meldavik.vms.serenity.types.MonitorPosition> positions

    ) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded,
                limits, trash);

        // Ensure valid input
        // Validate Required fields
        Preconditions.checkNotNull(id, "id (String) is a required field");

        this.id = id;
        this.name = name;
        this.positions = positions;
    }

    /**
     * Unlike the other getters, id is returned bare and has no NON_EMPTY rule, because the
     * constructor guarantees it is non-null.
     */
    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }
    
    @JsonProperty(Field.NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        /* History
   @definition         Some readable name of the resource.
   @(MAX)   64
        */
        return Optional.ofNullable(name);
    }
    
    @JsonProperty(Field.POSITIONS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<com.meldavik.vms.serenity.types.MonitorPosition>> getPositions() {
        /* History
   @definition         A collection of positions in a monitor wall.
        */
        return Optional.ofNullable(positions);
    }

    public static class Builder {
    
        /**
         * Defaults to the monitor wall type, so builder() yields a correctly typed resource
         * without calling the protected setter.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.MONITOR_WALL;

        private DateTime lastModified;

        private String systemId;

        private String tenantId;

        private Map<SerenityRelationEnum, URI> links = new HashMap<>();

        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();

        private Map<String, SerenityResource> limits = new HashMap<>();

        private Boolean trash;

        private String id;

        private String name;

        private ImmutableList<com.meldavik.vms.serenity.types.MonitorPosition> positions;

        /**
         * Base Builder.
         */
        public Builder() {
            
        }
    
        /**
         * Copy Builder.
         */
        public Builder(MonitorWall copy) {
            this.resourceType = copy.getResourceType();
            this.lastModified = copy.getLastModified().orElse(null);
            this.systemId =  copy.getSystemId().orElse(null);
            this.tenantId =  copy.getTenantId().orElse(null);
            addLinks(copy.getLinks());
            addEmbedded(copy.getEmbedded());
            addLimits(copy.getLimits());
            this.trash =  copy.isTrash().orElse(null);
            // The id is read directly because its getter returns a plain String. Every other value
            // is unwrapped from Optional to null.
            this.id =   copy.getId();
            this.name =  copy.getName().orElse(null);
            this.positions =  copy.getPositions().orElse(null);
        }

        /* SerenityResource Setters */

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

        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }


        public Builder addLinks(SerenityRelationEnum k, URI v) {
            links.put(k, v);
            return this;
        }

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
            embedded.put(k, v);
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
            limits.put(k, v);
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

        /* MonitorWall Setters */


        public Builder id(String id) {
            this.id = id;
            return this;
        }

        
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * The list is stored as given. Being an ImmutableList, its contents cannot change after
         * build().
         */
        public Builder positions(ImmutableList<com.meldavik.vms.serenity.types.MonitorPosition> positions) {
            this.positions = positions;
            return this;
        }
    
        /**
         * Replaces every stored link rather than merging. A later link with the same rel
         * overwrites an earlier one, and a null collection throws NullPointerException.
         */
        public Builder links(Collection<SerenityLink> links) {

            // Ensure valid input
            Preconditions.checkNotNull(links);

            this.links.clear();

            // Copy links into the builder
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));

            return this;
        }
        
        /**
         * If id() was never called, this throws from the constructor's id check. Links and limits
         * are snapshotted with ImmutableMap.copyOf, which rejects null keys or values.
         */
        public MonitorWall build() {
            return new MonitorWall
                (resourceType,
                 lastModified,
                 systemId,
                 tenantId,
                 ImmutableMap.copyOf(links),
                 embedded,
                 ImmutableMap.copyOf(limits),
                 trash,
                 id,
                 name,
                 positions
                );
        }
    }

    /**
     * Requires super.equals to agree and id, name and positions to match null-safely. hashCode
     * uses the same values, so equal walls hash alike.
     */
    @Override
    public boolean equals(Object other) {

        if(this == other) {
            return true;
        }

        if(!(other instanceof MonitorWall)) {
            return false;
        }

        MonitorWall that  = (MonitorWall
        ) other;
        return super.equals(that)
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.name, that.name)
                && Objects.equal(this.positions, that.positions);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(),
                this.id,
                this.name,
                this.positions);
    }

    /**
     * Unset name or positions are omitted by omitNullValues. The base resource's string appears
     * under the super label.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(MonitorWall.class)
                .add(Field.ID, this.id)
                .add(Field.NAME, this.name)
                .add(Field.POSITIONS, this.positions)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder (MonitorWall copy) {
        return new Builder(copy);
    }

    /**
     * Neither the constructor nor build() calls this. The id is checked against a length range of
     * 0 to 1024 and the name against 0 to 64, both reporting through BadRequest, and positions are
     * not checked.
     */
    public void validate()
    {
        SerenityPreconditions.checkLength(this.id, 0, 1024,
            Field.ID, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkLength(this.name, 0, 64,
            Field.NAME, SerenityPreconditions.BadRequest);
    }
    
}
