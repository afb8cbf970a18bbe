/*
 * Converts report definitions between the reporting engine's types, the stored template and
 * schedule rows, and the gRPC protobuf messages sent to clients. Four enum-to-enum bidirectional
 * maps are built once in the static block, mostly by matching constant names. The buildProtoFrom
 * overloads read through those maps in the forward direction, and the convertTo* methods read
 * their inverse to turn client values back into engine enums. Field labels go through a fixed
 * label-to-key table and then StringLocalization, so clients receive localized names. The static
 * maps are the only shared state, and nothing writes to them after class initialization.
 */
package com.meldavik.vms.pelcotools.reporting;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.io.CharStreams;
import com.google.protobuf.Duration;
import com.google.protobuf.StringValue;
import com.google.protobuf.Timestamp;
import com.meldavik.vms.pelcotools.db.types.ReportFieldDBObject;
import com.meldavik.vms.pelcotools.db.types.ReportFilterDBObject;
import com.meldavik.vms.pelcotools.db.types.ReportScheduleDBObject;
import com.meldavik.vms.pelcotools.db.types.ReportTemplateDBObject;
import com.meldavik.vms.pelcotools.db.types.SiteDbObject;
import com.meldavik.vms.pelcotools.grpc.FileInfo;
import com.meldavik.vms.pelcotools.grpc.ReportFilter;
import com.meldavik.vms.pelcotools.grpc.ReportSchema;
import com.meldavik.vms.pelcotools.grpc.ScheduleInfo;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.serenity.types.ReportFormatEnum;
import com.meldavik.vms.serenity.types.ReportTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.StringLocalization;
import com.meldavik.vms.util.collections.ImmutableListCollector;

import java.io.IOException;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

public class ReportUtil {

    /**
     * Pairs each engine report type with the gRPC report type of the same name, ignoring
     * underscores and case, plus one explicit pairing added by hand. convertToReportType reads its
     * inverse.
     */
    protected static final ImmutableBiMap<ReportTypeEnum, ReportSchema.Type> reportTypeMapping;
    /**
     * Holds only the engine field types whose names match a gRPC field type exactly, ignoring
     * case. A type without such a match is sent as UNRECOGNIZED, and convertToReportFieldType
     * rejects a value that no engine type maps to.
     */
    protected static final ImmutableBiMap<ReportField.Type, com.meldavik.vms.pelcotools.grpc.ReportField.Type> reportFieldTypeMapping;
    /**
     * Built from the gRPC side through ResourceTypeEnum.fromString, with two pairings set by hand.
     * convertToReportFilterType reads its inverse.
     */
    protected static final ImmutableBiMap<ResourceTypeEnum, ReportFilter.DataFilterType> reportFilterTypeMapping;
    /**
     * Pairs each engine format with the gRPC format of the same name, ignoring case.
     * convertToReportFormat reads its inverse, and getFileExtension works directly on the gRPC
     * side.
     */
    protected static final ImmutableBiMap<ReportFormatEnum, ReportSchema.ReportFormatType> reportFormatMapping;
    /**
     * Maps display labels to localization keys. It is a plain map, so two labels may share one
     * key. Lookups are exact and case-sensitive. The static block fills it, and no method in this
     * class changes it afterwards.
     */
    protected static final Map<String,String> fieldNormalizationMap = new HashMap<>();

