package com.meldavik.camera.driver.meldavik.gena;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.util.network.Host;

import java.net.URI;
import java.util.Optional;

/**
 * Immutable value describing one GENA event subscription on a device. Equality and hash cover
 * every field, the password included, so two subscriptions differing only in credentials are
 * distinct.
 */
public class GenaSubscription {

    private final String deviceId;

    private final Host host;

    private final String eventSourceId;

    private final URI subscriptionUri;

    private final boolean useAlarmIndexHack;

    private final String username;

    private final String password;

    /**
     * Constructs an immutable {@link GenaSubscription}
     *
     * @param deviceId     - The device ID this subscription belongs to
     * @param host         - The {@link Host} of the device
     * @param eventSourceId - The event source ID of this subscription
     * @param subscriptionUri - The URI of this subscription
     * @param useAlarmIndexHack - Flag that enables the alarm index hack
     * @param username      - Optional Username
     * @param password      - Optional Password
     */
    public GenaSubscription(String deviceId, Host host, String eventSourceId, URI subscriptionUri,
                             boolean useAlarmIndexHack, String username, String password) {
        // Every required field is checked here, so a Builder missing any of them fails at build()
        // with NullPointerException, not at the setter.
        Preconditions.checkNotNull(deviceId, "deviceId (String) is a required field");
        this.deviceId = deviceId;

        Preconditions.checkNotNull(host, "host (Host) is a required field");
        this.host = host;

        Preconditions.checkNotNull(eventSourceId, "eventSourceId (String) is a required field");
        this.eventSourceId = eventSourceId;

        Preconditions.checkNotNull(subscriptionUri, "subscriptionUri (URI) is a required field");
        this.subscriptionUri = subscriptionUri;

        // The boolean is autoboxed before the check, so this check can never fail. Builder
        // instances default the flag to false when it is never set.
        Preconditions.checkNotNull(useAlarmIndexHack, "useAlarmIndexHack (boolean) is a required field");
        this.useAlarmIndexHack = useAlarmIndexHack;

        // Username and password may be null; the getters wrap them in Optional rather than
        // exposing null.
        this.username = username;

        this.password = password;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Host getHost() {
        return host;
    }

    public String getEventSourceId() {
        return eventSourceId;
    }

    public URI getSubscriptionUri() {
        return subscriptionUri;
    }

    public boolean getUseAlarmIndexHack() {
        return useAlarmIndexHack;
    }

    public Optional<String> getUsername() {
        return Optional.ofNullable(username);
    }

    public Optional<String> getPassword() {
        return Optional.ofNullable(password);
    }

    /**
     * {@code GenaSubscription} builder static inner class.
     */
    public static class Builder {
        private String deviceId;
        private Host host;
        private String eventSourceId;
        private URI subscriptionUri;
        private boolean useAlarmIndexHack;
        private String username;
        private String password;

        /**
         * All fields start null or false; build() throws unless deviceId, host, eventSourceId and
         * subscriptionUri are set.
         */
        public Builder() {
        }

        public Builder(GenaSubscription original) {
            this.deviceId = original.getDeviceId();
            this.host = original.getHost();
            this.eventSourceId = original.getEventSourceId();
            this.subscriptionUri = original.getSubscriptionUri();
            this.useAlarmIndexHack = original.getUseAlarmIndexHack();
            // Optional values are unwrapped back to null, so copying an instance and rebuilding
            // keeps equals and hashCode unchanged.
            this.username = original.getUsername().orElse(null);
            this.password = original.getPassword().orElse(null);
        }

        /**
         * Sets the {@code deviceId} and returns a reference to this Builder so that the methods can be chained together.
         *
         * @param deviceId the {@code deviceId} to set
         * @return a reference to this Builder
         */
        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /**
         * Sets the {@code host} and returns a reference to this Builder so that the methods can be chained together.
         *
         * @param host the {@code host} to set
         * @return a reference to this Builder
         */
        public Builder host(Host host) {
            this.host = host;
            return this;
        }

        /**
         * Sets the {@code eventSourceId} and returns a reference to this Builder so that the methods can be
         * chained together.
         *
         * @param eventSourceId the {@code eventSourceId} to set
         * @return a reference to this Builder
         */
        public Builder eventSourceId(String eventSourceId) {
            this.eventSourceId = eventSourceId;
            return this;
        }

        /**
         * Sets the {@code subscriptionUri} and returns a reference to this Builder so that the methods can be
         * chained together.
         *
         * @param subscriptionUri the {@code subscriptionUri} to set
         * @return a reference to this Builder
         */
        public Builder subscriptionUri(URI subscriptionUri) {
            this.subscriptionUri = subscriptionUri;
            return this;
        }

        /**
         * Sets the {@code useAlarmIndexHack} and returns a reference to this Builder so that the methods can be
         * chained together.
         *
         * @param useAlarmIndexHack the {@code useAlarmIndexHack} to set
         * @return a reference to this Builder
         */
        public Builder useAlarmIndexHack(boolean useAlarmIndexHack) {
            this.useAlarmIndexHack = useAlarmIndexHack;
            return this;
        }

        /**
         * Sets the {@code username} and returns a reference to this Builder so that the methods can be chained together.
         *
         * @param username the {@code username} to set
         * @return a reference to this Builder
         */
        public Builder username(String username) {
            this.username = username;
            return this;
        }

        /**
         * Sets the {@code password} and returns a reference to this Builder so that the methods can be chained together.
         *
         * @param password the {@code password} to set
         * @return a reference to this Builder
         */
        public Builder password(String password) {
            this.password = password;
            return this;
        }

        /**
         * Returns a {@code GenaSubscription} built from the parameters previously set.
         *
         * @return a {@code GenaSubscription} built with parameters of this {@code GenaSubscription.Builder}
         */
        public GenaSubscription build() {
            return new GenaSubscription(deviceId, host, eventSourceId, subscriptionUri, useAlarmIndexHack, username,
                password);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof GenaSubscription)) {
            return false;
        }

        GenaSubscription that = (GenaSubscription) other;

        // Compares every field that hashCode uses; keep the two lists in step when adding a field.
        return Objects.equal(this.deviceId, that.deviceId)
                && Objects.equal(this.host, that.host)
                && Objects.equal(this.eventSourceId, that.eventSourceId)
                && Objects.equal(this.subscriptionUri, that.subscriptionUri)
                && Objects.equal(this.useAlarmIndexHack, that.useAlarmIndexHack)
                && Objects.equal(this.username, that.username)
                && Objects.equal(this.password, that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(deviceId, host, eventSourceId, subscriptionUri, useAlarmIndexHack,
            username, password);
    }

    /**
     * The password is deliberately absent from the output, so logging an instance does not print
     * it. Null fields, such as a missing username, are left out.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(GenaSubscription.class)
                .add("deviceId", deviceId)
                .add("host", host)
                .add("eventSourceId", eventSourceId)
                .add("subscriptionUri", subscriptionUri)
                .add("useAlarmIndexHack", useAlarmIndexHack)
                .add("username", username)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a {@code GenaSubscription.Builder} using the values of {@code copy}
     * as the starting point.
     */
    public static Builder builder(GenaSubscription copy) {
        return new Builder(copy);
    }
}
