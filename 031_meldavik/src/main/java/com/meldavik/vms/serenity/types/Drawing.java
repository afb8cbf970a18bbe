/*
 * Models one drawing resource: a required id and name, plus an optional image type and provider,
 * on top of the shared resource envelope of type, timestamps, ids, links, embedded resources,
 * limits and trash flag. Jackson builds instances through the annotated constructor and writes
 * them through the annotated getters. Code builds them through Builder, which gathers values in
 * mutable maps and hands immutable copies to the same constructor. FieldEnum describes each JSON
 * field with its getter and read/write mode, and Patch carries a partial update of the name,
 * tracking which keys were supplied so an explicit null differs from an absent key.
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

public class Drawing extends SerenityResource {
    /**
     * Required: the constructor rejects null, so getId never returns null.
     */
    private final String id;
    /**
     * May be null and is exposed only through an Optional.
     */
    private final String imageType;
    private final String name;
    private final DrawingProviderEnum provider;


    public static final class Field {
        public static final String ID = "id";
        public static final String IMAGE_TYPE = "image_type";
        public static final String NAME = "name";
        public static final String PROVIDER = "provider";


    }

    /**
     * Per-field metadata: JSON name, declared Java type, getter and read/write mode. Only NAME is
     * RW; the other three are R. The accessor returns whatever the getter returns, so for
     * IMAGE_TYPE and PROVIDER it yields an Optional rather than the bare type listed.
     */
    public static enum FieldEnum implements SerenityField<Drawing> {
            ID("id", String.class, Drawing::getId, ReadWriteEnum.R),
            IMAGE_TYPE("image_type", String.class, Drawing::getImageType, ReadWriteEnum.R),
            NAME("name", String.class, Drawing::getName, ReadWriteEnum.RW),
            PROVIDER("provider", DrawingProviderEnum.class, Drawing::getProvider, ReadWriteEnum.R),
            ;

            private String name;
            private Class<?> type;
            private Function<Drawing, Object> accessor;
            private ReadWriteEnum rw;
            FieldEnum(final String name, final Class<?> type, final Function<Drawing, Object> accessor, final ReadWriteEnum rw) {
                    this.name = name;
                    this.type = type;
                    this.accessor = accessor;
                    this.rw = rw;
            }

            public String getName() { return this.name; }
            public Class<?> getType() { return this.type; }
            public Function<Drawing, Object> getAccessor() { return this.accessor; }
            public ReadWriteEnum getReadWrite() { return this.rw; }

    }

    /**
     * Partial update for a drawing, with name as the only field it carries. The superclass key set
     * records which keys were supplied, so a patch holding key "name" with value null differs from
     * one with no "name" key at all.
     */
    public static class Patch extends SerenityPatch {
        private String name;

        /**
         * Jackson starts from an empty key set, and each property setter or setUnknown then
         * records the keys it sees.
         */
        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        public Patch(final Set<String> patchKeys, final String name) {
            super(patchKeys);
            this.name = name;
        }

        /**
         * The key is recorded before the value is stored, so JSON {"name": null} still marks name
         * as set with a null value, while omitting name leaves the key unrecorded.
         */
        @JsonProperty("name")
        public Patch setName(final String name) {
            this.addKey("name");
            this.name = name;
            return this;
        }

        public boolean isNameSet() {
            return this.isSet("name");
        }

        /**
         * Pairs the stored value with the set flag, so an unset name reads as unset even though
         * the field holds null.
         */
        public OptionallySet<String> getName() {
            return OptionallySet.of(this.name, this.isSet("name"));
        }


        /**
         * Builds a Patch by collecting keys and values; name() records the key the same way
         * setName does.
         */
        public static class Builder {
            private Set<String> patchKeys = new HashSet<>();
            private String name;

            public Builder(){
            }

            /**
             * Copies the original's keys and unwraps its name to a plain value, null when the
             * original held none.
             */
            public Builder(final Patch original) {
                this.addPatchKeys(original.getPatchKeys());
                this.name = original.getName().orElse(null);
            }

            public Builder addPatchKeys(final String patchKeys) {
                this.patchKeys.add(patchKeys);
                return this;
            }

            public Builder addPatchKeys(final Collection<String> patchKeys) {
                this.patchKeys.addAll(patchKeys);
                return this;
            }

            public Builder removePatchKeys(final String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            public Builder name(final String name) {
                this.addPatchKeys("name");
                this.name = name;
                return this;
            }

            public Patch build() {
                return new Patch(this.patchKeys, this.name);
            }

        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) return true;
            if (!(other instanceof Patch)) return false;
            final Patch that = (Patch) other;
            // Equal only when the key sets (compared by the superclass) and the names match;
            // hashCode below mixes in the same two parts, so equal patches hash alike.
            return super.equals(that) && Objects.equal(this.name, that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), this.name);
        }

        @Override
        public String toString() {
            return MoreObjects
                         .toStringHelper(Patch.class)
                         .add("name", this.name)
                         .add("super", super.toString())
                  .omitNullValues()
                  .toString();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder builder(final Patch copy) {
            return new Builder(copy);
        }

        /**
         * Checks the name length against bounds 0 and 64 and reports a failure through the
         * INVALID_VALUE thrower for "name"; the resource's own validate uses BadRequest instead.
         */
        public void validate() {
            SerenityPreconditions.checkLength(this.name, 0, 64, "name", SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "name"));
        }

        @Override
        protected void serializeHelper(final BiConsumer<String, Object> out){
                // Hands the value to the consumer under its JSON key whether or not the key is
                // set.
                out.accept("name", this.name);

         }
        /**
         * Any JSON property other than name lands here: its key joins the patch keys and its value
         * is dropped.
         */
        @JsonAnySetter
        protected void setUnknown(final String key, final Object value) {
            this.addKey(key);
        }

    }

    /**
     * Underscore-prefixed properties form the resource envelope passed to the superclass, and the
     * remaining four are drawing fields. A JSON body without id or name fails here with a
     * NullPointerException carrying the message below, because Jackson passes null for a missing
     * creator property.
     */
    @JsonCreator
    public Drawing(@JsonProperty("_type") final ResourceTypeEnum resourceType,
                   @JsonProperty("_last_modified") final DateTime lastModified,
                   @JsonProperty("_system_id") final String systemId,
                   @JsonProperty("_tenant_id") final String tenantId,
                   @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, URI> links,
                   @JsonProperty("_embedded") final Map<SerenityRelationEnum, SerenityResource> embedded,
                   @JsonProperty("_limits") final ImmutableMap<String, SerenityResource> limits,
                   @JsonProperty("_trash") final Boolean trash,
                   @JsonProperty("id") final String id,
                   @JsonProperty("image_type") final String imageType,
                   @JsonProperty("name") final String name,
                   @JsonProperty("provider") final DrawingProviderEnum provider) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.imageType = imageType;
        this.name = Preconditions.checkNotNull(name, "name (String) is a required field");
        this.provider = provider;
    }


    @JsonProperty("id")
    public String getId() {
        return this.id;
    }


    /**
     * With NON_EMPTY, Jackson leaves the property out when the Optional is empty, so a drawing
     * with no image type has no image_type key in its JSON.
     */
    @JsonProperty("image_type")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getImageType() {
        return Optional.ofNullable(this.imageType);
    }


    @JsonProperty("name")
    public String getName() {
        return this.name;
    }


    @JsonProperty("provider")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<DrawingProviderEnum> getProvider() {
        return Optional.ofNullable(this.provider);
    }


    /**
     * Mutable staging area for a Drawing. Nothing is checked until build(), where the constructor
     * enforces id and name.
     */
    public static class Builder {
        /**
         * Defaults to DRAWING; the protected setter below lets subclasses or package code change
         * it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.DRAWING;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String id;
        private String imageType;
        private String name;
        private DrawingProviderEnum provider;

        public Builder(){
        }

        /**
         * Copies every envelope and drawing field from an existing drawing, turning each empty
         * Optional back into null. Link, embedded and limit entries are added to this builder's
         * fresh maps, so later edits here do not touch the original's maps.
         */
        public Builder(final Drawing original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.id = original.getId();
            this.imageType = original.getImageType().orElse(null);
            this.name = original.getName();
            this.provider = original.getProvider().orElse(null);
        }

        protected Builder resourceType(final ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }


        public Builder lastModified(final DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }


        public Builder systemId(final String systemId) {
            this.systemId = systemId;
            return this;
        }


        public Builder tenantId(final String tenantId) {
            this.tenantId = tenantId;
            return this;
        }


        /**
         * Entries go into a HashMap, so adding the same relation twice keeps the later URI.
         */
        public Builder addLinks(final SerenityRelationEnum k, final URI v) {
                this.links.put(k, v);
                return this;
        }

        public Builder addLinks(final Map<SerenityRelationEnum, URI> links) {
                this.links.putAll(links);
                return this;
        }

        public Builder removeLinks(final SerenityRelationEnum links) {
                this.links.remove(links);
                return this;
        }

        public Builder clearLinks() {
                this.links.clear();
                return this;
        }


        public Builder addEmbedded(final SerenityRelationEnum k, final SerenityResource v) {
                this.embedded.put(k, v);
                return this;
        }

        public Builder addEmbedded(final Map<SerenityRelationEnum, SerenityResource> embedded) {
                this.embedded.putAll(embedded);
                return this;
        }

        public Builder removeEmbedded(final SerenityRelationEnum embedded) {
                this.embedded.remove(embedded);
                return this;
        }

        public Builder clearEmbedded() {
                this.embedded.clear();
                return this;
        }


        public Builder addLimits(final String k, final SerenityResource v) {
                this.limits.put(k, v);
                return this;
        }

        public Builder addLimits(final Map<String, SerenityResource> limits) {
                this.limits.putAll(limits);
                return this;
        }

        public Builder removeLimits(final String limits) {
                this.limits.remove(limits);
                return this;
        }

        public Builder clearLimits() {
                this.limits.clear();
                return this;
        }


        public Builder trash(final Boolean trash) {
            this.trash = trash;
            return this;
        }


        public Builder id(final String id) {
            this.id = id;
            return this;
        }


        public Builder imageType(final String imageType) {
            this.imageType = imageType;
            return this;
        }


        public Builder name(final String name) {
            this.name = name;
            return this;
        }


        public Builder provider(final DrawingProviderEnum provider) {
            this.provider = provider;
            return this;
        }

        /**
         * Replaces all existing links with the given ones, keyed by each link's relation; if two
         * links share a relation, the later one in iteration order wins. A null collection fails
         * with NullPointerException before anything is cleared.
         */
        public Builder links(final Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(l -> {
                final URI value = this.links.put(l.getRel(), l.getHref());
            });
            return this;
        }

        /**
         * Links and limits are frozen with ImmutableMap.copyOf, which throws NullPointerException
         * on a null key or value, so a null added through addLinks or addLimits surfaces here. A
         * missing id or name also fails here, through the constructor.
         */
        public Drawing build() {
            return new Drawing(this.resourceType,
                   this.lastModified, this.systemId,
                   this.tenantId,
        ImmutableMap.copyOf(this.links),
        this.embedded,
        ImmutableMap.copyOf(this.limits),
        this.trash,
        this.id,
        this.imageType,
        this.name,
        this.provider
                    );
        }
    }


  @Override
  public boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof Drawing)) return false;
        final Drawing that = (Drawing) other;
        // Equality and the hash below cover the envelope through the superclass plus all four
        // drawing fields, so a difference in imageType or provider alone makes two drawings
        // unequal.
        return super.equals(that) &&
               Objects.equal(this.id, that.id) &&
               Objects.equal(this.imageType, that.imageType) &&
               Objects.equal(this.name, that.name) &&
               Objects.equal(this.provider, that.provider);
  }

 @Override
 public int hashCode() {
   return Objects.hashCode(super.hashCode(), this.id, this.imageType, this.name, this.provider);
 }

 @Override
 public String toString() {
   return MoreObjects
           .toStringHelper(Drawing.class)
                   .add("id", this.id)
                   .add("imageType", this.imageType)
                   .add("name", this.name)
                   .add("provider", this.provider)
           .add("super", super.toString())
           .omitNullValues()
           .toString();
   }

  public static  Builder builder() {
          return new Builder();
  }

  public static  Builder builder(final Drawing copy) {
          return new Builder(copy);
  }

  /**
   * Checks id against bounds 0 and 1024 and name against 0 and 64, reporting through BadRequest.
   * The constructor does not call it, so callers must invoke it themselves.
   */
  public void validate() {
        SerenityPreconditions.checkLength(this.id, 0, 1024, "id", SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkLength(this.name, 0, 64, "name", SerenityPreconditions.BadRequest);
  }


}
