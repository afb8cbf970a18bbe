/*
 * Models one network interface's configuration as an immutable resource, along with a
 * partial-update type for it. JSON arrives through the annotated constructor, which insists on mac
 * and name. Jackson writes it back through the annotated getters, where optional values come out
 * as Optional. FieldEnum and Field give each property's wire name, and FieldEnum adds its declared
 * type, getter and read/write flag. The nested Patch records which keys were set, so a field
 * deliberately set to null can be told apart from one never touched. Each type has a fluent
 * Builder whose build() feeds the matching constructor, and Builder(copy) seeds one from an
 * existing instance.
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
import com.meldavik.vms.util.network.Ip;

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

/**
 * Instances are immutable once built: every field is final and is assigned once in the
 * constructor. Identity and link metadata belong to SerenityResource.
 */
public class ConfigInterface extends SerenityResource {

    /**
     * Every field here may be null except mac and name. The getters turn the nullable ones into
     * Optional.
     */
    private final Ip address;
    private final ImmutableList<ImmutableMap<String, String>> address6;
    private final String address6Mode;
    private final String addressMode;
    private final ImmutableList<Ip> dns;
    private final ImmutableList<Ip> dns6;
    private final Boolean enabled;
    private final Ip gateway;
    private final Ip gateway6;
    /**
     * Treated as read-only (FieldEnum.ID is R), so Patch has no setter for it.
     */
    private final String id;
    private final String mac;
    private final String name;
    private final Ip netmask;

    /**
     * Per-property metadata for generic code that walks fields without naming getters: wire name,
     * declared Java type, getter and read/write flag. Only id, mac and name are R; the other ten
     * are RW, and exactly those ten appear in Patch.
     */
    public enum FieldEnum implements SerenityField<ConfigInterface> {

        /**
         * The accessor returns whatever the getter returns. For optional fields that is an
         * Optional, so ADDRESS.getAccessor().apply(ci) yields Optional<Ip>, not Ip, even though
         * getType() reports Ip.class.
         */
        ADDRESS                     ("address",             Ip.class,          ConfigInterface::getAddress       ,ReadWriteEnum.RW),
        /**
         * For list fields only the raw ImmutableList class is recorded; the element types are lost
         * here.
         */
        ADDRESS6                    ("address6",            ImmutableList.class, ConfigInterface::getAddress6      ,ReadWriteEnum.RW),
        ADDRESS6_MODE               ("address6_mode",       String.class,      ConfigInterface::getAddress6Mode  ,ReadWriteEnum.RW),
        ADDRESS_MODE                ("address_mode",        String.class,      ConfigInterface::getAddressMode   ,ReadWriteEnum.RW),
        DNS                         ("dns",                 ImmutableList.class, ConfigInterface::getDns           ,ReadWriteEnum.RW),
        DNS6                        ("dns6",                ImmutableList.class, ConfigInterface::getDns6          ,ReadWriteEnum.RW),
        ENABLED                     ("enabled",             Boolean.class,     ConfigInterface::isEnabled        ,ReadWriteEnum.RW),
        GATEWAY                     ("gateway",             Ip.class,          ConfigInterface::getGateway       ,ReadWriteEnum.RW),
        GATEWAY6                    ("gateway6",            Ip.class,          ConfigInterface::getGateway6      ,ReadWriteEnum.RW),
        ID                          ("id",                  String.class,      ConfigInterface::getId            ,ReadWriteEnum.R),
        /**
         * MAC and NAME accessors return the bare String, because those getters never wrap in
         * Optional.
         */
        MAC                         ("mac",                 String.class,      ConfigInterface::getMac           ,ReadWriteEnum.R),
        NAME                        ("name",                String.class,      ConfigInterface::getName          ,ReadWriteEnum.R),
        NETMASK                     ("netmask",             Ip.class,          ConfigInterface::getNetmask       ,ReadWriteEnum.RW);

        private String name;
        private Class<?> type;
        /**
         * Stored as Function<ConfigInterface, Object> so that getters with different return types
         * fit one signature; callers must cast the result themselves.
         */
        private Function<ConfigInterface, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(
            String name,
            Class<?> type,
            Function<ConfigInterface, Object> accessor,
            ReadWriteEnum rw) {

            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName () {
            return this.name;
        }

        public Class<?> getType () {
            return this.type;
        }

        public Function<ConfigInterface, Object> getAccessor () {
            return this.accessor;
        }

        public ReadWriteEnum getReadWrite () {
            return this.rw;
        }
    }

