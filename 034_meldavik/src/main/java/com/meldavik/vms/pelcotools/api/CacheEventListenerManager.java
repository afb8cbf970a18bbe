package com.meldavik.vms.pelcotools.api;

import com.meldavik.vms.pelcotools.grpc.Change;

import java.util.function.Function;

/**
 * Publishes a change to every open change stream; the function builds the message for the auth
 * token of each stream.
 */
public interface CacheEventListenerManager {

    void publish(Function<String, Change> changeFunction);
}
