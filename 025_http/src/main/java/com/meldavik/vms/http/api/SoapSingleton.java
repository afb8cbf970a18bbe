package com.meldavik.vms.http.api;

/**
 * placeholder for browsing a system and identifying singletons
 */
public interface SoapSingleton
{
}
