package com.meldavik.vms.cluster.api;

/**
 * A first in, first out queue shared across the cluster.
 */
public interface FifoStore<T> {

    public void push(T datum);

    /**
     * Takes the oldest element off the queue, or returns null when the queue is empty.
     */
    public T pop();

    public boolean isEmpty();

    public int size();
}
