/*
 * Declares three optional OSGi metatype configuration attributes; each falls back to its declared
 * default when unset.
 */
package com.meldavik.vms.collection;

import org.osgi.service.metatype.annotations.AttributeDefinition;

public @interface Config {

    @AttributeDefinition(required = false)
    int fileCacheSize() default 1000;

    @AttributeDefinition(required = false)
    int filesToDeletePerCycle() default 50;

    /**
     * The annotation itself puts no range check on this double.
     */
    @AttributeDefinition(required = false)
    double volumeBufferPercent() default 0.50;
}
