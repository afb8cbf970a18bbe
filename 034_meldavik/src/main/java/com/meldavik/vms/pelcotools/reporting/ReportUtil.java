/*
 * Converts reporting data between three forms: the reporting API types, the stored template and
 * schedule records, and the gRPC protobuf messages. Enum translation uses four bidirectional maps
 * that are built once at class load by matching constant names. Forward conversions use
 * getOrDefault and fall back to UNRECOGNIZED. Reverse conversions read the inverse maps and throw
 * on a miss. Field names pass through a label-to-key table before StringLocalization resolves
 * them. All state is static and is fixed after initialization, so the methods need no call order.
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
import com.meldavik.vms.pelcotools.grpc.ReportFilter.DataFilterType;
import com.meldavik.vms.pelcotools.grpc.ReportSchema;
import com.meldavik.vms.pelcotools.grpc.ReportSchema.ReportFormatType;
import com.meldavik.vms.pelcotools.grpc.ScheduleInfo;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.ReportWriter;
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

/**
 * Static-only helper; every member is static, and the constructor is private so no instance can be
 * made.
 */
public class ReportUtil {
    /**
     * Each map is filled by a name-matching builder and then copied into an ImmutableBiMap.
     * Guava's copyOf rejects duplicate values, so if two source constants matched the same gRPC
     * constant, class initialization would fail. Constants with no name match are left out of the
     * map.
     */
    protected static final ImmutableBiMap<Report.Type, ReportSchema.Type> reportTypeMapping = ImmutableBiMap.copyOf(getReportTypeMapping());
    protected static final ImmutableBiMap<ReportField.Type, com.meldavik.vms.pelcotools.grpc.ReportField.Type> reportFieldTypeMapping = ImmutableBiMap.copyOf(getReportFieldTypeMapping());
    protected static final ImmutableBiMap<ReportFilter.Type, DataFilterType> reportFilterTypeMapping = ImmutableBiMap.copyOf(getReportFilterTypeMapping());
    protected static final ImmutableBiMap<ReportWriter.Format, ReportFormatType> reportFormatMapping = ImmutableBiMap.copyOf(getReportFormatMapping());
    /**
     * Keys are human-readable field labels and values are localization keys. The static block
     * below fills the map once, and it is only read after that. Because it is a plain map, values
     * may repeat.
     */
    protected static final Map<String, String> fieldNormalizationMap = new HashMap<>();

