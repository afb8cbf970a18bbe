/*
 * Turns the relay outputs of one host into a tree of config settings, and applies the changes a
 * client sends back for them. The host is either an online device, which contributes all its
 * relays, or an online relay output, which contributes just itself. Each relay becomes a parent
 * setting with child settings for status, state, the activate and deactivate commands, name,
 * description and ID. Each child ID has the form Relays|<relay id>|<field>. When updates come
 * back, those IDs are parsed: activate and deactivate fire at once through the
 * UpdateDeviceHandler. Name, description and status edits are gathered into one update request per
 * relay and then sent, and any failure is reported through the result handler.
 */
package com.meldavik.vms.pelcotools.settings;

import com.google.common.collect.ImmutableList;
import com.google.protobuf.BoolValue;
import com.google.protobuf.StringValue;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.SiteRequestManager;
import com.meldavik.vms.pelcotools.db.types.RelayOutputDbObject;
import com.meldavik.vms.pelcotools.discovery.UpdateDeviceHandler;
import com.meldavik.vms.pelcotools.grpc.ConfigSchema;
import com.meldavik.vms.pelcotools.grpc.ConfigSetting;
import com.meldavik.vms.pelcotools.grpc.RelayOutput;
import com.meldavik.vms.pelcotools.grpc.SetConfigError;
import com.meldavik.vms.pelcotools.grpc.SetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.SetConfigResponse;
import com.meldavik.vms.pelcotools.grpc.TriggerRelayOutputRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateRelayOutputRequest;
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

public class RelaySettingsHandler extends ConfigSettingHandler {

    private static final Logger LOG = LoggerFactory.getLogger(RelaySettingsHandler.class);

    /**
     * Produces child IDs such as "Relays|r1|NAME", which populateRelayIdToSettingsMap splits on
     * '|' to recover the relay ID and the field.
     */
    private static final String CHILD_SETTING_ID_FORMAT = SettingEnum.RELAY_SETTING.getValue() + "|%s|%s";
    public static final String groupRelays = StringLocalization.getString("DEVICE_SETTINGS_RELAYS_GROUP_NAME");

    public static final String labelName = StringLocalization.getString("DEVICE_SETTINGS_LABEL_NAME");
    public static final String labelDescription = StringLocalization.getString("DEVICE_SETTINGS_LABEL_DESCRIPTION");
    public static final String labelState = StringLocalization.getString("DEVICE_SETTINGS_LABEL_STATE");
    public static final String labelId = StringLocalization.getString("DEVICE_SETTINGS_LABEL_ID");
    public static final String labelActivate = StringLocalization.getString("DEVICE_SETTINGS_RELAYS_ACTIVATE_LABEL");
    public static final String labelDeactivate = StringLocalization.getString("DEVICE_SETTINGS_RELAYS_DEACTIVATE_LABEL");
    public static final String labelStatus = StringLocalization.getString("DEVICE_SETTINGS_LABEL_STATUS");

    /**
     * The enabled and disabled texts serve both as the choices for the STATUS setting and as the
     * value that incoming STATUS updates are compared against.
     */
    public static final String statusValueEnabled = StringLocalization.getString("DEVICE_SETTINGS_RELAYS_STATUS_ENABLED");
    public static final String statusValueDisabled = StringLocalization.getString("DEVICE_SETTINGS_RELAYS_STATUS_DISABLED");

    /**
     * Each constant's name becomes the third segment of a child ID. Updates are matched only for
     * NAME, DESCRIPTION, STATUS, ACTIVATE and DEACTIVATE. STATE and GUID fall through to the
     * warning branch.
     */
    public enum RelaySettingEnum {
        NAME, DESCRIPTION, STATE, GUID, STATUS, ACTIVATE, DEACTIVATE
    }

    /**
     * Keyed by relay ID. Because it is an instance field, entries survive between calls, and each
     * setConfigSettings call sends every builder the map holds.
     */
    private Map<String, UpdateRelayOutputRequest.Builder> idToUpdateRequestMap = new HashMap<>();
    private ConfigSettingsResultHandler resultHandler;
    private UpdateDeviceHandler updateDeviceHandler;

    public RelaySettingsHandler(ConfigSettingHandler.HostInfo hostInfo, DataStoreManager dataStore,
                                DriverManager deviceManager, UpdateDeviceHandler updateDeviceHandler,
                                ConfigSettingsResultHandler resultHandler, SiteRequestManager siteRequestManager) {
        super(hostInfo, dataStore, deviceManager);
        this.updateDeviceHandler = updateDeviceHandler;
        this.resultHandler = resultHandler;
    }

    /**
     * Any state other than ACTIVE or INACTIVE, including UNKNOWN, maps to the localized "unknown"
     * label.
     */
    String getRelayStateString(RelayOutput.State state) {
        String stateString = "";
        switch (state) {
            case ACTIVE:
                stateString = StringLocalization.getString("DEVICE_SETTINGS_LABEL_STATE_ACTIVE");
                break;
            case INACTIVE:
                stateString = StringLocalization.getString("DEVICE_SETTINGS_LABEL_STATE_INACTIVE");
                break;
            default:
                stateString = StringLocalization.getString("DEVICE_SETTINGS_LABEL_UNKNOWN");
        }
        return stateString;
    }