    public static final class Field {
        public static final String ADDRESS = "address";
        public static final String ADDRESS6 = "address6";
        public static final String ADDRESS6_MODE = "address6_mode";
        public static final String ADDRESS_MODE = "address_mode";
        public static final String DNS = "dns";
        public static final String DNS6 = "dns6";
        public static final String ENABLED = "enabled";
        public static final String GATEWAY = "gateway";
        public static final String GATEWAY6 = "gateway6";
        public static final String ID = "id";
        public static final String MAC = "mac";
        public static final String NAME = "name";
        public static final String NETMASK = "netmask";
    }

    /**
     * Partial update for the ten writable fields. Each setter stores the value and also records
     * its wire name as a key through addKey, and each getter reports the value together with
     * whether that key was recorded. A value that is null with its key recorded means "clear this
     * field". A null value with no key means "leave unchanged".
     */
    public static class Patch extends SerenityPatch {
        private Ip address;

        private ImmutableList<ImmutableMap<String, String>> address6;

        private String address6Mode;

        private String addressMode;

        private ImmutableList<Ip> dns;

        private ImmutableList<Ip> dns6;

        private Boolean enabled;

        private Ip gateway;

        private Ip gateway6;

        private Ip netmask;

        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        /**
         * Takes the key set and the values independently, so nothing checks that they agree. A
         * value whose key is missing is reported as not set, and a key without a value reads as
         * set-to-null.
         */
        public Patch(Set<String> patchKeys,
            Ip address,
            ImmutableList<ImmutableMap<String, String>> address6,
            String address6Mode,
            String addressMode,
            ImmutableList<Ip> dns,
            ImmutableList<Ip> dns6,
            Boolean enabled,
            Ip gateway,
            Ip gateway6,
            Ip netmask) {

            super(patchKeys);
            this.address = address;
            this.address6 = address6;
            this.address6Mode = address6Mode;
            this.addressMode = addressMode;
            this.dns = dns;
            this.dns6 = dns6;
            this.enabled = enabled;
            this.gateway = gateway;
            this.gateway6 = gateway6;
            this.netmask = netmask;
        }

        /**
         * Every setter follows the same two steps: mark the key, then store the value, returning
         * this for chaining. Passing null still marks the key.
         */
        @JsonProperty("address")
        public Patch setAddress(Ip address) {
            addKey("address");
            this.address = address;
            return this;
        }

        @JsonProperty("address6")
        public Patch setAddress6(ImmutableList<ImmutableMap<String, String>> address6) {
            addKey("address6");
            this.address6 = address6;
            return this;
        }

        @JsonProperty("address6_mode")
        public Patch setAddress6Mode(String address6Mode) {
            addKey("address6_mode");
            this.address6Mode = address6Mode;
            return this;
        }

        @JsonProperty("address_mode")
        public Patch setAddressMode(String addressMode) {
            addKey("address_mode");
            this.addressMode = addressMode;
            return this;
        }

        @JsonProperty("dns")
        public Patch setDns(ImmutableList<Ip> dns) {
            addKey("dns");
            this.dns = dns;
            return this;
        }

        @JsonProperty("dns6")
        public Patch setDns6(ImmutableList<Ip> dns6) {
            addKey("dns6");
            this.dns6 = dns6;
            return this;
        }

        @JsonProperty("enabled")
        public Patch setEnabled(Boolean enabled) {
            addKey("enabled");
            this.enabled = enabled;
            return this;
        }

        @JsonProperty("gateway")
        public Patch setGateway(Ip gateway) {
            addKey("gateway");
            this.gateway = gateway;
            return this;
        }

        @JsonProperty("gateway6")
        public Patch setGateway6(Ip gateway6) {
            addKey("gateway6");
            this.gateway6 = gateway6;
            return this;
        }

        @JsonProperty("netmask")
        public Patch setNetmask(Ip netmask) {
            addKey("netmask");
            this.netmask = netmask;
            return this;
        }

        public boolean isAddressSet() {
            return isSet("address");
        }

        /**
         * Pairs the stored value with isSet("address"); the flag comes from the key set alone, not
         * from whether the value is null.
         */
        public OptionallySet<Ip> getAddress() {
            return OptionallySet.of(this.address, isSet("address"));
        }

