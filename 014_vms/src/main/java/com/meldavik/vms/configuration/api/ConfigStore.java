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
}
