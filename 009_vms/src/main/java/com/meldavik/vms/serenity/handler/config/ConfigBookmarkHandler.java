package com.meldavik.vms.serenity.handler.config;

import com.meldavik.vms.serenity.handler.common.RequestContext;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

/**
 * The bookmark configuration of the system, linked from the configuration root (ConfigHandler).
 */
public final class ConfigBookmarkHandler {

    public static final String PATH = "/system/{version}/config/bookmark";

    private ConfigBookmarkHandler() {
    }

    /**
     * The version is taken from the current request, so this URI can only be built while a
     * request is being handled.
     */
    public static URI createUriForBookmarkConfig() {
        return UriBuilder.fromPath(PATH).build(RequestContext.getVersion());
    }
}