    static {
        // ImmutableBiMap.copyOf throws IllegalArgumentException when two keys carry the same
        // value, so any builder below that pairs two engine constants with one gRPC constant makes
        // class initialization fail. Because every map here is a bimap, each gRPC value has at
        // most one engine value to convert back to.
        reportTypeMapping = ImmutableBiMap.copyOf(getReportTypeMapping());
        reportFieldTypeMapping = ImmutableBiMap.copyOf(getReportFieldTypeMapping());
        reportFilterTypeMapping = ImmutableBiMap.copyOf(getReportFilterTypeMapping());
        reportFormatMapping = ImmutableBiMap.copyOf(getReportFormatMapping());

        // Each label must be spelled exactly as it arrives, including case and spacing, because
        // normalizeFieldName does a plain map lookup with no trimming or case folding.
        fieldNormalizationMap.put("Device Commissioned", "REPORT_FIELD_DEVICE_COMMISSIONED");
        fieldNormalizationMap.put("Type","DEVICE_SETTINGS_LABEL_REPORT_FIELD_TYPE");
        fieldNormalizationMap.put("Storage Hostname","REPORT_FIELD_DATASTORAGE_HOSTNAME");
        fieldNormalizationMap.put("Camera Name","REPORT_FIELD_DATASOURCE_NAME");
        fieldNormalizationMap.put("Device IP","REPORT_FIELD_DEVICE_IP");
        fieldNormalizationMap.put("Ack Time","REPORT_FIELD_EVENT_ACK_TIME");
        fieldNormalizationMap.put("Host Device ID","REPORT_FIELD_HOST_DEVICE_ID");
        fieldNormalizationMap.put("Event ID","REPORT_FIELD_EVENT_ID");
        fieldNormalizationMap.put("Report Initiator Client ID","REPORT_HEADER_LABEL_INITIATOR");
        fieldNormalizationMap.put("Source Device ID","REPORT_FIELD_EVENT_SOURCE_DEVICE_ID");
        fieldNormalizationMap.put("System Name","REPORT_FIELD_SYSTEM_NAME");
        fieldNormalizationMap.put("Camera Number","REPORT_FIELD_DATASOURCE_NUMBER");
        fieldNormalizationMap.put("Define PTZ Presets","REPORT_FIELD_PERMISSION_SUPER_PTZ_PRESETS");
        fieldNormalizationMap.put("Storage Type","REPORT_FIELD_DATASTORAGE_TYPE");
        fieldNormalizationMap.put("Storage ID","REPORT_FIELD_DATASTORAGE_ID");
        fieldNormalizationMap.put("Device ID","REPORT_FIELD_DEVICE_ID");
        fieldNormalizationMap.put("View Live Media","REPORT_FIELD_PERMISSION_SURVEIL_VIDEO");
        fieldNormalizationMap.put("Storage State","REPORT_FIELD_DATASTORAGE_DEVICE_STATE");
        fieldNormalizationMap.put("Number of Recorders","REPORT_FIELD_SYSTEM_NUM_DATASTORAGES");
        fieldNormalizationMap.put("Privilege Priority","REPORT_FIELD_PRIVILEGE_PRIORITY");
        fieldNormalizationMap.put("Acking Client Name","REPORT_FIELD_EVENT_ACK_CLIENT_NAME");
        fieldNormalizationMap.put("Privilege Permission","REPORT_FIELD_PRIVILEGE_PERMISSION");
        fieldNormalizationMap.put("Recorder Name","REPORT_FIELD_RECORDER_NAME");
        fieldNormalizationMap.put("Employee ID","REPORT_FIELD_USER_EMPLOYEE_ID");
        fieldNormalizationMap.put("Acking Client ID","REPORT_FIELD_EVENT_ACK_CLIENT_ID");
        fieldNormalizationMap.put("Privilege Restricted","REPORT_FIELD_PRIVILEGE_RESTRICTED");
        fieldNormalizationMap.put("Device Port","REPORT_FIELD_DEVICE_PORT");
        fieldNormalizationMap.put("Storage Name","REPORT_FIELD_DATASTORAGE_NAME");
        fieldNormalizationMap.put("Other Properties","REPORT_FIELD_PROPERTY_OTHER");
        fieldNormalizationMap.put("Camera Recording","REPORT_FIELD_DATASOURCE_RECORDING");
        fieldNormalizationMap.put("Number of Cameras","REPORT_FIELD_SYSTEM_NUM_VIDEO_DATASOURCES");
        fieldNormalizationMap.put("Use PTZ Mode","REPORT_FIELD_PERMISSION_SURVEIL_VIDEO_PTZ");
        fieldNormalizationMap.put("Lock System Bookmarks","REPORT_FIELD_INVEST_CLIPS_MARKS_LOCKS");
        fieldNormalizationMap.put("Camera Hostname","REPORT_FIELD_CAMERA_HOSTNAME");
        fieldNormalizationMap.put("Severity","REPORT_FIELD_EVENT_SEVERITY");
        fieldNormalizationMap.put("Device State","REPORT_FIELD_DEVICE_STATE");
        fieldNormalizationMap.put("Source Device Name","REPORT_FIELD_EVENT_SOURCE_DEVICE_NAME");
        fieldNormalizationMap.put("Actual Retention Time (hours)","REPORT_FIELD_DATASTORAGE_RETENTION");
        fieldNormalizationMap.put("Compression Standard","REPORT_FIELD_CAMERA_STREAM_FORMAT");
        fieldNormalizationMap.put("System ID","REPORT_FIELD_SYSTEM_ID");
        fieldNormalizationMap.put("Gap Filler Status","REPORT_FIELD_GAP_FILLER_STATUS");
        fieldNormalizationMap.put("Bit Rate (kbit/s)","REPORT_FIELD_CAMERA_STREAM_BITRATE");
        fieldNormalizationMap.put("Last Name","REPORT_FIELD_USER_LAST_NAME");
        fieldNormalizationMap.put("User ID","REPORT_FIELD_USER_ID");
        fieldNormalizationMap.put("Title","REPORT_HEADER_LABEL_TITLE");
        fieldNormalizationMap.put("ID Properties","REPORT_FIELD_PROPERTY_IDS");
        fieldNormalizationMap.put("Device Vendor","REPORT_FIELD_DEVICE_VENDOR");
        fieldNormalizationMap.put("Failover Enabled","REPORT_FIELD_DATASTORAGE_FAILOVER");
        fieldNormalizationMap.put("Modification Properties","REPORT_FIELD_PROPERTY_MODS");
        fieldNormalizationMap.put("Camera ID","REPORT_FIELD_DATASOURCE_ID");
        fieldNormalizationMap.put("Setup Edge Devices","REPORT_FIELD_PERMISSION_DEV_SETTING");
        fieldNormalizationMap.put("Role ID","REPORT_FIELD_ROLE_ID");
        fieldNormalizationMap.put("Gap End","REPORT_FIELD_GAP_END");
        fieldNormalizationMap.put("Camera Port","REPORT_FIELD_CAMERA_DEVICE_PORT");
        fieldNormalizationMap.put("View Recorded Media","REPORT_FIELD_INVEST_CLIPS");
        fieldNormalizationMap.put("VX System","REPORT_HEADER_LABEL_SYSTEM");
        fieldNormalizationMap.put("Device Version","REPORT_FIELD_DEVICE_VERSION");
        fieldNormalizationMap.put("Username","REPORT_FIELD_USER_NAME");
        fieldNormalizationMap.put("Roles","REPORT_FIELD_USER_ROLE_NAMES");
        fieldNormalizationMap.put("Filter Start","REPORT_HEADER_LABEL_FILTER_START");
        fieldNormalizationMap.put("Camera State","REPORT_FIELD_DATASOURCE_STATE");
        fieldNormalizationMap.put("Camera Assignments","REPORT_GROUP_CAMERA_ASSIGNMENTS");
        fieldNormalizationMap.put("Number of Microphones","REPORT_FIELD_SYSTEM_NUM_AUDIO_DATASOURCES");
        fieldNormalizationMap.put("Password Expiration","REPORT_FIELD_USER_PASSWORD_EXPIRATION");
        fieldNormalizationMap.put("Recorder ID","REPORT_FIELD_RECORDER_ID");
        fieldNormalizationMap.put("Gap Reason","REPORT_FIELD_GAP_REASON");
        fieldNormalizationMap.put("Frame Rate","DEVICE_SETTINGS_REPORT_FIELD_CAMERA_STREAM_FRAMERATE");
        fieldNormalizationMap.put("Source User Name","REPORT_FIELD_EVENT_SOURCE_USER_NAME");
        fieldNormalizationMap.put("Number of Devices","REPORT_FIELD_SYSTEM_NUM_DEVICES");
        fieldNormalizationMap.put("Device Serial","REPORT_FIELD_DEVICE_SERIAL");
        fieldNormalizationMap.put("Device Hostname","REPORT_FIELD_DEVICE_HOSTNAME");
        fieldNormalizationMap.put("Encoding ID","REPORT_FIELD_CAMERA_STREAM_ENCODING");
        fieldNormalizationMap.put("Event Name","REPORT_FIELD_SITUATION_NAME");
        fieldNormalizationMap.put("Device Type","REPORT_FIELD_DEVICE_TYPE");
        fieldNormalizationMap.put("Camera IP","REPORT_FIELD_CAMERA_DEVICE_IP");
        fieldNormalizationMap.put("Storage Assignments","REPORT_GROUP_STORAGE_ASSIGNMENTS");
        fieldNormalizationMap.put("Resolution","DEVICE_SETTINGS_REPORT_FIELD_CAMERA_STREAM_RESOLUTION");
        fieldNormalizationMap.put("Source Client ID","REPORT_FIELD_EVENT_SOURCE_CLIENT_ID");
        fieldNormalizationMap.put("Privileges","REPORT_GROUP_PRIVILEGES");
        fieldNormalizationMap.put("Stream Configuration","REPORT_GROUP_STREAM_CONFIGURATION");
        fieldNormalizationMap.put("First Name","REPORT_FIELD_USER_FIRST_NAME");
        fieldNormalizationMap.put("Lock PTZ Mode","REPORT_FIELD_PERMISSION_SURVEIL_VIDEO_PTZ_LOCK");
        fieldNormalizationMap.put("Time","REPORT_FIELD_EVENT_TIME");
        fieldNormalizationMap.put("Storage IP","REPORT_FIELD_DATASTORAGE_DEVICE_IP");
        fieldNormalizationMap.put("Ack State","REPORT_FIELD_EVENT_ACK_STATE");
        fieldNormalizationMap.put("Create System Bookmarks","REPORT_FIELD_INVEST_CLIPS_MARKS");
        fieldNormalizationMap.put("Ack User","REPORT_FIELD_EVENT_ACK_USER");
        fieldNormalizationMap.put("Device Name","REPORT_FIELD_DEVICE_NAME");
        fieldNormalizationMap.put("Gap Start","REPORT_FIELD_GAP_START");
        fieldNormalizationMap.put("Host Device Name","REPORT_FIELD_HOST_DEVICE_NAME");
        fieldNormalizationMap.put("Phone Number","REPORT_FIELD_USER_PHONE_NUMBER");
        fieldNormalizationMap.put("Filter End","REPORT_HEADER_LABEL_FILTER_END");
        fieldNormalizationMap.put("Requested At","REPORT_HEADER_LABEL_REQUEST_TIME");
        fieldNormalizationMap.put("Configured Max Retention Time (hours)","REPORT_FIELD_CONFIGURED_MAX_RETENTION");
        fieldNormalizationMap.put("Role Name","REPORT_FIELD_ROLE_NAME");
        // Both "Role Name" and "Role" resolve to the same key. That is allowed only because this
        // is a HashMap rather than a bimap.
        fieldNormalizationMap.put("Role","REPORT_FIELD_ROLE_NAME");
        fieldNormalizationMap.put("Note","REPORT_FIELD_USER_NOTE");
        fieldNormalizationMap.put("Configure Recording","REPORT_FIELD_PERMISSION_SYS_RECORDING");
        fieldNormalizationMap.put("Device Model","REPORT_FIELD_DEVICE_MODEL");
        fieldNormalizationMap.put("Number of Users","REPORT_FIELD_SYSTEM_NUM_USERS");
        fieldNormalizationMap.put("HTTP Running","REPORT_FIELD_STATUS_HTTP");
        fieldNormalizationMap.put("RTSP Running","REPORT_FIELD_STATUS_RTSP");
        fieldNormalizationMap.put("Service State","REPORT_FIELD_STATUS_SERVICE_STATE");
        fieldNormalizationMap.put("Counting Line Name","REPORT_FIELD_LINE_COUNTER_NAME");
        fieldNormalizationMap.put("Counting Line Type","REPORT_FIELD_LINE_COUNTER_TYPE");
        // This label differs only in case from "Camera IP", so the two resolve to different keys.
        fieldNormalizationMap.put("Camera Ip","REPORT_FIELD_DATASOURCE_IP");
        fieldNormalizationMap.put("Total Count Over Time Range","REPORT_FIELD_LINE_COUNTER_COUNT");
        fieldNormalizationMap.put("Total Count Correction","REPORT_FIELD_LINE_COUNTER_COUNT_CORRECTION");
        fieldNormalizationMap.put("Start Time","REPORT_FIELD_LINE_COUNTER_START_TIME");
        fieldNormalizationMap.put("End Time","REPORT_FIELD_LINE_COUNTER_END_TIME");
        fieldNormalizationMap.put("In Count","REPORT_FIELD_LINE_COUNTER_IN_COUNT");
        fieldNormalizationMap.put("In Count Correction","REPORT_FIELD_LINE_COUNTER_IN_COUNT_CORRECTION");
        fieldNormalizationMap.put("Out Count","REPORT_FIELD_LINE_COUNTER_OUT_COUNT");
        fieldNormalizationMap.put("Out Count Correction","REPORT_FIELD_LINE_COUNTER_OUT_COUNT_CORRECTION");
        fieldNormalizationMap.put("License Activation ID", "REPORT_FIELD_LICENSE_ACTIVATION_ID");
        fieldNormalizationMap.put("License Added On", "REPORT_FIELD_LICENSE_ADDED_ON");
        fieldNormalizationMap.put("License Expiration", "REPORT_FIELD_LICENSE_EXPIRATION");
        fieldNormalizationMap.put("License Name", "REPORT_FIELD_LICENSE_NAME");
        fieldNormalizationMap.put("License Remaining", "REPORT_FIELD_LICENSE_REMAINING");
        fieldNormalizationMap.put("License Status", "REPORT_FIELD_LICENSE_STATUS");
        fieldNormalizationMap.put("License Total", "REPORT_FIELD_LICENSE_TOTAL");
        fieldNormalizationMap.put("License Used", "REPORT_FIELD_LICENSE_USED");

    }

