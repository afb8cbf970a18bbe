/*
 * Holds a recorder's host, DDF URI, model, credentials, state, status flags and next config sync
 * time as a mutable bean. Each private field carries @JsonProperty, so Jackson can read and write
 * the field directly.
 */
package com.meldavik.vms.pelcotools.discovery;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.util.network.Host;

import java.net.URI;
import java.util.Optional;
import java.util.Set;

public class RecorderData {

    @JsonProperty
    private Host host;

    @JsonProperty
    private URI ddfUri;

    @JsonProperty
    private String model;

    @JsonProperty
    private String username;

    @JsonProperty
    private String encryptedPassword;

    @JsonProperty
    private DeviceState state;

    @JsonProperty
    private Set<DeviceStatusEnum> status;

    @JsonProperty
    private long nextConfigSyncTime;

    public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Wraps a missing value in an empty Optional rather than returning null. The username,
     * encrypted password and DDF URI getters do this, while host, model, state and status return
     * their raw value, which may be null.
     */
    public Optional<String> getUsername() {
        return Optional.ofNullable( username );
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Optional<String> getEncryptedPassword() {
        return Optional.ofNullable( encryptedPassword );
    }

    public void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    public DeviceState getState() {
        return state;
    }

    public void setState(DeviceState state) {
        this.state = state;
    }

    public Set<DeviceStatusEnum> getStatus() {
        return status;
    }

    public void setStatus(Set<DeviceStatusEnum> status) {
        this.status = status;
    }

    public Optional<URI> getDdfUri() {
        return Optional.ofNullable( ddfUri );
    }

    public void setDdfUri(URI ddfUri) {
        this.ddfUri = ddfUri;
    }

    /**
     * A primitive long, so it is 0 when JSON or code never sets it.
     */
    public long getNextConfigSyncTime() {
        return nextConfigSyncTime;
    }

    public void setNextConfigSyncTime(long nextConfigSyncTime) {
        this.nextConfigSyncTime = nextConfigSyncTime;
    }
}
