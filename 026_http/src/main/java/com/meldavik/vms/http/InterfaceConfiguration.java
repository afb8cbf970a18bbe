/*
 * Immutable holder for one optional setting, the local interface address. Jackson deserializes it
 * through the annotated constructor, and code builds it through Builder. The raw field may be
 * null: getInterfaceAddress wraps it in an Optional, while equals, hashCode and toString work on
 * the raw value. Unlike HttpConfiguration, nothing here is required and no default address exists.
 */
package com.meldavik.vms.http;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Optional;

public class InterfaceConfiguration {

    // NOTE: Only add inner static fields below, default values are only allowed in the Builder
    public static final class Field {
        public static final String INTERFACEADDRESS  = "interfaceAddress";
    }

    /*==========================================================================================================
     * Private fields:
     *==========================================================================================================*/

    private final String interfaceAddress;

    /**
     * Null is accepted and stored as-is, so input without interfaceAddress yields an instance
     * whose getter returns Optional.empty().
     */
    @JsonCreator
    public InterfaceConfiguration(
            @JsonProperty(InterfaceConfiguration.Field.INTERFACEADDRESS)  final String interfaceAddress
    ) {
        this.interfaceAddress = interfaceAddress;
    }


    /*==========================================================================================================
     * Getter functions:
     *==========================================================================================================*/

    @JsonProperty(Field.INTERFACEADDRESS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getInterfaceAddress() {
        // Converts the nullable field into an Optional on each call, so callers never get null
        // from here.
        return Optional.ofNullable(this.interfaceAddress);
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof InterfaceConfiguration)) {
            return false;
        }

        final InterfaceConfiguration that = (InterfaceConfiguration) other;

        // Compares the raw nullable field, so two instances without an address are equal.
        return Objects.equal(this.interfaceAddress, that.interfaceAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.interfaceAddress);
    }

    @Override
    public String toString() {
        // With no address, omitNullValues drops the field and the result is
        // "InterfaceConfiguration{}".
        return MoreObjects.toStringHelper(InterfaceConfiguration.class)
                .add("interfaceAddress", this.interfaceAddress)
            .omitNullValues()
                .toString();
    }

    /**
     * The builder starts without an address, so builder().build() yields an instance whose getter
     * is empty; InterfaceConfigImpl uses exactly that as its default.
     */
    public static class Builder  {

        /*==========================================================================================================
         * Private fields:
         *==========================================================================================================*/

        private String interfaceAddress;
        /*==========================================================================================================
         * Constructors:
         *==========================================================================================================*/

        public Builder() {
        }

        public Builder(final InterfaceConfiguration original) {

            // Unwraps the Optional back into a nullable String, so copying an instance without an
            // address keeps it unset.
            this.interfaceAddress = original.getInterfaceAddress().orElse((String) null);
        }


        /*==========================================================================================================
         * Builder methods:
         *==========================================================================================================*/

        public Builder interfaceAddress(final String interfaceAddress) {
            // Passing null clears the address.
            this.interfaceAddress = interfaceAddress;
            return this;
        }


        public InterfaceConfiguration build() {
            return new InterfaceConfiguration(
                this.interfaceAddress
            );
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(final InterfaceConfiguration copy) {
        return new Builder(copy);
    }
}
