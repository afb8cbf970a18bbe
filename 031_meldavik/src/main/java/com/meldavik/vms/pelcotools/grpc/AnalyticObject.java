/*
 * Holds one analytic object as an immutable protocol-buffers message with twelve fields: three
 * strings, two enums kept as raw numbers, a bool, a uint32, a float and four nested messages. Data
 * comes in through the stream-parsing constructor, which PARSER and every static parseFrom
 * overload reach, or through Builder.buildPartial, which copies a builder's fields into a new
 * instance. Data goes out through writeTo and getSerializedSize, and both skip any field still at
 * its default. Each string field holds either a String or a UTF-8 ByteString and swaps form lazily
 * on first access. Unknown fields are not kept: the message reports an empty set, and the
 * builder's unknown-field setters store nothing.
 */
package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.InputStream;

/**
 * Instances are never changed after construction, except for cached values. These are the lazy
 * String/ByteString swaps and the memoized size, hash and initialization flag. Build new values
 * through Builder.
 */
public final class AnalyticObject extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:pelcotools.AnalyticObject)
        AnalyticObjectOrBuilder {
    private static final long serialVersionUID = 0L;
    // Use AnalyticObject.newBuilder() to construct.
    private AnalyticObject(GeneratedMessageV3.Builder<?> builder) {
        // Used only by Builder.buildPartial. The superclass records the builder, and buildPartial
        // then assigns every field right after this returns.
        super(builder);
    }

    /**
     * Sets every field to its proto3 default. Both DEFAULT_INSTANCE and the parsing constructor
     * start from here. The nested message fields stay null, and null means "absent" to every has
     * method.
     */
    private AnalyticObject() {
        id_ = "";
        name_ = "";
        type_ = 0;
        enabled_ = false;
        ptzPreset_ = "";
        eventSeverity_ = 0;
        analyticType_ = 0;
        minimumConfidence_ = 0F;
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        // Always returns the shared empty set, even when parsing skipped fields it did not
        // recognize, so unknown data never reaches callers or a re-serialization.
        return UnknownFieldSet.getDefaultInstance();
    }

    /**
     * Reads one message from the stream tag by tag until tag 0 or an end-group tag. Each known
     * field overwrites the earlier value, except nested messages, which merge. On failure,
     * whatever was read so far travels with the exception.
     */
    private AnalyticObject(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        int mutable_bitField0_ = 0;
        try {
            boolean done = false;
            while (!done) {
                // A tag packs the field number and the wire type as (number << 3) | type. readTag
                // returns 0 once the input is exhausted, and the loop ends there.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default: {
                        // skipField discards a field this message does not know. It returns false
                        // only for an end-group tag, which ends this message's input.
                        if (!input.skipField(tag)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag 10 is field 1 with wire type 2, a length-delimited value: (1 << 3) | 2 =
                    // 10.
                    case 10: {

                        // Fails with InvalidProtocolBufferException when the bytes are not valid
                        // UTF-8, so a parsed string field always holds a String.
                        id_ = input.readStringRequireUtf8();
                        break;
                    }
                    case 18: {

                        name_ = input.readStringRequireUtf8();
                        break;
                    }
                    // Tag 24 is field 3 as a varint: (3 << 3) | 0.
                    case 24: {
                        int rawValue = input.readEnum();

                        // The raw number is stored even when no enum constant matches it. getType
                        // then reports UNRECOGNIZED, while getTypeValue and re-serialization keep
                        // the number.
                        type_ = rawValue;
                        break;
                    }
                    // Tag 32 is field 4, a varint bool.
                    case 32: {

                        enabled_ = input.readBool();
                        break;
                    }
                    case 42: {
                        String s = input.readStringRequireUtf8();

                        ptzPreset_ = s;
                        break;
                    }
                    case 48: {

                        // Tag 48 is field 6. A uint32 above 2147483647 lands in the signed int as
                        // a negative number. For example, 4294967295 reads back as -1.
                        eventSeverity_ = input.readUInt32();
                        break;
                    }
                    case 56: {
                        // Tag 56 is field 7, a varint enum. As with field 3, numbers with no
                        // matching constant are kept as they are.
                        int rawValue = input.readEnum();

                        analyticType_ = rawValue;
                        break;
                    }
                    case 66: {
                        // Tag 66 is field 8, length-delimited. If the field occurs more than once
                        // in the input, the later occurrence is merged over the earlier one
                        // instead of replacing it.
                        Resolution.Builder subBuilder = null;
                        if (coordinateSystem_ != null) {
                            subBuilder = coordinateSystem_.toBuilder();
                        }
                        coordinateSystem_ = input.readMessage(Resolution.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            // The merge lets only fields set in the new occurrence override the
                            // earlier values. buildPartial skips any initialization check.
                            subBuilder.mergeFrom(coordinateSystem_);
                            coordinateSystem_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 77: {

                        // Tag 77 is field 9 with wire type 5, a fixed 32-bit value: (9 << 3) | 5 =
                        // 77.
                        minimumConfidence_ = input.readFloat();
                        break;
                    }
                    case 82: {
                        // Tag 82 is field 10. Repeated occurrences merge in the same way as field
                        // 8.
                        WrongWayZone.Builder subBuilder = null;
                        if (wrongWayZone_ != null) {
                            subBuilder = wrongWayZone_.toBuilder();
                        }
                        wrongWayZone_ = input.readMessage(WrongWayZone.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(wrongWayZone_);
                            wrongWayZone_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 90: {
                        // Tag 90 is field 11, merged on repeat like the other nested fields.
                        ObjectInZone.Builder subBuilder = null;
                        if (objectInZone_ != null) {
                            subBuilder = objectInZone_.toBuilder();
                        }
                        objectInZone_ = input.readMessage(ObjectInZone.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(objectInZone_);
                            objectInZone_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 98: {
                        // Tag 98 is field 12, merged on repeat like the other nested fields.
                        ObjectLineCounter.Builder subBuilder = null;
                        if (objectLineCounter_ != null) {
                            subBuilder = objectLineCounter_.toBuilder();
                        }
                        objectLineCounter_ = input.readMessage(ObjectLineCounter.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(objectLineCounter_);
                            objectLineCounter_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches this partly filled instance so Builder.mergeFrom can still merge the fields
            // read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            // Any other I/O failure is wrapped so callers see one exception type, and it carries
            // the partial message as well.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure alike, so the instance is always finished before it
            // escapes.
            makeExtensionsImmutable();
        }
    }

    public static final com.google.protobuf.Descriptors.Descriptor
    getDescriptor() {
        // The descriptor comes from the file-level descriptor class. Reflection-based APIs and
        // getDescriptorForType depend on it.
        return MeldavikToolsProto.internal_static_pelcotools_AnalyticObject_descriptor;
    }

    @Override
    protected GeneratedMessageV3.FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Binds the reflective field accessors to this class and Builder on first use. Later calls
        // return the table already initialized.
        return MeldavikToolsProto.internal_static_pelcotools_AnalyticObject_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        AnalyticObject.class, AnalyticObject.Builder.class);
    }

    public static final int ID_FIELD_NUMBER = 1;
    /**
     * Holds a String or a ByteString. It is volatile so a lazily swapped form becomes visible to
     * other threads reading the same instance.
     */
    private volatile Object id_;

    /**
     * <pre>
     * Unique id of the analytic object
     * </pre>
     *
     * <code>string id = 1;</code>
     */
    public String getId() {
        // A parsed message already holds a String here. The ByteString branch is taken when the
        // value arrived as bytes through Builder.setIdBytes. It decodes once and caches the String
        // for later calls.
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
     * <pre>
     * Unique id of the analytic object
     * </pre>
     *
     * <code>string id = 1;</code>
     */
    public ByteString
    getIdBytes() {
        // Encodes the String once and caches the ByteString. writeTo and getSerializedSize call
        // this first, so serialization works from bytes.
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

    public static final int NAME_FIELD_NUMBER = 2;
    /**
     * Same String-or-ByteString holding as id_, with the same lazy caching in both getters.
     */
    private volatile Object name_;

    /**
     * <pre>
     * Name user gave analytic
     * </pre>
     *
     * <code>string name = 2;</code>
     */
    public String getName() {
        // Decodes once and caches, as getId does.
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
     * <pre>
     * Name user gave analytic
     * </pre>
     *
     * <code>string name = 2;</code>
     */
    public ByteString
    getNameBytes() {
        // Encodes once and caches, as getIdBytes does. writeTo relies on it for the emptiness
        // check.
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

    public static final int TYPE_FIELD_NUMBER = 3;
    /**
     * Raw enum number, 0 by default. It can hold numbers with no matching constant.
     */
    private int type_;

    /**
     * <pre>
     * Type of analytic \enumeration Type
     * </pre>
     *
     * <code>.pelcotools.AnalyticObjectType type = 3;</code>
     */
    public int getTypeValue() {
        return type_;
    }

    /**
     * <pre>
     * Type of analytic \enumeration Type
     * </pre>
     *
     * <code>.pelcotools.AnalyticObjectType type = 3;</code>
     */
    public AnalyticObjectType getType() {
        // valueOf yields null for a number with no constant, and that case maps to UNRECOGNIZED so
        // callers never receive null.
        AnalyticObjectType result = AnalyticObjectType.valueOf(type_);
        return result == null ? AnalyticObjectType.UNRECOGNIZED : result;
    }

    public static final int ENABLED_FIELD_NUMBER = 4;
    /**
     * False by default. It is written only when true, so an explicit false cannot be told apart
     * from an unset one.
     */
    private boolean enabled_;

    /**
     * <pre>
     * Whether the analytic is enabled or not \default False
     * </pre>
     *
     * <code>bool enabled = 4;</code>
     */
    public boolean getEnabled() {
        return enabled_;
    }

    public static final int PTZ_PRESET_FIELD_NUMBER = 5;
    /**
     * Same String-or-ByteString holding as id_. An empty string counts as unset and is not
     * written.
     */
    private volatile Object ptzPreset_;

    /**
     * <pre>
     * PTZ Preset associates analytic with certain PTZ \default ""
     * </pre>
     *
     * <code>string ptz_preset = 5;</code>
     */
    public String getPtzPreset() {
        Object ref = ptzPreset_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            // Caches the decoded String so later calls skip decoding.
            ptzPreset_ = s;
            return s;
        }
    }

    /**
     * <pre>
     * PTZ Preset associates analytic with certain PTZ \default ""
     * </pre>
     *
     * <code>string ptz_preset = 5;</code>
     */
    public ByteString
    getPtzPresetBytes() {
        Object ref = ptzPreset_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            // Caches the encoded bytes, which writeTo then passes to writeString.
            ptzPreset_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int EVENT_SEVERITY_FIELD_NUMBER = 6;
    /**
     * Wire type uint32 stored in a signed int. Read it with Integer.toUnsignedLong when values may
     * exceed 2147483647.
     */
    private int eventSeverity_;

    /**
     * <pre>
     * user set severity ie. 0,1,2...not associated to server level severities
     * </pre>
     *
     * <code>uint32 event_severity = 6;</code>
     */
    public int getEventSeverity() {
        return eventSeverity_;
    }

    public static final int ANALYTIC_TYPE_FIELD_NUMBER = 7;
    /**
     * Raw enum number, read the same way as type_.
     */
    private int analyticType_;

    /**
     * <pre>
     * which analytic type this object is associated to
     * </pre>
     *
     * <code>.pelcotools.AnalyticType analytic_type = 7;</code>
     */
    public int getAnalyticTypeValue() {
        return analyticType_;
    }

    /**
     * <pre>
     * which analytic type this object is associated to
     * </pre>
     *
     * <code>.pelcotools.AnalyticType analytic_type = 7;</code>
     */
    public AnalyticType getAnalyticType() {
        // Same null-to-UNRECOGNIZED mapping as getType.
        AnalyticType result = AnalyticType.valueOf(analyticType_);
        return result == null ? AnalyticType.UNRECOGNIZED : result;
    }

    public static final int COORDINATE_SYSTEM_FIELD_NUMBER = 8;
    /**
     * Null means the field is absent. A present but empty Resolution is still non-null and is
     * still written.
     */
    private Resolution coordinateSystem_;

    /**
     * <pre>
     * Resolution
     * </pre>
     *
     * <code>.pelcotools.Resolution coordinate_system = 8;</code>
     */
    public boolean hasCoordinateSystem() {
        // Presence depends only on whether the reference is null, not on the contents of the
        // nested message.
        return coordinateSystem_ != null;
    }

    /**
     * <pre>
     * Resolution
     * </pre>
     *
     * <code>.pelcotools.Resolution coordinate_system = 8;</code>
     */
    public Resolution getCoordinateSystem() {
        // Never returns null. An absent field reads as the default Resolution, so callers that
        // need to tell absent from empty must ask hasCoordinateSystem.
        return coordinateSystem_ == null ? Resolution.getDefaultInstance() : coordinateSystem_;
    }

    /**
     * <pre>
     * Resolution
     * </pre>
     *
     * <code>.pelcotools.Resolution coordinate_system = 8;</code>
     */
    public ResolutionOrBuilder getCoordinateSystemOrBuilder() {
        // The immutable message is its own read view, so the message itself is returned.
        return getCoordinateSystem();
    }

    public static final int MINIMUM_CONFIDENCE_FIELD_NUMBER = 9;
    /**
     * 0 by default. It is compared with != 0F when written, so both 0.0 and -0.0 count as unset.
     */
    private float minimumConfidence_;

    /**
     * <pre>
     * what confidence value needs to be at to be considered for analytics
     * </pre>
     *
     * <code>float minimum_confidence = 9;</code>
     */
    public float getMinimumConfidence() {
        return minimumConfidence_;
    }

    public static final int WRONGWAYZONE_FIELD_NUMBER = 10;
    /**
     * Null means absent, as with coordinateSystem_.
     */
    private WrongWayZone wrongWayZone_;

    /**
     * <pre>
     * WrongWayZone extends AnalyticZone
     * </pre>
     *
     * <code>.pelcotools.WrongWayZone wrongWayZone = 10;</code>
     */
    public boolean hasWrongWayZone() {
        return wrongWayZone_ != null;
    }

    /**
     * <pre>
     * WrongWayZone extends AnalyticZone
     * </pre>
     *
     * <code>.pelcotools.WrongWayZone wrongWayZone = 10;</code>
     */
    public WrongWayZone getWrongWayZone() {
        // Falls back to the default instance, so the getter never returns null.
        return wrongWayZone_ == null ? WrongWayZone.getDefaultInstance() : wrongWayZone_;
    }

    /**
     * <pre>
     * WrongWayZone extends AnalyticZone
     * </pre>
     *
     * <code>.pelcotools.WrongWayZone wrongWayZone = 10;</code>
     */
    public WrongWayZoneOrBuilder getWrongWayZoneOrBuilder() {
        return getWrongWayZone();
    }

    public static final int OBJECTINZONE_FIELD_NUMBER = 11;
    /**
     * Null means absent, as with the other nested fields.
     */
    private ObjectInZone objectInZone_;

    /**
     * <code>.pelcotools.ObjectInZone objectInZone = 11;</code>
     */
    public boolean hasObjectInZone() {
        return objectInZone_ != null;
    }

    /**
     * <code>.pelcotools.ObjectInZone objectInZone = 11;</code>
     */
    public ObjectInZone getObjectInZone() {
        // Falls back to the default instance, so the getter never returns null.
        return objectInZone_ == null ? ObjectInZone.getDefaultInstance() : objectInZone_;
    }

    /**
     * <code>.pelcotools.ObjectInZone objectInZone = 11;</code>
     */
    public ObjectInZoneOrBuilder getObjectInZoneOrBuilder() {
        return getObjectInZone();
    }

    public static final int OBJECTLINECOUNTER_FIELD_NUMBER = 12;
    /**
     * Null means absent, as with the other nested fields.
     */
    private ObjectLineCounter objectLineCounter_;

    /**
     * <code>.pelcotools.ObjectLineCounter objectLineCounter = 12;</code>
     */
    public boolean hasObjectLineCounter() {
        return objectLineCounter_ != null;
    }

    /**
     * <code>.pelcotools.ObjectLineCounter objectLineCounter = 12;</code>
     */
    public ObjectLineCounter getObjectLineCounter() {
        // Falls back to the default instance, so the getter never returns null.
        return objectLineCounter_ == null ? ObjectLineCounter.getDefaultInstance() : objectLineCounter_;
    }

    /**
     * <code>.pelcotools.ObjectLineCounter objectLineCounter = 12;</code>
     */
    public ObjectLineCounterOrBuilder getObjectLineCounterOrBuilder() {
        return getObjectLineCounter();
    }

    /**
     * Cache for isInitialized: -1 not yet computed, 1 true, 0 false.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        // Nothing is checked, so the first call records 1 and every call returns true.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws java.io.IOException {
        // Fields are written in ascending field number, each only when it differs from its
        // default. The bytes getter runs first and caches the encoded form, so writeString
        // receives bytes.
        if (!getIdBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 1, id_);
        }
        if (!getNameBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 2, name_);
        }
        // Compared with the number of UNKNOWN. Any other number, unrecognized ones included, is
        // written.
        if (type_ != AnalyticObjectType.UNKNOWN.getNumber()) {
            output.writeEnum(3, type_);
        }
        if (enabled_ != false) {
            output.writeBool(4, enabled_);
        }
        if (!getPtzPresetBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 5, ptzPreset_);
        }
        if (eventSeverity_ != 0) {
            output.writeUInt32(6, eventSeverity_);
        }
        // Skipped when the raw number equals the number of OBJECT_IN_ZONE. The same test appears
        // in getSerializedSize, and the two must change together.
        if (analyticType_ != AnalyticType.OBJECT_IN_ZONE.getNumber()) {
            output.writeEnum(7, analyticType_);
        }
        // Written whenever the reference is non-null, so an empty nested message still produces
        // its tag and a zero length.
        if (coordinateSystem_ != null) {
            output.writeMessage(8, getCoordinateSystem());
        }
        // In Java, -0.0F != 0F is false, so negative zero is skipped. NaN != 0F is true, so NaN is
        // written.
        if (minimumConfidence_ != 0F) {
            output.writeFloat(9, minimumConfidence_);
        }
        if (wrongWayZone_ != null) {
            output.writeMessage(10, getWrongWayZone());
        }
        if (objectInZone_ != null) {
            output.writeMessage(11, getObjectInZone());
        }
        if (objectLineCounter_ != null) {
            output.writeMessage(12, getObjectLineCounter());
        }
    }

    /**
     * The size is computed once and then reused. Every condition below mirrors writeTo, and if the
     * two disagree, length-prefixed output from an enclosing message would be corrupt.
     */
    @Override
    public int getSerializedSize() {
        int size = memoizedSize;
        // memoizedSize starts at -1, meaning "not computed". Any other value is a cached result.
        if (size != -1) {
            return size;
        }

        size = 0;
        if (!getIdBytes().isEmpty()) {
            // Relies on the bytes getter in the condition having cached id_ as a ByteString, so
            // the size is measured on the encoded bytes.
            size += GeneratedMessageV3.computeStringSize(1, id_);
        }
        if (!getNameBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(2, name_);
        }
        if (type_ != AnalyticObjectType.UNKNOWN.getNumber()) {
            size += CodedOutputStream
                    .computeEnumSize(3, type_);
        }
        if (enabled_ != false) {
            size += CodedOutputStream
                    .computeBoolSize(4, enabled_);
        }
        if (!getPtzPresetBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(5, ptzPreset_);
        }
        if (eventSeverity_ != 0) {
            size += CodedOutputStream
                    .computeUInt32Size(6, eventSeverity_);
        }
        if (analyticType_ != AnalyticType.OBJECT_IN_ZONE.getNumber()) {
            size += CodedOutputStream
                    .computeEnumSize(7, analyticType_);
        }
        if (coordinateSystem_ != null) {
            // The size of a nested message includes its tag and length prefix as well as its body.
            size += CodedOutputStream
                    .computeMessageSize(8, getCoordinateSystem());
        }
        if (minimumConfidence_ != 0F) {
            size += CodedOutputStream
                    .computeFloatSize(9, minimumConfidence_);
        }
        if (wrongWayZone_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(10, getWrongWayZone());
        }
        if (objectInZone_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(11, getObjectInZone());
        }
        if (objectLineCounter_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(12, getObjectLineCounter());
        }
        // Safe to cache because the fields never change once the instance is built.
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AnalyticObject)) {
            // Falls back to the superclass for other message types, so an equal-looking message of
            // another class is not treated as this one.
            return super.equals(obj);
        }
        AnalyticObject other = (AnalyticObject) obj;

        boolean result = true;
        result = result && getId()
                .equals(other.getId());
        result = result && getName()
                .equals(other.getName());
        result = result && type_ == other.type_;
        result = result && (getEnabled()
                == other.getEnabled());
        result = result && getPtzPreset()
                .equals(other.getPtzPreset());
        result = result && (getEventSeverity()
                == other.getEventSeverity());
        result = result && analyticType_ == other.analyticType_;
        // Presence must match first. A set-but-empty nested message does not equal an absent one,
        // even though both getters return an empty instance.
        result = result && (hasCoordinateSystem() == other.hasCoordinateSystem());
        if (hasCoordinateSystem()) {
            result = result && getCoordinateSystem()
                    .equals(other.getCoordinateSystem());
        }
        // floatToIntBits makes NaN equal NaN and keeps 0.0 and -0.0 apart, which differs from the
        // == the serializer uses.
        result = result && (Float.floatToIntBits(getMinimumConfidence())
                == Float.floatToIntBits(
                other.getMinimumConfidence()));
        result = result && (hasWrongWayZone() == other.hasWrongWayZone());
        if (hasWrongWayZone()) {
            result = result && getWrongWayZone()
                    .equals(other.getWrongWayZone());
        }
        result = result && (hasObjectInZone() == other.hasObjectInZone());
        if (hasObjectInZone()) {
            result = result && getObjectInZone()
                    .equals(other.getObjectInZone());
        }
        result = result && (hasObjectLineCounter() == other.hasObjectLineCounter());
        if (hasObjectLineCounter()) {
            result = result && getObjectLineCounter()
                    .equals(other.getObjectLineCounter());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // A cached 0 is treated as "not yet computed", so a hash that really comes out as 0 is
        // recomputed on every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // Folding in the descriptor keeps messages of different types with matching field values
        // from colliding too easily.
        hash = (19 * hash) + getDescriptorForType().hashCode();
        hash = (37 * hash) + ID_FIELD_NUMBER;
        hash = (53 * hash) + getId().hashCode();
        hash = (37 * hash) + NAME_FIELD_NUMBER;
        hash = (53 * hash) + getName().hashCode();
        hash = (37 * hash) + TYPE_FIELD_NUMBER;
        // Mixes in the raw enum number rather than the constant, matching equals.
        hash = (53 * hash) + type_;
        hash = (37 * hash) + ENABLED_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(
                getEnabled());
        hash = (37 * hash) + PTZ_PRESET_FIELD_NUMBER;
        hash = (53 * hash) + getPtzPreset().hashCode();
        hash = (37 * hash) + EVENT_SEVERITY_FIELD_NUMBER;
        hash = (53 * hash) + getEventSeverity();
        hash = (37 * hash) + ANALYTIC_TYPE_FIELD_NUMBER;
        hash = (53 * hash) + analyticType_;
        if (hasCoordinateSystem()) {
            hash = (37 * hash) + COORDINATE_SYSTEM_FIELD_NUMBER;
            hash = (53 * hash) + getCoordinateSystem().hashCode();
        }
        hash = (37 * hash) + MINIMUM_CONFIDENCE_FIELD_NUMBER;
        // Hashes the same bit pattern that equals compares.
        hash = (53 * hash) + Float.floatToIntBits(
                getMinimumConfidence());
        if (hasWrongWayZone()) {
            hash = (37 * hash) + WRONGWAYZONE_FIELD_NUMBER;
            hash = (53 * hash) + getWrongWayZone().hashCode();
        }
        if (hasObjectInZone()) {
            hash = (37 * hash) + OBJECTINZONE_FIELD_NUMBER;
            hash = (53 * hash) + getObjectInZone().hashCode();
        }
        if (hasObjectLineCounter()) {
            hash = (37 * hash) + OBJECTLINECOUNTER_FIELD_NUMBER;
            hash = (53 * hash) + getObjectLineCounter().hashCode();
        }
        // unknownFields is the superclass's field, not what getUnknownFields returns, and equals
        // never compares it.
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static AnalyticObject parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        // Every parseFrom overload delegates to PARSER, which reaches the stream constructor and
        // rejects a message that fails isInitialized.
        return PARSER.parseFrom(data);
    }

    public static AnalyticObject parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static AnalyticObject parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static AnalyticObject parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * This overload and the other stream variants report failures as plain IOException instead of
     * InvalidProtocolBufferException.
     */
    public static AnalyticObject parseFrom(InputStream input)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static AnalyticObject parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static AnalyticObject parseDelimitedFrom(InputStream input)
            throws java.io.IOException {
        // Reads a varint length prefix and then exactly that many bytes, so several messages can
        // follow one another on one stream.
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static AnalyticObject parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static AnalyticObject parseFrom(
            CodedInputStream input)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static AnalyticObject parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        // Every builder starts from the default instance, whether it comes from here or from the
        // static factory.
        return newBuilder();
    }

    public static Builder newBuilder() {
        // toBuilder sees DEFAULT_INSTANCE and returns a fresh, empty Builder without copying
        // anything.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(AnalyticObject prototype) {
        // Only the prototype's non-default scalars and present nested fields reach the new
        // builder, since mergeFrom skips default values.
        return DEFAULT_INSTANCE.toBuilder()
                .mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // The identity test avoids a merge that would copy nothing.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // The parent is notified when this builder changes, which is how nested builders mark
        // their enclosing builder dirty.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * <pre>
     * Base type for all analytic objects
     * </pre>
     *
     * Protobuf type {@code pelcotools.AnalyticObject}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:pelcotools.AnalyticObject)
            AnalyticObjectOrBuilder {
        public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            // Returns the same descriptor as the message class.
            return MeldavikToolsProto.internal_static_pelcotools_AnalyticObject_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Uses the same accessor table as the message class.
            return MeldavikToolsProto.internal_static_pelcotools_AnalyticObject_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            AnalyticObject.class, AnalyticObject.Builder.class);
        }

        private Builder() {
            // Used by newBuilder and toBuilder. Every field starts at its default.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            // Used when this builder edits a field nested inside another builder.
            super(parent);
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            if (GeneratedMessageV3
                    .alwaysUseFieldBuilders) {
            }
        }

        @Override
        public Builder clear() {
            // Resets every field to its default and drops any nested field builders, so every has
            // method returns false afterwards.
            super.clear();
            id_ = "";

            name_ = "";

            type_ = 0;

            enabled_ = false;

            ptzPreset_ = "";

            eventSeverity_ = 0;

            analyticType_ = 0;

            // Both branches clear the stored value. The second also drops the field builder, since
            // hasCoordinateSystem treats a live builder as presence.
            if (coordinateSystemBuilder_ == null) {
                coordinateSystem_ = null;
            } else {
                coordinateSystem_ = null;
                coordinateSystemBuilder_ = null;
            }
            minimumConfidence_ = 0F;

            if (wrongWayZoneBuilder_ == null) {
                wrongWayZone_ = null;
            } else {
                wrongWayZone_ = null;
                wrongWayZoneBuilder_ = null;
            }
            if (objectInZoneBuilder_ == null) {
                objectInZone_ = null;
            } else {
                objectInZone_ = null;
                objectInZoneBuilder_ = null;
            }
            if (objectLineCounterBuilder_ == null) {
                objectLineCounter_ = null;
            } else {
                objectLineCounter_ = null;
                objectLineCounterBuilder_ = null;
            }
            return this;
        }

        @Override
        public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
            return MeldavikToolsProto.internal_static_pelcotools_AnalyticObject_descriptor;
        }

        @Override
        public AnalyticObject getDefaultInstanceForType() {
            // Builders report the message's shared default instance.
            return AnalyticObject.getDefaultInstance();
        }

        @Override
        public AnalyticObject build() {
            // isInitialized always returns true, so build behaves exactly like buildPartial.
            AnalyticObject result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public AnalyticObject buildPartial() {
            // Copies each field reference into a new immutable message. Strings and ByteStrings
            // are shared, which is safe because both are immutable. Each nested field comes from
            // its field builder when one exists.
            AnalyticObject result = new AnalyticObject(this);
            result.id_ = id_;
            result.name_ = name_;
            result.type_ = type_;
            result.enabled_ = enabled_;
            result.ptzPreset_ = ptzPreset_;
            result.eventSeverity_ = eventSeverity_;
            result.analyticType_ = analyticType_;
            if (coordinateSystemBuilder_ == null) {
                result.coordinateSystem_ = coordinateSystem_;
            } else {
                // Builds the nested message from its field builder, so edits made through
                // getCoordinateSystemBuilder appear in the result.
                result.coordinateSystem_ = coordinateSystemBuilder_.build();
            }
            result.minimumConfidence_ = minimumConfidence_;
            if (wrongWayZoneBuilder_ == null) {
                result.wrongWayZone_ = wrongWayZone_;
            } else {
                result.wrongWayZone_ = wrongWayZoneBuilder_.build();
            }
            if (objectInZoneBuilder_ == null) {
                result.objectInZone_ = objectInZone_;
            } else {
                result.objectInZone_ = objectInZoneBuilder_.build();
            }
            if (objectLineCounterBuilder_ == null) {
                result.objectLineCounter_ = objectLineCounter_;
            } else {
                result.objectLineCounter_ = objectLineCounterBuilder_.build();
            }
            // Marks the builder built, so the next change notifies the parent again.
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            // The cast restores the concrete Builder type so chained calls keep this class's
            // methods.
            return (Builder) super.clone();
        }

        @Override
        public Builder setField(
                com.google.protobuf.Descriptors.FieldDescriptor field,
                Object value) {
            // Reflective setters and clearers delegate to the superclass and only narrow the
            // return type. This one and the four after it all follow that pattern.
            return (Builder) super.setField(field, value);
        }

        @Override
        public Builder clearField(
                com.google.protobuf.Descriptors.FieldDescriptor field) {
            return (Builder) super.clearField(field);
        }

        @Override
        public Builder clearOneof(
                com.google.protobuf.Descriptors.OneofDescriptor oneof) {
            return (Builder) super.clearOneof(oneof);
        }

        @Override
        public Builder setRepeatedField(
                com.google.protobuf.Descriptors.FieldDescriptor field,
                int index, Object value) {
            return (Builder) super.setRepeatedField(field, index, value);
        }

        @Override
        public Builder addRepeatedField(
                com.google.protobuf.Descriptors.FieldDescriptor field,
                Object value) {
            return (Builder) super.addRepeatedField(field, value);
        }

        @Override
        public Builder mergeFrom(Message other) {
            // A message of this exact class takes the typed merge. Any other message goes through
            // the superclass's reflective, descriptor-driven merge.
            if (other instanceof AnalyticObject) {
                return mergeFrom((AnalyticObject) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(AnalyticObject other) {
            // Merging the default instance changes nothing, so it returns early without calling
            // onChanged.
            if (other == AnalyticObject.getDefaultInstance()) {
                // Scalars overwrite only when the other value is non-default, and nested fields
                // merge. For example, if this builder has name "a" and the other has "", the name
                // stays "a". Likewise enabled cannot be reset to false by a merge.
                return this;
            }
            if (!other.getId().isEmpty()) {
                // Copies the stored form, String or ByteString, as it is, without decoding.
                id_ = other.id_;
                onChanged();
            }
            if (!other.getName().isEmpty()) {
                name_ = other.name_;
                onChanged();
            }
            // Copied when the raw number is non-zero.
            if (other.type_ != 0) {
                setTypeValue(other.getTypeValue());
            }
            if (other.getEnabled() != false) {
                setEnabled(other.getEnabled());
            }
            if (!other.getPtzPreset().isEmpty()) {
                ptzPreset_ = other.ptzPreset_;
                onChanged();
            }
            if (other.getEventSeverity() != 0) {
                setEventSeverity(other.getEventSeverity());
            }
            // Copied when the raw number is non-zero.
            if (other.analyticType_ != 0) {
                setAnalyticTypeValue(other.getAnalyticTypeValue());
            }
            if (other.hasCoordinateSystem()) {
                // Merges into any existing value instead of replacing it. See
                // mergeCoordinateSystem.
                mergeCoordinateSystem(other.getCoordinateSystem());
            }
            if (other.getMinimumConfidence() != 0F) {
                setMinimumConfidence(other.getMinimumConfidence());
            }
            if (other.hasWrongWayZone()) {
                mergeWrongWayZone(other.getWrongWayZone());
            }
            if (other.hasObjectInZone()) {
                mergeObjectInZone(other.getObjectInZone());
            }
            if (other.hasObjectLineCounter()) {
                mergeObjectLineCounter(other.getObjectLineCounter());
            }
            // Runs even when no field was copied, so a merge always notifies the parent.
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            // Parses a full message and then merges it. If parsing fails midway, the finally block
            // still merges the fields read before the failure. For example, when input ends inside
            // field 3, fields 1 and 2 are merged and then the exception propagates.
            AnalyticObject parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (AnalyticObject) e.getUnfinishedMessage();
                // Rethrows the underlying IOException when there is one, otherwise the parse
                // exception itself.
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Holds a String or a ByteString, like the message field, but is not volatile: builders
         * are not shared across threads.
         */
        private Object id_ = "";

        /**
         * <pre>
         * Unique id of the analytic object
         * </pre>
         *
         * <code>string id = 1;</code>
         */
        public String getId() {
            // Decodes once and caches, as the message getter does.
            Object ref = id_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                id_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <pre>
         * Unique id of the analytic object
         * </pre>
         *
         * <code>string id = 1;</code>
         */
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
         * <pre>
         * Unique id of the analytic object
         * </pre>
         *
         * <code>string id = 1;</code>
         */
        public Builder setId(
                String value) {
            // Null is rejected. Use clearId to return to the empty default.
            if (value == null) {
                throw new NullPointerException();
            }

            id_ = value;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Unique id of the analytic object
         * </pre>
         *
         * <code>string id = 1;</code>
         */
        public Builder clearId() {

            // Reads the default instance's value, which is the empty string.
            id_ = getDefaultInstance().getId();
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Unique id of the analytic object
         * </pre>
         *
         * <code>string id = 1;</code>
         */
        public Builder setIdBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Throws IllegalArgumentException for bytes that are not valid UTF-8, so an invalid
            // string never reaches the built message.
            checkByteStringIsUtf8(value);

            id_ = value;
            onChanged();
            return this;
        }

        /**
         * Name string, String or ByteString, starting empty.
         */
        private Object name_ = "";

        /**
         * <pre>
         * Name user gave analytic
         * </pre>
         *
         * <code>string name = 2;</code>
         */
        public String getName() {
            Object ref = name_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                name_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <pre>
         * Name user gave analytic
         * </pre>
         *
         * <code>string name = 2;</code>
         */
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
         * <pre>
         * Name user gave analytic
         * </pre>
         *
         * <code>string name = 2;</code>
         */
        public Builder setName(
                String value) {
            // Null is rejected, as in setId.
            if (value == null) {
                throw new NullPointerException();
            }

            name_ = value;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Name user gave analytic
         * </pre>
         *
         * <code>string name = 2;</code>
         */
        public Builder clearName() {

            // Restores the default instance's empty name.
            name_ = getDefaultInstance().getName();
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Name user gave analytic
         * </pre>
         *
         * <code>string name = 2;</code>
         */
        public Builder setNameBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // The same UTF-8 check as setIdBytes.
            checkByteStringIsUtf8(value);

            name_ = value;
            onChanged();
            return this;
        }

        /**
         * Raw enum number. 0 is the default.
         */
        private int type_ = 0;

        /**
         * <pre>
         * Type of analytic \enumeration Type
         * </pre>
         *
         * <code>.pelcotools.AnalyticObjectType type = 3;</code>
         */
        public int getTypeValue() {
            return type_;
        }

        /**
         * <pre>
         * Type of analytic \enumeration Type
         * </pre>
         *
         * <code>.pelcotools.AnalyticObjectType type = 3;</code>
         */
        public Builder setTypeValue(int value) {
            // Accepts any int without validation. A number with no constant survives building and
            // serialization, and getType reports it as UNRECOGNIZED.
            type_ = value;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Type of analytic \enumeration Type
         * </pre>
         *
         * <code>.pelcotools.AnalyticObjectType type = 3;</code>
         */
        public AnalyticObjectType getType() {
            AnalyticObjectType result = AnalyticObjectType.valueOf(type_);
            // A number with no constant maps to UNRECOGNIZED instead of null.
            return result == null ? AnalyticObjectType.UNRECOGNIZED : result;
        }

        /**
         * <pre>
         * Type of analytic \enumeration Type
         * </pre>
         *
         * <code>.pelcotools.AnalyticObjectType type = 3;</code>
         */
        public Builder setType(AnalyticObjectType value) {
            // Null is rejected. UNRECOGNIZED has no wire number, and getNumber on it throws in the
            // standard enum support.
            if (value == null) {
                throw new NullPointerException();
            }

            type_ = value.getNumber();
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Type of analytic \enumeration Type
         * </pre>
         *
         * <code>.pelcotools.AnalyticObjectType type = 3;</code>
         */
        public Builder clearType() {

            // Sets the raw number to 0. writeTo, however, compares type against the number of
            // UNKNOWN.
            type_ = 0;
            onChanged();
            return this;
        }

        private boolean enabled_;

        /**
         * <pre>
         * Whether the analytic is enabled or not \default False
         * </pre>
         *
         * <code>bool enabled = 4;</code>
         */
        public boolean getEnabled() {
            return enabled_;
        }

        /**
         * <pre>
         * Whether the analytic is enabled or not \default False
         * </pre>
         *
         * <code>bool enabled = 4;</code>
         */
        public Builder setEnabled(boolean value) {

            // Any value is accepted, but false is never written. See writeTo.
            enabled_ = value;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Whether the analytic is enabled or not \default False
         * </pre>
         *
         * <code>bool enabled = 4;</code>
         */
        public Builder clearEnabled() {

            enabled_ = false;
            onChanged();
            return this;
        }

        /**
         * Preset string, String or ByteString, starting empty.
         */
        private Object ptzPreset_ = "";

        /**
         * <pre>
         * PTZ Preset associates analytic with certain PTZ \default ""
         * </pre>
         *
         * <code>string ptz_preset = 5;</code>
         */
        public String getPtzPreset() {
            Object ref = ptzPreset_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                ptzPreset_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <pre>
         * PTZ Preset associates analytic with certain PTZ \default ""
         * </pre>
         *
         * <code>string ptz_preset = 5;</code>
         */
        public ByteString
        getPtzPresetBytes() {
            Object ref = ptzPreset_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                ptzPreset_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <pre>
         * PTZ Preset associates analytic with certain PTZ \default ""
         * </pre>
         *
         * <code>string ptz_preset = 5;</code>
         */
        public Builder setPtzPreset(
                String value) {
            // Null is rejected, as with the other string setters.
            if (value == null) {
                throw new NullPointerException();
            }

            ptzPreset_ = value;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * PTZ Preset associates analytic with certain PTZ \default ""
         * </pre>
         *
         * <code>string ptz_preset = 5;</code>
         */
        public Builder clearPtzPreset() {

            ptzPreset_ = getDefaultInstance().getPtzPreset();
            onChanged();
            return this;
        }

        /**
         * <pre>
         * PTZ Preset associates analytic with certain PTZ \default ""
         * </pre>
         *
         * <code>string ptz_preset = 5;</code>
         */
        public Builder setPtzPresetBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // The same UTF-8 check as the other byte setters.
            checkByteStringIsUtf8(value);

            ptzPreset_ = value;
            onChanged();
            return this;
        }

        private int eventSeverity_;

        /**
         * <pre>
         * user set severity ie. 0,1,2...not associated to server level severities
         * </pre>
         *
         * <code>uint32 event_severity = 6;</code>
         */
        public int getEventSeverity() {
            return eventSeverity_;
        }

        /**
         * <pre>
         * user set severity ie. 0,1,2...not associated to server level severities
         * </pre>
         *
         * <code>uint32 event_severity = 6;</code>
         */
        public Builder setEventSeverity(int value) {

            // Any int is accepted. A negative value goes on the wire as an unsigned 32-bit varint.
            // For example, -1 is sent as 4294967295 and takes five bytes.
            eventSeverity_ = value;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * user set severity ie. 0,1,2...not associated to server level severities
         * </pre>
         *
         * <code>uint32 event_severity = 6;</code>
         */
        public Builder clearEventSeverity() {

            eventSeverity_ = 0;
            onChanged();
            return this;
        }

        /**
         * Raw enum number, stored like type_.
         */
        private int analyticType_ = 0;

        /**
         * <pre>
         * which analytic type this object is associated to
         * </pre>
         *
         * <code>.pelcotools.AnalyticType analytic_type = 7;</code>
         */
        public int getAnalyticTypeValue() {
            return analyticType_;
        }

        /**
         * <pre>
         * which analytic type this object is associated to
         * </pre>
         *
         * <code>.pelcotools.AnalyticType analytic_type = 7;</code>
         */
        public Builder setAnalyticTypeValue(int value) {
            // Accepts any int without validation, as setTypeValue does.
            analyticType_ = value;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * which analytic type this object is associated to
         * </pre>
         *
         * <code>.pelcotools.AnalyticType analytic_type = 7;</code>
         */
        public AnalyticType getAnalyticType() {
            AnalyticType result = AnalyticType.valueOf(analyticType_);
            return result == null ? AnalyticType.UNRECOGNIZED : result;
        }

        /**
         * <pre>
         * which analytic type this object is associated to
         * </pre>
         *
         * <code>.pelcotools.AnalyticType analytic_type = 7;</code>
         */
        public Builder setAnalyticType(AnalyticType value) {
            // Null is rejected, as in setType.
            if (value == null) {
                throw new NullPointerException();
            }

            analyticType_ = value.getNumber();
            onChanged();
            return this;
        }

        /**
         * <pre>
         * which analytic type this object is associated to
         * </pre>
         *
         * <code>.pelcotools.AnalyticType analytic_type = 7;</code>
         */
        public Builder clearAnalyticType() {

            // Resets to raw number 0. mergeFrom also treats 0 as unset.
            analyticType_ = 0;
            onChanged();
            return this;
        }

        /**
         * At most one of these two fields is live. Once the field builder exists,
         * coordinateSystem_ is nulled and the builder holds the value until clear or
         * clearCoordinateSystem drops it.
         */
        private Resolution coordinateSystem_ = null;
        private SingleFieldBuilderV3<
                Resolution, Resolution.Builder, ResolutionOrBuilder> coordinateSystemBuilder_;

        /**
         * <pre>
         * Resolution
         * </pre>
         *
         * <code>.pelcotools.Resolution coordinate_system = 8;</code>
         */
        public boolean hasCoordinateSystem() {
            // A live field builder counts as present, even if nothing was set through it.
            return coordinateSystemBuilder_ != null || coordinateSystem_ != null;
        }

        /**
         * <pre>
         * Resolution
         * </pre>
         *
         * <code>.pelcotools.Resolution coordinate_system = 8;</code>
         */
        public Resolution getCoordinateSystem() {
            if (coordinateSystemBuilder_ == null) {
                return coordinateSystem_ == null
                        ? Resolution.getDefaultInstance() : coordinateSystem_;
            } else {
                // Builds the current state of the field builder into a message.
                return coordinateSystemBuilder_.getMessage();
            }
        }

        /**
         * <pre>
         * Resolution
         * </pre>
         *
         * <code>.pelcotools.Resolution coordinate_system = 8;</code>
         */
        public Builder setCoordinateSystem(Resolution value) {
            // The null check happens only in the plain branch. In builder mode the value goes
            // directly to the field builder.
            if (coordinateSystemBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                coordinateSystem_ = value;
                onChanged();
            } else {
                coordinateSystemBuilder_.setMessage(value);
            }

            return this;
        }

        /**
         * <pre>
         * Resolution
         * </pre>
         *
         * <code>.pelcotools.Resolution coordinate_system = 8;</code>
         */
        public Builder setCoordinateSystem(
                Resolution.Builder builderForValue) {
            if (coordinateSystemBuilder_ == null) {
                // The argument builder is built at this moment, so later edits to it do not reach
                // this field.
                coordinateSystem_ = builderForValue.build();
                onChanged();
            } else {
                coordinateSystemBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * <pre>
         * Resolution
         * </pre>
         *
         * <code>.pelcotools.Resolution coordinate_system = 8;</code>
         */
        public Builder mergeCoordinateSystem(Resolution value) {
            if (coordinateSystemBuilder_ == null) {
                // With an existing value, the merge goes field by field, and fields set in value
                // win. With none, value is adopted as it is.
                if (coordinateSystem_ != null) {
                    coordinateSystem_ =
                            Resolution.newBuilder(coordinateSystem_).mergeFrom(value).buildPartial();
                } else {
                    coordinateSystem_ = value;
                }
                onChanged();
            } else {
                // In builder mode the merge goes into the live field builder.
                coordinateSystemBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * <pre>
         * Resolution
         * </pre>
         *
         * <code>.pelcotools.Resolution coordinate_system = 8;</code>
         */
        public Builder clearCoordinateSystem() {
            if (coordinateSystemBuilder_ == null) {
                coordinateSystem_ = null;
                onChanged();
            } else {
                // Dropping the field builder is what makes hasCoordinateSystem return false again.
                coordinateSystem_ = null;
                coordinateSystemBuilder_ = null;
            }

            return this;
        }

        /**
         * <pre>
         * Resolution
         * </pre>
         *
         * <code>.pelcotools.Resolution coordinate_system = 8;</code>
         */
        public Resolution.Builder getCoordinateSystemBuilder() {
            // Switches the field to builder mode and marks it present. For example, calling this
            // and never touching the result still makes hasCoordinateSystem true and writes an
            // empty field 8.
            onChanged();
            return getCoordinateSystemFieldBuilder().getBuilder();
        }

        /**
         * <pre>
         * Resolution
         * </pre>
         *
         * <code>.pelcotools.Resolution coordinate_system = 8;</code>
         */
        public ResolutionOrBuilder getCoordinateSystemOrBuilder() {
            if (coordinateSystemBuilder_ != null) {
                // In builder mode this returns a live view of the field builder, not a snapshot.
                return coordinateSystemBuilder_.getMessageOrBuilder();
            } else {
                return coordinateSystem_ == null ?
                        Resolution.getDefaultInstance() : coordinateSystem_;
            }
        }

        /**
         * <pre>
         * Resolution
         * </pre>
         *
         * <code>.pelcotools.Resolution coordinate_system = 8;</code>
         */
        private SingleFieldBuilderV3<
                Resolution, Resolution.Builder, ResolutionOrBuilder>
        getCoordinateSystemFieldBuilder() {
            // Creates the field builder once, seeding it with the current value or the default. It
            // registers this builder as the parent for change notices, then nulls the plain field
            // so only one copy exists.
            if (coordinateSystemBuilder_ == null) {
                coordinateSystemBuilder_ = new SingleFieldBuilderV3<
                        Resolution, Resolution.Builder, ResolutionOrBuilder>(
                        getCoordinateSystem(),
                        getParentForChildren(),
                        isClean());
                coordinateSystem_ = null;
            }
            return coordinateSystemBuilder_;
        }

        /**
         * The float is stored as it is. Only values equal to 0F are left off the wire.
         */
        private float minimumConfidence_;

        /**
         * <pre>
         * what confidence value needs to be at to be considered for analytics
         * </pre>
         *
         * <code>float minimum_confidence = 9;</code>
         */
        public float getMinimumConfidence() {
            return minimumConfidence_;
        }

        /**
         * <pre>
         * what confidence value needs to be at to be considered for analytics
         * </pre>
         *
         * <code>float minimum_confidence = 9;</code>
         */
        public Builder setMinimumConfidence(float value) {

            // Any value is accepted, including NaN and negative values.
            minimumConfidence_ = value;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * what confidence value needs to be at to be considered for analytics
         * </pre>
         *
         * <code>float minimum_confidence = 9;</code>
         */
        public Builder clearMinimumConfidence() {

            minimumConfidence_ = 0F;
            onChanged();
            return this;
        }

        /**
         * Plain value and field builder alternate exactly as for the coordinate system.
         */
        private WrongWayZone wrongWayZone_ = null;
        private SingleFieldBuilderV3<
                WrongWayZone, WrongWayZone.Builder, WrongWayZoneOrBuilder> wrongWayZoneBuilder_;

        /**
         * <pre>
         * WrongWayZone extends AnalyticZone
         * </pre>
         *
         * <code>.pelcotools.WrongWayZone wrongWayZone = 10;</code>
         */
        public boolean hasWrongWayZone() {
            // A live field builder counts as present.
            return wrongWayZoneBuilder_ != null || wrongWayZone_ != null;
        }

        /**
         * <pre>
         * WrongWayZone extends AnalyticZone
         * </pre>
         *
         * <code>.pelcotools.WrongWayZone wrongWayZone = 10;</code>
         */
        public WrongWayZone getWrongWayZone() {
            if (wrongWayZoneBuilder_ == null) {
                return wrongWayZone_ == null
                        ? WrongWayZone.getDefaultInstance() : wrongWayZone_;
            } else {
                return wrongWayZoneBuilder_.getMessage();
            }
        }

        /**
         * <pre>
         * WrongWayZone extends AnalyticZone
         * </pre>
         *
         * <code>.pelcotools.WrongWayZone wrongWayZone = 10;</code>
         */
        public Builder setWrongWayZone(WrongWayZone value) {
            // The null check applies only in plain mode, as for the coordinate system.
            if (wrongWayZoneBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                wrongWayZone_ = value;
                onChanged();
            } else {
                wrongWayZoneBuilder_.setMessage(value);
            }

            return this;
        }

        /**
         * <pre>
         * WrongWayZone extends AnalyticZone
         * </pre>
         *
         * <code>.pelcotools.WrongWayZone wrongWayZone = 10;</code>
         */
        public Builder setWrongWayZone(
                WrongWayZone.Builder builderForValue) {
            if (wrongWayZoneBuilder_ == null) {
                // Builds the argument at this moment, so later edits to it have no effect here.
                wrongWayZone_ = builderForValue.build();
                onChanged();
            } else {
                wrongWayZoneBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * <pre>
         * WrongWayZone extends AnalyticZone
         * </pre>
         *
         * <code>.pelcotools.WrongWayZone wrongWayZone = 10;</code>
         */
        public Builder mergeWrongWayZone(WrongWayZone value) {
            if (wrongWayZoneBuilder_ == null) {
                // Merges field by field into an existing zone, otherwise adopts value.
                if (wrongWayZone_ != null) {
                    wrongWayZone_ =
                            WrongWayZone.newBuilder(wrongWayZone_).mergeFrom(value).buildPartial();
                } else {
                    wrongWayZone_ = value;
                }
                onChanged();
            } else {
                wrongWayZoneBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * <pre>
         * WrongWayZone extends AnalyticZone
         * </pre>
         *
         * <code>.pelcotools.WrongWayZone wrongWayZone = 10;</code>
         */
        public Builder clearWrongWayZone() {
            if (wrongWayZoneBuilder_ == null) {
                wrongWayZone_ = null;
                onChanged();
            } else {
                // Also drops the field builder so hasWrongWayZone becomes false.
                wrongWayZone_ = null;
                wrongWayZoneBuilder_ = null;
            }

            return this;
        }

        /**
         * <pre>
         * WrongWayZone extends AnalyticZone
         * </pre>
         *
         * <code>.pelcotools.WrongWayZone wrongWayZone = 10;</code>
         */
        public WrongWayZone.Builder getWrongWayZoneBuilder() {
            // Switches to builder mode and marks the field present, even if the returned builder
            // is never used.
            onChanged();
            return getWrongWayZoneFieldBuilder().getBuilder();
        }

        /**
         * <pre>
         * WrongWayZone extends AnalyticZone
         * </pre>
         *
         * <code>.pelcotools.WrongWayZone wrongWayZone = 10;</code>
         */
        public WrongWayZoneOrBuilder getWrongWayZoneOrBuilder() {
            if (wrongWayZoneBuilder_ != null) {
                return wrongWayZoneBuilder_.getMessageOrBuilder();
            } else {
                return wrongWayZone_ == null ?
                        WrongWayZone.getDefaultInstance() : wrongWayZone_;
            }
        }

        /**
         * <pre>
         * WrongWayZone extends AnalyticZone
         * </pre>
         *
         * <code>.pelcotools.WrongWayZone wrongWayZone = 10;</code>
         */
        private SingleFieldBuilderV3<
                WrongWayZone, WrongWayZone.Builder, WrongWayZoneOrBuilder>
        getWrongWayZoneFieldBuilder() {
            // Creates the field builder once, seeding it with the current zone or the default.
            // Then it nulls the plain field.
            if (wrongWayZoneBuilder_ == null) {
                wrongWayZoneBuilder_ = new SingleFieldBuilderV3<
                        WrongWayZone, WrongWayZone.Builder, WrongWayZoneOrBuilder>(
                        getWrongWayZone(),
                        getParentForChildren(),
                        isClean());
                wrongWayZone_ = null;
            }
            return wrongWayZoneBuilder_;
        }

        /**
         * Plain value and field builder alternate, as with the other nested fields.
         */
        private ObjectInZone objectInZone_ = null;
        private SingleFieldBuilderV3<
                ObjectInZone, ObjectInZone.Builder, ObjectInZoneOrBuilder> objectInZoneBuilder_;

        /**
         * <code>.pelcotools.ObjectInZone objectInZone = 11;</code>
         */
        public boolean hasObjectInZone() {
            // True when either the plain value or a field builder exists.
            return objectInZoneBuilder_ != null || objectInZone_ != null;
        }

        /**
         * <code>.pelcotools.ObjectInZone objectInZone = 11;</code>
         */
        public ObjectInZone getObjectInZone() {
            if (objectInZoneBuilder_ == null) {
                return objectInZone_ == null
                        ? ObjectInZone.getDefaultInstance() : objectInZone_;
            } else {
                return objectInZoneBuilder_.getMessage();
            }
        }

        /**
         * <code>.pelcotools.ObjectInZone objectInZone = 11;</code>
         */
        public Builder setObjectInZone(ObjectInZone value) {
            // The null check applies only in plain mode.
            if (objectInZoneBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                objectInZone_ = value;
                onChanged();
            } else {
                objectInZoneBuilder_.setMessage(value);
            }

            return this;
        }

        /**
         * <code>.pelcotools.ObjectInZone objectInZone = 11;</code>
         */
        public Builder setObjectInZone(
                ObjectInZone.Builder builderForValue) {
            if (objectInZoneBuilder_ == null) {
                // Builds the argument at this moment, so later edits to it have no effect here.
                objectInZone_ = builderForValue.build();
                onChanged();
            } else {
                objectInZoneBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * <code>.pelcotools.ObjectInZone objectInZone = 11;</code>
         */
        public Builder mergeObjectInZone(ObjectInZone value) {
            if (objectInZoneBuilder_ == null) {
                // Merges into an existing value field by field, otherwise adopts value.
                if (objectInZone_ != null) {
                    objectInZone_ =
                            ObjectInZone.newBuilder(objectInZone_).mergeFrom(value).buildPartial();
                } else {
                    objectInZone_ = value;
                }
                onChanged();
            } else {
                objectInZoneBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * <code>.pelcotools.ObjectInZone objectInZone = 11;</code>
         */
        public Builder clearObjectInZone() {
            if (objectInZoneBuilder_ == null) {
                objectInZone_ = null;
                onChanged();
            } else {
                // Also drops the field builder so hasObjectInZone becomes false.
                objectInZone_ = null;
                objectInZoneBuilder_ = null;
            }

            return this;
        }

        /**
         * <code>.pelcotools.ObjectInZone objectInZone = 11;</code>
         */
        public ObjectInZone.Builder getObjectInZoneBuilder() {
            // Marks the field present and returns a builder whose edits show up on the next build.
            onChanged();
            return getObjectInZoneFieldBuilder().getBuilder();
        }

        /**
         * <code>.pelcotools.ObjectInZone objectInZone = 11;</code>
         */
        public ObjectInZoneOrBuilder getObjectInZoneOrBuilder() {
            if (objectInZoneBuilder_ != null) {
                return objectInZoneBuilder_.getMessageOrBuilder();
            } else {
                return objectInZone_ == null ?
                        ObjectInZone.getDefaultInstance() : objectInZone_;
            }
        }

        /**
         * <code>.pelcotools.ObjectInZone objectInZone = 11;</code>
         */
        private SingleFieldBuilderV3<
                ObjectInZone, ObjectInZone.Builder, ObjectInZoneOrBuilder>
        getObjectInZoneFieldBuilder() {
            // Lazily creates the field builder and hands the current value over to it.
            if (objectInZoneBuilder_ == null) {
                objectInZoneBuilder_ = new SingleFieldBuilderV3<
                        ObjectInZone, ObjectInZone.Builder, ObjectInZoneOrBuilder>(
                        getObjectInZone(),
                        getParentForChildren(),
                        isClean());
                objectInZone_ = null;
            }
            return objectInZoneBuilder_;
        }

        /**
         * Plain value and field builder alternate, as with the other nested fields.
         */
        private ObjectLineCounter objectLineCounter_ = null;
        private SingleFieldBuilderV3<
                ObjectLineCounter, ObjectLineCounter.Builder, ObjectLineCounterOrBuilder> objectLineCounterBuilder_;

        /**
         * <code>.pelcotools.ObjectLineCounter objectLineCounter = 12;</code>
         */
        public boolean hasObjectLineCounter() {
            // True when either the plain value or a field builder exists.
            return objectLineCounterBuilder_ != null || objectLineCounter_ != null;
        }

        /**
         * <code>.pelcotools.ObjectLineCounter objectLineCounter = 12;</code>
         */
        public ObjectLineCounter getObjectLineCounter() {
            if (objectLineCounterBuilder_ == null) {
                return objectLineCounter_ == null
                        ? ObjectLineCounter.getDefaultInstance() : objectLineCounter_;
            } else {
                return objectLineCounterBuilder_.getMessage();
            }
        }

        /**
         * <code>.pelcotools.ObjectLineCounter objectLineCounter = 12;</code>
         */
        public Builder setObjectLineCounter(ObjectLineCounter value) {
            // The null check applies only in plain mode.
            if (objectLineCounterBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                objectLineCounter_ = value;
                onChanged();
            } else {
                objectLineCounterBuilder_.setMessage(value);
            }

            return this;
        }

        /**
         * <code>.pelcotools.ObjectLineCounter objectLineCounter = 12;</code>
         */
        public Builder setObjectLineCounter(
                ObjectLineCounter.Builder builderForValue) {
            if (objectLineCounterBuilder_ == null) {
                // Builds the argument at this moment, so later edits to it have no effect here.
                objectLineCounter_ = builderForValue.build();
                onChanged();
            } else {
                objectLineCounterBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * <code>.pelcotools.ObjectLineCounter objectLineCounter = 12;</code>
         */
        public Builder mergeObjectLineCounter(ObjectLineCounter value) {
            if (objectLineCounterBuilder_ == null) {
                // Merges into an existing counter field by field, otherwise adopts value.
                if (objectLineCounter_ != null) {
                    objectLineCounter_ =
                            ObjectLineCounter.newBuilder(objectLineCounter_).mergeFrom(value).buildPartial();
                } else {
                    objectLineCounter_ = value;
                }
                onChanged();
            } else {
                objectLineCounterBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * <code>.pelcotools.ObjectLineCounter objectLineCounter = 12;</code>
         */
        public Builder clearObjectLineCounter() {
            if (objectLineCounterBuilder_ == null) {
                objectLineCounter_ = null;
                onChanged();
            } else {
                // Also drops the field builder so hasObjectLineCounter becomes false.
                objectLineCounter_ = null;
                objectLineCounterBuilder_ = null;
            }

            return this;
        }

        /**
         * <code>.pelcotools.ObjectLineCounter objectLineCounter = 12;</code>
         */
        public ObjectLineCounter.Builder getObjectLineCounterBuilder() {
            // Marks the field present and returns a builder whose edits show up on the next build.
            onChanged();
            return getObjectLineCounterFieldBuilder().getBuilder();
        }

        /**
         * <code>.pelcotools.ObjectLineCounter objectLineCounter = 12;</code>
         */
        public ObjectLineCounterOrBuilder getObjectLineCounterOrBuilder() {
            if (objectLineCounterBuilder_ != null) {
                return objectLineCounterBuilder_.getMessageOrBuilder();
            } else {
                return objectLineCounter_ == null ?
                        ObjectLineCounter.getDefaultInstance() : objectLineCounter_;
            }
        }

        /**
         * <code>.pelcotools.ObjectLineCounter objectLineCounter = 12;</code>
         */
        private SingleFieldBuilderV3<
                ObjectLineCounter, ObjectLineCounter.Builder, ObjectLineCounterOrBuilder>
        getObjectLineCounterFieldBuilder() {
            // Lazily creates the field builder and hands the current value over to it.
            if (objectLineCounterBuilder_ == null) {
                objectLineCounterBuilder_ = new SingleFieldBuilderV3<
                        ObjectLineCounter, ObjectLineCounter.Builder, ObjectLineCounterOrBuilder>(
                        getObjectLineCounter(),
                        getParentForChildren(),
                        isClean());
                objectLineCounter_ = null;
            }
            return objectLineCounterBuilder_;
        }

        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Returns without storing the given set, so unknown fields never reach a built
            // message.
            return this;
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Also returns without storing anything, matching setUnknownFields.
            return this;
        }
        // @@protoc_insertion_point(builder_scope:pelcotools.AnalyticObject)
    }

    // @@protoc_insertion_point(class_scope:pelcotools.AnalyticObject)
    private static final AnalyticObject DEFAULT_INSTANCE;

    static {
        // Built with the no-arg constructor, so every field holds its default and every nested
        // field is absent. newBuilder, clearId and the getters' fallbacks all read from it.
        DEFAULT_INSTANCE = new AnalyticObject();
    }

    public static AnalyticObject getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * The shared parser behind every parseFrom and Builder.mergeFrom. Its parseFrom methods add
     * the initialization check on top of parsePartialFrom.
     */
    private static final Parser<AnalyticObject>
            PARSER = new AbstractParser<AnalyticObject>() {
        @Override
        public AnalyticObject parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Each call parses into a fresh instance. Merging into an existing message happens
            // only in Builder.mergeFrom.
            return new AnalyticObject(input, extensionRegistry);
        }
    };

    public static Parser<AnalyticObject> parser() {
        // Lets other messages parse this type as a nested field, as the parsing constructors for
        // fields 8 and 10–12 do for their own types.
        return PARSER;
    }

    @Override
    public Parser<AnalyticObject> getParserForType() {
        // The same shared parser, reached through an instance.
        return PARSER;
    }

    @Override
    public AnalyticObject getDefaultInstanceForType() {
        // The same shared default instance that getDefaultInstance returns.
        return DEFAULT_INSTANCE;
    }

}
