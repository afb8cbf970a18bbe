/*
 * Describes a data source that moves through a freeze lifecycle, using the frozen flag inherited
 * from InternalResource. Values are set while the object is unfrozen, freeze validates and seals
 * them, and only then can they be read. Each setter checks !frozen and each getter checks frozen,
 * throwing IllegalStateException otherwise, so callers must construct, set, freeze, then get.
 * Jackson instead builds the object through the private constructor, which leaves it already
 * frozen.
 */
package com.meldavik.vms.common.internalApi.datamodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import com.google.common.collect.Lists;
import com.meldavik.vms.common.datamodel.serenity.DataSourceTypeEnum;
import com.meldavik.vms.common.datamodel.serenity.DeviceStateEnum;

import java.util.List;

public class InternalDataSourceV1 extends InternalResource {
    private static final String ID_PROPERTY_NAME = "id";
    private static final String STATE_PROPERTY_NAME = "state";
    private static final String TYPE_PROPERTY_NAME = "type";
    private static final String NAME_PROPERTY_NAME = "name";
    private static final String NUMBER_PROPERTY_NAME = "number";
    private static final String RTSP_DATA_INTERFACES_PROPERTY_NAME = "rtsp_data_interfaces";


    @JsonProperty(ID_PROPERTY_NAME)
    private String id;

    @JsonProperty(STATE_PROPERTY_NAME)
    private DeviceStateEnum deviceStateEnum;

    @JsonProperty(TYPE_PROPERTY_NAME)
    private DataSourceTypeEnum dataSourceTypeEnum;

    @JsonProperty(NAME_PROPERTY_NAME)
    private String name;

    @JsonProperty(NUMBER_PROPERTY_NAME)
    private Integer number;

    /**
     * Defaults to an empty outer list, so freeze's null check on it passes even if
     * setRtspDataInterfaces is never called.
     */
    @JsonProperty(RTSP_DATA_INTERFACES_PROPERTY_NAME)
    private List<List<InternalDataInterfaceV1>> rtspDataInterfaces = Lists.newArrayList();

    /** Create an empty InternalDataSourceV1 in the unfrozen state. */
    public InternalDataSourceV1() {}

    /** Create an InternalDataSourceV1 in the frozen state. */
    @JsonCreator
    private InternalDataSourceV1(
        @JsonProperty(ID_PROPERTY_NAME) String id,
        @JsonProperty(STATE_PROPERTY_NAME) DeviceStateEnum deviceStateEnum,
        @JsonProperty(TYPE_PROPERTY_NAME)DataSourceTypeEnum dataSourceTypeEnum,
        @JsonProperty(NAME_PROPERTY_NAME)String name,
        @JsonProperty(NUMBER_PROPERTY_NAME)Integer number,
        @JsonProperty(RTSP_DATA_INTERFACES_PROPERTY_NAME) List<List<InternalDataInterfaceV1>> rtspDataInterfaces) {

        // The JSON path assigns values without the checks freeze applies, so a missing id, state
        // or type leaves that field null even though the object ends up frozen.
        this.id = id;
        this.deviceStateEnum = deviceStateEnum;
        this.dataSourceTypeEnum = dataSourceTypeEnum;
        this.name = name;
        this.number = number;
        // A missing rtsp_data_interfaces key keeps the default empty list rather than null.
        if (rtspDataInterfaces != null) {
            this.rtspDataInterfaces = rtspDataInterfaces;
        }
        // Set directly rather than through freeze(), so a deserialized object is readable at once
        // and its setters throw.
        frozen = true;
    }

    /**
     * Throws NullPointerException at the first null among id, state, type and the interface list.
     * Because frozen is set only after all four checks, a failed freeze leaves the object unfrozen
     * and still settable. name and number may remain null.
     */
    @Override
    public void freeze() {
        checkNotNull(id);
        checkNotNull(deviceStateEnum);
        checkNotNull(dataSourceTypeEnum);
        checkNotNull(rtspDataInterfaces);

        frozen = true;
    }

    public String getId() {
        // Getters throw before freeze, e.g. new InternalDataSourceV1().getId() fails rather than
        // returning null.
        checkState(frozen);
        return id;
    }

    public void setId(String id) {
        checkState(!frozen);
        checkNotNull(id);
        this.id = id;
    }

    public DeviceStateEnum getDeviceStateEnum() {
        checkState(frozen);
        return deviceStateEnum;
    }

    public void setDeviceStateEnum(DeviceStateEnum deviceStateEnum) {
        checkState(!frozen);
        checkNotNull(deviceStateEnum);
        this.deviceStateEnum = deviceStateEnum;
    }

    public DataSourceTypeEnum getDataSourceTypeEnum() {
        checkState(frozen);
        return dataSourceTypeEnum;
    }

    public void setDataSourceTypeEnum(DataSourceTypeEnum dataSourceTypeEnum) {
        checkState(!frozen);
        checkNotNull(dataSourceTypeEnum);
        this.dataSourceTypeEnum = dataSourceTypeEnum;
    }

    public Optional<String> getName() {
        checkState(frozen);
        return Optional.fromNullable(name);
    }

    public void setName(String name) {
        checkState(!frozen);
        this.name = name;
    }

    public Optional<Integer> getNumber() {
        checkState(frozen);
        return Optional.fromNullable(number);
    }

    /**
     * Takes a primitive int that is autoboxed into the Integer field, so this setter can store 0
     * but cannot clear the value back to null.
     */
    public void setNumber(int number) {
        checkState(!frozen);
        this.number = number;
    }

    public List<List<InternalDataInterfaceV1>> getRtspDataInterfaces() {
        checkState(frozen);
        return rtspDataInterfaces;
    }

    public void setRtspDataInterfaces(List<List<InternalDataInterfaceV1>> rtspDataInterfaces) {
        checkState(!frozen);
        this.rtspDataInterfaces = checkNotNull(rtspDataInterfaces);
    }

    @Override
    public String toString() {
        // Reads fields directly, so it works whether or not the object is frozen; the device state
        // field is not among the printed values.
        return MoreObjects.toStringHelper(this)
                .add(ID_PROPERTY_NAME, id)
                .add(TYPE_PROPERTY_NAME, dataSourceTypeEnum)
                .add(NAME_PROPERTY_NAME, name)
                .add(NUMBER_PROPERTY_NAME, number)
                .add(RTSP_DATA_INTERFACES_PROPERTY_NAME, rtspDataInterfaces)
                .toString();
    }
}
