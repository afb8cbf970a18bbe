/*
 * Holds a certificate and private key pair for export signatures as an immutable JSON value with a
 * Builder. Both fields are required and checked on construction, so a missing key in the JSON or
 * an unset builder field fails with NullPointerException. Both strings take part in equals and
 * hashCode, while toString prints only the certificate.
 */
package com.meldavik.vms.internalapi.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Signature key used for signing media types
 *
 */
public class InternalExportSignatureKeyV1 {

    /**
     * JSON key names used on both the creator parameters and the getters; private_key is read and
     * written in full, unlike in toString.
     */
    public static final class Field {
        public static final String CERTIFICATE = "certificate";
        public static final String PRIVATE_KEY = "private_key";
    }

    /**
     * Certificate to be used for export signature
     */
    private final String certificate;

    /**
     * Private key to be used for export signature
     */
    private final String privateKey;

    @JsonCreator
    public InternalExportSignatureKeyV1(
        @JsonProperty(Field.CERTIFICATE) String certificate,
        @JsonProperty(Field.PRIVATE_KEY) String privateKey) {
        // The certificate is checked first, so when both values are null the exception message
        // names certificate.
        this.certificate = Preconditions.checkNotNull(certificate, "certificate (String) is a required field");
        this.privateKey = Preconditions.checkNotNull(privateKey, "privateKey (String) is a required field");
    }

    @JsonProperty(Field.CERTIFICATE)
    public String getCertificate() {
        return this.certificate;
    }

    @JsonProperty(Field.PRIVATE_KEY)
    public String getPrivateKey() {
        return this.privateKey;
    }

    public static class Builder {
        private String certificate;
        private String privateKey;

        public Builder() {
        }

        /**
         * Copies both strings, so a Builder made from an instance builds an equal one unless a
         * setter changes something.
         */
        public Builder(final InternalExportSignatureKeyV1 ctorArg) {
            this.certificate = ctorArg.getCertificate();
            this.privateKey = ctorArg.getPrivateKey();
        }

        public Builder certificate(String certificate) {
            this.certificate = certificate;
            return this;
        }

        public Builder privateKey(String privateKey) {
            this.privateKey = privateKey;
            return this;
        }

        /**
         * Throws NullPointerException if either value is still null, naming the first missing one
         * in constructor order.
         */
        public InternalExportSignatureKeyV1 build() {
            return new InternalExportSignatureKeyV1(this.certificate, this.privateKey);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InternalExportSignatureKeyV1)) {
            return false;
        }
        final InternalExportSignatureKeyV1 that = (InternalExportSignatureKeyV1) other;
        // Equality needs both strings to match, so two keys that differ only in privateKey print
        // the same but are not equal.
        return Objects.equal(this.certificate, that.certificate)
            && Objects.equal(this.privateKey, that.privateKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.certificate, this.privateKey);
    }

    @Override
    public String toString() {
        // The private key is left out so it never ends up in logs
        return MoreObjects.toStringHelper(InternalExportSignatureKeyV1.class)
            .add("certificate", this.certificate)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(final InternalExportSignatureKeyV1 copy) {
        return new Builder(copy);
    }

}
