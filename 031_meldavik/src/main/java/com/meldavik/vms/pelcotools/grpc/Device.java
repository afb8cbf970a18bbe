package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.BoolValue;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Int32Value;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.StringValue;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Device extends GeneratedMessageV3 implements DeviceOrBuilder {

    private List<Integer> siteStatus_;

    private List<AccessPoint> accessPoint_;
    private List<AlarmInput> alarm_;
    private List<RelayOutput> relay_;
    /**
     * hostname_ and the other message-typed fields stay null until parsed, because the no-argument
     * constructor sets no default for them.
     */
    private StringValue hostname_;
    private BoolValue siteAllowsDelete_;
    private List<DeviceLicense> licenses_;
    private List<Integer> initializationStatusReason_;
    /**
     * bitField0_ is declared and never written in this constructor; presence of message fields is
     * shown by their references being non-null.
     */
    private int bitField0_;
    public static final int ID_FIELD_NUMBER = 1;
    private volatile Object id_;

    public static final int IP_FIELD_NUMBER = 2;
    private volatile Object ip_;

    public static final int NAME_FIELD_NUMBER = 3;
    private volatile Object name_;

    public static final int DATE_ADDED_FIELD_NUMBER = 4;
    private volatile Object dateAdded_;

    public static final int MAC_FIELD_NUMBER = 5;
    private volatile Object mac_;

    public static final int MODEL_FIELD_NUMBER = 6;
    private volatile Object model_;

    public static final int SERIAL_FIELD_NUMBER = 7;
    private volatile Object serial_;

    public static final int SITE_DEVICE_ID_FIELD_NUMBER = 8;
    private volatile Object siteDeviceId_;

    public static final int SITE_ID_FIELD_NUMBER = 9;
    private volatile Object siteId_;

    public static final int LOCALLY_DISCOVERED_FIELD_NUMBER = 10;
    private boolean locallyDiscovered_;

    public static final int SOURCE_FIELD_NUMBER = 11;
    private List<DataSource> source_;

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


        public final int getNumber() {
            // UNRECOGNIZED stands for a wire number with no matching constant. Because its real
            // number is not stored, asking for it throws instead of returning -1.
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
            return forNumber(value);
        }

        /**
         * @param value The numeric wire value of the corresponding enum entry.
         * @return The enum associated with the given numeric wire value.
         */
        public static State forNumber(int value) {
            // Numbers outside 0–2 give null, not UNRECOGNIZED, so callers must check for null.
            switch (value) {
                case 0: return UNKNOWN_STATE;
                case 1: return ONLINE;
                case 2: return OFFLINE;
                default: return null;
            }
        }

        public static Internal.EnumLiteMap<State>
        internalGetValueMap() {
            return internalValueMap;
        }
        private static final Internal.EnumLiteMap<
                State> internalValueMap =
                new Internal.EnumLiteMap<State>() {
                    public State findValueByNumber(int number) {
                        return State.forNumber(number);
                    }
                };

        public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
            // This relies on the declaration order of the constants matching the descriptor's
            // value order. UNRECOGNIZED is last and has no descriptor entry, so calling this on it
            // would index past the end.
            return getDescriptor().getValues().get(ordinal());
        }
        public final Descriptors.EnumDescriptor
        getDescriptorForType() {
            return getDescriptor();
        }
        public static final Descriptors.EnumDescriptor
        getDescriptor() {
            // Index 0 assumes State is the first enum declared inside Device; Type uses index 1.
            return Device.getDescriptor().getEnumTypes().get(0);
        }

        /**
         * values() copies the array on each call, so it is cached once.
         */
        private static final State[] VALUES = values();

        public static State valueOf(
                Descriptors.EnumValueDescriptor desc) {
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            // An index of -1 marks a descriptor made for an unknown number and maps to
            // UNRECOGNIZED.
            if (desc.getIndex() == -1) {
                return UNRECOGNIZED;
            }
            // The descriptor index equals the ordinal here, which holds only while the constants
            // keep the descriptor's order.
            return VALUES[desc.getIndex()];
        }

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
            return forNumber(value);
        }

        /**
         * @param value The numeric wire value of the corresponding enum entry.
         * @return The enum associated with the given numeric wire value.
         */
        public static Type forNumber(int value) {
            // Only 0–15 map to constants. Any other number gives null, so a stored raw type_ may
            // have no constant.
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

        public static Internal.EnumLiteMap<Type>
        internalGetValueMap() {
            return internalValueMap;
        }
        private static final Internal.EnumLiteMap<
                Type> internalValueMap =
                new Internal.EnumLiteMap<Type>() {
                    public Type findValueByNumber(int number) {
                        return Type.forNumber(number);
                    }
                };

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
            // Type is taken as the second enum declared in Device.
            return Device.getDescriptor().getEnumTypes().get(1);
        }

        private static final Type[] VALUES = values();

        public static Type valueOf(
                Descriptors.EnumValueDescriptor desc) {
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            if (desc.getIndex() == -1) {
                return UNRECOGNIZED;
            }
            return VALUES[desc.getIndex()];
        }

        private final int value;

        private Type(int value) {
            this.value = value;
        }
    }

    public static final int STATE_FIELD_NUMBER = 12;
    private int state_;

    public static final int TYPE_FIELD_NUMBER = 13;
    private int type_;

    public static final int USERNAME_FIELD_NUMBER = 14;
    private volatile Object username_;

    public static final int VENDOR_FIELD_NUMBER = 15;
    private volatile Object vendor_;

    public static final int VERSION_FIELD_NUMBER = 16;
    private volatile Object version_;

    public static final int WEBAPP_URL_FIELD_NUMBER = 17;
    private volatile Object webappUrl_;

    /**
     * Field numbers need not follow declaration order; driverData is 29 while its neighbours are
     * 18–24.
     */
    public static final int DRIVER_ID_FIELD_NUMBER = 20;
    private volatile Object driverId_;

    public static final int DRIVER_DATA_FIELD_NUMBER = 29;
    private volatile Object driverData_;

    public static final int AUTHORIZED_FIELD_NUMBER = 18;
    private BoolValue authorized_;

    public static final int COMMISSIONED_FIELD_NUMBER = 19;
    private BoolValue commissioned_;

    public static final int SITE_AUTHORIZED_FIELD_NUMBER = 21;
    private BoolValue siteAuthorized_;

    public static final int ID_INCONSISTENT_FIELD_NUMBER = 22;
    private BoolValue idInconsistent_;

    public static final int SITE_STATE_FIELD_NUMBER = 23;
    private int siteState_;

    public static final int PORT_FIELD_NUMBER = 24;
    private Int32Value port_;

    public static final int STATUS_FIELD_NUMBER = 25;
    private List<Integer> status_;

    /**
     * Builds from a builder; field copying happens in the builder, not here.
     */
    private Device(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }
    /**
     * Strings default to "" and lists to the shared immutable empty list, so getters never return
     * null for these fields.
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
        // Collections.emptyList is immutable. The parser must swap in a new ArrayList before its
        // first add, which is what the mutable bits track.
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
     * This message keeps no unknown fields, so the default empty set is always returned.
     */
    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        return UnknownFieldSet.getDefaultInstance();
    }
    private Device(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // Each bit marks a repeated field whose list has already been replaced by a fresh
        // ArrayList in this parse. The fields do not fit in one int, so licenses and
        // initializationStatusReason use a second one.
        int mutable_bitField0_ = 0;
        // Bit 0x1 tracks licenses_ and bit 0x2 tracks initializationStatusReason_.
        int mutable_bitField1_ = 0;
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                switch (tag) {
                    // Tag 0 means the end of the input, or the end of the enclosing limit when
                    // this message is nested.
                    case 0:
                        done = true;
                        break;
                    case 10: {
                        String s = input.readStringRequireUtf8();

                        id_ = s;
                        break;
                    }
                    case 18: {
                        String s = input.readStringRequireUtf8();

                        ip_ = s;
                        break;
                    }
                    case 26: {
                        String s = input.readStringRequireUtf8();

                        name_ = s;
                        break;
                    }
                    case 34: {
                        String s = input.readStringRequireUtf8();

                        dateAdded_ = s;
                        break;
                    }
                    case 42: {
                        String s = input.readStringRequireUtf8();

                        mac_ = s;
                        break;
                    }
                    case 50: {
                        String s = input.readStringRequireUtf8();

                        model_ = s;
                        break;
                    }
                    case 58: {
                        String s = input.readStringRequireUtf8();

                        serial_ = s;
                        break;
                    }
                    case 66: {
                        String s = input.readStringRequireUtf8();

                        siteDeviceId_ = s;
                        break;
                    }
                    case 74: {
                        String s = input.readStringRequireUtf8();

                        siteId_ = s;
                        break;
                    }
                    case 80: {

                        locallyDiscovered_ = input.readBool();
                        break;
                    }
                    case 90: {
                        // The first source entry swaps the shared empty list for a mutable one.
                        // Later entries append to it, so repeated tags accumulate in wire order.
                        if (!((mutable_bitField0_ & 0x00000400) == 0x00000400)) {
                            source_ = new ArrayList<DataSource>();
                            mutable_bitField0_ |= 0x00000400;
                        }
                        source_.add(
                                input.readMessage(DataSource.parser(), extensionRegistry));
                        break;
                    }
                    case 96: {
                        // The raw number is stored even if it matches no State constant, so values
                        // added later survive a round trip instead of being dropped.
                        int rawValue = input.readEnum();

                        state_ = rawValue;
                        break;
                    }
                    case 104: {
                        int rawValue = input.readEnum();

                        type_ = rawValue;
                        break;
                    }
                    case 114: {
                        String s = input.readStringRequireUtf8();

                        username_ = s;
                        break;
                    }
                    case 122: {
                        String s = input.readStringRequireUtf8();

                        vendor_ = s;
                        break;
                    }
                    case 130: {
                        String s = input.readStringRequireUtf8();

                        version_ = s;
                        break;
                    }
                    case 138: {
                        String s = input.readStringRequireUtf8();

                        webappUrl_ = s;
                        break;
                    }
                    // If the same message field appears twice on the wire, the second occurrence
                    // is merged into the first rather than replacing it. That is why the existing
                    // value is turned into a builder before reading.
                    case 146: {
                        BoolValue.Builder subBuilder = null;
                        if (authorized_ != null) {
                            subBuilder = authorized_.toBuilder();
                        }
                        // The fresh value is read first and then merged onto the old builder, so
                        // fields set later on the wire win while unset ones keep the earlier
                        // value.
                        authorized_ = input.readMessage(BoolValue.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(authorized_);
                            authorized_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 154: {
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
                        String s = input.readStringRequireUtf8();

                        driverId_ = s;
                        break;
                    }
                    case 170: {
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
                        int rawValue = input.readEnum();

                        siteState_ = rawValue;
                        break;
                    }
                    case 194: {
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
                    // Tag 200 is field 25 with wire type 0, one unpacked enum value per tag.
                    case 200: {
                        int rawValue = input.readEnum();
                        // Mask 0x02000000 is shared with the packed branch below so both forms
                        // append to the same list.
                        if (!((mutable_bitField0_ & 0x02000000) == 0x02000000)) {
                            status_ = new ArrayList<Integer>();
                            mutable_bitField0_ |= 0x02000000;
                        }
                        status_.add(rawValue);
                        break;
                    }
                    // Tag 202 is field 25 with wire type 2, the packed form of the status enums.
                    // Both the packed and unpacked forms must be accepted, because either encoding
                    // may arrive and the two can be mixed in one message.
                    case 202: {
                        int length = input.readRawVarint32();
                        // Limiting the stream to the packed length keeps the loop from reading
                        // past this field into the next tag. popLimit must restore the old limit,
                        // or later fields would be cut off.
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
                        int rawValue = input.readEnum();
                        if (!((mutable_bitField0_ & 0x04000000) == 0x04000000)) {
                            siteStatus_ = new ArrayList<Integer>();
                            mutable_bitField0_ |= 0x04000000;
                        }
                        siteStatus_.add(rawValue);
                        break;
                    }
                    case 210: {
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
                        if (!((mutable_bitField0_ & 0x10000000) == 0x10000000)) {
                            alarm_ = new ArrayList<AlarmInput>();
                            mutable_bitField0_ |= 0x10000000;
                        }
                        alarm_.add(
                                input.readMessage(AlarmInput.parser(), extensionRegistry));
                        break;
                    }
                    case 226: {
                        if (!((mutable_bitField0_ & 0x20000000) == 0x20000000)) {
                            relay_ = new ArrayList<RelayOutput>();
                            mutable_bitField0_ |= 0x20000000;
                        }
                        relay_.add(
                                input.readMessage(RelayOutput.parser(), extensionRegistry));
                        break;
                    }
                    case 234: {
                        String s = input.readStringRequireUtf8();

                        driverData_ = s;
                        break;
                    }
                    case 242: {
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
                        if (!((mutable_bitField0_ & 0x08000000) == 0x08000000)) {
                            accessPoint_ = new ArrayList<AccessPoint>();
                            mutable_bitField0_ |= 0x08000000;
                        }
                        accessPoint_.add(
                                input.readMessage(AccessPoint.parser(), extensionRegistry));
                        break;
                    }
                    case 258: {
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
                    // Tag 266 is field 33 (33 × 8 + 2), the first field tracked in the second bit
                    // set.
                    case 266: {
                        if (!((mutable_bitField1_ & 0x00000001) == 0x00000001)) {
                            licenses_ = new ArrayList<DeviceLicense>();
                            mutable_bitField1_ |= 0x00000001;
                        }
                        licenses_.add(
                                input.readMessage(DeviceLicense.parser(), extensionRegistry));
                        break;
                    }
                    // Tag 272 is field 34 unpacked; 274 below is the same field packed.
                    case 272: {
                        int rawValue = input.readEnum();
                        if (!((mutable_bitField1_ & 0x00000002) == 0x00000002)) {
                            initializationStatusReason_ = new ArrayList<Integer>();
                            mutable_bitField1_ |= 0x00000002;
                        }
                        initializationStatusReason_.add(rawValue);
                        break;
                    }
                    case 274: {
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
                    // Unknown fields are skipped rather than kept, which matches getUnknownFields
                    // always returning the empty set. skipField returns false on an end-group tag,
                    // which also ends this message.
                    default: {
                        if (!input.skipField(tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly filled message is attached so callers can inspect what was read before
            // the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // A plain I/O failure is wrapped so that callers only ever see
            // InvalidProtocolBufferException.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // A list is wrapped only if its bit was set, because a list never written is still the
            // shared empty list from the no-argument constructor and needs no wrapping.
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
            // The finally block runs on success and on a parse failure alike, so even the partial
            // message handed to setUnfinishedMessage holds read-only lists and no caller can
            // change it afterwards.
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor
    getDescriptor() {
        return MeldavikToolsProto.internal_static_pelcotools_Device_descriptor;
    }

    /**
     * The table is set up on first use and ties reflective access to Device and its Builder.
     */
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        return MeldavikToolsProto.internal_static_pelcotools_Device_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        Device.class, Device.Builder.class);
    }

}
