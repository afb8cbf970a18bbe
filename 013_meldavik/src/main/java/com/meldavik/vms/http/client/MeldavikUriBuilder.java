package com.meldavik.vms.http.client;

import com.meldavik.vms.util.threading.ThreadClassLoaderBlock;

import javax.ws.rs.ext.RuntimeDelegate;

/**
 * Readies the JAX-RS runtime behind UriBuilder (and Response, headers ...) once per process.
 * RuntimeDelegate looks its implementation up through the calling thread's context class loader,
 * which in the programs' class loaders and on pooled threads may not see Jersey; looked up once
 * here, with this class's own loader, the delegate found stays for every later caller.
 */
public final class MeldavikUriBuilder {

    private static boolean initialized = false;

    private MeldavikUriBuilder() {
    }

    public static synchronized void init() {
        if (!initialized) {
            try (ThreadClassLoaderBlock ignored = ThreadClassLoaderBlock.begin(MeldavikUriBuilder.class)) {
                RuntimeDelegate.getInstance();
            }
            initialized = true;
        }
    }
}
