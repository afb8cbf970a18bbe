package com.meldavik.vms.util.test;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that ensures a stable state for tests.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface EnsureStableStateForTest {
    /** Ordering value of the marked method; defaults to the highest possible value. */
    int order() default Integer.MAX_VALUE;
}
