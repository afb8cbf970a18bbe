/*
 * Turns the access points reachable through the current host into a tree of configuration
 * settings, and turns incoming setting changes back into access point update requests.
 * getConfigSettings takes the access points from the host device or from the data store. It builds
 * one parent setting per access point, with five child settings whose ids encode the access point
 * id and the field name. setConfigSettings splits those ids apart and merges the changes for each
 * access point into an update request builder held in a shared map. It then sends each built
 * request through the update handler and reports a failure to the result handler.
 */
package com.meldavik.vms.pelcotools.settings;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.protobuf.StringValue;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.db.types.AccessPointDbObject;
import com.meldavik.vms.pelcotools.discovery.UpdateDeviceHandler;
import com.meldavik.vms.pelcotools.grpc.AccessPoint;
import com.meldavik.vms.pelcotools.grpc.ConfigSchema;
import com.meldavik.vms.pelcotools.grpc.ConfigSetting;
import com.meldavik.vms.pelcotools.grpc.SetConfigError;
import com.meldavik.vms.pelcotools.grpc.SetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.SetConfigResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateAccessPointRequest;
import com.meldavik.vms.pelcotools.settings.util.ConfigSchemaBuilder;
import com.meldavik.vms.pelcotools.settings.util.ConfigSettingBuilder;
import com.meldavik.vms.util.StringLocalization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle get/set config requests for access points
 */
public class AccessPointSettingsHandler extends ConfigSettingHandler {
    private static final Logger LOG = LoggerFactory.getLogger(AccessPointSettingsHandler.class);
    /**
     * The static string to build the setting id. The format is based off the SettingEnum and child field enum
     * <p>
     * SettingEnum | accessPointId | AccessPointSettingEnum
     */
    private static final String CHILD_SETTING_ID_FORMAT = SettingEnum.ACCESS_POINT_SETTING.getValue() + "|%s|%s";
    /**
     * Constant names double as the last segment of child setting ids, and
     * populateAccessPointIdToSettingsMap matches that segment against the literal strings "TYPE"
     * and "NAME", so renaming either constant stops updates for that field.
     */
    public enum AccessPointSettingEnum {
        NAME,
        STATUS,
        STATE,
        GUID,
        TYPE
    }
    /**
     * Maps each type to its localized label and back; the inverse view turns a label picked from
     * the type option list into an enum. A HashBiMap rejects a value already bound to another key,
     * so two localized labels that come out equal make this static initialization throw.
     */
    private static final BiMap<AccessPoint.Type, String> typeToString = HashBiMap.create();
    static {
        typeToString.put(AccessPoint.Type.DOOR, StringLocalization.getString("DEVICE_SETTINGS_ACCESS_POINT_TYPE_DOOR"));
        typeToString.put(AccessPoint.Type.DOOR_WITH_READER, StringLocalization.getString("DEVICE_SETTINGS_ACCESS_POINT_TYPE_DOOR_WITH_READER"));
        typeToString.put(AccessPoint.Type.GATE, StringLocalization.getString("DEVICE_SETTINGS_ACCESS_POINT_TYPE_GATE"));
        // UNKNOWN gets the generic unknown label, so that label also appears among the selectable
        // type options.
        typeToString.put(AccessPoint.Type.UNKNOWN, StringLocalization.getString("DEVICE_SETTINGS_LABEL_UNKNOWN"));
    }

    /**
     * These labels are resolved once at class load and keep those values for the life of the
     * class.
     */
    public static final String groupAccessPoints = StringLocalization.getString("DEVICE_SETTINGS_ACCESS_POINT_SECTION_LABEL");
    public static final String labelName = StringLocalization.getString("DEVICE_SETTINGS_LABEL_NAME");
    public static final String labelStatus = StringLocalization.getString("DEVICE_SETTINGS_LABEL_STATUS");
    public static final String labelState = StringLocalization.getString("DEVICE_SETTINGS_LABEL_STATE");
    public static final String labelId = StringLocalization.getString("DEVICE_SETTINGS_LABEL_ID");
    public static final String labelType = StringLocalization.getString("DEVICE_SETTINGS_LABEL_REPORT_FIELD_TYPE");
    // Pending update requests keyed by access point id
    private Map<String, UpdateAccessPointRequest.Builder> idToUpdateRequestMap = new HashMap<>();