    /**
     * The class holds only static members, so no instances are made.
     */
    private ReportUtil() {
    }

    /**
     * Describes what a report type supports, not a filled-in report. Start time, duration and
     * interval are set to empty default messages, and a set message field reports as present even
     * when it is empty. The presence of these fields is the signal; their values carry no meaning.
     * Fields, filter types and formats are then listed, and local is set last.
     */
    public static ReportSchema buildProtoFrom(com.meldavik.vms.reporting.api.ReportSchema reportSchema, boolean local) {
        // A null schema throws NullPointerException here, before any builder work.
        Preconditions.checkNotNull(reportSchema);

        // A type missing from reportTypeMapping is given UNRECOGNIZED instead of causing a failed
        // lookup.
        ReportSchema.Builder grpcReportSchemaBuilder = ReportSchema.newBuilder()
                .setType(reportTypeMapping.getOrDefault(reportSchema.getType(), ReportSchema.Type.UNRECOGNIZED));
        if(reportSchema.supportsStartTime()) {
            grpcReportSchemaBuilder.setStartTime(Timestamp.getDefaultInstance());
        }
        if(reportSchema.supportsDuration()) {
            grpcReportSchemaBuilder.setDuration(Duration.getDefaultInstance());
        }
        if(reportSchema.supportsInterval()) {
            grpcReportSchemaBuilder.setInterval(Duration.getDefaultInstance());
        }

        // Each supported field goes through the ReportField overload, which recurses into its
        // sub-fields. The result is a nested tree, not a flat list.
        grpcReportSchemaBuilder.addAllField(reportSchema.getSupportedFields().stream()
                .map(ReportUtil::buildProtoFrom)
                .collect(ImmutableListCollector.create()));

        // Each filter message carries only its type. It has no data filter ids and no site id,
        // because this method describes which filters are possible, not which are chosen.
        grpcReportSchemaBuilder.addAllReportFilter(reportSchema.getSupportedFilters().stream()
                                                           .map(reportFilterType -> ReportFilter.newBuilder()
                                                                   .setType(reportFilterTypeMapping.getOrDefault(reportFilterType, ReportFilter.DataFilterType.UNRECOGNIZED))
                                                                   .build())
                                                           .collect(ImmutableListCollector.create()));

        // Any format without a same-named gRPC format is listed as UNRECOGNIZED.
        grpcReportSchemaBuilder.addAllFormat(reportSchema.getSupportedFormats().stream()
                                                     .map(format -> reportFormatMapping.getOrDefault(format, ReportSchema.ReportFormatType.UNRECOGNIZED))
                                                     .collect(ImmutableListCollector.create()));
        return grpcReportSchemaBuilder
                .setLocal(local)
                .build();
    }