    static {
        // Used by normalizeFieldName and getLocalizedName, so a field name stored as a display
        // label still resolves to a localization key.
        fieldNormalizationMap.put("Device Commissioned", "REPORT_FIELD_DEVICE_COMMISSIONED");
        fieldNormalizationMap.put("Type", "DEVICE_SETTINGS_LABEL_REPORT_FIELD_TYPE");
        fieldNormalizationMap.put("Storage Hostname", "REPORT_FIELD_DATASTORAGE_HOSTNAME");
        fieldNormalizationMap.put("Camera Name", "REPORT_FIELD_DATASOURCE_NAME");
        fieldNormalizationMap.put("Device IP", "REPORT_FIELD_DEVICE_IP");
        fieldNormalizationMap.put("Ack Time", "REPORT_FIELD_EVENT_ACK_TIME");
        fieldNormalizationMap.put("Host Device ID", "REPORT_FIELD_HOST_DEVICE_ID");
        fieldNormalizationMap.put("Event ID", "REPORT_FIELD_EVENT_ID");
        fieldNormalizationMap.put("Report Initiator Client ID", "REPORT_HEADER_LABEL_INITIATOR");
        fieldNormalizationMap.put("Source Device ID", "REPORT_FIELD_EVENT_SOURCE_DEVICE_ID");
        fieldNormalizationMap.put("System Name", "REPORT_FIELD_SYSTEM_NAME");
        fieldNormalizationMap.put("Camera Number", "REPORT_FIELD_DATASOURCE_NUMBER");
        fieldNormalizationMap.put("Define PTZ Presets", "REPORT_FIELD_PERMISSION_SUPER_PTZ_PRESETS");
        fieldNormalizationMap.put("Storage Type", "REPORT_FIELD_DATASTORAGE_TYPE");
        fieldNormalizationMap.put("Storage ID", "REPORT_FIELD_DATASTORAGE_ID");
        fieldNormalizationMap.put("Device ID", "REPORT_FIELD_DEVICE_ID");
        fieldNormalizationMap.put("View Live Media", "REPORT_FIELD_PERMISSION_SURVEIL_VIDEO");
        fieldNormalizationMap.put("Storage State", "REPORT_FIELD_DATASTORAGE_DEVICE_STATE");
        fieldNormalizationMap.put("Number of Recorders", "REPORT_FIELD_SYSTEM_NUM_DATASTORAGES");
        fieldNormalizationMap.put("Privilege Priority", "REPORT_FIELD_PRIVILEGE_PRIORITY");
        fieldNormalizationMap.put("Acking Client Name", "REPORT_FIELD_EVENT_ACK_CLIENT_NAME");
        fieldNormalizationMap.put("Privilege Permission", "REPORT_FIELD_PRIVILEGE_PERMISSION");
        fieldNormalizationMap.put("Recorder Name", "REPORT_FIELD_RECORDER_NAME");
        fieldNormalizationMap.put("Employee ID", "REPORT_FIELD_USER_EMPLOYEE_ID");
        fieldNormalizationMap.put("Acking Client ID", "REPORT_FIELD_EVENT_ACK_CLIENT_ID");
        fieldNormalizationMap.put("Privilege Restricted", "REPORT_FIELD_PRIVILEGE_RESTRICTED");
        fieldNormalizationMap.put("Device Port", "REPORT_FIELD_DEVICE_PORT");
        fieldNormalizationMap.put("Storage Name", "REPORT_FIELD_DATASTORAGE_NAME");
        fieldNormalizationMap.put("Other Properties", "REPORT_FIELD_PROPERTY_OTHER");
        fieldNormalizationMap.put("Camera Recording", "REPORT_FIELD_DATASOURCE_RECORDING");
        fieldNormalizationMap.put("Number of Cameras", "REPORT_FIELD_SYSTEM_NUM_VIDEO_DATASOURCES");
        fieldNormalizationMap.put("Use PTZ Mode", "REPORT_FIELD_PERMISSION_SURVEIL_VIDEO_PTZ");
        fieldNormalizationMap.put("Lock System Bookmarks", "REPORT_FIELD_INVEST_CLIPS_MARKS_LOCKS");
        fieldNormalizationMap.put("Camera Hostname", "REPORT_FIELD_CAMERA_HOSTNAME");
        fieldNormalizationMap.put("Severity", "REPORT_FIELD_EVENT_SEVERITY");
        fieldNormalizationMap.put("Device State", "REPORT_FIELD_DEVICE_STATE");
        fieldNormalizationMap.put("Source Device Name", "REPORT_FIELD_EVENT_SOURCE_DEVICE_NAME");
        fieldNormalizationMap.put("Actual Retention Time (hours)", "REPORT_FIELD_DATASTORAGE_RETENTION");
        fieldNormalizationMap.put("Compression Standard", "REPORT_FIELD_CAMERA_STREAM_FORMAT");
        fieldNormalizationMap.put("System ID", "REPORT_FIELD_SYSTEM_ID");
        fieldNormalizationMap.put("Gap Filler Status", "REPORT_FIELD_GAP_FILLER_STATUS");
        fieldNormalizationMap.put("Bit Rate (bit/s)", "REPORT_FIELD_CAMERA_STREAM_BITRATE");
        fieldNormalizationMap.put("Last Name", "REPORT_FIELD_USER_LAST_NAME");
        fieldNormalizationMap.put("User ID", "REPORT_FIELD_USER_ID");
        fieldNormalizationMap.put("Title", "REPORT_HEADER_LABEL_TITLE");
        fieldNormalizationMap.put("ID Properties", "REPORT_FIELD_PROPERTY_IDS");
        fieldNormalizationMap.put("Device Vendor", "REPORT_FIELD_DEVICE_VENDOR");
        fieldNormalizationMap.put("Failover Enabled", "REPORT_FIELD_DATASTORAGE_FAILOVER");
        fieldNormalizationMap.put("Modification Properties", "REPORT_FIELD_PROPERTY_MODS");
        fieldNormalizationMap.put("Camera ID", "REPORT_FIELD_DATASOURCE_ID");
        fieldNormalizationMap.put("Setup Edge Devices", "REPORT_FIELD_PERMISSION_DEV_SETTING");
        fieldNormalizationMap.put("Role ID", "REPORT_FIELD_ROLE_ID");
        fieldNormalizationMap.put("Gap End", "REPORT_FIELD_GAP_END");
        fieldNormalizationMap.put("Camera Port", "REPORT_FIELD_CAMERA_DEVICE_PORT");
        fieldNormalizationMap.put("View Recorded Media", "REPORT_FIELD_INVEST_CLIPS");
        fieldNormalizationMap.put("VX System", "REPORT_HEADER_LABEL_SYSTEM");
        fieldNormalizationMap.put("Device Version", "REPORT_FIELD_DEVICE_VERSION");
        fieldNormalizationMap.put("Username", "REPORT_FIELD_USER_NAME");
        fieldNormalizationMap.put("Roles", "REPORT_FIELD_USER_ROLE_NAMES");
        fieldNormalizationMap.put("Filter Start", "REPORT_HEADER_LABEL_FILTER_START");
        fieldNormalizationMap.put("Camera State", "REPORT_FIELD_DATASOURCE_STATE");
        fieldNormalizationMap.put("Camera Assignments", "REPORT_GROUP_CAMERA_ASSIGNMENTS");
        fieldNormalizationMap.put("Number of Microphones", "REPORT_FIELD_SYSTEM_NUM_AUDIO_DATASOURCES");
        fieldNormalizationMap.put("Password Expiration", "REPORT_FIELD_USER_PASSWORD_EXPIRATION");
        fieldNormalizationMap.put("Recorder ID", "REPORT_FIELD_RECORDER_ID");
        fieldNormalizationMap.put("Gap Reason", "REPORT_FIELD_GAP_REASON");
        fieldNormalizationMap.put("Frame Rate", "DEVICE_SETTINGS_REPORT_FIELD_CAMERA_STREAM_FRAMERATE");
        fieldNormalizationMap.put("Source User Name", "REPORT_FIELD_EVENT_SOURCE_USER_NAME");
        fieldNormalizationMap.put("Number of Devices", "REPORT_FIELD_SYSTEM_NUM_DEVICES");
        fieldNormalizationMap.put("Device Serial", "REPORT_FIELD_DEVICE_SERIAL");
        fieldNormalizationMap.put("Device Hostname", "REPORT_FIELD_DEVICE_HOSTNAME");
        fieldNormalizationMap.put("Encoding ID", "REPORT_FIELD_CAMERA_STREAM_ENCODING");
        fieldNormalizationMap.put("Event Name", "REPORT_FIELD_SITUATION_NAME");
        fieldNormalizationMap.put("Device Type", "REPORT_FIELD_DEVICE_TYPE");
        fieldNormalizationMap.put("Camera IP", "REPORT_FIELD_CAMERA_DEVICE_IP");
        fieldNormalizationMap.put("Storage Assignments", "REPORT_GROUP_STORAGE_ASSIGNMENTS");
        fieldNormalizationMap.put("Resolution", "DEVICE_SETTINGS_REPORT_FIELD_CAMERA_STREAM_RESOLUTION");
        fieldNormalizationMap.put("Source Client ID", "REPORT_FIELD_EVENT_SOURCE_CLIENT_ID");
        fieldNormalizationMap.put("Privileges", "REPORT_GROUP_PRIVILEGES");
        fieldNormalizationMap.put("Stream Configuration", "REPORT_GROUP_STREAM_CONFIGURATION");
        fieldNormalizationMap.put("First Name", "REPORT_FIELD_USER_FIRST_NAME");
        fieldNormalizationMap.put("Lock PTZ Mode", "REPORT_FIELD_PERMISSION_SURVEIL_VIDEO_PTZ_LOCK");
        fieldNormalizationMap.put("Time", "REPORT_FIELD_EVENT_TIME");
        fieldNormalizationMap.put("Storage IP", "REPORT_FIELD_DATASTORAGE_DEVICE_IP");
        fieldNormalizationMap.put("Ack State", "REPORT_FIELD_EVENT_ACK_STATE");
        fieldNormalizationMap.put("Create System Bookmarks", "REPORT_FIELD_INVEST_CLIPS_MARKS");
        fieldNormalizationMap.put("Ack User", "REPORT_FIELD_EVENT_ACK_USER");
        fieldNormalizationMap.put("Device Name", "REPORT_FIELD_DEVICE_NAME");
        fieldNormalizationMap.put("Gap Start", "REPORT_FIELD_GAP_START");
        fieldNormalizationMap.put("Host Device Name", "REPORT_FIELD_HOST_DEVICE_NAME");
        fieldNormalizationMap.put("Phone Number", "REPORT_FIELD_USER_PHONE_NUMBER");
        fieldNormalizationMap.put("Filter End", "REPORT_HEADER_LABEL_FILTER_END");
        fieldNormalizationMap.put("Requested At", "REPORT_HEADER_LABEL_REQUEST_TIME");
        fieldNormalizationMap.put("Configured Max Retention Time (hours)", "REPORT_FIELD_CONFIGURED_MAX_RETENTION");
        // "Role Name" and "Role" both resolve to the same key, so either label localizes the same
        // way.
        fieldNormalizationMap.put("Role Name", "REPORT_FIELD_ROLE_NAME");
        fieldNormalizationMap.put("Role", "REPORT_FIELD_ROLE_NAME");
        fieldNormalizationMap.put("Note", "REPORT_FIELD_USER_NOTE");
        fieldNormalizationMap.put("Configure Recording", "REPORT_FIELD_PERMISSION_SYS_RECORDING");
        fieldNormalizationMap.put("Device Model", "REPORT_FIELD_DEVICE_MODEL");
        fieldNormalizationMap.put("Number of Users", "REPORT_FIELD_SYSTEM_NUM_USERS");
    }

