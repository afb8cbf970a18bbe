/*
 * Carries the id of a replacement device as a resource that Jackson can read and write, with the
 * common resource metadata passed to the superclass. JSON arrives through the annotated
 * constructor, whose "_links" and "_embedded" maps are decoded by the nested deserializers, while
 * code assembles instances through Builder. The constructor only insists that the id is present;
 * its length is checked by validate(), which neither build() nor the constructor calls, so callers
 * needing that check must invoke it after building or deserializing.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.EmbedDeserializer;
import com.meldavik.vms.serenity.RelsDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Request to replace a device.
 *
 */
public class DeviceReplacementRequest extends SerenityResource {

    /**
     * JSON property name used by FieldEnum and by validate() to name the field in a length error.
     */
    public static final class Field {
        public static final String REPLACEMENT_DEVICE_ID = "replacement_device_id";
    }

    /**
     * Single generic description of the field: JSON name, String type, getter and the read-only
     * flag ReadWriteEnum.R.
     */
    public enum FieldEnum implements SerenityField<DeviceReplacementRequest> {
        REPLACEMENT_DEVICE_ID(Field.REPLACEMENT_DEVICE_ID, String.class, DeviceReplacementRequest::getReplacementDeviceId, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<DeviceReplacementRequest, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<DeviceReplacementRequest, Object> accessor, ReadWriteEnum rw) {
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
        public Function<DeviceReplacementRequest, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    public static class RelDeserializer extends RelsDeserializer<BaseRel> {

        private static final long serialVersionUID = 1L;

        public RelDeserializer() {
            super(BaseRel.util);
        }
    }

    /**
     * Decodes "_embedded" into rel-keyed resources the same way.
     */
    public static class EmbedRelDeserializer extends EmbedDeserializer<BaseRel> {

        private static final long serialVersionUID = 1L;

        public EmbedRelDeserializer() {
            super(BaseRel.util);
        }
    }

    /**
     * Required, so never null once constructed.
     */
    private final String replacementDeviceId;

    /**
     * A missing or null "replacement_device_id" makes checkNotNull throw NullPointerException with
     * the required-field message; an empty string passes this check.
     */
    @JsonCreator
    public DeviceReplacementRequest(@JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonProperty("_tenant_id") String tenantId,
            @JsonDeserialize(using = RelDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRel, URI> links,
            @JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty("replacement_device_id") String replacementDeviceId) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.replacementDeviceId = Preconditions.checkNotNull(replacementDeviceId, "replacementDeviceId (String) is a required field");
    }

    @JsonProperty("replacement_device_id")
    public String getReplacementDeviceId() {
        return replacementDeviceId;
    }

    /**
     * resourceType starts at DEVICE_REPLACEMENT_REQUEST and can only be changed from this package
     * or a Builder subclass, since its setter is protected.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType = ResourceTypeEnum.DEVICE_REPLACEMENT_REQUEST;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRel, URI> links = new HashMap<>();
        private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String replacementDeviceId;

        public Builder() {

        }

        /**
         * Copies state from an existing request, unwrapping Optional metadata to null and adding
         * the original's maps into this builder's fresh HashMaps so later edits touch only the
         * builder.
         */
        public Builder(DeviceReplacementRequest original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.replacementDeviceId = original.getReplacementDeviceId();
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

        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public Builder addLinks(SerenityRel k, URI v) {
            this.links.put(k, v);
            return this;
        }

        public Builder addLinks(Map<SerenityRel, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(SerenityRel links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRel k, SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(Map<SerenityRel, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder removeEmbedded(SerenityRel embedded) {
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

        /**
         * <p>Sets the trash field.</p>
         * Indicates that the resource is in the trash.
         *
         * @param trash the trash field
         * @return This builder
         */
        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        /**
         * Leaving this unset makes build() throw, because the constructor rejects a null id.
         */
        public Builder replacementDeviceId(String replacementDeviceId) {
            this.replacementDeviceId = replacementDeviceId;
            return this;
        }

        /**
         * <p>The helper method for converting a Collection of SerenityLinks into a
         * Map of SerenityLinks with the Rel as the key.</p>
         *
         * @param links the List of SerenityLinks
         * @return This builder
         */
        public Builder links(Collection<SerenityLink> links) {
            // A null collection throws NullPointerException; existing links are cleared first, and
            // a repeated rel keeps the last href.
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        public DeviceReplacementRequest build() {
            // Links and limits become immutable snapshots, and ImmutableMap.copyOf throws
            // NullPointerException if a null key or value was put into them; embedded goes through
            // as the builder's own map.
            return new DeviceReplacementRequest(resourceType, lastModified, systemId, tenantId,  ImmutableMap.copyOf(links),
                    embedded, ImmutableMap.copyOf(limits), trash,
                    replacementDeviceId);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (! (other instanceof DeviceReplacementRequest)) {
            return false;
        }
        DeviceReplacementRequest that = (DeviceReplacementRequest) other;
        // The instanceof check lets subclass instances compare equal; hashCode mixes the
        // superclass hash with the same id so equal requests hash alike.
        return super.equals(that) &&
                Objects.equal(this.replacementDeviceId, that.replacementDeviceId);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), replacementDeviceId);
    }


    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Lists the id next to the superclass string under "super".
        return MoreObjects.toStringHelper(DeviceReplacementRequest.class)
                .add("replacementDeviceId", replacementDeviceId)
                .add("super", super.toString())
                .omitNullValues().toString();
    }

    /**
     * <p>A Builder for a DeviceReplacementRequest.</p>
     *
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * <p>Creates a builder for {@code DeviceReplacementRequest} instances,
     * with all fields initialized with the state of the given instance.</p>
     *
     * @return a DeviceReplacementRequest builder
     */
    public static Builder builder(DeviceReplacementRequest copy) {
        return new Builder(copy);
    }

    /**
     * Checks the id length against the bounds 0 and 1024 through SerenityPreconditions, passing
     * the field name and the BadRequest argument that decide how a violation is reported.
     */
    public void validate() {
        SerenityPreconditions.checkLength(replacementDeviceId, 0, 1024, Field.REPLACEMENT_DEVICE_ID,
                SerenityPreconditions.BadRequest);
    }
}
