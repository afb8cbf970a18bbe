package com.meldavik.vms.auth.api;

import com.meldavik.vms.serenity.types.ResourceTypeEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

/**
 * Binds the authorization filters to a REST resource. On a resource, the types it serves: a request
 * is let in when the user may perform its operation on any of them. Bare, it asks only what every
 * user may do, read the system (the paging of a collection already read).
 */
@NameBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Authorized {
    ResourceTypeEnum[] value() default ResourceTypeEnum.SYSTEM;
}
