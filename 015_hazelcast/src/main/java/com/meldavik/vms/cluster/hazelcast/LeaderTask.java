package com.meldavik.vms.cluster.hazelcast;

import com.hazelcast.core.IMap;
import com.meldavik.vms.cluster.api.ClusterLeaderTask;
import com.meldavik.vms.cluster.api.LeaderAware;
import com.meldavik.vms.util.tasks.AbstractTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A periodic task that runs on one member of the cluster only: the member that owns the task's
 * name in the shared leader map (the owner of its partition) leads, and records its id under the
 * name. When the partition moves, for instance because the leader left, the new owner takes the
 * lead on its next run. A task that is {@link LeaderAware} is told when this member gains or loses
 * the lead.
 */
class LeaderTask extends AbstractTask implements ClusterLeaderTask {
    private static final Logger LOG = LoggerFactory.getLogger(LeaderTask.class);

    private final IMap<String, String> leaderTasks;
    private final String name;
    private final String id;
    private final Runnable task;
    private boolean leading = false;

    LeaderTask(IMap<String, String> leaderTasks, String name, String id, Runnable task) {
        this.leaderTasks = leaderTasks;
        this.name = name;
        this.id = id;
        this.task = task;
    }

    @Override
    protected void runTask() throws Exception {
        leaderTasks.putIfAbsent(name, id);
        boolean leadsNow = leaderTasks.localKeySet().contains(name);
        if (leadsNow && !id.equals(leaderTasks.get(name))) {
            leaderTasks.put(name, id);
        }
        setLeading(leadsNow);
        if (leadsNow) {
            task.run();
        }
    }

    private synchronized void setLeading(boolean leadsNow) {
        if (leadsNow == leading) {
            return;
        }
        leading = leadsNow;
        LOG.info("{} {} the lead of {}", id, leadsNow ? "takes" : "loses", name);
        if (task instanceof LeaderAware) {
            if (leadsNow) {
                ((LeaderAware) task).onBecomingLeader();
            } else {
                ((LeaderAware) task).onLosingLeader();
            }
        }
    }

    @Override
    public String getLeaderId() {
        return leaderTasks.get(name);
    }

    /**
     * Stops the task here; a member that led gives the lead up, so another member can take it.
     */
    @Override
    public void close() {
        cancel();
        boolean led;
        synchronized (this) {
            led = leading;
        }
        if (led) {
            setLeading(false);
            leaderTasks.remove(name, id);
        }
    }
}
