package com.meldavik.vms.licensing.flexera.processor.api;

import java.util.function.Supplier;

/**
 * A {@link Supplier} interface to supply a unique system identifier string that is passed to the
 * Flexera licensing component.
 */
public interface UniqueSystemIdSupplier extends Supplier<String> {
}
