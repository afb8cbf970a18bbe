package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.BoolValue;
import com.google.protobuf.BoolValueOrBuilder;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Int32Value;
import com.google.protobuf.Int32ValueOrBuilder;
import com.google.protobuf.Internal;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable device message with an optional BoolValue flag, a site state enum, an optional
 * Int32Value port, two repeated Status lists kept as raw numbers, and repeated access points and
 * alarm inputs.
 */
public  final class Device extends
        GeneratedMessageV3 implements
        DeviceOrBuilder {
    private int bitField0_;
    private BoolValue idInconsistent_;
    private int siteState_;
    private Int32Value port_;
    private List<Integer> status_;

    // Maps raw enum numbers to Status, falling back to UNRECOGNIZED for unknown numbers.
    private static final Internal.ListAdapter.Converter<Integer, Status> status_converter_ =
            new Internal.ListAdapter.Converter<Integer, Status>() {
                @java.lang.Override
                public Status convert(Integer from) {
                    Status result = Status.valueOf(from.intValue());
                    return result == null ? Status.UNRECOGNIZED : result;
                }
            };
    private List<Integer> siteStatus_;

    /**
     * This behaves like status_converter_: numbers without a Status constant become UNRECOGNIZED
     * instead of null.
     */
    private static final Internal.ListAdapter.Converter<Integer, Status> siteStatus_converter_ =
            new Internal.ListAdapter.Converter<Integer, Status>() {
                @java.lang.Override
                public Status convert(Integer from) {
                    Status result = Status.valueOf(from.intValue());
                    return result == null ? Status.UNRECOGNIZED : result;
                }
            };
    private List<AccessPoint> accessPoint_;
    private List<AlarmInput> alarm_;


    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            DeviceOrBuilder {
        private int bitField0_;


        // Message fields are held directly until a field builder is requested; then the builder owns the value.
        private BoolValue idInconsistent_ = null;
        private SingleFieldBuilderV3<
                BoolValue, BoolValue.Builder, BoolValueOrBuilder> idInconsistentBuilder_;

        /**
         * Null is rejected only in plain mode. In builder mode the value goes straight to
         * setMessage.
         */
        public Builder setIdInconsistent(BoolValue value) {
            if (idInconsistentBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                idInconsistent_ = value;
                onChanged();
            } else {
                idInconsistentBuilder_.setMessage(value);
            }

            return this;
        }

        /**
         * This stores a snapshot taken by build(). Later changes to builderForValue do not reach
         * this message.
         */
        public Builder setIdInconsistent(
                BoolValue.Builder builderForValue) {
            if (idInconsistentBuilder_ == null) {
                idInconsistent_ = builderForValue.build();
                onChanged();
            } else {
                idInconsistentBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * An existing value is merged into a fresh copy, so instances handed out earlier are never
         * mutated. buildPartial is used so the merge does not fail on unset fields. When nothing
         * was set before, the argument is stored as is.
         */
        public Builder mergeIdInconsistent(BoolValue value) {
            if (idInconsistentBuilder_ == null) {
                if (idInconsistent_ != null) {
                    idInconsistent_ =
                            BoolValue.newBuilder(idInconsistent_).mergeFrom(value).buildPartial();
                } else {
                    idInconsistent_ = value;
                }
                onChanged();
            } else {
                idInconsistentBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * In builder mode the builder is discarded rather than cleared, so the next read falls
         * back to the plain field, which is null. That reads as unset, and hasPort-style checks
         * report absent.
         */
        public Builder clearIdInconsistent() {
            if (idInconsistentBuilder_ == null) {
                idInconsistent_ = null;
                onChanged();
            } else {
                idInconsistent_ = null;
                idInconsistentBuilder_ = null;
            }

            return this;
        }

        /**
         * onChanged runs before the handover so the parent is told that the field may now change
         * through the returned builder. Edits to that builder are what build() will read.
         */
        public BoolValue.Builder getIdInconsistentBuilder() {

            onChanged();
            return getIdInconsistentFieldBuilder().getBuilder();
        }

        @java.lang.Override
        public BoolValueOrBuilder getIdInconsistentOrBuilder() {
            if (idInconsistentBuilder_ != null) {
                return idInconsistentBuilder_.getMessageOrBuilder();
            } else {
                return idInconsistent_ == null ?
                        BoolValue.getDefaultInstance() : idInconsistent_;
            }
        }

        /**
         * Builder mode starts from the current value, or from the default instance when the field
         * is unset, and idInconsistent_ is then nulled. After this, only the builder holds the
         * value until clearIdInconsistent drops it.
         */
        private SingleFieldBuilderV3<
                BoolValue, BoolValue.Builder, BoolValueOrBuilder>
        getIdInconsistentFieldBuilder() {
            if (idInconsistentBuilder_ == null) {
                idInconsistentBuilder_ = new SingleFieldBuilderV3<
                        BoolValue, BoolValue.Builder, BoolValueOrBuilder>(
                        getIdInconsistent(),
                        getParentForChildren(),
                        isClean());
                idInconsistent_ = null;
            }
            return idInconsistentBuilder_;
        }

        private int siteState_ = 0;

        @java.lang.Override
        public int getSiteStateValue() {
            return siteState_;
        }

        /**
         * The raw number is stored without checking it against State. getSiteState then returns
         * UNRECOGNIZED for numbers State does not define, while getSiteStateValue still returns
         * the stored number.
         */
        public Builder setSiteStateValue(int value) {
            siteState_ = value;
            onChanged();
            return this;
        }

        @java.lang.Override
        public  State getSiteState() {
            State result = State.valueOf(siteState_);
            return result == null ? State.UNRECOGNIZED : result;
        }

        public Builder setSiteState(State value) {
            if (value == null) {
                throw new NullPointerException();
            }

            siteState_ = value.getNumber();
            onChanged();
            return this;
        }

        /**
         * Zero is the enum default, so a cleared state reads back as whatever State defines for 0.
         */
        public Builder clearSiteState() {

            siteState_ = 0;
            onChanged();
            return this;
        }

        private Int32Value port_ = null;
        private SingleFieldBuilderV3<
                Int32Value, Int32Value.Builder, Int32ValueOrBuilder> portBuilder_;

        /**
         * Presence means a value was set or a field builder exists. getPort still returns the
         * default instance when the field is absent, so callers must use hasPort to tell unset
         * from 0.
         */
        @java.lang.Override
        public boolean hasPort() {
            return portBuilder_ != null || port_ != null;
        }

        @java.lang.Override
        public Int32Value getPort() {
            if (portBuilder_ == null) {
                return port_ == null ? Int32Value.getDefaultInstance() : port_;
            } else {
                return portBuilder_.getMessage();
            }
        }

        public Builder setPort(Int32Value value) {
            if (portBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                port_ = value;
                onChanged();
            } else {
                portBuilder_.setMessage(value);
            }

            return this;
        }

        public Builder setPort(
                Int32Value.Builder builderForValue) {
            if (portBuilder_ == null) {
                port_ = builderForValue.build();
                onChanged();
            } else {
                portBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * Merging follows proto field rules. For example, merging a port of 0 onto a port of 8080
         * leaves 8080, because 0 is the default value and is not copied.
         */
        public Builder mergePort(Int32Value value) {
            if (portBuilder_ == null) {
                if (port_ != null) {
                    port_ =
                            Int32Value.newBuilder(port_).mergeFrom(value).buildPartial();
                } else {
                    port_ = value;
                }
                onChanged();
            } else {
                portBuilder_.mergeFrom(value);
            }

            return this;
        }

        public Builder clearPort() {
            if (portBuilder_ == null) {
                port_ = null;
                onChanged();
            } else {
                port_ = null;
                portBuilder_ = null;
            }

            return this;
        }

        /**
         * Calling this switches the port into builder mode for good, and hasPort becomes true even
         * without any set call.
         */
        public Int32Value.Builder getPortBuilder() {

            onChanged();
            return getPortFieldBuilder().getBuilder();
        }

        @java.lang.Override
        public Int32ValueOrBuilder getPortOrBuilder() {
            if (portBuilder_ != null) {
                return portBuilder_.getMessageOrBuilder();
            } else {
                return port_ == null ?
                        Int32Value.getDefaultInstance() : port_;
            }
        }

        /**
         * Same handover as for idInconsistent. hasPort stays true from here on, because it reports
         * presence whenever portBuilder_ exists, even if the port was never set.
         */
        private SingleFieldBuilderV3<
                Int32Value, Int32Value.Builder, Int32ValueOrBuilder>
        getPortFieldBuilder() {
            if (portBuilder_ == null) {
                portBuilder_ = new SingleFieldBuilderV3<
                        Int32Value, Int32Value.Builder, Int32ValueOrBuilder>(
                        getPort(),
                        getParentForChildren(),
                        isClean());
                port_ = null;
            }
            return portBuilder_;
        }

        // Repeated enum fields keep raw numbers; a bit in bitField0_ marks the list as a private mutable copy.
        private List<Integer> status_ = Collections.emptyList();
        private void ensureStatusIsMutable() {
            if ((bitField0_ & 0x02000000) != 0x02000000) {
                status_ = new ArrayList<Integer>(status_);
                bitField0_ |= 0x02000000;
            }
        }

        /**
         * The adapter wraps whichever list object status_ holds right now. A later first write
         * replaces that object with a copy, so a view taken before that write does not show the
         * later change. Numbers outside the enum read back as UNRECOGNIZED.
         */
        @java.lang.Override
        public List<Status> getStatusList() {
            return new Internal.ListAdapter<Integer, Status>(status_, status_converter_);
        }

        @java.lang.Override
        public int getStatusCount() {
            return status_.size();
        }

        @java.lang.Override
        public Status getStatus(int index) {
            return status_converter_.convert(status_.get(index));
        }

        public Builder setStatus(
                int index, Status value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureStatusIsMutable();
            status_.set(index, value.getNumber());
            onChanged();
            return this;
        }

        public Builder addStatus(Status value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureStatusIsMutable();
            status_.add(value.getNumber());
            onChanged();
            return this;
        }

        /**
         * A null element makes getNumber throw partway through the loop. Elements added before
         * that element stay in the list.
         */
        public Builder addAllStatus(
                Iterable<? extends Status> values) {
            ensureStatusIsMutable();
            for (Status value : values) {
                status_.add(value.getNumber());
            }
            onChanged();
            return this;
        }

        /**
         * Resetting the bit matters. The shared empty list is immutable, so the next write must
         * copy it again instead of adding to it.
         */
        public Builder clearStatus() {
            status_ = Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x02000000);
            onChanged();
            return this;
        }

        /**
         * This is a read-only view over raw numbers, including unrecognized ones.
         */
        @java.lang.Override
        public List<Integer>
        getStatusValueList() {
            return Collections.unmodifiableList(status_);
        }

        @java.lang.Override
        public int getStatusValue(int index) {
            return status_.get(index);
        }

        /**
         * Any int is accepted, with no range check, so numbers unknown to Status are kept as they
         * are. getStatus reports them as UNRECOGNIZED, while getStatusValue returns the raw
         * number. The index must lie in [0, count), or the list throws IndexOutOfBoundsException.
         */
        public Builder setStatusValue(
                int index, int value) {
            ensureStatusIsMutable();
            status_.set(index, value);
            onChanged();
            return this;
        }

        public Builder addStatusValue(int value) {
            ensureStatusIsMutable();
            status_.add(value);
            onChanged();
            return this;
        }

        public Builder addAllStatusValue(
                Iterable<Integer> values) {
            ensureStatusIsMutable();
            for (int value : values) {
                status_.add(value);
            }
            onChanged();
            return this;
        }

        private List<Integer> siteStatus_ = Collections.emptyList();
        /**
         * Same copy-on-write rule as status, using bit 0x04000000.
         */
        private void ensureSiteStatusIsMutable() {
            if ((bitField0_ & 0x04000000) != 0x04000000) {
                siteStatus_ = new ArrayList<Integer>(siteStatus_);
                bitField0_ |= 0x04000000;
            }
        }

        @java.lang.Override
        public List<Status> getSiteStatusList() {
            return new Internal.ListAdapter<Integer, Status>(siteStatus_, siteStatus_converter_);
        }

        @java.lang.Override
        public int getSiteStatusCount() {
            return siteStatus_.size();
        }

        @java.lang.Override
        public Status getSiteStatus(int index) {
            return siteStatus_converter_.convert(siteStatus_.get(index));
        }

        public Builder setSiteStatus(
                int index, Status value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureSiteStatusIsMutable();
            siteStatus_.set(index, value.getNumber());
            onChanged();
            return this;
        }

        public Builder addSiteStatus(Status value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureSiteStatusIsMutable();
            siteStatus_.add(value.getNumber());
            onChanged();
            return this;
        }

        public Builder addAllSiteStatus(
                Iterable<? extends Status> values) {
            ensureSiteStatusIsMutable();
            for (Status value : values) {
                siteStatus_.add(value.getNumber());
            }
            onChanged();
            return this;
        }

        /**
         * Clearing drops the private copy and its bit, so the next write copies the shared empty
         * list again.
         */
        public Builder clearSiteStatus() {
            siteStatus_ = Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x04000000);
            onChanged();
            return this;
        }

        @java.lang.Override
        public List<Integer>
        getSiteStatusValueList() {
            return Collections.unmodifiableList(siteStatus_);
        }

        @java.lang.Override
        public int getSiteStatusValue(int index) {
            return siteStatus_.get(index);
        }

        public Builder setSiteStatusValue(
                int index, int value) {
            ensureSiteStatusIsMutable();
            siteStatus_.set(index, value);
            onChanged();
            return this;
        }

        public Builder addSiteStatusValue(int value) {
            ensureSiteStatusIsMutable();
            siteStatus_.add(value);
            onChanged();
            return this;
        }

        public Builder addAllSiteStatusValue(
                Iterable<Integer> values) {
            ensureSiteStatusIsMutable();
            for (int value : values) {
                siteStatus_.add(value);
            }
            onChanged();
            return this;
        }

        // Repeated message fields live in the plain list until a field builder takes them over.
        private List<AccessPoint> accessPoint_ =
                Collections.emptyList();
        /**
         * Copy-on-write for access points, using bit 0x08000000. The bit is only set once the list
         * is a private ArrayList.
         */
        private void ensureAccessPointIsMutable() {
            if ((bitField0_ & 0x08000000) != 0x08000000) {
                accessPoint_ = new ArrayList<AccessPoint>(accessPoint_);
                bitField0_ |= 0x08000000;
            }
        }

        private RepeatedFieldBuilderV3<
                AccessPoint, AccessPoint.Builder, AccessPointOrBuilder> accessPointBuilder_;

        @java.lang.Override
        public List<AccessPoint> getAccessPointList() {
            if (accessPointBuilder_ == null) {
                return Collections.unmodifiableList(accessPoint_);
            } else {
                return accessPointBuilder_.getMessageList();
            }
        }

        @java.lang.Override
        public int getAccessPointCount() {
            if (accessPointBuilder_ == null) {
                return accessPoint_.size();
            } else {
                return accessPointBuilder_.getCount();
            }
        }

        @java.lang.Override
        public AccessPoint getAccessPoint(int index) {
            if (accessPointBuilder_ == null) {
                return accessPoint_.get(index);
            } else {
                return accessPointBuilder_.getMessage(index);
            }
        }

        public Builder setAccessPoint(
                int index, AccessPoint value) {
            if (accessPointBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureAccessPointIsMutable();
                accessPoint_.set(index, value);
                onChanged();
            } else {
                accessPointBuilder_.setMessage(index, value);
            }
            return this;
        }

        public Builder setAccessPoint(
                int index, AccessPoint.Builder builderForValue) {
            if (accessPointBuilder_ == null) {
                ensureAccessPointIsMutable();
                accessPoint_.set(index, builderForValue.build());
                onChanged();
            } else {
                accessPointBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        public Builder addAccessPoint(AccessPoint value) {
            if (accessPointBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureAccessPointIsMutable();
                accessPoint_.add(value);
                onChanged();
            } else {
                accessPointBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * The index may equal the count, which appends the element at the end.
         */
        public Builder addAccessPoint(
                int index, AccessPoint value) {
            if (accessPointBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureAccessPointIsMutable();
                accessPoint_.add(index, value);
                onChanged();
            } else {
                accessPointBuilder_.addMessage(index, value);
            }
            return this;
        }

        public Builder addAccessPoint(
                AccessPoint.Builder builderForValue) {
            if (accessPointBuilder_ == null) {
                ensureAccessPointIsMutable();
                accessPoint_.add(builderForValue.build());
                onChanged();
            } else {
                accessPointBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        public Builder addAccessPoint(
                int index, AccessPoint.Builder builderForValue) {
            if (accessPointBuilder_ == null) {
                ensureAccessPointIsMutable();
                accessPoint_.add(index, builderForValue.build());
                onChanged();
            } else {
                accessPointBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * The list helper rejects null elements with NullPointerException instead of storing them.
         */
        public Builder addAllAccessPoint(
                Iterable<? extends AccessPoint> values) {
            if (accessPointBuilder_ == null) {
                ensureAccessPointIsMutable();
                AbstractMessageLite.Builder.addAll(
                        values, accessPoint_);
                onChanged();
            } else {
                accessPointBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * In builder mode the builder is emptied and kept, unlike the single-field clears, so the
         * field stays in builder mode.
         */
        public Builder clearAccessPoint() {
            if (accessPointBuilder_ == null) {
                accessPoint_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x08000000);
                onChanged();
            } else {
                accessPointBuilder_.clear();
            }
            return this;
        }

        /**
         * The index must lie in [0, count), or an IndexOutOfBoundsException is thrown.
         */
        public Builder removeAccessPoint(int index) {
            if (accessPointBuilder_ == null) {
                ensureAccessPointIsMutable();
                accessPoint_.remove(index);
                onChanged();
            } else {
                accessPointBuilder_.remove(index);
            }
            return this;
        }

        /**
         * This moves the field into builder mode for good, even if the caller only wanted to read.
         */
        public AccessPoint.Builder getAccessPointBuilder(
                int index) {
            return getAccessPointFieldBuilder().getBuilder(index);
        }

        @java.lang.Override
        public AccessPointOrBuilder getAccessPointOrBuilder(
                int index) {
            if (accessPointBuilder_ == null) {
                return accessPoint_.get(index);  } else {
                return accessPointBuilder_.getMessageOrBuilder(index);
            }
        }

        @java.lang.Override
        public List<? extends AccessPointOrBuilder>
        getAccessPointOrBuilderList() {
            if (accessPointBuilder_ != null) {
                return accessPointBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(accessPoint_);
            }
        }

        /**
         * This appends a default AccessPoint and returns the builder that edits it in place.
         */
        public AccessPoint.Builder addAccessPointBuilder() {
            return getAccessPointFieldBuilder().addBuilder(
                    AccessPoint.getDefaultInstance());
        }

        public AccessPoint.Builder addAccessPointBuilder(
                int index) {
            return getAccessPointFieldBuilder().addBuilder(
                    index, AccessPoint.getDefaultInstance());
        }

        public List<AccessPoint.Builder>
        getAccessPointBuilderList() {
            return getAccessPointFieldBuilder().getBuilderList();
        }
        /**
         * The first call hands the plain list to the repeated field builder and nulls
         * accessPoint_, so from then on the builder is the only owner. Every accessor checks
         * accessPointBuilder_ first, because reading accessPoint_ after this point would hit null.
         * The mutable bit is passed so the builder knows whether it may change the list in place
         * or must copy it first.
         */
        private RepeatedFieldBuilderV3<
                AccessPoint, AccessPoint.Builder, AccessPointOrBuilder>
        getAccessPointFieldBuilder() {
            if (accessPointBuilder_ == null) {
                accessPointBuilder_ = new RepeatedFieldBuilderV3<
                        AccessPoint, AccessPoint.Builder, AccessPointOrBuilder>(
                        accessPoint_,
                        ((bitField0_ & 0x08000000) == 0x08000000),
                        getParentForChildren(),
                        isClean());
                // Leaving the old list here as well would give two owners that could drift apart.
                accessPoint_ = null;
            }
            return accessPointBuilder_;
        }

        private List<AlarmInput> alarm_ =
                Collections.emptyList();
        /**
         * Copy-on-write for alarm inputs, using bit 0x10000000.
         */
        private void ensureAlarmIsMutable() {
            if ((bitField0_ & 0x10000000) != 0x10000000) {
                alarm_ = new ArrayList<AlarmInput>(alarm_);
                bitField0_ |= 0x10000000;
            }
        }

        private RepeatedFieldBuilderV3<
                AlarmInput, AlarmInput.Builder, AlarmInputOrBuilder> alarmBuilder_;

        @java.lang.Override
        public List<AlarmInput> getAlarmList() {
            if (alarmBuilder_ == null) {
                return Collections.unmodifiableList(alarm_);
            } else {
                return alarmBuilder_.getMessageList();
            }
        }

        @java.lang.Override
        public int getAlarmCount() {
            if (alarmBuilder_ == null) {
                return alarm_.size();
            } else {
                return alarmBuilder_.getCount();
            }
        }

        @java.lang.Override
        public AlarmInput getAlarm(int index) {
            if (alarmBuilder_ == null) {
                return alarm_.get(index);
            } else {
                return alarmBuilder_.getMessage(index);
            }
        }

        public Builder setAlarm(
                int index, AlarmInput value) {
            if (alarmBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureAlarmIsMutable();
                alarm_.set(index, value);
                onChanged();
            } else {
                alarmBuilder_.setMessage(index, value);
            }
            return this;
        }

        public Builder setAlarm(
                int index, AlarmInput.Builder builderForValue) {
            if (alarmBuilder_ == null) {
                ensureAlarmIsMutable();
                alarm_.set(index, builderForValue.build());
                onChanged();
            } else {
                alarmBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        public Builder addAlarm(AlarmInput value) {
            if (alarmBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureAlarmIsMutable();
                alarm_.add(value);
                onChanged();
            } else {
                alarmBuilder_.addMessage(value);
            }
            return this;
        }

        public Builder addAlarm(
                int index, AlarmInput value) {
            if (alarmBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureAlarmIsMutable();
                alarm_.add(index, value);
                onChanged();
            } else {
                alarmBuilder_.addMessage(index, value);
            }
            return this;
        }

        public Builder addAlarm(
                AlarmInput.Builder builderForValue) {
            if (alarmBuilder_ == null) {
                ensureAlarmIsMutable();
                alarm_.add(builderForValue.build());
                onChanged();
            } else {
                alarmBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        public Builder addAlarm(
                int index, AlarmInput.Builder builderForValue) {
            if (alarmBuilder_ == null) {
                ensureAlarmIsMutable();
                alarm_.add(index, builderForValue.build());
                onChanged();
            } else {
                alarmBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * The list helper rejects null elements with NullPointerException instead of storing them.
         */
        public Builder addAllAlarm(
                Iterable<? extends AlarmInput> values) {
            if (alarmBuilder_ == null) {
                ensureAlarmIsMutable();
                AbstractMessageLite.Builder.addAll(
                        values, alarm_);
                onChanged();
            } else {
                alarmBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * In builder mode the builder is emptied but kept, so later calls still go through it.
         */
        public Builder clearAlarm() {
            if (alarmBuilder_ == null) {
                alarm_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x10000000);
                onChanged();
            } else {
                alarmBuilder_.clear();
            }
            return this;
        }

        /**
         * The index must lie in [0, count), or an IndexOutOfBoundsException is thrown.
         */
        public Builder removeAlarm(int index) {
            if (alarmBuilder_ == null) {
                ensureAlarmIsMutable();
                alarm_.remove(index);
                onChanged();
            } else {
                alarmBuilder_.remove(index);
            }
            return this;
        }

        /**
         * This switches alarms into builder mode for good, and alarm_ becomes null afterwards.
         */
        public AlarmInput.Builder getAlarmBuilder(
                int index) {
            return getAlarmFieldBuilder().getBuilder(index);
        }

        @java.lang.Override
        public AlarmInputOrBuilder getAlarmOrBuilder(
                int index) {
            if (alarmBuilder_ == null) {
                return alarm_.get(index);  } else {
                return alarmBuilder_.getMessageOrBuilder(index);
            }
        }

        @java.lang.Override
        public List<? extends AlarmInputOrBuilder>
        getAlarmOrBuilderList() {
            if (alarmBuilder_ != null) {
                return alarmBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(alarm_);
            }
        }

        /**
         * This appends a default AlarmInput and returns the builder bound to it.
         */
        public AlarmInput.Builder addAlarmBuilder() {
            return getAlarmFieldBuilder().addBuilder(
                    AlarmInput.getDefaultInstance());
        }

        public AlarmInput.Builder addAlarmBuilder(
                int index) {
            return getAlarmFieldBuilder().addBuilder(
                    index, AlarmInput.getDefaultInstance());
        }

    }

}
