package com.meldavik.vms.cluster.api;

/**
 * Describes one cluster member, giving its id and host.
 */
public interface ClusterMemberInfo {

    public String getId();

    public String getHost();

    /**
     * Whether this is the member the caller runs on.
     */
    public boolean isLocal();
}
