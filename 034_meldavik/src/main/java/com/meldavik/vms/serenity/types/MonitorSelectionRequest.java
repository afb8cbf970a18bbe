/*
 * Models a request that names a cell, a monitor and an input mode, on top of the shared
 * SerenityResource metadata. Jackson builds instances through the annotated constructor and writes
 * them back through the Optional getters, which leave absent values out of the output. Code that
 * creates instances uses the Builder instead. The Builder gathers values in mutable fields and
 * maps, then passes them to that same constructor in build(). FieldEnum gives generic access to
 * the three fields by name, type and getter, and validate() checks the two numeric fields only
 * when a caller runs it.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * The three fields added here are final and set only by the constructor. To change one, start from
 * builder(copy), set the new value and build() a new instance.
 */
public class MonitorSelectionRequest extends SerenityResource {

    /**
     * Holds JSON string for field names.
     */
    public static final class Field {
        /**
         * These strings are the JSON keys used by the constructor and getter annotations and by
         * FieldEnum, so renaming one changes the wire format in all of those places at once.
         */
        public static final String CELL = "cell";
        public static final String MONITOR = "monitor";
        public static final String INPUT_MODE = "input_mode";
    }

    /** {@link SerenityField} implementation. */
    public enum FieldEnum implements SerenityField<MonitorSelectionRequest>
    {
        /**
         * All three entries are read-only (R). Each accessor is the getter itself, so it yields
         * the Optional wrapper, while the type column names the value inside it, such as Integer
         * for cell.
         */
        CELL(Field.CELL, Integer.class, MonitorSelectionRequest::getCell, ReadWriteEnum.R),
        MONITOR(Field.MONITOR, Integer.class, MonitorSelectionRequest::getMonitor, ReadWriteEnum.R),
        INPUT_MODE(Field.INPUT_MODE, CellInputModeEnum.class, MonitorSelectionRequest::getInputMode, ReadWriteEnum.R)
        ;

        private String name;
        private Class<?> type;
        private Function<MonitorSelectionRequest,Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type,
            Function<MonitorSelectionRequest, Object> accessor, ReadWriteEnum rw)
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
        public Function<MonitorSelectionRequest, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    private final Integer cell;
    private final Integer monitor;
    private final CellInputModeEnum inputMode;


