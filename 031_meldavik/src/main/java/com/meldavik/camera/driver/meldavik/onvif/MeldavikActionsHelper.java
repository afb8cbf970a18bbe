package com.meldavik.camera.driver.meldavik.onvif;

import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.onvif.soap.ActionHelper;

/**
 * Gives the requests of Meldavik's own ONVIF extension services their SOAP action: the service namespace, '#' (the
 * separator for namespaces that are not http URLs, as for the Meldavik SOAP services) and the request name.
 */
public final class MeldavikActionsHelper {

    private MeldavikActionsHelper() {
    }

    public static void register(String namespace, Class<?>... requestClasses) {
        ImmutableMap.Builder<Class<?>, String> actions = ImmutableMap.builder();
        char separator = namespace.startsWith("http://") ? '/' : '#';
        for (Class<?> requestClass : requestClasses) {
            actions.put(requestClass, namespace + separator + requestClass.getSimpleName());
        }
        ActionHelper.registerActions(actions.build());
    }
}
