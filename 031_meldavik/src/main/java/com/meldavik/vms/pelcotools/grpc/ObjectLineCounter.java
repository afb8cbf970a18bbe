/*
 * A protocol buffer message with five fields: a detection line, an event trigger, a counter-type
 * enum kept as its raw int, and right and left string labels, plus a nested mutable Builder. Bytes
 * come in through the static parseFrom overloads, which hand off to PARSER, and PARSER runs the
 * private stream constructor that reads the input tag by tag. Output goes through writeTo and
 * getSerializedSize, which apply the same skip-if-default conditions. The Builder collects values
 * through setters and merges, and buildPartial copies them into a new message. The two string
 * fields hold either a String or a ByteString and convert lazily, caching the converted form in
 * the same field.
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

import java.io.IOException;
import java.io.InputStream;

/**
 * Protobuf type {@code pelcotools.ObjectLineCounter}
 */
public  final class ObjectLineCounter extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:pelcotools.ObjectLineCounter)
    ObjectLineCounterOrBuilder {
private static final long serialVersionUID = 0L;
  // Use ObjectLineCounter.newBuilder() to construct.
  private ObjectLineCounter(GeneratedMessageV3.Builder<?> builder) {
    // Only buildPartial calls this constructor, and it assigns every field right afterwards, so no
    // field is set here.
    super(builder);
  }
  /**
   * Sets scalar defaults: enum number 0 and empty labels; the two message fields stay null, which
   * means absent. DEFAULT_INSTANCE and the parsing constructor both start from this state.
   */
  private ObjectLineCounter() {
    lineCounterType_ = 0;
    rightLabel_ = "";
    leftLabel_ = "";
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    // Always returns the empty set, because the parsing constructor skips unrecognized tags
    // instead of keeping them.
    return UnknownFieldSet.getDefaultInstance();
  }
  private ObjectLineCounter(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Starts from the defaults so that any field missing from the input keeps its default value.
    this();
    int mutable_bitField0_ = 0;
    try {
      boolean done = false;
      while (!done) {
        // A tag is the field number shifted left by 3, ORed with the wire type: 10 = 1<<3|2 and 18
        // = 2<<3|2 are length-delimited fields 1 and 2, 24 = 3<<3|0 is varint field 3, and 34 and
        // 42 are strings 4 and 5; tag 0 means the input has ended.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            continue;
          default: {
            // Unrecognized fields are read past and dropped; skipField returns false on an
            // end-group tag, and that also stops the loop.
            if (!input.skipField(tag)) {
              done = true;
            }
            continue;
          }
          case 10: {
            Line.Builder subBuilder = null;
            // If field 1 already appeared earlier in the same input, the new occurrence is merged
            // into the earlier one instead of replacing it, which is how protobuf treats repeats
            // of a singular message field.
            if (detectionLine_ != null) {
              subBuilder = detectionLine_.toBuilder();
            }
            detectionLine_ = input.readMessage(Line.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(detectionLine_);
              detectionLine_ = subBuilder.buildPartial();
            }

            continue;
          }
          case 18: {
            EventTrigger.Builder subBuilder = null;
            // Same merge-on-repeat handling as the detection line, for field 2.
            if (eventTrigger_ != null) {
              subBuilder = eventTrigger_.toBuilder();
            }
            eventTrigger_ = input.readMessage(EventTrigger.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(eventTrigger_);
              eventTrigger_ = subBuilder.buildPartial();
            }

            continue;
          }
          case 24: {
            // The number is stored without checking it against the enum, so an unknown value
            // survives parsing and later shows up as UNRECOGNIZED from getLineCounterType.
            int rawValue = input.readEnum();

            lineCounterType_ = rawValue;
            continue;
          }
          case 34: {
            // Throws InvalidProtocolBufferException on bytes that are not valid UTF-8; if the
            // field repeats, the last value wins.
            String s = input.readStringRequireUtf8();

            rightLabel_ = s;
            continue;
          }
          case 42: {
            String s = input.readStringRequireUtf8();

            leftLabel_ = s;
            continue;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled message so a caller such as Builder.mergeFrom can still recover
      // the fields read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Any other I/O failure is wrapped in the protobuf exception type, with the same partial
      // message attached.
      throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    } finally {
      // Runs on both success and failure, because it sits in the finally block.
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return com.meldavik.vms.pelcotools.grpc.MeldavikToolsProto.internal_static_pelcotools_ObjectLineCounter_descriptor;
  }

  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table drives the reflection-based operations of the base class;
    // ensureFieldAccessorsInitialized binds it to this class and its Builder.
    return com.meldavik.vms.pelcotools.grpc.MeldavikToolsProto.internal_static_pelcotools_ObjectLineCounter_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ObjectLineCounter.class, Builder.class);
  }

  public static final int DETECTION_LINE_FIELD_NUMBER = 1;
  /**
   * Null means the field is absent, which lets hasDetectionLine tell an absent field apart from
   * one set to the default Line.
   */
  private Line detectionLine_;
  /**
   * <code>Line detection_line = 1;</code>
   */
  public boolean hasDetectionLine() {
    return detectionLine_ != null;
  }
  /**
   * <code>Line detection_line = 1;</code>
   */
  public Line getDetectionLine() {
    // Never returns null; an absent field reads as Line.getDefaultInstance().
    return detectionLine_ == null ? Line.getDefaultInstance() : detectionLine_;
  }
  /**
   * <code>Line detection_line = 1;</code>
   */
  public LineOrBuilder getDetectionLineOrBuilder() {
    return getDetectionLine();
  }

  public static final int EVENT_TRIGGER_FIELD_NUMBER = 2;
  private EventTrigger eventTrigger_;
  /**
   * <code>EventTrigger event_trigger = 2;</code>
   */
  public boolean hasEventTrigger() {
    return eventTrigger_ != null;
  }
  /**
   * <code>EventTrigger event_trigger = 2;</code>
   */
  public EventTrigger getEventTrigger() {
    return eventTrigger_ == null ? EventTrigger.getDefaultInstance() : eventTrigger_;
  }
  /**
   * <code>EventTrigger event_trigger = 2;</code>
   */
  public EventTriggerOrBuilder getEventTriggerOrBuilder() {
    return getEventTrigger();
  }

  public static final int LINE_COUNTER_TYPE_FIELD_NUMBER = 3;
  private int lineCounterType_;
  /**
   * <code>.pelcotools.LineCounterType line_counter_type = 3;</code>
   */
  public int getLineCounterTypeValue() {
    return lineCounterType_;
  }
  /**
   * <code>.pelcotools.LineCounterType line_counter_type = 3;</code>
   */
  public LineCounterType getLineCounterType() {
    LineCounterType result = LineCounterType.valueOf(lineCounterType_);
    // valueOf returns null for a number that has no constant, for example one kept from newer
    // input, and that case is reported as UNRECOGNIZED instead of null.
    return result == null ? LineCounterType.UNRECOGNIZED : result;
  }

  public static final int RIGHT_LABEL_FIELD_NUMBER = 4;
  /**
   * Holds either a String or a ByteString. It is volatile so that the converted form cached by the
   * getters below is visible to other threads reading the field.
   */
  private volatile Object rightLabel_;
  /**
   * <code>string right_label = 4;</code>
   */
  public String getRightLabel() {
    // The first call on a ByteString decodes it and caches the String; later calls take the first
    // branch with no conversion.
    Object ref = rightLabel_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      rightLabel_ = s;
      return s;
    }
  }
  /**
   * <code>string right_label = 4;</code>
   */
  public ByteString
      getRightLabelBytes() {
    // The reverse of getRightLabel: encodes the String once as UTF-8 and caches the ByteString for
    // writeTo and getSerializedSize.
    Object ref = rightLabel_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8((String) ref);
      rightLabel_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int LEFT_LABEL_FIELD_NUMBER = 5;
  private volatile Object leftLabel_;
  /**
   * <code>string left_label = 5;</code>
   */
  public String getLeftLabel() {
    // Same lazy decode-and-cache as getRightLabel, for the left label.
    Object ref = leftLabel_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      leftLabel_ = s;
      return s;
    }
  }
  /**
   * <code>string left_label = 5;</code>
   */
  public ByteString
      getLeftLabelBytes() {
    // Same lazy encode-and-cache as getRightLabelBytes, for the left label.
    Object ref = leftLabel_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8((String) ref);
      leftLabel_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Cache for isInitialized: -1 means not yet checked, 1 means true, 0 means false.
   */
  private byte memoizedIsInitialized = -1;
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // This message has no required fields, so the first check records 1 and every call returns
    // true.
    memoizedIsInitialized = 1;
    return true;
  }

  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in ascending field-number order, and message fields only when present,
    // even if their content equals the default.
    if (detectionLine_ != null) {
      output.writeMessage(1, getDetectionLine());
    }
    if (eventTrigger_ != null) {
      output.writeMessage(2, getEventTrigger());
    }
    // The enum is left out when it equals UNIDIRECTIONAL's number, so a reader sees the field
    // default in that case.
    if (lineCounterType_ != LineCounterType.UNIDIRECTIONAL.getNumber()) {
      output.writeEnum(3, lineCounterType_);
    }
    // getRightLabelBytes also caches the encoded form, so writeString below receives the
    // ByteString and does not re-encode; an empty label is not written.
    if (!getRightLabelBytes().isEmpty()) {
      GeneratedMessageV3.writeString(output, 4, rightLabel_);
    }
    if (!getLeftLabelBytes().isEmpty()) {
      GeneratedMessageV3.writeString(output, 5, leftLabel_);
    }
  }

  public int getSerializedSize() {
    int size = memoizedSize;
    // memoizedSize is -1 until the first call. After that the cached value is returned, which
    // stays correct because a built message's fields do not change.
    if (size != -1) return size;

    size = 0;
    // Each condition here matches its counterpart in writeTo, so the computed size equals the
    // number of bytes writeTo emits.
    if (detectionLine_ != null) {
      size += CodedOutputStream
        .computeMessageSize(1, getDetectionLine());
    }
    if (eventTrigger_ != null) {
      size += CodedOutputStream
        .computeMessageSize(2, getEventTrigger());
    }
    if (lineCounterType_ != LineCounterType.UNIDIRECTIONAL.getNumber()) {
      size += CodedOutputStream
        .computeEnumSize(3, lineCounterType_);
    }
    if (!getRightLabelBytes().isEmpty()) {
      size += GeneratedMessageV3.computeStringSize(4, rightLabel_);
    }
    if (!getLeftLabelBytes().isEmpty()) {
      size += GeneratedMessageV3.computeStringSize(5, leftLabel_);
    }
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof ObjectLineCounter)) {
      // For an argument that is not an ObjectLineCounter, the decision passes to the base class.
      return super.equals(obj);
    }
    ObjectLineCounter other = (ObjectLineCounter) obj;

    boolean result = true;
    // Presence is compared before content, so an absent detection line is not equal to one set to
    // the default Line; the scalar and string fields are compared by value, defaults included.
    result = result && (hasDetectionLine() == other.hasDetectionLine());
    if (hasDetectionLine()) {
      result = result && getDetectionLine()
          .equals(other.getDetectionLine());
    }
    result = result && (hasEventTrigger() == other.hasEventTrigger());
    if (hasEventTrigger()) {
      result = result && getEventTrigger()
          .equals(other.getEventTrigger());
    }
    result = result && lineCounterType_ == other.lineCounterType_;
    result = result && getRightLabel()
        .equals(other.getRightLabel());
    result = result && getLeftLabel()
        .equals(other.getLeftLabel());
    return result;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed; a hash that really comes out as 0 is recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Each field adds 37 times the running hash plus its field number, then 53 times that plus its
    // value's hash; absent message fields add nothing, so absence and a default value hash
    // differently.
    hash = (19 * hash) + getDescriptorForType().hashCode();
    if (hasDetectionLine()) {
      hash = (37 * hash) + DETECTION_LINE_FIELD_NUMBER;
      hash = (53 * hash) + getDetectionLine().hashCode();
    }
    if (hasEventTrigger()) {
      hash = (37 * hash) + EVENT_TRIGGER_FIELD_NUMBER;
      hash = (53 * hash) + getEventTrigger().hashCode();
    }
    hash = (37 * hash) + LINE_COUNTER_TYPE_FIELD_NUMBER;
    hash = (53 * hash) + lineCounterType_;
    hash = (37 * hash) + RIGHT_LABEL_FIELD_NUMBER;
    hash = (53 * hash) + getRightLabel().hashCode();
    hash = (37 * hash) + LEFT_LABEL_FIELD_NUMBER;
    hash = (53 * hash) + getLeftLabel().hashCode();
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static ObjectLineCounter parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    // The byte-array and ByteString overloads throw InvalidProtocolBufferException. The stream
    // overloads below go through parseWithIOException and throw plain IOException.
    return PARSER.parseFrom(data);
  }
  public static ObjectLineCounter parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ObjectLineCounter parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ObjectLineCounter parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ObjectLineCounter parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ObjectLineCounter parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static ObjectLineCounter parseDelimitedFrom(InputStream input)
      throws IOException {
    // The delimited forms first read a varint length prefix and then parse exactly that many
    // bytes, so several messages can be read one after another from a single stream.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static ObjectLineCounter parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ObjectLineCounter parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ObjectLineCounter parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // DEFAULT_INSTANCE.toBuilder() takes the branch that creates a fresh Builder, so the result
    // starts empty.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ObjectLineCounter prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  public Builder toBuilder() {
    // Skips the merge for the default instance. Otherwise mergeFrom copies only the fields that
    // are present or non-default.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is passed in so that a builder nested inside another message's builder reports
    // its changes upward.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code pelcotools.ObjectLineCounter}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:pelcotools.ObjectLineCounter)
      ObjectLineCounterOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return com.meldavik.vms.pelcotools.grpc.MeldavikToolsProto.internal_static_pelcotools_ObjectLineCounter_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.meldavik.vms.pelcotools.grpc.MeldavikToolsProto.internal_static_pelcotools_ObjectLineCounter_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ObjectLineCounter.class, Builder.class);
    }

    // Construct using com.meldavik.vms.pelcotools.grpc.ObjectLineCounter.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (GeneratedMessageV3
              .alwaysUseFieldBuilders) {
      }
    }
    public Builder clear() {
      // Besides resetting values, this discards any nested field builders, so a Line.Builder or
      // EventTrigger.Builder obtained earlier is no longer linked to this Builder.
      super.clear();
      if (detectionLineBuilder_ == null) {
        detectionLine_ = null;
      } else {
        detectionLine_ = null;
        detectionLineBuilder_ = null;
      }
      if (eventTriggerBuilder_ == null) {
        eventTrigger_ = null;
      } else {
        eventTrigger_ = null;
        eventTriggerBuilder_ = null;
      }
      lineCounterType_ = 0;

      rightLabel_ = "";

      leftLabel_ = "";

      return this;
    }

    public Descriptors.Descriptor
        getDescriptorForType() {
      return com.meldavik.vms.pelcotools.grpc.MeldavikToolsProto.internal_static_pelcotools_ObjectLineCounter_descriptor;
    }

    public ObjectLineCounter getDefaultInstanceForType() {
      return ObjectLineCounter.getDefaultInstance();
    }

    public ObjectLineCounter build() {
      ObjectLineCounter result = buildPartial();
      // isInitialized is always true here, so build never throws for missing fields and behaves
      // like buildPartial.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    public ObjectLineCounter buildPartial() {
      ObjectLineCounter result = new ObjectLineCounter(this);
      // A field comes from its nested field builder when one exists, and from the plain field
      // otherwise; only one of the two holds the value at any time.
      if (detectionLineBuilder_ == null) {
        result.detectionLine_ = detectionLine_;
      } else {
        result.detectionLine_ = detectionLineBuilder_.build();
      }
      if (eventTriggerBuilder_ == null) {
        result.eventTrigger_ = eventTrigger_;
      } else {
        result.eventTrigger_ = eventTriggerBuilder_.build();
      }
      result.lineCounterType_ = lineCounterType_;
      // The label object is copied as is, whether it is a String or a ByteString, so no conversion
      // happens at build time.
      result.rightLabel_ = rightLabel_;
      result.leftLabel_ = leftLabel_;
      onBuilt();
      return result;
    }

    public Builder clone() {
      return (Builder) super.clone();
    }
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return (Builder) super.setField(field, value);
    }
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return (Builder) super.clearField(field);
    }
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return (Builder) super.clearOneof(oneof);
    }
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return (Builder) super.setRepeatedField(field, index, value);
    }
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return (Builder) super.addRepeatedField(field, value);
    }
    public Builder mergeFrom(Message other) {
      // A message of the same type takes the typed merge below; any other message goes through the
      // reflection-based merge of the base class.
      if (other instanceof ObjectLineCounter) {
        return mergeFrom((ObjectLineCounter)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ObjectLineCounter other) {
      // The identity check against the default instance is a shortcut, since merging it would
      // change nothing.
      if (other == ObjectLineCounter.getDefaultInstance()) return this;
      // Message fields merge recursively. Scalars and strings overwrite only when the other value
      // is non-default, so merging a message with lineCounterType 0 and rightLabel "" keeps this
      // Builder's values for both.
      if (other.hasDetectionLine()) {
        mergeDetectionLine(other.getDetectionLine());
      }
      if (other.hasEventTrigger()) {
        mergeEventTrigger(other.getEventTrigger());
      }
      // The raw int is compared, so an unrecognized enum number is copied as well.
      if (other.lineCounterType_ != 0) {
        setLineCounterTypeValue(other.getLineCounterTypeValue());
      }
      if (!other.getRightLabel().isEmpty()) {
        // The other message's raw String or ByteString is copied, which avoids decoding it.
        rightLabel_ = other.rightLabel_;
        onChanged();
      }
      if (!other.getLeftLabel().isEmpty()) {
        leftLabel_ = other.leftLabel_;
        onChanged();
      }
      onChanged();
      return this;
    }

    public final boolean isInitialized() {
      return true;
    }

    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      ObjectLineCounter parsedMessage = null;
      try {
        // parsePartialFrom skips the initialization check that build performs.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Even when parsing fails, the fields read before the error are merged in the finally
        // block before the exception propagates; unwrapIOException rethrows the underlying
        // IOException when the failure wrapped one.
        parsedMessage = (ObjectLineCounter) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }

    /**
     * Holds the detection line as a plain message until getDetectionLineBuilder is called. From
     * then on the value lives in detectionLineBuilder_ and this field stays null.
     */
    private Line detectionLine_ = null;
    private SingleFieldBuilderV3<
        Line, Line.Builder, LineOrBuilder> detectionLineBuilder_;
    /**
     * <code>Line detection_line = 1;</code>
     */
    public boolean hasDetectionLine() {
      // Presence is true in either form, including a field builder created without any value being
      // set.
      return detectionLineBuilder_ != null || detectionLine_ != null;
    }
    /**
     * <code>Line detection_line = 1;</code>
     */
    public Line getDetectionLine() {
      if (detectionLineBuilder_ == null) {
        return detectionLine_ == null ? Line.getDefaultInstance() : detectionLine_;
      } else {
        return detectionLineBuilder_.getMessage();
      }
    }
    /**
     * <code>Line detection_line = 1;</code>
     */
    public Builder setDetectionLine(Line value) {
      if (detectionLineBuilder_ == null) {
        // The null check applies only on the plain path; on the other path the value goes straight
        // to the field builder.
        if (value == null) {
          throw new NullPointerException();
        }
        detectionLine_ = value;
        onChanged();
      } else {
        detectionLineBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <code>Line detection_line = 1;</code>
     */
    public Builder setDetectionLine(
        Line.Builder builderForValue) {
      if (detectionLineBuilder_ == null) {
        detectionLine_ = builderForValue.build();
        onChanged();
      } else {
        detectionLineBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>Line detection_line = 1;</code>
     */
    public Builder mergeDetectionLine(Line value) {
      if (detectionLineBuilder_ == null) {
        if (detectionLine_ != null) {
          // An existing value is combined with the argument through a fresh Line builder;
          // buildPartial skips the initialization check. With no existing value, the argument is
          // stored as it is.
          detectionLine_ =
            Line.newBuilder(detectionLine_).mergeFrom(value).buildPartial();
        } else {
          detectionLine_ = value;
        }
        onChanged();
      } else {
        detectionLineBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <code>Line detection_line = 1;</code>
     */
    public Builder clearDetectionLine() {
      if (detectionLineBuilder_ == null) {
        // On the field-builder path, both forms are dropped, so later reads return the default
        // Line.
        detectionLine_ = null;
        onChanged();
      } else {
        detectionLine_ = null;
        detectionLineBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>Line detection_line = 1;</code>
     */
    public Line.Builder getDetectionLineBuilder() {

      // Calling this switches the field to field-builder mode; later edits made through the
      // returned Line.Builder appear in the next buildPartial.
      onChanged();
      return getDetectionLineFieldBuilder().getBuilder();
    }
    /**
     * <code>Line detection_line = 1;</code>
     */
    public LineOrBuilder getDetectionLineOrBuilder() {
      // Returns the live nested builder when one exists, so reads see edits not yet built.
      if (detectionLineBuilder_ != null) {
        return detectionLineBuilder_.getMessageOrBuilder();
      } else {
        return detectionLine_ == null ?
            Line.getDefaultInstance() : detectionLine_;
      }
    }
    /**
     * <code>Line detection_line = 1;</code>
     */
    private SingleFieldBuilderV3<
        Line, Line.Builder, LineOrBuilder>
        getDetectionLineFieldBuilder() {
      if (detectionLineBuilder_ == null) {
        // Seeds the field builder with the current value, which is the default Line when the field
        // is absent, and with this Builder as parent; isClean passes on whether this Builder has
        // unreported changes.
        detectionLineBuilder_ = new SingleFieldBuilderV3<
            Line, Line.Builder, LineOrBuilder>(
                getDetectionLine(),
                getParentForChildren(),
                isClean());
        // The plain field is cleared so the field builder is the only holder of the value from now
        // on.
        detectionLine_ = null;
      }
      return detectionLineBuilder_;
    }

    /**
     * Same two-form storage as the detection line: a plain message until getEventTriggerBuilder is
     * called, then only eventTriggerBuilder_.
     */
    private EventTrigger eventTrigger_ = null;
    private SingleFieldBuilderV3<
        EventTrigger, EventTrigger.Builder, EventTriggerOrBuilder> eventTriggerBuilder_;
    /**
     * <code>EventTrigger event_trigger = 2;</code>
     */
    public boolean hasEventTrigger() {
      return eventTriggerBuilder_ != null || eventTrigger_ != null;
    }
    /**
     * <code>EventTrigger event_trigger = 2;</code>
     */
    public EventTrigger getEventTrigger() {
      if (eventTriggerBuilder_ == null) {
        return eventTrigger_ == null ? EventTrigger.getDefaultInstance() : eventTrigger_;
      } else {
        return eventTriggerBuilder_.getMessage();
      }
    }
    /**
     * <code>EventTrigger event_trigger = 2;</code>
     */
    public Builder setEventTrigger(EventTrigger value) {
      if (eventTriggerBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        eventTrigger_ = value;
        onChanged();
      } else {
        eventTriggerBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <code>EventTrigger event_trigger = 2;</code>
     */
    public Builder setEventTrigger(
        EventTrigger.Builder builderForValue) {
      if (eventTriggerBuilder_ == null) {
        eventTrigger_ = builderForValue.build();
        onChanged();
      } else {
        eventTriggerBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>EventTrigger event_trigger = 2;</code>
     */
    public Builder mergeEventTrigger(EventTrigger value) {
      if (eventTriggerBuilder_ == null) {
        if (eventTrigger_ != null) {
          // An existing trigger is combined with the argument through a fresh EventTrigger
          // builder; otherwise the argument is stored as it is.
          eventTrigger_ =
            EventTrigger.newBuilder(eventTrigger_).mergeFrom(value).buildPartial();
        } else {
          eventTrigger_ = value;
        }
        onChanged();
      } else {
        eventTriggerBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <code>EventTrigger event_trigger = 2;</code>
     */
    public Builder clearEventTrigger() {
      if (eventTriggerBuilder_ == null) {
        eventTrigger_ = null;
        onChanged();
      } else {
        eventTrigger_ = null;
        eventTriggerBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>EventTrigger event_trigger = 2;</code>
     */
    public EventTrigger.Builder getEventTriggerBuilder() {

      // Switches field 2 to field-builder mode; edits made through the returned builder are picked
      // up by buildPartial.
      onChanged();
      return getEventTriggerFieldBuilder().getBuilder();
    }
    /**
     * <code>EventTrigger event_trigger = 2;</code>
     */
    public EventTriggerOrBuilder getEventTriggerOrBuilder() {
      if (eventTriggerBuilder_ != null) {
        return eventTriggerBuilder_.getMessageOrBuilder();
      } else {
        return eventTrigger_ == null ?
            EventTrigger.getDefaultInstance() : eventTrigger_;
      }
    }
    /**
     * <code>EventTrigger event_trigger = 2;</code>
     */
    private SingleFieldBuilderV3<
        EventTrigger, EventTrigger.Builder, EventTriggerOrBuilder>
        getEventTriggerFieldBuilder() {
      if (eventTriggerBuilder_ == null) {
        // Seeds the field builder with the current trigger, which is the default instance when
        // absent, and then clears the plain field.
        eventTriggerBuilder_ = new SingleFieldBuilderV3<
            EventTrigger, EventTrigger.Builder, EventTriggerOrBuilder>(
                getEventTrigger(),
                getParentForChildren(),
                isClean());
        eventTrigger_ = null;
      }
      return eventTriggerBuilder_;
    }

    /**
     * Raw enum number, 0 by default, so writeTo and mergeFrom see the same int the parser
     * produced.
     */
    private int lineCounterType_ = 0;
    /**
     * <code>.pelcotools.LineCounterType line_counter_type = 3;</code>
     */
    public int getLineCounterTypeValue() {
      return lineCounterType_;
    }
    /**
     * <code>.pelcotools.LineCounterType line_counter_type = 3;</code>
     */
    public Builder setLineCounterTypeValue(int value) {
      // Any int is accepted without validation; a number with no constant reads back as
      // UNRECOGNIZED from getLineCounterType.
      lineCounterType_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>.pelcotools.LineCounterType line_counter_type = 3;</code>
     */
    public LineCounterType getLineCounterType() {
      LineCounterType result = LineCounterType.valueOf(lineCounterType_);
      return result == null ? LineCounterType.UNRECOGNIZED : result;
    }
    /**
     * <code>.pelcotools.LineCounterType line_counter_type = 3;</code>
     */
    public Builder setLineCounterType(LineCounterType value) {
      if (value == null) {
        throw new NullPointerException();
      }

      // Stores the constant's number, so the getValue and enum forms always agree.
      lineCounterType_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.pelcotools.LineCounterType line_counter_type = 3;</code>
     */
    public Builder clearLineCounterType() {

      lineCounterType_ = 0;
      onChanged();
      return this;
    }

    /**
     * Holds either a String or a ByteString, like the message's field; setters store whichever
     * form they receive.
     */
    private Object rightLabel_ = "";
    /**
     * <code>string right_label = 4;</code>
     */
    public String getRightLabel() {
      Object ref = rightLabel_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        rightLabel_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string right_label = 4;</code>
     */
    public ByteString
        getRightLabelBytes() {
      Object ref = rightLabel_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        rightLabel_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string right_label = 4;</code>
     */
    public Builder setRightLabel(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }
  
      rightLabel_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>string right_label = 4;</code>
     */
    public Builder clearRightLabel() {
      
      // Resets to the default instance's label, which the no-arg constructor sets to the empty
      // string.
      rightLabel_ = getDefaultInstance().getRightLabel();
      onChanged();
      return this;
    }
    /**
     * <code>string right_label = 4;</code>
     */
    public Builder setRightLabelBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Rejects bytes that are not valid UTF-8 before storing them, because getRightLabel later
  // decodes them as UTF-8.
  checkByteStringIsUtf8(value);
      
      rightLabel_ = value;
      onChanged();
      return this;
    }

    private Object leftLabel_ = "";
    /**
     * <code>string left_label = 5;</code>
     */
    public String getLeftLabel() {
      // Same lazy decode-and-cache as getRightLabel, applied to the builder's left label.
      Object ref = leftLabel_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        leftLabel_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string left_label = 5;</code>
     */
    public ByteString
        getLeftLabelBytes() {
      Object ref = leftLabel_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        leftLabel_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string left_label = 5;</code>
     */
    public Builder setLeftLabel(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }
  
      leftLabel_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>string left_label = 5;</code>
     */
    public Builder clearLeftLabel() {
      
      // Resets to the default instance's left label, the empty string.
      leftLabel_ = getDefaultInstance().getLeftLabel();
      onChanged();
      return this;
    }
    /**
     * <code>string left_label = 5;</code>
     */
    public Builder setLeftLabelBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Validates the bytes as UTF-8 for the same reason as setRightLabelBytes.
  checkByteStringIsUtf8(value);
      
      leftLabel_ = value;
      onChanged();
      return this;
    }
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Returns without storing anything, so the Builder never keeps unknown fields.
      return this;
    }

    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Also stores nothing, matching the message, whose getUnknownFields always returns the empty
      // set.
      return this;
    }


    // @@protoc_insertion_point(builder_scope:pelcotools.ObjectLineCounter)
  }

  // @@protoc_insertion_point(class_scope:pelcotools.ObjectLineCounter)
  private static final ObjectLineCounter DEFAULT_INSTANCE;
  static {
    // Created once with the no-arg constructor and shared; toBuilder and mergeFrom compare against
    // it by identity.
    DEFAULT_INSTANCE = new ObjectLineCounter();
  }

  public static ObjectLineCounter getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ObjectLineCounter>
      PARSER = new AbstractParser<ObjectLineCounter>() {
    public ObjectLineCounter parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse builds a new message through the stream constructor; AbstractParser's
      // non-partial methods add an initialization check, which always passes for this type.
      return new ObjectLineCounter(input, extensionRegistry);
    }
  };

  public static Parser<ObjectLineCounter> parser() {
    // Returns the same shared parser used by every parseFrom overload.
    return PARSER;
  }

  @Override
  public Parser<ObjectLineCounter> getParserForType() {
    return PARSER;
  }

  public ObjectLineCounter getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