        public boolean isAddress6Set() {
            return isSet("address6");
        }

        public OptionallySet<ImmutableList<ImmutableMap<String, String>>> getAddress6() {
            return OptionallySet.of(this.address6, isSet("address6"));
        }

        public boolean isAddress6ModeSet() {
            return isSet("address6_mode");
        }

        public OptionallySet<String> getAddress6Mode() {
            return OptionallySet.of(this.address6Mode, isSet("address6_mode"));
        }

        public boolean isAddressModeSet() {
            return isSet("address_mode");
        }

        public OptionallySet<String> getAddressMode() {
            return OptionallySet.of(this.addressMode, isSet("address_mode"));
        }

        public boolean isDnsSet() {
            return isSet("dns");
        }

        public OptionallySet<ImmutableList<Ip>> getDns() {
            return OptionallySet.of(this.dns, isSet("dns"));
        }

        public boolean isDns6Set() {
            return isSet("dns6");
        }

        public OptionallySet<ImmutableList<Ip>> getDns6() {
            return OptionallySet.of(this.dns6, isSet("dns6"));
        }

        public boolean isEnabledSet() {
            return isSet("enabled");
        }

        /**
         * Named isEnabled to mirror ConfigInterface.isEnabled, but it returns
         * OptionallySet<Boolean> rather than a boolean.
         */
        public OptionallySet<Boolean> isEnabled() {
            return OptionallySet.of(this.enabled, isSet("enabled"));
        }

        public boolean isGatewaySet() {
            return isSet("gateway");
        }

        public OptionallySet<Ip> getGateway() {
            return OptionallySet.of(this.gateway, isSet("gateway"));
        }

        public boolean isGateway6Set() {
            return isSet("gateway6");
        }

        public OptionallySet<Ip> getGateway6() {
            return OptionallySet.of(this.gateway6, isSet("gateway6"));
        }

        public boolean isNetmaskSet() {
            return isSet("netmask");
        }

        public OptionallySet<Ip> getNetmask() {
            return OptionallySet.of(this.netmask, isSet("netmask"));
        }

        /**
         * Mutable collector for a Patch. Each field setter adds its key, matching Patch's setters.
         * Patch.builder().gateway(null).build() gives keys {"gateway"}, so isGatewaySet() is true
         * with a null value, while Patch.builder().build() leaves isGatewaySet() false.
         */
        public static class Builder {
            private Set<String> patchKeys = new HashSet<>();
            private Ip address;
            private ImmutableList<ImmutableMap<String, String>> address6;
            private String address6Mode;
            private String addressMode;
            private ImmutableList<Ip> dns;
            private ImmutableList<Ip> dns6;
            private Boolean enabled;
            private Ip gateway;
            private Ip gateway6;
            private Ip netmask;

            public Builder() {

            }

            /**
             * Copies the original's key set first, then each value via orElse(null), so which
             * fields count as set is carried over by the keys rather than inferred from the
             * values.
             */
            public Builder(Patch original) {
                this.addPatchKeys(original.getPatchKeys());

                this.address = original.getAddress().orElse(null);
                this.address6 = original.getAddress6().orElse(null);
                this.address6Mode = original.getAddress6Mode().orElse(null);
                this.addressMode = original.getAddressMode().orElse(null);
                this.dns = original.getDns().orElse(null);
                this.dns6 = original.getDns6().orElse(null);
                this.enabled = original.isEnabled().orElse(null);
                this.gateway = original.getGateway().orElse(null);
                this.gateway6 = original.getGateway6().orElse(null);
                this.netmask = original.getNetmask().orElse(null);
            }

