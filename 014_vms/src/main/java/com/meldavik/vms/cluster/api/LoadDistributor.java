package com.meldavik.vms.cluster.api;

import com.meldavik.vms.util.shell.ShellPrintWriter;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Spreads the items of a store over the cluster members, so that each item is handled by one
 * member. Items are added to and removed from the store; the listener given at creation is told
 * of the items assigned to, or taken from, the local member.
 */
public interface LoadDistributor<T extends LoadItem> {

    /**
     * The store holding the items to distribute.
     */
    public KVStore<T> getStore();

    /**
     * Sets the total load the local member accepts.
     */
    public void setMaxLoad(long maxLoad);

    /**
     * Called with the key of each item that no member has room for.
     */
    public void setClusterMaxLoadExceededCallback(Consumer<String> callbackPerItemWhichCannotBeAssigned);

    /**
     * Prints, per member, how many items it holds, their load and its maximum load.
     */
    public void printLoadStats(ShellPrintWriter spw, String header, Function<Long, Object> loadPrinter);

    /**
     * Prints each item with its owner and load, then the items no member holds.
     */
    public void printAssignmentStats(ShellPrintWriter spw, String header, Function<Integer, Object> loadPrinter);
}
