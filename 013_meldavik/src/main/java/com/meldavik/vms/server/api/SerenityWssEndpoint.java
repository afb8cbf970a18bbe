package com.meldavik.vms.server.api;

/**
 * Marks a component that takes part in the serenity WebSocket event push: it serves or feeds
 * subscriptions that clients make over the WebSocket connection (its subscription methods carry the
 * resource type they answer for).
 */
public interface SerenityWssEndpoint {
}