    /**
     * Rebuilds a saved template as a schema message with its chosen values, unlike the capability
     * overload above. Type and format are stored already as gRPC enums, so they are copied without
     * mapping. The start time is cut to whole seconds: a start of 1500 ms becomes 1 second. The
     * duration and interval values are placed directly into Duration seconds.
     */
    public static ReportSchema buildProtoFrom(ReportTemplateDBObject reportTemplateDbObject) {
        ReportSchema.Builder gRPCReportSchemaBuilder = ReportSchema.newBuilder();

        gRPCReportSchemaBuilder.setType(reportTemplateDbObject.getReportType());
        gRPCReportSchemaBuilder.setTitle(reportTemplateDbObject.getTitle());
        gRPCReportSchemaBuilder.addFormat(reportTemplateDbObject.getReportFormat());
        reportTemplateDbObject.getStartTime().ifPresent(st -> gRPCReportSchemaBuilder.setStartTime(Timestamp.newBuilder().setSeconds(st.getMillis() / 1000)));
        reportTemplateDbObject.getDuration().ifPresent(d -> gRPCReportSchemaBuilder.setDuration(Duration.newBuilder().setSeconds(d)));
        reportTemplateDbObject.getInterval().ifPresent(d -> gRPCReportSchemaBuilder.setInterval(Duration.newBuilder().setSeconds(d)));
        // The template's site, if one is set, is stamped on every filter, so all filters of one
        // template share a single site id.
        gRPCReportSchemaBuilder.addAllReportFilter(convertToGrpcReportFilters(reportTemplateDbObject.getFilters(), reportTemplateDbObject.getSite()));
        // An empty Optional asks for only the top-level fields. Children are attached by recursion
        // inside the helper.
        gRPCReportSchemaBuilder.addAllField(convertToGrpcReportFields(reportTemplateDbObject.getFields(), Optional.empty()));
        // A template counts as local exactly when it has no site.
        gRPCReportSchemaBuilder.setLocal(!reportTemplateDbObject.getSite().isPresent());

        return gRPCReportSchemaBuilder.build();
    }

