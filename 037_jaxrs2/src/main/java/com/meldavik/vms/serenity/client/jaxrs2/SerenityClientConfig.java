/*
 * Carries every setting SerenityClient reads when it is built: raw and pre-encoded identity
 * values, a host and port or a full endpoint, timeouts and the buffering flag. Values are set only
 * through the constructor, usually via the nested Builder. Builder(SerenityClientConfig) copies an
 * existing config so that single fields can change before building again. Optional settings are
 * stored as nulls and exposed as Optional, while the timeout and buffering settings are required
 * and returned directly. equals, hashCode and toString cover all seventeen fields.
 */
package com.meldavik.vms.serenity.client.jaxrs2;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * The SerenityClientConfig is an immutable data class that contains the information
 * needed to authenticate with a Serenity server as well as the location of the 
 * server itself. This class allows for authentication through credentials, auth
 * tokens, or encoded authentication messages.
 */
public class SerenityClientConfig {
    
    /**
     * SerenityClient Base64-encodes the raw username, password, domain and run-as user, but passes
     * the auth token on unchanged; each of these may be null.
     */
    private final String username;
    private final String password;
    private final String domain;
    private final String runAsUser;
    private final String authToken;
    /**
     * These are already-encoded counterparts of the fields above and are also nullable;
     * SerenityClient uses them without encoding them again.
     */
    private final String encodedUsername;
    private final String encodedPassword;
    private final String encodedDomain;
    private final String encodedRunAsUser;
    private final String encodedAuthToken;
    private final String host;
    private final Integer port;
    private final URI endpoint;
    /**
     * Both timeouts are counts in timeoutUnit, for example 30 with SECONDS meaning thirty seconds;
     * this field and the three after it are never null once constructed.
     */
    private final Integer connectTimeout;
    private final Integer readTimeout;
    private final TimeUnit timeoutUnit;
    /**
     * When true, the client built from this config uses Jersey's buffered request entity
     * processing.
     */
    private final Boolean bufferingEntities;
    
    
    /**
     * Accepts null for every optional field but throws NullPointerException, naming the field, if
     * a timeout, the unit or the buffering flag is null.
     */
    public SerenityClientConfig(
            final String username,
            final String password,
            final String domain,
            final String runAsUser,
            final String authToken,
            final String encodedUsername,
            final String encodedPassword,
            final String encodedDomain,
            final String encodedRunAsUser,
            final String encodedAuthToken,
            final String host,
            final Integer port,
            final URI endpoint,
            final Integer connectTimeout,
            final Integer readTimeout,
            final TimeUnit timeoutUnit,
            final Boolean bufferingEntities) {

        this.username = username;
        this.password = password;
        this.domain = domain;
        this.runAsUser = runAsUser;
        this.authToken = authToken;
        this.encodedUsername = encodedUsername;
        this.encodedPassword = encodedPassword;
        this.encodedDomain = encodedDomain;
        this.encodedRunAsUser = encodedRunAsUser;
        this.encodedAuthToken = encodedAuthToken;
        this.host = host;
        this.port = port;
        this.endpoint = endpoint;
        
        Preconditions.checkNotNull(connectTimeout, "connectTimeout (Integer) is a required field");
        this.connectTimeout = connectTimeout;

        Preconditions.checkNotNull(readTimeout, "readTimeout (Integer) is a required field");
        this.readTimeout = readTimeout;

        Preconditions.checkNotNull(timeoutUnit, "timeoutUnit (TimeUnit) is a required field");
        this.timeoutUnit = timeoutUnit;

        Preconditions.checkNotNull(bufferingEntities, "bufferingEntities (Boolean) is a required field");
        this.bufferingEntities = bufferingEntities;
    }

    //
    // Getters
    //

    /**
     * @return The Serenity username or an empty optional if not set
     */
    public Optional<String> getUsername() {
        return Optional.ofNullable(username);
    }
    
    /**
     * @return The Serenity password or an empty optional if not set
     */
    public Optional<String> getPassword() {
        return Optional.ofNullable(password);
    }
    
    /**
     * @return The Serenity domain or an empty optional if not set 
     */
    public Optional<String> getDomain() {
        return Optional.ofNullable(domain);
    }

    /**
     * @return The Serenity run-as user or an empty optional if not set 
     */
    public Optional<String> getRunAsUser() {
        return Optional.ofNullable(runAsUser);
    }
        
    /**
     * @return The Serenity auth-token or an empty optional if not set 
     */
    public Optional<String> getAuthToken() {
        return Optional.ofNullable(authToken);
    }
    
    /**
     * @return The encoded Serenity username or an empty optional if not set 
     */
    public Optional<String> getEncodedUsername() {
        return Optional.ofNullable(encodedUsername);
    }
    
