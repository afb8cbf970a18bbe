/*
 * Holds one event record in the write-then-freeze lifecycle of InternalResource. Setters work only
 * before freeze and getters only after it, and each side throws IllegalStateException in the wrong
 * phase. On the no-argument path the caller fills the fields with setters, then calls freeze,
 * which requires id, situation type, source device and time. The Jackson constructor instead
 * returns an object that is already frozen, with its fields exactly as read. Generator device id
 * and user name are optional and come back as Optional.
 */
package com.meldavik.vms.common.internalApi.datamodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;

public class InternalEventV1 extends InternalResource {

    @JsonProperty("id")
    private String id;

    @JsonProperty("situation_type")
    private String situationType;

    @JsonProperty("source_device_id")
    private String sourceDeviceId;

    @JsonProperty("time")
    private DateTime time;

    @JsonProperty("generator_device_id")
    private String generatorDeviceId;

    @JsonProperty("source_user_name")
    private String sourceUserName;

    /**
     * Starts as an empty TreeMap, so a never-set map reads back as empty rather than null, and
     * keys copied in by the setter are kept in sorted order.
     */
    @JsonProperty("properties")
    private Map<String, Object> properties = new TreeMap<>();

    public InternalEventV1() {
    }

    /**
     * Jackson's entry point. It skips the null checks in freeze, so absent JSON fields stay null,
     * and it marks the object frozen so it is read-only from the start.
     */
    @JsonCreator
    InternalEventV1(
            @JsonProperty("id") String id,
            @JsonProperty("situation_type") String situationType,
            @JsonProperty("source_device_id") String sourceDeviceId,
            @JsonProperty("time") DateTime time,
            @JsonProperty("generator_device_id") String generatorDeviceId,
            @JsonProperty("source_user_name") String sourceUserName,
            @JsonProperty("properties") Map<java.lang.String, java.lang.Object> properties) {
        this.id = id;
        this.situationType = situationType;
        this.sourceDeviceId = sourceDeviceId;
        this.time = time;
        this.generatorDeviceId = generatorDeviceId;
        this.sourceUserName = sourceUserName;
        // A missing or null value keeps the empty default. Otherwise the supplied map becomes the
        // backing map itself, with whatever key ordering it has.
        if (properties != null) {
            this.properties = properties;
        }
        frozen = true;
    }

    @Override
    public void freeze() {
        Preconditions.checkNotNull(id);
        Preconditions.checkNotNull(situationType);
        Preconditions.checkNotNull(sourceDeviceId);
        Preconditions.checkNotNull(time);
        frozen = true;
    }

    public String getId() {
        Preconditions.checkState(frozen);
        return id;
    }

    public void setId(String id) {
        Preconditions.checkState(!frozen);
        Preconditions.checkNotNull(id);
        this.id = id;
    }

    public String getSituationType() {
        Preconditions.checkState(frozen);
        return situationType;
    }

    public void setSituationType(String situationType) {
        Preconditions.checkState(!frozen);
        Preconditions.checkNotNull(situationType);
        this.situationType = situationType;
    }

    public Optional<String> getGeneratorDeviceId() {
        Preconditions.checkState(frozen);
        return Optional.fromNullable(generatorDeviceId);
    }

    public void setGeneratorDeviceId(String generatorDeviceId) {
        Preconditions.checkState(!frozen);
        this.generatorDeviceId = generatorDeviceId;
    }

    public String getSourceDeviceId() {
        Preconditions.checkState(frozen);
        return sourceDeviceId;
    }

    public void setSourceDeviceId(String sourceDeviceId) {
        Preconditions.checkState(!frozen);
        Preconditions.checkNotNull(sourceDeviceId);
        this.sourceDeviceId = sourceDeviceId;
    }

    public Optional<String> getSourceUserName() {
        Preconditions.checkState(frozen);
        return Optional.fromNullable(sourceUserName);
    }

    public void setSourceUserName(String sourceUserName) {
        Preconditions.checkState(!frozen);
        this.sourceUserName = sourceUserName;
    }

    public DateTime getTime() {
        Preconditions.checkState(frozen);
        return time;
    }

    public void setTime(DateTime time) {
        Preconditions.checkState(!frozen);
        Preconditions.checkNotNull(time);
        this.time = time;
    }

    /**
     * Returns the backing map itself rather than a copy.
     */
    public Map<java.lang.String, java.lang.Object> getProperties() {
        Preconditions.checkState(frozen);
        return properties;
    }

    public void setProperties(Map<java.lang.String, java.lang.Object> properties) {
        Preconditions.checkState(!frozen);
        Preconditions.checkNotNull(properties);
        // Clears and then copies, so the field keeps its own map instance and later changes to the
        // argument do not reach it. A null key in the argument makes the TreeMap throw.
        this.properties.clear();
        this.properties.putAll(properties);
    }
}
