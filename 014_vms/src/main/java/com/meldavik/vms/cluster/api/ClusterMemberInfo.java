package com.meldavik.vms.cluster.api;

/**
 * Describes one cluster member, giving its id and host.
 */
public interface ClusterMemberInfo {

    public String getId();

    public String getHost();
}
