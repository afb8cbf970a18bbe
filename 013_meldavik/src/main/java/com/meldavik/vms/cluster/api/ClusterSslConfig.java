/*
 * Holds TLS settings for cluster connections: an on/off flag, a protocol name and a handshake
 * timeout that must be present, plus an optional key store, trust store, their passwords, key and
 * trust manager algorithm names, and a cipher list. The constructor rejects null only for the
 * three required values and stores the rest as given, exposing them as Optional. Builder starts
 * the required three at disabled, TLSv1.2 and 5000, so builder().build() succeeds without any
 * setter call, and its copy constructor restores unset optionals to null. equals and hashCode
 * compare the cipher array by its contents, and toString leaves out both passwords.
 */
package com.meldavik.vms.cluster.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Optional;

public class ClusterSslConfig {
    private final Boolean enabled;
    private final String protocol;
    private final Integer handshakeTimeout;
    private final String keyStore;
    private final String keyStorePassword;
    private final String trustStore;
    private final String trustStorePassword;
    private final String keyManagerAlgorithm;
    private final String trustManagerAlgorithm;
    /**
     * An array, so equals and hashCode below go through Arrays methods instead of Objects ones.
     */
    private final String[] ciphers;

    public ClusterSslConfig(
          Boolean enabled,
          String protocol,
          Integer handshakeTimeout,
          String keyStore,
          String keyStorePassword,
          String trustStore,
          String trustStorePassword,
          String keyManagerAlgorithm,
          String trustManagerAlgorithm,
          String[] ciphers) {
        // Only enabled, protocol and handshakeTimeout are checked; store paths, passwords,
        // algorithm names and ciphers may all be null even when enabled is true.
        Preconditions.checkNotNull(enabled, "enabled (Boolean) is a required field");
        this.enabled = enabled;
        Preconditions.checkNotNull(protocol, "protocol (String) is a required field");
        this.protocol = protocol;
        Preconditions.checkNotNull(handshakeTimeout, "handshakeTimeout (Integer) is a required field");
        this.handshakeTimeout = handshakeTimeout;
        this.keyStore = keyStore;
        this.keyStorePassword = keyStorePassword;
        this.trustStore = trustStore;
        this.trustStorePassword = trustStorePassword;
        this.keyManagerAlgorithm = keyManagerAlgorithm;
        this.trustManagerAlgorithm = trustManagerAlgorithm;
        this.ciphers = ciphers;
    }

    /**
     * Returns a boxed Boolean, but the constructor guarantees it is non-null, so unboxing it does
     * not throw.
     */
    public Boolean isEnabled() { return enabled; }

    public String getProtocol() { return protocol; }

    public Integer getHandshakeTimeout() { return handshakeTimeout; }

    public Optional<String> getKeyStore() { return Optional.ofNullable(keyStore); }

    public Optional<String> getKeyStorePassword() { return Optional.ofNullable(keyStorePassword); }

    public Optional<String> getTrustStore() { return Optional.ofNullable(trustStore); }

    public Optional<String> getTrustStorePassword() { return Optional.ofNullable(trustStorePassword); }

    public Optional<String> getKeyManagerAlgorithm() { return Optional.ofNullable(keyManagerAlgorithm); }

    public Optional<String> getTrustManagerAlgorithm() { return Optional.ofNullable(trustManagerAlgorithm); }

    /**
     * Present only if ciphers was set; an empty array still counts as present.
     */
    public Optional<String[]> getCiphers() { return Optional.ofNullable(ciphers); }

    public static class Builder {
        /**
         * Defaults for the three required fields; setting any of them to null makes build() throw
         * NullPointerException.
         */
        private Boolean enabled = Boolean.FALSE;
        private String protocol = "TLSv1.2";
        private Integer handshakeTimeout = 5000;
        private String keyStore;
        private String keyStorePassword;
        private String trustStore;
        private String trustStorePassword;
        private String keyManagerAlgorithm;
        private String trustManagerAlgorithm;
        private String[] ciphers;

        public Builder() {
        }

