/*
 * Describes one data source: a required id, state and type, plus an optional name, number, device
 * id and a list of lists of RTSP data interfaces. The annotated constructor serves both Jackson
 * and Builder.build(), checking only the three required values. The optional values may be null;
 * their getters return them wrapped in Optional and mark them to be left out of JSON when empty.
 * The Builder has a plain setter per field and a copy constructor that unwraps those Optionals
 * back to null, so copying an instance and rebuilding it gives an equal instance.
 */
package com.meldavik.vms.internalapi.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.common.internalApi.datamodel.InternalDataInterfaceV1;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DeviceStateEnum;

import java.util.List;
import java.util.Optional;

public class InternalDataSourceV1 {

    private final String id;

    private final DeviceStateEnum state;

    private final DataSourceTypeEnum type;

    private final String name;

    private final Integer number;

    private final String deviceId;

    /**
     * A list of lists stored as passed, with no copy and no check on its size or contents; null
     * means the value is absent.
     */
    private final List<List<InternalDataInterfaceV1>> rtspDataInterfaces;

    public static final class Field {

        public static final String ID = "id";

        public static final String STATE = "state";

        public static final String TYPE = "type";

        public static final String NAME = "name";

        public static final String NUMBER = "number";

        public static final String DEVICE_ID = "device_id";

        public static final String RTSP_DATA_INTERFACES = "rtsp_data_interfaces";
    }

    /**
     * Creates an instance of InternalDataSourceV1 with all constructor parameters
     */
    @JsonCreator
    public InternalDataSourceV1(@JsonProperty("id") String id,
                                @JsonProperty("state") DeviceStateEnum state,
                                @JsonProperty("type") DataSourceTypeEnum type,
                                @JsonProperty("name") String name,
                                @JsonProperty("number") Integer number,
                                @JsonProperty("device_id") String deviceId,
                                @JsonProperty("rtsp_data_interfaces") List<List<InternalDataInterfaceV1>> rtspDataInterfaces) {
    // Only id, state and type are checked, in that order, so with both id and state null the
    // NullPointerException message names id.
    Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;

    Preconditions.checkNotNull(state, "state (DeviceStateEnum) is a required field");
        this.state = state;

    Preconditions.checkNotNull(type, "type (DataSourceTypeEnum) is a required field");
        this.type = type;

        // The four remaining values are stored unchecked and may be null; their getters turn null
        // into Optional.empty().
        this.name = name;

        this.number = number;

        this.deviceId = deviceId;

        this.rtspDataInterfaces = rtspDataInterfaces;

    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("state")
    public DeviceStateEnum getState() {
        return state;
    }

    @JsonProperty("type")
    public DataSourceTypeEnum getType() {
        return type;
    }

    /**
     * Returns Optional.empty() when name is null; NON_EMPTY tells Jackson to leave the property
     * out of the output when it is empty, as on the three getters below.
     */
    @JsonProperty("name")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    @JsonProperty("number")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getNumber() {
        return Optional.ofNullable(number);
    }

    @JsonProperty("device_id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDeviceId() {
        return Optional.ofNullable(deviceId);
    }

    /**
     * Wraps the stored list itself, without a read-only view; the Optional is empty only when the
     * list is null.
     */
    @JsonProperty("rtsp_data_interfaces")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<List<List<InternalDataInterfaceV1>>> getRtspDataInterfaces() {
        return Optional.ofNullable(rtspDataInterfaces);
    }

    //////////////////////////////// Builder ////////////////////////////////

    public static class Builder {

        private String id;

        private DeviceStateEnum state;

        private DataSourceTypeEnum type;

        private String name;

        private Integer number;

        private String deviceId;

        /**
         * All builder fields start null, so build() throws until id, state and type are set; the
         * other four may stay unset.
         */
        private List<List<InternalDataInterfaceV1>> rtspDataInterfaces;

        /**
         * Creates a builder for {@link InternalDataSourceV1}
         */
        public Builder() {
        }

        /**
         * Creates a builder for {@link InternalDataSourceV1} initialized with the given instance.
         */
        public Builder(InternalDataSourceV1 original) {
            id = original.getId();
            state = original.getState();
            type = original.getType();
            // orElse(null) turns an absent Optional back into null, so an unset optional field
            // stays unset in the copy.
            name = original.getName().orElse(null);
            number = original.getNumber().orElse(null);
            deviceId = original.getDeviceId().orElse(null);
            // Only the reference is copied, so the builder and the original share the same list of
            // lists.
            rtspDataInterfaces = original.getRtspDataInterfaces().orElse(null);
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder state(DeviceStateEnum state) {
            this.state = state;
            return this;
        }

        public Builder type(DataSourceTypeEnum type) {
            this.type = type;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder number(Integer number) {
            this.number = number;
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder rtspDataInterfaces(List<List<InternalDataInterfaceV1>> rtspDataInterfaces) {
            this.rtspDataInterfaces = rtspDataInterfaces;
            return this;
        }

        /**
         * Returns a {@code InternalDataSourceV1} built from the parameters previously set.
         */
        public InternalDataSourceV1 build() {
            // For example, builder().id("x").state(s).type(t).build() succeeds with the four
            // optional fields null, while leaving out type throws NullPointerException.
            return new InternalDataSourceV1(id, state, type, name, number, deviceId, rtspDataInterfaces);
        }
    }

    //////////////////////////////// Object ////////////////////////////////

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InternalDataSourceV1)) {
            return false;
        }
        InternalDataSourceV1 that = (InternalDataSourceV1) other;
        // Compares the raw fields rather than the Optionals, so optional fields that are null on
        // both sides count as equal; the nested lists compare element by element in order.
        return Objects.equal(id, that.id)
                && Objects.equal(state, that.state)
                && Objects.equal(type, that.type)
                && Objects.equal(name, that.name)
                && Objects.equal(number, that.number)
                && Objects.equal(deviceId, that.deviceId)
                && Objects.equal(rtspDataInterfaces, that.rtspDataInterfaces);

    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, state, type, name, number, deviceId, rtspDataInterfaces);
    }

    @Override
    public String toString() {
        // omitNullValues drops unset optional fields from the text, while id, state and type
        // always appear.
        return MoreObjects.toStringHelper(InternalDataSourceV1.class)
                .add("id", id)
                .add("state", state)
                .add("type", type)
                .add("name", name)
                .add("number", number)
                .add("deviceId", deviceId)
                .add("rtspDataInterfaces", rtspDataInterfaces)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Same as new Builder(copy): the builder starts from every field of copy, with unset optional
     * fields left null.
     */
    public static Builder builder(InternalDataSourceV1 copy) {
        return new Builder(copy);
    }
}
