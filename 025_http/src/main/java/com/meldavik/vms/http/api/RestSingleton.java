package com.meldavik.vms.http.api;

/**
 * placeholder for browsing a rest module and identifying singletons
 */
public interface RestSingleton
{
}
