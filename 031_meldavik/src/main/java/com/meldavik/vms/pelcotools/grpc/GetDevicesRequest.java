/*
 * Defines an immutable request message with three fields: an auth token string, an optional site
 * id wrapped in StringValue, and an optional local flag wrapped in BoolValue. It also defines a
 * mutable Builder that creates and edits instances. Bytes enter through the static parseFrom
 * methods and the shared PARSER, which call the stream-reading constructor. Instances leave
 * through writeTo, whose field conditions getSerializedSize repeats to cache the byte count. The
 * wrapper types let a null reference mean "not sent", which is different from an empty string or
 * false. In the Builder, each wrapper field is held either as a plain value or, once requested, by
 * a lazily created field builder.
 */
package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.BoolValue;
import com.google.protobuf.BoolValueOrBuilder;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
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
 * <pre>
 * GetDevices input message with the site_id and local fields wrapped in the google types StringValue and BoolValue
 * </pre>
 *
 * Protobuf type {@code pelcotools.GetDevicesRequest}
 */
public  final class GetDevicesRequest extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:pelcotools.GetDevicesRequest)
                GetDevicesRequestOrBuilder {
    private static final long serialVersionUID = 0L;
    // Use GetDevicesRequest.newBuilder() to construct.
    private GetDevicesRequest(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }
    /**
     * Produces the empty state that DEFAULT_INSTANCE and the parsing constructor start from: the
     * token is "" and both wrapper references are null, so neither wrapper is present.
     */
    private GetDevicesRequest() {
        authToken_ = "";
    }

    /**
     * Always reports an empty set, because the parsing constructor skips unrecognized tags without
     * keeping them.
     */
    @Override
    public final UnknownFieldSet getUnknownFields() {
        return UnknownFieldSet.getDefaultInstance();
    }
    /**
     * Reads tag/value pairs until the input ends or an end-group tag stops skipField. Each known
     * field overwrites or merges into the state left by this() and earlier tags. Every error is
     * surfaced as InvalidProtocolBufferException carrying the partly filled message.
     */
    private GetDevicesRequest(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();

        int mutable_bitField0_ = 0;
        try {
            boolean done = false;
            while (!done) {
                // A tag packs (field number << 3) | wire type, so field 1 with length-delimited
                // type 2 reads as 10.
                int tag = input.readTag();
                switch (tag) {
                    // A zero tag means the input ran out cleanly at a message boundary, so the
                    // loop ends.
                    case 0:
                        done = true;
                        continue;
                    // Tag 10 is field 1 (auth_token). A later occurrence replaces an earlier one,
                    // so the last value on the wire wins.
                    case 10: {
                        // This read rejects bytes that are not valid UTF-8 by throwing, so
                        // authToken_ always holds a decodable String after parsing.
                        String s = input.readStringRequireUtf8();

                        authToken_ = s;
                        continue;
                    }
                    // Tag 18 is (2 << 3) | 2, the site_id sub-message.
                    case 18: {
                        StringValue.Builder subBuilder = null;
                        // When site_id appears twice, the second value is merged into the first
                        // instead of replacing it. For example, an occurrence with value "a"
                        // followed by one with value "b" yields "b". A second occurrence with an
                        // empty value keeps "a", since an empty proto3 string is not written and
                        // so does not override.
                        if (siteId_ != null) {
                            subBuilder = siteId_.toBuilder();
                        }
                        siteId_ = input.readMessage(StringValue.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(siteId_);
                            siteId_ = subBuilder.buildPartial();
                        }

                        continue;
                    }
                    // Tag 26 is (3 << 3) | 2, the local sub-message; repeated occurrences merge
                    // the same way as site_id.
                    case 26: {
                        BoolValue.Builder subBuilder = null;
                        if (local_ != null) {
                            subBuilder = local_.toBuilder();
                        }
                        local_ = input.readMessage(BoolValue.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(local_);
                            local_ = subBuilder.buildPartial();
                        }

                        continue;
                    }
                    // Unknown field numbers are consumed and dropped. skipField returns false only
                    // for an end-group tag, which also ends the loop.
                    default: {
                        if (!input.skipField(tag)) {
                            done = true;
                        }
                        continue;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The caller can still recover what was parsed before the failure from the exception.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            // Plain I/O failures are wrapped so every caller of this constructor sees one
            // exception type.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Runs on both success and failure, so a partly parsed message is left in its
            // finished, read-only form.
            makeExtensionsImmutable();
        }
    }

    /**
     * The schema descriptor lives in MeldavikToolsProto and is shared by the message and its
     * Builder.
     */
    public static final Descriptors.Descriptor
    getDescriptor() {
        return MeldavikToolsProto.internal_static_pelcotools_GetDevicesRequest_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Links the descriptor's fields to this class's accessor methods, so reflective calls such
        // as Builder.setField work. The table is initialized on first use.
        return MeldavikToolsProto.internal_static_pelcotools_GetDevicesRequest_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        GetDevicesRequest.class, Builder.class);
    }

    public static final int AUTH_TOKEN_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString. Each getter converts to the form it needs and caches
     * that form here. Being volatile lets a cached conversion done on one thread be seen by
     * others.
     */
    private volatile Object authToken_;
    /**
     * <pre>
     * Auth token
     * </pre>
     *
     * <code>string auth_token = 1;</code>
     */
    @Override
    public String getAuthToken() {
        // After the first call on a parsed message, later calls return the cached String without
        // decoding again.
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
     * <pre>
     * Auth token
     * </pre>
     *
     * <code>string auth_token = 1;</code>
     */
    @Override
    public ByteString
    getAuthTokenBytes() {
        // The reverse cache: the UTF-8 bytes are encoded once and reused by writeTo and
        // getSerializedSize.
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

    public static final int SITE_ID_FIELD_NUMBER = 2;
    /**
     * Null means site_id was never set or read. A non-null value that holds an empty string still
     * counts as present.
     */
    private StringValue siteId_;
    /**
     * <pre>
     * Site Id to retrieve a particular sites devices
     * </pre>
     *
     * <code>.google.protobuf.StringValue site_id = 2;</code>
     */
    @Override
    public boolean hasSiteId() {
        return siteId_ != null;
    }
    /**
     * <pre>
     * Site Id to retrieve a particular sites devices
     * </pre>
     *
     * <code>.google.protobuf.StringValue site_id = 2;</code>
     */
    @Override
    public StringValue getSiteId() {
        // Never returns null, so callers must use hasSiteId to tell an absent id from an empty
        // one.
        return siteId_ == null ? StringValue.getDefaultInstance() : siteId_;
    }
    /**
     * <pre>
     * Site Id to retrieve a particular sites devices
     * </pre>
     *
     * <code>.google.protobuf.StringValue site_id = 2;</code>
     */
    @Override
    public StringValueOrBuilder getSiteIdOrBuilder() {
        return getSiteId();
    }

    public static final int LOCAL_FIELD_NUMBER = 3;
    /**
     * Null means the flag is absent. A present BoolValue holding false is a different state from
     * absent, and it is written to the wire.
     */
    private BoolValue local_;
    /**
     * <pre>
     * Whether to get local devices
     * </pre>
     *
     * <code>.google.protobuf.BoolValue local = 3;</code>
     */
    @Override
    public boolean hasLocal() {
        return local_ != null;
    }
    /**
     * <pre>
     * Whether to get local devices
     * </pre>
     *
     * <code>.google.protobuf.BoolValue local = 3;</code>
     */
    @Override
    public BoolValue getLocal() {
        // Returns the default BoolValue (false) when absent, so getLocal().getValue() alone cannot
        // tell absent from false.
        return local_ == null ? BoolValue.getDefaultInstance() : local_;
    }
    /**
     * <pre>
     * Whether to get local devices
     * </pre>
     *
     * <code>.google.protobuf.BoolValue local = 3;</code>
     */
    @Override
    public BoolValueOrBuilder getLocalOrBuilder() {
        return getLocal();
    }

    /**
     * Caches isInitialized: -1 means not computed yet, 1 means true, 0 means false.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // The message has no required fields, so the check always passes and caches 1.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws java.io.IOException {
        // An empty token is not written at all, so parsing the output gives back "" either way.
        if (!getAuthTokenBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 1, authToken_);
        }
        // Wrappers are written whenever the reference is non-null, even if they hold a default
        // value. For example, local = false goes out as tag 26 followed by length 0.
        if (siteId_ != null) {
            output.writeMessage(2, getSiteId());
        }
        if (local_ != null) {
            output.writeMessage(3, getLocal());
        }
    }

    @Override
    public int getSerializedSize() {
        // The result is cached in memoizedSize with -1 as the sentinel; the conditions below must
        // match writeTo exactly. For example, a token "abc" costs 1 tag + 1 length + 3 bytes = 5.
        // local = true costs 1 + 1 + 2 = 4, while local = false costs 1 + 1 + 0 = 2.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (!getAuthTokenBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(1, authToken_);
        }
        if (siteId_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(2, getSiteId());
        }
        if (local_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(3, getLocal());
        }
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        // Checks identity first, then compares field by field, treating presence of each wrapper
        // as part of equality.
        if (obj == this) {
            return true;
        }
        // Objects of other types are handed to the superclass comparison instead of returning
        // false directly.
        if (!(obj instanceof GetDevicesRequest)) {
            return super.equals(obj);
        }
        GetDevicesRequest other = (GetDevicesRequest) obj;

        boolean result = true;
        // Tokens compare as decoded Strings, so one instance caching bytes and another caching a
        // String still compare equal.
        result = result && getAuthToken()
                .equals(other.getAuthToken());
        result = result && (hasSiteId() == other.hasSiteId());
        if (hasSiteId()) {
            result = result && getSiteId()
                    .equals(other.getSiteId());
        }
        result = result && (hasLocal() == other.hasLocal());
        if (hasLocal()) {
            result = result && getLocal()
                    .equals(other.getLocal());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Zero serves as the "not computed" sentinel, so a hash that truly works out to 0 is
        // recomputed on every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Mixes in the descriptor, then each field's number and value with fixed multipliers.
        // Wrapper fields add their number and value only when present, so an absent site_id and an
        // empty one hash differently.
        int hash = 41;
        hash = (19 * hash) + getDescriptorForType().hashCode();
        hash = (37 * hash) + AUTH_TOKEN_FIELD_NUMBER;
        hash = (53 * hash) + getAuthToken().hashCode();
        if (hasSiteId()) {
            hash = (37 * hash) + SITE_ID_FIELD_NUMBER;
            hash = (53 * hash) + getSiteId().hashCode();
        }
        if (hasLocal()) {
            hash = (37 * hash) + LOCAL_FIELD_NUMBER;
            hash = (53 * hash) + getLocal().hashCode();
        }
        // Mixes in the inherited unknown-field set, which instances made by the constructors here
        // leave at its base value.
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Each parseFrom overload goes through PARSER, which builds the message with the
     * stream-reading constructor.
     */
    public static GetDevicesRequest parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static GetDevicesRequest parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static GetDevicesRequest parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static GetDevicesRequest parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * The stream overloads report read failures as IOException instead of the protobuf-specific
     * exception.
     */
    public static GetDevicesRequest parseFrom(InputStream input)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static GetDevicesRequest parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix first and then only that many bytes, so several messages can be
     * read one after another from one stream.
     */
    public static GetDevicesRequest parseDelimitedFrom(InputStream input)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }
    public static GetDevicesRequest parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static GetDevicesRequest parseFrom(
            CodedInputStream input)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static GetDevicesRequest parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Starts from the empty default state; equivalent to a fresh Builder.
     */
    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }
    /**
     * Copies the prototype's fields into a new builder, following the merge rules of
     * Builder.mergeFrom.
     */
    public static Builder newBuilder(GetDevicesRequest prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // Skips the merge for the default instance, since it would add nothing to a fresh builder.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * Used when this message is nested in another builder, so edits here are reported to the
     * parent.
     */
    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * <pre>
     * GetDevices input message with the site_id and local fields wrapped in the google types StringValue and BoolValue
     * </pre>
     *
     * Protobuf type {@code pelcotools.GetDevicesRequest}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:pelcotools.GetDevicesRequest)
                    GetDevicesRequestOrBuilder {
        /**
         * The Builder shares the message's descriptor so reflective access works the same on
         * either.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return MeldavikToolsProto.internal_static_pelcotools_GetDevicesRequest_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return MeldavikToolsProto.internal_static_pelcotools_GetDevicesRequest_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            GetDevicesRequest.class, Builder.class);
        }

        // Construct using com.meldavik.vms.pelcotools.grpc.GetDevicesRequest.newBuilder()
        private Builder() {
            maybeForceBuilderInitialization();
        }

        /**
         * The parent receives change notifications whenever onChanged runs in this builder.
         */
        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            if (GetDevicesRequest.alwaysUseFieldBuilders) {
            }
        }
        /**
         * Resets all three fields to their unset state. Any field builder is dropped, so builders
         * handed out earlier by getSiteIdBuilder or getLocalBuilder no longer affect this one.
         */
        @Override
        public Builder clear() {
            super.clear();
            authToken_ = "";

            if (siteIdBuilder_ == null) {
                siteId_ = null;
            } else {
                siteId_ = null;
                siteIdBuilder_ = null;
            }
            if (localBuilder_ == null) {
                local_ = null;
            } else {
                local_ = null;
                localBuilder_ = null;
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return MeldavikToolsProto.internal_static_pelcotools_GetDevicesRequest_descriptor;
        }

        @Override
        public GetDevicesRequest getDefaultInstanceForType() {
            return GetDevicesRequest.getDefaultInstance();
        }

        /**
         * Only differs from buildPartial by the isInitialized check, which cannot fail here.
         */
        @Override
        public GetDevicesRequest build() {
            GetDevicesRequest result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        /**
         * Copies the current state into a new message. A live field builder is built into an
         * immutable value, so later edits to the builder do not reach the result.
         */
        @Override
        public GetDevicesRequest buildPartial() {
            GetDevicesRequest result = new GetDevicesRequest(this);
            result.authToken_ = authToken_;
            if (siteIdBuilder_ == null) {
                result.siteId_ = siteId_;
            } else {
                result.siteId_ = siteIdBuilder_.build();
            }
            if (localBuilder_ == null) {
                result.local_ = local_;
            } else {
                result.local_ = localBuilder_.build();
            }
            // Marks the builder as built, so the next change notifies the parent again.
            onBuilt();
            return result;
        }

        /**
         * The copy is made by the superclass; the cast only narrows the return type.
         */
        @Override
        public Builder clone() {
            return (Builder) super.clone();
        }
        /**
         * The reflective setters and clearers below defer to the superclass, which uses the field
         * accessor table; the casts keep the fluent return type.
         */
        @Override
        public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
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
        /**
         * Messages of this exact type take the typed merge; any other message is merged
         * reflectively, field by field.
         */
        @Override
        public Builder mergeFrom(Message other) {
            if (other instanceof GetDevicesRequest) {
                return mergeFrom((GetDevicesRequest)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Copies the token only if the other one is not empty, and merges each wrapper only if the
         * other has it. Merging a message that carries only site_id therefore leaves this
         * builder's token and local flag as they were.
         */
        public Builder mergeFrom(GetDevicesRequest other) {
            // Merging the default instance changes nothing, so the method returns early without
            // notifying.
            if (other == GetDevicesRequest.getDefaultInstance()) return this;
            if (!other.getAuthToken().isEmpty()) {
                authToken_ = other.authToken_;
                onChanged();
            }
            if (other.hasSiteId()) {
                mergeSiteId(other.getSiteId());
            }
            if (other.hasLocal()) {
                mergeLocal(other.getLocal());
            }
            // Notifies even when no field actually changed, for example when the other message
            // holds only an empty token.
            onChanged();
            return this;
        }

        /**
         * No required fields exist, so a builder is always ready to build.
         */
        @Override
        public final boolean isInitialized() {
            return true;
        }

        /**
         * Parses a whole message first and then merges it in. If parsing fails partway, the fields
         * read so far are still merged before the exception is rethrown.
         */
        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            GetDevicesRequest parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // unwrapIOException rethrows an underlying I/O error in its original form when
                // there is one.
                parsedMessage = (GetDevicesRequest) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                // Running the merge in finally means a failed parse still leaves the builder
                // holding the partial data.
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Holds a String or a ByteString, as in the message, and converts lazily in the same way.
         */
        private Object authToken_ = "";
        /**
         * <pre>
         * Auth token
         * </pre>
         *
         * <code>string auth_token = 1;</code>
         */
        @Override
        public String getAuthToken() {
            // Decodes cached bytes once and stores the String for later calls.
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
         * <pre>
         * Auth token
         * </pre>
         *
         * <code>string auth_token = 1;</code>
         */
        @Override
        public ByteString
        getAuthTokenBytes() {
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
         * <pre>
         * Auth token
         * </pre>
         *
         * <code>string auth_token = 1;</code>
         */
        public Builder setAuthToken(
                String value) {
            // Null is rejected; use clearAuthToken to return to the empty value.
            if (value == null) {
                throw new NullPointerException();
            }

            authToken_ = value;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * Auth token
         * </pre>
         *
         * <code>string auth_token = 1;</code>
         */
        public Builder clearAuthToken() {

            // Resets to the default instance's token, which is "" and so is left out of the wire
            // output.
            authToken_ = getDefaultInstance().getAuthToken();
            onChanged();
            return this;
        }
        /**
         * <pre>
         * Auth token
         * </pre>
         *
         * <code>string auth_token = 1;</code>
         */
        public Builder setAuthTokenBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Bytes that are not valid UTF-8 are rejected by an exception here, so the field never
            // holds an undecodable value.
            checkByteStringIsUtf8(value);

            authToken_ = value;
            onChanged();
            return this;
        }

        /**
         * Holds the site_id value only while no field builder exists; getSiteIdFieldBuilder moves
         * the value into the builder and nulls this reference.
         */
        private StringValue siteId_ = null;
        /**
         * Created on demand by getSiteIdBuilder. Once it exists, it alone holds the value, and all
         * reads and writes of site_id go through it.
         */
        private SingleFieldBuilderV3<
                StringValue, StringValue.Builder, StringValueOrBuilder> siteIdBuilder_;
        /**
         * <pre>
         * Site Id to retrieve a particular sites devices
         * </pre>
         *
         * <code>.google.protobuf.StringValue site_id = 2;</code>
         */
        @Override
        public boolean hasSiteId() {
            // Either reference being non-null counts as present, since only one of them holds the
            // value at any time.
            return siteIdBuilder_ != null || siteId_ != null;
        }
        /**
         * <pre>
         * Site Id to retrieve a particular sites devices
         * </pre>
         *
         * <code>.google.protobuf.StringValue site_id = 2;</code>
         */
        @Override
        public StringValue getSiteId() {
            // Reads from whichever holder currently owns the value. An absent value yields the
            // default StringValue, never null.
            if (siteIdBuilder_ == null) {
                return siteId_ == null ? StringValue.getDefaultInstance() : siteId_;
            } else {
                return siteIdBuilder_.getMessage();
            }
        }
        /**
         * <pre>
         * Site Id to retrieve a particular sites devices
         * </pre>
         *
         * <code>.google.protobuf.StringValue site_id = 2;</code>
         */
        public Builder setSiteId(StringValue value) {
            // With a live field builder, the value is replaced inside that builder, so builders
            // handed out earlier see the new value.
            if (siteIdBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                siteId_ = value;
                onChanged();
            } else {
                siteIdBuilder_.setMessage(value);
            }

            return this;
        }
        /**
         * <pre>
         * Site Id to retrieve a particular sites devices
         * </pre>
         *
         * <code>.google.protobuf.StringValue site_id = 2;</code>
         */
        public Builder setSiteId(
                StringValue.Builder builderForValue) {
            // The given builder is built immediately, so later edits to it do not reach this
            // field.
            if (siteIdBuilder_ == null) {
                siteId_ = builderForValue.build();
                onChanged();
            } else {
                siteIdBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }
        /**
         * <pre>
         * Site Id to retrieve a particular sites devices
         * </pre>
         *
         * <code>.google.protobuf.StringValue site_id = 2;</code>
         */
        public Builder mergeSiteId(StringValue value) {
            // When a value is already present, the incoming one is merged into it field by field;
            // otherwise it is stored as is. For example, existing "site-a" merged with "site-b"
            // becomes "site-b", while merging an empty StringValue keeps "site-a".
            if (siteIdBuilder_ == null) {
                if (siteId_ != null) {
                    siteId_ =
                            StringValue.newBuilder(siteId_).mergeFrom(value).buildPartial();
                } else {
                    siteId_ = value;
                }
                onChanged();
            } else {
                siteIdBuilder_.mergeFrom(value);
            }

            return this;
        }
        /**
         * <pre>
         * Site Id to retrieve a particular sites devices
         * </pre>
         *
         * <code>.google.protobuf.StringValue site_id = 2;</code>
         */
        public Builder clearSiteId() {
            // After this, hasSiteId is false and build leaves site_id out of the message and out
            // of the wire output.
            if (siteIdBuilder_ == null) {
                siteId_ = null;
                onChanged();
            } else {
                siteId_ = null;
                siteIdBuilder_ = null;
            }

            return this;
        }
        /**
         * <pre>
         * Site Id to retrieve a particular sites devices
         * </pre>
         *
         * <code>.google.protobuf.StringValue site_id = 2;</code>
         */
        public StringValue.Builder getSiteIdBuilder() {

            // Calling this makes site_id present even if nothing is set on the returned builder;
            // it then builds as an empty StringValue.
            onChanged();
            return getSiteIdFieldBuilder().getBuilder();
        }
        /**
         * <pre>
         * Site Id to retrieve a particular sites devices
         * </pre>
         *
         * <code>.google.protobuf.StringValue site_id = 2;</code>
         */
        @Override
        public StringValueOrBuilder getSiteIdOrBuilder() {
            // With a live field builder, the returned view reflects later edits made through that
            // builder.
            if (siteIdBuilder_ != null) {
                return siteIdBuilder_.getMessageOrBuilder();
            } else {
                return siteId_ == null ?
                        StringValue.getDefaultInstance() : siteId_;
            }
        }
        /**
         * <pre>
         * Site Id to retrieve a particular sites devices
         * </pre>
         *
         * <code>.google.protobuf.StringValue site_id = 2;</code>
         */
        private SingleFieldBuilderV3<
                StringValue, StringValue.Builder, StringValueOrBuilder>
        getSiteIdFieldBuilder() {
            // Creates the field builder from the current value or the default, then hands
            // ownership to it by nulling siteId_. That keeps the rule that exactly one holder is
            // set while the field is present.
            if (siteIdBuilder_ == null) {
                siteIdBuilder_ = new SingleFieldBuilderV3<
                        StringValue, StringValue.Builder, StringValueOrBuilder>(
                        getSiteId(),
                        getParentForChildren(),
                        isClean());
                siteId_ = null;
            }
            return siteIdBuilder_;
        }

        /**
         * Holds the local value only while localBuilder_ is null, following the same ownership
         * rule as siteId_ and siteIdBuilder_.
         */
        private BoolValue local_ = null;
        private SingleFieldBuilderV3<
                BoolValue, BoolValue.Builder, BoolValueOrBuilder> localBuilder_;
        /**
         * <pre>
         * Whether to get local devices
         * </pre>
         *
         * <code>.google.protobuf.BoolValue local = 3;</code>
         */
        @Override
        public boolean hasLocal() {
            // Present means a BoolValue was set, even one holding false.
            return localBuilder_ != null || local_ != null;
        }
        /**
         * <pre>
         * Whether to get local devices
         * </pre>
         *
         * <code>.google.protobuf.BoolValue local = 3;</code>
         */
        @Override
        public BoolValue getLocal() {
            if (localBuilder_ == null) {
                return local_ == null ? BoolValue.getDefaultInstance() : local_;
            } else {
                return localBuilder_.getMessage();
            }
        }
        /**
         * <pre>
         * Whether to get local devices
         * </pre>
         *
         * <code>.google.protobuf.BoolValue local = 3;</code>
         */
        public Builder setLocal(BoolValue value) {
            // Null is rejected here; use clearLocal to make the flag absent.
            if (localBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                local_ = value;
                onChanged();
            } else {
                localBuilder_.setMessage(value);
            }

            return this;
        }
        /**
         * <pre>
         * Whether to get local devices
         * </pre>
         *
         * <code>.google.protobuf.BoolValue local = 3;</code>
         */
        public Builder setLocal(
                BoolValue.Builder builderForValue) {
            if (localBuilder_ == null) {
                local_ = builderForValue.build();
                onChanged();
            } else {
                localBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }
        /**
         * <pre>
         * Whether to get local devices
         * </pre>
         *
         * <code>.google.protobuf.BoolValue local = 3;</code>
         */
        public Builder mergeLocal(BoolValue value) {
            // Merges into an existing flag or adopts the new one. Under proto3 merge rules a false
            // value is not copied over, so existing true merged with false stays true.
            if (localBuilder_ == null) {
                if (local_ != null) {
                    local_ =
                            BoolValue.newBuilder(local_).mergeFrom(value).buildPartial();
                } else {
                    local_ = value;
                }
                onChanged();
            } else {
                localBuilder_.mergeFrom(value);
            }

            return this;
        }
        /**
         * <pre>
         * Whether to get local devices
         * </pre>
         *
         * <code>.google.protobuf.BoolValue local = 3;</code>
         */
        public Builder clearLocal() {
            // Dropping localBuilder_ also detaches any builder handed out earlier by
            // getLocalBuilder.
            if (localBuilder_ == null) {
                local_ = null;
                onChanged();
            } else {
                local_ = null;
                localBuilder_ = null;
            }

            return this;
        }
        /**
         * <pre>
         * Whether to get local devices
         * </pre>
         *
         * <code>.google.protobuf.BoolValue local = 3;</code>
         */
        public BoolValue.Builder getLocalBuilder() {

            // Makes local present, defaulting to false, as soon as the builder is requested.
            onChanged();
            return getLocalFieldBuilder().getBuilder();
        }
        /**
         * <pre>
         * Whether to get local devices
         * </pre>
         *
         * <code>.google.protobuf.BoolValue local = 3;</code>
         */
        @Override
        public BoolValueOrBuilder getLocalOrBuilder() {
            if (localBuilder_ != null) {
                return localBuilder_.getMessageOrBuilder();
            } else {
                return local_ == null ?
                        BoolValue.getDefaultInstance() : local_;
            }
        }
        /**
         * <pre>
         * Whether to get local devices
         * </pre>
         *
         * <code>.google.protobuf.BoolValue local = 3;</code>
         */
        private SingleFieldBuilderV3<
                BoolValue, BoolValue.Builder, BoolValueOrBuilder>
        getLocalFieldBuilder() {
            // Seeds the field builder with the current value or the default BoolValue, then nulls
            // local_ so that only the builder holds the value.
            if (localBuilder_ == null) {
                localBuilder_ = new SingleFieldBuilderV3<
                        BoolValue, BoolValue.Builder, BoolValueOrBuilder>(
                        getLocal(),
                        getParentForChildren(),
                        isClean());
                local_ = null;
            }
            return localBuilder_;
        }
        /**
         * Ignores the given set and returns the builder unchanged, so unknown fields are never
         * kept on this type.
         */
        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            return this;
        }

        /**
         * Also ignores its input, matching the parsing constructor, which drops unknown tags.
         */
        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return this;
        }


        // @@protoc_insertion_point(builder_scope:pelcotools.GetDevicesRequest)
    }

    // @@protoc_insertion_point(class_scope:pelcotools.GetDevicesRequest)
    private static final GetDevicesRequest DEFAULT_INSTANCE;
    static {
        // Built with the no-arg constructor: token "", both wrappers absent. newBuilder, toBuilder
        // and mergeFrom compare against this instance by identity.
        DEFAULT_INSTANCE = new GetDevicesRequest();
    }
    public static GetDevicesRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * A single shared parser; each parse builds a fresh message through the stream-reading
     * constructor.
     */
    private static final Parser<GetDevicesRequest>
            PARSER = new AbstractParser<GetDevicesRequest>() {
        @Override
        public GetDevicesRequest parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return new GetDevicesRequest(input, extensionRegistry);
        }
    };

    /**
     * Exposes the same PARSER that the static parseFrom methods use.
     */
    public static Parser<GetDevicesRequest> parser() {
        return PARSER;
    }

    @Override
    public Parser<GetDevicesRequest> getParserForType() {
        return PARSER;
    }

    /**
     * Returns the shared empty instance, the same object getDefaultInstance gives.
     */
    @Override
    public GetDevicesRequest getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
