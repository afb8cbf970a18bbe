/*
 * Cluster-wide FIFO queue holding each element as a JSON string, serialized on push and read back
 * as clazz on pop; pop on an empty queue returns null because poll gives null and deserialize
 * passes it through. close destroys the shared queue itself.
 */
package com.meldavik.vms.cluster.hazelcast;

import com.hazelcast.core.IQueue;
import com.meldavik.vms.cluster.api.FifoStore;
import com.meldavik.vms.util.Resource;

public class HzQueue<T> implements FifoStore<T>, Resource {
    private final IQueue<String> queue;
    private final Class<T> clazz;

    public HzQueue(Class<T> clazz, IQueue<String> queue) {
        this.clazz = clazz;
        this.queue = queue;
    }

    public void push(T instance) {
        this.queue.add(SerializationUtils.serialize(instance));
    }

    public T pop() {
        return SerializationUtils.deserialize(clazz, queue.poll());
    }

    public boolean isEmpty() {
        return this.queue.isEmpty();
    }

    @Override
    public void close() {
        this.queue.destroy();
    }

    public int size() {
        return queue.size();
    }

    public void clear() {
        queue.clear();
    }
}
