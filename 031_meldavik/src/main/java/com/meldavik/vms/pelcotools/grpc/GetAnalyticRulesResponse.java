/*
 * Holds a protobuf message with a status enum, an optional nested configuration and two repeated
 * enum lists, and converts it to and from the protobuf wire format. Enum fields are kept as raw
 * integers so that numbers with no matching constant survive a round trip; the typed getters map
 * them through valueOf and fall back to UNRECOGNIZED. Instances come either from the nested
 * Builder, whose buildPartial hands its lists over as unmodifiable views, or from the private
 * stream constructor that PARSER calls for every parseFrom overload. writeTo first calls
 * getSerializedSize, because that method stores the packed payload lengths that writeTo writes
 * after each packed tag.
 */
package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf type {@code pelcotools.GetAnalyticRulesResponse}
 */
public final class GetAnalyticRulesResponse extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:pelcotools.GetAnalyticRulesResponse)
    GetAnalyticRulesResponseOrBuilder {
/**
 * Presence bits of the built message; buildPartial always stores zero here because it copies no
 * bits over from the builder.
 */
private int bitField0_;

/**
 * Field numbers such as this one go into the wire tags and are mixed into hashCode.
 */
public static final int STATUS_FIELD_NUMBER= 1;
/**
 * Stored as the raw enum number rather than the enum constant, so a number with no matching
 * constant is kept and written back unchanged; it starts at 0.
 */
private int status;

/**
 * <code>.pelcotools.GenericResponseStatus status = 1;</code>
 * @return The enum numeric value on the wire for status.
 */
@Override public int getStatusValue() {
    return status;
}

/**
 * <code>.pelcotools.GenericResponseStatus status = 1;</code>
 * @return The status.
 */
@Override public GenericResponseStatus getStatus() {
    // valueOf returns null for a number with no constant, and UNRECOGNIZED is returned in that
    // case, while getStatusValue still exposes the raw number.
    GenericResponseStatus result= GenericResponseStatus.valueOf(status);
    return result == null ? GenericResponseStatus.UNRECOGNIZED : result;
}

public static final int CONFIG_FIELD_NUMBER= 2;
/**
 * Null means the field is absent; hasConfig tests exactly that, and getConfig substitutes the
 * shared default instance, so callers never receive null.
 */
private AnalyticRulesConfiguration config;

/**
 * <code>.pelcotools.AnalyticRulesConfiguration config = 2;</code>
 * @return Whether the config field is set.
 */
@Override public boolean hasConfig() {
    return config != null;
}

/**
 * <code>.pelcotools.AnalyticRulesConfiguration config = 2;</code>
 * @return The config.
 */
@Override public AnalyticRulesConfiguration getConfig() {
    return config == null ? AnalyticRulesConfiguration.getDefaultInstance() : config;
}

/**
 * <code>.pelcotools.AnalyticRulesConfiguration config = 2;</code>
 */
@Override public AnalyticRulesConfigurationOrBuilder getConfigOrBuilder() {
    // The built message is not changed after construction, so its config serves directly as the
    // OrBuilder view.
    return getConfig();
}

public static final int SUPPORTEDZONETYPES_FIELD_NUMBER= 3;

/**
 * Raw enum numbers for field 3; after construction this is either the shared empty list or an
 * unmodifiable list, so getters can hand it out without copying.
 */
@SuppressWarnings({"serial"})
private List<Integer> supportedZoneTypes;

/**
 * Shared converter that maps each stored number to its enum constant at read time, substituting
 * UNRECOGNIZED when valueOf finds no match; the list views below use it lazily instead of copying
 * the list.
 */
private static final Internal.ListAdapter.Converter<Integer, AnalyticType>
    supportedZoneTypes_converter_ = new Internal.ListAdapter.Converter<Integer, AnalyticType>() {
@Override public AnalyticType convert(Integer from) {
    AnalyticType result= AnalyticType.valueOf(from);
    return result == null ? AnalyticType.UNRECOGNIZED : result;
}
};

/**
 * <code>repeated .pelcotools.AnalyticType supportedZoneTypes = 3;</code>
 * @return A list containing the supportedZoneTypes.
 */
@Override public List<AnalyticType> getSupportedZoneTypesList() {
    // Returns a view that converts elements as they are read; nothing is copied, so each get
    // repeats the valueOf lookup.
    return new Internal.ListAdapter<Integer, AnalyticType>(supportedZoneTypes,
                                                           supportedZoneTypes_converter_);
}

/**
 * <code>repeated .pelcotools.AnalyticType supportedZoneTypes = 3;</code>
 * @return The count of supportedZoneTypes.
 */
@Override public int getSupportedZoneTypesCount() {
    return supportedZoneTypes.size();
}

/**
 * <code>repeated .pelcotools.AnalyticType supportedZoneTypes = 3;</code>
 * @param index The index of the element to return.
 * @return The supportedZoneTypes at the given index.
 */
@Override public AnalyticType getSupportedZoneTypes(int index) {
    // An index outside 0 to count minus 1 throws IndexOutOfBoundsException from List.get.
    return supportedZoneTypes_converter_.convert(supportedZoneTypes.get(index));
}

/**
 * <code>repeated .pelcotools.AnalyticType supportedZoneTypes = 3;</code>
 * @return A list containing the enum numeric values on the wire for supportedZoneTypes.
 */
@Override public List<Integer> getSupportedZoneTypesValueList() {
    // Returns the stored list itself, which after construction is empty or unmodifiable, so
    // callers cannot change the message through it.
    return supportedZoneTypes;
}

/**
 * <code>repeated .pelcotools.AnalyticType supportedZoneTypes = 3;</code>
 * @param index The index of the value to return.
 * @return The enum numeric value on the wire of supportedZoneTypes at the given index.
 */
@Override public int getSupportedZoneTypesValue(int index) {
    return supportedZoneTypes.get(index);
}

/**
 * Byte length of the packed payload of field 3, set by getSerializedSize and read by writeTo as
 * the length prefix; it excludes the tag byte and the length varint itself.
 */
private int supportedZoneTypesMemoizedSerializedSize;

public static final int ANALYTICCAPABILITIES_FIELD_NUMBER= 4;

@SuppressWarnings({"serial"})
private List<Integer> analyticCapabilities;

private static final Internal.ListAdapter.Converter<Integer, AnalyticCapability>
    analyticCapabilities_converter_ = new Internal.ListAdapter.Converter<Integer, AnalyticCapability>() {
@Override public AnalyticCapability convert(Integer from) {
    AnalyticCapability result= AnalyticCapability.valueOf(from);
    return result == null ? AnalyticCapability.UNRECOGNIZED : result;
}
};

/**
 * <code>repeated .pelcotools.AnalyticCapability analyticCapabilities = 4;</code>
 * @return A list containing the analyticCapabilities.
 */
@Override public List<AnalyticCapability> getAnalyticCapabilitiesList() {
    // Same lazy converting view as for the zone types, over the field 4 numbers.
    return new Internal.ListAdapter<Integer, AnalyticCapability>(analyticCapabilities,
                                                                 analyticCapabilities_converter_);
}

/**
 * <code>repeated .pelcotools.AnalyticCapability analyticCapabilities = 4;</code>
 * @return The count of analyticCapabilities.
 */
@Override public int getAnalyticCapabilitiesCount() {
    return analyticCapabilities.size();
}

/**
 * <code>repeated .pelcotools.AnalyticCapability analyticCapabilities = 4;</code>
 * @param index The index of the element to return.
 * @return The analyticCapabilities at the given index.
 */
@Override public AnalyticCapability getAnalyticCapabilities(int index) {
    return analyticCapabilities_converter_.convert(analyticCapabilities.get(index));
}

/**
 * <code>repeated .pelcotools.AnalyticCapability analyticCapabilities = 4;</code>
 * @return A list containing the enum numeric values on the wire for analyticCapabilities.
 */
@Override public List<Integer> getAnalyticCapabilitiesValueList() {
    return analyticCapabilities;
}

/**
 * <code>repeated .pelcotools.AnalyticCapability analyticCapabilities = 4;</code>
 * @param index The index of the value to return.
 * @return The enum numeric value on the wire of analyticCapabilities at the given index.
 */
@Override public int getAnalyticCapabilitiesValue(int index) {
    return analyticCapabilities.get(index);
}

/**
 * Packed payload length for field 4, filled in the same way as the one for field 3.
 */
private int analyticCapabilitiesMemoizedSerializedSize;

/**
 * Cache for isInitialized: -1 means not yet computed, 1 true, 0 false.
 */
private byte memoizedIsInitialized= -1;
private static final long serialVersionUID= 0L;

/**
 * The message has no required fields, so the first call stores 1 and each later call returns true
 * from the cache.
 */
@Override public final boolean isInitialized() {
    byte isInitialized= memoizedIsInitialized;
    if(isInitialized == 1)
        return true;
    if(isInitialized == 0)
        return false;

    memoizedIsInitialized= 1;
    return true;
}

@Override public void writeTo(CodedOutputStream output) throws IOException {
    // Called for its side effect: it fills in the two packed payload lengths written below before
    // they are used.
    getSerializedSize();
    // The status is skipped when it equals OK's number, and getSerializedSize applies the same
    // test so the computed size matches what is written.
    if(status != GenericResponseStatus.OK.getNumber()) {
        output.writeEnum(1, status);
    }
    if(config != null) {
        output.writeMessage(2, getConfig());
    }
    // packed repeated field 3 (length-delimited tag)
    if(getSupportedZoneTypesList().size() > 0) {
        // 26 is the key for field 3 with wire type 2 (3 << 3 | 2), marking one length-delimited
        // block that holds all the values.
        output.writeUInt32NoTag(26);
        // The prefix is the payload length cached by getSerializedSize; for example, the values 1
        // and 200 take 1 and 2 varint bytes, so 3 is written here.
        output.writeUInt32NoTag(supportedZoneTypesMemoizedSerializedSize);
    }
    // Each value is written as a bare varint with no tag; for an empty list the loop writes
    // nothing, matching the skipped key and length above.
    for(int i= 0; i < supportedZoneTypes.size(); i++) {
        output.writeEnumNoTag(supportedZoneTypes.get(i));
    }
    // packed repeated field 4 (length-delimited tag)
    if(getAnalyticCapabilitiesList().size() > 0) {
        // 34 is the key for field 4 with wire type 2 (4 << 3 | 2).
        output.writeUInt32NoTag(34);
        output.writeUInt32NoTag(analyticCapabilitiesMemoizedSerializedSize);
    }
    for(int i= 0; i < analyticCapabilities.size(); i++) {
        output.writeEnumNoTag(analyticCapabilities.get(i));
    }
}

@Override public int getSerializedSize() {
    // memoizedSize is inherited and holds -1 until computed; the size is computed once per
    // message, so the two packed lengths are also set only on this first call.
    int size= memoizedSize;
    if(size != -1)
        return size;

    size= 0;
    if(status != GenericResponseStatus.OK.getNumber()) {
        size+= CodedOutputStream.computeEnumSize(1, status);
    }
    if(config != null) {
        size+= CodedOutputStream.computeMessageSize(2, getConfig());
    }
    {
        // Payload bytes for the packed list: each value adds its varint length, and a negative
        // enum number costs 10 bytes since it is sign-extended to 64 bits.
        int dataSize= 0;
        for(int i= 0; i < supportedZoneTypes.size(); i++) {
            dataSize+= CodedOutputStream.computeEnumSizeNoTag(supportedZoneTypes.get(i));
        }
        size+= dataSize;
        // An empty list adds nothing; otherwise one byte for the key 26 and the varint size of the
        // length prefix are added. Example: a 3-byte payload costs 3 + 1 + 1 = 5 bytes.
        if(!getSupportedZoneTypesList().isEmpty()) {
            size+= 1;
            size+= CodedOutputStream.computeUInt32SizeNoTag(dataSize);
        }
        // Stored even when zero, so writeTo always has a length matching the current list.
        supportedZoneTypesMemoizedSerializedSize= dataSize;
    }
    {
        // Same computation for field 4, whose key 34 also takes one byte.
        int dataSize= 0;
        for(int i= 0; i < analyticCapabilities.size(); i++) {
            dataSize+= CodedOutputStream.computeEnumSizeNoTag(analyticCapabilities.get(i));
        }
        size+= dataSize;
        if(!getAnalyticCapabilitiesList().isEmpty()) {
            size+= 1;
            size+= CodedOutputStream.computeUInt32SizeNoTag(dataSize);
        }
        analyticCapabilitiesMemoizedSerializedSize= dataSize;
    }
    memoizedSize= size;
    return size;
}

@Override public boolean equals(final Object obj) {
    if(obj == this) {
        return true;
    }
    if(!(obj instanceof GetAnalyticRulesResponse)) {
        // Objects of other types fall through to the superclass comparison.
        return super.equals(obj);
    }
    GetAnalyticRulesResponse other= (GetAnalyticRulesResponse)obj;

    // Raw numbers are compared rather than enum constants, so two different unrecognized numbers
    // are unequal even though both map to UNRECOGNIZED.
    if(status != other.status)
        return false;
    // Presence must match first, so an absent config and a config explicitly set to the default
    // instance make the messages unequal.
    if(hasConfig() != other.hasConfig())
        return false;
    if(hasConfig()) {
        if(!getConfig().equals(other.getConfig()))
            return false;
    }
    // List equality depends on order, so the same values in another order make the messages
    // unequal.
    if(!supportedZoneTypes.equals(other.supportedZoneTypes))
        return false;
    if(!analyticCapabilities.equals(other.analyticCapabilities))
        return false;
    return true;
}

@Override public int hashCode() {
    // 0 marks a hash not yet computed, so a message whose hash works out to exactly 0 is
    // recomputed on each call.
    if(memoizedHashCode != 0) {
        return memoizedHashCode;
    }
    // Each field mixes in its field number and its value with fixed multipliers, so equal messages
    // hash equal; status is always mixed in, config only when present and the lists only when
    // non-empty.
    int hash= 41;
    hash= (19 * hash)+getDescriptorForType().hashCode();
    hash= (37 * hash)+STATUS_FIELD_NUMBER;
    hash= (53 * hash)+status;
    if(hasConfig()) {
        hash= (37 * hash)+CONFIG_FIELD_NUMBER;
        hash= (53 * hash)+getConfig().hashCode();
    }
    if(getSupportedZoneTypesCount() > 0) {
        hash= (37 * hash)+SUPPORTEDZONETYPES_FIELD_NUMBER;
        hash= (53 * hash)+supportedZoneTypes.hashCode();
    }
    if(getAnalyticCapabilitiesCount() > 0) {
        hash= (37 * hash)+ANALYTICCAPABILITIES_FIELD_NUMBER;
        hash= (53 * hash)+analyticCapabilities.hashCode();
    }
    hash= (29 * hash)+unknownFields.hashCode();
    memoizedHashCode= hash;
    return hash;
}

/**
 * Each parseFrom overload delegates to PARSER, which runs the stream constructor; the ByteString
 * and byte array forms throw InvalidProtocolBufferException on malformed data.
 */
public static GetAnalyticRulesResponse parseFrom(final ByteString data)
    throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
}

