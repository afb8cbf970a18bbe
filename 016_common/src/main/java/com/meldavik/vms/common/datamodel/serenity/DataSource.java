/*
 * Immutable JSON-mapped record of one data source. It holds an id, IP, optional names and number,
 * a required state and type, an optional device id, data interfaces, capture and recording flags,
 * and live and recorded flags; the superclass holds the etag, links and embedded resources.
 * Jackson builds it through the private creator and Builder.build() calls the same constructor, so
 * defaults apply in one place: missing interfaces become an empty list, missing live or recorded
 * become false, and other missing values become absent. Builder.build() also makes a self link
 * from the id when no links were given.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.Id;
import com.meldavik.vms.common.datamodel.JsonDbProperty;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityLinkBuilder;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.Ip;

import java.net.URI;

public class DataSource extends SerenityResource {


    public static final class Field {
        public static final String ID = "id";
        public static final String IP = "ip";
        public static final String MEMBER_NAME = "member_name";
        public static final String NAME = "name";
        public static final String NUMBER = "number";
        public static final String STATE = "state";
        public static final String TYPE = "type";
        public static final String DEVICE_ID = "deviceId";
        public static final String DATA_INTERFACES = "data_interfaces";
        public static final String CAPTURING = "capturing";
        public static final String RECORDING = "recording";
        public static final String LIVE = "live";
        public static final String RECORDED = "recorded";

    }

    @Id(Field.ID)
    private final String id;
    private final Ip ip;
    private final Optional<String> memberName;
    private final Optional<String> name;
    private final Optional<Integer> number;
    private final DeviceStateEnum stateEnum;
    private final DataSourceTypeEnum typeEnum;
    private final Optional<String> deviceId;
    private final ImmutableList<DataInterface> dataInterfaces;
    /**
     * recording and capturing keep three values (true, false or absent), unlike live and recorded,
     * which default to false.
     */
    private final Optional<Boolean> recording;
    private final Optional<Boolean> capturing;
    /**
     * Primitive, so it is never null; a missing or null JSON value is read as false.
     */
    private final boolean live;
    private final boolean recorded;


    @JsonCreator
    private DataSource(@JsonProperty("etag") String etag,
                       @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                       @JsonProperty(Field.ID) String id,
                       @JsonProperty(Field.IP) Ip ip,
                       @JsonProperty(Field.MEMBER_NAME) String memberName,
                       @JsonProperty(Field.NAME) String name,
                       @JsonProperty(Field.NUMBER) Integer number,
                       @JsonProperty(Field.STATE) DeviceStateEnum state,
                       @JsonProperty(Field.TYPE) DataSourceTypeEnum type,
                       @JsonProperty(Field.DEVICE_ID) String deviceId,
                       @JsonProperty("_embedded") EmbeddedContainer embedded,
                       @JsonProperty(Field.DATA_INTERFACES) ImmutableList<DataInterface> dataInterfaces,
                       @JsonProperty(Field.RECORDING) Boolean recording,
                       @JsonProperty(Field.CAPTURING) Boolean capturing,
                       @JsonProperty(Field.LIVE) Boolean live,
                       @JsonProperty(Field.RECORDED) Boolean recorded
    ) {
        // The etag, the checked links and the embedded container are held by the superclass;
        // Builder.copy later reads them back from those inherited fields.
        super(ResourceTypeEnum.DATA_SOURCE, etag, checkLinks(links), embedded);
        this.id = id;
        this.ip = ip;
        this.memberName = Optional.fromNullable(memberName);
        this.name = Optional.fromNullable(name);
        this.number = Optional.fromNullable(number);
        // Throws NullPointerException when state or type is missing, so JSON lacking either key
        // fails to deserialize, and a Builder without deviceStateEnum or dataSourceTypeEnum fails
        // in build().
        this.stateEnum = Preconditions.checkNotNull(state);
        this.typeEnum = Preconditions.checkNotNull(type);
        this.deviceId = Optional.fromNullable(deviceId);
        // Null becomes an empty list, so getDataInterfaces never returns null and equals treats a
        // missing list the same as an empty one.
        this.dataInterfaces = dataInterfaces == null ? ImmutableList.<DataInterface>of() : dataInterfaces;
        this.capturing = Optional.fromNullable(capturing);
        this.recording = Optional.fromNullable(recording);
        // Unboxes a present value and maps null to false; for example, JSON with no live key and
        // recorded true gives live=false and recorded=true.
        this.live =  live == null ?  false : live;
        this.recorded =  recorded == null ?  false : recorded;
    }

    @JsonProperty(Field.RECORDING)
    public Optional<Boolean> getRecording() {
        return recording;
    }

    @JsonProperty(Field.CAPTURING)
    public Optional<Boolean> getCapturing() {
        return capturing;
    }

    @JsonProperty(Field.RECORDED)
    public boolean isRecorded() {
        return recorded;
    }

    @JsonProperty(Field.LIVE)
    public boolean isLive() {
        return live;
    }

    @JsonProperty(Field.ID)
    @JsonInclude
    public String getId() {
        return id;
    }

    @JsonProperty(Field.IP)
    @JsonInclude
    public Ip getIp() {
        return ip;
    }

    public Optional<String> getMemberName() {
        return memberName;
    }

    @JsonProperty(Field.NAME)
    public Optional<String> getName() {
        return name;
    }

    @JsonProperty(Field.NUMBER)
    public Optional<Integer> getNumber() {
        return number;
    }

    @JsonProperty(Field.STATE)
    @JsonInclude
    public DeviceStateEnum getDeviceStateEnum() {
        return stateEnum;
    }

    @JsonProperty(Field.TYPE)
    @JsonInclude
    public DataSourceTypeEnum getDataSourceTypeEnum() {
        return typeEnum;
    }

    @JsonDbProperty(Field.DEVICE_ID)
    public Optional<String> getDeviceId() {
        return deviceId;
    }

    @JsonProperty(Field.DATA_INTERFACES)
    @JsonInclude
    public ImmutableList<DataInterface> getDataInterfaces() {
        return dataInterfaces;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DataSource)) return false;

        DataSource that = (DataSource) other;

        // Requires super.equals plus a match on every field; live and recorded are compared after
        // autoboxing, and an absent recording or capturing is not equal to false.
        return super.equals(other)
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.ip, that.ip)
                && Objects.equal(this.memberName, that.memberName)
                && Objects.equal(this.name, that.name)
                && Objects.equal(this.number, that.number)
                && Objects.equal(this.stateEnum, that.stateEnum)
                && Objects.equal(this.typeEnum, that.typeEnum)
                && Objects.equal(this.deviceId, that.deviceId)
                && Objects.equal(this.dataInterfaces, that.dataInterfaces)
                && Objects.equal(this.capturing, that.capturing)
                && Objects.equal(this.recording, that.recording)
                && Objects.equal(this.live, that.live)
                && Objects.equal(this.recorded, that.recorded);

    }

    @Override
    public int hashCode() {
        // Adds the superclass hash to a hash over the same thirteen fields that equals compares.
        return super.hashCode() + Objects.hashCode(id, ip, memberName, name, number, stateEnum, typeEnum, deviceId, dataInterfaces, capturing, recording, live, recorded);
    }

    @Override
    public String toString() {
        return toStringHelper()
                .add(Field.ID, id)
                .add(Field.IP, ip)
                .add(Field.MEMBER_NAME, memberName)
                .add(Field.NAME, name)
                .add(Field.NUMBER, number)
                .add(Field.STATE, stateEnum)
                .add(Field.TYPE, typeEnum)
                .add(Field.DATA_INTERFACES, dataInterfaces)
                .add(Field.DEVICE_ID, deviceId)
                .add(Field.CAPTURING, capturing)
                .add(Field.RECORDING, recording)
                .add(Field.LIVE, live)
                .add(Field.RECORDED, recorded)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable holder of raw nullable values; it has no etag setter, so a fresh builder passes a
     * null etag and only copy() carries one over.
     */
    public static final class Builder {
        private ImmutableMap<SerenityRelationEnum,URI> links;
        private String etag;
        private String id;
        private Ip ip;
        private String memberName;
        private String name;
        private Integer number;
        private DeviceStateEnum stateEnum;
        private DataSourceTypeEnum typeEnum;
        private String deviceId;
        private ImmutableMap<SerenityRelationEnum, SerenityResource> embedded;
        private ImmutableList<DataInterface> dataInterfaces;
        private Boolean recording;
        private Boolean capturing;
        private Boolean live;
        private Boolean recorded;

        private Builder() { }

        /**
         * Copies every field, including the inherited etag, links and embedded map, and unwraps
         * each Optional to null so build() applies the same defaults again. live and recorded are
         * boxed from primitives, so they are never null after a copy. Copied links keep build()
         * from making a new self link; if the source had no links, build() makes one from the id.
         */
        public Builder copy(DataSource toCopy) {
            this.etag = toCopy.etag;
            this.links = toCopy.links.orNull();
            this.id = toCopy.id;
            this.ip = toCopy.ip;
            this.memberName = toCopy.memberName.orNull();
            this.name = toCopy.name.orNull();
            this.number = toCopy.number.orNull();
            this.stateEnum = toCopy.stateEnum;
            this.typeEnum = toCopy.typeEnum;
            this.deviceId = toCopy.deviceId.orNull();
            this.embedded = toCopy.embedded.orNull();
            this.dataInterfaces = toCopy.dataInterfaces;
            this.recording = toCopy.recording.orNull();
            this.capturing = toCopy.capturing.orNull();
            this.live = toCopy.live;
            this.recorded = toCopy.recorded;
            return this;
        }

        public DataSource build() {
            // Only when no links were set or copied is a single SELF entry built from the id. The
            // generated map is stored back into this field, so a later id() change followed by
            // another build() keeps the first self link.
            if(links == null) {
                links = ImmutableMap.of(SerenityRelationEnum.SELF, SerenityLinkBuilder.buildDataSourceSelfLink(id).getHref());
            }
            // embedded is always wrapped in a new EmbeddedContainer, even when it is null, so the
            // constructor never receives a null container reference.
            return new DataSource(etag, links, id, ip, memberName, name, number, stateEnum, typeEnum, deviceId, new EmbeddedContainer(embedded), dataInterfaces, recording, capturing, live, recorded);
        }

        /**
         * checkNotNull rejects a null list with NullPointerException; toMap then converts the
         * SerenityLink list into the relation-to-URI map form that build() and the constructor
         * take.
         */
        public Builder links(final ImmutableList<SerenityLink> links) {
            this.links = toMap(Preconditions.checkNotNull(links));
            return this;
        }

        public Builder embedded(ImmutableMap<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded = embedded;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder ip(Ip ip) {
            this.ip = ip;
            return this;
        }

        public Builder memberName(String memberName) {
            this.memberName = memberName;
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

        public Builder deviceStateEnum(DeviceStateEnum stateEnum) {
            this.stateEnum = stateEnum;
            return this;
        }

        public Builder dataSourceTypeEnum(DataSourceTypeEnum typeEnum) {
            this.typeEnum = typeEnum;
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder dataInterfaces(ImmutableList<DataInterface> dataInterfaces) {
            this.dataInterfaces = dataInterfaces;
            return this;
        }


        public Builder recording(Boolean recording) {
            this.recording = recording;
            return this;
        }

        public Builder capturing(Boolean capturing) {
            this.capturing = capturing;
            return this;
        }

        /**
         * Null is allowed here and becomes false in the constructor; the same holds for recorded.
         */
        public Builder live(Boolean live) {
            this.live = live;
            return this;
        }

        public Builder recorded(Boolean recorded) {
            this.recorded = recorded;
            return this;
        }
    }
}
