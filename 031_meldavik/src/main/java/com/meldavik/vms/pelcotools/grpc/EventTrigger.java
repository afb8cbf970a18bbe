/*
 * Holds an event trigger setting with three fields as an immutable protobuf message with a mutable
 * Builder: an on/off flag, an unsigned maximum threshold and an optional Duration interval. Bytes
 * come in through the static parseFrom methods, which all hand off to PARSER and from there to the
 * private stream constructor that reads tags one at a time. writeTo and getSerializedSize turn the
 * fields back into bytes and skip any field still at its default. The Builder collects values and
 * merges other messages or streams, and buildPartial copies its state into a new instance.
 * DEFAULT_INSTANCE is the shared all-defaults message that toBuilder, newBuilder and mergeFrom
 * compare against.
 */
package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Duration;
import com.google.protobuf.DurationOrBuilder;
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

/**
 * Protobuf type {@code pelcotools.EventTrigger}
 */
public final class EventTrigger extends
    GeneratedMessageV3 implements
    EventTriggerOrBuilder {
  private static final long serialVersionUID = 0L;

  // Use EventTrigger.newBuilder() to construct.
  private EventTrigger(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }

  /**
   * Leaves the Duration field null, which is how this class records that no interval is present;
   * hasTimeIntervalDuration tests exactly that.
   */
  private EventTrigger() {
    enabled_ = false;
    maximumThreshold_ = 0;
  }

  /**
   * Always answers with the empty set, so fields of unknown number that the stream constructor
   * skips are not kept and are never written back out.
   */
  @Override
  public final UnknownFieldSet getUnknownFields() {
    return UnknownFieldSet.getDefaultInstance();
  }

  private EventTrigger(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Starts from the no-argument defaults, so any field missing from the input stays false, 0 or
    // absent.
    this();
    int mutable_bitField0_ = 0;
    try {
      boolean done = false;
      while (!done) {
        // Each tag packs field number and wire type as (number << 3) | type, and 0 means the input
        // has ended.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            continue;
          // 8 is field 1 with varint wire type 0: (1 << 3) | 0.
          case 8: {

            enabled_ = input.readBool();
            continue;
          }
          case 16: {

            // The unsigned value is stored in a signed int, so anything above 2147483647 comes
            // back negative; 3000000000 reads as 3000000000 - 4294967296 = -1294967296.
            maximumThreshold_ = input.readUInt32();
            continue;
          }
          // 26 is field 3 with length-delimited wire type 2: (3 << 3) | 2 = 26.
          case 26: {
            Duration.Builder subBuilder = null;
            // When field 3 appears more than once, the earlier value is kept and the new one is
            // merged into it instead of replacing it.
            if (timeIntervalDuration_ != null) {
              subBuilder = timeIntervalDuration_.toBuilder();
            }
            timeIntervalDuration_ = input.readMessage(Duration.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(timeIntervalDuration_);
              timeIntervalDuration_ = subBuilder.buildPartial();
            }

            continue;
          }
          default: {
            // skipField returns false on an end-group tag, which stops the loop the same way a 0
            // tag does.
            if (!input.skipField(tag)) {
              done = true;
            }
            continue;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message rides along on the exception, so callers such as
      // Builder.mergeFrom can still use what was read.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Plain I/O failures are wrapped so every error leaving this constructor has the protobuf
      // exception type.
      throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    } finally {
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return MeldavikToolsProto.internal_static_pelcotools_EventTrigger_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MeldavikToolsProto.internal_static_pelcotools_EventTrigger_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            EventTrigger.class, Builder.class);
  }

  public static final int ENABLED_FIELD_NUMBER = 1;
  private boolean enabled_;
  /**
   * <code>bool enabled = 1;</code>
   */
  public boolean getEnabled() {
    return enabled_;
  }

  public static final int MAXIMUM_THRESHOLD_FIELD_NUMBER = 2;
  /**
   * Holds the uint32 bits unchanged; see the parsing constructor for how large values look when
   * read as an int.
   */
  private int maximumThreshold_;
  /**
   * <code>uint32 maximum_threshold = 2;</code>
   */
  public int getMaximumThreshold() {
    return maximumThreshold_;
  }

  public static final int TIME_INTERVAL_DURATION_FIELD_NUMBER = 3;
  /**
   * Null means absent; the getter below hides that by handing out the Duration default instance
   * instead.
   */
  private Duration timeIntervalDuration_;
  /**
   * <code>.google.protobuf.Duration time_interval_duration = 3;</code>
   */
  public boolean hasTimeIntervalDuration() {
    return timeIntervalDuration_ != null;
  }
  /**
   * <code>.google.protobuf.Duration time_interval_duration = 3;</code>
   */
  public Duration getTimeIntervalDuration() {
    // Never returns null, so callers must use hasTimeIntervalDuration to tell an absent interval
    // from a zero one.
    return timeIntervalDuration_ == null ? Duration.getDefaultInstance() : timeIntervalDuration_;
  }
  /**
   * <code>.google.protobuf.Duration time_interval_duration = 3;</code>
   */
  public DurationOrBuilder getTimeIntervalDurationOrBuilder() {
    return getTimeIntervalDuration();
  }

  /**
   * Cache for isInitialized: -1 not yet computed, 1 true, 0 false.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field here is required, so the check always succeeds and the answer is cached as 1.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    // Fields at their default value are left out of the bytes, so false and 0 never appear on the
    // wire and a reader sees them as missing.
    if (enabled_ != false) {
      output.writeBool(1, enabled_);
    }
    if (maximumThreshold_ != 0) {
      output.writeUInt32(2, maximumThreshold_);
    }
    // Presence rather than value decides here, so an empty Duration that was set is still written.
    if (timeIntervalDuration_ != null) {
      output.writeMessage(3, getTimeIntervalDuration());
    }
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize holds -1 until the first call; after that the cached size is reused, which
    // relies on the message never changing.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    // Must skip the same defaults as writeTo, or length prefixes written for this message would
    // not match its bytes. With enabled true and threshold 300 the size is 2 (tag byte plus bool
    // byte) plus 3 (tag byte plus two varint bytes) = 5.
    if (enabled_ != false) {
      size += CodedOutputStream
        .computeBoolSize(1, enabled_);
    }
    if (maximumThreshold_ != 0) {
      size += CodedOutputStream
        .computeUInt32Size(2, maximumThreshold_);
    }
    if (timeIntervalDuration_ != null) {
      size += CodedOutputStream
        .computeMessageSize(3, getTimeIntervalDuration());
    }
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects of another type are left to the superclass comparison.
    if (!(obj instanceof EventTrigger)) {
      return super.equals(obj);
    }
    EventTrigger other = (EventTrigger) obj;

    boolean result = true;
    result = result && (getEnabled()
        == other.getEnabled());
    result = result && (getMaximumThreshold()
        == other.getMaximumThreshold());
    // Presence must match first; the Duration values are only compared when both messages have
    // one.
    result = result && (hasTimeIntervalDuration() == other.hasTimeIntervalDuration());
    if (hasTimeIntervalDuration()) {
      result = result && getTimeIntervalDuration()
          .equals(other.getTimeIntervalDuration());
    }
    return result;
  }

  @Override
  public int hashCode() {
    // 0 means the hash has not been computed yet; a hash that truly works out to 0 is simply
    // recomputed on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptorForType().hashCode();
    hash = (37 * hash) + ENABLED_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getEnabled());
    hash = (37 * hash) + MAXIMUM_THRESHOLD_FIELD_NUMBER;
    hash = (53 * hash) + getMaximumThreshold();
    // The interval only joins the hash when present, in step with equals, which ignores it when
    // both messages lack one.
    if (hasTimeIntervalDuration()) {
      hash = (37 * hash) + TIME_INTERVAL_DURATION_FIELD_NUMBER;
      hash = (53 * hash) + getTimeIntervalDuration().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * All parseFrom and parseDelimitedFrom overloads route through PARSER, so they share the stream
   * constructor's handling of tags and errors.
   */
  public static EventTrigger parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static EventTrigger parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static EventTrigger parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static EventTrigger parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static EventTrigger parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static EventTrigger parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and then only that many bytes, so several messages can
   * follow one another in one stream.
   */
  public static EventTrigger parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static EventTrigger parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static EventTrigger parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static EventTrigger parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(EventTrigger prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so it skips the merge; any other message is copied
    // field by field into a fresh Builder.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // Used when this message is nested inside another builder; the parent is passed so edits here
    // can be reported upward.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code pelcotools.EventTrigger}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      EventTriggerOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return MeldavikToolsProto.internal_static_pelcotools_EventTrigger_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return MeldavikToolsProto.internal_static_pelcotools_EventTrigger_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              EventTrigger.class, Builder.class);
    }

    // Construct using com.meldavik.vms.pelcotools.grpc.EventTrigger.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (com.google.protobuf.GeneratedMessageV3
              .alwaysUseFieldBuilders) {
      }
    }
    /**
     * Resets all three fields to their defaults and drops any nested Duration builder, so
     * hasTimeIntervalDuration becomes false.
     */
    @Override
    public Builder clear() {
      super.clear();
      enabled_ = false;

      maximumThreshold_ = 0;

      if (timeIntervalDurationBuilder_ == null) {
        timeIntervalDuration_ = null;
      } else {
        timeIntervalDuration_ = null;
        timeIntervalDurationBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return MeldavikToolsProto.internal_static_pelcotools_EventTrigger_descriptor;
    }

    @Override
    public EventTrigger getDefaultInstanceForType() {
      return EventTrigger.getDefaultInstance();
    }

    @Override
    public EventTrigger build() {
      EventTrigger result = buildPartial();
      // isInitialized always returns true for this type, so build never throws and gives the same
      // result as buildPartial.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public EventTrigger buildPartial() {
      // Copies the Builder's current values; the interval comes from whichever of its two storage
      // slots is in use.
      EventTrigger result = new EventTrigger(this);
      result.enabled_ = enabled_;
      result.maximumThreshold_ = maximumThreshold_;
      if (timeIntervalDurationBuilder_ == null) {
        result.timeIntervalDuration_ = timeIntervalDuration_;
      } else {
        // Builds the nested builder's current state into an immutable Duration, so later edits to
        // that builder do not reach this result.
        result.timeIntervalDuration_ = timeIntervalDurationBuilder_.build();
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
    /**
     * Messages of another type are merged through the superclass, using field descriptors.
     */
    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof EventTrigger) {
        return mergeFrom((EventTrigger)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(EventTrigger other) {
      // Identity check against the shared default instance: nothing in it would be copied, so it
      // returns at once.
      if (other == EventTrigger.getDefaultInstance()) return this;
      // Only non-default values are copied, so merging in false or 0 never clears a value already
      // set; a builder with enabled true keeps it after merging a message whose enabled is false.
      if (other.getEnabled() != false) {
        setEnabled(other.getEnabled());
      }
      if (other.getMaximumThreshold() != 0) {
        setMaximumThreshold(other.getMaximumThreshold());
      }
      // The interval is merged field by field rather than replaced; see mergeTimeIntervalDuration.
      if (other.hasTimeIntervalDuration()) {
        mergeTimeIntervalDuration(other.getTimeIntervalDuration());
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
      EventTrigger parsedMessage = null;
      try {
        // parsePartialFrom runs the stream constructor and returns a new message, which is then
        // merged into this Builder.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error the partial message is taken from the exception, and the finally block
        // still merges it before the error is rethrown, so fields read before the failure stay
        // set.
        parsedMessage = (EventTrigger) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }

    private boolean enabled_ ;
    /**
     * <code>bool enabled = 1;</code>
     */
    public boolean getEnabled() {
      return enabled_;
    }
    /**
     * <code>bool enabled = 1;</code>
     */
    public Builder setEnabled(boolean value) {

      enabled_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>bool enabled = 1;</code>
     */
    public Builder clearEnabled() {

      enabled_ = false;
      onChanged();
      return this;
    }

    private int maximumThreshold_ ;
    /**
     * <code>uint32 maximum_threshold = 2;</code>
     */
    public int getMaximumThreshold() {
      return maximumThreshold_;
    }
    /**
     * <code>uint32 maximum_threshold = 2;</code>
     */
    public Builder setMaximumThreshold(int value) {

      maximumThreshold_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>uint32 maximum_threshold = 2;</code>
     */
    public Builder clearMaximumThreshold() {

      maximumThreshold_ = 0;
      onChanged();
      return this;
    }

    /**
     * The interval lives in one of two places: this plain field, or timeIntervalDurationBuilder_
     * once a nested builder has been requested. When the nested builder exists this field is null,
     * and the accessors below check the builder first.
     */
    private Duration timeIntervalDuration_ = null;
    private SingleFieldBuilderV3<
        Duration, Duration.Builder, DurationOrBuilder> timeIntervalDurationBuilder_;
    /**
     * <code>.google.protobuf.Duration time_interval_duration = 3;</code>
     */
    public boolean hasTimeIntervalDuration() {
      // Present if either slot holds it.
      return timeIntervalDurationBuilder_ != null || timeIntervalDuration_ != null;
    }
    /**
     * <code>.google.protobuf.Duration time_interval_duration = 3;</code>
     */
    public Duration getTimeIntervalDuration() {
      if (timeIntervalDurationBuilder_ == null) {
        return timeIntervalDuration_ == null ? Duration.getDefaultInstance() : timeIntervalDuration_;
      } else {
        return timeIntervalDurationBuilder_.getMessage();
      }
    }
    /**
     * <code>.google.protobuf.Duration time_interval_duration = 3;</code>
     */
    public Builder setTimeIntervalDuration(Duration value) {
      if (timeIntervalDurationBuilder_ == null) {
        if (value == null) {
          // Null is refused here; clearTimeIntervalDuration is the way to remove the interval.
          throw new NullPointerException();
        }
        timeIntervalDuration_ = value;
        onChanged();
      } else {
        timeIntervalDurationBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Duration time_interval_duration = 3;</code>
     */
    public Builder setTimeIntervalDuration(
        Duration.Builder builderForValue) {
      if (timeIntervalDurationBuilder_ == null) {
        // The passed builder is built at once, so later changes to it are not seen here.
        timeIntervalDuration_ = builderForValue.build();
        onChanged();
      } else {
        timeIntervalDurationBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Duration time_interval_duration = 3;</code>
     */
    public Builder mergeTimeIntervalDuration(Duration value) {
      if (timeIntervalDurationBuilder_ == null) {
        if (timeIntervalDuration_ != null) {
          // An existing interval is merged with the new one: seconds 5 and nanos 0 merged with
          // seconds 0 and nanos 500 gives seconds 5 and nanos 500, since zero fields in value do
          // not overwrite.
          timeIntervalDuration_ =
            Duration.newBuilder(timeIntervalDuration_).mergeFrom(value).buildPartial();
        } else {
          // With nothing set yet, the value is used as given.
          timeIntervalDuration_ = value;
        }
        onChanged();
      } else {
        timeIntervalDurationBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Duration time_interval_duration = 3;</code>
     */
    public Builder clearTimeIntervalDuration() {
      if (timeIntervalDurationBuilder_ == null) {
        timeIntervalDuration_ = null;
        onChanged();
      } else {
        // Both slots are emptied so that hasTimeIntervalDuration returns false.
        timeIntervalDuration_ = null;
        timeIntervalDurationBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Duration time_interval_duration = 3;</code>
     */
    public Duration.Builder getTimeIntervalDurationBuilder() {
      
      // Moves the interval into the nested builder if needed and returns that builder; edits made
      // through it show up in later builds.
      onChanged();
      return getTimeIntervalDurationFieldBuilder().getBuilder();
    }
    /**
     * <code>.google.protobuf.Duration time_interval_duration = 3;</code>
     */
    public DurationOrBuilder getTimeIntervalDurationOrBuilder() {
      if (timeIntervalDurationBuilder_ != null) {
        return timeIntervalDurationBuilder_.getMessageOrBuilder();
      } else {
        return timeIntervalDuration_ == null ?
            Duration.getDefaultInstance() : timeIntervalDuration_;
      }
    }
    /**
     * <code>.google.protobuf.Duration time_interval_duration = 3;</code>
     */
    private SingleFieldBuilderV3<
        Duration, Duration.Builder, DurationOrBuilder>
        getTimeIntervalDurationFieldBuilder() {
      if (timeIntervalDurationBuilder_ == null) {
        // The nested builder is seeded with the current value, or the Duration default when none
        // is set, and the plain field is then nulled so the value lives in one slot only.
        // Requesting the builder thus makes hasTimeIntervalDuration true even when nothing was set
        // before.
        timeIntervalDurationBuilder_ = new SingleFieldBuilderV3<
            Duration, Duration.Builder, DurationOrBuilder>(
                getTimeIntervalDuration(),
                getParentForChildren(),
                isClean());
        timeIntervalDuration_ = null;
      }
      return timeIntervalDurationBuilder_;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Unknown fields passed in are dropped and this Builder is returned unchanged;
      // mergeUnknownFields below does the same.
      return this;
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return this;
    }
  }

  private static final EventTrigger DEFAULT_INSTANCE;
  static {
    // The all-defaults instance, built once: false, 0 and no interval.
    DEFAULT_INSTANCE = new EventTrigger();
  }

  public static EventTrigger getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<EventTrigger>
      PARSER = new AbstractParser<EventTrigger>() {
    @Override
    public EventTrigger parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        // Every parse ends here, in the stream constructor.
        return new EventTrigger(input, extensionRegistry);
    }
  };

  public static Parser<EventTrigger> parser() {
    return PARSER;
  }

  @Override
  public Parser<EventTrigger> getParserForType() {
    return PARSER;
  }

  @Override
  public EventTrigger getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