public static GetAnalyticRulesResponse parseFrom(final ByteString data,
                                                 final ExtensionRegistryLite extensionRegistry)
    throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
}

public static GetAnalyticRulesResponse parseFrom(final byte[] data)
    throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
}

public static GetAnalyticRulesResponse parseFrom(final byte[] data,
                                                 final ExtensionRegistryLite extensionRegistry)
    throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
}

public static GetAnalyticRulesResponse parseFrom(final InputStream input) throws IOException {
    // Stream forms read to the end of the input and report read failures as IOException.
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
}

public static GetAnalyticRulesResponse parseFrom(final InputStream input,
                                                 final ExtensionRegistryLite extensionRegistry)
    throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
}

public static GetAnalyticRulesResponse parseDelimitedFrom(final InputStream input)
    throws IOException {
    // Delimited forms first read a varint length and then parse exactly that many bytes, so
    // several messages can follow one another on one stream.
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
}

public static GetAnalyticRulesResponse parseDelimitedFrom(final InputStream input,
                                                          final ExtensionRegistryLite extensionRegistry)
    throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
}

public static GetAnalyticRulesResponse parseFrom(final CodedInputStream input) throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
}

public static GetAnalyticRulesResponse parseFrom(final CodedInputStream input,
                                                 final ExtensionRegistryLite extensionRegistry)
    throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
}