    @Override
    List<ConfigSetting> getConfigSettings() {
        List<ConfigSetting> configList = new ArrayList<>();
        long startTime = System.currentTimeMillis();

        Set<RelayOutputDbObject> relays = Collections.emptySet();
        if (isOnlineDevice()) {
            relays = hostInfo.hostDevice.getRelayOutputs();
        } else if (isOnlineRelayOutput()) {
            // Calls get() on the stored relay output, so it must be present whenever
            // isOnlineRelayOutput() is true.
            relays = Collections.singleton(dataStore.getRelayOutput(hostID).get());
        } else {
            LOG.debug("Requested device is offline or not found {}", hostID);
        }

        for (RelayOutputDbObject r : relays) {
            // A relay with no name still gets a group label, with an empty string put into the
            // format.
            String groupRelay = String.format(StringLocalization.getString("DEVICE_SETTINGS_RELAYS_NAME_FORMAT_STRING"), r.getName().orElse(""));
            // The parent uses the relay ID as both its setting ID and host ID and has no schema or
            // value. Its children are grouped under groupRelay.
            ConfigSettingBuilder settingBuilder = new ConfigSettingBuilder(r.getId(),
                    r.getId(),
                    groupRelay,
                    groupRelays,
                    null,
                    null);
            List<String> statusSettingList = new ArrayList<>();
            statusSettingList.add(statusValueEnabled);
            statusSettingList.add(statusValueDisabled);
            // Offers the two localized status texts as choices, with the current value picked from
            // isEnabled().
            ConfigSettingBuilder statusSetting = new ConfigSettingBuilder(getSettingID(r.getId(), RelaySettingEnum.STATUS), r.getId(), labelStatus, groupRelay,
                    new ConfigSchemaBuilder(getAccessType(ConfigSchema.AccessType.READ_WRITE), ImmutableList.builder().addAll(statusSettingList).build(), null, null, null, null),
                    r.isEnabled() ? statusValueEnabled : statusValueDisabled);
            settingBuilder.addChildSetting(statusSetting);

            // Has no schema and only shows the current state text, with an absent state shown as
            // unknown.
            ConfigSettingBuilder stateSetting = new ConfigSettingBuilder(getSettingID(r.getId(), RelaySettingEnum.STATE), r.getId(), labelState, groupRelay,
                    null,
                    getRelayStateString(r.getState().orElse(RelayOutput.State.UNKNOWN)));
            settingBuilder.addChildSetting(stateSetting);

            // A COMMAND setting with no value. Setting it routes its ID to triggerRelayLocal with
            // the ACTIVE state.
            ConfigSettingBuilder activateSetting = new ConfigSettingBuilder(getSettingID(r.getId(), RelaySettingEnum.ACTIVATE), r.getId(), labelActivate, groupRelay,
                    new ConfigSchemaBuilder(ConfigSchema.Type.COMMAND, getAccessType(ConfigSchema.AccessType.READ_WRITE), true, null, null, null, null, null),
                    null);
            settingBuilder.addChildSetting(activateSetting);

            ConfigSettingBuilder deactivateSetting = new ConfigSettingBuilder(getSettingID(r.getId(), RelaySettingEnum.DEACTIVATE), r.getId(), labelDeactivate, groupRelay,
                    new ConfigSchemaBuilder(ConfigSchema.Type.COMMAND, getAccessType(ConfigSchema.AccessType.READ_WRITE), true, null, null, null, null, null),
                    null);
            settingBuilder.addChildSetting(deactivateSetting);

            // The displayed value falls back to an empty string when the relay has no name.
            ConfigSettingBuilder nameSetting = new ConfigSettingBuilder(getSettingID(r.getId(), RelaySettingEnum.NAME), r.getId(), labelName, groupRelay,
                    new ConfigSchemaBuilder(getAccessType(ConfigSchema.AccessType.READ_WRITE), null, null, null, r.getName().orElse(r.getId()), null),
                    r.getName().orElse(""));
            settingBuilder.addChildSetting(nameSetting);

            ConfigSettingBuilder descSetting = new ConfigSettingBuilder(getSettingID(r.getId(), RelaySettingEnum.DESCRIPTION), r.getId(), labelDescription, groupRelay,
                    new ConfigSchemaBuilder(getAccessType(ConfigSchema.AccessType.READ_WRITE), null, null, null, null, null),
                    r.getDescription().orElse(""));
            settingBuilder.addChildSetting(descSetting);
            // Shows the relay ID as its value. An update to this ID reaches only the default
            // warning branch.
            ConfigSettingBuilder guidSetting = new ConfigSettingBuilder(getSettingID(r.getId(), RelaySettingEnum.GUID), r.getId(), labelId, groupRelay, null, r.getId());
            settingBuilder.addChildSetting(guidSetting);

            configList.add(settingBuilder.toProto());

        }
        long endTime = System.currentTimeMillis();
        LOG.debug("Getting relay settings took for host : {} - {} msec", hostID, (endTime-startTime));
        return configList;
    }