            /**
             * Adds a key directly without touching any value; a field added this way will read as
             * set to whatever value the builder holds, null by default.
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
             * Only the key is dropped. The stored value still goes into the constructor, but the
             * built Patch reports that field as not set.
             */
            public Builder removePatchKeys(String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            /**
             * Afterwards every field reads as not set, whatever values were assigned earlier,
             * until setters or addPatchKeys add keys again.
             */
            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            /**
             * Unlike ConfigInterface.Builder's setters, these also record the key, so calling one
             * with null marks the field for clearing.
             */
            public Builder address(Ip address) {
                addPatchKeys("address");
                this.address = address;
                return this;
            }

            public Builder address6(ImmutableList<ImmutableMap<String, String>> address6) {
                addPatchKeys("address6");
                this.address6 = address6;
                return this;
            }

            public Builder address6Mode(String address6Mode) {
                addPatchKeys("address6_mode");
                this.address6Mode = address6Mode;
                return this;
            }

            public Builder addressMode(String addressMode) {
                addPatchKeys("address_mode");
                this.addressMode = addressMode;
                return this;
            }

            public Builder dns(ImmutableList<Ip> dns) {
                addPatchKeys("dns");
                this.dns = dns;
                return this;
            }

            public Builder dns6(ImmutableList<Ip> dns6) {
                addPatchKeys("dns6");
                this.dns6 = dns6;
                return this;
            }

            public Builder enabled(Boolean enabled) {
                addPatchKeys("enabled");
                this.enabled = enabled;
                return this;
            }

            public Builder gateway(Ip gateway) {
                addPatchKeys("gateway");
                this.gateway = gateway;
                return this;
            }

            public Builder gateway6(Ip gateway6) {
                addPatchKeys("gateway6");
                this.gateway6 = gateway6;
                return this;
            }

            public Builder netmask(Ip netmask) {
                addPatchKeys("netmask");
                this.netmask = netmask;
                return this;
            }

            /**
             * Hands this builder's key set and current values to the constructor; the set is
             * passed as the object itself, not a new copy made here.
             */
            public Patch build () {
                return new Patch(patchKeys, address, address6, address6Mode, addressMode, dns, dns6, enabled, gateway, gateway6, netmask);
            }

        }

        /**
         * Two patches are equal only if the base-class comparison holds and all ten values match.
         * Because only the values are compared here, a field left null is equal to one set to null
         * unless the base comparison separates them.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Patch)) {
                return false;
            }
            Patch that = (Patch) other;
            return super.equals(that) &&
                Objects.equal(this.address, that.address) &&
                Objects.equal(this.address6, that.address6) &&
                Objects.equal(this.address6Mode, that.address6Mode) &&
                Objects.equal(this.addressMode, that.addressMode) &&
                Objects.equal(this.dns, that.dns) &&
                Objects.equal(this.dns6, that.dns6) &&
                Objects.equal(this.enabled, that.enabled) &&
                Objects.equal(this.gateway, that.gateway) &&
                Objects.equal(this.gateway6, that.gateway6) &&
                Objects.equal(this.netmask, that.netmask);

        }

        @Override
        public int hashCode() {
            // Mixes the base hash with the same ten values that equals compares, keeping the two
            // consistent.
            return Objects.hashCode(super.hashCode(), address, address6, address6Mode, addressMode, dns, dns6, enabled, gateway, gateway6, netmask);
        }

        @Override
        public String toString() {
            // omitNullValues drops null fields from the text, so a field explicitly set to null
            // does not show up here; the set keys, if any, appear only through the base-class
            // text.
            return MoreObjects
                .toStringHelper(Patch.class)
                .add("address", address)
                .add("address6", address6)
                .add("address6Mode", address6Mode)
                .add("addressMode", addressMode)
                .add("dns", dns)
                .add("dns6", dns6)
                .add("enabled", enabled)
                .add("gateway", gateway)
                .add("gateway6", gateway6)
                .add("netmask", netmask)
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
            out.accept("address", address);
            out.accept("address6", address6);
            out.accept("address6_mode", address6Mode);
            out.accept("address_mode", addressMode);
            out.accept("dns", dns);
            out.accept("dns6", dns6);
            out.accept("enabled", enabled);
            out.accept("gateway", gateway);
            out.accept("gateway6", gateway6);
            out.accept("netmask", netmask);
        }

        // Unknown keys are recorded as set, but their values are discarded.
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }
    }

    /**
     * Jackson entry point for full resources. The underscore-prefixed properties go to
     * SerenityResource, and _links is read by LinksDeserializer. A null for any optional field is
     * stored as is and surfaces later as an empty Optional.
     */
    @JsonCreator
    public ConfigInterface(@JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty("address") Ip address,
            @JsonProperty("address6") ImmutableList<ImmutableMap<String, String>> address6,
            @JsonProperty("address6_mode") String address6Mode,
            @JsonProperty("address_mode") String addressMode,
            @JsonProperty("dns") ImmutableList<Ip> dns,
            @JsonProperty("dns6") ImmutableList<Ip> dns6,
            @JsonProperty("enabled") Boolean enabled,
            @JsonProperty("gateway") Ip gateway,
            @JsonProperty("gateway6") Ip gateway6,
            @JsonProperty("id") String id,
            @JsonProperty("mac") String mac,
            @JsonProperty("name") String name,
            @JsonProperty("netmask") Ip netmask) {

        // The base constructor runs before any field here is assigned, so none of this class's
        // fields are set during that call.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);

        this.address = address;
        this.address6 = address6;
        this.address6Mode = address6Mode;
        this.addressMode = addressMode;
        this.dns = dns;
        this.dns6 = dns6;
        this.enabled = enabled;
        this.gateway = gateway;
        this.gateway6 = gateway6;
        this.id = id;

        // A missing mac or name fails construction with a NullPointerException carrying this
        // message; both JSON input and Builder.build() go through this check.
        Preconditions.checkNotNull(mac, "mac (String) is a required field");
        this.mac = mac;

        Preconditions.checkNotNull(name, "name (String) is a required field");
        this.name = name;
        this.netmask = netmask;

    }

