package com.meldavik.vms.util.io;

import com.google.common.base.Preconditions;

import java.util.Optional;

/**
 * Where a file or directory is and how to reach it: the path (local, or a UNC path to a network
 * share), the share credentials, whether to connect to the share anonymously when no user name is
 * given, and the network timeout in seconds (negative keeps the client defaults).
 */
public class FileAccessParameters {

    private final String path;
    private final String domain;
    private final String username;
    private final String password;
    private final boolean useSmb4jAnonymously;
    private final Integer timeout;

    private FileAccessParameters(Builder builder) {
        this.path = Preconditions.checkNotNull(builder.path, "path");
        this.domain = builder.domain;
        this.username = builder.username;
        this.password = builder.password;
        this.useSmb4jAnonymously = builder.useSmb4jAnonymously;
        this.timeout = builder.timeout;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder that starts from a copy of the given parameters.
     */
    public static Builder builder(FileAccessParameters original) {
        return new Builder()
                .path(original.path)
                .domain(original.domain)
                .username(original.username)
                .password(original.password)
                .useSmb4jAnonymously(original.useSmb4jAnonymously)
                .timeout(original.timeout);
    }

    public String getPath() {
        return path;
    }

    public Optional<String> getDomain() {
        return Optional.ofNullable(domain);
    }

    public Optional<String> getUsername() {
        return Optional.ofNullable(username);
    }

    public Optional<String> getPassword() {
        return Optional.ofNullable(password);
    }

    /**
     * True when a share path without a user name is reached through an anonymous SMB session
     * rather than through the operating system.
     */
    public boolean isUseSmb4jAnonymously() {
        return useSmb4jAnonymously;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public static class Builder {
        private String path;
        private String domain;
        private String username;
        private String password;
        private boolean useSmb4jAnonymously;
        private Integer timeout = -1;

        private Builder() {
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder domain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder useSmb4jAnonymously(boolean useSmb4jAnonymously) {
            this.useSmb4jAnonymously = useSmb4jAnonymously;
            return this;
        }

        public Builder timeout(Integer timeout) {
            this.timeout = timeout;
            return this;
        }

        public FileAccessParameters build() {
            return new FileAccessParameters(this);
        }
    }
}
