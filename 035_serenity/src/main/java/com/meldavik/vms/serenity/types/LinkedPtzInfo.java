package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.util.network.Ip;

/**
 * A PTZ camera linked to a data source, which the camera of the data source can point at what
 * it sees.
 */
public class LinkedPtzInfo {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String IP = "ip";
    }

    private final Ip ip;

    @JsonCreator
    public LinkedPtzInfo(@JsonProperty(Field.IP) Ip ip) {
        this.ip = Preconditions.checkNotNull(ip, "ip (Ip) is a required field");
    }

    @JsonProperty(Field.IP)
    public Ip getIp() {
        return ip;
    }

    public static class Builder {

        private Ip ip;

        public Builder() {
            // Nothing
        }

        public Builder(LinkedPtzInfo original) {
            this.ip = original.getIp();
        }

        public Builder ip(Ip ip) {
            this.ip = ip;
            return this;
        }

        public LinkedPtzInfo build() {
            return new LinkedPtzInfo(ip);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LinkedPtzInfo)) {
            return false;
        }
        LinkedPtzInfo that = (LinkedPtzInfo) other;
        return Objects.equal(this.ip, that.ip);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ip);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(LinkedPtzInfo.class)
                .add("ip", ip)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(LinkedPtzInfo copy) {
        return new Builder(copy);
    }
}
