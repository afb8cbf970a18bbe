/*
 * Holds an immutable protocol-buffers message whose only field is a repeated list of ObjectInZone
 * entries under field number 1, with a Builder to assemble it and PARSER to read it from the wire.
 * Reading goes from PARSER to the stream constructor, which collects each tag-10 entry into a list
 * and then freezes it; writeTo and getSerializedSize walk that same list in order. The Builder
 * keeps entries either in a plain copy-on-write list guarded by bit 0 of bitField0_ or, once
 * nested builders are asked for, in a RepeatedFieldBuilderV3. Unknown fields are read past and not
 * kept.
 */
package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf type {@code pelcotools.AnalyticRulesConfiguration}
 */
public  final class AnalyticRulesConfiguration extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:pelcotools.AnalyticRulesConfiguration)
        AnalyticRulesConfigurationOrBuilder {
private static final long serialVersionUID = 0L;
    // Use AnalyticRulesConfiguration.newBuilder() to construct.
    private AnalyticRulesConfiguration(GeneratedMessageV3.Builder<?> builder) {
        // The builder's buildPartial assigns detectionZones_ after this returns, so the field is
        // left unset here.
        super((GeneratedMessageV3.Builder) builder);
    }

    /**
     * Starts from the shared empty immutable list; DEFAULT_INSTANCE is made this way, and parsing
     * begins here too.
     */
    private AnalyticRulesConfiguration() {
        detectionZones_ = Collections.emptyList();
    }

    /**
     * Returns the empty set whatever was parsed, because the stream constructor skips unknown
     * fields instead of storing them.
     */
    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        return UnknownFieldSet.getDefaultInstance();
    }

    /**
     * Reads tags until tag 0 marks the end of input or skipField reports an end-group tag, filling
     * detectionZones_ along the way.
     */
    private AnalyticRulesConfiguration(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // Bit 0 records whether detectionZones_ has been replaced by a private ArrayList; until
        // the first entry arrives it stays the shared empty list.
        int mutable_bitField0_ = 0;
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                switch (tag) {
                    // Tag 0 means the input is exhausted.
                    case 0:
                        done = true;
                        break;
                    default: {
                        // Any other field number or wire type is skipped and discarded; skipField
                        // returns false for an end-group tag, which also ends this message.
                        if (!input.skipField(tag)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag 10 is field 1 with the length-delimited wire type, (1 << 3) | 2; each
                    // occurrence appends one ObjectInZone, so three such tags give a three-entry
                    // list in wire order.
                    case 10: {
                        if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                            detectionZones_ = new ArrayList<ObjectInZone>();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        detectionZones_.add(
                                input.readMessage(ObjectInZone.parser(), extensionRegistry));
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message so callers such as Builder.mergeFrom can still
            // merge whatever was read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // A plain IOException is wrapped the same way, keeping the partial message reachable.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and failure alike, so the list the getters expose is read-only
            // whenever a private one was allocated; with no entries it is still the immutable
            // empty list.
            if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                detectionZones_ = Collections.unmodifiableList(detectionZones_);
            }
            makeExtensionsImmutable();
        }
    }
    public static final Descriptors.Descriptor
    getDescriptor() {
        return MeldavikToolsProto.internal_static_pelcotools_AnalyticRulesConfiguration_descriptor;
    }

    /**
     * Binds reflective field access to this class and its Builder; ensureFieldAccessorsInitialized
     * completes the table on first use.
     */
    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        return MeldavikToolsProto.internal_static_pelcotools_AnalyticRulesConfiguration_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        AnalyticRulesConfiguration.class, AnalyticRulesConfiguration.Builder.class);
    }

    /**
     * Wire field number of detectionZones; it is also mixed into hashCode.
     */
    public static final int DETECTION_ZONES_FIELD_NUMBER = 1;
    /**
     * Never null once constructed and read-only in parsed and default messages; Builder.mergeFrom
     * may adopt this same list, so it must not be changed in place.
     */
    private List<ObjectInZone> detectionZones_;
    /**
     * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
     */
    @Override
    public List<ObjectInZone> getDetectionZonesList() {
        // Returns the stored list itself, not a copy.
        return detectionZones_;
    }
    /**
     * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
     */
    @Override
    public List<? extends ObjectInZoneOrBuilder>
    getDetectionZonesOrBuilderList() {
        // The same list serves as the OrBuilder view, since each ObjectInZone is also an
        // ObjectInZoneOrBuilder.
        return detectionZones_;
    }
    /**
     * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
     */
    @Override
    public int getDetectionZonesCount() {
        return detectionZones_.size();
    }
    /**
     * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
     */
    @Override
    public ObjectInZone getDetectionZones(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to count minus 1.
        return detectionZones_.get(index);
    }
    /**
     * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
     */
    @Override
    public ObjectInZoneOrBuilder getDetectionZonesOrBuilder(
            int index) {
        return detectionZones_.get(index);
    }

    /**
     * -1 means not yet computed, 1 means true, 0 means false.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        // With no required fields the check ends true, and that answer is cached after the first
        // call.
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Writes each entry as field 1 in list order; an empty list writes nothing, so the default
     * message serializes to zero bytes.
     */
    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        for (int i = 0; i < detectionZones_.size(); i++) {
            output.writeMessage(1, detectionZones_.get(i));
        }
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize comes from the base class with -1 meaning not computed; caching holds
        // because the list does not change after construction.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        for (int i = 0; i < detectionZones_.size(); i++) {
            // Each entry costs its tag, a length varint and its own body; an entry whose body is 5
            // bytes adds 1 + 1 + 5 = 7.
            size += CodedOutputStream
                    .computeMessageSize(1, detectionZones_.get(i));
        }
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Objects of any other type fall back to the base comparison.
        if (!(obj instanceof AnalyticRulesConfiguration)) {
            return super.equals(obj);
        }
        AnalyticRulesConfiguration other = (AnalyticRulesConfiguration) obj;

        boolean result = true;
        // Equality rests only on list equality, so order matters: the same zones in another order
        // compare unequal.
        result = result && getDetectionZonesList()
                .equals(other.getDetectionZonesList());
        return result;
    }

    @Override
    public int hashCode() {
        // 0 doubles as not computed, so a hash that happens to be 0 is recomputed on each call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        hash = (19 * hash) + getDescriptorForType().hashCode();
        // An empty list adds nothing beyond the descriptor and unknown-field terms, matching the
        // default instance.
        if (getDetectionZonesCount() > 0) {
            hash = (37 * hash) + DETECTION_ZONES_FIELD_NUMBER;
            hash = (53 * hash) + getDetectionZonesList().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Each parseFrom overload hands the bytes to PARSER, which runs the stream constructor;
     * malformed input raises InvalidProtocolBufferException.
     */
    public static AnalyticRulesConfiguration parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static AnalyticRulesConfiguration parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AnalyticRulesConfiguration parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static AnalyticRulesConfiguration parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Stream forms go through parseWithIOException so a plain IOException from the stream reaches
     * the caller unwrapped.
     */
    public static AnalyticRulesConfiguration parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static AnalyticRulesConfiguration parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix first and parses exactly that many bytes, so several messages
     * can sit back to back on one stream.
     */
    public static AnalyticRulesConfiguration parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }
    public static AnalyticRulesConfiguration parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static AnalyticRulesConfiguration parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static AnalyticRulesConfiguration parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
        // DEFAULT_INSTANCE.toBuilder yields a fresh empty Builder.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(AnalyticRulesConfiguration prototype) {
        // Copies the prototype's entries into a new builder; the prototype's list is shared until
        // the builder first edits it.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // The default instance has nothing to merge, so the merge step is skipped for it.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // Used when this message is a field of a parent builder, so edits here can notify that
        // parent.
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * Protobuf type {@code pelcotools.AnalyticRulesConfiguration}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:pelcotools.AnalyticRulesConfiguration)
            AnalyticRulesConfigurationOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            return MeldavikToolsProto.internal_static_pelcotools_AnalyticRulesConfiguration_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return MeldavikToolsProto.internal_static_pelcotools_AnalyticRulesConfiguration_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            AnalyticRulesConfiguration.class, AnalyticRulesConfiguration.Builder.class);
        }

        // Construct using com.meldavik.vms.pelcotools.grpc.AnalyticRulesConfiguration.newBuilder()
        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            // When the library flag alwaysUseFieldBuilders is set, the field builder is created at
            // once instead of on first demand.
            if (GeneratedMessageV3
                    .alwaysUseFieldBuilders) {
                getDetectionZonesFieldBuilder();
            }
        }
        @Override
        public Builder clear() {
            super.clear();
            // Resets to the shared empty list and clears bit 0 so the next edit copies first; a
            // live field builder is cleared in place instead.
            if (detectionZonesBuilder_ == null) {
                detectionZones_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
            } else {
                detectionZonesBuilder_.clear();
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return MeldavikToolsProto.internal_static_pelcotools_AnalyticRulesConfiguration_descriptor;
        }

        @Override
        public AnalyticRulesConfiguration getDefaultInstanceForType() {
            return AnalyticRulesConfiguration.getDefaultInstance();
        }

        @Override
        public AnalyticRulesConfiguration build() {
            AnalyticRulesConfiguration result = buildPartial();
            // isInitialized always comes back true for this type, so build does not throw here.
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public AnalyticRulesConfiguration buildPartial() {
            AnalyticRulesConfiguration result =
                    new AnalyticRulesConfiguration(this);
            int from_bitField0_ = bitField0_;
            if (detectionZonesBuilder_ == null) {
                // Freezes the private list and clears bit 0 while handing it to the message, so a
                // later edit on this builder copies it rather than changing the built message.
                if (((bitField0_ & 0x00000001) == 0x00000001)) {
                    detectionZones_ = Collections
                            .unmodifiableList(detectionZones_);
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.detectionZones_ = detectionZones_;
            } else {
                // The field builder supplies its own built list.
                result.detectionZones_ = detectionZonesBuilder_.build();
            }
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            return (Builder) super.clone();
        }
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
        @Override
        public Builder mergeFrom(Message other) {
            // Messages of this exact type take the typed merge below; others go through the
            // reflective base merge.
            if (other instanceof AnalyticRulesConfiguration) {
                return mergeFrom((AnalyticRulesConfiguration)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(AnalyticRulesConfiguration other) {
            // Merging the default instance is a no-op.
            if (other == AnalyticRulesConfiguration.getDefaultInstance())
                return this;
            if (detectionZonesBuilder_ == null) {
                // If this builder has no entries it adopts the other message's read-only list
                // without copying, clearing bit 0 so a later edit copies; otherwise it copies and
                // appends. Two existing plus three incoming gives five, this builder's first, with
                // duplicates kept.
                if (!other.detectionZones_.isEmpty()) {
                    if (detectionZones_.isEmpty()) {
                        detectionZones_ = other.detectionZones_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        ensureDetectionZonesIsMutable();
                        detectionZones_.addAll(other.detectionZones_);
                    }
                    onChanged();
                }
            } else {
                if (!other.detectionZones_.isEmpty()) {
                    // An empty field builder is dropped and the other list adopted as on the plain
                    // path; it is recreated only if the library flag demands it.
                    if (detectionZonesBuilder_.isEmpty()) {
                        detectionZonesBuilder_.dispose();
                        detectionZonesBuilder_ = null;
                        detectionZones_ = other.detectionZones_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                        detectionZonesBuilder_ =
                                GeneratedMessageV3.alwaysUseFieldBuilders ?
                                        getDetectionZonesFieldBuilder() : null;
                    } else {
                        detectionZonesBuilder_.addAllMessages(other.detectionZones_);
                    }
                }
            }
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
                throws IOException {
            AnalyticRulesConfiguration parsedMessage = null;
            try {
                // Parses into a separate message first; on failure the unfinished part is still
                // merged in the finally block before the exception propagates, so entries read
                // before the error stay in this builder.
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (AnalyticRulesConfiguration) e.getUnfinishedMessage();
                // unwrapIOException rethrows the underlying IOException when the failure came from
                // the stream rather than from bad data.
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }
        /**
         * Bit 0 set means detectionZones_ is a private ArrayList this builder may change; clear
         * means it may be shared and read-only.
         */
        private int bitField0_;

        /**
         * Null while detectionZonesBuilder_ is live; exactly one of the two holds the entries at
         * any time.
         */
        private List<ObjectInZone> detectionZones_ =
                Collections.emptyList();
        /**
         * Copy-on-write: the first edit after adopting a shared list copies it, so the message it
         * came from never changes.
         */
        private void ensureDetectionZonesIsMutable() {
            if (!((bitField0_ & 0x00000001) == 0x00000001)) {
                detectionZones_ = new ArrayList<ObjectInZone>(detectionZones_);
                bitField0_ |= 0x00000001;
            }
        }

        /**
         * Once created it owns the entries for the rest of the builder's life, except when
         * mergeFrom drops an empty one.
         */
        private RepeatedFieldBuilderV3<
                ObjectInZone, ObjectInZone.Builder, ObjectInZoneOrBuilder> detectionZonesBuilder_;

        /**
         * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
         */
        public List<ObjectInZone> getDetectionZonesList() {
            if (detectionZonesBuilder_ == null) {
                // Wrapped read-only so callers cannot edit the list behind the copy-on-write bit.
                return Collections.unmodifiableList(detectionZones_);
            } else {
                return detectionZonesBuilder_.getMessageList();
            }
        }
        /**
         * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
         */
        public int getDetectionZonesCount() {
            if (detectionZonesBuilder_ == null) {
                return detectionZones_.size();
            } else {
                return detectionZonesBuilder_.getCount();
            }
        }
        /**
         * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
         */
        public ObjectInZone getDetectionZones(int index) {
            if (detectionZonesBuilder_ == null) {
                return detectionZones_.get(index);
            } else {
                return detectionZonesBuilder_.getMessage(index);
            }
        }
        /**
         * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
         */
        public Builder setDetectionZones(
                int index, ObjectInZone value) {
            if (detectionZonesBuilder_ == null) {
                // Null is rejected before the list is touched; the index must lie within the
                // current size.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureDetectionZonesIsMutable();
                detectionZones_.set(index, value);
                onChanged();
            } else {
                detectionZonesBuilder_.setMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
         */
        public Builder setDetectionZones(
                int index, ObjectInZone.Builder builderForValue) {
            if (detectionZonesBuilder_ == null) {
                ensureDetectionZonesIsMutable();
                // The passed builder is built now, so later edits to it do not reach this field.
                detectionZones_.set(index, builderForValue.build());
                onChanged();
            } else {
                detectionZonesBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
         */
        public Builder addDetectionZones(ObjectInZone value) {
            if (detectionZonesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureDetectionZonesIsMutable();
                detectionZones_.add(value);
                onChanged();
            } else {
                detectionZonesBuilder_.addMessage(value);
            }
            return this;
        }
        /**
         * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
         */
        public Builder addDetectionZones(
                int index, ObjectInZone value) {
            if (detectionZonesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureDetectionZonesIsMutable();
                // Inserts at index, shifting later entries up; index may range from 0 to the
                // current size.
                detectionZones_.add(index, value);
                onChanged();
            } else {
                detectionZonesBuilder_.addMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
         */
        public Builder addDetectionZones(
                ObjectInZone.Builder builderForValue) {
            if (detectionZonesBuilder_ == null) {
                ensureDetectionZonesIsMutable();
                detectionZones_.add(builderForValue.build());
                onChanged();
            } else {
                detectionZonesBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
         */
        public Builder addDetectionZones(
                int index, ObjectInZone.Builder builderForValue) {
            if (detectionZonesBuilder_ == null) {
                ensureDetectionZonesIsMutable();
                detectionZones_.add(index, builderForValue.build());
                onChanged();
            } else {
                detectionZonesBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
         */
        public Builder addAllDetectionZones(
                Iterable<? extends ObjectInZone> values) {
            if (detectionZonesBuilder_ == null) {
                ensureDetectionZonesIsMutable();
                // Appends the values in iteration order after ensuring a private list.
                AbstractMessageLite.Builder.addAll(
                        values, detectionZones_);
                onChanged();
            } else {
                detectionZonesBuilder_.addAllMessages(values);
            }
            return this;
        }
        /**
         * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
         */
        public Builder clearDetectionZones() {
            if (detectionZonesBuilder_ == null) {
                // Same reset as clear, and it notifies the parent through onChanged.
                detectionZones_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
            } else {
                detectionZonesBuilder_.clear();
            }
            return this;
        }
        /**
         * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
         */
        public Builder removeDetectionZones(int index) {
            if (detectionZonesBuilder_ == null) {
                ensureDetectionZonesIsMutable();
                // Removes the entry and shifts later ones down by one.
                detectionZones_.remove(index);
                onChanged();
            } else {
                detectionZonesBuilder_.remove(index);
            }
            return this;
        }
        /**
         * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
         */
        public ObjectInZone.Builder getDetectionZonesBuilder(
                int index) {
            // Moves storage to the field builder for good, then returns a live builder for the
            // entry whose edits show up in this builder's list.
            return getDetectionZonesFieldBuilder().getBuilder(index);
        }
        /**
         * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
         */
        public ObjectInZoneOrBuilder getDetectionZonesOrBuilder(
                int index) {
            if (detectionZonesBuilder_ == null) {
                // Both paths return the entry at index, from the plain list or from the field
                // builder.
                return detectionZones_.get(index);  } else {
                return detectionZonesBuilder_.getMessageOrBuilder(index);
            }
        }
        /**
         * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
         */
        public List<? extends ObjectInZoneOrBuilder>
        getDetectionZonesOrBuilderList() {
            if (detectionZonesBuilder_ != null) {
                return detectionZonesBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(detectionZones_);
            }
        }
        /**
         * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
         */
        public ObjectInZone.Builder addDetectionZonesBuilder() {
            // Appends a default ObjectInZone and returns its builder for filling in.
            return getDetectionZonesFieldBuilder().addBuilder(
                    ObjectInZone.getDefaultInstance());
        }
        /**
         * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
         */
        public ObjectInZone.Builder addDetectionZonesBuilder(
                int index) {
            return getDetectionZonesFieldBuilder().addBuilder(
                    index, ObjectInZone.getDefaultInstance());
        }
        /**
         * <code>repeated .pelcotools.ObjectInZone detectionZones = 1;</code>
         */
        public List<ObjectInZone.Builder>
        getDetectionZonesBuilderList() {
            // Returns builders for all entries, moving storage to the field builder first.
            return getDetectionZonesFieldBuilder().getBuilderList();
        }
        private RepeatedFieldBuilderV3<
                ObjectInZone, ObjectInZone.Builder, ObjectInZoneOrBuilder>
        getDetectionZonesFieldBuilder() {
            // Moves the list into a new RepeatedFieldBuilderV3, passing bit 0 so it knows whether
            // the list is private or must be copied before editing, then nulls detectionZones_ so
            // only the field builder holds entries.
            if (detectionZonesBuilder_ == null) {
                detectionZonesBuilder_ = new RepeatedFieldBuilderV3<
                        ObjectInZone, ObjectInZone.Builder, ObjectInZoneOrBuilder>(
                        detectionZones_,
                        ((bitField0_ & 0x00000001) == 0x00000001),
                        getParentForChildren(),
                        isClean());
                detectionZones_ = null;
            }
            return detectionZonesBuilder_;
        }
        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Unknown fields passed in are ignored and the builder is returned unchanged.
            return this;
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Merged unknown fields are likewise dropped.
            return this;
        }
    }

    // @@protoc_insertion_point(class_scope:pelcotools.AnalyticRulesConfiguration)
    private static final AnalyticRulesConfiguration DEFAULT_INSTANCE;
    static {
        // Made with the no-argument constructor, so its list is empty; toBuilder and
        // Builder.mergeFrom compare against this exact object.
        DEFAULT_INSTANCE = new AnalyticRulesConfiguration();
    }

    public static AnalyticRulesConfiguration getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final Parser<AnalyticRulesConfiguration>
            PARSER = new AbstractParser<AnalyticRulesConfiguration>() {
        @Override
        public AnalyticRulesConfiguration parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Each parse creates a new message through the stream constructor.
            return new AnalyticRulesConfiguration(input, extensionRegistry);
        }
    };

    public static Parser<AnalyticRulesConfiguration> parser() {
        return PARSER;
    }

    @Override
    public Parser<AnalyticRulesConfiguration> getParserForType() {
        // Returns the same shared PARSER as parser().
        return PARSER;
    }

    @Override
    public AnalyticRulesConfiguration getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
