/*
 * Defines what the action engine needs to reach the Serenity service: its version, base URL, the
 * device id used as event source, and a client builder.
 */
package com.meldavik.vms.actionEngine.impl;

import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;

import java.net.URL;

public interface SerenityDetailsSupplier {
    String getSerenityVersion();

    URL getSerenityUrl();

    String getSourceDeviceIdForEvents();

    SerenityClientBuilder getSerenityClientBuilder();
}
