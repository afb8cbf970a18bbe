package com.meldavik.vms.common.datamodel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the property under which a value is kept in the database form of a resource, as opposed
 * to the public JSON name that JsonProperty gives.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface JsonDbProperty {
    String value();
}
