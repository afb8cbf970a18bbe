/*
 * Holds optional device search criteria: id, ddid, IP address and gRPC device type, any of which
 * may be null and each exposed as an Optional. Tokens are made through the nested Builder, either
 * fresh or copied from an existing token via copyBuilder, so one field can change while the rest
 * carry over. Two static factories fill a token either from driver DeviceInformation plus an
 * address or from a serenity Device, mapping the type to the gRPC type through
 * DeviceSerenityMapper. Equality and hashing compare all four fields, nulls included.
 */
package com.meldavik.vms.pelcotools.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.utils.DeviceSerenityMapper;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;

import java.net.InetAddress;
import java.util.Optional;

public class DeviceSearchToken {
    private String id;
    private String ddid;
    private InetAddress ip;
    private Device.Type type;

    public DeviceSearchToken(String id, String ddid, InetAddress ip, Device.Type type) {
        this.id = id;
        this.ddid = ddid;
        this.ip = ip;
        this.type = type;
    }

    /**
     * A null field becomes Optional.empty(), so callers test for presence rather than for null.
     */
    public Optional<String> getId() {
        return Optional.ofNullable(id);
    }

    public Optional<String> getDdid() {
        return Optional.ofNullable(ddid);
    }

    public Optional<InetAddress> getIp() {
        return Optional.ofNullable(ip);
    }

    public Optional<Device.Type> getType() {
        return Optional.ofNullable(type);
    }

    public static class Builder {
        private String id;
        private String ddid;
        private InetAddress ip;
        private Device.Type type;

        public Builder() {
        }

        /**
         * Each Optional is unwrapped back to null, so fields absent in the original stay absent in
         * the copy.
         */
        public Builder(DeviceSearchToken original) {
            this.id = original.getId().orElse(null);
            this.ddid = original.getDdid().orElse(null);
            this.ip = original.getIp().orElse(null);
            this.type = original.getType().orElse(null);
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder ddid(String ddid) {
            this.ddid = ddid;
            return this;
        }

        public Builder ip(InetAddress ip) {
            this.ip = ip;
            return this;
        }

        public Builder type(Device.Type type) {
            this.type = type;
            return this;
        }

        public DeviceSearchToken build() {
            return new DeviceSearchToken(id, ddid, ip, type);
        }
    }

    @Override
    public String toString() {
        // Null fields are left out, so a token with only an ip set prints just that field.
        return MoreObjects.toStringHelper(DeviceSearchToken.class)
                .add("id", id)
                .add("ddid", ddid)
                .add("ip", ip)
                .add("type", type)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder copyBuilder() {
        return new Builder(this);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                id,
                ddid,
                ip,
                type
        );
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // instanceof rejects null and also accepts subclasses of this class.
        if (!(other instanceof DeviceSearchToken)) return false;

        DeviceSearchToken that = (DeviceSearchToken) other;

        return Objects.equal(this.id, that.id) &&
                Objects.equal(this.ddid, that.ddid) &&
                Objects.equal(this.ip, that.ip) &&
                Objects.equal(this.type, that.type);
    }

    /**
     * Both id and ddid are taken from info.getId(). The driver type's enum name must match a
     * DeviceTypeEnum constant exactly, or valueOf throws IllegalArgumentException.
     */
    public static DeviceSearchToken buildDeviceSearchToken(DeviceInformation info, InetAddress ipAddress) {
        return DeviceSearchToken.builder()
                .id(info.getId())
                .ddid(info.getId())
                .ip(ipAddress)
                .type(DeviceSerenityMapper.getGRPCDeviceType(DeviceTypeEnum.valueOf(info.getDeviceType().name())))
                .build();
    }

    /**
     * ddid stays null when the device has none, and the type is converted through
     * DeviceSerenityMapper.
     */
    public static DeviceSearchToken getDeviceSearchToken(com.meldavik.vms.serenity.types.Device device) {
        return DeviceSearchToken.builder()
                .id(device.getId())
                .ddid(device.getDdid().orElse(null))
                .type(DeviceSerenityMapper.getGRPCDeviceType(device.getType()))
                .ip(device.getIp().toAddress())
                .build();
    }
}
