/*
 * Immutable model of a new-export resource that is read from and written to JSON with Jackson. On
 * top of the base resource fields it holds a list of clips, a required format, and optional name
 * and protect strings. Jackson creates instances through the annotated constructor and writes them
 * through the annotated getters; optional values are returned as Optional and left out of the
 * output when empty. Builder gathers values in mutable fields and maps, and build() calls that
 * same constructor, so the format check runs on both paths. Field and FieldEnum expose the JSON
 * names, value types and getters for code that handles fields generically.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Optional.ofNullable;

/**
 * Every field is final and set once in the constructor. To change an instance, pass it to
 * builder(NewExport), edit the copy and build a new object.
 */
public class NewExport extends SerenityResource {
    /**
     * Null when neither the JSON nor the builder supplied clips. getExportClips wraps it in an
     * Optional and does not substitute an empty list.
     */
    private final ImmutableList<NewExportClip> exportClips;
    private final ExportFormatEnum format;
    private final String name;
    private final String protect;

    @JsonCreator
    public NewExport(@JsonProperty("_type") ResourceTypeEnum resourceType,
                     @JsonProperty("_last_modified") DateTime lastModified,
                     @JsonProperty("_system_id") String systemId,
                     @JsonDeserialize(using = LinksDeserializer.class)
                     @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                     @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                     @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                     @JsonProperty("_trash") Boolean trash,
                     @JsonProperty("export_clips") ImmutableList<NewExportClip> exportClips,
                     @JsonProperty("format") ExportFormatEnum format,
                     @JsonProperty("name") String name,
                     @JsonProperty("protect") String protect) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);

        this.exportClips = exportClips;
        // Only format is enforced here. A null value throws NullPointerException with this
        // message, whether it comes from Jackson input with no format or from a Builder whose
        // format was never set. For example, builder().name("a").build() throws.
        this.format = checkNotNull(format, "format (ExportFormatEnum) is a required field");
        // name and protect, like exportClips, may stay null and are exposed only as Optional.
        this.name = name;
        this.protect = protect;
    }

    public final static class Field {
        public final static String EXPORT_CLIPS = "export_clips";
        public final static String FORMAT = "format";
        public final static String NAME = "name";
        public final static String PROTECT = "protect";
    }

    /**
     * Describes each of this class's own fields by JSON name, declared class, getter and access
     * mode, and every constant is marked R. The accessor returns whatever the getter returns, so
     * for EXPORT_CLIPS, NAME and PROTECT the value is an Optional rather than the bare declared
     * type.
     */
    public enum FieldEnum implements SerenityField<NewExport> {
        EXPORT_CLIPS(Field.EXPORT_CLIPS, ImmutableList.class, NewExport::getExportClips, SerenityField.ReadWriteEnum.R),
        FORMAT(Field.FORMAT, ExportFormatEnum.class, NewExport::getFormat, SerenityField.ReadWriteEnum.R),
        NAME(Field.NAME, String.class, NewExport::getName, SerenityField.ReadWriteEnum.R),
        PROTECT(Field.PROTECT, String.class, NewExport::getProtect, SerenityField.ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<NewExport, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<NewExport, Object> accessor, SerenityField.ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() { return name; }
        public Class<?> getType() { return type; }
        public Function<NewExport, Object> getAccessor() { return accessor; }
        public SerenityField.ReadWriteEnum getReadWrite() { return rw; }
    }

    /**
     * NON_EMPTY asks Jackson to omit export_clips from the output when there is no value, instead
     * of writing null.
     */
    @JsonProperty("export_clips")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<NewExportClip>> getExportClips() { return ofNullable(exportClips); }

    /**
     * Required, so there is no Optional wrapper and no inclusion rule. The constructor's check
     * means format always has a value to write.
     */
    @JsonProperty("format")
    public ExportFormatEnum getFormat() { return format; }

    @JsonProperty("name")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() { return ofNullable(name); }

    @JsonProperty("protect")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getProtect() { return ofNullable(protect); }

    /**
     * Mutable accumulator whose setters return this for chaining. Nothing is validated until
     * build(), where the constructor's format check runs. The default resourceType is NEW_EXPORT,
     * so a fresh builder needs no type call.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_EXPORT;
        private DateTime lastModified;
        private String systemId;
        /**
         * links, embedded and limits start as empty HashMaps so that the add, remove and clear
         * methods work without null checks.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private ImmutableList<NewExportClip> exportClips;
        private ExportFormatEnum format;
        private String name;
        private String protect;

        public Builder() {
        }

        /**
         * Starts from original's values instead of the defaults. Empty Optionals are turned back
         * into null, which is how a field that was never set looks.
         */
        public Builder(NewExport original) {
            // Keeps original's type, which may differ from the NEW_EXPORT default.
            resourceType = original.getResourceType();
            lastModified = original.getLastModified().orElse(null);
            systemId = original.getSystemId().orElse(null);
            // The entries are copied into this builder's own HashMaps, so later add, remove or
            // clear calls leave original's maps untouched.
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash = original.isTrash().orElse(null);
            exportClips = original.getExportClips().orElse(null);
            format = original.getFormat();
            name = original.getName().orElse(null);
            protect = original.getProtect().orElse(null);
        }

        /**
         * protected, so only code in this package or a subclass can change the resource type.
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

        /**
         * Replaces any URI already stored for k.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);

            return this;
        }

        /**
         * putAll overwrites entries whose keys appear in links and keeps all others. A null map
         * throws NullPointerException.
         */
        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);

            return this;
        }

        /**
         * Removing a relation that is not present changes nothing.
         */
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

        /**
         * The list is stored as given. Passing null leaves export_clips absent in the built
         * object.
         */
        public Builder exportClips(ImmutableList<NewExportClip> exportClips) {
            this.exportClips = exportClips;

            return this;
        }

        /**
         * Null is accepted here but makes build() throw.
         */
        public Builder format(ExportFormatEnum format) {
            this.format = format;

            return this;
        }

        public Builder name(String name) {
            this.name = name;

            return this;
        }

        public Builder protect(String protect) {
            this.protect = protect;

            return this;
        }

        /**
         * Unlike addLinks, this replaces the whole link map. It clears the map, then stores
         * rel→href for each link, so an empty collection removes all links. If two links share a
         * rel, the one that comes later in iteration order wins.
         */
        public Builder links(Collection<SerenityLink> links) {
            // A null collection fails here, before the existing links are cleared.
            checkNotNull(links);

            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));

            return this;
        }

        /**
         * links and limits are copied into ImmutableMaps, so later builder calls do not alter the
         * built object's copies. ImmutableMap.copyOf throws NullPointerException on a null key or
         * value; for example, addLinks(rel, null) followed by build() fails here.
         */
        public NewExport build() {
            return new NewExport(resourceType,
                lastModified,
                systemId,
                ImmutableMap.copyOf(links),
                embedded,
                ImmutableMap.copyOf(limits),
                trash,
                exportClips,
                format,
                name,
                protect
            );
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // Uses instanceof rather than a class comparison, so a subclass instance passed in can
        // compare equal when its base state and these four fields match.
        if (!(o instanceof NewExport)) return false;

        NewExport that = (NewExport) o;

        // Base-class state is compared first. Objects.equal treats two nulls as equal, so unset
        // optional fields match each other.
        return super.equals(that) &&
            Objects.equal(exportClips, that.exportClips) &&
            Objects.equal(format, that.format) &&
            Objects.equal(name, that.name) &&
            Objects.equal(protect, that.protect);
    }

    @Override
    public int hashCode() {
        // Combines super.hashCode() with the same four fields that equals compares, so equal
        // objects get equal hashes.
        return Objects.hashCode(super.hashCode(),
            exportClips,
            format,
            name,
            protect
        );
    }

    @Override
    public String toString() {
        // omitNullValues drops unset optional fields from the text, and the base class's own
        // string appears nested under "super".
        return MoreObjects.toStringHelper(NewExport.class)
            .add("exportClips", exportClips)
            .add("format", format)
            .add("name", name)
            .add("protect", protect)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Shorthand for new Builder(copy). The builder is edited and rebuilt, and copy itself never
     * changes.
     */
    public static Builder builder(NewExport copy) {
        return new Builder(copy);
    }
}
