/*
 * Models one export job as an immutable resource that Jackson reads from and writes to JSON. The
 * underscore-prefixed metadata goes to the superclass, and six job fields are required: the
 * constructor rejects a null for any of them. Nullable fields are returned as Optional and left
 * out of the output when absent. FieldEnum maps each wire key to its getter and marks NAME as the
 * only read-write field. Patch carries a partial update of that name together with the keys that
 * were actually sent, and both builders gather values in mutable collections until build() hands
 * them to a constructor.
 */
package com.meldavik.vms.serenity.types;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;
import static com.meldavik.vms.serenity.SerenityField.ReadWriteEnum.R;
import static com.meldavik.vms.serenity.SerenityField.ReadWriteEnum.RW;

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
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * The superclass receives the resource type, last-modified time, system id, links, embedded
 * resources, limits and trash flag, and its equals, hashCode and toString are folded into the ones
 * below.
 */
public class Export extends SerenityResource {
    private final DateTime completed;
    private final ImmutableList<ExportClip> exportClips;
    private final String exportPath;
    private final ExportFormatEnum format;
    private final String id;
    private final DateTime initiated;
    private final String name;
    private final String owner;
    /**
     * Boxed, but the constructor still requires it, so it is never null on a built instance.
     */
    private final Double percentComplete;
    /**
     * Holds the value of the "protected" wire key.
     */
    private final Boolean protectd;
    private final Integer remaining;
    private final Integer size;
    private final ExportStatusEnum status;
    private final ExportStatusReasonEnum statusReason;

    /**
     * Wire key strings shared by the Jackson annotations, FieldEnum and Patch, so renaming a key
     * here changes every place that key is read or written.
     */
    public static final class Field {
        public static final String COMPLETED = "completed";
        public static final String EXPORT_CLIPS = "export_clips";
        public static final String EXPORT_PATH = "export_path";
        public static final String FORMAT = "format";
        public static final String ID = "id";
        public static final String INITIATED = "initiated";
        public static final String NAME = "name";
        public static final String OWNER = "owner";
        public static final String PERCENT_COMPLETE = "percent_complete";
        public static final String PROTECTED = "protected";
        public static final String REMAINING = "remaining";
        public static final String SIZE = "size";
        public static final String STATUS = "status";
        public static final String STATUS_REASON = "status_reason";
    }

