/*
 * Supplies a Lock through Supplier.get and adds no methods of its own.
 */
package com.meldavik.vms.licensing.api;

import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

public interface ClusterLockProvider extends Supplier<Lock> {
}