    @Override
    boolean setConfigSettings(List<SetConfigRequest> configUpdates) {
        if (isOnlineDevice() || isOnlineRelayOutput()) {
            try {
                // Activate and deactivate commands are triggered during this parsing step, before
                // any of the gathered update requests are sent.
                populateRelayIdToSettingsMap(configUpdates);
                // Sends one UpdateRelayOutputRequest per relay ID in the map, carrying only the
                // fields that were set on its builder.
                idToUpdateRequestMap.forEach( (id, reqBuilder) -> {
                    updateDeviceHandler.updateRelayOutput(reqBuilder.build());
                });
                return true;
            }
            catch(Exception e) {
                LOG.warn("Failed to save relay settings : {}", e);
                resultHandler.onResponseReceived(SetConfigResponse.newBuilder().setHostId(hostID)
                        .setError(SetConfigError.newBuilder().setDescription(e.getMessage()).setStatus(SetConfigError.Status.INVALID_ARGUMENT).build())
                        .build());
                return false;
            }
        }
        return false;
    }

    /**
     * A trigger the handler reports as not updated is only logged, so the caller still sees
     * success. An exception is logged and rethrown, so setConfigSettings turns it into an error
     * response.
     */
    private void triggerRelayLocal(String relayOutputId, RelayOutput.State state, String authToken) {
        try {
            TriggerRelayOutputRequest.Builder triggerReq = TriggerRelayOutputRequest.newBuilder()
                    .setId(relayOutputId)
                    .setAuthToken(authToken)
                    .setState(state);
            UpdateDeviceHandler.UpdateResult result = updateDeviceHandler.triggerRelay(triggerReq.build());
            if (!result.isUpdated() ) {
                LOG.warn("Relay trigger failed {}  message = {}", relayOutputId, result.getMessage());
            }
        } catch(Exception ex) {
            LOG.warn("RPC failed: {0}", ex);
            throw ex;
        }
    }

    private void populateRelayIdToSettingsMap(List<SetConfigRequest> configSettings) {
        // The first request's auth token is used for every trigger in the batch. An empty list
        // makes get(0) throw, and setConfigSettings catches that.
        String authToken = configSettings.get(0).getAuthToken();
        configSettings.forEach(c -> {
            // Setting ID is in this format Relays|<relay guid>|<field name>
            String[] settingContents = c.getId().split("\\|");
            // For example, "Relays|r1|NAME" splits into ["Relays", "r1", "NAME"]. The first
            // segment is not checked, and a relay ID containing '|' yields more than three parts
            // and is logged as unexpected.
            if (settingContents.length == 3) {
                String relayOutputId = settingContents[1];
                String changedField = settingContents[2];
                if (changedField.equals("ACTIVATE")) {
                    triggerRelayLocal(relayOutputId, RelayOutput.State.ACTIVE, authToken);
                }
                else if (changedField.equals("DEACTIVATE")) {
                    triggerRelayLocal(relayOutputId, RelayOutput.State.INACTIVE, authToken);
                }
                else {
                    // computeIfAbsent merges every field change for the same relay into one
                    // builder. For example, NAME and DESCRIPTION edits for r1 end up in a single
                    // request.
                    UpdateRelayOutputRequest.Builder req = idToUpdateRequestMap.computeIfAbsent(settingContents[1],
                            id -> UpdateRelayOutputRequest.newBuilder().setId(id));
                    switch (changedField) {
                        case "DESCRIPTION":
                            StringValue svDesc = StringValue.newBuilder().setValue(c.getNewValueString()).build();
                            req.setDescription(svDesc);
                            break;
                        case "NAME":
                            StringValue svName = StringValue.newBuilder().setValue(c.getNewValueString()).build();
                            req.setName(svName);
                            break;
                        case "STATUS":
                            // Only an exact match with the localized enabled text enables the
                            // relay. Any other string, including an empty one, disables it.
                            if (c.getNewValueString().equals(statusValueEnabled)) {
                                req.setEnabled(BoolValue.newBuilder().setValue(true));
                            }
                            else {
                                req.setEnabled(BoolValue.newBuilder().setValue(false));
                            }
                            break;
                        default:
                            LOG.warn("Unexpected field {} for host {}", changedField, hostID);
                    }
                }
            } else {
                LOG.warn("Unexpected setting contents {} for host {}", settingContents, hostID);
            }
        });

    }

    private String getSettingID(String relayGUID, RelaySettingEnum settingEnum) {
        // For example, relay "r1" with STATUS gives "Relays|r1|STATUS".
        return String.format(CHILD_SETTING_ID_FORMAT, relayGUID, settingEnum.toString());
    }


}
