package com.meldavik.vms.cluster.api;

import java.util.Map;
import java.util.Set;

/**
 * Keeps a set of items by key and runs the {@link Processor} on each item at a fixed period. In a
 * cluster each item's work runs on one member only; items move between members as members come
 * and go.
 *
 * @param <K> the item key type
 * @param <T> the item type
 */
public interface PeriodicTaskManager<K, T> {

    /**
     * Does the work on the items. Its calls come from the manager's executor.
     */
    public interface Processor<K, T> {

        /**
         * Called once per period for every item this member handles.
         */
        public void doWorkOnItem(K key, T item);

        /**
         * Called when the work on an item could not be scheduled.
         */
        public void failedToScheduleWorkOnItem(K key);

        /**
         * Called when an item was removed, or has moved to another member, so that state kept for
         * it can be cleaned up. Processors keeping no such state need not implement it.
         */
        default void itemDeletedOrMigrated(K key) {
        }
    }

    /**
     * Starts scheduling the work for items added from now on.
     */
    public void start();

    public void close();

    public void addItem(K key, T item);

    public void addItemIfAbsent(K key, T item);

    public void removeItem(K key);

    public void removeAllItems();

    /**
     * Returns the item of the key, or null if there is none.
     */
    public T getItem(K key);

    /**
     * Replaces the item of an existing key without restarting its schedule. An absent key is left
     * absent.
     */
    public void updateItem(K key, T item);

    /**
     * Replaces the item of the key only if its current item equals oldItem.
     *
     * @return true if the item was replaced
     */
    public boolean tryUpdate(K key, T oldItem, T newItem);

    public Set<K> getAllItemKeys();

    public Set<Map.Entry<K, T>> getAllItems();

    /**
     * Whether the work of the key's item runs on this member.
     */
    public boolean isLocalKey(K key);

    /**
     * Waits until a run of the key's work that is in progress has finished.
     */
    public void waitForTasksCompletionOnKey(K key) throws InterruptedException;
}
