package com.meldavik.vms.cluster.api;

/**
 * Creates a Cluster from the given settings.
 */
public interface ClusterFactory {
    public Cluster buildCluster(ClusterConfig config);
}