    /**
     * Blocks instantiation.
     */
    private ReportUtil() {}

    /**
     * Describes what a report kind supports rather than a filled-in request. Start time and
     * duration are set to default (empty) messages only to mark that the report accepts them.
     * Fields, filters and formats are listed as capabilities, and any constant missing from a
     * mapping becomes UNRECOGNIZED instead of failing.
     */
    public static ReportSchema buildProtoFrom(com.meldavik.vms.reporting.api.ReportSchema reportSchema, boolean local) {

        // Fails fast with NullPointerException before any builder work.
        Preconditions.checkNotNull(reportSchema);
        final ReportSchema.Builder grpcReportSchemaBuilder = ReportSchema.newBuilder()
            .setType(reportTypeMapping.getOrDefault(reportSchema.getType(), ReportSchema.Type.UNRECOGNIZED));

        // In proto3 a message field's presence is itself information, so an empty Timestamp here
        // means "start time accepted" and carries no value.
        if (reportSchema.supportsStartTime()) {
            grpcReportSchemaBuilder.setStartTime(Timestamp.getDefaultInstance());
        }
        if (reportSchema.supportsDuration()) {
            grpcReportSchemaBuilder.setDuration(Duration.getDefaultInstance());
        }
        // Converts each supported field with the ReportField overload, which recurses into
        // sub-fields, so the whole field tree is copied.
        grpcReportSchemaBuilder.addAllField(reportSchema.getSupportedFields()
            .stream().map(ReportUtil::buildProtoFrom).collect(ImmutableListCollector.create()));
        grpcReportSchemaBuilder.addAllReportFilter(reportSchema.getSupportedFilters()
            .stream().map((reportFilterType) -> com.meldavik.vms.pelcotools.grpc.ReportFilter.newBuilder()
            .setType(reportFilterTypeMapping.getOrDefault(reportFilterType, DataFilterType.UNRECOGNIZED)).build()).collect(ImmutableListCollector.create()));
        grpcReportSchemaBuilder.addAllFormat(reportSchema.getSupportedFormats()
            .stream().map((format) -> reportFormatMapping.getOrDefault(format, ReportFormatType.UNRECOGNIZED)).collect(ImmutableListCollector.create()));

        // The caller decides locality here. The template overload instead derives it from whether
        // a site is present.
        return grpcReportSchemaBuilder.setLocal(local).build();
    }

