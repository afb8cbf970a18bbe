package com.meldavik.md.snmp.providers;

import java.util.List;

/**
 * Registry provider
 */
public interface RegistryProvider {
    /**
     * Get the registry sub keys
     * @param hkey (HKEY_LOCAL_MACHINE)
     * @param key registry key
     * @return names of the sub keys
     * @throws Exception is thrown if error occurs
     */
    List<String> readStringSubKeys(int hkey, String key) throws Exception;

    /**
     * Value exists for the given arguments
     * @param hkey (HKEY_LOCAL_MACHINE)
     * @param key registry key
     * @param value value name
     * @return true if it exists else false
     * @throws Exception is thrown if error occurs
     */
    boolean registryValueExists(int hkey, String key, String value) throws Exception;

    /**
     * Read the string registry value
     * @param hkey (HKEY_LOCAL_MACHINE)
     * @param key registry key
     * @param value value name
     * @return registry value
     * @throws Exception is thrown if error occurs
     */
    String readString(int hkey, String key, String value) throws Exception;
}
