package com.meldavik.vms.server.api;

import com.meldavik.vms.serenity.types.ResourceTypeEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method of a {@link SerenityWssEndpoint} that starts a WebSocket subscription to the
 * resources of one type. The method takes the client's SubscriptionRequest and the
 * {@link SerenitySocketInputStream} that carries resources to the client, and returns the Resource
 * whose closing ends the subscription.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SerenitySubscribe {
    /**
     * The type of resource the subscription delivers.
     */
    ResourceTypeEnum value();
}
