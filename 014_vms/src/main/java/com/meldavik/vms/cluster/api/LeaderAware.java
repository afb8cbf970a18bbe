package com.meldavik.vms.cluster.api;

/**
 * Implemented by a leader task that needs to know when this member gains or loses the lead, for
 * example to start or stop listening to a store.
 */
public interface LeaderAware {

    public void onBecomingLeader();

    public void onLosingLeader();
}
