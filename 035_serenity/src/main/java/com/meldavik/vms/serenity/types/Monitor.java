/*
 * Models a monitor resource: a required id, an optional name, number, cell layout and list of
 * cells, plus the shared SerenityResource state. Jackson builds instances through the annotated
 * constructor and writes them through the getters, which wrap optional fields in Optional. The
 * nested Builder assembles or copies full instances. Patch describes a partial update of the three
 * writable fields and records in a key set which fields were given, so setting a field to null can
 * be told apart from leaving it alone. FieldEnum marks which fields are read-only and which are
 * read-write.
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

public class Monitor extends SerenityResource {

    /**
     * Optional, like layout, name and number; only id is required.
     */
    private final ImmutableList<MonitorCell> cells;

    private final String id;

    private final CellLayoutEnum layout;

    private final String name;

    private final Integer number;

    public static final class Field {
        public static final String CELLS = "cells";
        public static final String ID = "id";
        public static final String LAYOUT = "layout";
        public static final String NAME = "name";
        public static final String NUMBER = "number";
    }

    /**
     * cells and id are read-only while layout, name and number are read-write, the same three
     * fields that Patch can carry.
     */
    public enum FieldEnum implements SerenityField<Monitor> {
        CELLS("cells", ImmutableList.class, Monitor::getCells, SerenityField.ReadWriteEnum.R),
        ID("id", String.class, Monitor::getId, SerenityField.ReadWriteEnum.R),
        LAYOUT("layout", CellLayoutEnum.class, Monitor::getLayout, SerenityField.ReadWriteEnum.RW),
        NAME("name", String.class, Monitor::getName, SerenityField.ReadWriteEnum.RW),
        NUMBER("number", Integer.class, Monitor::getNumber, SerenityField.ReadWriteEnum.RW);

        private String name;
        private Class<?> type;
        private Function<Monitor, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<Monitor, Object> accessor, SerenityField.ReadWriteEnum rw) {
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

        public Function<Monitor, Object> getAccessor() {
            return accessor;
        }

        public SerenityField.ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Partial update: each field is paired with a key in the inherited key set, so a field set to
     * null differs from one never set.
     */
    public static class Patch extends SerenityPatch {
        private CellLayoutEnum layout;

        private String name;

        private Integer number;

        /**
         * Jackson entry point: it starts with an empty key set, and each setter Jackson then calls
         * records its own key.
         */
        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        /**
         * Keys are taken as given and not inferred from non-null values, so a field can be marked
         * set with a null value, or hold a value without being marked.
         */
        public Patch(
            Set<String> patchKeys,
            CellLayoutEnum layout,
            String name,
            Integer number) {
            super(patchKeys);
            this.layout = layout;
            this.name = name;
            this.number = number;
        }

        @JsonProperty("layout")
        public Patch setLayout(CellLayoutEnum layout) {
            this.addKey("layout");
            this.layout = layout;
            return this;
        }

        @JsonProperty("name")
        public Patch setName(String name) {
            this.addKey("name");
            this.name = name;
            return this;
        }

        @JsonProperty("number")
        public Patch setNumber(Integer number) {
            this.addKey("number");
            this.number = number;
            return this;
        }

        public boolean isLayoutSet() {
            return this.isSet("layout");
        }

        /**
         * Carries both the value and whether its key was recorded; e.g. after setName(null),
         * getName reports set with a null value while getLayout reports unset.
         */
        public OptionallySet<CellLayoutEnum> getLayout() {
            return OptionallySet.of(this.layout, this.isSet("layout"));
        }

        public boolean isNameSet() {
            return this.isSet("name");
        }

        public OptionallySet<String> getName() {
            return OptionallySet.of(this.name, this.isSet("name"));
        }

        public boolean isNumberSet() {
            return this.isSet("number");
        }

        public OptionallySet<Integer> getNumber() {
            return OptionallySet.of(this.number, this.isSet("number"));
        }

        /**
         * Each field setter adds its key, so new Builder().name("A").build() yields keys {name}
         * and leaves layout and number unset.
         */
        public static class Builder {

            private Set<String> patchKeys = new HashSet<>();

            private CellLayoutEnum layout;

            private String name;

            private Integer number;

            public Builder() {

            }

            /**
             * Copies the recorded keys along with the three values, so the rebuilt patch marks the
             * same fields as set.
             */
            public Builder(Patch original) {
                this.addPatchKeys(original.getPatchKeys());
                this.layout = original.getLayout().orElse(null);
                this.name = original.getName().orElse(null);
                this.number = original.getNumber().orElse(null);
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
             * Removing a key leaves its stored value in place, but the built patch then reports
             * that field unset.
             */
            public Builder removePatchKeys(String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            public Builder layout(CellLayoutEnum layout) {
                this.addPatchKeys("layout");
                this.layout = layout;
                return this;
            }

            public Builder name(String name) {
                this.addPatchKeys("name");
                this.name = name;
                return this;
            }

            public Builder number(Integer number) {
                this.addPatchKeys("number");
                this.number = number;
                return this;
            }

            public Patch build() {
                return new Patch(
                    patchKeys,
                    layout,
                    name,
                    number);
            }
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof Patch)) {
                return false;
            }

            Patch that = (Patch) other;

            // Compares the inherited state together with the three values.
            return super.equals(that)
                && Objects.equal(layout, that.layout)
                && Objects.equal(name, that.name)
                && Objects.equal(number, that.number);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), layout, name, number);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
                .add("layout", layout)
                .add("name", name)
                .add("number", number)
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
         * Hands all three values to the consumer whether or not their keys were recorded.
         */
        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept("layout", this.layout);
            out.accept("name", this.name);
            out.accept("number", this.number);
        }

        /**
         * Unrecognised JSON properties are recorded as keys, but their values are discarded.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            this.addKey(key);
        }
    }

    /**
     * Jackson entry point, and the constructor Builder.build calls.
     */
    @JsonCreator
    public Monitor(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty("cells") ImmutableList<MonitorCell> cells,
        @JsonProperty("id") String id,
        @JsonProperty("layout") CellLayoutEnum layout,
        @JsonProperty("name") String name,
        @JsonProperty("number") Integer number) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.cells = cells;
        // Only id is checked; a null id throws NullPointerException with this message, while other
        // nulls become empty Optionals.
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        this.layout = layout;
        this.name = name;
        this.number = number;
    }

    @JsonProperty("cells")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<MonitorCell>> getCells() {
        return Optional.ofNullable(cells);
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("layout")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CellLayoutEnum> getLayout() {
        return Optional.ofNullable(layout);
    }

    @JsonProperty("name")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    @JsonProperty("number")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getNumber() {
        return Optional.ofNullable(number);
    }

    /**
     * Nothing gives id a default, so build throws unless id was set or copied from an existing
     * Monitor.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType;

        private DateTime lastModified;

        private String systemId;

        private Map<SerenityRelationEnum, URI> links = new HashMap<>();

        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();

        private Map<String, SerenityResource> limits = new HashMap<>();

        private Boolean trash;

        private ImmutableList<MonitorCell> cells;

        private String id;

        private CellLayoutEnum layout;

        private String name;

        private Integer number;

        /**
         * New builders default the type to MONITOR; the setter for it is protected.
         */
        public Builder() {
            this.resourceType = ResourceTypeEnum.MONITOR;
        }

        /**
         * Copies every field of the original, turning empty Optionals back into nulls.
         */
        public Builder(Monitor original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.cells = original.getCells().orElse(null);
            this.id = original.getId();
            this.layout = original.getLayout().orElse(null);
            this.name = original.getName().orElse(null);
            this.number = original.getNumber().orElse(null);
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

        /**
         * Stored as given; the list is immutable, so build can pass it on without copying.
         */
        public Builder cells(ImmutableList<MonitorCell> cells) {
            this.cells = cells;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder layout(CellLayoutEnum layout) {
            this.layout = layout;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder number(Integer number) {
            this.number = number;
            return this;
        }

        /**
         * Replaces all current links, and with duplicate relations the last link wins.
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
         * Unlike Members, nothing is derived here; only links and limits are copied into immutable
         * maps.
         */
        public Monitor build() {
            return new Monitor(
                resourceType,
                lastModified,
                systemId,
                ImmutableMap.copyOf(links),
                embedded,
                ImmutableMap.copyOf(limits),
                trash,
                cells,
                id,
                layout,
                name,
                number);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Monitor)) {
            return false;
        }

        Monitor that = (Monitor) other;

        // Matches on the inherited state plus all five fields, so equal Monitors need the same
        // cells in the same order.
        return super.equals(that)
            && Objects.equal(cells, that.cells)
            && Objects.equal(id, that.id)
            && Objects.equal(layout, that.layout)
            && Objects.equal(name, that.name)
            && Objects.equal(number, that.number);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), cells, id, layout, name, number);
    }

    @Override
    public String toString() {
        // Null fields are left out of the text, and the inherited state appears under super.
        return MoreObjects.toStringHelper(Monitor.class)
            .add("cells", cells)
            .add("id", id)
            .add("layout", layout)
            .add("name", name)
            .add("number", number)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Shorthand for the copy constructor, for rebuilding with a few fields changed.
     */
    public static Builder builder(Monitor copy) {
        return new Builder(copy);
    }
}
