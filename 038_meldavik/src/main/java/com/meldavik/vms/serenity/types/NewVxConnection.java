/*
 * Models a read-only resource that pairs a system host with a system name on top of the shared
 * resource fields (type, timestamps, ids, links, embedded resources, limits, trash flag). Jackson
 * builds instances through the annotated constructor, which hands the shared fields to the
 * superclass and rejects a null host or name. The getters carry the same property names, so
 * serialized output uses the names the constructor reads. The Builder collects values in mutable
 * maps and turns them into immutable copies only in build(). Length checks are not part of
 * construction and run only when validate() is called.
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
import com.meldavik.vms.util.network.Host;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.joda.time.DateTime;

public class NewVxConnection extends SerenityResource {


    /**
     * Single source for the JSON property names, used by the constructor annotations, the getters
     * and FieldEnum so the three cannot drift apart.
     */
    public static final class Field {
        public static final String SYSTEM_HOST = "system_host";
        public static final String SYSTEM_NAME = "system_name";
    }

    /**
     * Describes each field as its JSON name, Java type, getter and access mode; both fields here
     * are marked R.
     */
    public enum FieldEnum implements SerenityField<NewVxConnection> {
        SYSTEM_HOST(Field.SYSTEM_HOST, Host.class, NewVxConnection::getSystemHost, SerenityField.ReadWriteEnum.R),
        SYSTEM_NAME(Field.SYSTEM_NAME, String.class, NewVxConnection::getSystemName, SerenityField.ReadWriteEnum.R);
        private String name;
        private Class<?> type;
        private Function<NewVxConnection, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<NewVxConnection, Object> accessor, SerenityField.ReadWriteEnum rw) {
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
        public Function<NewVxConnection, Object> getAccessor() {
            return this.accessor;
        }
        public SerenityField.ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }

    /**
     * Link keys are resolved through BaseRel.util, because this resource declares no relation enum
     * of its own.
     */
    public static class RelDeserializer extends RelsDeserializer<BaseRel> {

        private static final long serialVersionUID = 1L;

        public RelDeserializer() {
            super(BaseRel.util);
        }
    }

    /**
     * Embedded-resource keys are resolved through the same BaseRel.util table as the links.
     */
    public static class EmbedRelDeserializer extends EmbedDeserializer<BaseRel> {

        private static final long serialVersionUID = 1L;

        public EmbedRelDeserializer() {
            super(BaseRel.util);
        }
    }
    


    /**
     * Both are final and, after construction, never null.
     */
    private final Host systemHost;
    private final String systemName;

    /**
     * Creates a NewVxConnection object.
    */
    @JsonCreator
    public NewVxConnection(
            @JsonProperty("_type") ResourceTypeEnum resourceType, 
            @JsonProperty("_last_modified") DateTime lastModified, 
            @JsonProperty("_system_id") String systemId, 
            @JsonProperty("_tenant_id") String tenantId, 
            @JsonDeserialize(using = NewVxConnection.RelDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRel, URI> links, 
                         @JsonDeserialize(using = NewVxConnection.EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded, 
                        @JsonProperty("_limits") ImmutableMap<String,SerenityResource> limits, 
                         @JsonProperty("_trash") Boolean trash, 
            @JsonProperty(Field.SYSTEM_HOST) Host systemHost, 
            @JsonProperty(Field.SYSTEM_NAME) String systemName)
        {
            // Java requires the superclass call to come first, so the null checks below run only
            // after the shared fields are set up.
            super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
            // A builder that sets systemName but not systemHost fails here with a
            // NullPointerException carrying the message "systemHost (Host) is a required field".
            Preconditions.checkNotNull(systemHost, "systemHost (Host) is a required field");
            this.systemHost = systemHost;
            Preconditions.checkNotNull(systemName, "systemName (String) is a required field");
            this.systemName = systemName;
    }

    /**
     * The annotation makes serialization use "system_host", the same key the constructor reads, so
     * an instance survives a JSON round trip.
     */
    @JsonProperty(Field.SYSTEM_HOST)
    public Host getSystemHost(
    ) {
        return systemHost;
    }

    @JsonProperty(Field.SYSTEM_NAME)
    public String getSystemName(
    ) {
        return systemName;
    }


    /**
     * Mutable staging area; nothing is checked until build() calls the constructor.
     */
    public static class Builder {

        /**
         * Defaults to NEW_VX_CONNECTION, so builder().build() only needs the host and the name to
         * be set.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_VX_CONNECTION;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRel, URI> links = new HashMap<>();
        private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
        private Map<String,SerenityResource> limits = new HashMap<>();
        private Boolean trash;

        private Host systemHost;
        private String systemName;


        public Builder() {}

        /**
         * The superclass getters return Optionals; orElse(null) turns an absent value back into
         * the null the constructor accepts, so a copy rebuilds an equal object.
         */
        public Builder(NewVxConnection original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            // Copies the entries into this builder's own HashMap, so later add or remove calls do
            // not touch the original's map.
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.systemHost = original.getSystemHost();
            this.systemName = original.getSystemName();
        }

        /**
         * Protected, so outside callers keep the default resource type.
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

        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public Builder addLinks(SerenityRel k, URI v) {
            this.links.put(k,v);
            return this;
        }

        /**
         * putAll overwrites keys that are already present; for example, adding {A→u2} to {A→u1}
         * leaves A→u2.
         */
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
            this.embedded.put(k,v);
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
            this.limits.put(k,v);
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
        
        public Builder systemHost(Host systemHost) {
            this.systemHost = systemHost;
            return this;
        }

        public Builder systemName(String systemName) {
            this.systemName = systemName;
            return this;
        }
        /**
         * Replaces rather than merges: existing links are cleared first. If two links share a rel,
         * the one later in the collection's iteration order wins.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        public NewVxConnection build() {
            // ImmutableMap.copyOf throws on a null key or value, so a null put into links or
            // limits fails here rather than when it was added.
            return new NewVxConnection(
                this.resourceType, 
                this.lastModified, 
                this.systemId, 
                this.tenantId, 
                ImmutableMap.copyOf(this.links), 
                this.embedded, 
                ImmutableMap.copyOf(this.limits), 
                this.trash, 
                this.systemHost, 
                this.systemName
            );
        }
    }

    /**
     * Instances are equal only if the superclass state and both fields match; any subclass
     * instance also passes the instanceof test.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof NewVxConnection == false) {
            return false;
        }
        NewVxConnection that = (NewVxConnection)other;
        return super.equals(that)
            && Objects.equal(this.systemHost, that.systemHost)
            && Objects.equal(this.systemName, that.systemName)
        ;
    }

    /**
     * Mixes in super.hashCode() so that objects equal under equals() also hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
            super.hashCode(),
            this.systemHost,
            this.systemName
        );
    }
    
    /**
     * omitNullValues has no effect on the two fields, since the constructor keeps them non-null.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(NewVxConnection.class)
            .add("systemHost", this.systemHost)
            .add("systemName", this.systemName)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts from a copy of an existing instance, so a changed variant can be built without
     * retyping every field.
     */
    public static Builder builder(NewVxConnection copy) {
        return new Builder(copy);
    }

    /**
     * Length limits on systemName (bounds 0 and 128) are checked only here; the constructor
     * rejects null alone, and systemHost is not checked by this method.
     */
    public void validate() {
        SerenityPreconditions.checkLength(this.systemName, 0, 128, Field.SYSTEM_NAME, SerenityPreconditions.BadRequest);
    }

}
