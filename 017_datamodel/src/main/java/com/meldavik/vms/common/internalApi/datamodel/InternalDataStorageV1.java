/*
 * Describes a data storage entry with the same freeze lifecycle as InternalDataSourceV1: setters
 * work only while unfrozen and getters only once frozen, both enforced with checkState. id and
 * type are required at freeze time, while name and hostDevice are optional. hostDevice nests a
 * full InternalDeviceV1, so deserializing a storage also runs that device's own null checks on id,
 * ip and type.
 */
package com.meldavik.vms.common.internalApi.datamodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import com.meldavik.vms.common.datamodel.serenity.DataStorageTypeEnum;

public class InternalDataStorageV1 extends InternalResource {
    private static final String ID_PROPERTY_NAME = "id";
    private static final String NAME_PROPERTY_NAME = "name";
    private static final String TYPE_PROPERTY_NAME = "type";
    private static final String HOST_DEVICE_PROPERTY_NAME = "host_device";
    
    @JsonProperty(ID_PROPERTY_NAME)
    private String id;
    
    @JsonProperty(NAME_PROPERTY_NAME)
    private String name;
    
    @JsonProperty(TYPE_PROPERTY_NAME)
    private DataStorageTypeEnum dataStorageTypeEnum;
    
    @JsonProperty(HOST_DEVICE_PROPERTY_NAME)
    private InternalDeviceV1 hostDevice;
    
    public InternalDataStorageV1() {}

    @JsonCreator
    private InternalDataStorageV1(
        @JsonProperty(ID_PROPERTY_NAME) String id, 
        @JsonProperty(NAME_PROPERTY_NAME) String name,
        @JsonProperty(TYPE_PROPERTY_NAME) DataStorageTypeEnum dataStorageTypeEnum,
        @JsonProperty(HOST_DEVICE_PROPERTY_NAME) InternalDeviceV1 hostDevice) {
        
        // Jackson's path stores values as given, without freeze's id and type checks, then marks
        // the object frozen so it can be read immediately.
        this.id = id;
        this.name = name;
        this.dataStorageTypeEnum = dataStorageTypeEnum;
        this.hostDevice = hostDevice;
        this.frozen = true;
    }
    
    @Override
    public void freeze() {
        // Uses checkState, so a missing id or type raises IllegalStateException here rather than
        // the NullPointerException that InternalDataSourceV1.freeze throws; frozen stays false on
        // failure.
        checkState(this.id != null);
        checkState(this.dataStorageTypeEnum != null);
        
        this.frozen = true;
    }

    public String getId() {
        checkState(this.frozen);
        return id;
    }

    public void setId(String id) {
        checkState(!this.frozen);
        // The object must be unfrozen before null is checked; once frozen, even a valid id throws
        // IllegalStateException.
        this.id = checkNotNull(id);
    }

    public Optional<String> getName() {
        checkState(this.frozen);
        return Optional.fromNullable(name);
    }

    public void setName(String name) {
        checkState(!this.frozen);
        this.name = name;
    }

    public DataStorageTypeEnum getDataStorageTypeEnum() {
        checkState(this.frozen);
        return dataStorageTypeEnum;
    }

    public void setDataStorageTypeEnum(DataStorageTypeEnum dataStorageTypeEnum) {
        checkState(!this.frozen);
        this.dataStorageTypeEnum = checkNotNull(dataStorageTypeEnum);
    }

    /**
     * A storage with no host device yields Optional.absent().
     */
    public Optional<InternalDeviceV1> getHostDevice() {
        checkState(this.frozen);
        return Optional.fromNullable(hostDevice);
    }

    public void setHostDevice(InternalDeviceV1 hostDevice) {
        checkState(!this.frozen);
        this.hostDevice = hostDevice;
    }

    @Override
    public String toString() {
        // Reads fields directly, so it works before freeze; the nested device prints through its
        // own toString.
        return MoreObjects.toStringHelper(this)
                .add(ID_PROPERTY_NAME, id)
                .add(NAME_PROPERTY_NAME, name)
                .add(TYPE_PROPERTY_NAME, dataStorageTypeEnum)
                .add(HOST_DEVICE_PROPERTY_NAME, hostDevice)
                .toString();
    }
}
