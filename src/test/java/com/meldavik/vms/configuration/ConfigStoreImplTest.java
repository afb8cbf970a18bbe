package com.meldavik.vms.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.meldavik.vms.server.common.elevate.TunnelClientConfig;
import com.meldavik.vms.util.osgi.ConfigUtil;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration store the components are handed: defaults until a configuration is stored,
 * and live copies that follow a stored change.
 */
class ConfigStoreImplTest {

    @TempDir
    static Path config;

    @BeforeAll
    static void folders() {
        // Only takes effect when no test before this one has read a configuration.
        System.setProperty("config.rw", config.toString());
    }

    @Test
    void storedConfigurationReachesReadersAndLiveCopies() {
        ConfigStoreImpl store = new ConfigStoreImpl();
        String name = "ConfigStoreImplTest-" + UUID.randomUUID();
        TunnelClientConfig defaults = TunnelClientConfig.builder().build();
        try {
            assertEquals(defaults, store.getConfig(name, defaults));
            TunnelClientConfig live = store.getConfig(name, defaults, true);
            assertEquals("", live.getBinPath());

            store.storeConfig(name, TunnelClientConfig.builder().binPath("/opt/chisel").build());

            TunnelClientConfig read = store.getConfig(name, defaults);
            assertEquals("/opt/chisel", read.getBinPath());
            assertFalse(read.isVerboseOutput());
            assertEquals("/opt/chisel", live.getBinPath());
        } finally {
            ConfigUtil.deleteConfig(name);
        }
    }

    @Test
    void aStoredNullKeepsTheOtherStoredValues() {
        Map<String, Object> stored = new HashMap<>();
        stored.put("binPath", "/opt/chisel");
        stored.put("verboseOutput", null);
        assertEquals(stored, ConfigUtil.merge(stored, Map.of("binPath", "", "verboseOutput", false)));
    }
}
