/*
 * Exposes the alarm inputs of the current host as configuration settings and applies changes made
 * to them. getConfigSettings gathers alarm inputs from the host device or from the data store. It
 * builds one parent setting per input, with state, name, description, id and type children whose
 * ids carry the input id and the field name. setConfigSettings parses those ids into per-input
 * update request builders kept in a shared map, sends each built request through the update
 * handler, and reports a failure to the result handler.
 */
package com.meldavik.vms.pelcotools.settings;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.protobuf.StringValue;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.db.types.AlarmInputDbObject;
import com.meldavik.vms.pelcotools.discovery.UpdateDeviceHandler;
import com.meldavik.vms.pelcotools.grpc.AlarmInput;
import com.meldavik.vms.pelcotools.grpc.ConfigSchema;
import com.meldavik.vms.pelcotools.grpc.ConfigSetting;
import com.meldavik.vms.pelcotools.grpc.SetConfigError;
import com.meldavik.vms.pelcotools.grpc.SetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.SetConfigResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateAlarmInputRequest;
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
 * Handle get/set config requests for alarm inputs
 */
public class AlarmSettingsHandler extends ConfigSettingHandler {
    private static final Logger LOG = LoggerFactory.getLogger(AlarmSettingsHandler.class);
    /**
     * The static string to build the setting id. The format is based off the SettingEnum and child field enum
     * <p>
     * SettingEnum | alarmId | AlarmSettingEnum
     */
    private static final String CHILD_SETTING_ID_FORMAT = SettingEnum.ALARM_SETTING.getValue() + "|%s|%s";
    /**
     * Constant names form the last id segment; the parser compares it against "DESCRIPTION",
     * "NAME" and "TYPE", so only those three fields can be changed.
     */
    public enum AlarmSettingEnum {
        NAME,
        DESCRIPTION,
        STATE,
        GUID,
        TYPE
    }
    /**
     * Two-way map between alarm types and localized labels, whose inverse turns a chosen label
     * back into a type; the labels must be distinct or HashBiMap throws during static
     * initialization.
     */
    private static final BiMap<AlarmInput.Type, String> typeToString = HashBiMap.create();
    static {
        typeToString.put(AlarmInput.Type.FIRE, StringLocalization.getString("DEVICE_SETTINGS_ALARMS_TYPE_FIRE"));
        typeToString.put(AlarmInput.Type.ALARM, StringLocalization.getString("DEVICE_SETTINGS_ALARMS_TYPE_ALARM"));
        // UNKNOWN_TYPE is both the fallback for inputs with no type and one of the offered
        // options.
        typeToString.put(AlarmInput.Type.UNKNOWN_TYPE, StringLocalization.getString("DEVICE_SETTINGS_LABEL_UNKNOWN"));
    }

    public static final String groupAlarms = StringLocalization.getString("DEVICE_SETTINGS_ALARMS_GROUP_LABEL");
    public static final String labelName = StringLocalization.getString("DEVICE_SETTINGS_LABEL_NAME");
    public static final String labelDescription = StringLocalization.getString("DEVICE_SETTINGS_LABEL_DESCRIPTION");
    public static final String labelState = StringLocalization.getString("DEVICE_SETTINGS_LABEL_STATE");
    public static final String labelId = StringLocalization.getString("DEVICE_SETTINGS_LABEL_ID");
    public static final String labelType = StringLocalization.getString("DEVICE_SETTINGS_LABEL_REPORT_FIELD_TYPE");
    // Pending update requests keyed by alarm input id
    private Map<String, UpdateAlarmInputRequest.Builder> idToUpdateRequestMap = new HashMap<>();

    private final UpdateDeviceHandler updateDeviceHandler;
    private final ConfigSettingsResultHandler resultHandler;


