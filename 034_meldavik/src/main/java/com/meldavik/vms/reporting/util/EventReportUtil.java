/*
 * Turns Serenity events into the values of report cells. getFieldValue picks each cell's value by
 * its ReportField type: plain event fields come from event getters, the three property categories
 * come from the map built by propertiesGroupedByCategory, and the source client id is looked up in
 * the id-to-name map that getDeviceCache fills by paging through the device collection. findType
 * sorts property names into categories with regular expressions. Modification maps are written as
 * key-sorted strings, with a numeric severity turned into its display value. getFieldValue takes
 * the category map and the device map already built, so callers build them before asking for cell
 * values.
 */
package com.meldavik.vms.reporting.util;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.Devices;
import com.meldavik.vms.serenity.types.Event;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;

import java.net.URI;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

public final class EventReportUtil {


    public static final Set<InternalSituationTypeEnum> SITUATIONS_TO_EXCLUDE = ImmutableSet.of(
            InternalSituationTypeEnum.SYSTEM_CLIENT_PUSH,
            InternalSituationTypeEnum.SYSTEM_CLIENT_PUSH_ACK);

    public static final Set<InternalSituationTypeEnum> VXS_SITUATIONS = ImmutableSet.of(
            InternalSituationTypeEnum.ADMIN_LOG_ADDED,
            InternalSituationTypeEnum.ADMIN_LOG_DOWNLOADED,
            InternalSituationTypeEnum.ADMIN_LOG_REMOVED,
            InternalSituationTypeEnum.ADMIN_VXS_DB_RESTORE,
            InternalSituationTypeEnum.ADMIN_VXS_RECONFIGURED,
            InternalSituationTypeEnum.ADMIN_VXS_DB_REBUILD);


    /**
     * Each name is tested with matches(), so the whole name must fit one alternative. For example,
     * "camera_id" and "device_name" match, "name" matches through the optional underscore, and
     * "camera2_id" does not, because digits are outside [a-z_]. The last alternative matches only
     * the exact name "permission".
     */
    private static final Pattern PROPERTY_IDS_PATTERNS =  Pattern.compile("[a-z_]*_id|[a-z_]*_?name|[a-z_]*_ip|[a-z_]*_index|permission$");
    /**
     * Only the exact names "mod_changes" and "mod_original" match.
     */
    private static final Pattern PROPERTY_MODS_PATTERNS =  Pattern.compile("mod_changes|mod_original");

    private EventReportUtil() {

    }

    /**
     * method for formatting mod_properties map
     * Replaces an integer severity with its display value
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static String modPropertyToString(Object modValues) {
        String modPropertyString = "";
        // Any value that is not a Map, including null, gives the empty string.
        if (!(modValues instanceof Map)) {
            return modPropertyString;
        }

        // Copying into a TreeMap sorts the keys, so the output has a stable order and the caller's
        // map is not changed by the severity replacement below.
        Map<String, Object> map = new TreeMap<>((Map) modValues);
        if (map.containsKey("severity")) {
            try {
                // For example, a severity of "3" becomes "8". A number outside 1 to 10 becomes the
                // empty string.
                map.put("severity", getSeverityDisplayValue(Integer.parseInt(map.get("severity").toString())));
            } catch (NumberFormatException e) {
                // non-numeric severity is left unchanged
            }
        }
        // AbstractMap.toString gives the form {key=value, ...}.
        modPropertyString = map.toString();
        return modPropertyString;
    }

    public static String getSeverityDisplayValue(int severity) {

        // This flips the 1 to 10 scale, so 1 becomes "10" and 10 becomes "1". Values such as 0 or
        // 11 fall outside the range.
        if (severity >= 1 && severity <= 10) {
            return Integer.toString(11 - severity);
        }
        return "";
    }

    /**
     * converts the properties of an event to a list of strings grouped by the categories
     */
    public static Map<ReportField.Type, EventProperties> propertiesGroupedByCategory(Event event) {

        // An EnumMap iterates in the enum's declaration order. A category gets an entry only if at
        // least one property falls into it.
        Map<ReportField.Type, EventProperties> propertiesCategorisedMap = new EnumMap<>(ReportField.Type.class);
        // Each property goes under its category; modification values are first formatted by
        // modPropertyToString.
        event.getProperties().forEach((e, v) -> {
            ReportField.Type type = findType(e);
            Object value = (type == ReportField.Type.PROPERTY_MODS) ? modPropertyToString(v) : v;
            propertiesCategorisedMap.computeIfAbsent(type, t -> new EventProperties()).put(e, value);
        });
        return propertiesCategorisedMap;
    }

