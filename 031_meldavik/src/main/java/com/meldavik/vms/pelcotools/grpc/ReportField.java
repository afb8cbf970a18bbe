/*
 * Defines an immutable protocol buffer message for one report field, holding a numeric type, a
 * text name, a selected flag and a nested list of child fields of the same type, together with its
 * Type enum and a mutable Builder. Bytes become a message through PARSER, which calls the private
 * stream constructor to read tags until end of input. writeTo and getSerializedSize emit only the
 * fields that differ from their defaults. A Builder collects values and hands them to
 * buildPartial, which may share its child list with the new message, so the builder copies that
 * list before its next edit. Unrecognized tags are skipped and never kept.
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
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * <pre>
 * The type of each field that can be included in a
 * report.
 * </pre>
 *
 * Protobuf type {@code pelcotools.ReportField}
 */
public  final class ReportField extends
    GeneratedMessageV3 implements
    ReportFieldOrBuilder {
private static final long serialVersionUID = 0L;
  private int bitField0_;
  // Use ReportField.newBuilder() to construct.
  private ReportField(GeneratedMessageV3.Builder<?> builder) {
    // Field values are copied in by buildPartial after this returns, not by this constructor.
    super(builder);
  }
  /**
   * Sets every field to its default: type 0 (field_group), empty name, false, and an empty
   * immutable child list. The stream constructor calls this first so that absent fields keep these
   * values, and DEFAULT_INSTANCE is built from it.
   */
  private ReportField() {
    type_ = 0;
    name_ = "";
    selected_ = false;
    childFields_ = java.util.Collections.emptyList();
  }

  /**
   * Always returns the empty default set. The parser skips unrecognized tags and the builder's
   * unknown-field setters discard their input, so nothing unknown survives a parse and
   * reserialize.
   */
  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return UnknownFieldSet.getDefaultInstance();
  }
  /**
   * Reads tag after tag until a zero tag marks end of input or skipField reports an end-group tag,
   * filling fields as they appear. A later occurrence of type, name or selected overwrites an
   * earlier one, while each child-field occurrence is appended.
   */
  private ReportField(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // Bit 0x00000008 records that childFields_ has been replaced by a private ArrayList during
    // this parse. The first child allocates the list and later children reuse it.
    int mutable_bitField0_ = 0;
    try {
      boolean done = false;
      while (!done) {
        // A tag packs field number and wire type as (number << 3) | type. So 8 is field 1 varint,
        // 18 is field 2 length-delimited, 24 is field 3 varint and 82 is field 10
        // length-delimited.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // Unrecognized tags are skipped rather than stored, including a known field number
            // that arrives with another wire type, such as field 1 as tag 10.
            if (!input.skipField(tag)) {
              done = true;
            }
            break;
          }
          case 8: {
            // The raw number is kept even when Type has no constant for it. getTypeValue returns
            // it unchanged and writeTo writes it back; only getType maps it to UNRECOGNIZED.
            int rawValue = input.readEnum();

            type_ = rawValue;
            break;
          }
          case 18: {
            // Throws InvalidProtocolBufferException for bytes that are not valid UTF-8, so a
            // parsed name_ holds a String.
            String s = input.readStringRequireUtf8();

            name_ = s;
            break;
          }
          case 24: {

            selected_ = input.readBool();
            break;
          }
          case 82: {
            if (!((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
              childFields_ = new java.util.ArrayList<ReportField>();
              mutable_bitField0_ |= 0x00000008;
            }
            // Each child is parsed recursively with the same parser and registry, one level of
            // recursion per nesting level.
            childFields_.add(
                input.readMessage(ReportField.parser(), extensionRegistry));
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaching this partly filled message lets a caller such as
      // Builder.mergeFrom(CodedInputStream, ...) keep whatever was read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Any other I/O failure is wrapped so callers see a single exception type, again carrying
      // the partial message.
      throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, so a partial message handed out through the
      // exception also has an unmodifiable child list.
      if (((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
        childFields_ = java.util.Collections.unmodifiableList(childFields_);
      }
      makeExtensionsImmutable();
    }
  }
  /**
   * Returns the schema descriptor held by MeldavikToolsProto; reflective access and the Type
   * enum's descriptor lookup both start from it.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return MeldavikToolsProto.internal_static_pelcotools_ReportField_descriptor;
  }

  /**
   * Binds the descriptor's fields to this class's accessors on first use; the reflective getField
   * and setField calls rely on this table.
   */
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MeldavikToolsProto.internal_static_pelcotools_ReportField_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ReportField.class, ReportField.Builder.class);
  }

  /**
   * <pre>
   * The type value for the field.
   * </pre>
   *
   * Protobuf enum {@code pelcotools.ReportField.Type}
   */
  public enum Type
      implements ProtocolMessageEnum {
    /**
     * <pre>
     * For a field group (i.e. a grouping of fields) a type
     * of "field_group" should be used.
     * </pre>
     *
     * <code>field_group = 0;</code>
     */
    field_group(0),
    /**
     * Numbers are not contiguous and have gaps, for example 268 and 270 have no constant, so
     * lookups go through the switch in forNumber rather than by ordinal.
     */
    alarminput_id(1),
    alarminput_name(2),
    camera_stream_bitrate(20),
    camera_stream_format(21),
    camera_stream_framerate(22),
    camera_stream_resolution(23),
    camera_stream_encoding_id(24),
    configured_max_retention(25),
    datasource_id(40),
    datasource_name(41),
    datasource_number(42),
    datasource_recording(43),
    datasource_state(44),
    datasource_type(45),
    datastorage_failover(60),
    datastorage_id(61),
    datastorage_name(62),
    datastorage_type(63),
    datastorage_retention(64),
    device_id(81),
    device_ip(82),
    device_model(83),
    device_name(84),
    device_serial(85),
    device_state(86),
    device_vendor(87),
    device_version(88),
    device_commissioned(89),
    device_port(90),
    device_type(91),
    device_hostname(92),
    event_id(100),
    event_ack_client_id(101),
    event_ack_client_name(102),
    event_ack_state(103),
    event_ack_time(104),
    event_ack_user(105),
    event_severity(106),
    event_situation_type(107),
    event_source_client_id(108),
    event_source_device_id(109),
    event_source_device_name(110),
    event_source_user_name(111),
    event_time(112),
    gap_start(120),
    gap_end(121),
    gap_reason(122),
    gap_filler_status(123),
    privilege_permission(140),
    privilege_priority(141),
    privilege_restricted(142),
    property_ids(160),
    property_mods(161),
    property_other(162),
    permission_surveil_video(170),
    permission_surveil_video_ptz(171),
    permission_surveil_video_ptz_lock(172),
    permission_surveil_video_record(173),
    permission_invest_clips(174),
    permission_invest_clips_marks(175),
    permission_invest_clips_marks_locks(176),
    permission_super_ptzpresets(177),
    permission_dev_settings(178),
    permission_sys_recording(179),
    role_id(200),
    role_name(201),
    situation_name(220),
    system_id(240),
    system_name(241),
    system_num_devices(242),
    system_num_video_datasources(243),
    system_num_audio_datasources(244),
    system_num_datastorages(245),
    system_num_users(246),
    user_id(260),
    user_name(261),
    user_employee_id(262),
    user_first_name(263),
    user_last_name(264),
    user_role_names(265),
    user_note(266),
    user_phone_number(267),
    user_password_expiration(269),
    status_http(271),
    status_rtsp(272),
    status_service_state(273),
    line_counter_name(274),
    line_counter_type(275),
    datasource_ip(276),
    line_counter_count(277),
    line_counter_in_count(278),
    line_counter_out_count(279),
    line_counter_start_time(280),
    line_counter_end_time(281),
    line_counter_count_correction(282),
    line_counter_out_count_correction(283),
    line_counter_in_count_correction(284),
    license_name(285),
    license_activation_id(286),
    license_added_on(287),
    license_status(288),
    license_expiration(289),
    license_total(290),
    license_used(291),
    license_remaining(292),
    /**
     * Stands for any number without a listed constant. It carries -1, and getNumber throws for it,
     * so it cannot be written back.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <pre>
     * For a field group (i.e. a grouping of fields) a type
     * of "field_group" should be used.
     * </pre>
     *
     * <code>field_group = 0;</code>
     */
    public static final int field_group_VALUE = 0;
    /**
     * Each _VALUE constant repeats a constant's number as a compile-time int so it can be used in
     * switch case labels.
     */
    public static final int alarminput_id_VALUE = 1;
    public static final int alarminput_name_VALUE = 2;
    public static final int camera_stream_bitrate_VALUE = 20;
    public static final int camera_stream_format_VALUE = 21;
    public static final int camera_stream_framerate_VALUE = 22;
    public static final int camera_stream_resolution_VALUE = 23;
    public static final int camera_stream_encoding_id_VALUE = 24;
    public static final int configured_max_retention_VALUE = 25;
    public static final int datasource_id_VALUE = 40;
    public static final int datasource_name_VALUE = 41;
    public static final int datasource_number_VALUE = 42;
    public static final int datasource_recording_VALUE = 43;
    public static final int datasource_state_VALUE = 44;
    public static final int datasource_type_VALUE = 45;
    public static final int datastorage_failover_VALUE = 60;
    public static final int datastorage_id_VALUE = 61;
    public static final int datastorage_name_VALUE = 62;
    public static final int datastorage_type_VALUE = 63;
    public static final int datastorage_retention_VALUE = 64;
    public static final int device_id_VALUE = 81;
    public static final int device_ip_VALUE = 82;
    public static final int device_model_VALUE = 83;
    public static final int device_name_VALUE = 84;
    public static final int device_serial_VALUE = 85;
    public static final int device_state_VALUE = 86;
    public static final int device_vendor_VALUE = 87;
    public static final int device_version_VALUE = 88;
    public static final int device_commissioned_VALUE = 89;
    public static final int device_port_VALUE = 90;
    public static final int device_type_VALUE = 91;
    public static final int device_hostname_VALUE = 92;
    public static final int event_id_VALUE = 100;
    public static final int event_ack_client_id_VALUE = 101;
    public static final int event_ack_client_name_VALUE = 102;
    public static final int event_ack_state_VALUE = 103;
    public static final int event_ack_time_VALUE = 104;
    public static final int event_ack_user_VALUE = 105;
    public static final int event_severity_VALUE = 106;
    public static final int event_situation_type_VALUE = 107;
    public static final int event_source_client_id_VALUE = 108;
    public static final int event_source_device_id_VALUE = 109;
    public static final int event_source_device_name_VALUE = 110;
    public static final int event_source_user_name_VALUE = 111;
    public static final int event_time_VALUE = 112;
    public static final int gap_start_VALUE = 120;
    public static final int gap_end_VALUE = 121;
    public static final int gap_reason_VALUE = 122;
    public static final int gap_filler_status_VALUE = 123;
    public static final int privilege_permission_VALUE = 140;
    public static final int privilege_priority_VALUE = 141;
    public static final int privilege_restricted_VALUE = 142;
    public static final int property_ids_VALUE = 160;
    public static final int property_mods_VALUE = 161;
    public static final int property_other_VALUE = 162;
    public static final int permission_surveil_video_VALUE = 170;
    public static final int permission_surveil_video_ptz_VALUE = 171;
    public static final int permission_surveil_video_ptz_lock_VALUE = 172;
    public static final int permission_surveil_video_record_VALUE = 173;
    public static final int permission_invest_clips_VALUE = 174;
    public static final int permission_invest_clips_marks_VALUE = 175;
    public static final int permission_invest_clips_marks_locks_VALUE = 176;
    public static final int permission_super_ptzpresets_VALUE = 177;
    public static final int permission_dev_settings_VALUE = 178;
    public static final int permission_sys_recording_VALUE = 179;
    public static final int role_id_VALUE = 200;
    public static final int role_name_VALUE = 201;
    public static final int situation_name_VALUE = 220;
    public static final int system_id_VALUE = 240;
    public static final int system_name_VALUE = 241;
    public static final int system_num_devices_VALUE = 242;
    public static final int system_num_video_datasources_VALUE = 243;
    public static final int system_num_audio_datasources_VALUE = 244;
    public static final int system_num_datastorages_VALUE = 245;
    public static final int system_num_users_VALUE = 246;
    public static final int user_id_VALUE = 260;
    public static final int user_name_VALUE = 261;
    public static final int user_employee_id_VALUE = 262;
    public static final int user_first_name_VALUE = 263;
    public static final int user_last_name_VALUE = 264;
    public static final int user_role_names_VALUE = 265;
    public static final int user_note_VALUE = 266;
    public static final int user_phone_number_VALUE = 267;
    public static final int user_password_expiration_VALUE = 269;
    public static final int status_http_VALUE = 271;
    public static final int status_rtsp_VALUE = 272;
    public static final int status_service_state_VALUE = 273;
    public static final int line_counter_name_VALUE = 274;
    public static final int line_counter_type_VALUE = 275;
    public static final int datasource_ip_VALUE = 276;
    public static final int line_counter_count_VALUE = 277;
    public static final int line_counter_in_count_VALUE = 278;
    public static final int line_counter_out_count_VALUE = 279;
    public static final int line_counter_start_time_VALUE = 280;
    public static final int line_counter_end_time_VALUE = 281;
    public static final int line_counter_count_correction_VALUE = 282;
    public static final int line_counter_out_count_correction_VALUE = 283;
    public static final int line_counter_in_count_correction_VALUE = 284;
    public static final int license_name_VALUE = 285;
    public static final int license_activation_id_VALUE = 286;
    public static final int license_added_on_VALUE = 287;
    public static final int license_status_VALUE = 288;
    public static final int license_expiration_VALUE = 289;
    public static final int license_total_VALUE = 290;
    public static final int license_used_VALUE = 291;
    public static final int license_remaining_VALUE = 292;


    /**
     * Returns the number given to the constructor. For UNRECOGNIZED it throws instead, which is
     * why setType(UNRECOGNIZED) fails.
     */
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static Type valueOf(int value) {
      // Same lookup as forNumber, including a null result for numbers without a constant.
      return forNumber(value);
    }

    /**
     * Maps a wire number to its constant or returns null when none exists. For example, 23 yields
     * camera_stream_resolution, while 268 or -1 yields null rather than UNRECOGNIZED.
     */
    public static Type forNumber(int value) {
      switch (value) {
        case 0: return field_group;
        case 1: return alarminput_id;
        case 2: return alarminput_name;
        case 20: return camera_stream_bitrate;
        case 21: return camera_stream_format;
        case 22: return camera_stream_framerate;
        case 23: return camera_stream_resolution;
        case 24: return camera_stream_encoding_id;
        case 25: return configured_max_retention;
        case 40: return datasource_id;
        case 41: return datasource_name;
        case 42: return datasource_number;
        case 43: return datasource_recording;
        case 44: return datasource_state;
        case 45: return datasource_type;
        case 60: return datastorage_failover;
        case 61: return datastorage_id;
        case 62: return datastorage_name;
        case 63: return datastorage_type;
        case 64: return datastorage_retention;
        case 81: return device_id;
        case 82: return device_ip;
        case 83: return device_model;
        case 84: return device_name;
        case 85: return device_serial;
        case 86: return device_state;
        case 87: return device_vendor;
        case 88: return device_version;
        case 89: return device_commissioned;
        case 90: return device_port;
        case 91: return device_type;
        case 92: return device_hostname;
        case 100: return event_id;
        case 101: return event_ack_client_id;
        case 102: return event_ack_client_name;
        case 103: return event_ack_state;
        case 104: return event_ack_time;
        case 105: return event_ack_user;
        case 106: return event_severity;
        case 107: return event_situation_type;
        case 108: return event_source_client_id;
        case 109: return event_source_device_id;
        case 110: return event_source_device_name;
        case 111: return event_source_user_name;
        case 112: return event_time;
        case 120: return gap_start;
        case 121: return gap_end;
        case 122: return gap_reason;
        case 123: return gap_filler_status;
        case 140: return privilege_permission;
        case 141: return privilege_priority;
        case 142: return privilege_restricted;
        case 160: return property_ids;
        case 161: return property_mods;
        case 162: return property_other;
        case 170: return permission_surveil_video;
        case 171: return permission_surveil_video_ptz;
        case 172: return permission_surveil_video_ptz_lock;
        case 173: return permission_surveil_video_record;
        case 174: return permission_invest_clips;
        case 175: return permission_invest_clips_marks;
        case 176: return permission_invest_clips_marks_locks;
        case 177: return permission_super_ptzpresets;
        case 178: return permission_dev_settings;
        case 179: return permission_sys_recording;
        case 200: return role_id;
        case 201: return role_name;
        case 220: return situation_name;
        case 240: return system_id;
        case 241: return system_name;
        case 242: return system_num_devices;
        case 243: return system_num_video_datasources;
        case 244: return system_num_audio_datasources;
        case 245: return system_num_datastorages;
        case 246: return system_num_users;
        case 260: return user_id;
        case 261: return user_name;
        case 262: return user_employee_id;
        case 263: return user_first_name;
        case 264: return user_last_name;
        case 265: return user_role_names;
        case 266: return user_note;
        case 267: return user_phone_number;
        case 269: return user_password_expiration;
        case 271: return status_http;
        case 272: return status_rtsp;
        case 273: return status_service_state;
        case 274: return line_counter_name;
        case 275: return line_counter_type;
        case 276: return datasource_ip;
        case 277: return line_counter_count;
        case 278: return line_counter_in_count;
        case 279: return line_counter_out_count;
        case 280: return line_counter_start_time;
        case 281: return line_counter_end_time;
        case 282: return line_counter_count_correction;
        case 283: return line_counter_out_count_correction;
        case 284: return line_counter_in_count_correction;
        case 285: return license_name;
        case 286: return license_activation_id;
        case 287: return license_added_on;
        case 288: return license_status;
        case 289: return license_expiration;
        case 290: return license_total;
        case 291: return license_used;
        case 292: return license_remaining;
        default: return null;
      }
    }

    /**
     * Exposes forNumber through the library's lookup interface for code that resolves enum numbers
     * generically.
     */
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

    /**
     * Indexes the descriptor's values by ordinal, so the declaration order of the constants must
     * match the order of the values in the schema descriptor.
     */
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
      // Type is taken as the first enum nested in ReportField's descriptor, so no other nested
      // enum may come before it.
      return ReportField.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached once because values() returns a new array on each call.
     */
    private static final Type[] VALUES = values();

    /**
     * Resolves a reflective value descriptor. A descriptor from another enum throws, and index -1,
     * used for a value without a matching constant, yields UNRECOGNIZED.
     */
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

  /**
   * Schema field numbers; hashCode mixes them in, and they match the tag arithmetic in the parser.
   */
  public static final int TYPE_FIELD_NUMBER = 1;
  /**
   * Holds the raw enum number, not the constant, so unknown numbers survive a round trip. 0
   * (field_group) is the default and is never written.
   */
  private int type_;
  /**
   * <pre>
   * The type of the field (e.g. "device_name")
   * </pre>
   *
   * <code>.pelcotools.ReportField.Type type = 1;</code>
   */
  public int getTypeValue() {
    return type_;
  }
  /**
   * <pre>
   * The type of the field (e.g. "device_name")
   * </pre>
   *
   * <code>.pelcotools.ReportField.Type type = 1;</code>
   */
  public ReportField.Type getType() {
    // Maps the stored number to a constant and falls back to UNRECOGNIZED when forNumber returns
    // null. For example, type_ 270 gives UNRECOGNIZED while getTypeValue still returns 270.
    @SuppressWarnings("deprecation")
    Type result = Type.valueOf(type_);
    return result == null ? Type.UNRECOGNIZED : result;
  }

  public static final int NAME_FIELD_NUMBER = 2;
  /**
   * Holds either a String or a UTF-8 ByteString, and the getters below swap it for whichever form
   * was asked for last. volatile makes the swapped reference visible to other threads reading the
   * same message.
   */
  private volatile Object name_;
  /**
   * <pre>
   * The name of the field (e.g. "device_name").
   * </pre>
   *
   * <code>string name = 2;</code>
   */
  public String getName() {
    // Reads the field once into a local, so a swap by another thread cannot change its type
    // between the instanceof check and the cast.
    Object ref = name_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      // Caching the decoded String spares later calls the decode. Both forms hold the same text,
      // so the swap does not change equals or hashCode.
      String s = bs.toStringUtf8();
      name_ = s;
      return s;
    }
  }
  /**
   * <pre>
   * The name of the field (e.g. "device_name").
   * </pre>
   *
   * <code>string name = 2;</code>
   */
  public ByteString
      getNameBytes() {
    Object ref = name_;
    if (ref instanceof String) {
      // The encoded form is cached for writeTo and getSerializedSize, which call this to test for
      // an empty name before writing.
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      name_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int SELECTED_FIELD_NUMBER = 3;
  private boolean selected_;
  /**
   * <pre>
   * Whether the field is selected.
   * </pre>
   *
   * <code>bool selected = 3;</code>
   */
  public boolean getSelected() {
    return selected_;
  }

  public static final int CHILD_FIELDS_FIELD_NUMBER = 10;
  /**
   * Never mutated by this class: the parser wraps it unmodifiable, buildPartial hands over a
   * wrapped or shared list, and the default is Collections.emptyList().
   */
  private List<ReportField> childFields_;
  /**
   * <pre>
   * The list of child fields for a group (optional).
   * </pre>
   *
   * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
   */
  public List<ReportField> getChildFieldsList() {
    // Returns the internal list itself; since it is unmodifiable, callers cannot change the
    // message through it.
    return childFields_;
  }
  /**
   * <pre>
   * The list of child fields for a group (optional).
   * </pre>
   *
   * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
   */
  public List<? extends ReportFieldOrBuilder>
      getChildFieldsOrBuilderList() {
    return childFields_;
  }
  /**
   * <pre>
   * The list of child fields for a group (optional).
   * </pre>
   *
   * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
   */
  public int getChildFieldsCount() {
    return childFields_.size();
  }
  /**
   * <pre>
   * The list of child fields for a group (optional).
   * </pre>
   *
   * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
   */
  public ReportField getChildFields(int index) {
    // An index outside 0 to count minus 1 throws IndexOutOfBoundsException from the list.
    return childFields_.get(index);
  }
  /**
   * <pre>
   * The list of child fields for a group (optional).
   * </pre>
   *
   * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
   */
  public ReportFieldOrBuilder getChildFieldsOrBuilder(
      int index) {
    return childFields_.get(index);
  }

  /**
   * Cache for isInitialized: -1 means not yet computed, 0 means false and 1 means true.
   */
  private byte memoizedIsInitialized = -1;
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // ReportField has no required fields, so the check always succeeds and the first call stores
    // 1.
    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes fields in number order and omits each scalar equal to its default, so a default message
   * serializes to zero bytes. getSerializedSize must apply the same conditions, or length prefixes
   * written by enclosing messages would be wrong.
   */
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // field_group has number 0, so a field_group type is omitted and reads back as 0 through the
    // constructor's defaults.
    if (type_ != Type.field_group.getNumber()) {
      output.writeEnum(1, type_);
    }
    if (!getNameBytes().isEmpty()) {
      // Passes name_ in whichever form it holds; the getNameBytes call above has just cached it as
      // a ByteString.
      GeneratedMessageV3.writeString(output, 2, name_);
    }
    if (selected_ != false) {
      output.writeBool(3, selected_);
    }
    // Every child is written under field 10 as one length-delimited record, in list order.
    for (int i = 0; i < childFields_.size(); i++) {
      output.writeMessage(10, childFields_.get(i));
    }
  }

  /**
   * memoizedSize starts at -1, meaning not computed; the message is immutable, so the first result
   * is kept. For example, type 84 with name "ab" and no children gives 2 bytes for tag 8 and
   * varint 84, plus 4 for tag 18, length 2 and two bytes, so 6 in total.
   */
  public int getSerializedSize() {
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (type_ != Type.field_group.getNumber()) {
      size += CodedOutputStream
        .computeEnumSize(1, type_);
    }
    if (!getNameBytes().isEmpty()) {
      size += GeneratedMessageV3.computeStringSize(2, name_);
    }
    if (selected_ != false) {
      size += CodedOutputStream
        .computeBoolSize(3, selected_);
    }
    // Each child adds its tag, its own length varint and its serialized size, computed
    // recursively.
    for (int i = 0; i < childFields_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(10, childFields_.get(i));
    }
    memoizedSize = size;
    return size;
  }

  /**
   * Field-by-field value equality. type_ is compared as the raw number, so two messages holding
   * the same unknown number are equal.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof ReportField)) {
      // Objects of any other class go to the superclass comparison.
      return super.equals(obj);
    }
    ReportField other = (ReportField) obj;

    boolean result = true;
    result = result && type_ == other.type_;
    // getName decodes either stored form, so a message holding a ByteString name equals one
    // holding the same text as a String.
    result = result && getName()
        .equals(other.getName());
    result = result && (getSelected()
        == other.getSelected());
    result = result && getChildFieldsList()
        .equals(other.getChildFieldsList());
    return result;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed, so a hash that comes out as exactly 0 is recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixing in the descriptor separates messages of different types whose field values coincide.
    hash = (19 * hash) + getDescriptorForType().hashCode();
    hash = (37 * hash) + TYPE_FIELD_NUMBER;
    hash = (53 * hash) + type_;
    hash = (37 * hash) + NAME_FIELD_NUMBER;
    hash = (53 * hash) + getName().hashCode();
    hash = (37 * hash) + SELECTED_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getSelected());
    // The child list counts only when it is non-empty, so an empty list hashes like an absent one.
    if (getChildFieldsCount() > 0) {
      hash = (37 * hash) + CHILD_FIELDS_FIELD_NUMBER;
      hash = (53 * hash) + getChildFieldsList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom and parseDelimitedFrom variant goes through PARSER, and so through the stream
   * constructor above.
   */
  public static ReportField parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ReportField parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ReportField parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ReportField parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Stream variants declare IOException rather than only InvalidProtocolBufferException, because
   * reading the stream itself can fail.
   */
  public static ReportField parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ReportField parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and parses only that many bytes, so several messages can be
   * read in turn from one stream.
   */
  public static ReportField parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static ReportField parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ReportField parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ReportField parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starts from the default instance, which toBuilder turns into an empty Builder without any
   * merge.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * Copies the prototype's non-default fields into a fresh builder through mergeFrom(ReportField).
   */
  public static Builder newBuilder(ReportField prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  /**
   * For any message other than the default, the new builder merges this message in and may share
   * its child list until the builder's first edit.
   */
  public Builder toBuilder() {
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  /**
   * Creates a builder tied to a parent builder, as used when this message is edited as a nested
   * child through getChildFieldsBuilder and similar methods.
   */
  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code pelcotools.ReportField}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      ReportFieldOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return MeldavikToolsProto.internal_static_pelcotools_ReportField_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return MeldavikToolsProto.internal_static_pelcotools_ReportField_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ReportField.class, ReportField.Builder.class);
    }

    // Construct using com.meldavik.vms.pelcotools.grpc.ReportField.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    /**
     * When the library flag alwaysUseFieldBuilders is set, the child list moves into a field
     * builder at once rather than on the first nested-builder request.
     */
    private void maybeForceBuilderInitialization() {
      if (ReportField.alwaysUseFieldBuilders) {
        getChildFieldsFieldBuilder();
      }
    }
    /**
     * Resets every field to its default. The child list goes back to the shared empty list with
     * the mutable bit cleared, so the next add allocates a new ArrayList.
     */
    public Builder clear() {
      super.clear();
      type_ = 0;

      name_ = "";

      selected_ = false;

      if (childFieldsBuilder_ == null) {
        childFields_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000008);
      } else {
        // Once a field builder exists it stays in place and is emptied rather than discarded.
        childFieldsBuilder_.clear();
      }
      return this;
    }

    public Descriptors.Descriptor
        getDescriptorForType() {
      return MeldavikToolsProto.internal_static_pelcotools_ReportField_descriptor;
    }

    public ReportField getDefaultInstanceForType() {
      return ReportField.getDefaultInstance();
    }

    /**
     * isInitialized always returns true here, so build never throws and acts like buildPartial.
     */
    public ReportField build() {
      ReportField result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * Copies the scalars and the name reference into a new message; the child list is handed over,
     * not copied.
     */
    public ReportField buildPartial() {
      ReportField result = new ReportField(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      result.type_ = type_;
      result.name_ = name_;
      result.selected_ = selected_;
      if (childFieldsBuilder_ == null) {
        // If the builder owns a mutable list, it is wrapped unmodifiable and the bit is cleared.
        // The message and the builder now share the same backing list, and the cleared bit forces
        // the builder to copy before its next change, so the built message cannot be altered.
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
          childFields_ = java.util.Collections.unmodifiableList(childFields_);
          bitField0_ = (bitField0_ & ~0x00000008);
        }
        result.childFields_ = childFields_;
      } else {
        // The field builder produces an immutable list of built children.
        result.childFields_ = childFieldsBuilder_.build();
      }
      // to_bitField0_ is never set above, so the message's bitField0_ is always 0.
      result.bitField0_ = to_bitField0_;
      onBuilt();
      return result;
    }

    public Builder clone() {
      return (Builder) super.clone();
    }
    /**
     * Reflective setters delegate to the superclass, which routes them through the accessor table
     * from internalGetFieldAccessorTable.
     */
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
    /**
     * A ReportField takes the typed path below; any other Message is merged reflectively by the
     * superclass.
     */
    public Builder mergeFrom(Message other) {
      if (other instanceof ReportField) {
        return mergeFrom((ReportField)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Each scalar in other overrides this builder only when it differs from its default, and
     * children are appended. For example, merging name "b" with selected false into a builder
     * holding name "a" and selected true gives name "b" and selected true.
     */
    public Builder mergeFrom(ReportField other) {
      // Merging the default instance changes nothing, so it returns at once without calling
      // onChanged.
      if (other == ReportField.getDefaultInstance()) return this;
      if (other.type_ != 0) {
        setTypeValue(other.getTypeValue());
      }
      if (!other.getName().isEmpty()) {
        // Takes other's stored form as it is, String or ByteString, without decoding.
        name_ = other.name_;
        onChanged();
      }
      if (other.getSelected() != false) {
        setSelected(other.getSelected());
      }
      if (childFieldsBuilder_ == null) {
        if (!other.childFields_.isEmpty()) {
          // An empty builder list adopts other's immutable list outright and clears the mutable
          // bit, so a later add copies it first rather than changing other.
          if (childFields_.isEmpty()) {
            childFields_ = other.childFields_;
            bitField0_ = (bitField0_ & ~0x00000008);
          } else {
            // Otherwise the list is copied into a private one if needed and then appended to, so
            // the new children follow the existing ones in order.
            ensureChildFieldsIsMutable();
            childFields_.addAll(other.childFields_);
          }
          onChanged();
        }
      } else {
        if (!other.childFields_.isEmpty()) {
          // An empty field builder is disposed of and replaced by other's list; a new field
          // builder is created at once only when the library flag asks for it.
          if (childFieldsBuilder_.isEmpty()) {
            childFieldsBuilder_.dispose();
            childFieldsBuilder_ = null;
            childFields_ = other.childFields_;
            bitField0_ = (bitField0_ & ~0x00000008);
            childFieldsBuilder_ =
              ReportField.alwaysUseFieldBuilders
                 ? getChildFieldsFieldBuilder() : null;
          } else {
            // A non-empty field builder appends other's children after its own.
            childFieldsBuilder_.addAllMessages(other.childFields_);
          }
        }
      }
      // Reached for every non-default other, even one whose fields were all at their defaults.
      onChanged();
      return this;
    }

    /**
     * There are no required fields, so a builder is always complete.
     */
    public final boolean isInitialized() {
      return true;
    }

    /**
     * Parses a message from the stream and merges it in. On a parse error, the part read so far is
     * still merged in the finally block before the exception propagates, so the builder may hold
     * partial data after a throw.
     */
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      ReportField parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (ReportField) e.getUnfinishedMessage();
        // unwrapIOException rethrows the underlying IOException when the parse failure came from
        // the stream itself.
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Bit 0x00000008 set means childFields_ is a private ArrayList this builder may mutate.
     * Cleared means the list may be shared or immutable and must be copied first.
     */
    private int bitField0_;

    private int type_ = 0;
    /**
     * <pre>
     * The type of the field (e.g. "device_name")
     * </pre>
     *
     * <code>.pelcotools.ReportField.Type type = 1;</code>
     */
    public int getTypeValue() {
      return type_;
    }
    /**
     * <pre>
     * The type of the field (e.g. "device_name")
     * </pre>
     *
     * <code>.pelcotools.ReportField.Type type = 1;</code>
     */
    public Builder setTypeValue(int value) {
      // No range check is made: any int is stored, and getType later reports a number without a
      // constant as UNRECOGNIZED.
      type_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The type of the field (e.g. "device_name")
     * </pre>
     *
     * <code>.pelcotools.ReportField.Type type = 1;</code>
     */
    public ReportField.Type getType() {
      @SuppressWarnings("deprecation")
      Type result = Type.valueOf(type_);
      return result == null ? Type.UNRECOGNIZED : result;
    }
    /**
     * <pre>
     * The type of the field (e.g. "device_name")
     * </pre>
     *
     * <code>.pelcotools.ReportField.Type type = 1;</code>
     */
    public Builder setType(ReportField.Type value) {
      // null throws here, and UNRECOGNIZED throws IllegalArgumentException from getNumber, so only
      // listed constants can be set this way.
      if (value == null) {
        throw new NullPointerException();
      }

      type_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The type of the field (e.g. "device_name")
     * </pre>
     *
     * <code>.pelcotools.ReportField.Type type = 1;</code>
     */
    public Builder clearType() {

      // 0 is field_group, the default that writeTo omits.
      type_ = 0;
      onChanged();
      return this;
    }

    /**
     * Same String-or-ByteString storage as the message; the getters below swap forms in the same
     * way.
     */
    private Object name_ = "";
    /**
     * <pre>
     * The name of the field (e.g. "device_name").
     * </pre>
     *
     * <code>string name = 2;</code>
     */
    public String getName() {
      Object ref = name_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        name_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * The name of the field (e.g. "device_name").
     * </pre>
     *
     * <code>string name = 2;</code>
     */
    public ByteString
        getNameBytes() {
      Object ref = name_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        name_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * The name of the field (e.g. "device_name").
     * </pre>
     *
     * <code>string name = 2;</code>
     */
    public Builder setName(
        String value) {
      // null is rejected so that name_ never holds null, which the getters and writeTo would not
      // handle.
      if (value == null) {
    throw new NullPointerException();
  }

      name_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The name of the field (e.g. "device_name").
     * </pre>
     *
     * <code>string name = 2;</code>
     */
    public Builder clearName() {

      // The default instance's name is the empty string, which writeTo omits.
      name_ = getDefaultInstance().getName();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The name of the field (e.g. "device_name").
     * </pre>
     *
     * <code>string name = 2;</code>
     */
    public Builder setNameBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Throws for invalid UTF-8, so the stored bytes always decode in getName and pass the parser's
  // UTF-8 check when read back.
  checkByteStringIsUtf8(value);

      name_ = value;
      onChanged();
      return this;
    }

    private boolean selected_ ;
    /**
     * <pre>
     * Whether the field is selected.
     * </pre>
     *
     * <code>bool selected = 3;</code>
     */
    public boolean getSelected() {
      return selected_;
    }
    /**
     * <pre>
     * Whether the field is selected.
     * </pre>
     *
     * <code>bool selected = 3;</code>
     */
    public Builder setSelected(boolean value) {

      selected_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Whether the field is selected.
     * </pre>
     *
     * <code>bool selected = 3;</code>
     */
    public Builder clearSelected() {

      selected_ = false;
      onChanged();
      return this;
    }

    /**
     * Starts as the shared empty list with the mutable bit clear, so the first change allocates a
     * private ArrayList.
     */
    private List<ReportField> childFields_ =
      java.util.Collections.emptyList();
    /**
     * Copy-on-write guard: copies the current list into a new ArrayList once and sets the bit.
     * Lists shared with built messages, or taken from another message by mergeFrom, are therefore
     * never changed.
     */
    private void ensureChildFieldsIsMutable() {
      if (!((bitField0_ & 0x00000008) == 0x00000008)) {
        childFields_ = new java.util.ArrayList<ReportField>(childFields_);
        bitField0_ |= 0x00000008;
       }
    }

    /**
     * When non-null, this owns the children and childFields_ is null; each child accessor below
     * checks which of the two is active.
     */
    private RepeatedFieldBuilderV3<
        ReportField, ReportField.Builder, ReportFieldOrBuilder> childFieldsBuilder_;

    /**
     * <pre>
     * The list of child fields for a group (optional).
     * </pre>
     *
     * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
     */
    public List<ReportField> getChildFieldsList() {
      if (childFieldsBuilder_ == null) {
        // A read-only view of the live list, so it reflects later changes made through this
        // builder.
        return java.util.Collections.unmodifiableList(childFields_);
      } else {
        return childFieldsBuilder_.getMessageList();
      }
    }
    /**
     * <pre>
     * The list of child fields for a group (optional).
     * </pre>
     *
     * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
     */
    public int getChildFieldsCount() {
      if (childFieldsBuilder_ == null) {
        return childFields_.size();
      } else {
        return childFieldsBuilder_.getCount();
      }
    }
    /**
     * <pre>
     * The list of child fields for a group (optional).
     * </pre>
     *
     * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
     */
    public ReportField getChildFields(int index) {
      if (childFieldsBuilder_ == null) {
        // An out-of-range index throws IndexOutOfBoundsException from the list.
        return childFields_.get(index);
      } else {
        return childFieldsBuilder_.getMessage(index);
      }
    }
    /**
     * <pre>
     * The list of child fields for a group (optional).
     * </pre>
     *
     * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
     */
    public Builder setChildFields(
        int index, ReportField value) {
      if (childFieldsBuilder_ == null) {
        // The null check covers only the list path; the field-builder path passes value straight
        // to setMessage.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureChildFieldsIsMutable();
        childFields_.set(index, value);
        onChanged();
      } else {
        childFieldsBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     * The list of child fields for a group (optional).
     * </pre>
     *
     * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
     */
    public Builder setChildFields(
        int index, ReportField.Builder builderForValue) {
      if (childFieldsBuilder_ == null) {
        ensureChildFieldsIsMutable();
        // The child builder is built at the time of the call, so later changes to builderForValue
        // do not reach this list.
        childFields_.set(index, builderForValue.build());
        onChanged();
      } else {
        childFieldsBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * The list of child fields for a group (optional).
     * </pre>
     *
     * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
     */
    public Builder addChildFields(ReportField value) {
      if (childFieldsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureChildFieldsIsMutable();
        childFields_.add(value);
        onChanged();
      } else {
        childFieldsBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <pre>
     * The list of child fields for a group (optional).
     * </pre>
     *
     * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
     */
    public Builder addChildFields(
        int index, ReportField value) {
      if (childFieldsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureChildFieldsIsMutable();
        // Inserts at index and shifts later children right; an index equal to the count appends.
        childFields_.add(index, value);
        onChanged();
      } else {
        childFieldsBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     * The list of child fields for a group (optional).
     * </pre>
     *
     * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
     */
    public Builder addChildFields(
        ReportField.Builder builderForValue) {
      if (childFieldsBuilder_ == null) {
        ensureChildFieldsIsMutable();
        childFields_.add(builderForValue.build());
        onChanged();
      } else {
        childFieldsBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * The list of child fields for a group (optional).
     * </pre>
     *
     * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
     */
    public Builder addChildFields(
        int index, ReportField.Builder builderForValue) {
      if (childFieldsBuilder_ == null) {
        ensureChildFieldsIsMutable();
        childFields_.add(index, builderForValue.build());
        onChanged();
      } else {
        childFieldsBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * The list of child fields for a group (optional).
     * </pre>
     *
     * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
     */
    public Builder addAllChildFields(
        Iterable<? extends ReportField> values) {
      if (childFieldsBuilder_ == null) {
        ensureChildFieldsIsMutable();
        // The library helper appends every value to the private list made just above.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, childFields_);
        onChanged();
      } else {
        childFieldsBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <pre>
     * The list of child fields for a group (optional).
     * </pre>
     *
     * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
     */
    public Builder clearChildFields() {
      if (childFieldsBuilder_ == null) {
        // The list is dropped rather than cleared, because it may be shared with a built message.
        childFields_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000008);
        onChanged();
      } else {
        childFieldsBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * The list of child fields for a group (optional).
     * </pre>
     *
     * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
     */
    public Builder removeChildFields(int index) {
      if (childFieldsBuilder_ == null) {
        ensureChildFieldsIsMutable();
        // Removes the child at index and shifts later children left; an out-of-range index throws.
        childFields_.remove(index);
        onChanged();
      } else {
        childFieldsBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <pre>
     * The list of child fields for a group (optional).
     * </pre>
     *
     * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
     */
    public ReportField.Builder getChildFieldsBuilder(
        int index) {
      // Forces the switch to the field builder, so the returned child builder edits the child in
      // place and its changes reach this builder.
      return getChildFieldsFieldBuilder().getBuilder(index);
    }
    /**
     * <pre>
     * The list of child fields for a group (optional).
     * </pre>
     *
     * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
     */
    public ReportFieldOrBuilder getChildFieldsOrBuilder(
        int index) {
      if (childFieldsBuilder_ == null) {
        return childFields_.get(index);  } else {
        return childFieldsBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <pre>
     * The list of child fields for a group (optional).
     * </pre>
     *
     * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
     */
    public List<? extends ReportFieldOrBuilder>
         getChildFieldsOrBuilderList() {
      if (childFieldsBuilder_ != null) {
        return childFieldsBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(childFields_);
      }
    }
    /**
     * <pre>
     * The list of child fields for a group (optional).
     * </pre>
     *
     * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
     */
    public ReportField.Builder addChildFieldsBuilder() {
      // Appends a new default child and returns its builder; the child becomes part of a message
      // when this builder is built.
      return getChildFieldsFieldBuilder().addBuilder(
          ReportField.getDefaultInstance());
    }
    /**
     * <pre>
     * The list of child fields for a group (optional).
     * </pre>
     *
     * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
     */
    public ReportField.Builder addChildFieldsBuilder(
        int index) {
      return getChildFieldsFieldBuilder().addBuilder(
          index, ReportField.getDefaultInstance());
    }
    /**
     * <pre>
     * The list of child fields for a group (optional).
     * </pre>
     *
     * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
     */
    public List<ReportField.Builder>
         getChildFieldsBuilderList() {
      return getChildFieldsFieldBuilder().getBuilderList();
    }
    /**
     * Converts lazily: the current list and its mutable bit move into a RepeatedFieldBuilderV3,
     * and childFields_ becomes null. After that, all child access goes through the field builder,
     * except when mergeFrom replaces an empty one with another message's list.
     */
    private RepeatedFieldBuilderV3<
        ReportField, ReportField.Builder, ReportFieldOrBuilder>
        getChildFieldsFieldBuilder() {
      if (childFieldsBuilder_ == null) {
        childFieldsBuilder_ = new RepeatedFieldBuilderV3<
            ReportField, ReportField.Builder, ReportFieldOrBuilder>(
                childFields_,
                ((bitField0_ & 0x00000008) == 0x00000008),
                getParentForChildren(),
                isClean());
        childFields_ = null;
      }
      return childFieldsBuilder_;
    }
    /**
     * Discards the given set and returns this, so unknown fields never reach a built message.
     */
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return this;
    }

    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Ignores its argument in the same way, so a merge never adds unknown fields.
      return this;
    }
  }

  /**
   * Holds a message with every field at its default. mergeFrom compares against it by identity to
   * skip work, and toBuilder uses it to create an empty builder.
   */
  private static final ReportField DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new ReportField();
  }

  public static ReportField getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * A single shared parser whose parsePartialFrom builds through the stream constructor. The parse
   * methods of AbstractParser add the initialization check on top, which always passes here.
   */
  private static final Parser<ReportField>
      PARSER = new AbstractParser<ReportField>() {
    public ReportField parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new ReportField(input, extensionRegistry);
    }
  };

  public static Parser<ReportField> parser() {
    return PARSER;
  }

  @Override
  public Parser<ReportField> getParserForType() {
    // Returns the same shared parser as the static parser() method, for code that holds only an
    // instance.
    return PARSER;
  }

  public ReportField getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