    /**
     * Wrapping in Optional lets callers handle absence, and NON_EMPTY asks Jackson to leave the
     * property out rather than write an empty value.
     */
    @JsonProperty("address")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Ip> getAddress() {
        return Optional.ofNullable(address);
    }

    @JsonProperty("address6")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<ImmutableMap<String, String>>> getAddress6() {
        return Optional.ofNullable(address6);
    }

    @JsonProperty("address6_mode")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getAddress6Mode() {
        return Optional.ofNullable(address6Mode);
    }

    @JsonProperty("address_mode")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getAddressMode() {
        return Optional.ofNullable(addressMode);
    }

    @JsonProperty("dns")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<Ip>> getDns() {
        return Optional.ofNullable(dns);
    }

    @JsonProperty("dns6")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<Ip>> getDns6() {
        return Optional.ofNullable(dns6);
    }

    @JsonProperty("enabled")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isEnabled() {
        return Optional.ofNullable(enabled);
    }

    @JsonProperty("gateway")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Ip> getGateway() {
        return Optional.ofNullable(gateway);
    }

    @JsonProperty("gateway6")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Ip> getGateway6() {
        return Optional.ofNullable(gateway6);
    }

    @JsonProperty("id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getId() {
        return Optional.ofNullable(id);
    }

    /**
     * Returned unwrapped and serialized without NON_EMPTY, since the constructor guarantees it is
     * non-null.
     */
    @JsonProperty("mac")
    public String getMac() {
        return mac;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("netmask")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Ip> getNetmask() {
        return Optional.ofNullable(netmask);
    }

    /**
     * Mutable collector for a full resource. resourceType starts as CONFIG_INTERFACE, and the
     * three maps start empty so the add/remove methods can mutate them. Unlike Patch.Builder,
     * nothing here tracks which setters were called. mac and name must be set before build(), or
     * the constructor throws.
     */
    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.CONFIG_INTERFACE;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<SerenityRelationEnum, URI>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<SerenityRelationEnum, SerenityResource>();
        private Map<String, SerenityResource> limits = new HashMap<String, SerenityResource>();
        private Boolean trash;

        private Ip address;
        private ImmutableList<ImmutableMap<String, String>> address6;
        private String address6Mode;
        private String addressMode;
        private ImmutableList<Ip> dns;
        private ImmutableList<Ip> dns6;
        private Boolean enabled;
        private Ip gateway;
        private Ip gateway6;
        private String id;
        private String mac;
        private String name;
        private Ip netmask;

        public Builder() {

        }

        /**
         * Seeds every field from an existing instance, unwrapping Optionals with orElse(null). The
         * typical use is builder(existing).name("x").build() to derive a changed copy.
         */
        public Builder(ConfigInterface original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);

            this.address = original.getAddress().orElse(null);
            this.address6 = original.getAddress6().orElse(null);
            this.address6Mode = original.getAddress6Mode().orElse(null);
            this.addressMode = original.getAddressMode().orElse(null);
            this.dns = original.getDns().orElse(null);
            this.dns6 = original.getDns6().orElse(null);
            this.enabled = original.isEnabled().orElse(null);
            this.gateway = original.getGateway().orElse(null);
            this.gateway6 = original.getGateway6().orElse(null);
            this.id = original.getId().orElse(null);
            this.mac = original.getMac();
            this.name = original.getName();
            this.netmask = original.getNetmask().orElse(null);

        }