    /**
     * Rebuilds a saved template as a schema message. The stored type and format are already gRPC
     * enums, so they are copied without mapping. Only top-level fields are passed to
     * convertToGrpcReportFields, which attaches the children recursively.
     */
    public static ReportSchema buildProtoFrom(ReportTemplateDBObject reportTemplateDbObject) {

        final ReportSchema.Builder gRPCReportSchemaBuilder = ReportSchema.newBuilder();
        gRPCReportSchemaBuilder.setType(reportTemplateDbObject.getReportType());
        gRPCReportSchemaBuilder.setTitle(reportTemplateDbObject.getTitle());
        gRPCReportSchemaBuilder.addFormat(reportTemplateDbObject.getReportFormat());

        // Millisecond-to-second conversion uses integer division, which truncates toward zero. For
        // example, 1,500 ms gives 1 s, and the sub-second part is lost.
        reportTemplateDbObject.getStartTime().ifPresent(
                st -> gRPCReportSchemaBuilder.setStartTime(Timestamp.newBuilder().setSeconds(st.getMillis() / 1000)));
        // The stored duration is passed straight to setSeconds, so it is read as seconds.
        reportTemplateDbObject.getDuration().ifPresent(
                d -> gRPCReportSchemaBuilder.setDuration(Duration.newBuilder().setSeconds(d)));

        // The template's site, if any, is stamped onto every filter so the receiver knows which
        // site the ids belong to.
        gRPCReportSchemaBuilder.addAllReportFilter(convertToGrpcReportFilters(reportTemplateDbObject.getFilters(), reportTemplateDbObject.getSite()));
        gRPCReportSchemaBuilder.addAllField(convertToGrpcReportFields(reportTemplateDbObject.getFields(), Optional.empty()));

        // A template with no site is reported as local, and one bound to a site as not local.
        gRPCReportSchemaBuilder.setLocal(!reportTemplateDbObject.getSite().isPresent());
        return gRPCReportSchemaBuilder.build();
    }

