/*
 * Models a data source resource as an immutable value that Jackson builds from JSON through the
 * annotated constructor and writes back out through the annotated getters. Seven fields are
 * required and the others are exposed as Optional. Changes go the other way through Patch, which
 * records in a key set each field a client named, so an explicit null can be told from an absent
 * field, and which validate() checks. The two Builders are the mutable routes to each type: they
 * start empty or from a copy, collect values through chained setters, and pass everything to a
 * constructor in build(). Rel, the two deserializers, Field and FieldEnum describe this type's
 * relation names, JSON keys and per-field accessors through shared interfaces.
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
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.EmbedDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.RelsDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.serialization.EnumUtil;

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

public class DataSource extends SerenityResource {

    /**
     * The relations of a data source, besides the shared ones (self, edit ...).
     */
    public enum Rel implements SerenityRel {
        /**
         * The only constant: a READ relation leading to a RESOURCE_RELS resource, identified by
         * the path-like string that toString returns.
         */
        VIDEO_RELS("/meldavik/rel/video_rels", ResourceTypeEnum.RESOURCE_RELS, CrudOperationEnum.READ);

        /**
         * Lookup table built once over all constants and shared by fromString and both
         * deserializers below, so all of them resolve relation strings the same way.
         */
        static final EnumUtil<Rel> util = new EnumUtil<>(values());

        private final String rel;
        private final ResourceTypeEnum relType;
        private final CrudOperationEnum crud;

        Rel(String rel, ResourceTypeEnum relType, CrudOperationEnum crud) {
            this.rel = rel;
            this.relType = relType;
            this.crud = crud;
        }

        /**
         * Gives the relation string itself, not the constant name, so any string conversion of a
         * Rel yields the path form.
         */
        @Override
        public String toString() {
            return rel;
        }

        /**
         * Exposes the target resource type through the SerenityRel interface, so code holding only
         * a SerenityRel can still learn it.
         */
        @Override
        public ResourceTypeEnum getRelationResourceType() {
            return relType;
        }

        @Override
        public CrudOperationEnum getCrudOperationEnum() {
            return crud;
        }

        /**
         * Resolves through the same table the deserializers use, so a string accepted here is
         * resolved identically when reading JSON.
         */
        public static Optional<Rel> fromString(String value) {
            return util.toEnum(value);
        }
    }

    /**
     * Reads "_links" by this resource's own relations first, then the shared ones.
     */
    public static class RelDeserializer extends RelsDeserializer<Rel> {
        private static final long serialVersionUID = 1L;

        public RelDeserializer() {
            super(Rel.util);
        }
    }

    /**
     * Counterpart of RelDeserializer for the "_embedded" map, keyed by the same Rel table.
     */
    public static class EmbedRelDeserializer extends EmbedDeserializer<Rel> {
        private static final long serialVersionUID = 1L;

        public EmbedRelDeserializer() {
            super(Rel.util);
        }
    }

    /**
     * The nullable fields here are returned wrapped in Optional; dataInterfaces, id, ip, live,
     * recorded, state and type are checked non-null in the constructor and returned bare.
     */
    private final Boolean capturing;
    private final ImmutableList<DataInterface> dataInterfaces;
    private final Boolean enabled;
    private final String id;
    private final Integer index;
    private final Ip ip;
    private final Boolean live;
    private final Boolean manualRecording;
    private final String name;
    private final Integer number;
    private final Boolean recorded;
    private final Boolean recording;
    private final DeviceStateEnum state;
    private final DataSourceTypeEnum type;
    private final ImmutableList<DataSourceCapabilityEnum> capabilities;
    private final ImmutableList<LinkedPtzInfo> linkedPtzInfo;
    private final Integer retentionLimit;
    private final String encoding;
    private final URI endpoint;

    /** Builder for managing patches to the resource. */
    public static class Patch extends SerenityPatch {
        /**
         * Values a client may change; each means something only together with its key in the patch
         * key set, since a null here can stand for either "cleared" or "not sent".
         */
        private Boolean enabled;
        private String name;
        private Integer number;
        private Integer retentionLimit;

        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }
    
        /**
         * Used by Builder.build(); the caller decides which keys count as set, independently of
         * which values are non-null.
         */
        public Patch(Set<String> patchKeys, Boolean enabled, String name, Integer number, Integer retentionLimit) {
            super(patchKeys);
            this.enabled = enabled;
            this.name = name;
            this.number = number;
            this.retentionLimit = retentionLimit;
        }

        /**
         * Recording the key before storing the value is what lets a JSON null count as a
         * deliberate clear: the key is present though the value is null. The other three setters
         * follow the same pattern.
         */
        @JsonProperty("enabled")
        public Patch setEnabled(Boolean enabled) {
            addKey("enabled");
            this.enabled = enabled;
            return this;
        }

        @JsonProperty("name")
        public Patch setName(String name) {
            addKey("name");
            this.name = name;
            return this;
        }

        @JsonProperty("number")
        public Patch setNumber(Integer number) {
            addKey("number");
            this.number = number;
            return this;
        }

        @JsonProperty("retention_limit")
        public Patch setRetentionLimit(Integer retentionLimit) {
            addKey("retention_limit");
            this.retentionLimit = retentionLimit;
            return this;
        }

        /**
         * Depends only on the key, so it is true for a field explicitly set to null.
         */
        public boolean isEnabledSet() {
            return isSet("enabled");
        }

        /**
         * Pairs the stored value with whether its key was recorded, so callers can tell "set to
         * null" from "not sent"; the other three getters work the same way.
         */
        public OptionallySet<Boolean> isEnabled() {
            return OptionallySet.of(enabled, isSet("enabled"));
        }

        public boolean isNameSet() {
            return isSet("name");
        }

        public OptionallySet<String> getName() {
            return OptionallySet.of(name, isSet("name"));
        }
        
        public boolean isNumberSet() {
            return isSet("number");
        }

        public OptionallySet<Integer> getNumber() {
            return OptionallySet.of(number, isSet("number"));
        }

        public boolean isRetentionLimitSet() {
            return isSet("retention_limit");
        }

        public OptionallySet<Integer> getRetentionLimit() {
            return OptionallySet.of(retentionLimit, isSet("retention_limit"));
        }


        /**
         * Mutable helper that collects keys and values before creating a Patch; its field setters
         * record keys the same way the Patch setters do.
         */
        public static class Builder {
            private Set<String> patchKeys = new HashSet<>();

            private Boolean enabled;
            private String name;
            private Integer number;
            private Integer retentionLimit;

            public Builder() {}

            /**
             * Copies the original's keys separately from its values, so a field that was set to
             * null stays marked as set; orElse(null) only unwraps the value.
             */
            public Builder(Patch original) {
                addPatchKeys(original.getPatchKeys());
                this.enabled = original.isEnabled().orElse(null);
                this.name = original.getName().orElse(null);
                this.number = original.getNumber().orElse(null);
                this.retentionLimit = original.getRetentionLimit().orElse(null);
            }

            /**
             * Adds a key without touching any value; adding, say, "name" with no name given marks
             * name as set to null in the built Patch.
             */
            public Builder addPatchKeys(String patchKeys) {
                this.patchKeys.add(patchKeys);
                return this;
            }

            public Builder addPatchKeys(Collection<String> patchKeys) {
                this.patchKeys.addAll(patchKeys);
                return this;
            }

            /**
             * Removes only the key; the stored value stays in the builder and is still passed to
             * the Patch, where isSet for that key then reports false.
             */
            public Builder removePatchKeys(String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            public Builder clearPatchKeys() {
                patchKeys.clear();
                return this;
            }

            /**
             * The recorded key is the JSON name, not the Java name, so retentionLimit below
             * records "retention_limit".
             */
            public Builder enabled(Boolean enabled) {
                addPatchKeys("enabled");
                this.enabled = enabled;
                return this;
            }

            public Builder name(String name) {
                addPatchKeys("name");
                this.name = name;
                return this;
            }

            public Builder number(Integer number) {
                addPatchKeys("number");
                this.number = number;
                return this;
            }

            public Builder retentionLimit(Integer retentionLimit) {
                addPatchKeys("retention_limit");
                this.retentionLimit = retentionLimit;
                return this;
            }

            /**
             * Builds an instance of {@link DataSource.Patch} using the data provided.
             *
             * @return the instance of {@link DataSource.Patch}
             */
            public Patch build() {
                // No validation happens here; a name over the limit is refused only when
                // validate() is called on the result.
                return new Patch(patchKeys, enabled, name, number, retentionLimit);
            }
        }

        /**
         * @see Object#equals(Object)
         */
        @Override
        public boolean equals(Object other) {
            // Identity short-circuits; any non-Patch, null included, is unequal; otherwise the
            // superclass comparison and all four values must match.
            if (this == other) {
                return true;
            } else if (!(other instanceof Patch)) {
                return false;
            }
            Patch that = (Patch) other;
            return super.equals(that)
                    && Objects.equal(this.enabled, that.enabled)
                    && Objects.equal(this.name, that.name)
                    && Objects.equal(this.number, that.number)
                    && Objects.equal(this.retentionLimit, that.retentionLimit);
        }

        /**
         * @see Object#hashCode()
         */
        @Override
        public int hashCode() {
            // Hashes the same members equals compares, keeping equal patches at equal hash codes.
            return Objects.hashCode(
                    super.hashCode(),
                    enabled,
                    name,
                    number,
                    retentionLimit);
        }

        /**
         * @see Object#toString()
         */
        @Override
        public String toString() {
            // omitNullValues drops unset and null-valued fields alike, so the printed form cannot
            // show a field cleared to null.
            return MoreObjects.toStringHelper(Patch.class)
                    .add("enabled", enabled)
                    .add("name", name)
                    .add("number", number)
                    .add("retentionLimit", retentionLimit)
                    .add("super", super.toString()) // superclass fields
                    .omitNullValues()
                    .toString();
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Starts a builder pre-filled from copy, keys included, for deriving a changed patch.
         */
        public static Builder builder(Patch copy) {
            return new Builder(copy);
        }

        /**
         * Refuses, with INVALID_VALUE on the field, a name longer than 64 characters or a negative
         * retention limit.
         */
        public void validate() {
            // Each check gets the JSON field name and a thrower tagged with INVALID_VALUE and that
            // same name, so the error points at the offending key.
            SerenityPreconditions.checkLength(name, 0, 64, "name", SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "name"));
            // Only a lower bound of 0 is given for retention_limit; no upper bound is enforced
            // here.
            SerenityPreconditions.checkValueInRange(retentionLimit, 0L, "retention_limit", SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "retention_limit"));
        }

        /**
         * Passes every field with its JSON name to out, in declaration order, whether or not its
         * key was set and including nulls.
         */
        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept("enabled", enabled);
            out.accept("name", name);
            out.accept("number", number);
            out.accept("retention_limit", retentionLimit);
        }

        /**
         * Jackson sends here any body key that has no matching setter; the key is recorded so it
         * shows among the patch keys, while its value is dropped.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            // Capture the name of unknown attributes
            addKey(key);
        }
    }

    /**
     * Jackson builds instances through this constructor, mapping each JSON key to its parameter,
     * and Builder.build() calls it too. The superclass takes the seven underscore-prefixed
     * envelope fields; of the rest, a null in any required field throws NullPointerException with
     * a message naming that field, and every other value is stored as given, nulls included.
     */
    @JsonCreator
    public DataSource (
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = RelDeserializer.class)
            @JsonProperty("_links") ImmutableMap<SerenityRel, URI> links,
            @JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty("capturing") Boolean capturing,
            @JsonProperty("data_interfaces") ImmutableList<DataInterface> dataInterfaces,
            @JsonProperty("enabled") Boolean enabled,
            @JsonProperty("id") String id,
            @JsonProperty("index") Integer index,
            @JsonProperty("ip") Ip ip,
            @JsonProperty("live") Boolean live,
            @JsonProperty("manual_recording") Boolean manualRecording,
            @JsonProperty("name") String name,
            @JsonProperty("number") Integer number,
            @JsonProperty("recorded") Boolean recorded,
            @JsonProperty("recording") Boolean recording,
            @JsonProperty("state") DeviceStateEnum state,
            @JsonProperty("type") DataSourceTypeEnum type,
            @JsonProperty("capabilities") ImmutableList<DataSourceCapabilityEnum> capabilities,
            @JsonProperty("linked_ptz_info") ImmutableList<LinkedPtzInfo> linkedPtzInfo,
            @JsonProperty("retention_limit") Integer retentionLimit,
            @JsonProperty("encoding") String encoding,
            @JsonProperty("endpoint") URI endpoint) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.capturing = capturing;
        // Each required field is checked just before it is stored, so the first missing one in
        // declaration order is reported; with both id and ip null, the message names id.
        Preconditions.checkNotNull(dataInterfaces, "dataInterfaces (ImmutableList<DataInterface>) is a required field");
        this.dataInterfaces = dataInterfaces;
        this.enabled = enabled;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        this.index = index;
        Preconditions.checkNotNull(ip, "ip (Ip) is a required field");
        this.ip = ip;
        Preconditions.checkNotNull(live, "live (Boolean) is a required field");
        this.live = live;
        this.manualRecording = manualRecording;
        this.name = name;
        this.number = number;
        Preconditions.checkNotNull(recorded, "recorded (Boolean) is a required field");
        this.recorded = recorded;
        this.recording = recording;
        Preconditions.checkNotNull(state, "state (DeviceStateEnum) is a required field");
        this.state = state;
        Preconditions.checkNotNull(type, "type (DataSourceTypeEnum) is a required field");
        this.type = type;
        this.capabilities = capabilities;
        this.linkedPtzInfo = linkedPtzInfo;
        this.retentionLimit = retentionLimit;
        this.encoding = encoding;
        this.endpoint = endpoint;
    }

    /**
     * With NON_EMPTY an absent Optional is left out of the serialized JSON, so a null capturing
     * produces no "capturing" key; the other Optional getters behave the same.
     */
    @JsonProperty("capturing")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isCapturing() {
        return Optional.ofNullable(capturing);
    }

    /**
     * Never null, as the constructor rejects null; it can be an empty list, which Builder.build()
     * produces when no interface was added.
     */
    @JsonProperty("data_interfaces")
    public ImmutableList<DataInterface> getDataInterfaces() {
        return dataInterfaces;
    }

    @JsonProperty("enabled")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isEnabled() {
        return Optional.ofNullable(enabled);
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("index")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getIndex() {
        return Optional.ofNullable(index);
    }

    @JsonProperty("ip")
    public Ip getIp() {
        return ip;
    }

    /**
     * Returns the Boolean itself rather than Optional because the constructor rejects null for it;
     * the same holds for isRecorded.
     */
    @JsonProperty("live")
    public Boolean isLive() {
        return live;
    }

    @JsonProperty("manual_recording")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isManualRecording() {
        return Optional.ofNullable(manualRecording);
    }

    @JsonProperty("name")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        // Not length-checked here; the 64-character limit is applied only by Patch.validate().
        return Optional.ofNullable(name);
    }

    @JsonProperty("number")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getNumber() {
        return Optional.ofNullable(number);
    }

    @JsonProperty("recorded")
    public Boolean isRecorded() {
        return recorded;
    }

    @JsonProperty("recording")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isRecording() {
        return Optional.ofNullable(recording);
    }

    @JsonProperty("state")
    public DeviceStateEnum getState() {
        return state;
    }

    @JsonProperty("type")
    public DataSourceTypeEnum getType() {
        return type;
    }

    /**
     * What the camera behind a video source can do (pan, tilt, zoom ...); given only to callers
     * who may drive its PTZ controller.
     */
    @JsonProperty("capabilities")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<DataSourceCapabilityEnum>> getCapabilities() {
        return Optional.ofNullable(capabilities);
    }

    /**
     * The PTZ cameras this source's camera can point at what it sees.
     */
    @JsonProperty("linked_ptz_info")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<LinkedPtzInfo>> getLinkedPtzInfo() {
        return Optional.ofNullable(linkedPtzInfo);
    }

    /**
     * Hours recordings of this source are kept; 0 means no limit of its own.
     */
    @JsonProperty("retention_limit")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getRetentionLimit() {
        return Optional.ofNullable(retentionLimit);
    }

    /**
     * The media type of the stream, e.g. "video/H264".
     */
    @JsonProperty("encoding")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getEncoding() {
        return Optional.ofNullable(encoding);
    }

    /**
     * Where the source is streamed from at the device.
     */
    @JsonProperty("endpoint")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<URI> getEndpoint() {
        return Optional.ofNullable(endpoint);
    }

    /** Builder for managing manipulations to the resource. */
    public static class Builder {
        /**
         * Fields mirror the constructor parameters; links, limits and dataInterfaces are mutable
         * here and turned into immutable copies by build().
         */
        private ResourceTypeEnum resourceType;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRel, URI> links;
        private Map<SerenityRel, SerenityResource> embedded;
        private Map<String, SerenityResource> limits;
        private Boolean trash;
        private Boolean capturing;
        private List<DataInterface> dataInterfaces;
        private Boolean enabled;
        private String id;
        private Integer index;
        private Ip ip;
        private Boolean live;
        private Boolean manualRecording;
        private String name;
        private Integer number;
        private Boolean recorded;
        private Boolean recording;
        private DeviceStateEnum state;
        private DataSourceTypeEnum type;
        private ImmutableList<DataSourceCapabilityEnum> capabilities;
        private ImmutableList<LinkedPtzInfo> linkedPtzInfo;
        private Integer retentionLimit;
        private String encoding;
        private URI endpoint;

        /**
         * Defaults resourceType to DATA_SOURCE so a fresh builder yields this type without the
         * caller setting it; all scalar fields start null.
         */
        public Builder() {
            // Initialize the maps so we don't need to check for null when adding elements
            links = new HashMap<>();
            embedded = new HashMap<>();
            limits = new HashMap<>();
            dataInterfaces = new ArrayList<>();
            resourceType = ResourceTypeEnum.DATA_SOURCE;
        }

        /**
         * Copies every field of original: Optional getters are unwrapped with orElse(null) so
         * absent values stay null, and collections are merged into the builder's own.
         */
        public Builder(DataSource original) {
            // Must run first: without it links, embedded, limits and dataInterfaces would be null
            // and the add calls below would throw.
            this();
            // Replaces the DATA_SOURCE default with the original's own resource type.
            resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.capturing = original.isCapturing().orElse(null);
            addDataInterfaces(original.getDataInterfaces());
            this.enabled = original.isEnabled().orElse(null);
            // Required fields are read directly, since their getters return bare values.
            this.id = original.getId();
            this.index = original.getIndex().orElse(null);
            this.ip = original.getIp();
            this.live = original.isLive();
            this.manualRecording = original.isManualRecording().orElse(null);
            this.name = original.getName().orElse(null);
            this.number = original.getNumber().orElse(null);
            this.recorded = original.isRecorded();
            this.recording = original.isRecording().orElse(null);
            this.state = original.getState();
            this.type = original.getType();
            // These lists are shared with the original rather than copied; they are ImmutableList,
            // so neither side can change the other.
            this.capabilities = original.getCapabilities().orElse(null);
            this.linkedPtzInfo = original.getLinkedPtzInfo().orElse(null);
            this.retentionLimit = original.getRetentionLimit().orElse(null);
            this.encoding = original.getEncoding().orElse(null);
            this.endpoint = original.getEndpoint().orElse(null);
        }

        /**
         * Protected, unlike the other setters, so only code in this package or a subclass can
         * change the resource type.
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
         * Adding under an existing rel replaces the earlier URI, as with any Map.put; removing an
         * absent rel does nothing.
         */
        public Builder addLinks(SerenityRel k, URI v) { links.put(k, v); return this; }
        public Builder addLinks(Map<? extends SerenityRel, URI> links) { this.links.putAll(links); return this; }
        public Builder removeLinks(SerenityRel links) { this.links.remove(links); return this; }
        public Builder clearLinks() { links.clear(); return this; }

        public Builder addEmbedded(SerenityRel k, SerenityResource v) { embedded.put(k, v); return this; }
        public Builder addEmbedded(Map<? extends SerenityRel, ? extends SerenityResource> embedded) { this.embedded.putAll(embedded); return this; }
        public Builder removeEmbedded(SerenityRel embedded) { this.embedded.remove(embedded); return this; }
        public Builder clearEmbedded() { embedded.clear(); return this; }

        public Builder addLimits(String k, SerenityResource v) { limits.put(k, v); return this; }
        public Builder addLimits(Map<String, SerenityResource> limits) { this.limits.putAll(limits); return this; }
        public Builder removeLimits(String limits) { this.limits.remove(limits); return this; }
        public Builder clearLimits() { limits.clear(); return this; }

        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder capturing(Boolean capturing) {
            this.capturing = capturing;
            return this;
        }

        /**
         * A list keeps insertion order and allows duplicates; remove drops only the first equal
         * element.
         */
        public Builder addDataInterfaces(DataInterface dataInterfaces) { this.dataInterfaces.add(dataInterfaces); return this; }
        public Builder addDataInterfaces(Collection<DataInterface> dataInterfaces) { this.dataInterfaces.addAll(dataInterfaces); return this; }
        public Builder removeDataInterfaces(DataInterface dataInterfaces) { this.dataInterfaces.remove(dataInterfaces); return this; }
        public Builder clearDataInterfaces() { this.dataInterfaces.clear(); return this; }

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * No check here; a null id, ip, live, recorded, state or type is caught only when build()
         * calls the constructor.
         */
        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder index(Integer index) {
            this.index = index;
            return this;
        }

        public Builder ip(Ip ip) {
            this.ip = ip;
            return this;
        }

        public Builder live(Boolean live) {
            this.live = live;
            return this;
        }

        public Builder manualRecording(Boolean manualRecording) {
            this.manualRecording = manualRecording;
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

        public Builder recorded(Boolean recorded) {
            this.recorded = recorded;
            return this;
        }

        public Builder recording(Boolean recording) {
            this.recording = recording;
            return this;
        }

        public Builder state(DeviceStateEnum state) {
            this.state = state;
            return this;
        }

        public Builder type(DataSourceTypeEnum type) {
            this.type = type;
            return this;
        }

        /**
         * Takes already-immutable lists and stores them as given, unlike dataInterfaces, which is
         * accumulated and copied.
         */
        public Builder capabilities(ImmutableList<DataSourceCapabilityEnum> capabilities) {
            this.capabilities = capabilities;
            return this;
        }

        public Builder linkedPtzInfo(ImmutableList<LinkedPtzInfo> linkedPtzInfo) {
            this.linkedPtzInfo = linkedPtzInfo;
            return this;
        }

        public Builder retentionLimit(Integer retentionLimit) {
            this.retentionLimit = retentionLimit;
            return this;
        }

        public Builder encoding(String encoding) {
            this.encoding = encoding;
            return this;
        }

        public Builder endpoint(URI endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        /**
         * Replaces rather than merges: existing links are cleared, then each link's rel maps to
         * its href, so if two links share a rel the later one wins. A null collection throws
         * before anything is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link-> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * Builds an instance of {@link DataSource}
         * using the data provided.
         *
         * @return the instance of {@link DataSource}
         */
        public DataSource build() {
            // links, limits and dataInterfaces are copied into Guava immutable collections, which
            // throw NullPointerException on any null key, value or element; embedded, capabilities
            // and linkedPtzInfo are passed as they are. A missing required field then fails in the
            // constructor, so build() either returns a complete instance or throws.
            return new DataSource(resourceType,
                    lastModified,
                    systemId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    capturing,
                    ImmutableList.copyOf(dataInterfaces),
                    enabled,
                    id,
                    index,
                    ip,
                    live,
                    manualRecording,
                    name,
                    number,
                    recorded,
                    recording,
                    state,
                    type,
                    capabilities,
                    linkedPtzInfo,
                    retentionLimit,
                    encoding,
                    endpoint);
        }
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object other) {
        // Compares superclass state first, then every field of this class; fields null on both
        // sides count as equal through Objects.equal.
        if (this == other) {
            return true;
        } else if (!(other instanceof DataSource)) {
            return false;
        }
        DataSource that = (DataSource) other;
        return super.equals(that)
                && Objects.equal(this.capturing, that.capturing)
                && Objects.equal(this.dataInterfaces, that.dataInterfaces)
                && Objects.equal(this.enabled, that.enabled)
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.index, that.index)
                && Objects.equal(this.ip, that.ip)
                && Objects.equal(this.live, that.live)
                && Objects.equal(this.manualRecording, that.manualRecording)
                && Objects.equal(this.name, that.name)
                && Objects.equal(this.number, that.number)
                && Objects.equal(this.recorded, that.recorded)
                && Objects.equal(this.recording, that.recording)
                && Objects.equal(this.state, that.state)
                && Objects.equal(this.type, that.type)
                && Objects.equal(this.capabilities, that.capabilities)
                && Objects.equal(this.linkedPtzInfo, that.linkedPtzInfo)
                && Objects.equal(this.retentionLimit, that.retentionLimit)
                && Objects.equal(this.encoding, that.encoding)
                && Objects.equal(this.endpoint, that.endpoint);
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes exactly the members equals compares, so equal instances share a hash code.
        return Objects.hashCode(
                super.hashCode(),
                capturing,
                dataInterfaces,
                enabled,
                id,
                index,
                ip,
                live,
                manualRecording,
                name,
                number,
                recorded,
                recording,
                state,
                type,
                capabilities,
                linkedPtzInfo,
                retentionLimit,
                encoding,
                endpoint);
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // omitNullValues keeps absent optional fields out of the text; superclass fields appear as
        // one nested "super" entry.
        return MoreObjects.toStringHelper(DataSource.class)
                .add("capturing", capturing)
                .add("dataInterfaces", dataInterfaces)
                .add("enabled", enabled)
                .add("id", id)
                .add("index", index)
                .add("ip", ip)
                .add("live", live)
                .add("manualRecording", manualRecording)
                .add("name", name)
                .add("number", number)
                .add("recorded", recorded)
                .add("recording", recording)
                .add("state", state)
                .add("type", type)
                .add("capabilities", capabilities)
                .add("linkedPtzInfo", linkedPtzInfo)
                .add("retentionLimit", retentionLimit)
                .add("encoding", encoding)
                .add("endpoint", endpoint)
                .add("super", super.toString()) // superclass fields
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies every field of copy into a new builder, the way to produce a changed instance of this
     * immutable type.
     */
    public static Builder builder(DataSource copy) {
        return new Builder(copy);
    }

    public static final class Field {
        public static final String CAPTURING = "capturing";
        public static final String DATA_INTERFACES = "data_interfaces";
        public static final String ENABLED = "enabled";
        public static final String ID = "id";
        public static final String INDEX = "index";
        public static final String IP = "ip";
        public static final String LIVE = "live";
        public static final String MANUAL_RECORDING = "manual_recording";
        public static final String NAME = "name";
        public static final String NUMBER = "number";
        public static final String RECORDED = "recorded";
        public static final String RECORDING = "recording";
        public static final String STATE = "state";
        public static final String TYPE = "type";
        public static final String CAPABILITIES = "capabilities";
        public static final String LINKED_PTZ_INFO = "linked_ptz_info";
        public static final String RETENTION_LIMIT = "retention_limit";
        public static final String ENCODING = "encoding";
        public static final String ENDPOINT = "endpoint";
    }

    /**
     * Per-field metadata. The accessor returns the getter's result as is, so optional fields yield
     * an Optional and not the bare value. Only enabled, name, number and retention_limit are RW,
     * matching the fields that Patch can change.
     */
    public static enum FieldEnum implements SerenityField<DataSource> {
        /**
         * For list fields the recorded type is the raw ImmutableList class, so getType() does not
         * carry the element type.
         */
        CAPTURING("capturing", Boolean.class, DataSource::isCapturing, SerenityField.ReadWriteEnum.R),
        DATA_INTERFACES("data_interfaces", ImmutableList.class, DataSource::getDataInterfaces, SerenityField.ReadWriteEnum.R),
        ENABLED("enabled", Boolean.class, DataSource::isEnabled, SerenityField.ReadWriteEnum.RW),
        ID("id", String.class, DataSource::getId, SerenityField.ReadWriteEnum.R),
        INDEX("index", Integer.class, DataSource::getIndex, SerenityField.ReadWriteEnum.R),
        IP("ip", Ip.class, DataSource::getIp, SerenityField.ReadWriteEnum.R),
        LIVE("live", Boolean.class, DataSource::isLive, SerenityField.ReadWriteEnum.R),
        MANUAL_RECORDING("manual_recording", Boolean.class, DataSource::isManualRecording, SerenityField.ReadWriteEnum.R),
        NAME("name", String.class, DataSource::getName, SerenityField.ReadWriteEnum.RW),
        NUMBER("number", Integer.class, DataSource::getNumber, SerenityField.ReadWriteEnum.RW),
        RECORDED("recorded", Boolean.class, DataSource::isRecorded, SerenityField.ReadWriteEnum.R),
        RECORDING("recording", Boolean.class, DataSource::isRecording, SerenityField.ReadWriteEnum.R),
        STATE("state", DeviceStateEnum.class, DataSource::getState, SerenityField.ReadWriteEnum.R),
        TYPE("type", DataSourceTypeEnum.class, DataSource::getType, SerenityField.ReadWriteEnum.R),
        CAPABILITIES("capabilities", ImmutableList.class, DataSource::getCapabilities, SerenityField.ReadWriteEnum.R),
        LINKED_PTZ_INFO("linked_ptz_info", ImmutableList.class, DataSource::getLinkedPtzInfo, SerenityField.ReadWriteEnum.R),
        RETENTION_LIMIT("retention_limit", Integer.class, DataSource::getRetentionLimit, SerenityField.ReadWriteEnum.RW),
        ENCODING("encoding", String.class, DataSource::getEncoding, SerenityField.ReadWriteEnum.R),
        ENDPOINT("endpoint", URI.class, DataSource::getEndpoint, SerenityField.ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<DataSource, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        /**
         * Method references such as DataSource::getId fit Function<DataSource, Object> because any
         * return type widens to Object; the stored function returns whatever the getter returns.
         */
        private FieldEnum(String name, Class<?> type, Function<DataSource, Object> accessor, SerenityField.ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() { return name; }

        public Class<?> getType() { return type; }

        @Override
        public Function<DataSource, Object> getAccessor() { return accessor; }

        @Override
        public SerenityField.ReadWriteEnum getReadWrite() {
            return rw;
        }
    }
    
}
