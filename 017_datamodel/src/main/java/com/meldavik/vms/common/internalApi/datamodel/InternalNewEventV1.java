/*
 * Holds an event being created, with the situation typed as SituationType and no id, in the same
 * write-then-freeze lifecycle. On the no-argument path the caller fills the fields through setters
 * and then calls freeze, which requires situation type, source device and time. The Jackson
 * constructor returns an object that is already frozen, with its fields as read. Generator device
 * id and user name are optional, and properties default to an empty sorted map.
 */
package com.meldavik.vms.common.internalApi.datamodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.meldavik.vms.common.datamodel.serenity.SituationType;

import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;

public class InternalNewEventV1 extends InternalResource {

    @JsonProperty("situation_type")
    private SituationType situationType;

    @JsonProperty("source_device_id")
    private String sourceDeviceId;

    @JsonProperty("time")
    private DateTime time;

    @JsonProperty("generator_device_id")
    private String generatorDeviceId;

    @JsonProperty("source_user_name")
    private String sourceUserName;

    /**
     * Non-null from the start, so an event without properties reads back as an empty map.
     */
    @JsonProperty("properties")
    private Map<String, Object> properties = new TreeMap<>();

    public InternalNewEventV1() {
    }

    /**
     * No null checks run here, so a frozen object from JSON can hold a null situation type, source
     * device or time, and the getters return them as they are.
     */
    @JsonCreator
    InternalNewEventV1(
            @JsonProperty("situation_type") SituationType situationType,
            @JsonProperty("source_device_id") String sourceDeviceId,
            @JsonProperty("time") DateTime time,
            @JsonProperty("generator_device_id") String generatorDeviceId,
            @JsonProperty("source_user_name") String sourceUserName,
            @JsonProperty("properties") Map<java.lang.String, java.lang.Object> properties) {
        this.situationType = situationType;
        this.sourceDeviceId = sourceDeviceId;
        this.time = time;
        this.generatorDeviceId = generatorDeviceId;
        this.sourceUserName = sourceUserName;
        // The supplied map becomes the backing map without copying; null keeps the empty TreeMap.
        if (properties != null) {
            this.properties = properties;
        }
        frozen = true;
    }

    @Override
    public void freeze() {
        // The required fields are checked before the flag is set, so a failure throws
        // NullPointerException and the event stays editable.
        Preconditions.checkNotNull(situationType);
        Preconditions.checkNotNull(sourceDeviceId);
        Preconditions.checkNotNull(time);
        frozen = true;
    }

    public SituationType getSituationType() {
        Preconditions.checkState(frozen);
        return situationType;
    }

    public void setSituationType(SituationType situationType) {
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
     * Gives out the backing map itself, not a copy.
     */
    public Map<java.lang.String, java.lang.Object> getProperties() {
        Preconditions.checkState(frozen);
        return properties;
    }

    public void setProperties(Map<java.lang.String, java.lang.Object> properties) {
        Preconditions.checkState(!frozen);
        Preconditions.checkNotNull(properties);
        // Clearing then copying keeps the field's own map. Copied entries are sorted by key, and a
        // null key throws.
        this.properties.clear();
        this.properties.putAll(properties);
    }
}