    private final UpdateDeviceHandler updateDeviceHandler;
    /**
     * This class uses it only on the failure path, to send an error response when parsing or
     * sending updates throws.
     */
    private final ConfigSettingsResultHandler resultHandler;


    public AccessPointSettingsHandler(HostInfo hostInfo, DataStoreManager dataStore, DriverManager deviceManager,
                                UpdateDeviceHandler updateDeviceHandler, ConfigSettingsResultHandler resultHandler) {
        super(hostInfo, dataStore, deviceManager);
        this.updateDeviceHandler = updateDeviceHandler;
        this.resultHandler = resultHandler;
    }

    /**
     * Maps ACTIVE and INACTIVE to their own labels; every other state, including the UNKNOWN_STATE
     * fallback used by getConfigSettings, shows the generic unknown label.
     */
    String getAccessPointStateString(AccessPoint.State state){
        String stateString = "";
        switch (state){
            case ACTIVE:
                stateString = StringLocalization.getString("DEVICE_SETTINGS_LABEL_STATE_ACTIVE");
                break;
            case INACTIVE:
                stateString = StringLocalization.getString("DEVICE_SETTINGS_LABEL_STATE_INACTIVE");
                break;
            default:
                stateString = StringLocalization.getString("DEVICE_SETTINGS_LABEL_UNKNOWN");
                break;
        }
        return stateString;
    }

    String getAccessPointTypeString(AccessPoint.Type type){
        // Returns null for any type not put into typeToString in the static block.
        return typeToString.get(type);
    }

