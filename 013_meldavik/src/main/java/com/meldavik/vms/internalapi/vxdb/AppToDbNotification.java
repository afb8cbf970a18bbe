/*
 * Carries a notification as an immutable JSON message, with a required type from
 * AppToDbNotificationTypeEnum and an optional master Host. The constructor serves Jackson and
 * Builder.build() alike and throws NullPointerException when type is null. A null master is kept
 * and read back as an empty Optional.
 */
package com.meldavik.vms.internalapi.vxdb;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.util.network.Host;

import java.util.Optional;

public class AppToDbNotification {
    private final AppToDbNotificationTypeEnum type;
    private final Host master;

    public static final class Field {
        public static final String TYPE = "type";
        public static final String MASTER = "master";
    }

    @JsonCreator
    public AppToDbNotification(@JsonProperty(Field.TYPE) final AppToDbNotificationTypeEnum type,
            @JsonProperty(Field.MASTER) final Host master) {
        // A Builder left empty fails here, because type starts as null; setting only master is not
        // enough.
        Preconditions.checkNotNull(type, "type (AppToDbNotificationTypeEnum) is a required field");
        this.type = type;
        this.master = master;
    }

    @JsonProperty(Field.TYPE)
    public AppToDbNotificationTypeEnum getType() {
        return type;
    }

    @JsonProperty(Field.MASTER)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Host> getMaster() {
        return Optional.ofNullable(master);
    }

    public static class Builder {
        private AppToDbNotificationTypeEnum type;
        private Host master;

        public Builder() {}

        public Builder(AppToDbNotification original) {
            type = original.getType();
            // An absent master maps back to null, so builder(original).build() equals the
            // original.
            master = original.getMaster().orElse(null);
        }

        public Builder type(AppToDbNotificationTypeEnum type) {
            this.type = type;
            return this;
        }

        public Builder master(Host master) {
            this.master = master;
            return this;
        }

        public AppToDbNotification build() {
            return new AppToDbNotification(type, master);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AppToDbNotification)) {
            return false;
        }
        AppToDbNotification that = (AppToDbNotification) other;
        // type is an enum constant, so for it Objects.equal amounts to an identity check; master
        // is compared through Host's own equals.
        return Objects.equal(type, that.type) && Objects.equal(master, that.master);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type, master);
    }

    @Override
    public String toString() {
        // A null master is left out of the text; type is always present.
        return MoreObjects.toStringHelper(AppToDbNotification.class).add("type", type).add("master", master)
                .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(AppToDbNotification copy) {
        return new Builder(copy);
    }
}
