package com.meldavik.vms.cluster.api;

/**
 * Creates a Cluster from the given settings, or a client that joins the same cluster without
 * becoming a member.
 */
public interface ClusterFactory {
    public Cluster buildCluster(ClusterConfig config);

    public ClusterClient buildClusterClient(ClusterConfig config);
}
