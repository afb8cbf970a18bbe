package com.meldavik.vms.serenity.types;

/**
 * This annotation is used to specify that there is a divergence in implementation
 * from what is defined in the spec.
 */
public @interface SpecDivergence {

    /**
     * Free-text description of how the implementation differs.
     */
    String value();
}
