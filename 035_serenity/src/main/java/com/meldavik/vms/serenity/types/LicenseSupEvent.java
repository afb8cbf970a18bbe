package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * One entry of the software upgrade plan (SUP) history in LicenseSup: what happened (a plan
 * installed or extended, a device commissioned ...), when, by how much, and the balance,
 * expiration and commissioned count it left.
 */
public class LicenseSupEvent {

    public static class Field {
        public static final String TIME = "time";
        public static final String TYPE = "type";
        public static final String VALUE = "value";
        public static final String CURRENT_BALANCE = "current_balance";
        public static final String EXPIRATION = "expiration";
        public static final String TOTAL_COMMISSIONED = "total_commissioned";
    }

    private final DateTime time;
    private final SupEventTypeEnum type;
    private final Double value;
    private final Double currentBalance;
    private final DateTime expiration;
    private final Integer totalCommissioned;

    @JsonCreator
    public LicenseSupEvent(@JsonProperty(Field.TIME) DateTime time,
                           @JsonProperty(Field.TYPE) SupEventTypeEnum type,
                           @JsonProperty(Field.VALUE) Double value,
                           @JsonProperty(Field.CURRENT_BALANCE) Double currentBalance,
                           @JsonProperty(Field.EXPIRATION) DateTime expiration,
                           @JsonProperty(Field.TOTAL_COMMISSIONED) Integer totalCommissioned) {
        this.time = Preconditions.checkNotNull(time, "time (DateTime) is a required field");
        this.type = Preconditions.checkNotNull(type, "type (SupEventTypeEnum) is a required field");
        this.value = Preconditions.checkNotNull(value, "value (Double) is a required field");
        this.currentBalance = currentBalance;
        this.expiration = expiration;
        this.totalCommissioned = totalCommissioned;
    }

    @JsonProperty(Field.TIME)
    public DateTime getTime() {
        return time;
    }

    @JsonProperty(Field.TYPE)
    public SupEventTypeEnum getType() {
        return type;
    }

    @JsonProperty(Field.VALUE)
    public Double getValue() {
        return value;
    }

    @JsonProperty(Field.CURRENT_BALANCE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Double> getCurrentBalance() {
        return Optional.ofNullable(currentBalance);
    }

    @JsonProperty(Field.EXPIRATION)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<DateTime> getExpiration() {
        return Optional.ofNullable(expiration);
    }

    @JsonProperty(Field.TOTAL_COMMISSIONED)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getTotalCommissioned() {
        return Optional.ofNullable(totalCommissioned);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LicenseSupEvent)) {
            return false;
        }
        LicenseSupEvent that = (LicenseSupEvent) other;
        return Objects.equals(time, that.time)
                && Objects.equals(type, that.type)
                && Objects.equals(value, that.value)
                && Objects.equals(currentBalance, that.currentBalance)
                && Objects.equals(expiration, that.expiration)
                && Objects.equals(totalCommissioned, that.totalCommissioned);
    }

    @Override
    public int hashCode() {
        return Objects.hash(time, type, value, currentBalance, expiration, totalCommissioned);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(LicenseSupEvent.class)
                .add("time", time)
                .add("type", type)
                .add("value", value)
                .add("currentBalance", currentBalance)
                .add("expiration", expiration)
                .add("totalCommissioned", totalCommissioned)
                .omitNullValues()
                .toString();
    }
}
