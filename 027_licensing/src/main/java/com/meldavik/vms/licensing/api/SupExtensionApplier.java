/*
 * Single action that applies an extension, given the sup1Feature to act on.
 */
package com.meldavik.vms.licensing.api;

public interface SupExtensionApplier {
    void apply(Feature sup1Feature);
}
