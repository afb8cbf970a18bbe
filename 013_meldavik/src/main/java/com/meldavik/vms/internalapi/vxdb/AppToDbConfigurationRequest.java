/*
 * Carries cluster connection settings plus optional certificate, private key and database password
 * strings as an immutable JSON message. Only clusterConfigOptions is required, and the constructor
 * throws NullPointerException without it, whether Jackson or Builder.build() calls it. The three
 * strings may be null and are read back through Optional getters; builder(copy) turns those back
 * into nulls, so a rebuilt copy equals its source. The ClusterConnectConfig object is passed along
 * by reference at each step, with no copy made here.
 */
package com.meldavik.vms.internalapi.vxdb;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.cluster.api.ClusterConnectConfig;

import java.util.Optional;

public class AppToDbConfigurationRequest {
    private final ClusterConnectConfig clusterConfigOptions;
    private final String certPem;
    private final String privateKeyPem;
    private final String dbPassword;

    public static final class Field {
        public static final String CLUSTER_CONFIG_OPTIONS = "cluster_config_options";
        public static final String CERT_PEM = "cert_pem";
        public static final String PRIVATE_KEY_PEM = "private_key_pem";
        public static final String DB_PASSWORD = "db_password";
    }

    @JsonCreator
    public AppToDbConfigurationRequest(@JsonProperty(Field.CLUSTER_CONFIG_OPTIONS) final ClusterConnectConfig clusterConfigOptions,
            @JsonProperty(Field.CERT_PEM) final String certPem,
            @JsonProperty(Field.PRIVATE_KEY_PEM) final String privateKeyPem,
            @JsonProperty(Field.DB_PASSWORD) final String dbPassword) {
        // This is the only required field. A Builder left empty fails here, because every builder
        // field starts as null.
        Preconditions.checkNotNull(clusterConfigOptions,
                "clusterConfigOptions (ClusterConnectConfig) is a required field");
        this.clusterConfigOptions = clusterConfigOptions;
        this.certPem = certPem;
        this.privateKeyPem = privateKeyPem;
        this.dbPassword = dbPassword;
    }

    @JsonProperty(Field.CLUSTER_CONFIG_OPTIONS)
    public ClusterConnectConfig getClusterConfigOptions() {
        // Returns the stored reference itself, so the caller gets the same object the constructor
        // received.
        return clusterConfigOptions;
    }

    /**
     * Each optional getter wraps its field anew on every call. NON_EMPTY asks Jackson to leave the
     * key out when its value counts as empty.
     */
    @JsonProperty(Field.CERT_PEM)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getCertPem() {
        return Optional.ofNullable(certPem);
    }

    @JsonProperty(Field.PRIVATE_KEY_PEM)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getPrivateKeyPem() {
        return Optional.ofNullable(privateKeyPem);
    }

    @JsonProperty(Field.DB_PASSWORD)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDbPassword() {
        return Optional.ofNullable(dbPassword);
    }

    public static class Builder {
        private ClusterConnectConfig clusterConfigOptions;
        private String certPem;
        private String privateKeyPem;
        private String dbPassword;

        public Builder() {}

        public Builder(AppToDbConfigurationRequest original) {
            // Shares the original's ClusterConnectConfig instance instead of copying it, so both
            // objects refer to one settings object.
            clusterConfigOptions = original.getClusterConfigOptions();
            certPem = original.getCertPem().orElse(null);
            privateKeyPem = original.getPrivateKeyPem().orElse(null);
            dbPassword = original.getDbPassword().orElse(null);
        }

        public Builder clusterConfigOptions(ClusterConnectConfig clusterConfigOptions) {
            this.clusterConfigOptions = clusterConfigOptions;
            return this;
        }

        public Builder certPem(String certPem) {
            this.certPem = certPem;
            return this;
        }

        public Builder privateKeyPem(String privateKeyPem) {
            this.privateKeyPem = privateKeyPem;
            return this;
        }

        public Builder dbPassword(String dbPassword) {
            this.dbPassword = dbPassword;
            return this;
        }

        public AppToDbConfigurationRequest build() {
            return new AppToDbConfigurationRequest(clusterConfigOptions, certPem, privateKeyPem, dbPassword);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AppToDbConfigurationRequest)) {
            return false;
        }
        AppToDbConfigurationRequest that = (AppToDbConfigurationRequest) other;
        // clusterConfigOptions is compared through its own equals method. The three strings
        // compare by content, and two nulls count as equal.
        return Objects.equal(clusterConfigOptions, that.clusterConfigOptions) && Objects.equal(certPem, that.certPem)
                && Objects.equal(privateKeyPem, that.privateKeyPem) && Objects.equal(dbPassword, that.dbPassword);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals, so equal requests give equal hash codes.
        return Objects.hashCode(clusterConfigOptions, certPem, privateKeyPem, dbPassword);
    }

    @Override
    public String toString() {
        // Every non-null field is added to the text by value, and null fields are omitted.
        return MoreObjects.toStringHelper(AppToDbConfigurationRequest.class)
                .add("clusterConfigOptions", clusterConfigOptions).add("certPem", certPem)
                .add("privateKeyPem", privateKeyPem).add("dbPassword", dbPassword).omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(AppToDbConfigurationRequest copy) {
        return new Builder(copy);
    }
}
