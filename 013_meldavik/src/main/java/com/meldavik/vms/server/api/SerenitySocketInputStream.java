package com.meldavik.vms.server.api;

import com.meldavik.vms.serenity.types.SerenityResource;

/**
 * What a subscription writes into its WebSocket: each resource accepted is sent to the subscribed
 * client.
 */
public interface SerenitySocketInputStream {

    void accept(SerenityResource resource);
}
