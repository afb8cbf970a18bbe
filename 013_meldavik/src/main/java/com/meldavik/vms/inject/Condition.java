package com.meldavik.vms.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A component is left out unless the static method {@code target.method(args)} returns
 * {@code passingValue}. The target defaults to the annotated class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Condition {
    Class<?> target() default Void.class;

    String method();

    String[] args() default {};

    boolean passingValue() default true;
}