@Override public Builder newBuilderForType() {
    return newBuilder();
}

public static Builder newBuilder() {
    // Starts from the default instance, which toBuilder turns into an empty Builder.
    return DEFAULT_INSTANCE.toBuilder();
}

public static Builder newBuilder(final GetAnalyticRulesResponse prototype) {
    // Copies the prototype's fields in through mergeFrom, so fields the prototype leaves at their
    // defaults stay at the builder's defaults.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
}

@Override public Builder toBuilder() {
    // The default instance gets a plain new Builder since merging it would change nothing; any
    // other message is copied in through mergeFrom.
    return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
}

@Override protected Builder newBuilderForType(
    final BuilderParent parent) {
    // Builders created with a parent report their edits to it through onChanged.
    Builder builder= new Builder(parent);
    return builder;
}

/**
 * Protobuf type {@code pelcotools.GetAnalyticRulesResponse}
 */
public static final class Builder extends
    GeneratedMessageV3.Builder<Builder> implements
    // @@protoc_insertion_point(builder_implements:pelcotools.GetAnalyticRulesResponse)
    GetAnalyticRulesResponseOrBuilder {
    public static final Descriptors.Descriptor getDescriptor() {
        return MeldavikToolsProto.internal_static_pelcotools_GetAnalyticRulesResponse_descriptor;
    }

    @Override protected FieldAccessorTable internalGetFieldAccessorTable() {
        // ensureFieldAccessorsInitialized binds the reflective field accessors to this class and
        // its Builder on first use.
        return MeldavikToolsProto.internal_static_pelcotools_GetAnalyticRulesResponse_fieldAccessorTable
            .ensureFieldAccessorsInitialized(GetAnalyticRulesResponse.class, Builder.class);
    }

    // Construct using com.meldavik.vms.pelcotools.grpc.GetAnalyticRulesResponse.newBuilder()
    private Builder() {

        maybeForceBuilderInitialization();
    }

    private Builder(final BuilderParent parent) {
        super(parent);

        maybeForceBuilderInitialization();
    }

    private void maybeForceBuilderInitialization() {
        if(GetAnalyticRulesResponse.alwaysUseFieldBuilders) {}
    }

    @Override public Builder clear() {
        super.clear();
        // Resets each field to the value a freshly made builder holds.
        status= 0;

        // Dropping configBuilder_ detaches any nested builder handed out by getConfigBuilder, so
        // later edits to it no longer reach this builder.
        if(configBuilder_ == null) {
            config= null;
        } else {
            config= null;
            configBuilder_= null;
        }
        // The mutable bits are cleared together with the lists, so the next edit copies into a new
        // ArrayList instead of writing into the shared empty list.
        supportedZoneTypes= java.util.Collections.emptyList();
        bitField0_= (bitField0_ & ~0x00000004);
        analyticCapabilities= java.util.Collections.emptyList();
        bitField0_= (bitField0_ & ~0x00000008);
        return this;
    }

    @Override public Descriptors.Descriptor getDescriptorForType() {
        return MeldavikToolsProto.internal_static_pelcotools_GetAnalyticRulesResponse_descriptor;
    }

    @Override public GetAnalyticRulesResponse getDefaultInstanceForType() {
        return GetAnalyticRulesResponse.getDefaultInstance();
    }

    @Override public GetAnalyticRulesResponse build() {
        // For this message isInitialized always returns true, so build never throws and yields the
        // same result as buildPartial.
        GetAnalyticRulesResponse result= buildPartial();
        if(!result.isInitialized()) {
            throw newUninitializedMessageException(result);
        }
        return result;
    }

    @Override public GetAnalyticRulesResponse buildPartial() {
        GetAnalyticRulesResponse result= new GetAnalyticRulesResponse(this);
        int from_bitField0_= bitField0_;
        int to_bitField0_= 0;
        // Status is copied as its raw number, unknown numbers included.
        result.status= status;
        // With a nested builder active its build produces the config; otherwise the plain field,
        // possibly null, is passed by reference.
        if(configBuilder_ == null) {
            result.config= config;
        } else {
            result.config= configBuilder_.build();
        }
        // When bit 0x4 is set the builder owns a private ArrayList; it is frozen as an
        // unmodifiable view and the bit cleared, so the message and builder now share one frozen
        // list and the next builder edit copies it first instead of altering the built message.
        if(((bitField0_ & 0x00000004) == 0x00000004)) {
            supportedZoneTypes= java.util.Collections.unmodifiableList(supportedZoneTypes);
            bitField0_= (bitField0_ & ~0x00000004);
        }
        result.supportedZoneTypes= supportedZoneTypes;
        // Same freezing step for the field 4 list, tracked by bit 0x8.
        if(((bitField0_ & 0x00000008) == 0x00000008)) {
            analyticCapabilities= java.util.Collections.unmodifiableList(analyticCapabilities);
            bitField0_= (bitField0_ & ~0x00000008);
        }
        result.analyticCapabilities= analyticCapabilities;
        result.bitField0_= to_bitField0_;
        onBuilt();
        return result;
    }

    @Override public Builder clone() {
        return super.clone();
    }

    @Override public Builder setField(final Descriptors.FieldDescriptor field, final Object value) {
        return super.setField(field, value);
    }

    @Override public Builder clearField(final Descriptors.FieldDescriptor field) {
        return super.clearField(field);
    }

    @Override public Builder clearOneof(final Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
    }

    @Override public Builder setRepeatedField(final Descriptors.FieldDescriptor field, final int index,
                                              final Object value) {
        return super.setRepeatedField(field, index, value);
    }

    @Override public Builder addRepeatedField(final Descriptors.FieldDescriptor field, final Object value) {
        return super.addRepeatedField(field, value);
    }

    @Override public Builder mergeFrom(final Message other) {
        // Messages of this type take the typed path below; any other Message is merged field by
        // field through reflection in the superclass.
        if(other instanceof GetAnalyticRulesResponse) {
            return mergeFrom((GetAnalyticRulesResponse)other);
        } else {
            super.mergeFrom(other);
            return this;
        }
    }

    public Builder mergeFrom(final GetAnalyticRulesResponse other) {
        // Merging the default instance changes nothing, so it returns at once; the test is by
        // identity.
        if(other == GetAnalyticRulesResponse.getDefaultInstance())
            return this;
        // A status of 0 counts as unset and does not overwrite the builder's value; any other
        // number replaces it.
        if(other.status != 0) {
            setStatusValue(other.getStatusValue());
        }
        // Config is merged into any existing config through mergeConfig rather than replacing it.
        if(other.hasConfig()) {
            mergeConfig(other.getConfig());
        }
        if(!other.supportedZoneTypes.isEmpty()) {
            // An empty receiver list simply adopts the other message's list, which is empty or
            // unmodifiable, and clears the mutable bit so a later edit copies it instead of
            // touching the other message's data.
            if(supportedZoneTypes.isEmpty()) {
                supportedZoneTypes= other.supportedZoneTypes;
                bitField0_= (bitField0_ & ~0x00000004);
            } else {
                // Otherwise the receiver keeps its values first and appends the other's. Example:
                // [1] merged with [2, 3] gives [1, 2, 3].
                ensureSupportedZoneTypesIsMutable();
                supportedZoneTypes.addAll(other.supportedZoneTypes);
            }
            onChanged();
        }
        if(!other.analyticCapabilities.isEmpty()) {
            // Field 4 follows the same adopt-or-append rule, tracked by bit 0x8.
            if(analyticCapabilities.isEmpty()) {
                analyticCapabilities= other.analyticCapabilities;
                bitField0_= (bitField0_ & ~0x00000008);
            } else {
                ensureAnalyticCapabilitiesIsMutable();
                analyticCapabilities.addAll(other.analyticCapabilities);
            }
            onChanged();
        }
        this.onChanged();
        return this;
    }

    @Override public final boolean isInitialized() {
        // The message has no required fields, so a builder is always ready to build.
        return true;
    }

    @Override public Builder mergeFrom(final CodedInputStream input,
                                       final ExtensionRegistryLite extensionRegistry)
        throws IOException {
        GetAnalyticRulesResponse parsedMessage= null;
        try {
            // A whole message is parsed first and then merged, so the builder is touched only once
            // parsing stops.
            parsedMessage= PARSER.parsePartialFrom(input, extensionRegistry);
        } catch(InvalidProtocolBufferException e) {
            // On a parse error the partly parsed message is taken from the exception; the finally
            // block merges whatever was read before the error is rethrown as an IOException.
            parsedMessage= (GetAnalyticRulesResponse)e.getUnfinishedMessage();
            throw e.unwrapIOException();
        } finally {
            if(parsedMessage != null) {
                mergeFrom(parsedMessage);
            }
        }
        return this;
    }

    /**
     * Mutability bits: 0x4 means supportedZoneTypes is a private ArrayList owned by this builder,
     * 0x8 the same for analyticCapabilities. A clear bit means the list may be shared with a built
     * message or be the empty list, and must be copied before any edit.
     */
    private int bitField0_;

    private int status= 0;

    /**
     * <code>.pelcotools.GenericResponseStatus status = 1;</code>
     * @return The enum numeric value on the wire for status.
     */
    @Override public int getStatusValue() {
        return status;
    }

    /**
     * <code>.pelcotools.GenericResponseStatus status = 1;</code>
     * @param value The enum numeric value on the wire for status to set.
     * @return This builder for chaining.
     */
    public Builder setStatusValue(final int value) {
        // Accepts any int, including numbers with no enum constant; getStatus then reports
        // UNRECOGNIZED for them.
        status= value;
        onChanged();
        return this;
    }

    /**
     * <code>.pelcotools.GenericResponseStatus status = 1;</code>
     * @return The status.
     */
    @Override public GenericResponseStatus getStatus() {
        GenericResponseStatus result= GenericResponseStatus.valueOf(status);
        return result == null ? GenericResponseStatus.UNRECOGNIZED : result;
    }

    /**
     * <code>.pelcotools.GenericResponseStatus status = 1;</code>
     * @param value The status to set.
     * @return This builder for chaining.
     */
    public Builder setStatus(final GenericResponseStatus value) {
        // A null enum is refused with NullPointerException; otherwise the constant is stored as
        // its number.
        if(value == null) {
            throw new NullPointerException();
        }

        status= value.getNumber();
        onChanged();
        return this;
    }

    /**
     * <code>.pelcotools.GenericResponseStatus status = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearStatus() {

        // Restores the default number 0, which writeTo and mergeFrom treat as unset.
        status= 0;
        onChanged();
        return this;
    }

    /**
     * config and configBuilder_ hold the value one at a time: once getConfigFieldBuilder creates
     * the nested builder, config is set to null and the nested builder holds the value.
     */
    private AnalyticRulesConfiguration config= null;

    private SingleFieldBuilderV3<AnalyticRulesConfiguration, AnalyticRulesConfiguration.Builder, AnalyticRulesConfigurationOrBuilder> configBuilder_;

    /**
     * <code>.pelcotools.AnalyticRulesConfiguration config = 2;</code>
     * @return Whether the config field is set.
     */
    @Override public boolean hasConfig() {
        // Either an active nested builder or a non-null config counts as present, so calling
        // getConfigBuilder alone makes the field present.
        return configBuilder_ != null || config != null;
    }

    /**
     * <code>.pelcotools.AnalyticRulesConfiguration config = 2;</code>
     * @return The config.
     */
    @Override public AnalyticRulesConfiguration getConfig() {
        if(configBuilder_ == null) {
            return config == null ? AnalyticRulesConfiguration.getDefaultInstance() : config;
        } else {
            // With a nested builder active its current message is returned, reflecting edits made
            // through getConfigBuilder.
            return configBuilder_.getMessage();
        }
    }

    /**
     * <code>.pelcotools.AnalyticRulesConfiguration config = 2;</code>
     */
    public Builder setConfig(final AnalyticRulesConfiguration value) {
        if(configBuilder_ == null) {
            // Without a nested builder a null value is refused here; with one, the value goes to
            // its setMessage instead.
            if(value == null) {
                throw new NullPointerException();
            }
            config= value;
            onChanged();
        } else {
            configBuilder_.setMessage(value);
        }

        return this;
    }

    /**
     * <code>.pelcotools.AnalyticRulesConfiguration config = 2;</code>
     */
    public Builder setConfig(final AnalyticRulesConfiguration.Builder builderForValue) {
        if(configBuilder_ == null) {
            // The builder argument is built at once, so later changes to it do not affect this
            // field.
            config= builderForValue.build();
            onChanged();
        } else {
            configBuilder_.setMessage(builderForValue.build());
        }

        return this;
    }

    /**
     * <code>.pelcotools.AnalyticRulesConfiguration config = 2;</code>
     */
    public Builder mergeConfig(final AnalyticRulesConfiguration value) {
        if(configBuilder_ == null) {
            // An existing config is merged with the new value into a new message, with the new
            // value's set fields taking precedence; with no existing config the value is stored as
            // it is.
            if(config != null) {
                config=
                    AnalyticRulesConfiguration.newBuilder(config).mergeFrom(value).buildPartial();
            } else {
                config= value;
            }
            onChanged();
        } else {
            configBuilder_.mergeFrom(value);
        }

        return this;
    }

    /**
     * <code>.pelcotools.AnalyticRulesConfiguration config = 2;</code>
     */
    public Builder clearConfig() {
        if(configBuilder_ == null) {
            config= null;
            onChanged();
        } else {
            // Discarding configBuilder_ makes hasConfig false again and detaches any builder
            // previously returned by getConfigBuilder.
            config= null;
            configBuilder_= null;
        }

        return this;
    }

    /**
     * <code>.pelcotools.AnalyticRulesConfiguration config = 2;</code>
     */
    public AnalyticRulesConfiguration.Builder getConfigBuilder() {

        // Marks the field changed and switches to the nested builder, so edits through the
        // returned builder show up in getConfig and build; the field counts as present from this
        // call on.
        onChanged();
        return getConfigFieldBuilder().getBuilder();
    }

    /**
     * <code>.pelcotools.AnalyticRulesConfiguration config = 2;</code>
     */
    @Override public AnalyticRulesConfigurationOrBuilder getConfigOrBuilder() {
        if(configBuilder_ != null) {
            // Returns the live nested view while a nested builder exists, otherwise the stored
            // config or the default instance.
            return configBuilder_.getMessageOrBuilder();
        } else {
            return config == null ? AnalyticRulesConfiguration.getDefaultInstance() : config;
        }
    }

    /**
     * <code>.pelcotools.AnalyticRulesConfiguration config = 2;</code>
     */
    private SingleFieldBuilderV3<AnalyticRulesConfiguration, AnalyticRulesConfiguration.Builder, AnalyticRulesConfigurationOrBuilder> getConfigFieldBuilder() {
        // Created lazily from the current value, or the default instance if unset; config is set
        // to null because from here on configBuilder_ alone holds the value.
        if(configBuilder_ == null) {
            configBuilder_= new SingleFieldBuilderV3<>(getConfig(), getParentForChildren(),
                                                       isClean());
            config= null;
        }
        return configBuilder_;
    }

    /**
     * Starts as the shared empty list; bit 0x4 tells whether it has been replaced by a private
     * ArrayList.
     */
    private List<Integer> supportedZoneTypes= java.util.Collections.emptyList();

    /**
     * Copies the list into a new ArrayList the first time an edit needs it; later calls see the
     * bit and reuse that copy until buildPartial freezes it and clears the bit.
     */
    private void ensureSupportedZoneTypesIsMutable() {
        if(!((bitField0_ & 0x00000004) == 0x00000004)) {
            supportedZoneTypes= new ArrayList<>(supportedZoneTypes);
            bitField0_|= 0x00000004;
        }
    }

    /**
     * <code>repeated .pelcotools.AnalyticType supportedZoneTypes = 3;</code>
     * @return A list containing the supportedZoneTypes.
     */
    @Override public java.util.List<AnalyticType> getSupportedZoneTypesList() {
        // Converting view over the live builder list, so it reflects later edits.
        return new Internal.ListAdapter<>(supportedZoneTypes, supportedZoneTypes_converter_);
    }

    /**
     * <code>repeated .pelcotools.AnalyticType supportedZoneTypes = 3;</code>
     * @return The count of supportedZoneTypes.
     */
    @Override public int getSupportedZoneTypesCount() {
        return supportedZoneTypes.size();
    }

    /**
     * <code>repeated .pelcotools.AnalyticType supportedZoneTypes = 3;</code>
     * @param index The index of the element to return.
     * @return The supportedZoneTypes at the given index.
     */
    @Override public AnalyticType getSupportedZoneTypes(final int index) {
        return supportedZoneTypes_converter_.convert(supportedZoneTypes.get(index));
    }

    /**
     * <code>repeated .pelcotools.AnalyticType supportedZoneTypes = 3;</code>
     * @param index The index to set the value at.
     * @param value The supportedZoneTypes to set.
     * @return This builder for chaining.
     */
    public Builder setSupportedZoneTypes(final int index, final AnalyticType value) {
        // The index must already exist; ArrayList.set throws IndexOutOfBoundsException otherwise.
        if(value == null) {
            throw new NullPointerException();
        }
        ensureSupportedZoneTypesIsMutable();
        supportedZoneTypes.set(index, value.getNumber());
        onChanged();
        return this;
    }

    /**
     * <code>repeated .pelcotools.AnalyticType supportedZoneTypes = 3;</code>
     * @param value The supportedZoneTypes to add.
     * @return This builder for chaining.
     */
    public Builder addSupportedZoneTypes(final AnalyticType value) {
        if(value == null) {
            throw new NullPointerException();
        }
        ensureSupportedZoneTypesIsMutable();
        supportedZoneTypes.add(value.getNumber());
        onChanged();
        return this;
    }

    /**
     * <code>repeated .pelcotools.AnalyticType supportedZoneTypes = 3;</code>
     * @param values The supportedZoneTypes to add.
     * @return This builder for chaining.
     */
    public Builder addAllSupportedZoneTypes(final Iterable<? extends AnalyticType> values) {
        // A null element in values fails at getNumber with NullPointerException after earlier
        // elements have already been added.
        ensureSupportedZoneTypesIsMutable();
        for(AnalyticType value : values) {
            supportedZoneTypes.add(value.getNumber());
        }
        onChanged();
        return this;
    }

    /**
     * <code>repeated .pelcotools.AnalyticType supportedZoneTypes = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearSupportedZoneTypes() {
        // Returns to the shared empty list with the bit cleared, so no copy is made until the next
        // edit.
        supportedZoneTypes= java.util.Collections.emptyList();
        bitField0_= (bitField0_ & ~0x00000004);
        onChanged();
        return this;
    }

    /**
     * <code>repeated .pelcotools.AnalyticType supportedZoneTypes = 3;</code>
     * @return A list containing the enum numeric values on the wire for supportedZoneTypes.
     */
    @Override public java.util.List<Integer> getSupportedZoneTypesValueList() {
        // The builder wraps its list because the underlying ArrayList can still change, unlike the
        // message getter, which returns its frozen list directly.
        return java.util.Collections.unmodifiableList(supportedZoneTypes);
    }

    /**
     * <code>repeated .pelcotools.AnalyticType supportedZoneTypes = 3;</code>
     * @param index The index of the value to return.
     * @return The enum numeric value on the wire of supportedZoneTypes at the given index.
     */
    @Override public int getSupportedZoneTypesValue(final int index) {
        return supportedZoneTypes.get(index);
    }

    /**
     * <code>repeated .pelcotools.AnalyticType supportedZoneTypes = 3;</code>
     * @param index The index to set the value at.
     * @param value The supportedZoneTypes to set.
     * @return This builder for chaining.
     */
    public Builder setSupportedZoneTypesValue(final int index, final int value) {
        // Stores the raw number without checking it against the enum, so numbers with no constant
        // can be set.
        ensureSupportedZoneTypesIsMutable();
        supportedZoneTypes.set(index, value);
        onChanged();
        return this;
    }

    /**
     * <code>repeated .pelcotools.AnalyticType supportedZoneTypes = 3;</code>
     * @param value The enum numeric value on the wire for supportedZoneTypes to add.
     * @return This builder for chaining.
     */
    public Builder addSupportedZoneTypesValue(final int value) {
        ensureSupportedZoneTypesIsMutable();
        supportedZoneTypes.add(value);
        onChanged();
        return this;
    }

    /**
     * <code>repeated .pelcotools.AnalyticType supportedZoneTypes = 3;</code>
     * @param values The enum numeric values on the wire for supportedZoneTypes to add.
     * @return This builder for chaining.
     */
    public Builder addAllSupportedZoneTypesValue(final Iterable<Integer> values) {
        ensureSupportedZoneTypesIsMutable();
        // Unboxing a null element throws NullPointerException, leaving the values before it
        // already added.
        for(int value : values) {
            supportedZoneTypes.add(value);
        }
        onChanged();
        return this;
    }

    /**
     * Field 4 list, starting as the shared empty list like the zone list.
     */
    private List<Integer> analyticCapabilities= java.util.Collections.emptyList();

    /**
     * Same copy-on-first-edit scheme as the zone list, tracked by bit 0x8.
     */
    private void ensureAnalyticCapabilitiesIsMutable() {
        if(!((bitField0_ & 0x00000008) == 0x00000008)) {
            analyticCapabilities= new ArrayList<>(analyticCapabilities);
            bitField0_|= 0x00000008;
        }
    }

    /**
     * <code>repeated .pelcotools.AnalyticCapability analyticCapabilities = 4;</code>
     * @return A list containing the analyticCapabilities.
     */
    @Override public java.util.List<AnalyticCapability> getAnalyticCapabilitiesList() {
        return new Internal.ListAdapter<>(analyticCapabilities, analyticCapabilities_converter_);
    }

    /**
     * <code>repeated .pelcotools.AnalyticCapability analyticCapabilities = 4;</code>
     * @return The count of analyticCapabilities.
     */
    @Override public int getAnalyticCapabilitiesCount() {
        return analyticCapabilities.size();
    }

    /**
     * <code>repeated .pelcotools.AnalyticCapability analyticCapabilities = 4;</code>
     * @param index The index of the element to return.
     * @return The analyticCapabilities at the given index.
     */
    @Override public AnalyticCapability getAnalyticCapabilities(final int index) {
        return analyticCapabilities_converter_.convert(analyticCapabilities.get(index));
    }

    /**
     * <code>repeated .pelcotools.AnalyticCapability analyticCapabilities = 4;</code>
     * @param index The index to set the value at.
     * @param value The analyticCapabilities to set.
     * @return This builder for chaining.
     */
    public Builder setAnalyticCapabilities(final int index, final AnalyticCapability value) {
        // A null enum is refused before the list is touched, so no copy is made on failure.
        if(value == null) {
            throw new NullPointerException();
        }
        ensureAnalyticCapabilitiesIsMutable();
        analyticCapabilities.set(index, value.getNumber());
        onChanged();
        return this;
    }

    /**
     * <code>repeated .pelcotools.AnalyticCapability analyticCapabilities = 4;</code>
     * @param value The analyticCapabilities to add.
     * @return This builder for chaining.
     */
    public Builder addAnalyticCapabilities(final AnalyticCapability value) {
        if(value == null) {
            throw new NullPointerException();
        }
        ensureAnalyticCapabilitiesIsMutable();
        analyticCapabilities.add(value.getNumber());
        onChanged();
        return this;
    }

    /**
     * <code>repeated .pelcotools.AnalyticCapability analyticCapabilities = 4;</code>
     * @param values The analyticCapabilities to add.
     * @return This builder for chaining.
     */
    public Builder addAllAnalyticCapabilities(final Iterable<? extends AnalyticCapability> values) {
        ensureAnalyticCapabilitiesIsMutable();
        // As with the zone list, a null element throws after the earlier ones are added.
        for(AnalyticCapability value : values) {
            analyticCapabilities.add(value.getNumber());
        }
        onChanged();
        return this;
    }

    /**
     * <code>repeated .pelcotools.AnalyticCapability analyticCapabilities = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearAnalyticCapabilities() {
        // Returns to the shared empty list with bit 0x8 cleared.
        analyticCapabilities= java.util.Collections.emptyList();
        bitField0_= (bitField0_ & ~0x00000008);
        onChanged();
        return this;
    }

    /**
     * <code>repeated .pelcotools.AnalyticCapability analyticCapabilities = 4;</code>
     * @return A list containing the enum numeric values on the wire for analyticCapabilities.
     */
    @Override public java.util.List<Integer> getAnalyticCapabilitiesValueList() {
        return java.util.Collections.unmodifiableList(analyticCapabilities);
    }

    /**
     * <code>repeated .pelcotools.AnalyticCapability analyticCapabilities = 4;</code>
     * @param index The index of the value to return.
     * @return The enum numeric value on the wire of analyticCapabilities at the given index.
     */
    @Override public int getAnalyticCapabilitiesValue(final int index) {
        return analyticCapabilities.get(index);
    }

    /**
     * <code>repeated .pelcotools.AnalyticCapability analyticCapabilities = 4;</code>
     * @param index The index to set the value at.
     * @param value The analyticCapabilities to set.
     * @return This builder for chaining.
     */
    public Builder setAnalyticCapabilitiesValue(final int index, final int value) {
        // Stores the raw number unchecked; the index must already exist.
        ensureAnalyticCapabilitiesIsMutable();
        analyticCapabilities.set(index, value);
        onChanged();
        return this;
    }

    /**
     * <code>repeated .pelcotools.AnalyticCapability analyticCapabilities = 4;</code>
     * @param value The enum numeric value on the wire for analyticCapabilities to add.
     * @return This builder for chaining.
     */
    public Builder addAnalyticCapabilitiesValue(final int value) {
        ensureAnalyticCapabilitiesIsMutable();
        analyticCapabilities.add(value);
        onChanged();
        return this;
    }

    /**
     * <code>repeated .pelcotools.AnalyticCapability analyticCapabilities = 4;</code>
     * @param values The enum numeric values on the wire for analyticCapabilities to add.
     * @return This builder for chaining.
     */
    public Builder addAllAnalyticCapabilitiesValue(final Iterable<Integer> values) {
        ensureAnalyticCapabilitiesIsMutable();
        for(int value : values) {
            analyticCapabilities.add(value);
        }
        onChanged();
        return this;
    }

    @Override public final Builder setUnknownFields(final UnknownFieldSet unknownFields) {
        return this;
    }

    @Override public final Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
        return this;
    }

    // @@protoc_insertion_point(builder_scope:pelcotools.GetAnalyticRulesResponse)
}

