package com.meldavik.vms.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that the runtime finds on the class path, binds and starts as a singleton.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Component {
    /**
     * The types the component is bound as; when empty, every interface it implements.
     */
    Class<?>[] service() default {};

    /**
     * A component that this one replaces when both are present.
     */
    Class<?> overrides() default Void.class;

    /**
     * A factory interface through which the component is created with assisted parameters,
     * instead of being a singleton.
     */
    Class<?> assistedFactory() default Void.class;
}