    /**
     * @return The encoded Serenity password or an empty optional if not set
     */
    public Optional<String> getEncodedPassword() {
        return Optional.ofNullable(encodedPassword);
    }
    
    /**
     * @return The encoded Serenity domain or an empty optional if not set
     */
    public Optional<String> getEncodedDomain() {
        return Optional.ofNullable(encodedDomain);
    }
    
    /**
     * @return The encoded Serenity run-as user or an empty optional if not set
     */
    public Optional<String> getEncodedRunAsUser() {
        return Optional.ofNullable(encodedRunAsUser);
    }
    
    /**
     * @return The encoded Serenity auth token or an empty optional if not set
     */
    public Optional<String> getEncodedAuthToken() {
        return Optional.ofNullable(encodedAuthToken);
    }
    
    /**
     * @return The host of the Serenity server or an empty optional if not set
     */
    public Optional<String> getHost() {
        return Optional.ofNullable(host);
    }
    
    /**
     * @return The port that the Serenity server is listening on or an empty optional if not set
     */
    public Optional<Integer> getPort() {
        return Optional.ofNullable(port);
    }

    /**
     * @return The target endpoint of the Serenity server or an empty optional if not set
     */
    public Optional<URI> getEndpoint() {
        return Optional.ofNullable(endpoint);
    }

    /**
     * @return The time to wait for a connection to the Serenity server before timing out
     */
    public Integer getConnectTimeout() {
        // Unlike the Optional getters, this returns the value directly because the constructor has
        // already rejected null.
        return connectTimeout;
    }

    /**
     * @return The time to wait for a read before timing out
     */
    public Integer getReadTimeout() {
        return readTimeout;
    }

    /**
     * @return The unit of time used for all the current timeout values
     */
    public TimeUnit getTimeoutUnit() {
        return timeoutUnit;
    }

    /**
     * @return Whether request entities should be buffered by the underlying client
     */
    public Boolean isBufferingEntities() {
        return bufferingEntities;
    }

    //
    // Builder
    //

    public static class Builder {

        /**
         * Every optional field starts as null, meaning unset, so build() on a fresh Builder yields
         * a config with no identity and no endpoint.
         */
        private String username;
        private String password;
        private String domain;
        private String runAsUser;
        private String authToken;
        private String encodedUsername;
        private String encodedPassword;
        private String encodedDomain;
        private String encodedRunAsUser;
        private String encodedAuthToken;
        private String host;
        private Integer port;
        private URI endpoint;
        /**
         * Defaults for a fresh Builder: 30 seconds for both timeouts and no buffering;
         * ClientBuilderImpl switches buffering on in its own starting config.
         */
        private Integer connectTimeout = 30;
        private Integer readTimeout = 30;
        private TimeUnit timeoutUnit = TimeUnit.SECONDS;
        private Boolean bufferingEntities = false;

        public Builder() {
        }

        
        /**
         * Copies every field of an existing config and turns empty Optionals back into nulls, so
         * build() without changes returns a config equal to the original.
         */
        public Builder(final SerenityClientConfig original) {
            this.username = original.getUsername().orElse(null);
            this.password = original.getPassword().orElse(null);
            this.domain = original.getDomain().orElse(null);
            this.runAsUser = original.getRunAsUser().orElse(null);
            this.authToken = original.getAuthToken().orElse(null);
            this.encodedUsername = original.getEncodedUsername().orElse(null);
            this.encodedPassword = original.getEncodedPassword().orElse(null);
            this.encodedDomain = original.getEncodedDomain().orElse(null);
            this.encodedRunAsUser = original.getEncodedRunAsUser().orElse(null);
            this.encodedAuthToken = original.getEncodedAuthToken().orElse(null);
            this.host = original.getHost().orElse(null);
            this.port = original.getPort().orElse(null);
            this.endpoint = original.getEndpoint().orElse(null);
            this.connectTimeout = original.getConnectTimeout();
            this.readTimeout = original.getReadTimeout();
            this.timeoutUnit = original.getTimeoutUnit();
            this.bufferingEntities = original.isBufferingEntities();
        }

        /**
         * Each setter stores its value as given, null included, and returns this for chaining;
         * nothing is checked until build().
         */
        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder domain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder runAsUser(String runAsUser) {
            this.runAsUser = runAsUser;
            return this;
        }

        public Builder authToken(String authToken) {
            this.authToken = authToken;
            return this;
        }

        public Builder encodedUsername(String encodedUsername) {
            this.encodedUsername = encodedUsername;
            return this;
        }

        public Builder encodedPassword(String encodedPassword) {
            this.encodedPassword = encodedPassword;
            return this;
        }

        public Builder encodedDomain(String encodedDomain) {
            this.encodedDomain = encodedDomain;
            return this;
        }

        public Builder encodedRunAsUser(String encodedRunAsUser) {
            this.encodedRunAsUser = encodedRunAsUser;
            return this;
        }

