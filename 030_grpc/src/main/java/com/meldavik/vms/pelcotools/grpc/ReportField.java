/*
 * Defines an immutable, tree-shaped protobuf message and the tools to build and read it. Each node
 * holds an enum type code, a text name and a list of child nodes of the same kind. Wire bytes go
 * through PARSER into the private stream constructor, which recurses once for each child. A
 * Builder collects values, and buildPartial hands them to a new instance whose child list is
 * read-only. The message and the Builder both keep the name as either a String or a UTF-8
 * ByteString and convert between the two only when asked. Values equal to their defaults are left
 * out when writing.
 */
package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.AbstractMessageLite;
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
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf type {@code pelcotools.ReportField}
 */
public final class ReportField extends
	GeneratedMessageV3 implements
	// @@protoc_insertion_point(message_implements:pelcotools.ReportField)
	ReportFieldOrBuilder {

	private static final long serialVersionUID = 0L;

	private int bitField0_;

	// Use ReportField.newBuilder() to construct.
	private ReportField(GeneratedMessageV3.Builder<?> builder) {
		// Fields are not copied here; buildPartial assigns type_, name_ and childFields_ on the
		// result right after this call returns.
		super(builder);
	}

	/**
	 * Sets the default for every field: type 0, an empty name and the immutable empty child list.
	 * The parsing constructor starts from these, so a field missing from the input keeps its
	 * default. DEFAULT_INSTANCE is also built this way.
	 */
	private ReportField() {
		type_ = 0;
		name_ = "";
		childFields_ = Collections.<ReportField>emptyList();
	}

	/**
	 * Always reports the shared empty set. The parsing constructor skips unrecognized tags instead
	 * of storing them, so there are no unknown fields to return.
	 */
	@Override
	public final UnknownFieldSet getUnknownFields() {
		return UnknownFieldSet.getDefaultInstance();
	}

	private ReportField(
		CodedInputStream input,
		ExtensionRegistryLite extensionRegistry)
		throws InvalidProtocolBufferException {
		// Starts from the defaults so that fields absent from the input keep their proto3 default
		// values.
		this();
		// Bit 0x00000004 records whether childFields_ has been replaced by a fresh ArrayList
		// during this parse. It is local because the flag is only needed until the finally block.
		int mutable_bitField0_ = 0;
		try {
			boolean done = false;
			while (!done) {
				// readTag returns 0 at the end of the input, which ends the loop through case 0.
				// Each tag packs the field number and the wire type as (number << 3) | type.
				int tag = input.readTag();
				switch (tag) {
					case 0:
						done = true;
						break;
					// Tags for any other field number are skipped and their data dropped.
					// skipField returns false on an end-group tag, which also ends this message.
					default: {
						if (!input.skipField(tag)) {
							done = true;
						}
						break;
					}
					// Tag 8 is field 1 with wire type 0 (varint): 1 << 3 | 0. The raw number is
					// stored as is, so a value with no Type constant, such as 268, survives and
					// reads back through getTypeValue.
					case 8: {
						int rawValue = input.readEnum();
						type_ = rawValue;
						break;
					}
					// Tag 18 is field 2, length-delimited: 2 << 3 | 2. readStringRequireUtf8
					// throws InvalidProtocolBufferException on bytes that are not valid UTF-8.
					case 18: {
						String s = input.readStringRequireUtf8();

						name_ = s;
						break;
					}
					// Tag 82 is field 10, length-delimited: 10 << 3 | 2. The first child replaces
					// the shared empty list with a private ArrayList, and later children append to
					// it. Repeated occurrences therefore add up rather than overwrite each other.
					case 82: {
						if (!((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
							childFields_ = new ArrayList<ReportField>();
							mutable_bitField0_ |= 0x00000004;
						}
						// Each child is parsed recursively by the same parser. readMessage counts
						// nesting against the stream's recursion limit, so a very deep tree fails
						// with an exception instead of overflowing the stack.
						childFields_.add(
							input.readMessage(ReportField.parser(), extensionRegistry));
						break;
					}
				}
			}
		} catch (InvalidProtocolBufferException e) {
			// The partly filled message is attached to the exception, so callers such as
			// Builder.mergeFrom can keep what was read before the failure.
			throw e.setUnfinishedMessage(this);
		} catch (java.io.IOException e) {
			// Plain I/O failures are wrapped so that this constructor only throws
			// InvalidProtocolBufferException, still carrying the partial message.
			throw new InvalidProtocolBufferException(
				e).setUnfinishedMessage(this);
		} finally {
			// Runs on success and on failure alike, so even a partial message exposes an
			// unmodifiable child list. The list is wrapped only when it was replaced; otherwise it
			// is still the immutable empty list.
			if (((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
				childFields_ = Collections.unmodifiableList(childFields_);
			}
			// Called last so that the freezing step also covers the failure path.
			makeExtensionsImmutable();
		}
	}

	public static final com.google.protobuf.Descriptors.Descriptor
	getDescriptor() {
		// The descriptor lives in the outer descriptor holder class. Reflection-based APIs,
		// Type.getDescriptor and hashCode all reach it through here.
		return MeldavikToolsProto.internal_static_pelcotools_ReportField_descriptor;
	}

	@Override
	protected FieldAccessorTable
	internalGetFieldAccessorTable() {
		// ensureFieldAccessorsInitialized binds the reflective field accessors to this class and
		// its Builder on first use. Later calls return the already bound table.
		return MeldavikToolsProto.internal_static_pelcotools_ReportField_fieldAccessorTable
			.ensureFieldAccessorsInitialized(
				ReportField.class, ReportField.Builder.class);
	}

	/**
	 * Protobuf enum {@code pelcotools.ReportField.Type}
	 */
	public enum Type
		implements ProtocolMessageEnum {
		/**
		 * <code>field_group = 0;</code>
		 */
		field_group(0),
		/**
		 * <code>alarminput_id = 1;</code>
		 */
		alarminput_id(1),
		/**
		 * <code>alarminput_name = 2;</code>
		 */
		alarminput_name(2),
		/**
		 * <code>camera_stream_bitrate = 20;</code>
		 */
		camera_stream_bitrate(20),
		/**
		 * <code>camera_stream_format = 21;</code>
		 */
		camera_stream_format(21),
		/**
		 * <code>camera_stream_framerate = 22;</code>
		 */
		camera_stream_framerate(22),
		/**
		 * <code>camera_stream_resolution = 23;</code>
		 */
		camera_stream_resolution(23),
		/**
		 * <code>camera_stream_encoding_id = 24;</code>
		 */
		camera_stream_encoding_id(24),
		/**
		 * <code>datasource_id = 40;</code>
		 */
		datasource_id(40),
		/**
		 * <code>datasource_name = 41;</code>
		 */
		datasource_name(41),
		/**
		 * <code>datasource_number = 42;</code>
		 */
		datasource_number(42),
		/**
		 * <code>datasource_recording = 43;</code>
		 */
		datasource_recording(43),
		/**
		 * <code>datasource_state = 44;</code>
		 */
		datasource_state(44),
		/**
		 * <code>datasource_type = 45;</code>
		 */
		datasource_type(45),
		/**
		 * <code>datastorage_failover = 60;</code>
		 */
		datastorage_failover(60),
		/**
		 * <code>datastorage_id = 61;</code>
		 */
		datastorage_id(61),
		/**
		 * <code>datastorage_name = 62;</code>
		 */
		datastorage_name(62),
		/**
		 * <code>datastorage_type = 63;</code>
		 */
		datastorage_type(63),
		/**
		 * <code>datastorage_retention = 64;</code>
		 */
		datastorage_retention(64),
		/**
		 * <code>device_id = 81;</code>
		 */
		device_id(81),
		/**
		 * <code>device_ip = 82;</code>
		 */
		device_ip(82),
		/**
		 * <code>device_model = 83;</code>
		 */
		device_model(83),
		/**
		 * <code>device_name = 84;</code>
		 */
		device_name(84),
		/**
		 * <code>device_serial = 85;</code>
		 */
		device_serial(85),
		/**
		 * <code>device_state = 86;</code>
		 */
		device_state(86),
		/**
		 * <code>device_vendor = 87;</code>
		 */
		device_vendor(87),
		/**
		 * <code>device_version = 88;</code>
		 */
		device_version(88),
		/**
		 * <code>event_id = 100;</code>
		 */
		event_id(100),
		/**
		 * <code>event_ack_client_id = 101;</code>
		 */
		event_ack_client_id(101),
		/**
		 * <code>event_ack_client_name = 102;</code>
		 */
		event_ack_client_name(102),
		/**
		 * <code>event_ack_state = 103;</code>
		 */
		event_ack_state(103),
		/**
		 * <code>event_ack_time = 104;</code>
		 */
		event_ack_time(104),
		/**
		 * <code>event_ack_user = 105;</code>
		 */
		event_ack_user(105),
		/**
		 * <code>event_severity = 106;</code>
		 */
		event_severity(106),
		/**
		 * <code>event_situation_type = 107;</code>
		 */
		event_situation_type(107),
		/**
		 * <code>event_source_client_id = 108;</code>
		 */
		event_source_client_id(108),
		/**
		 * <code>event_source_device_id = 109;</code>
		 */
		event_source_device_id(109),
		/**
		 * <code>event_source_device_name = 110;</code>
		 */
		event_source_device_name(110),
		/**
		 * <code>event_source_user_name = 111;</code>
		 */
		event_source_user_name(111),
		/**
		 * <code>event_time = 112;</code>
		 */
		event_time(112),
		/**
		 * <code>gap_start = 120;</code>
		 */
		gap_start(120),
		/**
		 * <code>gap_end = 121;</code>
		 */
		gap_end(121),
		/**
		 * <code>gap_reason = 122;</code>
		 */
		gap_reason(122),
		/**
		 * <code>privilege_permission = 140;</code>
		 */
		privilege_permission(140),
		/**
		 * <code>privilege_priority = 141;</code>
		 */
		privilege_priority(141),
		/**
		 * <code>privilege_restricted = 142;</code>
		 */
		privilege_restricted(142),
		/**
		 * <code>property_ids = 160;</code>
		 */
		property_ids(160),
		/**
		 * <code>property_mods = 161;</code>
		 */
		property_mods(161),
		/**
		 * <code>property_other = 162;</code>
		 */
		property_other(162),
		/**
		 * <code>permission_surveil_video = 170;</code>
		 */
		permission_surveil_video(170),
		/**
		 * <code>permission_surveil_video_ptz = 171;</code>
		 */
		permission_surveil_video_ptz(171),
		/**
		 * <code>permission_surveil_video_ptz_lock = 172;</code>
		 */
		permission_surveil_video_ptz_lock(172),
		/**
		 * <code>permission_surveil_video_record = 173;</code>
		 */
		permission_surveil_video_record(173),
		/**
		 * <code>permission_invest_clips = 174;</code>
		 */
		permission_invest_clips(174),
		/**
		 * <code>permission_invest_clips_marks = 175;</code>
		 */
		permission_invest_clips_marks(175),
		/**
		 * <code>permission_invest_clips_marks_locks = 176;</code>
		 */
		permission_invest_clips_marks_locks(176),
		/**
		 * <code>permission_super_ptzpresets = 177;</code>
		 */
		permission_super_ptzpresets(177),
		/**
		 * <code>permission_dev_settings = 178;</code>
		 */
		permission_dev_settings(178),
		/**
		 * <code>permission_sys_recording = 179;</code>
		 */
		permission_sys_recording(179),
		/**
		 * <code>role_id = 200;</code>
		 */
		role_id(200),
		/**
		 * <code>role_name = 201;</code>
		 */
		role_name(201),
		/**
		 * <code>situation_name = 220;</code>
		 */
		situation_name(220),
		/**
		 * <code>system_id = 240;</code>
		 */
		system_id(240),
		/**
		 * <code>system_name = 241;</code>
		 */
		system_name(241),
		/**
		 * <code>system_num_devices = 242;</code>
		 */
		system_num_devices(242),
		/**
		 * <code>system_num_video_datasources = 243;</code>
		 */
		system_num_video_datasources(243),
		/**
		 * <code>system_num_audio_datasources = 244;</code>
		 */
		system_num_audio_datasources(244),
		/**
		 * <code>system_num_datastorages = 245;</code>
		 */
		system_num_datastorages(245),
		/**
		 * <code>system_num_users = 246;</code>
		 */
		system_num_users(246),
		/**
		 * <code>user_id = 260;</code>
		 */
		user_id(260),
		/**
		 * <code>user_name = 261;</code>
		 */
		user_name(261),
		/**
		 * <code>user_employee_id = 262;</code>
		 */
		user_employee_id(262),
		/**
		 * <code>user_first_name = 263;</code>
		 */
		user_first_name(263),
		/**
		 * <code>user_last_name = 264;</code>
		 */
		user_last_name(264),
		/**
		 * <code>user_role_names = 265;</code>
		 */
		user_role_names(265),
		/**
		 * <code>user_note = 266;</code>
		 */
		user_note(266),
		/**
		 * <code>user_phone_number = 267;</code>
		 */
		user_phone_number(267),
		/**
		 * <code>user_password_expiration = 269;</code>
		 */
		user_password_expiration(269),
		/**
		 * Stands for any wire number that has no named constant. Its -1 is never written:
		 * getNumber throws for it, and getType returns it in place of null. The named numbers come
		 * in ranges with gaps, for example 268 between user_phone_number and
		 * user_password_expiration.
		 */
		UNRECOGNIZED(-1);

		/**
		 * <code>field_group = 0;</code>
		 */
		public static final int field_group_VALUE = 0;
		/**
		 * <code>alarminput_id = 1;</code>
		 */
		public static final int alarminput_id_VALUE = 1;
		/**
		 * <code>alarminput_name = 2;</code>
		 */
		public static final int alarminput_name_VALUE = 2;
		/**
		 * <code>camera_stream_bitrate = 20;</code>
		 */
		public static final int camera_stream_bitrate_VALUE = 20;
		/**
		 * <code>camera_stream_format = 21;</code>
		 */
		public static final int camera_stream_format_VALUE = 21;
		/**
		 * <code>camera_stream_framerate = 22;</code>
		 */
		public static final int camera_stream_framerate_VALUE = 22;
		/**
		 * <code>camera_stream_resolution = 23;</code>
		 */
		public static final int camera_stream_resolution_VALUE = 23;
		/**
		 * <code>camera_stream_encoding_id = 24;</code>
		 */
		public static final int camera_stream_encoding_id_VALUE = 24;
		/**
		 * <code>datasource_id = 40;</code>
		 */
		public static final int datasource_id_VALUE = 40;
		/**
		 * <code>datasource_name = 41;</code>
		 */
		public static final int datasource_name_VALUE = 41;
		/**
		 * <code>datasource_number = 42;</code>
		 */
		public static final int datasource_number_VALUE = 42;
		/**
		 * <code>datasource_recording = 43;</code>
		 */
		public static final int datasource_recording_VALUE = 43;
		/**
		 * <code>datasource_state = 44;</code>
		 */
		public static final int datasource_state_VALUE = 44;
		/**
		 * <code>datasource_type = 45;</code>
		 */
		public static final int datasource_type_VALUE = 45;
		/**
		 * <code>datastorage_failover = 60;</code>
		 */
		public static final int datastorage_failover_VALUE = 60;
		/**
		 * <code>datastorage_id = 61;</code>
		 */
		public static final int datastorage_id_VALUE = 61;
		/**
		 * <code>datastorage_name = 62;</code>
		 */
		public static final int datastorage_name_VALUE = 62;
		/**
		 * <code>datastorage_type = 63;</code>
		 */
		public static final int datastorage_type_VALUE = 63;
		/**
		 * <code>datastorage_retention = 64;</code>
		 */
		public static final int datastorage_retention_VALUE = 64;
		/**
		 * <code>device_id = 81;</code>
		 */
		public static final int device_id_VALUE = 81;
		/**
		 * <code>device_ip = 82;</code>
		 */
		public static final int device_ip_VALUE = 82;
		/**
		 * <code>device_model = 83;</code>
		 */
		public static final int device_model_VALUE = 83;
		/**
		 * <code>device_name = 84;</code>
		 */
		public static final int device_name_VALUE = 84;
		/**
		 * <code>device_serial = 85;</code>
		 */
		public static final int device_serial_VALUE = 85;
		/**
		 * <code>device_state = 86;</code>
		 */
		public static final int device_state_VALUE = 86;
		/**
		 * <code>device_vendor = 87;</code>
		 */
		public static final int device_vendor_VALUE = 87;
		/**
		 * <code>device_version = 88;</code>
		 */
		public static final int device_version_VALUE = 88;
		/**
		 * <code>event_id = 100;</code>
		 */
		public static final int event_id_VALUE = 100;
		/**
		 * <code>event_ack_client_id = 101;</code>
		 */
		public static final int event_ack_client_id_VALUE = 101;
		/**
		 * <code>event_ack_client_name = 102;</code>
		 */
		public static final int event_ack_client_name_VALUE = 102;
		/**
		 * <code>event_ack_state = 103;</code>
		 */
		public static final int event_ack_state_VALUE = 103;
		/**
		 * <code>event_ack_time = 104;</code>
		 */
		public static final int event_ack_time_VALUE = 104;
		/**
		 * <code>event_ack_user = 105;</code>
		 */
		public static final int event_ack_user_VALUE = 105;
		/**
		 * <code>event_severity = 106;</code>
		 */
		public static final int event_severity_VALUE = 106;
		/**
		 * <code>event_situation_type = 107;</code>
		 */
		public static final int event_situation_type_VALUE = 107;
		/**
		 * <code>event_source_client_id = 108;</code>
		 */
		public static final int event_source_client_id_VALUE = 108;
		/**
		 * <code>event_source_device_id = 109;</code>
		 */
		public static final int event_source_device_id_VALUE = 109;
		/**
		 * <code>event_source_device_name = 110;</code>
		 */
		public static final int event_source_device_name_VALUE = 110;
		/**
		 * <code>event_source_user_name = 111;</code>
		 */
		public static final int event_source_user_name_VALUE = 111;
		/**
		 * <code>event_time = 112;</code>
		 */
		public static final int event_time_VALUE = 112;
		/**
		 * <code>gap_start = 120;</code>
		 */
		public static final int gap_start_VALUE = 120;
		/**
		 * <code>gap_end = 121;</code>
		 */
		public static final int gap_end_VALUE = 121;
		/**
		 * <code>gap_reason = 122;</code>
		 */
		public static final int gap_reason_VALUE = 122;
		/**
		 * <code>privilege_permission = 140;</code>
		 */
		public static final int privilege_permission_VALUE = 140;
		/**
		 * <code>privilege_priority = 141;</code>
		 */
		public static final int privilege_priority_VALUE = 141;
		/**
		 * <code>privilege_restricted = 142;</code>
		 */
		public static final int privilege_restricted_VALUE = 142;
		/**
		 * <code>property_ids = 160;</code>
		 */
		public static final int property_ids_VALUE = 160;
		/**
		 * <code>property_mods = 161;</code>
		 */
		public static final int property_mods_VALUE = 161;
		/**
		 * <code>property_other = 162;</code>
		 */
		public static final int property_other_VALUE = 162;
		/**
		 * <code>permission_surveil_video = 170;</code>
		 */
		public static final int permission_surveil_video_VALUE = 170;
		/**
		 * <code>permission_surveil_video_ptz = 171;</code>
		 */
		public static final int permission_surveil_video_ptz_VALUE = 171;
		/**
		 * <code>permission_surveil_video_ptz_lock = 172;</code>
		 */
		public static final int permission_surveil_video_ptz_lock_VALUE = 172;
		/**
		 * <code>permission_surveil_video_record = 173;</code>
		 */
		public static final int permission_surveil_video_record_VALUE = 173;
		/**
		 * <code>permission_invest_clips = 174;</code>
		 */
		public static final int permission_invest_clips_VALUE = 174;
		/**
		 * <code>permission_invest_clips_marks = 175;</code>
		 */
		public static final int permission_invest_clips_marks_VALUE = 175;
		/**
		 * <code>permission_invest_clips_marks_locks = 176;</code>
		 */
		public static final int permission_invest_clips_marks_locks_VALUE = 176;
		/**
		 * <code>permission_super_ptzpresets = 177;</code>
		 */
		public static final int permission_super_ptzpresets_VALUE = 177;
		/**
		 * <code>permission_dev_settings = 178;</code>
		 */
		public static final int permission_dev_settings_VALUE = 178;
		/**
		 * <code>permission_sys_recording = 179;</code>
		 */
		public static final int permission_sys_recording_VALUE = 179;
		/**
		 * <code>role_id = 200;</code>
		 */
		public static final int role_id_VALUE = 200;
		/**
		 * <code>role_name = 201;</code>
		 */
		public static final int role_name_VALUE = 201;
		/**
		 * <code>situation_name = 220;</code>
		 */
		public static final int situation_name_VALUE = 220;
		/**
		 * <code>system_id = 240;</code>
		 */
		public static final int system_id_VALUE = 240;
		/**
		 * <code>system_name = 241;</code>
		 */
		public static final int system_name_VALUE = 241;
		/**
		 * <code>system_num_devices = 242;</code>
		 */
		public static final int system_num_devices_VALUE = 242;
		/**
		 * <code>system_num_video_datasources = 243;</code>
		 */
		public static final int system_num_video_datasources_VALUE = 243;
		/**
		 * <code>system_num_audio_datasources = 244;</code>
		 */
		public static final int system_num_audio_datasources_VALUE = 244;
		/**
		 * <code>system_num_datastorages = 245;</code>
		 */
		public static final int system_num_datastorages_VALUE = 245;
		/**
		 * <code>system_num_users = 246;</code>
		 */
		public static final int system_num_users_VALUE = 246;
		/**
		 * <code>user_id = 260;</code>
		 */
		public static final int user_id_VALUE = 260;
		/**
		 * <code>user_name = 261;</code>
		 */
		public static final int user_name_VALUE = 261;
		/**
		 * <code>user_employee_id = 262;</code>
		 */
		public static final int user_employee_id_VALUE = 262;
		/**
		 * <code>user_first_name = 263;</code>
		 */
		public static final int user_first_name_VALUE = 263;
		/**
		 * <code>user_last_name = 264;</code>
		 */
		public static final int user_last_name_VALUE = 264;
		/**
		 * <code>user_role_names = 265;</code>
		 */
		public static final int user_role_names_VALUE = 265;
		/**
		 * <code>user_note = 266;</code>
		 */
		public static final int user_note_VALUE = 266;
		/**
		 * <code>user_phone_number = 267;</code>
		 */
		public static final int user_phone_number_VALUE = 267;
		/**
		 * <code>user_password_expiration = 269;</code>
		 */
		public static final int user_password_expiration_VALUE = 269;


		/**
		 * Returns the wire number given to the constant, for example 82 for device_ip.
		 * UNRECOGNIZED has no number, so asking for one throws, and setType relies on this to
		 * reject it.
		 */
		public final int getNumber() {
			if (this == UNRECOGNIZED) {
				throw new java.lang.IllegalArgumentException(
					"Can't get the number of an unknown enum value.");
			}
			return value;
		}

		/**
		 * @param value The numeric wire value of the corresponding enum entry.
		 * @return The enum associated with the given numeric wire value.
		 * @deprecated Use {@link #forNumber(int)} instead.
		 */
		@Deprecated
		public static Type valueOf(int value) {
			// Both getType methods still call this; it gives the same null result as forNumber for
			// unknown numbers.
			return forNumber(value);
		}

		/**
		 * @param value The numeric wire value of the corresponding enum entry.
		 * @return The enum associated with the given numeric wire value.
		 */
		public static Type forNumber(int value) {
			// Maps a wire number to its constant. Numbers inside the gaps, such as 3, 25 or 268,
			// and all negative numbers return null rather than UNRECOGNIZED, so callers must
			// handle null. getType turns that null into UNRECOGNIZED.
			switch (value) {
				case 0:
					return field_group;
				case 1:
					return alarminput_id;
				case 2:
					return alarminput_name;
				case 20:
					return camera_stream_bitrate;
				case 21:
					return camera_stream_format;
				case 22:
					return camera_stream_framerate;
				case 23:
					return camera_stream_resolution;
				case 24:
					return camera_stream_encoding_id;
				case 40:
					return datasource_id;
				case 41:
					return datasource_name;
				case 42:
					return datasource_number;
				case 43:
					return datasource_recording;
				case 44:
					return datasource_state;
				case 45:
					return datasource_type;
				case 60:
					return datastorage_failover;
				case 61:
					return datastorage_id;
				case 62:
					return datastorage_name;
				case 63:
					return datastorage_type;
				case 64:
					return datastorage_retention;
				case 81:
					return device_id;
				case 82:
					return device_ip;
				case 83:
					return device_model;
				case 84:
					return device_name;
				case 85:
					return device_serial;
				case 86:
					return device_state;
				case 87:
					return device_vendor;
				case 88:
					return device_version;
				case 100:
					return event_id;
				case 101:
					return event_ack_client_id;
				case 102:
					return event_ack_client_name;
				case 103:
					return event_ack_state;
				case 104:
					return event_ack_time;
				case 105:
					return event_ack_user;
				case 106:
					return event_severity;
				case 107:
					return event_situation_type;
				case 108:
					return event_source_client_id;
				case 109:
					return event_source_device_id;
				case 110:
					return event_source_device_name;
				case 111:
					return event_source_user_name;
				case 112:
					return event_time;
				case 120:
					return gap_start;
				case 121:
					return gap_end;
				case 122:
					return gap_reason;
				case 140:
					return privilege_permission;
				case 141:
					return privilege_priority;
				case 142:
					return privilege_restricted;
				case 160:
					return property_ids;
				case 161:
					return property_mods;
				case 162:
					return property_other;
				case 170:
					return permission_surveil_video;
				case 171:
					return permission_surveil_video_ptz;
				case 172:
					return permission_surveil_video_ptz_lock;
				case 173:
					return permission_surveil_video_record;
				case 174:
					return permission_invest_clips;
				case 175:
					return permission_invest_clips_marks;
				case 176:
					return permission_invest_clips_marks_locks;
				case 177:
					return permission_super_ptzpresets;
				case 178:
					return permission_dev_settings;
				case 179:
					return permission_sys_recording;
				case 200:
					return role_id;
				case 201:
					return role_name;
				case 220:
					return situation_name;
				case 240:
					return system_id;
				case 241:
					return system_name;
				case 242:
					return system_num_devices;
				case 243:
					return system_num_video_datasources;
				case 244:
					return system_num_audio_datasources;
				case 245:
					return system_num_datastorages;
				case 246:
					return system_num_users;
				case 260:
					return user_id;
				case 261:
					return user_name;
				case 262:
					return user_employee_id;
				case 263:
					return user_first_name;
				case 264:
					return user_last_name;
				case 265:
					return user_role_names;
				case 266:
					return user_note;
				case 267:
					return user_phone_number;
				case 269:
					return user_password_expiration;
				default:
					return null;
			}
		}

		public static Internal.EnumLiteMap<Type>
		internalGetValueMap() {
			// Gives the protobuf runtime a lookup from number to constant without using
			// reflection.
			return internalValueMap;
		}

		/**
		 * Single shared adapter that forwards to forNumber, so it also returns null for unknown
		 * numbers.
		 */
		private static final Internal.EnumLiteMap<
			Type> internalValueMap =
			new Internal.EnumLiteMap<Type>() {
				public Type findValueByNumber(int number) {
					return Type.forNumber(number);
				}
			};

		public final com.google.protobuf.Descriptors.EnumValueDescriptor
		getValueDescriptor() {
			// Relies on the constants being declared in the same order as the descriptor's values,
			// so ordinal() indexes the matching descriptor entry.
			return getDescriptor().getValues().get(ordinal());
		}

		public final com.google.protobuf.Descriptors.EnumDescriptor
		getDescriptorForType() {
			return getDescriptor();
		}

		public static final com.google.protobuf.Descriptors.EnumDescriptor
		getDescriptor() {
			// The enum is the first one nested in the message descriptor, hence index 0.
			return ReportField.getDescriptor().getEnumTypes().get(0);
		}

		/**
		 * Cached copy of values(), because each values() call allocates a new array. valueOf
		 * indexes it by descriptor position.
		 */
		private static final Type[] VALUES = values();

		public static Type valueOf(
			com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
			// A descriptor from another enum type would index the wrong constant, so it is
			// rejected.
			if (desc.getType() != getDescriptor()) {
				throw new java.lang.IllegalArgumentException(
					"EnumValueDescriptor is not for this type.");
			}
			// An index of -1 marks a descriptor for an unknown number, which maps to UNRECOGNIZED.
			if (desc.getIndex() == -1) {
				return UNRECOGNIZED;
			}
			// Descriptor index equals declaration position. For example, index 3 gives
			// camera_stream_bitrate, after field_group, alarminput_id and alarminput_name.
			return VALUES[desc.getIndex()];
		}

		/**
		 * Wire number of the constant; only UNRECOGNIZED has -1.
		 */
		private final int value;

		private Type(int value) {
			this.value = value;
		}

		// @@protoc_insertion_point(enum_scope:pelcotools.ReportField.Type)
	}

	/**
	 * The field numbers also act as salts in hashCode, and the wire tags 8, 18 and 82 in the
	 * parsing constructor are derived from them.
	 */
	public static final int TYPE_FIELD_NUMBER = 1;
	/**
	 * Raw wire number of the type, kept as an int so unknown numbers are preserved. The default, 0
	 * (field_group), is not written.
	 */
	private int type_;

	/**
	 * <code>.pelcotools.ReportField.Type type = 1;</code>
	 */
	public int getTypeValue() {
		// Returns the raw number even when it has no Type constant.
		return type_;
	}

	/**
	 * <code>.pelcotools.ReportField.Type type = 1;</code>
	 */
	public Type getType() {
		// Unknown numbers come back from valueOf as null and are reported as UNRECOGNIZED, while
		// the raw number stays available through getTypeValue.
		Type result = Type.valueOf(type_);
		return result == null ? Type.UNRECOGNIZED : result;
	}

	public static final int NAME_FIELD_NUMBER = 2;
	/**
	 * Holds either a String or a UTF-8 ByteString. Each getter converts on demand and stores the
	 * converted form in place. volatile makes the swapped reference visible to other threads, and
	 * because both forms carry the same text, a racing conversion only repeats work.
	 */
	private volatile Object name_;

	/**
	 * <code>string name = 2;</code>
	 */
	public String getName() {
		// Reading into a local first means the type check and the cast see the same object even if
		// another thread swaps name_ in between.
		Object ref = name_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			ByteString bs =
				(ByteString) ref;
			// Stores the decoded String so later getName calls skip decoding.
			String s = bs.toStringUtf8();
			name_ = s;
			return s;
		}
	}

	/**
	 * <code>string name = 2;</code>
	 */
	public ByteString
	getNameBytes() {
		Object ref = name_;
		if (ref instanceof String) {
			// Encodes the name and stores the bytes. writeTo and getSerializedSize call this on
			// each pass to test for an empty name, so after the first call no further encoding
			// happens.
			ByteString b =
				ByteString.copyFromUtf8(
					(String) ref);
			name_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	public static final int CHILD_FIELDS_FIELD_NUMBER = 10;
	/**
	 * Unmodifiable once the constructor finishes: the parsing constructor and buildPartial both
	 * wrap it, and the default is the immutable empty list.
	 */
	private List<ReportField> childFields_;

	/**
	 * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
	 */
	public List<ReportField> getChildFieldsList() {
		// Returns the stored list itself. Because it is read-only, callers can't change the
		// message through it.
		return childFields_;
	}

	/**
	 * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
	 */
	public List<? extends ReportFieldOrBuilder>
	getChildFieldsOrBuilderList() {
		// Same read-only list, typed to match the OrBuilder interface that the Builder also
		// implements.
		return childFields_;
	}

	/**
	 * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
	 */
	public int getChildFieldsCount() {
		return childFields_.size();
	}

	/**
	 * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
	 */
	public ReportField getChildFields(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0..count-1.
		return childFields_.get(index);
	}

	/**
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

	@Override
	public final boolean isInitialized() {
		byte isInitialized = memoizedIsInitialized;
		if (isInitialized == 1) {
			return true;
		}
		if (isInitialized == 0) {
			return false;
		}

		// No field of this message is required, so there is nothing to check and true is recorded.
		memoizedIsInitialized = 1;
		return true;
	}

	@Override
	public void writeTo(CodedOutputStream output)
		throws java.io.IOException {
		// Proto3 rules leave out default values. Type 0 (field_group) and an empty name produce no
		// bytes, so the default instance serializes to zero bytes.
		if (type_ != Type.field_group.getNumber()) {
			output.writeEnum(1, type_);
		}
		if (!getNameBytes().isEmpty()) {
			// Passes name_ in whichever form it holds; the helper writes a ByteString directly or
			// encodes a String first.
			GeneratedMessageV3.writeString(output, 2, name_);
		}
		// Children are written in list order, each as a length-prefixed message under field 10.
		// The length comes from each child's own cached getSerializedSize.
		for (int i = 0; i < childFields_.size(); i++) {
			output.writeMessage(10, childFields_.get(i));
		}
	}

	public int getSerializedSize() {
		// memoizedSize starts at -1 in the superclass. The message never changes, so the first
		// computed size is cached and reused.
		int size = memoizedSize;
		if (size != -1) {
			return size;
		}

		// Worked example: type device_ip (82) and name "cam" with no children. The enum costs 2
		// bytes, one tag byte plus one varint byte since 82 < 128. The name costs 5 bytes: tag,
		// length 3 and three characters. The total is 7. Type user_id (260) needs a two-byte
		// varint, so the enum alone takes 3 bytes.
		size = 0;
		if (type_ != Type.field_group.getNumber()) {
			size += CodedOutputStream
				.computeEnumSize(1, type_);
		}
		if (!getNameBytes().isEmpty()) {
			size += GeneratedMessageV3.computeStringSize(2, name_);
		}
		for (int i = 0; i < childFields_.size(); i++) {
			size += CodedOutputStream
				.computeMessageSize(10, childFields_.get(i));
		}
		memoizedSize = size;
		return size;
	}

	@Override
	public boolean equals(final Object obj) {
		// Identity shortcut; no fields need comparing.
		if (obj == this) {
			return true;
		}
		// Comparison with anything that is not a ReportField is left to the superclass.
		if (!(obj instanceof ReportField)) {
			return super.equals(obj);
		}
		ReportField other = (ReportField) obj;

		boolean result = true;
		// Compares raw type numbers, so two different unknown numbers are unequal even though both
		// read as UNRECOGNIZED. Names compare as decoded Strings, so a String-held name and a
		// ByteString-held name with the same text are equal. Child lists compare element by
		// element in order.
		result = result && type_ == other.type_;
		result = result && getName()
			.equals(other.getName());
		result = result && getChildFieldsList()
			.equals(other.getChildFieldsList());
		return result;
	}

	@Override
	public int hashCode() {
		// 0 means not yet computed. A hash that happens to be 0 is therefore recomputed on each
		// call.
		if (memoizedHashCode != 0) {
			return memoizedHashCode;
		}
		int hash = 41;
		// Each field is mixed in after its field number with fixed multipliers, so swapping values
		// between fields changes the result.
		hash = (19 * hash) + getDescriptorForType().hashCode();
		hash = (37 * hash) + TYPE_FIELD_NUMBER;
		hash = (53 * hash) + type_;
		hash = (37 * hash) + NAME_FIELD_NUMBER;
		hash = (53 * hash) + getName().hashCode();
		// Children contribute only when present, so an empty list leaves the hash as it was.
		if (getChildFieldsCount() > 0) {
			hash = (37 * hash) + CHILD_FIELDS_FIELD_NUMBER;
			hash = (53 * hash) + getChildFieldsList().hashCode();
		}
		hash = (29 * hash) + unknownFields.hashCode();
		memoizedHashCode = hash;
		return hash;
	}

	/**
	 * All parseFrom overloads delegate to PARSER, which runs the private stream constructor. The
	 * byte-array and ByteString forms throw InvalidProtocolBufferException on malformed or
	 * non-UTF-8 data.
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

	public static ReportField parseFrom(InputStream input)
		throws IOException {
		// The stream forms report failures as IOException; parseWithIOException rethrows the
		// underlying I/O cause where there is one.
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

	public static ReportField parseDelimitedFrom(InputStream input)
		throws IOException {
		// Reads a varint length prefix first and then exactly that many bytes, so several messages
		// can follow each other in one stream. If the stream ends before a prefix, the result is
		// null.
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

	@Override
	public Builder newBuilderForType() {
		return newBuilder();
	}

	public static Builder newBuilder() {
		// A fresh Builder starts from the defaults held by DEFAULT_INSTANCE.
		return DEFAULT_INSTANCE.toBuilder();
	}

	public static Builder newBuilder(ReportField prototype) {
		// Copies the prototype's non-default values into a new builder through mergeFrom.
		return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
	}

	@Override
	public Builder toBuilder() {
		// The default instance has nothing to copy, so the merge is skipped.
		return this == DEFAULT_INSTANCE
			? new Builder() : new Builder().mergeFrom(this);
	}

	@Override
	protected Builder newBuilderForType(
		BuilderParent parent) {
		// The parent is notified through onChanged when this builder changes, which lets a nested
		// child builder mark its parent builder as changed.
		Builder builder = new Builder(parent);
		return builder;
	}

	/**
	 * Protobuf type {@code pelcotools.ReportField}
	 */
	public static final class Builder extends
		GeneratedMessageV3.Builder<Builder> implements
		// @@protoc_insertion_point(builder_implements:pelcotools.ReportField)
		ReportFieldOrBuilder {
		/**
		 * Bit 0x00000004 set means childFields_ is an ArrayList owned by this builder and may be
		 * changed in place. When clear, the list may be shared with a built message, another
		 * message or the empty list, and it must be copied before any change.
		 */
		private int bitField0_;

		public static final com.google.protobuf.Descriptors.Descriptor
		getDescriptor() {
			return MeldavikToolsProto.internal_static_pelcotools_ReportField_descriptor;
		}

		@Override
		protected FieldAccessorTable
		internalGetFieldAccessorTable() {
			return MeldavikToolsProto.internal_static_pelcotools_ReportField_fieldAccessorTable
				.ensureFieldAccessorsInitialized(
					ReportField.class, Builder.class);
		}

		private Builder() {
			maybeForceBuilderInitialization();
		}

		private Builder(
			BuilderParent parent) {
			super(parent);
			maybeForceBuilderInitialization();
		}

		private void maybeForceBuilderInitialization() {
			// Switches to field-builder mode at once only when the library-wide
			// alwaysUseFieldBuilders flag is set. Otherwise children stay in the plain list until
			// a nested builder is requested.
			if (ReportField.alwaysUseFieldBuilders) {
				getChildFieldsFieldBuilder();
			}
		}

		@Override
		public Builder clear() {
			// Resets to defaults. In list mode the shared empty list is put back and the ownership
			// bit cleared. In field-builder mode the child builders are cleared instead, and that
			// mode stays.
			super.clear();
			type_ = 0;

			name_ = "";

			if (childFieldsBuilder_ == null) {
				childFields_ = Collections.emptyList();
				bitField0_ = (bitField0_ & ~0x00000004);
			} else {
				childFieldsBuilder_.clear();
			}
			return this;
		}

		@Override
		public com.google.protobuf.Descriptors.Descriptor
		getDescriptorForType() {
			return MeldavikToolsProto.internal_static_pelcotools_ReportField_descriptor;
		}

		@Override
		public ReportField getDefaultInstanceForType() {
			return ReportField.getDefaultInstance();
		}

		@Override
		public ReportField build() {
			// The message's isInitialized always returns true, so build returns the same result as
			// buildPartial.
			ReportField result = buildPartial();
			if (!result.isInitialized()) {
				throw newUninitializedMessageException(result);
			}
			return result;
		}

		@Override
		public ReportField buildPartial() {
			// The builder's values are handed over by reference, not deep-copied. Names and child
			// messages cannot change, so sharing them is harmless.
			ReportField result = new ReportField(this);
			int from_bitField0_ = bitField0_;
			int to_bitField0_ = 0;
			result.type_ = type_;
			result.name_ = name_;
			if (childFieldsBuilder_ == null) {
				// Wraps the owned list and clears the ownership bit, so the next change on this
				// builder copies the list first and never alters the built message.
				if (((bitField0_ & 0x00000004) == 0x00000004)) {
					childFields_ = Collections.unmodifiableList(childFields_);
					bitField0_ = (bitField0_ & ~0x00000004);
				}
				result.childFields_ = childFields_;
			} else {
				// In field-builder mode, each child builder is built and the results are collected
				// into a list.
				result.childFields_ = childFieldsBuilder_.build();
			}
			result.bitField0_ = to_bitField0_;
			onBuilt();
			return result;
		}

		@Override
		public Builder clone() {
			return (Builder) super.clone();
		}

		@Override
		public Builder setField(
			com.google.protobuf.Descriptors.FieldDescriptor field,
			Object value) {
			// These reflective overrides only narrow the return type to Builder so calls can be
			// chained.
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
			// Messages of this exact type take the field-by-field path below; any other message
			// goes through the descriptor-based merge in the superclass.
			if (other instanceof ReportField) {
				return mergeFrom((ReportField) other);
			} else {
				super.mergeFrom(other);
				return this;
			}
		}

		public Builder mergeFrom(ReportField other) {
			// Merging the default instance would change nothing, so the method returns at once.
			if (other == ReportField.getDefaultInstance()) {
				return this;
			}
			// Proto3 merge rule: only non-default scalars overwrite. A source with type 0 or an
			// empty name leaves this builder's values as they are.
			if (other.type_ != 0) {
				setTypeValue(other.getTypeValue());
			}
			if (!other.getName().isEmpty()) {
				// Takes the source's stored form, String or ByteString, without converting it.
				name_ = other.name_;
				onChanged();
			}
			// Children are appended, never replaced. Merging [B, C] into a builder holding [A]
			// gives [A, B, C].
			if (childFieldsBuilder_ == null) {
				if (!other.childFields_.isEmpty()) {
					// With no children of its own, the builder adopts the source's immutable list
					// directly instead of copying it. The cleared bit makes a later change copy it
					// first.
					if (childFields_.isEmpty()) {
						childFields_ = other.childFields_;
						bitField0_ = (bitField0_ & ~0x00000004);
					} else {
						ensureChildFieldsIsMutable();
						childFields_.addAll(other.childFields_);
					}
					onChanged();
				}
			} else {
				if (!other.childFields_.isEmpty()) {
					// An empty field builder is dropped and the source list adopted as in list
					// mode. The field builder is recreated right away only when
					// alwaysUseFieldBuilders is set; otherwise it is created when next requested.
					if (childFieldsBuilder_.isEmpty()) {
						childFieldsBuilder_.dispose();
						childFieldsBuilder_ = null;
						childFields_ = other.childFields_;
						bitField0_ = (bitField0_ & ~0x00000004);
						childFieldsBuilder_ =
							ReportField.alwaysUseFieldBuilders
								? getChildFieldsFieldBuilder() : null;
					} else {
						childFieldsBuilder_.addAllMessages(other.childFields_);
					}
				}
			}
			onChanged();
			return this;
		}

		@Override
		public final boolean isInitialized() {
			// No field is required, so a builder is always ready to build.
			return true;
		}

		@Override
		public Builder mergeFrom(
			CodedInputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws IOException {
			ReportField parsedMessage = null;
			try {
				// Reads a whole message from the stream and then merges it into this builder's
				// current values rather than replacing them.
				parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
			} catch (InvalidProtocolBufferException e) {
				// On a parse error, the fields read so far are still merged by the finally block
				// before the error is rethrown, so the builder keeps the partial data.
				parsedMessage = (ReportField) e.getUnfinishedMessage();
				// unwrapIOException rethrows the original IOException when the failure came from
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
		 * Raw wire number, defaulting to 0 (field_group).
		 */
		private int type_ = 0;

		/**
		 * <code>.pelcotools.ReportField.Type type = 1;</code>
		 */
		public int getTypeValue() {
			return type_;
		}

		/**
		 * <code>.pelcotools.ReportField.Type type = 1;</code>
		 */
		public Builder setTypeValue(int value) {
			// Accepts any int, including numbers with no Type constant; these are stored and
			// written as they are.
			type_ = value;
			onChanged();
			return this;
		}

		/**
		 * <code>.pelcotools.ReportField.Type type = 1;</code>
		 */
		public Type getType() {
			// Unknown numbers show up as UNRECOGNIZED here as well.
			Type result = Type.valueOf(type_);
			return result == null ? Type.UNRECOGNIZED : result;
		}

		/**
		 * <code>.pelcotools.ReportField.Type type = 1;</code>
		 */
		public Builder setType(Type value) {
			// null is rejected. Passing UNRECOGNIZED also fails, because getNumber throws
			// IllegalArgumentException for it.
			if (value == null) {
				throw new NullPointerException();
			}

			type_ = value.getNumber();
			onChanged();
			return this;
		}

		/**
		 * <code>.pelcotools.ReportField.Type type = 1;</code>
		 */
		public Builder clearType() {

			type_ = 0;
			onChanged();
			return this;
		}

		/**
		 * Like the message's name_, this holds either a String or a ByteString and converts
		 * lazily.
		 */
		private Object name_ = "";

		/**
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
		 * <code>string name = 2;</code>
		 */
		public Builder setName(
			String value) {
			if (value == null) {
				throw new NullPointerException();
			}

			// Stored as a String; the UTF-8 bytes are produced only if getNameBytes asks for them.
			name_ = value;
			onChanged();
			return this;
		}

		/**
		 * <code>string name = 2;</code>
		 */
		public Builder clearName() {

			// Resets to the default instance's name, the empty string, which writeTo leaves out.
			name_ = getDefaultInstance().getName();
			onChanged();
			return this;
		}

		/**
		 * <code>string name = 2;</code>
		 */
		public Builder setNameBytes(
			ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			// Rejects byte strings that are not valid UTF-8 with IllegalArgumentException, so the
			// name always stays decodable as a proto3 string.
			checkByteStringIsUtf8(value);

			// Kept as bytes; decoding happens on the next getName call.
			name_ = value;
			onChanged();
			return this;
		}

		/**
		 * Starts as the shared immutable empty list, with ownership bit 0x00000004 clear until the
		 * first change copies it.
		 */
		private List<ReportField> childFields_ =
			Collections.emptyList();

		/**
		 * Copy-on-write guard that each in-place change in list mode calls first. The copy keeps
		 * the current elements; for example, an adopted list [B, C] becomes a private ArrayList
		 * [B, C] before an add.
		 */
		private void ensureChildFieldsIsMutable() {
			if (!((bitField0_ & 0x00000004) == 0x00000004)) {
				childFields_ = new ArrayList<ReportField>(childFields_);
				bitField0_ |= 0x00000004;
			}
		}

		/**
		 * Non-null once a nested child builder has been requested. From then on childFields_ is
		 * null, and every child accessor goes through this object instead.
		 */
		private RepeatedFieldBuilderV3<
			ReportField, Builder, ReportFieldOrBuilder> childFieldsBuilder_;

		/**
		 * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
		 */
		public List<ReportField> getChildFieldsList() {
			if (childFieldsBuilder_ == null) {
				// Returns a read-only view so callers can't bypass the ownership checks by editing
				// the list.
				return Collections.unmodifiableList(childFields_);
			} else {
				return childFieldsBuilder_.getMessageList();
			}
		}

		/**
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
		 * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
		 */
		public ReportField getChildFields(int index) {
			if (childFieldsBuilder_ == null) {
				return childFields_.get(index);
			} else {
				return childFieldsBuilder_.getMessage(index);
			}
		}

		/**
		 * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
		 */
		public Builder setChildFields(
			int index, ReportField value) {
			if (childFieldsBuilder_ == null) {
				// Null children are rejected before the list is copied or changed.
				if (value == null) {
					throw new NullPointerException();
				}
				ensureChildFieldsIsMutable();
				// List.set throws IndexOutOfBoundsException for an index that is not already
				// occupied.
				childFields_.set(index, value);
				onChanged();
			} else {
				childFieldsBuilder_.setMessage(index, value);
			}
			return this;
		}

		/**
		 * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
		 */
		public Builder setChildFields(
			int index, Builder builderForValue) {
			if (childFieldsBuilder_ == null) {
				ensureChildFieldsIsMutable();
				// The given builder is built immediately, so later changes to it are not reflected
				// in this list.
				childFields_.set(index, builderForValue.build());
				onChanged();
			} else {
				childFieldsBuilder_.setMessage(index, builderForValue.build());
			}
			return this;
		}

		/**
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
		 * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
		 */
		public Builder addChildFields(
			int index, ReportField value) {
			if (childFieldsBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureChildFieldsIsMutable();
				// Inserts before the element now at index. An index equal to the count appends,
				// and a larger index throws IndexOutOfBoundsException.
				childFields_.add(index, value);
				onChanged();
			} else {
				childFieldsBuilder_.addMessage(index, value);
			}
			return this;
		}

		/**
		 * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
		 */
		public Builder addChildFields(
			Builder builderForValue) {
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
		 * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
		 */
		public Builder addChildFields(
			int index, Builder builderForValue) {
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
		 * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
		 */
		public Builder addAllChildFields(
			Iterable<? extends ReportField> values) {
			if (childFieldsBuilder_ == null) {
				ensureChildFieldsIsMutable();
				// The library helper appends each value in iteration order and checks the elements
				// for null.
				AbstractMessageLite.Builder.addAll(
					values, childFields_);
				onChanged();
			} else {
				childFieldsBuilder_.addAllMessages(values);
			}
			return this;
		}

		/**
		 * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
		 */
		public Builder clearChildFields() {
			if (childFieldsBuilder_ == null) {
				// Drops the list reference rather than clearing the list in place, because the
				// list may be shared with a built message.
				childFields_ = Collections.emptyList();
				bitField0_ = (bitField0_ & ~0x00000004);
				onChanged();
			} else {
				childFieldsBuilder_.clear();
			}
			return this;
		}

		/**
		 * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
		 */
		public Builder removeChildFields(int index) {
			if (childFieldsBuilder_ == null) {
				ensureChildFieldsIsMutable();
				// The list is copied first, so a list shared with a built message is never
				// shortened.
				childFields_.remove(index);
				onChanged();
			} else {
				childFieldsBuilder_.remove(index);
			}
			return this;
		}

		/**
		 * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
		 */
		public Builder getChildFieldsBuilder(
			int index) {
			// Requesting a nested builder switches this builder into field-builder mode. The index
			// must name an existing child, and changes made through the returned builder show up
			// when this builder is built.
			return getChildFieldsFieldBuilder().getBuilder(index);
		}

		/**
		 * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
		 */
		public ReportFieldOrBuilder getChildFieldsOrBuilder(
			int index) {
			if (childFieldsBuilder_ == null) {
				return childFields_.get(index);
			} else {
				return childFieldsBuilder_.getMessageOrBuilder(index);
			}
		}

		/**
		 * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
		 */
		public List<? extends ReportFieldOrBuilder>
		getChildFieldsOrBuilderList() {
			if (childFieldsBuilder_ != null) {
				return childFieldsBuilder_.getMessageOrBuilderList();
			} else {
				return Collections.unmodifiableList(childFields_);
			}
		}

		/**
		 * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
		 */
		public Builder addChildFieldsBuilder() {
			// Appends a child builder seeded with defaults and returns it to be filled in; this
			// also switches to field-builder mode.
			return getChildFieldsFieldBuilder().addBuilder(
				ReportField.getDefaultInstance());
		}

		/**
		 * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
		 */
		public Builder addChildFieldsBuilder(
			int index) {
			return getChildFieldsFieldBuilder().addBuilder(
				index, ReportField.getDefaultInstance());
		}

		/**
		 * <code>repeated .pelcotools.ReportField child_fields = 10;</code>
		 */
		public List<Builder>
		getChildFieldsBuilderList() {
			// Returns a live list of child builders, one per child, and forces field-builder mode.
			return getChildFieldsFieldBuilder().getBuilderList();
		}

		private RepeatedFieldBuilderV3<
			ReportField, Builder, ReportFieldOrBuilder>
		getChildFieldsFieldBuilder() {
			if (childFieldsBuilder_ == null) {
				// Hands the current list and its ownership bit to the field builder, which then
				// knows whether it must copy before changing the list. childFields_ is then set to
				// null so no code reads the stale list.
				childFieldsBuilder_ = new RepeatedFieldBuilderV3<
					ReportField, Builder, ReportFieldOrBuilder>(
					childFields_,
					((bitField0_ & 0x00000004) == 0x00000004),
					getParentForChildren(),
					isClean());
				childFields_ = null;
			}
			return childFieldsBuilder_;
		}

		@Override
		public final Builder setUnknownFields(
			final UnknownFieldSet unknownFields) {
			// Unknown fields are not kept, so the set passed in is ignored. This matches
			// getUnknownFields returning the empty set.
			return this;
		}

		@Override
		public final Builder mergeUnknownFields(
			final UnknownFieldSet unknownFields) {
			return this;
		}


		// @@protoc_insertion_point(builder_scope:pelcotools.ReportField)
	}

	// @@protoc_insertion_point(class_scope:pelcotools.ReportField)
	private static final ReportField DEFAULT_INSTANCE;

	static {
		// Created once when the class loads, through the defaults constructor. newBuilder,
		// toBuilder, mergeFrom and clearName compare against it or read from it.
		DEFAULT_INSTANCE = new ReportField();
	}

	public static ReportField getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	private static final Parser<ReportField>
		PARSER = new AbstractParser<ReportField>() {
		public ReportField parsePartialFrom(
			CodedInputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
			// Each call builds a new message through the stream constructor. On failure, the
			// partial message travels on the thrown exception.
			return new ReportField(input, extensionRegistry);
		}
	};

	public static Parser<ReportField> parser() {
		return PARSER;
	}

	@Override
	public Parser<ReportField> getParserForType() {
		return PARSER;
	}

	@Override
	public ReportField getDefaultInstanceForType() {
		return DEFAULT_INSTANCE;
	}

}
