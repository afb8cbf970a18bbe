package com.meldavik.vms.http.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.HttpMethod;

/**
 * Specification defining an UNSUBSCRIBE method used to HTTP requests 
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@HttpMethod("UNSUBSCRIBE")
public @interface UNSUBSCRIBE
{

}
