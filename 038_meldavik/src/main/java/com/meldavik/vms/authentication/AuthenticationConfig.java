package com.meldavik.vms.authentication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 * Settings of {@link AuthenticationImpl}: how long auth tokens live and how much the user and LDAP
 * caches hold and for how long.
 */
public class AuthenticationConfig {

    private final Integer authTokenMaxAgeSeconds;
    private final Integer userInfoCacheExpireSeconds;
    private final Integer userInfoCacheSize;
    private final Integer ldapCachePasswordExpireSeconds;
    private final Integer ldapSyncExpireSeconds;
    private final Integer ldapCacheSize;

    public static final class Field {
        public static final String AUTH_TOKEN_MAX_AGE_SECONDS = "auth_token_max_age_seconds";
        public static final String USER_INFO_CACHE_EXPIRE_SECONDS = "user_info_cache_expire_seconds";
        public static final String USER_INFO_CACHE_SIZE = "user_info_cache_size";
        public static final String LDAP_CACHE_PASSWORD_EXPIRE_SECONDS = "ldap_cache_password_expire_seconds";
        public static final String LDAP_SYNC_EXPIRE_SECONDS = "ldap_sync_expire_seconds";
        public static final String LDAP_CACHE_SIZE = "ldap_cache_size";
    }

    @JsonCreator
    public AuthenticationConfig(
            @JsonProperty(Field.AUTH_TOKEN_MAX_AGE_SECONDS) Integer authTokenMaxAgeSeconds,
            @JsonProperty(Field.USER_INFO_CACHE_EXPIRE_SECONDS) Integer userInfoCacheExpireSeconds,
            @JsonProperty(Field.USER_INFO_CACHE_SIZE) Integer userInfoCacheSize,
            @JsonProperty(Field.LDAP_CACHE_PASSWORD_EXPIRE_SECONDS) Integer ldapCachePasswordExpireSeconds,
            @JsonProperty(Field.LDAP_SYNC_EXPIRE_SECONDS) Integer ldapSyncExpireSeconds,
            @JsonProperty(Field.LDAP_CACHE_SIZE) Integer ldapCacheSize) {
        this.authTokenMaxAgeSeconds = Preconditions.checkNotNull(authTokenMaxAgeSeconds, "authTokenMaxAgeSeconds (Integer) is a required field");
        this.userInfoCacheExpireSeconds = Preconditions.checkNotNull(userInfoCacheExpireSeconds, "userInfoCacheExpireSeconds (Integer) is a required field");
        this.userInfoCacheSize = Preconditions.checkNotNull(userInfoCacheSize, "userInfoCacheSize (Integer) is a required field");
        this.ldapCachePasswordExpireSeconds = Preconditions.checkNotNull(ldapCachePasswordExpireSeconds, "ldapCachePasswordExpireSeconds (Integer) is a required field");
        this.ldapSyncExpireSeconds = Preconditions.checkNotNull(ldapSyncExpireSeconds, "ldapSyncExpireSeconds (Integer) is a required field");
        this.ldapCacheSize = Preconditions.checkNotNull(ldapCacheSize, "ldapCacheSize (Integer) is a required field");
    }

    /**
     * @return seconds an auth token cookie lives; the user token it derives from is renewed as often
     */
    @JsonProperty(Field.AUTH_TOKEN_MAX_AGE_SECONDS)
    public Integer getAuthTokenMaxAgeSeconds() {
        return authTokenMaxAgeSeconds;
    }

    /**
     * @return seconds a user record stays cached after its last use
     */
    @JsonProperty(Field.USER_INFO_CACHE_EXPIRE_SECONDS)
    public Integer getUserInfoCacheExpireSeconds() {
        return userInfoCacheExpireSeconds;
    }

    /**
     * @return the most user records cached
     */
    @JsonProperty(Field.USER_INFO_CACHE_SIZE)
    public Integer getUserInfoCacheSize() {
        return userInfoCacheSize;
    }

    /**
     * @return seconds a password the directory accepted is trusted without asking it again
     */
    @JsonProperty(Field.LDAP_CACHE_PASSWORD_EXPIRE_SECONDS)
    public Integer getLdapCachePasswordExpireSeconds() {
        return ldapCachePasswordExpireSeconds;
    }

    /**
     * @return seconds after a user's data was taken from the directory before it is taken again
     */
    @JsonProperty(Field.LDAP_SYNC_EXPIRE_SECONDS)
    public Integer getLdapSyncExpireSeconds() {
        return ldapSyncExpireSeconds;
    }

    /**
     * @return the most directory users held in each LDAP cache
     */
    @JsonProperty(Field.LDAP_CACHE_SIZE)
    public Integer getLdapCacheSize() {
        return ldapCacheSize;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AuthenticationConfig.class)
                .add("authTokenMaxAgeSeconds", authTokenMaxAgeSeconds)
                .add("userInfoCacheExpireSeconds", userInfoCacheExpireSeconds)
                .add("userInfoCacheSize", userInfoCacheSize)
                .add("ldapCachePasswordExpireSeconds", ldapCachePasswordExpireSeconds)
                .add("ldapSyncExpireSeconds", ldapSyncExpireSeconds)
                .add("ldapCacheSize", ldapCacheSize)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Integer authTokenMaxAgeSeconds = 86400;
        private Integer userInfoCacheExpireSeconds = 300;
        private Integer userInfoCacheSize = 1000;
        private Integer ldapCachePasswordExpireSeconds = 300;
        private Integer ldapSyncExpireSeconds = 300;
        private Integer ldapCacheSize = 1000;

        public Builder authTokenMaxAgeSeconds(Integer authTokenMaxAgeSeconds) {
            this.authTokenMaxAgeSeconds = authTokenMaxAgeSeconds;
            return this;
        }

        public Builder userInfoCacheExpireSeconds(Integer userInfoCacheExpireSeconds) {
            this.userInfoCacheExpireSeconds = userInfoCacheExpireSeconds;
            return this;
        }

        public Builder userInfoCacheSize(Integer userInfoCacheSize) {
            this.userInfoCacheSize = userInfoCacheSize;
            return this;
        }

        public Builder ldapCachePasswordExpireSeconds(Integer ldapCachePasswordExpireSeconds) {
            this.ldapCachePasswordExpireSeconds = ldapCachePasswordExpireSeconds;
            return this;
        }

        public Builder ldapSyncExpireSeconds(Integer ldapSyncExpireSeconds) {
            this.ldapSyncExpireSeconds = ldapSyncExpireSeconds;
            return this;
        }

        public Builder ldapCacheSize(Integer ldapCacheSize) {
            this.ldapCacheSize = ldapCacheSize;
            return this;
        }

        public AuthenticationConfig build() {
            return new AuthenticationConfig(authTokenMaxAgeSeconds, userInfoCacheExpireSeconds, userInfoCacheSize, ldapCachePasswordExpireSeconds, ldapSyncExpireSeconds, ldapCacheSize);
        }
    }
}
