/*
 * Holds one device record as an immutable proto3 message, converts it to and from the protobuf
 * wire format, and provides a nested Builder for creating and changing records. Parsing goes
 * through PARSER into the stream constructor, which reads tags until tag 0, fills fields and then
 * seals every list it allocated as unmodifiable. writeTo calls getSerializedSize first, because
 * that pass stores the byte lengths of the three packed enum lists whose length prefixes writeTo
 * emits. Strings are cached as either String or ByteString, wrapper fields use null for absent,
 * and enum fields keep raw numbers, so values unknown to the four nested enums survive a round
 * trip. The Builder copies a list on first write, shares its lists with the message in
 * buildPartial, and switches a field to a field builder once a nested builder is requested.
 */
package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.BoolValue;
import com.google.protobuf.BoolValueOrBuilder;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Int32Value;
import com.google.protobuf.Int32ValueOrBuilder;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.StringValue;
import com.google.protobuf.StringValueOrBuilder;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fields are assigned only in the constructors, in Builder.buildPartial and by the lazy
 * String/ByteString caching, which changes the form of a value but not the value itself. This is
 * why serialized size and hash code can be computed once and stored.
 */
public final class Device extends GeneratedMessageV3 implements DeviceOrBuilder {

    /**
     * buildPartial sets this to zero, and no getter in this class reads it.
     */
    private int bitField0_;
    public static final int ID_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString for field 1. The stream constructor stores a String,
     * getIdBytes swaps in the UTF-8 bytes and getId swaps back, so whichever form was last
     * requested stays cached. volatile makes a swapped reference visible to other threads, and
     * both forms carry the same text, so two threads racing here only repeat a conversion.
     */
    private volatile Object id_;
    /**
     * Returns a cached String at once. For a ByteString it decodes UTF-8 once and stores the
     * result, so later calls take the first branch without decoding again.
     */
    @Override
    public String getId() {
        Object ref = id_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            id_ = s;
            return s;
        }
    }
    /**
     * Mirror of getId: it encodes a String to UTF-8 once and caches the ByteString. writeTo and
     * getSerializedSize call this to test for the empty default, so after serialization id_
     * usually holds bytes.
     */
    @Override
    public ByteString
            getIdBytes() {
        Object ref = id_;
        if (ref instanceof String) {
            ByteString b = 
                    ByteString.copyFromUtf8((String) ref);
            id_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Wire tag for this field is 18, that is (2 << 3) | 2, where 2 is the length-delimited wire
     * type. The constructor's switch matches on that value.
     */
    public static final int IP_FIELD_NUMBER = 2;
    /**
     * Field 2 in the same String-or-ByteString form as id_. It is written only when non-empty, so
     * an empty ip and an absent ip parse alike.
     */
    private volatile Object ip_;
    /**
     * Same decode-and-cache path as getId. A caller never sees a ByteString from this method, only
     * from getIpBytes.
     */
    @Override
    public String getIp() {
        Object ref = ip_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            ip_ = s;
            return s;
        }
    }
    /**
     * Same encode-and-cache path as getIdBytes. After this call ip_ holds bytes until getIp is
     * called again.
     */
    @Override
    public ByteString
            getIpBytes() {
        Object ref = ip_;
        if (ref instanceof String) {
            ByteString b = 
                    ByteString.copyFromUtf8((String) ref);
            ip_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 26 = (3 << 3) | 2.
     */
    public static final int NAME_FIELD_NUMBER = 3;
    /**
     * Field 3, cached as String or ByteString. Writing skips it when its UTF-8 form is empty.
     */
    private volatile Object name_;
    /**
     * Decodes once from bytes, then returns the cached String on every later call.
     */
    @Override
    public String getName() {
        Object ref = name_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            name_ = s;
            return s;
        }
    }
    /**
     * Encodes once to UTF-8 and caches the result. The emptiness tests in writeTo and
     * getSerializedSize go through this method.
     */
    @Override
    public ByteString
            getNameBytes() {
        Object ref = name_;
        if (ref instanceof String) {
            ByteString b = 
                    ByteString.copyFromUtf8((String) ref);
            name_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 34 = (4 << 3) | 2.
     */
    public static final int DATE_ADDED_FIELD_NUMBER = 4;
    /**
     * Field 4, stored as text in the same dual form as the other string fields. Nothing in this
     * class parses or checks its content.
     */
    private volatile Object dateAdded_;
    /**
     * Lazy UTF-8 decode with caching, as in getId.
     */
    @Override
    public String getDateAdded() {
        Object ref = dateAdded_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            dateAdded_ = s;
            return s;
        }
    }
    /**
     * Lazy UTF-8 encode with caching, as in getIdBytes.
     */
    @Override
    public ByteString
            getDateAddedBytes() {
        Object ref = dateAdded_;
        if (ref instanceof String) {
            ByteString b = 
                    ByteString.copyFromUtf8((String) ref);
            dateAdded_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 42 = (5 << 3) | 2.
     */
    public static final int MAC_FIELD_NUMBER = 5;
    /**
     * Field 5 in dual String/ByteString form. Its text is kept exactly as read; this class does
     * not normalize it.
     */
    private volatile Object mac_;
    /**
     * Lazy decode with caching.
     */
    @Override
    public String getMac() {
        Object ref = mac_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            mac_ = s;
            return s;
        }
    }
    /**
     * Lazy encode with caching, used for the emptiness test during serialization.
     */
    @Override
    public ByteString
            getMacBytes() {
        Object ref = mac_;
        if (ref instanceof String) {
            ByteString b = 
                    ByteString.copyFromUtf8((String) ref);
            mac_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 50 = (6 << 3) | 2.
     */
    public static final int MODEL_FIELD_NUMBER = 6;
    /**
     * Field 6 in dual form. The empty string is the default and is never written.
     */
    private volatile Object model_;
    /**
     * Lazy decode with caching.
     */
    @Override
    public String getModel() {
        Object ref = model_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            model_ = s;
            return s;
        }
    }
    /**
     * Lazy encode with caching.
     */
    @Override
    public ByteString
            getModelBytes() {
        Object ref = model_;
        if (ref instanceof String) {
            ByteString b = 
                    ByteString.copyFromUtf8((String) ref);
            model_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 58 = (7 << 3) | 2.
     */
    public static final int SERIAL_FIELD_NUMBER = 7;
    /**
     * Field 7 in dual form, with the same caching rules as id_.
     */
    private volatile Object serial_;
    /**
     * Lazy decode with caching.
     */
    @Override
    public String getSerial() {
        Object ref = serial_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            serial_ = s;
            return s;
        }
    }
    /**
     * Lazy encode with caching.
     */
    @Override
    public ByteString
            getSerialBytes() {
        Object ref = serial_;
        if (ref instanceof String) {
            ByteString b = 
                    ByteString.copyFromUtf8((String) ref);
            serial_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 66 = (8 << 3) | 2.
     */
    public static final int SITE_DEVICE_ID_FIELD_NUMBER = 8;
    /**
     * Field 8 in dual form. It is separate from id_ (field 1), and each has its own tag and cache.
     */
    private volatile Object siteDeviceId_;
    /**
     * Lazy decode with caching.
     */
    @Override
    public String getSiteDeviceId() {
        Object ref = siteDeviceId_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            siteDeviceId_ = s;
            return s;
        }
    }
    /**
     * Lazy encode with caching.
     */
    @Override
    public ByteString
            getSiteDeviceIdBytes() {
        Object ref = siteDeviceId_;
        if (ref instanceof String) {
            ByteString b = 
                    ByteString.copyFromUtf8((String) ref);
            siteDeviceId_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 74 = (9 << 3) | 2.
     */
    public static final int SITE_ID_FIELD_NUMBER = 9;
    /**
     * Field 9 in dual form.
     */
    private volatile Object siteId_;
    /**
     * Lazy decode with caching.
     */
    @Override
    public String getSiteId() {
        Object ref = siteId_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            siteId_ = s;
            return s;
        }
    }
    /**
     * Lazy encode with caching.
     */
    @Override
    public ByteString
            getSiteIdBytes() {
        Object ref = siteId_;
        if (ref instanceof String) {
            ByteString b = 
                    ByteString.copyFromUtf8((String) ref);
            siteId_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 80 = (10 << 3) | 0, a varint.
     */
    public static final int LOCALLY_DISCOVERED_FIELD_NUMBER = 10;
    /**
     * Field 10. False is the proto3 default and is never written, so a false value and an absent
     * one parse alike.
     */
    private boolean locallyDiscovered_;
    @Override
    public boolean getLocallyDiscovered() {
        return locallyDiscovered_;
    }

    /**
     * Tag 90 = (11 << 3) | 2. Each element is one length-delimited DataSource.
     */
    public static final int SOURCE_FIELD_NUMBER = 11;
    /**
     * After parsing or buildPartial this is either an unmodifiable list or the shared empty list,
     * so the getters below hand it out directly and callers cannot add to it.
     */
    private List<DataSource> source_;
    /**
     * Returns the stored list itself; elements keep the order in which they were read or added.
     */
    @Override
    public List<DataSource> getSourceList() {
        return source_;
    }
    /**
     * The same list can serve as an OrBuilder list because the declared return type only compiles
     * when DataSource implements DataSourceOrBuilder.
     */
    @Override
    public List<? extends DataSourceOrBuilder> 
            getSourceOrBuilderList() {
        return source_;
    }
    /**
     * Size of the stored list; 0 when no element was parsed or added.
     */
    @Override
    public int getSourceCount() {
        return source_.size();
    }
    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to getSourceCount() - 1, as List.get
     * does.
     */
    @Override
    public DataSource getSource(int index) {
        return source_.get(index);
    }
    /**
     * Returns the same element as getSource, typed as its OrBuilder interface.
     */
    @Override
    public DataSourceOrBuilder getSourceOrBuilder(
            int index) {
        return source_.get(index);
    }

    /**
     * State of a device
     *
     */
    public enum State implements ProtocolMessageEnum {
        /**
         * <pre>
         * Unknown device state
         * </pre>
         *
         * <code>UNKNOWN_STATE = 0;</code>
         */
        UNKNOWN_STATE(0),
        /**
         * <pre>
         * Device is online
         * </pre>
         *
         * <code>ONLINE = 1;</code>
         */
        ONLINE(1),
        /**
         * <pre>
         * Device is offline
         * </pre>
         *
         * <code>OFFLINE = 2;</code>
         */
        OFFLINE(2),
        /**
         * Stands for any wire number not listed above. forNumber never returns it and getNumber
         * refuses it, so it can be read out of a message but cannot be set through setState.
         */
        UNRECOGNIZED(-1),
        ;

        /**
         * <pre>
         * Unknown device state
         * </pre>
         *
         * <code>UNKNOWN_STATE = 0;</code>
         */
        public static final int UNKNOWN_STATE_VALUE = 0;
        /**
         * <pre>
         * Device is online
         * </pre>
         *
         * <code>ONLINE = 1;</code>
         */
        public static final int ONLINE_VALUE = 1;
        /**
         * <pre>
         * Device is offline
         * </pre>
         *
         * <code>OFFLINE = 2;</code>
         */
        public static final int OFFLINE_VALUE = 2;


        /**
         * Returns the number given to the constructor. UNRECOGNIZED has no wire number of its own,
         * so asking for one throws instead of letting -1 reach the wire.
         */
        public final int getNumber() {
            if (this == UNRECOGNIZED) {
                throw new IllegalArgumentException(
                        "Can't get the number of an unknown enum value.");
            }
            return value;
        }

        /**
         * @param value The numeric wire value of the corresponding enum entry.
         * @return The enum associated with the given numeric wire value.
         * @deprecated Use {@link #forNumber(int)} instead.
         */
        @Deprecated
        public static State valueOf(int value) {
            // Same result as forNumber: 2 gives OFFLINE and 5 gives null, not UNRECOGNIZED. The
            // message getters turn that null into UNRECOGNIZED.
            return forNumber(value);
        }

        /**
         * @param value The numeric wire value of the corresponding enum entry.
         * @return The enum associated with the given numeric wire value.
         */
        public static State forNumber(int value) {
            // Anything other than 0, 1 or 2, including negative numbers, falls to the default
            // branch and yields null.
            switch (value) {
                case 0: return UNKNOWN_STATE;
                case 1: return ONLINE;
                case 2: return OFFLINE;
                default: return null;
            }
        }

        /**
         * Exposes the lookup below to protobuf runtime code that maps wire numbers to constants.
         */
        public static Internal.EnumLiteMap<State>
        internalGetValueMap() {
            return internalValueMap;
        }
        /**
         * Delegates to forNumber, so an unknown number gives null here as well.
         */
        private static final Internal.EnumLiteMap<
                State> internalValueMap =
                new Internal.EnumLiteMap<State>() {
                    public State findValueByNumber(int number) {
                        return State.forNumber(number);
                    }
                };

        /**
         * Indexes the descriptor's value list by ordinal, which relies on the constants above
         * being declared in the same order as the values in the descriptor.
         */
        public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
            return getDescriptor().getValues().get(ordinal());
        }
        public final Descriptors.EnumDescriptor
        getDescriptorForType() {
            return getDescriptor();
        }
        /**
         * Index 0 of Device's enum types; Type, Status and InitializationStatusReason use 1, 2 and
         * 3. The nested enum order in the descriptor must match these indices.
         */
        public static final Descriptors.EnumDescriptor
        getDescriptor() {
            return Device.getDescriptor().getEnumTypes().get(0);
        }

        /**
         * values() returns a new array on every call, so it is cached once here for valueOf(desc).
         */
        private static final State[] VALUES = values();

        /**
         * Looks up a constant from a runtime descriptor instead of from a number.
         */
        public static State valueOf(
                Descriptors.EnumValueDescriptor desc) {
            // Compares descriptor types by identity, so a value from any other enum type is
            // rejected.
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            // An index of -1 marks a value with no declared constant and maps to UNRECOGNIZED. Any
            // other index is used directly as the ordinal.
            if (desc.getIndex() == -1) {
                return UNRECOGNIZED;
            }
            return VALUES[desc.getIndex()];
        }

        /**
         * Wire number of this constant, fixed at construction. It is read only through getNumber.
         */
        private final int value;

        private State(int value) {
            this.value = value;
        }
    }

    /**
     * Type of device
     *
     */
    public enum Type implements ProtocolMessageEnum {
        /**
         * <pre>
         * Unknown device type
         * </pre>
         *
         * <code>UNKNOWN = 0;</code>
         */
        UNKNOWN(0),
        /**
         * <pre>
         * Device is an ACC
         * </pre>
         *
         * <code>ACC = 1;</code>
         */
        ACC(1),
        /**
         * <pre>
         * Device is an All-In-One
         * </pre>
         *
         * <code>ALL_IN_ONE = 2;</code>
         */
        ALL_IN_ONE(2),
        /**
         * <pre>
         * Device is a Camera
         * </pre>
         *
         * <code>CAMERA = 3;</code>
         */
        CAMERA(3),
        /**
         * <pre>
         * Device is a Core
         * </pre>
         *
         * <code>CORE = 4;</code>
         */
        CORE(4),
        /**
         * <pre>
         * Device is a Decoder
         * </pre>
         *
         * <code>DECODER = 5;</code>
         */
        DECODER(5),
        /**
         * <pre>
         * Device is an Encoder
         * </pre>
         *
         * <code>ENCODER = 6;</code>
         */
        ENCODER(6),
        /**
         * <pre>
         * Device is External
         * </pre>
         *
         * <code>EXTERNAL = 7;</code>
         */
        EXTERNAL(7),
        /**
         * <pre>
         * Device is a Generic Device
         * </pre>
         *
         * <code>GENERIC = 8;</code>
         */
        GENERIC(8),
        /**
         * <pre>
         * Device is an Mg
         * </pre>
         *
         * <code>MG = 9;</code>
         */
        MG(9),
        /**
         * <pre>
         * Device is a Monitor
         * </pre>
         *
         * <code>MONITOR = 10;</code>
         */
        MONITOR(10),
        /**
         * <pre>
         * Device is a Recorder
         * </pre>
         *
         * <code>RECORDER = 11;</code>
         */
        RECORDER(11),
        /**
         * <pre>
         * Device is a UI.
         * </pre>
         *
         * <code>UI = 12;</code>
         */
        UI(12),
        /**
         * <pre>
         * Device is an Analytic Server
         * </pre>
         *
         * <code>ANALYTIC_SERVER = 13;</code>
         */
        ANALYTIC_SERVER(13),
        /**
         * <pre>
         * Device is an Access Controller
         * </pre>
         *
         * <code>ACCESS_CONTROLLER = 14;</code>
         */
        ACCESS_CONTROLLER(14),
        /**
         * <pre>
         * Device is a Database
         * </pre>
         *
         * <code>DATABASE = 15;</code>
         */
        DATABASE(15),
        /**
         * Marker for numbers outside 0 to 15. Like State.UNRECOGNIZED, it can be read from a
         * message but getNumber refuses it.
         */
        UNRECOGNIZED(-1),
        ;

        /**
         * <pre>
         * Unknown device type
         * </pre>
         *
         * <code>UNKNOWN = 0;</code>
         */
        public static final int UNKNOWN_VALUE = 0;
        /**
         * <pre>
         * Device is an ACC
         * </pre>
         *
         * <code>ACC = 1;</code>
         */
        public static final int ACC_VALUE = 1;
        /**
         * <pre>
         * Device is an All-In-One
         * </pre>
         *
         * <code>ALL_IN_ONE = 2;</code>
         */
        public static final int ALL_IN_ONE_VALUE = 2;
        /**
         * <pre>
         * Device is a Camera
         * </pre>
         *
         * <code>CAMERA = 3;</code>
         */
        public static final int CAMERA_VALUE = 3;
        /**
         * <pre>
         * Device is a Core
         * </pre>
         *
         * <code>CORE = 4;</code>
         */
        public static final int CORE_VALUE = 4;
        /**
         * <pre>
         * Device is a Decoder
         * </pre>
         *
         * <code>DECODER = 5;</code>
         */
        public static final int DECODER_VALUE = 5;
        /**
         * <pre>
         * Device is an Encoder
         * </pre>
         *
         * <code>ENCODER = 6;</code>
         */
        public static final int ENCODER_VALUE = 6;
        /**
         * <pre>
         * Device is External
         * </pre>
         *
         * <code>EXTERNAL = 7;</code>
         */
        public static final int EXTERNAL_VALUE = 7;
        /**
         * <pre>
         * Device is a Generic Device
         * </pre>
         *
         * <code>GENERIC = 8;</code>
         */
        public static final int GENERIC_VALUE = 8;
        /**
         * <pre>
         * Device is an Mg
         * </pre>
         *
         * <code>MG = 9;</code>
         */
        public static final int MG_VALUE = 9;
        /**
         * <pre>
         * Device is a Monitor
         * </pre>
         *
         * <code>MONITOR = 10;</code>
         */
        public static final int MONITOR_VALUE = 10;
        /**
         * <pre>
         * Device is a Recorder
         * </pre>
         *
         * <code>RECORDER = 11;</code>
         */
        public static final int RECORDER_VALUE = 11;
        /**
         * <pre>
         * Device is a UI.
         * </pre>
         *
         * <code>UI = 12;</code>
         */
        public static final int UI_VALUE = 12;
        /**
         * <pre>
         * Device is an Analytic Server
         * </pre>
         *
         * <code>ANALYTIC_SERVER = 13;</code>
         */
        public static final int ANALYTIC_SERVER_VALUE = 13;
        /**
         * <pre>
         * Device is an Access Controller
         * </pre>
         *
         * <code>ACCESS_CONTROLLER = 14;</code>
         */
        public static final int ACCESS_CONTROLLER_VALUE = 14;
        /**
         * <pre>
         * Device is a Database
         * </pre>
         *
         * <code>DATABASE = 15;</code>
         */
        public static final int DATABASE_VALUE = 15;


        /**
         * Returns the constant's wire number. It throws for UNRECOGNIZED so that setType cannot
         * emit a made-up number.
         */
        public final int getNumber() {
            if (this == UNRECOGNIZED) {
                throw new IllegalArgumentException(
                        "Can't get the number of an unknown enum value.");
            }
            return value;
        }

        /**
         * @param value The numeric wire value of the corresponding enum entry.
         * @return The enum associated with the given numeric wire value.
         * @deprecated Use {@link #forNumber(int)} instead.
         */
        @Deprecated
        public static Type valueOf(int value) {
            // Kept for callers of the old name; it behaves exactly like forNumber, including
            // returning null for unknown numbers.
            return forNumber(value);
        }

        /**
         * @param value The numeric wire value of the corresponding enum entry.
         * @return The enum associated with the given numeric wire value.
         */
        public static Type forNumber(int value) {
            // Covers 0 through 15 in order, so for every listed constant the number equals the
            // ordinal. 16 or -3 fall to the default branch and give null.
            switch (value) {
                case 0: return UNKNOWN;
                case 1: return ACC;
                case 2: return ALL_IN_ONE;
                case 3: return CAMERA;
                case 4: return CORE;
                case 5: return DECODER;
                case 6: return ENCODER;
                case 7: return EXTERNAL;
                case 8: return GENERIC;
                case 9: return MG;
                case 10: return MONITOR;
                case 11: return RECORDER;
                case 12: return UI;
                case 13: return ANALYTIC_SERVER;
                case 14: return ACCESS_CONTROLLER;
                case 15: return DATABASE;
                default: return null;
            }
        }

        /**
         * Exposes the lookup below to protobuf runtime code.
         */
        public static Internal.EnumLiteMap<Type>
        internalGetValueMap() {
            return internalValueMap;
        }
        /**
         * Number-to-constant adapter that delegates to forNumber.
         */
        private static final Internal.EnumLiteMap<
                Type> internalValueMap =
                new Internal.EnumLiteMap<Type>() {
                    public Type findValueByNumber(int number) {
                        return Type.forNumber(number);
                    }
                };

        /**
         * Uses ordinal() as the index into the descriptor's values, so declaration order must
         * match the descriptor.
         */
        public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
            return getDescriptor().getValues().get(ordinal());
        }
        public final Descriptors.EnumDescriptor
        getDescriptorForType() {
            return getDescriptor();
        }
        public static final Descriptors.EnumDescriptor
        getDescriptor() {
            // Index 1 among Device's nested enum types, right after State.
            return Device.getDescriptor().getEnumTypes().get(1);
        }

        /**
         * Cached constants so that valueOf(desc) avoids cloning the array on every call.
         */
        private static final Type[] VALUES = values();

        /**
         * Maps a runtime descriptor back to a constant.
         */
        public static Type valueOf(
                Descriptors.EnumValueDescriptor desc) {
            // Refuses a descriptor that belongs to any other enum type.
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            // An index of -1 means the descriptor has no declared constant; it is reported as
            // UNRECOGNIZED rather than used as an array index.
            if (desc.getIndex() == -1) {
                return UNRECOGNIZED;
            }
            return VALUES[desc.getIndex()];
        }

        /**
         * Wire number of the constant, returned by getNumber.
         */
        private final int value;

        private Type(int value) {
            this.value = value;
        }
    }

    /**
     * Used only by the repeated fields status (25) and site_status (26). There each entry is
     * stored as its raw number and converted to a constant on read.
     */
    public enum Status
            implements ProtocolMessageEnum {
        UNKNOWN_STATUS(0),
        UNAUTHENTICATED(1),
        INITIALIZING(2),
        ID_INCONSISTENT(3),
        NSM_MANAGER(4),
        NSM_MEMBER(5),
        IP_INCONSISTENT(6),
        AUTH_EXPIRED(7),
        USER_REQUIRED(8),
        FAILED_TO_INITIALIZE(9),
        /**
         * Returned by the list converters for any stored number without a constant, so a typed
         * status list never holds null.
         */
        UNRECOGNIZED(-1),
        ;

        /**
         * Plain int copies of the wire numbers, usable in switch statements over getStatusValue
         * results.
         */
        public static final int UNKNOWN_STATUS_VALUE = 0;
        public static final int UNAUTHENTICATED_VALUE = 1;
        public static final int INITIALIZING_VALUE = 2;
        public static final int ID_INCONSISTENT_VALUE = 3;
        public static final int NSM_MANAGER_VALUE = 4;
        public static final int NSM_MEMBER_VALUE = 5;
        public static final int IP_INCONSISTENT_VALUE = 6;
        public static final int AUTH_EXPIRED_VALUE = 7;
        public static final int USER_REQUIRED_VALUE = 8;
        public static final int FAILED_TO_INITIALIZE_VALUE = 9;


        /**
         * Throws for UNRECOGNIZED, which is why addStatus(UNRECOGNIZED) fails while addStatusValue
         * accepts any int.
         */
        public final int getNumber() {
            if (this == UNRECOGNIZED) {
                throw new java.lang.IllegalArgumentException(
                        "Can't get the number of an unknown enum value.");
            }
            return value;
        }

        /**
         * @deprecated Use {@link #forNumber(int)} instead.
         */
        @Deprecated
        public static Status valueOf(int value) {
            // Delegates to forNumber and keeps its null result for unknown numbers.
            return forNumber(value);
        }

        /**
         * Maps 0 to 9 to constants: 9 gives FAILED_TO_INITIALIZE and 10 gives null, which the list
         * converters turn into UNRECOGNIZED.
         */
        public static Status forNumber(int value) {
            switch (value) {
                case 0: return UNKNOWN_STATUS;
                case 1: return UNAUTHENTICATED;
                case 2: return INITIALIZING;
                case 3: return ID_INCONSISTENT;
                case 4: return NSM_MANAGER;
                case 5: return NSM_MEMBER;
                case 6: return IP_INCONSISTENT;
                case 7: return AUTH_EXPIRED;
                case 8: return USER_REQUIRED;
                case 9: return FAILED_TO_INITIALIZE;
                default: return null;
            }
        }

        /**
         * Exposes the number lookup to protobuf runtime code.
         */
        public static Internal.EnumLiteMap<Status>
                internalGetValueMap() {
            return internalValueMap;
        }
        /**
         * Delegates to forNumber.
         */
        private static final Internal.EnumLiteMap<
                Status> internalValueMap =
                    new Internal.EnumLiteMap<Status>() {
                        @Override
                        public Status findValueByNumber(int number) {
                            return Status.forNumber(number);
                        }
                    };

        /**
         * Descriptor value chosen by ordinal, so declaration order must follow the descriptor.
         */
        public final Descriptors.EnumValueDescriptor
                getValueDescriptor() {
            return getDescriptor().getValues().get(ordinal());
        }
        public final Descriptors.EnumDescriptor
                getDescriptorForType() {
            return getDescriptor();
        }
        public static final Descriptors.EnumDescriptor
                getDescriptor() {
            // Index 2 among Device's nested enum types.
            return Device.getDescriptor().getEnumTypes().get(2);
        }

        /**
         * Cached result of values() for descriptor lookups.
         */
        private static final Status[] VALUES = values();

        /**
         * Maps a runtime descriptor back to a Status.
         */
        public static Status valueOf(
                Descriptors.EnumValueDescriptor desc) {
            // Rejects descriptors of any other enum type.
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
            }
            // A descriptor without a declared constant maps to UNRECOGNIZED.
            if (desc.getIndex() == -1) {
                return UNRECOGNIZED;
            }
            return VALUES[desc.getIndex()];
        }

        /**
         * Wire number returned by getNumber.
         */
        private final int value;

        private Status(int value) {
            this.value = value;
        }
    }

    /**
     * Used only by the repeated field initialization_status_reason (34), stored as raw numbers
     * like Status.
     */
    public enum InitializationStatusReason
            implements ProtocolMessageEnum {
        UNKNOWN_REASON(0),
        CONNECT_FAILED(1),
        NO_RESPONSE(2),
        NOT_SUPPORTED(3),
        SERVER_OFFLINE(4),
        SOAP_FAULT(5),
        TIMED_OUT(6),
        /**
         * Returned by the list converter for any stored number outside 0 to 6.
         */
        UNRECOGNIZED(-1),
        ;

        /**
         * Plain int copies of the wire numbers, for comparison with
         * getInitializationStatusReasonValue results.
         */
        public static final int UNKNOWN_REASON_VALUE = 0;
        public static final int CONNECT_FAILED_VALUE = 1;
        public static final int NO_RESPONSE_VALUE = 2;
        public static final int NOT_SUPPORTED_VALUE = 3;
        public static final int SERVER_OFFLINE_VALUE = 4;
        public static final int SOAP_FAULT_VALUE = 5;
        public static final int TIMED_OUT_VALUE = 6;


        /**
         * Throws for UNRECOGNIZED, so addInitializationStatusReason cannot store a made-up number.
         */
        public final int getNumber() {
            if (this == UNRECOGNIZED) {
                throw new java.lang.IllegalArgumentException(
                        "Can't get the number of an unknown enum value.");
            }
            return value;
        }

        /**
         * @deprecated Use {@link #forNumber(int)} instead.
         */
        @Deprecated
        public static InitializationStatusReason valueOf(int value) {
            // Behaves like forNumber, returning null for unknown numbers.
            return forNumber(value);
        }

        /**
         * Maps 0 to 6 to constants: 6 gives TIMED_OUT and 7 gives null.
         */
        public static InitializationStatusReason forNumber(int value) {
            switch (value) {
                case 0: return UNKNOWN_REASON;
                case 1: return CONNECT_FAILED;
                case 2: return NO_RESPONSE;
                case 3: return NOT_SUPPORTED;
                case 4: return SERVER_OFFLINE;
                case 5: return SOAP_FAULT;
                case 6: return TIMED_OUT;
                default: return null;
            }
        }

        /**
         * Exposes the number lookup to protobuf runtime code.
         */
        public static Internal.EnumLiteMap<InitializationStatusReason>
                internalGetValueMap() {
            return internalValueMap;
        }
        /**
         * Delegates to forNumber.
         */
        private static final Internal.EnumLiteMap<
                InitializationStatusReason> internalValueMap =
                    new Internal.EnumLiteMap<InitializationStatusReason>() {
                        @Override
                        public InitializationStatusReason findValueByNumber(int number) {
                            return InitializationStatusReason.forNumber(number);
                        }
                    };

        /**
         * Descriptor value chosen by ordinal.
         */
        public final Descriptors.EnumValueDescriptor
                getValueDescriptor() {
            return getDescriptor().getValues().get(ordinal());
        }
        public final Descriptors.EnumDescriptor
                getDescriptorForType() {
            return getDescriptor();
        }
        public static final Descriptors.EnumDescriptor
                getDescriptor() {
            // Index 3, the last of Device's nested enum types.
            return Device.getDescriptor().getEnumTypes().get(3);
        }

        /**
         * Cached constants for valueOf(desc).
         */
        private static final InitializationStatusReason[] VALUES = values();

        /**
         * Maps a runtime descriptor back to a reason constant.
         */
        public static InitializationStatusReason valueOf(
                Descriptors.EnumValueDescriptor desc) {
            // Rejects descriptors of any other enum type.
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
            }
            // A descriptor without a declared constant maps to UNRECOGNIZED.
            if (desc.getIndex() == -1) {
                return UNRECOGNIZED;
            }
            return VALUES[desc.getIndex()];
        }

        /**
         * Wire number returned by getNumber.
         */
        private final int value;

        private InitializationStatusReason(int value) {
            this.value = value;
        }
    }

    /**
     * Tag 96 = (12 << 3) | 0, a varint.
     */
    public static final int STATE_FIELD_NUMBER = 12;
    /**
     * Raw number of field 12, kept as an int so numbers outside State survive parsing and
     * re-serialization unchanged. 0 is the default and is not written.
     */
    private int state_;
    /**
     * Returns the number exactly as parsed, including values State does not declare.
     */
    @Override
    public int getStateValue() {
        return state_;
    }
    /**
     * An unknown number such as 7 gives null from valueOf and UNRECOGNIZED here, while
     * getStateValue still returns 7.
     */
    @Override
    public State getState() {
        @SuppressWarnings("deprecation")
        State result = State.valueOf(state_);
        return result == null ? State.UNRECOGNIZED : result;
    }

    /**
     * Tag 104 = (13 << 3) | 0.
     */
    public static final int TYPE_FIELD_NUMBER = 13;
    /**
     * Raw number of field 13, handled like state_. 0 (UNKNOWN) is the default and is skipped on
     * write.
     */
    private int type_;
    /**
     * Returns the raw number, so values above 15 are visible here even though getType reports them
     * as UNRECOGNIZED.
     */
    @Override
    public int getTypeValue() {
        return type_;
    }
    /**
     * Maps the raw number to a constant, with UNRECOGNIZED standing in for anything outside 0 to
     * 15.
     */
    @Override
    public Type getType() {
        @SuppressWarnings("deprecation")
        Type result = Type.valueOf(type_);
        return result == null ? Type.UNRECOGNIZED : result;
    }

    /**
     * Tag 114 = (14 << 3) | 2.
     */
    public static final int USERNAME_FIELD_NUMBER = 14;
    /**
     * Field 14 in dual String/ByteString form.
     */
    private volatile Object username_;
    /**
     * Lazy decode with caching.
     */
    @Override
    public String getUsername() {
        Object ref = username_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            username_ = s;
            return s;
        }
    }
    /**
     * Lazy encode with caching.
     */
    @Override
    public ByteString
            getUsernameBytes() {
        Object ref = username_;
        if (ref instanceof String) {
            ByteString b = 
                    ByteString.copyFromUtf8((String) ref);
            username_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 122 = (15 << 3) | 2, the last length-delimited tag that still fits in one varint byte.
     */
    public static final int VENDOR_FIELD_NUMBER = 15;
    /**
     * Field 15 in dual form.
     */
    private volatile Object vendor_;
    /**
     * Lazy decode with caching.
     */
    @Override
    public String getVendor() {
        Object ref = vendor_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            vendor_ = s;
            return s;
        }
    }
    /**
     * Lazy encode with caching.
     */
    @Override
    public ByteString
            getVendorBytes() {
        Object ref = vendor_;
        if (ref instanceof String) {
            ByteString b = 
                    ByteString.copyFromUtf8((String) ref);
            vendor_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 130 = (16 << 3) | 2. From field 16 on, a tag is at least 128 and takes two varint bytes.
     */
    public static final int VERSION_FIELD_NUMBER = 16;
    /**
     * Field 16 in dual form.
     */
    private volatile Object version_;
    /**
     * Lazy decode with caching.
     */
    @Override
    public String getVersion() {
        Object ref = version_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            version_ = s;
            return s;
        }
    }
    /**
     * Lazy encode with caching.
     */
    @Override
    public ByteString
            getVersionBytes() {
        Object ref = version_;
        if (ref instanceof String) {
            ByteString b = 
                    ByteString.copyFromUtf8((String) ref);
            version_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 138 = (17 << 3) | 2.
     */
    public static final int WEBAPP_URL_FIELD_NUMBER = 17;
    /**
     * Field 17 in dual form. Its text is stored as given and not checked as a URL here.
     */
    private volatile Object webappUrl_;
    /**
     * Lazy decode with caching.
     */
    @Override
    public String getWebappUrl() {
        Object ref = webappUrl_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            webappUrl_ = s;
            return s;
        }
    }
    /**
     * Lazy encode with caching.
     */
    @Override
    public ByteString
            getWebappUrlBytes() {
        Object ref = webappUrl_;
        if (ref instanceof String) {
            ByteString b = 
                    ByteString.copyFromUtf8((String) ref);
            webappUrl_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 162 = (20 << 3) | 2. It is declared here, out of numeric order, but writeTo still emits
     * it between fields 19 and 21.
     */
    public static final int DRIVER_ID_FIELD_NUMBER = 20;
    /**
     * Field 20 in dual form.
     */
    private volatile Object driverId_;
    /**
     * Lazy decode with caching.
     */
    @Override
    public String getDriverId() {
        Object ref = driverId_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            driverId_ = s;
            return s;
        }
    }
    /**
     * Lazy encode with caching.
     */
    @Override
    public ByteString
            getDriverIdBytes() {
        Object ref = driverId_;
        if (ref instanceof String) {
            ByteString b = 
                    ByteString.copyFromUtf8((String) ref);
            driverId_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 234 = (29 << 3) | 2. In writeTo it follows the relay list (28) and precedes hostname
     * (30).
     */
    public static final int DRIVER_DATA_FIELD_NUMBER = 29;
    /**
     * Field 29 in dual form. Its text is carried through unchanged.
     */
    private volatile Object driverData_;
    /**
     * Lazy decode with caching.
     */
    @Override
    public String getDriverData() {
        Object ref = driverData_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            driverData_ = s;
            return s;
        }
    }
    /**
     * Lazy encode with caching.
     */
    @Override
    public ByteString
            getDriverDataBytes() {
        Object ref = driverData_;
        if (ref instanceof String) {
            ByteString b = 
                    ByteString.copyFromUtf8((String) ref);
            driverData_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 146 = (18 << 3) | 2. A wrapper message is always length-delimited.
     */
    public static final int AUTHORIZED_FIELD_NUMBER = 18;
    /**
     * Field 18 as a BoolValue wrapper, so null (absent) differs from an explicit false. writeTo
     * sends the wrapper whenever it is non-null, even if its value is false.
     */
    private BoolValue authorized_;
    /**
     * Presence test: true exactly when a wrapper was parsed or set, whatever its inner value.
     */
    @Override
    public boolean hasAuthorized() {
        return authorized_ != null;
    }
    /**
     * Never returns null. An absent wrapper reads as the default BoolValue, whose value is false,
     * so use hasAuthorized to tell absent from false.
     */
    @Override
    public BoolValue getAuthorized() {
        return authorized_ == null ? BoolValue.getDefaultInstance() : authorized_;
    }
    /**
     * Same object as getAuthorized; a built message has no live builder to return.
     */
    @Override
    public BoolValueOrBuilder getAuthorizedOrBuilder() {
        return getAuthorized();
    }

    /**
     * Tag 154 = (19 << 3) | 2.
     */
    public static final int COMMISSIONED_FIELD_NUMBER = 19;
    /**
     * Field 19 as a BoolValue wrapper; null means absent.
     */
    private BoolValue commissioned_;
    /**
     * True only when the wrapper is present.
     */
    @Override
    public boolean hasCommissioned() {
        return commissioned_ != null;
    }
    /**
     * Falls back to the default BoolValue, so an absent field reads as false.
     */
    @Override
    public BoolValue getCommissioned() {
        return commissioned_ == null ? BoolValue.getDefaultInstance() : commissioned_;
    }
    /**
     * Returns the same object as getCommissioned.
     */
    @Override
    public BoolValueOrBuilder getCommissionedOrBuilder() {
        return getCommissioned();
    }

    /**
     * Tag 170 = (21 << 3) | 2.
     */
    public static final int SITE_AUTHORIZED_FIELD_NUMBER = 21;
    /**
     * Field 21 as a BoolValue wrapper; null means absent.
     */
    private BoolValue siteAuthorized_;
    /**
     * Presence test, independent of the inner value.
     */
    @Override
    public boolean hasSiteAuthorized() {
        return siteAuthorized_ != null;
    }
    /**
     * Default BoolValue when absent, never null.
     */
    @Override
    public BoolValue getSiteAuthorized() {
        return siteAuthorized_ == null ? BoolValue.getDefaultInstance() : siteAuthorized_;
    }
    /**
     * Returns the same object as getSiteAuthorized.
     */
    @Override
    public BoolValueOrBuilder getSiteAuthorizedOrBuilder() {
        return getSiteAuthorized();
    }

    /**
     * Tag 178 = (22 << 3) | 2. It is separate from Status.ID_INCONSISTENT, which is a value in the
     * status list.
     */
    public static final int ID_INCONSISTENT_FIELD_NUMBER = 22;
    /**
     * Field 22 as a BoolValue wrapper; null means absent.
     */
    private BoolValue idInconsistent_;
    /**
     * Presence test.
     */
    @Override
    public boolean hasIdInconsistent() {
        return idInconsistent_ != null;
    }
    /**
     * Default BoolValue when absent.
     */
    @Override
    public BoolValue getIdInconsistent() {
        return idInconsistent_ == null ? BoolValue.getDefaultInstance() : idInconsistent_;
    }
    /**
     * Returns the same object as getIdInconsistent.
     */
    @Override
    public BoolValueOrBuilder getIdInconsistentOrBuilder() {
        return getIdInconsistent();
    }

    /**
     * Tag 184 = (23 << 3) | 0.
     */
    public static final int SITE_STATE_FIELD_NUMBER = 23;
    /**
     * Raw number of field 23, typed with the same State enum as state_ but stored and written on
     * its own.
     */
    private int siteState_;
    /**
     * Returns the raw number, including values State does not declare.
     */
    @Override
    public int getSiteStateValue() {
        return siteState_;
    }
    /**
     * Unknown numbers become UNRECOGNIZED here, as in getState.
     */
    @Override
    public State getSiteState() {
        @SuppressWarnings("deprecation")
        State result = State.valueOf(siteState_);
        return result == null ? State.UNRECOGNIZED : result;
    }

    /**
     * Tag 194 = (24 << 3) | 2.
     */
    public static final int PORT_FIELD_NUMBER = 24;
    /**
     * Field 24 as an Int32Value wrapper, so absent (null) differs from an explicit 0.
     */
    private Int32Value port_;
    /**
     * True exactly when a port wrapper was parsed or set.
     */
    @Override
    public boolean hasPort() {
        return port_ != null;
    }
    /**
     * Default Int32Value (value 0) when absent, never null.
     */
    @Override
    public Int32Value getPort() {
        return port_ == null ? Int32Value.getDefaultInstance() : port_;
    }
    /**
     * Returns the same object as getPort.
     */
    @Override
    public Int32ValueOrBuilder getPortOrBuilder() {
        return getPort();
    }

    /**
     * Read under tag 200 (one unpacked number per tag) or tag 202 (packed), but always written
     * packed under 202.
     */
    public static final int STATUS_FIELD_NUMBER = 25;
    /**
     * Raw numbers for field 25, in wire order, duplicates kept.
     */
    private List<Integer> status_;
    /**
     * Converts each stored Integer to a Status on access. Unknown numbers become UNRECOGNIZED
     * instead of null, so the typed list never holds null.
     */
    private static final Internal.ListAdapter.Converter<
            Integer, Status> status_converter_ =
                    new Internal.ListAdapter.Converter<
                            Integer, Status>() {
                        @Override
                        public Status convert(Integer from) {
                            @SuppressWarnings("deprecation")
                            Status result = Status.valueOf(from);
                            return result == null ? Status.UNRECOGNIZED : result;
                        }
                    };
    /**
     * Wraps status_ in an adapter that presents each raw number as a Status through
     * status_converter_.
     */
    @Override
    public List<Status> getStatusList() {
        return new Internal.ListAdapter<
                Integer, Status>(status_, status_converter_);
    }
    /**
     * Counts raw entries, including ones that read as UNRECOGNIZED.
     */
    @Override
    public int getStatusCount() {
        return status_.size();
    }
    /**
     * Converts a single element; an index out of range throws from List.get.
     */
    @Override
    public Status getStatus(int index) {
        return status_converter_.convert(status_.get(index));
    }
    /**
     * Raw numbers, the only view that keeps unknown values distinguishable.
     */
    @Override
    public List<Integer>
    getStatusValueList() {
        return status_;
    }
    /**
     * Unboxes one raw number.
     */
    @Override
    public int getStatusValue(int index) {
        return status_.get(index);
    }
    /**
     * Byte length of the packed status payload. getSerializedSize stores it and writeTo reads it
     * to write the length prefix, so it is only valid after getSerializedSize has run.
     */
    private int statusMemoizedSerializedSize;

    /**
     * Read under tags 208 (unpacked) and 210 (packed), written packed under 210.
     */
    public static final int SITE_STATUS_FIELD_NUMBER = 26;
    /**
     * Raw numbers for field 26, kept apart from status_ even though both use the Status enum.
     */
    private List<Integer> siteStatus_;
    /**
     * Same conversion rule as status_converter_: unknown numbers become UNRECOGNIZED.
     */
    private static final Internal.ListAdapter.Converter<
            Integer, Status> siteStatus_converter_ =
                    new Internal.ListAdapter.Converter<
                            Integer, Status>() {
                        @Override
                        public Status convert(Integer from) {
                            @SuppressWarnings("deprecation")
                            Status result = Status.valueOf(from);
                            return result == null ? Status.UNRECOGNIZED : result;
                        }
                    };
    /**
     * Adapter over the raw site status numbers.
     */
    @Override
    public List<Status> getSiteStatusList() {
        return new Internal.ListAdapter<
                Integer, Status>(siteStatus_, siteStatus_converter_);
    }
    /**
     * Counts raw entries.
     */
    @Override
    public int getSiteStatusCount() {
        return siteStatus_.size();
    }
    /**
     * Converts a single element.
     */
    @Override
    public Status getSiteStatus(int index) {
        return siteStatus_converter_.convert(siteStatus_.get(index));
    }
    /**
     * Raw numbers, including unknown ones.
     */
    @Override
    public List<Integer>
    getSiteStatusValueList() {
        return siteStatus_;
    }
    /**
     * Unboxes one raw number.
     */
    @Override
    public int getSiteStatusValue(int index) {
        return siteStatus_.get(index);
    }
    /**
     * Payload length for the packed site status list, filled during getSerializedSize and read by
     * writeTo.
     */
    private int siteStatusMemoizedSerializedSize;

    /**
     * Tag 250 = (31 << 3) | 2. It is declared before alarm (27) and relay (28), but written after
     * hostname (30).
     */
    public static final int ACCESS_POINT_FIELD_NUMBER = 31;
    /**
     * Unmodifiable after parsing or building, or the shared empty list.
     */
    private List<AccessPoint> accessPoint_;
    /**
     * Returns the stored list directly; it cannot be changed.
     */
    @Override
    public List<AccessPoint> getAccessPointList() {
        return accessPoint_;
    }
    /**
     * Typed as OrBuilder elements, which AccessPoint must implement for this to compile.
     */
    @Override
    public List<? extends AccessPointOrBuilder> 
            getAccessPointOrBuilderList() {
        return accessPoint_;
    }
    /**
     * Number of access point entries.
     */
    @Override
    public int getAccessPointCount() {
        return accessPoint_.size();
    }
    /**
     * Index outside the list throws IndexOutOfBoundsException.
     */
    @Override
    public AccessPoint getAccessPoint(int index) {
        return accessPoint_.get(index);
    }
    /**
     * Same element as getAccessPoint.
     */
    @Override
    public AccessPointOrBuilder getAccessPointOrBuilder(
            int index) {
        return accessPoint_.get(index);
    }

    /**
     * Tag 218 = (27 << 3) | 2.
     */
    public static final int ALARM_FIELD_NUMBER = 27;
    /**
     * Alarm inputs, unmodifiable after parsing or building.
     */
    private List<AlarmInput> alarm_;
    /**
     * Returns the stored list directly.
     */
    @Override
    public List<AlarmInput> getAlarmList() {
        return alarm_;
    }
    /**
     * Same list typed as OrBuilders.
     */
    @Override
    public List<? extends AlarmInputOrBuilder> 
            getAlarmOrBuilderList() {
        return alarm_;
    }
    /**
     * Number of alarm entries.
     */
    @Override
    public int getAlarmCount() {
        return alarm_.size();
    }
    /**
     * Index outside the list throws.
     */
    @Override
    public AlarmInput getAlarm(int index) {
        return alarm_.get(index);
    }
    /**
     * Same element as getAlarm.
     */
    @Override
    public AlarmInputOrBuilder getAlarmOrBuilder(
            int index) {
        return alarm_.get(index);
    }

    /**
     * Tag 226 = (28 << 3) | 2.
     */
    public static final int RELAY_FIELD_NUMBER = 28;
    /**
     * Relay outputs, unmodifiable after parsing or building.
     */
    private List<RelayOutput> relay_;
    /**
     * Returns the stored list directly.
     */
    @Override
    public List<RelayOutput> getRelayList() {
        return relay_;
    }
    /**
     * Same list typed as OrBuilders.
     */
    @Override
    public List<? extends RelayOutputOrBuilder> 
            getRelayOrBuilderList() {
        return relay_;
    }
    /**
     * Number of relay entries.
     */
    @Override
    public int getRelayCount() {
        return relay_.size();
    }
    /**
     * Index outside the list throws.
     */
    @Override
    public RelayOutput getRelay(int index) {
        return relay_.get(index);
    }
    /**
     * Same element as getRelay.
     */
    @Override
    public RelayOutputOrBuilder getRelayOrBuilder(
            int index) {
        return relay_.get(index);
    }

    /**
     * Tag 242 = (30 << 3) | 2.
     */
    public static final int HOSTNAME_FIELD_NUMBER = 30;
    /**
     * Field 30 as a StringValue wrapper, so absent (null) differs from an explicit empty string,
     * unlike the plain string fields above.
     */
    private StringValue hostname_;
    /**
     * Presence test, true even for a wrapper holding "".
     */
    @Override
    public boolean hasHostname() {
        return hostname_ != null;
    }

    /**
     * Default StringValue (empty text) when absent, never null.
     */
    public StringValue getHostname() {
        return this.hostname_ == null ? StringValue.getDefaultInstance() : this.hostname_;
    }

    /**
     * Returns the same object as getHostname.
     */
    public StringValueOrBuilder getHostnameOrBuilder() {
        return this.getHostname();
    }

    /**
     * Tag 258 = (32 << 3) | 2.
     */
    public static final int SITE_ALLOWS_DELETE_FIELD_NUMBER = 32;
    /**
     * Field 32 as a BoolValue wrapper; null means absent.
     */
    private BoolValue siteAllowsDelete_;

    /**
     * Presence test, independent of the inner value.
     */
    public boolean hasSiteAllowsDelete() {
        return this.siteAllowsDelete_ != null;
    }

    /**
     * Default BoolValue when absent.
     */
    public BoolValue getSiteAllowsDelete() {
        return this.siteAllowsDelete_ == null ? BoolValue.getDefaultInstance() : this.siteAllowsDelete_;
    }

    /**
     * Returns the same object as getSiteAllowsDelete.
     */
    public BoolValueOrBuilder getSiteAllowsDeleteOrBuilder() {
        return this.getSiteAllowsDelete();
    }

    /**
     * Tag 266 = (33 << 3) | 2.
     */
    public static final int LICENSES_FIELD_NUMBER = 33;
    /**
     * Licenses, unmodifiable after parsing or building. The parser tracks this list in its second
     * bit set.
     */
    private List<DeviceLicense> licenses_;

    /**
     * Returns the stored list directly.
     */
    public List<DeviceLicense> getLicensesList() {
        return this.licenses_;
    }

    /**
     * Same list typed as OrBuilders.
     */
    public List<? extends DeviceLicenseOrBuilder> getLicensesOrBuilderList() {
        return this.licenses_;
    }

    /**
     * Number of license entries.
     */
    public int getLicensesCount() {
        return this.licenses_.size();
    }

    /**
     * Index outside the list throws.
     */
    public DeviceLicense getLicenses(int index) {
        return this.licenses_.get(index);
    }

    /**
     * Same element as getLicenses.
     */
    public DeviceLicenseOrBuilder getLicensesOrBuilder(int index) {
        return this.licenses_.get(index);
    }

    /**
     * Read under tag 272 (unpacked) or 274 (packed), written packed under 274.
     */
    public static final int INITIALIZATION_STATUS_REASON_FIELD_NUMBER = 34;
    /**
     * Raw numbers for field 34, in wire order.
     */
    private List<Integer> initializationStatusReason_;

    /**
     * Unknown numbers become UNRECOGNIZED rather than null, matching the Status converters.
     */
    private static final Internal.ListAdapter.Converter<Integer, InitializationStatusReason> initializationStatusReason_converter_ = new Internal.ListAdapter.Converter<Integer, InitializationStatusReason>() {
        public InitializationStatusReason convert(Integer from) {
            InitializationStatusReason result = InitializationStatusReason.valueOf(from);
            return result == null ? InitializationStatusReason.UNRECOGNIZED : result;
        }
    };

    /**
     * Adapter over the raw numbers, declared with a raw ListAdapter type but holding
     * InitializationStatusReason values produced by the converter.
     */
    public List<InitializationStatusReason> getInitializationStatusReasonList() {
        return new Internal.ListAdapter(this.initializationStatusReason_, initializationStatusReason_converter_);
    }

    /**
     * Counts raw entries.
     */
    public int getInitializationStatusReasonCount() {
        return this.initializationStatusReason_.size();
    }

    /**
     * Converts a single element.
     */
    public InitializationStatusReason getInitializationStatusReason(int index) {
        return initializationStatusReason_converter_.convert(this.initializationStatusReason_.get(index));
    }

    /**
     * Raw numbers, including unknown ones.
     */
    public List<Integer> getInitializationStatusReasonValueList() {
        return this.initializationStatusReason_;
    }

    /**
     * Unboxes one raw number.
     */
    public int getInitializationStatusReasonValue(int index) {
        return this.initializationStatusReason_.get(index);
    }

    /**
     * Payload length for the packed reason list, filled during getSerializedSize.
     */
    private int initializationStatusReasonMemoizedSerializedSize;

    /**
     * Used by Builder.buildPartial, which assigns every field of the new object right after this
     * call.
     */
    private Device(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }
    /**
     * Sets every field to its proto3 default: empty strings, false, 0 for enums, null wrappers and
     * the shared empty list. DEFAULT_INSTANCE and the stream constructor both start from this
     * state.
     */
    private Device() {
        id_ = "";
        ip_ = "";
        name_ = "";
        dateAdded_ = "";
        mac_ = "";
        model_ = "";
        serial_ = "";
        siteDeviceId_ = "";
        siteId_ = "";
        locallyDiscovered_ = false;
        source_ = Collections.emptyList();
        state_ = 0;
        type_ = 0;
        username_ = "";
        vendor_ = "";
        version_ = "";
        webappUrl_ = "";
        driverId_ = "";
        driverData_ = "";
        siteState_ = 0;
        status_ = Collections.emptyList();
        siteStatus_ = Collections.emptyList();
        accessPoint_ = Collections.emptyList();
        alarm_ = Collections.emptyList();
        relay_ = Collections.emptyList();
        licenses_ = Collections.emptyList();
        initializationStatusReason_ = Collections.emptyList();
    }

    /**
     * Always reports an empty set. The stream constructor skips unrecognized tags rather than
     * keeping them, so such fields do not appear in writeTo's output.
     */
    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        return UnknownFieldSet.getDefaultInstance();
    }
    /**
     * Reads fields until tag 0 or an end-group tag that skipField declines. Each case label is
     * (field number << 3) | wire type. A repeated scalar tag keeps the last value, list tags
     * append, and a repeated wrapper tag merges into the earlier wrapper.
     */
    private Device(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // Records which lists have been replaced by a fresh ArrayList during this parse, so that
        // the first element allocates the list and the finally block wraps exactly those lists.
        // The bit positions match those the Builder uses for the same lists.
        int mutable_bitField0_ = 0;
        // Second bit set: 0x00000001 for licenses and 0x00000002 for initialization status
        // reasons.
        int mutable_bitField1_ = 0;
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                switch (tag) {
                    // readTag returns 0 at the end of the input, which ends the loop normally.
                    case 0:
                        done = true;
                        break;
                    case 10: {
                        // readStringRequireUtf8 rejects invalid UTF-8 with
                        // InvalidProtocolBufferException, so every string field parsed here holds
                        // a String, never raw bytes.
                        String s = input.readStringRequireUtf8();

                        id_ = s;
                        break;
                    }
                    case 18: {
                        // Tag 18, field 2. A later occurrence of the same tag replaces the earlier
                        // value.
                        String s = input.readStringRequireUtf8();

                        ip_ = s;
                        break;
                    }
                    case 26: {
                        // Tag 26, field 3.
                        String s = input.readStringRequireUtf8();

                        name_ = s;
                        break;
                    }
                    case 34: {
                        // Tag 34, field 4.
                        String s = input.readStringRequireUtf8();

                        dateAdded_ = s;
                        break;
                    }
                    case 42: {
                        // Tag 42, field 5.
                        String s = input.readStringRequireUtf8();

                        mac_ = s;
                        break;
                    }
                    case 50: {
                        // Tag 50, field 6.
                        String s = input.readStringRequireUtf8();

                        model_ = s;
                        break;
                    }
                    case 58: {
                        // Tag 58, field 7.
                        String s = input.readStringRequireUtf8();

                        serial_ = s;
                        break;
                    }
                    case 66: {
                        // Tag 66, field 8.
                        String s = input.readStringRequireUtf8();

                        siteDeviceId_ = s;
                        break;
                    }
                    case 74: {
                        // Tag 74, field 9.
                        String s = input.readStringRequireUtf8();

                        siteId_ = s;
                        break;
                    }
                    case 80: {

                        // Any non-zero varint reads as true.
                        locallyDiscovered_ = input.readBool();
                        break;
                    }
                    case 90: {
                        // The first occurrence swaps the shared empty list for a new ArrayList and
                        // sets bit 0x00000400. Later occurrences append, so three source entries
                        // give a list of three in wire order.
                        if (!((mutable_bitField0_ & 0x00000400) == 0x00000400)) {
                            source_ = new ArrayList<DataSource>();
                            mutable_bitField0_ |= 0x00000400;
                        }
                        source_.add(
                                input.readMessage(DataSource.parser(), extensionRegistry));
                        break;
                    }
                    case 96: {
                        // Keeps the raw number without checking it against State: 9 is stored as 9
                        // and later reads back as UNRECOGNIZED.
                        int rawValue = input.readEnum();

                        state_ = rawValue;
                        break;
                    }
                    case 104: {
                        // Raw number for type, unchecked, like state.
                        int rawValue = input.readEnum();

                        type_ = rawValue;
                        break;
                    }
                    case 114: {
                        // Tag 114, field 14.
                        String s = input.readStringRequireUtf8();

                        username_ = s;
                        break;
                    }
                    case 122: {
                        // Tag 122, field 15.
                        String s = input.readStringRequireUtf8();

                        vendor_ = s;
                        break;
                    }
                    case 130: {
                        // Tag 130 is the first in this switch whose varint takes two bytes.
                        String s = input.readStringRequireUtf8();

                        version_ = s;
                        break;
                    }
                    case 138: {
                        // Tag 138, field 17.
                        String s = input.readStringRequireUtf8();

                        webappUrl_ = s;
                        break;
                    }
                    case 146: {
                        // If field 18 appears twice, the second BoolValue is merged into the first
                        // through a builder rather than replacing it. With a single occurrence
                        // subBuilder stays null and the parsed wrapper is stored as it is.
                        BoolValue.Builder subBuilder = null;
                        if (authorized_ != null) {
                            subBuilder = authorized_.toBuilder();
                        }
                        authorized_ = input.readMessage(BoolValue.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(authorized_);
                            authorized_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 154: {
                        // Same merge-on-repeat rule as authorized, for field 19.
                        BoolValue.Builder subBuilder = null;
                        if (commissioned_ != null) {
                            subBuilder = commissioned_.toBuilder();
                        }
                        commissioned_ = input.readMessage(BoolValue.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(commissioned_);
                            commissioned_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 162: {
                        // Tag 162, field 20.
                        String s = input.readStringRequireUtf8();

                        driverId_ = s;
                        break;
                    }
                    case 170: {
                        // Merge-on-repeat for field 21.
                        BoolValue.Builder subBuilder = null;
                        if (siteAuthorized_ != null) {
                            subBuilder = siteAuthorized_.toBuilder();
                        }
                        siteAuthorized_ = input.readMessage(BoolValue.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(siteAuthorized_);
                            siteAuthorized_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 178: {
                        // Merge-on-repeat for field 22.
                        BoolValue.Builder subBuilder = null;
                        if (idInconsistent_ != null) {
                            subBuilder = idInconsistent_.toBuilder();
                        }
                        idInconsistent_ = input.readMessage(BoolValue.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(idInconsistent_);
                            idInconsistent_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 184: {
                        // Raw State number for the site, unchecked.
                        int rawValue = input.readEnum();

                        siteState_ = rawValue;
                        break;
                    }
                    case 194: {
                        // Merge-on-repeat for the Int32Value: under proto3 merging, a later 0 does
                        // not overwrite, so 8080 followed by 0 stays 8080.
                        Int32Value.Builder subBuilder = null;
                        if (port_ != null) {
                            subBuilder = port_.toBuilder();
                        }
                        port_ = input.readMessage(Int32Value.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(port_);
                            port_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 200: {
                        // Unpacked form: one number per tag 200, appended in order.
                        int rawValue = input.readEnum();
                        if (!((mutable_bitField0_ & 0x02000000) == 0x02000000)) {
                            status_ = new ArrayList<Integer>();
                            mutable_bitField0_ |= 0x02000000;
                        }
                        status_.add(rawValue);
                        break;
                    }
                    case 202: {
                        // Packed form: pushLimit confines reads to the declared length, the loop
                        // reads enums until that limit is used up, and popLimit restores the outer
                        // limit. A length of 3 with bytes 01 04 09 appends 1, 4 and 9.
                        int length = input.readRawVarint32();
                        int oldLimit = input.pushLimit(length);
                        while(input.getBytesUntilLimit() > 0) {
                            int rawValue = input.readEnum();
                            if (!((mutable_bitField0_ & 0x02000000) == 0x02000000)) {
                                status_ = new ArrayList<Integer>();
                                mutable_bitField0_ |= 0x02000000;
                            }
                            status_.add(rawValue);
                        }
                        input.popLimit(oldLimit);
                        break;
                    }
                    case 208: {
                        // Unpacked site status, tag 208.
                        int rawValue = input.readEnum();
                        if (!((mutable_bitField0_ & 0x04000000) == 0x04000000)) {
                            siteStatus_ = new ArrayList<Integer>();
                            mutable_bitField0_ |= 0x04000000;
                        }
                        siteStatus_.add(rawValue);
                        break;
                    }
                    case 210: {
                        // Packed site status, tag 210, with the same limit handling as tag 202.
                        int length = input.readRawVarint32();
                        int oldLimit = input.pushLimit(length);
                        while(input.getBytesUntilLimit() > 0) {
                            int rawValue = input.readEnum();
                            if (!((mutable_bitField0_ & 0x04000000) == 0x04000000)) {
                                siteStatus_ = new ArrayList<Integer>();
                                mutable_bitField0_ |= 0x04000000;
                            }
                            siteStatus_.add(rawValue);
                        }
                        input.popLimit(oldLimit);
                        break;
                    }
                    case 218: {
                        // Allocates the alarm list on the first tag 218 and appends.
                        if (!((mutable_bitField0_ & 0x10000000) == 0x10000000)) {
                            alarm_ = new ArrayList<AlarmInput>();
                            mutable_bitField0_ |= 0x10000000;
                        }
                        alarm_.add(
                                input.readMessage(AlarmInput.parser(), extensionRegistry));
                        break;
                    }
                    case 226: {
                        // Allocates the relay list on the first tag 226 and appends.
                        if (!((mutable_bitField0_ & 0x20000000) == 0x20000000)) {
                            relay_ = new ArrayList<RelayOutput>();
                            mutable_bitField0_ |= 0x20000000;
                        }
                        relay_.add(
                                input.readMessage(RelayOutput.parser(), extensionRegistry));
                        break;
                    }
                    case 234: {
                        // Tag 234, field 29.
                        String s = input.readStringRequireUtf8();

                        driverData_ = s;
                        break;
                    }
                    case 242: {
                        // Merge-on-repeat for the hostname StringValue: a later empty string does
                        // not overwrite an earlier non-empty one.
                        StringValue.Builder subBuilder = null;
                        if (hostname_ != null) {
                            subBuilder = hostname_.toBuilder();
                        }
                        hostname_ = input.readMessage(StringValue.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(hostname_);
                            hostname_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 250: {
                        // Access points use bit 0x08000000 even though their tag (250) comes after
                        // alarms and relays.
                        if (!((mutable_bitField0_ & 0x08000000) == 0x08000000)) {
                            accessPoint_ = new ArrayList<AccessPoint>();
                            mutable_bitField0_ |= 0x08000000;
                        }
                        accessPoint_.add(
                                input.readMessage(AccessPoint.parser(), extensionRegistry));
                        break;
                    }
                    case 258: {
                        // Merge-on-repeat for field 32.
                        BoolValue.Builder subBuilder = null;
                        if (siteAllowsDelete_ != null) {
                            subBuilder = siteAllowsDelete_.toBuilder();
                        }
                        siteAllowsDelete_ = input.readMessage(BoolValue.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(siteAllowsDelete_);
                            siteAllowsDelete_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 266: {
                        // Uses the second bit set, bit 0x00000001, for licenses.
                        if (!((mutable_bitField1_ & 0x00000001) == 0x00000001)) {
                            licenses_ = new ArrayList<DeviceLicense>();
                            mutable_bitField1_ |= 0x00000001;
                        }
                        licenses_.add(
                                input.readMessage(DeviceLicense.parser(), extensionRegistry));
                        break;
                    }
                    case 272: {
                        // Unpacked reason numbers, tag 272.
                        int rawValue = input.readEnum();
                        if (!((mutable_bitField1_ & 0x00000002) == 0x00000002)) {
                            initializationStatusReason_ = new ArrayList<Integer>();
                            mutable_bitField1_ |= 0x00000002;
                        }
                        initializationStatusReason_.add(rawValue);
                        break;
                    }
                    case 274: {
                        // Packed reason numbers, tag 274, with the same limit handling as tag 202.
                        int length = input.readRawVarint32();
                        int oldLimit = input.pushLimit(length);
                        while(input.getBytesUntilLimit() > 0) {
                            int rawValue = input.readEnum();
                            if (!((mutable_bitField1_ & 0x00000002) == 0x00000002)) {
                                initializationStatusReason_ = new ArrayList<Integer>();
                                mutable_bitField1_ |= 0x00000002;
                            }
                            initializationStatusReason_.add(rawValue);
                        }
                        input.popLimit(oldLimit);
                        break;
                    }
                    default: {
                        // Unknown tags are skipped and dropped. skipField returns false only for
                        // an end-group tag, which ends the loop as tag 0 does.
                        if (!input.skipField(tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message, so that callers such as Builder.mergeFrom can
            // still merge what was read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Other I/O failures are wrapped, so this constructor throws only
            // InvalidProtocolBufferException.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // The finally block runs on success and failure alike, so even an unfinished message
            // carries unmodifiable lists. Lists never touched are still the shared empty list from
            // this() and need no wrapping.
            if (((mutable_bitField0_ & 0x00000400) == 0x00000400)) {
                source_ = Collections.unmodifiableList(source_);
            }
            if (((mutable_bitField0_ & 0x02000000) == 0x02000000)) {
                status_ = Collections.unmodifiableList(status_);
            }
            if (((mutable_bitField0_ & 0x04000000) == 0x04000000)) {
                siteStatus_ = Collections.unmodifiableList(siteStatus_);
            }
            if (((mutable_bitField0_ & 0x10000000) == 0x10000000)) {
                alarm_ = Collections.unmodifiableList(alarm_);
            }
            if (((mutable_bitField0_ & 0x20000000) == 0x20000000)) {
                relay_ = Collections.unmodifiableList(relay_);
            }
            if (((mutable_bitField0_ & 0x08000000) == 0x08000000)) {
                accessPoint_ = Collections.unmodifiableList(accessPoint_);
            }
            if (((mutable_bitField1_ & 0x00000001) == 0x00000001)) {
                licenses_ = Collections.unmodifiableList(licenses_);
            }
            if (((mutable_bitField1_ & 0x00000002) == 0x00000002)) {
                initializationStatusReason_ = Collections.unmodifiableList(initializationStatusReason_);
            }
            // Library step that finalizes extension state after parsing.
            makeExtensionsImmutable();
        }
    }

    /**
     * Message descriptor held by MeldavikToolsProto; the nested enums index into its enum types.
     */
    public static final Descriptors.Descriptor
    getDescriptor() {
        return MeldavikToolsProto.internal_static_pelcotools_Device_descriptor;
    }

    /**
     * Reflective field access in the library goes through this table, which is keyed by the
     * message and Builder classes.
     */
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        return MeldavikToolsProto.internal_static_pelcotools_Device_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        Device.class, Device.Builder.class);
    }

    /**
     * -1 means not yet computed, 1 means initialized and 0 means not initialized. Only
     * isInitialized writes this field, and it only ever stores 1.
     */
    private byte memoizedIsInitialized = -1;
    private static final long serialVersionUID = 0L;

    /**
     * Device has no required fields, so the first call stores 1 and returns true, and every later
     * call takes the first branch.
     */
    public final boolean isInitialized() {
        byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        } else if (isInitialized == 0) {
            return false;
        } else {
            this.memoizedIsInitialized = 1;
            return true;
        }
    }

    /**
     * Fields are written in ascending field-number order (1 to 34). Each is skipped when it holds
     * its proto3 default (empty string, false, 0) or, for a wrapper, when it is null.
     */
    public void writeTo(CodedOutputStream output) throws IOException {
        // Must come first: it fills statusMemoizedSerializedSize and the other two packed lengths
        // that the length prefixes below write. Without it, a message never sized before would
        // write lengths of 0.
        this.getSerializedSize();
        // getIdBytes both tests emptiness and caches the UTF-8 bytes, which writeString can then
        // write without encoding the String again.
        if (!this.getIdBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 1, this.id_);
        }

        if (!this.getIpBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 2, this.ip_);
        }

        if (!this.getNameBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 3, this.name_);
        }

        if (!this.getDateAddedBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 4, this.dateAdded_);
        }

        if (!this.getMacBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 5, this.mac_);
        }

        if (!this.getModelBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 6, this.model_);
        }

        if (!this.getSerialBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 7, this.serial_);
        }

        if (!this.getSiteDeviceIdBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 8, this.siteDeviceId_);
        }

        if (!this.getSiteIdBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 9, this.siteId_);
        }

        // Only true goes on the wire; false is the default.
        if (this.locallyDiscovered_) {
            output.writeBool(10, this.locallyDiscovered_);
        }

        // Shared loop index for every repeated field below.
        int i;
        // One tag 90 record per DataSource, each prefixed by that element's own length.
        for (i = 0; i < this.source_.size(); ++i) {
            output.writeMessage(11, this.source_.get(i));
        }

        // Compares against the default number 0. Any other value, including an unknown one such as
        // 7, is written unchanged.
        if (this.state_ != State.UNKNOWN_STATE.getNumber()) {
            output.writeEnum(12, this.state_);
        }

        // Same default check for type: 0 is skipped, and any other raw number is written.
        if (this.type_ != Type.UNKNOWN.getNumber()) {
            output.writeEnum(13, this.type_);
        }

        if (!this.getUsernameBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 14, this.username_);
        }

        if (!this.getVendorBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 15, this.vendor_);
        }

        if (!this.getVersionBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 16, this.version_);
        }

        if (!this.getWebappUrlBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 17, this.webappUrl_);
        }

        // A non-null wrapper is written even when its inner value is false, which keeps
        // set-to-false distinct from unset for the reader.
        if (this.authorized_ != null) {
            output.writeMessage(18, this.getAuthorized());
        }

        if (this.commissioned_ != null) {
            output.writeMessage(19, this.getCommissioned());
        }

        if (!this.getDriverIdBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 20, this.driverId_);
        }

        if (this.siteAuthorized_ != null) {
            output.writeMessage(21, this.getSiteAuthorized());
        }

        if (this.idInconsistent_ != null) {
            output.writeMessage(22, this.getIdInconsistent());
        }

        // siteState is compared with State's default number, 0, like state.
        if (this.siteState_ != State.UNKNOWN_STATE.getNumber()) {
            output.writeEnum(23, this.siteState_);
        }

        // A present port wrapper is written even when it holds 0.
        if (this.port_ != null) {
            output.writeMessage(24, this.getPort());
        }

        // Packed form: tag 202 = (25 << 3) | 2 and the payload length go out once, then each
        // number without its own tag. For [1, 4] this writes tag 202, length 2, then 1 and 4.
        if (this.getStatusList().size() > 0) {
            output.writeUInt32NoTag(202);
            output.writeUInt32NoTag(this.statusMemoizedSerializedSize);
        }

        // Runs zero times for an empty list, so no payload follows when the prefix was skipped.
        for (i = 0; i < this.status_.size(); ++i) {
            output.writeEnumNoTag(this.status_.get(i));
        }

        // Tag 210 = (26 << 3) | 2 with the length stored by getSerializedSize.
        if (this.getSiteStatusList().size() > 0) {
            output.writeUInt32NoTag(210);
            output.writeUInt32NoTag(this.siteStatusMemoizedSerializedSize);
        }

        for (i = 0; i < this.siteStatus_.size(); ++i) {
            output.writeEnumNoTag(this.siteStatus_.get(i));
        }

        // Alarms come before relays and driverData, which keeps the field-number order.
        for (i = 0; i < this.alarm_.size(); ++i) {
            output.writeMessage(27, this.alarm_.get(i));
        }

        for (i = 0; i < this.relay_.size(); ++i) {
            output.writeMessage(28, this.relay_.get(i));
        }

        if (!this.getDriverDataBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 29, this.driverData_);
        }

        // hostname (30) is written before accessPoint (31), though accessPoint_ is declared
        // earlier.
        if (this.hostname_ != null) {
            output.writeMessage(30, this.getHostname());
        }

        for (i = 0; i < this.accessPoint_.size(); ++i) {
            output.writeMessage(31, this.accessPoint_.get(i));
        }

        if (this.siteAllowsDelete_ != null) {
            output.writeMessage(32, this.getSiteAllowsDelete());
        }

        for (i = 0; i < this.licenses_.size(); ++i) {
            output.writeMessage(33, this.licenses_.get(i));
        }

        // Tag 274 = (34 << 3) | 2 and its stored payload length.
        if (this.getInitializationStatusReasonList().size() > 0) {
            output.writeUInt32NoTag(274);
            output.writeUInt32NoTag(this.initializationStatusReasonMemoizedSerializedSize);
        }

        for (i = 0; i < this.initializationStatusReason_.size(); ++i) {
            output.writeEnumNoTag(this.initializationStatusReason_.get(i));
        }
    }

    /**
     * Stored in memoizedSize, which is -1 until the first computation. The message does not change
     * after construction, so one pass serves every later call.
     */
    public int getSerializedSize() {
        int size = this.memoizedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if (!this.getIdBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(1, this.id_);
        }

        if (!this.getIpBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(2, this.ip_);
        }

        if (!this.getNameBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(3, this.name_);
        }

        if (!this.getDateAddedBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(4, this.dateAdded_);
        }

        if (!this.getMacBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(5, this.mac_);
        }

        if (!this.getModelBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(6, this.model_);
        }

        if (!this.getSerialBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(7, this.serial_);
        }

        if (!this.getSiteDeviceIdBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(8, this.siteDeviceId_);
        }

        if (!this.getSiteIdBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(9, this.siteId_);
        }

        // i is first a loop index for sources and is then reused as the packed payload byte count
        // for status and site status, with dataSize as their index. Keep these roles apart when
        // editing.
        int i;
        if (this.locallyDiscovered_) {
            size += CodedOutputStream.computeBoolSize(10, this.locallyDiscovered_);
        }

        for (i = 0; i < this.source_.size(); ++i) {
            size += CodedOutputStream.computeMessageSize(11, this.source_.get(i));
        }

        if (this.state_ != State.UNKNOWN_STATE.getNumber()) {
            size += CodedOutputStream.computeEnumSize(12, this.state_);
        }

        if (this.type_ != Type.UNKNOWN.getNumber()) {
            size += CodedOutputStream.computeEnumSize(13, this.type_);
        }

        if (!this.getUsernameBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(14, this.username_);
        }

        if (!this.getVendorBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(15, this.vendor_);
        }

        if (!this.getVersionBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(16, this.version_);
        }

        if (!this.getWebappUrlBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(17, this.webappUrl_);
        }

        if (this.authorized_ != null) {
            size += CodedOutputStream.computeMessageSize(18, this.getAuthorized());
        }

        if (this.commissioned_ != null) {
            size += CodedOutputStream.computeMessageSize(19, this.getCommissioned());
        }

        if (!this.getDriverIdBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(20, this.driverId_);
        }

        if (this.siteAuthorized_ != null) {
            size += CodedOutputStream.computeMessageSize(21, this.getSiteAuthorized());
        }

        if (this.idInconsistent_ != null) {
            size += CodedOutputStream.computeMessageSize(22, this.getIdInconsistent());
        }

        if (this.siteState_ != State.UNKNOWN_STATE.getNumber()) {
            size += CodedOutputStream.computeEnumSize(23, this.siteState_);
        }

        if (this.port_ != null) {
            size += CodedOutputStream.computeMessageSize(24, this.getPort());
        }

        // Start of the packed status payload count.
        i = 0;

        int dataSize;
        for(dataSize = 0; dataSize < this.status_.size(); ++dataSize) {
            // Each enum costs its varint length, 1 byte for numbers 0 to 127 and 10 bytes for a
            // negative number.
            i += CodedOutputStream.computeEnumSizeNoTag(this.status_.get(dataSize));
        }

        // Adds the payload; the prefix cost is added only for a non-empty list. For [1, 4]:
        // payload 2, plus 2 for tag 202, plus 1 for the length byte, gives 5.
        size += i;
        if (!this.getStatusList().isEmpty()) {
            // 2 because tag 202 is at least 128 and so needs two varint bytes.
            size += 2;
            size += CodedOutputStream.computeUInt32SizeNoTag(i);
        }

        // Stored even when 0, so that writeTo reads the value from this pass.
        this.statusMemoizedSerializedSize = i;
        i = 0;

        for(dataSize = 0; dataSize < this.siteStatus_.size(); ++dataSize) {
            // Payload count for site status, with tag 210 also taking 2 bytes.
            i += CodedOutputStream.computeEnumSizeNoTag(this.siteStatus_.get(dataSize));
        }

        size += i;
        if (!this.getSiteStatusList().isEmpty()) {
            size += 2;
            size += CodedOutputStream.computeUInt32SizeNoTag(i);
        }

        // Read by writeTo for the tag 210 length prefix.
        this.siteStatusMemoizedSerializedSize = i;

        for(dataSize = 0; dataSize < this.alarm_.size(); ++dataSize) {
            size += CodedOutputStream.computeMessageSize(27, this.alarm_.get(dataSize));
        }

        for(dataSize = 0; dataSize < this.relay_.size(); ++dataSize) {
            size += CodedOutputStream.computeMessageSize(28, this.relay_.get(dataSize));
        }

        if (!this.getDriverDataBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(29, this.driverData_);
        }

        if (this.hostname_ != null) {
            size += CodedOutputStream.computeMessageSize(30, this.getHostname());
        }

        for(dataSize = 0; dataSize < this.accessPoint_.size(); ++dataSize) {
            size += CodedOutputStream.computeMessageSize(31, this.accessPoint_.get(dataSize));
        }

        if (this.siteAllowsDelete_ != null) {
            size += CodedOutputStream.computeMessageSize(32, this.getSiteAllowsDelete());
        }

        for(dataSize = 0; dataSize < this.licenses_.size(); ++dataSize) {
            size += CodedOutputStream.computeMessageSize(33, this.licenses_.get(dataSize));
        }

        // Separate counter for the reason list; here i becomes the loop index again.
        int dataSize2 = 0;

        for(i = 0; i < this.initializationStatusReason_.size(); ++i) {
            dataSize2 += CodedOutputStream.computeEnumSizeNoTag(this.initializationStatusReason_.get(i));
        }

        size += dataSize2;
        // Tag 274 also takes 2 bytes, plus the varint length of dataSize2.
        if (!this.getInitializationStatusReasonList().isEmpty()) {
            size += 2;
            size += CodedOutputStream.computeUInt32SizeNoTag(dataSize2);
        }

        // Read by writeTo for the tag 274 length prefix.
        this.initializationStatusReasonMemoizedSerializedSize = dataSize2;
        // Stored so that the next call returns early at the check above.
        this.memoizedSize = size;
        return size;
    }

    /**
     * Compares every field by value: strings through their String form, enums and enum lists by
     * raw number, and wrappers by presence first and then by value. Raw comparison means states 7
     * and 8 differ even though both read as UNRECOGNIZED.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Device)) {
            // An object that is not a Device is handed to the superclass comparison instead of
            // returning false.
            return super.equals(obj);
        } else{
            Device other = (Device)obj;
            boolean result = true;
            result = result && this.getId().equals(other.getId());
            result = result && this.getIp().equals(other.getIp());
            result = result && this.getName().equals(other.getName());
            result = result && this.getDateAdded().equals(other.getDateAdded());
            result = result && this.getMac().equals(other.getMac());
            result = result && this.getModel().equals(other.getModel());
            result = result && this.getSerial().equals(other.getSerial());
            result = result && this.getSiteDeviceId().equals(other.getSiteDeviceId());
            result = result && this.getSiteId().equals(other.getSiteId());
            // Plain boolean comparison; there is no presence to check for this field.
            result = result && this.getLocallyDiscovered() == other.getLocallyDiscovered();
            result = result && this.getSourceList().equals(other.getSourceList());
            // Raw numbers are compared, not getState results.
            result = result && this.state_ == other.state_;
            result = result && this.type_ == other.type_;
            result = result && this.getUsername().equals(other.getUsername());
            result = result && this.getVendor().equals(other.getVendor());
            result = result && this.getVersion().equals(other.getVersion());
            result = result && this.getWebappUrl().equals(other.getWebappUrl());
            result = result && this.getDriverId().equals(other.getDriverId());
            result = result && this.getDriverData().equals(other.getDriverData());
            // Presence must match before values: an absent wrapper and a set-to-false one both
            // read as false through getAuthorized, yet they are unequal.
            result = result && this.hasAuthorized() == other.hasAuthorized();
            // The value check runs only when both sides are present, since presence already
            // matched above.
            if (this.hasAuthorized()) {
                result = result && this.getAuthorized().equals(other.getAuthorized());
            }

            result = result && this.hasCommissioned() == other.hasCommissioned();
            if (this.hasCommissioned()) {
                result = result && this.getCommissioned().equals(other.getCommissioned());
            }

            result = result && this.hasSiteAuthorized() == other.hasSiteAuthorized();
            if (this.hasSiteAuthorized()) {
                result = result && this.getSiteAuthorized().equals(other.getSiteAuthorized());
            }

            result = result && this.hasIdInconsistent() == other.hasIdInconsistent();
            if (this.hasIdInconsistent()) {
                result = result && this.getIdInconsistent().equals(other.getIdInconsistent());
            }

            // Raw site state numbers.
            result = result && this.siteState_ == other.siteState_;
            result = result && this.hasPort() == other.hasPort();
            if (this.hasPort()) {
                result = result && this.getPort().equals(other.getPort());
            }

            // Raw lists, so order and duplicates matter: [1, 4] does not equal [4, 1].
            result = result && this.status_.equals(other.status_);
            result = result && this.siteStatus_.equals(other.siteStatus_);
            // Message lists compare element by element, in order.
            result = result && this.getAccessPointList().equals(other.getAccessPointList());
            result = result && this.getAlarmList().equals(other.getAlarmList());
            result = result && this.getRelayList().equals(other.getRelayList());
            result = result && this.hasHostname() == other.hasHostname();
            if (this.hasHostname()) {
                result = result && this.getHostname().equals(other.getHostname());
            }

            // Same presence-then-value rule as the other wrappers.
            result = result && this.hasSiteAllowsDelete() == other.hasSiteAllowsDelete();
            if (this.hasSiteAllowsDelete()) {
                result = result && this.getSiteAllowsDelete().equals(other.getSiteAllowsDelete());
            }

            result = result && this.getLicensesList().equals(other.getLicensesList());
            // Raw reason numbers, order-sensitive.
            result = result && this.initializationStatusReason_.equals(other.initializationStatusReason_);
            return result;
        }
    }

    /**
     * Stored in memoizedHashCode, where 0 means not yet computed. Each included field first mixes
     * in 37 * hash + its field number, then 53 * hash + its value, so equal values in different
     * fields still hash differently.
     */
    public int hashCode() {
        if (this.memoizedHashCode != 0) {
            return this.memoizedHashCode;
        } else {
            int hash = 41;
            // Mixes in the descriptor, so messages of another type with similar content tend to
            // hash differently.
            hash = 19 * hash + getDescriptorForType().hashCode();
            hash = 37 * hash + 1;
            // Scalars and strings are always mixed in, default or not, in line with equals.
            hash = 53 * hash + this.getId().hashCode();
            hash = 37 * hash + 2;
            hash = 53 * hash + this.getIp().hashCode();
            hash = 37 * hash + 3;
            hash = 53 * hash + this.getName().hashCode();
            hash = 37 * hash + 4;
            hash = 53 * hash + this.getDateAdded().hashCode();
            hash = 37 * hash + 5;
            hash = 53 * hash + this.getMac().hashCode();
            hash = 37 * hash + 6;
            hash = 53 * hash + this.getModel().hashCode();
            hash = 37 * hash + 7;
            hash = 53 * hash + this.getSerial().hashCode();
            hash = 37 * hash + 8;
            hash = 53 * hash + this.getSiteDeviceId().hashCode();
            hash = 37 * hash + 9;
            hash = 53 * hash + this.getSiteId().hashCode();
            hash = 37 * hash + 10;
            hash = 53 * hash + Internal.hashBoolean(this.getLocallyDiscovered());
            // Repeated fields are mixed in only when non-empty and wrappers only when set. Equal
            // messages meet the same conditions, so they still hash alike.
            if (this.getSourceCount() > 0) {
                hash = 37 * hash + 11;
                hash = 53 * hash + this.getSourceList().hashCode();
            }

            hash = 37 * hash + 12;
            // Raw enum number, the same value equals compares.
            hash = 53 * hash + this.state_;
            hash = 37 * hash + 13;
            hash = 53 * hash + this.type_;
            hash = 37 * hash + 14;
            hash = 53 * hash + this.getUsername().hashCode();
            hash = 37 * hash + 15;
            hash = 53 * hash + this.getVendor().hashCode();
            hash = 37 * hash + 16;
            hash = 53 * hash + this.getVersion().hashCode();
            hash = 37 * hash + 17;
            hash = 53 * hash + this.getWebappUrl().hashCode();
            // Fields 20 and 29 are hashed right after 17 rather than in field-number order. The
            // order only has to stay fixed; moving it would change every hash value but would not
            // break equals.
            hash = 37 * hash + 20;
            hash = 53 * hash + this.getDriverId().hashCode();
            hash = 37 * hash + 29;
            hash = 53 * hash + this.getDriverData().hashCode();
            if (this.hasAuthorized()) {
                hash = 37 * hash + 18;
                hash = 53 * hash + this.getAuthorized().hashCode();
            }

            if (this.hasCommissioned()) {
                hash = 37 * hash + 19;
                hash = 53 * hash + this.getCommissioned().hashCode();
            }

            if (this.hasSiteAuthorized()) {
                hash = 37 * hash + 21;
                hash = 53 * hash + this.getSiteAuthorized().hashCode();
            }

            if (this.hasIdInconsistent()) {
                hash = 37 * hash + 22;
                hash = 53 * hash + this.getIdInconsistent().hashCode();
            }

            hash = 37 * hash + 23;
            hash = 53 * hash + this.siteState_;
            if (this.hasPort()) {
                hash = 37 * hash + 24;
                hash = 53 * hash + this.getPort().hashCode();
            }

            // Hashes the raw number list, in line with the raw comparison in equals.
            if (this.getStatusCount() > 0) {
                hash = 37 * hash + 25;
                hash = 53 * hash + this.status_.hashCode();
            }

            if (this.getSiteStatusCount() > 0) {
                hash = 37 * hash + 26;
                hash = 53 * hash + this.siteStatus_.hashCode();
            }

            if (this.getAccessPointCount() > 0) {
                hash = 37 * hash + 31;
                hash = 53 * hash + this.getAccessPointList().hashCode();
            }

            if (this.getAlarmCount() > 0) {
                hash = 37 * hash + 27;
                hash = 53 * hash + this.getAlarmList().hashCode();
            }

            if (this.getRelayCount() > 0) {
                hash = 37 * hash + 28;
                hash = 53 * hash + this.getRelayList().hashCode();
            }

            if (this.hasHostname()) {
                hash = 37 * hash + 30;
                hash = 53 * hash + this.getHostname().hashCode();
            }

            if (this.hasSiteAllowsDelete()) {
                hash = 37 * hash + 32;
                hash = 53 * hash + this.getSiteAllowsDelete().hashCode();
            }

            if (this.getLicensesCount() > 0) {
                hash = 37 * hash + 33;
                hash = 53 * hash + this.getLicensesList().hashCode();
            }

            if (this.getInitializationStatusReasonCount() > 0) {
                hash = 37 * hash + 34;
                hash = 53 * hash + this.initializationStatusReason_.hashCode();
            }

            // Finally mixes in the superclass's unknown-field set.
            hash = 29 * hash + this.unknownFields.hashCode();
            this.memoizedHashCode = hash;
            return hash;
        }
    }

    /**
     * Every parseFrom goes through PARSER and so through the stream constructor. On bad input it
     * throws InvalidProtocolBufferException.
     */
    public static Device parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (Device)PARSER.parseFrom(data);
    }

    /**
     * The registry is passed on to nested message parsers.
     */
    public static Device parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * Byte array form of the same parse.
     */
    public static Device parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static Device parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * parseWithIOException reports stream read failures as IOException instead of wrapping them.
     */
    public static Device parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static Device parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix first and then exactly that many bytes, so several messages can
     * be read one after another from one stream.
     */
    public static Device parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static Device parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Parses from an already open CodedInputStream, reading up to its current limit.
     */
    public static Device parseFrom(CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static Device parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Instance form of newBuilder, used by library code that only holds a message.
     */
    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    /**
     * toBuilder on the default instance skips merging and returns an empty Builder.
     */
    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Starts empty and merges prototype. Because the Builder starts at defaults and mergeFrom only
     * skips default values, the result matches prototype field for field.
     */
    public static Builder newBuilder(Device prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    /**
     * The default instance needs no merge; any other instance is copied in through
     * mergeFrom(Device).
     */
    @Override
    public Builder toBuilder() {
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * Creates a child builder that reports changes to parent, for use when this message is nested
     * in another builder.
     */
    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code pelcotools.Device}
     *
     * Each repeated or message field is held in one of two modes: a plain value (source_,
     * authorized_, ...) or a lazily made field builder (sourceBuilder_, authorizedBuilder_, ...).
     * Only one is live at a time, and every accessor branches on which one is.
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            DeviceOrBuilder {

        /**
         * Ownership bits: a set bit means the matching list is a private ArrayList this builder
         * may change, and a clear bit means it may be shared and must be copied first. 0x00000400
         * is sources, 0x02000000 status, 0x04000000 site status, 0x08000000 access points,
         * 0x10000000 alarms and 0x20000000 relays.
         */
        private int bitField0_;

        /**
         * Ownership bits for licenses (0x00000001) and initialization status reasons (0x00000002).
         */
        private int bitField1_;

        /**
         * Same descriptor as Device.getDescriptor.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return MeldavikToolsProto.internal_static_pelcotools_Device_descriptor;
        }

        /**
         * Uses the message's accessor table, registered with the Builder class this time.
         */
        @Override
        protected FieldAccessorTable
                internalGetFieldAccessorTable() {
            return MeldavikToolsProto.internal_static_pelcotools_Device_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            Device.class, Builder.class);
        }

        // Construct using com.meldavik.vms.pelcotools.grpc.Device.newBuilder()
        private Builder() {
            // Called by both constructors, so the alwaysUseFieldBuilders setting takes effect
            // whichever way the builder is created.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            // A child builder: its onChanged calls reach parent.
            super(parent);
            maybeForceBuilderInitialization();
        }
        /**
         * When the library flag alwaysUseFieldBuilders is on, the five repeated message fields
         * switch to field builders at once. Otherwise they stay plain lists until a nested builder
         * is requested.
         */
        private void maybeForceBuilderInitialization() {
            if (Device.alwaysUseFieldBuilders) {
                getSourceFieldBuilder();
                getAccessPointFieldBuilder();
                getAlarmFieldBuilder();
                getRelayFieldBuilder();
                getLicensesFieldBuilder();
            }
        }
        /**
         * Returns every field to its default. Repeated message fields that already have a field
         * builder clear it and keep it, while single wrappers drop their builder, since hasX
         * counts a live builder as present.
         */
        @Override
        public Builder clear() {
            super.clear();
            id_ = "";

            ip_ = "";

            name_ = "";

            dateAdded_ = "";

            mac_ = "";

            model_ = "";

            serial_ = "";

            siteDeviceId_ = "";

            siteId_ = "";

            locallyDiscovered_ = false;

            // Plain-list mode resets to the shared empty list and clears the ownership bit, so the
            // next add copies first.
            if (sourceBuilder_ == null) {
                source_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000400);
            } else {
                sourceBuilder_.clear();
            }
            state_ = 0;

            type_ = 0;

            username_ = "";

            vendor_ = "";

            version_ = "";

            webappUrl_ = "";

            driverId_ = "";

            driverData_ = "";

            // Both branches null the value; the second also discards the field builder so that
            // hasAuthorized turns false.
            if (authorizedBuilder_ == null) {
                authorized_ = null;
            } else {
                authorized_ = null;
                authorizedBuilder_ = null;
            }
            if (commissionedBuilder_ == null) {
                commissioned_ = null;
            } else {
                commissioned_ = null;
                commissionedBuilder_ = null;
            }
            if (siteAuthorizedBuilder_ == null) {
                siteAuthorized_ = null;
            } else {
                siteAuthorized_ = null;
                siteAuthorizedBuilder_ = null;
            }
            if (idInconsistentBuilder_ == null) {
                idInconsistent_ = null;
            } else {
                idInconsistent_ = null;
                idInconsistentBuilder_ = null;
            }
            siteState_ = 0;

            if (portBuilder_ == null) {
                port_ = null;
            } else {
                port_ = null;
                portBuilder_ = null;
            }
            // Enum lists have no field builder mode, so they always reset to the shared empty list
            // and clear the bit.
            status_ = java.util.Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x02000000);
            siteStatus_ = java.util.Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x04000000);
            if (accessPointBuilder_ == null) {
                accessPoint_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x08000000);
            } else {
                accessPointBuilder_.clear();
            }
            if (alarmBuilder_ == null) {
                alarm_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x10000000);
            } else {
                alarmBuilder_.clear();
            }
            if (relayBuilder_ == null) {
                relay_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x20000000);
            } else {
                relayBuilder_.clear();
            }
            if (hostnameBuilder_ == null) {
                hostname_ = null;
            } else {
                hostname_ = null;
                hostnameBuilder_ = null;
            }
            if (siteAllowsDeleteBuilder_ == null) {
                siteAllowsDelete_ = null;
            } else {
                siteAllowsDelete_ = null;
                siteAllowsDeleteBuilder_ = null;
            }
            // Licenses use bitField1_, not bitField0_.
            if (licensesBuilder_ == null) {
                licenses_ = java.util.Collections.emptyList();
                bitField1_ = (bitField1_ & ~0x00000001);
            } else {
                licensesBuilder_.clear();
            }
            // Clears ownership bit 0x00000002 in bitField1_ together with the list.
            initializationStatusReason_ = java.util.Collections.emptyList();
            bitField1_ = (bitField1_ & ~0x00000002);
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return MeldavikToolsProto.internal_static_pelcotools_Device_descriptor;
        }

        @Override
        public Device getDefaultInstanceForType() {
            return Device.getDefaultInstance();
        }

        /**
         * isInitialized always passes for Device, so build returns the same message buildPartial
         * does.
         */
        @Override
        public Device build() {
            Device result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        /**
         * Copies fields into a new Device. A list this builder owns is wrapped as unmodifiable and
         * its bit cleared before being shared, so the next change here goes through an
         * ensure...IsMutable method and copies instead of altering the built message.
         */
        @Override
        public Device buildPartial() {
            Device result = new Device(this);
            int from_bitField0_ = bitField0_;
            int from_bitField1_ = bitField1_;
            int to_bitField0_ = 0;
            // Strings move in whichever form the builder holds, String or ByteString. Both are
            // immutable, so the message and the builder can share them.
            result.id_ = id_;
            result.ip_ = ip_;
            result.name_ = name_;
            result.dateAdded_ = dateAdded_;
            result.mac_ = mac_;
            result.model_ = model_;
            result.serial_ = serial_;
            result.siteDeviceId_ = siteDeviceId_;
            result.siteId_ = siteId_;
            result.locallyDiscovered_ = locallyDiscovered_;
            // Plain mode shares the list; builder mode asks the field builder for its built list
            // instead.
            if (sourceBuilder_ == null) {
                if (((bitField0_ & 0x00000400) == 0x00000400)) {
                    source_ = java.util.Collections.unmodifiableList(source_);
                    bitField0_ = (bitField0_ & ~0x00000400);
                }
                result.source_ = source_;
            } else {
                result.source_ = sourceBuilder_.build();
            }
            result.state_ = state_;
            result.type_ = type_;
            result.username_ = username_;
            result.vendor_ = vendor_;
            result.version_ = version_;
            result.webappUrl_ = webappUrl_;
            result.driverId_ = driverId_;
            result.driverData_ = driverData_;
            // A live field builder contributes a freshly built message; otherwise the plain value
            // passes through, and null keeps the field absent.
            if (authorizedBuilder_ == null) {
                result.authorized_ = authorized_;
            } else {
                result.authorized_ = authorizedBuilder_.build();
            }
            if (commissionedBuilder_ == null) {
                result.commissioned_ = commissioned_;
            } else {
                result.commissioned_ = commissionedBuilder_.build();
            }
            if (siteAuthorizedBuilder_ == null) {
                result.siteAuthorized_ = siteAuthorized_;
            } else {
                result.siteAuthorized_ = siteAuthorizedBuilder_.build();
            }
            if (idInconsistentBuilder_ == null) {
                result.idInconsistent_ = idInconsistent_;
            } else {
                result.idInconsistent_ = idInconsistentBuilder_.build();
            }
            result.siteState_ = siteState_;
            if (portBuilder_ == null) {
                result.port_ = port_;
            } else {
                result.port_ = portBuilder_.build();
            }
            // Enum lists are always plain, so only the ownership step applies.
            if (((bitField0_ & 0x02000000) == 0x02000000)) {
                status_ = java.util.Collections.unmodifiableList(status_);
                bitField0_ = (bitField0_ & ~0x02000000);
            }
            result.status_ = status_;
            if (((bitField0_ & 0x04000000) == 0x04000000)) {
                siteStatus_ = java.util.Collections.unmodifiableList(siteStatus_);
                bitField0_ = (bitField0_ & ~0x04000000);
            }
            result.siteStatus_ = siteStatus_;
            if (accessPointBuilder_ == null) {
                if (((bitField0_ & 0x08000000) == 0x08000000)) {
                    accessPoint_ = java.util.Collections.unmodifiableList(accessPoint_);
                    bitField0_ = (bitField0_ & ~0x08000000);
                }
                result.accessPoint_ = accessPoint_;
            } else {
                result.accessPoint_ = accessPointBuilder_.build();
            }
            if (alarmBuilder_ == null) {
                if (((bitField0_ & 0x10000000) == 0x10000000)) {
                    alarm_ = java.util.Collections.unmodifiableList(alarm_);
                    bitField0_ = (bitField0_ & ~0x10000000);
                }
                result.alarm_ = alarm_;
            } else {
                result.alarm_ = alarmBuilder_.build();
            }
            if (relayBuilder_ == null) {
                if (((bitField0_ & 0x20000000) == 0x20000000)) {
                    relay_ = java.util.Collections.unmodifiableList(relay_);
                    bitField0_ = (bitField0_ & ~0x20000000);
                }
                result.relay_ = relay_;
            } else {
                result.relay_ = relayBuilder_.build();
            }
            if (hostnameBuilder_ == null) {
                result.hostname_ = hostname_;
            } else {
                result.hostname_ = hostnameBuilder_.build();
            }
            if (siteAllowsDeleteBuilder_ == null) {
                result.siteAllowsDelete_ = siteAllowsDelete_;
            } else {
                result.siteAllowsDelete_ = siteAllowsDeleteBuilder_.build();
            }
            if (licensesBuilder_ == null) {
                if (((bitField1_ & 0x00000001) == 0x00000001)) {
                    licenses_ = java.util.Collections.unmodifiableList(licenses_);
                    bitField1_ = (bitField1_ & ~0x00000001);
                }
                result.licenses_ = licenses_;
            } else {
                result.licenses_ = licensesBuilder_.build();
            }
            if (((bitField1_ & 0x00000002) == 0x00000002)) {
                initializationStatusReason_ = java.util.Collections.unmodifiableList(initializationStatusReason_);
                bitField1_ = (bitField1_ & ~0x00000002);
            }
            result.initializationStatusReason_ = initializationStatusReason_;
            // The message's own bit field gets 0; no field above uses presence bits.
            result.bitField0_ = to_bitField0_;
            // Library hook run after each build.
            onBuilt();
            return result;
        }

        /**
         * These overrides only narrow the return type to Builder for chaining; the work is done in
         * the library superclass.
         */
        @Override
        public Builder clone() {
            return super.clone();
        }
        @Override
        public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return super.setField(field, value);
        }
        @Override
        public Builder clearField(
                Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }
        @Override
        public Builder clearOneof(
                Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }
        @Override
        public Builder setRepeatedField(
                Descriptors.FieldDescriptor field,
                int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }
        @Override
        public Builder addRepeatedField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return super.addRepeatedField(field, value);
        }
        /**
         * A Device takes the typed merge below. Any other message falls back to the library's
         * reflective merge.
         */
        @Override
        public Builder mergeFrom(Message other) {
            if (other instanceof Device) {
                return mergeFrom((Device)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Proto3 merge: a string, bool or enum of other overwrites this builder's value only when it
         * differs from its default, a set wrapper is merged into this one, and repeated fields are
         * appended. An empty list of this builder is swapped for other's unmodifiable list, with the
         * ownership bit cleared so the next change copies it first.
         */
        public Builder mergeFrom(Device other) {
            // Merging the default instance changes nothing, so it returns early without calling
            // onChanged.
            if (other == Device.getDefaultInstance()) return this;
            // A non-empty string overwrites and an empty one leaves this builder's value, so
            // merging cannot clear a string: "cam1" merged with "" stays "cam1".
            if (!other.getId().isEmpty()) {
                id_ = other.id_;
                onChanged();
            }
            if (!other.getIp().isEmpty()) {
                ip_ = other.ip_;
                onChanged();
            }
            if (!other.getName().isEmpty()) {
                name_ = other.name_;
                onChanged();
            }
            if (!other.getDateAdded().isEmpty()) {
                dateAdded_ = other.dateAdded_;
                onChanged();
            }
            if (!other.getMac().isEmpty()) {
                mac_ = other.mac_;
                onChanged();
            }
            if (!other.getModel().isEmpty()) {
                model_ = other.model_;
                onChanged();
            }
            if (!other.getSerial().isEmpty()) {
                serial_ = other.serial_;
                onChanged();
            }
            if (!other.getSiteDeviceId().isEmpty()) {
                siteDeviceId_ = other.siteDeviceId_;
                onChanged();
            }
            if (!other.getSiteId().isEmpty()) {
                siteId_ = other.siteId_;
                onChanged();
            }
            // Only a true value is copied; a false in other never resets this builder's true.
            if (other.getLocallyDiscovered() != false) {
                setLocallyDiscovered(other.getLocallyDiscovered());
            }
            // Plain-list mode: an empty list here adopts other's unmodifiable list with the bit
            // cleared instead of copying it, and a non-empty one is copied on first write and
            // appended to. [] merged with [a, b] shares other's list; [x] merged with [a, b] gives
            // [x, a, b].
            if (sourceBuilder_ == null) {
                if (!other.source_.isEmpty()) {
                    if (source_.isEmpty()) {
                        source_ = other.source_;
                        bitField0_ = (bitField0_ & ~0x00000400);
                    } else {
                        ensureSourceIsMutable();
                        source_.addAll(other.source_);
                    }
                    onChanged();
                }
            } else {
                // Field-builder mode: an empty builder is disposed and replaced by other's list,
                // wrapped in a new builder only when alwaysUseFieldBuilders is on. A non-empty
                // builder appends.
                if (!other.source_.isEmpty()) {
                    if (sourceBuilder_.isEmpty()) {
                        sourceBuilder_.dispose();
                        sourceBuilder_ = null;
                        source_ = other.source_;
                        bitField0_ = (bitField0_ & ~0x00000400);
                        sourceBuilder_ =
                                Device.alwaysUseFieldBuilders ?
                                        getSourceFieldBuilder() : null;
                    } else {
                        sourceBuilder_.addAllMessages(other.source_);
                    }
                }
            }
            // Enum numbers are copied raw, unknown ones included; 0 is the default and is skipped.
            if (other.state_ != 0) {
                setStateValue(other.getStateValue());
            }
            if (other.type_ != 0) {
                setTypeValue(other.getTypeValue());
            }
            if (!other.getUsername().isEmpty()) {
                username_ = other.username_;
                onChanged();
            }
            if (!other.getVendor().isEmpty()) {
                vendor_ = other.vendor_;
                onChanged();
            }
            if (!other.getVersion().isEmpty()) {
                version_ = other.version_;
                onChanged();
            }
            if (!other.getWebappUrl().isEmpty()) {
                webappUrl_ = other.webappUrl_;
                onChanged();
            }
            if (!other.getDriverId().isEmpty()) {
                driverId_ = other.driverId_;
                onChanged();
            }
            if (!other.getDriverData().isEmpty()) {
                driverData_ = other.driverData_;
                onChanged();
            }
            // Wrappers are merged field by field rather than replaced; see mergeAuthorized for the
            // rule.
            if (other.hasAuthorized()) {
                mergeAuthorized(other.getAuthorized());
            }
            if (other.hasCommissioned()) {
                mergeCommissioned(other.getCommissioned());
            }
            if (other.hasSiteAuthorized()) {
                mergeSiteAuthorized(other.getSiteAuthorized());
            }
            if (other.hasIdInconsistent()) {
                mergeIdInconsistent(other.getIdInconsistent());
            }
            // Raw number copy for site state, skipping 0.
            if (other.siteState_ != 0) {
                setSiteStateValue(other.getSiteStateValue());
            }
            if (other.hasPort()) {
                mergePort(other.getPort());
            }
            // Same adopt-or-append rule as the plain source list, with bit 0x02000000.
            if (!other.status_.isEmpty()) {
                if (status_.isEmpty()) {
                    status_ = other.status_;
                    bitField0_ = (bitField0_ & ~0x02000000);
                } else {
                    ensureStatusIsMutable();
                    status_.addAll(other.status_);
                }
                onChanged();
            }
            // Same rule for site status, with bit 0x04000000.
            if (!other.siteStatus_.isEmpty()) {
                if (siteStatus_.isEmpty()) {
                    siteStatus_ = other.siteStatus_;
                    bitField0_ = (bitField0_ & ~0x04000000);
                } else {
                    ensureSiteStatusIsMutable();
                    siteStatus_.addAll(other.siteStatus_);
                }
                onChanged();
            }
            // Same two-mode handling as sources, for access points.
            if (accessPointBuilder_ == null) {
                if (!other.accessPoint_.isEmpty()) {
                    if (accessPoint_.isEmpty()) {
                        accessPoint_ = other.accessPoint_;
                        bitField0_ = (bitField0_ & ~0x08000000);
                    } else {
                        ensureAccessPointIsMutable();
                        accessPoint_.addAll(other.accessPoint_);
                    }
                    onChanged();
                }
            } else {
                if (!other.accessPoint_.isEmpty()) {
                    if (accessPointBuilder_.isEmpty()) {
                        accessPointBuilder_.dispose();
                        accessPointBuilder_ = null;
                        accessPoint_ = other.accessPoint_;
                        bitField0_ = (bitField0_ & ~0x08000000);
                        accessPointBuilder_ =
                                Device.alwaysUseFieldBuilders ?
                                        getAccessPointFieldBuilder() : null;
                    } else {
                        accessPointBuilder_.addAllMessages(other.accessPoint_);
                    }
                }
            }
            // Same two-mode handling for alarms.
            if (alarmBuilder_ == null) {
                if (!other.alarm_.isEmpty()) {
                    if (alarm_.isEmpty()) {
                        alarm_ = other.alarm_;
                        bitField0_ = (bitField0_ & ~0x10000000);
                    } else {
                        ensureAlarmIsMutable();
                        alarm_.addAll(other.alarm_);
                    }
                    onChanged();
                }
            } else {
                if (!other.alarm_.isEmpty()) {
                    if (alarmBuilder_.isEmpty()) {
                        alarmBuilder_.dispose();
                        alarmBuilder_ = null;
                        alarm_ = other.alarm_;
                        bitField0_ = (bitField0_ & ~0x10000000);
                        alarmBuilder_ =
                                Device.alwaysUseFieldBuilders ?
                                        getAlarmFieldBuilder() : null;
                    } else {
                        alarmBuilder_.addAllMessages(other.alarm_);
                    }
                }
            }
            // Same two-mode handling for relays.
            if (relayBuilder_ == null) {
                if (!other.relay_.isEmpty()) {
                    if (relay_.isEmpty()) {
                        relay_ = other.relay_;
                        bitField0_ = (bitField0_ & ~0x20000000);
                    } else {
                        ensureRelayIsMutable();
                        relay_.addAll(other.relay_);
                    }
                    onChanged();
                }
            } else {
                if (!other.relay_.isEmpty()) {
                    if (relayBuilder_.isEmpty()) {
                        relayBuilder_.dispose();
                        relayBuilder_ = null;
                        relay_ = other.relay_;
                        bitField0_ = (bitField0_ & ~0x20000000);
                        relayBuilder_ =
                                Device.alwaysUseFieldBuilders ?
                                        getRelayFieldBuilder() : null;
                    } else {
                        relayBuilder_.addAllMessages(other.relay_);
                    }
                }
            }
            if (other.hasHostname()) {
                mergeHostname(other.getHostname());
            }
            if (other.hasSiteAllowsDelete()) {
                mergeSiteAllowsDelete(other.getSiteAllowsDelete());
            }
            // Same two-mode handling for licenses, tracked in bitField1_.
            if (licensesBuilder_ == null) {
                if (!other.licenses_.isEmpty()) {
                    if (licenses_.isEmpty()) {
                        licenses_ = other.licenses_;
                        bitField1_ = (bitField1_ & ~0x00000001);
                    } else {
                        ensureLicensesIsMutable();
                        licenses_.addAll(other.licenses_);
                    }
                    onChanged();
                }
            } else {
                if (!other.licenses_.isEmpty()) {
                    if (licensesBuilder_.isEmpty()) {
                        licensesBuilder_.dispose();
                        licensesBuilder_ = null;
                        licenses_ = other.licenses_;
                        bitField1_ = (bitField1_ & ~0x00000001);
                        licensesBuilder_ =
                                Device.alwaysUseFieldBuilders ?
                                        getLicensesFieldBuilder() : null;
                    } else {
                        licensesBuilder_.addAllMessages(other.licenses_);
                    }
                }
            }
            // Adopt-or-append for reason numbers, with bit 0x00000002 of bitField1_.
            if (!other.initializationStatusReason_.isEmpty()) {
                if (initializationStatusReason_.isEmpty()) {
                    initializationStatusReason_ = other.initializationStatusReason_;
                    bitField1_ = (bitField1_ & ~0x00000002);
                } else {
                    ensureInitializationStatusReasonIsMutable();
                    initializationStatusReason_.addAll(other.initializationStatusReason_);
                }
                onChanged();
            }
            // Runs even when nothing in other differed from its default.
            onChanged();
            return this;
        }

        /**
         * Device has no required fields, so a builder is always ready to build.
         */
        @Override
        public final boolean isInitialized() {
            return true;
        }

        /**
         * Whatever was read before a parse error is still merged in the finally block, and then the
         * original IOException is rethrown.
         */
        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // Stays null when the failure leaves no unfinished message, in which case nothing is
            // merged.
            Device parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // The unfinished message holds the fields read before the error; the finally block
                // merges them in.
                parsedMessage = (Device) e.getUnfinishedMessage();
                // Rethrows the underlying IOException when the stream caused the failure,
                // otherwise the parse exception itself.
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Same String-or-ByteString scheme as the message: setId stores a String, setIdBytes
         * stores checked bytes, and each getter converts and caches on demand.
         */
        private Object id_ = "";
        /**
         * <code>string id = 1;</code>
         */
        @Override
        public String getId() {
            // Decodes once and caches the String.
            Object ref = id_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                id_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string id = 1;</code>
         */
        @Override
        public ByteString
        getIdBytes() {
            // Encodes once and caches the bytes.
            Object ref = id_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                id_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string id = 1;</code>
         */
        public Builder setId(
                String value) {
            // Null is refused; use clearId to return to the empty default.
            if (value == null) {
                throw new NullPointerException();
            }

            id_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string id = 1;</code>
         */
        public Builder clearId() {

            // Takes the default instance's value, the empty string.
            id_ = getDefaultInstance().getId();
            onChanged();
            return this;
        }
        /**
         * <code>string id = 1;</code>
         */
        public Builder setIdBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Rejects bytes that are not valid UTF-8, so that getId can always decode what is
            // stored.
            checkByteStringIsUtf8(value);

            id_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 2, in dual form.
         */
        private Object ip_ = "";
        /**
         * <code>string ip = 2;</code>
         */
        @Override
        public String getIp() {
            Object ref = ip_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                ip_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string ip = 2;</code>
         */
        @Override
        public ByteString
        getIpBytes() {
            Object ref = ip_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                ip_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string ip = 2;</code>
         */
        public Builder setIp(
                String value) {
            // Null is refused, as for every string setter here.
            if (value == null) {
                throw new NullPointerException();
            }

            ip_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string ip = 2;</code>
         */
        public Builder clearIp() {

            // Resets to the default empty string.
            ip_ = getDefaultInstance().getIp();
            onChanged();
            return this;
        }
        /**
         * <code>string ip = 2;</code>
         */
        public Builder setIpBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // UTF-8 check before storing bytes.
            checkByteStringIsUtf8(value);

            ip_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 3.
         */
        private Object name_ = "";
        /**
         * <code>string name = 3;</code>
         */
        @Override
        public String getName() {
            Object ref = name_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                name_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string name = 3;</code>
         */
        @Override
        public ByteString
        getNameBytes() {
            Object ref = name_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                name_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string name = 3;</code>
         */
        public Builder setName(
                String value) {
            // Null is refused.
            if (value == null) {
                throw new NullPointerException();
            }

            name_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string name = 3;</code>
         */
        public Builder clearName() {

            // Resets to "".
            name_ = getDefaultInstance().getName();
            onChanged();
            return this;
        }
        /**
         * <code>string name = 3;</code>
         */
        public Builder setNameBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // UTF-8 check before storing bytes.
            checkByteStringIsUtf8(value);

            name_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 4.
         */
        private Object dateAdded_ = "";
        /**
         * <code>string date_added = 4;</code>
         */
        @Override
        public String getDateAdded() {
            Object ref = dateAdded_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                dateAdded_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string date_added = 4;</code>
         */
        @Override
        public ByteString
        getDateAddedBytes() {
            Object ref = dateAdded_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                dateAdded_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string date_added = 4;</code>
         */
        public Builder setDateAdded(
                String value) {
            // Null is refused; the text is stored unchecked.
            if (value == null) {
                throw new NullPointerException();
            }

            dateAdded_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string date_added = 4;</code>
         */
        public Builder clearDateAdded() {

            // Resets to "".
            dateAdded_ = getDefaultInstance().getDateAdded();
            onChanged();
            return this;
        }
        /**
         * <code>string date_added = 4;</code>
         */
        public Builder setDateAddedBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // UTF-8 check before storing bytes.
            checkByteStringIsUtf8(value);

            dateAdded_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 5.
         */
        private Object mac_ = "";
        /**
         * <code>string mac = 5;</code>
         */
        @Override
        public String getMac() {
            Object ref = mac_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                mac_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string mac = 5;</code>
         */
        @Override
        public ByteString
        getMacBytes() {
            Object ref = mac_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                mac_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string mac = 5;</code>
         */
        public Builder setMac(
                String value) {
            // Null is refused; the format of the text is not checked.
            if (value == null) {
                throw new NullPointerException();
            }

            mac_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string mac = 5;</code>
         */
        public Builder clearMac() {

            // Resets to "".
            mac_ = getDefaultInstance().getMac();
            onChanged();
            return this;
        }
        /**
         * <code>string mac = 5;</code>
         */
        public Builder setMacBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // UTF-8 check before storing bytes.
            checkByteStringIsUtf8(value);

            mac_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 6.
         */
        private Object model_ = "";
        /**
         * <code>string model = 6;</code>
         */
        @Override
        public String getModel() {
            Object ref = model_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                model_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string model = 6;</code>
         */
        @Override
        public ByteString
        getModelBytes() {
            Object ref = model_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                model_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string model = 6;</code>
         */
        public Builder setModel(
                String value) {
            // Null is refused.
            if (value == null) {
                throw new NullPointerException();
            }

            model_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string model = 6;</code>
         */
        public Builder clearModel() {

            // Resets to "".
            model_ = getDefaultInstance().getModel();
            onChanged();
            return this;
        }
        /**
         * <code>string model = 6;</code>
         */
        public Builder setModelBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // UTF-8 check before storing bytes.
            checkByteStringIsUtf8(value);

            model_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 7.
         */
        private Object serial_ = "";
        /**
         * <code>string serial = 7;</code>
         */
        @Override
        public String getSerial() {
            Object ref = serial_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                serial_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string serial = 7;</code>
         */
        @Override
        public ByteString
        getSerialBytes() {
            Object ref = serial_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                serial_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string serial = 7;</code>
         */
        public Builder setSerial(
                String value) {
            // Null is refused.
            if (value == null) {
                throw new NullPointerException();
            }

            serial_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string serial = 7;</code>
         */
        public Builder clearSerial() {

            // Resets to "".
            serial_ = getDefaultInstance().getSerial();
            onChanged();
            return this;
        }
        /**
         * <code>string serial = 7;</code>
         */
        public Builder setSerialBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // UTF-8 check before storing bytes.
            checkByteStringIsUtf8(value);

            serial_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 8.
         */
        private Object siteDeviceId_ = "";
        /**
         * <code>string site_device_id = 8;</code>
         */
        @Override
        public String getSiteDeviceId() {
            Object ref = siteDeviceId_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                siteDeviceId_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string site_device_id = 8;</code>
         */
        @Override
        public ByteString
        getSiteDeviceIdBytes() {
            Object ref = siteDeviceId_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                siteDeviceId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string site_device_id = 8;</code>
         */
        public Builder setSiteDeviceId(
                String value) {
            // Null is refused.
            if (value == null) {
                throw new NullPointerException();
            }

            siteDeviceId_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string site_device_id = 8;</code>
         */
        public Builder clearSiteDeviceId() {

            // Resets to "".
            siteDeviceId_ = getDefaultInstance().getSiteDeviceId();
            onChanged();
            return this;
        }
        /**
         * <code>string site_device_id = 8;</code>
         */
        public Builder setSiteDeviceIdBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // UTF-8 check before storing bytes.
            checkByteStringIsUtf8(value);

            siteDeviceId_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 9.
         */
        private Object siteId_ = "";
        /**
         * <code>string site_id = 9;</code>
         */
        @Override
        public String getSiteId() {
            Object ref = siteId_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                siteId_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string site_id = 9;</code>
         */
        @Override
        public ByteString
        getSiteIdBytes() {
            Object ref = siteId_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                siteId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string site_id = 9;</code>
         */
        public Builder setSiteId(
                String value) {
            // Null is refused.
            if (value == null) {
                throw new NullPointerException();
            }

            siteId_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string site_id = 9;</code>
         */
        public Builder clearSiteId() {

            // Resets to "".
            siteId_ = getDefaultInstance().getSiteId();
            onChanged();
            return this;
        }
        /**
         * <code>string site_id = 9;</code>
         */
        public Builder setSiteIdBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // UTF-8 check before storing bytes.
            checkByteStringIsUtf8(value);

            siteId_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder value for field 10, false by default.
         */
        private boolean locallyDiscovered_ ;
        /**
         * <code>bool locally_discovered = 10;</code>
         */
        @Override
        public boolean getLocallyDiscovered() {
            return locallyDiscovered_;
        }
        /**
         * <code>bool locally_discovered = 10;</code>
         */
        public Builder setLocallyDiscovered(boolean value) {

            // Setting false is allowed, but false is not written, so it reads back as absent after
            // a round trip.
            locallyDiscovered_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>bool locally_discovered = 10;</code>
         */
        public Builder clearLocallyDiscovered() {

            locallyDiscovered_ = false;
            onChanged();
            return this;
        }

        /**
         * Plain-list storage for field 11, used while sourceBuilder_ is null. It starts as the
         * shared empty list with bit 0x00000400 clear.
         */
        private List<DataSource> source_ = java.util.Collections.emptyList();
        /**
         * Copy-on-first-write for the sources, keyed on bit 0x00000400 of bitField0_.
         */
        private void ensureSourceIsMutable() {
            // Copies only when the bit is clear, so a run of adds copies the list once and then
            // appends in place.
            if (!((bitField0_ & 0x00000400) == 0x00000400)) {
                source_ = new ArrayList<DataSource>(source_);
                bitField0_ |= 0x00000400;
            }
        }
        /**
         * Once created it holds the elements and source_ is null, so every accessor checks
         * sourceBuilder_ first.
         */
        private RepeatedFieldBuilderV3<DataSource, DataSource.Builder, DataSourceOrBuilder> sourceBuilder_;

        /**
         * <code>repeated .pelcotools.DataSource source = 11;</code>
         */
        public List<DataSource> getSourceList() {
            // Unmodifiable view in plain mode, so callers must use addSource and the other setters
            // to change the list.
            if (sourceBuilder_ == null) {
                return Collections.unmodifiableList(source_);
            } else {
                return sourceBuilder_.getMessageList();
            }
        }

        /**
         * Counts through whichever mode is live.
         */
        public int getSourceCount() {
            if(this.sourceBuilder_ == null) {
                return this.source_.size();
            } else {
                return this.sourceBuilder_.getCount();
            }
        }

        /**
         * Builder mode builds the element at that index on request.
         */
        public DataSource getSource(int index) {
            if(this.sourceBuilder_ == null) {
                return this.source_.get(index);
            } else {
                return (DataSource) this.sourceBuilder_.getMessage(index);
            }
        }

        public Device.Builder setSource(int index, DataSource value) {
            // The null check happens here only in plain mode; in builder mode the value goes
            // straight to setMessage.
            if(this.sourceBuilder_ == null) {
                if(value == null) {
                    throw new NullPointerException();
                }

                // Copies a shared list before replacing the element.
                this.ensureSourceIsMutable();
                this.source_.set(index, value);
                this.onChanged();
            } else {
                this.sourceBuilder_.setMessage(index, value);
            }

            return this;
        }

        /**
         * Builds builderForValue now, so later changes to that builder do not reach this list.
         */
        public Device.Builder setSource(int index, DataSource.Builder builderForValue) {
            if(this.sourceBuilder_ == null) {
                this.ensureSourceIsMutable();
                this.source_.set(index, builderForValue.build());
                this.onChanged();
            } else {
                this.sourceBuilder_.setMessage(index, builderForValue.build());
            }

            return this;
        }

        /**
         * Appends at the end; ensureSourceIsMutable copies a shared list first.
         */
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

        /**
         * Inserts at index and shifts later elements; index may equal the current size.
         */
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

        /**
         * Builds the given builder immediately and appends the result.
         */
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

        /**
         * Inserts a message built from the given builder at index.
         */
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

        /**
         * Copies once, then appends every element of values in iteration order.
         */
        public Device.Builder addAllSource(Iterable<? extends DataSource> values) {
            if(this.sourceBuilder_ == null) {
                this.ensureSourceIsMutable();
                AbstractMessageLite.Builder.addAll(values, this.source_);
                this.onChanged();
            } else {
                this.sourceBuilder_.addAllMessages(values);
            }

            return this;
        }

        /**
         * -1025 is ~0x00000400, so this clears the ownership bit while resetting to the shared
         * empty list.
         */
        public Device.Builder clearSource() {
            if(this.sourceBuilder_ == null) {
                this.source_ = Collections.emptyList();
                this.bitField0_ &= -1025;
                this.onChanged();
            } else {
                this.sourceBuilder_.clear();
            }

            return this;
        }

        /**
         * Copies a shared list before removing; later elements shift down.
         */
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
         * Switches the field to builder mode and returns a live builder for one element.
         */
        public DataSource.Builder getSourceBuilder(int index) {
            return (DataSource.Builder) this.getSourceFieldBuilder().getBuilder(index);
        }

        /**
         * In builder mode this may return a live element builder instead of a message.
         */
        public DataSourceOrBuilder getSourceOrBuilder(int index) {
            if(this.sourceBuilder_ == null) {
                return this.source_.get(index);
            } else {
                return (DataSourceOrBuilder) this.sourceBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * Unmodifiable view in plain mode, live OrBuilder view in builder mode.
         */
        public List<? extends DataSourceOrBuilder> getSourceOrBuilderList() {
            if(this.sourceBuilder_ != null) {
                return this.sourceBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(this.source_);
            }
        }

        /**
         * Appends a default DataSource and returns its builder. Edits made through it show up in
         * getSourceList and in the next build.
         */
        public DataSource.Builder addSourceBuilder() {
            return (DataSource.Builder) this.getSourceFieldBuilder().addBuilder(DataSource.getDefaultInstance());
        }

        /**
         * Inserts a default element at index and returns its builder.
         */
        public DataSource.Builder addSourceBuilder(int index) {
            return (DataSource.Builder) this.getSourceFieldBuilder().addBuilder(index, DataSource.getDefaultInstance());
        }

        /**
         * One builder per element, switching the field to builder mode.
         */
        public List<DataSource.Builder> getSourceBuilderList() {
            return this.getSourceFieldBuilder().getBuilderList();
        }

        /**
         * Hands the current list and whether this builder owns it (1024 is 0x00000400) to the
         * field builder, then nulls source_ so only one copy is live.
         */
        private RepeatedFieldBuilderV3<DataSource, DataSource.Builder, DataSourceOrBuilder> getSourceFieldBuilder() {
            if(this.sourceBuilder_ == null) {
                this.sourceBuilder_ = new RepeatedFieldBuilderV3(this.source_, (this.bitField0_ & 1024) == 1024, this.getParentForChildren(), this.isClean());
                this.source_ = null;
            }

            return this.sourceBuilder_;
        }

        /**
         * Raw builder value for field 12.
         */
        private int state_ = 0;

        /**
         * Returns the raw number, unknown values included.
         */
        public int getStateValue() {
            return this.state_;
        }

        /**
         * Accepts any int without checking: 42 then reads back as UNRECOGNIZED from getState but
         * is written as 42.
         */
        public Device.Builder setStateValue(int value) {
            this.state_ = value;
            this.onChanged();
            return this;
        }

        /**
         * UNRECOGNIZED for any number State does not declare.
         */
        public State getState() {
            State result = State.valueOf(this.state_);
            return result == null ? State.UNRECOGNIZED : result;
        }

        /**
         * Null is refused, and UNRECOGNIZED throws from getNumber, so only declared states can be
         * set this way.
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
         * Back to 0, which writeTo skips.
         */
        public Device.Builder clearState() {
            this.state_ = 0;
            this.onChanged();
            return this;
        }

        /**
         * Raw builder value for field 13.
         */
        private int type_ = 0;

        /**
         * Returns the raw number.
         */
        public int getTypeValue() {
            return this.type_;
        }

        /**
         * Unchecked raw set, as with setStateValue.
         */
        public Device.Builder setTypeValue(int value) {
            this.type_ = value;
            this.onChanged();
            return this;
        }

        /**
         * UNRECOGNIZED for numbers outside 0 to 15.
         */
        public Type getType() {
            Type result = Type.valueOf(this.type_);
            return result == null ? Type.UNRECOGNIZED : result;
        }

        /**
         * Null and UNRECOGNIZED are refused.
         */
        public Device.Builder setType(Type value) {
            if(value == null) {
                throw new NullPointerException();
            } else {
                this.type_ = value.getNumber();
                this.onChanged();
                return this;
            }
        }

        /**
         * Back to 0 (UNKNOWN), which writeTo skips.
         */
        public Device.Builder clearType() {
            this.type_ = 0;
            this.onChanged();
            return this;
        }

        /**
         * Builder storage for field 14 in dual form.
         */
        private Object username_ = "";

        /**
         * Decodes once and caches.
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
         * Encodes once and caches.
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

        /**
         * Null is refused.
         */
        public Device.Builder setUsername(String value) {
            if(value == null) {
                throw new NullPointerException();
            } else {
                this.username_ = value;
                this.onChanged();
                return this;
            }
        }

        /**
         * Resets to the default instance's value, "".
         */
        public Device.Builder clearUsername() {
            this.username_ = Device.getDefaultInstance().getUsername();
            this.onChanged();
            return this;
        }

        /**
         * UTF-8 is checked before the bytes are stored.
         */
        public Device.Builder setUsernameBytes(ByteString value) {
            if(value == null) {
                throw new NullPointerException();
            } else {
                Device.checkByteStringIsUtf8(value);
                this.username_ = value;
                this.onChanged();
                return this;
            }
        }

        /**
         * Builder storage for field 15.
         */
        private Object vendor_ = "";

        /**
         * Decodes once and caches.
         */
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

        /**
         * Encodes once and caches.
         */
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

        /**
         * Null is refused.
         */
        public Device.Builder setVendor(String value) {
            if(value == null) {
                throw new NullPointerException();
            } else {
                this.vendor_ = value;
                this.onChanged();
                return this;
            }
        }

        /**
         * Resets to "".
         */
        public Device.Builder clearVendor() {
            this.vendor_ = Device.getDefaultInstance().getVendor();
            this.onChanged();
            return this;
        }

        /**
         * UTF-8 check before storing bytes.
         */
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
         * Builder storage for field 16.
         */
        private Object version_ = "";

        /**
         * Decodes once and caches.
         */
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

        /**
         * Encodes once and caches.
         */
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

        /**
         * Null is refused; the text is not parsed as a version.
         */
        public Device.Builder setVersion(String value) {
            if(value == null) {
                throw new NullPointerException();
            } else {
                this.version_ = value;
                this.onChanged();
                return this;
            }
        }

        /**
         * Resets to "".
         */
        public Device.Builder clearVersion() {
            this.version_ = Device.getDefaultInstance().getVersion();
            this.onChanged();
            return this;
        }

        /**
         * UTF-8 check before storing bytes.
         */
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
         * Builder storage for field 17.
         */
        private Object webappUrl_ = "";

        /**
         * Decodes once and caches.
         */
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

        /**
         * Encodes once and caches.
         */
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

        /**
         * Null is refused; the text is not parsed as a URL.
         */
        public Device.Builder setWebappUrl(String value) {
            if(value == null) {
                throw new NullPointerException();
            } else {
                this.webappUrl_ = value;
                this.onChanged();
                return this;
            }
        }

        /**
         * Resets to "".
         */
        public Device.Builder clearWebappUrl() {
            this.webappUrl_ = Device.getDefaultInstance().getWebappUrl();
            this.onChanged();
            return this;
        }

        /**
         * UTF-8 check before storing bytes.
         */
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
         * Builder storage for field 20.
         */
        private Object driverId_ = "";

        /**
         * Decodes once and caches.
         */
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

        /**
         * Encodes once and caches.
         */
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

        /**
         * Null is refused.
         */
        public Device.Builder setDriverId(String value) {
            if(value == null) {
                throw new NullPointerException();
            } else {
                this.driverId_ = value;
                this.onChanged();
                return this;
            }
        }

        /**
         * Resets to "".
         */
        public Device.Builder clearDriverId() {
            this.driverId_ = Device.getDefaultInstance().getDriverId();
            this.onChanged();
            return this;
        }

        /**
         * UTF-8 check before storing bytes.
         */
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
         * Builder storage for field 29.
         */
        private Object driverData_ = "";

        /**
         * Decodes once and caches.
         */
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

        /**
         * Encodes once and caches.
         */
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

        /**
         * Null is refused; the content is stored unchanged.
         */
        public Device.Builder setDriverData(String value) {
            if(value == null) {
                throw new NullPointerException();
            } else {
                this.driverData_ = value;
                this.onChanged();
                return this;
            }
        }

        /**
         * Resets to "".
         */
        public Device.Builder clearDriverData() {
            this.driverData_ = Device.getDefaultInstance().getDriverData();
            this.onChanged();
            return this;
        }

        /**
         * UTF-8 check before storing bytes.
         */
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
         * Used while authorizedBuilder_ is null; null here means field 18 is absent.
         */
        private BoolValue authorized_ = null;

        /**
         * Created on demand by getAuthorizedFieldBuilder. Once it exists, authorized_ stays null
         * and the builder holds the value.
         */
        private SingleFieldBuilderV3<BoolValue, BoolValue.Builder, BoolValueOrBuilder> authorizedBuilder_;

        /**
         * A live field builder counts as present even if nothing was set on it, so calling
         * getAuthorizedBuilder alone makes the field present.
         */
        public boolean hasAuthorized() {
            return this.authorizedBuilder_ != null || this.authorized_ != null;
        }

        /**
         * Default BoolValue when absent in plain mode; the builder's current message in builder
         * mode.
         */
        public BoolValue getAuthorized() {
            if(this.authorizedBuilder_ == null) {
                return this.authorized_ == null ? BoolValue.getDefaultInstance() : this.authorized_;
            } else {
                return (BoolValue) this.authorizedBuilder_.getMessage();
            }
        }

        /**
         * Replaces the whole wrapper; null is refused in plain mode.
         */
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

        /**
         * Builds the given builder immediately; later changes to it are not seen.
         */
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
         * With an existing value it merges through a BoolValue builder under proto3 rules: a true
         * in value overwrites and a false leaves the current value, so {true} merged with {false}
         * stays true. With none, value is stored as given.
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
         * Plain mode nulls the value; builder mode drops the builder as well, so hasAuthorized
         * becomes false.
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
         * Marks the builder changed and switches the field to builder mode. The returned builder
         * starts from the current value, or the default BoolValue if the field was absent.
         */
        public BoolValue.Builder getAuthorizedBuilder() {
            this.onChanged();
            return (BoolValue.Builder) this.getAuthorizedFieldBuilder().getBuilder();
        }

        /**
         * Returns the live builder view in builder mode, otherwise the stored or default message.
         */
        public BoolValueOrBuilder getAuthorizedOrBuilder() {
            if(this.authorizedBuilder_ != null) {
                return (BoolValueOrBuilder) this.authorizedBuilder_.getMessageOrBuilder();
            } else {
                return this.authorized_ == null ? BoolValue.getDefaultInstance() : this.authorized_;
            }
        }

        /**
         * Seeds the field builder with getAuthorized(), so an absent field starts as the default
         * BoolValue, then nulls authorized_ so the builder is the only copy.
         */
        private SingleFieldBuilderV3<BoolValue, BoolValue.Builder, BoolValueOrBuilder> getAuthorizedFieldBuilder() {
            if(this.authorizedBuilder_ == null) {
                this.authorizedBuilder_ = new SingleFieldBuilderV3(this.getAuthorized(), this.getParentForChildren(), this.isClean());
                this.authorized_ = null;
            }

            return this.authorizedBuilder_;
        }

        /**
         * Plain storage for field 19; null means absent.
         */
        private BoolValue commissioned_ = null;

        /**
         * Field builder for field 19, created on demand.
         */
        private SingleFieldBuilderV3<BoolValue, BoolValue.Builder, BoolValueOrBuilder> commissionedBuilder_;

        /**
         * Present if a value or a live builder exists.
         */
        public boolean hasCommissioned() {
            return this.commissionedBuilder_ != null || this.commissioned_ != null;
        }

        /**
         * Default BoolValue when absent.
         */
        public BoolValue getCommissioned() {
            if(this.commissionedBuilder_ == null) {
                return this.commissioned_ == null ? BoolValue.getDefaultInstance() : this.commissioned_;
            } else {
                return (BoolValue) this.commissionedBuilder_.getMessage();
            }
        }

        /**
         * Null is refused in plain mode.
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

        /**
         * Builds the given builder immediately.
         */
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
         * Merged under the same proto3 rule as mergeAuthorized: a false never clears an existing
         * true.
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
         * Clears the value and drops any builder, making the field absent.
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

        /**
         * Switches to builder mode, which also makes the field present.
         */
        public BoolValue.Builder getCommissionedBuilder() {
            this.onChanged();
            return (BoolValue.Builder) this.getCommissionedFieldBuilder().getBuilder();
        }

        /**
         * Live builder view or the stored or default message.
         */
        public BoolValueOrBuilder getCommissionedOrBuilder() {
            if(this.commissionedBuilder_ != null) {
                return (BoolValueOrBuilder) this.commissionedBuilder_.getMessageOrBuilder();
            } else {
                return this.commissioned_ == null ? BoolValue.getDefaultInstance() : this.commissioned_;
            }
        }

        /**
         * Seeds from getCommissioned() and hands ownership to the builder.
         */
        private SingleFieldBuilderV3<BoolValue, BoolValue.Builder, BoolValueOrBuilder> getCommissionedFieldBuilder() {
            if(this.commissionedBuilder_ == null) {
                this.commissionedBuilder_ = new SingleFieldBuilderV3(this.getCommissioned(), this.getParentForChildren(), this.isClean());
                this.commissioned_ = null;
            }

            return this.commissionedBuilder_;
        }

        /**
         * Plain storage for field 21; null means absent.
         */
        private BoolValue siteAuthorized_ = null;

        /**
         * Field builder for field 21, created on demand.
         */
        private SingleFieldBuilderV3<BoolValue, BoolValue.Builder, BoolValueOrBuilder> siteAuthorizedBuilder_;

        /**
         * Present if a value or a live builder exists.
         */
        public boolean hasSiteAuthorized() {
            return this.siteAuthorizedBuilder_ != null || this.siteAuthorized_ != null;
        }

        /**
         * Default BoolValue when absent.
         */
        public BoolValue getSiteAuthorized() {
            if(this.siteAuthorizedBuilder_ == null) {
                return this.siteAuthorized_ == null ? BoolValue.getDefaultInstance() : this.siteAuthorized_;
            } else {
                return (BoolValue) this.siteAuthorizedBuilder_.getMessage();
            }
        }

        /**
         * Null is refused in plain mode.
         */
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

        /**
         * Builds the given builder immediately.
         */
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
         * Merged under the proto3 rule, as for authorized.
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
         * Makes the field absent in either mode.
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

        /**
         * Switches to builder mode and marks the field present.
         */
        public BoolValue.Builder getSiteAuthorizedBuilder() {
            this.onChanged();
            return (BoolValue.Builder) this.getSiteAuthorizedFieldBuilder().getBuilder();
        }

        /**
         * Live view or the stored or default message.
         */
        public BoolValueOrBuilder getSiteAuthorizedOrBuilder() {
            if(this.siteAuthorizedBuilder_ != null) {
                return (BoolValueOrBuilder) this.siteAuthorizedBuilder_.getMessageOrBuilder();
            } else {
                return this.siteAuthorized_ == null ? BoolValue.getDefaultInstance() : this.siteAuthorized_;
            }
        }

        /**
         * Seeds from getSiteAuthorized() and nulls the plain value.
         */
        private SingleFieldBuilderV3<BoolValue, BoolValue.Builder, BoolValueOrBuilder> getSiteAuthorizedFieldBuilder() {
            if(this.siteAuthorizedBuilder_ == null) {
                this.siteAuthorizedBuilder_ = new SingleFieldBuilderV3(this.getSiteAuthorized(), this.getParentForChildren(), this.isClean());
                this.siteAuthorized_ = null;
            }

            return this.siteAuthorizedBuilder_;
        }

        /**
         * Plain storage for field 22; null means absent.
         */
        private BoolValue idInconsistent_ = null;

        /**
         * Field builder for field 22, created on demand.
         */
        private SingleFieldBuilderV3<BoolValue, BoolValue.Builder, BoolValueOrBuilder> idInconsistentBuilder_;

        /**
         * Present if a value or a live builder exists.
         */
        public boolean hasIdInconsistent() {
            return this.idInconsistentBuilder_ != null || this.idInconsistent_ != null;
        }

        /**
         * Default BoolValue when absent.
         */
        public BoolValue getIdInconsistent() {
            if(this.idInconsistentBuilder_ == null) {
                return this.idInconsistent_ == null ? BoolValue.getDefaultInstance() : this.idInconsistent_;
            } else {
                return (BoolValue) this.idInconsistentBuilder_.getMessage();
            }
        }

        public Builder setIdInconsistent(BoolValue value) {
            // Null is refused in plain mode.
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

        public Builder setIdInconsistent(
                BoolValue.Builder builderForValue) {
            // Builds the given builder immediately.
            if (idInconsistentBuilder_ == null) {
                idInconsistent_ = builderForValue.build();
                onChanged();
            } else {
                idInconsistentBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        public Builder mergeIdInconsistent(BoolValue value) {
            // Merged under the proto3 rule, as for authorized.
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

        public Builder clearIdInconsistent() {
            // Makes the field absent in either mode.
            if (idInconsistentBuilder_ == null) {
                idInconsistent_ = null;
                onChanged();
            } else {
                idInconsistent_ = null;
                idInconsistentBuilder_ = null;
            }

            return this;
        }

        public BoolValue.Builder getIdInconsistentBuilder() {

            // Switches to builder mode and marks the field present.
            onChanged();
            return getIdInconsistentFieldBuilder().getBuilder();
        }

        @java.lang.Override
        public BoolValueOrBuilder getIdInconsistentOrBuilder() {
            // Live view or the stored or default message.
            if (idInconsistentBuilder_ != null) {
                return idInconsistentBuilder_.getMessageOrBuilder();
            } else {
                return idInconsistent_ == null ?
                        BoolValue.getDefaultInstance() : idInconsistent_;
            }
        }

        private SingleFieldBuilderV3<
                BoolValue, BoolValue.Builder, BoolValueOrBuilder>
        getIdInconsistentFieldBuilder() {
            // Seeds from getIdInconsistent() and nulls the plain value.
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

        /**
         * Raw builder value for field 23.
         */
        private int siteState_ = 0;

        @java.lang.Override
        public int getSiteStateValue() {
            return siteState_;
        }

        /**
         * Accepts any int without checking, like setStateValue.
         */
        public Builder setSiteStateValue(int value) {
            siteState_ = value;
            onChanged();
            return this;
        }

        @java.lang.Override
        public  State getSiteState() {
            // UNRECOGNIZED for undeclared numbers.
            State result = State.valueOf(siteState_);
            return result == null ? State.UNRECOGNIZED : result;
        }

        public Builder setSiteState(State value) {
            // Null is refused, and UNRECOGNIZED throws from getNumber.
            if (value == null) {
                throw new NullPointerException();
            }

            siteState_ = value.getNumber();
            onChanged();
            return this;
        }

        public Builder clearSiteState() {

            // Back to 0, which is not written.
            siteState_ = 0;
            onChanged();
            return this;
        }

        /**
         * Plain storage for field 24; null means absent, which differs from a port of 0.
         */
        private Int32Value port_ = null;
        private SingleFieldBuilderV3<
                Int32Value, Int32Value.Builder, Int32ValueOrBuilder> portBuilder_;

        /**
         * Present if a value or a live builder exists.
         */
        @java.lang.Override
        public boolean hasPort() {
            return portBuilder_ != null || port_ != null;
        }

        @java.lang.Override
        public Int32Value getPort() {
            // Default Int32Value (0) when absent.
            if (portBuilder_ == null) {
                return port_ == null ? Int32Value.getDefaultInstance() : port_;
            } else {
                return portBuilder_.getMessage();
            }
        }

        public Builder setPort(Int32Value value) {
            // Null is refused in plain mode.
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
            // Builds the given builder immediately.
            if (portBuilder_ == null) {
                port_ = builderForValue.build();
                onChanged();
            } else {
                portBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        public Builder mergePort(Int32Value value) {
            // Merged under proto3 rules: a 0 in value does not overwrite, so 8080 merged with 0
            // stays 8080, while 8080 merged with 554 becomes 554.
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
            // Makes the port absent in either mode.
            if (portBuilder_ == null) {
                port_ = null;
                onChanged();
            } else {
                port_ = null;
                portBuilder_ = null;
            }

            return this;
        }

        public Int32Value.Builder getPortBuilder() {

            // Switches to builder mode, which makes hasPort true even before a value is set.
            onChanged();
            return getPortFieldBuilder().getBuilder();
        }

        @java.lang.Override
        public Int32ValueOrBuilder getPortOrBuilder() {
            // Live view or the stored or default message.
            if (portBuilder_ != null) {
                return portBuilder_.getMessageOrBuilder();
            } else {
                return port_ == null ?
                        Int32Value.getDefaultInstance() : port_;
            }
        }

        private SingleFieldBuilderV3<
                Int32Value, Int32Value.Builder, Int32ValueOrBuilder>
        getPortFieldBuilder() {
            // Seeds from getPort() and nulls the plain value.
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
        /**
         * Copies once when the list may be shared; the copy is then owned until buildPartial or a
         * merge shares it again.
         */
        private void ensureStatusIsMutable() {
            if ((bitField0_ & 0x02000000) != 0x02000000) {
                status_ = new ArrayList<Integer>(status_);
                bitField0_ |= 0x02000000;
            }
        }

        /**
         * Adapter over the raw numbers through the message's converter, so unknown numbers read as
         * UNRECOGNIZED.
         */
        @java.lang.Override
        public List<Status> getStatusList() {
            return new Internal.ListAdapter<Integer, Status>(status_, status_converter_);
        }

        /**
         * Counts raw entries.
         */
        @java.lang.Override
        public int getStatusCount() {
            return status_.size();
        }

        /**
         * Converts a single element.
         */
        @java.lang.Override
        public Status getStatus(int index) {
            return status_converter_.convert(status_.get(index));
        }

        public Builder setStatus(
                int index, Status value) {
            // Null is refused, and getNumber below throws for UNRECOGNIZED.
            if (value == null) {
                throw new NullPointerException();
            }
            ensureStatusIsMutable();
            status_.set(index, value.getNumber());
            onChanged();
            return this;
        }

        /**
         * Appends the constant's number at the end.
         */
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
         * Copies once before the loop. A null element or UNRECOGNIZED part way through throws
         * after earlier entries were added, leaving those in place.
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
         * Resets to the shared empty list and clears bit 0x02000000.
         */
        public Builder clearStatus() {
            status_ = Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x02000000);
            onChanged();
            return this;
        }

        /**
         * Unmodifiable view of the raw numbers.
         */
        @java.lang.Override
        public List<Integer>
        getStatusValueList() {
            return Collections.unmodifiableList(status_);
        }

        /**
         * Unboxes one raw number.
         */
        @java.lang.Override
        public int getStatusValue(int index) {
            return status_.get(index);
        }

        /**
         * Stores any int unchecked, so numbers without a constant can be kept.
         */
        public Builder setStatusValue(
                int index, int value) {
            ensureStatusIsMutable();
            status_.set(index, value);
            onChanged();
            return this;
        }

        /**
         * Appends a raw number unchecked.
         */
        public Builder addStatusValue(int value) {
            ensureStatusIsMutable();
            status_.add(value);
            onChanged();
            return this;
        }

        /**
         * The enhanced for loop unboxes each element, so a null Integer throws
         * NullPointerException part way through, after earlier values were added.
         */
        public Builder addAllStatusValue(
                Iterable<Integer> values) {
            ensureStatusIsMutable();
            for (int value : values) {
                status_.add(value);
            }
            onChanged();
            return this;
        }

        /**
         * Raw site status numbers, owned when bit 0x04000000 is set.
         */
        private List<Integer> siteStatus_ = Collections.emptyList();
        /**
         * Copy-on-first-write for site status.
         */
        private void ensureSiteStatusIsMutable() {
            if ((bitField0_ & 0x04000000) != 0x04000000) {
                siteStatus_ = new ArrayList<Integer>(siteStatus_);
                bitField0_ |= 0x04000000;
            }
        }

        /**
         * Adapter through the site status converter.
         */
        @java.lang.Override
        public List<Status> getSiteStatusList() {
            return new Internal.ListAdapter<Integer, Status>(siteStatus_, siteStatus_converter_);
        }

        /**
         * Counts raw entries.
         */
        @java.lang.Override
        public int getSiteStatusCount() {
            return siteStatus_.size();
        }

        /**
         * Converts a single element.
         */
        @java.lang.Override
        public Status getSiteStatus(int index) {
            return siteStatus_converter_.convert(siteStatus_.get(index));
        }

        public Builder setSiteStatus(
                int index, Status value) {
            // Null is refused; UNRECOGNIZED throws from getNumber.
            if (value == null) {
                throw new NullPointerException();
            }
            ensureSiteStatusIsMutable();
            siteStatus_.set(index, value.getNumber());
            onChanged();
            return this;
        }

        /**
         * Appends the constant's number.
         */
        public Builder addSiteStatus(Status value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureSiteStatusIsMutable();
            siteStatus_.add(value.getNumber());
            onChanged();
            return this;
        }

        /**
         * Copies once, then appends each constant's number; it stops at the first element that
         * throws.
         */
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
         * Resets to the shared empty list and clears the bit.
         */
        public Builder clearSiteStatus() {
            siteStatus_ = Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x04000000);
            onChanged();
            return this;
        }

        /**
         * Unmodifiable view of the raw numbers.
         */
        @java.lang.Override
        public List<Integer>
        getSiteStatusValueList() {
            return Collections.unmodifiableList(siteStatus_);
        }

        /**
         * Unboxes one raw number.
         */
        @java.lang.Override
        public int getSiteStatusValue(int index) {
            return siteStatus_.get(index);
        }

        /**
         * Stores any int unchecked.
         */
        public Builder setSiteStatusValue(
                int index, int value) {
            ensureSiteStatusIsMutable();
            siteStatus_.set(index, value);
            onChanged();
            return this;
        }

        /**
         * Appends a raw number unchecked.
         */
        public Builder addSiteStatusValue(int value) {
            ensureSiteStatusIsMutable();
            siteStatus_.add(value);
            onChanged();
            return this;
        }

        /**
         * Unboxing a null element throws part way through.
         */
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
         * Copy-on-first-write for access points, keyed on bit 0x08000000.
         */
        private void ensureAccessPointIsMutable() {
            if ((bitField0_ & 0x08000000) != 0x08000000) {
                accessPoint_ = new ArrayList<AccessPoint>(accessPoint_);
                bitField0_ |= 0x08000000;
            }
        }

        /**
         * Once created it holds the access points and accessPoint_ is null.
         */
        private RepeatedFieldBuilderV3<
                AccessPoint, AccessPoint.Builder, AccessPointOrBuilder> accessPointBuilder_;

        /**
         * Unmodifiable view in plain mode.
         */
        @java.lang.Override
        public List<AccessPoint> getAccessPointList() {
            if (accessPointBuilder_ == null) {
                return Collections.unmodifiableList(accessPoint_);
            } else {
                return accessPointBuilder_.getMessageList();
            }
        }

        /**
         * Counts through whichever mode is live.
         */
        @java.lang.Override
        public int getAccessPointCount() {
            if (accessPointBuilder_ == null) {
                return accessPoint_.size();
            } else {
                return accessPointBuilder_.getCount();
            }
        }

        /**
         * In builder mode, builds the element at index.
         */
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
            // Null check in plain mode only.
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

        /**
         * Builds builderForValue now; later edits to it are not seen.
         */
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

        /**
         * Appends after copying a shared list.
         */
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
         * Inserts at index; index may equal the size.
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

        /**
         * Builds and appends.
         */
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

        /**
         * Builds and inserts at index.
         */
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
         * Copies once, then appends all in iteration order.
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
         * Plain mode resets and clears the bit; builder mode empties the builder but keeps it.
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
         * Copies a shared list before removing.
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
         * Forces builder mode for the whole list.
         */
        public AccessPoint.Builder getAccessPointBuilder(
                int index) {
            return getAccessPointFieldBuilder().getBuilder(index);
        }

        /**
         * May return a live element builder in builder mode.
         */
        @java.lang.Override
        public AccessPointOrBuilder getAccessPointOrBuilder(
                int index) {
            if (accessPointBuilder_ == null) {
                return accessPoint_.get(index);  } else {
                return accessPointBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * Unmodifiable or live view depending on mode.
         */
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
         * Appends a default AccessPoint and returns its live builder.
         */
        public AccessPoint.Builder addAccessPointBuilder() {
            return getAccessPointFieldBuilder().addBuilder(
                    AccessPoint.getDefaultInstance());
        }

        /**
         * Inserts a default AccessPoint at index and returns its builder.
         */
        public AccessPoint.Builder addAccessPointBuilder(
                int index) {
            return getAccessPointFieldBuilder().addBuilder(
                    index, AccessPoint.getDefaultInstance());
        }

        /**
         * One builder per element; forces builder mode.
         */
        public List<AccessPoint.Builder>
        getAccessPointBuilderList() {
            return getAccessPointFieldBuilder().getBuilderList();
        }
        /**
         * Hands the list and its ownership bit to the field builder, then nulls accessPoint_.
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
                accessPoint_ = null;
            }
            return accessPointBuilder_;
        }

        private List<AlarmInput> alarm_ =
                Collections.emptyList();
        /**
         * Copy-on-first-write for alarms, keyed on bit 0x10000000.
         */
        private void ensureAlarmIsMutable() {
            if ((bitField0_ & 0x10000000) != 0x10000000) {
                alarm_ = new ArrayList<AlarmInput>(alarm_);
                bitField0_ |= 0x10000000;
            }
        }

        /**
         * Once created it holds the alarms and alarm_ is null.
         */
        private RepeatedFieldBuilderV3<
                AlarmInput, AlarmInput.Builder, AlarmInputOrBuilder> alarmBuilder_;

        /**
         * Unmodifiable view in plain mode.
         */
        @java.lang.Override
        public List<AlarmInput> getAlarmList() {
            if (alarmBuilder_ == null) {
                return Collections.unmodifiableList(alarm_);
            } else {
                return alarmBuilder_.getMessageList();
            }
        }

        /**
         * Counts through whichever mode is live.
         */
        @java.lang.Override
        public int getAlarmCount() {
            if (alarmBuilder_ == null) {
                return alarm_.size();
            } else {
                return alarmBuilder_.getCount();
            }
        }

        /**
         * In builder mode, builds the element at index.
         */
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
            // Null check in plain mode only.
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

        /**
         * Builds builderForValue now.
         */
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

        /**
         * Appends after copying a shared list.
         */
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

        /**
         * Inserts at index.
         */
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

        /**
         * Builds and appends.
         */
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

        /**
         * Builds and inserts at index.
         */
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
         * Copies once, then appends all.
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
         * Resets in plain mode; empties but keeps the builder in builder mode.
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
         * Copies a shared list before removing.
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
         * Forces builder mode.
         */
        public AlarmInput.Builder getAlarmBuilder(
                int index) {
            return getAlarmFieldBuilder().getBuilder(index);
        }

        /**
         * May return a live element builder.
         */
        @java.lang.Override
        public AlarmInputOrBuilder getAlarmOrBuilder(
                int index) {
            if (alarmBuilder_ == null) {
                return alarm_.get(index);  } else {
                return alarmBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * Unmodifiable or live view depending on mode.
         */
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
         * Appends a default AlarmInput and returns its live builder.
         */
        public AlarmInput.Builder addAlarmBuilder() {
            return getAlarmFieldBuilder().addBuilder(
                    AlarmInput.getDefaultInstance());
        }

        /**
         * Inserts a default AlarmInput at index.
         */
        public AlarmInput.Builder addAlarmBuilder(
                int index) {
            return getAlarmFieldBuilder().addBuilder(
                    index, AlarmInput.getDefaultInstance());
        }

        /**
         * <pre>
         * Alarm inputs associated with this device.
         * </pre>
         */
        public java.util.List<AlarmInput.Builder> getAlarmBuilderList() {
            // Forces builder mode and returns one builder per alarm.
            return getAlarmFieldBuilder().getBuilderList();
        }

        /**
         * Hands the list and bit 0x10000000 to the field builder, then nulls alarm_.
         */
        private RepeatedFieldBuilderV3<AlarmInput, AlarmInput.Builder, AlarmInputOrBuilder> getAlarmFieldBuilder() {
            if (alarmBuilder_ == null) {
                alarmBuilder_ = new RepeatedFieldBuilderV3<AlarmInput, AlarmInput.Builder, AlarmInputOrBuilder>(alarm_, ((bitField0_ & 0x10000000) == 0x10000000), getParentForChildren(), isClean());
                alarm_ = null;
            }
            return alarmBuilder_;
        }

        /**
         * Plain storage for relays, owned when bit 0x20000000 is set.
         */
        private List<RelayOutput> relay_ = Collections.emptyList();
        /**
         * Once created it holds the relays and relay_ is null.
         */
        private RepeatedFieldBuilderV3<RelayOutput, RelayOutput.Builder, RelayOutputOrBuilder> relayBuilder_;

        /**
         * Copy-on-first-write for relays.
         */
        private void ensureRelayIsMutable() {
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
            // Unmodifiable view in plain mode.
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
            // Counts through whichever mode is live.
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
            // In builder mode, builds the element at index.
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
            // Null check in plain mode only.
            if (relayBuilder_ == null) {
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
            // Builds builderForValue now.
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
            // Appends after copying a shared list.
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
            // Inserts at index.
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
            // Builds and appends.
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
            // Builds and inserts at index.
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
            // Copies once, then appends all.
            if (relayBuilder_ == null) {
                ensureRelayIsMutable();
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
                // 0xdfffffff is ~0x20000000, clearing only the relay ownership bit.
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
            // Copies a shared list before removing.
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
            // Forces builder mode.
            return getRelayFieldBuilder().getBuilder(index);
        }

        /**
         * <pre>
         * Relay outputs associated with this device.
         * </pre>
         */
        public RelayOutputOrBuilder getRelayOrBuilder(int index) {
            // May return a live element builder.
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
            // Unmodifiable or live view depending on mode.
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
            // Appends a default RelayOutput and returns its live builder.
            return getRelayFieldBuilder().addBuilder(RelayOutput.getDefaultInstance());
        }

        /**
         * <pre>
         * Relay outputs associated with this device.
         * </pre>
         */
        public RelayOutput.Builder addRelayBuilder(int index) {
            // Inserts a default RelayOutput at index.
            return getRelayFieldBuilder().addBuilder(index, RelayOutput.getDefaultInstance());
        }

        /**
         * <pre>
         * Relay outputs associated with this device.
         * </pre>
         */
        public java.util.List<RelayOutput.Builder> getRelayBuilderList() {
            // Forces builder mode and returns one builder per relay.
            return getRelayFieldBuilder().getBuilderList();
        }

        /**
         * Hands the list and bit 0x20000000 to the field builder, then nulls relay_.
         */
        private RepeatedFieldBuilderV3<RelayOutput, RelayOutput.Builder, RelayOutputOrBuilder> getRelayFieldBuilder() {
            if (relayBuilder_ == null) {
                relayBuilder_ = new RepeatedFieldBuilderV3<RelayOutput, RelayOutput.Builder, RelayOutputOrBuilder>(relay_, ((bitField0_ & 0x20000000) == 0x20000000), getParentForChildren(), isClean());
                relay_ = null;
            }
            return relayBuilder_;
        }

        /**
         * Plain storage for field 30; null means absent, which differs from a present empty
         * string.
         */
        private StringValue hostname_ = null;
        /**
         * Field builder for field 30, created on demand.
         */
        private SingleFieldBuilderV3<StringValue, StringValue.Builder, StringValueOrBuilder> hostnameBuilder_;

        /**
         * Present if a value or a live builder exists.
         */
        public boolean hasHostname() {
            return hostnameBuilder_ != null || hostname_ != null;
        }

        /**
         * Default StringValue (empty text) when absent.
         */
        public StringValue getHostname() {
            if (hostnameBuilder_ == null) {
                return hostname_ == null ? StringValue.getDefaultInstance() : hostname_;
            } else {
                return hostnameBuilder_.getMessage();
            }
        }

        /**
         * Null is refused in plain mode.
         */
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

        /**
         * Builds the given builder immediately.
         */
        public Builder setHostname(StringValue.Builder builderForValue) {
            if (hostnameBuilder_ == null) {
                hostname_ = builderForValue.build();
                onChanged();
            } else {
                hostnameBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * Merged under proto3 rules: an empty string in value does not overwrite, so "cam-a"
         * merged with "" stays "cam-a".
         */
        public Builder mergeHostname(StringValue value) {
            if (hostnameBuilder_ == null) {
                if (hostname_ != null) {
                    hostname_ = StringValue.newBuilder(hostname_).mergeFrom(value).buildPartial();
                } else {
                    hostname_ = value;
                }
                onChanged();
            } else {
                hostnameBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * Makes the hostname absent in either mode.
         */
        public Builder clearHostname() {
            if (hostnameBuilder_ == null) {
                hostname_ = null;
                onChanged();
            } else {
                hostname_ = null;
                hostnameBuilder_ = null;
            }

            return this;
        }

        public StringValue.Builder getHostnameBuilder() {

            // Switches to builder mode and marks the field present.
            onChanged();
            return getHostnameFieldBuilder().getBuilder();
        }

        public StringValueOrBuilder getHostnameOrBuilder() {
            // Live view or the stored or default message.
            if (hostnameBuilder_ != null) {
                return hostnameBuilder_.getMessageOrBuilder();
            } else {
                return hostname_ == null ? StringValue.getDefaultInstance() : hostname_;
            }
        }

        /**
         * Seeds from getHostname() and nulls the plain value.
         */
        private SingleFieldBuilderV3<StringValue, StringValue.Builder, StringValueOrBuilder> getHostnameFieldBuilder() {
            if (hostnameBuilder_ == null) {
                hostnameBuilder_ = new SingleFieldBuilderV3<StringValue, StringValue.Builder, StringValueOrBuilder>(getHostname(), getParentForChildren(), isClean());
                hostname_ = null;
            }
            return hostnameBuilder_;
        }

        /**
         * Plain storage for field 32; null means absent.
         */
        private BoolValue siteAllowsDelete_ = null;
        /**
         * Field builder for field 32, created on demand.
         */
        private SingleFieldBuilderV3<BoolValue, BoolValue.Builder, BoolValueOrBuilder> siteAllowsDeleteBuilder_;

        /**
         * Present if a value or a live builder exists.
         */
        public boolean hasSiteAllowsDelete() {
            return siteAllowsDeleteBuilder_ != null || siteAllowsDelete_ != null;
        }

        /**
         * Default BoolValue when absent.
         */
        public BoolValue getSiteAllowsDelete() {
            if (siteAllowsDeleteBuilder_ == null) {
                return siteAllowsDelete_ == null ? BoolValue.getDefaultInstance() : siteAllowsDelete_;
            } else {
                return siteAllowsDeleteBuilder_.getMessage();
            }
        }

        /**
         * Null is refused in plain mode.
         */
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

        /**
         * Builds the given builder immediately.
         */
        public Builder setSiteAllowsDelete(BoolValue.Builder builderForValue) {
            if (siteAllowsDeleteBuilder_ == null) {
                siteAllowsDelete_ = builderForValue.build();
                onChanged();
            } else {
                siteAllowsDeleteBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * Merged under the proto3 rule: a false never clears an existing true.
         */
        public Builder mergeSiteAllowsDelete(BoolValue value) {
            if (siteAllowsDeleteBuilder_ == null) {
                if (siteAllowsDelete_ != null) {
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

        /**
         * Makes the field absent in either mode.
         */
        public Builder clearSiteAllowsDelete() {
            if (siteAllowsDeleteBuilder_ == null) {
                siteAllowsDelete_ = null;
                onChanged();
            } else {
                siteAllowsDelete_ = null;
                siteAllowsDeleteBuilder_ = null;
            }

            return this;
        }

        public BoolValue.Builder getSiteAllowsDeleteBuilder() {

            // Switches to builder mode and marks the field present.
            onChanged();
            return getSiteAllowsDeleteFieldBuilder().getBuilder();
        }

        public BoolValueOrBuilder getSiteAllowsDeleteOrBuilder() {
            // Live view or the stored or default message.
            if (siteAllowsDeleteBuilder_ != null) {
                return siteAllowsDeleteBuilder_.getMessageOrBuilder();
            } else {
                return siteAllowsDelete_ == null ? BoolValue.getDefaultInstance() : siteAllowsDelete_;
            }
        }

        /**
         * Seeds from getSiteAllowsDelete() and nulls the plain value.
         */
        private SingleFieldBuilderV3<BoolValue, BoolValue.Builder, BoolValueOrBuilder> getSiteAllowsDeleteFieldBuilder() {
            if (siteAllowsDeleteBuilder_ == null) {
                siteAllowsDeleteBuilder_ = new SingleFieldBuilderV3<BoolValue, BoolValue.Builder, BoolValueOrBuilder>(getSiteAllowsDelete(), getParentForChildren(), isClean());
                siteAllowsDelete_ = null;
            }
            return siteAllowsDeleteBuilder_;
        }

        /**
         * Plain storage for licenses, owned when bit 0x00000001 of bitField1_ is set.
         */
        private List<DeviceLicense> licenses_ = Collections.emptyList();
        /**
         * Once created it holds the licenses and licenses_ is null.
         */
        private RepeatedFieldBuilderV3<DeviceLicense, DeviceLicense.Builder, DeviceLicenseOrBuilder> licensesBuilder_;

        /**
         * Copy-on-first-write keyed on bitField1_, not bitField0_.
         */
        private void ensureLicensesIsMutable() {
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
            // Unmodifiable view in plain mode.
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
            // Counts through whichever mode is live.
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
            // In builder mode, builds the element at index.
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
            // Null check in plain mode only.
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
            // Builds builderForValue now.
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
            // Appends after copying a shared list.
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
            // Inserts at index.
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
            // Builds and appends.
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
            // Builds and inserts at index.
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
            // Copies once, then appends all.
            if (licensesBuilder_ == null) {
                ensureLicensesIsMutable();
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
                // 0xfffffffe is ~0x00000001, clearing only the license ownership bit.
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
            // Copies a shared list before removing.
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
            // Forces builder mode.
            return getLicensesFieldBuilder().getBuilder(index);
        }

        /**
         * <pre>
         * licenses acquired for this device
         * </pre>
         */
        public DeviceLicenseOrBuilder getLicensesOrBuilder(int index) {
            // May return a live element builder.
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
            // Unmodifiable or live view depending on mode.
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
            // Appends a default DeviceLicense and returns its live builder.
            return getLicensesFieldBuilder().addBuilder(DeviceLicense.getDefaultInstance());
        }

        /**
         * <pre>
         * licenses acquired for this device
         * </pre>
         */
        public DeviceLicense.Builder addLicensesBuilder(int index) {
            // Inserts a default DeviceLicense at index.
            return getLicensesFieldBuilder().addBuilder(index, DeviceLicense.getDefaultInstance());
        }

        /**
         * <pre>
         * licenses acquired for this device
         * </pre>
         */
        public java.util.List<DeviceLicense.Builder> getLicensesBuilderList() {
            // Forces builder mode and returns one builder per license.
            return getLicensesFieldBuilder().getBuilderList();
        }

        /**
         * Hands the list and bit 0x00000001 of bitField1_ to the field builder, then nulls
         * licenses_.
         */
        private RepeatedFieldBuilderV3<DeviceLicense, DeviceLicense.Builder, DeviceLicenseOrBuilder> getLicensesFieldBuilder() {
            if (licensesBuilder_ == null) {
                licensesBuilder_ = new RepeatedFieldBuilderV3<DeviceLicense, DeviceLicense.Builder, DeviceLicenseOrBuilder>(licenses_, ((bitField1_ & 0x00000001) == 0x00000001), getParentForChildren(), isClean());
                licenses_ = null;
            }
            return licensesBuilder_;
        }

        /**
         * Raw reason numbers, owned when bit 0x00000002 of bitField1_ is set.
         */
        private List<Integer> initializationStatusReason_ = Collections.emptyList();

        /**
         * Copy-on-first-write for reason numbers.
         */
        private void ensureInitializationStatusReasonIsMutable() {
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
            // Adapter over the raw numbers through the message's converter.
            return new Internal.ListAdapter<Integer, InitializationStatusReason>(initializationStatusReason_, initializationStatusReason_converter_);
        }

        /**
         * <pre>
         * Reason that led to the current initialization status.
         * </pre>
         */
        public int getInitializationStatusReasonCount() {
            // Counts raw entries.
            return initializationStatusReason_.size();
        }

        /**
         * <pre>
         * Reason that led to the current initialization status.
         * </pre>
         */
        public InitializationStatusReason getInitializationStatusReason(int index) {
            // Converts a single element; unknown numbers give UNRECOGNIZED.
            return initializationStatusReason_converter_.convert(initializationStatusReason_.get(index));
        }

        /**
         * <pre>
         * Reason that led to the current initialization status.
         * </pre>
         */
        public Builder setInitializationStatusReason(int index, InitializationStatusReason value) {
            // Null is refused; UNRECOGNIZED throws from getNumber.
            if (value == null) {
                throw new NullPointerException();
            }
            ensureInitializationStatusReasonIsMutable();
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
            // Appends the constant's number.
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
            // Copies once, then appends; it stops at the first element that throws.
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
            // 0xfffffffd is ~0x00000002, clearing only the reason ownership bit.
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
            // Unmodifiable view of the raw numbers.
            return java.util.Collections.unmodifiableList(initializationStatusReason_);
        }

        /**
         * <pre>
         * Reason that led to the current initialization status.
         * </pre>
         */
        public int getInitializationStatusReasonValue(int index) {
            // Unboxes one raw number.
            return initializationStatusReason_.get(index);
        }

        /**
         * <pre>
         * Reason that led to the current initialization status.
         * </pre>
         */
        public Builder setInitializationStatusReasonValue(int index, int value) {
            // Stores any int unchecked.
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
            // Appends a raw number unchecked.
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
            // Unboxing a null element throws part way through.
            ensureInitializationStatusReasonIsMutable();
            for (int value : values) {
                initializationStatusReason_.add(value);
            }
            onChanged();
            return this;
        }

        /**
         * Ignores the given set and returns this builder, in line with Device reporting no unknown
         * fields.
         */
        @Override
        public final Builder setUnknownFields(final UnknownFieldSet unknownFields) {
            return this;
        }

        /**
         * Ignores the given set as well, so merging unknown fields changes nothing here.
         */
        @Override
        public final Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
            return this;
        }

    }

    /**
     * Shared instance holding every default; newBuilder and the merge shortcut compare against it
     * by identity.
     */
    public static Device getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final Device DEFAULT_INSTANCE;

    static {
        // Built with the no-argument constructor, so all strings are empty, wrappers null and
        // lists the shared empty list.
        DEFAULT_INSTANCE = new Device();
    }

    /**
     * parsePartialFrom builds a new Device from the stream. The library's parseFrom wrappers add
     * the isInitialized check, which always passes for Device.
     */
    private static final Parser<Device> PARSER = new AbstractParser<Device>() {
        @Override
        public Device parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return new Device(input, extensionRegistry);
        }
    };

    /**
     * Also used by other messages to parse a nested Device.
     */
    public static Parser<Device> parser() {
        return PARSER;
    }

    /**
     * Instance access to the same PARSER.
     */
    @Override
    public Parser<Device> getParserForType() {
        return PARSER;
    }

    /**
     * Same instance as getDefaultInstance.
     */
    @Override
    public Device getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
