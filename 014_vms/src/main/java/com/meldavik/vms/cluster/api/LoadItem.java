package com.meldavik.vms.cluster.api;

/**
 * An item handed out by a {@link LoadDistributor}. Its id is the key it is stored under, and its
 * load counts against the maximum load of the member it is assigned to.
 */
public interface LoadItem {

    public String getId();

    public Integer getLoad();
}
