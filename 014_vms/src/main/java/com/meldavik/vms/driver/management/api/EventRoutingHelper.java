package com.meldavik.vms.driver.management.api;

import com.meldavik.vms.serenity.types.ResourceTypeEnum;

import java.util.Map;
import java.util.Set;

/**
 * Translates the ids a driver gives its data sources and alarm inputs (ddids) into the ids the
 * system stores them under, so that routed events name the stored resources.
 */
public interface EventRoutingHelper {

    /**
     * @param type the kind of resource the ddids belong to
     * @param ddids the driver's ids
     * @return the stored id of each ddid that has a stored resource, keyed by ddid
     */
    Map<String, String> getExternalIdMapping(ResourceTypeEnum type, Set<String> ddids);
}
