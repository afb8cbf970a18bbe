/*
 * Carries the core size, maximum size and keep-alive seconds that ActionEngineImpl passes to its
 * thread pool. The maximum size also serves as the queue capacity.
 */
package com.meldavik.vms.actionEngine.impl;

public class ActionEngineThreadPoolDefinition {
    public final int coreSize;
    public final int maxSize;
    public final int keepAliveSeconds;
    
    public ActionEngineThreadPoolDefinition(int coreSize, int maxSize, int keepAliveSeconds) {
        this.coreSize = coreSize;
        this.maxSize = maxSize;
        this.keepAliveSeconds = keepAliveSeconds;
    }
}
