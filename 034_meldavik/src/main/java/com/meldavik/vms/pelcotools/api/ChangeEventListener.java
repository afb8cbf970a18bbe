/*
 * Declares a sink for Change events, each passed lazily as a Supplier and optionally tied to an
 * assembly id.
 */
package com.meldavik.vms.pelcotools.api;

import com.meldavik.vms.pelcotools.grpc.Change;

import java.util.function.Supplier;

public interface ChangeEventListener {

    void publish(Supplier<Change> changeSupplier);

    void publish(String assemblyId, Supplier<Change> changeSupplier);
}
