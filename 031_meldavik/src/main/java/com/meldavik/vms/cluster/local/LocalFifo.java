package com.meldavik.vms.cluster.local;

import com.meldavik.vms.cluster.api.FifoStore;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * FifoStore within this process.
 */
public class LocalFifo<T> implements FifoStore<T> {

    private final ConcurrentLinkedQueue<T> queue = new ConcurrentLinkedQueue<>();

    @Override
    public void push(T datum) {
        queue.add(datum);
    }

    @Override
    public T pop() {
        return queue.poll();
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public int size() {
        return queue.size();
    }
}
