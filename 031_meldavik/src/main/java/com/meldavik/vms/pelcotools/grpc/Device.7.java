package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.BoolValue;
import com.google.protobuf.BoolValueOrBuilder;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.StringValue;
import com.google.protobuf.StringValueOrBuilder;
import com.google.protobuf.UnknownFieldSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The message keeps repeated fields as lists, and hostname and siteAllowsDelete as wrapper
 * messages, so an absent value can be told apart from an empty string or false.
 */
public final class Device extends GeneratedMessageV3 implements DeviceOrBuilder {

    private int bitField0_;
    private List<AlarmInput> alarm_;
    private List<RelayOutput> relay_;
    private StringValue hostname_;
    private BoolValue siteAllowsDelete_;
    private List<DeviceLicense> licenses_;
    private List<Integer> initializationStatusReason_;

    /**
     * Each repeated field is held either as a plain list or, once any nested builder is requested,
     * in a field builder. Exactly one of the two is in use at a time, and every accessor checks
     * which.
     */
    public static final class Builder extends GeneratedMessageV3.Builder<Device.Builder> implements DeviceOrBuilder {

        private int bitField0_;

        private int bitField1_;

        private List<AlarmInput> alarm_ = Collections.emptyList();
        private RepeatedFieldBuilderV3<AlarmInput, AlarmInput.Builder, AlarmInputOrBuilder> alarmBuilder_;

        /**
         * <pre>
         * Alarm inputs associated with this device.
         * </pre>
         */
        public java.util.List<AlarmInput.Builder> getAlarmBuilderList() {
            // Handing out the builder list moves the alarm field into builder mode; from then on
            // alarm_ is null.
            return getAlarmFieldBuilder().getBuilderList();
        }

        private RepeatedFieldBuilderV3<AlarmInput, AlarmInput.Builder, AlarmInputOrBuilder> getAlarmFieldBuilder() {
            if (alarmBuilder_ == null) {
                // Once the repeated-field builder exists it owns the alarm entries, so alarm_ is
                // nulled and every later read and write must go through alarmBuilder_. The bit
                // 0x10000000 tells the builder whether the list it receives is already a private
                // mutable copy or a shared list it must copy before changing.
                alarmBuilder_ = new RepeatedFieldBuilderV3<AlarmInput, AlarmInput.Builder, AlarmInputOrBuilder>(alarm_, ((bitField0_ & 0x10000000) == 0x10000000), getParentForChildren(), isClean());
                alarm_ = null;
            }
            return alarmBuilder_;
        }

        private List<RelayOutput> relay_ = Collections.emptyList();
        private RepeatedFieldBuilderV3<RelayOutput, RelayOutput.Builder, RelayOutputOrBuilder> relayBuilder_;

        private void ensureRelayIsMutable() {
            // relay_ may be the shared empty list or a list taken from elsewhere, so the first
            // write copies it into a new ArrayList and sets bit 0x20000000. Later writes then skip
            // the copy. Clearing the bit without replacing the list would let a later write change
            // a list this builder does not own.
            if (!((bitField0_ & 0x20000000) == 0x20000000)) {
                relay_ = new ArrayList<RelayOutput>(relay_);
                bitField0_ |= 0x20000000;
            }
        }

        /**
         * <pre>
         * Relay outputs associated with this device.
         * </pre>
         */
        public java.util.List<RelayOutput> getRelayList() {
            if (relayBuilder_ == null) {
                return java.util.Collections.unmodifiableList(relay_);
            } else {
                return relayBuilder_.getMessageList();
            }
        }

        /**
         * <pre>
         * Relay outputs associated with this device.
         * </pre>
         */
        public int getRelayCount() {
            if (relayBuilder_ == null) {
                return relay_.size();
            } else {
                return relayBuilder_.getCount();
            }
        }

        /**
         * <pre>
         * Relay outputs associated with this device.
         * </pre>
         */
        public RelayOutput getRelay(int index) {
            if (relayBuilder_ == null) {
                return relay_.get(index);
            } else {
                return relayBuilder_.getMessage(index);
            }
        }