    /**
     * Joins the localized label of each status with commas and no spaces, in the set's iteration
     * order; an empty set yields an empty string. For example, a set iterating LOCKED then CLOSED
     * gives the locked label, a comma, then the closed label.
     */
    String getAccessPointStatusString(Set<AccessPoint.Status> status){
        String statusString;
        StringBuilder sb = new StringBuilder();
        for(AccessPoint.Status s : status) {
            switch (s) {
                case CLOSED:
                    statusString = StringLocalization.getString("DEVICE_SETTINGS_ACCESS_POINT_STATUS_CLOSED");
                    break;
                case FAULTED:
                    statusString = StringLocalization.getString("DEVICE_SETTINGS_ACCESS_POINT_STATUS_FAULTED");
                    break;
                case FORCED:
                    statusString = StringLocalization.getString("DEVICE_SETTINGS_ACCESS_POINT_STATUS_FORCED");
                    break;
                case LOCKED:
                    statusString = StringLocalization.getString("DEVICE_SETTINGS_ACCESS_POINT_STATUS_LOCKED");
                    break;
                case OPENED:
                    statusString = StringLocalization.getString("DEVICE_SETTINGS_ACCESS_POINT_STATUS_OPENED");
                    break;
                case PROPPED:
                    statusString = StringLocalization.getString("DEVICE_SETTINGS_ACCESS_POINT_STATUS_PROPPED");
                    break;
                case UNLOCKED:
                    statusString = StringLocalization.getString("DEVICE_SETTINGS_ACCESS_POINT_STATUS_UNLOCKED");
                    break;
                default:
                    statusString = StringLocalization.getString("DEVICE_SETTINGS_LABEL_UNKNOWN");
                    break;
            }
            // A comma goes only between labels, never before the first one.
            if(sb.length()>0){
                sb.append(",");
            }
            sb.append(statusString);
        }
        return sb.toString();
    }
    /**
     *  Get the list of settings, including current state and value of each setting
     */
    @Override
    List<ConfigSetting> getConfigSettings() {

        // Used only for the debug timing log at the end of the method.
        long startTime = System.currentTimeMillis();
        List<ConfigSetting> configList = new ArrayList<>();

        // Stays empty when the host is neither an online access controller nor an online access
        // point, so the method then returns an empty list.
        Set<AccessPointDbObject> accessPoints = Collections.emptySet();

        // A controller contributes all of its access points; the single access point check runs
        // only when this check fails.
        if(isOnlineAccessController()) {
            accessPoints = hostInfo.hostDevice.getAccessPoints();
        }
        else if(isOnlineAccessPoint()){
            // Relies on the data store holding an access point under hostID; Optional.get throws
            // NoSuchElementException otherwise.
            accessPoints = Collections.singleton(dataStore.getAccessPoint(hostID).get());
        }
        else{
            LOG.debug("Requested device is offline or not found {}", hostID);
        }

        for(AccessPointDbObject a : accessPoints) {

            // Inserts the access point name, or an empty string when none is set, into a localized
            // format string; the result labels the parent and is passed as the section of every
            // child.
            String sectionAccessPoint = String.format(StringLocalization.getString("DEVICE_SETTINGS_ACCESS_POINT_NAME_FORMAT_STRING"), a.getName().orElse(""));
            // The parent uses the bare access point id for both of its first two arguments and has
            // no schema or value; the children are attached below, and the whole tree is converted
            // once by toProto.
            ConfigSettingBuilder settingBuilder = new ConfigSettingBuilder(a.getId(), a.getId(), sectionAccessPoint, groupAccessPoints, null, null);
            // The state child gets no schema, and a missing state is shown with the unknown label
            // through UNKNOWN_STATE.
            ConfigSettingBuilder stateSetting=new ConfigSettingBuilder(getSettingID(a.getId(), AccessPointSettingEnum.STATE), a.getId(), labelState, sectionAccessPoint, null, getAccessPointStateString(a.getState().orElse(AccessPoint.State.UNKNOWN_STATE)));
            settingBuilder.addChildSetting(stateSetting);

            // The name child gets a READ_WRITE schema that carries the name, or the id when the
            // access point has no name, while the shown value falls back to an empty string
            // instead.
            ConfigSettingBuilder nameSetting=new ConfigSettingBuilder(getSettingID(a.getId(),AccessPointSettingEnum.NAME),a.getId(),labelName,sectionAccessPoint,
                    new ConfigSchemaBuilder(getAccessType(ConfigSchema.AccessType.READ_WRITE),null,null,null,a.getName().orElse(a.getId()),null),
                    a.getName().orElse(""));
            settingBuilder.addChildSetting(nameSetting);

            ConfigSettingBuilder statusSetting=new ConfigSettingBuilder(getSettingID(a.getId(),AccessPointSettingEnum.STATUS),a.getId(),labelStatus,sectionAccessPoint,null,getAccessPointStatusString(a.getStatus()));
            settingBuilder.addChildSetting(statusSetting);

            // Shows the raw access point id as its value, while its own setting id ends in GUID.
            ConfigSettingBuilder guidSetting=new ConfigSettingBuilder(getSettingID(a.getId(),AccessPointSettingEnum.GUID),a.getId(), labelId, sectionAccessPoint,
                    null,a.getId());
            settingBuilder.addChildSetting(guidSetting);

            // Offers every label in typeToString as options, so a saved choice can be mapped back
            // through the inverse view; a type missing from the map passes null as the value.
            ConfigSettingBuilder typeSetting=new ConfigSettingBuilder(getSettingID(a.getId(),AccessPointSettingEnum.TYPE),a.getId(),labelType,sectionAccessPoint,
                    new ConfigSchemaBuilder(getAccessType(ConfigSchema.AccessType.READ_WRITE),new ArrayList<>(typeToString.values()), null, null, null, null),
                    getAccessPointTypeString(a.getType()));
            settingBuilder.addChildSetting(typeSetting);

            configList.add(settingBuilder.toProto());
        }
        long endTime = System.currentTimeMillis();
        LOG.debug("Getting Access Point settings took for host : {} - {} msec", hostID, (endTime - startTime));
        return configList;
    }


