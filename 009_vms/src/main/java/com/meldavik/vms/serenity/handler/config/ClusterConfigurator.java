package com.meldavik.vms.serenity.handler.config;

import com.meldavik.vms.inject.Cardinality;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.util.Set;

/**
 * Configures the cluster members themselves (the recorder and database nodes) when
 * ClusterConfigHandler changes the cluster. Optional: without one, ClusterConfigHandler still
 * records the nodes in the database.
 */
@Cardinality(optional = true)
public interface ClusterConfigurator {

    /**
     * Called before a new cluster configuration is stored, with the host of this node.
     */
    void updateLocalClusterMember(Host localHost);

    /**
     * Starts configuring a new cluster of this node, the remote core nodes and the database nodes.
     */
    void startConfiguration(DeviceInfo localDevice, Set<DeviceInfo> remoteNodes, Set<DeviceInfo> remoteVxdb);

    /**
     * Adds nodes to the configured cluster whose nodes are given; the returned task is run once
     * the new nodes are committed.
     */
    Runnable addNewNodes(Set<DeviceInfo> currentNodes, Set<DeviceInfo> remoteNodes, Set<DeviceInfo> remoteVxdb);

    /**
     * Removes the node from the cluster when it is offline; false when it can't be removed now.
     */
    boolean removeNodeIfOffline(DeviceInfo device);
}
