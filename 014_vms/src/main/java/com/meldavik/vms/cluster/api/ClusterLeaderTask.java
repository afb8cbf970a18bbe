package com.meldavik.vms.cluster.api;

import com.meldavik.vms.util.Resource;

/**
 * Handle of a task scheduled to run only on the cluster leader. Closing it cancels the schedule.
 */
public interface ClusterLeaderTask extends Resource {

    /**
     * The cluster id of the member that leads this task.
     */
    public String getLeaderId();
}
