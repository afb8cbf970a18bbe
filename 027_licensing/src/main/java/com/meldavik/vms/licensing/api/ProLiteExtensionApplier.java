/*
 * Single no-argument action that applies the pro lite extension.
 */
package com.meldavik.vms.licensing.api;

public interface ProLiteExtensionApplier {
    void apply();
}
