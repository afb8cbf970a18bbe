package com.meldavik.vms.auth.api;

import com.meldavik.vms.serenity.CrudOperationEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The operation a resource method performs, where its HTTP method does not tell it (a POST that
 * only reads).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CrudOperation {
    CrudOperationEnum value();
}