    /**
     * Stored filter ids are a comma-separated Clob. The string "a,b" becomes the ids a and b. An
     * empty Clob adds no ids, because splitting "" would otherwise produce one empty id.
     * String.split keeps empty items in the middle, so "a,,b" gives three ids. When a site is
     * given, its id must be present, because get() is called on it directly.
     */
    private static List<ReportFilter> convertToGrpcReportFilters(Set<ReportFilterDBObject> reportFilters, Optional<SiteDbObject> siteOpt) {
        return reportFilters.stream().map(filter -> {
            try {
                ReportFilter.Builder reportFilterBuilder = ReportFilter.newBuilder();
                reportFilterBuilder.setType(filter.getType());
                siteOpt.ifPresent(site -> reportFilterBuilder.setSiteId(StringValue.newBuilder().setValue(String.valueOf(site.getSiteId().get()))));
                Clob filterIds = filter.getDataFilterIds();
                String filterIdsString = CharStreams.toString(filterIds.getCharacterStream());
                if (!filterIdsString.isEmpty()) {
                    reportFilterBuilder.addAllDataFilterId(Arrays.asList(filterIdsString.split(",")));
                }
                return reportFilterBuilder.build();
            } catch (SQLException | IOException ex) {
                // A lambda cannot throw checked exceptions, so read errors are wrapped. One
                // unreadable filter aborts the conversion of the whole set.
                throw new IllegalStateException(ex);
            }
        }).collect(Collectors.toList());
    }

