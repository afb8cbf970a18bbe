package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.Ip;

import java.net.URI;

/**
 * One network interface of the system configuration. The mac and name are required; the
 * addressing fields are optional.
 */
public class ConfigInterface extends SerenityResource {

    public static final class Field {
        public static final String ADDRESS = "address";
        public static final String ADDRESS_MODE = "address_mode";
        public static final String DNS = "dns";
        public static final String ENABLED = "enabled";
        public static final String GATEWAY = "gateway";
        public static final String ID = "id";
        public static final String MAC = "mac";
        public static final String NAME = "name";
        public static final String NETMASK = "netmask";
    }

    private final Optional<Ip> address;
    private final Optional<String> addressMode;
    private final Optional<ImmutableList<Ip>> dns;
    private final Optional<Boolean> enabled;
    private final Optional<Ip> gateway;
    private final Optional<String> id;
    private final String mac;
    private final String name;
    private final Optional<Ip> netmask;

    @JsonCreator
    private ConfigInterface(@JsonProperty(Field.ADDRESS) final Ip address,
                            @JsonProperty(Field.ADDRESS_MODE) final String addressMode,
                            @JsonProperty(Field.DNS) final ImmutableList<Ip> dns,
                            @JsonProperty(Field.ENABLED) final Boolean enabled,
                            @JsonProperty(Field.GATEWAY) final Ip gateway,
                            @JsonProperty(Field.ID) final String id,
                            @JsonProperty(Field.MAC) final String mac,
                            @JsonProperty(Field.NAME) final String name,
                            @JsonProperty(Field.NETMASK) final Ip netmask,
                            @JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, URI> links) {
        super(ResourceTypeEnum.CONFIG_INTERFACE, NULL_ETAG, links);
        this.mac = Preconditions.checkNotNull(mac, Field.MAC);
        this.name = Preconditions.checkNotNull(name, Field.NAME);
        this.address = Optional.fromNullable(address);
        this.addressMode = Optional.fromNullable(addressMode);
        this.dns = Optional.fromNullable(dns);
        this.enabled = Optional.fromNullable(enabled);
        this.gateway = Optional.fromNullable(gateway);
        this.id = Optional.fromNullable(id);
        this.netmask = Optional.fromNullable(netmask);
    }

    @JsonProperty(Field.ADDRESS)
    public Optional<Ip> getAddress() {
        return address;
    }

    @JsonProperty(Field.ADDRESS_MODE)
    public Optional<String> getAddressMode() {
        return addressMode;
    }

    @JsonProperty(Field.DNS)
    public Optional<ImmutableList<Ip>> getDns() {
        return dns;
    }

    @JsonProperty(Field.ENABLED)
    public Optional<Boolean> isEnabled() {
        return enabled;
    }

    @JsonProperty(Field.GATEWAY)
    public Optional<Ip> getGateway() {
        return gateway;
    }

    @JsonProperty(Field.ID)
    public Optional<String> getId() {
        return id;
    }

    @JsonProperty(Field.MAC)
    public String getMac() {
        return mac;
    }

    @JsonProperty(Field.NAME)
    public String getName() {
        return name;
    }

    @JsonProperty(Field.NETMASK)
    public Optional<Ip> getNetmask() {
        return netmask;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConfigInterface)) {
            return false;
        }
        final ConfigInterface that = (ConfigInterface) other;
        return super.equals(other)
                && Objects.equal(address, that.address)
                && Objects.equal(addressMode, that.addressMode)
                && Objects.equal(dns, that.dns)
                && Objects.equal(enabled, that.enabled)
                && Objects.equal(gateway, that.gateway)
                && Objects.equal(id, that.id)
                && Objects.equal(mac, that.mac)
                && Objects.equal(name, that.name)
                && Objects.equal(netmask, that.netmask);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(address, addressMode, dns, enabled, gateway, id, mac, name, netmask);
    }

    @Override
    public String toString() {
        return toStringHelper()
                .add(Field.ADDRESS, address)
                .add(Field.ADDRESS_MODE, addressMode)
                .add(Field.DNS, dns)
                .add(Field.ENABLED, enabled)
                .add(Field.GATEWAY, gateway)
                .add(Field.ID, id)
                .add(Field.MAC, mac)
                .add(Field.NAME, name)
                .add(Field.NETMASK, netmask)
                .toString();
    }
}