    public AlarmSettingsHandler(HostInfo hostInfo, DataStoreManager dataStore, DriverManager deviceManager,
                                UpdateDeviceHandler updateDeviceHandler, ConfigSettingsResultHandler resultHandler) {
        super(hostInfo, dataStore, deviceManager);
        this.updateDeviceHandler = updateDeviceHandler;
        this.resultHandler = resultHandler;
    }
    /**
     * ACTIVE and INACTIVE get their own labels; any other state, including the UNKNOWN fallback,
     * shows the generic unknown label.
     */
    String getAlarmStateString(AlarmInput.State state){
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

    String getAlarmTypeString(AlarmInput.Type type){
        // Null for any type not added in the static block.
        return typeToString.get(type);
    }

    /**
     *  Get the list of settings, including current state and value of each setting
     */
    @Override
    List<ConfigSetting> getConfigSettings() {

        long startTime = System.currentTimeMillis();
        List<ConfigSetting> configList = new ArrayList<>();

        // Remains empty when no online check passes, which gives an empty result.
        Set<AlarmInputDbObject> alarms = Collections.emptySet();

        // Both a plain online device and an access controller supply alarm inputs from the host
        // device; only when neither holds is the host treated as a single alarm input.
        if(isOnlineDevice() || isOnlineAccessController()) {
            alarms = hostInfo.hostDevice.getAlarmInputs();
        }
        else if(isOnlineAlarmInput()){
            // Requires the data store to hold an alarm input under hostID; Optional.get throws
            // NoSuchElementException otherwise.
            alarms = Collections.singleton(dataStore.getAlarmInput(hostID).get());
        }
        else{
            LOG.debug("Requested device is offline or not found {}", hostID);
        }

        for(AlarmInputDbObject a : alarms) {

            // Localized section label built from the input name, or an empty string when unnamed;
            // it labels the parent and is passed as each child's section.
            String alarmName = String.format(StringLocalization.getString("DEVICE_SETTINGS_ALARMS_NAME_FORMAT_STRING"), a.getName().orElse(""));
            ConfigSettingBuilder settingBuilder = new ConfigSettingBuilder(a.getId(), a.getId(), alarmName, groupAlarms, null, null);
            // State has no schema, and a missing state maps to UNKNOWN and so to the unknown
            // label.
            ConfigSettingBuilder stateSetting=new ConfigSettingBuilder(getSettingID(a.getId(), AlarmSettingEnum.STATE), a.getId(), labelState, alarmName, null, getAlarmStateString(a.getState().orElse(AlarmInput.State.UNKNOWN)));
            settingBuilder.addChildSetting(stateSetting);

            // The schema carries the name, or the id when the input is unnamed, while the
            // displayed value falls back to an empty string.
            ConfigSettingBuilder nameSetting=new ConfigSettingBuilder(getSettingID(a.getId(),AlarmSettingEnum.NAME),a.getId(),labelName,alarmName,
                    new ConfigSchemaBuilder(getAccessType(ConfigSchema.AccessType.READ_WRITE),null,null,null,a.getName().orElse(a.getId()),null),
                    a.getName().orElse(""));
            settingBuilder.addChildSetting(nameSetting);

            // Built like the name child, except that its schema gets null in place of the
            // name-or-id argument and a missing description shows as empty.
            ConfigSettingBuilder descSetting=new ConfigSettingBuilder(getSettingID(a.getId(),AlarmSettingEnum.DESCRIPTION),a.getId(),labelDescription,alarmName,
                    new ConfigSchemaBuilder(getAccessType(ConfigSchema.AccessType.READ_WRITE),null,null,null,null,null),
                    a.getDescription().orElse(""));
            settingBuilder.addChildSetting(descSetting);

            ConfigSettingBuilder guidSetting=new ConfigSettingBuilder(getSettingID(a.getId(),AlarmSettingEnum.GUID),a.getId(), labelId, alarmName,
                    null,a.getId());
            settingBuilder.addChildSetting(guidSetting);

            // Options list every label in typeToString, which is what lets the parser map a chosen
            // label back; a missing type is shown as the UNKNOWN_TYPE label.
            ConfigSettingBuilder typeSetting=new ConfigSettingBuilder(getSettingID(a.getId(),AlarmSettingEnum.TYPE),a.getId(),labelType,alarmName,
                    new ConfigSchemaBuilder(getAccessType(ConfigSchema.AccessType.READ_WRITE),new ArrayList<>(typeToString.values()), null, null, null, null),
                    getAlarmTypeString(a.getType().orElse(AlarmInput.Type.UNKNOWN_TYPE)));
            settingBuilder.addChildSetting(typeSetting);

            configList.add(settingBuilder.toProto());
        }
        long endTime = System.currentTimeMillis();
        LOG.debug("Getting Alarm settings took for host : {} - {} msec", hostID, (endTime - startTime));
        return configList;
    }


    /**
     *  Set the device settings
     *
     * @return true if settings have been sent successfully, false otherwise
     */
    @Override
    boolean setConfigSettings(List<SetConfigRequest> configUpdates) {
        boolean result=false;
        // Accepts changes for the same three kinds of host that getConfigSettings reads; any other
        // host returns false and gets no response.
        if(isOnlineDevice() || isOnlineAlarmInput() || isOnlineAccessController()){
            try{
                populateAlarmIdToSettingsMap(configUpdates);
                //make the actual set configuration call to the device
                idToUpdateRequestMap.forEach( (id, reqBuilder)-> updateDeviceHandler.updateAlarmInput(reqBuilder.build()));
                result =true;
            }
            catch(Exception e){
                LOG.warn("Failed to save alarm settings : {}", e);
                // Every failure is reported as INVALID_ARGUMENT, described by the message or, when
                // that is null, by the exception's toString.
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
     * Setting ids are split on pipes into prefix, alarm input id and field, and the prefix is not
     * compared. For example, "<prefix>|in-3|DESCRIPTION" gives the builder for in-3 a description
     * equal to the new value string.
     */
    private void populateAlarmIdToSettingsMap(List<SetConfigRequest> configSettings){

        configSettings.forEach(c ->{
            String[] settingContents=c.getId().split("\\|");
            if(settingContents.length==3) {
                String changedField=settingContents[2];
                // One builder per id, reused across changes to that id; the type value -1 stays
                // unless a TYPE change arrives.
                UpdateAlarmInputRequest.Builder req=idToUpdateRequestMap.computeIfAbsent(settingContents[1],id-> UpdateAlarmInputRequest.newBuilder().setId(id).setTypeValue(-1));

                switch(changedField){
                    case "DESCRIPTION":
                        StringValue svDesc = StringValue.newBuilder().setValue(c.getNewValueString()).build();
                        req.setDescription(svDesc);
                        break;
                    case "NAME":
                        StringValue svName = StringValue.newBuilder().setValue(c.getNewValueString()).build();
                        req.setName(svName);
                        break;
                    case "TYPE":
                        // An unmatched label yields null and the generated setter throws
                        // NullPointerException, which setConfigSettings turns into an error
                        // response.
                        AlarmInput.Type alarmInputType= typeToString.inverse().get(c.getNewValueString());
                        req.setType(alarmInputType);
                        break;
                    default:
                        // STATE and GUID changes only log a warning, yet the builder created above
                        // for that id is still sent.
                        LOG.warn("Unexpected field {} for host {}", changedField, hostID);
                        break;
                }
            }
            else{
                // Ids with more or fewer than three segments are logged and skipped without
                // creating a builder.
                LOG.warn("Unexpected setting contents {} for host {}", settingContents, hostID);
            }
        });

    }

    /**
     * Build the child setting id for the given alarm input and field
     */
    private String getSettingID(String alarmGUID, AlarmSettingEnum settingEnum){
        return String.format(CHILD_SETTING_ID_FORMAT, alarmGUID, settingEnum.toString());
    }
}
