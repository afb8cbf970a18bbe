package com.meldavik.vms.configuration;

import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.osgi.ConfigUtil;

/**
 * Keeps each configuration as a file named by its path: read from the read-write folder, else the
 * static one, merged over the defaults; stored into the read-write folder.
 */
@Component
public class ConfigStoreImpl extends AbstractConfigStore {

    @Override
    public void storeConfig(String path, Object config) {
        ConfigUtil.writeConfig(path, config);
        // Live copies handed out for this path reread the stored configuration on their next use.
        invalidateProxyGlue(path);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getConfig(String path, T defaultConfig) {
        return ConfigUtil.readConfig(path, (Class<T>) defaultConfig.getClass(), defaultConfig);
    }
}
