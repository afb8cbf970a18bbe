package com.meldavik.vms.util.threading;

import com.meldavik.vms.util.Resource;

/**
 * Sets the current thread's context class loader for a block and puts the previous one back on
 * close, for libraries that load classes through the context class loader:
 * try (ThreadClassLoaderBlock clb = ThreadClassLoaderBlock.begin(getClass())) { ... }
 */
public class ThreadClassLoaderBlock implements Resource {
    private final Thread thread;
    private final ClassLoader previous;

    private ThreadClassLoaderBlock(ClassLoader loader) {
        this.thread = Thread.currentThread();
        this.previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
    }

    public static ThreadClassLoaderBlock begin(ClassLoader loader) {
        return new ThreadClassLoaderBlock(loader);
    }

    /**
     * Uses the class loader that loaded clazz.
     */
    public static ThreadClassLoaderBlock begin(Class<?> clazz) {
        return begin(clazz.getClassLoader());
    }

    @Override
    public void close() {
        thread.setContextClassLoader(previous);
    }
}
