package com.meldavik.vms.authentication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 * Settings of the LDAP connections: timeouts, how often a bind is tried, and how long a server
 * that could not be reached is not tried again.
 */
public class LdapAuthenticationConfig {

    private final Integer ldapServerConnectTimeoutMs;
    private final Integer ldapServerReadTimeoutMs;
    private final Integer ldapServerMaxRetries;
    private final Integer ldapUnavailableBackoffSeconds;

    public static final class Field {
        public static final String LDAP_SERVER_CONNECT_TIMEOUT_MS = "ldap_server_connect_timeout_ms";
        public static final String LDAP_SERVER_READ_TIMEOUT_MS = "ldap_server_read_timeout_ms";
        public static final String LDAP_SERVER_MAX_RETRIES = "ldap_server_max_retries";
        public static final String LDAP_UNAVAILABLE_BACKOFF_SECONDS = "ldap_unavailable_backoff_seconds";
    }

    @JsonCreator
    public LdapAuthenticationConfig(
            @JsonProperty(Field.LDAP_SERVER_CONNECT_TIMEOUT_MS) Integer ldapServerConnectTimeoutMs,
            @JsonProperty(Field.LDAP_SERVER_READ_TIMEOUT_MS) Integer ldapServerReadTimeoutMs,
            @JsonProperty(Field.LDAP_SERVER_MAX_RETRIES) Integer ldapServerMaxRetries,
            @JsonProperty(Field.LDAP_UNAVAILABLE_BACKOFF_SECONDS) Integer ldapUnavailableBackoffSeconds) {
        this.ldapServerConnectTimeoutMs = Preconditions.checkNotNull(ldapServerConnectTimeoutMs, "ldapServerConnectTimeoutMs (Integer) is a required field");
        this.ldapServerReadTimeoutMs = Preconditions.checkNotNull(ldapServerReadTimeoutMs, "ldapServerReadTimeoutMs (Integer) is a required field");
        this.ldapServerMaxRetries = Preconditions.checkNotNull(ldapServerMaxRetries, "ldapServerMaxRetries (Integer) is a required field");
        this.ldapUnavailableBackoffSeconds = Preconditions.checkNotNull(ldapUnavailableBackoffSeconds, "ldapUnavailableBackoffSeconds (Integer) is a required field");
    }

    /**
     * @return milliseconds to wait for a connection to the directory server
     */
    @JsonProperty(Field.LDAP_SERVER_CONNECT_TIMEOUT_MS)
    public Integer getLdapServerConnectTimeoutMs() {
        return ldapServerConnectTimeoutMs;
    }

    /**
     * @return milliseconds to wait for an answer of the directory server
     */
    @JsonProperty(Field.LDAP_SERVER_READ_TIMEOUT_MS)
    public Integer getLdapServerReadTimeoutMs() {
        return ldapServerReadTimeoutMs;
    }

    /**
     * @return how many times a bind is tried before the server counts as unreachable
     */
    @JsonProperty(Field.LDAP_SERVER_MAX_RETRIES)
    public Integer getLdapServerMaxRetries() {
        return ldapServerMaxRetries;
    }

    /**
     * @return seconds an unreachable server fails logins at once before it is tried again
     */
    @JsonProperty(Field.LDAP_UNAVAILABLE_BACKOFF_SECONDS)
    public Integer getLdapUnavailableBackoffSeconds() {
        return ldapUnavailableBackoffSeconds;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(LdapAuthenticationConfig.class)
                .add("ldapServerConnectTimeoutMs", ldapServerConnectTimeoutMs)
                .add("ldapServerReadTimeoutMs", ldapServerReadTimeoutMs)
                .add("ldapServerMaxRetries", ldapServerMaxRetries)
                .add("ldapUnavailableBackoffSeconds", ldapUnavailableBackoffSeconds)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Integer ldapServerConnectTimeoutMs = 5000;
        private Integer ldapServerReadTimeoutMs = 10000;
        private Integer ldapServerMaxRetries = 3;
        private Integer ldapUnavailableBackoffSeconds = 60;

        public Builder ldapServerConnectTimeoutMs(Integer ldapServerConnectTimeoutMs) {
            this.ldapServerConnectTimeoutMs = ldapServerConnectTimeoutMs;
            return this;
        }

        public Builder ldapServerReadTimeoutMs(Integer ldapServerReadTimeoutMs) {
            this.ldapServerReadTimeoutMs = ldapServerReadTimeoutMs;
            return this;
        }

        public Builder ldapServerMaxRetries(Integer ldapServerMaxRetries) {
            this.ldapServerMaxRetries = ldapServerMaxRetries;
            return this;
        }

        public Builder ldapUnavailableBackoffSeconds(Integer ldapUnavailableBackoffSeconds) {
            this.ldapUnavailableBackoffSeconds = ldapUnavailableBackoffSeconds;
            return this;
        }

        public LdapAuthenticationConfig build() {
            return new LdapAuthenticationConfig(ldapServerConnectTimeoutMs, ldapServerReadTimeoutMs, ldapServerMaxRetries, ldapUnavailableBackoffSeconds);
        }
    }
}