// @@protoc_insertion_point(class_scope:pelcotools.GetAnalyticRulesResponse)
private static final GetAnalyticRulesResponse DEFAULT_INSTANCE;
static {
    // Created with the no-argument constructor, so each field holds its default; newBuilder and
    // getDefaultInstance share this one object, and mergeFrom compares against it by identity.
    DEFAULT_INSTANCE= new GetAnalyticRulesResponse();
}

public static GetAnalyticRulesResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
}

/**
 * Each parse builds a new message through the stream constructor; AbstractParser supplies the
 * other parse variants on top of parsePartialFrom.
 */
private static final Parser<GetAnalyticRulesResponse> PARSER= new AbstractParser<>() {
    @Override public GetAnalyticRulesResponse parsePartialFrom(final CodedInputStream input,
                                                               final ExtensionRegistryLite
                                                                   extensionRegistry)
        throws InvalidProtocolBufferException {
        return new GetAnalyticRulesResponse(input, extensionRegistry);
    }
};

public static Parser<GetAnalyticRulesResponse> parser() {
    return PARSER;
}

@Override public Parser<GetAnalyticRulesResponse> getParserForType() {
    return PARSER;
}

@Override public GetAnalyticRulesResponse getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
}

private GetAnalyticRulesResponse(final GeneratedMessageV3.Builder<?> builder) {
    // Takes no field values from the builder; buildPartial assigns the fields directly after this
    // constructor returns.
    super(builder);
}

