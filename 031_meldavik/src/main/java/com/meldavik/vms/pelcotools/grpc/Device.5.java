package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.BoolValue;
import com.google.protobuf.BoolValueOrBuilder;
import com.google.protobuf.ByteString;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import java.util.Collections;
import java.util.List;

/**
 * Message for a device with a repeated DataSource list, two enum fields stored as raw ints, six
 * string fields and four optional BoolValue wrappers. The Builder below mutates a private copy of
 * this state before building.
 */
public final class Device extends com.google.protobuf.GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:pelcotools.Device)
        DeviceOrBuilder {
    private int bitField0_;
    private List<DataSource> source_;
    private int state_;
    private int type_;
    private volatile Object username_;
    private volatile Object vendor_;
    private volatile Object version_;
    private volatile Object webappUrl_;
    private volatile Object driverId_;
    private volatile Object driverData_;
    private BoolValue authorized_;
    private BoolValue commissioned_;
    private BoolValue siteAuthorized_;
    private BoolValue idInconsistent_;

    /**
     * Each repeated or message field is held in one of two modes: a plain value (source_,
     * authorized_, ...) or a lazily made field builder (sourceBuilder_, authorizedBuilder_, ...).
     * Only one is live at a time, and every accessor branches on which one is.
     */
    public static final class Builder extends com.google.protobuf.GeneratedMessageV3.Builder<Device.Builder> implements
            // @@protoc_insertion_point(builder_implements:pelcotools.Device)
            DeviceOrBuilder {
        private int bitField0_;
        private List<DataSource> source_ = java.util.Collections.emptyList();
        private RepeatedFieldBuilderV3<DataSource, DataSource.Builder, DataSourceOrBuilder> sourceBuilder_;

        /**
         * The count comes from whichever store is live, so the answer is the same before and after
         * the switch to the field builder.
         */
        public int getSourceCount() {
            if(this.sourceBuilder_ == null) {
                return this.source_.size();
            } else {
                return this.sourceBuilder_.getCount();
            }
        }

        /**
         * Index rules follow List: an out-of-range index throws IndexOutOfBoundsException in
         * either mode.
         */
        public DataSource getSource(int index) {
            if(this.sourceBuilder_ == null) {
                return this.source_.get(index);
            } else {
                return (DataSource) this.sourceBuilder_.getMessage(index);
            }
        }

        /**
         * In list mode null is rejected here. In builder mode the null check is left to the field
         * builder.
         */
        public Device.Builder setSource(int index, DataSource value) {
            if(this.sourceBuilder_ == null) {
                if(value == null) {
                    throw new NullPointerException();
                }

                // Without this step set() could hit an immutable or shared list, such as the
                // initial empty list.
                this.ensureSourceIsMutable();
                this.source_.set(index, value);
                this.onChanged();
            } else {
                this.sourceBuilder_.setMessage(index, value);
            }

            return this;
        }

        public Device.Builder setSource(int index, DataSource.Builder builderForValue) {
            if(this.sourceBuilder_ == null) {
                // When a DataSource.Builder is passed, it is built at call time. Later changes to
                // that builder are not seen by this Device.Builder.
                this.ensureSourceIsMutable();
                this.source_.set(index, builderForValue.build());
                this.onChanged();
            } else {
                this.sourceBuilder_.setMessage(index, builderForValue.build());
            }

            return this;
        }

        public Device.Builder addSource(DataSource value) {
            if(this.sourceBuilder_ == null) {
                if(value == null) {
                    throw new NullPointerException();
                }

                this.ensureSourceIsMutable();
                this.source_.add(value);
                this.onChanged();
            } else {
                this.sourceBuilder_.addMessage(value);
            }

            return this;
        }

        public Device.Builder addSource(int index, DataSource value) {
            if(this.sourceBuilder_ == null) {
                if(value == null) {
                    throw new NullPointerException();
                }

                this.ensureSourceIsMutable();
                this.source_.add(index, value);
                this.onChanged();
            } else {
                this.sourceBuilder_.addMessage(index, value);
            }

            return this;
        }

        public Device.Builder addSource(DataSource.Builder builderForValue) {
            if(this.sourceBuilder_ == null) {
                this.ensureSourceIsMutable();
                this.source_.add(builderForValue.build());
                this.onChanged();
            } else {
                this.sourceBuilder_.addMessage(builderForValue.build());
            }

            return this;
        }

        public Device.Builder addSource(int index, DataSource.Builder builderForValue) {
            if(this.sourceBuilder_ == null) {
                this.ensureSourceIsMutable();
                this.source_.add(index, builderForValue.build());
                this.onChanged();
            } else {
                this.sourceBuilder_.addMessage(index, builderForValue.build());
            }

            return this;
        }

        public Device.Builder addAllSource(Iterable<? extends DataSource> values) {
            if(this.sourceBuilder_ == null) {
                this.ensureSourceIsMutable();
                // addAll goes through the protobuf helper rather than List.addAll, so the values
                // are null-checked as they are added.
                AbstractMessageLite.Builder.addAll(values, this.source_);
                this.onChanged();
            } else {
                this.sourceBuilder_.addAllMessages(values);
            }

            return this;
        }

        public Device.Builder clearSource() {
            if(this.sourceBuilder_ == null) {
                // The shared immutable empty list is used here; ensureSourceIsMutable must run
                // before any later in-place edit.
                this.source_ = Collections.emptyList();
                // -1025 is ~1024, so this drops only the "list is mutable" bit. The next edit will
                // then copy the shared empty list rather than write into it.
                this.bitField0_ &= -1025;
                this.onChanged();
            } else {
                this.sourceBuilder_.clear();
            }

            return this;
        }

        public Device.Builder removeSource(int index) {
            if(this.sourceBuilder_ == null) {
                this.ensureSourceIsMutable();
                this.source_.remove(index);
                this.onChanged();
            } else {
                this.sourceBuilder_.remove(index);
            }

            return this;
        }

        /**
         * Asking for a child builder moves the whole list into builder mode for good. Edits to the
         * returned builder show up in this message.
         */
        public DataSource.Builder getSourceBuilder(int index) {
            return (DataSource.Builder) this.getSourceFieldBuilder().getBuilder(index);
        }

        public DataSourceOrBuilder getSourceOrBuilder(int index) {
            if(this.sourceBuilder_ == null) {
                return this.source_.get(index);
            } else {
                return (DataSourceOrBuilder) this.sourceBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * List mode returns a read-only view, so callers can't bypass ensureSourceIsMutable.
         */
        public List<? extends DataSourceOrBuilder> getSourceOrBuilderList() {
            if(this.sourceBuilder_ != null) {
                return this.sourceBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(this.source_);
            }
        }

        /**
         * Appends a default DataSource and returns its live builder, so the caller fills it in
         * place.
         */
        public DataSource.Builder addSourceBuilder() {
            return (DataSource.Builder) this.getSourceFieldBuilder().addBuilder(DataSource.getDefaultInstance());
        }

        public DataSource.Builder addSourceBuilder(int index) {
            return (DataSource.Builder) this.getSourceFieldBuilder().addBuilder(index, DataSource.getDefaultInstance());
        }

        public List<DataSource.Builder> getSourceBuilderList() {
            return this.getSourceFieldBuilder().getBuilderList();
        }

        private RepeatedFieldBuilderV3<DataSource, DataSource.Builder, DataSourceOrBuilder> getSourceFieldBuilder() {
            if(this.sourceBuilder_ == null) {
                // The bit test tells the field builder whether the current list is already a
                // private mutable copy (bit 1024 set) or a shared list it must copy before
                // editing. Passing isClean() lets it report changes to the parent only once the
                // parent is dirty.
                this.sourceBuilder_ = new RepeatedFieldBuilderV3(this.source_, (this.bitField0_ & 1024) == 1024, this.getParentForChildren(), this.isClean());
                // From here on sourceBuilder_ owns the elements; source_ is nulled so no path can
                // read or write a stale list next to the builder.
                this.source_ = null;
            }

            return this.sourceBuilder_;
        }

        private int state_ = 0;

        public int getStateValue() {
            return this.state_;
        }

        /**
         * Any int is accepted, including numbers no State constant has; getState then reports them
         * as UNRECOGNIZED.
         */
        public Device.Builder setStateValue(int value) {
            this.state_ = value;
            this.onChanged();
            return this;
        }

        /**
         * Values unknown to State map to UNRECOGNIZED rather than null. The raw number is still
         * kept in state_ and can be read with getStateValue.
         */
        public State getState() {
            State result = State.valueOf(this.state_);
            return result == null ? State.UNRECOGNIZED : result;
        }

        /**
         * Null is refused so that state_ always holds a real enum number.
         */
        public Device.Builder setState(State value) {
            if(value == null) {
                throw new NullPointerException();
            } else {
                this.state_ = value.getNumber();
                this.onChanged();
                return this;
            }
        }

        /**
         * 0 is the proto3 default, so a cleared state is not written on the wire.
         */
        public Device.Builder clearState() {
            this.state_ = 0;
            this.onChanged();
            return this;
        }

        private int type_ = 0;

        public int getTypeValue() {
            return this.type_;
        }

        /**
         * As with setStateValue, unknown numbers are kept as they are and surface as
         * Type.UNRECOGNIZED.
         */
        public Device.Builder setTypeValue(int value) {
            this.type_ = value;
            this.onChanged();
            return this;
        }

        /**
         * Values unknown to Type map to UNRECOGNIZED instead of null.
         */
        public Type getType() {
            Type result = Type.valueOf(this.type_);
            return result == null ? Type.UNRECOGNIZED : result;
        }

        public Device.Builder setType(Type value) {
            if(value == null) {
                throw new NullPointerException();
            } else {
                this.type_ = value.getNumber();
                this.onChanged();
                return this;
            }
        }

        public Device.Builder clearType() {
            this.type_ = 0;
            this.onChanged();
            return this;
        }

        /**
         * String fields hold either a String or a UTF-8 ByteString. Each getter converts on demand
         * and caches the result back into the field, so repeated calls convert only once.
         */
        private Object username_ = "";

        /**
         * A ByteString is decoded once and the String replaces it. The next call takes the cheap
         * branch.
         */
        public String getUsername() {
            Object ref = this.username_;
            if(!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                this.username_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * The reverse cache: the String is encoded once, and the bytes are kept for serialization.
         */
        public ByteString getUsernameBytes() {
            Object ref = this.username_;
            if(ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.username_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public Device.Builder setUsername(String value) {
            if(value == null) {
                throw new NullPointerException();
            } else {
                this.username_ = value;
                this.onChanged();
                return this;
            }
        }

        public Device.Builder clearUsername() {
            // Clearing resets to the default instance's value, which is the empty string.
            this.username_ = Device.getDefaultInstance().getUsername();
            this.onChanged();
            return this;
        }

        /**
         * The bytes are checked as valid UTF-8 before they are stored, so the String getter can
         * decode them later without loss.
         */
        public Device.Builder setUsernameBytes(ByteString value) {
            if(value == null) {
                throw new NullPointerException();
            } else {
                // Invalid UTF-8 throws here, leaving the field unchanged.
                Device.checkByteStringIsUtf8(value);
                this.username_ = value;
                this.onChanged();
                return this;
            }
        }

        /**
         * Same String/ByteString dual cache as username_.
         */
        private Object vendor_ = "";

        public String getVendor() {
            Object ref = this.vendor_;
            if(!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                this.vendor_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        public ByteString getVendorBytes() {
            Object ref = this.vendor_;
            if(ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.vendor_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public Device.Builder setVendor(String value) {
            if(value == null) {
                throw new NullPointerException();
            } else {
                this.vendor_ = value;
                this.onChanged();
                return this;
            }
        }

        public Device.Builder clearVendor() {
            this.vendor_ = Device.getDefaultInstance().getVendor();
            this.onChanged();
            return this;
        }

        public Device.Builder setVendorBytes(ByteString value) {
            if(value == null) {
                throw new NullPointerException();
            } else {
                Device.checkByteStringIsUtf8(value);
                this.vendor_ = value;
                this.onChanged();
                return this;
            }
        }

        /**
         * Same String/ByteString dual cache as username_.
         */
        private Object version_ = "";

        public String getVersion() {
            Object ref = this.version_;
            if(!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                this.version_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        public ByteString getVersionBytes() {
            Object ref = this.version_;
            if(ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.version_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public Device.Builder setVersion(String value) {
            if(value == null) {
                throw new NullPointerException();
            } else {
                this.version_ = value;
                this.onChanged();
                return this;
            }
        }

        public Device.Builder clearVersion() {
            this.version_ = Device.getDefaultInstance().getVersion();
            this.onChanged();
            return this;
        }

        public Device.Builder setVersionBytes(ByteString value) {
            if(value == null) {
                throw new NullPointerException();
            } else {
                Device.checkByteStringIsUtf8(value);
                this.version_ = value;
                this.onChanged();
                return this;
            }
        }

        /**
         * Same String/ByteString dual cache as username_.
         */
        private Object webappUrl_ = "";

        public String getWebappUrl() {
            Object ref = this.webappUrl_;
            if(!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                this.webappUrl_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        public ByteString getWebappUrlBytes() {
            Object ref = this.webappUrl_;
            if(ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.webappUrl_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public Device.Builder setWebappUrl(String value) {
            if(value == null) {
                throw new NullPointerException();
            } else {
                this.webappUrl_ = value;
                this.onChanged();
                return this;
            }
        }

        public Device.Builder clearWebappUrl() {
            this.webappUrl_ = Device.getDefaultInstance().getWebappUrl();
            this.onChanged();
            return this;
        }

        public Device.Builder setWebappUrlBytes(ByteString value) {
            if(value == null) {
                throw new NullPointerException();
            } else {
                Device.checkByteStringIsUtf8(value);
                this.webappUrl_ = value;
                this.onChanged();
                return this;
            }
        }

        /**
         * Same String/ByteString dual cache as username_.
         */
        private Object driverId_ = "";

        public String getDriverId() {
            Object ref = this.driverId_;
            if(!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                this.driverId_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        public ByteString getDriverIdBytes() {
            Object ref = this.driverId_;
            if(ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.driverId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public Device.Builder setDriverId(String value) {
            if(value == null) {
                throw new NullPointerException();
            } else {
                this.driverId_ = value;
                this.onChanged();
                return this;
            }
        }

        public Device.Builder clearDriverId() {
            this.driverId_ = Device.getDefaultInstance().getDriverId();
            this.onChanged();
            return this;
        }

        public Device.Builder setDriverIdBytes(ByteString value) {
            if(value == null) {
                throw new NullPointerException();
            } else {
                Device.checkByteStringIsUtf8(value);
                this.driverId_ = value;
                this.onChanged();
                return this;
            }
        }

        /**
         * Same String/ByteString dual cache as username_.
         */
        private Object driverData_ = "";

        public String getDriverData() {
            Object ref = this.driverData_;
            if(!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                this.driverData_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        public ByteString getDriverDataBytes() {
            Object ref = this.driverData_;
            if(ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.driverData_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public Device.Builder setDriverData(String value) {
            if(value == null) {
                throw new NullPointerException();
            } else {
                this.driverData_ = value;
                this.onChanged();
                return this;
            }
        }

        public Device.Builder clearDriverData() {
            this.driverData_ = Device.getDefaultInstance().getDriverData();
            this.onChanged();
            return this;
        }

        public Device.Builder setDriverDataBytes(ByteString value) {
            if(value == null) {
                throw new NullPointerException();
            } else {
                Device.checkByteStringIsUtf8(value);
                this.driverData_ = value;
                this.onChanged();
                return this;
            }
        }

        /**
         * Null means unset. This is how the BoolValue wrapper tells "not given" apart from false,
         * which a plain bool field could not do.
         */
        private BoolValue authorized_ = null;

        private SingleFieldBuilderV3<BoolValue, BoolValue.Builder, BoolValueOrBuilder> authorizedBuilder_;

        /**
         * A field builder that exists counts as set, even if it still holds the default value.
         */
        public boolean hasAuthorized() {
            return this.authorizedBuilder_ != null || this.authorized_ != null;
        }

        /**
         * An unset field reads as the default BoolValue (false) and never as null. Use
         * hasAuthorized to tell the cases apart.
         */
        public BoolValue getAuthorized() {
            if(this.authorizedBuilder_ == null) {
                return this.authorized_ == null ? BoolValue.getDefaultInstance() : this.authorized_;
            } else {
                return (BoolValue) this.authorizedBuilder_.getMessage();
            }
        }

        public Device.Builder setAuthorized(BoolValue value) {
            if(this.authorizedBuilder_ == null) {
                if(value == null) {
                    throw new NullPointerException();
                }

                this.authorized_ = value;
                this.onChanged();
            } else {
                this.authorizedBuilder_.setMessage(value);
            }

            return this;
        }

        public Device.Builder setAuthorized(BoolValue.Builder builderForValue) {
            if(this.authorizedBuilder_ == null) {
                this.authorized_ = builderForValue.build();
                this.onChanged();
            } else {
                this.authorizedBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * When the field is unset, the value is simply stored; otherwise it is merged into a copy.
         * buildPartial skips the initialization check.
         */
        public Device.Builder mergeAuthorized(BoolValue value) {
            if(this.authorizedBuilder_ == null) {
                if(this.authorized_ != null) {
                    this.authorized_ = BoolValue.newBuilder(this.authorized_).mergeFrom(value).buildPartial();
                } else {
                    this.authorized_ = value;
                }

                this.onChanged();
            } else {
                this.authorizedBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * In builder mode the field builder is dropped, not cleared. Builders handed out earlier
         * are detached and no longer affect this message.
         */
        public Device.Builder clearAuthorized() {
            if(this.authorizedBuilder_ == null) {
                this.authorized_ = null;
                this.onChanged();
            } else {
                this.authorized_ = null;
                this.authorizedBuilder_ = null;
            }

            return this;
        }

        /**
         * onChanged runs before the builder is handed out, since the caller is expected to edit
         * through it.
         */
        public BoolValue.Builder getAuthorizedBuilder() {
            this.onChanged();
            return (BoolValue.Builder) this.getAuthorizedFieldBuilder().getBuilder();
        }

        public BoolValueOrBuilder getAuthorizedOrBuilder() {
            if(this.authorizedBuilder_ != null) {
                return (BoolValueOrBuilder) this.authorizedBuilder_.getMessageOrBuilder();
            } else {
                return this.authorized_ == null ? BoolValue.getDefaultInstance() : this.authorized_;
            }
        }

        /**
         * Seeded with getAuthorized(), so an unset field starts as the default BoolValue. After
         * this call hasAuthorized is true.
         */
        private SingleFieldBuilderV3<BoolValue, BoolValue.Builder, BoolValueOrBuilder> getAuthorizedFieldBuilder() {
            if(this.authorizedBuilder_ == null) {
                this.authorizedBuilder_ = new SingleFieldBuilderV3(this.getAuthorized(), this.getParentForChildren(), this.isClean());
                this.authorized_ = null;
            }

            return this.authorizedBuilder_;
        }

        /**
         * Same null-means-unset wrapper as authorized_.
         */
        private BoolValue commissioned_ = null;

        private SingleFieldBuilderV3<BoolValue, BoolValue.Builder, BoolValueOrBuilder> commissionedBuilder_;

        public boolean hasCommissioned() {
            return this.commissionedBuilder_ != null || this.commissioned_ != null;
        }

        public BoolValue getCommissioned() {
            if(this.commissionedBuilder_ == null) {
                return this.commissioned_ == null ? BoolValue.getDefaultInstance() : this.commissioned_;
            } else {
                return (BoolValue) this.commissionedBuilder_.getMessage();
            }
        }

        /**
         * Same two-mode rules as setAuthorized.
         */
        public Device.Builder setCommissioned(BoolValue value) {
            if(this.commissionedBuilder_ == null) {
                if(value == null) {
                    throw new NullPointerException();
                }

                this.commissioned_ = value;
                this.onChanged();
            } else {
                this.commissionedBuilder_.setMessage(value);
            }

            return this;
        }

        public Device.Builder setCommissioned(BoolValue.Builder builderForValue) {
            if(this.commissionedBuilder_ == null) {
                this.commissioned_ = builderForValue.build();
                this.onChanged();
            } else {
                this.commissionedBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * Same merge rules as mergeAuthorized.
         */
        public Device.Builder mergeCommissioned(BoolValue value) {
            if(this.commissionedBuilder_ == null) {
                if(this.commissioned_ != null) {
                    this.commissioned_ = BoolValue.newBuilder(this.commissioned_).mergeFrom(value).buildPartial();
                } else {
                    this.commissioned_ = value;
                }

                this.onChanged();
            } else {
                this.commissionedBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * Same detach-on-clear rule as clearAuthorized.
         */
        public Device.Builder clearCommissioned() {
            if(this.commissionedBuilder_ == null) {
                this.commissioned_ = null;
                this.onChanged();
            } else {
                this.commissioned_ = null;
                this.commissionedBuilder_ = null;
            }

            return this;
        }

        public BoolValue.Builder getCommissionedBuilder() {
            this.onChanged();
            return (BoolValue.Builder) this.getCommissionedFieldBuilder().getBuilder();
        }

        public BoolValueOrBuilder getCommissionedOrBuilder() {
            if(this.commissionedBuilder_ != null) {
                return (BoolValueOrBuilder) this.commissionedBuilder_.getMessageOrBuilder();
            } else {
                return this.commissioned_ == null ? BoolValue.getDefaultInstance() : this.commissioned_;
            }
        }

        /**
         * After this call the field counts as set, as with getAuthorizedFieldBuilder.
         */
        private SingleFieldBuilderV3<BoolValue, BoolValue.Builder, BoolValueOrBuilder> getCommissionedFieldBuilder() {
            if(this.commissionedBuilder_ == null) {
                this.commissionedBuilder_ = new SingleFieldBuilderV3(this.getCommissioned(), this.getParentForChildren(), this.isClean());
                this.commissioned_ = null;
            }

            return this.commissionedBuilder_;
        }

        /**
         * Same null-means-unset wrapper as authorized_.
         */
        private BoolValue siteAuthorized_ = null;

        private SingleFieldBuilderV3<BoolValue, BoolValue.Builder, BoolValueOrBuilder> siteAuthorizedBuilder_;

        public boolean hasSiteAuthorized() {
            return this.siteAuthorizedBuilder_ != null || this.siteAuthorized_ != null;
        }

        public BoolValue getSiteAuthorized() {
            if(this.siteAuthorizedBuilder_ == null) {
                return this.siteAuthorized_ == null ? BoolValue.getDefaultInstance() : this.siteAuthorized_;
            } else {
                return (BoolValue) this.siteAuthorizedBuilder_.getMessage();
            }
        }

        public Device.Builder setSiteAuthorized(BoolValue value) {
            if(this.siteAuthorizedBuilder_ == null) {
                if(value == null) {
                    throw new NullPointerException();
                }

                this.siteAuthorized_ = value;
                this.onChanged();
            } else {
                this.siteAuthorizedBuilder_.setMessage(value);
            }

            return this;
        }

        public Device.Builder setSiteAuthorized(BoolValue.Builder builderForValue) {
            if(this.siteAuthorizedBuilder_ == null) {
                this.siteAuthorized_ = builderForValue.build();
                this.onChanged();
            } else {
                this.siteAuthorizedBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * Same merge rules as mergeAuthorized.
         */
        public Device.Builder mergeSiteAuthorized(BoolValue value) {
            if(this.siteAuthorizedBuilder_ == null) {
                if(this.siteAuthorized_ != null) {
                    this.siteAuthorized_ = BoolValue.newBuilder(this.siteAuthorized_).mergeFrom(value).buildPartial();
                } else {
                    this.siteAuthorized_ = value;
                }

                this.onChanged();
            } else {
                this.siteAuthorizedBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * Same detach-on-clear rule as clearAuthorized.
         */
        public Device.Builder clearSiteAuthorized() {
            if(this.siteAuthorizedBuilder_ == null) {
                this.siteAuthorized_ = null;
                this.onChanged();
            } else {
                this.siteAuthorized_ = null;
                this.siteAuthorizedBuilder_ = null;
            }

            return this;
        }

        public BoolValue.Builder getSiteAuthorizedBuilder() {
            this.onChanged();
            return (BoolValue.Builder) this.getSiteAuthorizedFieldBuilder().getBuilder();
        }

        public BoolValueOrBuilder getSiteAuthorizedOrBuilder() {
            if(this.siteAuthorizedBuilder_ != null) {
                return (BoolValueOrBuilder) this.siteAuthorizedBuilder_.getMessageOrBuilder();
            } else {
                return this.siteAuthorized_ == null ? BoolValue.getDefaultInstance() : this.siteAuthorized_;
            }
        }

        /**
         * After this call the field counts as set, as with getAuthorizedFieldBuilder.
         */
        private SingleFieldBuilderV3<BoolValue, BoolValue.Builder, BoolValueOrBuilder> getSiteAuthorizedFieldBuilder() {
            if(this.siteAuthorizedBuilder_ == null) {
                this.siteAuthorizedBuilder_ = new SingleFieldBuilderV3(this.getSiteAuthorized(), this.getParentForChildren(), this.isClean());
                this.siteAuthorized_ = null;
            }

            return this.siteAuthorizedBuilder_;
        }

        /**
         * Same null-means-unset wrapper as authorized_.
         */
        private BoolValue idInconsistent_ = null;

        private SingleFieldBuilderV3<BoolValue, BoolValue.Builder, BoolValueOrBuilder> idInconsistentBuilder_;

        public boolean hasIdInconsistent() {
            return this.idInconsistentBuilder_ != null || this.idInconsistent_ != null;
        }

        /**
         * An unset field reads as the default BoolValue. Check hasIdInconsistent to tell unset
         * apart from false.
         */
        public BoolValue getIdInconsistent() {
            if(this.idInconsistentBuilder_ == null) {
                return this.idInconsistent_ == null ? BoolValue.getDefaultInstance() : this.idInconsistent_;
            } else {
                return (BoolValue) this.idInconsistentBuilder_.getMessage();
            }
        }
    }
}