        /**
         * orElse(null) turns each empty Optional back into null so the copy's optional fields stay
         * unset, and the cipher array reference is carried over as is rather than copied.
         */
        public Builder(ClusterSslConfig original) {
            this.enabled = original.isEnabled();
            this.protocol = original.getProtocol();
            this.handshakeTimeout = original.getHandshakeTimeout();
            this.keyStore = original.getKeyStore().orElse(null);
            this.keyStorePassword = original.getKeyStorePassword().orElse(null);
            this.trustStore = original.getTrustStore().orElse(null);
            this.trustStorePassword = original.getTrustStorePassword().orElse(null);
            this.keyManagerAlgorithm = original.getKeyManagerAlgorithm().orElse(null);
            this.trustManagerAlgorithm = original.getTrustManagerAlgorithm().orElse(null);
            this.ciphers = original.getCiphers().orElse(null);
        }

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder protocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        public Builder handshakeTimeout(Integer handshakeTimeout) {
            this.handshakeTimeout = handshakeTimeout;
            return this;
        }

        public Builder keyStore(String keyStore) {
            this.keyStore = keyStore;
            return this;
        }

        public Builder keyStorePassword(String keyStorePassword) {
            this.keyStorePassword = keyStorePassword;
            return this;
        }

        public Builder trustStore(String trustStore) {
            this.trustStore = trustStore;
            return this;
        }

        public Builder trustStorePassword(String trustStorePassword) {
            this.trustStorePassword = trustStorePassword;
            return this;
        }

        public Builder keyManagerAlgorithm(String keyManagerAlgorithm) {
            this.keyManagerAlgorithm = keyManagerAlgorithm;
            return this;
        }

        public Builder trustManagerAlgorithm(String trustManagerAlgorithm) {
            this.trustManagerAlgorithm = trustManagerAlgorithm;
            return this;
        }

        public Builder ciphers(String[] ciphers) {
            this.ciphers = ciphers;
            return this;
        }

        /**
         * The constructor runs the null checks on enabled, protocol and handshakeTimeout here.
         */
        public ClusterSslConfig build() {
            return new ClusterSslConfig(
                    this.enabled,
                    this.protocol,
                    this.handshakeTimeout,
                    this.keyStore,
                    this.keyStorePassword,
                    this.trustStore,
                    this.trustStorePassword,
                    this.keyManagerAlgorithm,
                    this.trustManagerAlgorithm,
                    this.ciphers);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ClusterSslConfig)) {
            return false;
        }
        final ClusterSslConfig that = (ClusterSslConfig) other;
        // Objects.equal on a String[] would compare references, so ciphers goes through
        // Arrays.equals, which compares element by element; two configs built from separate arrays
        // holding the same cipher names in the same order are equal.
        return Objects.equal(this.enabled, that.enabled)
            && Objects.equal(this.protocol, that.protocol)
            && Objects.equal(this.handshakeTimeout, that.handshakeTimeout)
            && Objects.equal(this.keyStore, that.keyStore)
            && Objects.equal(this.keyStorePassword, that.keyStorePassword)
            && Objects.equal(this.trustStore, that.trustStore)
            && Objects.equal(this.trustStorePassword, that.trustStorePassword)
            && Objects.equal(this.keyManagerAlgorithm, that.keyManagerAlgorithm)
            && Objects.equal(this.trustManagerAlgorithm, that.trustManagerAlgorithm)
            && Arrays.equals(this.ciphers, that.ciphers);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode(ciphers) is passed as one int so equal cipher contents give equal
        // hashes, matching equals; a null array hashes to 0.
        return Objects.hashCode(enabled, protocol, handshakeTimeout, keyStore, keyStorePassword, trustStore, trustStorePassword,
            keyManagerAlgorithm, trustManagerAlgorithm, Arrays.hashCode(ciphers));
    }

    @Override
    public String toString() {
        // Includes store paths and algorithm names but not keyStorePassword or trustStorePassword;
        // omitNullValues drops unset optionals, so a default config prints only enabled, protocol
        // and handshakeTimeout.
        return MoreObjects.toStringHelper(ClusterSslConfig.class)
            .add("enabled", enabled)
            .add("protocol", protocol)
            .add("handshakeTimeout", handshakeTimeout)
            .add("keyStore", keyStore)
            .add("trustStore", trustStore)
            .add("keyManagerAlgorithm", keyManagerAlgorithm)
            .add("trustManagerAlgorithm", trustManagerAlgorithm)
            .add("ciphers", ciphers)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() { return new Builder(); }

    public static Builder builder(ClusterSslConfig copy) { return new Builder(copy); }
}