    /**
     * Lays the subfield values of one property column out as exactly {@code size} cells (missing
     * ones empty, extra ones dropped), which the writer spreads over the column's subfield
     * columns.
     */
    public static ImmutableList<Object> processPropertyArray(Object[] values, int size) {
        ImmutableList.Builder<Object> cells = ImmutableList.builder();
        // For example, size 3 and values {"a", null} give ["a", "", ""]. Nulls are replaced
        // because a Guava ImmutableList rejects null elements.
        for (int i = 0; i < size; i++) {
            cells.add(i < values.length && values[i] != null ? values[i] : "");
        }
        return cells.build();
    }

    public static ReportField.Type findType(String property) {
        ReportField.Type type = ReportField.Type.PROPERTY_OTHER;

        // A name that fits neither pattern stays PROPERTY_OTHER.
        if (PROPERTY_IDS_PATTERNS.matcher(property).matches()) {
            type = ReportField.Type.PROPERTY_IDS;
        } else if (PROPERTY_MODS_PATTERNS.matcher(property).matches()) {
            type = ReportField.Type.PROPERTY_MODS;
        }

        return type;
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    public static Object getFieldValue(Event event,
            Map<ReportField.Type, EventProperties> propertiesCategorisedMap,
            Map<String, String> deviceMap,
            ReportField reportField) {

        // Any field type without its own case falls to the default and gives an empty cell.
        switch (reportField.getType()) {
            case EVENT_ID:
                return event.getId();

            case EVENT_ACK_CLIENT_ID:
                // An absent Optional is written as the empty string so the cell is never null.
                return event.getAckClientId().orElse("");

            case EVENT_ACK_CLIENT_NAME:
                return event.getAckClientName().orElse("");

            case EVENT_ACK_STATE:
                return event.getAckState();

            case EVENT_ACK_TIME:
                return TimeLocalizationUtil.formatDateTime(event.getAckTime());

            case EVENT_ACK_USER:
                return event.getAckUser().orElse("");

            case EVENT_SEVERITY:
                return getSeverityDisplayValue(event.getSeverity());

            case EVENT_SITUATION_TYPE:
                return event.getSituationType();

            case SITUATION_NAME:
                return event.getSituationName().orElse("");

            case EVENT_SOURCE_CLIENT_ID:
                // This gives the device's name when the id is known from the device cache.
                return getSourceClientId(event, deviceMap);

            case EVENT_SOURCE_DEVICE_ID:
                return event.getSourceDeviceId();

            case EVENT_SOURCE_DEVICE_NAME:
                return event.getSourceDeviceName().orElse("");

            case EVENT_SOURCE_USER_NAME:
                return event.getSourceUserName().orElse("");

            case EVENT_TIME:
                return TimeLocalizationUtil.formatDateTime(event.getTime());

            case PROPERTY_IDS:
            case PROPERTY_MODS:
            case PROPERTY_OTHER:
                // A category the event has no property in gives an empty cell.
                return propertiesCategorisedMap.getOrDefault(reportField.getType(), new EventProperties());

            default:
                return "";
        }
    }

    /**
     * This method iterates through all the devices on the system, following the next links,
     * and creates a map from device id to device name
     */
    public static Map<String, String> getDeviceCache(SerenityClient serenityClient, URI devicesUri) {
        Map<String, String> deviceMap = new HashMap<>();
        // Each pass fetches one page of devices. The loop stops when a page has no collection
        // header or its header has no NEXT link.
        for (Optional<URI> nextLink = Optional.of(devicesUri); nextLink.isPresent(); ) {
            Devices devices = serenityClient
                    .requestUri(nextLink.get())
                    .get(Devices.class);

            devices.getDevices().stream()
                    .forEach(device -> device.getName().ifPresent(name -> {

                        String s  = deviceMap.put(device.getId(),
                                name);
                    }));

            Optional<CollectionHeader> collectionHeader = devices.getCollectionHeader();

            nextLink = collectionHeader.flatMap(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT));
        }
        return deviceMap;

    }

    /**
     * Returns the device name for the event's source client id if it is known,
     * otherwise the source client id itself, or an empty string if the event has none
     */
    public static String getSourceClientId(Event event, Map<String, String> deviceMap) {

        String sourceClientId = "";
        if (event.getSourceClientId().isPresent()) {
            String eventSourceClientId = event.getSourceClientId().get();
            // For example, if the id "c7" maps to "Lobby", the result is "Lobby". An id missing
            // from the map is returned as it is.
            sourceClientId = deviceMap.getOrDefault(eventSourceClientId, eventSourceClientId);
        }

        return sourceClientId;

    }

}
