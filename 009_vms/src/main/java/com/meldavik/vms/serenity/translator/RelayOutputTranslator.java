/*
 * Turns stored relay output records into API RelayOutput objects, each tied to the camera device
 * that owns it. The stream overload first drops outputs whose parent device is marked deleted,
 * then translates the rest. The single overload asks the inherited filterItem with the output id
 * and the device id as parent. It then builds a fixed set of links, passes them through
 * filterLinks with the same ids, and fills missing text fields from the device. Instances are
 * built directly with an Authorization, not by injection.
 */
package com.meldavik.vms.serenity.translator;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.devices.DevicesHandler;
import com.meldavik.vms.serenity.handler.devices.RelayOutputsHandler;
import com.meldavik.vms.serenity.types.RelayOutput;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.CameraDeviceInfo;
import com.meldavik.vms.vxs.db.types.RelayOutputInfo;

import java.net.URI;
import java.util.Optional;
import java.util.stream.Stream;

import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelayOutputTranslator extends TranslatorBase {
    private static final Logger LOG = LoggerFactory.getLogger(RelayOutputTranslator.class);

    private Authorization auth;

    /**
     * auth stays fixed for this instance's lifetime and is returned by getAuth.
     */
    public RelayOutputTranslator(Authorization auth) {
        super(ResourceTypeEnum.RELAY_OUTPUT);
        LOG.debug("Building relay output translator");
        this.auth = auth;
    }

    /**
     * Translate from a Stream of RelayOutputInfo objects to a Stream of RelayOutput objects.
     *
     * @param requestCtx      the uri info associated with the request
     * @param relayOutputInfo the relay output info objects to translate
     * @return the stream of relay output objects
     */
    public Stream<RelayOutput> translate(UriInfo requestCtx, Stream<RelayOutputInfo> relayOutputInfo) {
        // The deleted-device check runs before filterItem, so those outputs are skipped without
        // any authorization check. flatMap turns each Optional into a stream of zero or one
        // element.
        return relayOutputInfo
                .filter(ai -> !ai.getParent().isDeleted())
                .flatMap(ai -> translate(requestCtx, ai).map(Stream::of).orElseGet(Stream::empty));
    }

    /**
     * Translate a RelayOutputInfo to a corresponding serenity relayOutput object.
     *
     * @param requestCtx   the uri info associated with the request
     * @param relayOutputInfo the zaius RelayOutputInfo
     * @return the corresponding serenity relayOutput
     */
    public Optional<RelayOutput> translate(UriInfo requestCtx, RelayOutputInfo relayOutputInfo) {
        // The parent device is required: its id serves as the parent id for filtering and as the
        // target of the device link.
        final CameraDeviceInfo device = relayOutputInfo.getParent();

        // Returns empty as soon as filterItem rejects the output, before any links are built.
        if (!filterItem(relayOutputInfo, relayOutputInfo.getId(), Optional.of(device.getId()))) {
            return Optional.empty();
        }

        LOG.debug("Building relay output for {}", relayOutputInfo);

        RelayOutput.Builder builder = RelayOutput.builder();

        // ImmutableMap.Builder throws at build on a repeated key, so each relation may be put only
        // once; self and edit share the same URI.
        ImmutableMap.Builder<SerenityRelationEnum, URI> serenityLinkBuilder = ImmutableMap.builder();
        serenityLinkBuilder.put(SerenityRelationEnum.SELF, RelayOutputsHandler.createUriForRelayOutputById(relayOutputInfo.getId()))
                .put(SerenityRelationEnum.MELDAVIK_REL_DEVICE, DevicesHandler.createUriForSingleDevice(device.getId()))
                .put(SerenityRelationEnum.MELDAVIK_REL_TRIGGER, RelayOutputsHandler.createUriForRelayOutputForTrigger(relayOutputInfo.getId()))
                .put(SerenityRelationEnum.EDIT, RelayOutputsHandler.createUriForRelayOutputById(relayOutputInfo.getId()));

        // A missing description falls back to the device model. A missing name falls back to the
        // device name, then to an empty string.
        builder.description(relayOutputInfo.getDescription().orElse(device.getModel()))
                .name(relayOutputInfo.getName().orElse(device.getName().orElse("")))
                .id(relayOutputInfo.getId())
                .addLinks(filterLinks(relayOutputInfo, relayOutputInfo.getId(), Optional.of(device.getId()), serenityLinkBuilder.build()))
                .state(relayOutputInfo.getState())
                .lastModified(relayOutputInfo.getLastModified())
                .systemId(SystemIdProvider.getSystemId());

        return Optional.of(builder.build());
    }

    @Override
    protected Authorization getAuth() {
        return this.auth;
    }
}