        /**
         * Protected so that outside code cannot change the type tag from its CONFIG_INTERFACE
         * default except by copying an instance.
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
         * A second put with the same relation replaces the earlier URI, as HashMap.put does.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * Merges into the existing links; entries already present under the same relation are
         * overwritten.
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

        public Builder address(Ip address) {
            this.address = address;
            return this;
        }

        public Builder address6(ImmutableList<ImmutableMap<String, String>> address6) {
            this.address6 = address6;
            return this;
        }

        public Builder address6Mode(String address6Mode) {
            this.address6Mode = address6Mode;
            return this;
        }

        public Builder addressMode(String addressMode) {
            this.addressMode = addressMode;
            return this;
        }

        public Builder dns(ImmutableList<Ip> dns) {
            this.dns = dns;
            return this;
        }

        public Builder dns6(ImmutableList<Ip> dns6) {
            this.dns6 = dns6;
            return this;
        }

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder gateway(Ip gateway) {
            this.gateway = gateway;
            return this;
        }

        public Builder gateway6(Ip gateway6) {
            this.gateway6 = gateway6;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder mac(String mac) {
            this.mac = mac;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder netmask(Ip netmask) {
            this.netmask = netmask;
            return this;
        }

        /**
         * Replaces all links rather than merging: the map is cleared, then each link's rel and
         * href are put in order. If two links share a rel, the later one wins. A null collection
         * fails immediately with NullPointerException before anything is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach((SerenityLink link) -> {
                        URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * links and limits are frozen with ImmutableMap.copyOf, which rejects null keys or values
         * with NullPointerException. embedded is passed as this builder's own HashMap.
         */
        public ConfigInterface build() {
            return new ConfigInterface(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, address, address6, address6Mode, addressMode, dns, dns6, enabled, gateway, gateway6, id, mac, name, netmask
            );
        }
    }

    /**
     * Compares the base-class state and then all thirteen fields of this class, mac and name
     * included. Two instances differing only in id are therefore not equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ConfigInterface)) {
            return false;
        }
        ConfigInterface that = (ConfigInterface) other;
        return super.equals(that) &&
        Objects.equal(this.address, that.address) &&
        Objects.equal(this.address6, that.address6) &&
        Objects.equal(this.address6Mode, that.address6Mode) &&
        Objects.equal(this.addressMode, that.addressMode) &&
        Objects.equal(this.dns, that.dns) &&
        Objects.equal(this.dns6, that.dns6) &&
        Objects.equal(this.enabled, that.enabled) &&
        Objects.equal(this.gateway, that.gateway) &&
        Objects.equal(this.gateway6, that.gateway6) &&
        Objects.equal(this.id, that.id) &&
        Objects.equal(this.mac, that.mac) &&
        Objects.equal(this.name, that.name) &&
        Objects.equal(this.netmask, that.netmask);
    }

    @Override
    public int hashCode() {
        // Combines the base hash with the same thirteen fields equals uses, so equal instances
        // hash alike.
        return Objects.hashCode(super.hashCode(), address, address6, address6Mode, addressMode, dns, dns6, enabled, gateway, gateway6 , id, mac, name, netmask);
    }

    @Override
    public String toString() {
        // Null optional fields are left out of the text; mac and name always appear because they
        // cannot be null.
        return MoreObjects
            .toStringHelper(ConfigInterface.class)
            .add("address", address)
            .add("address6", address6)
            .add("address6Mode", address6Mode)
            .add("addressMode", addressMode)
            .add("dns", dns)
            .add("dns6", dns6)
            .add("enabled", enabled)
            .add("gateway", gateway)
            .add("gateway6", gateway6)
            .add("id", id)
            .add("mac", mac)
            .add("name", name)
            .add("netmask", netmask)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    /**
     * Starts from an empty builder; build() fails unless mac and name are supplied.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copy-based builder for producing a modified instance while the original stays unchanged.
     */
    public static Builder builder(ConfigInterface copy) {
        return new Builder(copy);
    }

}
