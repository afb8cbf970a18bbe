/*
 * Implements `RegistryProvider` by handing each call to the `WinRegistry` static helpers, and lets
 * their exceptions propagate to the caller. Only the existence check adds logic of its own.
 */
package com.meldavik.md.snmp.providers;

import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.platform.WinRegistry;

import java.util.List;
import java.util.Map;

/**
 * Registry provider implementation.
 */
@Component
public class RegistryProviderImpl implements RegistryProvider {
    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> readStringSubKeys(int hkey, String key) throws Exception {
        return WinRegistry.readStringSubKeys(hkey, key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean registryValueExists(int hkey, String key, String value) throws Exception {
        // The check reads all string values of the key and tests whether the named value maps to a
        // non-null entry. A value that `readStringValues` does not return therefore counts as
        // absent.
        Map<String, String> keyValues = WinRegistry.readStringValues(hkey, key);
        if (keyValues.get(value) != null)
        {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String readString(int hkey, String key, String value) throws Exception {
        return WinRegistry.readString(hkey, key, value);
    }
}