    /**
     *  Set the device settings
     *
     * @return true if settings have been sent successfully, false otherwise
     */
    @Override
    boolean setConfigSettings(List<SetConfigRequest> configUpdates) {
        // An offline or unknown host skips everything and returns false, with no response sent to
        // resultHandler.
        boolean result=false;
        if(isOnlineAccessPoint() || isOnlineAccessController()){
            try{
                // Fills the shared map before anything is sent, so an exception while parsing,
                // such as the one raised for an unmatched TYPE label, prevents every send below
                // and goes to the catch.
                populateAccessPointIdToSettingsMap(configUpdates);
                //make the actual set configuration call to the device
                idToUpdateRequestMap.forEach( (id, reqBuilder)-> updateDeviceHandler.updateAccessPoint(reqBuilder.build()));
                result =true;
            }
            catch(Exception e){
                LOG.warn("Failed to save access point settings : {}", e);
                // The description is the exception message, or the exception's toString when the
                // message is null, and the status is INVALID_ARGUMENT whatever the cause.
                resultHandler.onResponseReceived(SetConfigResponse.newBuilder()
                        .setHostId(hostID)
                        .setError(SetConfigError.newBuilder()
                                .setDescription(e.getMessage() != null ? e.getMessage() : e.toString())
                                .setStatus(SetConfigError.Status.INVALID_ARGUMENT)
                                .build()).build() );
            }
        }
        return result;
    }

    /**
     * Expects ids shaped prefix|accessPointId|FIELD, as built by getSettingID; the first segment
     * is never checked. For example, "<prefix>|ap-7|NAME" splits into three parts, and the builder
     * for ap-7 gets its name set to the new value string.
     */
    private void populateAccessPointIdToSettingsMap(List<SetConfigRequest> configSettings){

        configSettings.forEach(c ->{
            String[] settingContents=c.getId().split("\\|");
            if(settingContents.length==3) {
                String changedField=settingContents[2];
                // Creates a builder on the first change for an id and reuses it for later ones, so
                // a second NAME change for the same id overwrites the first. The type value starts
                // at -1 and is replaced only by a TYPE change.
                UpdateAccessPointRequest.Builder req=idToUpdateRequestMap.computeIfAbsent(settingContents[1],id-> UpdateAccessPointRequest.newBuilder().setId(id).setTypeValue(-1));

                switch(changedField){
                    case "TYPE":
                        // Looks up the enum by its localized label; a label not in the map gives
                        // null, which the generated protobuf setter rejects with a
                        // NullPointerException.
                        AccessPoint.Type accessPointType= typeToString.inverse().get(c.getNewValueString());
                        req.setType(accessPointType);
                        break;
                    case "NAME":
                        // Wrapping the name in a StringValue makes it a present field in the
                        // request even when the new value is empty.
                        StringValue svName = StringValue.newBuilder().setValue(c.getNewValueString()).build();
                        req.setName(svName);
                        break;
                    // STATE, STATUS and GUID changes land here and are only logged, yet the
                    // builder created above for the id stays in the map and is still sent.
                    default:
                        LOG.warn("Unexpected field {} for host {}", changedField, hostID);
                        break;
                }
            }
            else{
                // Ids that do not split into exactly three parts, for example an access point id
                // that itself contains a pipe, are logged and skipped without creating a builder.
                LOG.warn("Unexpected setting contents {} for host {}", settingContents, hostID);
            }
        });

    }

    /**
     * Build the child setting id for the given access point and field
     */
    private String getSettingID(String accessPointGUID, AccessPointSettingEnum settingEnum){
        // The constant name becomes the last segment, for example ending in |ap-7|TYPE for the
        // type of access point ap-7.
        return String.format(CHILD_SETTING_ID_FORMAT, accessPointGUID, settingEnum.toString());
    }
}