private GetAnalyticRulesResponse() {
    // Defaults are status 0 and both lists the shared empty list; the parsing constructor starts
    // from these too.
    status= 0;
    supportedZoneTypes= java.util.Collections.emptyList();
    analyticCapabilities= java.util.Collections.emptyList();
}

@Override public final UnknownFieldSet getUnknownFields() {
    return UnknownFieldSet.getDefaultInstance();
}

private GetAnalyticRulesResponse(final CodedInputStream input,
                                 final ExtensionRegistryLite extensionRegistry)
    throws InvalidProtocolBufferException {
    this();
    // Bits 0x4 and 0x8 record whether each list has been replaced by a fresh ArrayList during this
    // parse, so each is allocated once and frozen at the end.
    int mutable_bitField0_= 0;
    try {
        boolean done= false;
        while(!done) {
            // readTag returns 0 at the end of input, which ends the loop; each other tag is the
            // field number shifted left three bits plus the wire type.
            int tag= input.readTag();
            switch(tag) {
                case 0: {
                    done= true;
                    break;
                }
                // 8 is field 1 as a varint (1 << 3 | 0); the raw number is kept even when it
                // matches no enum constant, and if the field repeats the last value read wins.
                case 8: {
                    int rawValue= input.readEnum();

                    status= rawValue;
                    break;
                }
                // 18 is field 2, length-delimited; if config appeared earlier, the new occurrence
                // is merged into it rather than replacing it, as protobuf requires for a repeated
                // singular message field.
                case 18: {
                    AnalyticRulesConfiguration.Builder subBuilder= null;
                    if(config != null) {
                        subBuilder= config.toBuilder();
                    }
                    config=
                        input.readMessage(AnalyticRulesConfiguration.parser(), extensionRegistry);
                    if(subBuilder != null) {
                        subBuilder.mergeFrom(config);
                        config= subBuilder.buildPartial();
                    }

                    break;
                }
                // 24 is field 3 in unpacked form (3 << 3 | 0), one value per tag; both this and
                // the packed form 26 append to the same list.
                case 24: {
                    int rawValue= input.readEnum();
                    if(!((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
                        supportedZoneTypes= new ArrayList<Integer>();
                        mutable_bitField0_|= 0x00000004;
                    }
                    supportedZoneTypes.add(rawValue);
                    break;
                }
                // 26 is field 3 packed: a length varint, then values until that many bytes are
                // used. pushLimit keeps readEnum inside the block and popLimit restores the outer
                // limit. Example: bytes 26 2 1 5 give the values 1 and 5.
                case 26: {
                    int length= input.readRawVarint32();
                    int limit= input.pushLimit(length);
                    while(input.getBytesUntilLimit() > 0) {
                        int rawValue= input.readEnum();
                        if(!((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
                            supportedZoneTypes= new ArrayList<Integer>();
                            mutable_bitField0_|= 0x00000004;
                        }
                        supportedZoneTypes.add(rawValue);
                    }
                    input.popLimit(limit);
                    break;
                }
                // 32 and 34 are the unpacked and packed forms of field 4, handled like field 3
                // with bit 0x8.
                case 32: {
                    int rawValue= input.readEnum();
                    if(!((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
                        analyticCapabilities= new ArrayList<Integer>();
                        mutable_bitField0_|= 0x00000008;
                    }
                    analyticCapabilities.add(rawValue);
                    break;
                }
                case 34: {
                    int length= input.readRawVarint32();
                    int limit= input.pushLimit(length);
                    while(input.getBytesUntilLimit() > 0) {
                        int rawValue= input.readEnum();
                        if(!((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
                            analyticCapabilities= new ArrayList<Integer>();
                            mutable_bitField0_|= 0x00000008;
                        }
                        analyticCapabilities.add(rawValue);
                    }
                    input.popLimit(limit);
                    break;
                }
                // Any other tag is skipped over and its data is not kept; skipField returns false
                // for an end-group tag, which also stops the loop.
                default: {
                    if(!input.skipField(tag)) {
                        done= true;
                    }
                    break;
                }
            }
        }
    } catch(InvalidProtocolBufferException e) {
        // The partly filled message is attached to the exception so callers such as
        // Builder.mergeFrom can recover what was read.
        throw e.setUnfinishedMessage(this);
    } catch(IOException e) {
        // Other I/O failures are wrapped in InvalidProtocolBufferException with the partial
        // message attached in the same way.
        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    } finally {
        // Runs on success and failure alike, so the lists are frozen even in an unfinished message
        // handed out through the exception.
        if(((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
            supportedZoneTypes= Collections.unmodifiableList(supportedZoneTypes);
        }
        if(((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
            analyticCapabilities= Collections.unmodifiableList(analyticCapabilities);
        }
        makeExtensionsImmutable();
    }
}

public static Descriptors.Descriptor getDescriptor() {
    // The descriptor comes from the MeldavikToolsProto class; the Builder's getDescriptor returns
    // the same object.
    return MeldavikToolsProto.internal_static_pelcotools_GetAnalyticRulesResponse_descriptor;
}

@Override protected FieldAccessorTable internalGetFieldAccessorTable() {
    return MeldavikToolsProto.internal_static_pelcotools_GetAnalyticRulesResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(GetAnalyticRulesResponse.class, Builder.class);
}

}