    /**
     * Rebuilds a tree from a flat set in which each field points to its parent. A call with an
     * empty parent picks the roots. A call with a field picks that field's direct children,
     * matched by equals on the parent. Each call scans the whole set, so n fields cost about n²
     * comparisons. Siblings come out in the set's iteration order.
     */
    private static List<com.meldavik.vms.pelcotools.grpc.ReportField> convertToGrpcReportFields(Set<ReportFieldDBObject> reportFields, Optional<ReportFieldDBObject> parentReportField) {
        final List<ReportFieldDBObject> fields;

        if (parentReportField.isPresent()) {
            fields = reportFields.stream().filter(f -> f.getParentField().isPresent() && f.getParentField().get().equals(parentReportField.get())).collect(Collectors.toList());
        } else {
            fields = reportFields.stream().filter(f -> !f.getParentField().isPresent()).collect(Collectors.toList());
        }

        return fields.stream().map(field -> {
            com.meldavik.vms.pelcotools.grpc.ReportField.Builder reportFieldBuilder = com.meldavik.vms.pelcotools.grpc.ReportField.newBuilder();
            reportFieldBuilder.setType(field.getType());
            // Stored names may be either display labels or keys; getLocalizedName accepts both.
            reportFieldBuilder.setName(getLocalizedName(field.getName()));
            reportFieldBuilder.setSelected(field.isSelected());
            // Recursing with this field as the parent attaches its children. A field with no
            // children gets an empty list, which ends the recursion.
            reportFieldBuilder.addAllChildFields(convertToGrpcReportFields(reportFields, Optional.of(field)));
            return reportFieldBuilder.build();
        }).collect(Collectors.toList());
    }

    /**
     * Converts one engine field and, recursively, all of its sub-fields. The type normally comes
     * from the name-matched map. The overrides below replace that result, so they take effect even
     * if a same-named gRPC type exists.
     */
    protected static com.meldavik.vms.pelcotools.grpc.ReportField buildProtoFrom(ReportField reportField) {
        com.meldavik.vms.pelcotools.grpc.ReportField.Type fieldType = reportFieldTypeMapping.getOrDefault(reportField.getType(), com.meldavik.vms.pelcotools.grpc.ReportField.Type.UNRECOGNIZED);

        // make sure ips and field groups show up as those types
        if (reportField.getType() == ReportField.Type.DATASOURCE_IP) {
            // This override is not part of reportFieldTypeMapping. Converting device_ip back with
            // convertToReportFieldType can therefore never yield DATASOURCE_IP, only whichever
            // engine type matched that name.
            fieldType = com.meldavik.vms.pelcotools.grpc.ReportField.Type.device_ip;
        } else if (reportField.getType() == ReportField.Type.FIELD_GROUP_CAMERA_ASSIGNMENTS
                || reportField.getType() == ReportField.Type.FIELD_GROUP_PRIVILEGES
                || reportField.getType() == ReportField.Type.FIELD_GROUP_STREAM_CONFIGURATION) {
            // All three group types collapse into one gRPC type, so the specific group is lost in
            // the message. The same one-way limit applies when converting field_group back.
            fieldType = com.meldavik.vms.pelcotools.grpc.ReportField.Type.field_group;
        }

        return com.meldavik.vms.pelcotools.grpc.ReportField.newBuilder()
                .setType(fieldType)
                .setName(getLocalizedName(reportField.getName()))
                .setSelected(reportField.isSelected())
                .addAllChildFields(reportField.getAllSubFields().stream()
                                                   .map(ReportUtil::buildProtoFrom)
                                                   .collect(ImmutableListCollector.create())
                )
                .build();
    }