    /**
     * Jackson calls this when reading JSON, and build() calls it directly. No field here is
     * required, so cell, monitor and inputMode may each arrive null, and validate() is not run at
     * this point.
     */
    @JsonCreator
    public MonitorSelectionRequest(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_tenant_id") String tenantId,
        @JsonDeserialize(using = LinksDeserializer.class)
        @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty(Field.CELL) Integer cell,
        @JsonProperty(Field.MONITOR) Integer monitor,
        @JsonProperty(Field.INPUT_MODE) CellInputModeEnum inputMode

    ) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded,
                limits, trash);
        this.cell = cell;
        this.monitor = monitor;
        this.inputMode = inputMode;
    }

    /**
     * NON_EMPTY makes Jackson skip an empty Optional, so a null cell is left out of the JSON
     * rather than written as null. The same holds for the monitor and input mode getters.
     */
    @JsonProperty(Field.CELL)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getCell() {
        return Optional.ofNullable(cell);
    }
    
    @JsonProperty(Field.MONITOR)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getMonitor() {
        return Optional.ofNullable(monitor);
    }

    @JsonProperty(Field.INPUT_MODE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CellInputModeEnum> getInputMode() {
        return Optional.ofNullable(inputMode);
    }

    public static class Builder {
    
        /**
         * Defaults to this resource's own type, so a plain builder() produces a correctly typed
         * request without calling the protected resourceType setter.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.MONITOR_SELECTION_REQUEST;

        private DateTime lastModified;

        private String systemId;

        private String tenantId;

        /**
         * The three maps start empty and stay mutable, so the add, remove and clear methods can
         * edit them in any order before build().
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();

        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();

        private Map<String, SerenityResource> limits = new HashMap<>();

        private Boolean trash;

        private Integer cell;

        private Integer monitor;

        private CellInputModeEnum inputMode;

        /**
         * Base Builder.
         */
        public Builder() {
            
        }
    
        /**
         * Copy Builder.
         */
        public Builder(MonitorSelectionRequest copy) {
            // Optional values are unwrapped to null, so a later build() passes the same nulls back
            // to the constructor. The maps are merged entry by entry into this builder's own fresh
            // maps through addLinks, addEmbedded and addLimits.
            this.resourceType = copy.getResourceType();
            this.lastModified = copy.getLastModified().orElse(null);
            this.systemId =  copy.getSystemId().orElse(null);
            this.tenantId =  copy.getTenantId().orElse(null);
            addLinks(copy.getLinks());
            addEmbedded(copy.getEmbedded());
            addLimits(copy.getLimits());
            this.trash =  copy.isTrash().orElse(null);
            this.cell =  copy.getCell().orElse(null);
            this.monitor =  copy.getMonitor().orElse(null);
            this.inputMode =  copy.getInputMode().orElse(null);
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


        /**
         * Putting a relation that already exists replaces its URI. The map overload merges with
         * putAll, so entries in the argument override matching keys already present.
         */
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

        /* MonitorSelectionRequest Setters */


        public Builder cell(Integer cell) {
            this.cell = cell;
            return this;
        }

        
        public Builder monitor(Integer monitor) {
            this.monitor = monitor;
            return this;
        }

        public Builder inputMode(CellInputModeEnum inputMode) {
            this.inputMode = inputMode;
            return this;
        }
    
        /**
         * Unlike addLinks, this replaces every stored link: the map is cleared first, then each
         * SerenityLink contributes its rel and href. If two links share a rel, the later one in
         * iteration order wins. A null collection fails at once with NullPointerException.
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
         * Links and limits are snapshotted with ImmutableMap.copyOf, which throws
         * NullPointerException if any key or value added earlier is null. Embedded is passed as
         * the builder's own map.
         */
        public MonitorSelectionRequest build() {
            return new MonitorSelectionRequest
                (resourceType,
                 lastModified,
                 systemId,
                 tenantId,
                 ImmutableMap.copyOf(links),
                 embedded,
                 ImmutableMap.copyOf(limits),
                 trash,
                 cell,
                 monitor,
                 inputMode
                );
        }
    }

    /**
     * Equality requires super.equals to agree on the base resource, plus null-safe matches on
     * cell, monitor and inputMode. hashCode folds in the same values, so equal objects hash alike.
     */
    @Override
    public boolean equals(Object other) {

        if(this == other) {
            return true;
        }

        if(!(other instanceof MonitorSelectionRequest)) {
            return false;
        }

        MonitorSelectionRequest that  = (MonitorSelectionRequest
        ) other;
        return super.equals(that)
                && Objects.equal(this.cell, that.cell)
                && Objects.equal(this.monitor, that.monitor)
                && Objects.equal(this.inputMode, that.inputMode);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(),
                this.cell,
                this.monitor,
                this.inputMode);
    }

    /**
     * omitNullValues drops unset fields from the text, and the base class's string is nested under
     * the super label.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(MonitorSelectionRequest.class)
                .add(Field.CELL, this.cell)
                .add(Field.MONITOR, this.monitor)
                .add("inputMode", this.inputMode)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder (MonitorSelectionRequest copy) {
        return new Builder(copy);
    }

    /**
     * Neither the constructor nor build() calls this, so callers must invoke it themselves. Each
     * check passes the value, a bound of 1, the field name for the message and the BadRequest
     * thrower to SerenityPreconditions.
     */
    public void validate()
    {
        SerenityPreconditions.checkValueInRange(this.cell, (long)1,
            Field.CELL, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkValueInRange(this.monitor, (long)1,
            Field.MONITOR, SerenityPreconditions.BadRequest);
    }
    
}
