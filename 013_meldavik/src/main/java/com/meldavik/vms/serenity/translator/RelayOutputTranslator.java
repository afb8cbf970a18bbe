/*
 * Turns a stored relay output record into the API RelayOutput view, or into nothing when the
 * parent device is deleted or the caller may not read the relay. translate applies the inherited
 * read check with the device id as parent id, fills a builder with fields and fallback values, and
 * gathers links through a LinkBuilder that drops any link the Authorization denies. When a simple
 * embed of the trigger relation is requested, the trigger from translateRelayTrigger is embedded
 * as well. The Authorization given to the constructor backs every check through getAuth.
 */
package com.meldavik.vms.serenity.translator;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.EmbedUtil;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.devices.DevicesHandler;
import com.meldavik.vms.serenity.handler.devices.RelayOutputsHandler;
import com.meldavik.vms.serenity.types.RelayOutput;
import com.meldavik.vms.serenity.types.RelayTrigger;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.RelayOutputInfo;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles translating relay output information from Storage objects
 * to serenity objects.
 */
public class RelayOutputTranslator extends TranslatorBase {

    private static final Logger LOG = LoggerFactory.getLogger(RelayOutputTranslator.class);

    private Authorization auth;

    @Inject
    public RelayOutputTranslator(Authorization auth) {
        super(ResourceTypeEnum.RELAY_OUTPUT);
        LOG.debug("Building relay output translator");
        this.auth = auth;
    }

    public Optional<RelayOutput> translate(RelayOutputInfo relayOutputInfo) {
        final DeviceInfo device = relayOutputInfo.getParent();
        // The deleted check comes first, so rejectItem and its permission lookup are never reached
        // for a deleted device.
        if (device.isDeleted()
                || rejectItem(relayOutputInfo, relayOutputInfo.getId(), Optional.of(device.getId()))) {
            return Optional.empty();
        }

        LOG.debug("Building relay output for {}", relayOutputInfo);

        RelayOutput.Builder builder = RelayOutput.builder();

        // Each add call checks permission and silently omits the link when it is denied or the URI
        // is null. SELF and EDIT share one URI but are each checked under the operation tied to
        // their own relation. The trigger link is checked as a child of this relay id, and the
        // device link against the device itself with no parent.
        final LinkBuilder serenityLinkBuilder = new LinkBuilder(relayOutputInfo,
                relayOutputInfo.getId(), Optional.of(relayOutputInfo.getParent().getId()));
        serenityLinkBuilder
                .addOwnLink(SerenityRelationEnum.SELF,
                        RelayOutputsHandler.createUriForRelayOutputById(relayOutputInfo.getId()))
                .addOwnLink(SerenityRelationEnum.EDIT,
                        RelayOutputsHandler.createUriForRelayOutputById(relayOutputInfo.getId()))
                .addChildLink(ResourceTypeEnum.RELAY_TRIGGER,
                        SerenityRelationEnum.MELDAVIK_REL_TRIGGER,
                        RelayOutputsHandler.createUriForRelayOutputForTrigger(relayOutputInfo.getId()))
                .addOtherLink(ResourceTypeEnum.DEVICE, relayOutputInfo.getParent(), relayOutputInfo.getParent().getId(),
                        Optional.empty(), SerenityRelationEnum.MELDAVIK_REL_DEVICE,
                        DevicesHandler.createUriForSingleDevice(device.getId()));

        // The description falls back to the device model. The name falls back to "Relay <index>
        // <device name>", with index defaulting to 1 and device name to empty. For example, index
        // 3 on device "Lobby" gives "Relay 3 Lobby", and no index with no device name gives "Relay
        // 1 " with a trailing space.
        builder.description(relayOutputInfo.getDescription().orElse(device.getModel()))
                .name(relayOutputInfo.getName().orElseGet(() ->
                        String.format("Relay %d %s", relayOutputInfo.getPositionalIndex().orElse(1),
                                device.getName().orElse("")))
                )
                .id(relayOutputInfo.getId())
                .state(relayOutputInfo.getState())
                .enabled(relayOutputInfo.isEnabled())
                .lastModified(relayOutputInfo.getLastModified())
                .systemId(SystemIdProvider.getSystemId());

        // The trigger is embedded only when that relation is asked for. Otherwise the result
        // carries just the trigger link, if permitted.
        if (EmbedUtil.isSimpleEmbedRequested(SerenityRelationEnum.MELDAVIK_REL_TRIGGER)) {
            builder.addEmbedded(SerenityRelationEnum.MELDAVIK_REL_TRIGGER,
                    translateRelayTrigger(relayOutputInfo));
        }

        // The link map is built only after all links are added, because LinkBuilder.build freezes
        // its contents.
        return Optional.of(builder.addLinks(serenityLinkBuilder.build()).build());
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }

    /**
     * Builds a trigger view holding only the relay state, with SELF and EDIT both pointing at the
     * relay's trigger URI. These links are added directly rather than through a LinkBuilder, so no
     * permission check is made for them here.
     */
    public RelayTrigger translateRelayTrigger(RelayOutputInfo relayOutputInfo) {
        RelayTrigger.Builder builder = RelayTrigger.builder()
                .state(relayOutputInfo.getState())
                .addLinks(SerenityRelationEnum.SELF,
                        RelayOutputsHandler.createUriForRelayOutputForTrigger(relayOutputInfo.getId()))
                .addLinks(SerenityRelationEnum.EDIT,
                        RelayOutputsHandler.createUriForRelayOutputForTrigger(relayOutputInfo.getId()));

        return builder.build();
    }
}