    /**
     * Walks every engine format and takes a gRPC format whose name is equal ignoring case; an
     * engine CSV would pair with a gRPC Csv. findAny means that if two gRPC names differed only by
     * case, either one could be chosen. Formats with no match stay out of the map.
     */
    private static Map<ReportFormatEnum, ReportSchema.ReportFormatType> getReportFormatMapping() {
        Map<ReportFormatEnum, ReportSchema.ReportFormatType> formatMapping = new HashMap<>();
        Arrays.asList(ReportFormatEnum.values())
                .stream()
                .forEach(reportFormat ->
                                 Arrays.asList(ReportSchema.ReportFormatType.values()).stream()
                                         .filter(grpcReportFormat -> reportFormat.name().equalsIgnoreCase(grpcReportFormat.name()))
                                         .findAny()
                                         .ifPresent(grpcReportFormat -> formatMapping.put(reportFormat, grpcReportFormat))
                );
        return formatMapping;
    }

    /**
     * Walks the gRPC side and asks ResourceTypeEnum.fromString to parse each name. Only names that
     * parse produce an entry. Service is skipped so that the name match cannot claim it, and it is
     * then bound to SERVER_CONFIG by hand. The ANALYTIC_BEHAVIOR entry is written last, so it
     * replaces any earlier entry for that key. If fromString also paired another key with
     * Counting_Lines, copyOf in the static block would throw.
     */
    private static Map<ResourceTypeEnum, ReportFilter.DataFilterType> getReportFilterTypeMapping() {
        Map<ResourceTypeEnum, ReportFilter.DataFilterType> filterTypeMapping = new HashMap<>();
        Arrays.asList(ReportFilter.DataFilterType.values())
                .stream()
                .filter(type -> type != ReportFilter.DataFilterType.Service)
                .forEach(grpcType -> ResourceTypeEnum.fromString(grpcType.name())
                        .ifPresent(r -> filterTypeMapping.put(r, grpcType)));
        filterTypeMapping.put(ResourceTypeEnum.SERVER_CONFIG, ReportFilter.DataFilterType.Service);
        filterTypeMapping.put(ResourceTypeEnum.ANALYTIC_BEHAVIOR, ReportFilter.DataFilterType.Counting_Lines);
        return filterTypeMapping;
    }

    private static Map<ReportTypeEnum, ReportSchema.Type> getReportTypeMapping() {
        Map<ReportTypeEnum, ReportSchema.Type> typeMapping = new HashMap<>();
        Arrays.asList(ReportTypeEnum.values())
                .stream()
                .forEach(reportType -> {
                    // Underscores are removed only from the engine name before the
                    // case-insensitive comparison, so a name such as USER_AUDIT would match a gRPC
                    // UserAudit. LINE_COUNT still has no such match, which is why it is added
                    // after the loop.
                    String nameNoUnderscores = reportType.name().replaceAll("_", "");
                    Arrays.asList(ReportSchema.Type.values()).stream()
                            .filter(grpcReportType -> nameNoUnderscores.equalsIgnoreCase(grpcReportType.name()))
                            .findAny()
                            .ifPresent(grpcReportType -> typeMapping.put(reportType, grpcReportType));
                });
        // name mapping differs for this report type
        typeMapping.put(ReportTypeEnum.LINE_COUNT, ReportSchema.Type.CountingLines);
        return typeMapping;
    }

    /**
     * Underscores are kept here, unlike the report type matching: DATASOURCE_IP would match
     * datasource_ip but not DatasourceIp.
     */
    private static Map<ReportField.Type, com.meldavik.vms.pelcotools.grpc.ReportField.Type> getReportFieldTypeMapping() {
        Map<ReportField.Type, com.meldavik.vms.pelcotools.grpc.ReportField.Type> fieldTypeMapping = new HashMap<>();
        Arrays.asList(ReportField.Type.values())
                .stream()
                .forEach(reportField ->
                                 Arrays.asList(com.meldavik.vms.pelcotools.grpc.ReportField.Type.values()).stream()
                                         .filter(grpcReportField -> reportField.name().equalsIgnoreCase(grpcReportField.name()))
                                         .findAny()
                                         .ifPresent(grpcReportField -> fieldTypeMapping.put(reportField, grpcReportField))
                );
        return fieldTypeMapping;
    }

    /**
     * Only whole seconds are used and the nanos are ignored. Seconds 5 with nanos 900000000 gives
     * 5000 ms. Joda places the result in the default time zone.
     */
    public static DateTime convertGrpcTimeStampToJodaDateTime(Timestamp timeStamp) {
        return new DateTime(timeStamp.getSeconds() * 1000);
    }

    /**
     * The reverse lookup finds only formats that some engine format was mapped to. Any other
     * value, including null, gives a null lookup, which becomes IllegalArgumentException.
     */
    public static ReportFormatEnum convertToReportFormat(ReportSchema.ReportFormatType grpcReportFormatType) {
        return Optional.ofNullable(reportFormatMapping.inverse().get(grpcReportFormatType))
                .orElseThrow(() -> new IllegalArgumentException("Invalid grpc report format type"));
    }

