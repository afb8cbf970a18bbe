/*
 * Holds a request with two plain strings (an auth token and an id) and eight optional wrappers
 * (seven StringValue and one Int32Value port), plus the mutable Builder that assembles it. Bytes
 * come in through the static parseFrom methods or Builder.mergeFrom, which both run PARSER into
 * the private stream constructor. Bytes go out through writeTo, whose length getSerializedSize
 * caches. A wrapper counts as present whenever its reference is non-null, so an empty wrapper
 * differs from an absent one, while the strings are written only when non-empty. Builder values
 * reach the message in buildPartial, and unknown fields are kept on neither side.
 */
package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Int32Value;
import com.google.protobuf.Int32ValueOrBuilder;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.StringValue;
import com.google.protobuf.StringValueOrBuilder;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Field values do not change after construction. Only cached forms are filled in lazily: the
 * String or ByteString encodings of the two strings, the serialized size and the hash.
 */
public  final class UpdateDeviceRequest extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:pelcotools.UpdateDeviceRequest)
        UpdateDeviceRequestOrBuilder {
    /**
     * Leaves every field at its Java default. Builder.buildPartial assigns each field right after
     * this call, so nothing reads the fields in between.
     */
    private UpdateDeviceRequest(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }
    /**
     * Gives both strings the proto3 default of the empty string and leaves every wrapper reference
     * null, which means absent. DEFAULT_INSTANCE and the stream constructor both start from this
     * state, so parsing zero bytes yields a message equal to the default.
     */
    private UpdateDeviceRequest() {
        authToken_ = "";
        id_ = "";
    }

    /**
     * Reports an empty set on every call. The stream constructor skips unrecognized tags instead
     * of collecting them, and the Builder's unknown-field methods store nothing. As a result,
     * unknown data does not survive a parse and re-serialize round trip.
     */
    @Override
    public final UnknownFieldSet
    getUnknownFields() {
  return UnknownFieldSet.getDefaultInstance();
    }
    /**
     * Reads one tag at a time until input ends or an end-group tag appears. A tag packs the field
     * number and wire type as (number << 3) | type. Every field here uses wire type 2
     * (length-delimited), so field 1 arrives as 10, field 5 as 42 and field 10 as 82. A tag with
     * any other number or wire type falls to the default branch and is skipped.
     */
    private UpdateDeviceRequest(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        int mutable_bitField0_ = 0;
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                switch (tag) {
                    // readTag returns zero at the end of the input rather than as a real field, so
                    // this case ends parsing normally.
                    case 0:
                        done = true;
                        break;
                    default: {
                        // skipField consumes the unrecognized field's payload so the next readTag
                        // starts on a tag boundary. It returns false only for an end-group tag,
                        // which also ends this message.
                        if (!input.skipField(tag)) {
                            done = true;
                        }
                        break;
                    }
                    case 10: {
                        // Decoding is strict: malformed UTF-8 throws
                        // InvalidProtocolBufferException rather than being replaced, so a parsed
                        // auth token is always a valid String. If tag 10 appears twice, the later
                        // value overwrites the earlier one.
                        String s = input.readStringRequireUtf8();

                        authToken_ = s;
                        break;
                    }
                    case 18: {
                        // Tag 18 is field 2 with wire type 2. Decoding is just as strict as for
                        // the auth token, and the last occurrence wins.
                        String s = input.readStringRequireUtf8();

                        id_ = s;
                        break;
                    }
                    case 26: {
                        // The wire format lets one embedded message arrive in several occurrences
                        // that must be combined. When field 3 was already read, the earlier value
                        // becomes a builder and the new one is merged into it. For a StringValue,
                        // that keeps the later inner string when it is non-empty and the earlier
                        // one otherwise.
                        StringValue.Builder subBuilder = null;
                        if (name_ != null) {
                            subBuilder = name_.toBuilder();
                        }
                        // readMessage reads a length varint and then parses exactly that many
                        // bytes with StringValue's parser. A length running past the remaining
                        // input makes it throw.
                        name_ = input.readMessage(StringValue.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(name_);
                            name_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 34: {
                        // Field 4 (tag 34 = 4 << 3 | 2) follows the same merge-on-repeat rule as
                        // field 3.
                        StringValue.Builder subBuilder = null;
                        if (password_ != null) {
                            subBuilder = password_.toBuilder();
                        }
                        password_ = input.readMessage(StringValue.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(password_);
                            password_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 42: {
                        // Field 5 arrives as tag 42. A repeated occurrence is merged into the
                        // earlier value in the same way.
                        StringValue.Builder subBuilder = null;
                        if (username_ != null) {
                            subBuilder = username_.toBuilder();
                        }
                        username_ = input.readMessage(StringValue.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(username_);
                            username_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 50: {
                        // Field 6 arrives as tag 50, with the same merge of repeated occurrences.
                        StringValue.Builder subBuilder = null;
                        if (driverType_ != null) {
                            subBuilder = driverType_.toBuilder();
                        }
                        driverType_ = input.readMessage(StringValue.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(driverType_);
                            driverType_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 58: {
                        // Field 7 arrives as tag 58, with the same merge of repeated occurrences.
                        StringValue.Builder subBuilder = null;
                        if (ip_ != null) {
                            subBuilder = ip_.toBuilder();
                        }
                        ip_ = input.readMessage(StringValue.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(ip_);
                            ip_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 66: {
                        // Field 8 arrives as tag 66, with the same merge of repeated occurrences.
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
                    case 74: {
                        // Field 9 arrives as tag 74 and holds an Int32Value, so repeats follow
                        // that type's merge rule. A later non-zero value replaces the earlier one,
                        // and a later zero leaves it unchanged; for example, 8080 followed by 0
                        // stays 8080.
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
                    case 82: {
                        // Field 10 arrives as tag 82 and is the highest field number this loop
                        // accepts.
                        StringValue.Builder subBuilder = null;
                        if (newPassword_ != null) {
                            subBuilder = newPassword_.toBuilder();
                        }
                        newPassword_ = input.readMessage(StringValue.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(newPassword_);
                            newPassword_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message to the exception.
            // Builder.mergeFrom(CodedInputStream, ...) can then merge the fields read before the
            // failure while the exception still propagates.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Other I/O errors are wrapped, so this constructor only throws
            // InvalidProtocolBufferException, again carrying the partial message.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Sits in the finally block, so it runs on both the normal path and the exception
            // path.
            makeExtensionsImmutable();
        }
    }
    /**
     * Static, so callers can reach the schema without an instance. The Builder's getDescriptor and
     * getDescriptorForType return this same object.
     */
    public static final Descriptors.Descriptor
    getDescriptor() {
        // The descriptor is owned by MeldavikToolsProto. Reflection-based calls, such as setField and
        // the text format, resolve fields through it.
        return MeldavikToolsProto.internal_static_pelcotools_UpdateDeviceRequest_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // ensureFieldAccessorsInitialized fills the shared table on first use. It binds each
        // descriptor field to accessor methods of this class and Builder by name, so reflective
        // access such as setField depends on the has, get, set and clear method names staying as
        // they are.
        return MeldavikToolsProto.internal_static_pelcotools_UpdateDeviceRequest_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        UpdateDeviceRequest.class, Builder.class);
    }

    /**
     * Field numbers match the wire tags decoded in the stream constructor and are mixed into
     * hashCode.
     */
    public static final int AUTH_TOKEN_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString. The two getters convert between them on demand and
     * store the result back here. The field is volatile so a cached conversion is visible to other
     * threads reading the same message; the conversion is deterministic, so two threads converting
     * at once store equal values.
     */
    private volatile Object authToken_;
    /**
     * <code>string auth_token = 1;</code>
     */
    @Override
    public String getAuthToken() {
        // A ByteString is present here when the Builder held bytes or when getAuthTokenBytes ran
        // earlier. It is decoded once and the String replaces it, so the next call skips decoding.
        Object ref = authToken_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            authToken_ = s;
            return s;
        }
    }
    /**
     * <code>string auth_token = 1;</code>
     */
    @Override
    public ByteString
    getAuthTokenBytes() {
        // writeTo and getSerializedSize both call this method. After the first serialization the
        // field holds the encoded bytes, and a later getAuthToken decodes them back and swaps the
        // String in again.
        Object ref = authToken_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            authToken_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int ID_FIELD_NUMBER = 2;
    private volatile Object id_;
    /**
     * <code>string id = 2;</code>
     */
    @Override
    public String getId() {
        // Uses the same lazy String and ByteString swap as the auth token, with the same caching.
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
     * <code>string id = 2;</code>
     */
    @Override
    public ByteString
    getIdBytes() {
        // An empty id encodes to an empty ByteString. writeTo and getSerializedSize test exactly
        // that to leave field 2 out.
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

    public static final int NAME_FIELD_NUMBER = 3;
    /**
     * null means the field is absent. A non-null StringValue holding an empty string still counts
     * as present and is serialized.
     */
    private StringValue name_;
    /**
     * <code>.google.protobuf.StringValue name = 3;</code>
     */
    @Override
    public boolean hasName() {
        return name_ != null;
    }
    /**
     * <code>.google.protobuf.StringValue name = 3;</code>
     */
    @Override
    public StringValue getName() {
      // Never returns null, because an absent name reads as the shared default StringValue. Only
      // hasName distinguishes an absent name from one set to the empty string.
      return name_ == null ? StringValue.getDefaultInstance() : name_;
    }
    /**
     * <code>.google.protobuf.StringValue name = 3;</code>
     */
    @Override
    public StringValueOrBuilder getNameOrBuilder() {
      // The message holds no nested builder, so this simply returns the immutable value.
      return getName();
    }

    public static final int PASSWORD_FIELD_NUMBER = 4;
    /**
     * Presence follows the same rule as name_: null is absent, and any non-null StringValue is
     * present and written even if empty.
     */
    private StringValue password_;
    /**
     * <code>.google.protobuf.StringValue password = 4;</code>
     */
    @Override
    public boolean hasPassword() {
        return password_ != null;
    }
    /**
     * <code>.google.protobuf.StringValue password = 4;</code>
     */
    @Override
    public StringValue getPassword() {
      // An absent password and a password set to the empty string return equal values here. Use
      // hasPassword when the difference matters.
      return password_ == null ? StringValue.getDefaultInstance() : password_;
    }
    /**
     * <code>.google.protobuf.StringValue password = 4;</code>
     */
    @Override
    public StringValueOrBuilder getPasswordOrBuilder() {
      return getPassword();
    }

    public static final int USERNAME_FIELD_NUMBER = 5;
    /**
     * Same presence rule as the other StringValue fields: null is absent and a non-null value is
     * present.
     */
    private StringValue username_;
    /**
     * <code>.google.protobuf.StringValue username = 5;</code>
     */
    @Override
    public boolean hasUsername() {
        return username_ != null;
    }
    /**
     * <code>.google.protobuf.StringValue username = 5;</code>
     */
    @Override
    public StringValue getUsername() {
      return username_ == null ? StringValue.getDefaultInstance() : username_;
    }
    /**
     * <code>.google.protobuf.StringValue username = 5;</code>
     */
    @Override
    public StringValueOrBuilder getUsernameOrBuilder() {
      return getUsername();
    }

    public static final int DRIVER_TYPE_FIELD_NUMBER = 6;
    /**
     * Same presence rule: null is absent and a non-null value is present.
     */
    private StringValue driverType_;
    /**
     * <code>.google.protobuf.StringValue driver_type = 6;</code>
     */
    @Override
    public boolean hasDriverType() {
        return driverType_ != null;
    }
    /**
     * <code>.google.protobuf.StringValue driver_type = 6;</code>
     */
    @Override
    public StringValue getDriverType() {
      return driverType_ == null ? StringValue.getDefaultInstance() : driverType_;
    }
    /**
     * <code>.google.protobuf.StringValue driver_type = 6;</code>
     */
    @Override
    public StringValueOrBuilder getDriverTypeOrBuilder() {
      return getDriverType();
    }

    public static final int IP_FIELD_NUMBER = 7;
    /**
     * Same presence rule: null is absent and a non-null value is present.
     */
    private StringValue ip_;
    /**
     * <code>.google.protobuf.StringValue ip = 7;</code>
     */
    @Override
    public boolean hasIp() {
        return ip_ != null;
    }
    /**
     * <code>.google.protobuf.StringValue ip = 7;</code>
     */
    @Override
    public StringValue getIp() {
      return ip_ == null ? StringValue.getDefaultInstance() : ip_;
    }
    /**
     * <code>.google.protobuf.StringValue ip = 7;</code>
     */
    @Override
    public StringValueOrBuilder getIpOrBuilder() {
      return getIp();
    }

    public static final int HOSTNAME_FIELD_NUMBER = 8;
    /**
     * Same presence rule: null is absent and a non-null value is present.
     */
    private StringValue hostname_;
    /**
     * <code>.google.protobuf.StringValue hostname = 8;</code>
     */
    @Override
    public boolean hasHostname() {
        return hostname_ != null;
    }
    /**
     * <code>.google.protobuf.StringValue hostname = 8;</code>
     */
    @Override
    public StringValue getHostname() {
      return hostname_ == null ? StringValue.getDefaultInstance() : hostname_;
    }
    /**
     * <code>.google.protobuf.StringValue hostname = 8;</code>
     */
    @Override
    public StringValueOrBuilder getHostnameOrBuilder() {
      return getHostname();
    }

    public static final int PORT_FIELD_NUMBER = 9;
    /**
     * The only Int32Value field. Presence lets a receiver tell "port not given" from "port 0",
     * because getPort returns a value of 0 in both cases.
     */
    private Int32Value port_;
    /**
     * <code>.google.protobuf.Int32Value port = 9;</code>
     */
    @Override
    public boolean hasPort() {
        return port_ != null;
    }
    /**
     * <code>.google.protobuf.Int32Value port = 9;</code>
     */
    @Override
    public Int32Value getPort() {
      // Returns the Int32Value default, whose value is 0, when absent, so a caller reading
      // getPort().getValue() cannot distinguish absence without hasPort.
      return port_ == null ? Int32Value.getDefaultInstance() : port_;
    }
    /**
     * <code>.google.protobuf.Int32Value port = 9;</code>
     */
    @Override
    public Int32ValueOrBuilder getPortOrBuilder() {
      return getPort();
    }

    public static final int NEW_PASSWORD_FIELD_NUMBER = 10;
    /**
     * Same presence rule as the other StringValue fields: null is absent and a non-null value is
     * present.
     */
    private StringValue newPassword_;
    /**
     * <code>.google.protobuf.StringValue new_password = 10;</code>
     */
    @Override
    public boolean hasNewPassword() {
        return newPassword_ != null;
    }
    /**
     * <code>.google.protobuf.StringValue new_password = 10;</code>
     */
    @Override
    public StringValue getNewPassword() {
      return newPassword_ == null ? StringValue.getDefaultInstance() : newPassword_;
    }
    /**
     * <code>.google.protobuf.StringValue new_password = 10;</code>
     */
    @Override
    public StringValueOrBuilder getNewPasswordOrBuilder() {
      return getNewPassword();
    }

    /**
     * -1 means not yet checked, 0 means false and 1 means true. Nothing ever stores 0 here, so the
     * cache settles at 1.
     */
    private byte memoizedIsInitialized = -1;
    private static final long serialVersionUID = 0L;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // This message has no required fields and no sub-messages with required fields, so any
        // instance is initialized.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Proto3 omits empty strings, so an empty auth token costs zero bytes and reads back as
        // the empty string. writeString accepts the raw field and writes whichever form, String or
        // ByteString, is cached.
        if (!getAuthTokenBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 1, authToken_);
        }
        if (!getIdBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 2, id_);
        }
        // Wrappers are written whenever they are set, even with an empty inner value, and that is
        // how a receiver learns the field was present. A name of the empty string produces the two
        // bytes 0x1A 0x00, which are tag 26 followed by length 0.
        if (name_ != null) {
            output.writeMessage(3, getName());
        }
        if (password_ != null) {
            output.writeMessage(4, getPassword());
        }
        if (username_ != null) {
            output.writeMessage(5, getUsername());
        }
        if (driverType_ != null) {
            output.writeMessage(6, getDriverType());
        }
        if (ip_ != null) {
            output.writeMessage(7, getIp());
        }
        if (hostname_ != null) {
            output.writeMessage(8, getHostname());
        }
        if (port_ != null) {
            // A port of 554 is written as 4A 03 08 AA 04: tag 74, length 3, then the wrapper's own
            // tag 8 and the two-byte varint of 554. A port of 0 is written as just 4A 00.
            output.writeMessage(9, getPort());
        }
        if (newPassword_ != null) {
            output.writeMessage(10, getNewPassword());
        }
    }

    @Override
    public int getSerializedSize() {
        // -1 means not yet computed. The message never changes, so the first computed size serves
        // every later call, including the length prefixes written for nested or delimited output.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        // computeStringSize counts the tag, the length varint and the UTF-8 bytes. For example, an
        // auth token "abc" takes 1 + 1 + 3 = 5 bytes.
        if (!getAuthTokenBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(1, authToken_);
        }
        if (!getIdBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(2, id_);
        }
        if (name_ != null) {
            // computeMessageSize counts the tag, the length varint and the wrapper's own size. A
            // name "abc" takes 1 + 1 + (1 + 1 + 3) = 7 bytes, and an empty but present name takes
            // 2 bytes.
            size += CodedOutputStream.computeMessageSize(3, getName());
        }
        if (password_ != null) {
            size += CodedOutputStream.computeMessageSize(4, getPassword());
        }
        if (username_ != null) {
            size += CodedOutputStream.computeMessageSize(5, getUsername());
        }
        if (driverType_ != null) {
            size += CodedOutputStream.computeMessageSize(6, getDriverType());
        }
        if (ip_ != null) {
            size += CodedOutputStream.computeMessageSize(7, getIp());
        }
        if (hostname_ != null) {
            size += CodedOutputStream.computeMessageSize(8, getHostname());
        }
        if (port_ != null) {
            // A port of 554 takes 5 bytes, matching what writeTo emits: a one-byte tag, a one-byte
            // length and the three-byte wrapper body.
            size += CodedOutputStream.computeMessageSize(9, getPort());
        }
        if (newPassword_ != null) {
            size += CodedOutputStream.computeMessageSize(10, getNewPassword());
        }
        // Each condition above mirrors one in writeTo. If they ever disagree, the length prefixes
        // written for this message will not match the bytes that follow.
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        // Two requests are equal when both strings match and, for every wrapper, presence matches
        // and present values match. So an absent name and a name set to the empty string are
        // unequal, even though getName returns equal values for both.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof UpdateDeviceRequest)) {
            // Any argument that is not this type is passed to the superclass comparison.
            return super.equals(obj);
        }
        UpdateDeviceRequest other = (UpdateDeviceRequest) obj;

        boolean result = true;
        // Comparing through the getters means a side holding a String and a side holding a
        // ByteString with the same text still compare equal.
        result = result && getAuthToken()
                .equals(other.getAuthToken());
        result = result && getId()
                .equals(other.getId());
        // Presence is compared before the value, because getName alone cannot tell absence from an
        // empty value.
        result = result && (hasName() == other.hasName());
        if (hasName()) {
            result = result && getName()
                    .equals(other.getName());
        }
        result = result && (hasPassword() == other.hasPassword());
        if (hasPassword()) {
            result = result && getPassword()
                    .equals(other.getPassword());
        }
        result = result && (hasUsername() == other.hasUsername());
        if (hasUsername()) {
            result = result && getUsername()
                    .equals(other.getUsername());
        }
        result = result && (hasDriverType() == other.hasDriverType());
        if (hasDriverType()) {
            result = result && getDriverType()
                    .equals(other.getDriverType());
        }
        result = result && (hasIp() == other.hasIp());
        if (hasIp()) {
            result = result && getIp()
                    .equals(other.getIp());
        }
        result = result && (hasHostname() == other.hasHostname());
        if (hasHostname()) {
            result = result && getHostname()
                    .equals(other.getHostname());
        }
        // The Int32Value port is handled the same way: presence first, then the value when
        // present.
        result = result && (hasPort() == other.hasPort());
        if (hasPort()) {
            result = result && getPort()
                    .equals(other.getPort());
        }
        result = result && (hasNewPassword() == other.hasNewPassword());
        if (hasNewPassword()) {
            result = result && getNewPassword()
                    .equals(other.getNewPassword());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // 0 means not yet computed. A hash that really is 0 is recomputed on every call, which
        // costs time but still gives the same result.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // Mixing in the descriptor's hash makes messages of different types with identical field
        // contents tend to hash differently.
        hash = (19 * hash) + getDescriptorForType().hashCode();
        // Both strings always contribute, even when empty, because equals always compares them.
        hash = (37 * hash) + AUTH_TOKEN_FIELD_NUMBER;
        hash = (53 * hash) + getAuthToken().hashCode();
        hash = (37 * hash) + ID_FIELD_NUMBER;
        hash = (53 * hash) + getId().hashCode();
        // Each present wrapper adds its field number and then its value, so an absent field and an
        // empty but present wrapper lead to different hashes, matching equals.
        if (hasName()) {
            hash = (37 * hash) + NAME_FIELD_NUMBER;
            hash = (53 * hash) + getName().hashCode();
        }
        if (hasPassword()) {
            hash = (37 * hash) + PASSWORD_FIELD_NUMBER;
            hash = (53 * hash) + getPassword().hashCode();
        }
        if (hasUsername()) {
            hash = (37 * hash) + USERNAME_FIELD_NUMBER;
            hash = (53 * hash) + getUsername().hashCode();
        }
        if (hasDriverType()) {
            hash = (37 * hash) + DRIVER_TYPE_FIELD_NUMBER;
            hash = (53 * hash) + getDriverType().hashCode();
        }
        if (hasIp()) {
            hash = (37 * hash) + IP_FIELD_NUMBER;
            hash = (53 * hash) + getIp().hashCode();
        }
        if (hasHostname()) {
            hash = (37 * hash) + HOSTNAME_FIELD_NUMBER;
            hash = (53 * hash) + getHostname().hashCode();
        }
        if (hasPort()) {
            hash = (37 * hash) + PORT_FIELD_NUMBER;
            hash = (53 * hash) + getPort().hashCode();
        }
        if (hasNewPassword()) {
            hash = (37 * hash) + NEW_PASSWORD_FIELD_NUMBER;
            hash = (53 * hash) + getNewPassword().hashCode();
        }
        // The unknown fields held by the base class are mixed in last.
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Every parse entry point delegates to PARSER, which runs the stream constructor and then
     * checks initialization. That check cannot fail for this type, so errors come only from
     * malformed or truncated bytes.
     */
    public static UpdateDeviceRequest parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    /**
     * The registry is handed to each nested readMessage call in the stream constructor.
     */
    public static UpdateDeviceRequest parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static UpdateDeviceRequest parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static UpdateDeviceRequest parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * parseWithIOException unwraps the parse exception, so an underlying stream read error
     * surfaces as the plain IOException that caused it.
     */
    public static UpdateDeviceRequest parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static UpdateDeviceRequest parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length first and then exactly that many bytes, so several requests can sit
     * back to back on one stream. When the stream is already at its end, the parser returns null
     * instead of a message.
     */
    public static UpdateDeviceRequest parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }
    public static UpdateDeviceRequest parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads to the end of the coded stream or its current limit, so callers that embed this
     * message must set a limit first.
     */
    public static UpdateDeviceRequest parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static UpdateDeviceRequest parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reflective code uses this to get a fresh Builder of the right type from any instance.
     */
    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
        // toBuilder recognizes the default instance and returns an empty Builder without running a
        // merge.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(UpdateDeviceRequest prototype) {
        // Copies each non-empty string and each present wrapper from the prototype. On a fresh
        // Builder, skipping empty strings changes nothing.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // Any other instance is copied by merging, which carries over each non-empty string and
        // each present wrapper.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // Used when this message is edited as a nested field of another builder. The parent
        // receives change notifications so it knows its own cached message has gone stale.
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * Protobuf type {@code pelcotools.UpdateDeviceRequest}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:pelcotools.UpdateDeviceRequest)
            UpdateDeviceRequestOrBuilder {
        /**
         * Returns the same descriptor as the message class, so reflective calls resolve identical
         * fields on both.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return MeldavikToolsProto.internal_static_pelcotools_UpdateDeviceRequest_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return MeldavikToolsProto.internal_static_pelcotools_UpdateDeviceRequest_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            UpdateDeviceRequest.class, Builder.class);
        }

        // Construct using com.meldavik.vms.pelcotools.grpc.UpdateDeviceRequest.newBuilder()
        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            // Registers the parent that onChanged notifies whenever this nested Builder is edited.
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            if (UpdateDeviceRequest.alwaysUseFieldBuilders) {
            }
        }
        @Override
        public Builder clear() {
            // super.clear resets the base state. Then each string returns to the empty string and
            // each wrapper is dropped together with any nested field builder. A
            // StringValue.Builder or Int32Value.Builder obtained earlier is detached, so later
            // edits to it no longer reach this Builder.
            super.clear();
            authToken_ = "";

            id_ = "";

            if (nameBuilder_ == null) {
                name_ = null;
            } else {
                name_ = null;
                nameBuilder_ = null;
            }
            if (passwordBuilder_ == null) {
                password_ = null;
            } else {
                password_ = null;
                passwordBuilder_ = null;
            }
            if (usernameBuilder_ == null) {
                username_ = null;
            } else {
                username_ = null;
                usernameBuilder_ = null;
            }
            if (driverTypeBuilder_ == null) {
                driverType_ = null;
            } else {
                driverType_ = null;
                driverTypeBuilder_ = null;
            }
            if (ipBuilder_ == null) {
                ip_ = null;
            } else {
                ip_ = null;
                ipBuilder_ = null;
            }
            if (hostnameBuilder_ == null) {
                hostname_ = null;
            } else {
                hostname_ = null;
                hostnameBuilder_ = null;
            }
            if (portBuilder_ == null) {
                port_ = null;
            } else {
                port_ = null;
                portBuilder_ = null;
            }
            if (newPasswordBuilder_ == null) {
                newPassword_ = null;
            } else {
                newPassword_ = null;
                newPasswordBuilder_ = null;
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return MeldavikToolsProto.internal_static_pelcotools_UpdateDeviceRequest_descriptor;
        }

        @Override
        public UpdateDeviceRequest getDefaultInstanceForType() {
            return UpdateDeviceRequest.getDefaultInstance();
        }

        @Override
        public UpdateDeviceRequest build() {
            // The isInitialized check never fails here, because both the message and the Builder
            // report true, so build and buildPartial produce the same result.
            UpdateDeviceRequest result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public UpdateDeviceRequest buildPartial() {
            // Strings are handed over as stored, whether String or ByteString. Each wrapper comes
            // from the plain field or, when a nested builder exists, from its build. The Builder
            // keeps its own state, so it can be edited and built again.
            UpdateDeviceRequest result = new UpdateDeviceRequest(this);
            result.authToken_ = authToken_;
            result.id_ = id_;
            if (nameBuilder_ == null) {
                result.name_ = name_;
            } else {
                result.name_ = nameBuilder_.build();
            }
            if (passwordBuilder_ == null) {
                result.password_ = password_;
            } else {
                result.password_ = passwordBuilder_.build();
            }
            if (usernameBuilder_ == null) {
                result.username_ = username_;
            } else {
                result.username_ = usernameBuilder_.build();
            }
            if (driverTypeBuilder_ == null) {
                result.driverType_ = driverType_;
            } else {
                result.driverType_ = driverTypeBuilder_.build();
            }
            if (ipBuilder_ == null) {
                result.ip_ = ip_;
            } else {
                result.ip_ = ipBuilder_.build();
            }
            if (hostnameBuilder_ == null) {
                result.hostname_ = hostname_;
            } else {
                result.hostname_ = hostnameBuilder_.build();
            }
            if (portBuilder_ == null) {
                result.port_ = port_;
            } else {
                result.port_ = portBuilder_.build();
            }
            if (newPasswordBuilder_ == null) {
                result.newPassword_ = newPassword_;
            } else {
                result.newPassword_ = newPasswordBuilder_.build();
            }
            // Marks the Builder clean so that the next edit is reported to a parent builder again.
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            // The base clone yields an independent Builder holding the same values; the cast only
            // narrows the return type.
            return (Builder) super.clone();
        }
        @Override
        public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
            // Reflective edits go through the field accessor table to this Builder's typed
            // setters. This override and the ones below only narrow the return type for chaining.
            return (Builder) super.setField(field, value);
        }
        @Override
        public Builder clearField(
                Descriptors.FieldDescriptor field) {
            return (Builder) super.clearField(field);
        }
        @Override
        public Builder clearOneof(
                Descriptors.OneofDescriptor oneof) {
            return (Builder) super.clearOneof(oneof);
        }
        @Override
        public Builder setRepeatedField(
                Descriptors.FieldDescriptor field,
                int index, Object value) {
            return (Builder) super.setRepeatedField(field, index, value);
        }
        @Override
        public Builder addRepeatedField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return (Builder) super.addRepeatedField(field, value);
        }
        @Override
        public Builder mergeFrom(Message other) {
            // A message of this exact type takes the typed merge below. Any other Message goes
            // through the reflective merge of the base class.
            if (other instanceof UpdateDeviceRequest) {
                return mergeFrom((UpdateDeviceRequest)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(UpdateDeviceRequest other) {
            // Merging the default instance cannot change anything, so the method returns early
            // without calling onChanged.
            if (other == UpdateDeviceRequest.getDefaultInstance()) return this;
            // Strings follow proto3 merge rules: only a non-empty value overwrites, so merging can
            // never clear an auth token or id. Clearing needs clearAuthToken or clearId. The raw
            // field is copied, so a cached ByteString passes over without being decoded.
            if (!other.getAuthToken().isEmpty()) {
                authToken_ = other.authToken_;
                onChanged();
            }
            if (!other.getId().isEmpty()) {
                id_ = other.id_;
                onChanged();
            }
            // Present wrappers are merged, not replaced. With an existing name the inner values
            // combine by StringValue's own merge; without one, the other message's value is taken
            // as is.
            if (other.hasName()) {
                mergeName(other.getName());
            }
            if (other.hasPassword()) {
                mergePassword(other.getPassword());
            }
            if (other.hasUsername()) {
                mergeUsername(other.getUsername());
            }
            if (other.hasDriverType()) {
                mergeDriverType(other.getDriverType());
            }
            if (other.hasIp()) {
                mergeIp(other.getIp());
            }
            if (other.hasHostname()) {
                mergeHostname(other.getHostname());
            }
            if (other.hasPort()) {
                mergePort(other.getPort());
            }
            if (other.hasNewPassword()) {
                mergeNewPassword(other.getNewPassword());
            }
            // Called once more after all fields, even when nothing above changed.
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // There are no required fields, so a Builder can be built in any state.
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // Parses into a separate message and then merges it. If parsing fails, the partly read
            // message is still merged in the finally block before the exception leaves, so this
            // Builder keeps every field read up to the error.
            UpdateDeviceRequest parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (UpdateDeviceRequest) e.getUnfinishedMessage();
                // unwrapIOException rethrows the underlying I/O error when there was one, and the
                // parse exception itself otherwise.
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Like the message's field, this holds either a String or a ByteString, but it is not
         * volatile here. It starts as the empty string, the proto3 default.
         */
        private Object authToken_ = "";
        /**
         * <code>string auth_token = 1;</code>
         */
        @Override
        public String getAuthToken() {
            // A ByteString, stored by setAuthTokenBytes or by getAuthTokenBytes, is decoded once
            // and replaced with the String.
            Object ref = authToken_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                authToken_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string auth_token = 1;</code>
         */
        @Override
        public ByteString
        getAuthTokenBytes() {
            // Encodes once and keeps the bytes, so the next getAuthToken has to decode them again.
            Object ref = authToken_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                authToken_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string auth_token = 1;</code>
         */
        public Builder setAuthToken(
                String value) {
            // Null is rejected with a NullPointerException. To return to the empty string, call
            // clearAuthToken.
            if (value == null) {
    throw new NullPointerException();
            }

            authToken_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string auth_token = 1;</code>
         */
        public Builder clearAuthToken() {

            // Resets to the default instance's value, which the message's no-argument constructor
            // sets to the empty string.
            authToken_ = getDefaultInstance().getAuthToken();
            onChanged();
            return this;
        }
        /**
         * <code>string auth_token = 1;</code>
         */
        public Builder setAuthTokenBytes(
                ByteString value) {
            if (value == null) {
    throw new NullPointerException();
            }
            // Rejects bytes that are not valid UTF-8, so a built message never carries an
            // undecodable string. Valid bytes are stored without decoding.
            checkByteStringIsUtf8(value);

            authToken_ = value;
            onChanged();
            return this;
        }

        /**
         * Uses the same String-or-ByteString holder as the auth token and also starts as the empty
         * string.
         */
        private Object id_ = "";
        /**
         * <code>string id = 2;</code>
         */
        @Override
        public String getId() {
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
         * <code>string id = 2;</code>
         */
        @Override
        public ByteString
        getIdBytes() {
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
         * <code>string id = 2;</code>
         */
        public Builder setId(
                String value) {
            // Null is rejected with a NullPointerException. To reset the id, call clearId.
            if (value == null) {
    throw new NullPointerException();
            }

            id_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string id = 2;</code>
         */
        public Builder clearId() {

            id_ = getDefaultInstance().getId();
            onChanged();
            return this;
        }
        /**
         * <code>string id = 2;</code>
         */
        public Builder setIdBytes(
                ByteString value) {
            if (value == null) {
    throw new NullPointerException();
            }
            // Validates the bytes as UTF-8 before storing them, as setAuthTokenBytes does.
            checkByteStringIsUtf8(value);

            id_ = value;
            onChanged();
            return this;
        }

        /**
         * Each wrapper field lives in exactly one of two places. It is the plain name_ until
         * someone asks for a nested builder, and nameBuilder_ from then on, at which point name_
         * is set to null. That is why every accessor below checks nameBuilder_ first.
         */
        private StringValue name_ = null;
        private SingleFieldBuilderV3<
            StringValue, StringValue.Builder, StringValueOrBuilder> nameBuilder_;
        /**
         * <code>.google.protobuf.StringValue name = 3;</code>
         */
        @Override
        public boolean hasName() {
            // Becomes true as soon as a nested builder exists, even if nothing was set through it.
            // Calling getNameBuilder alone therefore makes the built message carry an empty name,
            // which writeTo emits as two bytes.
            return nameBuilder_ != null || name_ != null;
        }
        /**
         * <code>.google.protobuf.StringValue name = 3;</code>
         */
        @Override
        public StringValue getName() {
            if (nameBuilder_ == null) {
                return name_ == null ? StringValue.getDefaultInstance() : name_;
            } else {
                // Builds the nested builder's current state into an immutable StringValue.
                return nameBuilder_.getMessage();
            }
        }
        /**
         * <code>.google.protobuf.StringValue name = 3;</code>
         */
        public Builder setName(StringValue value) {
            // Without a nested builder, null is rejected here. With one, the value is handed to
            // that builder instead.
            if (nameBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                name_ = value;
                onChanged();
            } else {
                nameBuilder_.setMessage(value);
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue name = 3;</code>
         */
        public Builder setName(
                StringValue.Builder builderForValue) {
            // Takes a snapshot by building the argument now, so later edits to builderForValue do
            // not reach this Builder.
            if (nameBuilder_ == null) {
                name_ = builderForValue.build();
                onChanged();
            } else {
                nameBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue name = 3;</code>
         */
        public Builder mergeName(StringValue value) {
            // Keeps presence: with no current name the value is stored directly. With a current
            // name, a copy of it is merged with the value; for example, "a" merged with the empty
            // string stays "a", while "a" merged with "b" becomes "b".
            if (nameBuilder_ == null) {
                if (name_ != null) {
                    name_ =
                            StringValue.newBuilder(name_).mergeFrom(value).buildPartial();
                } else {
                    name_ = value;
                }
                onChanged();
            } else {
                nameBuilder_.mergeFrom(value);
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue name = 3;</code>
         */
        public Builder clearName() {
            // Dropping the nested builder detaches any StringValue.Builder handed out earlier, so
            // edits made through it are lost.
            if (nameBuilder_ == null) {
                name_ = null;
                onChanged();
            } else {
                name_ = null;
                nameBuilder_ = null;
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue name = 3;</code>
         */
        public StringValue.Builder getNameBuilder() {

            // Marks this Builder changed before returning a live nested builder. Edits to the
            // returned builder show up in buildPartial through nameBuilder_.build().
            onChanged();
            return getNameFieldBuilder().getBuilder();
        }
        /**
         * <code>.google.protobuf.StringValue name = 3;</code>
         */
        @Override
        public StringValueOrBuilder getNameOrBuilder() {
            // When a nested builder exists, this returns its live view, so the result can change
            // as that builder is edited.
            if (nameBuilder_ != null) {
                return nameBuilder_.getMessageOrBuilder();
            } else {
                return name_ == null ?
                        StringValue.getDefaultInstance() : name_;
            }
        }
        /**
         * <code>.google.protobuf.StringValue name = 3;</code>
         */
        private SingleFieldBuilderV3<
                StringValue, StringValue.Builder, StringValueOrBuilder>
        getNameFieldBuilder() {
            // The nested builder is created on first demand, seeded with the current name or the
            // default when the name is absent. getParentForChildren and isClean wire it up so that
            // its edits mark this Builder changed. name_ is then set to null so the nested builder
            // is the only holder.
            if (nameBuilder_ == null) {
                nameBuilder_ = new SingleFieldBuilderV3<
                        StringValue, StringValue.Builder, StringValueOrBuilder>(
                                getName(),
                                getParentForChildren(),
                                isClean());
                name_ = null;
            }
            return nameBuilder_;
        }

        /**
         * Uses the same two-place storage as name: the plain password_ or passwordBuilder_, never
         * both at once.
         */
        private StringValue password_ = null;
        private SingleFieldBuilderV3<
            StringValue, StringValue.Builder, StringValueOrBuilder> passwordBuilder_;
        /**
         * <code>.google.protobuf.StringValue password = 4;</code>
         */
        @Override
        public boolean hasPassword() {
            // Also becomes true once getPasswordBuilder has run, even if no value was ever set.
            return passwordBuilder_ != null || password_ != null;
        }
        /**
         * <code>.google.protobuf.StringValue password = 4;</code>
         */
        @Override
        public StringValue getPassword() {
            if (passwordBuilder_ == null) {
                return password_ == null ? StringValue.getDefaultInstance() : password_;
            } else {
                return passwordBuilder_.getMessage();
            }
        }
        /**
         * <code>.google.protobuf.StringValue password = 4;</code>
         */
        public Builder setPassword(StringValue value) {
            if (passwordBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                password_ = value;
                onChanged();
            } else {
                passwordBuilder_.setMessage(value);
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue password = 4;</code>
         */
        public Builder setPassword(
                StringValue.Builder builderForValue) {
            // Builds the argument at call time, so later edits to it are not seen.
            if (passwordBuilder_ == null) {
                password_ = builderForValue.build();
                onChanged();
            } else {
                passwordBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue password = 4;</code>
         */
        public Builder mergePassword(StringValue value) {
            // With no current password the value is stored as given. Otherwise the two values are
            // merged, so an empty incoming string leaves the current one in place.
            if (passwordBuilder_ == null) {
                if (password_ != null) {
                    password_ =
                            StringValue.newBuilder(password_).mergeFrom(value).buildPartial();
                } else {
                    password_ = value;
                }
                onChanged();
            } else {
                passwordBuilder_.mergeFrom(value);
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue password = 4;</code>
         */
        public Builder clearPassword() {
            // In the nested-builder branch, both holders are dropped, which detaches any builder
            // handed out before.
            if (passwordBuilder_ == null) {
                password_ = null;
                onChanged();
            } else {
                password_ = null;
                passwordBuilder_ = null;
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue password = 4;</code>
         */
        public StringValue.Builder getPasswordBuilder() {

            // Returns a live builder. Whatever is edited through it appears at the next
            // buildPartial.
            onChanged();
            return getPasswordFieldBuilder().getBuilder();
        }
        /**
         * <code>.google.protobuf.StringValue password = 4;</code>
         */
        @Override
        public StringValueOrBuilder getPasswordOrBuilder() {
            if (passwordBuilder_ != null) {
                return passwordBuilder_.getMessageOrBuilder();
            } else {
                return password_ == null ?
                        StringValue.getDefaultInstance() : password_;
            }
        }
        /**
         * <code>.google.protobuf.StringValue password = 4;</code>
         */
        private SingleFieldBuilderV3<
                StringValue, StringValue.Builder, StringValueOrBuilder>
        getPasswordFieldBuilder() {
            // Moves the current value, or the default when absent, into a new nested builder and
            // sets password_ to null so only one holder remains.
            if (passwordBuilder_ == null) {
                passwordBuilder_ = new SingleFieldBuilderV3<
                        StringValue, StringValue.Builder, StringValueOrBuilder>(
                                getPassword(),
                                getParentForChildren(),
                                isClean());
                password_ = null;
            }
            return passwordBuilder_;
        }

        /**
         * Uses the same two-place storage: the plain username_ or usernameBuilder_.
         */
        private StringValue username_ = null;
        private SingleFieldBuilderV3<
            StringValue, StringValue.Builder, StringValueOrBuilder> usernameBuilder_;
        /**
         * <code>.google.protobuf.StringValue username = 5;</code>
         */
        @Override
        public boolean hasUsername() {
            // Becomes true once either holder is set, including right after getUsernameBuilder.
            return usernameBuilder_ != null || username_ != null;
        }
        /**
         * <code>.google.protobuf.StringValue username = 5;</code>
         */
        @Override
        public StringValue getUsername() {
            if (usernameBuilder_ == null) {
                return username_ == null ? StringValue.getDefaultInstance() : username_;
            } else {
                return usernameBuilder_.getMessage();
            }
        }
        /**
         * <code>.google.protobuf.StringValue username = 5;</code>
         */
        public Builder setUsername(StringValue value) {
            // The null check applies only when no nested builder exists; otherwise the nested
            // builder receives the value.
            if (usernameBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                username_ = value;
                onChanged();
            } else {
                usernameBuilder_.setMessage(value);
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue username = 5;</code>
         */
        public Builder setUsername(
                StringValue.Builder builderForValue) {
            if (usernameBuilder_ == null) {
                username_ = builderForValue.build();
                onChanged();
            } else {
                usernameBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue username = 5;</code>
         */
        public Builder mergeUsername(StringValue value) {
            // Merges into a copy of the current value through buildPartial, so the earlier
            // StringValue object is left untouched.
            if (usernameBuilder_ == null) {
                if (username_ != null) {
                    username_ =
                            StringValue.newBuilder(username_).mergeFrom(value).buildPartial();
                } else {
                    username_ = value;
                }
                onChanged();
            } else {
                usernameBuilder_.mergeFrom(value);
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue username = 5;</code>
         */
        public Builder clearUsername() {
            if (usernameBuilder_ == null) {
                username_ = null;
                onChanged();
            } else {
                username_ = null;
                usernameBuilder_ = null;
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue username = 5;</code>
         */
        public StringValue.Builder getUsernameBuilder() {

            // Marks this Builder changed and hands out the live nested builder for username.
            onChanged();
            return getUsernameFieldBuilder().getBuilder();
        }
        /**
         * <code>.google.protobuf.StringValue username = 5;</code>
         */
        @Override
        public StringValueOrBuilder getUsernameOrBuilder() {
            if (usernameBuilder_ != null) {
                return usernameBuilder_.getMessageOrBuilder();
            } else {
                return username_ == null ?
                        StringValue.getDefaultInstance() : username_;
            }
        }
        /**
         * <code>.google.protobuf.StringValue username = 5;</code>
         */
        private SingleFieldBuilderV3<
                StringValue, StringValue.Builder, StringValueOrBuilder>
        getUsernameFieldBuilder() {
            // Created once and reused. Later calls return the same nested builder until
            // clearUsername or clear drops it.
            if (usernameBuilder_ == null) {
                usernameBuilder_ = new SingleFieldBuilderV3<
                        StringValue, StringValue.Builder, StringValueOrBuilder>(
                                getUsername(),
                                getParentForChildren(),
                                isClean());
                username_ = null;
            }
            return usernameBuilder_;
        }

        /**
         * Uses the same two-place storage: the plain driverType_ or driverTypeBuilder_.
         */
        private StringValue driverType_ = null;
        private SingleFieldBuilderV3<
            StringValue, StringValue.Builder, StringValueOrBuilder> driverTypeBuilder_;
        /**
         * <code>.google.protobuf.StringValue driver_type = 6;</code>
         */
        @Override
        public boolean hasDriverType() {
            // True once either holder is set, including after getDriverTypeBuilder alone.
            return driverTypeBuilder_ != null || driverType_ != null;
        }
        /**
         * <code>.google.protobuf.StringValue driver_type = 6;</code>
         */
        @Override
        public StringValue getDriverType() {
            if (driverTypeBuilder_ == null) {
                return driverType_ == null ? StringValue.getDefaultInstance() : driverType_;
            } else {
                return driverTypeBuilder_.getMessage();
            }
        }
        /**
         * <code>.google.protobuf.StringValue driver_type = 6;</code>
         */
        public Builder setDriverType(StringValue value) {
            if (driverTypeBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                driverType_ = value;
                onChanged();
            } else {
                driverTypeBuilder_.setMessage(value);
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue driver_type = 6;</code>
         */
        public Builder setDriverType(
                StringValue.Builder builderForValue) {
            if (driverTypeBuilder_ == null) {
                driverType_ = builderForValue.build();
                onChanged();
            } else {
                driverTypeBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue driver_type = 6;</code>
         */
        public Builder mergeDriverType(StringValue value) {
            // With no current driver type the incoming value is stored as is. Otherwise the values
            // are merged, and an incoming non-empty string replaces the current one.
            if (driverTypeBuilder_ == null) {
                if (driverType_ != null) {
                    driverType_ =
                            StringValue.newBuilder(driverType_).mergeFrom(value).buildPartial();
                } else {
                    driverType_ = value;
                }
                onChanged();
            } else {
                driverTypeBuilder_.mergeFrom(value);
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue driver_type = 6;</code>
         */
        public Builder clearDriverType() {
            // Returns driver type to absent. In the nested-builder branch, any builder handed out
            // earlier is detached.
            if (driverTypeBuilder_ == null) {
                driverType_ = null;
                onChanged();
            } else {
                driverType_ = null;
                driverTypeBuilder_ = null;
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue driver_type = 6;</code>
         */
        public StringValue.Builder getDriverTypeBuilder() {

            onChanged();
            return getDriverTypeFieldBuilder().getBuilder();
        }
        /**
         * <code>.google.protobuf.StringValue driver_type = 6;</code>
         */
        @Override
        public StringValueOrBuilder getDriverTypeOrBuilder() {
            if (driverTypeBuilder_ != null) {
                return driverTypeBuilder_.getMessageOrBuilder();
            } else {
                return driverType_ == null ?
                        StringValue.getDefaultInstance() : driverType_;
            }
        }
        /**
         * <code>.google.protobuf.StringValue driver_type = 6;</code>
         */
        private SingleFieldBuilderV3<
                StringValue, StringValue.Builder, StringValueOrBuilder>
        getDriverTypeFieldBuilder() {
            // Seeds a new nested builder from the current driver type or the default, then sets
            // driverType_ to null so the nested builder holds the only copy.
            if (driverTypeBuilder_ == null) {
                driverTypeBuilder_ = new SingleFieldBuilderV3<
                        StringValue, StringValue.Builder, StringValueOrBuilder>(
                                getDriverType(),
                                getParentForChildren(),
                                isClean());
                driverType_ = null;
            }
            return driverTypeBuilder_;
        }

        /**
         * Uses the same two-place storage: the plain ip_ or ipBuilder_.
         */
        private StringValue ip_ = null;
        private SingleFieldBuilderV3<
            StringValue, StringValue.Builder, StringValueOrBuilder> ipBuilder_;
        /**
         * <code>.google.protobuf.StringValue ip = 7;</code>
         */
        @Override
        public boolean hasIp() {
            // True once either holder is set, including after getIpBuilder alone.
            return ipBuilder_ != null || ip_ != null;
        }
        /**
         * <code>.google.protobuf.StringValue ip = 7;</code>
         */
        @Override
        public StringValue getIp() {
            if (ipBuilder_ == null) {
                return ip_ == null ? StringValue.getDefaultInstance() : ip_;
            } else {
                return ipBuilder_.getMessage();
            }
        }
        /**
         * <code>.google.protobuf.StringValue ip = 7;</code>
         */
        public Builder setIp(StringValue value) {
            if (ipBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ip_ = value;
                onChanged();
            } else {
                ipBuilder_.setMessage(value);
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue ip = 7;</code>
         */
        public Builder setIp(
                StringValue.Builder builderForValue) {
            // Builds the argument once and stores the result; the passed builder stays independent
            // afterwards.
            if (ipBuilder_ == null) {
                ip_ = builderForValue.build();
                onChanged();
            } else {
                ipBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue ip = 7;</code>
         */
        public Builder mergeIp(StringValue value) {
            // An absent IP takes the value directly. A present one is merged with it, keeping the
            // current string when the incoming string is empty.
            if (ipBuilder_ == null) {
                if (ip_ != null) {
                    ip_ =
                            StringValue.newBuilder(ip_).mergeFrom(value).buildPartial();
                } else {
                    ip_ = value;
                }
                onChanged();
            } else {
                ipBuilder_.mergeFrom(value);
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue ip = 7;</code>
         */
        public Builder clearIp() {
            if (ipBuilder_ == null) {
                ip_ = null;
                onChanged();
            } else {
                ip_ = null;
                ipBuilder_ = null;
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue ip = 7;</code>
         */
        public StringValue.Builder getIpBuilder() {

            // Marks this Builder changed, then returns the live nested builder for the IP.
            onChanged();
            return getIpFieldBuilder().getBuilder();
        }
        /**
         * <code>.google.protobuf.StringValue ip = 7;</code>
         */
        @Override
        public StringValueOrBuilder getIpOrBuilder() {
            if (ipBuilder_ != null) {
                return ipBuilder_.getMessageOrBuilder();
            } else {
                return ip_ == null ?
                        StringValue.getDefaultInstance() : ip_;
            }
        }
        /**
         * <code>.google.protobuf.StringValue ip = 7;</code>
         */
        private SingleFieldBuilderV3<
                StringValue, StringValue.Builder, StringValueOrBuilder>
        getIpFieldBuilder() {
            // The first call creates the nested builder from the current value and then sets ip_
            // to null.
            if (ipBuilder_ == null) {
                ipBuilder_ = new SingleFieldBuilderV3<
                        StringValue, StringValue.Builder, StringValueOrBuilder>(
                                getIp(),
                                getParentForChildren(),
                                isClean());
                ip_ = null;
            }
            return ipBuilder_;
        }

        /**
         * Uses the same two-place storage: the plain hostname_ or hostnameBuilder_.
         */
        private StringValue hostname_ = null;
        private SingleFieldBuilderV3<
            StringValue, StringValue.Builder, StringValueOrBuilder> hostnameBuilder_;
        /**
         * <code>.google.protobuf.StringValue hostname = 8;</code>
         */
        @Override
        public boolean hasHostname() {
            // True once either holder is set, including after getHostnameBuilder alone.
            return hostnameBuilder_ != null || hostname_ != null;
        }
        /**
         * <code>.google.protobuf.StringValue hostname = 8;</code>
         */
        @Override
        public StringValue getHostname() {
            if (hostnameBuilder_ == null) {
                return hostname_ == null ? StringValue.getDefaultInstance() : hostname_;
            } else {
                return hostnameBuilder_.getMessage();
            }
        }
        /**
         * <code>.google.protobuf.StringValue hostname = 8;</code>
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
         * <code>.google.protobuf.StringValue hostname = 8;</code>
         */
        public Builder setHostname(
                StringValue.Builder builderForValue) {
            if (hostnameBuilder_ == null) {
                hostname_ = builderForValue.build();
                onChanged();
            } else {
                hostnameBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue hostname = 8;</code>
         */
        public Builder mergeHostname(StringValue value) {
            // An absent hostname takes the value directly. A present one is merged with it, so an
            // incoming non-empty string wins.
            if (hostnameBuilder_ == null) {
                if (hostname_ != null) {
                    hostname_ =
                            StringValue.newBuilder(hostname_).mergeFrom(value).buildPartial();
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
         * <code>.google.protobuf.StringValue hostname = 8;</code>
         */
        public Builder clearHostname() {
            // Makes the hostname absent again. If a nested builder exists, it is dropped and
            // detached from this Builder.
            if (hostnameBuilder_ == null) {
                hostname_ = null;
                onChanged();
            } else {
                hostname_ = null;
                hostnameBuilder_ = null;
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue hostname = 8;</code>
         */
        public StringValue.Builder getHostnameBuilder() {

            onChanged();
            return getHostnameFieldBuilder().getBuilder();
        }
        /**
         * <code>.google.protobuf.StringValue hostname = 8;</code>
         */
        @Override
        public StringValueOrBuilder getHostnameOrBuilder() {
            if (hostnameBuilder_ != null) {
                return hostnameBuilder_.getMessageOrBuilder();
            } else {
                return hostname_ == null ?
                        StringValue.getDefaultInstance() : hostname_;
            }
        }
        /**
         * <code>.google.protobuf.StringValue hostname = 8;</code>
         */
        private SingleFieldBuilderV3<
                StringValue, StringValue.Builder, StringValueOrBuilder>
        getHostnameFieldBuilder() {
            // The first call moves the current hostname, or the default, into a new nested builder
            // and sets hostname_ to null.
            if (hostnameBuilder_ == null) {
                hostnameBuilder_ = new SingleFieldBuilderV3<
                        StringValue, StringValue.Builder, StringValueOrBuilder>(
                                getHostname(),
                                getParentForChildren(),
                                isClean());
                hostname_ = null;
            }
            return hostnameBuilder_;
        }

        /**
         * The only Int32Value field in the Builder, and it uses the same two-place storage: port_
         * or portBuilder_.
         */
        private Int32Value port_ = null;
        private SingleFieldBuilderV3<
            Int32Value, Int32Value.Builder, Int32ValueOrBuilder> portBuilder_;
        /**
         * <code>.google.protobuf.Int32Value port = 9;</code>
         */
        @Override
        public boolean hasPort() {
            // True once either holder is set. After getPortBuilder alone, the built message
            // carries a present port of 0, written as 4A 00.
            return portBuilder_ != null || port_ != null;
        }
        /**
         * <code>.google.protobuf.Int32Value port = 9;</code>
         */
        @Override
        public Int32Value getPort() {
            if (portBuilder_ == null) {
                return port_ == null ? Int32Value.getDefaultInstance() : port_;
            } else {
                return portBuilder_.getMessage();
            }
        }
        /**
         * <code>.google.protobuf.Int32Value port = 9;</code>
         */
        public Builder setPort(Int32Value value) {
            // Null is rejected when no nested builder exists. An Int32Value holding 0 is accepted
            // and counts as present.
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
        /**
         * <code>.google.protobuf.Int32Value port = 9;</code>
         */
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
         * <code>.google.protobuf.Int32Value port = 9;</code>
         */
        public Builder mergePort(Int32Value value) {
            // An absent port takes the value directly. A present one is merged by Int32Value's
            // rule: 8080 merged with 0 stays 8080, and 8080 merged with 554 becomes 554.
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
        /**
         * <code>.google.protobuf.Int32Value port = 9;</code>
         */
        public Builder clearPort() {
            // Makes the port absent, so the built message reads 0 from getPort().getValue() but
            // hasPort is false.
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
         * <code>.google.protobuf.Int32Value port = 9;</code>
         */
        public Int32Value.Builder getPortBuilder() {

            // Returns the live Int32Value builder. Setting a value on it updates what buildPartial
            // produces.
            onChanged();
            return getPortFieldBuilder().getBuilder();
        }
        /**
         * <code>.google.protobuf.Int32Value port = 9;</code>
         */
        @Override
        public Int32ValueOrBuilder getPortOrBuilder() {
            if (portBuilder_ != null) {
                return portBuilder_.getMessageOrBuilder();
            } else {
                return port_ == null ?
                        Int32Value.getDefaultInstance() : port_;
            }
        }
        /**
         * <code>.google.protobuf.Int32Value port = 9;</code>
         */
        private SingleFieldBuilderV3<
                Int32Value, Int32Value.Builder, Int32ValueOrBuilder>
        getPortFieldBuilder() {
            // Seeds a new nested builder from the current port or the Int32Value default, then
            // sets port_ to null.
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

        /**
         * Uses the same two-place storage: the plain newPassword_ or newPasswordBuilder_.
         */
        private StringValue newPassword_ = null;
        private SingleFieldBuilderV3<
            StringValue, StringValue.Builder, StringValueOrBuilder> newPasswordBuilder_;
        /**
         * <code>.google.protobuf.StringValue new_password = 10;</code>
         */
        @Override
        public boolean hasNewPassword() {
            // True once either holder is set, including after getNewPasswordBuilder alone.
            return newPasswordBuilder_ != null || newPassword_ != null;
        }
        /**
         * <code>.google.protobuf.StringValue new_password = 10;</code>
         */
        @Override
        public StringValue getNewPassword() {
            if (newPasswordBuilder_ == null) {
                return newPassword_ == null ? StringValue.getDefaultInstance() : newPassword_;
            } else {
                return newPasswordBuilder_.getMessage();
            }
        }
        /**
         * <code>.google.protobuf.StringValue new_password = 10;</code>
         */
        public Builder setNewPassword(StringValue value) {
            if (newPasswordBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                newPassword_ = value;
                onChanged();
            } else {
                newPasswordBuilder_.setMessage(value);
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue new_password = 10;</code>
         */
        public Builder setNewPassword(
                StringValue.Builder builderForValue) {
            // Builds the argument at call time, so later edits to it are not seen.
            if (newPasswordBuilder_ == null) {
                newPassword_ = builderForValue.build();
                onChanged();
            } else {
                newPasswordBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue new_password = 10;</code>
         */
        public Builder mergeNewPassword(StringValue value) {
            // An absent new password takes the value directly. A present one is merged with it,
            // leaving the current string in place when the incoming one is empty.
            if (newPasswordBuilder_ == null) {
                if (newPassword_ != null) {
                    newPassword_ =
                            StringValue.newBuilder(newPassword_).mergeFrom(value).buildPartial();
                } else {
                    newPassword_ = value;
                }
                onChanged();
            } else {
                newPasswordBuilder_.mergeFrom(value);
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue new_password = 10;</code>
         */
        public Builder clearNewPassword() {
            // Makes the new password absent. In the nested-builder branch, any builder handed out
            // earlier is detached.
            if (newPasswordBuilder_ == null) {
                newPassword_ = null;
                onChanged();
            } else {
                newPassword_ = null;
                newPasswordBuilder_ = null;
            }

            return this;
        }
        /**
         * <code>.google.protobuf.StringValue new_password = 10;</code>
         */
        public StringValue.Builder getNewPasswordBuilder() {

            onChanged();
            return getNewPasswordFieldBuilder().getBuilder();
        }
        /**
         * <code>.google.protobuf.StringValue new_password = 10;</code>
         */
        @Override
        public StringValueOrBuilder getNewPasswordOrBuilder() {
            if (newPasswordBuilder_ != null) {
                return newPasswordBuilder_.getMessageOrBuilder();
            } else {
                return newPassword_ == null ?
                        StringValue.getDefaultInstance() : newPassword_;
            }
        }
        /**
         * <code>.google.protobuf.StringValue new_password = 10;</code>
         */
        private SingleFieldBuilderV3<
                StringValue, StringValue.Builder, StringValueOrBuilder>
        getNewPasswordFieldBuilder() {
            // The first call creates the nested builder from the current value or the default and
            // sets newPassword_ to null.
            if (newPasswordBuilder_ == null) {
                newPasswordBuilder_ = new SingleFieldBuilderV3<
                        StringValue, StringValue.Builder, StringValueOrBuilder>(
                                getNewPassword(),
                                getParentForChildren(),
                                isClean());
                newPassword_ = null;
            }
            return newPasswordBuilder_;
        }
        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Stores nothing and returns this Builder, so unknown fields supplied here never reach
            // a built message.
            return this;
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Like setUnknownFields, discards its argument, so unknown fields carried in by
            // reflective merges are dropped.
            return this;
        }


        // @@protoc_insertion_point(builder_scope:pelcotools.UpdateDeviceRequest)
    }

    // @@protoc_insertion_point(class_scope:pelcotools.UpdateDeviceRequest)
    private static final UpdateDeviceRequest DEFAULT_INSTANCE;
    static {
        // Built once at class load with the no-argument constructor: both strings empty and every
        // wrapper absent. mergeFrom compares against it by reference to skip no-op merges, and
        // toBuilder does the same to avoid copying.
        DEFAULT_INSTANCE = new UpdateDeviceRequest();
    }

    public static UpdateDeviceRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Holds no state, so one instance serves every caller. parsePartialFrom builds a fresh message
     * through the stream constructor, and AbstractParser supplies the byte array, ByteString,
     * stream and delimited entry points on top of it.
     */
    private static final Parser<UpdateDeviceRequest>
            PARSER = new AbstractParser<UpdateDeviceRequest>() {
        @Override
        public UpdateDeviceRequest parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return new UpdateDeviceRequest(input, extensionRegistry);
        }
    };

    public static Parser<UpdateDeviceRequest> parser() {
        // Exposes the shared parser so other code, such as gRPC marshalling or nested readMessage
        // calls, can parse this type without an instance.
        return PARSER;
    }

    @Override
    public Parser<UpdateDeviceRequest> getParserForType() {
        // Returns the same static parser as parser(), for callers that hold only an instance.
        return PARSER;
    }

    @Override
    public UpdateDeviceRequest getDefaultInstanceForType() {
        // Returns the shared empty instance, the same object getDefaultInstance returns.
        return DEFAULT_INSTANCE;
    }

}
