/*
 * Holds a read-only zone record made of three optional parts, a DirectionalVector, an unsigned
 * minimum trigger angle and a Polygon, and converts it to and from the protobuf wire format. Bytes
 * come in through the static parseFrom methods, which go through PARSER to the stream constructor.
 * Values go out through writeTo and getSerializedSize, which apply the same skip-when-unset rules.
 * The nested Builder collects field values, either as plain messages or through nested builders
 * created on demand, and buildPartial copies them into a new instance. Unknown fields are not
 * kept: the getter reports an empty set, and the builder ignores any attempt to set or merge them.
 */
package com.meldavik.vms.pelcotools.grpc;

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
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

/**
 * Protobuf type {@code pelcotools.WrongWayZone}
 */
public final class WrongWayZone extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:pelcotools.WrongWayZone)
        WrongWayZoneOrBuilder {
private static final long serialVersionUID = 0L;
  // Use WrongWayZone.newBuilder() to construct.
  private WrongWayZone(GeneratedMessageV3.Builder<?> builder) {
    // Used only by buildPartial, which fills the fields after this call returns.
    super(builder);
  }
  /**
   * Serves both DEFAULT_INSTANCE and the start of parsing; the two message fields stay null, so
   * hasDirectionalVector and hasPolygon report false.
   */
  private WrongWayZone() {
    minTriggerAngle_ = 0;
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    // Always returns the empty set whatever was parsed, so a field skipped during parsing is
    // absent when the message is written again.
    return UnknownFieldSet.getDefaultInstance();
  }
  private WrongWayZone(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Starts from the empty state so that any field missing from the input keeps its default.
    this();
    int mutable_bitField0_ = 0;
    try {
      boolean done = false;
      while (!done) {
        // A tag is the field number shifted left three bits, ORed with the wire type; readTag
        // returns 0 at the end of input, which ends the loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // The default branch is written before the numbered cases, but a Java switch matches by
          // value, so its position changes nothing; unrecognised tags are skipped, and an
          // end-group tag makes skipField return false and stops the loop.
          default: {
            if (!input.skipField(tag)) {
              done = true;
            }
            break;
          }
          // 10 is field 1 with wire type 2 (1 << 3 | 2). If the field appears again, the new copy
          // is merged into the earlier one through a builder rather than replacing it.
          case 10: {
            DirectionalVector.Builder subBuilder = null;
            if (directionalVector_ != null) {
              subBuilder = directionalVector_.toBuilder();
            }
            directionalVector_ = input.readMessage(DirectionalVector.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(directionalVector_);
              directionalVector_ = subBuilder.buildPartial();
            }

            break;
          }
          // 16 is field 2 with varint wire type 0 (2 << 3 | 0). A later occurrence overwrites an
          // earlier one, and values above 2147483647 arrive as negative ints because all 32 bits
          // are kept.
          case 16: {

            minTriggerAngle_ = input.readUInt32();
            break;
          }
          // 26 is field 3 with wire type 2 (3 << 3 | 2), merged on repeat in the same way as field
          // 1.
          case 26: {
            Polygon.Builder subBuilder = null;
            if (polygon_ != null) {
              subBuilder = polygon_.toBuilder();
            }
            polygon_ = input.readMessage(Polygon.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(polygon_);
              polygon_ = subBuilder.buildPartial();
            }

            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaching the partly filled instance lets Builder.mergeFrom recover the fields read before
      // the failure.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Any other I/O error is wrapped so that callers see a single exception type that carries
      // the partial message.
      throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike.
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return MeldavikToolsProto.internal_static_pelcotools_WrongWayZone_descriptor;
  }

  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MeldavikToolsProto.internal_static_pelcotools_WrongWayZone_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            WrongWayZone.class, WrongWayZone.Builder.class);
  }

  /**
   * Field numbers match the tags read in the stream constructor, and hashCode mixes them into the
   * hash.
   */
  public static final int DIRECTIONAL_VECTOR_FIELD_NUMBER = 1;
  private DirectionalVector directionalVector_;
  /**
   * <code>optional .pelcotools.DirectionalVector directional_vector = 1;</code>
   */
  public boolean hasDirectionalVector() {
    // Presence is tracked only by null, with no separate bit.
    return directionalVector_ != null;
  }
  /**
   * <code>optional .pelcotools.DirectionalVector directional_vector = 1;</code>
   */
  public DirectionalVector getDirectionalVector() {
    // Never returns null; when the field is unset it gives the shared default instance, so callers
    // must use hasDirectionalVector to tell absent from empty.
    return directionalVector_ == null ? DirectionalVector.getDefaultInstance() : directionalVector_;
  }
  /**
   * <code>optional .pelcotools.DirectionalVector directional_vector = 1;</code>
   */
  public DirectionalVectorOrBuilder getDirectionalVectorOrBuilder() {
    return getDirectionalVector();
  }

  public static final int MIN_TRIGGER_ANGLE_FIELD_NUMBER = 2;
  /**
   * Has no presence flag: 0 stands for unset and is neither written nor merged.
   */
  private int minTriggerAngle_;
  /**
   * <code>optional uint32 min_trigger_angle = 2;</code>
   */
  public int getMinTriggerAngle() {
    return minTriggerAngle_;
  }

  public static final int POLYGON_FIELD_NUMBER = 3;
  private Polygon polygon_;
  /**
   * <code>optional .pelcotools.Polygon polygon = 3;</code>
   */
  public boolean hasPolygon() {
    return polygon_ != null;
  }
  /**
   * <code>optional .pelcotools.Polygon polygon = 3;</code>
   */
  public Polygon getPolygon() {
    return polygon_ == null ? Polygon.getDefaultInstance() : polygon_;
  }
  /**
   * <code>optional .pelcotools.Polygon polygon = 3;</code>
   */
  public PolygonOrBuilder getPolygonOrBuilder() {
    return getPolygon();
  }

  /**
   * -1 means not yet computed. No field is required, so the check always settles on 1.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
      throws java.io.IOException {
    // Fields are written in ascending field-number order; only message fields that are set are
    // written.
    if (directionalVector_ != null) {
      output.writeMessage(1, getDirectionalVector());
    }
    // A zero angle is skipped, so it reads back as the default rather than as an explicit value.
    if (minTriggerAngle_ != 0) {
      output.writeUInt32(2, minTriggerAngle_);
    }
    if (polygon_ != null) {
      output.writeMessage(3, getPolygon());
    }
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize starts at -1. Because the fields cannot change after construction, the first
    // result is cached.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (directionalVector_ != null) {
      size += CodedOutputStream
        .computeMessageSize(1, getDirectionalVector());
    }
    // For an angle of 300 this adds one tag byte plus two varint bytes, which is 3.
    if (minTriggerAngle_ != 0) {
      size += CodedOutputStream
        .computeUInt32Size(2, minTriggerAngle_);
    }
    if (polygon_ != null) {
      size += CodedOutputStream
        .computeMessageSize(3, getPolygon());
    }
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof WrongWayZone)) {
      // Objects of other types fall back to the base comparison.
      return super.equals(obj);
    }
    WrongWayZone other = (WrongWayZone) obj;

    boolean result = true;
    // Both presence and content must agree, so an unset field is not equal to one explicitly set
    // to an empty message.
    result = result && (hasDirectionalVector() == other.hasDirectionalVector());
    if (hasDirectionalVector()) {
      result = result && getDirectionalVector()
          .equals(other.getDirectionalVector());
    }
    // Compared directly, since the angle has no presence and 0 equals unset.
    result = result && (getMinTriggerAngle()
        == other.getMinTriggerAngle());
    result = result && (hasPolygon() == other.hasPolygon());
    if (hasPolygon()) {
      result = result && getPolygon()
          .equals(other.getPolygon());
    }
    return result;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed, so a hash that really comes out as 0 is recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Starts from the descriptor, then mixes in each set message field together with its field
    // number, using fixed multipliers.
    hash = (19 * hash) + getDescriptorForType().hashCode();
    if (hasDirectionalVector()) {
      hash = (37 * hash) + DIRECTIONAL_VECTOR_FIELD_NUMBER;
      hash = (53 * hash) + getDirectionalVector().hashCode();
    }
    // Unlike the message fields, the angle is mixed in even when it is 0.
    hash = (37 * hash) + MIN_TRIGGER_ANGLE_FIELD_NUMBER;
    hash = (53 * hash) + getMinTriggerAngle();
    if (hasPolygon()) {
      hash = (37 * hash) + POLYGON_FIELD_NUMBER;
      hash = (53 * hash) + getPolygon().hashCode();
    }
    // unknownFields is inherited from the base class.
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static WrongWayZone parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    // Every parseFrom overload delegates to PARSER; the byte-array and ByteString forms report
    // only InvalidProtocolBufferException, while the stream forms may also throw a plain
    // IOException.
    return PARSER.parseFrom(data);
  }
  public static WrongWayZone parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static WrongWayZone parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static WrongWayZone parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static WrongWayZone parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static WrongWayZone parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static WrongWayZone parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // The delimited forms first read a varint length prefix, so several messages can follow one
    // another in a single stream.
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static WrongWayZone parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static WrongWayZone parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static WrongWayZone parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // The default instance yields a fresh empty Builder, as toBuilder shows.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(WrongWayZone prototype) {
    // Merging copies only the fields that are set in the prototype.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder with a parent reports its changes upward when it is nested inside another builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code pelcotools.WrongWayZone}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:pelcotools.WrongWayZone)
      WrongWayZoneOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return MeldavikToolsProto.internal_static_pelcotools_WrongWayZone_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return MeldavikToolsProto.internal_static_pelcotools_WrongWayZone_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              WrongWayZone.class, Builder.class);
    }

    // Construct using com.meldavik.vms.pelcotools.grpc.WrongWayZone.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (WrongWayZone.alwaysUseFieldBuilders) {
      }
    }
    @Override
    public Builder clear() {
      // Each message field drops both its plain value and its nested builder, so the has methods
      // report false afterwards.
      super.clear();
      if (directionalVectorBuilder_ == null) {
        directionalVector_ = null;
      } else {
        directionalVector_ = null;
        directionalVectorBuilder_ = null;
      }
      minTriggerAngle_ = 0;

      if (polygonBuilder_ == null) {
        polygon_ = null;
      } else {
        polygon_ = null;
        polygonBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return MeldavikToolsProto.internal_static_pelcotools_WrongWayZone_descriptor;
    }

    @Override
    public WrongWayZone getDefaultInstanceForType() {
      return WrongWayZone.getDefaultInstance();
    }

    @Override
    public WrongWayZone build() {
      // isInitialized always returns true here, so build never throws and returns the same result
      // as buildPartial.
      WrongWayZone result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public WrongWayZone buildPartial() {
      // Each message field is taken from its nested builder if one exists and from the plain field
      // otherwise; onBuilt then marks this builder as clean.
      WrongWayZone result = new WrongWayZone(this);
      if (directionalVectorBuilder_ == null) {
        result.directionalVector_ = directionalVector_;
      } else {
        result.directionalVector_ = directionalVectorBuilder_.build();
      }
      result.minTriggerAngle_ = minTriggerAngle_;
      if (polygonBuilder_ == null) {
        result.polygon_ = polygon_;
      } else {
        result.polygon_ = polygonBuilder_.build();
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
      // Messages of other types are merged field by field through the descriptor in the base
      // class.
      if (other instanceof WrongWayZone) {
        return mergeFrom((WrongWayZone)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(WrongWayZone other) {
      // Merging the default instance changes nothing, so it returns at once without calling
      // onChanged.
      if (other == WrongWayZone.getDefaultInstance()) return this;
      if (other.hasDirectionalVector()) {
        mergeDirectionalVector(other.getDirectionalVector());
      }
      // A zero angle in other never overrides this one: with 30 here and 0 in other, the value
      // stays 30.
      if (other.getMinTriggerAngle() != 0) {
        setMinTriggerAngle(other.getMinTriggerAngle());
      }
      if (other.hasPolygon()) {
        mergePolygon(other.getPolygon());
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
        throws java.io.IOException {
      WrongWayZone parsedMessage = null;
      try {
        // Parses a whole message first, then merges it into this builder.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // The fields read before the error are still merged in the finally block before the
        // exception propagates.
        parsedMessage = (WrongWayZone) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }

    /**
     * At most one of this field and directionalVectorBuilder_ holds the value; creating the nested
     * builder moves the value into it and sets this field to null.
     */
    private DirectionalVector directionalVector_ = null;
    private SingleFieldBuilderV3<
        DirectionalVector, DirectionalVector.Builder, DirectionalVectorOrBuilder> directionalVectorBuilder_;
    /**
     * <code>optional .pelcotools.DirectionalVector directional_vector = 1;</code>
     */
    public boolean hasDirectionalVector() {
      // Reports true once a nested builder exists, even if nothing has been set through it.
      return directionalVectorBuilder_ != null || directionalVector_ != null;
    }
    /**
     * <code>optional .pelcotools.DirectionalVector directional_vector = 1;</code>
     */
    public DirectionalVector getDirectionalVector() {
      if (directionalVectorBuilder_ == null) {
        return directionalVector_ == null ? DirectionalVector.getDefaultInstance() : directionalVector_;
      } else {
        return directionalVectorBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .pelcotools.DirectionalVector directional_vector = 1;</code>
     */
    public Builder setDirectionalVector(DirectionalVector value) {
      // The null check applies only on the plain path; on the nested-builder path the value goes
      // to setMessage.
      if (directionalVectorBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        directionalVector_ = value;
        onChanged();
      } else {
        directionalVectorBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <code>optional .pelcotools.DirectionalVector directional_vector = 1;</code>
     */
    public Builder setDirectionalVector(
        DirectionalVector.Builder builderForValue) {
      if (directionalVectorBuilder_ == null) {
        // The given builder is built at once, so later edits to it do not reach this field.
        directionalVector_ = builderForValue.build();
        onChanged();
      } else {
        directionalVectorBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>optional .pelcotools.DirectionalVector directional_vector = 1;</code>
     */
    public Builder mergeDirectionalVector(DirectionalVector value) {
      if (directionalVectorBuilder_ == null) {
        if (directionalVector_ != null) {
          // Merges the stored value with the new one through a temporary builder; buildPartial is
          // used, so no initialization check is made.
          directionalVector_ =
            DirectionalVector.newBuilder(directionalVector_).mergeFrom(value).buildPartial();
        } else {
          // With nothing stored yet, the value is kept as given without copying.
          directionalVector_ = value;
        }
        onChanged();
      } else {
        directionalVectorBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <code>optional .pelcotools.DirectionalVector directional_vector = 1;</code>
     */
    public Builder clearDirectionalVector() {
      if (directionalVectorBuilder_ == null) {
        directionalVector_ = null;
        onChanged();
      } else {
        directionalVector_ = null;
        // Dropping the nested builder returns the field to plain mode.
        directionalVectorBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>optional .pelcotools.DirectionalVector directional_vector = 1;</code>
     */
    public DirectionalVector.Builder getDirectionalVectorBuilder() {
      
      // Switches the field to nested-builder mode, so hasDirectionalVector reports true from here
      // on, even if the caller sets nothing.
      onChanged();
      return getDirectionalVectorFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .pelcotools.DirectionalVector directional_vector = 1;</code>
     */
    public DirectionalVectorOrBuilder getDirectionalVectorOrBuilder() {
      if (directionalVectorBuilder_ != null) {
        return directionalVectorBuilder_.getMessageOrBuilder();
      } else {
        return directionalVector_ == null ?
            DirectionalVector.getDefaultInstance() : directionalVector_;
      }
    }
    /**
     * <code>optional .pelcotools.DirectionalVector directional_vector = 1;</code>
     */
    private SingleFieldBuilderV3<
        DirectionalVector, DirectionalVector.Builder, DirectionalVectorOrBuilder>
        getDirectionalVectorFieldBuilder() {
      if (directionalVectorBuilder_ == null) {
        // Seeded with the current value, or the default instance when unset, and linked to this
        // builder as its parent.
        directionalVectorBuilder_ = new SingleFieldBuilderV3<
            DirectionalVector, DirectionalVector.Builder, DirectionalVectorOrBuilder>(
                getDirectionalVector(),
                getParentForChildren(),
                isClean());
        // Clears the plain copy to keep the rule that only one of the two holds the value.
        directionalVector_ = null;
      }
      return directionalVectorBuilder_;
    }

    /**
     * Follows the same rule as the message field: 0 means unset.
     */
    private int minTriggerAngle_ ;
    /**
     * <code>optional uint32 min_trigger_angle = 2;</code>
     */
    public int getMinTriggerAngle() {
      return minTriggerAngle_;
    }
    /**
     * <code>optional uint32 min_trigger_angle = 2;</code>
     */
    public Builder setMinTriggerAngle(int value) {
      
      // No range check is made; negative ints are written as the upper half of the uint32 range.
      minTriggerAngle_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional uint32 min_trigger_angle = 2;</code>
     */
    public Builder clearMinTriggerAngle() {
      
      minTriggerAngle_ = 0;
      onChanged();
      return this;
    }

    /**
     * Follows the same rule as the vector field: at most one of polygon_ and polygonBuilder_ holds
     * the value.
     */
    private Polygon polygon_ = null;
    private SingleFieldBuilderV3<
        Polygon, Polygon.Builder, PolygonOrBuilder> polygonBuilder_;
    /**
     * <code>optional .pelcotools.Polygon polygon = 3;</code>
     */
    public boolean hasPolygon() {
      // True as soon as a nested builder exists, even one left empty.
      return polygonBuilder_ != null || polygon_ != null;
    }
    /**
     * <code>optional .pelcotools.Polygon polygon = 3;</code>
     */
    public Polygon getPolygon() {
      if (polygonBuilder_ == null) {
        return polygon_ == null ? Polygon.getDefaultInstance() : polygon_;
      } else {
        return polygonBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .pelcotools.Polygon polygon = 3;</code>
     */
    public Builder setPolygon(Polygon value) {
      // As with the vector field, null is rejected only on the plain path.
      if (polygonBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        polygon_ = value;
        onChanged();
      } else {
        polygonBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <code>optional .pelcotools.Polygon polygon = 3;</code>
     */
    public Builder setPolygon(
        Polygon.Builder builderForValue) {
      if (polygonBuilder_ == null) {
        // Builds the given builder immediately, so later changes to it are not seen here.
        polygon_ = builderForValue.build();
        onChanged();
      } else {
        polygonBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>optional .pelcotools.Polygon polygon = 3;</code>
     */
    public Builder mergePolygon(Polygon value) {
      if (polygonBuilder_ == null) {
        if (polygon_ != null) {
          // Combines the stored polygon with the new one through a temporary builder, and with
          // buildPartial no initialization check is made.
          polygon_ =
            Polygon.newBuilder(polygon_).mergeFrom(value).buildPartial();
        } else {
          polygon_ = value;
        }
        onChanged();
      } else {
        polygonBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <code>optional .pelcotools.Polygon polygon = 3;</code>
     */
    public Builder clearPolygon() {
      if (polygonBuilder_ == null) {
        polygon_ = null;
        onChanged();
      } else {
        polygon_ = null;
        polygonBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>optional .pelcotools.Polygon polygon = 3;</code>
     */
    public Polygon.Builder getPolygonBuilder() {
      
      // Calling this moves the field into nested-builder mode until clearPolygon is called.
      onChanged();
      return getPolygonFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .pelcotools.Polygon polygon = 3;</code>
     */
    public PolygonOrBuilder getPolygonOrBuilder() {
      if (polygonBuilder_ != null) {
        return polygonBuilder_.getMessageOrBuilder();
      } else {
        return polygon_ == null ?
            Polygon.getDefaultInstance() : polygon_;
      }
    }
    /**
     * <code>optional .pelcotools.Polygon polygon = 3;</code>
     */
    private SingleFieldBuilderV3<
        Polygon, Polygon.Builder, PolygonOrBuilder>
        getPolygonFieldBuilder() {
      if (polygonBuilder_ == null) {
        // Starts from the current polygon, or the default instance, with this builder as parent.
        polygonBuilder_ = new SingleFieldBuilderV3<
            Polygon, Polygon.Builder, PolygonOrBuilder>(
                getPolygon(),
                getParentForChildren(),
                isClean());
        polygon_ = null;
      }
      return polygonBuilder_;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // The argument is ignored, so a builder never holds unknown fields.
      return this;
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Also ignored, which is why merged or parsed unknown fields are lost.
      return this;
    }


    // @@protoc_insertion_point(builder_scope:pelcotools.WrongWayZone)
  }

  // @@protoc_insertion_point(class_scope:pelcotools.WrongWayZone)
  private static final WrongWayZone DEFAULT_INSTANCE;
  static {
    // Built with the no-argument constructor: both messages are unset and the angle is 0.
    DEFAULT_INSTANCE = new WrongWayZone();
  }

  public static WrongWayZone getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<WrongWayZone>
      PARSER = new AbstractParser<WrongWayZone>() {
    @Override
    public WrongWayZone parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each call reads into a new instance through the stream constructor.
      return new WrongWayZone(input, extensionRegistry);
    }
  };

  public static Parser<WrongWayZone> parser() {
    return PARSER;
  }

  @Override
  public Parser<WrongWayZone> getParserForType() {
    return PARSER;
  }

  @Override
  public WrongWayZone getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