        public Builder encodedAuthToken(String encodedAuthToken) {
            this.encodedAuthToken = encodedAuthToken;
            return this;
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder port(Integer port) {
            this.port = port;
            return this;
        }

        public Builder endpoint(URI endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        /**
         * A null timeout, unit or buffering flag is accepted here but makes build() throw
         * NullPointerException.
         */
        public Builder connectTimeout(Integer connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder readTimeout(Integer readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder timeoutUnit(TimeUnit timeoutUnit) {
            this.timeoutUnit = timeoutUnit;
            return this;
        }

        public Builder bufferingEntities(Boolean bufferingEntities) {
            this.bufferingEntities = bufferingEntities;
            return this;
        }

        /**
         * Each call creates a new config from the current field values, so one Builder can produce
         * several configs and later setter calls leave earlier ones untouched.
         */
        public SerenityClientConfig build() {
            return new SerenityClientConfig(
                    username,
                    password,
                    domain,
                    runAsUser,
                    authToken,
                    encodedUsername,
                    encodedPassword,
                    encodedDomain,
                    encodedRunAsUser,
                    encodedAuthToken,
                    host,
                    port, endpoint,
                    connectTimeout,
                    readTimeout,
                    timeoutUnit,
                    bufferingEntities);
        }

    }

    //
    // Standard implementations
    //

    @Override
    public boolean equals(Object other) {

        if (this == other) {
            return true;
        } else if (!(other instanceof SerenityClientConfig)) {
            return false;
        } else {
            // Compares all seventeen fields with null-aware equality, so unset fields match each
            // other. Raw and encoded forms count as different fields, so a config holding a raw
            // username never equals one holding the same name pre-encoded.
            SerenityClientConfig that = (SerenityClientConfig)other;

            return Objects.equal(this.username, that.username)
                    && Objects.equal(this.password, that.password)
                    && Objects.equal(this.domain, that.domain)
                    && Objects.equal(this.runAsUser, that.runAsUser)
                    && Objects.equal(this.authToken, that.authToken)
                    && Objects.equal(this.encodedUsername, that.encodedUsername)
                    && Objects.equal(this.encodedPassword, that.encodedPassword)
                    && Objects.equal(this.encodedDomain, that.encodedDomain)
                    && Objects.equal(this.encodedRunAsUser, that.encodedRunAsUser)
                    && Objects.equal(this.encodedAuthToken, that.encodedAuthToken)
                    && Objects.equal(this.host, that.host)
                    && Objects.equal(this.port, that.port)
                    && Objects.equal(this.endpoint, that.endpoint)
                    && Objects.equal(this.connectTimeout, that.connectTimeout)
                    && Objects.equal(this.readTimeout, that.readTimeout)
                    && Objects.equal(this.timeoutUnit, that.timeoutUnit)
                    && Objects.equal(this.bufferingEntities, that.bufferingEntities);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same seventeen fields that equals compares, so equal configs always produce
        // equal hash codes.
        return Objects.hashCode(
                this.username,
                this.password,
                this.domain,
                this.runAsUser,
                this.authToken,
                this.encodedUsername,
                this.encodedPassword,
                this.encodedDomain,
                this.encodedRunAsUser,
                this.encodedAuthToken,
                this.host,
                this.port,
                this.endpoint,
                this.connectTimeout,
                this.readTimeout,
                this.timeoutUnit,
                this.bufferingEntities);
    }

    @Override
    public String toString() {
        // Null fields are left out, so a config from a fresh Builder prints only the two timeouts,
        // the unit and the buffering flag.
        return MoreObjects.toStringHelper(SerenityClientConfig.class)
                .add("username", this.username)
                .add("password", this.password)
                .add("domain", this.domain)
                .add("runAsUser", this.runAsUser)
                .add("authToken", this.authToken)
                .add("encodedUsername", this.encodedUsername)
                .add("encodedPassword", this.encodedPassword)
                .add("encodedDomain", this.encodedDomain)
                .add("encodedRunAsUser", this.encodedRunAsUser)
                .add("encodedAuthToken", this.encodedAuthToken)
                .add("host", this.host)
                .add("port", this.port)
                .add("endpoint", this.endpoint)
                .add("connectTimeout", this.connectTimeout)
                .add("readTimeout", this.readTimeout)
                .add("timeoutUnit", this.timeoutUnit)
                .add("bufferingEntities", this.bufferingEntities)
                .omitNullValues()
                .toString();
    }
    
    /**
     * Returns a new Builder with the default timeouts and no buffering.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a Builder preloaded from an existing config; ClientBuilderImpl uses it to derive a
     * changed copy.
     */
    public static Builder builder(SerenityClientConfig copy) {
        return new Builder(copy);
    }

}