        /**
         * <pre>
         * Relay outputs associated with this device.
         * </pre>
         */
        public Builder setRelay(int index, RelayOutput value) {
            if (relayBuilder_ == null) {
                // The null check only runs on the plain-list path. Once relayBuilder_ exists, the
                // null handling is up to setMessage.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureRelayIsMutable();
                relay_.set(index, value);
                onChanged();
            } else {
                relayBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <pre>
         * Relay outputs associated with this device.
         * </pre>
         */
        public Builder setRelay(int index, RelayOutput.Builder builderForValue) {
            // Unlike the message overload, there is no explicit null check here; a null builder
            // fails at build() before the list or onChanged() is touched.
            if (relayBuilder_ == null) {
                ensureRelayIsMutable();
                relay_.set(index, builderForValue.build());
                onChanged();
            } else {
                relayBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <pre>
         * Relay outputs associated with this device.
         * </pre>
         */
        public Builder addRelay(RelayOutput value) {
            if (relayBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureRelayIsMutable();
                relay_.add(value);
                onChanged();
            } else {
                relayBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <pre>
         * Relay outputs associated with this device.
         * </pre>
         */
        public Builder addRelay(int index, RelayOutput value) {
            if (relayBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureRelayIsMutable();
                relay_.add(index, value);
                onChanged();
            } else {
                relayBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <pre>
         * Relay outputs associated with this device.
         * </pre>
         */
        public Builder addRelay(RelayOutput.Builder builderForValue) {
            if (relayBuilder_ == null) {
                ensureRelayIsMutable();
                relay_.add(builderForValue.build());
                onChanged();
            } else {
                relayBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <pre>
         * Relay outputs associated with this device.
         * </pre>
         */
        public Builder addRelay(int index, RelayOutput.Builder builderForValue) {
            if (relayBuilder_ == null) {
                ensureRelayIsMutable();
                relay_.add(index, builderForValue.build());
                onChanged();
            } else {
                relayBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <pre>
         * Relay outputs associated with this device.
         * </pre>
         */
        public Builder addAllRelay(Iterable<? extends RelayOutput> values) {
            if (relayBuilder_ == null) {
                ensureRelayIsMutable();
                // The library addAll helper fills relay_ from values. It is called only after
                // relay_ has been made a private mutable copy.
                AbstractMessageLite.Builder.addAll(values, relay_);
                onChanged();
            } else {
                relayBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <pre>
         * Relay outputs associated with this device.
         * </pre>
         */
        public Builder clearRelay() {
            if (relayBuilder_ == null) {
                relay_ = Collections.emptyList();
                // 0xdfffffff is every bit except 0x20000000. It drops the private-copy flag
                // together with the switch back to the shared empty list, so the next write copies
                // again instead of writing into Collections.emptyList().
                bitField0_ = (bitField0_ & 0xdfffffff);
                onChanged();
            } else {
                relayBuilder_.clear();
            }
            return this;
        }

        /**
         * <pre>
         * Relay outputs associated with this device.
         * </pre>
         */
        public Builder removeRelay(int index) {
            if (relayBuilder_ == null) {
                ensureRelayIsMutable();
                relay_.remove(index);
                onChanged();
            } else {
                relayBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <pre>
         * Relay outputs associated with this device.
         * </pre>
         */
        public RelayOutput.Builder getRelayBuilder(int index) {
            // Getting a nested builder moves the field into builder mode for good; edits made
            // through the returned builder show up in getRelayList().
            return getRelayFieldBuilder().getBuilder(index);
        }

        /**
         * <pre>
         * Relay outputs associated with this device.
         * </pre>
         */
        public RelayOutputOrBuilder getRelayOrBuilder(int index) {
            if (relayBuilder_ == null) {
                return relay_.get(index);
            } else {
                return relayBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <pre>
         * Relay outputs associated with this device.
         * </pre>
         */
        public java.util.List<? extends RelayOutputOrBuilder> getRelayOrBuilderList() {
            if (relayBuilder_ != null) {
                return relayBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(relay_);
            }
        }

        /**
         * <pre>
         * Relay outputs associated with this device.
         * </pre>
         */
        public RelayOutput.Builder addRelayBuilder() {
            // Calling this creates the field builder, so after it relay_ is null and only
            // relayBuilder_ holds the relays. The new element starts as the default RelayOutput.
            return getRelayFieldBuilder().addBuilder(RelayOutput.getDefaultInstance());
        }

        /**
         * <pre>
         * Relay outputs associated with this device.
         * </pre>
         */
        public RelayOutput.Builder addRelayBuilder(int index) {
            return getRelayFieldBuilder().addBuilder(index, RelayOutput.getDefaultInstance());
        }

        /**
         * <pre>
         * Relay outputs associated with this device.
         * </pre>
         */
        public java.util.List<RelayOutput.Builder> getRelayBuilderList() {
            return getRelayFieldBuilder().getBuilderList();
        }

        private RepeatedFieldBuilderV3<RelayOutput, RelayOutput.Builder, RelayOutputOrBuilder> getRelayFieldBuilder() {
            if (relayBuilder_ == null) {
                // Same handover as for alarms: relay_ is passed to the field builder with bit
                // 0x20000000 saying whether it is a private copy, then nulled so relay state lives
                // in exactly one place from here on.
                relayBuilder_ = new RepeatedFieldBuilderV3<RelayOutput, RelayOutput.Builder, RelayOutputOrBuilder>(relay_, ((bitField0_ & 0x20000000) == 0x20000000), getParentForChildren(), isClean());
                relay_ = null;
            }
            return relayBuilder_;
        }

        private StringValue hostname_ = null;
        private SingleFieldBuilderV3<StringValue, StringValue.Builder, StringValueOrBuilder> hostnameBuilder_;

        public boolean hasHostname() {
            // The field counts as present while its field builder exists, even if that builder
            // holds only default values. Null on both sides means absent.
            return hostnameBuilder_ != null || hostname_ != null;
        }

        public StringValue getHostname() {
            if (hostnameBuilder_ == null) {
                // An absent field reads as the StringValue default instance, never null, so
                // callers cannot tell absent from empty here; use hasHostname() for that.
                return hostname_ == null ? StringValue.getDefaultInstance() : hostname_;
            } else {
                return hostnameBuilder_.getMessage();
            }
        }

        public Builder setHostname(StringValue value) {
            if (hostnameBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                hostname_ = value;
                onChanged();
            } else {
                hostnameBuilder_.setMessage(value);
            }

            return this;
        }

        public Builder setHostname(StringValue.Builder builderForValue) {
            if (hostnameBuilder_ == null) {
                hostname_ = builderForValue.build();
                onChanged();
            } else {
                hostnameBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        public Builder mergeHostname(StringValue value) {
            if (hostnameBuilder_ == null) {
                if (hostname_ != null) {
                    // When a value is already set, it is merged into a copy of it and the copy is
                    // stored, so the earlier StringValue object is not changed. buildPartial() is
                    // used, so no required-field check is made.
                    hostname_ = StringValue.newBuilder(hostname_).mergeFrom(value).buildPartial();
                } else {
                    // With nothing set yet, the given object is stored as it is instead of being
                    // copied.
                    hostname_ = value;
                }
                onChanged();
            } else {
                hostnameBuilder_.mergeFrom(value);
            }

            return this;
        }

        public Builder clearHostname() {
            if (hostnameBuilder_ == null) {
                hostname_ = null;
                onChanged();
            } else {
                // Dropping the field builder returns the field to the plain-value path, so
                // hasHostname() becomes false.
                hostname_ = null;
                hostnameBuilder_ = null;
            }

            return this;
        }

        public StringValue.Builder getHostnameBuilder() {

            // onChanged() runs before the builder is handed out, because edits made later through
            // the returned StringValue.Builder do not go through this class's setters.
            onChanged();
            return getHostnameFieldBuilder().getBuilder();
        }

        public StringValueOrBuilder getHostnameOrBuilder() {
            if (hostnameBuilder_ != null) {
                return hostnameBuilder_.getMessageOrBuilder();
            } else {
                return hostname_ == null ? StringValue.getDefaultInstance() : hostname_;
            }
        }

        private SingleFieldBuilderV3<StringValue, StringValue.Builder, StringValueOrBuilder> getHostnameFieldBuilder() {
            if (hostnameBuilder_ == null) {
                // The field builder starts from getHostname(), so an absent field gives a builder
                // holding the default instance, and hasHostname() turns true from then on.
                // hostname_ is nulled so the value lives only in the builder.
                hostnameBuilder_ = new SingleFieldBuilderV3<StringValue, StringValue.Builder, StringValueOrBuilder>(getHostname(), getParentForChildren(), isClean());
                hostname_ = null;
            }
            return hostnameBuilder_;
        }

        private BoolValue siteAllowsDelete_ = null;
        private SingleFieldBuilderV3<BoolValue, BoolValue.Builder, BoolValueOrBuilder> siteAllowsDeleteBuilder_;

        public boolean hasSiteAllowsDelete() {
            return siteAllowsDeleteBuilder_ != null || siteAllowsDelete_ != null;
        }

        public BoolValue getSiteAllowsDelete() {
            if (siteAllowsDeleteBuilder_ == null) {
                // An absent field reads as the BoolValue default instance; hasSiteAllowsDelete()
                // is what tells absent apart from a default value.
                return siteAllowsDelete_ == null ? BoolValue.getDefaultInstance() : siteAllowsDelete_;
            } else {
                return siteAllowsDeleteBuilder_.getMessage();
            }
        }

        public Builder setSiteAllowsDelete(BoolValue value) {
            if (siteAllowsDeleteBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                siteAllowsDelete_ = value;
                onChanged();
            } else {
                siteAllowsDeleteBuilder_.setMessage(value);
            }

            return this;
        }

        public Builder setSiteAllowsDelete(BoolValue.Builder builderForValue) {
            if (siteAllowsDeleteBuilder_ == null) {
                siteAllowsDelete_ = builderForValue.build();
                onChanged();
            } else {
                siteAllowsDeleteBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        public Builder mergeSiteAllowsDelete(BoolValue value) {
            if (siteAllowsDeleteBuilder_ == null) {
                if (siteAllowsDelete_ != null) {
                    // Merges into a copy with buildPartial(), leaving the previously stored
                    // BoolValue unchanged.
                    siteAllowsDelete_ = BoolValue.newBuilder(siteAllowsDelete_).mergeFrom(value).buildPartial();
                } else {
                    siteAllowsDelete_ = value;
                }
                onChanged();
            } else {
                siteAllowsDeleteBuilder_.mergeFrom(value);
            }

            return this;
        }

        public Builder clearSiteAllowsDelete() {
            if (siteAllowsDeleteBuilder_ == null) {
                siteAllowsDelete_ = null;
                onChanged();
            } else {
                // Both references are nulled, so hasSiteAllowsDelete() is false afterwards.
                siteAllowsDelete_ = null;
                siteAllowsDeleteBuilder_ = null;
            }

            return this;
        }

        public BoolValue.Builder getSiteAllowsDeleteBuilder() {

            // Marks the builder changed up front, since changes through the returned nested
            // builder do not pass through these setters.
            onChanged();
            return getSiteAllowsDeleteFieldBuilder().getBuilder();
        }

        public BoolValueOrBuilder getSiteAllowsDeleteOrBuilder() {
            if (siteAllowsDeleteBuilder_ != null) {
                return siteAllowsDeleteBuilder_.getMessageOrBuilder();
            } else {
                return siteAllowsDelete_ == null ? BoolValue.getDefaultInstance() : siteAllowsDelete_;
            }
        }

        private SingleFieldBuilderV3<BoolValue, BoolValue.Builder, BoolValueOrBuilder> getSiteAllowsDeleteFieldBuilder() {
            if (siteAllowsDeleteBuilder_ == null) {
                // Seeded from getSiteAllowsDelete(), so an unset field becomes present holding the
                // default value once its builder is created.
                siteAllowsDeleteBuilder_ = new SingleFieldBuilderV3<BoolValue, BoolValue.Builder, BoolValueOrBuilder>(getSiteAllowsDelete(), getParentForChildren(), isClean());
                siteAllowsDelete_ = null;
            }
            return siteAllowsDeleteBuilder_;
        }

        private List<DeviceLicense> licenses_ = Collections.emptyList();
        private RepeatedFieldBuilderV3<DeviceLicense, DeviceLicense.Builder, DeviceLicenseOrBuilder> licensesBuilder_;

        private void ensureLicensesIsMutable() {
            // Copy-on-first-write for licenses, keyed on bit 0x00000001 of bitField1_. The flag
            // sits in a second word because bitField0_ already uses the high bits for other
            // fields.
            if (!((bitField1_ & 0x00000001) == 0x00000001)) {
                licenses_ = new ArrayList<DeviceLicense>(licenses_);
                bitField1_ |= 0x00000001;
            }
        }

        /**
         * <pre>
         * licenses acquired for this device
         * </pre>
         */
        public java.util.List<DeviceLicense> getLicensesList() {
            if (licensesBuilder_ == null) {
                return java.util.Collections.unmodifiableList(licenses_);
            } else {
                return licensesBuilder_.getMessageList();
            }
        }

        /**
         * <pre>
         * licenses acquired for this device
         * </pre>
         */
        public int getLicensesCount() {
            if (licensesBuilder_ == null) {
                return licenses_.size();
            } else {
                return licensesBuilder_.getCount();
            }
        }

        /**
         * <pre>
         * licenses acquired for this device
         * </pre>
         */
        public DeviceLicense getLicenses(int index) {
            if (licensesBuilder_ == null) {
                return licenses_.get(index);
            } else {
                return licensesBuilder_.getMessage(index);
            }
        }

        /**
         * <pre>
         * licenses acquired for this device
         * </pre>
         */
        public Builder setLicenses(int index, DeviceLicense value) {
            if (licensesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureLicensesIsMutable();
                licenses_.set(index, value);
                onChanged();
            } else {
                licensesBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <pre>
         * licenses acquired for this device
         * </pre>
         */
        public Builder setLicenses(int index, DeviceLicense.Builder builderForValue) {
            if (licensesBuilder_ == null) {
                ensureLicensesIsMutable();
                licenses_.set(index, builderForValue.build());
                onChanged();
            } else {
                licensesBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <pre>
         * licenses acquired for this device
         * </pre>
         */
        public Builder addLicenses(DeviceLicense value) {
            if (licensesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureLicensesIsMutable();
                licenses_.add(value);
                onChanged();
            } else {
                licensesBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <pre>
         * licenses acquired for this device
         * </pre>
         */
        public Builder addLicenses(int index, DeviceLicense value) {
            if (licensesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureLicensesIsMutable();
                licenses_.add(index, value);
                onChanged();
            } else {
                licensesBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <pre>
         * licenses acquired for this device
         * </pre>
         */
        public Builder addLicenses(DeviceLicense.Builder builderForValue) {
            if (licensesBuilder_ == null) {
                ensureLicensesIsMutable();
                licenses_.add(builderForValue.build());
                onChanged();
            } else {
                licensesBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <pre>
         * licenses acquired for this device
         * </pre>
         */
        public Builder addLicenses(int index, DeviceLicense.Builder builderForValue) {
            if (licensesBuilder_ == null) {
                ensureLicensesIsMutable();
                licenses_.add(index, builderForValue.build());
                onChanged();
            } else {
                licensesBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <pre>
         * licenses acquired for this device
         * </pre>
         */
        public Builder addAllLicenses(Iterable<? extends DeviceLicense> values) {
            if (licensesBuilder_ == null) {
                ensureLicensesIsMutable();
                // Called only after licenses_ has been made a private mutable copy.
                AbstractMessageLite.Builder.addAll(values, licenses_);
                onChanged();
            } else {
                licensesBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <pre>
         * licenses acquired for this device
         * </pre>
         */
        public Builder clearLicenses() {
            if (licensesBuilder_ == null) {
                licenses_ = Collections.emptyList();
                // 0xfffffffe clears only bit 0x00000001, matching the switch of licenses_ back to
                // the shared empty list.
                bitField1_ = (bitField1_ & 0xfffffffe);
                onChanged();
            } else {
                licensesBuilder_.clear();
            }
            return this;
        }

        /**
         * <pre>
         * licenses acquired for this device
         * </pre>
         */
        public Builder removeLicenses(int index) {
            if (licensesBuilder_ == null) {
                ensureLicensesIsMutable();
                licenses_.remove(index);
                onChanged();
            } else {
                licensesBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <pre>
         * licenses acquired for this device
         * </pre>
         */
        public DeviceLicense.Builder getLicensesBuilder(int index) {
            return getLicensesFieldBuilder().getBuilder(index);
        }

        /**
         * <pre>
         * licenses acquired for this device
         * </pre>
         */
        public DeviceLicenseOrBuilder getLicensesOrBuilder(int index) {
            if (licensesBuilder_ == null) {
                return licenses_.get(index);
            } else {
                return licensesBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <pre>
         * licenses acquired for this device
         * </pre>
         */
        public java.util.List<? extends DeviceLicenseOrBuilder> getLicensesOrBuilderList() {
            if (licensesBuilder_ != null) {
                return licensesBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(licenses_);
            }
        }

        /**
         * <pre>
         * licenses acquired for this device
         * </pre>
         */
        public DeviceLicense.Builder addLicensesBuilder() {
            return getLicensesFieldBuilder().addBuilder(DeviceLicense.getDefaultInstance());
        }

        /**
         * <pre>
         * licenses acquired for this device
         * </pre>
         */
        public DeviceLicense.Builder addLicensesBuilder(int index) {
            return getLicensesFieldBuilder().addBuilder(index, DeviceLicense.getDefaultInstance());
        }

        /**
         * <pre>
         * licenses acquired for this device
         * </pre>
         */
        public java.util.List<DeviceLicense.Builder> getLicensesBuilderList() {
            return getLicensesFieldBuilder().getBuilderList();
        }

        private RepeatedFieldBuilderV3<DeviceLicense, DeviceLicense.Builder, DeviceLicenseOrBuilder> getLicensesFieldBuilder() {
            if (licensesBuilder_ == null) {
                // Same handover for licenses, using bit 0x00000001 of bitField1_ as the
                // private-copy flag, after which licenses_ is nulled and only licensesBuilder_ is
                // used.
                licensesBuilder_ = new RepeatedFieldBuilderV3<DeviceLicense, DeviceLicense.Builder, DeviceLicenseOrBuilder>(licenses_, ((bitField1_ & 0x00000001) == 0x00000001), getParentForChildren(), isClean());
                licenses_ = null;
            }
            return licensesBuilder_;
        }

        private List<Integer> initializationStatusReason_ = Collections.emptyList();

        private void ensureInitializationStatusReasonIsMutable() {
            // Copy-on-first-write for the reason numbers, keyed on bit 0x00000002 of bitField1_.
            if (!((bitField1_ & 0x00000002) == 0x00000002)) {
                initializationStatusReason_ = new ArrayList<Integer>(initializationStatusReason_);
                bitField1_ |= 0x00000002;
            }
        }

        /**
         * <pre>
         * Reason that led to the current initialization status.
         * </pre>
         */
        public java.util.List<InitializationStatusReason> getInitializationStatusReasonList() {
            // This is a live view: each element is the stored int converted through
            // initializationStatusReason_converter_ when it is read. If the list is swapped later,
            // for example by a clear or the first copy, the view keeps pointing at the old list.
            return new Internal.ListAdapter<Integer, InitializationStatusReason>(initializationStatusReason_, initializationStatusReason_converter_);
        }

        /**
         * <pre>
         * Reason that led to the current initialization status.
         * </pre>
         */
        public int getInitializationStatusReasonCount() {
            return initializationStatusReason_.size();
        }

        /**
         * <pre>
         * Reason that led to the current initialization status.
         * </pre>
         */
        public InitializationStatusReason getInitializationStatusReason(int index) {
            // The stored value is the raw number. How a number with no matching constant is
            // converted is up to the converter, so the ...Value getters are the way to read the
            // exact number back.
            return initializationStatusReason_converter_.convert(initializationStatusReason_.get(index));
        }

        /**
         * <pre>
         * Reason that led to the current initialization status.
         * </pre>
         */
        public Builder setInitializationStatusReason(int index, InitializationStatusReason value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureInitializationStatusReasonIsMutable();
            // Only the enum's number is stored, so the list keeps plain ints and can also hold
            // numbers set through the ...Value methods.
            initializationStatusReason_.set(index, value.getNumber());
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Reason that led to the current initialization status.
         * </pre>
         */
        public Builder addInitializationStatusReason(InitializationStatusReason value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureInitializationStatusReasonIsMutable();
            initializationStatusReason_.add(value.getNumber());
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Reason that led to the current initialization status.
         * </pre>
         */
        public Builder addAllInitializationStatusReason(Iterable<? extends InitializationStatusReason> values) {
            // The list is made mutable before the loop, so it is copied even when values is empty.
            // A null element makes getNumber() throw partway through, leaving the earlier elements
            // already added.
            ensureInitializationStatusReasonIsMutable();
            for (InitializationStatusReason value : values) {
                initializationStatusReason_.add(value.getNumber());
            }
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Reason that led to the current initialization status.
         * </pre>
         */
        public Builder clearInitializationStatusReason() {
            initializationStatusReason_ = Collections.emptyList();
            // 0xfffffffd clears only bit 0x00000002, so the next add or set copies the empty list
            // into a new ArrayList first.
            bitField1_ = (bitField1_ & 0xfffffffd);
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Reason that led to the current initialization status.
         * </pre>
         */
        public java.util.List<Integer> getInitializationStatusReasonValueList() {
            return java.util.Collections.unmodifiableList(initializationStatusReason_);
        }

        /**
         * <pre>
         * Reason that led to the current initialization status.
         * </pre>
         */
        public int getInitializationStatusReasonValue(int index) {
            return initializationStatusReason_.get(index);
        }

        /**
         * <pre>
         * Reason that led to the current initialization status.
         * </pre>
         */
        public Builder setInitializationStatusReasonValue(int index, int value) {
            // Any int is accepted here with no check against InitializationStatusReason, which is
            // what allows numbers without a named constant to be kept.
            ensureInitializationStatusReasonIsMutable();
            initializationStatusReason_.set(index, value);
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Reason that led to the current initialization status.
         * </pre>
         */
        public Builder addInitializationStatusReasonValue(int value) {
            ensureInitializationStatusReasonIsMutable();
            initializationStatusReason_.add(value);
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Reason that led to the current initialization status.
         * </pre>
         */
        public Builder addAllInitializationStatusReasonValue(Iterable<Integer> values) {
            ensureInitializationStatusReasonIsMutable();
            // Unboxing a null Integer throws NullPointerException, and elements added before it
            // stay in the list.
            for (int value : values) {
                initializationStatusReason_.add(value);
            }
            onChanged();
            return this;
        }

        @Override
        public final Builder setUnknownFields(final UnknownFieldSet unknownFields) {
            // The given set is not stored and the builder is returned as it is.
            return this;
        }

        @Override
        public final Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
            // The given set is not merged and the builder is returned as it is.
            return this;
        }

    }

    public static Device getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * This is a single shared instance, created once in the static block and returned by both
     * getDefaultInstance() and getDefaultInstanceForType().
     */
    private static final Device DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new Device();
    }

    /**
     * Parsing goes through the Device constructor that reads from the stream. parsePartialFrom
     * makes no required-field check of its own.
     */
    private static final Parser<Device> PARSER = new AbstractParser<Device>() {
        @Override
        public Device parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return new Device(input, extensionRegistry);
        }
    };

    /**
     * The same PARSER instance is returned every time.
     */
    public static Parser<Device> parser() {
        return PARSER;
    }

    @Override
    public Parser<Device> getParserForType() {
        return PARSER;
    }

    @Override
    public Device getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
