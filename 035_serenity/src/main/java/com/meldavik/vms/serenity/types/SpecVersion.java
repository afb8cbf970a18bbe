/*
 * Annotation holding a SpecVersionEnum value. With no @Retention, it is not visible to runtime
 * reflection.
 */
package com.meldavik.vms.serenity.types;

public @interface SpecVersion {

    SpecVersionEnum value();
}
