/*
 * Stand-in for the pool state an NSM network storage manager reports (outside appliance, protocol
 * not in the tree). Built only as "offline, not manager", since no NSM can be reached.
 */
package com.meldavik.vms.recordermanager.nsm;

public class NsmPoolManagerState {

    private final boolean online;
    private final boolean manager;

    public NsmPoolManagerState(boolean online, boolean manager) {
        this.online = online;
        this.manager = manager;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isManager() {
        return manager;
    }
}
