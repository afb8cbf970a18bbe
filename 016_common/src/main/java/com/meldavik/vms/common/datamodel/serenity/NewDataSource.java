/*
 * Holds a data source resource of type NEW_DATA_SOURCE. It has a required id, Ip and
 * DataSourceTypeEnum, plus an optional name, number and list of RTSP URLs. Jackson and the Builder
 * both end in the private constructor. That constructor rejects a null id, ip or type and wraps
 * the three optional inputs in Guava Optional, so callers get absent rather than null. equals,
 * hashCode and toString all cover the same six fields plus the superclass state. A new field
 * therefore has to be added to all three, to Field, and to the Builder.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Ip;

public class NewDataSource extends SerenityResource {

    private final String id;
    private final Ip ip;
    private final Optional<String> name;
    private final Optional<Integer> number;
    /**
     * An absent value means no list was supplied, while an empty list is stored as present. The
     * two cases therefore compare unequal in equals.
     */
    private final Optional<ImmutableList<String>> rtspUrls;
    private final DataSourceTypeEnum type;

    @JsonCreator
    private NewDataSource(@JsonProperty(NewDataSource.Field.ID) String _id,
                          @JsonProperty(NewDataSource.Field.IP) Ip _ip,
                          @JsonProperty(NewDataSource.Field.NAME) String _name,
                          @JsonProperty(NewDataSource.Field.NUMBER) Integer _number,
                          @JsonProperty(NewDataSource.Field.RTSP_URLS) ImmutableList<String> _rtspUrls,
                          @JsonProperty(NewDataSource.Field.TYPE) DataSourceTypeEnum _type) {

        // Passes null where NewExport passes an etag, so no such value is taken from input.
        super(ResourceTypeEnum.NEW_DATA_SOURCE, null);

        // A null id or ip throws NullPointerException before the optional values are wrapped. A
        // null type throws only at the end. Either way, no object is produced.
        id = Preconditions.checkNotNull(_id);
        ip = Preconditions.checkNotNull(_ip);
        // A missing name or number becomes Optional.absent() rather than null. For example, a
        // Builder that never calls number() yields getNumber() == Optional.absent().
        name = Optional.fromNullable(_name);
        number = Optional.fromNullable(_number);
        // The explicit type argument pins the Optional to ImmutableList<String> so that it matches
        // the field and getter type.
        rtspUrls = Optional.<ImmutableList<String>>fromNullable(_rtspUrls);
        type = Preconditions.checkNotNull(_type);
    }

    @JsonProperty(NewDataSource.Field.ID)
    public String getId() {
        return id;
    }

    @JsonProperty(NewDataSource.Field.IP)
    public Ip getIp() {
        return ip;
    }

    @JsonProperty(NewDataSource.Field.NAME)
    public Optional<String> getName() {
        return name;
    }

    @JsonProperty(NewDataSource.Field.NUMBER)
    public Optional<Integer> getNumber() {
        return number;
    }

    @JsonProperty(NewDataSource.Field.RTSP_URLS)
    public Optional<ImmutableList<String>> getRtspUrls() {
        return rtspUrls;
    }

    @JsonProperty(NewDataSource.Field.TYPE)
    public DataSourceTypeEnum getType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {

        if (this == other) {
            return true;
        }

        if (!(other instanceof NewDataSource)) {
            return false;
        }

        // After the instanceof check the cast cannot fail. Optional fields compare by content, so
        // absent equals absent and Optional.of(3) equals Optional.of(3).
        NewDataSource that = (NewDataSource) other;
        return  super.equals(other) &&
                Objects.equal(id, that.id) &&
                Objects.equal(ip, that.ip) &&
                Objects.equal(name, that.name) &&
                Objects.equal(number, that.number) &&
                Objects.equal(rtspUrls, that.rtspUrls) &&
                Objects.equal(type, that.type);
    }

    @Override
    public int hashCode() {
        // Sums the base hash and the hash of all six fields, which keeps hashCode consistent with
        // equals.
        return super.hashCode() + Objects.hashCode(id, ip, name, number, rtspUrls, type);
    }

    @Override
    public String toString() {
        return super.toStringHelper()
                .add(NewDataSource.Field.ID, id)
                .add(NewDataSource.Field.IP, ip)
                .add(NewDataSource.Field.NAME, name)
                .add(NewDataSource.Field.NUMBER, number)
                .add(NewDataSource.Field.RTSP_URLS, rtspUrls)
                .add(NewDataSource.Field.TYPE, type)
                .toString();
    }

    public static NewDataSource.Builder builder() {
        return new NewDataSource.Builder();
    }

    /**
     * These JSON keys are used by the creator, the getters and toString.
     */
    public static final class Field {
        public static final String ID = "id";
        public static final String IP = "ip";
        public static final String NAME = "name";
        public static final String NUMBER = "number";
        public static final String RTSP_URLS = "rtsp_urls";
        public static final String TYPE = "type";
    }

    public static final class Builder {

        private String id;
        private Ip ip;
        private String name;
        private Integer number;
        private ImmutableList<String> rtspUrls;
        private DataSourceTypeEnum type;

        /**
         * Private, so instances come only from builder().
         */
        private Builder() {

        }

        /**
         * All validation happens here, in the constructor. For example,
         * builder().id("a").ip(ip).build() with no type() call throws NullPointerException.
         */
        public NewDataSource build() {
            return new NewDataSource(id, ip, name, number, rtspUrls, type);
        }

        public NewDataSource.Builder id(final String id) {
            this.id = id;
            return this;
        }

        public NewDataSource.Builder ip(final Ip ip) {
            this.ip = ip;
            return this;
        }

        public NewDataSource.Builder name(final String name) {
            this.name = name;
            return this;
        }

        public NewDataSource.Builder number(final Integer number) {
            this.number = number;
            return this;
        }

        /**
         * Stores the list as given. Passing null, or never calling this method, yields an absent
         * rtspUrls.
         */
        public NewDataSource.Builder rtspUrls(final ImmutableList<String> rtspUrls) {
            this.rtspUrls = rtspUrls;
            return this;
        }

        public NewDataSource.Builder type(final DataSourceTypeEnum type) {
            this.type = type;
            return this;
        }
    }
}
