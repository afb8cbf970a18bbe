package com.meldavik.vms.serenity.handler.config;

import com.meldavik.vms.serenity.handler.common.RequestContext;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

/**
 * The smtp configuration of the system, linked from the configuration root (ConfigHandler).
 */
public final class ConfigSmtpHandler {

    public static final String PATH = "/system/{version}/config/smtp";

    private ConfigSmtpHandler() {
    }

    /**
     * The version is taken from the current request, so this URI can only be built while a
     * request is being handled.
     */
    public static URI createUriForSmtpConfig() {
        return UriBuilder.fromPath(PATH).build(RequestContext.getVersion());
    }
}
