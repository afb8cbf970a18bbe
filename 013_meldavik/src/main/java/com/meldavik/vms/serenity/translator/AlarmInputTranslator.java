/*
 * Converts stored alarm-input records into API AlarmInput objects, linking each one to itself and
 * to its parent device and filling missing fields with defaults. The links pass through the
 * inherited filterLinks with the device id. The injected Authorization is what getAuth gives the
 * base class.
 */
package com.meldavik.vms.serenity.translator;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.devices.AlarmInputsHandler;
import com.meldavik.vms.serenity.handler.devices.DevicesHandler;
import com.meldavik.vms.serenity.types.AlarmInput;
import com.meldavik.vms.serenity.types.AlarmInputTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.AlarmInputInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.net.URI;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class AlarmInputTranslator extends TranslatorBase {

    private static final Logger LOG = LoggerFactory.getLogger(AlarmInputTranslator.class);

    private Authorization auth;

    @Inject
    public AlarmInputTranslator(Authorization auth) {
        super(ResourceTypeEnum.ALARM_INPUT);

        LOG.debug("Building alarm input translator");

        this.auth = auth;
    }

    public AlarmInput translate(AlarmInputInfo alarmInputInfo) {

        // The parent device is used throughout: its id builds the device link, and its model and
        // name supply fallbacks.
        DeviceInfo device = alarmInputInfo.getParent();

        LOG.debug("Building alarm input for {}", alarmInputInfo);
        AlarmInput.Builder builder = AlarmInput.builder();

        ImmutableMap.Builder<SerenityRelationEnum, URI> serenityLinkBuilder = ImmutableMap.builder();

        serenityLinkBuilder
            .put(SerenityRelationEnum.SELF,
                    AlarmInputsHandler.createUriForAlarmInputById(alarmInputInfo.getId()))
            .put(SerenityRelationEnum.MELDAVIK_REL_DEVICE, DevicesHandler.createUriForSingleDevice(device.getId()))
            .put(SerenityRelationEnum.EDIT,
                    AlarmInputsHandler.createUriForAlarmInputById(alarmInputInfo.getId()));

        // A missing description falls back to the device's model, and a missing type falls back to
        // UNKNOWN. When no name is stored, orElseGet builds one only at that point from the
        // positional index (1 when absent) and the device name (empty when absent). For example,
        // index 3 on device "Lobby" gives "Alarm 3 Lobby", and neither value gives "Alarm 1 " with
        // a trailing space.
        builder
            .description(alarmInputInfo.getDescription().orElse(device.getModel()))
            .name(alarmInputInfo.getName().orElseGet(
                    () -> String.format("Alarm %d %s", alarmInputInfo.getPositionalIndex().orElse(1), device.getName().orElse(""))))
            .id(alarmInputInfo.getId())
            .addLinks(filterLinks(alarmInputInfo, alarmInputInfo.getId(), Optional.of(device.getId()), serenityLinkBuilder.build()))
            .state(alarmInputInfo.getState())
            .type(alarmInputInfo.getType().orElse(AlarmInputTypeEnum.UNKNOWN))
            .systemId(SystemIdProvider.getSystemId())
            .lastModified(alarmInputInfo.getLastModified());

        return builder.build();
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }
}