    /**
     * Pairs each wire key with its declared Java type, its getter on Export and its read/write
     * flag, so generic code can read any field by its enum constant. Optional fields return an
     * Optional through the accessor, not the bare value.
     */
    public enum FieldEnum implements SerenityField<Export> {
        COMPLETED(Field.COMPLETED, DateTime.class, Export::getCompleted, R),
        /**
         * The declared type is the raw ImmutableList class, so the ExportClip element type is not
         * carried by this entry.
         */
        EXPORT_CLIPS(Field.EXPORT_CLIPS, ImmutableList.class, Export::getExportClips, R),
        EXPORT_PATH(Field.EXPORT_PATH, String.class, Export::getExportPath, R),
        FORMAT(Field.FORMAT, ExportFormatEnum.class, Export::getFormat, R),
        ID(Field.ID, String.class, Export::getId, R),
        INITIATED(Field.INITIATED, DateTime.class, Export::getInitiated, R),
        NAME(Field.NAME, String.class, Export::getName, RW),
        OWNER(Field.OWNER, String.class, Export::getOwner, R),
        PERCENT_COMPLETE(Field.PERCENT_COMPLETE, Double.class, Export::getPercentComplete, R),
        PROTECTED(Field.PROTECTED, Boolean.class, Export::isProtectd, R),
        REMAINING(Field.REMAINING, Integer.class, Export::getRemaining, R),
        SIZE(Field.SIZE, Integer.class, Export::getSize, R),
        STATUS(Field.STATUS, ExportStatusEnum.class, Export::getStatus, R),
        STATUS_REASON(Field.STATUS_REASON, ExportStatusReasonEnum.class, Export::getStatusReason, R);
        /**
         * These are set only in the constructor and never reassigned, although they are not
         * declared final.
         */
        private String name;
        private Class<?> type;
        private Function<Export, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<Export, Object> accessor, ReadWriteEnum rw) {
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

        @Override
        public Function<Export, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Partial update of an export. Only the name can change, and the patch-key set records which
     * fields a client actually supplied, so a key that is present with a null value differs from a
     * key that is absent.
     */
    public static class Patch extends SerenityPatch {
        private String name;

        /**
         * Jackson starts from an empty key set and then calls setName for a "name" property, which
         * records the key. Any other property goes to setUnknown.
         */
        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        /**
         * The keys are handed to the superclass as given. Unlike setName, this constructor does
         * not add NAME itself, so a caller passing a name must also include "name" in patchKeys
         * for it to count as set.
         */
        public Patch(Set<String> patchKeys, String name) {
            super(patchKeys);
            this.name = name;
        }

        @JsonProperty(Field.NAME)
        public Patch setName(String name) {
            // The key is recorded even when name is null, which is how an explicit null in the
            // JSON stays distinct from an omitted field.
            this.addKey(Field.NAME);
            this.name = name;
            return this;
        }

        public boolean isNameSet() {
            return this.isSet(Field.NAME);
        }

        /**
         * Pairs the stored value with whether the "name" key was recorded. Calling setName(null)
         * yields a set null, while a patch without the key yields an unset value.
         */
        public OptionallySet<String> getName() {
            return OptionallySet.of(name, this.isSet(Field.NAME));
        }

        /**
         * Mutable accumulator for a Patch. It starts with an empty HashSet of keys and a null
         * name.
         */
        public static class Builder {
            private Set<String> patchKeys = new HashSet<>();
            private String name;

            public Builder() {
            }

            /**
             * Copies the keys first and then the value. An original whose name is set to null
             * copies as a null name with "name" still among the keys.
             */
            public Builder(Patch original) {
                this.addPatchKeys(original.getPatchKeys());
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

            /**
             * Removing a key leaves the stored name alone. After removePatchKeys("name") the value
             * is still passed to build but is reported as unset.
             */
            public Builder removePatchKeys(String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            /**
             * Records the key as well as the value, mirroring setName on Patch.
             */
            public Builder name(String name) {
                this.addPatchKeys(Field.NAME);
                this.name = name;
                return this;
            }

            /**
             * Hands the builder's own key set and current name to the public constructor.
             */
            public Patch build() {
                return new Patch(patchKeys, name);
            }
        }

        /**
         * Compares superclass state first and then the name. Two patches with the same name but
         * different key handling in the superclass are not equal.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other)
                return true;

            if (!(other instanceof Patch))
                return false;

            Patch that = (Patch) other;
            return super.equals(that) &&
                Objects.equal(name, that.name);
        }

        @Override
        public int hashCode() {
            // Uses the same parts as equals, so equal patches hash alike.
            return Objects.hashCode(super.hashCode(), name);
        }

        @Override
        public String toString() {
            // A null name is dropped from the output, and the superclass string is appended under
            // "super".
            return MoreObjects.toStringHelper(Patch.class)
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

        /**
         * Refuses, with INVALID_VALUE on the field, a name longer than 255 characters.
         */
        public void validate() {
            SerenityPreconditions.checkLength(name, 0, 255, "name", SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "name"));
        }

        /**
         * Hands the name to the consumer under its wire key, whatever its value and whether or not
         * its key was recorded.
         */
        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept(Field.NAME, name);
        }

        /**
         * Any JSON property without its own setter is recorded as a patch key, but its value is
         * discarded. For example, {"owner":"x"} leaves "owner" among the keys and stores nothing.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            this.addKey(key);
        }
    }


    /**
     * Jackson creator for full resources. The seven underscore-prefixed properties are passed
     * straight to the superclass, with "_links" decoded by LinksDeserializer into a
     * relation-to-URI map.
     */
    @JsonCreator
    public Export(@JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty(Field.COMPLETED) DateTime completed,
            @JsonProperty(Field.EXPORT_CLIPS) ImmutableList<ExportClip> exportClips,
            @JsonProperty(Field.EXPORT_PATH) String exportPath,
            @JsonProperty(Field.FORMAT) ExportFormatEnum format,
            @JsonProperty(Field.ID) String id,
            @JsonProperty(Field.INITIATED) DateTime initiated,
            @JsonProperty(Field.NAME) String name,
            @JsonProperty(Field.OWNER) String owner,
            @JsonProperty(Field.PERCENT_COMPLETE) Double percentComplete,
            @JsonProperty(Field.PROTECTED) Boolean protectd,
            @JsonProperty(Field.REMAINING) Integer remaining,
            @JsonProperty(Field.SIZE) Integer size,
            @JsonProperty(Field.STATUS) ExportStatusEnum status,
            @JsonProperty(Field.STATUS_REASON) ExportStatusReasonEnum statusReason) {
        super(resourceType,
                lastModified,
                systemId,
                links,
                embedded,
                limits,
                trash);
        this.completed = completed;
        // Each required field goes through checkNotNull, which throws NullPointerException with
        // the given message. The required fields are exportClips, format, id, initiated,
        // percentComplete and status. The other fields may be null.
        this.exportClips = Preconditions.checkNotNull(exportClips,
                "exportClips (ImmutableList<ExportClip>) is a required field");
        this.exportPath = exportPath;
        this.format = Preconditions.checkNotNull(format,
                "format (ExportFormatEnum) is a required field");
        this.id = Preconditions.checkNotNull(id,
                "id (String) is a required field");
        this.initiated = Preconditions.checkNotNull(initiated,
                "initiated (DateTime) is a required field");
        this.name = name;
        this.owner = owner;
        this.percentComplete = Preconditions.checkNotNull(percentComplete,
                "percentComplete (Double) is a required field");
        this.protectd = protectd;
        this.remaining = remaining;
        this.size = size;
        this.status = Preconditions.checkNotNull(status,
                "status (ExportStatusEnum) is a required field");
        this.statusReason = statusReason;
    }

    /**
     * The getters for nullable fields wrap the value in Optional, and NON_EMPTY keeps an absent
     * value out of the serialized JSON instead of writing null.
     */
    @JsonProperty(Field.COMPLETED)
    @JsonInclude(NON_EMPTY)
    public Optional<DateTime> getCompleted() {
        return Optional.ofNullable(completed);
    }

    /**
     * Never null once built, but it may be empty. It carries no NON_EMPTY, so an empty list is
     * still written out.
     */
    @JsonProperty(Field.EXPORT_CLIPS)
    public ImmutableList<ExportClip> getExportClips() {
        return exportClips;
    }

    @JsonProperty(Field.EXPORT_PATH)
    @JsonInclude(NON_EMPTY)
    public Optional<String> getExportPath() {
        return Optional.ofNullable(exportPath);
    }

    @JsonProperty(Field.FORMAT)
    public ExportFormatEnum getFormat() {
        return format;
    }

    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    @JsonProperty(Field.INITIATED)
    public DateTime getInitiated() {
        return initiated;
    }

    @JsonProperty(Field.NAME)
    @JsonInclude(NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    @JsonProperty(Field.OWNER)
    @JsonInclude(NON_EMPTY)
    public Optional<String> getOwner() {
        return Optional.ofNullable(owner);
    }

    /**
     * Required, so it is returned unwrapped and always written.
     */
    @JsonProperty(Field.PERCENT_COMPLETE)
    public Double getPercentComplete() {
        return percentComplete;
    }

    /**
     * The getter keeps the field's spelling, and FieldEnum.PROTECTED refers to it by that name.
     */
    @JsonProperty(Field.PROTECTED)
    @JsonInclude(NON_EMPTY)
    public Optional<Boolean> isProtectd() {
        return Optional.ofNullable(protectd);
    }

    @JsonProperty(Field.REMAINING)
    @JsonInclude(NON_EMPTY)
    public Optional<Integer> getRemaining() {
        return Optional.ofNullable(remaining);
    }

    @JsonProperty(Field.SIZE)
    @JsonInclude(NON_EMPTY)
    public Optional<Integer> getSize() {
        return Optional.ofNullable(size);
    }

    @JsonProperty(Field.STATUS)
    public ExportStatusEnum getStatus() {
        return status;
    }

    @JsonProperty(Field.STATUS_REASON)
    @JsonInclude(NON_EMPTY)
    public Optional<ExportStatusReasonEnum> getStatusReason() {
        return Optional.ofNullable(statusReason);
    }

    /**
     * Mutable accumulator for Export. The resource type defaults to EXPORT and every collection
     * starts empty, so those never reach the constructor as null. Format, id, initiated,
     * percentComplete and status start null, so build() throws until each of them has been set.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType = ResourceTypeEnum.EXPORT;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private DateTime completed;
        private List<ExportClip> exportClips = new ArrayList<>();
        private String exportPath;
        private ExportFormatEnum format;
        private String id;
        private DateTime initiated;
        private String name;
        private String owner;
        private Double percentComplete;
        private Boolean protectd;
        private Integer remaining;
        private Integer size;
        private ExportStatusEnum status;
        private ExportStatusReasonEnum statusReason;

        public Builder() {
        }

        /**
         * Unwraps every Optional back to null, so a copy built without changes reproduces the
         * original's field values. The add* calls merge the original's maps and list into this
         * builder's fresh collections.
         */
        public Builder(Export original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.completed = original.getCompleted().orElse(null);
            this.addExportClips(original.getExportClips());
            this.exportPath = original.getExportPath().orElse(null);
            this.format = original.getFormat();
            this.id = original.getId();
            this.initiated = original.getInitiated();
            this.name = original.getName().orElse(null);
            this.owner = original.getOwner().orElse(null);
            this.percentComplete = original.getPercentComplete();
            this.protectd = original.isProtectd().orElse(null);
            this.remaining = original.getRemaining().orElse(null);
            this.size = original.getSize().orElse(null);
            this.status = original.getStatus();
            this.statusReason = original.getStatusReason().orElse(null);
        }

        /**
         * Protected, so outside code normally keeps the EXPORT default set by the field
         * initializer.
         */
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
         * Merges with putAll. Entries with the same relation are overwritten and the other entries
         * are kept.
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

        /**
         * Merges like addLinks, so a relation already present is replaced by the incoming
         * resource.
         */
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

        /**
         * Merges by limit name, with the later value winning for a repeated key.
         */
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

        public Builder completed(DateTime completed) {
            this.completed = completed;
            return this;
        }

        /**
         * The list keeps duplicates and insertion order. Adding the same clip twice puts it in the
         * built list twice.
         */
        public Builder addExportClips(ExportClip exportClips) {
            this.exportClips.add(exportClips);
            return this;
        }

        public Builder addExportClips(Collection<ExportClip> exportClips) {
            this.exportClips.addAll(exportClips);
            return this;
        }

        /**
         * List.remove(Object) drops only the first equal clip. After adding a clip twice and
         * removing it once, one copy remains.
         */
        public Builder removeExportClips(ExportClip exportClips) {
            this.exportClips.remove(exportClips);
            return this;
        }

        public Builder clearExportClips() {
            this.exportClips.clear();
            return this;
        }

        public Builder exportPath(String exportPath) {
            this.exportPath = exportPath;
            return this;
        }

        public Builder format(ExportFormatEnum format) {
            this.format = format;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder initiated(DateTime initiated) {
            this.initiated = initiated;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder owner(String owner) {
            this.owner = owner;
            return this;
        }

        public Builder percentComplete(Double percentComplete) {
            this.percentComplete = percentComplete;
            return this;
        }

        public Builder protectd(Boolean protectd) {
            this.protectd = protectd;
            return this;
        }

        public Builder remaining(Integer remaining) {
            this.remaining = remaining;
            return this;
        }

        public Builder size(Integer size) {
            this.size = size;
            return this;
        }

        public Builder status(ExportStatusEnum status) {
            this.status = status;
            return this;
        }

        public Builder statusReason(ExportStatusReasonEnum statusReason) {
            this.statusReason = statusReason;
            return this;
        }

        /**
         * Replaces every link at once. A null collection fails the check before clear(), so the
         * existing links survive that error. If two links share a relation, the later one in
         * iteration order wins.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Links, limits and clips are copied into Guava immutable collections, which throw
         * NullPointerException on a null key, value or element. For example,
         * addExportClips((ExportClip) null) only fails here. The embedded map is passed as the
         * builder's own HashMap.
         */
        public Export build() {
            return new Export(resourceType,
                    lastModified,
                    systemId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    completed,
                    ImmutableList.copyOf(exportClips),
                    exportPath,
                    format,
                    id,
                    initiated,
                    name,
                    owner,
                    percentComplete,
                    protectd,
                    remaining,
                    size,
                    status,
                    statusReason);
        }
    }

    /**
     * Two exports are equal only when the superclass parts and every one of the fourteen export
     * fields match under null-aware comparison.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof Export))
            return false;

        Export that = (Export) other;
        return super.equals(that) &&
                Objects.equal(completed, that.completed) &&
                Objects.equal(exportClips, that.exportClips) &&
                Objects.equal(exportPath, that.exportPath) &&
                Objects.equal(format, that.format) &&
                Objects.equal(id, that.id) &&
                Objects.equal(initiated, that.initiated) &&
                Objects.equal(name, that.name) &&
                Objects.equal(owner, that.owner) &&
                Objects.equal(percentComplete, that.percentComplete) &&
                Objects.equal(protectd, that.protectd) &&
                Objects.equal(remaining, that.remaining) &&
                Objects.equal(size, that.size) &&
                Objects.equal(status, that.status) &&
                Objects.equal(statusReason, that.statusReason);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal exports produce the same hash.
        return Objects.hashCode(super.hashCode(), completed, exportClips, exportPath, format, id, initiated, name, owner, percentComplete, protectd, remaining, size, status, statusReason);
    }

    @Override
    public String toString() {
        // omitNullValues drops unset optional fields from the text, and the superclass fields
        // appear nested under "super".
        return MoreObjects.toStringHelper(Export.class)
                .add("completed", completed)
                .add("exportClips", exportClips)
                .add("exportPath", exportPath)
                .add("format", format)
                .add("id", id)
                .add("initiated", initiated)
                .add("name", name)
                .add("owner", owner)
                .add("percentComplete", percentComplete)
                .add("protectd", protectd)
                .add("remaining", remaining)
                .add("size", size)
                .add("status", status)
                .add("statusReason", statusReason)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    /**
     * Starts from empty collections and the EXPORT resource type.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Pre-fills a builder from an existing export, so changing one field means setting it and
     * calling build.
     */
    public static Builder builder(Export copy) {
        return new Builder(copy);
    }
}