    /**
     * Turns stored filters into gRPC filters. The data ids are kept in a Clob as one
     * comma-separated string. The output order follows the iteration order of the given Set.
     */
    private static List<com.meldavik.vms.pelcotools.grpc.ReportFilter> convertToGrpcReportFilters(Set<ReportFilterDBObject> reportFilters, Optional<SiteDbObject> siteOpt) {
        return reportFilters.stream()
                .map((filter) -> {
                    try {
                        final com.meldavik.vms.pelcotools.grpc.ReportFilter.Builder reportFilterBuilder = com.meldavik.vms.pelcotools.grpc.ReportFilter.newBuilder();
                        reportFilterBuilder.setType(filter.getType());
                        // When a site is present, its site id Optional is read with get(), so a
                        // present site must carry an id.
                        siteOpt.ifPresent(site -> reportFilterBuilder.setSiteId(StringValue.newBuilder().setValue(String.valueOf(site.getSiteId().get()))));
                        final Clob filterIds = filter.getDataFilterIds();
                        // Reads the whole Clob into memory before splitting it.
                        final String filterIdsString = CharStreams.toString(filterIds.getCharacterStream());
                        // The guard matters because splitting an empty string yields one empty
                        // element, which would add a blank id. For example, "12,34" gives ids "12"
                        // and "34". Parts are not trimmed, and split drops trailing empty parts,
                        // so "12,34," also gives two ids.
                        if (!filterIdsString.isEmpty()) {
                            reportFilterBuilder.addAllDataFilterId(Arrays.asList(filterIdsString.split(",")));
                        }
                        return reportFilterBuilder.build();
                    } catch (SQLException | IOException ex) {
                        throw new IllegalStateException(ex);
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Builds the field tree from a flat set in which each record may point to a parent. With no
     * parent given, it selects the roots. Otherwise it selects the records whose parent equals the
     * given one. It then recurses on each selected record, rescanning the full set at every level.
     */
    private static List<com.meldavik.vms.pelcotools.grpc.ReportField> convertToGrpcReportFields(Set<ReportFieldDBObject> reportFields, Optional<ReportFieldDBObject> parentReportField) {
        final List<ReportFieldDBObject> fields;
        if (parentReportField.isPresent()) {
            fields = reportFields.stream()
                    .filter(f -> f.getParentField().isPresent() && f.getParentField().get().equals(parentReportField.get()))
                    .collect(Collectors.toList());
        } else {
            fields = reportFields.stream()
                    .filter(f -> !f.getParentField().isPresent())
                    .collect(Collectors.toList());
        }
        return fields.stream().map(field -> {
            final com.meldavik.vms.pelcotools.grpc.ReportField.Builder reportFieldBuilder = com.meldavik.vms.pelcotools.grpc.ReportField.newBuilder();
            reportFieldBuilder.setType(field.getType());
            reportFieldBuilder.setName(getLocalizedName(field.getName()));
            reportFieldBuilder.setSelected(field.isSelected());
            // Recursion stops when a field has no records naming it as parent, which yields an
            // empty child list.
            reportFieldBuilder.addAllChildFields(convertToGrpcReportFields(reportFields, Optional.of(field)));
            return reportFieldBuilder.build();
        }).collect(Collectors.toList());
    }

    /**
     * Converts an API field and all of its sub-fields, depth first. An unmapped field type becomes
     * UNRECOGNIZED rather than throwing.
     */
    protected static com.meldavik.vms.pelcotools.grpc.ReportField buildProtoFrom(ReportField reportField) {
        return com.meldavik.vms.pelcotools.grpc.ReportField.newBuilder()
            .setType(reportFieldTypeMapping.getOrDefault(reportField.getType(), com.meldavik.vms.pelcotools.grpc.ReportField.Type.UNRECOGNIZED))
            .setName(getLocalizedName(reportField.getName())).setSelected(reportField.isSelected())
            .addAllChildFields(reportField.getAllSubFields().stream()
                .map(ReportUtil::buildProtoFrom).collect(ImmutableListCollector.create())).build();
    }

    /**
     * Pairs each API format with the first gRPC format whose name is equal ignoring case. A format
     * with no counterpart is skipped, so it maps to UNRECOGNIZED going forward and throws in
     * convertToReportFormat.
     */
    private static Map<ReportWriter.Format, ReportFormatType> getReportFormatMapping() {
        final Map<ReportWriter.Format, ReportFormatType> formatMapping = new HashMap<>();
        Arrays.asList(ReportWriter.Format.values()).stream().forEach(
            (reportFormat) -> Arrays.asList(ReportFormatType.values()).stream()
                .filter((grpcReportFormat) -> reportFormat.name().equalsIgnoreCase(grpcReportFormat.name())).findAny()
                .ifPresent((grpcReportFormat) -> {
                    formatMapping.put(reportFormat, grpcReportFormat);
                })
        );
        return formatMapping;
    }

    /**
     * Same case-insensitive name pairing as the format mapping, applied to filter types. Unmatched
     * types are omitted.
     */
    private static Map<ReportFilter.Type, DataFilterType> getReportFilterTypeMapping() {
        final Map<ReportFilter.Type, DataFilterType> filterTypeMapping = new HashMap<>();
        Arrays.asList(ReportFilter.Type.values()).stream().forEach(
            (reportFilterType) ->
                Arrays.asList(DataFilterType.values()).stream()
                    .filter((grpcReportFilterType) -> reportFilterType.name().equalsIgnoreCase(grpcReportFilterType.name()))
                    .findAny().ifPresent((grpcReportFilterType) -> {
                        filterTypeMapping.put(reportFilterType, grpcReportFilterType);
                    })
        );
        return filterTypeMapping;
    }

    /**
     * Unlike the other builders, this one strips underscores from the API name before comparing.
     * For example, a constant A_B would pair with a gRPC constant named AB or ab, but not with one
     * named A_B.
     */
    private static Map<Report.Type, ReportSchema.Type> getReportTypeMapping() {
        final Map<Report.Type, ReportSchema.Type> typeMapping = new HashMap<>();
        Arrays.asList(Report.Type.values()).stream().forEach(
            (reportType) -> Arrays.asList(ReportSchema.Type.values()).stream()
                .filter((grpcReportType) -> reportType.name().replaceAll("_", "").equalsIgnoreCase(grpcReportType.name()))
                .findAny().ifPresent((grpcReportType) -> {
                    typeMapping.put(reportType, grpcReportType);
                })
        );
        return typeMapping;
    }

    /**
     * Pairs field types by exact name, ignoring case only. Unmatched types are omitted, so
     * convertToReportFieldType throws for them.
     */
    private static Map<ReportField.Type, com.meldavik.vms.pelcotools.grpc.ReportField.Type> getReportFieldTypeMapping() {
        final Map<ReportField.Type, com.meldavik.vms.pelcotools.grpc.ReportField.Type> fieldTypeMapping = new HashMap<>();
        Arrays.asList(ReportField.Type.values()).stream().forEach(
            (reportField) ->
                Arrays.asList(com.meldavik.vms.pelcotools.grpc.ReportField.Type.values()).stream()
                    .filter((grpcReportField) -> reportField.name().equalsIgnoreCase(grpcReportField.name()))
                    .findAny().ifPresent((grpcReportField) -> {
                        fieldTypeMapping.put(reportField, grpcReportField);
                    })
        );
        return fieldTypeMapping;
    }

    /**
     * Only the seconds part is used, so the Timestamp's nanos are dropped. For example, 10 s plus
     * 900,000,000 ns becomes 10,000 ms. The DateTime takes the JVM's default time zone.
     */
    public static DateTime convertGrpcTimeStampToJodaDateTime(Timestamp timeStamp) {
        return new DateTime(timeStamp.getSeconds() * 1000);
    }

    /**
     * Convert to {@link ReportWriter.Format} from {@link ReportFormatType}
     */
    public static ReportWriter.Format convertToReportFormat(ReportFormatType grpcReportFormatType) {
        // A gRPC constant with no API counterpart, including UNRECOGNIZED unless it was matched by
        // name, gives null from the inverse map and then an IllegalArgumentException.
        return Optional.ofNullable(reportFormatMapping.inverse().get(grpcReportFormatType))
            .orElseThrow(() -> new IllegalArgumentException("Invalid grpc report format type"));
    }

    /**
     * Convert to {@link Report.Type} from {@link ReportSchema.Type}
     */
    public static Report.Type convertToReportType(ReportSchema.Type grpcReportType) {
        // Inverse lookup of the underscore-stripped pairing, so each gRPC type maps back to the
        // single API type that matched it.
        return Optional.ofNullable(reportTypeMapping.inverse().get(grpcReportType))
            .orElseThrow(() -> new IllegalArgumentException("Invalid grpc report type"));
    }

    /**
     * Convert to {@link ReportFilter.Type} from {@link DataFilterType}
     */
    public static ReportFilter.Type convertToReportFilterType(DataFilterType grpcDataFilterType) {
        return Optional.ofNullable(reportFilterTypeMapping.inverse().get(grpcDataFilterType))
            .orElseThrow(() -> new IllegalArgumentException("Invalid grpc report filter type"));
    }

    /**
     * Convert to {@link ReportField.Type} from {@link com.meldavik.vms.pelcotools.grpc.ReportField.Type}
     */
    public static ReportField.Type convertToReportFieldType(com.meldavik.vms.pelcotools.grpc.ReportField.Type grpcReportFieldType) {
        return Optional.ofNullable(reportFieldTypeMapping.inverse().get(grpcReportFieldType))
            .orElseThrow(() -> new IllegalArgumentException("Invalid grpc report field type"));
    }

    /**
     * Only Csv, Pdf and Plain have extensions. Any other value, including UNRECOGNIZED, throws
     * IllegalArgumentException, so new formats need a case here.
     */
    public static String getFileExtension(ReportFormatType reportFormatType) {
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

    public static FileInfo.Status convertToFileInfoState(Report.State reportState) {
        // Every state other than COMPLETE, including any that is not a failure, is reported as
        // Failed.
        if (reportState == Report.State.COMPLETE) {
            return FileInfo.Status.Ready;
        }
        else {
            return FileInfo.Status.Failed;
        }
    }

    /**
     * Returns null for every state other than FAILED and UNAUTHORIZED, including COMPLETE, so
     * callers must check for null before using the result.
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
     * The recurrence value is added as a single entry of a repeated field. The optional export
     * settings are wrapped in StringValue so that an absent value stays distinct from an empty
     * string. Absent ones are left unset.
     */
    public static ScheduleInfo buildProtoFrom(ReportScheduleDBObject schedule) {
        ScheduleInfo.Builder builder = ScheduleInfo.newBuilder()
                .setScheduleTime(schedule.getScheduledTime())
                .setRecurType(schedule.getRecurType())
                .addRecur(schedule.getRecur());
        // Each Optional is applied separately, so any mix of export path, username and password
        // may be present.
        schedule.getExportPath().ifPresent(ep -> builder.setExportPath(StringValue.newBuilder().setValue(ep).build()));
        schedule.getNetworkUsername().ifPresent(u -> builder.setNetworkUsername(StringValue.newBuilder().setValue(u).build()));
        schedule.getNetworkPassword().ifPresent(p -> builder.setNetworkPassword(StringValue.newBuilder().setValue(p).build()));
        return builder.build();
    }

    /**
     * Unknown labels, and keys that are already normalized, come back unchanged. For example,
     * "Camera Name" gives "REPORT_FIELD_DATASOURCE_NAME", while "Foo" gives "Foo".
     */
    public static String normalizeFieldName(String value) {
        return fieldNormalizationMap.getOrDefault(value, value);
    }

    /**
     * Resolves the text shown for a field name. A name equal to its own uppercase form is taken to
     * be a localization key already and is used as is. Any other name is first mapped from a label
     * to a key.
     */
    private static String getLocalizedName(String name) {
        String normalizedName = name;
        // The uppercase test uses Locale.ROOT so that it does not vary with the default locale.
        // Names with no letters, such as "123", pass the test and skip normalization. A null name
        // throws here.
        if (!name.toUpperCase(Locale.ROOT).contentEquals(name)) {
            normalizedName = normalizeFieldName(name);
        }
        // Both branches end here, so a label missing from the map is passed to StringLocalization
        // unchanged.
        return StringLocalization.getString(normalizedName);
    }

}
