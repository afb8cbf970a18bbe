package com.meldavik.vms.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Says how many components a service interface may have: optional gives an Optional of it,
 * multiple a Set of every implementation, single exactly one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Cardinality {
    boolean optional() default false;

    boolean multiple() default false;

    boolean single() default false;
}
