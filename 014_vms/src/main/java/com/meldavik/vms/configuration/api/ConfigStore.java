package com.meldavik.vms.configuration.api;

/**
 * Configuration storage operations.
 */
public interface ConfigStore {

    /**
     * Updates configuration data for provided path.
     * 
     * @param path
     *            Resource path
     * @param config
     *            Configuration data
     */
    void storeConfig(String path, Object config);

    /**
     * Retrieves configuration data.
     * 
     * @param <T>
     *            Class type
     * @param path
     *            Resource path
     * @param defaultConfig
     *            Default configuration data
     * @return Configuration data <T>
     */
    <T> T getConfig(String path, T defaultConfig);

    /**
     * Retrieves configuration data; with proxy set, the object returned rereads the stored
     * configuration when it is used, so later changes reach the caller. A store that keeps no
     * live copies answers the configuration as stored now.
     */
    default <T> T getConfig(String path, T defaultConfig, boolean proxy) {
        return getConfig(path, defaultConfig);
    }
}
