/*
 * Models a server-configuration resource that carries three optional port numbers (HTTP, HTTPS,
 * RTSP) on top of the shared SerenityResource fields, as an immutable value that Jackson builds
 * through the annotated constructor. FieldEnum pairs each JSON field name with its type, getter
 * and read/write mode, so generic code can read fields without naming them. Builder assembles or
 * copies instances and freezes links and limits into immutable maps at build time. The nested
 * Patch type carries partial updates: every setter records its JSON key in a patch-key set, so an
 * omitted port and a port explicitly set to null stay distinguishable.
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

public class ConfigServer extends SerenityResource {

    /**
     * JSON property names shared by the getters, the constructor parameters, FieldEnum and Patch,
     * so each name is spelled in one place.
     */
    public static final class Field {
        public static final String HTTP_PORT = "http_port";
        public static final String HTTPS_PORT = "https_port";
        public static final String RTSP_PORT = "rtsp_port";
    }

    /**
     * Each constant's accessor is the getter itself, so applying it yields the Optional<Integer>
     * that the getter returns, not a bare Integer. All three fields are marked read-write.
     */
    public enum FieldEnum implements SerenityField<ConfigServer> {
        HTTP_PORT(
            Field.HTTP_PORT,
            Integer.class,
            ConfigServer::getHttpPort,
            ReadWriteEnum.RW
        ),
        HTTPS_PORT(
            Field.HTTPS_PORT,
            Integer.class,
            ConfigServer::getHttpsPort,
            ReadWriteEnum.RW
        ),
        RTSP_PORT(
            Field.RTSP_PORT,
            Integer.class,
            ConfigServer::getRtspPort,
            ReadWriteEnum.RW
        )
        ;

        /**
         * Assigned only by the enum constructor; no setters exist, so each constant's metadata is
         * fixed once the enum is loaded.
         */
        private String name;
        private Class<?> type;
        private Function<ConfigServer, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(
            String name,
            Class<?> type,
            Function<ConfigServer, Object> accessor,
            ReadWriteEnum rw
        ) {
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
        public Function<ConfigServer, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /* non-secondary fields */
    private final Integer httpPort;
    private final Integer httpsPort;
    private final Integer rtspPort;

    /* Getters */

    @JsonProperty(Field.HTTP_PORT)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getHttpPort() {
        // Null becomes Optional.empty(), and JsonInclude NON_EMPTY asks Jackson to leave the
        // property out when the Optional is empty, so an absent port is omitted rather than
        // written as null.
        return Optional.ofNullable(httpPort);
    }

    @JsonProperty(Field.HTTPS_PORT)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getHttpsPort() {
        return Optional.ofNullable(httpsPort);
    }

    @JsonProperty(Field.RTSP_PORT)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getRtspPort() {
        return Optional.ofNullable(rtspPort);
    }


    /* Constructor is JsonCreator for deserialization */
    
    @JsonCreator
    @SuppressWarnings("PMD.ExcessiveParameterList")
    public ConfigServer(
        @JsonProperty("_type")
        ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified")
        DateTime lastModified,
        @JsonProperty("_system_id")
        String systemId,
        @JsonProperty("_links")
        @JsonDeserialize(using = LinksDeserializer.class) ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded")
        Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits")
        ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash")
        Boolean trash,
        @JsonProperty(Field.HTTP_PORT)
        Integer httpPort,
        @JsonProperty(Field.HTTPS_PORT)
        Integer httpsPort,
        @JsonProperty(Field.RTSP_PORT)
        Integer rtspPort
    ) {
        // The seven underscore-prefixed metadata properties go to SerenityResource, and only the
        // ports are held here. Any property missing from the JSON reaches this constructor as
        // null.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
        this.rtspPort = rtspPort;
    }

    /**
     * Patch is used for submitting partial updates. Because of that, it needs
     * support for determining when a value is or isn't set. As such, the
     * value object construction model isn't tenable. This class will be used
     * for serialization and deserialization, but it is a distinct entity to
     * ConfigServer.
     * @see SerenityPatch
     */
    @SuppressWarnings("PMD.LinguisticNaming")
    public static class Patch extends SerenityPatch {
        /**
         * Plain mutable fields. A null here may mean either never set or explicitly cleared; only
         * the patch-key set tells these two cases apart.
         */
        private Integer httpPort;
        private Integer httpsPort;
        private Integer rtspPort;

        @JsonCreator
        protected Patch() {
            // Jackson starts from an empty key set and then calls the annotated setters for each
            // property present. For example, reading {"http_port": null} leaves the keys as
            // exactly {http_port} with httpPort null.
            super(new HashSet<>());
        }

        public Patch(
            Set<String> patchKeys,
            Integer httpPort,
            Integer httpsPort,
            Integer rtspPort
        ) {
            // The key set is taken as given and is not checked against the values, so a value
            // whose key is absent is carried but not marked as set.
            super(patchKeys);
            this.httpPort = httpPort;
            this.httpsPort = httpsPort;
            this.rtspPort = rtspPort;
        }

        @JsonProperty(Field.HTTP_PORT)
        public Patch setHttpPort(Integer httpPort) {
            // The key is added even when the value is null, which is how a patch asks for a field
            // to be cleared.
            addKey(Field.HTTP_PORT);
            this.httpPort = httpPort;
            return this;
        }

        @JsonProperty(Field.HTTPS_PORT)
        public Patch setHttpsPort(Integer httpsPort) {
            addKey(Field.HTTPS_PORT);
            this.httpsPort = httpsPort;
            return this;
        }

        @JsonProperty(Field.RTSP_PORT)
        public Patch setRtspPort(Integer rtspPort) {
            addKey(Field.RTSP_PORT);
            this.rtspPort = rtspPort;
            return this;
        }

        public boolean isHttpPortSet() {
            return isSet(Field.HTTP_PORT);
        }

        public OptionallySet<Integer> getHttpPort() {
            // Pairs the stored value with its set flag, so a caller can tell an explicit null from
            // an omitted field.
            return OptionallySet.of(httpPort, isSet(Field.HTTP_PORT));
        }

        public boolean isHttpsPortSet() {
            return isSet(Field.HTTPS_PORT);
        }

        public OptionallySet<Integer> getHttpsPort() {
            return OptionallySet.of(httpsPort, isSet(Field.HTTPS_PORT));
        }

        public boolean isRtspPortSet() {
            return isSet(Field.RTSP_PORT);
        }

        public OptionallySet<Integer> getRtspPort() {
            return OptionallySet.of(rtspPort, isSet(Field.RTSP_PORT));
        }

        public static class Builder {
            private Set<String> patchKeys = new HashSet<>();
            private Integer httpPort;
            private Integer httpsPort;
            private Integer rtspPort;

            public Builder() {

            }

            public Builder(Patch original) {
                // Copies keys straight from the original and then unwraps the values. The field
                // setters are not used here, so no keys are added beyond the original's.
                addPatchKeys(original.getPatchKeys());
                this.httpPort = original.getHttpPort().orElse(null);
                this.httpsPort = original.getHttpsPort().orElse(null);
                this.rtspPort = original.getRtspPort().orElse(null);
            }

            /**
             * Lets a key be marked as set without changing its value, for example to send a
             * still-null field as an explicit null.
             */
            public Builder addPatchKeys(String patchKey) {
                this.patchKeys.add(patchKey);
                return this;
            }

            public Builder addPatchKeys(Collection<String> patchKeys) {
                this.patchKeys.addAll(patchKeys);
                return this;
            }

            /**
             * Removing a key keeps the stored value but leaves that field unmarked in the built
             * patch.
             */
            public Builder removePatchKeys(String patchKey) {
                this.patchKeys.remove(patchKey);
                return this;
            }

            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            public Builder httpPort(Integer httpPort) {
                // Like Patch's own setters, this marks the key as set even for a null value.
                addPatchKeys(Field.HTTP_PORT);
                this.httpPort = httpPort;
                return this;
            }

            public Builder httpsPort(Integer httpsPort) {
                addPatchKeys(Field.HTTPS_PORT);
                this.httpsPort = httpsPort;
                return this;
            }

            public Builder rtspPort(Integer rtspPort) {
                addPatchKeys(Field.RTSP_PORT);
                this.rtspPort = rtspPort;
                return this;
            }

            public Patch build() {
                // The built patch has whatever keys are present at this moment, whichever values
                // were assigned.
                return new Patch(
                    patchKeys,
                    httpPort,
                    httpsPort,
                    rtspPort
                );
            }
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            // instanceof also admits subclasses of Patch. The base comparison runs before the
            // three ports are compared.
            if (!(other instanceof Patch)) {
                return false;
            }
            Patch that = (Patch) other;
            return super.equals(that) && Objects.equal(this.httpPort, that.httpPort) && Objects.equal(
                this.httpsPort, that.httpsPort) && Objects.equal(this.rtspPort, that.rtspPort);
        }

        @Override
        public int hashCode() {
            // Combines the base hash with the same three ports that equals compares, keeping the
            // two methods consistent.
            return Objects.hashCode(super.hashCode(), httpPort, httpsPort, rtspPort);
        }

        @Override
        public String toString() {
            // omitNullValues drops null ports, so a patch with no port values prints only its base
            // part.
            return MoreObjects.toStringHelper(Patch.class)
                .add("httpPort", httpPort)
                .add("httpsPort", httpsPort)
                .add("rtspPort", rtspPort)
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
            // Reports all three name/value pairs, nulls included, to the consumer supplied by
            // SerenityPatch.
            out.accept(Field.HTTP_PORT, httpPort);
            out.accept(Field.HTTPS_PORT, httpsPort);
            out.accept(Field.RTSP_PORT, rtspPort);
        }

        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            // Catches JSON properties that have no matching setter. The key is recorded as set,
            // but the value is not kept, so it is never passed on by serializeHelper.
            addKey(key);
        }
    }

    /* defaults and convenience methods */
    public static class Builder {
        /**
         * Defaults to CONFIG_SERVER. Its setter is protected, so it can only be changed from
         * subclasses or this package.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.CONFIG_SERVER;
        private DateTime lastModified;
        private String systemId;
        /**
         * Mutable working maps. build copies links and limits with ImmutableMap.copyOf, which
         * throws NullPointerException on any null key or value put here.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Integer httpPort;
        private Integer httpsPort;
        private Integer rtspPort;
        
        public Builder() {
        }

        public Builder(ConfigServer original) {
            // Unwraps each Optional getter back into a nullable value. The original's map contents
            // are merged into this builder's still-empty maps.
            resourceType = original.getResourceType();
            lastModified = original.getLastModified().orElse(null);
            systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash = original.isTrash().orElse(null);
            httpPort = original.getHttpPort().orElse(null);
            httpsPort = original.getHttpsPort().orElse(null);
            rtspPort = original.getRtspPort().orElse(null);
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
            // put replaces any URI already held for the same relation.
            links.put(k, v);
            return this;
        }
        
        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(SerenityRelationEnum links) {
            // Removes the entry for the given relation; an absent relation leaves the map
            // unchanged.
            this.links.remove(links);
            return this;
        }
        
        public Builder clearLinks() {
            links.clear();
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
            embedded.clear();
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
            // Removes the limit stored under this name, if there is one.
            this.limits.remove(limits);
            return this;
        }
        
        public Builder clearLimits() {
            limits.clear();
            return this;
        }
        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }
        public Builder httpPort(Integer httpPort) {
            // Unlike Patch.Builder, this keeps no record of which fields were assigned; a null
            // simply means absent.
            this.httpPort = httpPort;
            return this;
        }
        public Builder httpsPort(Integer httpsPort) {
            this.httpsPort = httpsPort;
            return this;
        }
        public Builder rtspPort(Integer rtspPort) {
            this.rtspPort = rtspPort;
            return this;
        }

        public Builder links(Collection<SerenityLink> links) {
            // Replaces all current links. A null collection fails at checkNotNull before anything
            // is cleared, and when two links share a relation, the one later in iteration order
            // wins.
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach((SerenityLink link) -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }
        
        public ConfigServer build() {
            // Links and limits are copied into ImmutableMaps here, so later changes to this
            // builder do not reach the built instance's copies.
            return new ConfigServer(
                resourceType,
                lastModified,
                systemId,
                ImmutableMap.copyOf(links),
                embedded,
                ImmutableMap.copyOf(limits),
                trash,
                httpPort,
                httpsPort,
                rtspPort
            );
        }
    }
    
    @Override
    public boolean equals(Object other) {
        // Same shape as Patch.equals: an identity shortcut, subclasses accepted by instanceof,
        // then the base fields followed by the three ports.
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConfigServer)) {
            return false;
        }
        ConfigServer that = (ConfigServer) other;
        return super.equals(that) && Objects.equal(this.httpPort, that.httpPort) && Objects.equal(
            this.httpsPort, that.httpsPort) && Objects.equal(this.rtspPort, that.rtspPort);
    }
    
    @Override
    public int hashCode() {
        // Mixes the base hash with the three ports, matching the fields that equals compares.
        return Objects.hashCode(super.hashCode(), httpPort, httpsPort, rtspPort);
    }
    
    @Override
    public String toString() {
        // Null ports are left out, so a resource with no ports set prints only its base fields.
        return MoreObjects.toStringHelper(ConfigServer.class)
            .add("httpPort", httpPort)
            .add("httpsPort", httpsPort)
            .add("rtspPort", rtspPort)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }
    
    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ConfigServer copy) {
        // Starts a builder seeded from an existing instance. This is the way to derive a changed
        // copy, since ConfigServer itself has no setters.
        return new Builder(copy);
    }

}
