package com.meldavik.vms.serenity.translator;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.devices.AlarmInputsHandler;
import com.meldavik.vms.serenity.handler.devices.DevicesHandler;
import com.meldavik.vms.serenity.types.AlarmInput;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.AlarmInputInfo;
import com.meldavik.vms.vxs.db.types.CameraDeviceInfo;

import java.net.URI;
import java.util.Optional;
import java.util.stream.Stream;

import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts from an {@link AlarmInputInfo} info into an {@link AlarmInput}.
 */
public class AlarmInputTranslator extends TranslatorBase {
    private static final Logger LOG = LoggerFactory.getLogger(AlarmInputTranslator.class);
    private Authorization auth;

    /**
     * Constructor for this translator.
     *
     * @param auth the authorization service to use
     */
    public AlarmInputTranslator(Authorization auth) {
        // Binds this translator to the ALARM_INPUT resource type in TranslatorBase.
        super(ResourceTypeEnum.ALARM_INPUT);
        LOG.debug("Building alarm input translator");
        this.auth = auth;
    }

    /**
     * Translate a {@link AlarmInputInfo}.
     *
     * @param requestCtx the context of the request this conversion is for
     * @param alarmInputs a stream of alarm inputs
     *
     * @return a {@link Stream} of {@link AlarmInput}s corresponding to {@link AlarmInputInfo}s
     */
    public Stream<AlarmInput> translate(UriInfo requestCtx, Stream<AlarmInputInfo> alarmInputs) {
        // Alarm inputs whose parent device is deleted are dropped before translation. Inputs the
        // user may not access become empty Optionals and are dropped too, so the output can be
        // shorter than the input, or empty.
        return alarmInputs
                .filter(ai -> !ai.getParent().isDeleted())
                .map(ai -> translate(requestCtx, ai.getParent(), ai))
                .filter(Optional::isPresent)
                .map(Optional::get);
    }

    /**
     * Translate a {@link AlarmInputInfo} into a {@link AlarmInput}.
     *
     * @param requestCtx the context of the request this is for
     * @param alarmInputInfo the alarm input to translate
     *
     * @return a Optional the contains {@link AlarmInput} that corresponds to the {@link AlarmInputInfo}
     *     or an empty {@link Optional} when the user cannot access the device and/or alarm input
     */
    public Optional<AlarmInput> translate(UriInfo requestCtx, AlarmInputInfo alarmInputInfo) {
        // Uses the alarm input's own parent as the device. Unlike the stream variant, it does not
        // skip deleted parents.
        return translate(requestCtx, alarmInputInfo.getParent(), alarmInputInfo);
    }

    /**
     * Translate a {@link CameraDeviceInfo} and {@link AlarmInputInfo} into a {@link AlarmInput}.
     *
     * @param requestCtx the context of the request this is for
     * @param device the parent device of the alarm input to translate
     * @param alarmInputInfo the alarm input to translate
     *
     * @return a Optional the contains {@link AlarmInput} that corresponds to the {@link AlarmInputInfo}
     *     or an empty {@link Optional} when the user cannot access the device and/or alarm input
     */
    public Optional<AlarmInput> translate(UriInfo requestCtx, CameraDeviceInfo device,
                                          AlarmInputInfo alarmInputInfo) {
        // The access check runs first, with the parent device id as context. When it fails,
        // nothing is built or logged.
        if (!filterItem(alarmInputInfo, alarmInputInfo.getId(), Optional.of(device.getId()))) {
            return Optional.empty();
        }

        LOG.debug("Building alarm input for {}", alarmInputInfo);
        AlarmInput.Builder builder = AlarmInput.builder();

        // ImmutableMap.Builder rejects duplicate keys when build() is called. SELF and EDIT may
        // share a URI, but each relation may be added only once.
        ImmutableMap.Builder<SerenityRelationEnum, URI> serenityLinkBuilder = ImmutableMap.builder();
        serenityLinkBuilder
                .put(SerenityRelationEnum.SELF, AlarmInputsHandler.createUriForAlarmInputById(alarmInputInfo.getId()))
                .put(SerenityRelationEnum.MELDAVIK_REL_DEVICE, DevicesHandler.createUriForSingleDevice(device.getId()))
                .put(SerenityRelationEnum.EDIT,
                        AlarmInputsHandler.createUriForAlarmInputById(alarmInputInfo.getId()));

        // A missing description falls back to the device model. A missing name falls back to the
        // device name, then to an empty string.
        builder.description(alarmInputInfo.getDescription().orElse(device.getModel()))
                .name(alarmInputInfo.getName().orElse(device.getName().orElse("")))
                .id(alarmInputInfo.getId())
                .addLinks(filterLinks(alarmInputInfo, alarmInputInfo.getId(), Optional.of(device.getId()),
                        serenityLinkBuilder.build()))
                .state(alarmInputInfo.getState())
                .systemId(SystemIdProvider.getSystemId())
                .lastModified(alarmInputInfo.getLastModified());

        return Optional.of(builder.build());
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }
}
