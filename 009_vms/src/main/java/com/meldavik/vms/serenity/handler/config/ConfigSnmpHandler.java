package com.meldavik.vms.serenity.handler.config;

import com.meldavik.vms.serenity.handler.common.RequestContext;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

/**
 * The snmp configuration of the system, linked from the configuration root (ConfigHandler).
 */
public final class ConfigSnmpHandler {

    public static final String PATH = "/system/{version}/config/snmp";

    private ConfigSnmpHandler() {
    }

    /**
     * The version is taken from the current request, so this URI can only be built while a
     * request is being handled.
     */
    public static URI createUriForSnmpConfig() {
        return UriBuilder.fromPath(PATH).build(RequestContext.getVersion());
    }
}
