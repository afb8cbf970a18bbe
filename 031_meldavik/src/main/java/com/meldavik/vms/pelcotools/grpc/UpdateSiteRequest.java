/*
 * Holds the request that updates a site: two plain strings, an auth token and an id, plus six
 * optional wrapper-typed values (alias, password, username, port, invalidCertWarning,
 * serverVersion) whose presence is tracked by null versus non-null. Incoming bytes reach the
 * private parsing constructor through PARSER, which every static parseFrom overload and
 * Builder.mergeFrom use. Outgoing bytes are produced by writeTo, whose sizes getSerializedSize
 * computes and caches. A caller changes values only through Builder: newBuilder or toBuilder
 * starts from DEFAULT_INSTANCE or an existing message, the setters and mergers edit the builder's
 * own copies, and build or buildPartial copies them into a fresh message that is not changed
 * afterwards. Unknown tags are skipped during parsing and are not kept on either the message or
 * the builder.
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
 * Protobuf type {@code pelcotools.UpdateSiteRequest}
 */
public final class UpdateSiteRequest extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:pelcotools.UpdateSiteRequest)
    UpdateSiteRequestOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use UpdateSiteRequest.newBuilder() to construct.
  private UpdateSiteRequest(GeneratedMessageV3.Builder<?> builder) {
    // Only Builder.buildPartial calls this; the base class takes the builder here, and
    // buildPartial assigns every field on the new instance right after this returns.
    super(builder);
  }
  /**
   * Starts both string fields at "" so their getters and writeTo never meet a null; the wrapper
   * fields stay null, which means unset. DEFAULT_INSTANCE and the parsing constructor both begin
   * from this state.
   */
  private UpdateSiteRequest() {
    authToken_ = "";
    id_ = "";
  }

  /**
   * Always reports an empty set, because the parsing loop skips unrecognised tags instead of
   * storing them and Builder.setUnknownFields ignores its argument.
   */
  @Override
  public final UnknownFieldSet getUnknownFields() {
    return UnknownFieldSet.getDefaultInstance();
  }
  private UpdateSiteRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Sets the defaults first, so any field missing from the input keeps "" or null, exactly as in
    // DEFAULT_INSTANCE.
    this();
    int mutable_bitField0_ = 0;
    try {
      boolean done = false;
      while (!done) {
        // A tag packs field number and wire type as (number << 3) | type; readTag returns 0 once
        // the input is exhausted, which ends the loop through case 0.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is field 1 with wire type 2, length-delimited: (1 << 3) | 2 = 10. The later
          // cases follow the same pattern, for example 18 for field 2 and 74 for field 9.
          case 10: {
            // readStringRequireUtf8 throws InvalidProtocolBufferException on malformed UTF-8, so
            // the stored String is always valid text.
            String s = input.readStringRequireUtf8();

            // When the same string field appears twice in the input, the later value overwrites
            // the earlier one.
            authToken_ = s;
            break;
          }
          case 18: {
            String s = input.readStringRequireUtf8();

            id_ = s;
            break;
          }
          // Tag 26 is field 3 as a length-delimited message. If alias already arrived earlier in
          // the same input, the new copy is merged into the old one rather than replacing it,
          // following the protobuf rule that repeated occurrences of a singular message merge.
          case 26: {
            StringValue.Builder subBuilder = null;
            if (alias_ != null) {
              subBuilder = alias_.toBuilder();
            }
            // The nested value is parsed as a whole StringValue; a second occurrence is then
            // folded in through the builder, where a non-empty later string replaces the earlier
            // one.
            alias_ = input.readMessage(StringValue.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(alias_);
              alias_ = subBuilder.buildPartial();
            }

            break;
          }
          // Tag 34 is field 4; it uses the same merge-on-repeat handling as alias.
          case 34: {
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
          // Tag 42 is field 5; it uses the same merge-on-repeat handling as alias.
          case 42: {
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
          // Tag 50 is field 6, an Int32Value; if port repeats, a later non-zero value replaces the
          // earlier one through the merge.
          case 50: {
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
          // Tag 58 is field 7, a BoolValue; merging a repeated occurrence lets a later true
          // override, while a later false leaves an earlier true in place.
          case 58: {
            BoolValue.Builder subBuilder = null;
            if (invalidCertWarning_ != null) {
              subBuilder = invalidCertWarning_.toBuilder();
            }
            invalidCertWarning_ = input.readMessage(BoolValue.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(invalidCertWarning_);
              invalidCertWarning_ = subBuilder.buildPartial();
            }

            break;
          }
          // Tag 74 is field 9; the parser has no case for field 8, so such a tag falls to the
          // default branch and is skipped.
          case 74: {
            StringValue.Builder subBuilder = null;
            if (serverVersion_ != null) {
              subBuilder = serverVersion_.toBuilder();
            }
            serverVersion_ = input.readMessage(StringValue.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(serverVersion_);
              serverVersion_ = subBuilder.buildPartial();
            }

            break;
          }
          // Unrecognised tags are consumed and dropped. skipField returns false only for an
          // end-group tag, and in that case parsing stops at that point.
          default: {
            if (!input.skipField(tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled message to the exception, so Builder.mergeFrom can still merge
      // the fields read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O errors are wrapped so every failure leaves this constructor as
      // InvalidProtocolBufferException, again carrying the partial message.
      throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    } finally {
      // Runs whether parsing succeeded or failed, so even the partial message attached to an
      // exception is finished in the same way.
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    // The descriptor lives in the MeldavikToolsProto holder class; reflection-based calls such as
    // setField and hashCode's type mixing depend on it.
    return MeldavikToolsProto.internal_static_pelcotools_UpdateSiteRequest_descriptor;
  }

  /**
   * The accessor table maps descriptor fields to this class's getters and Builder's setters, which
   * the reflective setField and clearField paths in Builder need. ensureFieldAccessorsInitialized
   * fills the table on first use.
   */
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MeldavikToolsProto.internal_static_pelcotools_UpdateSiteRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            UpdateSiteRequest.class, UpdateSiteRequest.Builder.class);
  }

  public static final int AUTH_TOKEN_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString, whichever form was last requested, so each conversion
   * happens at most once per form switch; volatile makes a swapped-in reference visible to other
   * threads.
   */
  private volatile Object authToken_;
  /**
   * <pre>
   **
   * Authentication token
   * </pre>
   *
   * <code>string auth_token = 1;</code>
   * @return The authToken.
   */
  public String getAuthToken() {
    // Returns the String form directly; otherwise it decodes the bytes and caches the String in
    // place of the ByteString.
    Object ref = authToken_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      // The bytes here came from parsing, which checked UTF-8 already, or from buildPartial
      // copying the builder's value.
      String s = bs.toStringUtf8();
      authToken_ = s;
      return s;
    }
  }
  /**
   * <pre>
   **
   * Authentication token
   * </pre>
   *
   * <code>string auth_token = 1;</code>
   * @return The bytes for authToken.
   */
  public ByteString
      getAuthTokenBytes() {
    // Encodes and caches the ByteString form. writeTo and getSerializedSize call this, so after
    // serialization the field holds bytes until getAuthToken swaps it back.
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
  /**
   * Uses the same String-or-ByteString caching as authToken_.
   */
  private volatile Object id_;
  /**
   * <pre>
   **
   * Site ID number
   * </pre>
   *
   * <code>string id = 2;</code>
   * @return The id.
   */
  public String getId() {
    // Decodes and caches the String form exactly as getAuthToken does.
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
   **
   * Site ID number
   * </pre>
   *
   * <code>string id = 2;</code>
   * @return The bytes for id.
   */
  public ByteString
      getIdBytes() {
    // Encodes and caches the byte form exactly as getAuthTokenBytes does.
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

  public static final int ALIAS_FIELD_NUMBER = 3;
  /**
   * Null means the field was absent, which a wrapper type lets callers tell apart from a present
   * empty string; there is no separate presence bit.
   */
  private StringValue alias_;
  /**
   * <pre>
   **
   * Site fields
   * </pre>
   *
   * <code>.google.protobuf.StringValue alias = 3;</code>
   * @return Whether the alias field is set.
   */
  @Override
  public boolean hasAlias() {
    // Presence is purely the null check. A StringValue holding "" still counts as set and is still
    // serialized.
    return alias_ != null;
  }
  /**
   * <pre>
   **
   * Site fields
   * </pre>
   *
   * <code>.google.protobuf.StringValue alias = 3;</code>
   * @return The alias.
   */
  @Override
  public StringValue getAlias() {
    // Never returns null. An unset alias reads as the shared default StringValue, so only hasAlias
    // can tell unset from empty.
    return alias_ == null ? StringValue.getDefaultInstance() : alias_;
  }
  /**
   * <pre>
   **
   * Site fields
   * </pre>
   *
   * <code>.google.protobuf.StringValue alias = 3;</code>
   */
  @Override
  public StringValueOrBuilder getAliasOrBuilder() {
    // The message is immutable, so the same object serves as the read-only view.
    return getAlias();
  }

  public static final int PASSWORD_FIELD_NUMBER = 4;
  /**
   * Null means unset; the getters below substitute the default StringValue just as they do for
   * alias.
   */
  private StringValue password_;
  /**
   * <code>.google.protobuf.StringValue password = 4;</code>
   * @return Whether the password field is set.
   */
  @Override
  public boolean hasPassword() {
    // Presence is the null check, so a password set to an empty StringValue still counts as
    // present.
    return password_ != null;
  }
  /**
   * <code>.google.protobuf.StringValue password = 4;</code>
   * @return The password.
   */
  @Override
  public StringValue getPassword() {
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
   * Null means unset, with the same default substitution as alias.
   */
  private StringValue username_;
  /**
   * <code>.google.protobuf.StringValue username = 5;</code>
   * @return Whether the username field is set.
   */
  @Override
  public boolean hasUsername() {
    return username_ != null;
  }
  /**
   * <code>.google.protobuf.StringValue username = 5;</code>
   * @return The username.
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

  public static final int PORT_FIELD_NUMBER = 6;
  /**
   * Null means unset. Wrapping the int lets a present port of 0 differ from an absent port.
   */
  private Int32Value port_;
  /**
   * <code>.google.protobuf.Int32Value port = 6;</code>
   * @return Whether the port field is set.
   */
  @Override
  public boolean hasPort() {
    // True for any non-null wrapper, including one that holds 0.
    return port_ != null;
  }
  /**
   * <code>.google.protobuf.Int32Value port = 6;</code>
   * @return The port.
   */
  @Override
  public Int32Value getPort() {
    // An unset port reads as the default Int32Value, whose value is 0, so check hasPort before
    // trusting 0.
    return port_ == null ? Int32Value.getDefaultInstance() : port_;
  }
  /**
   * <code>.google.protobuf.Int32Value port = 6;</code>
   */
  @Override
  public Int32ValueOrBuilder getPortOrBuilder() {
    return getPort();
  }

  public static final int INVALIDCERTWARNING_FIELD_NUMBER = 7;
  /**
   * Null means unset. The wrapper separates an explicit false from an absent flag.
   */
  private BoolValue invalidCertWarning_;
  /**
   * <code>.google.protobuf.BoolValue invalidCertWarning = 7;</code>
   * @return Whether the invalidCertWarning field is set.
   */
  @Override
  public boolean hasInvalidCertWarning() {
    return invalidCertWarning_ != null;
  }
  /**
   * <code>.google.protobuf.BoolValue invalidCertWarning = 7;</code>
   * @return The invalidCertWarning.
   */
  @Override
  public BoolValue getInvalidCertWarning() {
    // An unset flag reads as the default BoolValue, which holds false.
    return invalidCertWarning_ == null ? BoolValue.getDefaultInstance() : invalidCertWarning_;
  }
  /**
   * <code>.google.protobuf.BoolValue invalidCertWarning = 7;</code>
   */
  @Override
  public BoolValueOrBuilder getInvalidCertWarningOrBuilder() {
    return getInvalidCertWarning();
  }

  /**
   * The field number is 9, not 8, and must match tag 74 in the parser and the numbers used in
   * writeTo and getSerializedSize.
   */
  public static final int SERVERVERSION_FIELD_NUMBER = 9;
  /**
   * Null means unset, with the same default substitution as alias.
   */
  private StringValue serverVersion_;
  /**
   * <code>.google.protobuf.StringValue serverVersion = 9;</code>
   * @return Whether the serverVersion field is set.
   */
  @Override
  public boolean hasServerVersion() {
    return serverVersion_ != null;
  }
  /**
   * <code>.google.protobuf.StringValue serverVersion = 9;</code>
   * @return The serverVersion.
   */
  @Override
  public StringValue getServerVersion() {
    return serverVersion_ == null ? StringValue.getDefaultInstance() : serverVersion_;
  }
  /**
   * <code>.google.protobuf.StringValue serverVersion = 9;</code>
   */
  @Override
  public StringValueOrBuilder getServerVersionOrBuilder() {
    return getServerVersion();
  }

  /**
   * Caches the result of isInitialized: -1 not yet computed, 0 false, 1 true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message has no required fields, so the first call stores 1 and every later call returns
    // at the first check.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Empty strings are skipped on the wire, so a receiver cannot tell an empty token from an
    // absent one. Calling getAuthTokenBytes also caches the bytes that writeString then takes from
    // authToken_.
    if (!getAuthTokenBytes().isEmpty()) {
      GeneratedMessageV3.writeString(output, 1, authToken_);
    }
    if (!getIdBytes().isEmpty()) {
      GeneratedMessageV3.writeString(output, 2, id_);
    }
    // Wrapper fields are written whenever they are non-null, even if they hold the default. For
    // example, a port set to Int32Value 0 is still emitted, so the receiver's hasPort is true.
    if (alias_ != null) {
      output.writeMessage(3, getAlias());
    }
    if (password_ != null) {
      output.writeMessage(4, getPassword());
    }
    if (username_ != null) {
      output.writeMessage(5, getUsername());
    }
    if (port_ != null) {
      // Fields go out in ascending number order, 1 through 7 and then 9, which matches the size
      // sum in getSerializedSize.
      output.writeMessage(6, getPort());
    }
    if (invalidCertWarning_ != null) {
      output.writeMessage(7, getInvalidCertWarning());
    }
    if (serverVersion_ != null) {
      output.writeMessage(9, getServerVersion());
    }
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize starts at -1; because the message never changes after construction, the first
    // computed size can be reused for later calls.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    // Mirrors writeTo exactly, field for field, so the cached size always equals the bytes
    // written.
    if (!getAuthTokenBytes().isEmpty()) {
      // A string field costs one tag byte, a varint length and its UTF-8 bytes; for example, a
      // token "abc" adds 1 + 1 + 3 = 5 bytes.
      size += GeneratedMessageV3.computeStringSize(1, authToken_);
    }
    if (!getIdBytes().isEmpty()) {
      size += GeneratedMessageV3.computeStringSize(2, id_);
    }
    if (alias_ != null) {
      // A message field costs its tag, a length varint and the nested payload. For example, port
      // 8080 has a payload of 1 tag byte plus 2 varint bytes = 3, so it adds 1 + 1 + 3 = 5 bytes.
      size += CodedOutputStream
        .computeMessageSize(3, getAlias());
    }
    if (password_ != null) {
      size += CodedOutputStream
        .computeMessageSize(4, getPassword());
    }
    if (username_ != null) {
      size += CodedOutputStream
        .computeMessageSize(5, getUsername());
    }
    if (port_ != null) {
      size += CodedOutputStream
        .computeMessageSize(6, getPort());
    }
    if (invalidCertWarning_ != null) {
      size += CodedOutputStream
        .computeMessageSize(7, getInvalidCertWarning());
    }
    if (serverVersion_ != null) {
      size += CodedOutputStream
        .computeMessageSize(9, getServerVersion());
    }
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // The same instance is equal to itself without any field checks.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof UpdateSiteRequest)) {
      // Other message types fall back to the base class comparison.
      return super.equals(obj);
    }
    UpdateSiteRequest other = (UpdateSiteRequest) obj;

    // Strings compare by decoded value, so a String and a ByteString holding the same text are
    // equal; an unset id and "" are also equal because both read as "".
    if (!getAuthToken()
        .equals(other.getAuthToken())) return false;
    if (!getId()
        .equals(other.getId())) return false;
    // Presence is compared before value, so a message with alias set to "" differs from one with
    // alias unset, even though both getAlias calls return an empty value.
    if (hasAlias() != other.hasAlias()) return false;
    if (hasAlias()) {
      if (!getAlias()
          .equals(other.getAlias())) return false;
    }
    if (hasPassword() != other.hasPassword()) return false;
    if (hasPassword()) {
      if (!getPassword()
          .equals(other.getPassword())) return false;
    }
    if (hasUsername() != other.hasUsername()) return false;
    if (hasUsername()) {
      if (!getUsername()
          .equals(other.getUsername())) return false;
    }
    if (hasPort() != other.hasPort()) return false;
    if (hasPort()) {
      if (!getPort()
          .equals(other.getPort())) return false;
    }
    if (hasInvalidCertWarning() != other.hasInvalidCertWarning()) return false;
    if (hasInvalidCertWarning()) {
      if (!getInvalidCertWarning()
          .equals(other.getInvalidCertWarning())) return false;
    }
    if (hasServerVersion() != other.hasServerVersion()) return false;
    if (hasServerVersion()) {
      if (!getServerVersion()
          .equals(other.getServerVersion())) return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // 0 doubles as "not yet computed", so a message whose hash really is 0 recomputes it on every
    // call without changing the result.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // The descriptor is mixed in first, so messages of different types with equal fields are
    // unlikely to collide.
    hash = 19 * hash + getDescriptorForType().hashCode();
    // Each field number is mixed in before its value, so the same value in two different fields
    // yields different hashes. Wrapper fields contribute only when present, which keeps hashCode
    // consistent with equals.
    hash = (37 * hash) + AUTH_TOKEN_FIELD_NUMBER;
    hash = (53 * hash) + getAuthToken().hashCode();
    hash = (37 * hash) + ID_FIELD_NUMBER;
    hash = (53 * hash) + getId().hashCode();
    if (hasAlias()) {
      hash = (37 * hash) + ALIAS_FIELD_NUMBER;
      hash = (53 * hash) + getAlias().hashCode();
    }
    if (hasPassword()) {
      hash = (37 * hash) + PASSWORD_FIELD_NUMBER;
      hash = (53 * hash) + getPassword().hashCode();
    }
    if (hasUsername()) {
      hash = (37 * hash) + USERNAME_FIELD_NUMBER;
      hash = (53 * hash) + getUsername().hashCode();
    }
    if (hasPort()) {
      hash = (37 * hash) + PORT_FIELD_NUMBER;
      hash = (53 * hash) + getPort().hashCode();
    }
    if (hasInvalidCertWarning()) {
      hash = (37 * hash) + INVALIDCERTWARNING_FIELD_NUMBER;
      hash = (53 * hash) + getInvalidCertWarning().hashCode();
    }
    if (hasServerVersion()) {
      hash = (37 * hash) + SERVERVERSION_FIELD_NUMBER;
      hash = (53 * hash) + getServerVersion().hashCode();
    }
    // unknownFields is the base-class field; getUnknownFields here always reports an empty set, so
    // this term is effectively the same for every instance.
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * All byte-array and ByteString overloads delegate to PARSER, which runs the parsing constructor
   * and then checks isInitialized. They throw InvalidProtocolBufferException on malformed input.
   */
  public static UpdateSiteRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static UpdateSiteRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static UpdateSiteRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static UpdateSiteRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream overloads go through parseWithIOException, which rethrows a plain IOException from
   * the stream as such instead of wrapping it.
   */
  public static UpdateSiteRequest parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static UpdateSiteRequest parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and then exactly that many bytes, so several messages can
   * be stored back to back in one stream.
   */
  public static UpdateSiteRequest parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static UpdateSiteRequest parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads from an already-open coded stream; parsing stops at the end of the stream or at an
   * end-group tag.
   */
  public static UpdateSiteRequest parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static UpdateSiteRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * newBuilderForType and newBuilder both return an empty builder.
   */
  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // DEFAULT_INSTANCE.toBuilder takes the branch that returns a plain new Builder, skipping a
    // merge of empty values.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(UpdateSiteRequest prototype) {
    // The prototype's non-empty strings and present wrappers are copied into a fresh builder by
    // mergeFrom.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Merging from this message copies only non-empty strings and non-null wrappers, which
    // suffices because the new builder starts with "" and nulls.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder with a parent reports edits to that parent, so a containing message's builder
    // learns when this nested builder changes.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code pelcotools.UpdateSiteRequest}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:pelcotools.UpdateSiteRequest)
      UpdateSiteRequestOrBuilder {
    /**
     * The same descriptor as the message class, reachable from the builder type.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return MeldavikToolsProto.internal_static_pelcotools_UpdateSiteRequest_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // The same accessor table as the message, so reflective calls on a builder and on a message
      // resolve to the same fields.
      return MeldavikToolsProto.internal_static_pelcotools_UpdateSiteRequest_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              UpdateSiteRequest.class, UpdateSiteRequest.Builder.class);
    }

    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      // Registers the parent that onChanged notifies.
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (UpdateSiteRequest.alwaysUseFieldBuilders) {
      }
    }
    @Override
    public Builder clear() {
      // Resets every field to its DEFAULT_INSTANCE value. Dropping the nested field builders also
      // detaches any StringValue or Int32Value builders handed out earlier, so edits through them
      // no longer reach this builder.
      super.clear();
      authToken_ = "";

      id_ = "";

      // Both branches null the value; the else branch also discards the field builder, since
      // hasAlias would otherwise still see it and report the field as set.
      if (aliasBuilder_ == null) {
        alias_ = null;
      } else {
        alias_ = null;
        aliasBuilder_ = null;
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
      if (portBuilder_ == null) {
        port_ = null;
      } else {
        port_ = null;
        portBuilder_ = null;
      }
      if (invalidCertWarningBuilder_ == null) {
        invalidCertWarning_ = null;
      } else {
        invalidCertWarning_ = null;
        invalidCertWarningBuilder_ = null;
      }
      if (serverVersionBuilder_ == null) {
        serverVersion_ = null;
      } else {
        serverVersion_ = null;
        serverVersionBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return MeldavikToolsProto.internal_static_pelcotools_UpdateSiteRequest_descriptor;
    }

    @Override
    public UpdateSiteRequest getDefaultInstanceForType() {
      return UpdateSiteRequest.getDefaultInstance();
    }

    @Override
    public UpdateSiteRequest build() {
      // isInitialized is always true for this type, so in practice build never throws and returns
      // the same result as buildPartial.
      UpdateSiteRequest result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public UpdateSiteRequest buildPartial() {
      // Copies references rather than values. The strings are shared as whatever String or
      // ByteString form the builder holds, and plain wrapper messages are immutable, so sharing
      // them is sound.
      UpdateSiteRequest result = new UpdateSiteRequest(this);
      result.authToken_ = authToken_;
      result.id_ = id_;
      if (aliasBuilder_ == null) {
        result.alias_ = alias_;
      } else {
        // A field builder, when one exists, is the only holder of the value, because creating it
        // set alias_ to null; its current state is built into a message here.
        result.alias_ = aliasBuilder_.build();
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
      if (portBuilder_ == null) {
        result.port_ = port_;
      } else {
        result.port_ = portBuilder_.build();
      }
      if (invalidCertWarningBuilder_ == null) {
        result.invalidCertWarning_ = invalidCertWarning_;
      } else {
        result.invalidCertWarning_ = invalidCertWarningBuilder_.build();
      }
      if (serverVersionBuilder_ == null) {
        result.serverVersion_ = serverVersion_;
      } else {
        result.serverVersion_ = serverVersionBuilder_.build();
      }
      // onBuilt marks the builder clean, so the next edit notifies the parent again.
      onBuilt();
      return result;
    }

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
    @Override
    public Builder mergeFrom(Message other) {
      // Messages of this exact type take the typed merge below; any other message is merged by
      // reflection over descriptor fields.
      if (other instanceof UpdateSiteRequest) {
        return mergeFrom((UpdateSiteRequest)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(UpdateSiteRequest other) {
      // Merging the default instance changes nothing, so it returns before the onChanged call at
      // the end.
      if (other == UpdateSiteRequest.getDefaultInstance()) return this;
      // Empty strings never overwrite, so a merge cannot clear a value. For example, a builder
      // with id "7" merged with an other whose id is "" keeps "7".
      if (!other.getAuthToken().isEmpty()) {
        // Copies the raw stored object, String or ByteString, without forcing a conversion.
        authToken_ = other.authToken_;
        onChanged();
      }
      if (!other.getId().isEmpty()) {
        id_ = other.id_;
        onChanged();
      }
      // Only present wrappers are merged, and each goes through its merge method, which combines
      // values rather than replacing them.
      if (other.hasAlias()) {
        mergeAlias(other.getAlias());
      }
      if (other.hasPassword()) {
        mergePassword(other.getPassword());
      }
      if (other.hasUsername()) {
        mergeUsername(other.getUsername());
      }
      if (other.hasPort()) {
        mergePort(other.getPort());
      }
      if (other.hasInvalidCertWarning()) {
        mergeInvalidCertWarning(other.getInvalidCertWarning());
      }
      if (other.hasServerVersion()) {
        mergeServerVersion(other.getServerVersion());
      }
      // Fires even when only empty or unset fields were merged, so the parent is notified on every
      // non-default merge.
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
      UpdateSiteRequest parsedMessage = null;
      try {
        // Parses into a separate message first and then merges it, so fields already in this
        // builder are kept unless the input overrides them.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error the partly read message is recovered and, through the finally block,
        // still merged into this builder before the exception leaves.
        parsedMessage = (UpdateSiteRequest) e.getUnfinishedMessage();
        // Rethrows the underlying IOException when there is one, otherwise the protocol exception
        // itself.
        throw e.unwrapIOException();
      } finally {
        // A successful parse and a failed parse that produced a partial message both merge here;
        // parsedMessage is null only when the failure left no partial message.
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }

    /**
     * Uses the same String-or-ByteString scheme as the message field, but without volatile, since
     * a builder is not meant to be shared between threads.
     */
    private Object authToken_ = "";
    /**
     * <pre>
     **
     * Authentication token
     * </pre>
     *
     * <code>string auth_token = 1;</code>
     * @return The authToken.
     */
    public String getAuthToken() {
      // Decodes bytes set through setAuthTokenBytes or copied by mergeFrom, and caches the String.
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
     **
     * Authentication token
     * </pre>
     *
     * <code>string auth_token = 1;</code>
     * @return The bytes for authToken.
     */
    public ByteString
        getAuthTokenBytes() {
      // Encodes and caches the bytes, replacing the stored String.
      Object ref = authToken_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        authToken_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     **
     * Authentication token
     * </pre>
     *
     * <code>string auth_token = 1;</code>
     * @param value The authToken to set.
     * @return This builder for chaining.
     */
    public Builder setAuthToken(
        String value) {
      // Null is rejected because "" is the only representation of an empty token.
      if (value == null) {
    throw new NullPointerException();
  }
  
      authToken_ = value;
      // Notifies any parent builder that this one has changed.
      onChanged();
      return this;
    }
    /**
     * <pre>
     **
     * Authentication token
     * </pre>
     *
     * <code>string auth_token = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearAuthToken() {
      
      // Resets to the default instance's value, which is "".
      authToken_ = getDefaultInstance().getAuthToken();
      onChanged();
      return this;
    }
    /**
     * <pre>
     **
     * Authentication token
     * </pre>
     *
     * <code>string auth_token = 1;</code>
     * @param value The bytes for authToken to set.
     * @return This builder for chaining.
     */
    public Builder setAuthTokenBytes(
        ByteString value) {
      // Null is rejected here as in setAuthToken.
      if (value == null) {
    throw new NullPointerException();
  }
  // checkByteStringIsUtf8 throws IllegalArgumentException for malformed UTF-8, so getAuthToken can
  // later decode without error.
  checkByteStringIsUtf8(value);
      
      authToken_ = value;
      onChanged();
      return this;
    }

    /**
     * Uses the same storage scheme as the builder's authToken_.
     */
    private Object id_ = "";
    /**
     * <pre>
     **
     * Site ID number
     * </pre>
     *
     * <code>string id = 2;</code>
     * @return The id.
     */
    public String getId() {
      // Decodes and caches the String form exactly as the builder's getAuthToken does.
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
     * <pre>
     **
     * Site ID number
     * </pre>
     *
     * <code>string id = 2;</code>
     * @return The bytes for id.
     */
    public ByteString
        getIdBytes() {
      // Encodes and caches the byte form exactly as the builder's getAuthTokenBytes does.
      Object ref = id_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        id_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     **
     * Site ID number
     * </pre>
     *
     * <code>string id = 2;</code>
     * @param value The id to set.
     * @return This builder for chaining.
     */
    public Builder setId(
        String value) {
      // Null is rejected; clearId is the way to return to "".
      if (value == null) {
    throw new NullPointerException();
  }
  
      id_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     **
     * Site ID number
     * </pre>
     *
     * <code>string id = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearId() {
      
      // Resets to "", the default instance's id.
      id_ = getDefaultInstance().getId();
      onChanged();
      return this;
    }
    /**
     * <pre>
     **
     * Site ID number
     * </pre>
     *
     * <code>string id = 2;</code>
     * @param value The bytes for id to set.
     * @return This builder for chaining.
     */
    public Builder setIdBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Rejects bytes that are not valid UTF-8 with IllegalArgumentException before storing them.
  checkByteStringIsUtf8(value);
      
      id_ = value;
      onChanged();
      return this;
    }

    /**
     * Alias lives in one of two places: the plain alias_ value, or aliasBuilder_ once
     * getAliasBuilder or getAliasFieldBuilder has created it. After that alias_ stays null and
     * every accessor reads through the builder.
     */
    private StringValue alias_;
    private SingleFieldBuilderV3<
        StringValue, StringValue.Builder, StringValueOrBuilder> aliasBuilder_;
    /**
     * <pre>
     **
     * Site fields
     * </pre>
     *
     * <code>.google.protobuf.StringValue alias = 3;</code>
     * @return Whether the alias field is set.
     */
    public boolean hasAlias() {
      // A field builder counts as presence even if nothing was set through it. Calling
      // getAliasBuilder alone therefore makes hasAlias true and adds an empty alias to the built
      // message.
      return aliasBuilder_ != null || alias_ != null;
    }
    /**
     * <pre>
     **
     * Site fields
     * </pre>
     *
     * <code>.google.protobuf.StringValue alias = 3;</code>
     * @return The alias.
     */
    public StringValue getAlias() {
      // Without a field builder, null reads as the default StringValue; with one, the builder's
      // current state is built into a message on each call.
      if (aliasBuilder_ == null) {
        return alias_ == null ? StringValue.getDefaultInstance() : alias_;
      } else {
        return aliasBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     **
     * Site fields
     * </pre>
     *
     * <code>.google.protobuf.StringValue alias = 3;</code>
     */
    public Builder setAlias(StringValue value) {
      // On the plain path null is refused explicitly; on the field-builder path the value goes to
      // the nested builder, which its parent then sees as changed.
      if (aliasBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        alias_ = value;
        onChanged();
      } else {
        aliasBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <pre>
     **
     * Site fields
     * </pre>
     *
     * <code>.google.protobuf.StringValue alias = 3;</code>
     */
    public Builder setAlias(
        StringValue.Builder builderForValue) {
      if (aliasBuilder_ == null) {
        // The passed builder is built at once, so later edits to it do not affect this field.
        alias_ = builderForValue.build();
        onChanged();
      } else {
        aliasBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <pre>
     **
     * Site fields
     * </pre>
     *
     * <code>.google.protobuf.StringValue alias = 3;</code>
     */
    public Builder mergeAlias(StringValue value) {
      // Merging follows StringValue's own rule that only a non-empty value overwrites. For
      // example, alias "North" merged with an empty StringValue stays "North", while merging
      // "South" gives "South".
      if (aliasBuilder_ == null) {
        if (alias_ != null) {
          alias_ =
            StringValue.newBuilder(alias_).mergeFrom(value).buildPartial();
        } else {
          // With nothing to merge into, the incoming message is stored as is.
          alias_ = value;
        }
        onChanged();
      } else {
        aliasBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <pre>
     **
     * Site fields
     * </pre>
     *
     * <code>.google.protobuf.StringValue alias = 3;</code>
     */
    public Builder clearAlias() {
      // On the builder path nulling both fields returns the alias to unset; handed-out nested
      // builders are detached from this builder.
      if (aliasBuilder_ == null) {
        alias_ = null;
        onChanged();
      } else {
        alias_ = null;
        aliasBuilder_ = null;
      }

      return this;
    }
    /**
     * <pre>
     **
     * Site fields
     * </pre>
     *
     * <code>.google.protobuf.StringValue alias = 3;</code>
     */
    public StringValue.Builder getAliasBuilder() {
      
      // onChanged fires before the builder is handed out, since callers are expected to edit
      // through it. Edits made later through the returned builder reach this builder through the
      // field builder's parent link.
      onChanged();
      return getAliasFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     **
     * Site fields
     * </pre>
     *
     * <code>.google.protobuf.StringValue alias = 3;</code>
     */
    public StringValueOrBuilder getAliasOrBuilder() {
      // Returns a live read-only view of the nested builder when one exists, so nothing is built
      // just to read a value.
      if (aliasBuilder_ != null) {
        return aliasBuilder_.getMessageOrBuilder();
      } else {
        return alias_ == null ?
            StringValue.getDefaultInstance() : alias_;
      }
    }
    /**
     * <pre>
     **
     * Site fields
     * </pre>
     *
     * <code>.google.protobuf.StringValue alias = 3;</code>
     */
    private SingleFieldBuilderV3<
        StringValue, StringValue.Builder, StringValueOrBuilder>
        getAliasFieldBuilder() {
      if (aliasBuilder_ == null) {
        // The field builder is seeded with the current alias, or the default if unset, linked to
        // this builder as its parent, and told whether this builder is currently clean.
        aliasBuilder_ = new SingleFieldBuilderV3<
            StringValue, StringValue.Builder, StringValueOrBuilder>(
                getAlias(),
                getParentForChildren(),
                isClean());
        // Ownership moves to the field builder; leaving alias_ set would let the two copies drift
        // apart.
        alias_ = null;
      }
      return aliasBuilder_;
    }

    /**
     * Password uses the same two-place storage as alias: the plain value, or passwordBuilder_ once
     * one exists, never both.
     */
    private StringValue password_;
    private SingleFieldBuilderV3<
        StringValue, StringValue.Builder, StringValueOrBuilder> passwordBuilder_;
    /**
     * <code>.google.protobuf.StringValue password = 4;</code>
     * @return Whether the password field is set.
     */
    public boolean hasPassword() {
      // A created field builder counts as presence, exactly as with alias.
      return passwordBuilder_ != null || password_ != null;
    }
    /**
     * <code>.google.protobuf.StringValue password = 4;</code>
     * @return The password.
     */
    public StringValue getPassword() {
      // Returns the default StringValue when unset, otherwise the plain value or the nested
      // builder's built state.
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
      // Null is refused on the plain path; the field-builder path hands the value to the nested
      // builder.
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
      if (passwordBuilder_ == null) {
        // The passed builder is built at once, so later edits to it are not seen here.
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
      if (passwordBuilder_ == null) {
        // Combines the values by StringValue's merge rule, so an empty incoming password leaves
        // the current one in place.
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
      // Clears both storage places so hasPassword becomes false.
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
      
      // Creating the field builder makes the password present even if the returned builder is
      // never edited.
      onChanged();
      return getPasswordFieldBuilder().getBuilder();
    }
    /**
     * <code>.google.protobuf.StringValue password = 4;</code>
     */
    public StringValueOrBuilder getPasswordOrBuilder() {
      // Reads through the nested builder when present, otherwise falls back to the default
      // instance for an unset field.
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
      if (passwordBuilder_ == null) {
        // Seeds the nested builder with the current password and hands it sole ownership by
        // nulling password_.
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
     * Username uses the same two-place storage as alias.
     */
    private StringValue username_;
    private SingleFieldBuilderV3<
        StringValue, StringValue.Builder, StringValueOrBuilder> usernameBuilder_;
    /**
     * <code>.google.protobuf.StringValue username = 5;</code>
     * @return Whether the username field is set.
     */
    public boolean hasUsername() {
      // True once a value is stored or a field builder has been created.
      return usernameBuilder_ != null || username_ != null;
    }
    /**
     * <code>.google.protobuf.StringValue username = 5;</code>
     * @return The username.
     */
    public StringValue getUsername() {
      // Returns the default StringValue when unset, otherwise the plain value or the nested
      // builder's built state.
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
      // Null is refused on the plain path, as for alias.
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
      if (usernameBuilder_ == null) {
        // Follows StringValue's merge rule: a non-empty incoming username replaces, an empty one
        // leaves the current value.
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
      // Both branches leave username unset; the else branch also detaches the field builder.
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
      
      // Using the returned builder marks username as present.
      onChanged();
      return getUsernameFieldBuilder().getBuilder();
    }
    /**
     * <code>.google.protobuf.StringValue username = 5;</code>
     */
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
      if (usernameBuilder_ == null) {
        // Seeds the nested builder and takes over ownership from username_.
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
     * Port uses the same two-place storage as alias, with Int32Value in place of StringValue.
     */
    private Int32Value port_;
    private SingleFieldBuilderV3<
        Int32Value, Int32Value.Builder, Int32ValueOrBuilder> portBuilder_;
    /**
     * <code>.google.protobuf.Int32Value port = 6;</code>
     * @return Whether the port field is set.
     */
    public boolean hasPort() {
      // True once a value or a field builder exists, even when the value inside is 0.
      return portBuilder_ != null || port_ != null;
    }
    /**
     * <code>.google.protobuf.Int32Value port = 6;</code>
     * @return The port.
     */
    public Int32Value getPort() {
      // An unset port reads as the default Int32Value, whose value is 0.
      if (portBuilder_ == null) {
        return port_ == null ? Int32Value.getDefaultInstance() : port_;
      } else {
        return portBuilder_.getMessage();
      }
    }
    /**
     * <code>.google.protobuf.Int32Value port = 6;</code>
     */
    public Builder setPort(Int32Value value) {
      // Null is refused on the plain path.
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
     * <code>.google.protobuf.Int32Value port = 6;</code>
     */
    public Builder setPort(
        Int32Value.Builder builderForValue) {
      if (portBuilder_ == null) {
        // Builds the passed builder immediately, freezing its current value.
        port_ = builderForValue.build();
        onChanged();
      } else {
        portBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>.google.protobuf.Int32Value port = 6;</code>
     */
    public Builder mergePort(Int32Value value) {
      if (portBuilder_ == null) {
        // Int32Value's merge copies only a non-zero value. For example, port 554 merged with 0
        // stays 554, while merging 8080 gives 8080; a merge can therefore never set the port to 0.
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
     * <code>.google.protobuf.Int32Value port = 6;</code>
     */
    public Builder clearPort() {
      // Returns the port to unset; setPort with a zero Int32Value is the way to store an explicit
      // 0.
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
     * <code>.google.protobuf.Int32Value port = 6;</code>
     */
    public Int32Value.Builder getPortBuilder() {
      
      // Creating the field builder marks the port present even when the returned builder is left
      // unchanged.
      onChanged();
      return getPortFieldBuilder().getBuilder();
    }
    /**
     * <code>.google.protobuf.Int32Value port = 6;</code>
     */
    public Int32ValueOrBuilder getPortOrBuilder() {
      // Reads through the nested builder when one exists, otherwise returns the stored value or
      // the default.
      if (portBuilder_ != null) {
        return portBuilder_.getMessageOrBuilder();
      } else {
        return port_ == null ?
            Int32Value.getDefaultInstance() : port_;
      }
    }
    /**
     * <code>.google.protobuf.Int32Value port = 6;</code>
     */
    private SingleFieldBuilderV3<
        Int32Value, Int32Value.Builder, Int32ValueOrBuilder>
        getPortFieldBuilder() {
      if (portBuilder_ == null) {
        // Seeds the nested builder with the current port and hands ownership to it.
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
     * The invalidCertWarning flag uses the same two-place storage, with BoolValue as the wrapper.
     */
    private BoolValue invalidCertWarning_;
    private SingleFieldBuilderV3<
        BoolValue, BoolValue.Builder, BoolValueOrBuilder> invalidCertWarningBuilder_;
    /**
     * <code>.google.protobuf.BoolValue invalidCertWarning = 7;</code>
     * @return Whether the invalidCertWarning field is set.
     */
    public boolean hasInvalidCertWarning() {
      // True once a value or a field builder exists, even when the flag inside is false.
      return invalidCertWarningBuilder_ != null || invalidCertWarning_ != null;
    }
    /**
     * <code>.google.protobuf.BoolValue invalidCertWarning = 7;</code>
     * @return The invalidCertWarning.
     */
    public BoolValue getInvalidCertWarning() {
      // An unset flag reads as the default BoolValue, which is false.
      if (invalidCertWarningBuilder_ == null) {
        return invalidCertWarning_ == null ? BoolValue.getDefaultInstance() : invalidCertWarning_;
      } else {
        return invalidCertWarningBuilder_.getMessage();
      }
    }
    /**
     * <code>.google.protobuf.BoolValue invalidCertWarning = 7;</code>
     */
    public Builder setInvalidCertWarning(BoolValue value) {
      // Null is refused on the plain path.
      if (invalidCertWarningBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        invalidCertWarning_ = value;
        onChanged();
      } else {
        invalidCertWarningBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <code>.google.protobuf.BoolValue invalidCertWarning = 7;</code>
     */
    public Builder setInvalidCertWarning(
        BoolValue.Builder builderForValue) {
      if (invalidCertWarningBuilder_ == null) {
        // Builds the passed builder immediately, so later changes to it are ignored.
        invalidCertWarning_ = builderForValue.build();
        onChanged();
      } else {
        invalidCertWarningBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>.google.protobuf.BoolValue invalidCertWarning = 7;</code>
     */
    public Builder mergeInvalidCertWarning(BoolValue value) {
      if (invalidCertWarningBuilder_ == null) {
        // BoolValue's merge copies only true. For example, merging false into a stored true keeps
        // true, so turning the flag off needs setInvalidCertWarning or clearInvalidCertWarning.
        if (invalidCertWarning_ != null) {
          invalidCertWarning_ =
            BoolValue.newBuilder(invalidCertWarning_).mergeFrom(value).buildPartial();
        } else {
          invalidCertWarning_ = value;
        }
        onChanged();
      } else {
        invalidCertWarningBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <code>.google.protobuf.BoolValue invalidCertWarning = 7;</code>
     */
    public Builder clearInvalidCertWarning() {
      // Returns the flag to unset, which is different from an explicit false.
      if (invalidCertWarningBuilder_ == null) {
        invalidCertWarning_ = null;
        onChanged();
      } else {
        invalidCertWarning_ = null;
        invalidCertWarningBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>.google.protobuf.BoolValue invalidCertWarning = 7;</code>
     */
    public BoolValue.Builder getInvalidCertWarningBuilder() {
      
      // Creating the field builder marks the flag present even if the returned builder is never
      // edited.
      onChanged();
      return getInvalidCertWarningFieldBuilder().getBuilder();
    }
    /**
     * <code>.google.protobuf.BoolValue invalidCertWarning = 7;</code>
     */
    public BoolValueOrBuilder getInvalidCertWarningOrBuilder() {
      // Reads through the nested builder when one exists, otherwise returns the stored value or
      // the default.
      if (invalidCertWarningBuilder_ != null) {
        return invalidCertWarningBuilder_.getMessageOrBuilder();
      } else {
        return invalidCertWarning_ == null ?
            BoolValue.getDefaultInstance() : invalidCertWarning_;
      }
    }
    /**
     * <code>.google.protobuf.BoolValue invalidCertWarning = 7;</code>
     */
    private SingleFieldBuilderV3<
        BoolValue, BoolValue.Builder, BoolValueOrBuilder>
        getInvalidCertWarningFieldBuilder() {
      if (invalidCertWarningBuilder_ == null) {
        // Seeds the nested builder with the current flag and hands ownership to it.
        invalidCertWarningBuilder_ = new SingleFieldBuilderV3<
            BoolValue, BoolValue.Builder, BoolValueOrBuilder>(
                getInvalidCertWarning(),
                getParentForChildren(),
                isClean());
        invalidCertWarning_ = null;
      }
      return invalidCertWarningBuilder_;
    }

    /**
     * Holds field 9 with the same two-place storage as alias.
     */
    private StringValue serverVersion_;
    private SingleFieldBuilderV3<
        StringValue, StringValue.Builder, StringValueOrBuilder> serverVersionBuilder_;
    /**
     * <code>.google.protobuf.StringValue serverVersion = 9;</code>
     * @return Whether the serverVersion field is set.
     */
    public boolean hasServerVersion() {
      // True once a value or a field builder exists.
      return serverVersionBuilder_ != null || serverVersion_ != null;
    }
    /**
     * <code>.google.protobuf.StringValue serverVersion = 9;</code>
     * @return The serverVersion.
     */
    public StringValue getServerVersion() {
      // Returns the default StringValue when unset, otherwise the plain value or the nested
      // builder's built state.
      if (serverVersionBuilder_ == null) {
        return serverVersion_ == null ? StringValue.getDefaultInstance() : serverVersion_;
      } else {
        return serverVersionBuilder_.getMessage();
      }
    }
    /**
     * <code>.google.protobuf.StringValue serverVersion = 9;</code>
     */
    public Builder setServerVersion(StringValue value) {
      // Null is refused on the plain path.
      if (serverVersionBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        serverVersion_ = value;
        onChanged();
      } else {
        serverVersionBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <code>.google.protobuf.StringValue serverVersion = 9;</code>
     */
    public Builder setServerVersion(
        StringValue.Builder builderForValue) {
      if (serverVersionBuilder_ == null) {
        // Builds the passed builder immediately, so later edits to it do not reach this field.
        serverVersion_ = builderForValue.build();
        onChanged();
      } else {
        serverVersionBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>.google.protobuf.StringValue serverVersion = 9;</code>
     */
    public Builder mergeServerVersion(StringValue value) {
      if (serverVersionBuilder_ == null) {
        // Follows StringValue's merge rule: an empty incoming version leaves the current value in
        // place.
        if (serverVersion_ != null) {
          serverVersion_ =
            StringValue.newBuilder(serverVersion_).mergeFrom(value).buildPartial();
        } else {
          serverVersion_ = value;
        }
        onChanged();
      } else {
        serverVersionBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <code>.google.protobuf.StringValue serverVersion = 9;</code>
     */
    public Builder clearServerVersion() {
      // Both branches leave serverVersion unset; the else branch also detaches the field builder.
      if (serverVersionBuilder_ == null) {
        serverVersion_ = null;
        onChanged();
      } else {
        serverVersion_ = null;
        serverVersionBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>.google.protobuf.StringValue serverVersion = 9;</code>
     */
    public StringValue.Builder getServerVersionBuilder() {
      
      // Using the returned builder marks serverVersion as present.
      onChanged();
      return getServerVersionFieldBuilder().getBuilder();
    }
    /**
     * <code>.google.protobuf.StringValue serverVersion = 9;</code>
     */
    public StringValueOrBuilder getServerVersionOrBuilder() {
      // Reads through the nested builder when one exists, otherwise returns the stored value or
      // the default.
      if (serverVersionBuilder_ != null) {
        return serverVersionBuilder_.getMessageOrBuilder();
      } else {
        return serverVersion_ == null ?
            StringValue.getDefaultInstance() : serverVersion_;
      }
    }
    /**
     * <code>.google.protobuf.StringValue serverVersion = 9;</code>
     */
    private SingleFieldBuilderV3<
        StringValue, StringValue.Builder, StringValueOrBuilder>
        getServerVersionFieldBuilder() {
      if (serverVersionBuilder_ == null) {
        // Seeds the nested builder with the current value and takes over ownership from
        // serverVersion_.
        serverVersionBuilder_ = new SingleFieldBuilderV3<
            StringValue, StringValue.Builder, StringValueOrBuilder>(
                getServerVersion(),
                getParentForChildren(),
                isClean());
        serverVersion_ = null;
      }
      return serverVersionBuilder_;
    }
    /**
     * Returns the builder unchanged and discards the given set, matching the message side, where
     * unknown fields are never kept.
     */
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return this;
    }

    /**
     * Discards the given set as well, so merging messages never carries unknown fields along.
     */
    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return this;
    }


    // @@protoc_insertion_point(builder_scope:pelcotools.UpdateSiteRequest)
  }

  // @@protoc_insertion_point(class_scope:pelcotools.UpdateSiteRequest)
  private static final UpdateSiteRequest DEFAULT_INSTANCE;
  static {
    // Built with the no-argument constructor, so it holds "" for both strings and null for every
    // wrapper. newBuilder, getDefaultInstance and the typed mergeFrom's early return all rely on
    // this one shared instance.
    DEFAULT_INSTANCE = new UpdateSiteRequest();
  }

  /**
   * Every call returns the same instance, so identity checks against it, as in toBuilder and
   * mergeFrom, are valid.
   */
  public static UpdateSiteRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * The one parser for this type. parsePartialFrom runs the parsing constructor directly; the
   * parseFrom methods inherited from AbstractParser add the isInitialized check, which always
   * passes for this type.
   */
  private static final Parser<UpdateSiteRequest>
      PARSER = new AbstractParser<UpdateSiteRequest>() {
    @Override
    public UpdateSiteRequest parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new UpdateSiteRequest(input, extensionRegistry);
    }
  };

  /**
   * Exposes the shared parser for callers that parse messages of this type directly.
   */
  public static Parser<UpdateSiteRequest> parser() {
    return PARSER;
  }

  /**
   * Returns the same shared parser as the static parser method.
   */
  @Override
  public Parser<UpdateSiteRequest> getParserForType() {
    return PARSER;
  }

  /**
   * Lets generic code reach the shared default instance from any message of this type.
   */
  @Override
  public UpdateSiteRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
