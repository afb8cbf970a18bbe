/*
 * Relay output whose state changes are sent to the device through its trigger link, which the
 * constructor requires to be present.
 */
package com.meldavik.camera.driver.media.device;

import com.meldavik.camera.driver.api.IOIdleState;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Objects;

public class SerenityRelayOutput extends RelayOutput {

    private URI triggerUri;
    private SerenityDevice client;

    public SerenityRelayOutput(String id, IOIdleState idle, IOState state, SerenityDevice client,
            com.meldavik.vms.serenity.types.RelayOutput relay) {
        super(id, idle, state);
        this.client = Objects.requireNonNull(client);
        this.triggerUri = Objects.requireNonNull(relay.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_TRIGGER).orElse(null));
    }

    public void setRelayState(final IOState state) {
        client.triggerRelay(triggerUri, state);
        // The local state is recorded only after triggerRelay returns, so if that call throws, the
        // stored state stays as it was.
        updateState(state);
    }
}
