/*
 * Immutable JSON-mapped resource for a monitor, with a device id that must be present and optional
 * layout, name and number on top of the common SerenityResource fields. Jackson and the Builder
 * both create instances through the single annotated constructor, which rejects a null device id,
 * so the requirement holds however the object is made. Getters return the device id directly and
 * wrap the other three fields in Optional. FieldEnum lists the same four properties for generic
 * access, and equals, hashCode and toString cover them plus the superclass state.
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

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class NewMonitor extends SerenityResource {

    /**
     * Non-null in every constructed instance because of the constructor check. Layout, name and
     * number may each be null.
     */
    private final String deviceId;
    private final CellLayoutEnum layout;
    private final String name;
    private final Integer number;

    /**
     * JSON keys for the four own properties, used alike by the constructor parameters, the getter
     * annotations and FieldEnum.
     */
    public static final class Field {
        public final static String DEVICE_ID = "device_id";
        public final static String LAYOUT = "layout";
        public final static String NAME = "name";
        public final static String NUMBER = "number";
    }

    /**
     * All four entries are marked R. DEVICE_ID's accessor returns the plain String from
     * getDeviceId, while the other three return the Optional from their getters. Generic code
     * reading values therefore gets a raw value for one field and an Optional for the rest.
     */
    public enum FieldEnum implements SerenityField<NewMonitor> {
        DEVICE_ID(Field.DEVICE_ID, String.class, NewMonitor::getDeviceId, SerenityField.ReadWriteEnum.R),
        LAYOUT(Field.LAYOUT, CellLayoutEnum.class, NewMonitor::getLayout, SerenityField.ReadWriteEnum.R),
        NAME(Field.NAME, String.class, NewMonitor::getName, SerenityField.ReadWriteEnum.R),
        NUMBER(Field.NUMBER, Integer.class, NewMonitor::getNumber, SerenityField.ReadWriteEnum.R);
    
        /**
         * Holds the wire name passed to the constant, not the monitor's own name property.
         */
        private String name;
        private Class<?> type;
        private Function<NewMonitor, Object> accessor;
        private SerenityField.ReadWriteEnum rw;
    
        private FieldEnum(String name, Class<?> type, Function<NewMonitor, Object> accessor, SerenityField.ReadWriteEnum rw) {
          this.name = name;
          this.type = type;
          this.accessor = accessor;
          this.rw = rw;
        }
    
        public String getName() {
          return this.name;
        }
    
        public Class<?> getType() {
          return this.type;
        }
    
        @Override
        public Function<NewMonitor, Object> getAccessor() {
          return this.accessor;
        }
        
        @Override
        public SerenityField.ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }

    /**
     * The superclass is built first, so its argument handling runs before the device id check. A
     * JSON object without device_id reaches checkNotNull with null and construction throws
     * NullPointerException with the "required field" message, so reading that JSON fails.
     */
    @JsonCreator
    public NewMonitor(@JsonProperty("_type") ResourceTypeEnum resourceType, 
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using=LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty(Field.DEVICE_ID) String deviceId,
            @JsonProperty(Field.LAYOUT) CellLayoutEnum layout,
            @JsonProperty(Field.NAME) String name,
            @JsonProperty(Field.NUMBER) Integer number) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        Preconditions.checkNotNull(deviceId, "deviceId (String) is a required field");
        this.deviceId = deviceId;
        this.layout = layout;
        this.name = name;
        this.number = number;
    }

    /**
     * Has no Optional and no NON_EMPTY inclusion, so the device id is always written; the
     * constructor guarantees it is non-null.
     */
    @JsonProperty(Field.DEVICE_ID)
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * NON_EMPTY asks Jackson to skip the property when it holds no value, so a monitor without a
     * layout writes no layout key. The name and number getters do the same.
     */
    @JsonProperty(Field.LAYOUT)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CellLayoutEnum> getLayout() {
        return Optional.ofNullable(layout);
    }

    @JsonProperty(Field.NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    @JsonProperty(Field.NUMBER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getNumber() {
        return Optional.ofNullable(number);
    }

    /**
     * Starts with deviceId null, so build() throws NullPointerException unless deviceId(...) is
     * called or the builder was seeded from an existing monitor.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_MONITOR;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String deviceId;
        private CellLayoutEnum layout;
        private String name;
        private Integer number;

        public Builder() {

        }

        /**
         * Unwraps each Optional back to null. deviceId is read directly because its getter returns
         * a plain String.
         */
        public Builder(NewMonitor original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.deviceId = original.getDeviceId();
            this.layout = original.getLayout().orElse(null);
            this.name = original.getName().orElse(null);
            this.number = original.getNumber().orElse(null);
            
        }

        /**
         * Protected, so only same-package code or subclasses may replace the default type.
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
         * putAll overwrites entries with the same relation and keeps the others. Removing a key
         * that is absent changes nothing.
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

        
        /**
         * A null is accepted here, but build() then throws, because the check runs only in the
         * constructor.
         */
        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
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
         * Clears the current links, then maps each link's rel to its href. When two links share a
         * rel, the one iterated later wins. An empty collection leaves no links, and a null
         * collection throws NullPointerException at the check.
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
         * Links and limits are copied into ImmutableMaps before the constructor runs its device id
         * check. Those copies throw NullPointerException on any null key or value.
         */
        public NewMonitor build() {
            return new NewMonitor(
                    resourceType,
                    lastModified,
                    systemId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    deviceId,
                    layout,
                    name,
                    number
                    );
        }

    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof NewMonitor))
            return false;
        NewMonitor that = (NewMonitor) other;
        // Superclass equality is checked first. The four own fields are then compared with
        // Objects.equal, which treats two nulls as equal.
        return super.equals(that) && Objects.equal(this.deviceId, that.deviceId)
                && Objects.equal(this.layout, that.layout) 
                && Objects.equal(this.name, that.name)
                && Objects.equal(this.number, that.number);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so monitors that compare equal share a hash code.
        return Objects.hashCode(super.hashCode(), deviceId, layout, name, number);
    }

    @Override
    public String toString() {
        // omitNullValues leaves out unset optional fields. deviceId always prints because it
        // cannot be null.
        return MoreObjects.toStringHelper(NewMonitor.class).add("deviceId", deviceId)
                .add("layout", layout)
                .add("name", name)
                .add("number", number)
                .add("super", super.toString()).omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copy-based builder: builder(m).name("Lobby").build() gives a monitor with m's values and a
     * new name.
     */
    public static Builder builder(NewMonitor copy) {
        return new Builder(copy);
    }


}
