package com.meldavik.vms.vxs.db.types;

import java.util.Map;
import java.util.Optional;

/**
 * A stored resource that can stand for a resource of another site in the cluster: it names the site (system) it
 * belongs to and keeps the links the remote site gave it, so aggregation can sync it with the remote resource.
 */
public interface AggregatedInfo {

    String getId();

    /**
     * @return the site the resource belongs to; empty for a local resource.
     */
    Optional<SystemInfo> getSystem();

    /**
     * @return the remote site's links of the resource, by relation name.
     */
    Optional<Map<String, String>> getLinks();

    /**
     * @return true for a resource of another site.
     */
    default boolean isAggregated() {
        return getSystem().isPresent();
    }
}