    /**
     * Accepts only gRPC types present in the bimap, which includes CountingLines through the
     * hand-added LINE_COUNT pair. Anything else throws IllegalArgumentException.
     */
    public static ReportTypeEnum convertToReportType(ReportSchema.Type grpcReportType) {
        return Optional.ofNullable(reportTypeMapping.inverse().get(grpcReportType))
                .orElseThrow(() -> new IllegalArgumentException("Invalid grpc report type"));
    }

    /**
     * Service converts to SERVER_CONFIG and Counting_Lines to ANALYTIC_BEHAVIOR through the
     * hand-added pairs. Any other unmapped value throws IllegalArgumentException.
     */
    public static ResourceTypeEnum convertToReportFilterType(ReportFilter.DataFilterType grpcDataFilterType) {
        return Optional.ofNullable(reportFilterTypeMapping.inverse().get(grpcDataFilterType))
                .orElseThrow(() -> new IllegalArgumentException("Invalid grpc report filter type"));
    }

    /**
     * The override types device_ip and field_group convert back only if some engine type shares
     * their name. Otherwise they throw like any other unmapped value.
     */
    public static ReportField.Type convertToReportFieldType(com.meldavik.vms.pelcotools.grpc.ReportField.Type grpcReportFieldType) {
        return Optional.ofNullable(reportFieldTypeMapping.inverse().get(grpcReportFieldType))
                .orElseThrow(() -> new IllegalArgumentException("Invalid grpc report field type"));
    }

    /**
     * A null format throws NullPointerException at the switch. UNRECOGNIZED and every format not
     * listed throw IllegalArgumentException.
     */
    public static String getFileExtension(ReportSchema.ReportFormatType reportFormatType) {
        switch (reportFormatType) {
            case Csv:
                return "csv";
            case Pdf:
                return "pdf";
            case Plain:
                return "txt";
            default:
                throw new IllegalArgumentException("Unsupported report format type");
        }
    }

    /**
     * Only COMPLETE counts as Ready. Every other state, including any that is not itself a
     * failure, reports Failed.
     */
    public static FileInfo.Status convertToFileInfoState(Report.State reportState) {
        if(reportState == Report.State.COMPLETE) {
            return FileInfo.Status.Ready;
        }
        return FileInfo.Status.Failed;
    }

    /**
     * Returns null for every state except FAILED and UNAUTHORIZED, COMPLETE included. A protobuf
     * setter throws NullPointerException when given null, so callers must check the result before
     * setting it.
     */
    public static FileInfo.FailureReason convertToFileInfoFailureReason(Report.State reportState) {
        switch (reportState) {
            case FAILED:
                return FileInfo.FailureReason.Unknown;
            case UNAUTHORIZED:
                return FileInfo.FailureReason.Unauthorized;
            default:
                return null;
        }
    }

    /**
     * Copies the schedule time, recur type and one recur value into the message. Each optional
     * string is wrapped in a StringValue only when present, so an absent value leaves its field
     * unset rather than set to an empty string. The network password is copied into the message as
     * stored.
     */
    public static ScheduleInfo buildProtoFrom(ReportScheduleDBObject schedule) {
        ScheduleInfo.Builder builder = ScheduleInfo.newBuilder()
                .setScheduleTime(schedule.getScheduledTime())
                .setRecurType(schedule.getRecurType())
                .addRecur(schedule.getRecur());
        schedule.getExportPath().ifPresent(ep -> builder.setExportPath(StringValue.newBuilder().setValue(ep).build()));
        schedule.getNetworkUsername().ifPresent(u -> builder.setNetworkUsername(StringValue.newBuilder().setValue(u).build()));
        schedule.getNetworkPassword().ifPresent(p -> builder.setNetworkPassword(StringValue.newBuilder().setValue(p).build()));
        return builder.build();
    }

    /**
     * A mapped label returns its key, so "Device IP" gives REPORT_FIELD_DEVICE_IP. Any other
     * input, null included, comes back unchanged.
     */
    public static String normalizeFieldName(String value) {
        return fieldNormalizationMap.getOrDefault(value, value);
    }

    /**
     * Upper-casing with Locale.ROOT keeps the key test independent of locale-specific case rules.
     * "REPORT_FIELD_DEVICE_ID" is unchanged by upper-casing, so it is used as given. "Device ID"
     * changes when upper-cased, so it is looked up first. A null name throws NullPointerException
     * at toUpperCase.
     */
    private static String getLocalizedName(String name){
        String normalizedName = name;

        // Names that are not already upper-case localization keys are mapped to a key;
        // names without a mapping are used as the key unchanged
        if(!name.toUpperCase(Locale.ROOT).contentEquals(name)){
            normalizedName = normalizeFieldName(name);
        }
        return StringLocalization.getString(normalizedName);
    }
}
